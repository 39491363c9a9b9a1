/*
 * Drives the shop screen of the main activity under Robolectric against the portal stub. The tests
 * open the shop, fill in the login, server and amount, pay, and show the answered page in a
 * WebView. Retrofit answers arrive on other threads, so tests poll with until, which idles the
 * main looper and sleeps between checks. SampService's static shopRunning and payRunning flags are
 * cleared before every test. Later tests call formatPrice, onPayClick, startPayRequest and
 * toCacheDirName directly, so each branch is checked without the full screen flow.
 */
package com.renlelio.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.launcher.ui.ShopFragment;

import host.AndroidHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * The name shown for the server whose address most tests save. The server button and the
     * dialog show names, while the preferences store the address.
     */
    private static final String SERVER_2 = "Тестовый сервер №2 | Закрытый";
    private PortalStub portal;

    @Before
    public void device() throws Exception {
        portal = Device.withGame();
        // Both are static, so they are cleared here and every test starts with neither a shop load
        // nor a payment marked as running.
        SampService.shopRunning = false;
        SampService.payRunning = false;
    }

    @After
    public void stop() {
        portal.stop();
    }

    /** Idles the main looper until done holds (async Retrofit answers arrive on other threads). */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // At most 250 rounds of a 100 ms looper idle plus a 40 ms real sleep. The sleeps alone add
        // up to the 10 s named in the failure message.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            AndroidHost.idle(100);
            Thread.sleep(40);
        }
        // Checks again after the loop, so a timeout fails the test with that message instead of
        // returning quietly.
        assertTrue("waited 10 s", done.getAsBoolean());
    }

    private static ActivityMain openShop() throws Exception {
        ActivityMain main = Device.openMain();
        main.findViewById(R.id.bottom_btn_shop).performClick();
        Device.settle();
        return main;
    }

    private static void saved(String login, String server) {
        // commit writes at once, so the login and server are stored before openMain reads them.
        Device.prefs().edit().putString("user_login", login).putString("shop_server", server).commit();
    }

    private static void pay(ActivityMain main, String amount) throws Exception {
        main.donateFragment.donateInput.setText(amount);
        main.findViewById(R.id.shop_btn_pay).performClick();
        // settle lets the click's work finish before the caller asserts.
        Device.settle();
    }

    /** The WebView's part of a page load: history entry, then the client's onPageFinished. */
    private static void pageLoads(WebView web, String url) {
        // Robolectric loads no real pages, so the test adds the history entry itself and calls
        // onPageFinished, which is the callback the shop reacts to.
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    /** Pays 1500 on server 2 and returns the loaded pay page address. */
    private static String payPage(ActivityMain main) throws Exception {
        // The amount holds a space and the rouble sign, and the sum 1500 in the address shows that
        // only the digits are sent.
        pay(main, "1 500 ₽");
        WebView web = main.findViewById(R.id.web_unipay);
        // The pay page address comes from an asynchronous request, so this polls until the WebView
        // has been given a URL.
        until(() -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void shopOpensWithTheSavedInputsAndShowsTheItemsWithTheirImages() throws Exception {
        saved("Ivan_Petrov", "203.0.113.22:7777");
        ActivityMain main = openShop();
        ShopFragment shop = main.donateFragment;
        assertSame(shop, main.currentFragment);
        assertEquals("Донат", main.serversTitle.getText().toString());
        assertEquals("Ivan_Petrov", shop.loginInput.getText().toString());
        // With no amount saved, the amount field shows 50 ₽.
        assertEquals("50 ₽", shop.donateInput.getText().toString());
        // The saved address is shown as the matching server's name.
        assertEquals(SERVER_2, shop.serverButton.getText().toString());
        assertEquals(View.VISIBLE, shop.shopTitle.getVisibility());
        LinearLayout rows = shop.container;
        // Items are laid out two per row. The third row holds a single item, so its second name is
        // empty, and an invisible end block closes the list.
        assertEquals("3 rows and the invisible end block", 4, rows.getChildCount());
        View cards = rows.getChildAt(0);
        assertEquals("VIP-статус", Device.text(cards, R.id.item_shop1_tv_top));
        assertEquals("30 дней VIP: двойная зарплата и особый чат", Device.text(cards, R.id.item_shop1_tv_bottom));
        assertEquals("Игровая валюта", Device.text(cards, R.id.item_shop1_tv_top2));
        assertEquals("1 ₽ = 1000 игровых долларов", Device.text(cards, R.id.item_shop1_tv_bottom2));
        View prices = rows.getChildAt(1);
        assertEquals("Смена никнейма", Device.text(prices, R.id.item_shop_tv_name));
        assertEquals("100 ₽", Device.text(prices, R.id.item_shop_tv_price));
        assertEquals("Снятие предупреждения", Device.text(prices, R.id.item_shop_tv_name2));
        assertEquals("150 ₽", Device.text(prices, R.id.item_shop_tv_price2));
        assertEquals("Личный автомобиль", Device.text(rows.getChildAt(2), R.id.item_shop_tv_name));
        assertEquals("500 ₽", Device.text(rows.getChildAt(2), R.id.item_shop_tv_price));
        assertEquals("", Device.text(rows.getChildAt(2), R.id.item_shop_tv_name2));
        assertEquals(View.INVISIBLE, rows.getChildAt(3).getVisibility());

        String[][] images = {{"vip.png", "http://game-portal.example/img/vip.png"}, {"cash.png", "http://game-portal.example/img/cash.png"}};
        int[] views = {R.id.item_shop1_img, R.id.item_shop1_img2};
        for (int i = 0; i < 2; i++) {
            // The cache file is named from the image URL through toCacheDirName, which the last
            // test covers.
            File cached = new File(main.getCacheDir(), "shop/" + SampService.toCacheDirName(images[i][1]));
            ImageView image = cards.findViewById(views[i]);
            // Waits until the decoded bitmap is 16 pixels wide, the width of the stub's images.
            until(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 16);
            // The cached file matches the stub's file byte for byte, and the count shows each
            // image was fetched only once.
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/portal/data/img", images[i][0])), Files.readAllBytes(cached.toPath()));
            assertEquals(1, Device.count(portal, "/img/" + images[i][0]));
        }
    }

    @Test
    public void doublingShowsX2WhileTheShopIsShown() throws Exception {
        ActivityMain main = openShop();
        until(() -> main.shopDoubleLayout.getVisibility() == View.VISIBLE);
        assertEquals("X2", Device.text(main.shopDoubleLayout, R.id.server_tv_x2));
        // Leaving the shop hides the X2 badge again.
        main.onBackPressed();
        assertEquals(View.INVISIBLE, main.shopDoubleLayout.getVisibility());
    }

    @Test
    public void serverButtonListsTheShownServersAndSavesTheChoice() throws Exception {
        // With offline servers hidden, the dialog lists only two servers.
        Device.prefs().edit().putBoolean("setting_switch_2", true).commit(); // offline server hidden
        ActivityMain main = openShop();
        main.findViewById(R.id.shop_btn_server).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals(2, list.getCount());
        assertEquals(SERVER_2 + "\n203.0.113.22 : 7777", list.getItemAtPosition(1));
        // No shop_server is saved in this test, so the dialog checks the first entry.
        assertEquals("none saved: the first is checked", 0, list.getCheckedItemPosition());
        // Picking the second entry stores its address, renames the button and closes the dialog.
        list.performItemClick(null, 1, 1);
        AndroidHost.idle(300);
        assertEquals("203.0.113.22:7777", Device.prefs().getString("shop_server", ""));
        assertEquals(SERVER_2, main.donateFragment.serverButton.getText().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void payWithoutNicknameServerAndAmountWarnsOfEach() throws Exception {
        ActivityMain main = openShop();
        pay(main, "");
        assertEquals("Введите никнейм!\nВыберите сервер!\nВведите сумму пополнения!\n", Device.dialogMessage());
        // An empty amount is rewritten to just the sign.
        assertEquals(" ₽", main.donateFragment.donateInput.getText().toString());
        // When a check fails no pay request reaches the stub.
        assertEquals(0, Device.count(portal, "/donate_send.php"));
        assertEquals(View.INVISIBLE, main.donateFragment.progressBar.getVisibility());
    }

    @Test
    public void payOpensTheAnsweredPageInTheShopWebView() throws Exception {
        saved("Ivan_Petrov", "203.0.113.22:7777");
        ActivityMain main = openShop();
        String url = payPage(main);
        // server=1 is the zero-based position of server 2 in the portal's list.
        assertEquals(portal.baseUrl() + "/pay.html?name=Ivan_Petrov&sum=1500&server=1", url);
        assertEquals(List.of("/donate_send.php?name=Ivan_Petrov&sum=1500&server=1"),
                portal.requests().stream().filter(r -> r.startsWith("/donate_send.php")).toList());
        assertEquals("1500 ₽", main.donateFragment.donateInput.getText().toString());
        assertEquals(1500, Device.prefs().getInt("shop_donate", 0));
        // The progress bar stays visible until the page reports that it has finished.
        assertEquals(View.VISIBLE, main.donateFragment.progressBar.getVisibility());
        pageLoads(main.donateFragment.webView, url);
        // A finished page sets webOpen, shows the WebView and hides both the shop scroll and the
        // progress bar.
        assertTrue(main.webOpen);
        assertEquals(View.VISIBLE, main.donateFragment.webView.getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.shop_scroll).getVisibility());
        assertEquals(View.INVISIBLE, main.donateFragment.progressBar.getVisibility());
    }

    @Test
    public void refusedPayShowsTheAnswerAsToastAndHidesTheProgress() throws Exception {
        saved("Ivan_Petrov", "203.0.113.22:7777");
        ActivityMain main = openShop();
        portal.stop(); // the portal's list has lost server 2 since the app loaded it
        // The new stub lists only one server, so index 1 is out of range and the portal's refusal
        // text comes back as a toast.
        portal = Device.portalWith("json/js_info.json", "{\"servers\":[{\"name\":\"A\",\"ip\":\"203.0.113.21\",\"port\":7777}]}");
        pay(main, "100");
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Неверный сервер: «1», допустимы номера от 0 до 0.", Device.toast());
        assertEquals(View.INVISIBLE, main.donateFragment.progressBar.getVisibility());
        // No page was answered, so the fragment's webView field was never set.
        assertNull(main.donateFragment.webView);
        assertFalse(SampService.payRunning);
    }

    @Test
    public void doneOnTheAmountRewritesIt() throws Exception {
        EditText amount = openShop().donateFragment.donateInput;
        amount.setText("2 000");
        // IME_ACTION_NEXT leaves the text as it is. Only DONE rewrites it to digits plus the sign.
        amount.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals("2 000", amount.getText().toString());
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("2000 ₽", amount.getText().toString());
    }

    @Test
    public void backGoesThroughThePageHistoryThenToTheShopThenToTheServers() throws Exception {
        saved("Ivan_Petrov", "203.0.113.22:7777");
        ActivityMain main = openShop();
        WebView web = main.findViewById(R.id.web_unipay);
        pageLoads(web, payPage(main));
        String next = portal.baseUrl() + "/pay.html?step=2"; // a link on the pay page
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning false lets the WebView follow the link itself, so the link's page goes into
        // its history.
        assertFalse(client.shouldOverrideUrlLoading(web, next));
        pageLoads(web, next);

        // The first back steps back through the page history with one goBack call and keeps the
        // web page open. The second back closes it and shows the shop. The third back leaves the
        // shop.
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(main.webOpen);
        main.onBackPressed();
        assertFalse(main.webOpen);
        assertEquals(View.VISIBLE, main.findViewById(R.id.shop_scroll).getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertSame(main.donateFragment, main.currentFragment);
        main.onBackPressed();
        // Gives the fragment switch time to run before the servers fragment is checked.
        AndroidHost.idle(300);
        assertSame(main.serversFragment, main.currentFragment);
        assertEquals("Список серверов", main.serversTitle.getText().toString());
        assertTrue(main.serversFragment.isVisible());
    }

    @Test
    public void unreachablePortalShowsThePriceErrorAndAnEmptyShop() throws Exception {
        portal.stop();
        ActivityMain main = openShop();
        assertEquals("Ошибка при получении данных о ценах!", Device.toast());
        assertEquals(View.INVISIBLE, main.donateFragment.shopTitle.getVisibility());
        // After the price request fails only the end block is added, and shopRunning is cleared.
        assertEquals("only the end block", 1, main.donateFragment.container.getChildCount());
        assertFalse(SampService.shopRunning);
    }

    @Test
    public void formatPriceKeepsTheDigitsAndShowsOneRoubleSign() {
        EditText field = new EditText(AndroidHost.app());
        // Each case holds the input, the returned digits and the field text that follows. "1 500 ₽
        // ₽" becomes 1500 shown with one sign, and an empty field becomes " ₽".
        String[][] cases = {{"1 500 ₽ ₽", "1500", "1500 ₽"}, {"", "", " ₽"}};
        for (String[] c : cases) {
            field.setText(c[0]);
            assertEquals(c[1], new ShopFragment().formatPrice(field));
            assertEquals(c[2], field.getText().toString());
        }
    }

    @Test
    public void payClickChecksEachInputAlone() throws Exception {
        saved("", "203.0.113.22:7777");
        ActivityMain main = openShop();
        // Each case breaks one input only, and the message names just that input. Both "0" and
        // "12abc" count as no amount.
        String[][] cases = {
                {"", SERVER_2, "100", "Введите никнейм!\n"},
                {"Ivan", "", "100", "Выберите сервер!\n"},
                {"Ivan", SERVER_2, "0", "Введите сумму пополнения!\n"},
                {"Ivan", SERVER_2, "12abc", "Введите сумму пополнения!\n"}};
        for (String[] c : cases) {
            main.onPayClick(c[0], c[1], c[2]);
            assertEquals(c[3], Device.dialogMessage());
        }
        // The button name is valid, but the saved address is not in the list, so the server check
        // fails. The check relies on the saved address, not on the name.
        Device.prefs().edit().putString("shop_server", "198.51.100.1:7777").commit(); // not in the list
        main.onPayClick("Ivan", SERVER_2, "100");
        assertEquals("Выберите сервер!\n", Device.dialogMessage());
        // No failed check starts the pay service.
        assertNull(shadowOf(main).getNextStartedService());

        // the pay request goes over TLS (the server_url setting then moves it to the stand-in)
        Device.prefs().edit().putString("shop_server", "203.0.113.22:7777").commit();
        main.onPayClick("Ivan", SERVER_2, "100");
        // With valid inputs the service starts with a url extra built on the https shop host, with
        // server=1 for the second server.
        assertEquals("https://shop.launcher.example/donate_send.php?name=Ivan&sum=100&server=1",
                shadowOf(main).getNextStartedService().getStringExtra("url"));
    }

    @Test
    public void payRequestAnswersTypeTwoWithThePageAndAnythingElseWithAnError() throws Exception {
        portal.stop();
        // This stub serves an answer of type 3, which the service does not know.
        portal = Device.portalWith("api/pay_other.json", "{\"type\":3,\"info\":\"?\"}");
        SampService service = Robolectric.buildService(SampService.class).create().get();
        service.preferences = Device.prefs();
        String base = portal.baseUrl();
        // Each case holds the request path, the expected param, url and error extras. Only the
        // good donate request answers with the page. Every error text starts with #PAY#.
        String[][] cases = {
                {"/donate_send.php?name=Ivan&sum=100&server=0", "PAY", base + "/pay.html?name=Ivan&sum=100&server=0", ""},
                {"/donate_send.php?name=&sum=100&server=0", "", null, "#PAY#Не указан никнейм."},
                {"/api/pay_other.php", "", null, "#PAY#Неизвестный тип ответа = 3"},
                {"/pay_none.php", "", null, "#PAY#Неудачный запрос к серверу (1) 404"},
                {"stopped", "", null, "#PAY#Ошибка при получении данных платежа."}};
        for (String[] c : cases) {
            // The last case stops the stub, so the request fails at the transport level.
            if (c[0].equals("stopped")) {
                portal.stop();
            }
            // Counts broadcasts first, so the answer is the first intent sent after this request.
            int sent = shadowOf(AndroidHost.app()).getBroadcastIntents().size();
            // Set to true, so the wait below also proves that the request clears the flag when it
            // ends.
            SampService.payRunning = true;
            service.startPayRequest(base + c[0]);
            until(() -> shadowOf(AndroidHost.app()).getBroadcastIntents().size() > sent && !SampService.payRunning);
            Intent answer = shadowOf(AndroidHost.app()).getBroadcastIntents().get(sent);
            // Every answer is broadcast with mode 3, whether it carries the page or an error.
            assertEquals(3, answer.getIntExtra("mode", -1));
            assertEquals(c[1], answer.getStringExtra("param"));
            assertEquals(c[2], answer.getStringExtra("url"));
            assertEquals(c[3], answer.getStringExtra("error"));
        }
    }

    @Test
    public void cacheNameDropsTheSchemeAndReplacesDotsAndSlashes() {
        // The scheme is dropped, dots and slashes become underscores, and hyphens stay.
        assertEquals("game-portal_example_img_vip_png", SampService.toCacheDirName("http://game-portal.example/img/vip.png"));
        assertEquals("cdn_example_a_b_c_png", SampService.toCacheDirName("https://cdn.example/a/b.c.png"));
    }
}

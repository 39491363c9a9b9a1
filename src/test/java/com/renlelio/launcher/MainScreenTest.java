/*
 * Robolectric tests of the main screen and push handling. Each test starts from Device.withGame(),
 * which provides a stub portal that stop() shuts down, and most open ActivityMain through
 * Device.openMain(). They cover starting the game from a server row, refused storage permission,
 * announce and social links, and the splash. They also test Firebase topic subscription and
 * notification dialogs, handleAction's toast, warning and confirm branches, nickname validation,
 * server filtering and saved-list reading, and Gson round-trips of push payload models.
 */
package com.renlelio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.countdown.ActionMessages;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.renlelio.launcher.json.Server;
import com.renlelio.launcher.json.push.Android;
import com.renlelio.launcher.json.push.FcmPush;

import host.AndroidHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private PortalStub portal;

    @Before
    public void device() throws Exception {
        portal = Device.withGame();
    }

    @After
    public void stop() {
        portal.stop();
    }

    private static View serverRow(ActivityMain main, int index) {
        // Rows are the children of the servers list, in the order they were added.
        return main.serversFragment.serversScrollList.getChildAt(index);
    }

    private static String dialogTitle() {
        // Reads the title view of the most recent dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    @Test
    public void playStartsTheGameOrWarnsWithoutIt() throws Exception {
        ActivityMain main = Device.openMain();
        // Play on a row starts the game's MainActivity for a result with request code 100.
        serverRow(main, 0).findViewById(R.id.item_server_btn_play).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        assertEquals(new ComponentName(AndroidHost.GAME, AndroidHost.GAME + ".MainActivity"), started.intent.getComponent());

        // With the game package removed, play shows the not-installed dialog and starts nothing.
        shadowOf(main.getPackageManager()).deletePackage(AndroidHost.GAME);
        serverRow(main, 1).findViewById(R.id.item_server_btn_play).performClick();
        assertEquals("Игра не установлена!\nЗайдите в Настройки и нажмите \"Переустановить\"", Device.dialogMessage());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void refusedWritePermissionOpensTheListWithoutAskingAgain() throws Exception {
        shadowOf(AndroidHost.app()).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        ActivityMain main = Device.openMain();
        // While the permission dialog is up, the server list fragment is not created yet.
        assertNull(main.serversFragment);
        assertEquals("Включите разрешение на запись для сохранения настроек в файлах GTA SA:MP", Device.dialogMessage());
        Device.clickDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Answering the dialog requests the permission, which Robolectric records as a
        // REQUEST_PERMISSIONS activity start.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        // A refusal gives a toast, keeps the activity open and does not ask again, and the list
        // still loads its 3 rows.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Нет разрешния на запись!", Device.toast());
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
        Device.settle();
        assertEquals(3, main.serversFragment.serversScrollList.getChildCount());
    }

    @Test
    public void announceAndSocialButtonsOpenTheirLinks() throws Exception {
        ActivityMain main = Device.openMain();
        // The announce button opens its link with ACTION_VIEW.
        main.serversFragment.announceCard.findViewById(R.id.server_btn_announce).performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://game-portal.example/news", link.getDataString());

        // The social button opens its own link the same way.
        main.findViewById(R.id.bottom_btn_vk).performClick();
        Intent social = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, social.getAction());
        assertEquals("https://social.example/launcher", social.getDataString());
    }

    @Test
    public void announceWithoutALinkShowsItsTextAsAToast() throws Exception {
        portal.stop();
        // The url_link is plain text, so pressing the announce button shows that text as a toast
        // and opens nothing.
        portal = Device.portalWith("json/js_servers.json",
                "[{\"status\":true,\"name\":\"Акция\",\"description\":\"x2\",\"background\":\"\",\"url_link\":\"Промокод START\"}]");
        ActivityMain main = Device.openMain();
        main.serversFragment.announceCard.findViewById(R.id.server_btn_announce).performClick();
        assertEquals("Промокод START", Device.toast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void splashAnimatesTheLogoThenShowsAndLoadsTheList() throws Exception {
        Intent plain = new Intent(AndroidHost.app(), ActivityMain.class);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, plain).setup().get();
        // An intent with no extras shows the splash: the second logo is animating, the main frame
        // is hidden and the list is not built.
        assertTrue(main.showSplash);
        assertNull(main.serversFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.servers_logo2).getVisibility());
        assertNotNull(main.findViewById(R.id.servers_logo2).getAnimation());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.main_frame).getVisibility());
        // After 3000 ms the splash ends, the main frame and logo appear, and the list loads with a
        // single info request.
        AndroidHost.idle(3000);
        Device.settle();
        assertFalse(main.showSplash);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.servers_logo2).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_frame).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.servers_logo).getVisibility());
        assertEquals(3, main.serversFragment.serversScrollList.getChildCount());
        assertEquals(1, Device.count(portal, "/json/js_info.json"));

        // With setting_switch_1 off there is no splash, the list fragment exists at once, and info
        // is fetched again (the second request).
        Device.prefs().edit().putBoolean("setting_switch_1", false).commit();
        ActivityMain quiet = Robolectric.buildActivity(ActivityMain.class, plain).setup().get();
        assertFalse(quiet.showSplash);
        assertNotNull("list at once", quiet.serversFragment);
        assertEquals(View.VISIBLE, quiet.findViewById(R.id.main_frame).getVisibility());
        Device.settle();
        assertEquals(2, Device.count(portal, "/json/js_info.json"));
    }

    /** Firebase Messaging's queue of pending topic operations ("S!topic" to subscribe). */
    private static SharedPreferences topics() {
        return AndroidHost.app().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
    }

    private static boolean newsSubscribed() {
        // Checks for the queued news subscription, then empties the queue so the next check sees
        // only newly queued operations.
        boolean queued = topics().getString("topic_operation_queue", "").contains("S!news");
        topics().edit().remove("topic_operation_queue").commit();
        return queued;
    }

    @Test
    public void pushShowsItsNotificationOnTheMainScreenAndNewsIsSubscribed() throws Exception {
        // Firebase as a new process has it: initialised for this device's app
        FirebaseApp.clearInstancesForTest();
        // Firebase is reset and re-initialised for this app before messaging is used.
        FirebaseApp.initializeApp(AndroidHost.app());
        Device.openMain();
        // Opening the main screen queues the news topic subscription.
        assertTrue("main screen", newsSubscribed());
        PushSimpleService push = Robolectric.buildService(PushSimpleService.class).create().get();

        Bundle data = new Bundle();
        // A data-only message with no notification keys shows no dialog.
        data.putString("promo", "1");
        push.onMessageReceived(new RemoteMessage(data));
        Device.settle();
        assertNull(ShadowDialog.getLatestDialog());

        Bundle bundle = new Bundle();
        // The notification keys (gcm.n.e, title and body) make the message appear as a dialog with
        // that title and body.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Технические работы");
        bundle.putString("gcm.n.body", "Сервер №1 перезапустится в 05:00");
        push.onMessageReceived(new RemoteMessage(bundle));
        Device.settle();
        assertEquals("Технические работы", dialogTitle());
        assertEquals("Сервер №1 перезапустится в 05:00", Device.dialogMessage());

        // The install screen also subscribes to news when it is set up.
        Robolectric.buildActivity(ActivityInstall.class).setup();
        assertTrue("install screen", newsSubscribed());
    }

    @Test
    public void handleActionShowsAToastAWarningOrAConfirmDialog() throws Exception {
        ActivityMain main = Device.openMain();
        // Message params become a toast, and the call reports that it handled them.
        assertTrue(main.handleAction(null, ActionMessages.messageParams("Сохранено")));
        assertEquals("Сохранено", Device.toast());

        // Action 2 shows a warning dialog with the fixed warning title and the given message.
        Map<String, Object> warning = ActionMessages.actionParams(2);
        warning.put("msg", "Нет сети");
        assertTrue(main.handleAction(null, warning));
        assertEquals("Внимание!", dialogTitle());
        assertEquals("Нет сети", Device.dialogMessage());

        // Action 3 shows a confirm dialog with the given icon, title, message and button, plus a
        // cancel button.
        Map<String, Object> confirm = ActionMessages.actionParams(3);
        confirm.put("icon", R.drawable.splash_icon);
        confirm.put("title", "Магазин");
        confirm.put("msg", "Открыть магазин?");
        confirm.put("button", "ОТКРЫТЬ");
        confirm.put("call", "openShop");
        assertTrue(main.handleAction(new ActionMessages(), confirm));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Магазин", dialogTitle());
        assertEquals("ОТКРЫТЬ", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("ОТМЕНА", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.idle(100);
        // Pressing the confirm button logs doAfterConfirmation with the "call" name at debug
        // level.
        assertTrue(ShadowLog.getLogsForTag("SAMP-Launcher").stream()
                .anyMatch(l -> l.type == Log.DEBUG && l.msg.equals("doAfterConfirmation: SampVM + openShop")));

        ShadowDialog.reset();
        // Action 7 and null params are not handled: both return false and no dialog appears.
        assertFalse(main.handleAction(null, ActionMessages.actionParams(7)));
        assertFalse(main.handleAction(null, null));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void nicknamesAreLatinLettersAndUnderscoresWithAnUnderscore() {
        // Valid names use only Latin letters and underscores and contain at least one underscore;
        // a lone "_" passes.
        for (String good : new String[]{"Ivan_Petrov", "ivan_", "_", "A_b_C"}) {
            assertTrue(good, SampService.isValidNickname(good));
        }
        // Rejected: no underscore, a space, a digit, Cyrillic letters, a hyphen, and the empty
        // string.
        for (String bad : new String[]{"IvanPetrov", "Ivan Petrov", "Ivan_Petrov1", "Иван_Петров", "Ivan-Petrov", ""}) {
            assertFalse(bad, SampService.isValidNickname(bad));
        }
    }

    private static Server server(boolean status) {
        // Builds a server from JSON with only a name and the online status set.
        return new Gson().fromJson("{\"name\":\"s\",\"status\":" + status + "}", Server.class);
    }

    @Test
    public void savedServersAndAnnounceAreReadAndFiltered() throws Exception {
        ActivityMain main = Device.openMain();
        SharedPreferences prefs = Device.prefs();
        List<Server> servers = new ArrayList<>(List.of(server(true), server(false), server(true)));
        // By default filtering keeps every server, whatever its status.
        assertEquals(3, main.filterServers(servers).size());
        // setting_switch_2 keeps only servers whose status is true, in their original order.
        prefs.edit().putBoolean("setting_switch_2", true).commit();
        List<Server> online = main.filterServers(servers);
        assertEquals(List.of(servers.get(0), servers.get(2)), online);

        // Empty saved strings read as an empty server list and as an announce whose status is
        // false rather than null.
        prefs.edit().putString("servers_list", "").putString("announce", "").commit();
        assertEquals(0, main.readServers(prefs).size());
        assertFalse(main.readAnnounce(prefs).isStatus());
    }

    @Test
    public void pushPayloadModelsReadAndWriteTheirKeys() {
        String json = "{\"message\":{\"priority\":\"high\",\"to\":\"/topics/news\",\"time_to_live\":3600,"
                + "\"notification\":{\"title\":\"Новости\",\"body\":\"Открыт сервер №3\"}}}";
        FcmPush push = new Gson().fromJson(json, FcmPush.class);
        assertEquals("/topics/news", push.getMessage().to);
        assertEquals(3600, push.getMessage().time_to_live);
        assertEquals("Открыт сервер №3", push.getMessage().notification.body);
        // Serialising gives back the input string exactly, so the field names and their order
        // match the JSON keys.
        assertEquals(json, new Gson().toJson(push));
        // A missing time_to_live reads as 0, and a missing message object reads as null.
        assertEquals(0, new Gson().fromJson("{\"message\":{}}", FcmPush.class).getMessage().time_to_live);
        assertNull(new Gson().fromJson("{}", FcmPush.class).getMessage());

        Android android = new Gson().fromJson("{\"priority\":\"normal\"}", Android.class);
        // ttl is absent from the input and reads as null rather than 0.
        assertNull(android.getTtl());
        android.setTtl(60);
        // Once ttl is set it is written out, and the expected string puts it before priority.
        assertEquals("{\"ttl\":60,\"priority\":\"normal\"}", new Gson().toJson(android));
    }
}

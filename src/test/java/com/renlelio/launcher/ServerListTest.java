/*
 * Runs the launcher's server screen under Robolectric against a local portal stub, then checks
 * what ends up in the server rows, the announce card, the preferences and any started activity.
 * Each test starts a fresh stub in setup and opens the main activity through the Device helpers.
 * Later tests call the server list and announce callbacks directly with hand-built Retrofit
 * responses, so each error branch is checked alone. The stub lives in a field shared by setup,
 * teardown and loadWithPlayers, so teardown stops whichever stub is current.
 */
package com.renlelio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.launcher.ui.AnnounceCallback;
import app.launcher.ui.ServerListCallback;

import com.renlelio.launcher.json.Announce;
import com.renlelio.launcher.json.Server;
import com.renlelio.launcher.json.ServerList;

import host.AndroidHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import portal.PortalStub;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    /**
     * loadWithPlayers can swap in a new stub here, and several tests stop it early.
     */
    private PortalStub portal;

    @Before
    public void device() throws Exception {
        // Each test starts with a new stub that serves the default game data.
        portal = Device.withGame();
    }

    @After
    public void stop() {
        // Stops the stub the field holds now, which may be the one a test swapped in.
        portal.stop();
    }

    /**
     * Returns the resource id the lock drawable came from, read through its Robolectric shadow, so
     * tests compare icon resources and not bitmaps.
     */
    private static int lockIcon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.item_server_img_lock)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void loadsServersPlayersAndAnnounceIntoTheList() throws Exception {
        ActivityMain main = Device.openMain();
        LinearLayout rows = main.serversFragment.serversScrollList;
        // Three rows, one for each server the stub serves, because the hide-offline setting is not
        // on.
        assertEquals(3, rows.getChildCount());
        assertEquals(View.VISIBLE, main.serversFragment.scrollView.getVisibility());
        View first = rows.getChildAt(0);
        assertEquals("Тестовый сервер №1 | Москва", Device.text(first, R.id.item_server_tv_name));
        assertEquals("203.0.113.21 : 7777", Device.text(first, R.id.item_server_tv_title));
        // The online count and the ping come from the players data merged into the first server:
        // 412 of 1000 online, ping 35.
        assertEquals("412/1000", Device.text(first, R.id.item_server_tv_users));
        assertEquals("ping 35", Device.text(first, R.id.item_server_tv_ping));
        // The first server shows the open icon and the second shows the locked one.
        assertEquals(R.drawable.png_unlocked, lockIcon(first));
        assertEquals(R.drawable.png_locked, lockIcon(rows.getChildAt(1)));
        assertEquals(View.VISIBLE, main.serversFragment.announceCard.getVisibility());
        assertEquals("Открытие тестового сервера", Device.text(main.serversFragment.announceCard, R.id.servers_tv_announce_title));
        assertEquals("Локальный стенд: это объявление отдаёт заглушка портала.",
                Device.text(main.serversFragment.announceCard, R.id.servers_tv_announcement_text));
        // Startup fetches the cache descriptor exactly once.
        assertEquals(1, Device.count(portal, "/json/js_cache.json"));
        // The zip versions triggered no update, so no activity was started.
        assertNull("no update", shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void reloadButtonLoadsAgain() throws Exception {
        ActivityMain main = Device.openMain();
        main.findViewById(R.id.servers_btn_reload).performClick();
        Device.settle();
        // Two fetches: one while openMain runs and one from the reload click.
        assertEquals(2, Device.count(portal, "/json/js_info.json"));
        assertEquals(3, main.serversFragment.serversScrollList.getChildCount());
    }

    @Test
    public void hideOfflineSettingHidesServersWithStatusFalse() throws Exception {
        ActivityMain main = Device.openMain();
        main.findViewById(R.id.bottom_btn_settings).performClick();
        AndroidHost.idle(300);
        // The click stores setting_switch_2 and also filters the list at once, so only the two
        // servers with status true remain.
        main.settingsFragment.switch2.performClick();
        assertTrue(Device.prefs().getBoolean("setting_switch_2", false));
        assertEquals(2, main.serversFragment.servers.size());
        for (Server server : main.serversFragment.servers) {
            assertTrue(server.isStatus());
        }
    }

    @Test
    public void unreachablePortalShowsTheErrorText() throws Exception {
        // With the stub stopped before the activity opens, the list request fails, the error text
        // shows and the filtered list is empty.
        portal.stop();
        ActivityMain main = Device.openMain();
        assertEquals(View.VISIBLE, main.serversError.getVisibility());
        assertEquals("Ошибка при запросе списка серверов", main.serversError.getText().toString());
        assertEquals(0, main.filteredServerList.size());
    }

    /**
     * Stores the three zip descriptors as JSON under their preference keys. Only the cache version
     * changes between tests: 0 starts the update and 1 does not, because the update saved under
     * update_0 carries version 1.
     */
    private void savedZips(int cacheVersion) {
        String url = "http://203.0.113.10/files/";
        Device.prefs().edit()
                .putString("zip_url_cache", "{\"id\":1,\"name\":\"cache_mali\",\"url\":\"" + url + "cache_mali.zip\",\"version\":" + cacheVersion + "}")
                .putString("zip_url_samp", "{\"id\":6,\"name\":\"samp\",\"url\":\"" + url + "samp.zip\",\"version\":1}")
                .putString("zip_url_apk", "{\"id\":4,\"name\":\"apk_lite\",\"url\":\"" + url + "apk_lite.zip\",\"version\":1}")
                .commit();
    }

    @Test
    public void newerZipVersionOpensTheUpdate() throws Exception {
        savedZips(0);
        ActivityMain main = Device.openMain();
        assertEquals("Обновление \ncache_mali  v1", Device.toast());
        // SampService records install state 1000 once it decides an update is needed.
        assertEquals(1000, SampService.getInstallState(Device.prefs()));
        assertEquals(ActivityUpdate.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The newer cache descriptor is stored under update_0 for the update screen to use.
        assertEquals(1, SampService.getZipUrl(Device.prefs(), "update_0").getVersion());
    }

    @Test
    public void sameZipVersionsKeepTheList() throws Exception {
        savedZips(1);
        ActivityMain main = Device.openMain();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(main.serversReady);
        // With equal versions nothing is stored under update_0.
        assertNull(SampService.getZipUrl(Device.prefs(), "update_0"));
    }

    /**
     * Stops the current stub and starts one that serves the given players file, then returns the
     * activity's unfiltered serverList. The withoutPlayers test passes null here.
     */
    private List<Server> loadWithPlayers(String players) throws Exception {
        portal.stop();
        portal = Device.portalWith("api/players.json", players);
        return Device.openMain().serverList;
    }

    @Test
    public void playersAreMergedOnlyWhenTheCountsMatch() throws Exception {
        // Two player entries against three servers means the counts differ, so nothing is merged
        // and the first server keeps 0 online and 0 ping.
        List<Server> servers = loadWithPlayers("{\"servers\":[{\"ping\":35,\"players\":412},{\"ping\":48,\"players\":97}]}");
        assertEquals(3, servers.size());
        assertEquals(0, servers.get(0).getOnline());
        assertEquals(0, servers.get(0).getPing());
    }

    @Test
    public void withoutPlayersEachServerShows400And30() throws Exception {
        // Without players data every server gets 400 online and ping 30.
        List<Server> servers = loadWithPlayers(null);
        for (Server server : servers) {
            assertEquals(400, server.getOnline());
            assertEquals(30, server.getPing());
        }
    }

    /**
     * Response.success needs a raw okhttp response, so this builds a minimal one that carries only
     * the status code.
     */
    private static okhttp3.Response raw(int code) {
        return new okhttp3.Response.Builder().code(code).message("-").protocol(okhttp3.Protocol.HTTP_1_1)
                .request(new okhttp3.Request.Builder().url("http://127.0.0.1/").build()).build();
    }

    @Test
    public void serverListCallbackErrorPathsSetTheErrorAndClearTheList() {
        AndroidHost.boot();
        SampService service = Robolectric.buildService(SampService.class).create().get();
        service.preferences = Device.prefs();
        ServerListCallback callback = new ServerListCallback(service);
        // Cleared first, so the last assertion shows that only the successful response sets the
        // flag.
        SampService.serversLoaded = false;
        String[][] cases = {{"500", "Неудачный запрос к серверу"}, {"204", "Сервер вернул 204"}, {"200", "Нет данных для загрузки c сервера"}};
        for (String[] c : cases) {
            // Seeding "x" before each case shows that every error path overwrites the stored list
            // with an empty string.
            Device.prefs().edit().putString("servers_list", "x").commit();
            int code = Integer.parseInt(c[0]);
            // Codes of 300 and above go through Response.error. 204 and 200 are successes with a
            // null body, and each reaches its own message.
            callback.onResponse(null, code >= 300 ? Response.error(code, ResponseBody.create(null, "")) : Response.success(null, raw(code)));
            assertEquals(c[1], SampService.serversError);
            assertEquals("", Device.prefs().getString("servers_list", "x"));
        }
        assertFalse(SampService.serversLoaded);
        callback.onFailure(null, new java.io.IOException());
        assertEquals("Ошибка при запросе списка серверов", SampService.serversError);
        // With no active network, the same IOException reports the no-internet text instead of the
        // request error.
        shadowOf(service.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        callback.onFailure(null, new java.io.IOException());
        assertEquals("Включите Интернет!", SampService.serversError);
        // A non-null ServerList, even an empty one, counts as loaded.
        callback.onResponse(null, Response.success(new ServerList()));
        assertTrue(SampService.serversLoaded);
    }

    @Test
    public void announceCallbackSavesTheFallbackOnEachErrorPath() {
        SampService service = Robolectric.buildService(SampService.class).create().get();
        service.preferences = Device.prefs();
        Announce fallback = new Announce();
        fallback.setName("fallback");
        AnnounceCallback callback = new AnnounceCallback(service, fallback);
        // Three error paths: a transport failure, HTTP 404, and a successful answer with an empty
        // list.
        Runnable[] errors = {
                () -> callback.onFailure(null, new java.io.IOException()),
                () -> callback.onResponse(null, Response.error(404, ResponseBody.create(null, ""))),
                () -> callback.onResponse(null, Response.success(java.util.Collections.emptyList()))};
        for (Runnable error : errors) {
            // Both the stored announce and the flag are reset each round, so every assertion is
            // about that case alone.
            Device.prefs().edit().putString("announce", "").commit();
            SampService.announceLoaded = false;
            error.run();
            assertTrue(SampService.announceLoaded);
            assertTrue(Device.prefs().getString("announce", "").contains("\"name\":\"fallback\""));
        }
    }
}

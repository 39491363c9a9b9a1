package com.renlelio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import app.launcher.ui.UpdateRetryListener;

import host.AndroidHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private PortalStub portal;
    private ActivityUpdate update;
    private boolean apkAsked;

    @Before
    public void device() throws Exception {
        portal = Device.withGame();
        SampService.updateRunning = false;
        Device.prefs().edit().putInt("state_installation", 1000).commit();
    }

    @After
    public void stop() {
        portal.stop();
    }

    /** The zips the update check saved: update_0..2 for the cache, SAMP and APK zips, at version 2. */
    private static void savedUpdates(String... names) {
        android.content.SharedPreferences.Editor editor = Device.prefs().edit();
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null) {
                editor.putString("update_" + i, "{\"id\":0,\"name\":\"" + names[i] + "\",\"url\":\"http://203.0.113.10/files/"
                        + names[i] + ".zip\",\"version\":2}");
            }
        }
        editor.commit();
    }

    private ActivityUpdate open() {
        update = Robolectric.buildActivity(ActivityUpdate.class).setup().get();
        AndroidHost.idle(100);
        return update;
    }

    private boolean shown(int id) {
        return update.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Intent startedUpdate() {
        Intent intent = shadowOf(AndroidHost.app()).getNextStartedService();
        SampService.updateRunning = false;
        return intent;
    }

    /** The device while the update runs: downloads complete; the person installs the new APK once asked. */
    private void play() {
        AndroidHost.completeDownloads();
        if (shown(R.id.install_cl_apk) && !apkAsked) {
            apkAsked = true;
            AndroidHost.installGame(System.currentTimeMillis());
        }
    }

    private static File file(String path) throws Exception {
        File file = new File(AndroidHost.gameDataDir(), path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "old");
        return file;
    }

    @Test
    public void openingFollowsTheSavedState() {
        open();
        assertTrue(shown(R.id.install_cl_select));
        assertNull(startedUpdate());
        int[][] cases = {{1001, R.id.install_cl_progress}, {1002, R.id.install_cl_progress}, {1003, R.id.install_cl_apk}};
        for (int[] c : cases) {
            Device.prefs().edit().putInt("state_installation", c[0]).commit();
            open();
            assertTrue("state " + c[0], shown(c[1]));
            assertEquals("com.renlelio.launcher.action.UPDATE", startedUpdate().getAction());
        }
    }

    @Test
    public void liteUpdateReplacesTheFilesKeepsSampAndWaitsForTheApk() throws Exception {
        savedUpdates("cache_mali", "samp", "apk_lite");
        File[] kept = {file("files/SAMP/settings.ini"), file("files/gta_sa.set"), file("files/texdb/samp.img"), file("files/texdb/menu")};
        File[] dropped = {file("files/old.dat"), file("files/models/a.dff"), file("files/texdb/old.txd")};
        open();
        update.liteButton.performClick();
        assertTrue(shown(R.id.install_cl_progress));
        AndroidHost.runServices(this::play, 120000);

        for (File file : kept) {
            assertTrue(file.getPath(), file.exists());
        }
        for (File file : dropped) {
            assertFalse(file.getPath(), file.exists());
        }
        assertTrue(new File(AndroidHost.gameDataDir(), "files/texdb/cache_info.txt").exists());
        assertTrue(new File(SampService.getPrimaryFilesDir(update), "gta_sa_lite.apk").exists());
        assertEquals(3, Device.count(portal, "/files/"));
        assertTrue(apkAsked);
        assertTrue(shown(R.id.install_cl_ready));
        assertEquals(0, SampService.getInstallState(Device.prefs()));
        assertEquals(2, SampService.getZipUrl(Device.prefs(), "zip_url_cache").getVersion());
        assertNull(SampService.getZipUrl(Device.prefs(), "update_0"));

        update.findViewById(R.id.install_btn_ready).performClick();
        assertEquals(ActivityMain.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fullUpdateReplacesTheObbFolder() throws Exception {
        Device.prefs().edit().putInt("install_type", 100).commit();
        savedUpdates("cache_full");
        File obb = new File(SampService.getGameObbPath(AndroidHost.app(), "/old.obb"));
        obb.getParentFile().mkdirs();
        Files.writeString(obb.toPath(), "old");
        File data = file("files/gta_sa.set");
        open();
        update.liteButton.performClick();
        AndroidHost.runServices(AndroidHost::completeDownloads, 60000);
        assertFalse(obb.exists());
        assertTrue(new File(SampService.getGameObbPath(AndroidHost.app(), "/main.8.com.rockstargames.gtasa.obb")).exists());
        assertTrue("LITE files are not touched", data.exists());
        assertTrue(shown(R.id.install_cl_ready));
    }

    @Test
    public void updateButtonNeedsTheWritePermissionAndTheNetwork() {
        shadowOf(AndroidHost.app()).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        open();
        update.liteButton.performClick();
        assertEquals("Включите разрешение на запись в хранилище устройства для установки обновлений GTA SA:MP", Device.dialogMessage());
        AndroidHost.grantStorage();
        shadowOf(update.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        update.liteButton.performClick();
        assertEquals("Подключитесь к сети, чтобы установить игру!", Device.dialogMessage());
        assertNull(startedUpdate());
    }

    @Test
    public void setupApkStartsTheInstallerOrWarns() throws Exception {
        open();
        update.setupApkButton.performClick();
        assertEquals("Нет apk для обновления.", Device.dialogMessage());
        Files.writeString(new File(SampService.getPrimaryFilesDir(update), "gta.apk").toPath(), "apk");
        update.setupApkButton.performClick();
        Intent installer = shadowOf(update).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://com.renlelio.launcher/files/gta.apk", installer.getData().toString());
    }

    @Test
    public void stopYesSaves1000AndStopsARunningUpdate() throws Exception {
        savedUpdates("cache_mali");
        open();
        update.liteButton.performClick();
        AndroidHost.runServices(() -> {
            if (update.progressText3.getText().toString().startsWith("Загрузка файла") && !SampService.stopRequested) {
                update.findViewById(R.id.install_btn_stop).performClick();
                Device.clickDialog(DialogInterface.BUTTON_NEUTRAL);
            }
        }, 60000);
        assertEquals("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u043e", Device.toast());
        assertEquals(1000, SampService.getInstallState(Device.prefs()));
        assertTrue(shown(R.id.install_cl_select));
    }

    @Test
    public void errorShowsNextAndTheRetryFollowsTheSavedState() throws Exception {
        savedUpdates("cache_mali");
        open();
        update.liteButton.performClick();
        AndroidHost.runServices(AndroidHost::failDownloads, 60000);
        assertTrue(Device.dialogMessage(), Device.dialogMessage().startsWith("Ошибка при загрузке cache_mali"));
        assertEquals(1001, update.viewModel.installState);
        Device.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, update.viewModel.stage);
        assertEquals("com.renlelio.launcher.action.UPDATE", startedUpdate().getAction());
    }

    @Test
    public void restartMarkerStartsTheCountdownThatReopensTheScreen() {
        open();
        SampService service = Robolectric.buildService(SampService.class).create().get();
        service.handleUpdateError(new Exception("#_STOP_BY_RESTART_#"));
        AndroidHost.idle(3100);
        assertTrue(update.viewModel.state.text.endsWith("."));
        AndroidHost.idle(27000);
        assertEquals(ActivityUpdate.class.getName(), shadowOf(update).getNextStartedActivity().getComponent().getClassName());
        assertTrue(update.isFinishing());
    }

    @Test
    public void progressReceiverBranches() {
        open();
        Map<String, Object>[] action = new Map[1];
        update.viewModel.actionEvents.observeForever(m -> action[0] = m);
        update.installReceiver.onReceive(update, new Intent().putExtra("info1", "x"));
        assertEquals("", update.viewModel.state.text);
        update.installReceiver.onReceive(update, Device.progress("Обновление  1 из 3", 55, ""));
        assertEquals("55%", update.progressText2.getText().toString());
        assertEquals("1.0MB/s", update.progressText4.getText().toString());

        Device.prefs().edit().putInt("state_installation", 1002).commit();
        update.installReceiver.onReceive(update, Device.progress("Ошибка!", -1, "Failed to connect to /203.0.113.10:80"));
        assertEquals(1002, update.viewModel.installState);
        assertEquals(1200, action[0].get("action"));
        assertEquals("\u041f\u0440\u043e\u0431\u043b\u0435\u043c\u044b \u0441 \u0434\u043e\u0441\u0442\u0443\u043f\u043e\u043c \u043a \u0441\u0435\u0442\u0438",
                action[0].get("error"));
        assertEquals(action[0].get("error"), update.viewModel.state.caption);

        update.installReceiver.onReceive(update, Device.progress("\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u0435 apk...", -1, ""));
        assertEquals(1003, update.viewModel.installState);
        assertEquals(3, update.viewModel.stage);
        for (String done : new String[]{"#_APK_INSTALLED_#", "#_UPDATE_FINISH_#"}) {
            update.viewModel.stage = 1;
            update.installReceiver.onReceive(update, Device.progress(done, -1, ""));
            assertEquals(0, update.viewModel.installState);
            assertEquals(5, update.viewModel.stage);
        }
    }

    @Test
    public void retryFollowsTheSavedState() throws Exception {
        open();
        File dl = SampService.getDownloadDir(update);
        int[][] cases = {{1000, 1, 1}, {1001, 1, 1}, {1002, 1, 0}, {1003, 5, 1}, {0, 5, 1}};
        for (int[] c : cases) {
            Files.writeString(new File(dl, "cache.zip").toPath(), "zip");
            Device.prefs().edit().putStringSet("downloaded_files", Set.of("cache.zip")).commit();
            update.viewModel.installState = c[0];
            new UpdateRetryListener(update).onClick(null, 0);
            assertEquals("state " + c[0], c[1], update.viewModel.stage);
            assertEquals("state " + c[0], c[2] == 0, new File(dl, "cache.zip").exists());
            startedUpdate();
        }
    }
}

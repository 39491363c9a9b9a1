/*
 * End-to-end Robolectric tests of the install screen run against a stub portal server. Each test
 * opens ActivityInstall, drives its buttons, dialogs and receiver, and lets AndroidHost run the
 * started SampService. While it runs, a callback plays the device by completing or failing
 * downloads and installing the APK. device() boots the host, starts the portal, points the server
 * URL at it and grants storage permission, and stop() shuts the portal down. Assertions check the
 * captions and progress seen along the way, the files unpacked into the game folders, the saved
 * install state and type, and which services or activities were started.
 */
package com.renlelio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import host.AndroidHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPowerManager;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    private PortalStub portal;
    private ActivityInstall install;
    /**
     * Insertion-ordered set: each distinct caption polled by play() is kept once, in the order it
     * first appeared.
     */
    private final Set<String> captions = new LinkedHashSet<>();
    /**
     * Every distinct progress-bar value seen while polling, so the test can check that key
     * percentages were reached.
     */
    private final Set<Integer> progress = new LinkedHashSet<>();
    /**
     * Guards the APK install so play() performs it only once, however many polls see the APK
     * panel.
     */
    private boolean apkPanelShown;

    @Before
    public void device() throws Exception {
        AndroidHost.boot();
        portal = PortalStub.start();
        AndroidHost.serverUrl(portal.baseUrl());
        AndroidHost.grantStorage();
    }

    @After
    public void stop() {
        portal.stop();
    }

    private ActivityInstall open() {
        // setup() runs the whole create/start/resume sequence before the host runs 3000 ms of
        // scheduled work.
        install = Robolectric.buildActivity(ActivityInstall.class).setup().get();
        AndroidHost.idle(3000);
        return install;
    }

    private boolean shown(int id) {
        return install.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The device while the install runs: downloads complete; the person installs the APK once asked. */
    private void play() {
        // runServices calls this repeatedly; each call first lets any pending download finish,
        // then records what the screen shows.
        AndroidHost.completeDownloads();
        captions.add(install.progressText3.getText().toString());
        progress.add(install.progressBar.getProgress());
        // The APK is installed only once stage 3 is reached and its panel is visible, just as a
        // person would do when asked.
        if (install.viewModel.stage == 3 && shown(R.id.install_cl_apk) && !apkPanelShown) {
            apkPanelShown = true;
            AndroidHost.installGame(System.currentTimeMillis());
        }
    }

    @Test
    public void liteInstallDownloadsAndUnpacksEachZipThenAsksForTheApk() throws Exception {
        open();
        assertTrue(shown(R.id.install_cl_select));
        // The renderer string reported here leads to install type 1, which is checked below.
        AndroidHost.surfaceCreated(install, "Mali-G76 MC4");
        install.liteButton.performClick();
        AndroidHost.runServices(this::play, 120000);

        // containsAll checks that every stage appeared, not the order in which they appeared.
        assertTrue(captions.toString(), captions.containsAll(java.util.List.of("Загрузка файла cache_mali",
                "Распаковка cache_mali.zip", "Загрузка файла apk_lite", "Загрузка файла samp", "Распаковка samp.zip",
                "Распаковка apk_lite.zip")));
        // 0, 70, 95 and 100 must each have been on the bar at some poll.
        assertTrue(progress.toString(), progress.containsAll(java.util.List.of(0, 70, 95, 100)));
        File data = AndroidHost.gameDataDir();
        assertTrue(new File(data, "files/gta_sa.set").exists());
        assertTrue(new File(data, "files/SAMP/settings.ini").exists());
        assertTrue(new File(SampService.getPrimaryFilesDir(install), "gta_sa_lite.apk").exists());
        assertTrue(apkPanelShown);
        assertTrue(shown(R.id.install_cl_login));
        // State 8 is the finished state that shows the login panel.
        assertEquals(8, SampService.getInstallState(Device.prefs()));
        assertEquals(1, SampService.getInstallType(Device.prefs()));
        ShadowDownloadManager downloads = shadowOf((DownloadManager) install.getSystemService(Context.DOWNLOAD_SERVICE));
        // Ids are walked from 0 up to the request count, and every request's destination must use
        // the file scheme.
        for (long id = 0; id < downloads.getRequestCount(); id++) {
            assertEquals("DownloadManager takes file: destinations only", "file",
                    shadowOf(downloads.getRequest(id)).getDestination().getScheme());
        }
        // The default given is true, so this passes only if false was actually stored.
        assertFalse(Device.prefs().getBoolean("is_public_dir", true));
    }

    @Test
    public void aZipAddressThatDownloadManagerRefusesEndsTheInstallWithItsError() throws Exception {
        portal.stop();
        String list = Files.readString(Paths.get("stubs/portal/data/json/js_cache.json"));
        // The cache_mali address is blanked in the cache list, so the download request for it is
        // refused.
        portal = Device.portalWith("json/js_cache.json", list.replace("http://203.0.113.10/files/cache_mali.zip", ""));
        open();
        AndroidHost.surfaceCreated(install, "Mali-G76 MC4");
        install.liteButton.performClick();
        AndroidHost.runServices(null, 20000);
        // The error dialog names the download stage and then carries DownloadManager's own refusal
        // text.
        assertTrue(Device.dialogMessage(), Device.dialogMessage().startsWith("Download cache:\nCan only download HTTP/HTTPS URIs"));
        assertFalse(SampService.installRunning);
        // The failed install must clear the running flag and release its wake lock, and state
        // stays at 1.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, install.viewModel.installState);
    }

    /**
     * Builds a service that reads the shared test preferences, for tests that call its methods
     * directly.
     */
    private SampService service() {
        SampService service = Robolectric.buildService(SampService.class).create().get();
        service.preferences = Device.prefs();
        return service;
    }

    private Intent startedInstall() {
        // Returns the next started service intent, or null if none was started.
        Intent intent = shadowOf(AndroidHost.app()).getNextStartedService();
        // The service is never run here, so the static running flag is cleared to let a later
        // click start another install.
        SampService.installRunning = false;
        return intent;
    }

    @Test
    public void liteTakesTheGpuTypeFullTakes100AndBothNeedTheWritePermission() throws Exception {
        // Without write permission, the lite button shows the storage-permission dialog and starts
        // no service.
        shadowOf(AndroidHost.app()).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        open();
        install.liteButton.performClick();
        assertEquals("Включите разрешение на запись в хранилище устройства для установки кеша и файлов GTA SA:MP", Device.dialogMessage());
        assertNull(startedInstall());

        AndroidHost.grantStorage();
        // This renderer string maps to type 2, and starting the install switches to the progress
        // panel.
        AndroidHost.surfaceCreated(install, "Adreno (TM) 640");
        install.liteButton.performClick();
        assertEquals(2, startedInstall().getIntExtra("type", 0));
        assertTrue(shown(R.id.install_cl_progress));
        // An unrecognised renderer shows the unknown-GPU dialog but still starts type 1.
        AndroidHost.surfaceCreated(install, "Vivante GC7000");
        install.liteButton.performClick();
        assertEquals("Неизвестный тип GPU", Device.dialogMessage());
        assertEquals(1, startedInstall().getIntExtra("type", 0));
        // The full button always uses type 100, whatever the GPU.
        install.fullButton.performClick();
        assertEquals(100, startedInstall().getIntExtra("type", 0));
    }

    @Test
    public void setupApkStartsTheInstallerForTheFirstApkOrWarns() throws Exception {
        open();
        // No APK in the primary files folder gives the "no client apk" warning.
        install.setupApkButton.performClick();
        assertEquals("Упс... Нет apk клиента для установки.", Device.dialogMessage());

        // The upper-case .APK name checks that the extension is matched regardless of case.
        Files.writeString(new File(SampService.getPrimaryFilesDir(install), "Game.APK").toPath(), "apk");
        install.setupApkButton.performClick();
        Intent installer = shadowOf(install).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets a content URI under the app's "files" provider path, not a file path.
        assertEquals("content://com.renlelio.launcher/files/Game.APK", installer.getData().toString());
    }

    @Test
    public void loginWritesTheNicknameIntoSettingsIniAndReadyOpensMain() throws Exception {
        File ini = new File(AndroidHost.gameDataDir(), "files/SAMP/settings.ini");
        ini.getParentFile().mkdirs();
        // The name line is present but empty, and a [gui] section follows to check that it is left
        // untouched.
        Files.writeString(ini.toPath(), "[client]\nname = \n[gui]\nfont = 1\n");
        Device.prefs().edit().putInt("state_installation", 8).commit();
        open();
        assertTrue(shown(R.id.install_cl_login));
        // An empty input is refused with the enter-your-nickname toast.
        install.loginNextButton.performClick();
        assertEquals("Введите свой никнейм!", Device.toast());

        install.loginInput.setText("Ivan_Petrov");
        assertEquals(View.VISIBLE, install.loginNextButton.getVisibility());
        install.loginNextButton.performClick();
        // Only the [client] name line changes; the value is also saved as user_login and the
        // install state is reset to 0.
        assertEquals("[client]\nname = Ivan_Petrov\n[gui]\nfont = 1\n", Files.readString(ini.toPath()));
        assertEquals("Ivan_Petrov", Device.prefs().getString("user_login", ""));
        assertEquals(0, SampService.getInstallState(Device.prefs()));
        AndroidHost.idle(100);
        assertTrue(shown(R.id.install_cl_ready));

        // The ready button opens ActivityMain with install=true and closes this screen.
        install.findViewById(R.id.install_btn_ready).performClick();
        Intent main = shadowOf(install).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("install", false));
        assertTrue(install.isFinishing());
    }

    private void confirmStop() {
        // Stop asks for confirmation first; in this dialog the neutral button is the one that
        // confirms.
        install.findViewById(R.id.install_btn_stop).performClick();
        assertEquals("Как? Вы правда хотите отменить установку этой замечательной игры?!", Device.dialogMessage());
        Device.clickDialog(android.content.DialogInterface.BUTTON_NEUTRAL);
    }

    @Test
    public void stopYesStopsARunningInstall() throws Exception {
        open();
        AndroidHost.surfaceCreated(install, "Mali-G76 MC4");
        install.liteButton.performClick();
        AndroidHost.runServices(() -> {
            // Confirms the stop once, as soon as a file download caption appears and no stop has
            // been requested yet.
            if (install.progressText3.getText().toString().startsWith("Загрузка файла") && !SampService.stopRequested) {
                confirmStop();
            }
        }, 60000);
        assertEquals("Установка отменена", Device.toast());
        assertEquals(0, SampService.getInstallState(Device.prefs()));
        assertTrue(shown(R.id.install_cl_select));
    }

    @Test
    public void stopYesWithoutAnInstallClearsTheGameFolders() throws Exception {
        File data = new File(AndroidHost.gameDataDir(), "files/gta_sa.set");
        File apk = new File(SampService.getPrimaryFilesDir(AndroidHost.app()), "game.apk");
        for (File file : new File[]{data, apk}) {
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), "x");
        }
        // State 5 with no running service, so opening the screen starts an install, which
        // startedInstall() discards.
        Device.prefs().edit().putInt("state_installation", 5).commit();
        open();
        startedInstall();
        confirmStop();
        assertEquals(0, SampService.getInstallState(Device.prefs()));
        AndroidHost.runServices(null, 10000);
        assertTrue(!apk.exists());
        // The game data folder may disappear after runServices returns, so this waits up to 50 ×
        // 100 ms for it.
        for (int i = 0; i < 50 && AndroidHost.gameDataDir().exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(!AndroidHost.gameDataDir().exists());
    }

    @Test
    public void failedDownloadShowsTheErrorAndNextResumesBySavedState() throws Exception {
        open();
        AndroidHost.surfaceCreated(install, "Mali-G76 MC4");
        install.liteButton.performClick();
        // Every download is failed, so the very first cache download ends the install.
        AndroidHost.runServices(AndroidHost::failDownloads, 60000);
        assertTrue(Device.dialogMessage(), Device.dialogMessage().startsWith("Download cache:\nОшибка при загрузке cache_mali"));
        assertEquals(1, install.viewModel.installState);

        // The positive button resumes from the saved state 1: stage 1 and a new type 1 service
        // start.
        Device.clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, install.viewModel.stage);
        assertEquals(1, startedInstall().getIntExtra("type", 0));
        assertTrue(shown(R.id.install_cl_progress));
    }

    @Test
    public void restartMarkerStartsTheCountdownThatReopensTheScreen() throws Exception {
        open();
        // The restart marker as an error starts a countdown instead of showing an error dialog.
        service().handleInstallError(new Exception("#_STOP_BY_RESTART_#"), "Download samp");
        AndroidHost.idle(3100);
        // After 3100 ms the countdown text is showing, ending in a dot, and nothing has been
        // restarted yet.
        assertTrue(install.viewModel.state.text.endsWith("."));
        assertNull(shadowOf(install).getNextStartedActivity());
        // About 30 seconds in total after the error, the screen reopens itself and finishes the
        // old instance.
        AndroidHost.idle(27000);
        assertEquals(ActivityInstall.class.getName(), shadowOf(install).getNextStartedActivity().getComponent().getClassName());
        assertTrue(install.isFinishing());
    }

    @Test
    public void withoutNetworkNoConnectionShowsAndOkChecksAgain() throws Exception {
        // A saved state 2 with type 1 means the screen wants to resume as soon as it opens.
        Device.prefs().edit().putInt("state_installation", 2).putInt("install_type", 1).commit();
        android.net.ConnectivityManager cm = AndroidHost.app().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // The original network info is kept so it can be restored before OK is pressed.
        shadowOf(cm).setActiveNetworkInfo(null);
        open();
        assertEquals("Подключитесь к сети, чтобы продолжить установку!", Device.dialogMessage());
        assertNull(startedInstall());

        shadowOf(cm).setActiveNetworkInfo(network);
        // OK checks the network again; now that it is back, the type 1 install resumes.
        Device.clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, startedInstall().getIntExtra("type", 0));
        assertTrue(shown(R.id.install_cl_progress));
    }

    @Test
    public void reopeningResumesBySavedState() throws Exception {
        // State 3 reopens on the progress panel and restarts the service with the saved type 2.
        Device.prefs().edit().putInt("state_installation", 3).putInt("install_type", 2).commit();
        open();
        assertTrue(shown(R.id.install_cl_progress));
        assertEquals(2, startedInstall().getIntExtra("type", 0));

        // State 7 reopens on the APK panel, and the service is still restarted with type 2.
        Device.prefs().edit().putInt("state_installation", 7).commit();
        open();
        assertTrue(shown(R.id.install_cl_apk));
        assertEquals(2, startedInstall().getIntExtra("type", 0));
    }

    @Test
    public void darkPaletteColoursThePanels() throws Exception {
        int black = AndroidHost.app().getColor(R.color.colorTextBlack);
        int white = AndroidHost.app().getColor(R.color.colorTextWhite);
        open();
        assertEquals(white, ((android.widget.TextView) install.findViewById(R.id.install_tv_need_install_title)).getCurrentTextColor());
        assertEquals(black, install.loginInput.getCurrentTextColor());
        // setting_switch_3 turns on the dark palette, which swaps the text colours and uses the
        // dark progress background.
        Device.prefs().edit().putBoolean("setting_switch_3", true).commit();
        open();
        assertEquals(black, ((android.widget.TextView) install.findViewById(R.id.install_tv_need_install_title)).getCurrentTextColor());
        assertEquals(black, install.progressText3.getCurrentTextColor());
        assertEquals(white, install.loginInput.getCurrentTextColor());
        assertEquals(R.drawable.progress_back_dark,
                shadowOf(install.findViewById(R.id.install_frame_progress).getBackground()).getCreatedFromResId());
    }
}

/*
 * Robolectric tests of ActivityMain's help and settings screens on a fresh device with the game
 * and a running PortalStub. Each test opens the main screen through Device and clicks the bottom
 * buttons. It then checks views, saved preferences, files under the game's data folder and the
 * portal's request log. device() builds the device and portal before each test and stop() stops
 * the portal after it, so no test stops it itself.
 */
package com.renlelio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.launcher.ui.HelpFragment;
import app.launcher.ui.SettingsFragment;

import host.AndroidHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class HelpSettingsTest {
    private PortalStub portal;

    @Before
    public void device() throws Exception {
        portal = Device.withGame();
    }

    @After
    public void stop() {
        portal.stop();
    }

    /**
     * Uses settle() instead of a bare idle because opening help fetches the help JSON from the
     * portal, which the first test counts as exactly one request.
     */
    private static HelpFragment openHelp(ActivityMain main) throws Exception {
        main.findViewById(R.id.bottom_btn_help).performClick();
        Device.settle();
        return main.helpFragment;
    }

    /**
     * Runs no services after the click, only 300 ms of looper time, unlike openHelp.
     */
    private static SettingsFragment openSettings(ActivityMain main) throws Exception {
        main.findViewById(R.id.bottom_btn_settings).performClick();
        AndroidHost.idle(300);
        return main.settingsFragment;
    }

    /**
     * settings.ini in files/SAMP under the game's data folder, the path that
     * getInstallTypeKeepsASavedTypeAndSavesOnlyADetectedOne checks against
     * ActivityMain.settingsFile.
     */
    private static File settingsIni() {
        return new File(AndroidHost.gameDataDir(), "files/SAMP/settings.ini");
    }

    @Test
    public void helpRowsOpenTheirPagesAndBackReturnsToTheList() throws Exception {
        ActivityMain main = Device.openMain();
        HelpFragment help = openHelp(main);
        assertEquals(1, Device.count(portal, "/json/js_help.json"));
        LinearLayout rows = help.listContainer;
        // The three rows come from the served help JSON; row 1 is checked by its title and by its
        // cached page 1.html.
        assertEquals(3, rows.getChildCount());
        assertEquals(View.VISIBLE, help.scrollView.getVisibility());
        assertEquals("Игра не запускается", ((TextView) rows.getChildAt(1).findViewById(R.id.item_help_tv_name)).getText().toString());
        // Help pages are cached as help/<row index>.html. Row 2's page carries the light
        // background colour, the counterpart of the dark check in the next test.
        File page = new File(main.getCacheDir(), "help/1.html");
        assertTrue(Files.readString(page.toPath()).contains("<h3>Игра не запускается</h3>"));
        assertTrue(Files.readString(new File(main.getCacheDir(), "help/2.html").toPath()).contains("background:#ffffff"));

        rows.getChildAt(1).performClick();
        assertEquals("Игра не запускается", main.serversTitle.getText().toString());
        assertEquals("file://" + page.getPath(), shadowOf(help.webView).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, help.scrollView.getVisibility());
        assertEquals("page waits 150 ms", View.INVISIBLE, help.webView.getVisibility());
        // 200 ms of looper time, run as four 50 ms slices, passes the 150 ms delay.
        AndroidHost.idle(200);
        assertEquals(View.VISIBLE, help.webView.getVisibility());

        // Back from an open page returns to the list and restores the help title, and the activity
        // stays open.
        main.onBackPressed();
        assertEquals("Подсказки", main.serversTitle.getText().toString());
        assertEquals(View.VISIBLE, help.scrollView.getVisibility());
        assertEquals(View.INVISIBLE, help.webView.getVisibility());
        assertFalse(main.isFinishing());
    }

    @Test
    public void switchesSaveAndTheThirdDarkensTheScreenFragmentsAndHelps() throws Exception {
        ActivityMain main = Device.openMain();
        SettingsFragment settings = openSettings(main);
        // The getBoolean defaults are the opposite of the expected values, so a missing key fails
        // the check too.
        assertTrue(settings.switch1.isChecked());
        settings.switch1.performClick();
        assertFalse(Device.prefs().getBoolean("setting_switch_1", true));

        // switch3 turns on the dark theme at once: the title, the back background, the login input
        // and the server rows already built all change colour without the screen being reopened.
        settings.switch3.performClick();
        assertTrue(Device.prefs().getBoolean("setting_switch_3", false));
        int white = main.getResources().getColor(R.color.colorTextWhite);
        int whiteDark = main.getResources().getColor(R.color.colorTextWhiteDark);
        assertEquals(white, main.serversTitle.getCurrentTextColor());
        assertEquals(R.drawable.back_small_night, shadowOf(main.findViewById(R.id.server_cl_back).getBackground()).getCreatedFromResId());
        assertEquals(whiteDark, settings.loginInput.getCurrentTextColor());
        assertTrue(main.serversFragment.darkTheme);
        TextView name = main.serversFragment.serversScrollList.getChildAt(0).findViewById(R.id.item_server_tv_name);
        assertEquals(whiteDark, name.getCurrentTextColor());

        // With the dark setting saved, help fetches js_dark_help.json and never the light file,
        // and its cached pages get the dark background.
        HelpFragment help = openHelp(main);
        assertEquals(1, Device.count(portal, "/json/js_dark_help.json"));
        assertEquals(0, Device.count(portal, "/json/js_help.json"));
        assertTrue(Files.readString(new File(main.getCacheDir(), "help/0.html").toPath()).contains("background:#1e1e1e"));
        assertEquals(white, ((TextView) help.listContainer.getChildAt(0).findViewById(R.id.item_help_tv_name)).getCurrentTextColor());
    }

    @Test
    public void loginFromSettingsIniIsSavedBackIntoIt() throws Exception {
        settingsIni().getParentFile().mkdirs();
        // A settings.ini with two sections. The check after saving expects only the name line
        // under [client] to change, with the other lines and their order kept.
        Files.writeString(settingsIni().toPath(), "[gtasa]\nfps = 60\n[client]\nname = Old_Name\nhost = 1\n");
        ActivityMain main = Device.openMain();
        SettingsFragment settings = openSettings(main);
        assertEquals("Old_Name", settings.loginInput.getText().toString());

        // Clicking the input shows the save button used next.
        settings.loginInput.performClick();
        assertEquals(View.VISIBLE, settings.saveButton.getVisibility());
        settings.loginInput.setText("New_Name");
        settings.saveButton.performClick();
        assertEquals("New_Name", SampService.getUserLogin(Device.prefs()));
        assertEquals("[gtasa]\nfps = 60\n[client]\nname = New_Name\nhost = 1\n", Files.readString(settingsIni().toPath()));

        // A name with a space and non-Latin letters is rejected on DONE: a toast shows the
        // setting_login string, and both the preference and the file keep New_Name.
        settings.loginInput.setText("Имя Фамилия");
        settings.loginInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(main.getString(R.string.setting_login), Device.toast());
        assertEquals("New_Name", SampService.getUserLogin(Device.prefs()));
        assertEquals("New_Name", SampService.readClientName(settingsIni().getParent() + "/"));
    }

    @Test
    public void savedLoginIsShownAndDoneSavesWithoutMakingSettingsIni() throws Exception {
        // With no settings.ini, the login comes from preferences and DONE writes only there,
        // creating no file and showing no dialog.
        SampService.saveUserLogin(Device.prefs(), "Saved_Login");
        ActivityMain main = Device.openMain();
        SettingsFragment settings = openSettings(main);
        assertEquals("Saved_Login", settings.loginInput.getText().toString());
        settings.loginInput.setText("Other_Login");
        settings.loginInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Other_Login", SampService.getUserLogin(Device.prefs()));
        assertFalse(settingsIni().exists());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void reinstallLabelFollowsTheInstallTypeReadFromTheGpuOrTheObbFolder() throws Exception {
        // Without a saved type, the main screen shows the unknown GPU toast until a surface
        // reports a renderer; that renderer name then saves type 2 and the label reads LITE.
        Device.prefs().edit().remove("install_type").commit();
        ActivityMain main = Device.openMain();
        assertEquals("Неизвестный тип GPU", Device.toast());
        AndroidHost.surfaceCreated(main, "Adreno (TM) 640");
        assertEquals("Удалить версию LITE", openSettings(main).reinstallButton.getText().toString());
        assertEquals(2, SampService.getInstallType(Device.prefs()));

        Device.prefs().edit().remove("install_type").commit();
        // Once a game OBB folder exists, the next detection saves type 100 and the label reads
        // FULL. Pressing back leaves settings so that it can be reopened and read again.
        new File(SampService.getGameObbPath(main, "")).mkdirs();
        main.onBackPressed();
        assertEquals("Удалить версию FULL", openSettings(main).reinstallButton.getText().toString());
        assertEquals(100, SampService.getInstallType(Device.prefs()));
    }

    @Test
    public void getInstallTypeKeepsASavedTypeAndSavesOnlyADetectedOne() throws Exception {
        ActivityMain main = Device.openMain();
        Device.prefs().edit().putInt("install_type", 3).commit();
        // gpuType and gpuTypeReady are set directly so getInstallType runs without a surface; the
        // saved type 3 wins over the detected 1.
        main.gpuType = 1;
        main.gpuTypeReady = true;
        assertEquals(3, main.getInstallType());
        assertEquals(new File(AndroidHost.gameDataDir(), "files/SAMP/settings.ini"), main.settingsFile);

        Device.prefs().edit().remove("install_type").commit();
        main.gpuTypeReady = false;
        // -1 from SampService.getInstallType means nothing is stored. A GPU type is returned but
        // saved only when detection is ready and the type is known, so both 1 while not ready and
        // 0 while ready stay unsaved.
        assertEquals("not yet ready: returned, not saved", 1, main.getInstallType());
        assertEquals(-1, SampService.getInstallType(Device.prefs()));
        main.gpuType = 0;
        main.gpuTypeReady = true;
        assertEquals("unknown GPU", 0, main.getInstallType());
        assertEquals(-1, SampService.getInstallType(Device.prefs()));
    }

    @Test
    public void deleteClearsTheGameFilesAndTheReturnOpensTheInstall() throws Exception {
        ActivityMain main = Device.openMain();
        // One file goes in the app's own files folder and one in the game's data folder, so the
        // test can check that the delete removes both.
        File own = new File(SampService.getPrimaryFilesDir(main), "x.bin");
        Files.writeString(own.toPath(), "x");
        File game = new File(AndroidHost.gameDataDir(), "files/gta_sa.set");
        game.getParentFile().mkdirs();
        Files.writeString(game.toPath(), "x");

        openSettings(main).reinstallButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Device.dialogMessage().startsWith("Внимание!\nСейчас будут удалены все файлы игры."));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.idle(100);
        assertEquals("УДАЛИТЕ GTA: SA !", Device.toast());
        // The app's file is gone right after the click, but the game data folder is removed in the
        // background, so it is polled up to 50 times at 100 ms, about 5 s.
        assertFalse(own.exists());
        for (int i = 0; i < 50 && AndroidHost.gameDataDir().exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse("rm -r of the data folder", AndroidHost.gameDataDir().exists());

        // After deleting, the app asks for the system details page of the game package with
        // request code 2001.
        org.robolectric.shadows.ShadowActivity.IntentForResult details = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2001, details.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.intent.getAction());
        assertEquals("package:" + AndroidHost.GAME, details.intent.getDataString());

        // Returning with RESULT_CANCELED saves install state 0, starts ActivityInstall and
        // finishes the main screen.
        shadowOf(main).receiveResult(details.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, SampService.getInstallState(Device.prefs()));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityInstall.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}

/*
 * Robolectric tests for the install rules: how the progress receiver turns broadcasts into
 * view-model state and action events, how the "next" button resumes from a saved install state,
 * and how a download's status is read from a DownloadManager cursor. They also cover reading and
 * writing the client nickname in settings.ini, the free-space and entry-path checks of archive
 * extraction, and which zip URLs each install type picks. Every test starts from device(), which
 * boots the fake host and builds a SampService that reads the shared test preferences. Anything
 * written through Device.prefs() is therefore what the service and the activities read.
 */
package com.renlelio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;

import app.launcher.ui.InstallActionClickListener;

import host.AndroidHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class InstallRulesTest {
    /**
     * Service built fresh for each test by device(); only the tests that call service methods
     * directly use it.
     */
    private SampService service;

    @Before
    public void device() {
        // The host must be booted before any component is built, so that the application and
        // preferences exist.
        AndroidHost.boot();
        service = Robolectric.buildService(SampService.class).create().get();
        // Points the service at the same preferences the tests edit through Device.prefs(), so
        // values saved in a test reach the service.
        service.preferences = Device.prefs();
    }

    @Test
    public void progressReceiverBranches() {
        ActivityInstall install = Robolectric.buildActivity(ActivityInstall.class).setup().get();
        // One-slot array because the lambda can only capture an effectively final local; it always
        // holds the most recent action event.
        Map<String, Object>[] action = new Map[1];
        // observeForever needs no lifecycle owner, so every event posted from here on is captured.
        install.viewModel.actionEvents.observeForever(m -> action[0] = m);

        // An intent that carries only "info1" and no progress extras must leave the state text
        // empty.
        install.installReceiver.onReceive(install, new Intent("com.renlelio.launcher.INSTALL").putExtra("info1", "x"));
        assertEquals("", install.viewModel.state.text);
        // A 42 percent broadcast shows "42%", and the speed line reads 1.0MB/s for the values
        // Device.progress supplies.
        install.installReceiver.onReceive(install, Device.progress("Идет установка...", 42, ""));
        assertEquals("42%", install.progressText2.getText().toString());
        assertEquals("1.0MB/s", install.progressText4.getText().toString());
        // A value above 100 (150 here) clears the percent text and switches the bar to
        // indeterminate instead of drawing past full.
        install.installReceiver.onReceive(install, Device.progress("Идет установка...", 150, ""));
        assertEquals("", install.progressText2.getText().toString());
        assertTrue(install.progressBar.isIndeterminate());

        // State 4 is saved before the error, and the receiver is expected to keep that saved state
        // rather than reset it.
        Device.prefs().edit().putInt("state_installation", 4).commit();
        // A connection failure keeps the raw message as the caption, clears the footer and emits
        // action 1200 with the network-access error text.
        install.installReceiver.onReceive(install, Device.progress("Ошибка!", -1, "Failed to connect to /203.0.113.10:80"));
        assertEquals(4, install.viewModel.installState);
        assertEquals("Failed to connect to /203.0.113.10:80", install.viewModel.state.caption);
        assertEquals("", install.viewModel.state.footer);
        assertEquals(1200, action[0].get("action"));
        assertEquals("Проблемы с доступом к сети", action[0].get("error"));

        // The stop-by-user marker in the message is turned into the "install cancelled" message of
        // the action event.
        install.installReceiver.onReceive(install, Device.progress("Остановка", -1, "#_STOP_BY_USER_#"));
        assertEquals("Установка отменена", action[0].get("msg"));

        // The APK-ready caption moves to state 7 and stage 3 and emits action 1100; the installed
        // marker below then moves to state 8 and stage 4.
        install.installReceiver.onReceive(install, Device.progress("Установите apk...", -1, ""));
        assertEquals(7, install.viewModel.installState);
        assertEquals(3, install.viewModel.stage);
        assertEquals(1100, action[0].get("action"));
        install.installReceiver.onReceive(install, Device.progress("#_APK_INSTALLED_#", -1, ""));
        assertEquals(8, install.viewModel.installState);
        assertEquals(4, install.viewModel.stage);
    }

    @Test
    public void nextAfterAnErrorFollowsTheSavedState() throws Exception {
        ActivityInstall install = Robolectric.buildActivity(ActivityInstall.class).setup().get();
        File dl = SampService.getDownloadDir(install);
        // Each row is {saved installState, expected stage, 1 if cache.zip must survive or 0 if it
        // is deleted}; for example {4, 1, 0} resumes at stage 1 and removes the downloaded
        // cache.zip, while {7, 0, 1} goes to stage 0 and keeps it.
        int[][] cases = {{0, 1, 1}, {1, 1, 1}, {4, 1, 0}, {6, 1, 0}, {7, 0, 1}, {-1, 0, 1}};
        for (int[] c : cases) {
            // The file and its downloaded_files record are recreated on every pass, because an
            // earlier case may have deleted them.
            Files.writeString(new File(dl, "cache.zip").toPath(), "zip");
            Device.prefs().edit().putStringSet("downloaded_files", Set.of("cache.zip")).commit();
            install.viewModel.installState = c[0];
            // The listener is called with a null dialog and button 0, so it must not depend on
            // either.
            new InstallActionClickListener(install).onClick(null, 0);
            assertEquals("state " + c[0], c[1], install.viewModel.stage);
            assertEquals("state " + c[0], c[2] == 0, new File(dl, "cache.zip").exists());
        }
    }

    /** DownloadManager's part, answering each query with the given cursor. */
    private static DownloadManager answering(Cursor cursor) {
        return new DownloadManager(AndroidHost.app()) {
            @Override
            public Cursor query(Query query) {
                // The query is ignored, so whatever download id the caller passes gets this
                // cursor.
                return cursor;
            }
        };
    }

    @Test
    public void downloadStatusReadsTheRowAndClosesEachPolledCursor() {
        String[] columns = {DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES};
        MatrixCursor row = new MatrixCursor(columns);
        // One running download with reason 0 and 512 of 1024 bytes received.
        row.addRow(new Object[]{DownloadManager.STATUS_RUNNING, 0, 512L, 1024L});
        SampService.DownloadStatus status = service.queryDownloadStatus(answering(row), 7);
        assertEquals(DownloadManager.STATUS_RUNNING, status.status);
        assertEquals(512, status.bytesSoFar);
        assertEquals(1024, status.totalSize);
        // The service must close the cursor it polled even when it found a row.
        assertTrue(row.isClosed());

        MatrixCursor gone = new MatrixCursor(columns);
        // An empty cursor means the download is gone: the result is null, and the cursor is still
        // closed.
        assertNull(service.queryDownloadStatus(answering(gone), 7));
        assertTrue(gone.isClosed());
    }

    @Test
    public void clientNameIsReadAndWrittenInTheClientSection() throws Exception {
        String dir = SampService.getGameDataDir(service, "/files/SAMP/");
        File ini = new File(dir, "settings.ini");
        try {
            // Before settings.ini exists, writing the name fails with the "settings file not
            // found" message.
            SampService.setClientName("Ivan_Petrov", service);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("Не найден файл настроек settings.ini"));
        }
        ini.getParentFile().mkdirs();
        // Each row is {file before, name read before, file after}. A name under [gui] is ignored
        // and only [client]'s line is replaced. A commented "#name" reads as empty and is
        // overwritten. A section with no name key gets the line appended at its end, followed by a
        // blank line before [gui].
        String[][] cases = {
                {"[gui]\nname = Old\n[client]\nname = Petr_Ivanov\n", "Petr_Ivanov", "[gui]\nname = Old\n[client]\nname = Ivan_Petrov\n"},
                {"[client]\n#name = Petr_Ivanov\n", "", "[client]\nname = Ivan_Petrov\n"},
                {"[client]\nhost = 1\n[gui]\n", "", "[client]\nhost = 1\nname = Ivan_Petrov\n\n[gui]\n"},
        };
        for (String[] c : cases) {
            Files.writeString(ini.toPath(), c[0]);
            assertEquals(c[1], SampService.readClientName(dir));
            SampService.setClientName("Ivan_Petrov", service);
            assertEquals(c[2], Files.readString(ini.toPath()));
            // After each write, reading the name back must give the new value.
            assertEquals("Ivan_Petrov", SampService.readClientName(dir));
        }
        // A file without a [client] section reads as an empty name, and writing to it fails.
        Files.writeString(ini.toPath(), "[gui]\nname = Old\n");
        assertEquals("", SampService.readClientName(dir));
        try {
            SampService.setClientName("Ivan_Petrov", service);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().endsWith("Не найдена часть [client]"));
        }
    }

    @Test
    public void extractArchiveRefusesTooLittleSpaceAndAnEntryThatLeavesTheFolder() throws Exception {
        // The samp zip entry is named "evil", so extraction reads evil.zip from the download
        // folder.
        Device.prefs().edit().putString("zip_url_samp", "{\"id\":6,\"name\":\"evil\",\"url\":\"\",\"version\":1}").commit();
        // One entry stays inside the SAMP folder and one climbs out with "../".
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(SampService.getDownloadDir(service), "evil.zip")))) {
            zip.putNextEntry(new ZipEntry("SAMP/ok.txt"));
            zip.write(1);
            zip.putNextEntry(new ZipEntry("../escaped.txt"));
            zip.write(1);
        }
        // With 10MB free the message reports 20MB of files and asks for the 10MB shortfall (20 −
        // 10).
        AndroidHost.freeSpace(10);
        try {
            service.extractArchive(1, 1, "");
            fail();
        } catch (Exception e) {
            assertEquals("Мало памяти для распаковки evil.zip\nФайлы 20MB, свободно 10MB. Освободите 10MB !", e.getMessage());
        }
        // The space check runs before anything is written, so not even the good entry is
        // extracted.
        assertFalse(new File(SampService.getGameDataDir(service, "/files/SAMP/ok.txt")).exists());
        AndroidHost.freeSpace(1000);
        try {
            // With enough space, entries are written in order: ok.txt lands first, then the
            // escaping entry raises IOException.
            service.extractArchive(1, 1, "");
            fail();
        } catch (java.io.IOException e) {
            assertEquals("Bad zip entry: ../escaped.txt", e.getMessage());
        }
        assertTrue(new File(SampService.getGameDataDir(service, "/files/SAMP/ok.txt")).exists());
        // Nothing may be written outside the game data folder by the "../" entry.
        assertFalse(new File(SampService.getGameDataDir(service, "/escaped.txt")).exists());
    }

    @Test
    public void prepareInstallUrlsPicksTheZipsByType() throws Exception {
        PortalStub portal = PortalStub.start();
        AndroidHost.serverUrl(portal.baseUrl());
        // Each row is {install type, cache zip name, apk zip name}: types 1 to 3 take the lite apk
        // with their own cache, 100 takes the full cache and apk.
        Object[][] cases = {{1, "cache_mali", "apk_lite"}, {2, "cache_adreno", "apk_lite"}, {3, "cache_pvr", "apk_lite"}, {100, "cache_full", "apk_full"}};
        for (Object[] c : cases) {
            service.prepareInstallUrls((Integer) c[0]);
            assertEquals(c[1], SampService.getZipUrl(Device.prefs(), "zip_url_cache").getName());
            assertEquals(c[2], SampService.getZipUrl(Device.prefs(), "zip_url_apk").getName());
            // The samp zip is the same for every type.
            assertEquals("samp", SampService.getZipUrl(Device.prefs(), "zip_url_samp").getName());
        }
        try {
            // Any type outside the table is rejected with its number in the message.
            service.prepareInstallUrls(-1);
            fail();
        } catch (Exception e) {
            assertEquals("Unknown install type -1", e.getMessage());
        }
        portal.stop();
    }
}

/*
 * Shared setup and screen reading for the Robolectric tests. withGame prepares a device through
 * AndroidHost and starts a PortalStub that the app is pointed at. openMain and settle drive
 * ActivityMain and its services until idle, and the small readers pull texts from views, toasts
 * and dialogs. Callers own the returned PortalStub and must stop it, and progress builds the
 * broadcast shape that UpdateProgressReceiver reads.
 */
package com.renlelio.launcher;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import host.AndroidHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import portal.PortalStub;

/** Test fixture: a device with the game installed, the portal stand-in serving, and screen reads. */
final class Device {
    private Device() {}

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AndroidHost.app());
    }

    /** Game package, data folder, storage permission, LITE (Mali) install type; server_url on the stand-in. */
    static PortalStub withGame() throws IOException {
        AndroidHost.boot();
        PortalStub portal = PortalStub.start();
        AndroidHost.serverUrl(portal.baseUrl());
        AndroidHost.installGame(1);
        AndroidHost.gameDataDir().mkdirs();
        AndroidHost.grantStorage();
        // Saving install_type up front makes ActivityMain.getInstallType return it, since
        // HelpSettingsTest shows that a saved type wins over detection.
        prefs().edit().putInt("install_type", 1).commit();
        return portal;
    }

    /** The main screen as the install's "ready" button opens it (no logo animation). */
    static ActivityMain openMain() throws Exception {
        Intent intent = new Intent(AndroidHost.app(), ActivityMain.class).putExtra("install", true);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        settle();
        return main;
    }

    /** Lets the main looper and every started service run until the screen settles. */
    static void settle() throws Exception {
        // Three rounds let a service started in one round, or by a message that round posted, run
        // in the next; the final idle lets their results reach the screen.
        for (int i = 0; i < 3; i++) {
            AndroidHost.idle(300);
            AndroidHost.runServices(null, 60000);
        }
        AndroidHost.idle(300);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String toast() {
        // Throws when no toast has been shown, because getLatestToast() is then null; R.id.text is
        // looked up in the toast's custom view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Unlike toast(), this gives null when no dialog has been shown.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** A stand-in serving a copy of its data where `file` holds `content` (null: the file is gone). */
    static PortalStub portalWith(String file, String content) throws IOException {
        // Resolved against the working directory, so tests must run from the folder that holds
        // stubs/.
        Path from = Paths.get("stubs/portal/data").toAbsolutePath();
        Path to = Files.createTempDirectory("portal");
        try (Stream<Path> paths = Files.walk(from)) {
            // Adapting the stream to Iterable lets the copy's checked IOExceptions propagate from
            // a plain loop; only files are copied, with their parent folders made first.
            for (Path path : (Iterable<Path>) paths::iterator) {
                if (!Files.isDirectory(path)) {
                    Files.createDirectories(to.resolve(from.relativize(path)).getParent());
                    Files.copy(path, to.resolve(from.relativize(path)));
                }
            }
        }
        if (content == null) {
            // Files.delete throws when the file is missing from the copy, so a null content needs
            // a path that the data already has.
            Files.delete(to.resolve(file));
        } else {
            Files.writeString(to.resolve(file), content);
        }
        // The property is set only around PortalStub.start() and cleared in finally, so later
        // starts without portalWith do not see it.
        System.setProperty("portal.data", to.toString());
        try {
            PortalStub portal = PortalStub.start();
            AndroidHost.serverUrl(portal.baseUrl());
            return portal;
        } finally {
            System.clearProperty("portal.data");
        }
    }

    /** Clicks a button of the latest dialog, as a person does, and lets the click's message run. */
    static void clickDialog(int which) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        AndroidHost.idle(100);
    }

    /** A progress broadcast as SampService sends it to the install and update screens. */
    static Intent progress(String info1, int percent, String error) {
        // UpdateProgressReceiver matches the mode extra, not the action. A null error is stored as
        // a null string extra, which the receiver reads back as null and treats as no error.
        return new Intent("com.renlelio.launcher.INSTALL").putExtra("mode", "com.renlelio.launcher.action.INSTALL")
                .putExtra("info1", info1).putExtra("info2", "step").putExtra("percent", percent)
                .putExtra("param", "1.0MB/s").putExtra("error", error);
    }

    static int count(PortalStub portal, String path) {
        // A prefix match, so a request such as /json/js_help.json?x=1 also counts toward
        // /json/js_help.json.
        return (int) portal.requests().stream().filter(r -> r.startsWith(path)).count();
    }
}

// The start command (see README): Robolectric, playing Android, starts the app as a device does.
package host;

import android.app.Activity;

import com.renlelio.launcher.ActivitySplashScreen;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import portal.PortalStub;

/**
 * The start command (see README): Android, played by Robolectric, starts the app's LAUNCHER
 * activity on a fresh device, follows the activities it opens and the services it starts, lets the
 * screen settle, then prints the screen's visible texts and writes a PNG of it.
 * With -Dstart.game=true the device already has the game (package installed, data folder, saved
 * install state 0) and the app's server_url points at the local portal stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AndroidHost.boot();
        PortalStub portal = null;
        // Boolean.getBoolean is true only when the system property equals true, ignoring case, so
        // -Dstart.game=1 leaves the device without the game.
        if (Boolean.getBoolean("start.game")) {
            portal = PortalStub.start();
            AndroidHost.serverUrl(portal.baseUrl());
            AndroidHost.installGame(1);
            AndroidHost.gameDataDir().mkdirs();
            AndroidHost.grantStorage();
        }
        // The first activity is built directly, as nothing has asked for it yet; each later one
        // comes from the previous one's start request.
        Activity activity = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        // Twelve rounds, each with 500 ms of looper time and the services started so far, limit
        // how many screens are followed. A round with no new start request keeps the current
        // activity.
        for (int step = 0; step < 12; step++) {
            Activity next = AndroidHost.follow(activity);
            if (next != null) {
                activity = next;
                // Each newly followed activity gets a surface created with a fixed renderer name,
                // so every GLSurfaceView on that screen has its renderer's onSurfaceCreated
                // called.
                AndroidHost.surfaceCreated(activity, "Mali-G76 MC4");
            }
            AndroidHost.idle(500);
            AndroidHost.runServices(null, 60000);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : AndroidHost.visibleTexts(activity)) {
            System.out.println("  " + text.replace("\n", " / "));
        }
        // The PNG path comes from -Dstart.png, or target/start.png when that property is unset.
        File png = new File(System.getProperty("start.png", "target/start.png"));
        AndroidHost.screenshot(activity, png);
        System.out.println("PNG: " + png.getAbsolutePath());
        if (portal != null) {
            portal.stop();
        }
    }
}

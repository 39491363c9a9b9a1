// Stand-in for the Android host's part that Robolectric does not play (see README); not app code.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.firebase.provider.FirebaseInitProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The Android host's part that Robolectric does not play, used by the start command and the tests:
 * what a device does for the app (providers it creates, services it runs, DownloadManager's
 * downloads, the GPU's renderer name, free space, permissions, an installed game). None of it is
 * app code.
 */
public final class AndroidHost {
    /**
     * The package name that installGame registers and that boot and gameDataDir build folder paths
     * from.
     */
    public static final String GAME = "com.rockstargames.gtasa";

    private AndroidHost() {}

    /**
     * Robolectric's Application for the current test. Every helper here works on this one
     * instance, so state that one helper sets is seen by the next within the same test.
     */
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A fresh device as Android starts the app: external storage mounted (with the OBB folders),
     * empty (Robolectric keeps its folders for the whole run) and with 4 GB free, and the providers
     * created before any activity: Firebase's init provider and the FileProvider.
     */
    public static void boot() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Adds sdcard as an external storage directory before any folder below is derived from the
        // app's OBB or external files paths.
        ShadowEnvironment.addExternalDir("sdcard");
        freeSpace(4096);
        // Three folders are wiped: the game's data folder, the game's OBB folder beside the app's
        // own, and the app's external files folder. delete copes with any of them not existing.
        for (File dir : new File[]{gameDataDir(), new File(app().getObbDir().getParentFile(), GAME), app().getExternalFilesDir(null)}) {
            delete(dir);
        }
        // Runs after the storage setup and before StartApp or Device builds an activity, so the
        // first onCreate already finds both providers.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.renlelio.launcher.firebaseinitprovider");
        ProviderInfo files = new ProviderInfo();
        // FileProvider's attachInfo throws unless grantUriPermissions is true and the provider is
        // not exported, which is the ProviderInfo default.
        files.authority = "com.renlelio.launcher";
        files.grantUriPermissions = true;
        Robolectric.buildContentProvider(FileProvider.class).create(files);
    }

    /**
     * Depth-first, removing children before their folder, because File.delete() fails on a
     * non-empty directory. listFiles() is null for a missing path or a plain file, so either case
     * ends in one delete() whose false result is ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        file.delete();
    }

    /** Points the app's backend setting at a local server. */
    public static void serverUrl(String url) {
        // commit() writes synchronously, so the value is stored before the caller goes on to build
        // an activity that reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("server_url", url).commit();
    }

    public static void grantStorage() {
        // Marked as granted on the shadow application, so permission checks made through the app's
        // context report it as held.
        shadowOf(app()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /** Free space on the external storage, in MB. */
    public static void freeSpace(int mb) {
        // Total, free and available block counts are all mb * 256. For example, boot's 4096
        // registers 1048576 blocks, which is 4096 MB at the 4096-byte block size of Robolectric's
        // StatFs.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), mb * 256, mb * 256, mb * 256);
    }

    /** The game package as installed by the package installer, at the given update time, with its launcher activity. */
    public static void installGame(long lastUpdateTime) {
        // versionName is fixed at 2.00 and lastUpdateTime comes from the caller; StartApp and
        // Device both pass 1.
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        info.versionName = "2.00";
        info.lastUpdateTime = lastUpdateTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = GAME;
        info.applicationInfo.name = "GTA: SA";
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        packages.installPackage(info);
        // The MAIN/LAUNCHER filter lets the package manager resolve a launch intent for the game
        // package, for example through getLaunchIntentForPackage. addActivityIfNotPresent stops a
        // second call from adding a duplicate activity.
        ComponentName game = new ComponentName(GAME, GAME + ".MainActivity");
        packages.addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(game, launcher);
    }

    /** The game's data folder, Android/data/com.rockstargames.gtasa beside the app's own. */
    public static File gameDataDir() {
        // getObbDir() is Android/obb/<app package>, and two parents up is Android, so the result
        // is Android/data/ plus GAME under the same storage root.
        return new File(app().getObbDir().getParentFile().getParentFile(), "data/" + GAME);
    }

    /** Lets the main looper run for ms, in small steps, moving the clock. */
    public static void idle(long ms) {
        // Runs in 50 ms slices, rounding up: idle(120) runs three slices, or 150 ms of looper
        // time, and idle(0) or a negative value runs none.
        for (long t = 0; t < ms; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Starts, as Android does, the activity that the given one asked for; null when none. */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity removes the intent it returns, so each requested start is
        // followed at most once. An intent without a component also yields null.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        // The class named in the intent must be an Activity, or asSubclass throws
        // ClassCastException. setup() then creates, starts and resumes it with the original intent
        // and makes it visible.
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Runs each service that the app asked to start, one after another, each until it stops itself
     * (timeoutMs at most), while the main looper runs and `device` plays the device's other parts.
     */
    public static void runServices(Runnable device, long timeoutMs) throws Exception {
        Intent intent;
        // Each pass takes the next queued start request, so services started while another one
        // runs are picked up by a later pass.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // startCommand(0, 1) delivers the intent with flags 0 and start id 1, as a first start
            // would.
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            // The timeout counts wall-clock time, not looper time. Each round adds 100 ms of
            // looper time and sleeps 20 ms of real time, letting the service's background threads
            // progress.
            long end = System.currentTimeMillis() + timeoutMs;
            while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
                idle(100);
                // StartApp and Device pass null when nothing besides the looper needs to act.
                if (device != null) {
                    device.run();
                }
                Thread.sleep(20);
            }
            // Once the service has stopped or time has run out, 200 ms more of looper time lets
            // its last posted messages run before destroy() calls onDestroy.
            idle(200);
            service.destroy();
        }
    }

    /** The requests the app has enqueued and DownloadManager has neither finished nor failed. */
    private static List<ShadowDownloadManager.ShadowRequest> pendingDownloads() {
        ShadowDownloadManager shadow = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
        List<ShadowDownloadManager.ShadowRequest> pending = new ArrayList<>();
        // Ids are probed upward from 0 until getRequestCount() requests have been found, with
        // 10000 as a cap. For example, requests with ids 1 and 2 are found after checking ids 0, 1
        // and 2.
        for (long id = 0, found = 0; found < shadow.getRequestCount() && id < 10000; id++) {
            DownloadManager.Request request = shadow.getRequest(id);
            if (request == null) {
                continue;
            }
            found++;
            int status = shadowOf(request).getStatus();
            // Any status that is not final, running or paused included, counts as pending.
            if (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED) {
                pending.add(shadowOf(request));
            }
        }
        return pending;
    }

    /**
     * DownloadManager's part: each pending request is fetched from its address and written where its
     * destination names, then marked successful.
     */
    public static void completeDownloads() {
        // Runs on the calling thread and blocks on each HTTP read.
        for (ShadowDownloadManager.ShadowRequest request : pendingDownloads()) {
            // The destination Uri is opened through the ContentResolver, so file and content URIs
            // are both written. A failed open, read or write marks only that request as failed,
            // and the loop moves on.
            try (InputStream in = new URL(request.getUri().toString()).openStream();
                 OutputStream out = app().getContentResolver().openOutputStream(request.getDestination())) {
                // transferTo returns the byte count, which is stored as both bytes so far and
                // total size, so a query sees the download as complete.
                long size = in.transferTo(out);
                request.setBytesSoFar(size);
                request.setTotalSize(size);
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (Exception e) {
                request.setStatus(DownloadManager.STATUS_FAILED);
            }
        }
    }

    /** DownloadManager's part when a download breaks off: each pending request is marked failed. */
    public static void failDownloads() {
        // Unlike completeDownloads, nothing is fetched or written.
        for (ShadowDownloadManager.ShadowRequest request : pendingDownloads()) {
            request.setStatus(DownloadManager.STATUS_FAILED);
        }
    }

    /** The GPU's part: calls the renderer set on each GLSurfaceView with a GL whose renderer is `name`. */
    public static void surfaceCreated(Activity activity, String name) throws Exception {
        // The proxy answers every glGetString call with name, whatever constant is asked for, and
        // returns null from every other method.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                (proxy, method, args) -> method.getName().equals("glGetString") ? name : null);
        // mRenderer is GLSurfaceView's private field holding the renderer given to setRenderer. It
        // is read by reflection because the view exposes no getter.
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        for (View view : views(activity.getWindow().getDecorView())) {
            // The EGLConfig argument is null, so the renderer's onSurfaceCreated gets only the GL
            // object.
            if (view instanceof GLSurfaceView) {
                ((GLSurfaceView.Renderer) field.get(view)).onSurfaceCreated(gl, null);
            }
        }
    }

    /**
     * Breadth-first walk over a list that grows while it is read: each group's children are
     * appended after every view already listed, and the root comes first.
     */
    public static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup group) {
                for (int c = 0; c < group.getChildCount(); c++) {
                    all.add(group.getChildAt(c));
                }
            }
        }
        return all;
    }

    /** The texts a person sees on the screen, top to bottom in view order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View view : views(activity.getWindow().getDecorView())) {
            // isShown() also requires every ancestor to be visible, so text inside a hidden
            // container is left out.
            if (view instanceof TextView text && view.isShown() && text.getText().length() > 0) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /**
     * Draws the activity's window into a PNG file. A view animation that has ended (one animation
     * may run on several views) is finished on each view first, as the display's last frame does.
     */
    public static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        for (View view : views(root)) {
            if (view.getAnimation() != null && view.getAnimation().hasEnded()) {
                view.clearAnimation();
            }
        }
        // Bitmap.createBitmap rejects a zero width or height, so a window that was never measured
        // still gives a 1 by 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // The quality value 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

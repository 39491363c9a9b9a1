/*
 * Runs the launcher's long background work one intent at a time on the IntentService worker
 * thread: installing and updating the game's data archives and package, clearing installed files,
 * and fetching server lists, announcements, help pages, shop prices and payment links.
 * onHandleIntent drives DownloadManager through queryDownloadStatusId and waitForDownload, unpacks
 * archives with extractArchive, and reports to the UI through broadcasts and a foreground
 * notification. Install and update progress is saved in SharedPreferences as state_installation,
 * so a restarted service resumes at the step that last failed. Static flags and lists are the
 * shared state through which the UI and the network callbacks observe and steer this service.
 */
package com.renlelio.launcher;

import android.app.DownloadManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NavUtils;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.launcher.ui.ApiService;
import app.launcher.ui.AnnounceCallback;
import app.launcher.ui.ApkDownloadCallback;
import app.launcher.ui.ServerListCallback;
import app.launcher.ui.ServerPlayerListCallback;
import app.launcher.ui.ShopDoubleCallback;

import com.google.gson.Gson;
import com.renlelio.launcher.json.Announce;
import com.renlelio.launcher.json.HelpList;
import com.renlelio.launcher.json.Question;
import com.renlelio.launcher.json.Server;
import com.renlelio.launcher.json.ServerList;
import com.renlelio.launcher.json.ServerPlayer;
import com.renlelio.launcher.json.ServerPlayerList;
import com.renlelio.launcher.json.Shop;
import com.renlelio.launcher.json.ShopList;
import com.renlelio.launcher.json.ShopPay;
import com.renlelio.launcher.json.ZipUrl;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Public static fields are shared with activities and with the Retrofit callbacks built here. Each
 * *Running flag blocks duplicate starts, so every exit path of the matching action must clear it,
 * as the error handlers and the ends of the branches do.
 */
public class SampService extends IntentService {

    /**
     * Each action string selects one branch in onHandleIntent; only INSTALL, UPDATE and SERVERS
     * have static starter methods in this class.
     */
    private static final String ACTION_INSTALL = "com.renlelio.launcher.action.INSTALL";
    private static final String ACTION_UPDATE = "com.renlelio.launcher.action.UPDATE";
    private static final String ACTION_SERVERS = "com.renlelio.launcher.action.SERVERS";
    private static final String ACTION_HELPS = "com.renlelio.launcher.action.HELPS";
    private static final String ACTION_CLEAR = "com.renlelio.launcher.action.CLEAR";
    private static final String ACTION_SHOPS = "com.renlelio.launcher.action.SHOPS";
    private static final String ACTION_PAY = "com.renlelio.launcher.action.PAY";

    /**
     * Preference keys holding a ZipUrl as JSON for each archive slot: cache, samp and apk hold the
     * installed versions, and update_0 to update_2 hold the newer versions written by the update
     * check in loadServers.
     */
    private static final String ZIP_URL_CACHE_KEY = "zip_url_cache";
    private static final String ZIP_URL_SAMP_KEY = "zip_url_samp";
    private static final String ZIP_URL_APK_KEY = "zip_url_apk";

    private static final String ZIP_URL_UPDATE_0_KEY = "update_0";
    private static final String ZIP_URL_UPDATE_1_KEY = "update_1";
    private static final String ZIP_URL_UPDATE_2_KEY = "update_2";

    /**
     * Preference keys holding the DownloadManager id of an enqueued download per slot, or -1 when
     * there is none; a stored id lets a restarted service reattach to its running download instead
     * of enqueuing it again.
     */
    private static final String ZIP_ID_CACHE_KEY = "cache_id";
    private static final String ZIP_ID_SAMP_KEY = "samp_id";
    private static final String ZIP_ID_APK_KEY = "apk_id";

    private static final String ZIP_ID_UPDATE_0_KEY = "cache_id_upd";
    private static final String ZIP_ID_UPDATE_1_KEY = "samp_id_upd";
    private static final String ZIP_ID_UPDATE_2_KEY = "apk_id_upd";

    /**
     * Slot order is fixed and shared by both key arrays and the four progress arrays below: index
     * 0 cache, 1 samp, 2 apk, and 3 to 5 the update archives for those same three slots.
     */
    public static final String ZIP_URL_KEYS[] = {
            ZIP_URL_CACHE_KEY, ZIP_URL_SAMP_KEY, ZIP_URL_APK_KEY,
            ZIP_URL_UPDATE_0_KEY, ZIP_URL_UPDATE_1_KEY, ZIP_URL_UPDATE_2_KEY};

    public static final String ZIP_ID_KEYS[] = {
            ZIP_ID_CACHE_KEY, ZIP_ID_SAMP_KEY, ZIP_ID_APK_KEY,
            ZIP_ID_UPDATE_0_KEY, ZIP_ID_UPDATE_1_KEY, ZIP_ID_UPDATE_2_KEY};

    /**
     * Percent ranges on the overall bar, per slot: a download moves from DOWNLOAD_PROGRESS_BASE to
     * DOWNLOAD_PROGRESS_FOR, and unpacking moves from UNZIP_PROGRESS_BASE to UNZIP_PROGRESS_FOR.
     * The cache slot goes 0 to 60, then 60 to 70. The samp slot goes 75 to 85, then 85 to 95. The
     * apk slot goes 70 to 75, then 95 to 100, which matches the download order cache, apk, samp.
     * Each update archive spans 0 to 80, then 80 to 100.
     */
    public static final int DOWNLOAD_PROGRESS_BASE[] = {0, 75, 70, 0, 0, 0};
    public static final int DOWNLOAD_PROGRESS_FOR[] = {60, 85, 75, 80, 80, 80};
    public static final int UNZIP_PROGRESS_BASE[] = {60, 85, 95, 80, 80, 80};
    public static final int UNZIP_PROGRESS_FOR[] = {70, 95, 100, 100, 100, 100};

    /**
     * One mebibyte, used to turn byte counts into the MB figures for free space and unpack
     * progress.
     */
    private static final long MBYTE = 0x100000L;
    /**
     * extractArchive publishes progress whenever more than this many bytes have been written since
     * its last report.
     */
    private static final long ZIP_READ_CACHE = 1 * 1024 * 1024;

    /**
     * Name of the game's folder under Android/data and Android/obb; getGameDataDir and
     * getGameObbPath build every game path from it.
     */
    private static final String GAME_LAUNCHER_DIR = "com.rockstargames.gtasa";

    /**
     * Entries directly under the game's files folder that survive the cleanup before a cache
     * update for install types other than 100.
     */
    public static final String gameTopDirs[] = { "SAMP", "texdb", "gta_sa.set" };
    /**
     * Paths under texdb that survive that same cleanup. Each starts with a slash because it is
     * appended to the full texdb path before comparing.
     */
    public static final String gameTexdbDirs[] = { "/menu", "/samp", "/samp.img", "/SAMP.ide", "/SAMP.ipl", "/SAMPCOL.img" };

    /**
     * Set from outside to cancel work. waitForDownload and extractArchive poll it, set it back to
     * false, and throw the #_STOP_BY_USER_# marker that both error handlers recognise.
     */
    public static boolean stopRequested = false;
    /**
     * Setting this true also ends the wait-for-package loops; both loops reset it to false before
     * and after waiting.
     */
    public static boolean apkInstalled = false;

    /**
     * Install type from the start intent. 100 means FULL, which unpacks the cache into the obb
     * folder; prepareInstallUrls also accepts 1, 2 and 3 and rejects every other value.
     */
    public static int installType;
    /**
     * Mirrors state_installation: 0 to 8 during installation, 1000 to 1003 during an update, and
     * back to 0 once an update finishes.
     */
    public static int installState = 0;

    /**
     * The static starters set these flags before the intent is queued, so a second request is
     * ignored until the handler clears the flag on finishing or failing.
     */
    public static boolean installRunning = false;
    public static boolean updateRunning = false;
    public static boolean clearRunning = false;

    public static boolean serversRunning = false;
    /**
     * Completion flags read by the wait loop in loadServers; announceLoaded becomes true in
     * publishAnnounce.
     */
    public static boolean serversLoaded;
    public static boolean announceLoaded;
    /**
     * Set by startServersLoad; when true, loadServers also compares the stored archive versions
     * against the server catalogue.
     */
    public static boolean updateCheckRequested = false;

    /**
     * A non-empty value ends loadServers early: the stored lists are blanked and this text is
     * broadcast as the error.
     */
    public static String serversError = "";

    /**
     * loadServers sets both to null before enqueuing its requests and reads them once its wait
     * ends; no other method of this class assigns them.
     */
    public static ServerList serverList;
    public static ServerPlayerList serverPlayerList;

    public static boolean helpRunning = false;

    public static boolean shopRunning = false;
    public static boolean payRunning = false;

    /**
     * Set on the INSTALL, UPDATE, SHOPS and SERVERS paths, so on the CLEAR path it may still be
     * null, and the static helpers that take it handle null.
     */
    public SharedPreferences preferences;
    /**
     * Partial wake lock held across downloads and unpacking. It is released before the
     * package-install wait and in both error handlers.
     */
    public PowerManager.WakeLock wakeLock;

    public NotificationManager notificationManager;
    /**
     * Only one builder is used on a device: notificationBuilder on Android O and later,
     * compatNotification before that. showNotificationText updates whichever one
     * showForegroundNotification created.
     */
    public Notification.Builder notificationBuilder;
    public NotificationCompat.Builder compatNotification;


    public SampService() {
        super("SampService");
    }

    /**
     * Clears the running flags so that, after the system destroys the service, a later start is
     * not refused.
     */
    @Override
    public void onDestroy() {
        installRunning = false;
        updateRunning = false;
        serversRunning = false;
        super.onDestroy();
    }

    // Управление запуском

    public static void startInstall(Context context, int type) {

        // Returns silently while an install is queued or running. The flag is set before
        // startService, so two quick calls cannot both queue an install.
        if (installRunning) {
            return;
        }

        installRunning = true;

        Intent intent = new Intent(context, SampService.class);
        intent.setAction(ACTION_INSTALL);
        // The type extra becomes installType and is saved as install_type, which the update path
        // and the update check read later.
        intent.putExtra("type", type);

        try {
            context.startService(intent);
        } catch (Exception e) {
            // Clearing the flag when startService throws keeps one failed start from blocking
            // every later attempt.
            installRunning = false;
        }
    }

    /**
     * Queues the UPDATE action once; that action works from the update_0 to update_2 URLs and from
     * the saved state_installation.
     */
    public static void startUpdate(Context context) {

        if (updateRunning) {
            return;
        }

        updateRunning = true;

        Intent intent = new Intent(context, SampService.class);
        intent.setAction(ACTION_UPDATE);

        context.startService(intent);
    }

    /**
     * Queues a server-list load. ucr is stored in updateCheckRequested before the intent is sent,
     * so loadServers sees it when it runs; a call made while a load is running is dropped together
     * with its ucr value.
     */
    public static void startServersLoad(Context context, boolean ucr) {

        if (serversRunning) {
            return;
        }

        updateCheckRequested = ucr;
        serversRunning = true;

        Intent intent = new Intent(context, SampService.class);
        intent.setAction(ACTION_SERVERS);

        context.startService(intent);
    }

    /**
     * Intents are handled one after another on the worker thread, so the blocking network calls,
     * sleeps and polling loops here stay off the main thread. A long install or update delays any
     * intents queued behind it.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            // Installation is a resumable state machine. Each numbered step runs only when
            // installState equals its number and saves the next number on success. On failure it
            // returns through handleInstallError and leaves the saved number, so the next start
            // resumes at that step.
            if (ACTION_INSTALL.equals(action)) {

                installType = intent.getIntExtra("type", -1);

                preferences = PreferenceManager.getDefaultSharedPreferences(this);
                // Saved first so that the update path and the update check know which archive set
                // this device uses.
                saveInstallType(preferences, installType);

                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                // Type 100 is labelled FULL; every other type is labelled LITE.
                String title = "Установка " + (installType == 100 ? "FULL" : "LITE");

                // Must run before any showNotificationText call, because it creates the builder
                // that method updates; it also promotes the service to the foreground for the long
                // download.
                showForegroundNotification(1, title, "Начало установки", ActivityInstall.class);

                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SAMP-Mobile::Wakelock");
                    // The timeout caps the lock at two hours even if no release path is reached.
                    wakeLock.acquire(2 * 60 * 60 * 1000L /* 2 hours */);
                }

                DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                if (downloadManager == null) {
                    handleInstallError(new Exception("В системе отсутствует DownloadManager"), "");
                    return;
                }

                // Read from preferences rather than taken from the static field, so a fresh
                // process continues from the last saved step.
                installState = getInstallState(preferences);

                if (installState == 0) {

                    try {

                        broadcastInstallProgress("Идет установка...", "Начало установки", 0, "", "");

                        // The nickname is read from the existing settings file before the game
                        // folders are deleted below, and it is stored as user_login when one is
                        // found.
                        String name = findClientName();

                        if (!name.isEmpty()) {
                            saveUserLogin(preferences, name);
                        }

                        File dir;

                        // A fresh install first removes the game's data and obb folders, old
                        // archives in the download folders, and everything under the app's primary
                        // external files dir.
                        dir = new File(getGameDataDir(this, ""));
                        deleteDirectory(dir);

                        dir = new File(getGameObbPath(this, ""));
                        deleteDirectory(dir);

                        dir = getTargetDir(preferences, this);

                        if (dir != null && dir.exists()) {
                            // clearDownloadDir empties the folder only when its path contains
                            // samp; otherwise it deletes just the names recorded in
                            // downloaded_files.
                            clearDownloadDir(dir, preferences);
                        }

                        dir = getPrimaryFilesDir(this);
                        if (dir != null) {
                            if (dir.exists()) {
                                deleteContents(dir);
                            }
                        }

                        dir = getPublicDownloadDir();
                        if (dir != null) {
                            deleteDownloadedFiles(dir, preferences);
                        }

                        // Forgets every stored download id, so queryDownloadStatusId enqueues
                        // fresh downloads instead of reattaching to old ones.
                        for (String i : ZIP_ID_KEYS) {
                            long _id = preferences.getLong(i, -1);
                            if (_id >= 0) {
                                saveLong(preferences, i, -1);
                            }
                        }

                        // Resets the counter that limits automatic restarts of the samp download
                        // after a no-space failure.
                        saveRestartCount(preferences, 0);

                        // Connectivity is checked only here; losing the network later shows up as
                        // a paused download, which waitForDownload handles.
                        if (!isNetworkAvailable()) {
                            throw new Exception("Нет сетевого соединения! Включите WiFi или 3G/4G");
                        }

                        // Запрашиваем URL на все архивы

                        prepareInstallUrls(installType);

                        // State 1 is saved only after the three archive URLs are stored, because
                        // every later step reads them from preferences.
                        installState = 1;
                        saveInstallState(preferences, installState);

                    } catch (Exception e) {
                        handleInstallError(e, "Start");
                        return;
                    }
                }

                // Загружаем базу

                if (installState == 1) {

                    long loadingId = -1;

                    try {
                        // Returns the stored id if an earlier run already enqueued this download,
                        // or enqueues it now; waitForDownload then blocks until it succeeds or
                        // throws.
                        loadingId = queryDownloadStatusId(downloadManager, 0);
                        waitForDownload(0, downloadManager, loadingId, "Идет установка...");

                        installState = 2;
                        saveInstallState(preferences, installState);

                    } catch (InterruptedException e) {
                        // On an interrupt the step number stays as it was, so none of the later
                        // steps match and the handler moves on to its final cleanup.
                        Log.e("SAMP-Launcher", "handleActionUpdate: interrupted");
                    } catch (Exception e) {
                        // loadingId stays -1 when queryDownloadStatusId itself threw, so only a
                        // download that was actually obtained gets removed.
                        if (loadingId > 0) {
                            try {
                                downloadManager.remove(loadingId);
                            } catch (Exception e1) {
                                Log.e("SAMP-Launcher", "handleActionInstall: DownloadManager.remove() error " + e1.getMessage());
                            }
                        }
                        handleInstallError(e, "Download cache");
                        return;
                    }
                }

                // Распаковываем базу

                if (installState == 2) {
                    try {
                        // Slot 0 unpacks into the obb folder for type 100 and into the data folder
                        // for every other type.
                        extractArchive(installType, 0, "Идет установка...");

                        installState = 3;
                        saveInstallState(preferences, installState);

                        TimeUnit.SECONDS.sleep(3);

                    } catch (InterruptedException e) {
                        Log.e("SAMP-Launcher", "handleActionUpdate: interrupted");
                    } catch (Exception e) {
                        handleInstallError(e, "Unzip cache");
                        return;
                    }
                }

                // Загружаем APK

                if (installState == 3) {

                    long loadingId = -1;

                    try {
                        // The apk archive, slot 2, is fetched before the samp archive, slot 1.
                        // This is why its download range, 70 to 75, sits below the samp range of
                        // 75 to 85.
                        loadingId = queryDownloadStatusId(downloadManager, 2);
                        waitForDownload(2, downloadManager, loadingId, "Идет установка...");

                        installState = 4;
                        saveInstallState(preferences, installState);

                    } catch (InterruptedException e) {
                        Log.e("SAMP-Launcher", "handleActionUpdate: interrupted");
                    } catch (Exception e) {
                        if (loadingId > 0) {
                            downloadManager.remove(loadingId);
                        }
                        handleInstallError(e, "Download apk");
                        return;
                    }
                }

                // Загружаем SAMP

                if (installState == 4) {

                    long loadingId = -1;

                    try {
                        // Slot 1 is the only download that waitForDownload may restart after a
                        // no-space failure. Its restart marker leaves state 4 saved, so the next
                        // start enqueues the download again.
                        loadingId = queryDownloadStatusId(downloadManager, 1);
                        waitForDownload(1, downloadManager, loadingId, "Идет установка...");

                        installState = 5;
                        saveInstallState(preferences, installState);

                    } catch (InterruptedException e) {
                        Log.e("SAMP-Launcher", "handleActionUpdate: interrupted");
                    } catch (Exception e) {
                        if (loadingId > 0) {
                            downloadManager.remove(loadingId);
                        }
                        handleInstallError(e, "Download samp");
                        return;
                    }
                }

                // Распаковываем SAMP

                if (installState == 5) {

                    try {
                        // Slot 1 unpacks into the files folder under the game's data directory.
                        extractArchive(installType, 1, "Идет установка...");

                        installState = 6;
                        saveInstallState(preferences, installState);

                        TimeUnit.SECONDS.sleep(1);

                    } catch (InterruptedException e) {
                        Log.e("SAMP-Launcher", "handleActionUpdate: interrupted");
                    } catch (Exception e) {
                        handleInstallError(e, "Unzip samp");
                        return;
                    }
                }

                // Распаковываем APK

                if (installState == 6) {
                    try {
                        // Slot 2 unpacks into the app's primary external files dir.
                        extractArchive(installType, 2, "Идет установка...");

                        installState = 7;
                        saveInstallState(preferences, installState);

                        TimeUnit.SECONDS.sleep(1);

                    } catch (Exception e) {
                        handleInstallError(e, "Unzip apk");
                        return;
                    }
                }

                // Устанавливаем APK

                if (wakeLock != null) {
                    // The remaining step only polls the package manager, so the wake lock is
                    // released before it on every path that reaches this point.
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }

                if (installState == 7) {

                    showNotificationText("Установите apk GTA SA:MP !");

                    // попросим пользователя установить apk и ждём смены времени обновления пакета

                    long timeToStopWaiting = getGameUpdateTime();
                    // Waits for the user to install the package. The loop polls every two seconds
                    // until the game package's lastUpdateTime exceeds the value read before the
                    // loop. A first install also counts, because getGameUpdateTime returns 0 while
                    // the package is absent.
                    apkInstalled = false;

                    while (!apkInstalled) {

                        if (getGameUpdateTime() <= timeToStopWaiting) {

                            broadcastInstallProgress("Установите apk...", "", -1, "", "");

                            try {
                                TimeUnit.SECONDS.sleep(2);
                            } catch (Exception e) {
                                Log.e("SAMP-Launcher", "handleActionInstall: " + e.getMessage());
                                handleInstallError(e, "Install apk");
                                continue;
                            }

                        } else {
                            // This marker in info1 tells receivers of the INSTALL broadcast that
                            // the package has been installed.
                            broadcastInstallProgress("#_APK_INSTALLED_#", "", -1, "", "");
                            break;
                        }
                    }

                    apkInstalled = false;

                    // State 8 marks a completed install. No step matches it, so a later start goes
                    // straight to the final cleanup.
                    installState = 8;
                    saveInstallState(preferences, installState);
                }

                // Removes the foreground notification posted under id 1.
                if (notificationManager != null) {
                    notificationManager.cancel(1);
                }

                // Cleared only after every step, so startInstall stays blocked for the whole run,
                // including the package wait.
                installRunning = false;

            } else if (ACTION_UPDATE.equals(action)) {

                // Updates follow the same resumable pattern with states 1000 to 1003. Each of the
                // three update slots cycles from 1001 (ready to download) to 1002 (downloaded),
                // and back to 1001 once it has been unpacked and promoted.
                preferences = PreferenceManager.getDefaultSharedPreferences(this);
                installState = getInstallState(preferences);

                // getZipUrl yields null for a blank slot, so any archive that storeZipUrl has
                // already promoted, or that the update check never filled, is skipped. filesCount
                // is the number of pending archives shown in the X of N label.
                ZipUrl zipUrl0 = getZipUrl(preferences, ZIP_URL_UPDATE_0_KEY);
                int filesCount = (zipUrl0 != null) ? 1 : 0;

                ZipUrl zipUrl1 = getZipUrl(preferences, ZIP_URL_UPDATE_1_KEY);
                filesCount += (zipUrl1 != null) ? 1 : 0;

                ZipUrl zipUrl2 = getZipUrl(preferences, ZIP_URL_UPDATE_2_KEY);
                filesCount += (zipUrl2 != null) ? 1 : 0;

                // The saved install type, not the static installType, decides where the cache
                // update unpacks and whether the data folder is pruned.
                final int type = getInstallType(preferences);

                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                showForegroundNotification(1, "Обновление", "Надо обновить :)", ActivityUpdate.class);

                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SAMP-Mobile::Wakelock");
                    wakeLock.acquire(2 * 60 * 60 * 1000L /* 2 hours */);
                }

                DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                if (downloadManager == null) {
                    handleUpdateError(new Exception("В системе отсутствует DownloadManager"));
                    return;
                }

                // Подготовка к обновлению

                if (installState == 1000) {

                    // Preparation runs only at state 1000, which handleUpdateError also restores
                    // after a user stop. It clears old archives but leaves the game folders in
                    // place.
                    try {
                        // Progress starts at 0 with the preparation label before any file work.
                        broadcastInstallProgress("Обновление", "Начало обновления", 0, "", "");

                        String name = findClientName();

                        if (!name.isEmpty()) {
                            saveUserLogin(preferences, name);
                        }

                        File dir;

                        dir = getTargetDir(preferences, this);
                        if (dir != null) {
                            if (dir.exists()) {
                                clearDownloadDir(dir, preferences);
                            }
                        }

                        dir = getPublicDownloadDir();
                        if (dir != null) {
                            deleteDownloadedFiles(dir, preferences);
                        }

                        // From 1001 on, each pending slot below is downloaded and unpacked in
                        // turn.
                        installState = 1001;
                        saveInstallState(preferences, installState);

                    } catch (Exception e) {
                        handleUpdateError(e);
                        return;
                    }
                }

                // version is the first line of each progress broadcast, and vvCurrent is the
                // number of the next pending archive. With only the samp and apk updates pending,
                // filesCount is 2, the label starts empty, samp shows 1 of 2 and apk shows 2 of 2.
                String version;
                int vvCurrent;

                if (zipUrl0 != null) {
                    version = "Обновление  1 из " + filesCount;
                    vvCurrent = 2;
                } else {
                    version = "";
                    vvCurrent = 1;
                }

                // Загружаем cache

                if (installState == 1001 && zipUrl0 != null) {

                    // Before a cache update, type 100 drops the whole obb folder. Other types
                    // prune the data folder's files directory but keep the entries named in
                    // gameTopDirs and gameTexdbDirs.
                    if (type == 100) {

                        String dir = getGameObbPath(this, "");
                        File file = new File(dir);
                        deleteDirectory(file);

                    } else {

                        //
                        // Удаляем всё из /files/, кроме SAMP, texdb и gta_sa.set,
                        // и всё из texdb, кроме файлов SAMP
                        //

                        File dir1 = new File(getGameDataDir(this, "/files/"));
                        File[] fList, fList1;
                        boolean _del;

                        StringBuilder deleted = new StringBuilder();
                        String path = dir1.getPath();

                        fList = dir1.listFiles();

                        // listFiles returns null when the folder is missing or cannot be read, and
                        // then nothing is deleted.
                        if (fList == null) {

                            deleted.append("Нет файлов вообще");

                        } else {

                            for (File file : fList) {

                                String fileName = file.getName();
                                _del = true;

                                // Top-level entries match by bare name, so a folder named texdb is
                                // kept along with everything inside it until the texdb pass below.
                                for (String keep : gameTopDirs) {
                                    if (fileName.equals(keep)) {
                                        _del = false;
                                        break;
                                    }
                                }

                                if (_del) {
                                    if (file.isDirectory()) {
                                        deleteDirectory(file);
                                    } else {
                                        file.delete();
                                    }
                                } else {
                                    deleted.append(file.getPath().replace(path, "*/"));
                                    deleted.append("\n");
                                }
                            }

                            // The texdb folder is pruned only after the top level has been
                            // handled.
                            dir1 = new File(dir1, "texdb");
                            fList1 = dir1.listFiles();

                            if (fList1 == null) {

                                deleted.append("Нет файлов в texdb");

                            } else {

                                final String check1 = dir1.getPath();

                                for (File file : fList1) {

                                    String check2 = file.getPath();
                                    _del = true;

                                    // Each keep entry starts with a slash, so check1 + keep forms
                                    // a full path, such as the texdb path followed by /menu.
                                    for (String keep : gameTexdbDirs) {
                                        if (check2.equals(check1 + keep)) {
                                            _del = false;
                                            break;
                                        }
                                    }

                                    if (_del) {
                                        if (file.isDirectory()) {
                                            deleteDirectory(file);
                                        } else {
                                            file.delete();
                                        }
                                    } else {
                                        deleted.append(file.getPath().replace(path, "*/"));
                                        deleted.append("\n");
                                    }
                                }
                            }
                        }
                    }

                    long loadingId = -1;

                    try {
                        // Slot 3 is the cache update; its download id is stored under
                        // cache_id_upd.
                        loadingId = queryDownloadStatusId(downloadManager, 3);
                        waitForDownload(3, downloadManager, loadingId, version);

                        // 1002 records that this archive is downloaded, so a restart unpacks it
                        // instead of fetching it again.
                        installState = 1002;
                        saveInstallState(preferences, installState);

                    } catch (Exception e) {
                        if (loadingId > 0) {
                            downloadManager.remove(loadingId);
                        }
                        handleUpdateError(e);
                        return;
                    }
                }

                // Распаковываем архив

                if (installState == 1002 && zipUrl0 != null) {

                    try {
                        extractArchive(type, 3, version);

                        // Set back to 1001 so the samp step below can run in this same pass.
                        installState = 1001;
                        saveInstallState(preferences, installState);

                        // Promotes the update URL into the cache slot and blanks update_0. The
                        // next update check then compares against the new version, and this
                        // archive is not fetched again.
                        storeZipUrl(preferences, 0, 3, zipUrl0);

                        TimeUnit.SECONDS.sleep(3);

                    } catch (InterruptedException e) {
                        Log.e("SAMP-Launcher", "handleActionUpdate: interrupted");
                    } catch (Exception e) {
                        handleUpdateError(e);
                        return;
                    }
                }

                // Обновляем SAMP

                if (zipUrl1 != null) {
                    // The counter advances only for archives that are pending.
                    version = "Обновление  " + vvCurrent + " из " + filesCount;
                    vvCurrent++;
                }

                if (installState == 1001 && zipUrl1 != null) {

                    long loadingId = -1;

                    try {
                        // Slot 4 is the samp update.
                        loadingId = queryDownloadStatusId(downloadManager, 4);
                        waitForDownload(4, downloadManager, loadingId, version);

                        installState = 1002;
                        saveInstallState(preferences, installState);

                    } catch (Exception e) {
                        if (loadingId > 0) {
                            downloadManager.remove(loadingId);
                        }
                        handleUpdateError(e);
                        return;
                    }
                }

                if (installState == 1002 && zipUrl1 != null) {

                    try {
                        extractArchive(type, 4, version);

                        // Promotes update_1 into the samp slot and blanks it before the state
                        // returns to 1001.
                        storeZipUrl(preferences, 1, 4, zipUrl1);

                        installState = 1001;
                        saveInstallState(preferences, installState);

                        TimeUnit.SECONDS.sleep(2);

                    } catch (InterruptedException e) {
                        Log.e("SAMP-Launcher", "handleActionUpdate: interrupted");
                    } catch (Exception e) {
                        handleUpdateError(e);
                        return;
                    }
                }

                // Загружаем APK

                if (zipUrl2 != null) {
                    version = "Обновление  " + vvCurrent + " из " + filesCount;
                }

                if (installState == 1001 && zipUrl2 != null) {

                    long loadingId = -1;

                    try {
                        // Slot 5 is the apk update.
                        loadingId = queryDownloadStatusId(downloadManager, 5);
                        waitForDownload(5, downloadManager, loadingId, version);

                        installState = 1002;
                        saveInstallState(preferences, installState);

                    } catch (Exception e) {
                        if (loadingId > 0) {
                            downloadManager.remove(loadingId);
                        }
                        handleUpdateError(e);
                        return;
                    }
                }

                if (installState == 1002 && zipUrl2 != null) {

                    try {
                        extractArchive(type, 5, version);

                        storeZipUrl(preferences, 2, 5, zipUrl2);

                        // 1003 hands over to the package-install wait; an update with no apk
                        // archive never reaches it.
                        installState = 1003;
                        saveInstallState(preferences, installState);

                    } catch (InterruptedException e) {
                        Log.e("SAMP-Launcher", "handleActionUpdate: interrupted");
                    } catch (Exception e) {
                        handleUpdateError(e);
                        return;
                    }
                }

                // The wake lock is released before the install wait, which only polls.
                if (wakeLock != null) {
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }

                // Запускаем установку

                if (installState == 1003) {

                    showNotificationText("Установите apk GTA SA:MP !");

                    // Same install wait as the install path: lastUpdateTime must grow past the
                    // value read here.
                    long timeToStopWaiting = getGameUpdateTime();
                    apkInstalled = false;

                    while (!apkInstalled) {

                        if (getGameUpdateTime() <= timeToStopWaiting) {

                            broadcastInstallProgress("Установите apk...", "", -1, "", "");

                            try {
                                TimeUnit.SECONDS.sleep(2);
                            } catch (Exception e) {
                                Log.e("SAMP-Launcher", "handleActionInstall: " + e.getMessage());
                                handleUpdateError(e);
                                continue;
                            }

                        } else {
                            broadcastInstallProgress("#_APK_INSTALLED_#", "", -1, "", "");
                            break;
                        }
                    }

                    apkInstalled = false;

                    installState = 0;
                    saveInstallState(preferences, installState);
                }

                // An update always ends at state 0, even when no apk step ran, and
                // #_UPDATE_FINISH_# is then broadcast as info1.
                installState = 0;
                saveInstallState(preferences, installState);

                broadcastInstallProgress("#_UPDATE_FINISH_#", "", -1, "", "");

                if (notificationManager != null) {
                    notificationManager.cancel(1);
                }

                // Cleared at the very end, so startUpdate stays blocked through the install wait.
                updateRunning = false;

            } else if (ACTION_CLEAR.equals(action)) {

                // preferences may be null here if this service instance has not handled another
                // action. getTargetDir then falls back to the private DL folder, and
                // clearDownloadDir skips the downloaded_files list.
                File dir = getTargetDir(preferences, this);
                if (dir != null) {
                    clearDownloadDir(dir, preferences);
                }

                dir = getPrimaryFilesDir(this);
                if (dir != null) {
                    deleteContents(dir);
                }

                // The game folders are removed with an rm -r process rather than deleteDirectory,
                // and the outcome is only logged.
                String path = getGameObbPath(getApplication(), "");
                if (removePath(path)) {
                    Log.d("SAMP-Launcher", "handleActionClearDirs: OK " + path);
                } else {
                    Log.e("SAMP-Launcher", "handleActionClearDirs: CANNOT del " + path);
                }

                path = getGameDataDir(getApplication(), "");
                if (removePath(path)) {
                    Log.d("SAMP-Launcher", "handleActionClearDirs: OK " + path);
                } else {
                    Log.e("SAMP-Launcher", "handleActionClearDirs: CANNOT del " + path);
                }

                // Only the flag is reset; no broadcast reports that the clear has finished.
                clearRunning = false;

            } else if (ACTION_SERVERS.equals(action)) {

                // loadServers blocks this worker thread until its requests report back or fail, so
                // intents queued later wait behind it.
                loadServers();

            } else if (ACTION_HELPS.equals(action)) {

                Retrofit.Builder builder;
                Retrofit retrofit;
                Response<HelpList> response;

                // The isDark extra selects the alternative help document.
                String dLink = "http://203.0.113.10/json/js_help.json";

                if (intent.getBooleanExtra("isDark", false)) {
                    dLink = "http://203.0.113.10/json/js_dark_help.json";
                }

                // A storage link is resolved first, and then server_url may replace its scheme and
                // host.
                dLink = backendUrl(this, resolveDirectLink(dLink));

                builder = new Retrofit.Builder();
                // Retrofit needs a base URL to build; the full link is passed to getHelps itself.
                builder.baseUrl("https://host");
                builder.addConverterFactory(GsonConverterFactory.create());

                retrofit = builder.build();

                ApiService apiClient = retrofit.create(ApiService.class);
                Call<HelpList> callback = apiClient.getHelps(dLink);
                try {
                    // execute runs the request synchronously on this worker thread.
                    response = callback.execute();
                } catch (Exception e) {
                    broadcastMainInfo(2, "", "Ошибка при получении подсказок!");
                    helpRunning = false;
                    return;
                }

                // Every failure broadcasts mode 2 with an error text and clears helpRunning.
                if (!response.isSuccessful()) {
                    broadcastMainInfo(2, "", "Неудачный запрос к серверу - " + response.raw().code());
                    helpRunning = false;
                } else if (response.raw().code() != 200) {
                    broadcastMainInfo(2, "", "Неудачный запрос к серверу " + response.raw().code());
                    helpRunning = false;
                } else {

                    final HelpList helpList = response.body();
                    if (helpList == null) {
                        broadcastMainInfo(2, "", "Нет данных для загрузки c сервера");
                        helpRunning = false;
                    } else {

                        final List<Question> questions = helpList.getQuestions();

                        File helpDir = new File(getCacheDir(), "help");

                        // The help cache folder is created if needed and then emptied, so files
                        // from a longer earlier list do not remain; if either step fails the load
                        // is aborted.
                        if (!FileUtils.ensureDir(helpDir) || !deleteContents(helpDir)) {
                            broadcastMainInfo(2, "", "cache files error");
                            helpRunning = false;
                            return;
                        }

                        final ArrayList<String> list = new ArrayList<>();

                        File source;
                        int index;

                        // Names and files share one index: question 3's description goes to
                        // 3.html, and its name is element 3 of the broadcast list. A write failure
                        // is only logged and leaves that file absent.
                        for (index = 0; index < questions.size(); index++) {

                            String _t = questions.get(index).getName();
                            list.add(_t);

                            _t = questions.get(index).getDescription();

                            source = new File(helpDir, index + ".html");

                            try (BufferedWriter writer = new BufferedWriter(new FileWriter(source))) {
                                writer.write(_t);
                                writer.flush();
                                writer.close();
                            } catch (Exception e) {
                                Log.e("SAMP-Launcher", "handleActionLoadHelps: ", e);
                            }
                        }

                        // Mode 2 with param OK carries the ordered question names in the list
                        // extra.
                        Intent mainInfo = new Intent("com.renlelio.launcher.MAIN_INFO");
                        mainInfo.putExtra("mode", 2);
                        mainInfo.putExtra("param", "OK");
                        mainInfo.putExtra("error", "");
                        mainInfo.putStringArrayListExtra("list", list);
                        sendBroadcast(mainInfo);

                        helpRunning = false;
                    }
                }

            } else if (ACTION_SHOPS.equals(action)) {

                // This instance may not have set preferences on an earlier action, and
                // saveShopData and reportShopError need them.
                if (preferences == null) {
                    preferences = PreferenceManager.getDefaultSharedPreferences(this);
                }

                Retrofit.Builder builder;
                Retrofit retrofit;
                Response<ShopList> response;

                builder = new Retrofit.Builder();
                builder.baseUrl("https://game-portal.example");
                builder.addConverterFactory(GsonConverterFactory.create());

                retrofit = builder.build();

                String dLink = "http://game-portal.example/api/doubling_donate.php";

                ApiService apiClient = retrofit.create(ApiService.class);
                // The doubling request runs asynchronously through ShopDoubleCallback,
                // independently of the price list fetched below.
                apiClient.getShopDouble(backendUrl(this, dLink)).enqueue(new ShopDoubleCallback(this));

                builder = new Retrofit.Builder();
                builder.baseUrl("https://game-portal.example");
                builder.addConverterFactory(GsonConverterFactory.create());

                retrofit = builder.build();

                apiClient = retrofit.create(ApiService.class);

                dLink = "http://game-portal.example/api/donate.php";
                // The price list is fetched synchronously; its failures go through
                // reportShopError, which also blanks the stored shop JSON.
                Call<ShopList> shopListCall = apiClient.getShopList(backendUrl(this, dLink));
                try {
                    response = shopListCall.execute();
                } catch (Exception e) {
                    reportShopError("Ошибка при получении данных о ценах!");
                    return;
                }

                if (!response.isSuccessful()) {
                    reportShopError("Неудачный запрос к серверу - " + response.raw().code());
                } else if (response.raw().code() != 200) {
                    reportShopError("Неудачный запрос к серверу " + response.raw().code());
                } else {

                    final ShopList shopList = response.body();
                    if (shopList == null) {
                        reportShopError("Нет данных для загрузки c сервера");
                    } else {

                        List<Shop> buyList = shopList.getBuy();

                        Gson gson = new Gson();
                        // The whole list is serialised back to JSON, saved under shop, and
                        // broadcast as mode 3 with the same text.
                        String json = gson.toJson(shopList, ShopList.class);

                        saveShopData(preferences, json);

                        Intent mainInfo = new Intent("com.renlelio.launcher.MAIN_INFO");
                        mainInfo.putExtra("mode", 3);
                        mainInfo.putExtra("param", "OK");
                        mainInfo.putExtra("error", "");
                        mainInfo.putExtra("list", json);
                        sendBroadcast(mainInfo);

                        Shop shop;
                        File cacheDir = new File(getCacheDir(), "shop");

                        // Images are fetched only for buy entries of type 1 with a non-empty img
                        // link. Each one downloads asynchronously through ApkDownloadCallback into
                        // the shop cache folder, under a name from toCacheDirName.
                        if (FileUtils.ensureDir(cacheDir)) {

                            for (int index = 0; index < buyList.size(); ++index) {

                                shop = buyList.get(index);
                                if (shop.getType() != 1) {
                                    continue;
                                }

                                String imgLink = shop.getImg();
                                if (!imgLink.isEmpty()) {

                                    String _name = toCacheDirName(imgLink);

                                    // назначить callback на очередь на исполнение
                                    apiClient.downloadFile(backendUrl(this, imgLink))
                                            .enqueue(new ApkDownloadCallback(this, cacheDir, _name, imgLink));
                                }
                            }
                        }

                        // Cleared as soon as the image downloads are queued, without waiting for
                        // them to finish.
                        shopRunning = false;
                    }
                }

            } else if (ACTION_PAY.equals(action)) {

                // The url extra is the payment request link; the answer arrives asynchronously in
                // the callback built by startPayRequest.
                String url = intent.getStringExtra("url");
                startPayRequest(url);
            }
        }
    }


    // Запрос состояния загрузки

    public final long queryDownloadStatusId(DownloadManager downloadManager, int keyIndex) {

        // A stored id of 0 or more means the download was enqueued earlier, possibly by an earlier
        // process, and it is reused as is. Otherwise a new request is built from the slot's saved
        // ZipUrl.
        long loadingId = preferences.getLong(ZIP_ID_KEYS[keyIndex], -1);
        if (loadingId >= 0) {
            return loadingId;
        }

        DownloadManager.Request request;
        Uri fileUri;

        // The slot's ZipUrl must already have been saved, by prepareInstallUrls or by the update
        // check, because it is dereferenced below.
        ZipUrl zipUrl = getZipUrl(preferences, ZIP_URL_KEYS[keyIndex]);

        String dPath = Environment.getExternalStorageDirectory().getPath();
        new StatFs(dPath);

        // The samp and apk downloads start after a two-second pause; an interrupt is only logged.
        if (keyIndex == 2 || keyIndex == 1) {
            try {
                TimeUnit.SECONDS.sleep(2);
            } catch (Exception e) {
                Log.e("SAMP-Launcher", "startDownload: " + e.getMessage());
            }
        }

        String zipUrlText = zipUrl.getUrl();

        // Storage bucket links are turned into a direct media link; every other link only gets the
        // server_url override.
        if (zipUrlText.startsWith("https://storage.cloud.google.com/")) {
            fileUri = Uri.parse(resolveDirectLink(zipUrlText));
        } else {
            fileUri = Uri.parse(backendUrl(this, zipUrlText));
        }

        File targetFile;
        File targetDir = getDownloadDir(this);

        // The file is named after the archive with .zip added, inside the private DL folder, and
        // any old file with that name is deleted first.
        String targetName = zipUrl.getName() + ".zip";
        targetFile = new File(targetDir, targetName);

        if (targetFile.exists()) {
            targetFile.delete();
        }

        Uri fileUri2 = Uri.fromFile(targetFile);

        request = buildDownloadRequest(fileUri, zipUrl);

        request.setDestinationUri(fileUri2);

        try {

            // The first attempt targets the app-specific DL folder and records is_public_dir as
            // false, which getTargetDir reads when the archive is extracted.
            loadingId = downloadManager.enqueue(request);

            if (preferences != null) {
                SharedPreferences.Editor _editor = preferences.edit();
                _editor.putBoolean("is_public_dir", false);
                _editor.apply();
            }

        } catch (Exception e) {

            // If enqueueing there throws, the file goes to the public Downloads folder instead,
            // and is_public_dir becomes true.
            File targetDir2 = getPublicDownloadDir();
            targetName = zipUrl.getName() + ".zip";
            targetFile = new File(targetDir2, targetName);

            if (targetFile.exists()) {
                targetFile.delete();
            }

            // запоминаем имя файла в публичной папке, чтобы удалить его позже
            Set<String> savedFile = new HashSet<>(preferences.getStringSet("downloaded_files", new HashSet<>()));

            // The set from getStringSet is copied before adding, because Android forbids modifying
            // the returned instance. Recording the name lets deleteDownloadedFiles remove it
            // later, and a name already listed is not written again.
            if (!savedFile.contains(targetName)) {

                Log.i("SAMP-Launcher", "saveFilenameForDeleteLate: " + targetName);

                savedFile.add(targetName);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putStringSet("downloaded_files", savedFile);
                editor.apply();
            }

            request = buildDownloadRequest(fileUri, zipUrl);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, targetName);

            loadingId = downloadManager.enqueue(request);

            if (preferences != null) {
                SharedPreferences.Editor _editor = preferences.edit();
                _editor.putBoolean("is_public_dir", true);
                _editor.apply();
            }
        }

        // The id is saved before returning, so if the process dies during waitForDownload the next
        // run reattaches to this same download.
        saveLong(preferences, ZIP_ID_KEYS[keyIndex], loadingId);

        return loadingId;
    }

    /**
     * Polls DownloadManager every two seconds until the download succeeds, broadcasting progress
     * and speed and updating the notification. On failure it cancels and forgets the download,
     * then throws a message the error handlers show. On success it clears the stored id and the
     * restart counter.
     */
    public final void waitForDownload(int keyIndex, DownloadManager downloadManager,
                                      long loadingId, String version) throws Exception {

        ZipUrl zipUrl = getZipUrl(preferences, ZIP_URL_KEYS[keyIndex]);

        // Shows the start of the slot's range and a zero speed before the first poll.
        broadcastInstallProgress(version, "Загрузка файла " + zipUrl.getName(),
                DOWNLOAD_PROGRESS_BASE[keyIndex], "0.0MB/s", "");

        showNotificationText("Загрузка " + zipUrl.getName() + " " + DOWNLOAD_PROGRESS_BASE[keyIndex]);

        long avgSpeed_Kb_Ms = 0;
        long lastSize = 0;
        int waitCount = 0;
        int startCache = 0;

        // A null status means DownloadManager has no row for this id, for example after the
        // download was removed. The stored id is dropped so the next run enqueues the download
        // anew.
        DownloadStatus downloadStatus = queryDownloadStatus(downloadManager, loadingId);
        if (downloadStatus == null) {

            cancelDownload(downloadManager, loadingId, keyIndex);

            throw new Exception("Null status, loadingId " + loadingId + " file " + zipUrl.getName());
        }

        // If the first status is already successful, the loop is skipped entirely.
        lastSize = downloadStatus.bytesSoFar;
        long startTime = System.currentTimeMillis();

        while (downloadStatus.status != DownloadManager.STATUS_SUCCESSFUL) {

            downloadStatus = queryDownloadStatus(downloadManager, loadingId);
            if (downloadStatus == null) {

                cancelDownload(downloadManager, loadingId, keyIndex);

                throw new Exception("Null status, loadingId " + loadingId + " file " + zipUrl.getName());
            }

            // A no-space failure on the samp slot throws the #_STOP_BY_RESTART_# marker up to two
            // times, counted in restart_count: 0 becomes 1, then 1 becomes 2. The saved state is
            // kept, so the next start enqueues the download again. On the third failure, or on any
            // other slot, the counter resets and a no-space message is thrown.
            if (downloadStatus.status == DownloadManager.STATUS_FAILED &&
                    downloadStatus.reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {

                cancelDownload(downloadManager, loadingId, keyIndex);

                // для архива SAMP загрузку перезапускаем до двух раз

                long restartCount = preferences.getLong("restart_count", 0);

                if (keyIndex == 1 && restartCount < 2) {
                    restartCount++;
                    saveRestartCount(preferences, restartCount);
                    throw new Exception("#_STOP_BY_RESTART_#");
                }

                saveRestartCount(preferences, 0);

                throw new Exception("Недостаточно места для загрузки " + zipUrl.getName());
            }

            // Any other failure builds its message from the reason name, the numeric reason, bytes
            // so far over total, and the file's local URI.
            if (downloadStatus.status == DownloadManager.STATUS_FAILED) {

                cancelDownload(downloadManager, loadingId, keyIndex);

                String s = "";

                s += zipUrl.getName() + " ";

                switch (downloadStatus.reason) {
                    case DownloadManager.ERROR_CANNOT_RESUME:
                        s += "ERROR_CANNOT_RESUME"; // 1008
                        break;

                    case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                        s += "ERROR_DEVICE_NOT_FOUND"; // 1007
                        break;

                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                        s += "ERROR_FILE_ALREADY_EXISTS"; // 1009
                        break;

                    case DownloadManager.ERROR_FILE_ERROR:
                        s += "ERROR_FILE_ERROR"; // 1001
                        break;

                    case DownloadManager.ERROR_HTTP_DATA_ERROR:
                        s += "ERROR_HTTP_DATA_ERROR"; // 1004
                        break;

                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                        s += "ERROR_INSUFFICIENT_SPACE"; // 1006
                        break;

                    case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                        s += "ERROR_TOO_MANY_REDIRECTS"; // 1005
                        break;

                    case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                        s += "ERROR_UNHANDLED_HTTP_CODE"; // 1002
                        break;

                    case DownloadManager.ERROR_UNKNOWN:
                        s += "ERROR_UNKNOWN"; // 1000
                        break;

                    default:
                        s += "ERROR DEFAULT, CODE=" + downloadStatus.reason;
                }

                s += " (" + downloadStatus.reason + ")"
                        + " " + downloadStatus.bytesSoFar
                        + "/" + downloadStatus.totalSize + "\n";

                Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(loadingId));

                String s2 = "null";
                if (cursor != null && cursor.moveToFirst()) {
                    cursor.moveToFirst();
                    s2 = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                }
                if (cursor != null) {
                    cursor.close();
                }

                s += s2 + "\n";

                throw new Exception("Ошибка при загрузке " + s);

            } else if (downloadStatus.status == DownloadManager.STATUS_RUNNING) {

                long bytesSoFar = downloadStatus.bytesSoFar;
                long totalBytes = downloadStatus.totalSize;

                // Maps the bytes onto the slot's download range; for example, 30 MB of 100 MB on
                // slot 0 gives 0 + 60 × 0.3 = 18 percent.
                float progress = calcProgress(bytesSoFar, totalBytes,
                        DOWNLOAD_PROGRESS_BASE[keyIndex], DOWNLOAD_PROGRESS_FOR[keyIndex]);

                // Speed is recomputed only when new bytes have arrived: the bytes since the last
                // change divided by the milliseconds since then, in bytes per ms. A non-positive
                // interval is replaced by 2000 ms. For example, 4,000,000 bytes over 2000 ms gives
                // 2000, shown as 2.0MB/s.
                long bytesWait = bytesSoFar - lastSize;
                if (bytesWait > 0) {
                    long __time = System.currentTimeMillis() - startTime;
                    startTime = System.currentTimeMillis();
                    if (__time <= 0L) {
                        __time = 2000L;
                    }
                    avgSpeed_Kb_Ms = bytesWait / __time;
                    lastSize = bytesSoFar;
                }

                waitCount = (bytesWait == 0) ? waitCount + 1 : 0;

                waitCount = (waitCount > 2) ? 0 : waitCount;

                String text1 = String.format(Locale.US, "%.2f", progress) + "%";

                int speed = (int) avgSpeed_Kb_Ms;

                // байт в мс / 1000 ≈ МБ/с

                float v = speed / 1000.0f;
                String text2 = String.format(Locale.US, "%.1f", v) + "MB/s";

                broadcastInstallProgress(version, "Загрузка файла " + zipUrl.getName(),
                        (int) progress, text2, "");

                showNotificationText("Загрузка " + zipUrl.getName() + " " + text1);

                // Any running poll resets the paused-without-size counter.
                startCache = 0;
            }

            // While paused with a network, polls with no known total size are counted in
            // startCache. After 61 counted polls, about two minutes, the download is removed and
            // the step fails. Without a network the UI shows a waiting message and the count is
            // left as it is.
            if (downloadStatus.status == DownloadManager.STATUS_PAUSED) {

                if (isNetworkAvailable()) {
                    if (downloadStatus.totalSize <= 0) {
                        startCache++;
                    }
                    if (startCache * 2 > 60 * 2) {

                        downloadManager.remove(loadingId);
                        saveLong(preferences, ZIP_ID_KEYS[keyIndex], -1);

                        throw new Exception("Кажется, что-то пошло не так...");
                    }
                } else {
                    broadcastInstallProgress("Ожидание... WiFi? 3G/4G?", "Загрузка файла " +
                            zipUrl.getName(), DOWNLOAD_PROGRESS_BASE[keyIndex], "0.0MB/s", "");

                    showNotificationText("Загрузка " + zipUrl.getName() + " (пауза)");
                }
            }

            // A stop request removes the download, forgets its id, resets the flag and throws the
            // stop marker.
            if (stopRequested) {

                downloadManager.remove(loadingId);
                saveLong(preferences, ZIP_ID_KEYS[keyIndex], -1);

                stopRequested = false;
                throw new Exception("#_STOP_BY_USER_#");
            }

            // The two-second sleep sets the polling rate, and it is also the interval the speed
            // and pause counts rely on.
            TimeUnit.SECONDS.sleep(2);
        }

        // Success clears the restart counter and the stored id, so a later run of this slot
        // enqueues a fresh download.
        saveRestartCount(preferences, 0);
        saveLong(preferences, ZIP_ID_KEYS[keyIndex], -1);
    }

    /**
     * Returns the game package's lastUpdateTime in milliseconds, or 0 when the package is not
     * installed; the install waits compare this against a value read earlier.
     */
    public final long getGameUpdateTime() {

        final String gta_pkg = "com.rockstargames.gtasa";
        PackageInfo packageInfo;
        long result = 0;

        try {

            packageInfo = getPackageManager().getPackageInfo(gta_pkg, 0);

            if (packageInfo != null) {
                result = packageInfo.lastUpdateTime;
            }

        } catch (PackageManager.NameNotFoundException e) {
            // пакет не установлен
        }

        return result;
    }

    /**
     * 0 when nothing has been saved, which is also the first step of a fresh install.
     */
    public static int getInstallState(SharedPreferences preferences) {
        return preferences.getInt("state_installation", 0);
    }

    /**
     * Returns null for a missing or empty key, because Gson yields null for empty input; callers
     * treat null as an unset slot.
     */
    public static ZipUrl getZipUrl(SharedPreferences preferences, String key) {
        String json = preferences.getString(key, "");
        Gson gson = new Gson();
        return gson.fromJson(json, ZipUrl.class);
    }

    /**
     * Writes zipUrl into the slot at fromIndex and blanks the slot at toIndex. The update path
     * passes a base slot and its update slot, such as 0 and 3, so the installed version becomes
     * current and the pending entry disappears.
     */
    public final void storeZipUrl(SharedPreferences preferences, int fromIndex, int toIndex, ZipUrl zipUrl) {
        saveZipUrl(preferences, ZIP_URL_KEYS[fromIndex], zipUrl);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ZIP_URL_KEYS[toIndex], "");
        editor.apply();
    }

    /**
     * Fetches the archive catalogue synchronously and stores the three URLs this install type
     * needs. Catalogue entry 6 always goes to the samp slot. Types 1, 2 and 3 take cache entries
     * 1, 2 and 0 with apk entry 4, and type 100 takes cache entry 3 with apk entry 5. Any other
     * type throws, which handleInstallError then reports.
     */
    public final void prepareInstallUrls(int type) throws Exception {

        broadcastInstallProgress("Идет установка...", "Начало установки", 0, "", "");

        ZipUrl cache1URL;

        Retrofit.Builder builder;
        Retrofit retrofit;
        Response<List<ZipUrl>> response;

        String dLink = "https://203.0.113.10/json/js_cache.json";

        // The catalogue link can be a storage link, and it is subject to the server_url override.
        dLink = backendUrl(this, resolveDirectLink(dLink));

        builder = new Retrofit.Builder();
        builder.baseUrl("https://host");
        builder.addConverterFactory(GsonConverterFactory.create());

        retrofit = builder.build();

        ApiService apiClient = retrofit.create(ApiService.class);
        Call<List<ZipUrl>> callback = apiClient.getZipUrls(dLink);
        response = callback.execute();

        if (!response.isSuccessful()) {
            throw new Exception("Неудачный запрос к серверу");
        } else if (response.raw().code() != 200) {
            throw new Exception("Сервер вернул " + response.raw().code());
        }

        List<ZipUrl> zipUrls = response.body();
        if (zipUrls == null || zipUrls.size() <= 0) {
            // An empty or missing body aborts the install before any slot is written.
            throw new Exception("Нет данных для загрузки c сервера");
        }

        ZipUrl samp0URL = zipUrls.get(6);
        ZipUrl samp1URL;

        switch (type) {
            case 1:
                cache1URL = zipUrls.get(1);
                samp1URL = zipUrls.get(4);
                break;

            case 2:
                cache1URL = zipUrls.get(2);
                samp1URL = zipUrls.get(4);
                break;

            case 3:
                cache1URL = zipUrls.get(0);
                samp1URL = zipUrls.get(4);
                break;

            case 100:
                cache1URL = zipUrls.get(3);
                samp1URL = zipUrls.get(5);
                break;

            default:
                throw new Exception("Unknown install type " + type);
        }

        saveZipUrl(preferences, ZIP_URL_CACHE_KEY, cache1URL);
        saveZipUrl(preferences, ZIP_URL_SAMP_KEY, samp0URL);
        saveZipUrl(preferences, ZIP_URL_APK_KEY, samp1URL);
    }

    /**
     * Unpacks a slot's downloaded archive after checking free space and publishes progress within
     * that slot's unzip range. Slots 0 and 3 go to the obb folder for type 100 and to the data
     * folder otherwise, slots 1 and 4 go to the data folder's files, and slots 2 and 5 go to the
     * primary external files dir.
     */
    public final void extractArchive(int type, int keyIndex, String version) throws Exception {

        final File outputDir;
        String targetName;
        File targetDir;
        File targetFile;
        ZipUrl zipUrl;

        if (keyIndex == 0 || keyIndex == 3) {
            if (type == 100) {
                outputDir = new File(getGameObbPath(this, ""));
            } else {
                outputDir = new File(getGameDataDir(this, ""));
            }
        } else if (keyIndex == 1 || keyIndex == 4) {
            String path = getGameDataDir(this, "/files");
            outputDir = new File(path);
        } else {
            outputDir = getPrimaryFilesDir(this);
        }

        // Only a fresh cache unpack clears its destination first, under clearDownloadDir's
        // samp-in-path rule.
        if (keyIndex == 0) {
            if (outputDir.exists()) {
                clearDownloadDir(outputDir, preferences);
            }
        }

        zipUrl = getZipUrl(preferences, ZIP_URL_KEYS[keyIndex]);
        // The archive is read from wherever queryDownloadStatusId placed it, which is chosen by
        // is_public_dir.
        targetDir = getTargetDir(preferences, this);
        targetName = zipUrl.getName() + ".zip";
        targetFile = new File(targetDir, targetName);

        final int progressBase = UNZIP_PROGRESS_BASE[keyIndex];
        final int progressMax = UNZIP_PROGRESS_FOR[keyIndex];

        // Суммарный размер распакованных файлов

        long originalSize = 0;

        // The first pass sums the declared uncompressed sizes; entries whose size is unknown
        // report -1 and are left out of the total.
        ZipFile zipFile = new ZipFile(targetFile);
        Enumeration<? extends ZipEntry> entries = zipFile.entries();

        while (entries.hasMoreElements()) {

            ZipEntry entry = entries.nextElement();

            long sz = entry.getSize();

            if (sz > 0) {
                originalSize += sz;
            }
        }

        // This ZipFile is used only to read sizes and is closed before the streaming pass.
        zipFile.close();

        // Проверка свободного места

        String dPath = Environment.getExternalStorageDirectory().getPath();
        StatFs stat = new StatFs(dPath);

        // Space is compared in whole MB with a 20 MB margin. Entries totalling 1,500 MB need 1,520
        // MB, so 1,510 MB free fails and the message asks for 10 MB more.
        long available = stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / MBYTE;
        long needed = originalSize / MBYTE + 20;
        if (needed > available) {
            String s = "Мало памяти для распаковки " + targetFile.getName()
                    + "\nФайлы " + needed + "MB, свободно " + available + "MB."
                    + " Освободите " + (needed - available) + "MB !";
            throw new Exception(s);
        }

        // outputRoot is null only when getPrimaryFilesDir returned null, and then the containment
        // check is skipped.
        String outputRoot = (outputDir != null) ? outputDir.getCanonicalPath() : null;

        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(targetFile)));

        long total = 0;

        try {

            byte[] buffer = new byte[8192];
            int count;
            long bytesToEvent = 0;
            ZipEntry entry;

            while ((entry = zis.getNextEntry()) != null) {

                String zipName = entry.getName();
                File file = new File(outputDir, zipName);

                // элементы архива не должны выходить за пределы папки распаковки
                if (outputRoot != null) {
                    // An entry whose canonical path is neither the output root nor inside it, for
                    // example one named with ../ segments, aborts the unpack with an IOException.
                    String filePath = file.getCanonicalPath();
                    if (!filePath.equals(outputRoot) && !filePath.startsWith(outputRoot + File.separator)) {
                        throw new IOException("Bad zip entry: " + zipName);
                    }
                }

                // Folders are created both for directory entries and for each file's parent,
                // because an archive need not list folders before their files.
                File dir = entry.isDirectory() ? file : file.getParentFile();
                if (dir != null) {
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new FileNotFoundException("Failed to ensure directory: " +
                                dir.getAbsolutePath());
                    }
                }

                if (entry.isDirectory()) {
                    continue;
                }

                // Each file is overwritten in full, and the stream is closed in finally, so a stop
                // or a write error does not leave it open.
                FileOutputStream fEntry = new FileOutputStream(file);

                try {

                    while ((count = zis.read(buffer)) != -1) {

                        fEntry.write(buffer, 0, count);

                        total += count;

                        bytesToEvent += count;
                        // Progress is published after each chunk that passes 1 MiB rather than
                        // once per entry; with 8 KiB reads that is every 129 reads.
                        if (bytesToEvent > ZIP_READ_CACHE) {
                            publishUnzipProgress(version, targetFile.getName(), total, originalSize,
                                    progressBase, progressMax);
                            bytesToEvent = 0;
                        }

                        // A stop request is honoured between reads, even in the middle of a file.
                        if (stopRequested) {
                            stopRequested = false;
                            throw new Exception("#_STOP_BY_USER_#");
                        }
                    }

                } finally {
                    fEntry.close();
                }

                stat.restat(dPath);
            }

        } finally {
            zis.close();
        }

        // Обнуляем размер архива после распаковки

        try {
            // Overwrites the archive with a single zero byte, freeing its space while the file
            // name remains; a failure here is only logged.
            FileOutputStream fZipResetSize = new FileOutputStream(targetFile);
            fZipResetSize.write(0);
            fZipResetSize.flush();
            fZipResetSize.close();
        } catch (Exception e) {
            Log.d("SAMP-Launcher", "unzip: fail to reset file size");
        }

        // A final publish shows the end state, because the last stretch may have been under 1 MiB
        // and never reported.
        publishUnzipProgress(version, targetFile.getName(), total, originalSize, progressBase, progressMax);
    }

    /**
     * Builds a tap target that recreates the activity's declared parent chain, then posts the
     * notification through startForeground under noteId. On Android O and later it creates a
     * low-importance channel and uses the platform builder, and older versions use
     * NotificationCompat. The builder stays in a field for showNotificationText.
     */
    public final void showForegroundNotification(int noteId, String title, String subtitle, Class<?> target) {

        Intent intent1 = new Intent(this, target);

        ArrayList<Intent> intents = new ArrayList<>();
        ComponentName sourceName = new ComponentName(this, target);
        int insertAt = intents.size();
        Intent curr;

        try {

            // Each parent is inserted at the front, so the farthest ancestor ends up first and the
            // target activity last, which is back-stack order.
            curr = NavUtils.getParentActivityIntent(this, sourceName);

            while (curr != null) {
                intents.add(insertAt, curr);
                curr = NavUtils.getParentActivityIntent(this, curr.getComponent());
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
            throw new IllegalArgumentException(e);
        }

        intents.add(intent1);

        if (intents.isEmpty()) throw new IllegalStateException(
                "No intents added to TaskStackBuilder; cannot getPendingIntent");

        Intent[] array = intents.toArray(new Intent[intents.size()]);
        // Only the first intent gets NEW_TASK and CLEAR_TASK, so a tap replaces the task with this
        // stack.
        array[0] = new Intent(array[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPending = PendingIntent.getActivities(this, 0, array,
                PendingIntent.FLAG_UPDATE_CURRENT, null);

        Notification notification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "SAMP Mobile install"; // The id of the channel.
            CharSequence name = "Notification Channel for SAMP Mobile"; // The user-visible name of the channel.
            int importance = NotificationManager.IMPORTANCE_LOW; // The user-visible importance level of the channel.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

            if (notificationManager != null) {
                // Creating a channel that already exists does nothing, so it is safe to do this on
                // every call.
                notificationManager.createNotificationChannel(mChannel);
            }

            Icon largeIcon = Icon.createWithResource(this, R.drawable.splash_icon);

            notificationBuilder = new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_cloud_download_black_24dp)
                    .setLargeIcon(largeIcon)
                    .setContentTitle(title)
                    .setContentText(subtitle)
                    .setTicker("SAMP Mobile")
                    .setAutoCancel(true)
                    .setContentIntent(resultPending);

            notification = notificationBuilder.build();

        } else {

            compatNotification = new NotificationCompat.Builder(this,
                    "SAMP Mobile install")
                    .setSmallIcon(R.drawable.ic_cloud_download_black_24dp)
                    .setContentTitle(title)
                    .setContentText(subtitle)
                    .setTicker("SAMP Mobile")
                    .setAutoCancel(true)
                    .setContentIntent(resultPending);

            notification = compatNotification.build();
        }

        startForeground(noteId, notification);
    }

    /**
     * Reposts notification id 1 with new text. It relies on showForegroundNotification having
     * created the builder for this SDK level in the same service instance.
     */
    public final void showNotificationText(String text) {

        Notification notification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            notificationBuilder.setContentText(text);
            notification = notificationBuilder.build();

        } else {

            compatNotification.setContentText(text);
            notification = compatNotification.build();
        }

        if (notificationManager != null) {
            notificationManager.notify(1, notification);
        }
    }

    /**
     * Reports unpack progress twice: as notification text with two decimals, and as a broadcast
     * with a whole percent and MB counts. The percent is capped at max because entries with
     * unknown size are missing from total, so written bytes can exceed it.
     */
    public final void publishUnzipProgress(String version, String what,
                                           long bytes, long total, int base, int max) {

        float percent = calcProgress(bytes, total, base, max);

        if (percent > max) {
            percent = max;
        }

        // Integer division truncates, so 1.9 MB is shown as 1.
        bytes = bytes / MBYTE;
        total = total / MBYTE;

        showNotificationText("Распаковка " + what + " " + String.format(Locale.US, "%.2f", percent) + "%");
        broadcastInstallProgress(version, "Распаковка " + what, (int) percent, bytes + " из " + total + " MB", "");
    }

    /**
     * Maps done/total linearly onto base..maxBase; for example, 25 of 100 with base 60 and max 70
     * gives 62.5. A zero total returns base, and any result below 0.1 is raised to 0.1.
     */
    public final float calcProgress(long done, long total, int base, int maxBase) {
        float BASE = base * 1.0f;
        float extra = (maxBase - base) * 1.0f;
        float percent = (total == 0) ? BASE
                : (BASE + (extra * done) / total);
        return percent < 0.1f ? 0.1f : percent;
    }

    /**
     * Sends the INSTALL progress broadcast. info1 also carries markers such as #_APK_INSTALLED_#
     * and #_UPDATE_FINISH_#, a percent of -1 means no percentage, and a null error is replaced
     * with a fixed text.
     */
    public final void broadcastInstallProgress(String info1, String info2, int percent, String param, String error) {

        Intent mainInfo = new Intent("com.renlelio.launcher.INSTALL");

        mainInfo.putExtra("mode", ACTION_INSTALL);

        error = error == null ? "Message null" : error;
        mainInfo.putExtra("info1", info1);
        mainInfo.putExtra("info2", info2);
        mainInfo.putExtra("percent", percent);
        mainInfo.putExtra("param", param);
        mainInfo.putExtra("error", error);

        sendBroadcast(mainInfo);
    }

    /**
     * Sends MAIN_INFO with a mode: 0 is the update check, 1 the server list, 2 help, 3 shop and
     * pay. param OK marks success in modes 1 to 3, while in mode 0 param holds the list of newer
     * archives.
     */
    public final void broadcastMainInfo(int mode, String param, String error) {

        Intent mainInfo = new Intent("com.renlelio.launcher.MAIN_INFO");

        mainInfo.putExtra("mode", mode);

        error = error == null ? "Message null" : error;

        mainInfo.putExtra("param", param);
        mainInfo.putExtra("error", error);

        sendBroadcast(mainInfo);
    }

    /**
     * Builds a visible request allowed over mobile and Wi-Fi and while roaming, titled with the
     * archive name and described by its version; the caller sets the destination.
     */
    public final DownloadManager.Request buildDownloadRequest(Uri uri, ZipUrl zipUrl) {

        DownloadManager.Request request = new DownloadManager.Request(uri);

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE |
                DownloadManager.Request.NETWORK_WIFI);
        request.setAllowedOverRoaming(true);

        request.setTitle("SAMP Mobile " + zipUrl.getName() + ".zip");
        request.setDescription("v" + zipUrl.getVersion());

        return request;
    }

    /**
     * Reads the status, reason and byte counts of one download, or returns null when the cursor
     * has no row. try-with-resources closes the cursor and also accepts a null cursor.
     */
    public final DownloadStatus queryDownloadStatus(DownloadManager downloadManager, long loadingId) {

        try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(loadingId))) {
            DownloadStatus status = new DownloadStatus();

            if (cursor != null && cursor.moveToFirst()) {

                cursor.moveToFirst();

                status.status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                status.reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                status.bytesSoFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                status.totalSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                return status;
            }
        }

        return null;
    }

    /**
     * A user stop clears the download folder and resets the state to 1000, so the next update
     * starts again from preparation. Any other error keeps the saved state, so the update resumes
     * at the step that failed. Both paths remove the notification, release the wake lock and clear
     * updateRunning.
     */
    public final void handleUpdateError(Exception e) {

        String mess = e.getMessage();
        if (mess != null && mess.startsWith("#_STOP_BY_USER_#")) {

            broadcastInstallProgress("Остановка", "", -1, "", "#_STOP_BY_USER_#");

            File dir = getTargetDir(preferences, this);
            if (dir != null) {
                clearDownloadDir(dir, preferences);
            }

            saveInstallState(preferences, 1000);
        } else {
            broadcastInstallProgress("Ошибка!", "", -1, "", e.getMessage());
        }

        if (notificationManager != null) {
            notificationManager.cancel(1);
        }

        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        updateRunning = false;
    }

    /**
     * Removes the download and forgets its stored id, so the next queryDownloadStatusId call
     * enqueues a new one.
     */
    public final void cancelDownload(DownloadManager downloadManager, long loadingId, int keyIndex) {

        downloadManager.remove(loadingId);
        saveLong(preferences, ZIP_ID_KEYS[keyIndex], -1);
    }

    /**
     * A user stop deletes the game data folder, the obb folder for type 100, and the downloaded
     * archives, then resets the state to 0 so installation starts over. Other errors keep the
     * state for a resume and show the stage label ss with the message; the restart marker is
     * passed on unchanged.
     */
    public final void handleInstallError(Exception e, String ss) {

        String s = e.getMessage();

        // A null message becomes a generic text, so the marker checks below cannot throw.
        if (s == null) {
            s = "Неизвестная ошибка";
        }

        if (s.startsWith("#_STOP_BY_USER_#")) {

            broadcastInstallProgress("Остановка", "", -1, "", "#_STOP_BY_USER_#");

            File dir = new File(getGameDataDir(this, ""));
            deleteDirectory(dir);

            if (installType == 100) {
                dir = new File(getGameObbPath(this, ""));
                deleteDirectory(dir);
            }

            dir = getTargetDir(preferences, this);
            if (dir != null) {
                clearDownloadDir(dir, preferences);
            }

            saveInstallState(preferences, 0);

        } else {
            broadcastInstallProgress("Ошибка!", "", -1, "", s.startsWith("#_STOP_BY_RESTART_#") ? s : ss + ":\n" + e.getMessage());
        }

        if (notificationManager != null) {
            notificationManager.cancel(1);
        }

        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        installRunning = false;
    }

    // Работа с серверными данными

    public final void loadServers() {

        // Starts three asynchronous requests for the server list, player counts and announcement,
        // then blocks until both loaded flags are true or serversError is set. This method sets
        // neither flag nor the lists after the reset, so the wait depends on the callbacks given
        // this service; publishAnnounce sets announceLoaded.
        serversLoaded = false;
        announceLoaded = false;

        serversError = "";

        //#region ARGUMENTS

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        serverList = null;
        serverPlayerList = null;

        //#endregion

        //#region SERVERS LIST LOADING

        ApiService api = null;
        Call<List<Announce>> announceCall;
        Retrofit retrofit;
        Retrofit.Builder builder;
        String dLink = "http://203.0.113.10/json/js_info.json";

        dLink = backendUrl(this, resolveDirectLink(dLink));

        builder = new Retrofit.Builder();
        builder.baseUrl("https://host");
        builder.addConverterFactory(GsonConverterFactory.create());

        retrofit = builder.build();

        api = retrofit.create(ApiService.class);
        ServerListCallback serverListCallback = new ServerListCallback(this);

        // назначить callback на очередь на исполнение
        api.getServerList(dLink).enqueue(serverListCallback);

        //#endregion

        //#region SERVERS ONLINE+PING LOADING

        dLink = "https://game-portal.example/api/players.php";

        builder = new Retrofit.Builder();
        builder.baseUrl("http://game-portal.example");
        builder.addConverterFactory(GsonConverterFactory.create());

        retrofit = builder.build();

        api = retrofit.create(ApiService.class);

        ServerPlayerListCallback serverPlayerListCallback = new ServerPlayerListCallback(this);

        // назначить callback на очередь на исполнение
        api.getServerPlayers(backendUrl(this, dLink)).enqueue(serverPlayerListCallback);

        //#endregion

        //#region ANNOUNCE LOADING

        dLink = "http://203.0.113.10/json/js_servers.json";

        dLink = backendUrl(this, resolveDirectLink(dLink));

        builder = new Retrofit.Builder();
        builder.baseUrl("https://host");
        builder.addConverterFactory(GsonConverterFactory.create());

        retrofit = builder.build();

        api = retrofit.create(ApiService.class);

        announceCall = api.getAnnounces(dLink);

        // An empty Announce is handed to AnnounceCallback along with the service.
        Announce announce = new Announce();

        AnnounceCallback announceCallback = new AnnounceCallback(this, announce);

        // назначить callback на очередь на исполнение
        announceCall.enqueue(announceCallback);

        //#endregion

        while (!(serversLoaded && announceLoaded)) {

            // On error both stored lists are blanked, the flag is cleared and mode 1 is broadcast
            // with the error text, all before any merge.
            if (!serversError.isEmpty()) {

                //#region WHEN ERROR IS OCCURED

                SharedPreferences.Editor _editor;

                _editor = preferences.edit();
                _editor.putString("servers_list", "");
                _editor.apply();

                _editor = preferences.edit();
                _editor.putString("announce", "");
                _editor.apply();

                serversRunning = false;

                broadcastMainInfo(1, "", serversError);

                return;

                //#endregion
            }

            try {
                // Checks the flags every 200 ms; there is no overall timeout.
                TimeUnit.MILLISECONDS.sleep(200);
            } catch (Exception e) {
                Log.e("SAMP-Launcher", "handleActionInstall: " + e.getMessage());
            }
        }

        //#region MERGE AVAILABLE DATA

        int counter;

        // Player counts arrive independently, so the merge waits for them up to 15 × 200 ms, about
        // three seconds more.
        for (counter = 15; counter > 0 && serverPlayerList == null; counter--) {
            try {
                TimeUnit.MILLISECONDS.sleep(200);
            } catch (Exception e) {
                Log.e("SAMP-Launcher", "handleActionServersLoading: " + e.getMessage());
            }
        }

        // Counts are matched to servers by position, and only when both lists have the same
        // length; otherwise the servers keep their received values.
        if (serverPlayerList != null && serverPlayerList.getServers() != null) {

            ServerPlayer serverPlayer;
            Server server;
            List<Server> serverList1 = serverList.getServers();
            List<ServerPlayer> list;

            if (serverList1 == null) {
                serverList.setServers(new ArrayList<Server>());
            } else {

                list = serverPlayerList.getServers();
                counter = serverList1.size();

                if (list != null && counter == list.size()) {
                    for (int i = 0; i < counter; i++) {
                        server = serverList1.get(i);
                        serverPlayer = list.get(i);
                        server.setOnline(serverPlayer.getPlayers());
                        server.setPing(serverPlayer.getPing());
                    }
                }
            }

        } else {

            // Without player data, every server gets 400 online and a ping of 30.
            Server server;
            List<Server> serverList1 = serverList.getServers();

            if (serverList1 == null) {
                serverList.setServers(new ArrayList<Server>());
            } else {

                counter = serverList1.size();

                for (int i = 0; i < counter; i++) {
                    server = serverList1.get(i);
                    server.setOnline(400);
                    server.setPing(30);
                }
            }
        }

        //#endregion

        //#region PREPARE JSON

        Gson gson = new Gson();
        String publishList = gson.toJson(serverList, ServerList.class);

        //#endregion

        saveServersList(preferences, publishList);

        // The merged list is already stored as servers_list and announced before the optional
        // update check starts.
        broadcastMainInfo(1, "OK", "");

        // The update check compares the stored base archive versions with a freshly fetched
        // catalogue, which must have exactly 7 entries.
        if (updateCheckRequested) {

            //#region UPDATE CHECK

            int installType2, newVersion, prevVersion;
            ZipUrl[] zipUrls2 = new ZipUrl[3];
            ZipUrl actualUrl;
            int id;
            boolean hasUpdates = false;
            String textForAlert;
            StringBuilder sbAlert = new StringBuilder();

            final Retrofit.Builder builder1;
            Response<List<ZipUrl>> response;

            String dLink1 = "https://203.0.113.10/json/js_cache.json";

            dLink1 = backendUrl(this, resolveDirectLink(dLink1));

            builder1 = new Retrofit.Builder();
            builder1.baseUrl("https://host");
            builder1.addConverterFactory(GsonConverterFactory.create());

            retrofit = builder1.build();

            ApiService apiClient = retrofit.create(ApiService.class);
            Call<List<ZipUrl>> callback = apiClient.getZipUrls(dLink1);

            try {
                // A thrown call ends loadServers with a mode 0 error and clears serversRunning;
                // the server list already broadcast still stands.
                response = callback.execute();
            } catch (Exception e) {
                broadcastMainInfo(0, "", e.getMessage());
                serversRunning = false;
                return;
            }

            if (!response.isSuccessful()) {
                broadcastMainInfo(0, "", "Неудачный запрос к серверу - " + response.raw().code());
            } else if (response.raw().code() != 200) {
                broadcastMainInfo(0, "", "Сервер вернул " + response.raw().code());
            } else {

                final List<ZipUrl> zipUrls = response.body();

                if (zipUrls == null || zipUrls.size() != 7) {
                    broadcastMainInfo(0, "", "Ошибка при проверке обновлений!");
                } else {

                    installType2 = getInstallType(preferences);

                    // With no saved install type (-1) or a type of 0, the text GPU is sent as the
                    // error.
                    if (installType2 <= 0) {
                        broadcastMainInfo(0, "", "GPU");
                    } else {

                        for (int index = 0; index < 3; index++) {
                            zipUrls2[index] = getZipUrl(preferences, ZIP_URL_KEYS[index]);
                        }

                        // If the cache slot is empty, all three base slots are filled from the
                        // catalogue with the same mapping as prepareInstallUrls, except that every
                        // type other than 1 to 3 takes the type 100 entries.
                        if (zipUrls2[0] == null) {

                            ZipUrl samp0URL = zipUrls.get(6);
                            ZipUrl val1, val2;

                            switch (installType2) {
                                case 3:
                                    val1 = zipUrls.get(0);
                                    val2 = zipUrls.get(4);
                                    break;

                                case 2:
                                    val1 = zipUrls.get(2);
                                    val2 = zipUrls.get(4);
                                    break;

                                case 1:
                                    val1 = zipUrls.get(1);
                                    val2 = zipUrls.get(4);
                                    break;

                                default:
                                    val1 = zipUrls.get(3);
                                    val2 = zipUrls.get(5);
                                    break;
                            }

                            saveZipUrl(preferences, ZIP_URL_KEYS[0], val1);
                            saveZipUrl(preferences, ZIP_URL_KEYS[1], samp0URL);
                            saveZipUrl(preferences, ZIP_URL_KEYS[2], val2);

                            zipUrls2[0] = val1;
                            zipUrls2[1] = samp0URL;
                            zipUrls2[2] = val2;
                        }

                        for (int index = 0; index < 3; index++) {

                            // Each stored entry's id indexes the catalogue. A higher catalogue
                            // version is written to update_ plus the index, which is the same key
                            // as ZIP_URL_UPDATE_n_KEY. For example, a stored cache at version 3
                            // whose catalogue entry has version 4 fills update_0, which the UPDATE
                            // action then downloads.
                            id = zipUrls2[index].getId();
                            prevVersion = zipUrls2[index].getVersion();

                            actualUrl = zipUrls.get(id);
                            newVersion = actualUrl.getVersion();

                            if (prevVersion < newVersion) {

                                textForAlert = actualUrl.getName() + " " + " v" + newVersion;
                                sbAlert.append("\n").append(textForAlert);

                                saveZipUrl(preferences, "update_" + index, actualUrl);

                                hasUpdates = true;
                            }
                        }

                        // Mode 0 carries the newer archives in param, one per line; an empty param
                        // with an empty error means there are no updates.
                        if (hasUpdates) {
                            broadcastMainInfo(0, sbAlert.toString(), "");
                        } else {
                            broadcastMainInfo(0, "", "");
                        }
                    }
                }
            }

            //#endregion
        }

        serversRunning = false;
    }

    // Сервер из настройки server_url (схема, хост и порт) вместо записанного в адресе
    public static String backendUrl(Context context, String link) {
        // With server_url set, a link keeps its path and query but takes the scheme and host:port
        // from that setting; an empty setting or an empty link is returned unchanged.
        String server = PreferenceManager.getDefaultSharedPreferences(context).getString("server_url", "");
        if (server.isEmpty() || link.isEmpty()) {
            return link;
        }
        Uri base = Uri.parse(server);
        return Uri.parse(link).buildUpon().scheme(base.getScheme())
                .encodedAuthority(base.getEncodedAuthority()).build().toString();
    }

    /**
     * Turns a storage bucket link into the object's direct mediaLink through the storage JSON
     * metadata API, and passes other links through. A link of the form bucket/dir/file becomes a
     * metadata request for that bucket with object dir%2Ffile. Any failure, non-200 reply or
     * missing mediaLink returns an empty string.
     */
    public final String resolveDirectLink(String gLink) {

        // Google storage link convert to mediaLink link (using google api)

        if (!gLink.startsWith("https://storage.cloud.google.com/")) {
            return gLink;
        }

        String googleApiLink = "";
        String full = "https://storage.cloud.google.com/";

        if (gLink.startsWith(full)) {

            String full1 = gLink.replace(full, "");

            final int startIndex = full1.indexOf("/");

            // startIndex must be positive. A link with no object path leaves googleApiLink empty,
            // and the URL constructor then throws into the catch below.
            if (startIndex > 0) {
                String root = full1.substring(0, startIndex);
                String fileName = full1.substring(startIndex + 1);
                fileName = fileName.replace("/", "%2F");
                googleApiLink = "https://www.googleapis.com/storage/v1/b/" + root + "/o/" + fileName;
            }
        }

        HttpURLConnection connection = null;

        try {

            URL url = new URL(googleApiLink);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            int responseCode = connection.getResponseCode();

            String googleResult = null;

            if (responseCode == HttpURLConnection.HTTP_OK) {

                InputStreamReader inputStreamReader = new InputStreamReader(connection.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }

                bufferedReader.close();
                inputStreamReader.close();

                googleResult = sb.toString();
            }

            if (googleResult != null) {

                JSONObject jsonObject = new JSONObject(googleResult);

                if (jsonObject.has("mediaLink")) {
                    return jsonObject.getString("mediaLink");
                }
            }

        } catch (Exception e) {
            Log.e("SAMP-Launcher", "getDirectLinkFromGoogleApis: error");
        } finally {
            // The connection is always disconnected, whether the lookup returned early, fell
            // through or threw.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return "";
    }

    /**
     * Writes servers_list, the same key that the error path in loadServers blanks.
     */
    public final void saveServersList(SharedPreferences preferences, String json) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("servers_list", json);
        editor.apply();
    }

    /**
     * Static counterpart of saveServersList that writes the same servers_list key.
     */
    public static void writeServersList(SampService sampService, SharedPreferences preferences, String json) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("servers_list", json);
        editor.apply();
    }

    /**
     * Writes the announce key, the same key as saveAnnounceText.
     */
    public static void writeAnnounce(SampService sampService, SharedPreferences preferences, String json) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("announce", json);
        editor.apply();
    }

    // Загрузка магазина

    public static void saveShopData(SharedPreferences preferences, String json) {

        // A null preferences makes this a no-op, so callers on paths where preferences was never
        // set do not throw here.
        if (preferences == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("shop", json);
        editor.apply();
    }

    /**
     * Mode 3 error broadcast; the stored shop JSON is blanked at the same time.
     */
    public final void reportShopError(String _error) {
        broadcastMainInfo(3, "", _error);
        saveShopData(preferences, "");
        shopRunning = false;
    }

    // Работа с локальными данными

    public static void saveUserLogin(SharedPreferences preferences, String text) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user_login", text);
        editor.apply();
    }

    public static String getUserLogin(SharedPreferences preferences) {
        return preferences.getString("user_login", "");
    }

    /**
     * Reads the nickname from SAMP/settings.ini in the data folder and falls back to the obb
     * folder; returns an empty string when neither yields one.
     */
    public final String findClientName() {

        String name;

        name = readClientName(getGameDataDir(this, "/files/SAMP/"));

        if (name.isEmpty()) {
            name = readClientName(getGameObbPath(this, "/files/SAMP/"));
        }

        return name;
    }

    /**
     * Scans the lines after one that begins with [client] for a name key, so name = Abc_Def
     * returns Abc_Def. A #name line returns an empty string, and the next section header ends the
     * search. A null result from FileUtils.readLines also returns an empty string.
     */
    public static String readClientName(String dirPath) {

        File file = new File(dirPath + "settings.ini");
        ArrayList<String> settings = FileUtils.readLines(file);
        String _name;

        if (settings == null) {
            return "";
        }

        boolean clientFound = false;

        // чтение без сохранения

        for (String line : settings) {
            if (line.startsWith("[client]")) {
                clientFound = true;
                continue;
            }
            if (!clientFound) {
                continue;
            }
            // The key match ignores case and leading spaces, so NAME=x counts as well, but the
            // [client] header must start its line exactly.
            _name = line.trim().toLowerCase();
            if (_name.startsWith("name")) {
                int idx = line.indexOf("=");
                _name = (idx >= 0) ? line.substring(idx + 1).trim() : "";
                return _name;
            }
            if (_name.startsWith("#name")) {
                return "";
            }
            if (_name.startsWith("[")) {
                break;
            }
        }

        return "";
    }

    // Ник из латинских букв и подчёркиваний, обязательно с подчёркиванием
    public static boolean isValidNickname(String nick) {

        // Examples: Abc_Def passes, AbcDef fails because it has no underscore, and Abc_1 fails on
        // the digit; an empty string also fails.
        String lower = nick.toLowerCase();
        int length = lower.length();

        for (int i = 0; i < length; i++) {
            char c = lower.charAt(i);
            if ((c < 'a' || c > 'z') && c != '_') {
                return false;
            }
        }

        return lower.contains("_");
    }

    /**
     * Rewrites the name in the [client] section of the data folder's settings.ini. It replaces an
     * existing name or #name line, or else inserts the name and a blank line before the next
     * section, or else appends it when [client] is last. Every failure, including a missing file
     * or section, is rethrown unchecked through sneakyThrow.
     */
    public static void setClientName(String userNick, Context context) {

        try {

            String dirPath = getGameDataDir(context, "/files/SAMP/");
            File file = new File(dirPath + "settings.ini");

            boolean clientFound = false;
            ArrayList<String> settings = FileUtils.readLines(file);
            String _name;

            if (settings == null) {
                throw new Exception("Не найден файл настроек settings.ini\n" + file.toString());
            }

            for (int i = 0; i < settings.size(); i++) {

                String line = settings.get(i);

                if (line.startsWith("[client]")) {
                    clientFound = true;
                    continue;
                }

                if (!clientFound) {
                    continue;
                }

                _name = line.trim().toLowerCase();

                if (_name.startsWith("name") || _name.startsWith("#name")) {
                    settings.set(i, "name = " + userNick);
                    writeLines(file, settings);
                    return;
                }

                if (_name.startsWith("[")) {
                    // After the name is inserted at the header's position, i is advanced so the
                    // blank line lands between the name and the header.
                    settings.add(i, "name = " + userNick);
                    i++;
                    settings.add(i, "");
                    writeLines(file, settings);
                    return;
                }
            }

            // часть [client] последняя в файле
            if (clientFound) {
                settings.add("name = " + userNick);
                writeLines(file, settings);
                return;
            }

            throw new Exception("Ошибка при записи никнейма в файл настроек!\nНе найдена часть [client]");

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Работа с файлами

    public static void writeLines(File file, ArrayList<String> settings) throws Exception {

        // Creates the file if needed and rewrites it with each line ending in a newline; any
        // problem becomes a single exception with the nickname error prefix.
        String _error = "";

        try {

            if (!file.exists()) {
                if (!file.createNewFile()) {
                    Log.e("SAMP-Launcher", "Media was not created " + file.toString());
                    _error = "Cannot create " + file.toString();
                }
            }

            if (_error.isEmpty()) {

                BufferedWriter clientWriter;
                FileOutputStream stream = new FileOutputStream(file);
                clientWriter = new BufferedWriter(new OutputStreamWriter(stream));

                for (String line : settings) {
                    clientWriter.write(line + "\n");
                }

                clientWriter.close();
            }

        } catch (Exception e) {
            _error = e.getMessage();
        }

        if (!_error.isEmpty()) {
            throw new Exception("Ошибка при записи никнейма в файл настроек!\n" + _error);
        }
    }

    /**
     * Posts the payment request asynchronously. Reply type 2 carries the pay URL, broadcast as
     * mode 3 PAY; type 1 carries an error text; any other type is reported as unknown. Only the
     * success branch clears payRunning here, and error paths clear it in reportPayError.
     */
    public final void startPayRequest(String url) {

        Callback<ShopPay> callback;

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://game-portal.example");
        builder.addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();

        ApiService apiClient = retrofit.create(ApiService.class);
        callback = new Callback<ShopPay>() {
            @Override
            public void onResponse(Call<ShopPay> call, Response<ShopPay> response) {

                if (!response.isSuccessful()) {
                    reportPayError(SampService.this, "Неудачный запрос к серверу (1) " + response.raw().code());
                    return;
                }
                if (response.raw().code() != 200) {
                    reportPayError(SampService.this, "Неудачный запрос к серверу (2) " + response.raw().code());
                    return;
                }

                final ShopPay shopPay = response.body();
                if (shopPay == null) {
                    reportPayError(SampService.this, "Неудачный запрос к серверу (3)");
                    return;
                }

                if (shopPay.getType() == 1) {

                    String errMsg = shopPay.getInfo();
                    reportPayError(SampService.this, errMsg);

                } else if (shopPay.getType() != 2) {

                    reportPayError(SampService.this, "Неизвестный тип ответа = " + shopPay.getType());

                } else {
                    // getInfo holds the URL for type 2 replies and the error text for type 1.
                    broadcastPayUrl(SampService.this, shopPay.getInfo());
                    payRunning = false;
                }
            }

            @Override
            public void onFailure(Call<ShopPay> call, Throwable t) {
                reportPayError(SampService.this, "Ошибка при получении данных платежа.");
            }
        };

        // назначить callback на очередь на исполнение
        apiClient.getShopPay(backendUrl(this, url)).enqueue(callback);
    }

    /**
     * Errors carry the #PAY# prefix, which sets them apart from price-list errors sent in the same
     * mode 3.
     */
    public static void reportPayError(SampService sampService, String _error) {
        sampService.broadcastMainInfo(3, "", "#PAY#" + _error);
        saveShopData(sampService.preferences, "");
        payRunning = false;
    }

    /**
     * Mode 3 with param PAY; the payment link travels in the url extra.
     */
    public static void broadcastPayUrl(SampService sampService, String url) {

        Intent mainInfo = new Intent("com.renlelio.launcher.MAIN_INFO");

        mainInfo.putExtra("mode", 3);
        mainInfo.putExtra("param", "PAY");
        mainInfo.putExtra("error", "");
        mainInfo.putExtra("url", url);

        sampService.sendBroadcast(mainInfo);
    }

    // Доступ к настройкам

    public static void publishAnnounce(SampService sampService, Announce ann) {
        // Clears the background before saving the announcement as JSON, then sets announceLoaded,
        // which satisfies one half of the wait in loadServers.
        ann.setBackground("");
        Gson gson = new Gson();
        String json = gson.toJson(ann, Announce.class);
        sampService.saveAnnounceText(sampService.preferences, json);
        announceLoaded = true;
    }

    /**
     * -1 when no install has been started; the update check treats any value of 0 or less as no
     * type.
     */
    public static int getInstallType(SharedPreferences preferences) {
        return preferences.getInt("install_type", -1);
    }

    public static void saveInstallType(SharedPreferences preferences, int type) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("install_type", type);
        editor.apply();
    }

    public static void saveLong(SharedPreferences preferences, String key, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Counts no-space restarts of the samp download; waitForDownload reads it with a default of 0.
     */
    public static void saveRestartCount(SharedPreferences preferences, long restartCount) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("restart_count", restartCount);
        editor.apply();
    }

    /**
     * Every state change goes through this method, and apply writes asynchronously, so the
     * in-memory installState is the value the current run relies on.
     */
    public static void saveInstallState(SharedPreferences preferences, int state) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("state_installation", state);
        editor.apply();
    }

    /**
     * The stored JSON is what getZipUrl parses back; storing an empty string instead marks the
     * slot as unset.
     */
    public static void saveZipUrl(SharedPreferences preferences, String key, ZipUrl zipUrl) {
        SharedPreferences.Editor editor = preferences.edit();

        Gson gson = new Gson();
        String json = gson.toJson(zipUrl, ZipUrl.class);

        editor.putString(key, json);
        editor.apply();
    }

    public final void saveAnnounceText(SharedPreferences preferences, String json) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("announce", json);
        editor.apply();
    }

    // Файлы и директории

    public static File getDownloadDir(Context context) {

        // Uses the first external files dir, or the second when the first is unavailable, and adds
        // a DL subfolder that is created if missing.
        File[] fileList = ContextCompat.getExternalFilesDirs(context, null);
        File result = fileList[0];

        if (result == null && fileList.length > 1) {
            result = fileList[1];
        }

        File targetDir = new File(result, "DL");
        FileUtils.ensureDir(targetDir);

        return targetDir;
    }

    /**
     * Element 0 can be null when that storage is unavailable, and most callers check for null.
     */
    public static File getPrimaryFilesDir(Context context) {
        File[] fileList = ContextCompat.getExternalFilesDirs(context, null);
        return fileList[0];
    }

    /**
     * Picks the folder queryDownloadStatusId last used; a null preferences means the private DL
     * folder.
     */
    public static File getTargetDir(SharedPreferences preferences, Context context) {
        return (preferences != null && preferences.getBoolean("is_public_dir", false))
                ? getPublicDownloadDir() : getDownloadDir(context);
    }

    public static File getPublicDownloadDir() {

        // Returns null when the folder is missing and cannot be created, and callers then skip
        // their work.
        File publicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        if (!publicDir.exists()) {
            if (!publicDir.mkdir()) {
                return null;
            }
        }

        return publicDir;
    }

    /**
     * getObbDir is Android/obb/<app package>, and two parents up is Android, so the result is
     * Android/data/<game folder> followed by append. append is joined without a separator, which
     * is why callers pass a leading slash. The result is an empty string when any level is
     * missing.
     */
    public static String getGameDataDir(Context context, String append) {

        File obbDir, parent;
        String externalPath;

        obbDir = context.getObbDir();
        if (obbDir == null) {
            return "";
        }

        parent = obbDir.getParentFile();
        if (parent == null) {
            return "";
        }

        parent = parent.getParentFile();
        if (parent == null) {
            return "";
        }

        externalPath = parent.getPath() + File.separator + "data" + File.separator + GAME_LAUNCHER_DIR + append;

        return externalPath;
    }

    /**
     * One parent up from the obb dir is Android/obb, which gives Android/obb/<game folder>
     * followed by file.
     */
    public static String getGameObbPath(Context context, String file) {

        File obbDir, parent;
        String externalPath;

        obbDir = context.getObbDir();
        if (obbDir == null) {
            return "";
        }

        parent = obbDir.getParentFile();
        if (parent == null) {
            return "";
        }

        externalPath = parent.getPath() + File.separator + GAME_LAUNCHER_DIR + file;

        return externalPath;
    }

    /**
     * Mode 3 with param IMG; the saved image path travels in the url extra.
     */
    public static void broadcastImageResult(SampService sampService, String path) {

        Intent mainInfo = new Intent("com.renlelio.launcher.MAIN_INFO");

        mainInfo.putExtra("mode", 3);
        mainInfo.putExtra("param", "IMG");
        mainInfo.putExtra("error", "");
        mainInfo.putExtra("url", path);

        sampService.sendBroadcast(mainInfo);
    }

    /**
     * Deletes every name recorded in downloaded_files from publicDir. The set itself is kept, so
     * the names stay listed after their files are gone.
     */
    public static void deleteDownloadedFiles(File publicDir, SharedPreferences preferences) {

        Set<String> savedFile;
        savedFile = preferences.getStringSet("downloaded_files", null);

        if (savedFile == null) {
            return;
        }

        File toDelete;
        String filename;

        for (Iterator<String> iterator = savedFile.iterator(); iterator.hasNext(); ) {
            filename = iterator.next();

            toDelete = new File(publicDir, filename);

            if (toDelete.exists()) {
                toDelete.delete();
            }
        }
    }

    /**
     * Example: a link whose scheme is removed, host/img/a.png, becomes host_img_a_png; different
     * links can map to the same name.
     */
    public static String toCacheDirName(String s) {
        s = s.replace("http://", "");
        s = s.replace("https://", "");
        s = s.replace(".", "_");
        s = s.replace("/", "_");
        return s;
    }

    /**
     * Deletes everything inside dir but not dir itself. It returns false when dir or a subfolder
     * cannot be listed; a failed delete of a single file is ignored, and an empty folder gives
     * true.
     */
    public static boolean deleteContents(File dir) {

        File[] files = dir.listFiles();

        if (files == null) {
            return false;
        }

        for (File file : files) {
            if (file.isDirectory() && !deleteContents(file)) {
                return false;
            }
            file.delete();
        }

        return true;
    }

    /**
     * Mode 3 with param X; the integer code travels in the x extra.
     */
    public static void broadcastStatusCode(SampService sampService, int code) {

        Intent mainInfo = new Intent("com.renlelio.launcher.MAIN_INFO");

        mainInfo.putExtra("mode", 3);
        mainInfo.putExtra("param", "X");
        mainInfo.putExtra("error", "");
        mainInfo.putExtra("x", code);

        sampService.sendBroadcast(mainInfo);
    }

    /**
     * Wipes the whole folder only when its lowercased absolute path contains samp. Otherwise it
     * deletes only the files listed in downloaded_files, and in that case it always returns true.
     */
    public static boolean clearDownloadDir(File dir, SharedPreferences preferences) {

        String fullPath = dir.getAbsolutePath().toLowerCase();

        if (fullPath.contains("samp")) {
            return deleteContents(dir);
        }

        if (preferences != null) {
            deleteDownloadedFiles(dir, preferences);
        }

        return true;
    }

    /**
     * Removes the folder itself only when its contents were cleared first, since File.delete
     * cannot remove a non-empty folder.
     */
    public static boolean deleteDirectory(File dir) {
        if (deleteContents(dir)) {
            return dir.delete();
        }
        return false;
    }

    /**
     * True only when there is an active network that is connected.
     */
    public boolean isNetworkAvailable() {

        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Runs rm -r on the path and waits for it to finish. A missing path counts as success, and a
     * non-zero exit code or an exception counts as failure.
     */
    public boolean removePath(String path) {

        File dir = new File(path);

        if (dir.exists()) {

            String[] cmd = { "rm", "-r", path };
            Runtime run = Runtime.getRuntime();

            try {
                if (run.exec(cmd).waitFor() != 0) {
                    return false;
                }
            } catch (IOException | InterruptedException e) {
                Log.e("SAMP-Launcher", "deleteFiles: " + e.getMessage());
                return false;
            }
        }

        return true;
    }

    // Пробрасывает проверяемое исключение, не объявляя его в сигнатуре
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original Throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

    /**
     * Holds the values of one poll. The defaults mean failed with an unknown reason, but
     * queryDownloadStatus returns only instances it has filled from a row.
     */
    public static class DownloadStatus {
        public long bytesSoFar = 0, totalSize = 0;
        public int status = DownloadManager.STATUS_FAILED, reason = DownloadManager.ERROR_UNKNOWN;
    }

}

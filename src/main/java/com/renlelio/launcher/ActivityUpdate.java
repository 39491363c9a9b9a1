/*
 * Drives the install and update screen: onCreate binds the views, seeds the shared
 * UpdateLoadingViewModel from the saved install state only on first creation, and colours the
 * views from a preference. Two LiveData streams feed the screen. actionEvents carry maps whose
 * action code onStatusChanged turns into dialogs, panel switches, a restart or an update start.
 * stateUpdates carry the four progress lines and a percent. viewModel.stage picks which of four
 * panels showStage reveals, and button clicks start the update through SampService, launch the
 * system installer for a downloaded apk, open the main screen or ask to cancel.
 */
package com.renlelio.launcher;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.launcher.ui.DialogActivity;
import app.launcher.ui.UpdateProgressReceiver;
import app.launcher.ui.StoragePermissionListener;
import app.launcher.ui.UpdateBackListener;
import app.launcher.ui.UpdateResetListener;
import app.launcher.ui.UpdateRetryListener;
import app.countdown.UpdateLoadingViewModel;

import java.io.File;
import java.util.Map;

public class ActivityUpdate extends DialogActivity implements View.OnClickListener {
    /**
     * Logos are tied to panels: topLogo shows with the select and apk panels, middleLogo with the
     * progress and ready panels, and showStage hides both before showing one.
     */
    public ImageView topLogo;
    public ImageView middleLogo;
    public TextView progressText1;
    public TextView progressText2;
    public TextView progressText3;
    public TextView progressText4;
    public ProgressBar progressBar;
    public Button liteButton;
    public Button setupApkButton;

    /**
     * Theme values are computed once in onCreate from setting_switch_3 and then reused for every
     * title, text and button on all four panels.
     */
    public boolean darkTheme;
    public int titleColor;
    public int textColor;
    public int buttonBackground;

    /**
     * Registered in onCreate for com.renlelio.launcher.INSTALL broadcasts, then unregistered and
     * cleared in onDestroy.
     */
    public BroadcastReceiver installReceiver;
    /**
     * Holds stage, preferences, game dir and LoadingState across recreation; the static
     * onStatusChanged reaches it through the activity.
     */
    public UpdateLoadingViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        topLogo = findViewById(R.id.install_img_logo_top);
        middleLogo = findViewById(R.id.install_img_logo_middle);
        progressText1 = findViewById(R.id.install_tv_progress_1);
        progressText2 = findViewById(R.id.install_tv_progress_2);
        progressText3 = findViewById(R.id.install_tv_progress_3);
        progressText4 = findViewById(R.id.install_tv_progress_4);
        progressBar = findViewById(R.id.install_progress);
        liteButton = findViewById(R.id.install_btn_lite);
        liteButton.setOnClickListener(this);
        setupApkButton = findViewById(R.id.install_btn_setup_apk_1);
        setupApkButton.setOnClickListener(this);
        findViewById(R.id.install_btn_ready).setOnClickListener(this);
        findViewById(R.id.install_btn_stop).setOnClickListener(this);

        // the view model survives recreation; set it up only the first time
        viewModel = new ViewModelProvider(this).get(UpdateLoadingViewModel.class);
        // A null state means a fresh view model; after a rotation it already holds stage and
        // state, so the saved install state is not read again and no start action is emitted
        // twice.
        if (viewModel.state == null) {
            SharedPreferences prefs = preferences;
            File sourceDir = SampService.getTargetDir(prefs,this);
            viewModel.preferences = prefs;
            // Saved code to stage and first action: 1000 gives stage 0 and action 1100, which only
            // shows the select panel; 1001 or 1002 give stage 1 with the update text and action
            // 1000, which checks the network and starts updating; 1003 gives stage 3 and action
            // 1000; any other value is treated like 1000.
            int state = SampService.getInstallState(prefs);
            viewModel.gameDir = sourceDir;
            UpdateLoadingViewModel.LoadingState loadingState = viewModel.state = viewModel.new LoadingState();
            if (state == 1000) {
                viewModel.stage = 0;
                viewModel.emitAction(1100);
            } else if (state == 1001 || state == 1002) {
                viewModel.stage = 1;
                viewModel.state.text = "Обновление";
                viewModel.emitAction(1000);
            } else if (state == 1003) {
                viewModel.stage = 3;
                viewModel.emitAction(1000);
            } else {
                viewModel.stage = 0;
                viewModel.emitAction(1100);
            }
            viewModel.state = loadingState;
        }

        // Each emitted map goes to onStatusChanged; with this activity as lifecycle owner,
        // delivery stops once it is destroyed.
        viewModel.actionEvents.observe(this, new Observer() {
            @Override
            public void onChanged(Object data) {
                onStatusChanged(ActivityUpdate.this, (Map) data);
            }
        });

        viewModel.stateUpdates.observe(this, new Observer() {
            @Override
            public void onChanged(Object value) {
                UpdateLoadingViewModel.LoadingState data = (UpdateLoadingViewModel.LoadingState) value;
                progressText1.setText(data.text);
                progressText2.setText(data.label);
                progressText3.setText(data.caption);
                progressText4.setText(data.footer);
                // A percent outside 0..100, such as -1 or 101, turns the bar indeterminate, while
                // 0 and 100 show an empty and a full bar.
                if (data.percent < 0 || data.percent > 100) {
                    progressBar.setIndeterminate(true);
                } else {
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(data.percent);
                }
            }
        });

        if (installReceiver == null) {
            installReceiver = new UpdateProgressReceiver(this);
            IntentFilter filter = new IntentFilter("com.renlelio.launcher.INSTALL");
            // From Android 13 the export flag is accepted, and RECEIVER_NOT_EXPORTED limits
            // delivery to broadcasts sent by this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(installReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(installReceiver,filter);
            }
        }

        // True selects black titles and text, the black button drawable and the dark progress
        // frame; false selects white titles, the install text colour and the default drawables.
        boolean swTheme = preferences.getBoolean("setting_switch_3", false);

        darkTheme = swTheme;

        titleColor = getResources().getColor(swTheme?
                R.color.colorTextBlack:R.color.colorTextWhite);

        textColor = getResources().getColor(!swTheme?
                R.color.colorTextInstall:R.color.colorTextBlack);

        buttonBackground = swTheme?
                R.drawable.btn_back_r25_black:R.drawable.btn_back_r25;

        TextView textView = findViewById(R.id.install_tv_need_install_title);
        textView.setTextColor(titleColor);

        textView = findViewById(R.id.install_tv_need_install_text);
        textView.setTextColor(textColor);

        liteButton.setBackgroundResource(buttonBackground);

        // The first two progress lines take the title colour and the last two the body colour.
        progressText1.setTextColor(titleColor);
        progressText2.setTextColor(titleColor);
        progressText3.setTextColor(textColor);
        progressText4.setTextColor(textColor);

        Button button = findViewById(R.id.install_btn_stop);
        button.setBackgroundResource(buttonBackground);

        View frame = findViewById(R.id.install_frame_progress);
        frame.setBackgroundResource(!darkTheme?
                R.drawable.progress_back:R.drawable.progress_back_dark);

        textView = findViewById(R.id.install_tv_need_install_title3);
        textView.setTextColor(titleColor);

        textView = findViewById(R.id.install_tv_need_install_text3);
        textView.setTextColor(textColor);
        setupApkButton.setBackgroundResource(buttonBackground);

        textView = findViewById(R.id.install_tv_ready);
        textView.setTextColor(titleColor);
        button = findViewById(R.id.install_btn_ready);
        button.setBackgroundResource(buttonBackground);
    }

    @Override
    public void onDestroy() {
        // Unregistering pairs with the registration in onCreate; clearing the field means a
        // repeated call skips unregisterReceiver, which throws for a receiver that is not
        // registered.
        if (installReceiver != null) {
            unregisterReceiver(installReceiver);
            installReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked; an empty array, as when the request is
        // interrupted, shows no warning.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            showToast("Запись НЕ разрешена!\nБудут проблемы :(");
        }
    }

    /**
     * Static form of checkNetworkAndUpdate for code that holds only the activity reference.
     */
    public static void requestUpdate(ActivityUpdate updateActivity) {
        updateActivity.checkNetworkAndUpdate();
    }

    /**
     * Without a network it shows a non-cancelable dialog whose only button goes to
     * UpdateBackListener and nothing starts; otherwise SampService starts the update and the panel
     * for the current stage is shown.
     */
    public final void checkNetworkAndUpdate() {
        if (!isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_sentiment_dissatisfied_black_24dp);
            builder.setTitle("Нет соединения");
            builder.setMessage("Подключитесь к сети, чтобы продолжить установку!");
            builder.setPositiveButton("OK", new UpdateBackListener(this));
            builder.setCancelable(false);
            builder.create().show();
        } else {
            SampService.startUpdate(this);
            showStage(viewModel.stage);
        }
    }

    /**
     * Hides all four panels and both logos, then shows one panel and one logo for stage 0, 1, 3 or
     * 5; any other index, such as 2 or 4, leaves every panel hidden.
     */
    public final void showStage(int index) {
        ViewGroup selectStage = findViewById(R.id.install_cl_select);
        ViewGroup progressStage = findViewById(R.id.install_cl_progress);
        ViewGroup apkSetupStage = findViewById(R.id.install_cl_apk);
        ViewGroup readyStage = findViewById(R.id.install_cl_ready);

        selectStage.setVisibility(View.INVISIBLE);
        progressStage.setVisibility(View.INVISIBLE);
        apkSetupStage.setVisibility(View.INVISIBLE);
        readyStage.setVisibility(View.INVISIBLE);

        topLogo.setVisibility(View.INVISIBLE);
        middleLogo.setVisibility(View.INVISIBLE);

        switch (index) {
            case 0:
                selectStage.setVisibility(View.VISIBLE);
                topLogo.setVisibility(View.VISIBLE);
                break;
            case 1:
                progressStage.setVisibility(View.VISIBLE);
                middleLogo.setVisibility(View.VISIBLE);
                break;
            case 3:
                apkSetupStage.setVisibility(View.VISIBLE);
                topLogo.setVisibility(View.VISIBLE);
                break;
            case 5:
                readyStage.setVisibility(View.VISIBLE);
                middleLogo.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.install_btn_lite:
                // Write permission is checked first; without it a dialog explains the need and its
                // button goes to StoragePermissionListener, and no update starts.
                if (ContextCompat.checkSelfPermission(this,
                     Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Разрешение на запись");
                    builder.setMessage("Включите разрешение на запись " +
                            "в хранилище устройства для установки обновлений GTA SA:MP");
                    builder.setPositiveButton("\u041e\u041a", new StoragePermissionListener(this));
                    builder.create().show();
                } else {
                    if (!isNetworkAvailable()) {
                        showDialog(R.drawable.ic_sentiment_dissatisfied_black_24dp,
                                "Нет соединения",
                                "Подключитесь к сети, чтобы установить игру!",
                                null, null, null);
                    } else {
                        // Both SampService flags are cleared before starting, so values left from
                        // an earlier run are not carried into this one.
                        SampService.stopRequested = false;
                        SampService.apkInstalled = false;
                        SampService.startUpdate(this);
                        // Stage 1 with action 1100 makes onStatusChanged show the progress panel;
                        // the text and label are then set on the shared LoadingState object in
                        // place.
                        viewModel.stage = 1;
                        viewModel.emitAction(1100);
                        viewModel.state.text = "Начало обновления";
                        viewModel.state.label = "";
                    }
                }
                break;
            case R.id.install_btn_setup_apk_1: {
                // Takes the first file in that directory whose name ends in .apk, ignoring case;
                // with no directory or no apk a warning is shown and nothing is launched.
                File dir = SampService.getPrimaryFilesDir(this);
                if (dir == null) {
                    showWarningDialog("Нет папки ExternalFilesDir");
                    break;
                }
                File[] files = dir.listFiles();
                // listFiles returns null for an I/O error or a path that is not a directory, which
                // is handled here as an empty listing.
                if (files == null) {
                    files = new File[0];
                }
                File apk = null;
                for (File file : files) {
                    if (file.getName().toLowerCase().endsWith(".apk")) {
                        apk = file;
                        break;
                    }
                }
                if (apk == null) {
                    showWarningDialog("Нет apk для обновления.");
                    break;
                }
                Intent installIntent;
                // From Android 7 a file uri handed to another app throws FileUriExposedException,
                // so a content uri from the FileProvider with authority com.renlelio.launcher is
                // built and the installer is granted read access to it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri uri;
                    try {
                        uri = FileProvider.getUriForFile(this, "com.renlelio.launcher", apk);
                    } catch (IllegalArgumentException e) {
                        // fall back to a file uri without the strict mode check
                        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                        uri = Uri.fromFile(apk);
                    }
                    installIntent = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive");
                    installIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                    // NEW_TASK with CLEAR_TASK runs the installer in a fresh task of its own.
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    Uri uri = Uri.fromFile(apk);
                    installIntent = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive");
                }
                startActivity(installIntent);
                break;
            }
            // Opens ActivityMain with install set to true and closes this screen, so Back does not
            // return here.
            case R.id.install_btn_ready:
                Intent intent = new Intent(this, ActivityMain.class);
                intent.putExtra("install", true);
                startActivity(intent);
                finish();
                break;
            case R.id.install_btn_stop: {
                // Cancelling asks first: the neutral button runs UpdateResetListener, and the
                // positive one only closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(":(");
                builder.setMessage("Как? Вы правда хотите отменить установку этой замечательной игры?!");
                builder.setNeutralButton("ДА", new UpdateResetListener(this));
                builder.setPositiveButton("Я ПЕРЕДУМАЛ", null);
                builder.setCancelable(false);
                builder.create().show();
                break;
            }
        }

    }

    public static void onStatusChanged(ActivityUpdate activity, Map<String, Object> data) {
        // handleAction gets the first chance at each map; only when it returns false is the action
        // code dispatched below.
        if (activity.handleAction(activity.viewModel,data)) {return;}

        switch (activity.getAction(data)) {
            case 1200: {
                // Action 1200 carries an error text under error; the retry button goes to
                // UpdateRetryListener, and X just closes the dialog.
                final String errorTxt = (String) data.get("error");
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(errorTxt+"\n\nПопробовать снова?\nНажмите ДАЛЬШЕ!");
                builder.setPositiveButton("ДАЛЬШЕ >>>", new UpdateRetryListener(activity));
                builder.setNeutralButton("X", null);
                builder.setCancelable(false);
                builder.create().show();
                break;
            }
            case 1400:
                // Saving 1000 means the next launch of this screen starts at stage 0 with the
                // select panel, following the mapping in onCreate.
                SampService.saveInstallState(activity.preferences, 1000);
                // A running update is asked to stop through the flag.
                if (SampService.updateRunning) {
                    SampService.stopRequested = true;
                }
                activity.showStage(activity.viewModel.stage);
                break;
            // Action 1000 starts the update when the network is up, or shows the no-connection
            // dialog.
            case 1000:
                activity.checkNetworkAndUpdate();
                break;
            // Action 1100 only refreshes the visible panel to the current viewModel.stage.
            case 1100:
                activity.showStage(activity.viewModel.stage);
                break;
            case 1500:
                // Reopens this screen and closes this instance, so the new one reads the saved
                // state again.
                activity.startActivity(new Intent(activity, ActivityUpdate.class));
                activity.finish();
                break;
        }
    }
}

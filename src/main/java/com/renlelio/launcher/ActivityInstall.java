/*
 * Runs the step-by-step game install screen: choose lite or full, watch progress, install the
 * client apk, enter a nickname, then continue. The current stage, saved install state and progress
 * texts live in a LoadingViewModel, which onCreate fills once from preferences and then observes.
 * Every map posted to actionEvents goes to onStatusChanged, which lets handleAction consume it
 * first and otherwise switches on its code (1000 checks the network and resumes, 1100 redraws the
 * stage, 1200 offers a retry, 1400 resets, 1500 restarts the screen). Install broadcasts reach an
 * InstallProgressReceiver that is registered in onCreate and released in onDestroy, and all
 * colours follow a dark-theme preference.
 */
package com.renlelio.launcher;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.launcher.ui.BackClickListener;
import app.launcher.ui.DialogActivity;
import app.launcher.ui.GpuDetectRenderer;
import app.launcher.ui.InstallActionClickListener;
import app.launcher.ui.InstallAnimationListener;
import app.launcher.ui.InstallProgressReceiver;
import app.launcher.ui.LayoutShowListener;
import app.launcher.ui.LoginTextWatcher;
import app.launcher.ui.ResetInstallClickListener;
import app.launcher.ui.StoragePermissionClickListener;
import app.launcher.ui.ViewSwapListener;
import app.countdown.LoadingViewModel;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Also acts as the click listener for the stop, apk setup, login-next and ready buttons,
 * dispatched by view id in onClick.
 */
public class ActivityInstall extends DialogActivity implements View.OnClickListener {

    /**
     * Filled in order from LoadingState text, label, caption and footer by the stateUpdates
     * observer.
     */
    public TextView progressText1, progressText2, progressText3, progressText4;
    public ProgressBar progressBar;
    public Button liteButton, fullButton;
    public Button setupApkButton;
    public EditText loginInput;
    public Button loginNextButton;

    public BroadcastReceiver installReceiver;
    public LoadingViewModel viewModel;

    /**
     * A negative value means the GPU type is unknown; startGameInstall then warns and falls back
     * to 1.
     */
    public int gpuType = -1;
    public ImageView topLogo;
    public ImageView middleLogo;

    /**
     * Static entry point so helper classes holding only the activity can resume the install check.
     */
    public static void runInstallCheck(ActivityInstall install) {
        install.checkNetworkAndInstall();
    }

    /* Install stage views */
    public final void updateStageVisibility(int stage,boolean permitted){
        // All five stage groups and both logos are hidden first, so at most one group shows
        // afterwards; a stage not in the switch, such as 2, leaves every group hidden.
        ConstraintLayout clSelect = findViewById(R.id.install_cl_select);
        ConstraintLayout clProgress = findViewById(R.id.install_cl_progress);
        ConstraintLayout clGenuineApk = findViewById(R.id.install_cl_apk);
        ConstraintLayout clLogin = findViewById(R.id.install_cl_login);
        ConstraintLayout clReady = findViewById(R.id.install_cl_ready);
        clSelect.setVisibility(View.INVISIBLE);
        clProgress.setVisibility(View.INVISIBLE);
        clGenuineApk.setVisibility(View.INVISIBLE);
        clLogin.setVisibility(View.INVISIBLE);
        clReady.setVisibility(View.INVISIBLE);
        topLogo.setVisibility(View.INVISIBLE);
        middleLogo.setVisibility(View.INVISIBLE);

        //select lite full
        if (permitted && (stage==0)){
            ImageView imageView = findViewById(R.id.install_img_logo);
            Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.rotate1);
            animation1.setAnimationListener(new InstallAnimationListener(this,imageView,clSelect));
            imageView.setVisibility(View.VISIBLE);
            imageView.startAnimation(animation1);

        }else{
            // Stage numbers map to groups: 0 select, 1 progress with the middle logo, 3 apk setup,
            // 4 login, 5 ready.
            switch (stage){
                //select lite full
                case 0:
                    clSelect.setVisibility(View.VISIBLE);
                    topLogo.setVisibility(View.VISIBLE);
                    break;
                //progress
                case 1:
                    clProgress.setVisibility(View.VISIBLE);
                    middleLogo.setVisibility(View.VISIBLE);
                    break;
                //select genuine apk
                case 3:
                    clGenuineApk.setVisibility(View.VISIBLE);
                    topLogo.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    clLogin.setVisibility(View.VISIBLE);
                    topLogo.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    clReady.setVisibility(View.VISIBLE);
                    middleLogo.setVisibility(View.VISIBLE);
                    break;
            }
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install);

        topLogo = findViewById(R.id.install_img_logo_top);
        middleLogo = findViewById(R.id.install_img_logo_middle);

        // Progress Group
        progressText1 = findViewById(R.id.install_tv_progress_1);
        progressText2 = findViewById(R.id.install_tv_progress_2);
        progressText3 = findViewById(R.id.install_tv_progress_3);
        progressText4 = findViewById(R.id.install_tv_progress_4);
        progressBar = findViewById(R.id.install_progress);

        // Select Group
        liteButton = findViewById(R.id.install_btn_lite);
        liteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 0 is any non-full type, so startGameInstall takes the lite path and
                // installs by gpuType.
                startGameInstall(ActivityInstall.this, 0);
            }

        });

        fullButton = findViewById(R.id.install_btn_full);
        fullButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 100 is the only value startGameInstall treats as the full install.
                startGameInstall(ActivityInstall.this, 100);
            }
        });

        // Setup apk Group
        setupApkButton = findViewById(R.id.install_btn_setup_apk_1);
        setupApkButton.setOnClickListener(this);

        // Login Group
        loginInput = findViewById(R.id.install_et_login);
        loginInput.addTextChangedListener(new LoginTextWatcher(this));

        loginNextButton = findViewById(R.id.install_btn_login_next);
        loginNextButton.setOnClickListener(this);

        findViewById(R.id.install_btn_ready).setOnClickListener(this);

        findViewById(R.id.install_btn_stop).setOnClickListener(this);


        // ViewModelProvider hands back the same instance after a configuration change, so the
        // null-state check below seeds it only on the first creation.
        viewModel = new ViewModelProvider(this).get(LoadingViewModel.class);

        if (viewModel.state == null) {
            File installDir = SampService.getTargetDir(preferences, this);
            LoadingViewModel model = viewModel;
            // The assignment inside the argument stores the preferences on the model before the
            // saved state is read from them.
            int installState = SampService.getInstallState(model.preferences = preferences);
            model.installState = installState;
            model.installDir = installDir;
            model.userLogin = model.preferences.getString("user_login", "");
            model.permitted = model.preferences.getBoolean("setting_switch_1", true);
            // The state object is created before the branches so the progress branch can set its
            // text.
            LoadingViewModel.LoadingState loadingState = model.state = model.new LoadingState();
            // choose the stage to show from the saved install state
            if (installState == 0) {
                model.stage = 0;
                model.emitAction(1100);
            } else if (installState >= 1 && installState <= 6) {
                model.stage = 1;
                loadingState.text = "Идет установка...";
                model.emitAction(1000);
            } else if (installState == 7) {
                model.stage = 3;
                model.emitAction(1000);
            } else if (installState == 8) {
                model.stage = 4;
                model.emitAction(1100);
            } else {
                model.stage = 0;
                model.emitAction(1100);
            }
            model.state = loadingState;
        }

        // restore
        loginInput.setText(viewModel.userLogin);

        viewModel.actionEvents.observe(this, new Observer() {
            @Override
            public void onChanged(Object o) {
                // The raw Observer receives an Object; every value posted to actionEvents is
                // assumed to be a Map.
                Map action = (Map) o;
                onStatusChanged(ActivityInstall.this, action);
            }
        });

        viewModel.stateUpdates.observe(this, new Observer() {
            @Override
            public void onChanged(Object o) {
                LoadingViewModel.LoadingState state = (LoadingViewModel.LoadingState) o;
                progressText1.setText(state.text);
                progressText2.setText(state.label);
                progressText3.setText(state.caption);
                progressText4.setText(state.footer);
                // A percent from 0 to 100 drives a determinate bar. Any other value, for example
                // -1, switches the bar to indeterminate.
                if (state.percent >=0 && state.percent <= 100) {
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(state.percent);
                } else {
                    progressBar.setIndeterminate(true);
                }

            }
        });

        // Registered once per activity instance; onDestroy unregisters it and clears the field.
        if (installReceiver == null) {
            installReceiver = new InstallProgressReceiver(this);
            IntentFilter filter = new IntentFilter("com.renlelio.launcher.INSTALL");
            registerReceiver(installReceiver, filter);
        }

        // The renderer only gets a GL context once its surface is attached to a window, which is
        // why the view is added to the gpu layout.
        final GpuDetectRenderer renderer = new GpuDetectRenderer(this);

        ConstraintLayout constraintLayout = findViewById(R.id.gpu);
        GLSurfaceView view = new GLSurfaceView(this);
        view.setRenderer(renderer);
        constraintLayout.addView(view);

        // setting_switch_3 selects the dark variant; default false keeps the light look.
        boolean dark = preferences.getBoolean("setting_switch_3",false);
        darkTheme2=dark;

        // Dark mode makes title and body text black and the login text white; light mode uses
        // white titles, install-coloured text and black login text.
        titleColor = getResources().getColor(dark?R.color.colorTextBlack:R.color.colorTextWhite);
        textColor = getResources().getColor(dark?R.color.colorTextBlack:R.color.colorTextInstall);
        loginTextColor = getResources().getColor(dark?R.color.colorTextWhite:R.color.colorTextBlack);
        buttonBackground = dark?R.drawable.btn_back_r25_black:R.drawable.btn_back_r25;

        //select lite full
        ((TextView)findViewById(R.id.install_tv_need_install_title)).setTextColor(titleColor);
        ((TextView)findViewById(R.id.install_tv_need_install_text)).setTextColor(textColor);
        liteButton.setBackgroundResource(buttonBackground);
        fullButton.setBackgroundResource(buttonBackground);

        //progress
        progressText1.setTextColor(titleColor);
        progressText2.setTextColor(titleColor);
        progressText3.setTextColor(textColor);
        progressText4.setTextColor(textColor);
        ((Button)findViewById(R.id.install_btn_stop)).setBackgroundResource(buttonBackground);
        findViewById(R.id.install_frame_progress).setBackgroundResource(dark ? R.drawable.progress_back_dark : R.drawable.progress_back);

        //select genuine apk
        ((TextView)findViewById(R.id.install_tv_need_install_title3)).setTextColor(titleColor);
        ((TextView)findViewById(R.id.install_tv_need_install_text3)).setTextColor(textColor);
        setupApkButton.setBackgroundResource(buttonBackground);

        //login
        ((TextView)findViewById(R.id.install_tv_need_install_title4)).setTextColor(titleColor);
        ((TextView)findViewById(R.id.install_tv_need_install_title4_2)).setTextColor(textColor);
        loginInput.setTextColor(loginTextColor);
        loginInput.setBackgroundResource(buttonBackground);
        loginNextButton.setTextColor(loginTextColor);
        loginNextButton.setBackgroundResource(buttonBackground);
        findViewById(R.id.install_ll_login).setBackgroundResource(buttonBackground);

        //ready

        ((TextView)findViewById(R.id.install_tv_ready)).setTextColor(titleColor);
        ((Button)findViewById(R.id.install_btn_ready)).setBackgroundResource(buttonBackground);
        //subscribe

        FirebaseMessaging.getInstance().subscribeToTopic("news")
                .addOnCompleteListener(TaskExecutors.MAIN_THREAD, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.i("SAMP-Launcher","subscribed OK");
                        }else{
                            Log.e("SAMP-Launcher","subscribed ERROR");
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Clearing the field after unregistering keeps a repeated call from unregistering twice,
        // which Android rejects with IllegalArgumentException.
        if (installReceiver != null) {
            this.unregisterReceiver(installReceiver);
            installReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is cancelled, is treated like a denial; only
        // the first permission result is checked.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            showWarningDialog("Вы не разрешаете запись файлов на смартфон!\n\nЛаунчер не сможет загрузить и установить игру!");
        }
    }


    public final void checkNetworkAndInstall() {
        // With a network, the stage is always redrawn whether or not an install was resumed;
        // without one, the dialog can't be cancelled and its only button goes to
        // BackClickListener.
        if (isNetworkAvailable()) {
            int installType = SampService.getInstallType(preferences);
            // A type of 0 or less means there is no install to resume.
            if (installType > 0) {
                SampService.startInstall(this, installType);
            }
            updateStageVisibility(viewModel.stage,viewModel.permitted);
        } else {
            new AlertDialog.Builder(ActivityInstall.this)
                    .setIcon(R.drawable.ic_sentiment_dissatisfied_black_24dp)
                    .setTitle("Нет соединения")
                    .setMessage("Подключитесь к сети, чтобы продолжить установку!")
                    .setPositiveButton("OK", new BackClickListener(this))
                    .setCancelable(false)
                    .show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.install_btn_stop: {
                // The neutral "ДА" button resets through ResetInstallClickListener; the positive
                // button only closes the dialog.
                new AlertDialog.Builder(ActivityInstall.this)
                        .setNeutralButton("ДА", new ResetInstallClickListener(this))
                        .setPositiveButton("Я ПЕРЕДУМАЛ", null)
                        .setMessage("Как? Вы правда хотите отменить установку этой замечательной игры?!")
                        .setTitle(":(")
                        .setCancelable(false)
                        .show();
                break;
            }

            case R.id.install_btn_setup_apk_1: {
                File apkDir = SampService.getPrimaryFilesDir(this);
                if (apkDir == null) {
                    showWarningDialog("Нет папки с apk клиента");
                    break;
                }
                // listFiles returns null when the path is not a readable directory, so an empty
                // array keeps the loop below safe.
                File[] files = apkDir.listFiles();
                if (files == null) {
                    files = new File[0];
                }
                File fileClientApk = null;
                // The first name ending in ".apk", ignoring case, wins; listFiles gives no
                // guaranteed order, so with several apks the choice is not fixed.
                for (File file : files) {
                    if (file.getName().toLowerCase().endsWith(".apk")) {
                        fileClientApk = file;
                        break;
                    }
                }
                if (fileClientApk != null) {
                    Intent intent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri uri;
                        try {
                            uri = FileProvider.getUriForFile(this, "com.renlelio.launcher", fileClientApk);
                        } catch (IllegalArgumentException e) {
                            Log.i("SAMP-Launcher", "startSetupApk: strict mode for setup ");
                            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                            uri = Uri.fromFile(fileClientApk);
                        }
                        intent = new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                        ;

                        // NEW_TASK with CLEAR_TASK starts the installer in a fresh task, and the
                        // read grant lets it open the content URI.
                        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        Uri uri = Uri.fromFile(fileClientApk);
                        intent = new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/vnd.android.package-archive");
                    }
                    // startActivity throws ActivityNotFoundException when nothing can handle the
                    // apk intent; the message is shown instead.
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        showWarningDialog("Ошибка:\n" + e.getMessage());
                    }
                } else {
                    showWarningDialog("Упс... Нет apk клиента для установки.");
                }
                break;
            }

            case R.id.install_btn_login_next: {
                String nick = loginInput.getText().toString();
                // Only an empty string is rejected; the text is not trimmed, so spaces alone pass.
                if (nick.isEmpty()) {
                    showToast("Введите свой никнейм!");
                } else {
                    SampService.saveUserLogin(preferences, nick);
                    try {
                        // A failure here is posted as an action-2 map with its message and handled
                        // later on the main thread, while the flow below still moves to the ready
                        // stage.
                        SampService.setClientName(nick, this);
                    } catch (Exception e) {
                        Map<String, Object> error = new HashMap<>(2);
                        error.put("action", 2);
                        error.put("msg", e.getMessage());
                        viewModel.actionEvents.postValue(error);
                    }
                    // Saving 0 marks the install done for the splash screen's routing, while the
                    // view model keeps 9 and shows stage 5, the ready group.
                    SampService.saveInstallState(preferences, 0);
                    viewModel.installState = 9;
                    viewModel.stage = 5;
                    viewModel.emitAction(1100);
                }

                break;
            }

            case R.id.install_btn_ready: {
                // The extra "install" set to true tells ActivityMain it was opened right after
                // installing; finish keeps this screen off the back stack.
                Intent intent = new Intent(this, ActivityMain.class);
                intent.putExtra("install", true);
                startActivity(intent);
                finish();
                break;
            }
        }
    }

    public static void onStatusChanged(ActivityInstall me, Map<String, Object> input) {
        // handleAction gets the first chance at every map; only when it returns false is the code
        // from getAction switched on here.
        if (!me.handleAction(me.viewModel, input)) {
            final Map<String, Object> params = input;
            int action = me.getAction(params);
            switch (action) {
                case 1000: {
                    me.checkNetworkAndInstall();
                    break;
                }

                // Unlike 1000, this resumes the install without a network check or a stage redraw.
                case 1001:
                    int type = SampService.getInstallType(me.preferences);
                    if (type > 0) {
                        SampService.startInstall(me, type);
                    }
                    break;

                case 1100: {
                    me.updateStageVisibility(me.viewModel.stage,me.viewModel.permitted);
                    break;
                }

                case 1200: {
                    // The message comes from the "error" key; "ДАЛЬШЕ >>>" retries through
                    // InstallActionClickListener and "X" just closes the dialog.
                    String s = (String) params.get("error");
                    new AlertDialog.Builder(me)
                            .setPositiveButton("ДАЛЬШЕ >>>", new InstallActionClickListener(me))
                            .setNeutralButton("X", null)
                            .setMessage(s + "\n\nПопробовать снова?\nНажмите ДАЛЬШЕ!")
                            .setCancelable(false)
                            .show();
                    break;
                }

                case 1400: {
                    // The saved state is cleared first; a running install only gets a stop flag,
                    // otherwise a CLEAR service start is sent unless one is already running, and
                    // clearRunning is set before starting so a second 1400 can't start another.
                    SampService.saveInstallState(me.preferences, 0);
                    if (SampService.installRunning) {
                        SampService.stopRequested = true;
                    } else if (!SampService.clearRunning) {
                        SampService.clearRunning = true;
                        final Intent intent = new Intent(me, SampService.class);
                        intent.setAction("com.renlelio.launcher.action.CLEAR");
                        me.startService(intent);
                    }
                    // The stage itself is left unchanged here; only its views are redrawn.
                    me.updateStageVisibility(me.viewModel.stage,me.viewModel.permitted);
                    break;
                }

                case 1500:{
                    // Finishing clears this instance's view model, so the new activity reseeds its
                    // stage from preferences in onCreate.
                    me.startActivity(new Intent(me,ActivityInstall.class));
                    me.finish();
                    break;
                }

            }
        }
    }

    public static void playIntroAnimation(ActivityInstall me, ImageView imageView,ConstraintLayout toShow){

        // The y offset is the topLogo top minus the image top in pixels: an image at 600 with the
        // top logo at 100 moves by -500, straight up onto the top logo.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.ABSOLUTE, me.topLogo.getTop() - imageView.getTop());
        // The move runs from 500 to 1000 ms, and the fade-in below starts at 1000 ms, so the group
        // appears after the logo arrives.
        animation.setStartOffset(500L);
        animation.setDuration(500L);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        // Without fill-after the image returns to its place when the move ends; ViewSwapListener
        // receives it at that point.
        animation.setFillAfter(false);
        animation.setAnimationListener(new ViewSwapListener(me, imageView));
        imageView.startAnimation(animation);

        Animation animation1 = AnimationUtils.loadAnimation(me, android.R.anim.fade_in);
        animation1.setStartOffset(1000L);
        animation1.setDuration(500L);
        animation1.setAnimationListener(new LayoutShowListener(me, toShow));
        toShow.startAnimation(animation1);
    }

    public static void startGameInstall(ActivityInstall me, int type) {
        // Without write permission, a dialog leads to StoragePermissionClickListener and nothing
        // is installed on this tap.
        if (ContextCompat.checkSelfPermission(me, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            new AlertDialog.Builder(me)
                    .setTitle("Разрешение на запись")
                    .setMessage("Включите разрешение на запись в хранилище устройства для установки кеша и файлов GTA SA:MP")
                    .setPositiveButton("ОК", new StoragePermissionClickListener(me))
                    .show();
            return;
        }

        if (type == 100) {
            // Both flags are reset before starting so a stop request or apk flag left from an
            // earlier run does not carry over.
            SampService.stopRequested = false;
            SampService.apkInstalled = false;
            SampService.startInstall(me, 100);
            me.viewModel.stage = 1;
            me.viewModel.emitAction(1100);
            // The state object is changed in place and this method posts nothing to stateUpdates,
            // so the progress texts show the new values only on a later delivery.
            LoadingViewModel.LoadingState state = me.viewModel.state;
            state.text = "Начало установки";
            state.label = "";

        } else {
            if (me.gpuType < 0) {
                me.showWarningDialog("Неизвестный тип GPU");
                // Storing the fallback means later taps install type 1 without the warning.
                me.gpuType = 1;
            }
            SampService.stopRequested = false;
            SampService.apkInstalled = false;
            SampService.startInstall(me, me.gpuType);
            me.viewModel.stage = 1;
            me.viewModel.emitAction(1100);
            LoadingViewModel.LoadingState state = me.viewModel.state;
            state.text = "Начало установки";
            state.label = "";
        }

    }

    /**
     * Theme values set in onCreate from setting_switch_3 and applied to every stage group there.
     */
    public int titleColor;
    public int loginTextColor;
    public int textColor;
    public int buttonBackground;
    public boolean darkTheme2;
}

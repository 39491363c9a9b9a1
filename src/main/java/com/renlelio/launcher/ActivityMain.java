/*
 * Main launcher screen: one activity swaps a server list, a donation shop, a help list and a
 * settings page inside a single frame, driven by the bottom-bar buttons through setScreenMode.
 * SampService sends data back as broadcasts. MainInfoReceiver dispatches them on an integer mode
 * extra and writes shared fields such as serverList, filteredServerList, announce and helpTitles.
 * Fragments report readiness and clicks through listener callbacks, which reread cached JSON from
 * preferences with Gson and start further service actions. Static running flags on SampService
 * stop a second shop, pay or help request while one is pending. Startup needs the write-storage
 * permission before the server list appears, and the optional splash returns from setScreenMode
 * before any server fragment exists.
 */
package com.renlelio.launcher;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.launcher.ui.DialogActivity;
import app.launcher.ui.GpuVendorRenderer;
import app.launcher.ui.HelpFragment;
import app.launcher.ui.LauncherChromeClient;
import app.launcher.ui.MainAnimationListener;
import app.launcher.ui.MainFragmentTransitionListener;
import app.launcher.ui.MainRevealListener;
import app.launcher.ui.ServersFragment;
import app.launcher.ui.SettingsFragment;
import app.launcher.ui.ShopFragment;
import app.launcher.ui.ShopWebViewClient;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.renlelio.launcher.json.Announce;
import com.renlelio.launcher.json.Server;
import com.renlelio.launcher.json.ServerList;
import com.renlelio.launcher.json.Shop;
import com.renlelio.launcher.json.ShopList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


/**
 * Implements the listener interfaces of all four fragments, so every fragment reports back to this
 * one activity. preferences, darkTheme, logTag, showToast, showDialog, showWarningDialog and
 * getAlertTheme are not declared here and come from DialogActivity.
 */
public class ActivityMain
        extends DialogActivity
        implements View.OnClickListener,
                    ShopFragment.ShopListener,
                    ServersFragment.OnServersListener,
                    HelpFragment.OnHelpClickListener,
                    SettingsFragment.SettingsListener
{

    // главное меню (4 кнопки, режимы экрана)
    private static final int MODE_SHOP = 1;
    /**
     * Mode numbers drive the switches in setScreenMode and updateBottomUnderline and the check in
     * showMultiplier. A value outside these four makes setScreenMode return without committing its
     * transaction.
     */
    private static final int MODE_SERVERS = 3;
    private static final int MODE_HELP = 4;
    private static final int MODE_SETTINGS = 5;

    /**
     * Created once and afterwards only hidden or shown, never removed, so its views and its
     * servers field survive switches to other modes. It stays null until MODE_SERVERS runs with
     * showSplash false.
     */
    public ServersFragment serversFragment;        // список серверов

    /**
     * Assigned as a side effect of getInstallType. onLoginSaved writes the client name into it
     * only after that assignment and only when the file exists.
     */
    public File settingsFile;                      // settings.ini клиента
    /**
     * Parsed from the servers_list preference. onPayClick and getServerName look servers up here,
     * so indexes sent with a payment follow this unfiltered order.
     */
    public List<Server> serverList;                // список всех серверов
    /**
     * Always built from serverList by filterServers. The shop server dialog lists and indexes this
     * list, and the chosen server is stored as ip:port so it maps back to serverList even when
     * offline servers are hidden.
     */
    public List<Server> filteredServerList;        // список серверов для отображения (фильтрация)
    /**
     * Null until first read. A load error replaces it with an empty Announce, which showAnnounce
     * hides because its status is false.
     */
    public Announce announce;                      // анонс сервера

    /**
     * Hidden on every setScreenMode call and made visible only by showMultiplier while the shop
     * mode is active.
     */
    public ConstraintLayout shopDoubleLayout;      // контейнер множителя доната (x2)
    public TextView serversTitle;
    public TextView serversError;
    public ImageButton reloadButton;

    public ImageButton shopButton;
    public ImageButton vkButton;
    public ImageButton joystickButton;
    public ImageButton joystickInactiveButton;
    public ImageButton helpButton;
    public ImageButton settingsButton;

    public ProgressBar progressBar;

    /**
     * Set once in onCreate. While true, onBackPressed takes the default path and onServersLoaded
     * skips its refresh request.
     */
    public boolean showSplash;                  // показать анимацию логотипа
    /**
     * Cleared when a new server fragment is created and set true by the mode 0 broadcast.
     * updateServersList passes its negation to the fragment's loading flag.
     */
    public boolean serversReady = false;        // данные серверов загружены

    /**
     * Compared in onClick so that pressing the button of the current mode does not rebuild its
     * fragment.
     */
    public int screenMode = MODE_SERVERS;       // последний выбранный пункт меню
    /**
     * Non-null exactly while the receiver is registered; registerInfoReceiver relies on this to
     * avoid registering or unregistering twice.
     */
    public MainInfoReceiver infoReceiver;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // создание активити
        super.onCreate(savedInstanceState);
        // Must run before every findViewById below, and before applyTheme, which dereferences the
        // views found here.
        setContentView(R.layout.activity_servers);

        // тип сборки еще не определен - определяем по видеокарте
        int install = preferences.getInt("install_type", -1);
        // A negative stored install type means it was never determined. A GLSurfaceView only
        // creates its GL context and calls its renderer once attached to a window, so the surface
        // is added to the gpu container rather than just constructed.
        if (install < 0)
        {
            GLSurfaceView gl = new GLSurfaceView(this);
            gl.setRenderer(new GpuVendorRenderer(this));

            ViewGroup container = findViewById(R.id.gpu);
            container.addView(gl);
        }

        SampService.saveShopData(preferences, "");

        serversTitle = findViewById(R.id.servers_tv_title);
        serversError = findViewById(R.id.servers_tv_error);
        reloadButton = findViewById(R.id.servers_btn_reload);
        // The reload button also shows an info icon in help and settings mode, but its click is
        // acted on only while the server fragment is current.
        reloadButton.setOnClickListener(this);

        shopDoubleLayout = findViewById(R.id.shop_cl_double);

        shopButton = findViewById(R.id.bottom_btn_shop);
        vkButton = findViewById(R.id.bottom_btn_vk);
        joystickButton = findViewById(R.id.bottom_btn_joystick);
        joystickInactiveButton = findViewById(R.id.bottom_btn_joystick_inactive);
        helpButton = findViewById(R.id.bottom_btn_help);
        settingsButton = findViewById(R.id.bottom_btn_settings);

        shopButton.setOnClickListener(this);
        vkButton.setOnClickListener(this);
        joystickButton.setOnClickListener(this);
        joystickInactiveButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);

        progressBar = findViewById(R.id.servers_progress);

        // подготавливаемся к сплешу
        Intent intent = getIntent();
        // A missing install extra counts as false, so a normal launch allows the splash. Only a
        // launch that passes install=true suppresses it.
        boolean splash = !intent.getBooleanExtra("install", false);

        // проверяем настройки
        showSplash = splash
                && preferences.getBoolean("setting_switch_1", true);

        // тема оформления
        darkTheme = preferences.getBoolean("setting_switch_3", false);
        // serversFragment and settingsFragment are still null here, so only the activity's own
        // views are recolored at this point.
        applyTheme(darkTheme);

        // очищаем статические переменные
        SampService.serversLoaded = false;
        // Static fields outlive the activity instance, so each new instance resets them before
        // requesting data.
        SampService.announceLoaded = false;

        // с разрешением на запись - открываем список серверов, иначе - запрашиваем разрешение
        boolean haveWritePermission =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        // Without the permission the content stays empty until the dialog is answered.
        // onRequestPermissionsResult then either shows the server list or restarts the activity.
        if (haveWritePermission)
            setScreenMode(MODE_SERVERS);
        else
        {
            // запрос разрешений на запись (Android M 6.0)
            requestWritePermission();
        }

        // регистрируем приемник широковещательных сообщений от сервиса
        registerInfoReceiver(true);

        // подпись на новости для уведомлений
        Task<Void> subscribeTask = FirebaseMessaging.getInstance().subscribeToTopic("news");
        // The outcome is only logged; a failed subscription is not retried.
        subscribeTask.addOnCompleteListener(new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(Task<Void> task)
            {
                if (task.isSuccessful())
                    Log.i(logTag, "subscribed OK");
                else
                    Log.e(logTag, "subscribed ERROR");
            }
        });
    }


    @Override
    public void onDestroy()
    {
        // Unregistered before super.onDestroy so no broadcast reaches an activity that is being
        // torn down.
        registerInfoReceiver(false);
        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int grantResults[])
    {
        // The request code is not checked, so any permission result, including the one issued from
        // the settings button, takes the same path.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // пустой результат - запрос был прерван
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
        {
            // On refusal the server list is shown only if it was never created, so a refusal from
            // the settings button leaves the current screen in place.
            showToast("Нет разрешния на запись!");

            // без разрешения - список серверов, без перезапуска и нового запроса
            if (serversFragment == null)
                setScreenMode(MODE_SERVERS);
            return;
        }

        // On grant the activity restarts itself, so onCreate runs again with the permission in
        // place and goes straight to the server list; the new intent has no install extra, so the
        // splash may play again.
        startActivity(new Intent(this, ActivityMain.class));
        finish();
    }


    // регистрация/снятие обработчика сообщений (данные от сервиса)
    public final void registerInfoReceiver(boolean register)
    {
        if (register)
        {
            // A repeated register call returns here, so the receiver is never registered twice.
            if (infoReceiver != null)
                return;

            infoReceiver = new MainInfoReceiver();
            IntentFilter filter = new IntentFilter("com.renlelio.launcher.MAIN_INFO");
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app, and the
            // sender must use exactly this action string.
            ContextCompat.registerReceiver(this, infoReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        else 
        {
            if (infoReceiver == null)
                return;

            // The field is cleared after unregistering so a later register call creates a fresh
            // receiver.
            unregisterReceiver(infoReceiver);
            infoReceiver = null;
        }
    }

    // --------------------------------------------------------------------------------------------


    @Override
    public void onClick(View view)
    {
        // Menu buttons call setScreenMode only when the mode changes. setScreenMode always builds
        // a new shop, help or settings fragment, so a repeated press would otherwise discard the
        // one on screen. The active joystick button has no case and falls to default.
        switch (view.getId())
        {
            case R.id.servers_btn_reload:
            {
                // In help and settings mode this button shows an info icon, but clicks there do
                // nothing because the current fragment is not the server list.
                if (currentFragment == serversFragment)
                {
                    // показываем прогрессбар
                    SampService.startServersLoad(this, false);
                    // The spinner is shown right after the load request is issued; the broadcast
                    // handlers hide it again.
                    progressBar.setVisibility(View.VISIBLE);
                }

                break;
            }

            case R.id.bottom_btn_shop:
            {
                if (screenMode != MODE_SHOP)
                    setScreenMode(MODE_SHOP);

                break;
            }

            // A device with nothing able to handle ACTION_VIEW throws from startActivity, and the
            // catch turns that into a toast. The screen falls back to the server list whether or
            // not the page opened.
            case R.id.bottom_btn_vk:
            {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://social.example/launcher"));

                try {
                    startActivity(intent);
                }
                catch (Exception e) {
                    showToast("ОШИБКА!\nНевозможно открыть\nsocial.example/launcher");
                }

                if (screenMode != MODE_SERVERS)
                    setScreenMode(MODE_SERVERS);

                break;
            }

            // The inactive joystick button is visible in every mode except the server list and
            // acts as a way back to it.
            case R.id.bottom_btn_joystick_inactive:
            {
                if (screenMode != MODE_SERVERS)
                    setScreenMode(MODE_SERVERS);

                break;
            }

            case R.id.bottom_btn_help:
            {
                if (screenMode != MODE_HELP)
                    setScreenMode(MODE_HELP);

                break;
            }

            case R.id.bottom_btn_settings:
            {
                // Settings need write access because saving a login writes settings.ini. Without
                // it the dialog is shown and the mode stays unchanged until a retry after the
                // grant.
                if (screenMode != MODE_SETTINGS)
                {
                    // для сохранения необходимо разрешение (Android M 6.0)
                    boolean haveWritePermission =
                                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED;

                    if (haveWritePermission)
                        setScreenMode(MODE_SETTINGS);

                    else
                        requestWritePermission();
                }

                break;
            }

            default:
                break;
        }
    }


    /**
     * The tests run in order. The server list and the splash go to the dispatcher. An open help
     * item returns to the help list. An open payment page walks back its web history and then
     * returns to the shop page. Everything else, including the shop with no page open, returns to
     * the server list.
     */
    @Override
    public void onBackPressed()
    {
        // на списке серверов и во время заставки - стандартное поведение
        if (currentFragment instanceof ServersFragment || showSplash)
            getOnBackPressedDispatcher().onBackPressed();

        else if (currentFragment instanceof HelpFragment && helpShown)
        {
            // показана подсказка - возвращаемся к списку
            HelpFragment help = (HelpFragment) currentFragment;
            // Swaps the fragment back to its scrollable list. The title is reset because
            // onHelpSelected replaced it with the item's title.
            help.showContent(R.id.help_scroll);

            helpShown = false;
            serversTitle.setText("Подсказки");
        }

        else if (currentFragment instanceof ShopFragment && webOpen)
        {
            ShopFragment shop = (ShopFragment) currentFragment;

            // возвращаемся назад по истории
            boolean didHistory = false;
            // Only a real step back in history keeps webOpen true. With no history the shop page
            // is shown and webOpen is cleared, so the next back press reaches the final branch and
            // goes to the server list. A null web view just clears the flag.
            if (shop.webView != null)
            {
                if (shop.webView.canGoBack())
                {
                    shop.webView.goBack();
                    didHistory = true;
                }
                else
                    shop.showShopPage();
            }

            if (didHistory)
                return;
            else
                webOpen = false;
        }

        // все остальные фрагменты возвращают к списку серверов
        else
            setScreenMode(MODE_SERVERS);
    }


    /**
     * 2001 is the request code clearGameFiles uses for the app-details screen. Any result code
     * counts, so returning from that screen by Back also resets the install state to 0 and moves
     * to ActivityInstall.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);

        // возврат из настроек приложения GTA (после удаления файлов игры)
        if (requestCode == 2001) 
        {
            SampService.saveInstallState(preferences, 0);
            Intent startIntent = new Intent(this, ActivityInstall.class);
            startActivity(startIntent);
            finish();
        }
    }

    // --------------------------------------------------------------------------------------------


    // индикация загрузки в заголовке списка серверов
    public boolean serversLoading = false;
    /**
     * setScreenMode reads this flag and serversLoading together, so returning to the server list
     * while either load runs keeps the progress bar visible.
     */
    public boolean shopsLoading = false;

    /**
     * Filled by the mode 2 broadcast. The row tags set in the same handler are indexes into this
     * list, which is how onHelpSelected finds a title.
     */
    public ArrayList<String> helpTitles;
    /**
     * True while a single help item is open. onBackPressed uses it to go back to the help list
     * instead of leaving the help screen.
     */
    public boolean helpShown = false;

    /**
     * Set by onShopLoaded and cleared by onShopReady and onBackPressed. It decides whether Back
     * walks the payment page's history.
     */
    public boolean webOpen = false;                // открыта веб-страница оплаты

    /**
     * Read only by getInstallType. gpuType is an int field, so it is 0 until assigned, and it is
     * saved as the install type only when this flag is set and gpuType is positive.
     */
    public boolean gpuTypeReady = false;
    public int gpuType;

    /**
     * Cleared at the start of every setScreenMode and left null on the splash path. During the
     * splash, onBackPressed therefore relies on showSplash rather than on this field.
     */
    public Fragment currentFragment;
    public ShopFragment donateFragment;
    public HelpFragment helpFragment;
    public SettingsFragment settingsFragment;


    /**
     * Applies a mode in three passes: header title, progress bar and reload icon; then bottom-bar
     * icons and joystick visibility; then one fragment transaction. The server fragment is hidden
     * when left, but shop, help and settings get a new fragment on every visit and the others are
     * removed, so their on-screen state never survives a mode change.
     */
    public final void setScreenMode(int mode)
    {
        screenMode = mode;
        // Reset before the switch, so an unknown mode ends with no current fragment.
        currentFragment = null;

        // донат (x2) скрыт
        shopDoubleLayout.setVisibility(View.INVISIBLE);

        switch (mode)
        {
            // список серверов
            case MODE_SERVERS: {
                serversTitle.setText("Список серверов");

                // прогрессбар виден, пока идет загрузка
                boolean animating = serversLoading || shopsLoading;
                // Example: returning from the shop while serversLoading is true keeps the spinner
                // visible; with both flags false it is hidden.
                progressBar.setVisibility(animating ? View.VISIBLE : View.INVISIBLE);

                // кнопка "Обновить" - серверов
                reloadButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_png_reload));
                reloadButton.setVisibility(View.VISIBLE);

                break;
            }

            case MODE_SHOP: {
                serversTitle.setText("Донат");
                progressBar.setVisibility(View.INVISIBLE);
                // The shop hides the reload button entirely, while help and settings keep it
                // visible with another icon.
                reloadButton.setVisibility(View.INVISIBLE);

                break;
            }

            case MODE_HELP: {
                serversTitle.setText("Подсказки");
                progressBar.setVisibility(View.INVISIBLE);

                // кнопка "Информация"
                reloadButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_png_info));
                reloadButton.setVisibility(View.VISIBLE);

                break;
            }

            case MODE_SETTINGS: {
                serversTitle.setText("Настройки");
                progressBar.setVisibility(View.INVISIBLE);

                // кнопка "Информация"
                reloadButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_png_info));
                reloadButton.setVisibility(View.VISIBLE);

                break;
            }
        }

        // видимость кнопок нижней панели
        joystickButton.setVisibility(mode == MODE_SERVERS ? View.VISIBLE : View.INVISIBLE);
        // Exactly one of the two joystick buttons is visible at a time; the inactive one stands in
        // outside the server list.
        joystickInactiveButton.setVisibility(mode == MODE_SERVERS ? View.INVISIBLE : View.VISIBLE);

        // цвета кнопок нижней панели, стандартные = gray
        switch (mode)
        {
            case MODE_SERVERS: {
                shopButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_shop_gray));
                helpButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_news_gray));
                settingsButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_setting_gray));

                break;
            }

            case MODE_SHOP: {
                shopButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_shop_accent));
                helpButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_news_gray));
                settingsButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_setting_gray));

                break;
            }

            case MODE_HELP: {
                shopButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_shop_gray));
                helpButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_news_accent));
                settingsButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_setting_gray));

                break;
            }

            case MODE_SETTINGS: {
                shopButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_shop_gray));
                helpButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_news_gray));
                settingsButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_setting_accent));

                break;
            }
        }

        // меняем экран
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The fade applies to every add, remove, show and hide recorded in this transaction.
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        switch (mode)
        {
            // список серверов / индикация загрузки приложения
            case MODE_SERVERS: {
                // подчеркивание кнопок скрыто
                updateBottomUnderline(-1);

                // если экран не был создан, создаем
                if (serversFragment == null)
                {
                    // при показе сплеша скрываем всё
                    if (showSplash)
                    {
                        // Views are made INVISIBLE, not GONE, so the layout keeps their positions;
                        // animateLogo later reads the logo's top from that layout and fades these
                        // views in.
                        setContentVisible(false);

                        ImageView serversLogo2 = findViewById(R.id.servers_logo2);
                        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate1);
                        animation.setAnimationListener(new MainAnimationListener(this));
                        // The splash logo is made visible before its animation starts, because an
                        // invisible view would run the animation without being drawn.
                        serversLogo2.setVisibility(View.VISIBLE);
                        serversLogo2.startAnimation(animation);

                        serversError.setVisibility(View.VISIBLE);
                        serversError.setText("");

                        // фрагмент создается после анимации
                        transaction.commit();
                        // The empty transaction is committed, and both serversFragment and
                        // currentFragment stay null. A later MODE_SERVERS call made with
                        // showSplash false therefore takes the creation branch below.
                        return;
                    }

                    else {
                        // создание фрагмента
                        serversFragment = new ServersFragment();

                        // The fragment gets only the starting theme in its arguments; later theme
                        // changes reach it through applyTheme.
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("param1", darkTheme);
                        serversFragment.setArguments(bundle);

                        // просто добавляем
                        transaction.add(R.id.main_frame, serversFragment);

                        // The new fragment starts in its loading state until the mode 0 broadcast
                        // marks the data ready.
                        serversReady = false;
                    }

                    currentFragment = serversFragment;
                }

                else {
                    // удаляем остальные фрагменты
                    if (donateFragment != null)
                        transaction.remove(donateFragment);

                    // The fields keep pointing at removed fragments. Code that still reaches them,
                    // such as the help branch of the receiver, checks getActivity() before using
                    // resources.
                    if (helpFragment != null)
                        transaction.remove(helpFragment);

                    if (settingsFragment != null)
                        transaction.remove(settingsFragment);

                    // показываем список серверов
                    transaction.show(serversFragment);

                    currentFragment = serversFragment;
                }

                break;
            }

            // донат-магазин
            case MODE_SHOP: {
                // подчеркивание активной кнопки
                updateBottomUnderline(MODE_SHOP);

                // создаем фрагмент донат-магазина
                donateFragment = new ShopFragment();
                // A fresh shop fragment is built on every visit, so the payment web view and the
                // filled form are not kept between visits.
                Bundle bundle = new Bundle();
                bundle.putBoolean("param1", darkTheme);         // установим цвета
                donateFragment.setArguments(bundle);

                // The server fragment is hidden, not removed, so its list and timer survive the
                // trip to the shop.
                if (serversFragment != null)
                    transaction.hide(serversFragment);

                if (helpFragment != null)
                    transaction.remove(helpFragment);

                if (settingsFragment != null)
                    transaction.remove(settingsFragment);

                // Added to the same frame as the hidden server fragment, which stays attached
                // underneath.
                transaction.add(R.id.main_frame, donateFragment);

                currentFragment = donateFragment;
                break;
            }

            // подсказки (helps)
            case MODE_HELP: {
                // подчеркивание активной кнопки
                updateBottomUnderline(MODE_HELP);

                // создаем фрагмент подсказок
                helpFragment = new HelpFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("param1", darkTheme);
                helpFragment.setArguments(bundle);

                if (serversFragment != null)
                    transaction.hide(serversFragment);

                if (settingsFragment != null)
                    transaction.remove(settingsFragment);

                if (donateFragment != null)
                    transaction.remove(donateFragment);

                transaction.add(R.id.main_frame, helpFragment);

                currentFragment = helpFragment;
                break;
            }

            // настройки
            case MODE_SETTINGS: {
                // подчеркивание активной кнопки
                updateBottomUnderline(MODE_SETTINGS);

                // логин из настроек
                String startLogin = SampService.getUserLogin(preferences);
                // When no login was saved in preferences, the name is read from the client files
                // in the game data directory.
                if (startLogin.isEmpty())
                {
                    // если не сохранен - берется из файла
                    String gameFilesPath = SampService.getGameDataDir(this, "/files/SAMP/");
                    startLogin = SampService.readClientName(gameFilesPath);
                }

                // Besides returning the type, getInstallType assigns settingsFile. Opening
                // settings is therefore what lets onLoginSaved write the login later.
                int startInstall = getInstallType();

                boolean paramDark = darkTheme;
                // These defaults match the ones used in onCreate for the splash and theme and in
                // filterServers, so the switches show the same state the app is using.
                boolean param1 = preferences.getBoolean("setting_switch_1", true);
                boolean param2 = preferences.getBoolean("setting_switch_2", false);
                boolean param3 = preferences.getBoolean("setting_switch_3", false);

                settingsFragment = new SettingsFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("paramDark", paramDark);
                bundle.putString("param1", startLogin);
                bundle.putInt("param2", startInstall);
                bundle.putBoolean("paramSw1", param1);
                bundle.putBoolean("paramSw2", param2);
                bundle.putBoolean("paramSw3", param3);
                settingsFragment.setArguments(bundle);

                if (serversFragment != null)
                    transaction.hide(serversFragment);

                if (helpFragment != null)
                    transaction.remove(helpFragment);

                if (donateFragment != null)
                    transaction.remove(donateFragment);

                transaction.add(R.id.main_frame, settingsFragment);

                currentFragment = settingsFragment;
                break;
            }

            // An unknown mode returns here and the transaction begun above is never committed.
            default:
                return;
        }

        // All hide, show, remove and add steps for the chosen mode take effect together in this
        // one commit.
        transaction.commit();
    }

    /**
     * All three underlines are hidden first and then only the one for the mode is shown.
     * MODE_SERVERS and -1 match no case, so they leave every underline hidden.
     */
    public void updateBottomUnderline(int mode)
    {
        findViewById(R.id.bottom_img_underline_shop).setVisibility(View.INVISIBLE);
        findViewById(R.id.bottom_img_underline_help).setVisibility(View.INVISIBLE);
        findViewById(R.id.bottom_img_underline_settings).setVisibility(View.INVISIBLE);

        switch (mode)
        {
            case MODE_SHOP:
                findViewById(R.id.bottom_img_underline_shop).setVisibility(View.VISIBLE);
                break;
            case MODE_HELP:
                findViewById(R.id.bottom_img_underline_help).setVisibility(View.VISIBLE);
                break;
            case MODE_SETTINGS:
                findViewById(R.id.bottom_img_underline_settings).setVisibility(View.VISIBLE);
                break;
        }
    }

    //---------------------------------------------------------------------------------------------

    // запрос разрешений на запись (Android M 6.0)
    public final void requestWritePermission()
    {
        // The dialog cannot be cancelled, so the only way on is OK, which issues the system
        // request with code 1. The answer arrives in onRequestPermissionsResult.
        AlertDialog.Builder adb = new AlertDialog.Builder(this);

        adb.setTitle("Разрешение на запись");
        adb.setMessage("Включите разрешение на запись для сохранения настроек в файлах GTA SA:MP");
        adb.setCancelable(false);

        adb.setPositiveButton("ОК", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(ActivityMain.this, permissions, 1);
            }
        });

        adb.show();
    }

    //---------------------------------------------------------------------------------------------


    public class MainInfoReceiver extends BroadcastReceiver
    {
        /**
         * Non-static inner class so it can reach the activity's fields and methods. A receiver
         * registered on a context runs on the main thread, so it updates views directly. Missing
         * param and error extras become empty strings, so every branch below tests isEmpty only.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String param = intent.getStringExtra("param");
            if (param == null)
                param = "";
            String error = intent.getStringExtra("error");
            if (error == null)
                error = "";

            // сообщения от сервиса
            int mode = intent.getIntExtra("mode", -1);
            // A missing mode extra gives -1, which matches no case, so the broadcast is ignored.
            switch (mode)
            {
                // обновление / окончание проверки
                case 0: {
                    // A non-empty param is the version of an available update and leaves this
                    // activity through startUpdate. An empty param ends the check: data is marked
                    // ready and the list is redrawn so the fragment drops its loading state.
                    if (!param.isEmpty())
                        startUpdate(ActivityMain.this, param);
                    else
                    {
                        ActivityMain.this.serversReady = true;
                        if (filteredServerList != null)
                            updateServersList(filteredServerList);

                        if (!error.isEmpty())
                        {
                            // The GPU error is reported only when the install type cannot be
                            // resolved. getInstallType returns 0 or less when nothing is stored,
                            // the getGameObbPath folder is absent and gpuType is not positive.
                            if (error.equals("GPU"))
                            {
                                int install = getInstallType();
                                if (install <= 0)
                                    showToast("Неизвестный тип GPU");
                            }

                            else
                                showToast(error);
                        }
                    }

                    break;
                }

                // данные с основного сервера (серверы+анонс)
                case 1: {
                    // On error the data is replaced with empty lists and an empty announce, so
                    // both the list and the announce card clear before the error text appears.
                    if (!error.isEmpty())
                        {
                        progressBar.setVisibility(View.INVISIBLE);
                        // пустые списки и анонс
                        serverList = new ArrayList<>();
                        filteredServerList = new ArrayList<>();
                        announce = new Announce();

                        updateServersList(filteredServerList);
                        showAnnounce(announce);

                        // показываем ошибку
                        serversError.setVisibility(View.VISIBLE);
                        serversError.setText(error);
                    }

                    else
                    {
                        // The intent carries no server data; param only signals success, and the
                        // lists are reread from the servers_list and announce preferences. An
                        // empty param with no error changes nothing and leaves the progress bar as
                        // it was.
                        if (!param.isEmpty()) {
                            // удаляем надпись
                            serversError.setText("");
                            serversError.setVisibility(View.INVISIBLE);

                            progressBar.setVisibility(View.INVISIBLE);
                            // сохраненный список серверов
                            serverList = readServers(preferences);
                            filteredServerList = filterServers(ActivityMain.this.serverList);
                            updateServersList(filteredServerList);
                            // анонс сервера
                            announce = readAnnounce(preferences);
                            showAnnounce(announce);
                        }
                    }

                    break;
                }

                // списки для помощи
                case 2: {
                    // Help titles arrive in the list extra; a missing extra is treated as an empty
                    // list, which removes every row.
                    if (!param.isEmpty())
                    {
                        // показываем helps
                        helpTitles = intent.getStringArrayListExtra("list");
                        if (helpTitles == null)
                            helpTitles = new ArrayList<>();
                        List<String> titles = helpTitles;

                        HelpFragment help = helpFragment;
                        if (help != null)
                        {
                            help.progressBar.setVisibility(View.INVISIBLE);
                            help.showContent(R.id.help_scroll);

                            // подгоняем число строк под число подсказок
                            LinearLayout layout = help.listContainer;
                            int size = titles.size();
                            // Existing rows are reused. With 5 titles and 3 rows, diff is 2 and
                            // two rows are inserted at index 0. With 2 titles and 3 rows, diff is
                            // -1 and one row is removed from the top. Either way the child count
                            // ends equal to the title count, so getChildAt(i) below stays in
                            // range.
                            int diff = size - layout.getChildCount();
                            if (diff > 0)
                            {
                                for (int i = 0; i < diff; i++)
                                    layout.addView(help.inflater.inflate(R.layout.item_helps, null), 0);
                            }
                            else if (diff < 0)
                            {
                                for (; diff < 0; diff++)
                                    layout.removeViewAt(0);
                            }

                            // Resources need an attached fragment. When it is detached, rows are
                            // resized but keep their old text, and newly inflated rows get no
                            // click listener.
                            if (help.getActivity() != null)
                            {
                                int textColor = help.getResources().getColor(help.darkTheme
                                        ? R.color.colorTextWhite
                                        : R.color.colorTextBlack);
                                int backColor = help.getResources().getColor(help.darkTheme
                                        ? R.color.colorButtonBackDark
                                        : R.color.colorButtonBack);

                                for (int i = 0; i < size; i++)
                                {
                                    ViewGroup item = (ConstraintLayout) layout.getChildAt(i);
                                    TextView name = item.findViewById(R.id.item_help_tv_name);
                                    name.setText(titles.get(i));
                                    name.setTextColor(textColor);
                                    item.findViewById(R.id.item_help_cl).setBackgroundColor(backColor);
                                    // The tag holds the row index, matching the title's position
                                    // in helpTitles. The fragment itself is the click listener for
                                    // every row.
                                    item.setTag(i);
                                    item.setOnClickListener(help);
                                }
                            }
                        }
                    }

                    else
                    {
                        if (!error.isEmpty()) {
                            showToast(error);
                        }
                    }

                    break;
                }

                // магазин и оплата
                case 3: {
                    // список товаров
                    if (param.equals("OK"))
                    {
                        // OK carries the full shop JSON in the list extra. A missing extra leaves
                        // the current shop untouched.
                        String list = intent.getStringExtra("list");
                        if (list != null)
                            refreshShopList(ActivityMain.this, list);
                    }

                    // загружена картинка товара
                    else if (param.equals("IMG"))
                    {
                        // адрес картинки (уникальный ключ)
                        String url = intent.getStringExtra("url");
                        // The url is the key of donateFragment.logoImages. A url with no matching
                        // view, for example one from a list already replaced by updateShopList, is
                        // ignored. A drawable that fails to load falls back to the bundled icon.
                        if (url != null)
                        {
                            if (donateFragment != null)
                            {
                                Map<String, ImageView> images = donateFragment.logoImages;
                                if (images != null)
                                {
                                    ImageView img = images.get(url);

                                    if (img != null)
                                    {
                                        // загружаем
                                        Drawable logo = donateFragment.loadImageDrawable(url);
                                        if (logo == null)
                                            img.setImageResource(R.drawable.splash_icon2);
                                        else
                                            img.setImageDrawable(logo);
                                    }
                                }
                            }
                        }
                    }

                    // множитель доната
                    else if (param.equals("X"))
                    {
                        // Only multipliers above 1 are shown. A missing extra (0) and a plain rate
                        // of 1 are ignored; 2 shows X2.
                        int x = intent.getIntExtra("x", 0);
                        if (x > 1)
                            showMultiplier(ActivityMain.this, x);
                    }

                    // страница оплаты
                    else if (param.equals("PAY"))
                    {
                        // A missing url does nothing. Otherwise the payment page opens in the
                        // shop's web view.
                        String url = intent.getStringExtra("url");
                        if (url != null)
                            openPayPage(ActivityMain.this, url);
                    }

                    // ошибка
                    else
                    {
                        if (!error.isEmpty())
                        {
                            // The #PAY# prefix marks a payment error: it is stripped for the
                            // toast, and openPayPage with an empty url only hides the spinner. Any
                            // other error rebuilds the shop from an empty string. Gson returns
                            // null for empty input, so the list ends empty and its title hidden.
                            if (error.startsWith("#PAY#"))
                            {
                                // ошибка оплаты
                                error = error.replace("#PAY#", "");
                                openPayPage(ActivityMain.this, "");
                            }

                            else
                                refreshShopList(ActivityMain.this, "");

                            showToast(error);
                        }
                    }

                    break;
                }

                // диалоговое окно с сообщением
                case 4: {
                    // A non-empty param shows a dialog built from the t and m extras; otherwise
                    // only an error toast is shown, if there is one.
                    if (!param.isEmpty())
                    {
                        String title = intent.getStringExtra("t");
                        String message = intent.getStringExtra("m");

                        showDialog(null, title, message, "", null, "");
                    }

                    else
                    {
                        if (!error.isEmpty())
                            showToast(error);
                    }

                    break;
                }
            }
        }
    }


    //---------------------------------------------------------------------------------------------


    public final void applyTheme(boolean dark)
    {
        // основные цвета темы
        int textColor = getResources().getColor(dark
                ? R.color.colorTextWhite
                : R.color.colorTextBlack);

        // Called from onCreate before any fragment exists and from onSwitchChanged when the theme
        // switch flips.
        serversTitle.setTextColor(textColor);
        serversError.setTextColor(textColor);

        // изменяем фон под названиями
        Drawable serversCl = getResources().getDrawable(dark
                ? R.drawable.back_small_night
                : R.drawable.back_gray);
        ConstraintLayout serverCl = findViewById(R.id.server_cl_back);
        serverCl.setBackground(serversCl);

        // изменяем фон нижней панели
        Drawable bottomCl = getResources().getDrawable(dark
                ? R.drawable.bottom_back_dark
                : R.drawable.bottom_back);
        findViewById(R.id.botton_cl).setBackground(bottomCl);

        // изменяем цвет кнопки джойстика
        Drawable joystickImage = getResources().getDrawable(dark
                ? R.drawable.btn_joystick_accent_dark
                : R.drawable.btn_joystick_accent);
        joystickButton.setImageDrawable(joystickImage);

        // изменяем цвет списка серверов
        if (serversFragment != null)
        {
            serversFragment.applyTheme(dark);

            // перерисовываем список и анонс
            updateServersList(filteredServerList);
            showAnnounce(announce);
        }

        // изменяем цвет настроек
        if (settingsFragment != null)
            settingsFragment.applyTheme(dark);

        // картинка x2 видна только в светлой теме
        ImageView shopImg = shopDoubleLayout.findViewById(R.id.servers_img_double);
        // The x2 picture is visible only in the light theme; the multiplier text next to it is
        // unaffected.
        shopImg.setVisibility(dark ? View.INVISIBLE : View.VISIBLE);
    }


    // показать анонс сервера
    public final void showAnnounce(Announce announce)
    {
        // Does nothing until the server fragment and its announce card exist. onServersLoaded
        // calls this again once they do.
        ServersFragment fragment = serversFragment;
        if (fragment == null || fragment.announceCard == null)
            return;

        // A null announce or a false status hides the card with GONE, so it takes no space in the
        // list.
        if (announce != null && announce.isStatus())
        {
            ImageView image = fragment.announceCard.findViewById(R.id.servers_img_announce);

            // фон анонса: загруженная картинка из кэша или стандартный
            String background = announce.getBackground();
            Drawable drawable = fragment.getResources().getDrawable(R.drawable.announcement_back);
            // Only the exact name announce_back.png selects the file in the fragment's cache
            // directory. Any other value, or a missing file, keeps the bundled background.
            if (!background.isEmpty() && background.equals("announce_back.png"))
            {
                Context context = fragment.getContext();
                if (context != null)
                {
                    File file = new File(context.getCacheDir(), "announce_back.png");
                    if (file.exists())
                        drawable = Drawable.createFromPath(file.getPath());
                }
            }
            image.setImageDrawable(drawable);

            TextView title = fragment.announceCard.findViewById(R.id.servers_tv_announce_title);
            title.setText(announce.getName());
            title.setTextColor(fragment.titleColor);

            TextView text = fragment.announceCard.findViewById(R.id.servers_tv_announcement_text);
            text.setText(announce.getDescription());
            text.setTextColor(fragment.textColor);

            Button button = fragment.announceCard.findViewById(R.id.server_btn_announce);
            // The fragment, not the activity, receives the button's click.
            button.setOnClickListener(fragment);
            button.setBackgroundResource(fragment.darkTheme
                    ? R.drawable.btn_back_r14_dark
                    : R.drawable.btn_back_r14);

            fragment.announceCard.setVisibility(View.VISIBLE);
        }

        else
        {
            FrameLayout frame = fragment.announceCard;
            if (frame != null)
                frame.setVisibility(View.GONE);
        }
    }


    // прочитать анонс сервера из настроек
    public final Announce readAnnounce(SharedPreferences preferences)
    {
        // An empty preference and JSON that parses to null both give a blank Announce, so callers
        // never get null here. Malformed JSON makes Gson throw instead of returning.
        String json = preferences.getString("announce", "");
        if (json.isEmpty())
            return new Announce();

        Announce announce = new Gson().fromJson(json, Announce.class);
        if (announce == null)
            announce = new Announce();

        return announce;
    }


    //---------------------------------------------------------------------------------------------


    // прочитать серверы из настроек
    public final List<Server> readServers(SharedPreferences preferences) 
    {
        // Same pattern as readAnnounce: an empty key or a null parse gives an empty list, and
        // whatever getServers holds is returned as is.
        String serversJson = preferences.getString("servers_list", "");
        if (serversJson.isEmpty())
            return new ArrayList<>();

        ServerList serverList = new Gson().fromJson(serversJson, ServerList.class);
        if (serverList != null)
            return serverList.getServers();

        // ошибка парсинга - список серверов пуст
        return new ArrayList<>();
    }


    // фильтрация серверов
    public final List<Server> filterServers(List<Server> servers) 
    {
        // скрывать серверы, которые не в сети
        boolean hideOffline = preferences.getBoolean("setting_switch_2", false);

        // A new list is built, so serverList itself is never changed. Example: three servers with
        // one offline give two entries when setting_switch_2 is on and all three when it is off,
        // in the original order.
        ArrayList<Server> statusList = new ArrayList<>();
        for (int i = 0; i < servers.size(); i++) 
        {
            Server server = servers.get(i);
            if (server.isStatus() || !hideOffline)
                statusList.add(server);
        }

        return statusList;
    }


    // показать серверы во фрагменте списка
    public final void updateServersList(List<Server> servers) 
    {
        // On the first call (fragment.servers null) up to two fixed cards are bound; with more
        // than two servers retryTimer is started instead of building the scroll list. Later calls
        // with more than two servers fill the scroll list, sizing rows from the first card's
        // measured height, and hide the two cards. Two or fewer servers always use the cards
        // alone.
        ServersFragment fragment = serversFragment;
        if (fragment == null)            // иначе - он вообще не создан
            return;

        boolean ready = serversReady;
        // A null list returns before touching the timer. fragment.servers is assigned only at the
        // end, so the first-call path runs until a list has actually been shown.
        if (servers == null)
            return;

        // Cancelled on every call, so at most one timer is pending, and only the first-call path
        // restarts it.
        fragment.retryTimer.cancel();
        fragment.loading = !ready;

        if (fragment.servers == null)
        {
            // первый показ: две карточки, при большем числе запускаем таймер
            fragment.bindServer(servers, 0, fragment.listOne);
            fragment.bindServer(servers, 1, fragment.listTwo);

            if (servers.size() > 2)
                fragment.retryTimer.start();
            else
            {
                ScrollView scroll = fragment.scrollView;
                if (scroll != null)
                    scroll.setVisibility(View.INVISIBLE);
            }
        }

        else if (servers.size() > 2)
        {
            // полный список в прокрутке
            ViewGroup first = (ConstraintLayout) fragment.listOne.getChildAt(0);
            fragment.fillServersList(servers, fragment.serversScrollList, first.getHeight());

            ScrollView scroll = fragment.scrollView;
            if (scroll != null)
                scroll.setVisibility(View.VISIBLE);

            fragment.listOne.setVisibility(View.INVISIBLE);
            fragment.listTwo.setVisibility(View.INVISIBLE);
        }

        else
        {
            fragment.bindServer(servers, 0, fragment.listOne);
            fragment.bindServer(servers, 1, fragment.listTwo);

            ScrollView scroll = fragment.scrollView;
            if (scroll != null)
                scroll.setVisibility(View.INVISIBLE);
        }

        fragment.servers = servers;
    }


    //---------------------------------------------------------------------------------------------


    @Override
    public void onServerPlay(int id)
    {
        // Receives the id of the tapped button from the server fragment.
        switch (id)
        {
            case R.id.item_server_btn_play:
            {
                // старт GTA via Intent
                Intent intent = getPackageManager().getLaunchIntentForPackage("com.rockstargames.gtasa");

                try {
                    // getLaunchIntentForPackage returns null when the package is not installed.
                    // Starting with a null intent throws, and the catch turns that into the
                    // reinstall warning.
                    startActivityForResult(intent, 100);
                }
                catch (Exception e) {
                    showWarningDialog("Игра не установлена!\nЗайдите в Настройки и нажмите \"Переустановить\"");
                }

                break;
            }

            case R.id.server_btn_announce:
            {
                // ссылка из анонса
                if (announce == null)
                    break;

                String url = announce.getUrl_link();
                if (url == null || url.isEmpty())
                    break;

                // Only http and https links open in a viewer. Any other non-empty value is shown
                // as toast text.
                if (url.startsWith("http://") || url.startsWith("https://"))
                {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));

                    try {
                        startActivity(intent);
                    }
                    catch (Exception e) {
                        showToast("Невозможно открыть ссылку " + url);
                    }
                }

                else
                    showToast(url);

                break;
            }
        }
    }


    //---------------------------------------------------------------------------------------------


    @Override
    public void onServersLoaded()
    {
        // анонс
        if (announce == null)
            announce = readAnnounce(preferences);

        // Cached values are kept when already present, so returning to the list does not reread
        // preferences. When the splash is off, a fresh load is also requested and the spinner is
        // shown.
        showAnnounce(announce);

        // списки серверов берем там, где хранятся
        if (filteredServerList == null)
        {
            serverList = readServers(preferences);
            filteredServerList = filterServers(serverList);
        }

        updateServersList(filteredServerList);

        // запросим обновление серверов
        if (!showSplash)
        {
            SampService.startServersLoad(this, true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }


    //---------------------------------------------------------------------------------------------


    @Override
    public void onShopReady()
    {
        // закэшированный магазин
        String shopTitle = preferences.getString("shop", "");
        // Draws the cached shop JSON at once, before the service returns a fresh list.
        if (!shopTitle.isEmpty())
            updateShopList(shopTitle);

        if (donateFragment != null)
        {
            // логин пользователя
            String login = preferences.getString("user_login", "");
            // The last paid sum defaults to 50 and is shown with the currency sign. An unknown
            // saved server gives an empty name, because getServerName returns an empty string when
            // indexOfServer gives -1.
            int donate = preferences.getInt("shop_donate", 50);
            donateFragment.loginInput.setText(login);
            donateFragment.donateInput.setText(donate + " ₽");

            String shopServer = preferences.getString("shop_server", "");
            String serverName = getServerName(shopServer);

            if (serverName == null)
                donateFragment.serverButton.setText("");
            else
                donateFragment.serverButton.setText(serverName);
        }

        // A newly built shop fragment never starts with the payment page open.
        webOpen = false;

        // скачиваем список товаров
        if (!SampService.shopRunning)
        {
            // Set before startService, so another onShopReady while it is true starts nothing.
            SampService.shopRunning = true;

            Intent shopIntent = new Intent(this, SampService.class);
            shopIntent.setAction("com.renlelio.launcher.action.SHOPS");
            startService(shopIntent);
        }
    }


    @Override
    public void onShopLoaded(boolean b)
    {
        // The fragment reports whether its payment page is showing; onBackPressed uses this to
        // decide whether Back walks the web history.
        webOpen = b;
    }


    /**
     * Static wrapper so the inner receiver can call updateShopList through an explicit activity
     * reference.
     */
    public static void refreshShopList(ActivityMain main, String list)
    {
        main.updateShopList(list);
    }


    // отображение товаров в фрагменте
    public final void updateShopList(String list) 
    {
        // Rows are rebuilt from scratch and logoImages is replaced, so image broadcasts for an
        // earlier list no longer find a view.
        if (donateFragment == null)
            return;

        // вью-контейнер для рядов данных
        LinearLayout container = donateFragment.container;

        // создаем структуру для отображения
        ShopList shopList = new Gson().fromJson(list, ShopList.class);
        if (shopList == null)
        {
            // список битый - используем пустой
            shopList = new ShopList();
            shopList.setBuy(new ArrayList<Shop>());
        }

        List<Shop> buyList = shopList.getBuy();
        int count = buyList.size();

        // показывает только если товар(ы) есть
        donateFragment.shopTitle.setVisibility(count == 0 ? View.INVISIBLE : View.VISIBLE);

        container.removeAllViews();
        donateFragment.logoImages = new HashMap<>();

        // 2 товара на строку, вид строки задает тип первого товара
        int items = (count + 1) / 2;
        // Two items per row. Example: 5 items give (5+1)/2 = 3 rows covering items 0-1, 2-3 and 4,
        // with only the first slot of the last row bound. The first item's type picks the layout
        // and the binder for both slots; any type other than 1 or 2 skips the whole row, its
        // partner included.
        for (int i = 0; i < items; i++)
        {
            int iItem = 2 * i;
            Shop shop = buyList.get(iItem);

            // создаем вью
            ConstraintLayout item = null;

            int type = shop.getType();
            switch (type)
            {
                case 1: {
                    item = (ConstraintLayout) donateFragment.inflater.inflate(R.layout.item_shop1, null);
                    break;
                }

                case 2: {
                    item = (ConstraintLayout) donateFragment.inflater.inflate(R.layout.item_shop2, null);
                    break;
                }

                default:
                    continue;
            }

            container.addView(item);

            // задаем цвета фона
            item.findViewById(R.id.item_shop_cl1).setBackgroundColor(donateFragment.buttonBackColor);
            item.findViewById(R.id.item_shop_cl2).setBackgroundColor(donateFragment.buttonBackColor);

            // инициализируем первый элемент
            if (type == 1)
                donateFragment.bindShopCard(item, 0, shop);
            else
                donateFragment.bindPriceItem(item, 0, shop);

            // заполняем данными второй элемент
            iItem += 1;
            // The second slot stays empty when the count is odd; the binder chosen for the first
            // item is also used for the second, whatever the second item's own type.
            if (iItem < count)
            {
                shop = buyList.get(iItem);
                if (type == 1)
                    donateFragment.bindShopCard(item, 1, shop);
                else
                    donateFragment.bindPriceItem(item, 1, shop);
            }
        }

        // невидимый блок в конце списка
        ConstraintLayout clear = (ConstraintLayout) donateFragment.inflater.inflate(R.layout.item_shop2, null);
        // An invisible spacer row is appended after the items, whatever their count.
        clear.setVisibility(View.INVISIBLE);
        container.addView(clear);
    }


    // открыть страницу оплаты (пустой адрес - скрыть загрузку)
    public static void openPayPage(ActivityMain main, String url)
    {
        // Nothing happens without a shop fragment. An empty url only hides the spinner; this is
        // how payment errors stop the loading indicator.
        ShopFragment shop = main.donateFragment;
        if (shop == null)
            return;

        if (url.isEmpty())
        {
            shop.progressBar.setVisibility(View.INVISIBLE);
        }

        else
        {
            // The web view is set up once per shop fragment and reused. JavaScript is enabled, and
            // both clients get the fragment so they can report back to it.
            if (shop.webView == null)
            {
                WebView view = shop.rootView.findViewById(R.id.web_unipay);
                view.setNetworkAvailable(true);
                view.setWebViewClient(new ShopWebViewClient(shop));
                view.setWebChromeClient(new LauncherChromeClient(shop));
                view.getSettings().setJavaScriptEnabled(true);
                shop.webView = view;
            }

            shop.webView.loadUrl(url);
        }
    }


    // отобразить множитель акции
    public static void showMultiplier(ActivityMain main, int multiplier)
    {
        // The text is always updated, but it is shown only in shop mode. setScreenMode hides the
        // layout on every mode change, including entry into the shop, so a multiplier received
        // before the shop opens is set but not visible.
        String x = "X" + multiplier;
        TextView tvDouble = main.shopDoubleLayout.findViewById(R.id.server_tv_x2);
        tvDouble.setText(x);

        // показываем только в магазине
        if (main.screenMode == MODE_SHOP)
            main.shopDoubleLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Every failed check adds its own line, so one warning lists them all. Example: an empty
     * login, an unsaved server and the sum "abc" give three lines. serverId is only checked for
     * emptiness; the index sent is the saved server's position in the unfiltered serverList.
     */
    @Override
    public void onPayClick(String login, String serverId, String sum)
    {
        // проверяем введенные данные
        String message = "";
        if (login.isEmpty())
            message += "Введите никнейм!\n";

        String shopServer = preferences.getString("shop_server", "");
        int serverIndex = indexOfServer(shopServer, serverList);

        if (serverId.isEmpty() || serverIndex < 0)
            message += "Выберите сервер!\n";

        int intSum = 0;
        try {
            // A sum that does not parse leaves intSum at 0, which fails the sum check below.
            intSum = Integer.parseInt(sum);
        }
        catch (Exception ignored) {}

        if (sum.isEmpty() || intSum == 0)
            message += "Введите сумму пополнения!\n";

        if (message.isEmpty())
        {
            // параметры верны - выполняем запрос
            if (donateFragment == null)
                return;

            donateFragment.progressBar.setVisibility(View.VISIBLE);
            // The login is URL-encoded with Uri.encode; sum and server index are plain integers.
            String url = "https://shop.launcher.example/donate_send.php" + "?name=" + Uri.encode(login) + "&sum=" + intSum + "&server=" + serverIndex;

            // When a payment request is still running, no new one starts, yet the spinner is shown
            // and the sum is saved anyway.
            if (!SampService.payRunning)
            {
                SampService.payRunning = true;

                Intent shopIntent = new Intent(this, SampService.class);
                shopIntent.setAction("com.renlelio.launcher.action.PAY");
                shopIntent.putExtra("url", url);
                startService(shopIntent);
            }

            // сохраняем сумму платежа
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("shop_donate", intSum);
            editor.apply();

            // прячем клавиатуру
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View currentFocus = getCurrentFocus();
            if (manager != null && currentFocus != null)
                manager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }

        else
            showWarningDialog(message);
    }


    // поиск индекса сервера
    public final int indexOfServer(String ipPort, List<Server> servers)
    {
        if (servers != null && !ipPort.isEmpty())
        {
            for (int i = 0; i < servers.size(); i++)
            {
                Server server = servers.get(i);
                if ((server.getIp() + ":" + server.getPort()).equals(ipPort))
                    return i;
            }
        }

        return -1;
    }


    /**
     * Looked up in the unfiltered serverList. The result is never null: an empty string is
     * returned when nothing matches.
     */
    public final String getServerName(String ipPort)
    {
        int index = indexOfServer(ipPort, serverList);
        if (serverList != null && index >= 0 && index < serverList.size())
        {
            Server server = serverList.get(index);
            return server.getName();
        }

        return "";
    }


    @Override
    public void onServerButtonClick()
    {
        // Each entry shows the name and the ip : port on two lines. The preselection is the saved
        // server's position in the filtered list, or 0 when it is absent and the list is not
        // empty. An empty list gives -1, so nothing is checked.
        int count = filteredServerList == null ? 0 : filteredServerList.size();
        int current;

        String[] items = new String[count];
        for (int i = 0; i < count; i++)
        {
            Server server = filteredServerList.get(i);
            items[i] = server.getName() + "\n"
                        + server.getIp() + " : " + server.getPort();
        }

        // выбранный ранее сервер
        String shopServer = preferences.getString("shop_server", "");
        int checkServer = indexOfServer(shopServer, filteredServerList);
        current = checkServer == -1 && count > 0 ? 0 : checkServer;

        // собираем диалог
        AlertDialog.Builder adb = new AlertDialog.Builder(this, getAlertTheme());
        adb.setTitle("Сервер");

        DialogInterface.OnClickListener selectListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // сохраняем IP:порт выбранного сервера

                Server server = filteredServerList.get(which);
                String ipPort = server.getIp() + ":" + server.getPort();

                // The choice is saved only while a shop fragment exists; the dialog closes either
                // way.
                if (donateFragment != null)
                {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("shop_server", ipPort);
                    editor.apply();

                    // отображаем название в магазине
                    String serverName = getServerName(ipPort);
                    if (serverName == null)
                        donateFragment.serverButton.setText("");
                    else
                        donateFragment.serverButton.setText(serverName);
                }

                dialog.dismiss();
            }
        };

        adb.setSingleChoiceItems(items, current, selectListener);
        // The positive button only closes the dialog, so leaving without picking keeps the saved
        // server.
        adb.setPositiveButton("ОТМЕНА", null);
        adb.create().show();
    }


    /**
     * Deletion runs only after the positive button; the negative button just closes the dialog.
     */
    @Override
    public void onReinstallClick()
    {
        // подтверждение удаления файлов игры
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Удаление");
        adb.setMessage("Внимание!\nСейчас будут удалены все файлы игры. Клиента GTA: SA вам надо удалить самостоятельно!");
        adb.setNegativeButton("ОТМЕНА", null);

        adb.setPositiveButton("УДАЛИТЬ", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                clearGameFiles(ActivityMain.this);
            }
        });

        adb.create().show();
    }

    // ---------------------------------------------------------------------------------------------


    @Override
    public void onLoginSaved(String login)
    {
        // An invalid nickname is neither saved nor written; the user gets the hint string instead.
        // A valid one is always saved to preferences, but written into settings.ini only when
        // getInstallType has set settingsFile and the file exists.
        if (SampService.isValidNickname(login))
        {
            // сохраняем логин
            SampService.saveUserLogin(preferences, login);

            if (settingsFile != null)
            {
                // если файл уже есть!
                if (settingsFile.exists())
                {
                    try {
                        SampService.setClientName(login, this);
                    }
                    catch (Exception e) {
                        // A failure while writing the client file is shown as a warning with the
                        // exception's message; the login already saved in preferences stays saved.
                        showWarningDialog(e.getMessage());
                    }
                }
            }
        }

        else
            showToast(getString(R.string.setting_login));
    }


    @Override
    public void onSwitchChanged(int switchId, boolean check)
    {
        // изменения настроек
        switch (switchId)
        {
            // Switch 1 is only stored; it takes effect on the next onCreate, where it decides
            // whether the splash plays.
            case R.id.setting_switch1:
                DialogActivity.saveBoolean(preferences, "setting_switch_1", check);
                break;

            case R.id.setting_switch2:
                DialogActivity.saveBoolean(preferences, "setting_switch_2", check);
                // The list is refiltered from serverList at once, so hiding offline servers takes
                // effect without a reload.
                filteredServerList = filterServers(serverList);
                updateServersList(filteredServerList);
                break;

            case R.id.setting_switch3:
                DialogActivity.saveBoolean(preferences, "setting_switch_3", check);
                // darkTheme is updated before applyTheme so fragments built later also get the new
                // theme in their arguments.
                darkTheme = check;
                applyTheme(darkTheme);
                break;

            default:
                break;
        }
    }


    @Override
    public void onHelpsReady()
    {
        // A newly shown help fragment starts on its list, so Back from it goes straight to the
        // server list.
        helpShown = false;

        // запускаем сервис для формирования списка
        if (!SampService.helpRunning)
        {
            // Same guard pattern as the shop: set before startService, and a request is skipped
            // while it is true. The theme is passed so the service can build the help content for
            // it.
            SampService.helpRunning = true;

            Intent shopIntent = new Intent(this, SampService.class);
            shopIntent.setAction("com.renlelio.launcher.action.HELPS");
            shopIntent.putExtra("isDark", darkTheme);
            startService(shopIntent);
        }
    }


    /**
     * position comes from the row tag set in the mode 2 handler, so it is a valid index into
     * helpTitles as long as the rows came from that list.
     */
    @Override
    public void onHelpSelected(int position)
    {
        // вывод данных подсказки
        helpShown = true;
        // устанавливаем содержимое
        serversTitle.setText(helpTitles.get(position));
    }

    // ---------------------------------------------------------------------------------------------


    // удаление файлов игры и переход в настройки приложения GTA
    public static void clearGameFiles(ActivityMain parent)
    {
        // загруженные файлы
        File mainDir = SampService.getTargetDir(parent.preferences, parent);
        if (mainDir != null)
        {
            boolean result = SampService.clearDownloadDir(mainDir, parent.preferences);
            if (result)
                Log.d(parent.logTag, "handleActionClearDirs: delete files OK");
            else
                Log.e(parent.logTag, "handleActionClearDirs: CANNOT delete files");
        }

        File install1Dir = SampService.getPrimaryFilesDir(parent);
        if (install1Dir != null)
        {
            SampService.deleteContents(install1Dir);
        }

        String obbDir = SampService.getGameObbPath(parent.getApplication(), "");
        boolean obbResult = parent.deleteRecursive(obbDir);
        if (obbResult)
            Log.d(parent.logTag, "handleActionClearDirs: OK " + obbDir);
        else
            Log.e(parent.logTag, "handleActionClearDirs: CANNOT del " + obbDir);

        String dataDir = SampService.getGameDataDir(parent.getApplication(), "");
        boolean dataResult = parent.deleteRecursive(dataDir);
        if (dataResult)
            Log.d(parent.logTag, "handleActionClearDirs: OK " + dataDir);
        else
            Log.e(parent.logTag, "handleActionClearDirs: CANNOT del " + dataDir);

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        // The same package name onServerPlay launches; its app-details page is opened so the user
        // can remove it.
        String PACKAGE_GAME = "com.rockstargames.gtasa";    // SA

        Uri uri = Uri.fromParts("package", PACKAGE_GAME, null);
        intent.setData(uri);

        // по возврату из настроек - переход к установке
        parent.startActivityForResult(intent, 2001);

        parent.showToast("УДАЛИТЕ GTA: SA !");
    }


    // удаление всех файлов в папке
    public boolean deleteRecursive(String path)
    {
        // A missing path counts as success. Otherwise rm -r runs as a child process and the call
        // blocks until it exits; a non-zero exit code, an IOException or an interruption returns
        // false.
        File files = new File(path);

        if (!files.exists())
            return true;

        String[] del = { "rm", "-r", path };
        Runtime rt = Runtime.getRuntime();
        try {
            if (rt.exec(del).waitFor() != 0)
                return false;
        }
        catch (IOException | InterruptedException e) {
            Log.e(logTag, "deleteFiles: " + e.getMessage());
            return false;
        }
        return true;
    }


    // получить текущий тип сборки
    public final int getInstallType()
    {
        // Also assigns settingsFile as a side effect. Resolution order: a positive stored value is
        // returned; otherwise 100 when the getGameObbPath folder exists, saved for next time;
        // otherwise gpuType, saved only when gpuTypeReady is set and the value is positive. Before
        // gpuType is assigned the result is 0.
        String gameFilesPath = SampService.getGameDataDir(this, "/files/SAMP");
        settingsFile = new File(gameFilesPath + "/settings.ini");

        // сохраненное значение
        int stored = SampService.getInstallType(preferences);
        if (stored > 0)
            return stored;

        String obbDir = SampService.getGameObbPath(this, "");
        File obb = new File(obbDir);

        if (obb.exists())
        {
            // стандартный тип сборки
            SampService.saveInstallType(preferences, 100);
            return 100;
        }

        if (gpuTypeReady && gpuType > 0)
        {
            SampService.saveInstallType(preferences, gpuType);
        }

        return gpuType;
    }


    // сообщение об обновлении и переход к нему
    public static void startUpdate(ActivityMain main, String version)
    {
        // Install state 1000 is saved before ActivityUpdate starts, and this activity finishes, so
        // Back does not return to it.
        main.showToast("Обновление " + version);
        SampService.saveInstallState(main.preferences, 1000);
        main.startActivity(new Intent(main, ActivityUpdate.class));
        main.finish();
    }

//---------------------------------------------------------------------------------------------
// --------------------- доработка для анимаций ------------------------------------------------
//---------------------------------------------------------------------------------------------

    public static void showContent(ActivityMain main, boolean visible)
    {
        // Static wrapper so listeners holding only an activity reference can toggle the content.
        main.setContentVisible(visible);
    }


    public final void setContentVisible(boolean visible)
    {
        // INVISIBLE rather than GONE keeps the layout in place, so getTop in animateLogo still
        // reports real positions while the content is hidden.
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;

        serversTitle.setVisibility(visibility);
        reloadButton.setVisibility(visibility);
        findViewById(R.id.main_frame).setVisibility(visibility);
        findViewById(R.id.servers_logo).setVisibility(visibility);

        findViewById(R.id.botton_cl).setVisibility(visibility);
    }

    //---------------------------------------------------------------------------------------------

    public static void animateLogo(ActivityMain parent)
    {
        // The vertical offset is the difference of the two logos' tops. Example: with serversLogo
        // at 300 px and serversLogo2 at 600 px the splash logo moves by -300 px, up onto the main
        // logo.
        ImageView serversLogo2 = parent.findViewById(R.id.servers_logo2);
        ImageView serversLogo = parent.findViewById(R.id.servers_logo);

        // смещение логотипа заставки на место основного логотипа
        TranslateAnimation anim = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE,
                            serversLogo.getTop() - serversLogo2.getTop());
        anim.setStartOffset(200);
        anim.setDuration(200);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        // With fill-after off, the splash logo snaps back when the move ends; the transition
        // listener receives both logos to handle the swap.
        anim.setFillAfter(false);
        anim.setAnimationListener(new MainFragmentTransitionListener(parent, serversLogo, serversLogo2));
        // запуск анимации
        serversLogo2.startAnimation(anim);

        // проявление UI
        Animation animationReveal = AnimationUtils.loadAnimation(parent, android.R.anim.fade_in);
        // The fade starts after the same 200 ms as the move but lasts 1000 ms, so the content
        // finishes fading in well after the logo has arrived. One Animation object is shared by
        // all four views.
        animationReveal.setStartOffset(200);
        animationReveal.setDuration(1000);
        animationReveal.setAnimationListener(new MainRevealListener(parent));
        parent.serversTitle.startAnimation(animationReveal);
        parent.reloadButton.startAnimation(animationReveal);
        parent.findViewById(R.id.botton_cl).startAnimation(animationReveal);
        parent.findViewById(R.id.main_frame).startAnimation(animationReveal);
    }

    //---------------------------------------------------------------------------------------------

}

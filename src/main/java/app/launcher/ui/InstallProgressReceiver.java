/*
 * Turns install progress broadcasts into view model updates for the install screen, handling only
 * intents whose mode extra is the install action. A restart marker in the error restarts the
 * loading timer. Otherwise the info, percent and param extras fill vm.state and an error becomes
 * an action event. The result is then published through stateUpdates or, for the two APK markers
 * in info1, replaced by action 1100 with a new install state and stage.
 */
package app.launcher.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.countdown.ActionMessages;
import app.countdown.LoadingTimer;
import app.countdown.LoadingViewModel;

import com.renlelio.launcher.ActivityInstall;
import com.renlelio.launcher.SampService;

import java.util.Map;

/**
 * Broadcast receiver for service progress used by install flow.
 */
public class InstallProgressReceiver extends BroadcastReceiver {
    public final ActivityInstall install;

    public InstallProgressReceiver(ActivityInstall install) {
        this.install = install;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String mode = intent.getStringExtra("mode");
        // Intents without a mode are dropped before any other extra is read.
        if (mode == null) return;

        if (mode.equals("com.renlelio.launcher.action.INSTALL")) {
            String error = intent.getStringExtra("error");
            // Any non-empty error first reloads installState from the stored install state.
            if (error != null && !error.isEmpty()) {
                install.viewModel.installState = SampService.getInstallState(install.preferences);
            }

            String info1 = intent.getStringExtra("info1");
            String info2 = intent.getStringExtra("info2");

            LoadingViewModel vm = install.viewModel;
            // percent defaults to -1. Only 0 to 100 gives a label such as "42%", but state.percent
            // always gets the raw value.
            int percent = intent.getIntExtra("percent", -1);
            String initMessage = intent.getStringExtra("param");
            String errorText = error != null ? error : "";

            // On a restart marker the state fields keep their old values and nothing is published
            // to stateUpdates.
            if (errorText.startsWith("#_STOP_BY_RESTART_#")) {
                if (vm.timer != null) vm.timer.start();
                else {
                    // A timer is created only the first time, and later restart markers start the
                    // existing one again.
                    vm.timer = new LoadingTimer(vm, 30000L, 3000L);
                    vm.timer.start();
                }
            } else {
                vm.state.text = info1;
                vm.state.label = (percent >= 0 && percent <= 100) ? percent + "%" : "";
                vm.state.caption = info2;
                vm.state.footer = initMessage;
                vm.state.percent = percent;

                if (!errorText.isEmpty()) {
                    // The caption keeps the raw error text, while the event below may carry the
                    // replaced network message.
                    vm.state.caption = errorText;
                    vm.state.footer = "";

                    if (errorText.startsWith("Failed to ") && errorText.contains("203.0.113.")) {
                        errorText = "Проблемы с доступом к сети";
                    }

                    if (errorText.startsWith("#_STOP_BY_USER_#")) {
                        // A user stop posts a message event in place of action 1200, so no error
                        // entry is sent.
                        vm.actionEvents.setValue(ActionMessages.messageParams("Установка отменена"));
                    } else {
                        Map<String, Object> p =
                                ActionMessages.actionParams(1200);
                        p.put("error", errorText);
                        vm.actionEvents.setValue(p);
                    }
                }

                // These checks also run after an error. A matching info1 emits 1100 in place of
                // publishing state, with install state 7 and stage 3, or 8 and 4.
                if (info1 != null && info1.startsWith("Установите apk...")) {
                    vm.state.footer = "";
                    vm.installState = 7;
                    vm.stage = 3;
                    vm.emitAction(1100);
                } else if (info1 != null && info1.startsWith("#_APK_INSTALLED_#")) {
                    vm.state.footer = "";
                    vm.installState = 8;
                    vm.stage = 4;
                    vm.emitAction(1100);
                } else {
                    vm.stateUpdates.setValue(vm.state);
                }
            }
        }
    }
}

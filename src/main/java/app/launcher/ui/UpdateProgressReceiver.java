/*
 * Turns install progress broadcasts into updates on ActivityUpdate's view model. The extras info1,
 * info2, percent and param fill the shared LoadingState. An error extra rewrites the caption and
 * posts an action or message map, and marker prefixes in error or info1 either start the wait
 * timer or end the flow with action 1100. Every write goes through the activity's single
 * UpdateLoadingViewModel, so its viewModel, and the view model's state, must exist before the
 * first broadcast arrives.
 */
package app.launcher.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.countdown.ActionMessages;
import app.countdown.UpdateLoadingTimer;
import app.countdown.UpdateLoadingViewModel;

import com.renlelio.launcher.ActivityUpdate;
import com.renlelio.launcher.SampService;

import java.util.Map;

/**
 * Handles only broadcasts whose "mode" extra is the install action. Intents without a mode are
 * ignored.
 */
public class UpdateProgressReceiver extends BroadcastReceiver {
    /**
     * Kept so that each broadcast can reach the activity's viewModel and preferences.
     */
    public final ActivityUpdate activity;

    public UpdateProgressReceiver(ActivityUpdate activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String mode = intent.getStringExtra("mode");
        if (null == mode) return;
        if (mode.equals("com.renlelio.launcher.action.INSTALL")) {
            String error = intent.getStringExtra("error");
            // A non-empty error first reloads installState from the saved install state, and
            // only then is the error handled below.
            if (null != error && !error.isEmpty()) {
                // installState is reloaded before the progress fields are written, so observers
                // see the saved value after an error, unless info1 then hits a terminal branch
                // that overwrites it.
                activity.viewModel.installState = 
                        SampService.getInstallState(activity.preferences);
            }
            String info1 = intent.getStringExtra("info1");
            String info2 = intent.getStringExtra("info2");
            UpdateLoadingViewModel vm = activity.viewModel;
            // This is -1 when the extra is absent. Values outside 0..100 still reach state.percent
            // but give an empty percent text, e.g. 42 gives "42%".
            int percent = intent.getIntExtra("percent", -1);
            String param = intent.getStringExtra("param");
            // A null error becomes "" so the prefix checks below need no null test.
            if (error == null) {
                error = "";
            }
            // A restart stop reuses the existing timer or creates one with 30 s and 3 s ticks. The
            // progress state is left untouched on this path.
            if (error.startsWith("#_STOP_BY_RESTART_#")) {
                if (vm.timer != null) {
                    // Calling start() again on a CountDownTimer restarts the whole 30 s count, so
                    // a repeated restart stop postpones action 1500 instead of adding a second
                    // timer.
                    vm.timer.start();
                } else {
                    vm.timer = new UpdateLoadingTimer(vm, 30000L, 3000L);
                    vm.timer.start();
                }
            } else {
                // This is the object the timer appends dots to, so the next progress broadcast's
                // info1 replaces any dots shown during a restart wait.
                UpdateLoadingViewModel.LoadingState state = vm.state;
                state.text = info1;
                state.label = percent >= 0 && percent <= 100 ? percent + "%" : "";
                state.caption = info2;
                state.footer = param;
                state.percent = percent;
                // An error replaces caption and clears footer. A user stop posts a text message,
                // and any other error posts action 1200 carrying the error text.
                if (!error.isEmpty()) {
                    // Show a generic network message when the update server cannot be reached
                    if (error.startsWith("Failed to ") && error.contains("203.0.113.")) {
                        error = "\u041f\u0440\u043e\u0431\u043b\u0435\u043c\u044b \u0441 \u0434\u043e\u0441\u0442\u0443\u043f\u043e\u043c \u043a \u0441\u0435\u0442\u0438";
                    }
                    state.caption = error;
                    state.footer = "";
                    if (error.startsWith("#_STOP_BY_USER_#")) {
                        vm.actionEvents.setValue(ActionMessages.messageParams("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u043e"));
                    } else {
                        // The error text is added to the returned map under the key error, so the
                        // map from actionParams must accept puts.
                        Map<String, Object> map = ActionMessages.actionParams(1200);
                        map.put("error", error);
                        vm.actionEvents.setValue(map);
                    }
                }
                // Checked even after an error. Both terminal branches clear footer and emit 1100
                // with different counters. Anything else just posts the progress state.
                if (info1 != null
                        && info1.startsWith("\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u0435 apk...")) {
                    vm.state.footer = "";
                    vm.installState = 1003;
                    vm.stage = 3;
                    vm.emitAction(1100);
                } else if (info1 != null && (info1.startsWith("#_APK_INSTALLED_#")
                        || info1.startsWith("#_UPDATE_FINISH_#"))) {
                    // For example, info1 "#_UPDATE_FINISH_#" with no error leaves installState 0
                    // and stage 5, posts 1100, and sends nothing on stateUpdates.
                    vm.state.footer = "";
                    vm.installState = 0;
                    vm.stage = 5;
                    vm.emitAction(1100);
                } else {
                    // setValue dispatches at once to active observers, so after an error the
                    // action map posted above reaches its observers before this state does.
                    vm.stateUpdates.setValue(vm.state);
                }
            }
        }
    }
}

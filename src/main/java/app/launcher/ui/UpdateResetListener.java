package app.launcher.ui;

import android.content.DialogInterface;

import app.countdown.LoadingViewModelAlt;

import com.renlelio.launcher.ActivityUpdate;

public class UpdateResetListener implements DialogInterface.OnClickListener {
    public final ActivityUpdate activity;

    public UpdateResetListener(ActivityUpdate activity) {
        this.activity = activity;
    }

    /**
     * Resets remainingSeconds to 1000 and attempts to 0 before action 1400 is emitted, so
     * observers see the reset values.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        LoadingViewModelAlt vm = activity.viewModel;
        vm.remainingSeconds = 1000;
        vm.attempts = 0;
        vm.emitAction(1400);
    }
}

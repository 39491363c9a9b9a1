package app.launcher.ui;

import android.content.DialogInterface;

import app.countdown.UpdateLoadingViewModel;

import com.renlelio.launcher.ActivityUpdate;

public class UpdateResetListener implements DialogInterface.OnClickListener {
    public final ActivityUpdate activity;

    public UpdateResetListener(ActivityUpdate activity) {
        this.activity = activity;
    }

    /**
     * Resets installState to 1000 and stage to 0 before action 1400 is emitted, so
     * observers see the reset values.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        UpdateLoadingViewModel vm = activity.viewModel;
        vm.installState = 1000;
        vm.stage = 0;
        vm.emitAction(1400);
    }
}

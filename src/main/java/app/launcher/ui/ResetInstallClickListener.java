/*
 * Dialog click listener that, for any button, sets installState and stage back to 0 and emits
 * action 1400.
 */
package app.launcher.ui;

import android.content.DialogInterface;

import app.countdown.LoadingViewModel;

import com.renlelio.launcher.ActivityInstall;

/**
 * Local dialog listener that resets installation status.
 */
public class ResetInstallClickListener implements DialogInterface.OnClickListener {
    public final ActivityInstall install;

    public ResetInstallClickListener(ActivityInstall install) {
        this.install = install;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LoadingViewModel vm = install.viewModel;
        // Both fields are reset before emitAction runs, so they already read 0 during that call.
        vm.installState = 0;
        vm.stage = 0;
        vm.emitAction(1400);
    }
}

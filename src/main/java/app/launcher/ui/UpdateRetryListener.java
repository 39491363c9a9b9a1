/*
 * A dialog button handler that prepares the update view model for another attempt, choosing the
 * stage from installState and then emitting action 1000.
 */
package app.launcher.ui;

import android.content.DialogInterface;

import app.countdown.UpdateLoadingViewModel;

import com.renlelio.launcher.ActivityUpdate;
import com.renlelio.launcher.SampService;

public class UpdateRetryListener implements DialogInterface.OnClickListener {
    public final ActivityUpdate activity;

    public UpdateRetryListener(ActivityUpdate activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UpdateLoadingViewModel vm = activity.viewModel;
        // States 1000 and 1001 clear the download directory and restart at stage 1. State 1002
        // keeps the files and also restarts at stage 1. Any other state clears the directory and
        // sets stage 5.
        switch (vm.installState) {
            default:
                SampService.clearDownloadDir(vm.gameDir, vm.preferences);
                vm.stage = 5;
                break;
            case 1000:
            case 1001:
                SampService.clearDownloadDir(vm.gameDir, vm.preferences);
                vm.stage = 1;
                break;
            case 1002:
                vm.stage = 1;
                break;
        }
        vm.emitAction(1000);
    }
}

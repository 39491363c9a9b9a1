package app.launcher.ui;

import android.content.DialogInterface;

import app.countdown.LoadingViewModel;

import com.renlelio.launcher.ActivityInstall;
import com.renlelio.launcher.SampService;

/**
 * Local dialog listener: continues/retries installation actions.
 */
public class InstallActionClickListener implements DialogInterface.OnClickListener {
    public final ActivityInstall install;

    public InstallActionClickListener(ActivityInstall install) {
        this.install = install;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LoadingViewModel vm = install.viewModel;
        // Branches on installState. 0–1 clears the download dir and sets stage 1. 2–6 keeps the
        // files with stage 1. Any other value, including 7, 8 or negatives, clears the dir and
        // sets stage 0.
        switch (vm.installState) {
            case 0:
            case 1:
                SampService.clearDownloadDir(vm.installDir, vm.preferences);
                vm.stage = 1;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                vm.stage = 1;
                break;
            default:
                SampService.clearDownloadDir(vm.installDir, vm.preferences);
                vm.stage = 0;
                break;
        }
        vm.emitAction(1000);
    }
}

package app.launcher.ui;

import android.content.DialogInterface;

import com.renlelio.launcher.ActivityInstall;

/**
 * Dialog listener that hands the click back to ActivityInstall.
 */
public class BackClickListener implements DialogInterface.OnClickListener {
    public final ActivityInstall install;

    public BackClickListener(ActivityInstall install) {
        this.install = install;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Ignores which button was pressed. Every click calls runInstallCheck.
        ActivityInstall.runInstallCheck(install);
    }
}

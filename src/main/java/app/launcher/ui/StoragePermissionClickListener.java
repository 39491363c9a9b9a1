/*
 * Dialog click listener that asks the install activity for external storage write permission,
 * whichever button is pressed.
 */
package app.launcher.ui;

import android.Manifest;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import com.renlelio.launcher.ActivityInstall;

/**
 * Requests storage write permission when the dialog button is clicked.
 */
public class StoragePermissionClickListener implements DialogInterface.OnClickListener {
    public final ActivityInstall install;

    public StoragePermissionClickListener(ActivityInstall install) {
        this.install = install;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Request code 1 is what the activity's permission result callback receives for this
        // request.
        ActivityCompat.requestPermissions(install,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1);
    }
}

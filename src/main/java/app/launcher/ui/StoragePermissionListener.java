/*
 * A dialog button handler that asks for WRITE_EXTERNAL_STORAGE for the update activity with
 * request code 1. The result comes back to that activity's onRequestPermissionsResult with the
 * same code, whichever button was pressed.
 */
package app.launcher.ui;

import android.Manifest;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import com.renlelio.launcher.ActivityUpdate;

public class StoragePermissionListener implements DialogInterface.OnClickListener {
    public final ActivityUpdate activity;

    public StoragePermissionListener(ActivityUpdate activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }
}

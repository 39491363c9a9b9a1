/*
 * A dialog button handler that calls ActivityUpdate.requestUpdate for its activity and ignores
 * which button was pressed.
 */
package app.launcher.ui;

import android.content.DialogInterface;

import com.renlelio.launcher.ActivityUpdate;

public class UpdateBackListener implements DialogInterface.OnClickListener {
    public final ActivityUpdate activity;

    public UpdateBackListener(ActivityUpdate activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActivityUpdate.requestUpdate(activity);
    }
}

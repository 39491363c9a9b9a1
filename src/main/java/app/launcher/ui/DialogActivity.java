/*
 * Base activity that loads the default shared preferences on creation and offers shared UI
 * helpers: a reusable custom toast, themed alert dialogs, a network check and a boolean preference
 * writer. handleAction reads an integer action code from a map and dispatches to these helpers.
 * Code 1 shows the msg entry as a toast, 2 shows it in a warning dialog, and 3 builds a full
 * dialog from the icon, title, msg, button and call entries. Dialog themes follow the darkTheme
 * flag, which this class only reads.
 */
package app.launcher.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.countdown.ActionMessages;

import com.renlelio.launcher.R;

import java.util.Map;

public class DialogActivity extends AppCompatActivity {

    public void showToast(String text) {
        // The toast and its text view are created once from the custom layout and reused, so later
        // calls only replace the text and show it again.
        if (toast == null) {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.custom_toast, findViewById(R.id.custom_toast_container));

            toastText = layout.findViewById(R.id.text);

            Toast toast = new Toast(getApplicationContext());
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            this.toast = toast;
        }
        toastText.setText(text);
        toast.show();
    }

    public void showWarningDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, getAlertTheme());
        builder.setTitle("Внимание!");
        builder.setMessage(msg);
        builder.setPositiveButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Filled in onCreate, so it is null until the activity has been created.
     */
    public SharedPreferences preferences;
    public Toast toast;

    public String logTag = "SAMP-Launcher";
    public boolean darkTheme;

    public TextView toastText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public int getAlertTheme() {
        return darkTheme ? R.style.AlertDialogDark : R.style.AlertDialog;
    }

    /**
     * apply stores the value in memory at once and writes it to disk in the background, without
     * reporting failure.
     */
    public static void saveBoolean(SharedPreferences preferences, String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as offline.
        if (connectivityManager == null) return false;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }



    //region Actions
    public boolean handleAction(ActionMessages am, Map<String, Object> data) {
        switch (getAction(data)) {
            case 1:
                showToast((String) data.get("msg"));
                return true;
            case 2:
                showWarningDialog((String) data.get("msg"));
                return true;
            case 3:
                // The icon entry is unboxed, so case 3 needs an Integer icon in the map. The other
                // entries may be absent and then arrive as null.
                showDialog(
                        (int) (Integer) data.get("icon"),
                        (String) data.get("title"),
                        (String) data.get("msg"),
                        (String) data.get("button"),
                        am,
                        (String) data.get("call")
                );
                return true;
        }
        return false;
    }

    public int getAction(Map<String, Object> data) {
        // A null map or a missing action key gives -1, which matches no case, so handleAction
        // returns false.
        if (data == null) return -1;
        Integer action = (Integer) data.get("action");
        //noinspection ConstantConditions
        return (action != null)? action : -1;
    }
    //endregion

    /**
     * Big dialog with left and right buttons
     */
    public void showDialog(
            Integer icon,
            String title, String msg,
            String buttonTitle,
            ActionMessages am,
            String call)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, getAlertTheme());
        if (icon != null) builder.setIcon(icon);
        builder.setTitle(title);
        builder.setMessage(msg);
        // A non-empty button title gives a cancel button plus a confirm button that calls
        // doAfterConfirmation with am and call. A null or empty title leaves a single OK button
        // that only closes the dialog.
        if (buttonTitle != null && !buttonTitle.isEmpty()) {
            builder.setNegativeButton("ОТМЕНА", null);
            builder.setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doAfterConfirmation(am, call);
                }
            });
        } else {
            builder.setPositiveButton("OK", null);
        }

        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /*
     * -------
     * Actions
     * -------
     */
    private void doAfterConfirmation(ActionMessages am, String call) {
        Log.d("SAMP-Launcher", "doAfterConfirmation: SampVM + " + call);
    }

}

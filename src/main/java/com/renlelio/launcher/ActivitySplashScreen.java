/*
 * Chooses the first screen at launch: the install screen unless the GTA SA package is present
 * together with its OBB or data folder, and otherwise a screen picked by the saved install state.
 */
package com.renlelio.launcher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class ActivitySplashScreen extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageInfo pInfo = null;
        String appGta = "";
        try {
            // When the package is missing, appGta stays empty and the game counts as not
            // installed.
            pInfo = getPackageManager().getPackageInfo("com.rockstargames.gtasa", 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("SAMP-Launcher", "not found com.rockstargames.gtasa");
        }
        if (pInfo != null) {
            appGta = pInfo.applicationInfo.loadLabel(getPackageManager()).toString()
                    + "   v" + pInfo.versionName
                    + "\n" + pInfo.packageName;
        }
        File obbFile = new File(SampService.getGameObbPath(this, ""));
        File gameDir = new File(SampService.getGameDataDir(this, ""));
        Intent intent = null;
        // Both conditions are needed: the package, plus at least one of the two paths on disk.
        boolean installed = (!appGta.isEmpty()) && (obbFile.exists() || gameDir.exists());
        if (!installed) {
            intent = new Intent(this, ActivityInstall.class);
        } else {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            // State 0 opens the main screen, 1000 and above the update screen, and anything else,
            // including negatives, the install screen.
            int state = SampService.getInstallState(mPrefs);
            if (state == 0) {
                intent = new Intent(this, ActivityMain.class);
            } else if (state >= 1000) {
                intent = new Intent(this, ActivityUpdate.class);
            } else {
                intent = new Intent(this, ActivityInstall.class);
            }
        }
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back does not return to it.
        finish();
    }
}

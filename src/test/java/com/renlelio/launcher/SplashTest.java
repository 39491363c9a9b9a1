package com.renlelio.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private String next() {
        ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    private void savedState(int state) {
        PreferenceManager.getDefaultSharedPreferences(AndroidHost.app()).edit().putInt("state_installation", state).commit();
    }

    @Test
    public void opensTheScreenForTheGameAndItsSavedState() {
        AndroidHost.boot();
        assertEquals(ActivityInstall.class.getName(), next());

        AndroidHost.installGame(1);
        assertEquals("package without data or OBB folder", ActivityInstall.class.getName(), next());

        AndroidHost.gameDataDir().mkdirs();
        assertEquals(ActivityMain.class.getName(), next());
        savedState(1000);
        assertEquals(ActivityUpdate.class.getName(), next());
        savedState(5);
        assertEquals(ActivityInstall.class.getName(), next());

        AndroidHost.gameDataDir().delete();
        new java.io.File(SampService.getGameObbPath(AndroidHost.app(), "")).mkdirs();
        savedState(0);
        assertEquals("OBB folder alone", ActivityMain.class.getName(), next());
    }
}

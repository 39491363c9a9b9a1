package app.launcher.ui;

import android.view.animation.Animation;

import com.renlelio.launcher.ActivityMain;

/**
 * Forwards the end of an animation to ActivityMain.
 */
public class MainAnimationListener implements Animation.AnimationListener {
    public final ActivityMain main;

    public MainAnimationListener(ActivityMain main) {
        this.main = main;
    }

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {
        // Only the end callback acts, so animateLogo runs once per finish, never at start
        // or repeat.
        ActivityMain.animateLogo(main);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}
}

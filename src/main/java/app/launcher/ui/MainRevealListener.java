/*
 * When the attached animation ends, calls ActivityMain.showContent with true for the captured
 * activity. Start and repeat events do nothing.
 */
package app.launcher.ui;

import android.view.animation.Animation;

import com.renlelio.launcher.ActivityMain;

/**
 * Tells ActivityMain to make its content visible when the animation ends.
 */
public class MainRevealListener implements Animation.AnimationListener {
    public final ActivityMain main;

    public MainRevealListener(ActivityMain main) {
        this.main = main;
    }

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {
        // A repeating animation reaches this only after its last repeat.
        ActivityMain.showContent(main, true);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}
}

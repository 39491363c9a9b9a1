/*
 * When the attached animation ends, makes the install activity's top logo visible and hides the
 * image view given at construction. Start and repeat events do nothing.
 */
package app.launcher.ui;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.renlelio.launcher.ActivityInstall;

/**
 * Shows the install activity's top logo and hides the given image when the animation ends.
 */
public class ViewSwapListener implements Animation.AnimationListener {
    public final ActivityInstall install;
    public final ImageView view;

    public ViewSwapListener(ActivityInstall install, ImageView view) {
        this.install = install;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {
        // Both changes happen in the same callback, so the image is swapped for the logo at once.
        install.topLogo.setVisibility(View.VISIBLE);
        view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}
}

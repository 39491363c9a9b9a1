/*
 * Animation listener that, when the animation finishes, calls ActivityInstall.playIntroAnimation
 * with the activity and with the image view and layout captured at construction. Start and repeat
 * events are ignored.
 */
package app.launcher.ui;

import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renlelio.launcher.ActivityInstall;

/**
 * Forwards the end of an animation to ActivityInstall with the given views.
 */
public class InstallAnimationListener implements Animation.AnimationListener {
    public final ActivityInstall install;
    public final ImageView imageView;
    public final ConstraintLayout layout;

    public InstallAnimationListener(ActivityInstall install, ImageView imageView, ConstraintLayout layout) {
        this.install = install;
        this.imageView = imageView;
        this.layout = layout;
    }

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {
        // Because only the end event acts, a repeating animation triggers this call only after its
        // last repeat.
        ActivityInstall.playIntroAnimation(install, imageView, layout);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}
}

package app.launcher.ui;

import android.view.View;
import android.view.animation.Animation;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renlelio.launcher.ActivityInstall;

/**
 * Shows the layout and clears the view model's permitted flag when the animation ends.
 */
public class LayoutShowListener implements Animation.AnimationListener {
    public final ActivityInstall install;
    public final ConstraintLayout layout;

    public LayoutShowListener(ActivityInstall install, ConstraintLayout layout) {
        this.install = install;
        this.layout = layout;
    }

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {
        // The layout is shown before the flag is cleared, so anything reacting to permitted being
        // false finds it already visible.
        layout.setVisibility(View.VISIBLE);
        install.viewModel.permitted = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}
}

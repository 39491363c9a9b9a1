package app.launcher.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renlelio.launcher.ActivityMain;
import com.renlelio.launcher.R;

/**
 * Swaps the two images and shows the servers fragment when the animation ends.
 */
public class MainFragmentTransitionListener implements Animation.AnimationListener {
    public final ActivityMain main;
    public final ImageView shownView;
    public final ImageView hiddenView;

    public MainFragmentTransitionListener(ActivityMain main, ImageView shownView, ImageView hiddenView) {
        this.main = main;
        this.shownView = shownView;
        this.hiddenView = hiddenView;
    }

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {
        shownView.setVisibility(View.VISIBLE);
        hiddenView.setVisibility(View.INVISIBLE);

        main.showSplash = false;
        // Servers and announce are reloaded from preferences each time this animation ends.
        main.serverList = main.readServers(main.preferences);
        main.announce = main.readAnnounce(main.preferences);

        FragmentManager fragmentManager = main.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // fade transition
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ServersFragment fragment = new ServersFragment();
        Bundle args = new Bundle();
        // The theme flag is passed under the key "param1".
        args.putBoolean("param1", main.darkTheme);
        fragment.setArguments(args);
        main.serversFragment = fragment;
        ft.add(R.id.main_frame, main.serversFragment);

        // The animation may end after the activity saved its state: the fragment is still added.
        // An IllegalStateException is only logged, and the fields below are still updated.
        try {
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.e(main.logTag, "Animation End: " + e.getMessage());
        }

        main.currentFragment = main.serversFragment;
        // serversReady is reset each time a new ServersFragment is created.
        main.serversReady = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}
}

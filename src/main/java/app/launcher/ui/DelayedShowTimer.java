package app.launcher.ui;

import android.os.CountDownTimer;
import android.view.View;

/**
 * One-shot delay. Ticks do nothing, and on finish the help web view becomes visible.
 */
public class DelayedShowTimer extends CountDownTimer {
    public final HelpFragment fragment;

    public DelayedShowTimer(HelpFragment fragment, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.fragment = fragment;
    }

    @Override
    public void onTick(long millisUntilFinished) {}

    @Override
    public void onFinish() {
        fragment.webView.setVisibility(View.VISIBLE);
    }
}

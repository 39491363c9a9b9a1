/*
 * Drives the dotted waiting text of UpdateLoadingViewModel: each tick grows the shared state's
 * text and republishes it, and the end of the count posts action 1500 through the view model's
 * actionEvents.
 */
package app.countdown;

import android.os.CountDownTimer;

public class UpdateLoadingTimer extends CountDownTimer {
    public final UpdateLoadingViewModel viewModel;

    public UpdateLoadingTimer(UpdateLoadingViewModel viewModel, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.viewModel = viewModel;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // viewModel.state starts as null and must be set before the timer starts. Each tick
        // appends one dot and pushes the same mutated object.
        viewModel.state.text += ".";
        viewModel.stateUpdates.setValue(viewModel.state);
    }

    @Override
    public void onFinish() {
        // UpdateProgressReceiver builds this timer with 30000 ms and 3000 ms ticks, so dots pile
        // up for about 30 s before this runs.
        viewModel.actionEvents.setValue(ActionMessages.actionParams(1500));
    }
}

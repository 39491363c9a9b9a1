/*
 * Holds the update screen's observable outputs and shared mutable state. stateUpdates carries the
 * progress LoadingState and actionEvents carries maps built by ActionMessages.
 * UpdateProgressReceiver and UpdateLoadingTimer write the public fields directly, and onCleared
 * cancels the countdown so that no tick reaches a cleared model.
 */
package app.countdown;

import android.content.SharedPreferences;
import android.os.CountDownTimer;

import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.util.Map;

public class UpdateLoadingViewModel extends ActionMessages {

    public MutableLiveData<LoadingState> stateUpdates = new MutableLiveData<>();
    public MutableLiveData<Map<String, Object>> actionEvents = new MutableLiveData<>();
    public CountDownTimer timer;
    public SharedPreferences preferences;
    public File gameDir;
    /**
     * UpdateProgressReceiver sets 3 before the install prompt's action 1100 and 5 before the
     * finishing one.
     */
    public int stage = 0;
    public LoadingState state = null;
    /**
     * Set to 1003 or 0 by the receiver's terminal branches, or reloaded from saved preferences
     * when a broadcast carries an error.
     */
    public int installState;

    @Override
    public void onCleared() {
        // The timer may never have been created. Cancelling stops any later onTick or onFinish.
        if (timer!=null) {
            timer.cancel();
        }
    }

    public final void emitAction(int actionType) {
        actionEvents.setValue(ActionMessages.actionParams(actionType));
    }

    /**
     * This is an inner, non-static class, so each instance needs an enclosing view model, e.g.
     * vm.new LoadingState().
     */
    public class LoadingState {
        public String text = "";
        public String label = "";
        public String caption = "";
        public String footer = "";
        public int percent = 0;
    }
}

/*
 * Static helpers build the small maps that carry an action code under "action" and, for text
 * messages, a string under "msg"; subclasses publish these maps as one-off events.
 */
package app.countdown;

import androidx.lifecycle.ViewModel;

import java.util.HashMap;
import java.util.Map;

public class ActionMessages extends ViewModel {
    public static final String KEY_ACTION = "action", KEY_PAYLOAD = "msg";

    public static Map<String, Object> actionParams(int action) {
        Map<String, Object> params = new HashMap<>();
        params.put(KEY_ACTION, action);
        return params;
    }

    public static Map<String, Object> messageParams(String message) {
        Map<String,Object> params = new HashMap<>(2);
        // The action code is fixed at 1 here, so a receiver can tell a text message from any other
        // code.
        params.put(KEY_ACTION, 1);
        params.put(KEY_PAYLOAD, message);
        return params;
    }

}

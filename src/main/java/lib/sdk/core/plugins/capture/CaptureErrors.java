package lib.sdk.core.plugins.capture;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error objects that Capture sends to the page, as {code, message}: 0 internal error, 1 camera
 * not available, 2 microphone not available, 3 no media captured.
 */
public final class CaptureErrors {
    private static final String[] MESSAGES = {
            "Internal error",
            "Camera not available",
            "Microphone not available",
            "No media files captured"
    };

    private CaptureErrors() {
    }

    public static JSONObject create(int code) {
        JSONObject error = new JSONObject();
        try {
            error.put("code", code);
            error.put("message", MESSAGES[code]);
        } catch (JSONException e) {
            // keys and values are plain, so this cannot happen
        }
        return error;
    }
}

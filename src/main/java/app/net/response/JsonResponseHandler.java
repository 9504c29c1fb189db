package app.net.response;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;

public class JsonResponseHandler extends TextResponseHandler<JSONObject> {

    @Override
    public JSONObject parseBody(String responseText) throws JSONException {
        // A null or empty body yields an empty JSONObject instead of a parse error.
        if (TextUtils.isEmpty(responseText)) {
            BaseApplication.logInfo("responseText is empty");

            return new JSONObject();
        }

        // Malformed text still throws JSONException to the caller.
        return new JSONObject(responseText);
    }

}

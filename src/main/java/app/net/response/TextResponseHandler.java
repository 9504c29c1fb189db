package app.net.response;

import android.util.Log;

import net.dma.http.CommonHttpResponse;

import org.json.JSONException;
import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Subclasses turn the body text into T. Any failure in parseBody is logged under the app tag, then
 * rethrown unchanged.
 */
public abstract class TextResponseHandler<T> extends ResponseHandler<T> {

    public abstract T parseBody(String s) throws JSONException;

    @Override
    public T parse(CommonHttpResponse response) throws JSONException {

        try {
            return parseBody(response.getResponseText());
        } catch (JSONException e) {
            Log.e(BaseApplication.TAG, e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            Log.e(BaseApplication.TAG, e.getMessage(), e);
            throw e;
        }

    }

}

package app.net.response;

import net.dma.http.CommonHttpResponse;

import org.json.JSONException;

/**
 * Turns a CommonHttpResponse into a typed result; each subclass picks T.
 */
public abstract class ResponseHandler<T> {

    public abstract T parse(CommonHttpResponse response) throws JSONException;

}

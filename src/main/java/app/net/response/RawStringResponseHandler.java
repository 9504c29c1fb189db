package app.net.response;

import net.dma.http.CommonHttpResponse;

import org.json.JSONException;

public class RawStringResponseHandler extends TextResponseHandler<String> {

    /**
     * Overrides parse, so the text passes straight through without the logging wrapper.
     */
    @Override
    public String parse(CommonHttpResponse response) throws JSONException {
        return response.getResponseText();
    }

    @Override
    public String parseBody(String s) {
        return s;
    }
}

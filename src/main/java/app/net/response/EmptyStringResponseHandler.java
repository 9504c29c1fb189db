package app.net.response;

import net.dma.http.CommonHttpResponse;

/**
 * Ignores the body entirely; every response parses to an empty string.
 */
public class EmptyStringResponseHandler extends ResponseHandler<String> {

    @Override
    public String parse(CommonHttpResponse response) {
        return "";
    }

}

package app.net.response;

import java.io.ByteArrayInputStream;

import net.dma.http.CommonHttpResponse;

/**
 * Wraps the response bytes in a ByteArrayInputStream for callers that read a stream.
 */
public class StreamResponseHandler extends ResponseHandler<ByteArrayInputStream> {

    @Override
    public ByteArrayInputStream parse(CommonHttpResponse response) {
        return new ByteArrayInputStream(response.getResponseBytes());
    }

}

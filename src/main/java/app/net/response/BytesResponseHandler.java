package app.net.response;

import net.dma.http.CommonHttpResponse;

/**
 * Returns the response body as raw bytes, with no text decoding.
 */
public class BytesResponseHandler extends ResponseHandler<byte[]> {

    @Override
    public byte[] parse(CommonHttpResponse response) {
        return response.getResponseBytes();
    }

}

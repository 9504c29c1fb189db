package net.dma.http;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One HTTP response as ApiRequest read it: status code, the body's bytes (the error body for a
 * 4xx/5xx) and the header fields, which the response handlers and NetConnection read.
 */
public class CommonHttpResponse {

    /**
     * The header fields as HttpURLConnection gives them; the status line sits under a null name.
     */
    public static class Source {
        private final Map<String, List<String>> headers;

        public Source(Map<String, List<String>> headers) {
            this.headers = new HashMap<>(headers);
        }

        public Map<String, List<String>> headerMap() {
            return headers;
        }

        /**
         * The last value of the named header, as HttpURLConnection.getHeaderField gives it.
         */
        public String header(String name) {
            List<String> values = headers.get(name);
            if (values == null) {
                for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                    if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
                        values = entry.getValue();
                    }
                }
            }
            return values == null || values.isEmpty() ? null : values.get(values.size() - 1);
        }
    }

    public final Source source;
    private final int responseCode;
    private final byte[] responseBytes;

    public CommonHttpResponse(int responseCode, Map<String, List<String>> headers, byte[] responseBytes) {
        this.responseCode = responseCode;
        this.source = new Source(headers);
        this.responseBytes = responseBytes;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public byte[] getResponseBytes() {
        return responseBytes;
    }

    /**
     * The body decoded with the charset that Content-Type names, UTF-8 by default.
     */
    public String getResponseText() {
        Charset charset = StandardCharsets.UTF_8;
        String contentType = source.header("Content-Type");
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    try {
                        charset = Charset.forName(part.substring(8).replace("\"", ""));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        }
        return new String(responseBytes, charset);
    }
}

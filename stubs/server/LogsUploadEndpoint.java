/*
 * Stand-in for the API host's log upload (/logs.upload?android=<package>&pid=<device id>, which
 * LogsSender always calls over https).
 */
package server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stores the uploaded log file as received/logs/&lt;pid&gt;-&lt;n&gt;.xml and keeps its name as a
 * "logs" entry. The file is the request body, or the first part of a multipart/form-data body.
 */
public final class LogsUploadEndpoint extends Endpoint {

    @Override
    public void serve(Call call) throws Exception {
        if (!"POST".equals(call.method) && !"PUT".equals(call.method)) {
            throw new Call.BadRequest("upload expected");
        }
        String pid = required(call.query.get("pid"), "pid").replaceAll("[^A-Za-z0-9._-]", "_");
        required(call.query.get("android"), "android");
        byte[] content = fileContent(call);
        File file;
        synchronized (this) {
            int n = server.kept("logs").size() + 1;
            file = server.received("logs/" + pid + "-" + n + ".xml");
            Files.write(file.toPath(), content);
            server.keep("logs", file.getName());
        }
        call.json(200, success("file", file.getName(), "size", content.length));
    }

    private static byte[] fileContent(Call call) {
        String type = call.header("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (type == null || !type.startsWith("multipart/form-data") || b < 0) {
            return call.body;
        }
        String boundary = "--" + type.substring(b + 9).split(";")[0].replace("\"", "").trim();
        String body = new String(call.body, StandardCharsets.ISO_8859_1);
        int start = body.indexOf("\r\n\r\n", body.indexOf(boundary));
        int end = body.indexOf("\r\n" + boundary, start);
        if (start < 0 || end < 0) {
            throw new Call.BadRequest("malformed multipart body");
        }
        return body.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
    }
}

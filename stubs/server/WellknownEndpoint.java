/*
 * Stand-in for the web assets that WellknownManager keeps up to date: the manifest and update
 * service (/wellknown/update, API host or CDN) and the CDN's asset files (/assets/...).
 */
package server;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Serves the files under the data folder's wellknown/ folder. GET /wellknown/update: the manifest
 * {path: MD5 hex} with an ETag, 304 when If-None-Match names the current one. POST
 * /wellknown/update?exactly-as=true with a body naming paths ({path: version held}): {"path@MD5":
 * Base64 of the file} for each that exists. GET /assets/&lt;path&gt;: the file, 404 when absent.
 */
public final class WellknownEndpoint extends Endpoint {
    @Override
    public void serve(Call call) throws Exception {
        Path root = new File(server.getDataDir(), "wellknown").toPath().toAbsolutePath().normalize();
        if (call.path.startsWith("/assets/")) {
            Path file = root.resolve(call.path.substring(8)).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                call.reply(200, "application/octet-stream", Files.readAllBytes(file));
            } else {
                call.text(404, "no asset " + call.path);
            }
            return;
        }
        Map<String, Object> manifest = new LinkedHashMap<>();
        if (Files.isDirectory(root)) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                    manifest.put(root.relativize(file).toString().replace(File.separatorChar, '/'), md5(Files.readAllBytes(file)));
                }
            }
        }
        if ("POST".equals(call.method)) {
            Map<String, Object> files = new LinkedHashMap<>();
            for (String path : call.jsonBody().keySet()) {
                if (manifest.containsKey(path)) {
                    files.put(path + "@" + manifest.get(path), Base64.getEncoder().encodeToString(Files.readAllBytes(root.resolve(path))));
                }
            }
            call.json(200, files);
            return;
        }
        String etag = "\"" + md5(Json.write(manifest).getBytes()) + "\"";
        call.setResponseHeader("ETag", etag);
        if (etag.equals(call.header("If-None-Match"))) {
            call.reply(304, null, new byte[0]);
        } else {
            call.json(200, manifest);
        }
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}

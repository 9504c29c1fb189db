/*
 * Stand-in for the CDN's address book (/phone.address3) and its per-profile files, which
 * ProfileStore fetches when profiles come from the CDN.
 */
package server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * GET /phone.address3?osVersion=..&host=..[&full=true]: the address book {"version", "bloomer",
 * "profiles": [{"n": name, "v": version, "u": its URL, "a": 1 to preload}]} with an ETag, or 304
 * when If-None-Match names the current one. Preloaded are all profiles with full=true, else those
 * whose data says "preload": true. GET /phone.profile?profile=name[&v=..]: {"profile": {...}}, 404
 * for an unknown name.
 */
public final class CdnProfilesEndpoint extends Endpoint {
    @Override
    public void serve(Call call) throws Exception {
        if (call.path.startsWith("/phone.profile")) {
            Map<String, Object> profile = Profiles.named(server.getDataDir(), required(call.query.get("profile"), "profile"));
            if (profile == null) {
                call.text(404, "no profile " + call.query.get("profile"));
                return;
            }
            profile.remove("_time");
            call.json(200, Map.of("profile", profile));
            return;
        }
        boolean full = "true".equals(call.query.get("full"));
        String base = (call.secure ? "https://" : "http://") + call.header("Host") + "/phone.profile?profile=";
        List<Map<String, Object>> entries = new ArrayList<>();
        for (Map<String, Object> profile : Profiles.all(server.getDataDir())) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("n", profile.get("profile"));
            entry.put("v", profile.get("version"));
            entry.put("u", base + URLEncoder.encode(String.valueOf(profile.get("profile")), StandardCharsets.UTF_8));
            entry.put("a", full || Boolean.TRUE.equals(profile.get("preload")) ? 1 : 0);
            entries.add(entry);
        }
        Map<String, Object> book = Profiles.answer(server.getDataDir(), new ArrayList<>());
        book.put("profiles", entries);
        String etag = "\"" + Integer.toHexString(Json.write(book).hashCode()) + "\"";
        call.setResponseHeader("ETag", etag);
        if (etag.equals(call.header("If-None-Match"))) {
            call.reply(304, null, new byte[0]);
        } else {
            call.json(200, book);
        }
    }
}

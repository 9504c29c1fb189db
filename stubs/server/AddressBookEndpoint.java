/*
 * Stand-in for the API host's address-book sync (POST /phone.address2) that ProfileStore calls
 * when profiles don't come from the CDN.
 */
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Body {"sync-since": address-book version, "query": [{"name", "sync": version held}], "me"}:
 * answers each queried profile whose version is above the one held, and each other profile whose
 * file changed after sync-since (see Profiles.answer).
 */
public final class AddressBookEndpoint extends Endpoint {
    @Override
    public void serve(Call call) throws Exception {
        if (!"POST".equals(call.method)) {
            throw new Call.BadRequest("POST expected");
        }
        Map<String, Object> body = call.jsonBody();
        long since = body.get("sync-since") != null ? Profiles.number(body.get("sync-since")) : 0;
        Map<String, Long> held = new HashMap<>();
        if (body.get("query") instanceof List) {
            for (Object entry : (List<?>) body.get("query")) {
                Map<?, ?> query = (Map<?, ?>) entry;
                held.put(String.valueOf(query.get("name")), query.get("sync") != null ? Profiles.number(query.get("sync")) : 0);
            }
        }
        List<Map<String, Object>> changed = new ArrayList<>();
        for (Map<String, Object> profile : Profiles.all(server.getDataDir())) {
            Long sync = held.get(String.valueOf(profile.get("profile")));
            if (sync != null ? Profiles.number(profile.get("version")) > sync : Profiles.number(profile.get("_time")) > since) {
                changed.add(profile);
            }
        }
        call.json(200, Profiles.answer(server.getDataDir(), changed));
    }
}

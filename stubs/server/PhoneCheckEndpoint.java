/*
 * Stand-in for the API host's profile lookup (/phone.check) that ProfileStore and ProfileFetchTask
 * call.
 */
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * GET /phone.check?profile=X, X being a company's name or the SDK's SHA-256 of one of its numbers:
 * answers the matching profiles of the data folder (see Profiles.answer), or 404 with a plain-text
 * body when none matches.
 */
public final class PhoneCheckEndpoint extends Endpoint {
    @Override
    public void serve(Call call) throws Exception {
        String key = required(call.query.get("profile"), "profile");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> profile : Profiles.all(server.getDataDir())) {
            boolean match = key.equals(profile.get("profile"));
            for (String number : Profiles.numbers(profile)) {
                match |= key.equals(Profiles.sha256Hex(number));
            }
            if (match) {
                found.add(profile);
            }
        }
        if (found.isEmpty()) {
            call.text(404, "no profile for " + key);
        } else {
            call.json(200, Profiles.answer(server.getDataDir(), found));
        }
    }
}

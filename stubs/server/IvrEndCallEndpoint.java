/*
 * Stand-in for the IVR host's end-call service (/integration/endCall) that LoadProfileActivity
 * posts to when a profile page takes over a call from the voice menu.
 */
package server;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * POST {"serviceName","callerId"} ends that caller's call on that service: kept as an "endCall"
 * entry, answered {"status":"success","serviceName","callerId","alreadyEnded"}, alreadyEnded true
 * when the same call was ended before.
 */
public final class IvrEndCallEndpoint extends Endpoint {
    private final Set<String> ended = ConcurrentHashMap.newKeySet();

    @Override
    public void serve(Call call) throws Exception {
        if (!"POST".equals(call.method)) {
            throw new Call.BadRequest("POST expected");
        }
        Map<String, Object> body = call.jsonBody();
        String service = required(body.get("serviceName") == null ? null : body.get("serviceName").toString(), "serviceName");
        String caller = required(body.get("callerId") == null ? null : body.get("callerId").toString(), "callerId");
        boolean again = !ended.add(service + "\n" + caller);
        server.keep("endCall", Json.write(body));
        call.json(200, success("serviceName", service, "callerId", caller, "alreadyEnded", again));
    }
}

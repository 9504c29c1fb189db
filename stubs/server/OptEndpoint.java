/*
 * Stand-in for the API host's opt-in service (/phone.optin, /phone.optout, /phone.optstatus) that
 * DmaOptRequests calls.
 */
package server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each phone's state: POST /phone.optin and /phone.optout with {"phone": number} set it,
 * GET /phone.optstatus?phone=number reads it. A phone that never opted out is opted in. Replies
 * {"status":"success","optStatus":bool}.
 */
public final class OptEndpoint extends Endpoint {
    private final Map<String, Boolean> optedIn = new ConcurrentHashMap<>();

    @Override
    public void serve(Call call) throws Exception {
        String phone;
        if (call.path.startsWith("/phone.optstatus")) {
            phone = required(call.query.get("phone"), "phone");
        } else {
            if (!"POST".equals(call.method)) {
                throw new Call.BadRequest("POST expected");
            }
            Object value = call.jsonBody().get("phone");
            phone = required(value == null ? null : value.toString(), "phone");
            optedIn.put(phone, call.path.startsWith("/phone.optin"));
        }
        call.json(200, success("phone", phone, "optStatus", optedIn.getOrDefault(phone, true)));
    }
}

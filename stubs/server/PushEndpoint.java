/*
 * Stand-in for the API host's push registrations: the push-token subscription that FcmHandler
 * sends (/frontier-api/pushes/firebase/subscribe) and the client registration that GCMManager
 * reports (/phone.client).
 */
package server;

import java.util.Map;

/**
 * POST /frontier-api/pushes/firebase/subscribe with {"userId": token, "provider", ...}: keeps the
 * body as a "push-subscription" entry. POST /phone.client?action=register&amp;registrationId=..
 * &amp;deviceId=..: keeps "registrationId deviceId" as a "registration" entry. Both answer
 * {"status":"success"}.
 */
public final class PushEndpoint extends Endpoint {
    @Override
    public void serve(Call call) throws Exception {
        if (!"POST".equals(call.method)) {
            throw new Call.BadRequest("POST expected");
        }
        if (call.path.startsWith("/phone.client")) {
            if (!"register".equals(call.query.get("action"))) {
                throw new Call.BadRequest("unknown action " + call.query.get("action"));
            }
            server.keep("registration", required(call.query.get("registrationId"), "registrationId")
                    + " " + required(call.query.get("deviceId"), "deviceId"));
        } else {
            Map<String, Object> body = call.jsonBody();
            required(body.get("userId") == null ? null : body.get("userId").toString(), "userId");
            server.keep("push-subscription", call.bodyText());
        }
        call.json(200, success());
    }
}

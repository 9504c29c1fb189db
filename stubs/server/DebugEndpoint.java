/*
 * Stand-in for the API host's debug service (/phone.debug), to which DebugPlugin sends the
 * device's "forgetMe" request.
 */
package server;

/**
 * Keeps each request's JSON body ({"action": ..., "data": {...}}) as a "debug" entry and answers
 * {"status":"success","action": the request's action}.
 */
public final class DebugEndpoint extends Endpoint {
    @Override
    public void serve(Call call) throws Exception {
        Object action = call.jsonBody().get("action");
        String name = required(action == null ? null : action.toString(), "action");
        server.keep("debug", call.bodyText());
        call.json(200, success("action", name));
    }
}

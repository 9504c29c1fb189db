/*
 * Stand-in server (see StandInServer): the base of each endpoint class.
 */
package server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One endpoint of the stand-in server, registered under its paths by StandInServer. serve
 * answers the call; a BadRequest becomes a 400 and any other failure a 500, each with a JSON
 * body {"status":"error","message":...}.
 */
public abstract class Endpoint {
    /** The server this endpoint is registered with: its data folder and kept data. */
    protected StandInServer server;

    public abstract void serve(Call call) throws Exception;

    /**
     * A JSON reply {"status":"success"} plus the given key/value pairs.
     */
    protected static Map<String, Object> success(Object... pairs) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", "success");
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            reply.put(String.valueOf(pairs[i]), pairs[i + 1]);
        }
        return reply;
    }

    protected static String required(String value, String name) {
        if (value == null || value.isEmpty()) {
            throw new Call.BadRequest(name + " missing");
        }
        return value;
    }
}

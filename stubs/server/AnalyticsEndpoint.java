/*
 * Stand-in for the analytics host (GAManager's "ga" server host): /collect takes one hit, /batch
 * up to 20, one per line.
 */
package server;

/**
 * Keeps each hit (a measurement query string such as "v=1&tid=..&t=event&...") as an
 * "analytics" entry; the hits come as the POST body.
 */
public final class AnalyticsEndpoint extends Endpoint {
    static final int MAX_BATCH = 20;

    @Override
    public void serve(Call call) throws Exception {
        if (!"POST".equals(call.method)) {
            throw new Call.BadRequest("POST expected");
        }
        String payload = call.bodyText();
        String[] hits = payload.split("\n");
        int count = payload.trim().isEmpty() ? 0 : hits.length;
        if (count == 0 || count > (call.path.startsWith("/batch") ? MAX_BATCH : 1)) {
            throw new Call.BadRequest(count + " hits sent to " + call.path);
        }
        for (String hit : hits) {
            if (!hit.trim().isEmpty()) {
                server.keep("analytics", hit.trim());
            }
        }
        call.reply(200, "image/gif", new byte[0]);
    }
}

/*
 * Stand-in for the API host's user-data report, which UserDataManager sends.
 */
package server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Keeps each report (the JSON body: device id, package, user, settings per profile) as a
 * "userdata" entry and answers {"status":"success"}, with "blocked": the numbers never to
 * intercept that the data folder's blocked.json (a JSON array) holds, when it exists.
 */
public final class UserDataEndpoint extends Endpoint {
    /** The path UserDataManager reports to. */
    public static final String PATH = "/phone.userdata";

    @Override
    public void serve(Call call) throws Exception {
        if (call.body.length == 0) {
            throw new Call.BadRequest("empty report");
        }
        server.keep("userdata", call.bodyText());
        File blocked = new File(server.getDataDir(), "blocked.json");
        call.json(200, blocked.exists()
                ? success("blocked", Json.parse(new String(Files.readAllBytes(blocked.toPath()), StandardCharsets.UTF_8)))
                : success());
    }
}

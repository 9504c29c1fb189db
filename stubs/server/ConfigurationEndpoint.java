/*
 * Stand-in for the API host's configuration-data service, which ConfigurationDataManager reports to
 * and reads from.
 */
package server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Keeps what the SDK sends (a POST body) as a "configuration" entry and answers the configuration
 * held in the data folder's configuration.json ({} when there is none).
 */
public final class ConfigurationEndpoint extends Endpoint {
    /** The path ConfigurationDataManager calls. */
    public static final String PATH = "/phone.config";

    @Override
    public void serve(Call call) throws Exception {
        if (call.body.length > 0) {
            server.keep("configuration", call.bodyText());
        }
        File file = new File(server.getDataDir(), "configuration.json");
        String configuration = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "{}";
        call.json(200, Json.parseObject(configuration));
    }
}

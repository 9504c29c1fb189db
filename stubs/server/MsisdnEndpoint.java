/*
 * Stand-in for the carrier's MSISDN detection page (/msisdn/header) that PhoneNumberDetectionManager
 * reads on a mobile-data line: the carrier's network tells it the line's number.
 */
package server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/**
 * GET answers {"msisdn": number} for the line this server is told about: the number in the data
 * folder's msisdn.txt, "" when there is none (a request that came in over no known line).
 */
public final class MsisdnEndpoint extends Endpoint {
    public static final String PATH = "/msisdn/header";

    @Override
    public void serve(Call call) throws Exception {
        File line = new File(server.getDataDir(), "msisdn.txt");
        String msisdn = line.exists() ? new String(Files.readAllBytes(line.toPath()), StandardCharsets.UTF_8).trim() : "";
        server.keep("msisdn", msisdn);
        call.json(200, Collections.singletonMap("msisdn", msisdn));
    }
}

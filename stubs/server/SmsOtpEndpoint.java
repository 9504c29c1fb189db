/*
 * Stand-in for the API host's SMS one-time-password service (/frontier-api/verifySMS/otp and
 * /confirmOtp) that DmaVerificationBySmsProvider calls. No SMS gateway: the text it would send is
 * kept in an outbox.
 */
package server;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * POST .../otp {"phone"} opens a session: a session key and a 4-digit code, the SMS text with the
 * code kept as an "sms" entry {"to","text"} (the outbox; also received/sms.log), reply
 * {"status":"success","sessionKey"}. More than 3 sessions for one phone within 10 minutes gives
 * code 1 (too many requests). POST .../confirmOtp {"code","sessionKey"} closes a session with the
 * right code and answers {"status":"success","token","phone"}; a wrong code gives code 35, an
 * unknown or older than 5 minutes session code 36, each as {"status":"error","code","message"}.
 */
public final class SmsOtpEndpoint extends Endpoint {
    private static final long SESSION_MILLIS = 5 * 60 * 1000L;
    private static final long WINDOW_MILLIS = 10 * 60 * 1000L;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private static final class Session {
        final String phone;
        final String code;
        final long opened = System.currentTimeMillis();

        Session(String phone, String code) {
            this.phone = phone;
            this.code = code;
        }
    }

    @Override
    public void serve(Call call) throws Exception {
        if (!"POST".equals(call.method)) {
            throw new Call.BadRequest("POST expected");
        }
        Map<String, Object> body = call.jsonBody();
        if (call.path.endsWith("/confirmOtp")) {
            String key = required(string(body.get("sessionKey")), "sessionKey");
            Session session = sessions.get(key);
            if (session == null || System.currentTimeMillis() - session.opened > SESSION_MILLIS) {
                sessions.remove(key);
                call.json(200, error(36, "session unknown or expired"));
            } else if (!session.code.equals(string(body.get("code")))) {
                call.json(200, error(35, "incorrect code"));
            } else {
                sessions.remove(key);
                String token = UUID.randomUUID().toString().replace("-", "");
                server.keep("verified", session.phone + " " + token);
                call.json(200, success("token", token, "phone", session.phone));
            }
            return;
        }
        String phone = required(string(body.get("phone")), "phone");
        long recent = sessions.values().stream()
                .filter(s -> s.phone.equals(phone) && System.currentTimeMillis() - s.opened < WINDOW_MILLIS).count();
        if (recent >= 3) {
            call.json(200, error(1, "too many requests"));
            return;
        }
        String key = UUID.randomUUID().toString();
        Session session = new Session(phone, String.format("%04d", random.nextInt(10000)));
        sessions.put(key, session);
        server.keep("sms", Json.write(success("to", phone, "text", "<#> Your verification code is " + session.code)));
        call.json(200, success("sessionKey", key));
    }

    private static String string(Object value) {
        return value == null ? null : value.toString();
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> reply = success("code", code, "message", message);
        reply.put("status", "error");
        return reply;
    }
}

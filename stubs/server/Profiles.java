/*
 * Stand-in server (see StandInServer): the company profiles of its data folder, which the profile,
 * address-book and bloom-filter endpoints serve.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads profiles/&lt;name&gt;.json of the data folder, each a company profile as the SDK reads it
 * ({"profile": name, "version", "logo", "search-title", "phones": [{"phone", "name", ...}], ...};
 * "disabled": true withdraws a company). A profile without "profile" takes its file's name, one
 * without "version" its file's time. The address book's version, which is also the bloom filter's,
 * is the time of the newest profile file.
 */
final class Profiles {
    private Profiles() {
    }

    private static File[] files(File dataDir) {
        File[] files = new File(dataDir, "profiles").listFiles((dir, name) -> name.endsWith(".json"));
        return files != null ? files : new File[0];
    }

    /** Every profile, each with "profile", "version" and (server-side only) "_time" set. */
    static List<Map<String, Object>> all(File dataDir) throws IOException {
        List<Map<String, Object>> profiles = new ArrayList<>();
        for (File file : files(dataDir)) {
            Map<String, Object> profile = Json.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            profile.putIfAbsent("profile", file.getName().substring(0, file.getName().length() - 5));
            profile.putIfAbsent("version", file.lastModified());
            profile.put("_time", file.lastModified());
            profiles.add(profile);
        }
        return profiles;
    }

    static Map<String, Object> named(File dataDir, String name) throws IOException {
        for (Map<String, Object> profile : all(dataDir)) {
            if (name.equals(profile.get("profile"))) {
                return profile;
            }
        }
        return null;
    }

    static long version(File dataDir) {
        long version = 0;
        for (File file : files(dataDir)) {
            version = Math.max(version, file.lastModified());
        }
        return version;
    }

    static long number(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
    }

    /** The phone numbers a profile lists. */
    static List<String> numbers(Map<String, Object> profile) {
        List<String> numbers = new ArrayList<>();
        Object phones = profile.get("phones");
        if (phones instanceof List) {
            for (Object phone : (List<?>) phones) {
                if (phone instanceof Map && ((Map<?, ?>) phone).get("phone") != null) {
                    numbers.add(String.valueOf(((Map<?, ?>) phone).get("phone")));
                }
            }
        }
        return numbers;
    }

    /** A number's SHA-256 as the SDK sends it: each byte in hex, without leading zeros. */
    static String sha256Hex(String number) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(number.getBytes(StandardCharsets.UTF_8))) {
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    /** The SDK's answer: {"profiles": [...], "version", "bloomer"}, server-side fields left out. */
    static Map<String, Object> answer(File dataDir, List<Map<String, Object>> profiles) {
        for (Map<String, Object> profile : profiles) {
            profile.remove("_time");
        }
        long version = version(dataDir);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("profiles", profiles);
        answer.put("version", version);
        answer.put("bloomer", version);
        return answer;
    }
}

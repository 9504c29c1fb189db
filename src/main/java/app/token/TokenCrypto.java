package app.token;

public class TokenCrypto {

    public static String encrypt(String key, String data) {
        return null;
    }

    public static String decrypt(String key, String token) throws Exception {
        return "";
    }

}

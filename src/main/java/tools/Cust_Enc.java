/*
 * Hashes a text with MD5 over its UTF-8 bytes and returns the 32-character lowercase hex digest.
 */
package tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Empreinte du mot de passe stockée dans prefs_cnx
 */
public class Cust_Enc {

    /**
     * MD5 du texte en UTF-8, en hexadécimal minuscule
     */
    public static String md5(String texte) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(texte.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // %02x on a byte prints its unsigned value padded to two digits, so -1 gives "ff"
                // and 10 gives "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5, so this branch is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }
}

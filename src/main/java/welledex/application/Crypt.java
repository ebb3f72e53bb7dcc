package welledex.application;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * keyed one-way form of a password, as the users list stores it (PASS)
 */
public class Crypt {

  /**
   * @param key  the user's name, upper-cased
   * @param text the password
   * @return hex PBKDF2 (HMAC-SHA256, 600000 rounds) of text, salted with key
   */
  public static String EnCrypt(String key, String text) {
    try {
      // Salt, rounds and key length are part of every stored PASS: changing any of them, or the
      // user's name, makes stored passwords stop matching. 256 bits give 64 hex digits.
      byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(text.toCharArray(), ("welledex\0" + key).getBytes(StandardCharsets.UTF_8), 600000, 256)).getEncoded();
      StringBuffer hex = new StringBuffer();
      // %02x keeps the leading zero, so byte 10 gives "0a" and byte -1 gives "ff".
      for (int i = 0; i < hash.length; i++) hex.append(String.format("%02x", hash[i]));
      return hex.toString();
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
  }
}

package welledex.application;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * keyed one-way form of a password, as the users list stores it (PASS)
 */
public class Crypt {

  /**
   * @param key  the user's name, upper-cased
   * @param text the password
   * @return hex SHA-256 of key and text
   */
  public static String EnCrypt(String key, String text) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256").digest((key + "\0" + text).getBytes(StandardCharsets.UTF_8));
      StringBuffer hex = new StringBuffer();
      for (int i = 0; i < hash.length; i++) hex.append(String.format("%02x", hash[i]));
      return hex.toString();
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    }
  }
}

package welledex.application;

/**
 * the last XML string sent to a client
 */
public class LastXMLString {
  public static String lastXMLString;
}

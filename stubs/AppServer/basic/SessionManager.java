// Stand-in for the AppServer framework's SessionManager (the framework can't be had):
// the logged-in sessions, by realSessionID.
package AppServer.basic;

import java.util.Hashtable;

public class SessionManager {
  private static Hashtable sessions = new Hashtable();

  public static void addSession(Session session) {
    sessions.put(Integer.valueOf(session.realSessionID), session);
  }

  public static void rmvSession(Session session) {
    sessions.remove(Integer.valueOf(session.realSessionID));
  }
}

// Stand-in for the AppServer framework's Session (the framework can't be had).
package AppServer.basic;

import java.util.Hashtable;

public class Session {
  public int languageID;
  public int realSessionID;
  public int companyID;
  public int userID;
  private Hashtable params = new Hashtable();

  public void addParam(String name, Object value) {
    if (value == null) params.remove(name); else params.put(name, value);
  }

  public void addIntParam(String name, int value) {
    params.put(name, Integer.valueOf(value));
  }

  public Object getParam(String name) {
    return params.get(name);
  }

  public String getStringParam(String name) {
    Object value = params.get(name);
    return value == null ? null : value.toString();
  }
}

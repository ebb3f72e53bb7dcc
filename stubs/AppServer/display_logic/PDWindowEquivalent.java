// Stand-in for the AppServer framework's PDWindowEquivalent (the framework can't be had):
// a window, given to the client as XML with the frames in its containers.
package AppServer.display_logic;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class PDWindowEquivalent extends PDDisplayEquivalent {
  private boolean modal = false;
  private LinkedHashMap frames = new LinkedHashMap();   // container -> frame

  public void insertFrame(PDFrameEquivalent frame, String container) {
    frames.put(container, frame);
  }

  public void setModal(boolean modal) {
    this.modal = modal;
  }

  public String getWindowLayout() {
    StringBuffer xml = new StringBuffer(open("WINDOW") + " modal=\"" + modal + "\">");
    for (Iterator it = frames.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry)it.next();
      xml.append(((PDFrameEquivalent)entry.getValue()).open("FRAME") + " container=\"" + entry.getKey() + "\"/>");
    }
    return xml + "</WINDOW>";
  }

  public String update() {
    return getWindowLayout();
  }

  /** closes the window on the client */
  public String dispose() {
    return open("WINDOW") + " action=\"dispose\"/>";
  }
}

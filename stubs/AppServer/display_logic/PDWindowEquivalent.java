// Stand-in for the AppServer framework's PDWindowEquivalent (the framework can't be had):
// a window, given to the client as XML with the frames in its containers.
package AppServer.display_logic;

import java.util.LinkedHashMap;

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
    return layout("WINDOW", " modal=\"" + modal + "\"", frames, "FRAME");
  }

  public String update() {
    return getWindowLayout();
  }

  /** closes the window on the client */
  public String dispose() {
    return open("WINDOW") + " action=\"dispose\"/>";
  }
}

// Stand-in for the AppServer framework's PDFrameEquivalent (the framework can't be had):
// a frame, given to the client as XML with the masks in its containers.
package AppServer.display_logic;

import java.util.LinkedHashMap;

public class PDFrameEquivalent extends PDDisplayEquivalent {
  private boolean topFrame = false;
  private LinkedHashMap masks = new LinkedHashMap();   // container -> mask

  public void setTopFrame(boolean topFrame) {
    this.topFrame = topFrame;
  }

  public void insertMask(PDMaskEquivalent mask, String container) {
    masks.put(container, mask);
  }

  public String getFrameLayout() {
    return layout("FRAME", " top=\"" + topFrame + "\"", masks, "MASK");
  }

  public String update() {
    return getFrameLayout();
  }
}

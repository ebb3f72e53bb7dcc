// Stand-in for the AppServer framework's PDFrameEquivalent (the framework can't be had):
// a frame, given to the client as XML with the masks in its containers.
package AppServer.display_logic;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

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
    StringBuffer xml = new StringBuffer(open("FRAME") + " top=\"" + topFrame + "\">");
    for (Iterator it = masks.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry)it.next();
      xml.append(((PDMaskEquivalent)entry.getValue()).open("MASK") + " container=\"" + entry.getKey() + "\"/>");
    }
    return xml + "</FRAME>";
  }

  public String update() {
    return getFrameLayout();
  }
}

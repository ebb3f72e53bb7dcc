// Stand-in for the AppServer framework's XMLDisplayPluginContainer (the framework can't be had):
// what an answer puts in for the client, in order, as one XML document.
package AppServer.display_logic;

import AppServer.basic.PDBasicObject;
import AppServer.basic.Session;

public class XMLDisplayPluginContainer {
  private StringBuffer body = new StringBuffer();

  public XMLDisplayPluginContainer(Session session) {
  }

  public void setDrawMode(String mode) {
    body.append("<DRAWMODE value=\"" + PDBasicObject.escapeXML(mode) + "\"/>");
  }

  public void setMessage(String message) {
    body.append("<MESSAGE>" + PDBasicObject.escapeXML(message) + "</MESSAGE>");
  }

  public void insertWindow(String window) {
    body.append(window);
  }

  public void insertFrame(String frame) {
    body.append(frame);
  }

  void insertMask(String mask) {
    body.append(mask);
  }

  public String getXMLString() {
    return "<DISPLAY>" + body + "</DISPLAY>";
  }
}

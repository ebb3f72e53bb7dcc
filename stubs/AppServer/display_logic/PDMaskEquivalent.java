// Stand-in for the AppServer framework's PDMaskEquivalent (the framework can't be had):
// the data sources (over JDBC, see PDAppServerDataSource) and a mask, given to the client
// as XML with its params.
package AppServer.display_logic;

import AppServer.basic.AccessDeniedException;
import AppServer.basic.PDAppServerException;
import AppServer.basic.PDAppServerList;
import AppServer.basic.PDAppServerRecord;
import AppServer.basic.PDAppServerSelect;
import AppServer.basic.PDAppServerTree;
import AppServer.basic.PDBasicObject;
import AppServer.basic.Session;
import AppServer.business_logic.Application;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class PDMaskEquivalent extends PDDisplayEquivalent {
  /** the application that made the mask */
  public Application application;
  private LinkedHashMap maskParams = new LinkedHashMap();

  public static PDAppServerList getListDatasource(Session session, String object) {
    return new PDAppServerList(object);
  }

  public static PDAppServerTree getTreeDatasource(Session session, String object) {
    return new PDAppServerTree(object);
  }

  public static PDAppServerRecord getRecordDatasource(Session session, String object) {
    return new PDAppServerRecord(object);
  }

  public static PDAppServerSelect getSelectDatasource(Session session, String object) {
    return new PDAppServerSelect(object);
  }

  public String getMaskName() {
    return instanceName;
  }

  public void addMaskParam(String name, Object value) {
    maskParams.put(name, value);
  }

  public void show(Session session, Hashtable params, XMLDisplayPluginContainer rt) throws AccessDeniedException, PDAppServerException {
    rt.insertMask(toXML("show"));
  }

  public void repaint(Session session, Hashtable params, XMLDisplayPluginContainer rt) throws AccessDeniedException, PDAppServerException {
    rt.insertMask(toXML("repaint"));
  }

  /** opens the mask in a window of its own */
  public void showMaskWindow(int x, int y, int width, int height, boolean modal, boolean resizable, Session session, Hashtable params, XMLDisplayPluginContainer rt) throws AccessDeniedException, PDAppServerException {
    PDWindowEquivalent window = application.createWindow(x, y, width, height, resizable, true, false, false, false, "", instanceName + "window");
    PDFrameEquivalent frame = application.createFrame(0, 0, width, height, instanceName + "frame");
    window.setModal(modal);
    window.insertFrame(frame, instanceName + "frame_container");
    frame.insertMask(this, instanceName + "_container");
    rt.insertWindow(window.getWindowLayout());
    rt.insertFrame(frame.getFrameLayout());
    show(session, params, rt);
  }

  /** the request's PARAMS become the mask's params, and the mask is repainted */
  public void generateValue(Session session, String xml, XMLDisplayPluginContainer rt) throws AccessDeniedException, PDAppServerException {
    Hashtable params = PDBasicObject.getXMLParameterList(xml, "APPLICATION.PARAMS", "name");
    maskParams.putAll(params);
    repaint(session, params, rt);
  }

  private String toXML(String action) {
    StringBuffer xml = new StringBuffer(open("MASK") + " action=\"" + action + "\">");
    for (Iterator it = maskParams.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry)it.next();
      xml.append("<PARAM name=\"" + PDBasicObject.escapeXML((String)entry.getKey()) + "\">" + PDBasicObject.escapeXML("" + entry.getValue()) + "</PARAM>");
    }
    return xml + "</MASK>";
  }
}

// Stand-in for the AppServer framework's display classes (the framework can't be had):
// what windows, frames and masks share, their instance name and their XML element.
package AppServer.display_logic;

import AppServer.basic.PDBasicObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class PDDisplayEquivalent {
  /** the name the application registers it under */
  public String instanceName;
  /** the place on the screen, where the application gave one */
  public String geometry = "";

  /** the start of its element, with its instance name and its class name (the client's layout) */
  protected String open(String tag) {
    return "<" + tag + " instance=\"" + PDBasicObject.escapeXML(instanceName) + "\" class=\"" + getClass().getName() + "\"" + geometry;
  }

  /** its element, with the parts (by container) in it */
  protected String layout(String tag, String attributes, LinkedHashMap parts, String partTag) {
    StringBuffer xml = new StringBuffer(open(tag) + attributes + ">");
    for (Iterator it = parts.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry)it.next();
      xml.append(((PDDisplayEquivalent)entry.getValue()).open(partTag) + " container=\"" + entry.getKey() + "\"/>");
    }
    return xml + "</" + tag + ">";
  }
}

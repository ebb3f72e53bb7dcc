/*
 * Reads the session's "helplink_data" array into the help mask's single parameter, then hands off
 * to the inherited show.
 */
package welledex.masks;

import AppServer.basic.AccessDeniedException;
import AppServer.basic.PDAppServerException;
import AppServer.basic.Session;
import AppServer.display_logic.PDMaskEquivalent;
import AppServer.display_logic.XMLDisplayPluginContainer;

import java.util.Hashtable;

/**
 * help dialog: shows the help text that WOWServer.showHelp leaves in the session
 */
public class Mask_helpmaskImpl extends PDMaskEquivalent {

  public void show(Session session, Hashtable params, XMLDisplayPluginContainer rt) throws AccessDeniedException, PDAppServerException {
    String[] helplink_data = (String[])session.getParam("helplink_data");
    // only the first array element is used; if the session holds no entry, an empty string is
    // passed instead of null.
    addMaskParam("helplink_data", helplink_data == null ? "" : helplink_data[0]);
    super.show(session, params, rt);
  }
}

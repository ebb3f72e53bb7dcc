// Stand-in for the AppServer framework's Application (the framework can't be had):
// the base of an application that the host hands each client request, with its
// registry of windows, frames and masks by instance name.
package AppServer.business_logic;

import AppServer.basic.AccessDeniedException;
import AppServer.basic.PDAppServerException;
import AppServer.basic.PDBasicObject;
import AppServer.basic.Session;
import AppServer.display_logic.PDDisplayEquivalent;
import AppServer.display_logic.PDFrameEquivalent;
import AppServer.display_logic.PDMaskEquivalent;
import AppServer.display_logic.PDWindowEquivalent;
import AppServer.display_logic.XMLDisplayPluginContainer;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import wow.basic.dialog.Button;
import wow.basic.dialog.Input;
import wow.basic.dialog.InputResult;

public abstract class Application {
  public Hashtable containers = new Hashtable();
  public Hashtable windows = new Hashtable();
  public Hashtable frames = new Hashtable();
  public Hashtable masks = new Hashtable();

  public abstract String generateResult(Session session, String parametersXML) throws PDAppServerException, AccessDeniedException;

  public String serializeObject(Object object) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XMLEncoder encoder = new XMLEncoder(out, "UTF-8", true, 0);
    encoder.writeObject(object);
    encoder.close();
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  /** today's date in the pattern */
  public String getDate(Locale locale, String pattern) {
    return new SimpleDateFormat(pattern, locale).format(new Date());
  }

  // display: windows, frames and masks by instance name

  public PDFrameEquivalent getFrame(Session session, String className, String instanceName) throws PDAppServerException {
    return (PDFrameEquivalent)get(frames, className, instanceName);
  }

  public PDMaskEquivalent getMask(Session session, String className, String instanceName) throws PDAppServerException {
    PDMaskEquivalent mask = (PDMaskEquivalent)get(masks, className, instanceName);
    mask.application = this;
    containers.put(instanceName, mask);
    return mask;
  }

  public PDWindowEquivalent getWindow(Session session, String className, String instanceName) throws PDAppServerException {
    return (PDWindowEquivalent)get(windows, className, instanceName);
  }

  public PDWindowEquivalent getWindow(String instanceName) {
    return (PDWindowEquivalent)windows.get(instanceName);
  }

  /** the one registered under the name, else a new one of the class, registered */
  private PDDisplayEquivalent get(Hashtable registry, String className, String instanceName) throws PDAppServerException {
    PDDisplayEquivalent object = (PDDisplayEquivalent)registry.get(instanceName);
    if (object == null) {
      try {
        object = (PDDisplayEquivalent)Class.forName(className).getDeclaredConstructor().newInstance();
      } catch (Exception ex) {
        throw new PDAppServerException(-10011, "Could not load " + className + ": " + ex);
      }
      register(registry, object, instanceName);
    }
    return object;
  }

  private static PDDisplayEquivalent register(Hashtable registry, PDDisplayEquivalent object, String instanceName) {
    object.instanceName = instanceName;
    registry.put(instanceName, object);
    return object;
  }

  public PDWindowEquivalent createWindow(int x, int y, int width, int height, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, String title, String instanceName) {
    PDWindowEquivalent window = new PDWindowEquivalent();
    window.geometry = " x=\"" + x + "\" y=\"" + y + "\" width=\"" + width + "\" height=\"" + height + "\" title=\"" + PDBasicObject.escapeXML(title) + "\"";
    return (PDWindowEquivalent)register(windows, window, instanceName);
  }

  public PDFrameEquivalent createFrame(int x, int y, int width, int height, String instanceName) {
    PDFrameEquivalent frame = new PDFrameEquivalent();
    frame.geometry = " x=\"" + x + "\" y=\"" + y + "\" width=\"" + width + "\" height=\"" + height + "\"";
    return (PDFrameEquivalent)register(frames, frame, instanceName);
  }

  /**
   * Calls the public method of that name taking (Session, Hashtable, XMLDisplayPluginContainer)
   * on the application, or on the mask registered under maskInstance.
   */
  public void callFunction(String maskInstance, String function, Session session, Hashtable params, XMLDisplayPluginContainer rt) throws Exception {
    Object target = maskInstance == null ? this : containers.get(maskInstance);
    if (target == null) throw new PDAppServerException(-10010, "Mask " + maskInstance + " not found");
    Method method;
    try {
      method = target.getClass().getMethod(function, Session.class, Hashtable.class, XMLDisplayPluginContainer.class);
    } catch (NoSuchMethodException ex) {
      throw new PDAppServerException(-10009, "unknown function: " + function);
    }
    try {
      method.invoke(target, session, params, rt);
    } catch (InvocationTargetException ex) {
      if (ex.getCause() instanceof Error) throw (Error)ex.getCause();
      throw (Exception)ex.getCause();
    }
  }

  // dialogs, wizards, images and expiry: nothing by default

  public void setDialogInputResult(InputResult input_result) {
  }

  public InputResult getDialogInputResult() {
    return null;
  }

  public void showDialog(boolean block, String message, Button btn1, Button btn2, Button btn3, Button btn4, String callback_function, Session session, Hashtable trigger_parameters, XMLDisplayPluginContainer xml_plugin_container) throws PDAppServerException {
  }

  public void showDialog(boolean block, String image, String name, String message, Input input, Button btn1, Button btn2, Button btn3, Button btn4, String callback_function, Session session, Hashtable trigger_parameters, XMLDisplayPluginContainer xml_plugin_container) throws PDAppServerException {
  }

  public void showDialog(boolean semimodal, boolean block, boolean close_after_userinput, String image, String name, String message, Input input, Button btn1, Button btn2, Button btn3, Button btn4, String callback_function, Session session, Hashtable trigger_parameters, XMLDisplayPluginContainer xml_plugin_container) throws PDAppServerException {
  }

  public void showDialog(boolean block, boolean close_after_userinput, String wizard_base, String page, Button btn1, Button btn2, Button btn3, Button btn4, String callback_function, Session session, Hashtable trigger_parameters, XMLDisplayPluginContainer xml_plugin_container) throws PDAppServerException {
  }

  public void hideDialog(String dialog, Session session, Hashtable parameters, XMLDisplayPluginContainer xml_plugin_container) throws PDAppServerException {
  }

  public void requestDialogStatus(String dialog, Session session, Hashtable parameters, XMLDisplayPluginContainer xml_plugin_container) throws PDAppServerException {
  }

  public String[] getWizardPath(int wizardID, Session session, Hashtable parameters, XMLDisplayPluginContainer xml_plugin_container) throws PDAppServerException {
    return null;
  }

  public String getWizard(int wizardID, Session session, Hashtable parameters, XMLDisplayPluginContainer xml_plugin_container) throws PDAppServerException {
    return null;
  }

  public String getImagePath(int imageID, Session session, Hashtable parameters, XMLDisplayPluginContainer xml_plugin_container) throws PDAppServerException {
    return null;
  }

  public long getDataExpireDate(long right, int arrayPosition, Session session) {
    return 0;
  }
}

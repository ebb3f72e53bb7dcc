// Stand-in for the AppServer framework's PDBasicObject (the framework can't be had):
// the static helpers the project calls, reading the client's XML with the JDK's parser.
package AppServer.basic;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class PDBasicObject {

  /** the attribute of the element at the dotted path from the root, "" when absent */
  public static String getXMLAttribute(String xml, String path, String attribute) throws PDAppServerException {
    Element element = getElement(xml, path);
    return element == null ? "" : element.getAttribute(attribute);
  }

  /** each child's attribute (its name) to the child's text */
  public static Hashtable getXMLParameterList(String xml, String path, String attribute) throws PDAppServerException {
    Hashtable list = new Hashtable();
    Element element = getElement(xml, path);
    if (element == null) return list;
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element) {
        list.put(((Element)child).getAttribute(attribute), child.getTextContent());
      }
    }
    return list;
  }

  private static Element getElement(String xml, String path) throws PDAppServerException {
    Element element;
    try {
      element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new InputSource(new StringReader(xml))).getDocumentElement();
    } catch (Exception ex) {
      throw new PDAppServerException("XML can not be read: " + ex.getMessage());
    }
    String[] names = getStringArray(path, ".");
    if (!element.getTagName().equals(names[0])) return null;
    for (int i = 1; i < names.length && element != null; i++) {
      Node child = element.getFirstChild();
      while (child != null && !(child instanceof Element && ((Element)child).getTagName().equals(names[i]))) {
        child = child.getNextSibling();
      }
      element = (Element)child;
    }
    return element;
  }

  public static String[] getStringArray(String text, String delimiters) {
    if (text == null) return new String[0];
    StringTokenizer tok = new StringTokenizer(text, delimiters);
    String[] pieces = new String[tok.countTokens()];
    for (int i = 0; i < pieces.length; i++) pieces[i] = tok.nextToken();
    return pieces;
  }

  public static int getInt(String text) {
    try {
      return Integer.parseInt(text.trim());
    } catch (Exception ex) {
      return 0;
    }
  }

  public static void setError(int sessionID, String className, String method, int code, String message) throws PDAppServerException {
    log(sessionID, className, method, 1, message);
    throw new PDAppServerException(code, message);
  }

  public static void setError(String className, String method, int code, String message) throws PDAppServerException {
    setError(0, className, method, code, message);
  }

  public static void setError(String className, String method, int code) throws PDAppServerException {
    setError(0, className, method, code, "error " + code + " in " + className + "." + method);
  }

  public static void log(int sessionID, String className, String method, int level, String message) {
    System.out.println("Log:... [" + level + "] [SESSION " + sessionID + "] " + className + "." + method + ": " + message);
  }

  /** text as XML character data (stand-in's own helper) */
  public static String escapeXML(String text) {
    if (text == null) return "";
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}

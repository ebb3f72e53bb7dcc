// Stand-in for the AppServer framework's PDAppServerException (the framework can't be had).
package AppServer.basic;

public class PDAppServerException extends Exception {
  private int code;

  public PDAppServerException(String message) {
    super(message);
  }

  public PDAppServerException(int code, String message) {
    super(message);
    this.code = code;
  }

  /** the error as a small XML document, for the client */
  public String getXMLResult() {
    return "<ERROR code=\"" + code + "\">" + PDBasicObject.escapeXML(getMessage()) + "</ERROR>";
  }
}

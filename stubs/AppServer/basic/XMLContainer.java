// Stand-in for the AppServer framework's XMLContainer (the framework can't be had).
package AppServer.basic;

public abstract class XMLContainer {
  public abstract String getXMLString();
}

// Stand-in for the AppServer framework's PDAppServerListRow (the framework can't be had).
package AppServer.basic;

public class PDAppServerListRow {
  public int row_id;
  public String[] row_data;
}

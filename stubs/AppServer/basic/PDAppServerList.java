// Stand-in for the AppServer framework's list data source (the framework can't be had), over JDBC.
package AppServer.basic;

import java.util.Vector;

public class PDAppServerList extends PDAppServerDataSource {

  public PDAppServerList(String object) {
    super(object);
  }

  public void setFilter(String field, int type, String[] values) {
    String[] filter = new String[values.length + 1];
    filter[0] = field;
    System.arraycopy(values, 0, filter, 1, values.length);
    filters.add(filter);
  }

  public void clearFilter() {
    filters.clear();
  }

  public void setFieldOrder(String field, int type) {
    orders.add(new String[] {field, "" + type});
  }

  /** the rows from minIndex to maxIndex (0-based, inclusive; -1: to the end) */
  public PDAppServerListRow[] getBlockDataByIndex(int minIndex, int maxIndex, String[] fields) throws PDAppServerException {
    return (PDAppServerListRow[])toRows(select(fields, null, null, minIndex, maxIndex), new PDAppServerListRow[0]);
  }

  static PDAppServerListRow[] toRows(Vector rows, PDAppServerListRow[] array) {
    for (int i = 0; i < rows.size(); i++) {
      String[] row = (String[])rows.get(i);
      PDAppServerListRow listRow = array instanceof PDAppServerTreeNode[] ? new PDAppServerTreeNode() : new PDAppServerListRow();
      listRow.row_id = Integer.parseInt(row[0]);
      listRow.row_data = data(row);
      rows.set(i, listRow);
    }
    return (PDAppServerListRow[])rows.toArray(array);
  }
}

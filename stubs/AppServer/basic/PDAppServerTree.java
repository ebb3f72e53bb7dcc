// Stand-in for the AppServer framework's tree data source (the framework can't be had), over JDBC:
// a node's parent is its PARENT_ID column, root nodes have 0 or NULL there.
package AppServer.basic;

public class PDAppServerTree extends PDAppServerDataSource {
  private String[] fields;

  public PDAppServerTree(String object) {
    super(object);
  }

  public void addFilter(String field, int type, String value) {
    filters.add(new String[] {field, value});
  }

  public void addOrder(String field, int type) {
    orders.add(new String[] {field, "" + type});
  }

  /** the first root node, with the fields named (which the later calls give too; all, before any is named) */
  public PDAppServerTreeNode getParentTreeNode(String[] fields) throws PDAppServerException {
    this.fields = fields;
    PDAppServerListRow[] nodes = PDAppServerList.toRows(select(fields, "(PARENT_ID=0 OR PARENT_ID IS NULL)", new Object[0], 0, 0), new PDAppServerTreeNode[0]);
    return nodes.length == 0 ? null : (PDAppServerTreeNode)nodes[0];
  }

  public PDAppServerTreeNode[] getBlockDataByParentID(int parentID) throws PDAppServerException {
    return (PDAppServerTreeNode[])PDAppServerList.toRows(select(fields, "PARENT_ID=?", new Object[] {Integer.valueOf(parentID)}, 0, -1), new PDAppServerTreeNode[0]);
  }
}

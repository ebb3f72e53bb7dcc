// Stand-in for the AppServer framework's PDAppServerTreeNode (the framework can't be had): a row of a tree.
package AppServer.basic;

public class PDAppServerTreeNode extends PDAppServerListRow {
}

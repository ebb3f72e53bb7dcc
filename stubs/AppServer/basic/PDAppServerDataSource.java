// Stand-in for the AppServer framework's data sources (the framework can't be had).
// The object's name is a table of that name in the database at the JDBC URL of the
// system property appserver.db.url; its first column is the record id. A master record
// id above 0 keeps the rows whose MASTER_ID is that id. Filters compare for equality
// (one of several values); an order is ascending, or descending for order type 1.
package AppServer.basic;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class PDAppServerDataSource {
  public static final int FILTER_EQUAL = 0;

  protected String object;
  protected int masterRecordID = 0;
  protected Vector filters = new Vector();    // String[] {field, value, value, ...}
  protected Vector orders = new Vector();     // String[] {field, type}

  protected PDAppServerDataSource(String object) {
    this.object = object;
  }

  public void setMasterRecordID(int masterRecordID) {
    this.masterRecordID = masterRecordID;
  }

  protected static String name(String identifier) {
    return "\"" + identifier.toUpperCase().replace("\"", "\"\"") + "\"";
  }

  protected Connection connect() throws SQLException {
    return DriverManager.getConnection(System.getProperty("appserver.db.url"));
  }

  protected String idColumn(Connection connection) throws SQLException {
    try (ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM " + name(object) + " WHERE 1=0")) {
      return name(rs.getMetaData().getColumnName(1));
    }
  }

  /**
   * Rows of the table, with the master record, the filters and the orders, and the
   * condition given (with its arguments): each row its id, then the fields as strings
   * (all columns after the id when fields is null).
   */
  protected Vector select(String[] fields, String condition, Object[] args, int minIndex, int maxIndex) throws PDAppServerException {
    StringBuffer sql = new StringBuffer("SELECT * FROM " + name(object) + " WHERE 1=1");
    Vector values = new Vector();
    if (masterRecordID > 0) {
      sql.append(" AND MASTER_ID=?");
      values.add(Integer.valueOf(masterRecordID));
    }
    for (int i = 0; i < filters.size(); i++) {
      String[] filter = (String[])filters.get(i);
      sql.append(" AND (1=0");
      for (int j = 1; j < filter.length; j++) {
        sql.append(" OR " + name(filter[0]) + "=?");
        values.add(filter[j]);
      }
      sql.append(")");
    }
    try (Connection connection = connect()) {
      if (condition != null) {
        sql.append(" AND " + condition.replace("#ID#", idColumn(connection)));
        for (int i = 0; i < args.length; i++) values.add(args[i]);
      }
      for (int i = 0; i < orders.size(); i++) {
        String[] order = (String[])orders.get(i);
        sql.append(i == 0 ? " ORDER BY " : ", ").append(name(order[0])).append("1".equals(order[1]) ? " DESC" : " ASC");
      }
      PreparedStatement statement = connection.prepareStatement(sql.toString());
      for (int i = 0; i < values.size(); i++) statement.setObject(i + 1, values.get(i));
      Vector rows = new Vector();
      try (ResultSet rs = statement.executeQuery()) {
        for (int index = 0; rs.next() && (maxIndex < 0 || index <= maxIndex); index++) {
          if (index < minIndex) continue;
          String[] row = new String[fields == null ? rs.getMetaData().getColumnCount() : fields.length + 1];
          row[0] = rs.getString(1);
          for (int i = 0; i < row.length - 1; i++) {
            String value = fields == null ? rs.getString(i + 2) : rs.getString(fields[i]);
            row[i + 1] = value == null ? "" : value;
          }
          rows.add(row);
        }
      }
      return rows;
    } catch (SQLException ex) {
      throw new PDAppServerException("Data source " + object + ": " + ex.getMessage());
    }
  }

  /** runs an update; the number of rows it touched, or the generated id for an insert */
  protected int update(String sql, Vector values, boolean insert) throws PDAppServerException {
    try (Connection connection = connect()) {
      PreparedStatement statement = connection.prepareStatement(sql.replace("#ID#", idColumn(connection)),
          insert ? PreparedStatement.RETURN_GENERATED_KEYS : PreparedStatement.NO_GENERATED_KEYS);
      for (int i = 0; i < values.size(); i++) statement.setObject(i + 1, values.get(i));
      int count = statement.executeUpdate();
      if (!insert) return count;
      try (ResultSet keys = statement.getGeneratedKeys()) {
        keys.next();
        return keys.getInt(1);
      }
    } catch (SQLException ex) {
      throw new PDAppServerException("Data source " + object + ": " + ex.getMessage());
    }
  }

  /** the fields of the record with that id, null when there is none */
  protected String[] getFields(int recordID, String[] fields) throws PDAppServerException {
    Vector rows = select(fields, "#ID#=?", new Object[] {Integer.valueOf(recordID)}, 0, 0);
    return rows.isEmpty() ? null : data((String[])rows.get(0));
  }

  protected static String[] data(String[] row) {
    String[] data = new String[row.length - 1];
    System.arraycopy(row, 1, data, 0, data.length);
    return data;
  }
}

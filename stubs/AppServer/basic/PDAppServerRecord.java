// Stand-in for the AppServer framework's record data source (the framework can't be had), over JDBC.
package AppServer.basic;

import java.util.Vector;

public class PDAppServerRecord extends PDAppServerDataSource {

  public PDAppServerRecord(String object) {
    super(object);
  }

  public String[] getFieldsByRecordID(String[] fields, int recordID) throws PDAppServerException {
    return getFields(recordID, fields);
  }

  public int newRecord(String[] fields, String[] values, int masterRecordID) throws PDAppServerException {
    return insert(null, fields, values, masterRecordID);
  }

  public int newRecordWithID(int recordID, String[] fields, String[] values, int masterRecordID) throws PDAppServerException {
    insert(Integer.valueOf(recordID), fields, values, masterRecordID);
    return recordID;
  }

  private int insert(Integer recordID, String[] fields, String[] values, int masterRecordID) throws PDAppServerException {
    StringBuffer names = new StringBuffer();
    StringBuffer marks = new StringBuffer();
    Vector args = new Vector();
    if (recordID != null) add(names, marks, args, "#ID#", recordID);
    if (masterRecordID > 0) add(names, marks, args, "MASTER_ID", Integer.valueOf(masterRecordID));
    for (int i = 0; i < fields.length; i++) add(names, marks, args, name(fields[i]), values[i]);
    return update("INSERT INTO " + name(object) + " (" + names + ") VALUES (" + marks + ")", args, recordID == null);
  }

  private static void add(StringBuffer names, StringBuffer marks, Vector args, String name, Object value) {
    if (names.length() > 0) { names.append(", "); marks.append(", "); }
    names.append(name);
    marks.append("?");
    args.add(value);
  }

  public void editRecord(int recordID, String[] fields, String[] values) throws PDAppServerException {
    StringBuffer sql = new StringBuffer("UPDATE " + name(object) + " SET ");
    Vector args = new Vector();
    for (int i = 0; i < fields.length; i++) {
      sql.append(i == 0 ? "" : ", ").append(name(fields[i])).append("=?");
      args.add(values[i]);
    }
    args.add(Integer.valueOf(recordID));
    if (update(sql + " WHERE #ID#=?", args, false) == 0) throw new PDAppServerException("no record " + recordID + " in " + object);
  }

  public void deleteRecord(int recordID) throws PDAppServerException {
    Vector args = new Vector();
    args.add(Integer.valueOf(recordID));
    if (update("DELETE FROM " + name(object) + " WHERE #ID#=?", args, false) == 0) throw new PDAppServerException("no record " + recordID + " in " + object);
  }
}

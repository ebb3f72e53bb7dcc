// Stand-in for the AppServer framework's select data source (the framework can't be had), over JDBC.
package AppServer.basic;

public class PDAppServerSelect extends PDAppServerDataSource {

  public PDAppServerSelect(String object) {
    super(object);
  }

  public void addFilter(String field, String value) {
    filters.add(new String[] {field, value});
  }

  /** the fields of the record that passes the filters, null when there is none */
  public String[] getFieldsByRecordID(int recordID, String[] fields) throws PDAppServerException {
    return getFields(recordID, fields);
  }
}

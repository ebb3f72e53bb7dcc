/*
 * Serves data requests from an XML client. generateResult reads a function name and a parameter
 * table from the request XML and routes them to one of four handlers, for list, tree, record and
 * select data sources. Each handler gets its data source from PDMaskEquivalent for the session and
 * the named object, and copies the masterRecordID plus any filter and order entries from the
 * parameters onto it. It then returns the serialized result as a string. The dialog, wizard,
 * image, message and configuration methods are empty or return null, 0 or an empty string.
 */
package welledex.application;

import AppServer.basic.AccessDeniedException;
import AppServer.basic.PDAppServerException;
import AppServer.basic.PDAppServerList;
import AppServer.basic.PDAppServerRecord;
import AppServer.basic.PDAppServerSelect;
import AppServer.basic.PDAppServerTree;
import AppServer.basic.PDAppServerTreeNode;
import AppServer.basic.PDBasicObject;
import AppServer.basic.Session;
import AppServer.business_logic.Application;
import AppServer.display_logic.PDMaskEquivalent;
import AppServer.display_logic.XMLDisplayPluginContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Hashtable;
import java.util.StringTokenizer;

import wow.basic.dialog.Button;
import wow.basic.dialog.Input;
import wow.basic.dialog.InputResult;

public class XMLServerApplication extends Application{

    /**
     * Dialog input is not kept: the setter discards its argument and getDialogInputResult always
     * returns null.
     */
    @Override
    public void setDialogInputResult(InputResult input_result){
        
    }
    
    @Override
    public InputResult getDialogInputResult(){
        return null;
    }

    @Override
    public void showDialog(boolean block, String message, Button btn1, Button btn2, Button btn3, Button btn4, String callback_function, Session session, Hashtable trigger_parameters, XMLDisplayPluginContainer xml_plugin_container) throws PDAppServerException {
        return;
    }

    public void showDialog(boolean block, String image, String message, Button btn1, Button btn2, Button btn3, Button btn4, String callback_function, Session session, Hashtable trigger_parameters, XMLDisplayPluginContainer xml_plugin_container) throws PDAppServerException {
        return;
    }

    @Override
    public void showDialog(boolean block, String image, String name, String message, Input input, Button btn1, Button btn2, Button btn3, Button btn4, String callback_function, Session session, Hashtable trigger_parameters, XMLDisplayPluginContainer xml_plugin_container) throws PDAppServerException {
        return;
    }
    
    @Override
    public void showDialog(boolean semimodal, boolean block, boolean close_after_userinput, String image, String name, String message, Input input, Button btn1, Button btn2, Button btn3, Button btn4, String callback_function, Session session, Hashtable trigger_parameters, XMLDisplayPluginContainer xml_plugin_container) throws PDAppServerException {
        return;
    }
    
    @Override
    public void showDialog(boolean block, boolean close_after_userinput, String wizard_base,String page, Button btn1, Button btn2, Button btn3, Button btn4, String callback_function, Session session, Hashtable trigger_parameters, XMLDisplayPluginContainer xml_plugin_container) throws PDAppServerException {
        return;
    }

    public void showDialog(boolean block, boolean close_after_userinput, String html, Button btn1, Button btn2, Button btn3, Button btn4, String callback_function, Session session, Hashtable trigger_parameters, XMLDisplayPluginContainer xml_plugin_container) throws PDAppServerException {
        return;
    }

    public void showDialog(boolean block, boolean close_after_userinput, String title, String image, String message, Input input, Button btn1, Button btn2, Button btn3, Button btn4, String callback_function, Session session, Hashtable trigger_parameters, XMLDisplayPluginContainer xml_plugin_container) throws PDAppServerException {
        return;
    }

    public void showDialog(boolean semimodal, boolean block, boolean close_after_userinput, String wizard_base, String page, Button btn1, Button btn2, Button btn3, Button btn4, String callback_function, Session session, Hashtable trigger_parameters, XMLDisplayPluginContainer xml_plugin_container) throws PDAppServerException {
        return;
    }

    public void showDialog(boolean semimodal, boolean block, boolean close_after_userinput, String html, Button btn1, Button btn2, Button btn3, Button btn4, String callback_function, Session session, Hashtable trigger_parameters, XMLDisplayPluginContainer xml_plugin_container) throws PDAppServerException {
        return;
    }
    
    /**
     * Entry point for one request. application_prefix is put into the session before the XML is
     * read. The function name comes from the name attribute of APPLICATION.FUNCTION, and the
     * parameter table is built from the APPLICATION.PARAMS entries keyed by their name attribute.
     */
    @Override
    public String generateResult(Session session, String parametersXML) throws PDAppServerException, AccessDeniedException {
        // Container fuer XML-Plugins erstellen...
        XMLDisplayPluginContainer xml_plugin_container = new XMLDisplayPluginContainer(session);
        
        // Prefix fuer Funktionsaufrufe...
        session.addParam("application_prefix", "APPLICATION");
        
        // ...damit dann fuer den Funktionsnamen...
        String function_name = PDBasicObject.getXMLAttribute(parametersXML, "APPLICATION.FUNCTION", "name");
        
        // ... und die Parameter ausgelesen werden...
        Hashtable parameters = PDBasicObject.getXMLParameterList(parametersXML, "APPLICATION.PARAMS", "name");
        
        // |Je nach Funktionsname wird eine andere Methode ausgeloest|
        // ...und fertig!
        String out_string = "";
        // Exact, case-sensitive match, with the literal on the left so a null function_name is
        // handled too. Null or unknown names reach the last branch, which records error 10021 for
        // session.realSessionID and leaves out_string empty. The caller then gets an empty string
        // rather than an exception.
        if ("getListData".equals(function_name)) {
            out_string = getListData(session, parameters);
        }else if ("getTreeData".equals(function_name)) {
            out_string = getTreeData(session, parameters);
        }else if ("getRecordData".equals(function_name)) {
            out_string = getRecordData(session, parameters);
        }else if ("getSelectData".equals(function_name)) {
            out_string = getSelectData(session, parameters);
        }else {
            // Error erstellen und damit arbeiten
            PDBasicObject.setError(session.realSessionID, "XMLServerApplication", "generateResult()", 10021, "unknown function: " + function_name);
        }
        
        // Static field on LastXMLString, so it holds the output of whichever request last reached
        // this line, whatever its session; an unknown function stores the empty string.
        LastXMLString.lastXMLString = out_string;
        
        // Ergebnis zusaetzlich als Datei ablegen, Fehler werden ignoriert
        try {
            // The file is overwritten on every call, so it holds one result at a time; the string
            // returned below is the same whether or not the write succeeds.
            FileWriter fw = new FileWriter(new File("c:\\temp\\sendString.xml"));
            fw.write(out_string);
            fw.close();
        } catch (Exception ex) {
        }
        
        return out_string;
    }
    
    /**
     * Builds one block of list rows. The fields parameter is split on ';' to choose the columns.
     * The window passed to getBlockDataByIndex is minIndex and maxIndex, and how those bounds are
     * applied is up to PDAppServerList.
     */
    public String getListData(Session session, Hashtable parameters) throws PDAppServerException{
        String object = (String)parameters.get("object");
        String[] fields_string_array = PDBasicObject.getStringArray((String)parameters.get("fields"), ";");
        int masterRecordID = PDBasicObject.getInt((String)parameters.get("masterRecordID"));
        int filterCount = PDBasicObject.getInt((String)parameters.get("filtercount"));
        int orderCount = PDBasicObject.getInt((String)parameters.get("ordercount"));
        int minIndex = PDBasicObject.getInt((String)parameters.get("minIndex"));
        int maxIndex = PDBasicObject.getInt((String)parameters.get("maxIndex"));
        PDAppServerList list = PDMaskEquivalent.getListDatasource(session, object);
        
        // Any value of zero or below is normalised to 0, e.g. a masterRecordID of -1 reaches the
        // list as 0.
        if(masterRecordID > 0){
            list.setMasterRecordID(masterRecordID);
        }else{
            list.setMasterRecordID(0);
        }
        
        //Filter setzen
        for(int i = 0; i < filterCount; i++){
            // Entries are read from keys filter0 up to filter(filtercount-1) in the form
            // fieldname:type:values. The values part goes to PDBasicObject.getStringArray with the
            // separator {$}. The tokenizer is built outside the try, so filtercount must not
            // exceed the entries actually sent. Only a malformed entry is caught, printed and
            // skipped, and the other filters still apply.
            String filter = (String)parameters.get("filter" + i);
            StringTokenizer tok = new StringTokenizer(filter, ":");
            try{
                String fieldname = tok.nextToken();
                int filterType = PDBasicObject.getInt(tok.nextToken());
                String[] values = PDBasicObject.getStringArray(tok.nextToken(), "{$}");

                // All parsed values are passed to the list, whereas the tree and select handlers
                // pass only the first value.
                list.setFilter(fieldname, filterType, values);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        
        //Sortierung setzen
        for(int i = 0; i < orderCount; i++){
            // Order entries take the form fieldname:orderType under keys order0 onwards. What each
            // orderType number means is decided by PDAppServerList.setFieldOrder. A malformed
            // entry is printed and skipped.
            String order = (String)parameters.get("order" + i);
            StringTokenizer tok = new StringTokenizer(order, ":");
            try{
                String fieldname = tok.nextToken();
                int orderType = PDBasicObject.getInt(tok.nextToken());
                list.setFieldOrder(fieldname, orderType);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        
        return serializeObject(list.getBlockDataByIndex(minIndex, maxIndex, fields_string_array));
    }

    /**
     * Configures a tree data source much like getListData, then branches on the function
     * parameter. getParentTreeNode returns one node located from a list of field names.
     * getBlockDataByParentID returns the node block for parentID. A null result from either throws
     * PDAppServerException instead of returning an empty string.
     */
    public String getTreeData(Session session, Hashtable parameters) throws PDAppServerException{
        String object = (String)parameters.get("object");
        int masterRecordID = PDBasicObject.getInt((String)parameters.get("masterRecordID"));
        int filterCount = PDBasicObject.getInt((String)parameters.get("filtercount"));
        int orderCount = PDBasicObject.getInt((String)parameters.get("ordercount"));
        int parentID = PDBasicObject.getInt((String)parameters.get("parentID"));
        String function = (String)parameters.get("function");
        
        StringBuffer buffer = new StringBuffer();
        PDAppServerTree tree = PDMaskEquivalent.getTreeDatasource(session, object);
        if(masterRecordID > 0){
            tree.setMasterRecordID(masterRecordID);
        }else{
            tree.setMasterRecordID(0);
        }
        
        //Filter setzen
        for(int i = 0; i < filterCount; i++){
            // Same fieldname:type:values format as the list filters, but only values[0] goes to
            // addFilter, and a malformed entry is skipped with nothing printed.
            String filter = (String)parameters.get("filter" + i);
            StringTokenizer tok = new StringTokenizer(filter, ":");
            try{
                //Parameterliste: Fieldname : Operator : FilterObject
                String fieldname = tok.nextToken();
                int filterType = PDBasicObject.getInt(tok.nextToken());
                String[] values = PDBasicObject.getStringArray(tok.nextToken(), "{$}");
                tree.addFilter(fieldname, filterType, values[0]);
            }catch(Exception ex){
                //Fieldname bzw. Operator oder FilterObject ist nicht vorhanden
            }
        }
        
        //Sortierung setzen
        for(int i = 0; i < orderCount; i++){
            // Same fieldname:orderType format as the list orders; bad entries are skipped silently
            // here.
            String order = (String)parameters.get("order" + i);
            StringTokenizer tok = new StringTokenizer(order, ":");
            try{
                String fieldname = tok.nextToken();
                int orderType = PDBasicObject.getInt(tok.nextToken());
                tree.addOrder(fieldname, orderType);
            }catch(Exception ex){
                //Fieldname bzw. Operator ist nicht vorhanden
            }
        }
        
        if ("getParentTreeNode".equals(function)) {
            
            // Read with toString and Integer.parseInt outside any try, so fieldnamescount and
            // every fieldname_i up to it must be present and numeric where required. For example,
            // fieldnamescount=2 reads fieldname_0 and fieldname_1 into a two-element array in that
            // order.
            int fieldname_count = Integer.parseInt(parameters.get("fieldnamescount").toString());
            String[] fieldnames = new String[fieldname_count];
            
            for (int i = 0; i < fieldname_count; i++) {
                fieldnames[i] = parameters.get("fieldname_" + i).toString();
            }
            
            PDAppServerTreeNode tree_node = tree.getParentTreeNode(fieldnames);
            
            if (tree_node != null) {
                return serializeObject(tree_node);
            }else {
                throw new PDAppServerException("Log:... Fehler: XMLServerApplication.getTreeData(getParentTreeNode): tree_nodes = null");
            }
        } else if ("getBlockDataByParentID".equals(function)) {
            
            // parentID was parsed above for every call, but it is used only in this branch.
            PDAppServerTreeNode[] tree_nodes = tree.getBlockDataByParentID(parentID);
            
            if (tree_nodes != null) {
                return serializeObject(tree_nodes);
            }else {
                throw new PDAppServerException("Log:... Fehler: XMLServerApplication.getTreeData(getBlockDataByParentID): tree_nodes = null");
            }
            
        }

        // Reached only when function matches neither name. buffer was never appended to, so both
        // the file written here and the returned string are empty.
        try {
            FileOutputStream out = new FileOutputStream("C:\\Temp\\tree_data_" + object + ".xml");
            out.write(buffer.toString().getBytes());
            out.close();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        
        return new String(buffer);
    }
    
    /**
     * Dispatches on function_type to create, read, edit or delete one record of the named object.
     * field_names is split on ';' and field_values on '$' into an array of the same length, so
     * values line up with fields by position. Creation and edit go through the synchronized
     * newRecord, while reads and deletes use the record fetched here. An unrecognised
     * function_type returns the empty string.
     */
    public String getRecordData(Session session, Hashtable parameters) throws PDAppServerException{
        
        String object = (String)parameters.get("object");
        String type = (String)parameters.get("function_type");
        String[] fields = PDBasicObject.getStringArray((String)parameters.get("field_names"), ";");
        // Sized by fields.length so that values[i] pairs with fields[i]; getStringArray below
        // describes the expected format.
        String[] values = getStringArray((String)parameters.get("field_values"), '$', fields.length);
        int masterRecordID = PDBasicObject.getInt((String)parameters.get("masterRecordID"));
        PDAppServerRecord record = PDMaskEquivalent.getRecordDatasource(session, object);
        
        // The raw masterRecordID is set here, without the zero-or-below normalisation used for
        // lists and trees.
        record.setMasterRecordID(masterRecordID);
        
        // Stays -1 when newRecord fails. For editRecord the value sent back is 1 on success, not a
        // record id.
        int new_record_id = -1;
        if ("newRecord".equals(type)) {
            new_record_id = newRecord (type, fields, values, masterRecordID, -1, session, object);
            return serializeObject("" + new_record_id);
        }else if ("newRecordWithID".equals(type)) {
            // Parsed with Integer.parseInt rather than getInt, so a missing or non-numeric
            // recordID throws NumberFormatException out of this method.
            int recordID = Integer.parseInt((String)parameters.get("recordID"));
            new_record_id = newRecord (type, fields, values, masterRecordID, recordID, session, object);
            return serializeObject("" + new_record_id);
        }else if ("getFieldsByRecordID".equals(type)) {
            int recordID = Integer.parseInt((String)parameters.get("recordID"));
            // Reads go straight to the record fetched above and bypass the synchronized helper.
            String[] record_fields = record.getFieldsByRecordID(fields, recordID);
            return serializeObject(record_fields);
        }else if ("editRecord".equals(type)) {
            int recordID = Integer.parseInt((String)parameters.get("recordID"));
            new_record_id = newRecord (type, fields, values, masterRecordID, recordID, session, object);
            return serializeObject("" + new_record_id);
        }else if ("deleteRecord".equals(type)) {
            int recordID = Integer.parseInt((String)parameters.get("recordID"));
            
            // Delete reports 1 on success and -1 on any exception, serialized as a string, so the
            // client sees only the code, never the exception.
            int returnValue = -1;
            try {
                record.deleteRecord(recordID);
                returnValue = 1;
            }catch(Exception ex) {
                ex.printStackTrace();
                returnValue = -1;
            }
            return serializeObject("" + returnValue);
        }
        return "";
    }
    
    /**
     * Synchronized on this application instance, so create and edit calls through one instance run
     * one at a time. A fresh record data source is fetched for each call. It returns the id from
     * newRecord or newRecordWithID, 1 for a successful edit, and -1 for any failure or for a type
     * string it does not handle.
     */
    private synchronized int newRecord(String type, String[] fields, String[] values, int masterRecordID, int recordID, Session session, String object) {
        
        PDAppServerRecord record;
        try {
            record = PDMaskEquivalent.getRecordDatasource(session, object);
        
            int new_record_id = -1;
            if ("newRecord".equals(type)) {
                record.setMasterRecordID(masterRecordID);
                new_record_id = record.newRecord(fields, values, masterRecordID);
            }else if ("newRecordWithID".equals(type)) {
                record.setMasterRecordID(masterRecordID);
                new_record_id = record.newRecordWithID(recordID, fields, values, masterRecordID);
            }else if ("editRecord".equals(type)) {
                try {
                    record.editRecord(recordID, fields, values);
                    new_record_id = 1;
                }catch(Exception ex) {
                    ex.printStackTrace();
                    new_record_id = -1;
                }
            }
            return new_record_id;
        }catch(Exception ex) {
            return -1;
        }
    }
    
    /**
     * Sets masterRecordID and filters on a select data source, then returns the requested fields
     * of one record. A null result throws PDAppServerException.
     */
    public String getSelectData(Session session, Hashtable parameters) throws PDAppServerException{
        String object = (String)parameters.get("object");
        String[] fields = PDBasicObject.getStringArray((String)parameters.get("field_names"), ";");
        int masterRecordID = PDBasicObject.getInt((String)parameters.get("masterRecordID"));
        int filterCount = PDBasicObject.getInt((String)parameters.get("filtercount"));
        int recordID = PDBasicObject.getInt((String)parameters.get("recordID"));
        PDAppServerSelect select = PDMaskEquivalent.getSelectDatasource(session, object);
        
        select.setMasterRecordID(masterRecordID);
        
        for(int i = 0; i < filterCount; i++){
            String filter = (String)parameters.get("filter" + i);
            StringTokenizer tok = new StringTokenizer(filter, ":");
            // Same fieldname:type:values format as elsewhere, but addFilter receives only the
            // field name and the first value. Malformed entries are skipped with nothing printed.
            try{
                //Parameterlist: Fieldname:Operator:FilterObjekt
                String fieldname = tok.nextToken();
                int filterType = PDBasicObject.getInt(tok.nextToken());
                String[] values = PDBasicObject.getStringArray(tok.nextToken(), "{$}");

                select.addFilter(fieldname, values[0]);
            }catch(Exception ex){
            }
        }

        String[] fieldnames = select.getFieldsByRecordID(recordID, fields);
        if (fieldnames != null) {
            return serializeObject(fieldnames);
        }else {
            throw new PDAppServerException("Log:... Fehler: XMLServerApplication.getSelectData(getFieldsByRecordID): fieldnames = null");
        }
    }
    
    /**
     * Message and label lookups have no text behind them: both return the empty string for every
     * id or key.
     */
    public String getMessage(int id) {
        return "";
    }

    public String getLabel(String param){
        return "";
    }
    
    
    /**
     * Configuration values are neither stored nor read back: the setter discards them and the
     * getter always returns the empty string.
     */
    public void setConfigurationParameter(Session session, String name, String content) {
        // nichts...
    }
    public String getConfigurationParameter(Session session, String name) {
        // nichts...
        return "";
    }
    
    /**
     * Splits values on delim into exactly field_count slots. One leading '{' is dropped, and a
     * token is stored only when its closing delimiter is reached. With field_count 2, "{a$b$"
     * yields ["a","b"], while "a$b" stores only "a" and leaves slot 1 null. More delimiters than
     * field_count throws ArrayIndexOutOfBoundsException. A null input gives an empty array
     * whatever field_count is.
     */
    private String[] getStringArray(String values, char delim, int field_count) {
        
        if (values == null) {
            return new String[0];
        }
        
        if (values.startsWith("{")) {
            values = values.substring(1);
        }
        
        String[] fields = new String[field_count];
        char[] char_values = values.toCharArray();
        
        int index = 0;
        String tmp = "";
        for (int i = 0; i < char_values.length; i++) {
            if (char_values[i] == delim) {
                fields[index] = tmp;
                index++;
                tmp = "";
            }else {
                // Characters are appended one at a time, so a brace after the first position stays
                // in the value; for example "{a}$" stores "a}".
                tmp += char_values[i];
            }
        }
        
        return fields;
    }
    
    /**
     * Liefert das Ablaufdatum der (anhand des Rights und arrayPosition) 
     * ausgewaehlten Daten.
     * @param right Gibt an, welches Recht man haben will.
     * @param arrayPosition Gibt an, welche Liste (real/virtual) gewaehlt werden 
     * soll.
     * @param session Session zur Verfolgung des Users und von Parametern.
     * @return immer 0.
     */
    @Override
    public long getDataExpireDate(long right, int arrayPosition, Session session){
        //Nicht setzen...
        return 0;
    }   

    /**
     * Hiding a dialog and asking for its status are accepted and ignored, matching the empty
     * showDialog overloads.
     */
    @Override
    public void hideDialog(String string, Session session, Hashtable hashtable, XMLDisplayPluginContainer xmlDisplayPluginContainer) throws PDAppServerException {
    }

    @Override
    public void requestDialogStatus(String string, Session session, Hashtable hashtable, XMLDisplayPluginContainer xmlDisplayPluginContainer) throws PDAppServerException {
    }
    
    /**
     * No wizards or images are provided: these lookups return null, so callers must handle null
     * rather than an empty path or string.
     */
    @Override
    public String[] getWizardPath(int wizardID, Session session, Hashtable parameters, XMLDisplayPluginContainer xmlDisplayPluginContainer) throws PDAppServerException {
        return null;
    }
    
    @Override
    public String getWizard(int wizardID, Session session, Hashtable parameters, XMLDisplayPluginContainer xmlDisplayPluginContainer) throws PDAppServerException {
        return null;
    }

    @Override
    public String getImagePath(int imageID, Session session, Hashtable hashtable, XMLDisplayPluginContainer xmlDisplayPluginContainer) throws PDAppServerException {
        return null;
    }
}

package com.velnonex.ibis.plugins.sap.base;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * A processor for the xml document based input for the SAP call.
 */
public class RequestProcessor {
	
    private final static IBISTracer Tracer = IBISTracer.getTracer(RequestProcessor.class);
    
    /**
     * The root element of a request is matched case-insensitively on input and written exactly as
     * given here on output.
     */
    private final static String ROOT_TAG_NAME = "SAPREQUEST"; 
    
    /**
     * This connection is used only to look up function templates by name.
     */
    private final JCoBAPIConnection bapiConnection;
    
    /**
     * Constructs a request processor.
     * @param bapiConnection the connection used to create the functions.
     */
    public RequestProcessor(final JCoBAPIConnection bapiConnection) {
        this.bapiConnection = bapiConnection;
    }
    /**
     * Processes the input document. All the requests found in the input 
     * document are mapped on the SAP function.
     * 
     * Only function defined in the BAPI repository are being processed!
     * 
     * @param inputDocument the input document (xml)
     * @return JCoFunction[]
     */
    public JCoFunction[] processXmlInputDocument(final Document inputDocument) throws VelnonexException, JCoException {
        Tracer.debug("processXmlInputDocument(inputDocument=...)");
        if (inputDocument == null) {
            throw new VelnonexException("Missing xml input document.");
        }
        // Each direct child of the root is one function call, and its element name, unescaped, is
        // the function name. Calls are returned in document order.
        Element rootElement = inputDocument.getRootElement();
        String rootElementName = rootElement.getName();
        if (rootElementName != null && rootElementName.equalsIgnoreCase(ROOT_TAG_NAME)) {
            //the root tag has the correct name, proceed ...
            ArrayList<JCoFunction> functions = new ArrayList<JCoFunction>();
            Iterator xmlFunctions = rootElement.elementIterator();
            
            //process all the function in the input xml document
            while (xmlFunctions.hasNext()) {
                Element xmlFunction = (Element)xmlFunctions.next();
                JCoFunction function = this.processXmlFunction(xmlFunction);
                if (function != null) {
                    functions.add(function);
                }
            }
            // A root without child elements ends with this exception, never with an empty array.
            if (functions.isEmpty()) {
                throw new VelnonexException("No SAP calls to execute found in the xml input document.");
            }
            // The list is non-empty here, so the result has exactly one entry per function. The
            // size-1 array is reused only when exactly one function was found.
            return functions.toArray(new JCoFunction[1]); 
        } else {
            throw new VelnonexException("Invalid input format (root element name is not " + ROOT_TAG_NAME + ").");
        }
    }
    /**
     * Processes the single xml function.
     * @param xmlFunction
     * @return JCoFunction
     */
    private JCoFunction processXmlFunction(final Element xmlFunction) throws VelnonexException, JCoException {
        Tracer.debug("processXmlFunction(xmlFunction=...)");
        if (xmlFunction != null) {
            // Element names are unescaped here and escaped with SAPEscaper.escape on output, so
            // both directions depend on the same escaping rules.
            String functionName = SAPEscaper.unescape(xmlFunction.getName());
            Tracer.debug("Processing function:" + functionName);
            Tracer.debug("Getting function from interface repository.");
            JCoFunction function = this.bapiConnection.createFunction(functionName);
            
            // Each list stays null when the function has none. processXmlFunctionField checks
            // every list for null before using it.
            JCoParameterList importParameterList = null;
            if (function.getImportParameterList() != null) {
                importParameterList = function.getImportParameterList();
            } else {
                Tracer.debug("importParameterList is empty");
            }
            
            JCoParameterList tableParameterList = null;
            if (function.getTableParameterList() != null) {
                tableParameterList = function.getTableParameterList();
            } else {
                Tracer.debug("tableParameterList is empty");
            }

            JCoParameterList changingParameterList = null;
            if (function.getChangingParameterList() != null) {
                changingParameterList = function.getChangingParameterList();
            } else {
                Tracer.debug("changingParameterList is empty");
            }
            
            // Each child element of the function is one parameter, and values are set in the order
            // the children appear.
            Iterator xmlFunctionFields = xmlFunction.elementIterator();
            //process the fields (children) inside the function tag
            while (xmlFunctionFields.hasNext()) {
                Tracer.debug("Processing xmlFunctionFields...");
                Element xmlFunctionField = (Element)xmlFunctionFields.next();
                processXmlFunctionField(importParameterList, tableParameterList, changingParameterList, xmlFunctionField);
            }
            return function;
        } else {
            throw new VelnonexException("Missing xml function definition.");
        }
    }
    /**
     * Processes the funtions fiel (parameter, structure, table parameter ... ).
     * @param parameterList
     * @param tableParameterList
     * @param changingParameterList
     * @param xmlFunctionField
     */
    private static void processXmlFunctionField(final JCoParameterList parameterList, 
                                                        final JCoParameterList tableParameterList,
                                                        final JCoParameterList changingParameterList, 
                                                        final Element xmlFunctionField)
                                                        throws VelnonexException {
        Tracer.debug("processXmlFunctionField(parameterList=..., tableParameterList=..., xmlFunctionField=...)");
        // Lookup order is: the import list first, as structure, table or scalar, then the table
        // list, then the changing list. The first match wins, so a name found in the import list
        // is never set elsewhere.
        String fieldName = SAPEscaper.unescape(xmlFunctionField.getName());
        Tracer.debug("Looking for the given xml field: '" + fieldName + "' in the parameter list.");
        JCoField field = null;		
        if (parameterList != null) {
            // getField compares names case-sensitively, unlike the root element check.
            field = RequestProcessor.getField(fieldName, parameterList.getFieldIterator());
        }	// if - otherwise no import parameters can be found for that function call
        
        if (field == null) {		//if the field is not found in the parameter list, than the table param list is tried!
            Tracer.info("Could not find the field '" + fieldName + "' in the parameter list " +  
                    "(structure nor table nor scalar). Alternative looking now in the table parameter list.");
            JCoTable table = null;
            if (tableParameterList != null) {
                table = tableParameterList.getTable(fieldName);
                if (table == null) {
                    Tracer.info("Could not find the field '" + fieldName + "' in the table parameter list. Table with this param name not found!");
                }
            } else {
                Tracer.info("Could not find the field '" + fieldName + "' in the table parameter list. Table parameter list is null!");
            }
            
            // Only getTable is used on the changing list, so just table-typed changing parameters
            // are reached this way.
            if (table == null) { // Check if we have to look into changing parameter list. 
                Tracer.info("Alternative looking now in the changing parameter list.");
                if (changingParameterList != null) {
                    table = changingParameterList.getTable(fieldName);				
                    if (table == null) {
                        Tracer.info("Could not find the field '" + fieldName + "' in the changing parameter list. Table with this param name not found!");
                    }					
                }
                else {
                    Tracer.info("Could not find the field '" + fieldName + "' in the changing parameter list. Changing parameter list is null!");
                }
            }
            // An element name found in no list aborts the whole request.
            if (table == null) { 
                throw new VelnonexException("Could not find the field '" + fieldName + "' in the table/changing parameter list!");
            } else {
                RequestProcessor.processTableItems(table, xmlFunctionField);
            }
        } else {	//yes/no, the field could be found in the parameter list (structure/table/scalar)
            Tracer.debug("processXmlFunctionField(parameterList=..., tableParameterList=..., xmlFunctionField=...) field:" +
                         field.getName() + ", structure:" + field.isStructure() + ", table:" + field.isTable());
            if (field.isStructure()) {	//the structure type is being found in the parameter list -> use the structure to set/get values
                Tracer.debug("Field is a structure.");
                // The structure is fetched again from the import list by the same unescaped name
                // that matched above.
                JCoStructure structure = parameterList.getStructure(fieldName);
                RequestProcessor.processStructureFields(structure, xmlFunctionField);
            } else if (field.isTable()) {	//the table type is being found in the parameter list -> use the table to set/get values
                Tracer.debug("Field is a table.");
                JCoTable table = parameterList.getTable(fieldName);
                RequestProcessor.processTableItems(table, xmlFunctionField);
            } else { //otherwise, the simple param can be set.
                Tracer.debug("Field is nor a structure or table.");
                RequestProcessor.processScalarParameterField(parameterList, xmlFunctionField);
            }
        }	// if
    }
    
    /**
     * Returns a field from the iterator if the names match.
     * @param fieldName
     * @param fieldIterator
     * @return JCoField
     */
    public static JCoField getField(final String fieldName, final JCoFieldIterator fieldIterator) {
        // Returns null for an unset name or a null iterator. Otherwise it scans linearly for an
        // exact, case-sensitive name match, consuming the iterator up to the match.
        if (StringUtil.isSet(fieldName) && fieldIterator != null) {
            while (fieldIterator.hasNextField()) {
                JCoField field = fieldIterator.nextField();
                if (fieldName.equals(field.getName())) {
                    return field;
                }
            }
        }
        return null;
    }
    
    /**
     * Processes the parameter (simple) field for the parameter list
     * @param parameterList
     * @param xmlScalarField
     */
    private static void processScalarParameterField(final JCoParameterList parameterList, final Element xmlScalarField) {
        Tracer.debug("processScalarParameterField(parameterList=..., xmlFunctionField=...)");
        //the parameter can be set
        String name = SAPEscaper.unescape(xmlScalarField.getName());
        // The element text is passed as a String, and conversion to the field's type is left to
        // JCo. An empty element sets an empty string.
        String value = xmlScalarField.getText();
        Tracer.debug("processScalarParameterField(parameterList=..., xmlFunctionField=...) name:" + name + " value:" + value);
        parameterList.setValue(name, value);
    }
    /**
     * Processes all the structure fields.
     * @param structure
     * @param xmlFunctionField
     */
    private static void processStructureFields(final JCoStructure structure, final Element xmlFunctionField) throws  VelnonexException  {
        // With debug on, the trace at 497 also calls structure.getMetaData(). That call therefore
        // runs only when debugging.
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("processStructureFields(structure=..., xmlFunctionField=...)");
        }
        Iterator elementsIterator = xmlFunctionField.elementIterator();
        while (elementsIterator.hasNext()) {
            Element element = (Element)elementsIterator.next();
            String fieldName = SAPEscaper.unescape(element.getName());
            // the structure may be null
            JCoField field = null;
            // A null structure passes an element without children silently. Any child element then
            // fails with the exception below.
            if (structure != null) {
                field = RequestProcessor.getField(fieldName, structure.getFieldIterator());
            }
                
            // An unknown structure field aborts the request. An unknown field in a table row, by
            // contrast, is only logged.
            if (field == null) {
                throw new VelnonexException("Could not find the field '" + fieldName + "' in the structure.");
            } else {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("processStructureFields(structure=..., xmlFunctionField=...) " + structure.getMetaData().getName());
                    Tracer.debug("processStructureFields(structure=..., xmlFunctionField=...) field:" +
                                 field.getName() + ", structure:" + field.isStructure());
                }
                // Recursion follows the XML nesting, so structures may hold structures and tables
                // to any depth.
                if (field.isStructure()) {	//the sub structure type is being found -> use the structure to set/get values
                    JCoStructure struct = structure.getStructure(fieldName);
                    RequestProcessor.processStructureFields(struct, element);
                } else if (field.isTable()) { //the sub table type is being found -> use the table to set/get values
                    JCoTable table = structure.getTable(fieldName);
                    RequestProcessor.processTableItems(table, element);
                } else {
                    RequestProcessor.processStructureParameterField(structure, element);
                }
            }
        }
    }
    /**
     * Processes the parameter in the structure
     * @param structure
     * @param xmlStructureField
     */
    private static void processStructureParameterField(final JCoStructure structure, final Element xmlStructureField) {
        Tracer.debug("processStructureParameterField(structure=..., xmlStructureField=...)");
        //the parameter can be set
        String name = SAPEscaper.unescape(xmlStructureField.getName());
        String value = xmlStructureField.getText();
        Tracer.debug("processStructureParameterField(structure=..., xmlStructureField=...) name:" + name + " value:" + value);
        structure.setValue(name, value);
    }
    /**
     * Processes all the items in the table.
     * @param table
     * @param xmlTable
     */
    public static void processTableItems(final JCoTable table, final Element xmlTable) throws VelnonexException {
        Tracer.debug("processTableItems(table=..., xmlTable=...)");
        // A null table or element leaves the table unchanged and reports nothing to the caller.
        if (table == null) {
            Tracer.info("processTableItems(table=..., xmlTable=...) table is null");
            return;
        }
        if (xmlTable == null) {
            Tracer.info("processTableItems(table=..., xmlTable=...) xmlTable is null");
            return;
        }
        Tracer.debug("processTableItems(table=..., xmlTable=...) table name:" + table.getRecordMetaData().getName());
        Iterator xmlTableItems = xmlTable.elementIterator();
        while (xmlTableItems.hasNext()) {
            Element xmlTableItem = (Element)xmlTableItems.next();
            Tracer.debug("processTableItems(table=..., xmlTable=...) xmlTableItem name:" + xmlTableItem.getName());
            // Only children named "item", in any case, become rows. Other children are skipped
            // without a message.
            if ("item".equalsIgnoreCase(xmlTableItem.getName())) {
                RequestProcessor.processTableItem(table, xmlTableItem);
            }
        }
    }
    /**
     * Processes the single item in the table.
     * @param table
     * @param xmlTableItem
     */
    private static void processTableItem(final JCoTable table, final Element xmlTableItem) throws VelnonexException {
        Tracer.debug("processTableItem(table=..., xmlTableItem=...)");
        //append the row to the table
        if (table != null) {
            // appendRow adds a row and moves the table cursor to it, so the setValue calls below
            // fill this new row. An item without fields still adds an empty row.
            table.appendRow();
        }
        //all the fields for this record
        Iterator xmlTableItemFields = xmlTableItem.elementIterator();
        while (xmlTableItemFields.hasNext()) {
            Element xmlTableItemField = (Element)xmlTableItemFields.next();
            String tableItemFieldName = SAPEscaper.unescape(xmlTableItemField.getName());
            Tracer.debug("processTableItem(table=..., xmlTableItem=...) tableItemFieldName:" + tableItemFieldName);
            JCoField tableItemField = null;
            if (table != null) {
                tableItemField = RequestProcessor.getField(tableItemFieldName, table.getFieldIterator());
            }
            if (tableItemField != null) {
                if (tableItemField.isTable()) {
                    // Nested tables and structures are taken from the current row, the one just
                    // appended.
                    JCoTable tableInsideTable = table.getTable(tableItemFieldName);
                    RequestProcessor.processTableItems(tableInsideTable, xmlTableItemField);
                } else if (tableItemField.isStructure()) {
                    JCoStructure structure = table.getStructure(tableItemFieldName);
                    RequestProcessor.processStructureFields(structure, xmlTableItemField);
                } else {
                    RequestProcessor.processTableItemParameterField(table, xmlTableItemField);
                }
            } else {
                // An unknown field in a row is logged and skipped, and the row keeps the values
                // already set.
                Tracer.error("Could not find the table field with the name: >" + tableItemFieldName + "<");
            }
        }
    }
    /**
     * Processes simple parameter fields for the table.
     * @param table
     * @param xmlTableItemField
     */
    private static void processTableItemParameterField(final JCoTable table, final Element xmlTableItemField) {
        Tracer.debug("processTableItemParameterField(table=..., xmlTableItemField=...)");
        //the parameter can be set
        String name = SAPEscaper.unescape(xmlTableItemField.getName());
        String value = xmlTableItemField.getText();
        Tracer.debug("processTableItemParameterField(table=..., xmlTableItemField=...) name:" + name + " value:" + value);
        table.setValue(name, value);
    }
    
    /**
     * Builds the xml for the input function.
     * @param function
     * @return String
     */
    public static String processJCoFunctionInput(final JCoFunction function, final String encoding) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("processJCoFunctionInput(function=..., encoding=" + encoding + ")");
        }
        String enc = encoding;
        if (StringUtil.isNotSet(enc)) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("No encoding set. Using default encoding UTF-8.");
            }
            enc = "UTF-8";
        }

        if (function != null) {
            StringBuilder result = new StringBuilder();
            // The encoding only appears in the XML declaration. The result is a Java String, so
            // whoever turns it into bytes must use the same charset.
            result.append("<?xml version=\"1.0\" encoding=\"").append(enc).append("\"?><").append(ROOT_TAG_NAME).append(">");
            String functionName = function.getName();
            Tracer.debug("processJCoFunctionInput(function=...) function name:" + functionName);
            result.append("<").append(SAPEscaper.escape(functionName)).append(">");
            //process parameters, structures, table parameters
            result.append(RequestProcessor.processJCoFunctionParameters(function));
            result.append("</").append(SAPEscaper.escape(functionName)).append(">");
            result.append("</").append(ROOT_TAG_NAME).append(">");
            return result.toString();
        } else {
            // A null function yields a fixed placeholder element instead of an exception.
            return "<?xml version=\"1.0\" encoding=\"" + enc + "\"?><" + ROOT_TAG_NAME  + "><NO_FUNCTION_TO_CREATE_THE_RESULT_FOR/></" + ROOT_TAG_NAME + ">";			
        }
    }
    /**
     * Processes the import parameters and the table parameters for building the xml of the function input.
     * @param function
     * @return String
     */
    private static String processJCoFunctionParameters(final JCoFunction function) {
        StringBuilder result = new StringBuilder();
        // Only the import and table lists are written. Changing and export parameters are not part
        // of this input XML.
        JCoParameterList parameterList = function.getImportParameterList();
        if (parameterList != null) { // first check if null!
            result.append(parameterList.toXML());
        }
        JCoParameterList tableList = function.getTableParameterList();
        if (tableList != null) { // first check if null!
            result.append(tableList.toXML());
        }
        return result.toString();
    }
    
    /**
     * Sets the values of the given xml elements on the matching fields of the parameter list.
     * @param parameterList
     * @param outputElements
     */
    public static void processOutputParameterList(final JCoParameterList parameterList, 
            final List<Element> outputElements) throws VelnonexException {
        
        // outputElements must not be null, since the for-each loop would throw a
        // NullPointerException.
        for (Element xmlParameter : outputElements) {
            String paramFieldName = SAPEscaper.unescape(xmlParameter.getName());
            Tracer.debug("processOutputParameterList(paramFieldName:" + paramFieldName);
            JCoField parameterField = null;		
            if (parameterList != null) {
                parameterField = RequestProcessor.getField(paramFieldName, parameterList.getParameterFieldIterator());
            }
            
            if (parameterField != null) {
                if (parameterField.isTable()) {
                    // Here the table or structure comes from the matched field itself rather than
                    // from a second lookup by name.
                    JCoTable tableInsideTable = parameterField.getTable();
                    RequestProcessor.processTableItems(tableInsideTable, xmlParameter);
                } else {
                    if (parameterField.isStructure()) {
                        JCoStructure structure = parameterField.getStructure();
                        RequestProcessor.processStructureFields(structure, xmlParameter);
                    } else {
                        RequestProcessor.processSimpleParameterField(parameterField, xmlParameter);
                    }
                }
            } else {
                // An unknown output field is logged and skipped. Processing continues with the
                // next element.
                Tracer.error("Could not find the output param field with name: >" + paramFieldName + "<");
            }
        }

    }
    
    /**
     * Processes the simple parameter field.
     * @param field
     * @param xmlField
     */
    private static void processSimpleParameterField(final JCoField field, final Element xmlField) {
        Tracer.debug("processSimpleParameterField(field=..., xmlField=...)");
        //the parameter can be set
        String name = SAPEscaper.unescape(xmlField.getName());
        String value = xmlField.getText();
        Tracer.debug("processSimpleParameterField(field=..., xmlField=...) name:" + name + " value:" + value);
        // The unescaped name serves only the trace, because the value is set directly on the given
        // field.
        field.setValue(value);
    }    
}

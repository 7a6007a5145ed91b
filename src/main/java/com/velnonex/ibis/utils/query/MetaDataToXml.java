/*
 * Turns JDBC column metadata into a dom4j tree and writes its root through the inherited
 * serialize. The input is either ResultSet rows shaped like DatabaseMetaData.getColumns output or
 * a list of ColumnMetaData. The tree has a MetaData root holding one element per schema, with
 * tables inside schemas and columns inside tables. The Properties given to initialize, which must
 * run before any parse, rename the field tags and, through WRITE_-prefixed flags, choose which
 * fields are written. Grouping compares each row only with the previous one, so input is expected
 * sorted by schema, table and column; a name that comes back later gets a second element.
 */
package com.velnonex.ibis.utils.query;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public class MetaDataToXml extends ToXml {
    static final IBISTracer Tracer = IBISTracer.getTracer (MetaDataToXml.class);

    /**
     * Each key is the property that names its output tag, the default tag name, and, in the
     * ResultSet path, the column label read from the row.
     */
    static final String DATA_TYPE = "DATA_TYPE";
    static final String TYPE_NAME = "TYPE_NAME";
    static final String COLUMN_SIZE = "COLUMN_SIZE";
    static final String DECIMAL_DIGITS = "DECIMAL_DIGITS";
    static final String NULLABLE = "NULLABLE";
    static final String IS_NULLABLE = "IS_NULLABLE";
    static final String COLUMN_DEF = "COLUMN_DEF";
    static final String REMARKS = "REMARKS";

    /**
     * Prefix for on/off flags: for example WRITE_COLUMN_SIZE=true adds the COLUMN_SIZE field,
     * while WRITE_TYPE_NAME=false drops the type name that is written by default.
     */
    static final String FOR_CHECK = "WRITE_";
    /**
     * Both document builders create their root element with this name.
     */
    static final String ROOT_TAG = "MetaData";

    @Override
    public void initialize (OutputStream output, Properties properties) {
        // Kept for later parse calls; getMetaData reads tag names and flags from these properties
        // on every call, so a change to them affects the next parse.
        this.properties = properties;
        _output = output;
    }

    @Override
    public void parse(ResultSet resultSet) throws QueryException {
        try {
            // No table filter is passed, so every row of the result set is written.
            serialize(getMetaData(resultSet, this.properties, null).getRootElement());
        } finally {
            // Runs whether parsing succeeds or throws, so the result set is released here and the
            // caller must not use it afterwards.
            IBISJDBC.releaseResources(null, null, resultSet);
        }
    }

    @Override
    public void parse(ResultSet resultSet, Connection conn) throws QueryException {
        // The connection is not used; the call behaves like the single-argument parse.
        parse(resultSet);
    }
    
    /**
     * Serializes the given column metadata; errors are only traced.
     *
     * @param columnsMetadata
     * @throws QueryException
     */
    @Override
    public void parse (List<ColumnMetaData> columnsMetadata) throws QueryException{
        try{
            // A null table collection and an empty schema turn off filtering, so every column in
            // the list is written.
            serialize(getMetaData (columnsMetadata,properties,null,"").getRootElement());
        }catch(Exception e){
            Tracer.error (e);
        }
    }

    /**
     * special connection parser
     *
     * @param columnsMetadata columnsMetadata
     * @param additionalFields additional fields appended to the root element
     * @param allTables all tables
     * @param selectedSchema selected schema
     * @throws QueryException if parser fails
     */
	public void parse (List<ColumnMetaData> columnsMetadata, Map additionalFields, Collection<String> allTables, String selectedSchema) throws QueryException {
		// With a non-null allTables and no selected schema, only tables matched in allTables are
		// kept; a set schema turns that filter off.
		Document meta = getMetaData (columnsMetadata,this.properties,allTables,selectedSchema);
		if (additionalFields!=null) {
			// Extra fields are added after all schema elements, so they come last under the root;
			// keys and values must be Strings or the casts throw ClassCastException.
			Iterator it = additionalFields.keySet().iterator();
			while (it.hasNext()) {
				String tag = (String)it.next();
				String value = (String)additionalFields.get(tag);
				appendNodeWithText(meta.getRootElement(), tag, value);
			}
		}
		serialize(meta.getRootElement());
	}

    /**
     * The previous-name variables below carry state across iterations, which is what groups
     * consecutive entries under one schema, table and column element.
     */
    public Document getMetaData (List<ColumnMetaData> columnsMetaData, Properties properties , Collection<String> allTables, String selectedSchema)throws QueryException{
   	    //get tag strings
        String typeTag   = properties.getProperty(DATA_TYPE, DATA_TYPE);
        String typeNameTag   = properties.getProperty(TYPE_NAME, TYPE_NAME);
        String colSizeTag   = properties.getProperty(COLUMN_SIZE, COLUMN_SIZE);
        String colDecTag   = properties.getProperty(DECIMAL_DIGITS, DECIMAL_DIGITS);
        String nullTag   = properties.getProperty(NULLABLE, NULLABLE);
        String remarksTag   = properties.getProperty(REMARKS, REMARKS);
        String isNullableTag = properties.getProperty(IS_NULLABLE, IS_NULLABLE);
        String defTag = properties.getProperty(COLUMN_DEF, COLUMN_DEF);

        properties.getProperty(ROOT_TAG, ROOT_TAG);
        // Side effect: sets the inherited validate flag, true unless the property says otherwise.
        _validate = properties.getProperty("validate", "true").equalsIgnoreCase("true");
        // Only the SQL type code and type name are written unless other WRITE_ flags are set to
        // true (case ignored).
        boolean dataType = properties.getProperty(FOR_CHECK + DATA_TYPE, "true").equalsIgnoreCase("true");
        boolean typeName = properties.getProperty(FOR_CHECK + TYPE_NAME, "true").equalsIgnoreCase("true");
        boolean columnSize = properties.getProperty(FOR_CHECK + COLUMN_SIZE, "false").equalsIgnoreCase("true");
        boolean decimalDigits = properties.getProperty(FOR_CHECK + DECIMAL_DIGITS, "false").equalsIgnoreCase("true");
        boolean nullable = properties.getProperty(FOR_CHECK + NULLABLE, "false").equalsIgnoreCase("true");
        boolean remarks = properties.getProperty(FOR_CHECK + REMARKS, "false").equalsIgnoreCase("true");
        boolean isNullable = properties.getProperty(FOR_CHECK + IS_NULLABLE, "false").equalsIgnoreCase("true");
        boolean columnDef = properties.getProperty(FOR_CHECK + COLUMN_DEF, "false").equalsIgnoreCase("true");

        //create document
        Document document=null;
        try {
            document = DocumentHelper.createDocument();
            org.dom4j.Element db = DocumentHelper.createElement(ROOT_TAG);
            document.setRootElement(db);
            String columnName = "";
            String tableName = "";
            String schemaName ="";

            org.dom4j.Element ancorColumns = null;
            org.dom4j.Element ancorTables = null;
            org.dom4j.Element ancorSchemas = null;

            // Once an entry has no schema, schema tracking stops for the rest of the input and all
            // later tables go under the single NO_SCHEMAS_SUPPORTED element.
            boolean isSchema=true;

            for (ColumnMetaData columnMetaData : columnsMetaData) {
                String tmp ="";
                //Schema
                if(isSchema){
                  tmp = (columnMetaData.getTableSchema()==null)?"":columnMetaData.getTableSchema();
                  if(tmp.isEmpty()){
                    schemaName="NO_SCHEMAS_SUPPORTED";
                    isSchema=false;
                    ancorSchemas= addElement(db, schemaName);
                  }else if (!schemaName.equals(tmp)) {
                    schemaName = tmp;
                    tableName = "";
                    ancorSchemas = addElement(db, schemaName);
                  }
                }
                //Tables
                String curTableName = (columnMetaData.getTableName()==null)?"":columnMetaData.getTableName();
                // The check runs after the schema element is created, so a schema whose tables are
                // all skipped still shows up as an empty element.
                if(allTables != null && !StringUtil.equalsIgnoreCase(curTableName, allTables) && StringUtil.isNotSet(selectedSchema)) {
                    continue; //continue if curTableName is not member of allTables and no value is selected.
                }
                tmp= curTableName;     

                if (!tableName.equals(tmp)) {
                  tableName = tmp;
                  // Resetting columnName lets a column named like the last column of the previous
                  // table start a new element.
                  columnName = "";
                  ancorTables = addElement (ancorSchemas, tableName);
                }
                //ColumnNames
                tmp = (columnMetaData.getColumnName()==null)?"":columnMetaData.getColumnName();
                // Consecutive entries with the same column name add their fields again under the
                // same element instead of creating a new one.
                if (!columnName.equals(tmp)) {
                    columnName = tmp;
                    ancorColumns =
                        addElement (ancorTables, columnName);
                }
                if (dataType) {
                    appendNodeWithText (ancorColumns, typeTag, Integer.toString(columnMetaData.getSqlType()));
                }
                if (typeName) {
                    appendNodeWithText (ancorColumns, typeNameTag, columnMetaData.getTypeName());
                }
                if (columnSize) {
                    appendNodeWithText (ancorColumns, colSizeTag, Integer.toString(columnMetaData.getColumnSize()));
                }
                if (decimalDigits) {
                    appendNodeWithText (ancorColumns, colDecTag, Integer.toString(columnMetaData.getColumnDecimal()));
                }
                if (nullable) {
                    appendNodeWithText (ancorColumns, nullTag, Integer.toString(columnMetaData.getNullable()));
                }
                if (isNullable) {
                    appendNodeWithText (ancorColumns, isNullableTag, columnMetaData.getIsNullable());
                }
                // Any exception while reading or appending the column definition is dropped, so
                // the column's other fields are still written.
                try {
                    if (columnDef) {
                        appendNodeWithText (ancorColumns, defTag, columnMetaData.getColumnDefinition());
                    }
                }catch (Exception ex) {
                }
                if (remarks) {
                    appendNodeWithText (ancorColumns, remarksTag, columnMetaData.getRemarks());
                }
            }
            return document;
        } catch (Exception e) {
            // Every failure while building, including a null entry in the list, reaches the caller
            // as a QueryException with the cause attached.
            throw new QueryException("error in metadata parsing.", e);
        }
    }
            
    /**
     * Consumes the result set by calling next until it returns false, so rows already read before
     * the call are not included; closing is left to the caller.
     */
    public Document getMetaData(ResultSet resultSet, Properties p, Collection<String> allTables) throws QueryException {
        String dataTypeTag = p.getProperty(DATA_TYPE, DATA_TYPE);
        String typeNameTag = p.getProperty(TYPE_NAME, TYPE_NAME);
        String colSizeTag = p.getProperty(COLUMN_SIZE, COLUMN_SIZE);
        String colDecTag = p.getProperty(DECIMAL_DIGITS, DECIMAL_DIGITS);
        String nullTag = p.getProperty(NULLABLE, NULLABLE);
        String remarksTag = p.getProperty(REMARKS, REMARKS);
        String isNullableTag = p.getProperty(IS_NULLABLE, IS_NULLABLE);
        String defTag = p.getProperty(COLUMN_DEF, COLUMN_DEF);
        p.getProperty(ROOT_TAG, ROOT_TAG);
        this._validate = p.getProperty("validate", "true").equalsIgnoreCase("true");
        boolean dataType = p.getProperty(FOR_CHECK + DATA_TYPE, "true").equalsIgnoreCase("true");
        boolean typeName = p.getProperty(FOR_CHECK + TYPE_NAME, "true").equalsIgnoreCase("true");
        boolean columnSize = p.getProperty(FOR_CHECK + COLUMN_SIZE, "false").equalsIgnoreCase("true");
        boolean decimalDigits = p.getProperty(FOR_CHECK + DECIMAL_DIGITS, "false").equalsIgnoreCase("true");
        boolean nullable = p.getProperty(FOR_CHECK + NULLABLE, "false").equalsIgnoreCase("true");
        boolean remarks = p.getProperty(FOR_CHECK + REMARKS, "false").equalsIgnoreCase("true");
        boolean isNullable = p.getProperty(FOR_CHECK + IS_NULLABLE, "false").equalsIgnoreCase("true");
        boolean columnDef = p.getProperty(FOR_CHECK + COLUMN_DEF, "false").equalsIgnoreCase("true");

        //create document
        Document document=null;
        try {
            document = DocumentHelper.createDocument();
            org.dom4j.Element db = DocumentHelper.createElement(ROOT_TAG);
            document.setRootElement(db);
            String columnName = "";
            String tableName = "";
            String schemaName ="";

            org.dom4j.Element ancorColumns = null;
            org.dom4j.Element ancorTables = null;
            org.dom4j.Element ancorSchemas = null;

            boolean isSchema=true;

            while(resultSet.next()) {
                String tmp ="";
                //Schema
                if(isSchema){

                  // A SQLException when reading TABLE_SCHEM is handled exactly like an empty
                  // schema: tracking stops and NO_SCHEMAS_SUPPORTED is used.
                  try
                  {
                    tmp = getString(resultSet, "TABLE_SCHEM");
                    if(tmp.isEmpty()){
                      schemaName="NO_SCHEMAS_SUPPORTED";
                      isSchema=false;
                      ancorSchemas= addElement(db, schemaName);
                    }else if (!schemaName.equals(tmp)) {
                      schemaName = tmp;
                      tableName = "";
                      ancorSchemas = addElement(db, schemaName);
                    }

                  } catch(SQLException ex){
                    //dieser Datenbankanbieter unterstuetzt keine Schemas ... Feld nicht vorhanden.
                    schemaName="NO_SCHEMAS_SUPPORTED";
                    isSchema=false;
                    ancorSchemas= addElement(db, schemaName);
                  }
                }
                //Tables
                String curTableName = getString (resultSet, "TABLE_NAME");
                // Unlike the list version, this table filter applies whenever allTables is
                // non-null, whatever the schema.
                if(allTables != null && !StringUtil.equalsIgnoreCase(curTableName, allTables)) {
                    continue; //continue if tName is not member of allTables
                }
                tmp= curTableName;
                if (!tableName.equals(tmp)) {
                  tableName = tmp;
                  columnName = "";
                  ancorTables = addElement (ancorSchemas, tableName);
                }
                //ColumnNames
                tmp = getString (resultSet, "COLUMN_NAME");
                if (!columnName.equals(tmp)) {
                    columnName = tmp;
                    ancorColumns =
                        addElement (ancorTables, columnName);
                }
                if (dataType) {
                    // DATA_TYPE is read as a short and written as its decimal text, e.g. "12" for
                    // java.sql.Types.VARCHAR.
                    appendNodeWithText (ancorColumns, dataTypeTag, Short.toString(resultSet.getShort(DATA_TYPE)));
                }
                if (typeName) {
                    appendNodeWithText (ancorColumns, typeNameTag,
                            resultSet.getString(TYPE_NAME));
                }
                if (columnSize) {
                    appendNodeWithText (ancorColumns, colSizeTag, Integer.toString(resultSet.getInt(COLUMN_SIZE)));
                }
                // JDBC getInt returns 0 for SQL NULL, so a missing DECIMAL_DIGITS is written as
                // "0".
                if (decimalDigits) {
                    appendNodeWithText (ancorColumns, colDecTag,
                            Integer.toString(resultSet.getInt(DECIMAL_DIGITS)));
                }
                if (nullable) {
                    appendNodeWithText (ancorColumns, nullTag,
                            Integer.toString(resultSet.getInt(NULLABLE)));
                }
                if (isNullable) {
                    appendNodeWithText (ancorColumns, isNullableTag, resultSet.getString(IS_NULLABLE));
                }
                try {
                    if (columnDef) {
                        appendNodeWithText (ancorColumns, defTag, resultSet.getString(COLUMN_DEF));
                    }
                }catch (Exception ex) {
                }
                if (remarks) {
                    appendNodeWithText (ancorColumns, remarksTag,
                                        resultSet.getString(REMARKS));
                }
            } //end ResultSet
            return document;
        } catch (Exception e) {
            throw new QueryException ("error in metadata parsing.", e);
        }
    }

    /**
     * Turns SQL NULL into an empty string so name comparisons never meet null and a null
     * TABLE_SCHEM counts as having no schema.
     */
    private String getString (ResultSet resultSet, String name) throws SQLException {
        String result = resultSet.getString(name);
        if (result == null) {
            result = "";
        }
        return result;
    }

}

/*
 * Reads the portal session queue log table through the shared QueryData code, reporting the
 * workflow id column as the process id. This class never assigns tableNames itself, and only the
 * implicit no-argument constructor exists. readCell leaves numeric cells holding -1 empty and
 * writes text cells, with null shown as an empty string. The create statement and the flag telling
 * whether one was configured are static, so setCreateTable changes them for all instances.
 */
package com.velnonex.ibis.server.log;

import com.velnonex.ibis.utils.IBISTracer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.dom4j.Element;

/**
 * extracts portal session queue log table
 *
 */
public class QueryDataPortalSessionQueueLog extends QueryData {

    private static final IBISTracer Tracer = IBISTracer.getTracer(QueryDataPortalSessionQueueLog.class);

    /**
     * Shared array returned as-is by resetColumnsToDefault.
     */
    protected static final String LOG_COLUMNS[] = VelnonexPortalSessionQueueLogTableDef.columns();

    public static String createTable = VelnonexPortalSessionQueueLogTableDef.createStatement();

    /**
     * Only setCreateTable sets this to false, on a null statement; nothing sets it back to true.
     */
    private static boolean isPortalSessionQueueCreateQueryExistInLogsDBConfig = true;

    /**
     * @see com.velnonex.ibis.server.log.QueryData#getProcessIdColumnName()
     */
    @Override
    public String getProcessIdColumnName() {
        return VelnonexPortalSessionQueueLogTableDef.IS_WORKFLOW_ID.columnName();
    }

    // ----------------------------------------------------------------
    // default methods implementation
    // ----------------------------------------------------------------
    @Override
    void resetColumnsToDefault() {
        Tracer.debug("resetColumnsToDefault: ");
        columns = LOG_COLUMNS;
    }

    @Override
    public Element addColumnElement(Element element, String columnName) {
        Element elem = super.addColumnElement(element, columnName);
        if (columnName.equalsIgnoreCase("is_webAppModuleName"))
            elem.addAttribute("type", "i18n");
        return elem;
    }

    @Override
    void readCell(Connection connection, String columnName, int resultColumnNr, ResultSet result, Element element)
            throws SQLException {
        Object type = columnTypes.get(columnName.toUpperCase());
        // type is not String
        if ((type != null) && !type.equals(STRING)) {
            // Non-string types other than LONG, FORMATTED_LONG and INTEGER leave the element
            // empty.
            if (type.equals(LONG) || type.equals(FORMATTED_LONG)) {
                // values of -1 are left empty
                long l = result.getLong(resultColumnNr);
                // Only -1 is left empty; getLong returns 0 for SQL NULL, so a NULL cell shows "0".
                if (l != -1L) {
                    element.setText(Long.toString(result.getLong(resultColumnNr)));
                }
            } else if (type.equals(INTEGER)) {
                int i = result.getInt(resultColumnNr);
                // Same -1 rule for INTEGER columns; a NULL cell reads as 0 and shows "0".
                if (i != -1) {
                    element.setText(Integer.toString(result.getInt(resultColumnNr)));
                }
            }
        }
        // type is String
        else {
            String s = result.getString(resultColumnNr);
            // Null becomes an empty string, so every text column gets text set, unlike the audit
            // log reader, which leaves the element untouched.
            if(s== null) {
                s = "";
            }
            element.setText(s);
            
        }
    }

    @Override
    void setTableName(String tableName) {
        if (tableName != null) {
            // A null name keeps the table name already held by the table definition.
            VelnonexPortalSessionQueueLogTableDef.setTableName(tableName);
        }        
    }

    @Override
    void setCreateTable(String createTableStr) {
        // Null keeps the current statement and only clears the configured flag.
        if (createTableStr != null)
            createTable = createTableStr;
        else
            isPortalSessionQueueCreateQueryExistInLogsDBConfig = false;
    }

    @Override
    void setCreateIndex(String createIndex) {
        // Empty implementation
    }

    public String getCreateTable() {
        // Returns the static statement, shared by all instances.
        return createTable;
    }
    
    public static boolean isPortalSessionQueueCreateQueryExistInLogsDBConfig() {
        return isPortalSessionQueueCreateQueryExistInLogsDBConfig;
    }
}

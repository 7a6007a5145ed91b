/*
 * Maps the audit log table onto the shared QueryData reading code. The constructor hands the XML
 * request to the base class, copies the table name from VelnonexAuditTableDef into tableNames and,
 * when visible users are given, filters on the user column. resetColumnsToDefault falls back to
 * COLUMNS, readCell turns each cell into element text by its column type, and addColumnElement
 * marks the operation and user columns for translation. setTableName and setCreateTable change
 * static state, so they affect every instance, not only the one they are called on.
 */
package com.velnonex.ibis.server.log;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import org.dom4j.Element;

/**
 * extracts Audit log table
 * 
 * 
 */
public class QueryDataAuditLog extends QueryData {

    private static final IBISTracer Tracer = IBISTracer.getTracer(QueryDataAuditLog.class);

    /**
     * Read once at class load; resetColumnsToDefault hands out this same array, not a copy.
     */
    public static final String COLUMNS[] = VelnonexAuditTableDef.columns();

    /**
     * Public, static and non-final: setCreateTable overwrites it for all instances whenever it
     * gets a non-null statement.
     */
    public static String CREATE_TABLE = VelnonexAuditTableDef.createStatement();

    /**
     * 
     * @param xmlRequest
     * @param visibleUsers
     * @throws VelnonexException
     */
    public QueryDataAuditLog(String xmlRequest, Set<String> visibleUsers) throws VelnonexException {
        super(xmlRequest);
        tableNames = VelnonexAuditTableDef.tableName();

        // A null set means no user restriction; a non-null set, even an empty one, always installs
        // a filter on the user column.
        if (visibleUsers != null) {
            setFilter(VelnonexAuditTableDef.IS_USER.columnName(), visibleUsers);
        }
    }

    /**
     * Leaves tableNames unset and adds no user filter.
     */
    public QueryDataAuditLog() {
        // Empty default constructor
        super();
    }

    /**
     * @see com.velnonex.ibis.server.log.QueryData#getUserColumnName()
     */
    @Override
    public String getUserColumnName() {
        return VelnonexAuditTableDef.IS_USER.columnName();
    }

    // ----------------------------------------------------------------
    // default methods implementation
    // ----------------------------------------------------------------

    @Override
    void resetColumnsToDefault() {
        Tracer.debug("resetColumnsToDefault: ");
        columns = COLUMNS;
    }

    @Override
    public Element addColumnElement(Element element, String columnName) {
        Element elem = super.addColumnElement(element, columnName);
        // The match ignores case, so "IS_USER" and "is_user" both get the i18n type.
        if (columnName.equalsIgnoreCase("is_operation") || columnName.equalsIgnoreCase("is_user"))
            elem.addAttribute("type", "i18n");
        return elem;
    }

    @Override
    void setTableName(String tableName) {
        // A null name keeps the table name already held by VelnonexAuditTableDef.
        if (tableName != null)
            VelnonexAuditTableDef.setTableName(tableName);
    }

    @Override
    void setCreateTable(String createTable) {
        if (createTable != null)
            CREATE_TABLE = createTable;
    }

    @Override
    void setCreateIndex(String createIndex) {
        // Empty implementation
    }

    @Override
    void readCell(Connection connection, String columnName, int resultColumnNr, ResultSet result, Element element)
            throws SQLException {
        // A column with no entry in the type map is read as text.
        Object type = columnTypes.get(columnName.toUpperCase());
        // type is String
        if ((type == null) || type.equals(STRING)) {
            String s = result.getString(resultColumnNr);
            // Null and empty strings both leave the element without text.
            if ((s != null) && (s.length() > 0))
                element.setText(s);
        } else if (type.equals(DATE)) {
            // getLong returns 0 for SQL NULL, so a NULL date and a date at exactly epoch 0 both
            // produce an empty element.
            long l = result.getLong(resultColumnNr);
            if (l != 0L) {
                element.setText(Long.toString(l));
            }
		} else if (type.equals(BOOLEAN)) {
			// getBoolean returns false for SQL NULL, so a NULL cell shows "false" and gets level 0
			// like a real false; types other than string, date and boolean leave the element
			// empty.
			boolean b = result.getBoolean(resultColumnNr);
			element.setText(String.valueOf(b));
			if (!b) {
				// mark false values with level 0
				element.addAttribute("level", "0");
			}
        }
    }

}

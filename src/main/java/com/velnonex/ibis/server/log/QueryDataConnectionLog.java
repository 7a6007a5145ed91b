/*
 * Reads the connection log table through the shared QueryData code, with no per-user filtering.
 * The constructor passes the XML request on and copies the table name from
 * VelnonexConnectionTableDef into tableNames. readCell writes text and date cells into elements
 * and marks error statuses with level 0, while updateSourceData asks the connection controller to
 * refresh its ping list. The create statement and table name are static, so setters change them
 * for all instances.
 */
package com.velnonex.ibis.server.log;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.dom4j.Element;

/**
 * extracts Connection log table
 * 
 * 
 */
public class QueryDataConnectionLog extends QueryData {

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(QueryDataConnectionLog.class);

	/**
	 * Shared array returned as-is by resetColumnsToDefault.
	 */
	public static final String COLUMNS[] = VelnonexConnectionTableDef.columns();
	
	public static String CREATE_TABLE = VelnonexConnectionTableDef.createStatement();

	
	/**
	 * 
	 * @param xmlRequest
	 * @throws VelnonexException
	 */
	public QueryDataConnectionLog(String xmlRequest)
			throws VelnonexException {
		super(xmlRequest);
		// The name is copied at construction, so a later setTableName call does not change this
		// instance's field.
		tableNames = VelnonexConnectionTableDef.tableName();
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
		// Case-insensitive, unlike the status check in readCell.
		if (columnName.equalsIgnoreCase("is_useByIS"))
			elem.addAttribute("type", "i18n");
		return elem;
	}
	
	@Override
	void setTableName(String tableName) {
		if (tableName != null)
			VelnonexConnectionTableDef.setTableName(tableName);
	}

    @Override
    void setCreateTable(String createTable) {
        if (createTable != null)
            CREATE_TABLE = createTable;
    }

    @Override
    void setCreateIndex(String createIndex) {
    }

	
	@Override
	void readCell(Connection connection, String columnName,
			int resultColumnNr, ResultSet result, Element element)
			throws SQLException {
		// Unknown columns fall back to text handling; types other than string and date produce no
		// text.
		Object type = columnTypes.get(columnName.toUpperCase());
		// type is String
		if ((type == null) || type.equals(STRING)) {
			String s = result.getString(resultColumnNr);
			if (s != null) {
				element.setText(s);
				// Both comparisons are case-sensitive: only the exact column "is_connectionStatus"
				// with the exact value "Error" gets level 0.
				if (columnName.equals("is_connectionStatus") && "Error".equals(s))
					element.addAttribute("level", "0");
			}
		} else if (type.equals(DATE)) {
			long l = result.getLong(resultColumnNr);
			// A value of 0, which is also what getLong returns for SQL NULL, leaves the element
			// empty.
			if (l != 0L) {
				element.setText(Long.toString(l));
			}
		}
	}

	/**
	 * Refreshes the ping list of the connection controller.
	 */
	@Override
	void updateSourceData() {
		// Reaches the controller through the global ServerComponentRegistry singleton rather than
		// through anything held by this instance.
		ServerComponentRegistry.getInstance().getConnectionController()
				.updatePingList();	
	}
	
	/**
	 * Leaves tableNames unset.
	 */
	public QueryDataConnectionLog(){
	    // default constructor
	}
}

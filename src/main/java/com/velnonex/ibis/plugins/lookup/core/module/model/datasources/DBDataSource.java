/*
 * Describes a database-backed lookup source: a table, an input column, an output column, and
 * either a named reference to a DB connector or its own connection model. parse reads these from a
 * property handler, and asXML writes them back under the same keys. When a reference name is set,
 * getUseReference is true and the connection is resolved by name through DBUtils instead of from
 * the stored model.
 */
package com.velnonex.ibis.plugins.lookup.core.module.model.datasources;

import com.velnonex.ibis.plugins.db.core.model.DBConnectionModel;
import com.velnonex.ibis.plugins.processdatalogger.DBUtils;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;

import org.dom4j.Element;

public class DBDataSource extends AbstractDataSource {

	/**
	 * The description is stored under the key "tableName", while the table itself uses
	 * "SQL_Table".
	 */
	private static final String PROPERTY_KEY_DESCRIPTION = "tableName";
	private static final String PROPERTY_KEY_DEFAULTVALUE = "defaultValue";
	private static final String PROPERTY_KEY_COLUMNIN = "SQL_ColIn";
	private static final String PROPERTY_KEY_TABLENAME = "SQL_Table";
	private static final String PROPERTY_KEY_COLUMNOUT = "SQL_ColOut";
	private static final String PROPERTY_KEY_DBCREFERENCE = "dbConnectorName";

	private DBConnectionModel fDBConnectionModel = null;
	private String fTableName = "";
	private String fColumnNameIn = "";
	private String fColumnNameOut = "";
	private String fReferenceName = "";

	public DBDataSource() {
		super("");
	}

	public DBDataSource(String name, IBISPropertyHandler propertyHandler) {
		super(name);
		parse(propertyHandler);
	}

	@Override
	public Element asXML() {
		IBISPropertyHandler pHandler = new IBISPropertyHandler();
		// In reference mode only the connector name is written. Otherwise the connection model's
		// own property handler receives the table keys, so connection and table settings come out
		// in one element. With no model at all, a fresh empty handler is used.
		if (getUseReference()) {
			pHandler.setProperty(PROPERTY_KEY_DBCREFERENCE, getReferenceName());
		} else {
			if (getDBConnectionModel() != null) {
				pHandler = getDBConnectionModel().getPropertyHandler();
			}
		}
		pHandler.setProperty(PROPERTY_KEY_COLUMNIN, getTableColumnIn());
		pHandler.setProperty(PROPERTY_KEY_COLUMNOUT, getTableColumnOut());
		pHandler.setProperty(PROPERTY_KEY_DEFAULTVALUE, getDefaultValue());
		pHandler.setProperty(PROPERTY_KEY_DESCRIPTION, getDescription());
		pHandler.setProperty(PROPERTY_KEY_TABLENAME, getTableName());
		// Detaching the root lets the caller add the element to another document.
		return (Element) pHandler.getDocument().getRootElement().detach();
	}

	public DBConnectionModel getDBConnectionModel() {
		// The stored model is ignored whenever a reference name is set, even if
		// setDBConnectionModel was called.
		if (getUseReference()) {
			// get reference DBConnector
			return DBUtils.getDBConnectionModelFromModule(getReferenceName());
		}
		return fDBConnectionModel;
	}

	public String getTableColumnIn() {
		return fColumnNameIn;
	}

	public String getTableColumnOut() {
		return fColumnNameOut;
	}

	public String getTableName() {
		return fTableName;
	}

	/**
	 * Missing keys become empty strings. This runs only from the constructor, before any listener
	 * can be registered, so the default value set here reaches no listener.
	 */
	private void parse(final IBISPropertyHandler propertyHandler) {
		// Db connection
		setReferenceName(propertyHandler.getProperty(PROPERTY_KEY_DBCREFERENCE, ""));
		// The reference name is read first because it decides whether the same properties also
		// describe a connection model.
		if(!getUseReference()) {
			setDBConnectionModel(new DBConnectionModel(propertyHandler));
		}
		// description
		setDescription(propertyHandler.getProperty(PROPERTY_KEY_DESCRIPTION, ""));
		// table
		setDefaultValue(propertyHandler.getProperty(PROPERTY_KEY_DEFAULTVALUE, ""));
		setTableName(propertyHandler.getProperty(PROPERTY_KEY_TABLENAME, ""));
		setTableColumnIn(propertyHandler.getProperty(PROPERTY_KEY_COLUMNIN, ""));
		setTableColumnOut(propertyHandler.getProperty(PROPERTY_KEY_COLUMNOUT, ""));
	}

	public void setDBConnectionModel(final DBConnectionModel dbConnectionModel) {
		fDBConnectionModel = dbConnectionModel;
	}
	
	public void setTableColumnIn(final String columnNameIn) {
		fColumnNameIn = columnNameIn;
	}

	public void setTableColumnOut(final String columnNameOut) {
		fColumnNameOut = columnNameOut;
	}

	public void setTableName(final String tableName) {
		fTableName = tableName;
	}

	@Override
	public String getType() {
		return "DB";
	}

	public boolean getUseReference() {
		// Reference mode is decided afresh on each call from the current reference name, so
		// setReferenceName switches both getDBConnectionModel and asXML between the two modes.
		return StringUtil.isSet(getReferenceName());
	}

	public String getReferenceName() {
		return fReferenceName;
	}

	public void setReferenceName(String referenceName) {
		fReferenceName = referenceName;
	}

}

/*
 * Reads rows of the scheduler table into XML, building its own column descriptors and mapping
 * integer status codes to the strings true, false and workflowNotActive. updateSourceData fills
 * the table from the cron job's process entities for the visible users and sets a static
 * maintenance flag when that list is null. While the flag is set, getResultAsXml asks for zero
 * rows and setRowCount reports zero, so query results depend on the latest reload made by any
 * instance.
 */
package com.velnonex.ibis.server.log;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISProcessEntity;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 *
 * This class overrides some of the methods of its superclass QueryData
 * in order to support special duties regarding the SchedulerTable
 * (e.g. transformation of status numbers to strings like "true", "false" or "workflowNotActive").
 *
 */
public class QueryDataSchedulerLog extends QueryData{

	static final IBISTracer Tracer = IBISTracer.getTracer(QueryDataSchedulerLog.class);
	/**
	 * Shared by all instances and volatile, so a reload on one thread is seen by queries running
	 * on others.
	 */
	private static volatile boolean maintenanceMode = false;

  public static String[] COLUMNS = VelnonexSchedulerTableDef.columns();
  public static String CREATE_TABLE = VelnonexSchedulerTableDef.createStatement();
  /**
   * Passed to the cron job in updateSourceData; null when built with the no-argument constructor.
   */
  private final Set<String> visibleUsers;
/**
	 * Standard-Contructor.
	 * @param xmlRequest request in form of xml-string
	 */
  public QueryDataSchedulerLog(String xmlRequest, Set<String> visibleUsers) throws VelnonexException
  {
    super(xmlRequest);
    this.visibleUsers = visibleUsers;
    tableNames = VelnonexSchedulerTableDef.tableName();
    if(visibleUsers != null) {
        setFilter(VelnonexSchedulerTableDef.IS_OWNER.columnName(), visibleUsers);
      }
  }

  public QueryDataSchedulerLog() {
    visibleUsers = null;
  }

  @Override
  public String getUserColumnName() {
    return VelnonexSchedulerTableDef.IS_OWNER.columnName();
  }

	@Override
	void resetColumnsToDefault(){
		Tracer.debug("resetColumnsToDefault: ");
		columns = COLUMNS;
	}

	@Override
	public Element addColumnElement(Element element, String columnName)
  {
    // Does not call the superclass: it creates the Column element itself and adds one attribute
    // chosen by type; types not listed, such as LONG, get only the name attribute.
    Element colElem = element.addElement("Column").addAttribute("name", columnName);
    Object type = getType(columnName);
    if (type == null || STRING.equals(type))
    {
      colElem.addAttribute("like", "");
    }
    else if (DATE.equals(type))
    {
      colElem.addAttribute("type", "java.util.Date");
    }
    else if (BOOLEAN.equals(type) || INTEGER.equals(type))
    {
      colElem.addAttribute("type", "i18n");
    }
    else if(FORMATTED_LONG.equals(type)){
      colElem.addAttribute("type", "java.lang.Long");
    }
    return colElem;
  }

	@Override
	public Document getResultAsXml(Connection connection)
	throws SQLException
	{
		// During maintenance amount is set to 0 before delegating, so the query returns no rows.
		if(maintenanceMode)
			amount = 0;
		return super.getResultAsXml(connection);
	}

	void readCell(Connection connection, String columnName, int resultColumnNr, ResultSet result, Element element)
	throws SQLException
	{
		Object type = columnTypes.get(columnName.toUpperCase());
		// Precondition: every queried column has an entry in columnTypes, since the type is
		// compared without a null check; strings and unlisted types go to the last branch.
		if (type.equals(DATE))
		{
			long l = result.getLong(resultColumnNr);
			if (l != 0)
			{
				element.setText(Long.toString(l));
			}
		}
	    else if (type.equals(BOOLEAN))
	    {
	      boolean b = result.getBoolean(resultColumnNr);
	      element.setText(String.valueOf(b));
	    }
	    else if (type.equals(INTEGER))
	    {
	      int i = result.getInt(resultColumnNr);
	      // Codes other than 0, 1 and 2 leave the element without text.
	      switch (i) {
					case 1: {
						element.setText("true");
						break;
					}
					case 0: {
						element.setText("false");
						break;
					}
					case 2: {
						element.setText("workflowNotActive");
						break;
					}

	      }
	    }
			else{
				String s = result.getString(resultColumnNr);
	      if (s != null)
	      {
	        element.setText(s);
	      }
			}
	}

	void setTableName(String tableName){
		// Null keeps the current static table name, which all instances share.
		if(tableName != null)
			VelnonexSchedulerTableDef.setTableName(tableName);
	}
	void setCreateTable(String createTable){
		if(createTable !=null)
			CREATE_TABLE = createTable;
	}
	/**
     * The scheduler table has no index.
     */
	void setCreateIndex(String createIndex){
		
	}

	@Override
	/**
	 * Reloads the scheduler entries of the visible users into the log table.
	 */
	void updateSourceData()
	{
		Vector<IBISProcessEntity> v = IBISController.getInstance().getCronJobInstance().getProcessEntityList(visibleUsers);
		// A null list means maintenance; the flag stays set until a later reload returns a list.
		maintenanceMode = v == null;
		if (!maintenanceMode)
			IBISController.getInstance().getLoggerInstance().logsDAO.insertSchedulerEntities(v);
	}

	public void setRowCount(long rowCount)
		{
			// During maintenance the count is forced to 0 whatever value is passed in.
			if(!maintenanceMode)
				this.rowCount = rowCount;
			else
				this.rowCount = 0;
		}
}

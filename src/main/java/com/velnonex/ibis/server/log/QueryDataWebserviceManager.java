/*
 * Lists web service connector modules as rows of a log table and reads them back as XML.
 * updateSourceData gathers the modules, either those of each visible user or the connector modules
 * the workflow engine returns for the admin flag. Each module is marked faulty when its
 * space-stripped name appears in the fault tables of the Axis2 handler or the web service
 * registry, and the result is inserted through the logs DAO. Column descriptors and the mapping of
 * integer status codes to false, true, faulty and workflowNotActive follow the scheduler query. A
 * static maintenance flag, when set, makes getResultAsXml request zero rows and setRowCount report
 * zero.
 */
package com.velnonex.ibis.server.log;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.websvc.WebServiceRegistry;
import com.velnonex.ibis.utils.IBISProcessEntity;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.axis.IBISAxis2Handler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.Element;

public class QueryDataWebserviceManager extends QueryData{

	static final IBISTracer Tracer = IBISTracer.getTracer(QueryDataWebserviceManager.class);
	/**
	 * Shared across all instances; read by getResultAsXml and setRowCount.
	 */
	private static volatile boolean maintenanceMode = false;

  public static String[] COLUMNS = VelnonexWebserviceTableDef.columns();
  public static String CREATE_TABLE = VelnonexWebserviceTableDef.createStatement();
  private final Set<String> visibleUsers;
  /**
   * Chooses which connector modules the workflow engine returns when there is no visible-user
   * list.
   */
  private final boolean isAdminGroupUser;

	/**
	 * Standard-Contructor.
	 * @param xmlRequest request in form of xml-string
	 */
  public QueryDataWebserviceManager(String xmlRequest, Set<String> visibleUsers, boolean isAdminGroupUser)
    throws VelnonexException
  {
    super(xmlRequest);
    this.visibleUsers = visibleUsers;
    this.isAdminGroupUser = isAdminGroupUser;
    tableNames = VelnonexWebserviceTableDef.tableName();
    if(visibleUsers != null) {
      setFilter(VelnonexWebserviceTableDef.IS_OWNER.columnName(), visibleUsers);
    }
  }

  public QueryDataWebserviceManager() {
    visibleUsers = null;
    isAdminGroupUser = false;
  }

  @Override
  public String getUserColumnName() {
    return VelnonexWebserviceTableDef.IS_OWNER.columnName();
  }

	@Override
	void resetColumnsToDefault(){
		Tracer.debug("resetColumnsToDefault: ");
		columns = COLUMNS;
	}

	@Override
	public Element addColumnElement(Element element, String columnName)
  {
		Tracer.debug("addColumnElement: ");
    // Built here without the superclass; types not listed below keep only the name attribute.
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
		// amount is set to 0 before delegating, so no rows are fetched while the flag is set.
		if(maintenanceMode)
			amount = 0;
		return super.getResultAsXml(connection);
	}

	void readCell(Connection connection, String columnName, int resultColumnNr, ResultSet result, Element element)
	throws SQLException
	{
		Tracer.debug("readCell: ");
		Object type = columnTypes.get(columnName.toUpperCase());
		// Precondition: every queried column has a registered type, since the type is compared
		// without a null check.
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
	      // Codes outside 0 to 3 leave the element without text.
	      switch (i) {
					case 0: {
						element.setText("false");
						break;
					}
					case 1: {
						element.setText("true");
						break;
					}
					case 2: {
						element.setText("faulty");
						break;
					}
					case 3: {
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

	void setTableName(String tableName)
  {
    if (tableName != null)
      VelnonexWebserviceTableDef.setTableName(tableName);
  }
	void setCreateTable(String createTable){
		if(createTable !=null)
			CREATE_TABLE = createTable;
	}

	void setCreateIndex(String createIndex){

	}

	@Override
	/**
	 * Reloads the web service connector modules into the log table.
	 */
	void updateSourceData()
	{
		// The module list is built afresh on every call and handed to the DAO in one insert.
		IBISController.getInstance().getLoggerInstance().logsDAO.insertWebserviceEntities(getWebServicesList());
	}

	public void setRowCount(long rowCount)
		{
			if(!maintenanceMode)
				this.rowCount = rowCount;
			else
				this.rowCount = 0;
		}

	private ArrayList<IBISProcessEntity> getWebServicesList(){
		Tracer.debug("getWebServicesList: ");
		IBISAxis2Handler axis2Handler = new IBISAxis2Handler();
		// If a lookup throws, the exception is only logged and any table not yet assigned stays
		// null.
		Hashtable<String, String> servicesAxis = null;
		Hashtable<String, String> servicesMetro = null;
		try {
			servicesAxis = axis2Handler.getFaultyWebServices();
			servicesMetro = WebServiceRegistry.getInstance().getFaultyServices();
		} catch (Exception e) {
			Tracer.error("getWebServicesList:", e);
		}

		ArrayList<IBISProcessEntity> entityList = new ArrayList<IBISProcessEntity>();
		// A null or empty user set uses the engine-wide connector list; otherwise modules are
		// collected user by user into one list.
		if(visibleUsers != null && !visibleUsers.isEmpty()) {
			ModelDataFacade mdf = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
			for(String user: visibleUsers) {
				Set<GlobalModuleData> moduleData = mdf.getModulesForUser(user);
				entityList = addEntryWebServicesList(moduleData, entityList, servicesAxis, servicesMetro);
			}
		} else {
			Set<GlobalModuleData> webserviceConnModule = ServerComponentRegistry.getInstance().getWorkflowEngine()
          .getWebserviceConnModule(isAdminGroupUser);
			entityList = addEntryWebServicesList(webserviceConnModule, entityList, servicesAxis, servicesMetro);
		}
		return entityList;
	}

	private ArrayList<IBISProcessEntity> addEntryWebServicesList(Set<GlobalModuleData> moduleData, ArrayList<IBISProcessEntity> entityList,
													Hashtable<String, String> servicesAxis, Hashtable<String, String> servicesMetro){
		Tracer.debug("addEntryWebServicesList: ");
		if (null != moduleData) {
			for (GlobalModuleData data : moduleData) {
				// Only modules of this plugin become entries; the plugin name is compared exactly,
				// case included.
				if (data.getPluginName().equals("Web Services Connector")) {
					String serviceName = data.getModuleName();
					String moduleType;
					// Input-only gives Input, input and output gives Medium, and any other
					// combination, including neither, gives Output.
					if (data.getIsInputConnector() && !data.getIsOutputConnector()) {
						moduleType = "Input";
					} else if (data.getIsInputConnector() && data.getIsOutputConnector()) {
						moduleType = "Medium";
					} else {
						moduleType = "Output";
					}
					// Fault tables are keyed by the name without spaces, e.g. a module "Order
					// Service" is looked up as "OrderService"; the entity keeps the original
					// module name.
					serviceName = IBISUtilsHandler.replaceChars(serviceName, " ", "");
					String status;
					// A match in either fault table overrides the module's active state; otherwise
					// the status is the string form of getIsActive.
					if (servicesAxis.containsKey(serviceName) || servicesMetro.containsKey(serviceName)) {
						status = "faulty";
					} else {
						status = String.valueOf(data.getIsActive());
					}
					String workflowName = "";
					// When the module carries no workflow name, the first workflow returned as
					// containing this module is used.
					if (StringUtil.isNotSet(data.getWorkflowName())) {
						Vector<WorkflowData> allWorkflowsWithOneModule = ServerComponentRegistry.getInstance().getWorkflowEngine().getAllWorkflowsWithOneModule(data.getModuleName());
						if (allWorkflowsWithOneModule != null && allWorkflowsWithOneModule.size() > 0) {
							workflowName = allWorkflowsWithOneModule.get(0).getWorkflowName();
						}
					} else {
						workflowName = data.getWorkflowName();
					}
					// Modules for which no workflow name is found are left out of the list.
					if (StringUtil.isSet(workflowName)) {
						// The type field reads, for example, "Web Services Connector - Input".
						IBISProcessEntity entity = new IBISProcessEntity(data.getModuleName(), workflowName, data.getPluginName() + " - " + moduleType, status, data.getUser());
						entityList.add(entity);
					}
				}
			}
		}
		// Returns the same list it was given, with the new entries appended.
		return entityList;
	}


}

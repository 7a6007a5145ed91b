/*
 * Static helpers for the configuration client that fetch database metadata, Oracle schemas, schema
 * privileges and supported data types from the server, and that sort table names into system and
 * user tables. Most server requests are built the same way: a DB_Wizard root element with an
 * Action attribute and a ConnectionProperties child that holds the connector's settings document.
 * That request is compressed and passed to the blocking client's downloadFile under the name
 * db_wizard_action, and the reply is buffered in memory and then parsed as XML or read as UTF-8
 * text. Module names are resolved through the module tree of the editor panel, and the name "IS
 * Log Database" maps to the internal log database's properties. Table lists taken from metadata
 * can be filtered through exact-name lists and the ISPN_/JCR_ prefixes. Most failures are logged
 * and turned into null, empty collections or default values; testConnectionException instead lets
 * the server's exception through.
 */
package com.velnonex.ibis.plugins.processdatalogger;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.common.database.syntax.H2Syntax;
import com.velnonex.ibis.common.database.syntax.NativeSyntax;
import com.velnonex.ibis.common.database.syntax.TypeInfo;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.WorkerUtil;
import com.velnonex.ibis.plugins.db.core.model.DBConnectionModel;
import com.velnonex.ibis.plugins.db.core.model.VelnonexISLogDBModel;
import com.velnonex.ibis.server.log.VelnonexAuditTableDef;
import com.velnonex.ibis.server.log.VelnonexConnectionTableDef;
import com.velnonex.ibis.server.log.VelnonexEventsTableDef;
import com.velnonex.ibis.server.log.VelnonexKeyManagerTableDef;
import com.velnonex.ibis.server.log.VelnonexLogTableDef;
import com.velnonex.ibis.server.log.VelnonexQueueTableDef;
import com.velnonex.ibis.server.log.VelnonexSchedulerTableDef;
import com.velnonex.ibis.server.log.VelnonexSystemStatisticLogTableDef;
import com.velnonex.ibis.server.log.VelnonexWebserviceTableDef;
import com.velnonex.ibis.server.log.VelnonexWorkFlowErrorDataTableDef;
import com.velnonex.ibis.server.log.VelnonexWorkflowTableDef;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Holds only static methods and static final constants, so no call depends on state left by an
 * earlier one; the lookups by module name do need the module editor panel's server module tree.
 */
public final class DBUtils {

	private static final IBISTracer Tracer = IBISTracer.getTracer(DBUtils.class);

	/**
	 * Pseudo module name for the internal log database; getDBConnectionModelFromModule and
	 * getTableMetadata compare it exactly, getTablesFromDatasource ignores case.
	 */
	public static final String VELNONEX_IS_INTERNALLOGDB = "IS Log Database";
	public static final String VELNONEX_IS_CUSTOM_DB = "Custom";

	/**
	 * Boolean property key; when set to true in a connector's properties,
	 * isVelnonexInternalLogDB(DBConnectionModel) treats that connector as the log database.
	 */
	public static final String SYSTEM_DB = "IS_SYSTEM_DATABASE";
	public static final String SQL_DELETE = "DELETE";
	public static final String SQL_SELECT = "SELECT";
	public static final String SQL_INSERT = "INSERT";
	public static final String SQL_UPDATE = "UPDATE";
	/**
	 * Attribute on the DB_Wizard request root that selects the server operation, such as METADATA,
	 * SCHEMADETAILS, SCHEMAPRIVILIGE or DATATYPES.
	 */
	public static final String ACTION = "Action";
	private static final String SCHEMA = "Schema";
	private static final String CONNECTION_PROPERTIES = "ConnectionProperties";
	private static final String DB_WIZARD = "DB_Wizard";
	private static final String INCLUDE_SYNONYM = "IncludeSynonym";
	private static final String WIZARD_ACTION = "db_wizard_action";
	private static final String ORACLE = "Oracle";
	/**
	 * Exact table names, matched without case by isVelnonexSystemLogTable.
	 */
	private static final String[] VELNONEX_IS_SYSTEM_LOGTABLES = {
		VelnonexWorkflowTableDef.tableName(),
		VelnonexLogTableDef.tableName(),
		VelnonexAuditTableDef.tableName(),
		VelnonexConnectionTableDef.tableName(),
		VelnonexKeyManagerTableDef.tableName(),
		VelnonexQueueTableDef.tableName(),
		VelnonexEventsTableDef.tableName(),
		VelnonexWorkFlowErrorDataTableDef.tableName(),
		VelnonexSchedulerTableDef.tableName(),
		VelnonexWebserviceTableDef.tableName(),
		VelnonexSystemStatisticLogTableDef.tableName()
	};
	/**
	 * Exact table names, compared without case by isIbisBinaryStoreTable; a name only has to match
	 * one entry.
	 */
	private static final String[] IBIS_BINARY_STORE_TABLES = {
		"IBIS_RT_EXEC_DATA",
		"IBIS_RT_OTHER_DATA",
		"IBIS_INOUT_MSGS",
		"IBIS_LIB_EXT_BINARY_STORE",
		"IBIS_LIB_SYS_BINARY_STORE",
		"IBIS_RT_OTHER_DATA_PERSIST"
	};

	/**
	 * Matched as a case-insensitive prefix, so "ispn_cache" counts as a system table just as
	 * "ISPN_CACHE" does.
	 */
	private static final String VELNONEX_ISPN_PREFIX = "ISPN_";
	private static final String VELNONEX_JCR_PREFIX = "JCR_";

	/**
	 * Tries to find the given component (if it is a DB Connector or BO
	 * Connector) and to create a DBConnectionModel of it
	 * 
	 * @param moduleName
	 * @return new {@link DBConnectionModel} from the ConnectorModule
	 */
	public static DBConnectionModel getDBConnectionModelFromModule(String moduleName) {
		// An unset name returns null before the module tree is touched.
		if (StringUtil.isNotSet(moduleName)) {
			return null;
		}

		// Exact, case-sensitive match against the pseudo name; the log database has no module tree
		// node, so its model comes from the internal property handler.
		if (DBUtils.isVelnonexInternalLogDB(moduleName)) {
			return new DBConnectionModel(getPropertyInteralISDB());
		} else {
			ModuleTreeNode moduleTreeNode = BasePanel.getModuleEditorPanel().getServerModuleTree()
					.findModuleTreeNode(moduleName);
			if (moduleTreeNode == null) {
				return null;
			}

			// Only the two connector plugin types yield a model; any other plugin returns null
			// even though its module exists.
			String pluginName = moduleTreeNode.getModuleData().getPluginName();
			if (!isDBConnector(pluginName) && !isBOConnector(pluginName)) {
				return null;
			}

			ModulePropertyHandler dbConnectorProps = ServerModules.getInstance()
					.getModulePropertyHandler(moduleTreeNode);
			return new DBConnectionModel(dbConnectorProps);
		}

	}

	private static boolean isBOConnector(String pluginName) {
		return isConnector(pluginName, "Business Object Connector");
	}

	private static boolean isDBConnector(String pluginName) {
		return isConnector(pluginName, "Database Connector");
	}

	/**
	 * Plain equals, so the plugin name must match the connector type exactly, including case.
	 */
	private static boolean isConnector(String pluginName, String connectorType) {
		return pluginName.equals(connectorType);
	}

	/**
	 * Get the DB product name
	 * 
	 * @param dbMetadata
	 *            metadata which was changed to a document via {@link #getMetadata(IBISPropertyHandler, String)}
	 * @return the product name of the database
	 */
	public static String getDBProductName(Document dbMetadata) {
		if (dbMetadata == null) {
			if (Tracer.isInfoEnabled()) {
				Tracer.info("getDBProductName(): unable to resolve DB metadata!");
			}
			return "";
		}
		// Reads the DB_PRODUCT child of the metadata root; for example, text " Oracle " is
		// returned as "Oracle", and "" comes back if the element is absent.
		return getMetadataProperty(dbMetadata, "DB_PRODUCT");
	}

	/**
	 * 
	 * @param dbMetadata
	 *            metadata which was changed to a document via {@link #getMetadata(IBISPropertyHandler, String)}
	 * @return the version of the database
	 */
	public static String getDBVersion(Document dbMetadata) {
		if (dbMetadata == null) {
			if (Tracer.isInfoEnabled()) {
				Tracer.info("getDBVersion(): unable to resolve DB metadata!");
			}
			return "";
		}
		// Same lookup as getDBProductName but for the DB_PRODUCT_VERSION element.
		return getMetadataProperty(dbMetadata, "DB_PRODUCT_VERSION");
	}

	/**
	 * Parses the metaDataDocument and puts all tableNames into a list
	 * 
	 * @param metadataDocument
	 * @return a list of every table found in metadataDocument
	 */
	public static Collection<String> getDBTableList(Document metadataDocument, NativeSyntax dbNativeSyntax) {

		if (metadataDocument == null) {
			Tracer.warn("getDBTableList(): metadata document is null!");
			return Collections.EMPTY_SET;
		}

		// select statement is different for H2 database
		String xpath = "/MetaData/*/*";
		// For H2 only tables under the PUBLIC schema element are taken, so tables in other H2
		// schemas are left out.
		if (dbNativeSyntax instanceof H2Syntax) {
			xpath = "/MetaData/PUBLIC/*";
		}

		// Elements named InvalidXmlName are skipped, so those entries never appear as table names.
		xpath = xpath + "[name(.)!='InvalidXmlName']";

		try {
			List<Node> tableNodeList = XPathUtil.evaluateXPathAsNodeList(metadataDocument, xpath);
			// A LinkedHashSet keeps document order and merges duplicates, so ORDERS under schemas
			// A and B appears once, without its schema.
			Collection<String> tableNameList = new LinkedHashSet<String>(tableNodeList.size());
			for (Node tNode : tableNodeList) {
				tableNameList.add(tNode.getName());
			}

			return tableNameList;
		} catch (VelnonexException e) {
			Tracer.error("getDBTableList()", e);
			// On XPath failure the error is logged and an empty collection is returned, so callers
			// never receive null here.
			return Collections.EMPTY_LIST;
		}
	}

	/**
	 * Parses the metaDataDocument and puts all non-system tableNames into a list
	 * 
	 * @param currentMetadata
	 * @param filterVelnonexSystemTables
	 *            if true system tables are not included in the list
	 * @return a list of every relevant table found in currentMetadata
	 */
	public static Collection<String> getDBTableList(Document currentMetadata, NativeSyntax dbNativeSyntax,
			boolean filterVelnonexSystemTables) {

		// Both inputs go to the two-argument overload first, so a null document already yields an
		// empty collection here.
		Collection<String> tableList = getDBTableList(currentMetadata, dbNativeSyntax);

		// if we don't want to filter system tables -> return from here
		if (!filterVelnonexSystemTables) {
			return tableList;
		}

		// collect all non-system tables
		Set<String> filteredTablesList = new LinkedHashSet<String>(tableList.size());
		// Each name is tested with isVelnonexSystemTable, which covers the log tables,
		// binary-store tables and ISPN_/JCR_ prefixed names.
		for (String table : tableList) {
			if (!DBUtils.isVelnonexSystemTable(table)) {
				filteredTablesList.add(table);
			}
		}

		return filteredTablesList;
	}

	/**
	 * Asks the server for a metadata document of the connector described by handler, limited to
	 * selectedSchema; returns null if handler or the client is missing, if the reply is empty or
	 * if the request fails.
	 */
	public static Document getMetadata(IBISPropertyHandler handler, String selectedSchema) {
		if (handler == null) {
			return null;
		}
		Document properties = handler.getDocument();
		Element prop = DocumentHelper.createElement(DBUtils.CONNECTION_PROPERTIES);
		// The connector's settings document root is wrapped in ConnectionProperties, so the server
		// receives the full connection settings with the request.
		prop.add(properties.getRootElement());
		Document inputParam = DocumentHelper.createDocument(DocumentHelper.createElement(DBUtils.DB_WIZARD));
		inputParam.getRootElement().addAttribute(DBUtils.ACTION, "METADATA");
		inputParam.getRootElement().addAttribute(DBUtils.SCHEMA, selectedSchema);
		// The connector's IncludeSynonym flag is always sent explicitly as "true" or "false", so
		// the server never has to supply a default.
		if (handler.getBoolProperty(DBUtils.INCLUDE_SYNONYM)) {
			inputParam.getRootElement().addAttribute(DBUtils.INCLUDE_SYNONYM, "true");
		} else {
			inputParam.getRootElement().addAttribute(DBUtils.INCLUDE_SYNONYM, "false");
		}
		inputParam.getRootElement().add(prop);

		String fileName = DBUtils.WIZARD_ACTION;
		// The compressed request is passed as the fileType argument of downloadFile; the file name
		// only selects the wizard action handler.
		String fileType = XmlUtil.compressDocument(inputParam, DBUtils.DB_WIZARD);
		I_IBISClientInterface client = IBISClient.getBlockingInstance();
		if (client == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			client.downloadFile(CurrentUser.getName(), fileName, fileType, out);
			out.flush();
			// An empty reply means no metadata and returns null instead of parsing zero bytes.
			if (out.size() <= 0) {
				return null;
			}
			// The buffered reply is parsed as XML; callers such as getDBTableList expect a
			// MetaData root with schema and table elements.
			return XmlUtil.getDocument(new ByteArrayInputStream(out.toByteArray()));
		} catch (VelnonexException e) {
			Tracer.error("getMetadata()", e);
			return null;
		} catch (IOException e) {
			Tracer.error("getMetadata()", e);
			return null;
		} finally {
			// The buffer is closed in finally, so it is closed on success, on an empty reply and
			// on failure alike.
			FileUtil.close(out);
		}
	}

	public static String getOracleSchemas(String moduleName) {
		ModuleTreeNode moduleTreeNode = BasePanel.getModuleEditorPanel().getServerModuleTree()
				.findModuleTreeNode(moduleName);
		if (moduleTreeNode != null) {
			ModulePropertyHandler moduleProperties = ServerModules.getInstance()
					.getModulePropertyHandler(moduleTreeNode);
			if (moduleProperties == null) {
				return null;
			}
			Document properties = moduleProperties.getDocument();
			Element prop = DocumentHelper.createElement(DBUtils.CONNECTION_PROPERTIES);
			prop.add(properties.getRootElement());
			Document inputParam = DocumentHelper.createDocument(DocumentHelper.createElement(DBUtils.DB_WIZARD));
			inputParam.getRootElement().addAttribute(DBUtils.ACTION, "SCHEMADETAILS");
			// The connector's user name, in upper case, is sent as oracleUser; an empty reply
			// returns null, any other reply is returned as UTF-8 text.
			inputParam.getRootElement().addAttribute("oracleUser", moduleProperties.getProperty("user").toUpperCase());
			inputParam.getRootElement().add(prop);

			String fileName = DBUtils.WIZARD_ACTION;
			String fileType = XmlUtil.compressDocument(inputParam, DBUtils.DB_WIZARD);
			I_IBISClientInterface client = IBISClient.getBlockingInstance();
			if (client == null) {
				return null;
			}
			// Kept for the catch block, which falls back to the connector's own user name in upper
			// case as the only schema.
			String userName = moduleProperties.getProperty("user");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				client.downloadFile(CurrentUser.getName(), fileName, fileType, out);
				out.flush();
				if (out.size() <= 0) {
					return null;
				}
				return new String(out.toByteArray(), StandardCharsets.UTF_8);
			} catch (VelnonexException | IOException e) {
				Tracer.error("getOracleSchemas()", e);
				// Unlike getIsLogSchemas, a failed request here yields the user's schema name
				// rather than null.
				return userName.toUpperCase();
			} finally {
				FileUtil.close(out);
			}
		} else {
			// Any module name not found in the module tree falls back to the IS log database, not
			// only VELNONEX_IS_INTERNALLOGDB.
			IBISPropertyHandler moduleProperties = getPropertyInteralISDB();
			if (moduleProperties == null) {
				return null;
			}
			// getIsLogSchemas sends the same SCHEMADETAILS request but with an empty oracleUser.
			return getIsLogSchemas(moduleProperties);
		}
	}

	private static String getIsLogSchemas(IBISPropertyHandler moduleProperties) {
		Document properties = moduleProperties.getDocument();
		Element prop = DocumentHelper.createElement(DBUtils.CONNECTION_PROPERTIES);
		prop.add(properties.getRootElement());
		Document inputParam = DocumentHelper.createDocument(DocumentHelper.createElement(DBUtils.DB_WIZARD));
		inputParam.getRootElement().addAttribute(DBUtils.ACTION, "SCHEMADETAILS");
		// An empty user name is sent, and a failed or empty reply gives null rather than a
		// fallback schema.
		inputParam.getRootElement().addAttribute("oracleUser", "");
		inputParam.getRootElement().add(prop);

		String fileName = DBUtils.WIZARD_ACTION;
		String fileType = XmlUtil.compressDocument(inputParam, DBUtils.DB_WIZARD);
		I_IBISClientInterface client = IBISClient.getBlockingInstance();
		if (client == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			client.downloadFile(CurrentUser.getName(), fileName, fileType, out);
			out.flush();
			if (out.size() <= 0) {
				return null;
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (VelnonexException | IOException e) {
			Tracer.error("getIsLogSchemas()", e);
			return null;
		} finally {
			FileUtil.close(out);
		}

	}

	public static String getOracleSchemaPrivileges(String moduleName, String selectedSchema) {
		ModuleTreeNode moduleTreeNode = BasePanel.getModuleEditorPanel().getServerModuleTree()
				.findModuleTreeNode(moduleName);
		if (moduleTreeNode != null) {
			ModulePropertyHandler moduleProperties = ServerModules.getInstance()
					.getModulePropertyHandler(moduleTreeNode);
			if (moduleProperties == null) {
				return null;
			}
			Document properties = moduleProperties.getDocument();
			Element prop = DocumentHelper.createElement(DBUtils.CONNECTION_PROPERTIES);
			prop.add(properties.getRootElement());
			Document inputParam = DocumentHelper.createDocument(DocumentHelper.createElement(DBUtils.DB_WIZARD));
			inputParam.getRootElement().addAttribute(DBUtils.ACTION, "SCHEMAPRIVILIGE");
			inputParam.getRootElement().addAttribute(DBUtils.SCHEMA, selectedSchema);
			inputParam.getRootElement().add(prop);
			// The request is built here, but getGrantedUserPrivileges may answer without ever
			// sending it.
			return getGrantedUserPrivileges(moduleProperties, selectedSchema, inputParam);
		} else {
			// As in getOracleSchemas, any name not found in the module tree is answered from the
			// internal log database's properties.
			IBISPropertyHandler moduleProperties = getPropertyInteralISDB();
			if (moduleProperties == null) {
				return null;
			}
			return getIsLogDbPrivileges(moduleProperties, selectedSchema);
		}

	}

	private static String getGrantedUserPrivileges(ModulePropertyHandler moduleProperties, String selectedSchema,
			Document inputParam) {
		String fileName = DBUtils.WIZARD_ACTION;
		String fileType = XmlUtil.compressDocument(inputParam, DBUtils.DB_WIZARD);
		I_IBISClientInterface client = IBISClient.getBlockingInstance();
		if (client == null) {
			return null;
		}
		String userName = moduleProperties.getProperty("user");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// When the selected schema is the connector user's own (compared without case), all
			// four privileges are returned with no server call; for example, user "app" and schema
			// "APP" give "SELECT,INSERT,UPDATE,DELETE".
			if (selectedSchema.equalsIgnoreCase(userName.toUpperCase())) {
				return "SELECT,INSERT,UPDATE,DELETE";
			} else {
				client.downloadFile(CurrentUser.getName(), fileName, fileType, out);
				out.flush();
				if (out.size() <= 0) {
					return null;
				}
				return new String(out.toByteArray(), StandardCharsets.UTF_8);
			}
		} catch (VelnonexException | IOException e) {
			Tracer.error("getGrantedUserPrivileges()", e);
			// A failed request also yields the full privilege list, so callers are not blocked by
			// a privilege query that fails.
			return "SELECT,INSERT,UPDATE,DELETE";
		} finally {
			FileUtil.close(out);
		}
	}

	private static String getIsLogDbPrivileges(IBISPropertyHandler moduleProperties, String selectedSchema) {
		Document properties = moduleProperties.getDocument();
		Element prop = DocumentHelper.createElement(DBUtils.CONNECTION_PROPERTIES);
		prop.add(properties.getRootElement());
		Document inputParam = DocumentHelper.createDocument(DocumentHelper.createElement(DBUtils.DB_WIZARD));
		inputParam.getRootElement().addAttribute(DBUtils.ACTION, "SCHEMAPRIVILIGE");
		inputParam.getRootElement().addAttribute(DBUtils.SCHEMA, selectedSchema);
		inputParam.getRootElement().add(prop);
		String fileName = DBUtils.WIZARD_ACTION;
		String fileType = XmlUtil.compressDocument(inputParam, DBUtils.DB_WIZARD);
		I_IBISClientInterface client = IBISClient.getBlockingInstance();
		if (client == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			client.downloadFile(CurrentUser.getName(), fileName, fileType, out);
			out.flush();
			if (out.size() <= 0) {
				// For the log database an empty reply is read as full privileges, unlike the
				// module path, which returns null.
				return "SELECT,INSERT,UPDATE,DELETE";
			}
			// The reply is decoded as UTF-8; an encoding error is an IOException and falls into
			// the same full-privilege catch.
			return new String(out.toByteArray(), "UTF-8");
		} catch (VelnonexException | IOException e) {
			return "SELECT,INSERT,UPDATE,DELETE";
		} finally {
			FileUtil.close(out);
		}
	}

	/**
	 * Looks only at direct children of the root element; for a null document or a missing element
	 * it returns "" rather than null, so callers can compare the result without a null check.
	 */
	public static String getMetadataProperty(Document doc, String key) {
		if (doc == null) {
			return "";
		}
		Element element = doc.getRootElement().element(key);
		if (element == null) {
			return "";
		} else {
			return element.getText().trim();
		}
	}

	/**
	 * @return the property handler who contains the property for the ISLog DB
	 */
	public static IBISPropertyHandler getPropertyInteralISDB() {
		// A new VelnonexISLogDBModel is created on each call, and its handler is returned.
		return new VelnonexISLogDBModel().getPropertyHandler();
	}

	public static VelnonexISLogDBModel getModelInternalISDB() {
		return new VelnonexISLogDBModel();
	}

	/**
	 * Returns the datatypes supported by the given connector
	 * 
	 * @param handler
	 *            propertyhandler to be used as DBProperties
	 * @return the datatypes supported by the given connector
	 */
	public static List<TypeInfo> getTableDatatypes(IBISPropertyHandler handler) {
		// A null handler gives null, while an empty or missing reply gives an empty Vector.
		if (handler == null) {
			return null;
		}
		Document properties = handler.getDocument();
		Element prop = DocumentHelper.createElement(DBUtils.CONNECTION_PROPERTIES);
		prop.add(properties.getRootElement());
		Document inputParam = DocumentHelper.createDocument(DocumentHelper.createElement(DBUtils.DB_WIZARD));
		inputParam.getRootElement().addAttribute(DBUtils.ACTION, "DATATYPES");
		inputParam.getRootElement().add(prop);
		String fileName = DBUtils.WIZARD_ACTION;
		String fileType = XmlUtil.compressDocument(inputParam, DBUtils.DB_WIZARD);
		// This request goes through WorkerUtil.getDocuments instead of the blocking client, and
		// only the first returned document is used.
		Document[] result = WorkerUtil.getDocuments(fileType, new String[] { fileName });
		if ((result == null) || (result.length == 0)) {
			return new Vector<TypeInfo>(0);
		}
		Document datatypeDoc = result[0];
		if (datatypeDoc == null) {
			return new Vector<TypeInfo>(0);
		} else {
			// Each row child of the reply root becomes one TypeInfo, in document order; a reply
			// with no rows yields an empty list.
			List<Element> datatypeElementList = datatypeDoc.getRootElement().elements("row");
			List<TypeInfo> datatypeList = new Vector<TypeInfo>(datatypeElementList.size());
			for (Element datatypeElement : datatypeElementList) {
				datatypeList.add(new TypeInfo(datatypeElement));
			}
			return datatypeList;
		}
	}

	/**
	 * get Tablemetadata for module with name moduleName
	 * 
	 * @param moduleName
	 *            if null or empty, null is returned; VELNONEX_IS_INTERNALLOGDB uses the
	 *            VelnonexISLogDB-Properties
	 * @return the database metadata document, or null if it could not be resolved
	 */
	public static Document getTableMetadata(String moduleName, String selectedSchema) {
		// Here the pseudo name is matched case-sensitively, unlike getTablesFromDatasource, which
		// ignores case.
		if ((moduleName == null) || moduleName.equals("")) {
			return null;
		} else if (moduleName.equals(DBUtils.VELNONEX_IS_INTERNALLOGDB)) {
			return getMetadata(getPropertyInteralISDB(), selectedSchema);
		} else {
			// A module that is missing from the tree yields null, which getNonIslogTables turns
			// into an empty list.
			ModuleTreeNode moduleTreeNode = BasePanel.getModuleEditorPanel().getServerModuleTree()
					.findModuleTreeNode(moduleName);
			if (moduleTreeNode != null) {
				ModulePropertyHandler moduleProperties = ServerModules.getInstance()
						.getModulePropertyHandler(moduleTreeNode);
				return getMetadata(moduleProperties, selectedSchema);
			} else {
				return null;
			}
		}

	}

	/**
	 * Returns a list of all TableNames of the datasource moduleName
	 * 
	 * @param moduleName
	 *            VELNONEX_IS_INTERNALLOGDB (internal DB will be used) or ModuleName
	 *            of a DataSource
	 * @return a list of tablenames
	 */
	public static List<String> getTablesFromDatasource(String moduleName, String selectedSchema) {
		// The log database is matched without case and answered by the server's object list
		// instead of by parsing metadata.
		if (moduleName.equalsIgnoreCase(DBUtils.VELNONEX_IS_INTERNALLOGDB)) {
			try {
				I_IBISClientInterface client = IBISClient.getBlockingInstance();
				if (client != null) {
					// With no schema the plain log_tables_names list is asked for; otherwise the
					// schema is appended after a comma, for example "log_tables_names_schema,APP".
					if (StringUtil.isNotSet(selectedSchema)) {
						return client.getObjectList(CurrentUser.getName(), "", "log_tables_names");
					} else {
						return client.getObjectList(CurrentUser.getName(), "",
								"log_tables_names_schema," + selectedSchema);
					}
				}
			} catch (Exception e) {
				Tracer.error("getTablesFromDatasource()", e);
			}
			// Reached when the client is missing or the call threw; both cases give an empty list.
			return new Vector<String>(0);
		} else {
			return getNonIslogTables(moduleName, selectedSchema);
		}
	}

	private static List<String> getNonIslogTables(String moduleName, String selectedSchema) {
		// Builds the list from the metadata document instead of a server table list, filtering
		// system tables and qualifying names by schema.
		Document tableData = getTableMetadata(moduleName, selectedSchema);
		if (tableData != null) {
			try {
				Vector<String> tables = new Vector<String>();
				// Each child of MetaData is taken as a schema element, and its element children as
				// tables, skipping InvalidXmlName.
				List<Node> schemaNodes = tableData.selectNodes("/MetaData/*");
				for (Node sNode : schemaNodes) {
					String _schema = sNode.getName();
					List<Node> tableNodes = sNode.selectNodes("./*[name(.)!='InvalidXmlName']");
					for (Node tNode : tableNodes) {
						String tableName = tNode.getName();
						// Tables under the NO_SCHEMAS_SUPPORTED element are left out, as are
						// system tables.
						if (!DBUtils.isVelnonexSystemTable(tableName)
								&& !_schema.equals("NO_SCHEMAS_SUPPORTED")) {
							// The product name comes from a new metadata request for the same
							// module and schema, and is compared with "Oracle" ignoring case.
							if (!getDBProductName(getTableMetadata(moduleName, selectedSchema))
									.equalsIgnoreCase(ORACLE)) {
								// Non-Oracle names are qualified with their schema, for example
								// schema APP and table ORDERS become "APP.ORDERS"; for Oracle the
								// result is just "ORDERS".
								tableName = _schema + "." + tableName;
							}
							tables.add(tableName);
						}
					}
				}
				return tables;
			} catch (Exception e) {
				// Any failure while walking the document is logged as a warning and results in the
				// empty list below.
				Tracer.warn("getTablesFromDatasource()", e);
			}
		}
		return new Vector<String>(0);
	}

	/**
	 * Does the handler contains a ISLogDB
	 * 
	 * @param dbConnectorProps
	 *            settings for a DB Connector - to be exact: a db mapping
	 *            element
	 * @return if handler points to the ISLogDB
	 */
	public static boolean isVelnonexInternalLogDB(IBISPropertyHandler dbConnectorProps) {
		if (dbConnectorProps == null) {
			return false;
		}
		// Wraps the handler in a DBConnectionModel so both overloads decide with the same rule.
		return isVelnonexInternalLogDB(new DBConnectionModel(dbConnectorProps));
	}

	/**
	 * Does the handler (for a DB Connector) contains a ISLogDB
	 * 
	 * @param model
	 *            {@link DBConnectionModel} to be checked
	 * @return if model points to the ISLogDB
	 */
	public static boolean isVelnonexInternalLogDB(DBConnectionModel model) {
		if (model == null) {
			return false;
		}

		// Either the model's own log-database flag or the IS_SYSTEM_DATABASE property set to true
		// makes it the log database; a missing property counts as false.
		return model.getUseVelnonexISLogDB()
				|| model.getPropertyHandler().getBoolProperty(DBUtils.SYSTEM_DB, false);
	}

	/**
	 * Does the datasourceName point to the ISLog DB
	 * 
	 * @param datasourceName
	 *            (Name of a Connector) to be checked
	 * @return if model points to the ISLogDB
	 */
	private static boolean isVelnonexInternalLogDB(String datasourceName) {
		if (StringUtil.isNotSet(datasourceName)) {
			return false;
		}

		// Exact comparison with the pseudo name; case variants return false.
		return DBUtils.VELNONEX_IS_INTERNALLOGDB.equals(datasourceName);
	}

	/**
	 * Is it a sytem table for internal log DB?
	 *
	 * @param tableName
	 * @return true if it contains system table anme
	 */
	public static boolean isVelnonexSystemTable(String tableName) {
		// True if any one of the four checks matches; for example, "JCR_NODES" is caught by the
		// prefix check even though it is in neither exact-name list.
		return isVelnonexSystemLogTable(tableName) || isISPNTable(tableName) || isIbisBinaryStoreTable(tableName)
				|| isJCRTable(tableName);
	}

	/**
	 * Is it a system table for internal log DB?
	 * 
	 * @param tableName
	 * @return if it contains system table anme
	 */
	public static boolean isVelnonexSystemLogTable(String tableName) {
		if (StringUtil.isNotSet(tableName)) {
			return false;
		}

		// Compares the name against every entry of the log table list without case; null or unset
		// names were rejected above.
		return StringUtil.equalsIgnoreCase(tableName, DBUtils.VELNONEX_IS_SYSTEM_LOGTABLES);
	}

	/**
	 * Is it a ISPN table
	 * 
	 * @param tableName
	 * @return if it contains system table anme
	 */
	public static boolean isISPNTable(String tableName) {
		if (StringUtil.isNotSet(tableName)) {
			return false;
		}

		// A name that is just "ISPN_" also matches, since only the start is tested.
		return StringUtils.startsWithIgnoreCase(tableName, DBUtils.VELNONEX_ISPN_PREFIX);
	}

	/**
	 * Is it a ibis Binary store table
	 * 
	 * @param tableName
	 * @return if it contains table name
	 */
	public static boolean isIbisBinaryStoreTable(String tableName) {
		if (StringUtil.isNotSet(tableName)) {
			return false;
		}

		// Same exact-name rule as the log tables, over the six binary-store table names.
		return StringUtil.equalsIgnoreCase(tableName, DBUtils.IBIS_BINARY_STORE_TABLES);
	}

	/**
	 * Is it a JCR table
	 * 
	 * @param tableName
	 * @return if it contains JCR table anme
	 */
	public static boolean isJCRTable(String tableName) {
		if (StringUtil.isNotSet(tableName)) {
			return false;
		}

		return StringUtils.startsWithIgnoreCase(tableName, DBUtils.VELNONEX_JCR_PREFIX);
	}

	/**
	 * Turns any exception from testConnectionException into false after logging it, so callers
	 * only see success or failure.
	 */
	public static boolean testConnection(IBISPropertyHandler handler) {
		try {
			testConnectionException(handler);
		} catch (Exception e) {
			Tracer.error("testConnection()", e);
			return false;
		}
		return true;
	}

	public static boolean testConnection(String dbURL, String dbDriver, String dbUserName, String dbPassword) {
		// Uses trimOutput false and encoding ISO-8859-1 as defaults.
		return testConnection(dbURL, dbDriver, dbUserName, dbPassword, false, "ISO-8859-1");
	}

	public static boolean testConnection(String dbURL, String dbDriver, String dbUserName, String dbPassword,
			boolean trimOutput, String encoding) {
		// The property keys here are the connector's setting names, including the capitalised
		// "Password", so the server reads them as a normal Database Connector configuration.
		IBISPropertyHandler handler = new IBISPropertyHandler();
		handler.setProperty("dbURL", dbURL);
		handler.setProperty("driverClass", dbDriver);
		handler.setProperty("user", dbUserName);
		handler.setProperty("Password", dbPassword);
		handler.setProperty("trimOutputValue", trimOutput);
		handler.setProperty("encoding", encoding);
		return testConnection(handler);
	}

	/**
	 * Connects to the database described by the given handler, throws
	 * any exception which occurs
	 * 
	 * @throws VelnonexException
	 *             If connection is not possible
	 */
	public static void testConnectionException(IBISPropertyHandler handler) throws VelnonexException {
		// Uses the client instance that ignores connection errors, and sends the handler
		// serialised as a string under the Database Connector type; a failed connection surfaces
		// as the thrown exception.
		I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
		client.testConnection(CurrentUser.getName(), "Database Connector",
				handler.saveToString());
	}

	/**
	 * Gets the canonical name of the column or table by removing the enclosure
	 * token
	 * 
	 * @param columnOrTableName
	 *            column/table name
	 * @param enclosureToken
	 *            token to remove
	 * @return column/table name without the token, or the original name if there
	 *         is no enclosure
	 */
	public static String extractNameWithoutToken(String columnOrTableName, String enclosureToken) {
		// If no token applies or no enclosure is found, the input is returned unchanged; a null
		// token does nothing.
		String extractedName = columnOrTableName;
		if (enclosureToken != null) {
			// The "[]" token stands for square brackets: "[Orders]" splits on "[" into "" and
			// "Orders]", and then on "]" into "Orders".
			if (enclosureToken.equals("[]")) {
				String temp[] = columnOrTableName.split("\\[");
				// A name without "[" splits into a single part and stays as it is.
				if (temp.length > 1) {
					extractedName = temp[1];
					temp = extractedName.split("\\]");
					extractedName = temp[0];
				}
			} else if (!enclosureToken.isEmpty()) {
				// For other tokens only names that begin with the token are handled; "\"Orders\""
				// with token "\"" splits into "" and "Orders", and split drops the trailing empty
				// part.
				if (columnOrTableName.startsWith(enclosureToken)) {
					// String.split reads the token as a regular expression, so the token's
					// characters are regex syntax here.
					String temp[] = columnOrTableName.split(enclosureToken);
					if (temp.length > 1) {
						extractedName = temp[1];
					}
				}
			}
		}
		return extractedName;
	}

	/**
	 * Get default DB properties
	 */
	public static IBISPropertyHandler getDefaultDBProperties() {
		// Base settings for a Database Connector: a timeout of "600", the connector working as an
		// output and not as a listener, dynamic queries, automatic type recognition and no
		// auto-commit.
		IBISPropertyHandler handler = new IBISPropertyHandler();
		handler.setProperty("TimeoutInterval", "600");
		handler.setProperty("OutputConnector", "true");
		handler.setProperty("ListenerConnector", "false");
		handler.setProperty("useStaticQuery", "false");
		handler.setProperty("autoTypeRecognition", "true");
		// Element names used for the XML result produced by the outputClass below.
		handler.setProperty("COLUMN", "C");
		handler.setProperty("COLUMN_VALUE", "V");
		handler.setProperty("ID", "id");
		handler.setProperty("ROW", "Row");
		handler.setProperty("COLUMN_NAME", "N");
		handler.setProperty("RESULT_SET", "ResultSet");
		handler.setProperty("metadata", "false");
		handler.setProperty("WRITE_ID", "false");
		handler.setProperty("autoCommit", "false");
		// Default result converter; getDefaultDBPropertiesWithDBProperties replaces it.
		handler.setProperty("outputClass", "com.velnonex.ibis.utils.query.ResultSetToXml");
		return handler;
	}

	/**
	 * Get default DB properties including empty DB connection properties.
	 */
	public static IBISPropertyHandler getDefaultDBPropertiesWithDBProperties() {
		IBISPropertyHandler handler = new IBISPropertyHandler();
		// Starts from a copy of the defaults, so later setProperty calls override them, such as
		// the outputClass below.
		handler.setProperties(DBUtils.getDefaultDBProperties());
		// Points the connector at the internal log database and leaves every connection field
		// empty, so the driver, URL, user and password must be filled in before a direct
		// connection can be used.
		handler.setProperty("useISLogDB", "true");
		handler.setProperty("driverClass", "");
		handler.setProperty("Password", "");
		handler.setProperty("dbURL", "");
		handler.setProperty("user", "");
		// outputclass to output ResultSetToXml as Tags
		handler.setProperty("outputClass", "com.velnonex.ibis.utils.query.ResultSetToXmlAsTags");
		return handler;
	}
}

/*
 * Reads patch SQL statements for the logs database from an XML file, selecting the
 * LogsDatabaseConfig whose driver attribute contains the given driver string. Parsing happens once
 * in the constructor. Alter statements for the keyManager and StatisticLog tables go into one
 * list, and create statements for ediUserLog and queuePortalSessionLog go into another, which
 * callers read through the two getters. An unreadable file is logged and leaves both lists empty
 * rather than throwing, and a failure on one table is logged and skips only that table.
 */
package com.velnonex.ibis.server.log;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * class with fields of a config query with information about patch statements
 * 
 */
public class LogsDBPatchConfiguration {
    private static final IBISTracer Tracer = IBISTracer.getTracer(
            LogsDBPatchConfiguration.class);
    
	/**
	 * Alter entries hold table, column and statement; the getter returns this list itself.
	 */
	private final ArrayList<PatchQueryData> queryListData = new ArrayList<PatchQueryData>();
	private final ArrayList<PatchQueryData> createQueryListData = new ArrayList<PatchQueryData>();
	private static final String PATH_SEPARATOR = "/";

	public LogsDBPatchConfiguration(File configFile, String dbDriver) throws VelnonexException {
		parseConfig(configFile, dbDriver);
	}
	
	protected ArrayList<PatchQueryData> getAlterQueryData() {
		return queryListData;
	}
	
	protected ArrayList<PatchQueryData> getCreateQueryData() {
		return createQueryListData;
	}
	
	private void parseConfig(File configFile, String dbDriver) throws VelnonexException {
		Tracer.debug("parseConfig: config file = " + configFile.getAbsolutePath()
				+ "For Db driver : " + dbDriver);
		Document document;
		try {
			document = XmlUtil.getDocumentThrowing(configFile);
		} catch (Exception ex) {
			Tracer.error("parseConfig: exception during parsing patchLogsDB.xml config file", ex);
			return;
		}
		String xPathPrefix = LogsDBPatchConfiguration.setTablesXpath(dbDriver);
		readAlterQueryData(document, xPathPrefix, "keyManager");
		readAlterQueryData(document, xPathPrefix, "StatisticLog");
		readCreateQueryData(document, xPathPrefix, "ediUserLog");
		readCreateQueryData(document, xPathPrefix, "queuePortalSessionLog");
	}
	public static String setTablesXpath(String dbDriver) {
		// Example: driver "org.h2.Driver" gives
		// /LogsDatabaseConfigs/LogsDatabaseConfig[contains(@driver,'org.h2.Driver')]/tables/; the
		// trailing slash plus PATH_SEPARATOR yields tables//keyManager, which in XPath matches
		// that element at any depth below tables.
		return "/LogsDatabaseConfigs/LogsDatabaseConfig[contains(@driver,'" + dbDriver + "')]/tables/";
	}

	private void readAlterQueryData(Document doc, String xPath, String tableElementName) {
		try {
			String patchTableName = readTableName(doc, xPath, tableElementName);
			List<Node> nodeList = readAllAlterQueryNodes(doc, xPath, tableElementName);
			for (Node node : nodeList) {
				String alterQuery = readSingleQuery(node);
				String columnName = readColumnName(node);
				// A statement is kept only if its text, its columnName attribute and the table
				// name all pass StringUtil.isSet; otherwise it is dropped without a log entry.
				if (StringUtil.isSet(alterQuery) && StringUtil.isSet(columnName) && StringUtil.isSet(patchTableName)) {
					Tracer.debug("Adding alter query from patchLogsDB.xml ");
					queryListData.add(new PatchQueryData(patchTableName, columnName, alterQuery));
				}
			}
		} catch (Exception ex) {
			Tracer.warn("Couldn't read " + xPath + " path in patchLogsDB.xml ", ex);
		}
	}
	
	private void readCreateQueryData(Document doc, String xPath, String tableElementName) {
		Tracer.info("Reading " + xPath + " in patchLogsDB.xml for tableElementName " + tableElementName);
		try {
			String newTableName = readTableName(doc, xPath, tableElementName);
			List<Node> nodeList = readAllCreateQueryNodes(doc, xPath, tableElementName);
			for (Node node : nodeList) {
				String createQuery = readSingleQuery(node);
				// Create statements need only their text and the table name to pass
				// StringUtil.isSet.
				if (StringUtil.isSet(createQuery) && StringUtil.isSet(newTableName)) {
					Tracer.debug("Adding create query from patchLogsDB.xml ");
					createQueryListData.add(new PatchQueryData(newTableName, createQuery));
				}
			}
		} catch (Exception ex) {
			Tracer.warn("Couldn't read " + xPath + " path in patchLogsDB.xml ", ex);
		}
	}

	public static List<Node> readDatabaseDriverNodes(Document document) {
		return document.selectNodes("/LogsDatabaseConfigs/LogsDatabaseConfig");
	}
	
	public static List<Node> readAllAlterQueryNodes(Document document, String xpathPrefix, String tableNameElement) {
		String xPathAlterQuery = xpathPrefix + PATH_SEPARATOR + tableNameElement + "/statements/alterTable";
		return document.selectNodes(xPathAlterQuery);
	}
	
	public static List<Node> readAllCreateQueryNodes(Document document, String xpathPrefix, String tableNameElement) {
		String xPathAlterQuery = xpathPrefix + PATH_SEPARATOR + tableNameElement + "/statements/createTable";
		return document.selectNodes(xPathAlterQuery);
	}
	
	public static String readTableName(Document doc, String xPath, String tableElementName) {
		String s = null;
		String xPathTableName = xPath + PATH_SEPARATOR + tableElementName;
		List<Node> nodeList = doc.selectNodes(xPathTableName);
		// Null unless exactly one element matches, so a missing or duplicated table element gives
		// null and the isSet checks then skip all statements for that table.
		if (nodeList == null || nodeList.size() != 1) {
			return s;
		}
		// Attribute value of the single match; XPath gives an empty string when the attribute is
		// absent.
		return nodeList.get(0).valueOf("@tableName");
	}
	
	public static String readColumnName(Node node) {
		return node.valueOf("@columnName");
	}
	
	public static String readSingleQuery(Node node) {
		// Element text as dom4j returns it, without trimming.
		return node.getText();
	}

}

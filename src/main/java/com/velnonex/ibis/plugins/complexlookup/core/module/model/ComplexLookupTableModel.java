package com.velnonex.ibis.plugins.complexlookup.core.module.model;

import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.AbstractDataSource;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DBDataSource;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DBMappingTableColumn;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DatasourceReference;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.XMLDataSource;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.events.DataSourceChangedEvent;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.events.ProcessingRuleChangedEvent;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.interfaces.I_ComplexLookupModelChangeListener;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.processingrules.ProcessingRule;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.processingrules.TaskAction;
import com.velnonex.ibis.plugins.complexlookup.core.module.model.processingrules.TaskActionTable;
import com.velnonex.ibis.plugins.db.core.model.DBConnectionModel;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This class defines proprietary complex lookup module specific data for a
 * complex lookup module instance. It holds the complex lookup table's
 * configuration (processing rules and data sources).
 */
public class ComplexLookupTableModel {

	/**
	 * the name of the property providing the complex lookup configuration
	 */
	private static final String PROPERTY_KEY_LOOKUP_SETTINGS = "LookupSettings";

	/**
	 * the name of the property providing information if using parent xpath  
	 */
	private static final String PROPERTY_KEY_PARENT_XPATH_USED = "parentXPathUsed";
	
	/**
	 * the name of the property providing the database connection alias
	 */
	private static final String PROPERTY_KEY_CONNECTION_ALIAS = "db.connection.alias";

	/**
	 * the tasks element name
	 */
	private static final String ELEMENT_NAME_TASKS = "Tasks";

	/**
	 * the mapping tables element name
	 */
	private static final String ELEMENT_NAME_MAPPING_TABLES = "MappingTables";

	/**
	 * the source path element name
	 */
	private static final String ELEMENT_NAME_SOURCE_PATH = "SourcePath";

	/**
	 * the task element name
	 */
	private static final String ELEMENT_NAME_TASK = "Task";
	
	/**
	 * the table element name
	 */
	private static final String ELEMENT_NAME_TABLE = "Table";
	
	/**
	 * the lookup element name
	 */
	private static final String ELEMENT_NAME_LOOKUP = "Lookup";

	/**
	 * the type attribute name
	 */
	private static final String ATTRIBUTE_NAME_TYPE = "type";

	/**
	 * the mapping type db name
	 */
	private static final String MAPPING_TABLE_TYPE_DB = "DB";

	/**
	 * the mapping table type xml name
	 */
	private static final String MAPPING_TABLE_TYPE_XML = "XML";

	/**
	 * a list of complex lookup model change listeners
	 */
	private final List<I_ComplexLookupModelChangeListener> listenerList = new ArrayList<>();

	/**
	 * the list of processing rules
	 */
	private final List<ProcessingRule> processingRuleList = new ArrayList<ProcessingRule>();

	/**
	 * the list of data sources
	 */
	private final List<AbstractDataSource<? extends DBMappingTableColumn>> dataSourceList = new ArrayList<AbstractDataSource<? extends DBMappingTableColumn>>();

	/**
	 * a flag indicating whether to use parent xpath
	 */
	private boolean parentUsedXPath = false;

	/**
	 * the map of registered namespaces
	 */
	private Map<String, String> nsMap = new HashMap<>();

	/**
	 * the xpath source path.
	 */
	private String sourcePath = "";

	/**
	 * the XML source.
	 */
	private String xmlSource = "";

	/**
	 * This is kept from init so setDataSources can read the numbered connection properties and
	 * toPropertyHandler can write back into the same handler.
	 */
	private IBISPropertyHandler handler;

	/**
	 * Creates a new, empty instance of a complex lookup table model.
	 */
	public ComplexLookupTableModel() {
	}


    /**
     * Creates a new instance of a complex lookup table model initialized from
     * the given properties.
     *
     * @param handler the property handler holding the lookup settings
     */
    public ComplexLookupTableModel(IBISPropertyHandler handler) {
       // The handler must not be null; init reads from it straight away.
       init(handler);
    }


	/**
	 * Adds the specified data source to this complex lookup model.
	 * 
	 * @param dataSource
	 *            the data source
	 */
	public void addDataSource(
			final AbstractDataSource<? extends DBMappingTableColumn> dataSource) {

		this.dataSourceList.add(dataSource);
	}

	/**
	 * Adds the specified processing rule to this complex lookup model.
	 * 
	 * @param processingRule
	 *            the processing rule
	 */
	public void addProcessingRule(final ProcessingRule processingRule) {

		// The flag can only be turned on here, never off. Clearing the rule list does not reset
		// it.
		this.processingRuleList.add(processingRule);
		// maybe the parent xpath is used in this task
		this.setUseParentXPath(this.getUsedXPath()
				|| StringUtil.isSet(processingRule.getParentXPath()));
	}

	/**
	 * Creates a default <b>XmlDocument</b> containing all declared lookup
	 * settings:
	 * <ul>
	 * <li>processing rules</li>
	 * <li>data sources</li>
	 * <li>optional source path</li>
	 * </ul>
	 * 
	 * @return Returns a new instance of an <b>XmlDocument</b> representing this
	 *         table mapping model. The XmlDocument rootnode is called
	 *         <b>Lookup</b>.
	 */
	public Document getConfiguration() {

		// Children are written in this order: Tasks, MappingTables, then optional SourcePath.
		// setProcessingRulesAndDataSources reads them by name, so the order is not relied upon
		// when reading back.
		final Element lookupElement = DocumentHelper
				.createElement(ComplexLookupTableModel.ELEMENT_NAME_LOOKUP);
		lookupElement.add(this.getProcessingRulesElement());
		lookupElement.add(this.getDataSourcesElement());

		if (StringUtil.isSet(this.getSourcePath())) {

			final Element sourcePathElement = lookupElement
					.addElement(ComplexLookupTableModel.ELEMENT_NAME_SOURCE_PATH);
			sourcePathElement.setText(this.getSourcePath());
		}

		return DocumentHelper.createDocument(lookupElement);
	}

    /**
     * Searches and returns the data source for the given data source name.
     *
     * @param dataSourceName
     *            the data source name.
     * @return Returns reference of {@link AbstractDataSource} if it found in
     *         the list of registered data sources or <b>null</b> if it is not
     *         included in the list.
     */
    public AbstractDataSource<? extends DBMappingTableColumn> getDatasource(
            final String dataSourceName) {

		// A null or blank name gives null. With duplicate names, the first registered source wins.
		if (StringUtil.isNotSet(dataSourceName)) {

			return null;
		}

		for (final AbstractDataSource<? extends DBMappingTableColumn> dataSource : this.dataSourceList) {

			if (dataSource.getName().equals(dataSourceName)) {

				return dataSource;
			}
		}

		return null;
	}

	/**
	 * Returns a list of data sources 
	 * @return a list of data sources
     */
	public List<AbstractDataSource<? extends DBMappingTableColumn>> getDataSourceList() {

		// Returns the model's own list, so changes made by callers change the model.
		return this.dataSourceList;
	}

	/**
	 * Returns the data sources element.
	 * 
	 * @return Returns the data sources element.
	 */
	private Element getDataSourcesElement() {

		final Element mappingTablesElement = DocumentHelper
				.createElement(ComplexLookupTableModel.ELEMENT_NAME_MAPPING_TABLES);

		final List<AbstractDataSource<? extends DBMappingTableColumn>> dSourceList = this
				.getDataSourceList();

		for (final AbstractDataSource<? extends DBMappingTableColumn> dataSource : dSourceList) {

			mappingTablesElement.add(dataSource.asXML());
		}

		return mappingTablesElement;
	}

	/**
	 * Returns the map of registered namespaces.
	 * 
	 * @return Returns the map of the name spaces. {namespace name, namespace
	 *         value}
	 */
	public Map<String, String> getNamespaces() {

		// Returns the map instance itself. By default it is an empty map.
		return this.nsMap;
	}

	/**
	 * Searches and returns the processing rule for the given processing rule
	 * name.
	 * 
	 * @param processingRuleName
	 *            the rule identifier
	 * @return Returns rule reference when the processing rule was found by the
	 *         given name or <b>null</b> if the name could not resolved.
	 */
	public ProcessingRule getProcessingRule(final String processingRuleName) {

		if (StringUtil.isNotSet(processingRuleName)) {

			return null;
		}

		for (final ProcessingRule processingRule : this.processingRuleList) {

			// With duplicate rule names, the first registered rule wins.
			if (processingRule.getName().equals(processingRuleName)) {

				return processingRule;
			}
		}

		return null;
	}

	/**
	 * Returns the list of processing rules.
	 * 
	 * @return Returns the list of processing rules.
	 */
	public List<ProcessingRule> getProcessingRuleList() {

		return this.processingRuleList;
	}

	/**
	 * Returns the source path.
	 * 
	 * @return Returns the source path expression.
	 */
	public String getSourcePath() {

		return this.sourcePath;
	}

	/**
	 * Returns the processing rules element
	 * 
	 * @return Returns the processing rules element
	 */
	private Element getProcessingRulesElement() {

		final Element tasksElement = DocumentHelper
				.createElement(ComplexLookupTableModel.ELEMENT_NAME_TASKS);

		final List<ProcessingRule> ruleList = this.getProcessingRuleList();

		for (final ProcessingRule rule : ruleList) {

			tasksElement.add(rule.asXML());
		}

		return tasksElement;
	}

	/**
	 * Returns a flag indicating whether different xpath expression in
	 * processing rules were used or not.
	 * 
	 * @return Returns <b>true</b> when the parent xpath was set in one of the
	 *         processing rules.
	 */
	public boolean getUsedXPath() {

		return this.parentUsedXPath;
	}

	private void init(IBISPropertyHandler handler) {
        this.handler = handler;

		final boolean usedParentXPath = handler.getBoolProperty(PROPERTY_KEY_PARENT_XPATH_USED);

		// make sure to set the boolean before setting tasks, as it is also
		// set when adding tasks
		this.setUseParentXPath(usedParentXPath);

		// setting processing rules and data sources
		final IBISProperty ibisProperty = handler.get(PROPERTY_KEY_LOOKUP_SETTINGS);
		this.setProcessingRulesAndDataSources(ibisProperty);

		// The namespace map is replaced only when the property is present and non-null; otherwise
		// the current map stays.
		if(handler.containsProperty("namespacesMap")) {
			MapProperty namespaceMap = (MapProperty) handler.get("namespacesMap");
			if(namespaceMap != null)
				this.setNamespaces(namespaceMap.toMap());
		}
	}

	private void setProcessingRulesAndDataSources(final IBISProperty ibisProperty) {
		
		// A missing settings property leaves existing rules, data sources and source path
		// unchanged.
		if (ibisProperty == null) {

			return;
		}

		Document document;
		// Settings may arrive as a document property or as the compressed string that
		// toPropertyHandler writes.
		if (ibisProperty instanceof XMLDocumentProperty) {

			document = ((XMLDocumentProperty) ibisProperty).documentValue();
		} else {

			document = XmlUtil.decompressXML(ibisProperty.getStringValue());
		}

		// The root element name is not checked. Only the named children are read, and any that are
		// missing are skipped.
		final Element root = document.getRootElement();

		this.setProcessingRules(root
				.element(ComplexLookupTableModel.ELEMENT_NAME_TASKS));
		this.setDataSources(root
				.element(ComplexLookupTableModel.ELEMENT_NAME_MAPPING_TABLES));
		this.setSourcePath(root
				.element(ComplexLookupTableModel.ELEMENT_NAME_SOURCE_PATH));
	}

	/**
	 * Sets the specified data source list. This method is used to set a data
	 * source list from configuration.
	 * 
	 * @param dataSourceList
	 *            the data source list.
	 */
	public void setDatasourceList(
			final List<AbstractDataSource<? extends DBMappingTableColumn>> dataSourceList) {

		// The argument must not be this model's own list, because the list is cleared before it is
		// read and would then add nothing.
		this.dataSourceList.clear();

		for (final AbstractDataSource<? extends DBMappingTableColumn> dataSource : dataSourceList) {

			this.addDataSource(dataSource);
		}
	}

	/**
	 * Takes all the child elements of the specified <b>dataSourcesElement</b>
	 * and initializes concrete data sources and adds them to the data source
	 * list. The data sources are created depending on their type (DB, XML) and
	 * added to the data source list.
	 * 
	 * @param mappingTablesElement
	 *            the element containing all mapping tables
	 */

	private void setDataSources(final Element mappingTablesElement) {

		if (mappingTablesElement == null) {

			return;
		}

		final List<Element> mappingTableList = mappingTablesElement
				.elements(ComplexLookupTableModel.ELEMENT_NAME_TABLE);

		// idx advances only for DB tables using neither the log database nor a reference,
		// in document order. It selects which "<idx>.dbURL"-style keys are read.
		int idx = 0;
		for (final Element mappingTableElement : mappingTableList) {

			// A missing type becomes an empty string, so tables of any type other than DB or XML
			// are dropped silently.
			final String type = mappingTableElement.attributeValue(
					ComplexLookupTableModel.ATTRIBUTE_NAME_TYPE, "");

			// create db or xml data source depending on the type attributes
			// value
			if (type
					.equals(ComplexLookupTableModel.MAPPING_TABLE_TYPE_DB)) {
				final DBDataSource dbDataSource = new DBDataSource(
						mappingTableElement);

				final DBConnectionModel dbConnectionModel = dbDataSource
						.getDBConnectionModel();

				// Connection properties are read from the handler only for sources that use
				// neither the log database nor a reference.
				if (!dbConnectionModel.getUseVelnonexISLogDB() && !dbDataSource.getUseReference()) {

					dbConnectionModel.setDatabaseURL(this.handler
							.getProperty(idx + ".dbURL"));
					dbConnectionModel.setDatabaseDriverClass(this.handler
							.getProperty(idx + ".driverClass"));
					dbConnectionModel.setDatabaseUsername(this.handler
							.getProperty(idx + ".user"));
					dbConnectionModel
							.setDatabasePassword(this.handler
									.getProperty(idx
											+ ".Password").toCharArray());
					++idx;
				}
				this.addDataSource(dbDataSource);
			} else if (type
					.equals(ComplexLookupTableModel.MAPPING_TABLE_TYPE_XML)) {

				this.addDataSource(new XMLDataSource(mappingTableElement));
			}
		}
	}

	/**
	 * Resets the current registered the map of name spaces with <b>nsMap</b>.
	 * 
	 * @param nsMap
	 *            a map with all name spaces
	 */
	public void setNamespaces(final Map<String, String> nsMap) {

		// Stores the caller's map instance rather than a copy.
		this.nsMap = nsMap;
	}

	/**
	 * Resets the processing rule list with the specified rule list. Therefore
	 * each previous rule will be removed and the rules from <b>ruleList</b> are
	 * set. If the rule list is empty, then it only removes the current rules.
	 * 
	 * @param ruleList
	 *            the new list of processing rules
	 */
	public void setProcessingRuleList(final List<ProcessingRule> ruleList) {

		// The argument must not be getProcessingRuleList's result, since clearing would empty it
		// first. The parent-XPath flag is not reset here.
		this.processingRuleList.clear();

		for (final ProcessingRule rule : ruleList) {

			this.addProcessingRule(rule);
		}
	}

	/**
	 * Takes all the child elements of the specified <b>tasksElement</b> and
	 * adds them to the list of processing rules.
	 * 
	 * @param tasksElement
	 *            the element containing a list of processing rules
	 */
	private void setProcessingRules(final Element tasksElement) {

		if (tasksElement == null) {

			return;
		}

		final List<Element> taskElementList = tasksElement
				.elements(ComplexLookupTableModel.ELEMENT_NAME_TASK);

		for (final Element taskElement : taskElementList) {

			this.addProcessingRule(new ProcessingRule(taskElement));
		}
	}

	/**
	 * In case when the specified <b>sourcePathElement</b> is not set to null
	 * its text value will be set as source path.
	 * 
	 * @param sourcePathElement
	 *            the source path element
	 */
	private void setSourcePath(Element sourcePathElement) {

		if (sourcePathElement == null) {

			return;
		}

		// The text is used untrimmed.
		this.setSourcePath(sourcePathElement.getText());
	}

	/**
	 * Sets the given <b>sourcePath</b> as the xpath representation.
	 * 
	 * @param sourcePath
	 *            the xpath representing XML node from which parsing is started
	 */
	public void setSourcePath(final String sourcePath) {

		this.sourcePath = sourcePath;
	}

	/**
	 * Sets the given <b>useParentXPath</b> flag.
	 * 
	 * @param useParentXPath
	 *            flag indicating the use of a parent xpath
	 */
	public void setUseParentXPath(final boolean useParentXPath) {

		this.parentUsedXPath = useParentXPath;
	}

	/**
	 * Writes the settings of this model into the property handler, creating
	 * one if none is set yet.
	 *
	 * @return the property handler holding the settings
	 */
	public IBISPropertyHandler toPropertyHandler() {
        // Reusing the handler from init keeps its other properties. This method only sets keys and
        // never removes any, so numbered keys from earlier data sources remain.
        if (handler == null) {
            handler = new IBISPropertyHandler();
        }
	    
		this.handler.setProperty(PROPERTY_KEY_PARENT_XPATH_USED, this.getUsedXPath());
		// Written compressed; setProcessingRulesAndDataSources decompresses non-document
		// properties when reading back.
		this.handler.setProperty(PROPERTY_KEY_LOOKUP_SETTINGS, XmlUtil
				.compressDocument(this.getConfiguration(),
						"CLT_Configuration"));

		handler.setProperty(MapProperty.valueOf("namespacesMap", this.getNamespaces()));
		createDBConnectionAliases(handler);

		return handler;
	}


    private void createDBConnectionAliases(
            final IBISPropertyHandler propertyHandler) {

        final Map<Integer, String> dbMap = new HashMap<>();

        int idx = 0;
        // This raw cast only changes the static element type so the list can be iterated; the
        // elements are the same.
        List<AbstractDataSource<?>> dtSourceList = (List<AbstractDataSource<?>>) (List) getDataSourceList();
        for (AbstractDataSource<?> dataSource : dtSourceList) {
            if (dataSource instanceof DBDataSource) {
                final DBDataSource db = (DBDataSource)dataSource;
                final DBConnectionModel dbConnectionModel = db.getDBConnectionModel();
                // Only sources using neither the log database nor a reference get connection keys
                // and an alias entry. idx advances only for these, so their keys are numbered 0,
                // 1, 2 and so on.
                if(!dbConnectionModel.getUseVelnonexISLogDB() && !db.getUseReference()) {
                String url = idx
                        + ".dbURL";
                    propertyHandler.setProperty(url,
                        dbConnectionModel.getDatabaseURL());

                    String driver = idx + ".driverClass";
                    propertyHandler.setProperty(driver,
                        dbConnectionModel.getDatabaseDriverClass());

                    String userName = idx + ".user";
                    propertyHandler.setProperty(userName,
                        dbConnectionModel.getDatabaseUsername());

                    String password = idx + ".Password";
                    propertyHandler.setProperty(
                        new PasswordProperty(password,
                            dbConnectionModel.getDatabasePassword()));
                dbMap.put(idx, db.getName());
                idx++;
            }
        }
        }

        // The alias map from index to data source name is written even when empty, replacing any
        // earlier alias map.
        propertyHandler.setProperty(MapProperty.valueOf(
                PROPERTY_KEY_CONNECTION_ALIAS, dbMap));
    }




	/**
	 * <br>
	 * Updates all references to the given <code>oldDataSourceName</code> with
	 * the new <code>dataSourceName</code> name. The necessary changes will be
	 * made in the following components:<span style="float:left"> </span>
	 * <ul>
	 * <li>Column in tab Processing rules.
	 * <li>Table in tab Processing rules
	 * </ul>
	 * 
	 * @param oldDataSourceName
	 *            the previous name
	 * @param newDataSourceName
	 *            the new name which replaces every occurrence (see above) of
	 *            old name.
	 */
	public void updateDataSourceReferencesInProcessingRules(
			final String oldDataSourceName, final String newDataSourceName) {

		// get all registered processing rules
		final List<ProcessingRule> prList = this.getProcessingRuleList();

		// update all processing rules
		for (final ProcessingRule processingRule : prList) {

			// update the column list
			final List<DatasourceReference> columnList = processingRule
					.getColumnList();
			for (final DatasourceReference column : columnList) {

				final String columnName = column.getName();

				// Only references flagged as column tables are renamed. Names must match exactly,
				// including case.
				if (column.isColumnTable() && StringUtil.isSet(columnName)
						&& columnName.equals(oldDataSourceName)) {

					column.setName(newDataSourceName);

				}
			}

			// update all actions
			final List<TaskAction> actionList = processingRule.getActionList();
			for (final TaskAction taskAction : actionList) {

				final List<TaskActionTable> tableList = taskAction
						.getTableList();

				// loop over target tables
				for (final TaskActionTable table : tableList) {

					final String tableName = table.getName();
					// Every target table with the old name is renamed, across all actions of all
					// rules.
					if (StringUtil.isSet(tableName)
							&& tableName.equals(oldDataSourceName)) {
						table.setName(newDataSourceName);
					}
				}
			}
		}

		// finally notify the related panel about changing task actions
		this.fireProcessingRuleChanged();
	}

	/**
	 * Updates all references to the given <code>oldColumnName</code> with the
	 * new <code>newColumnName</code> name. The only places where this method
	 * will make the necessary changes are target columns in TaskAction.
	 * 
	 * @param dataSourceName
	 *            the data source name
	 * @param oldColumnName
	 *            the previous name
	 * @param newColumnName
	 *            the new name which replaces every occurrence of the old name
	 */
	public void updateDataSourceReferencesInProcessingRules(
			final String dataSourceName, final String oldColumnName,
			final String newColumnName) {

		// get all registered processing rules
		final List<ProcessingRule> prList = this.getProcessingRuleList();

		// loop over all processing rules
		for (final ProcessingRule processingRule : prList) {

			// get the action list
			final List<TaskAction> actionList = processingRule.getActionList();
			for (final TaskAction taskAction : actionList) {

				final List<TaskActionTable> tableList = taskAction
						.getTableList();

				// loop over target tables
				for (final TaskActionTable table : tableList) {

					final String tableName = table.getName();
					// The column is renamed only inside tables of the given data source, so
					// same-named columns of other sources are left alone.
					if (StringUtil.isSet(tableName)
							&& tableName.equals(dataSourceName)) {

						// compare target column
						final String columnName = table.getColumn();
						if (StringUtil.isSet(columnName)
								&& columnName.equals(oldColumnName)) {
							table.setColumn(newColumnName);
						}
					}
				}
			}

		}

		// finally notify the related panel about changing task actions
		this.fireProcessingRuleChanged();
	}

	/**
	 * Notifies all model change listeners that an data source model has changed
	 * (updated, deleted ...).
	 */
	public void fireDataSourceChanged() {

		// A listener that adds or removes listeners during modelChanged causes a
		// ConcurrentModificationException, because the list is iterated directly.
		for (final I_ComplexLookupModelChangeListener listener : this.listenerList) {

			listener.modelChanged(new DataSourceChangedEvent(null));
		}
	}

	/**
	 * Notifies all model change listeners that a processing rule model has
	 * changed (updated, deleted ...).
	 */
	public void fireProcessingRuleChanged() {

		for (final I_ComplexLookupModelChangeListener listener : this.listenerList) {

			listener.modelChanged(new ProcessingRuleChangedEvent(null));
		}
	}

	/**
	 * Adds the specified complex lookup module model change listener to this
	 * models list of change listener.
	 * 
	 * @param listener
	 *            the listener to add
	 */
	public void addModelChangeListener(
			final I_ComplexLookupModelChangeListener listener) {

		// Duplicates are allowed and are notified once per registration. remove drops only the
		// first occurrence.
		this.listenerList.add(listener);
	}

	/**
	 * Removes the specified complex lookup module model change listener from
	 * this models list of change listener.
	 * 
	 * @param listener
	 *            the listener to remove
	 */
	public void removeModelChangeListener(
			final I_ComplexLookupModelChangeListener listener) {

		this.listenerList.remove(listener);
	}

	public String getXmlSource() {
		return xmlSource;
	}

    public void setXmlSource(String xmlSource) {
        this.xmlSource = xmlSource;
    }
}

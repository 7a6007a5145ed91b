/*
 * Holds a lookup configuration (source path, namespace map, data sources and processing rules) and
 * converts it to and from a flat property handler. The property-handler constructor runs init,
 * which reads the source path, then the namespaces, then the data sources and a single processing
 * rule. toPropertyHandler writes all of these back, storing DB connection settings under
 * index-prefixed keys. The getters hand out the Vector lists themselves, so callers edit them in
 * place. Registered listeners are told about rule and data source changes, and renaming a data
 * source fires a rule change.
 */
package com.velnonex.ibis.plugins.lookup.core.module.model;

import com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources.DatasourceReference;
import com.velnonex.ibis.plugins.db.core.model.DBConnectionModel;
import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.AbstractDataSource;
import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.DBDataSource;
import com.velnonex.ibis.plugins.lookup.core.module.model.datasources.XMLDataSource;
import com.velnonex.ibis.plugins.lookup.core.module.model.events.DataSourceChangedEvent;
import com.velnonex.ibis.plugins.lookup.core.module.model.events.ProcessingRuleChangedEvent;
import com.velnonex.ibis.plugins.lookup.core.module.model.interfaces.I_LookupModelChangeListener;
import com.velnonex.ibis.plugins.lookup.core.module.model.processingrules.ProcessingRule;
import com.velnonex.ibis.plugins.lookup.core.module.model.processingrules.TaskAction;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public class LookupTableModel {

   /**
    * Name prefixes that mark a stored data source entry as XML or DB when the configuration is
    * read back.
    */
   public static final String PREFIX_XML = "XML:";
   public static final String PREFIX_DB = "DB:";

   private static final String PROPERTY_KEY_SOURCEPATH = "lookup.source.file";
   private static final String PROPERTY_KEY_DATASOURCES = "lookup.config.name.list";
   /**
    * Separator placed between data source keys in the lookup.config.name.list value.
    */
   private static final String SPLIT_DATASOURCES = "@@@";
   private static final String PROPERTY_KEY_NAMESPACES = "namespacesMap";
   private static final String PROPERTY_KEY_CONNECTIONALIAS = "db.connection.alias";
   // DB stuff
   private static final String PROPERTY_KEY_TABLE_COLUMIN = "SQL_ColIn";
   private static final String PROPERTY_KEY_TABLE_COLUMOUT = "SQL_ColOut";
   private static final String PROPERTY_KEY_TABLE_NAME = "SQL_Table";

   private final List<I_LookupModelChangeListener> fListenerList = new Vector<>();
   private final List<AbstractDataSource> fDataSourceList = new Vector<>();
   private final List<ProcessingRule> fProcessingRuleList = new Vector<>();
   private String fSourcePath = "";
   /**
    * Stays null until a map is set, and toPropertyHandler writes no namespace entry while it is
    * null or empty.
    */
   private Map<String,String> fNamespaceMap = null;

   public LookupTableModel() {
      
   }
   
   public LookupTableModel(IBISPropertyHandler propertyHandler) {      
      init(propertyHandler);
   }

   public void addDataSource(AbstractDataSource datasource) {
      fDataSourceList.add(datasource);
   }

   public void addProcessingRule(ProcessingRule processingRule) {
      fProcessingRuleList.add(processingRule);
   }

   public List<AbstractDataSource> getDataSourceList() {
      return fDataSourceList;
   }

   public Map<String, String> getNamespaceMap() {
      return fNamespaceMap;
   }

   public ProcessingRule getProcessingRule(String processingRuleName) {
      // Null or unset names never match; otherwise the first rule whose name equals the argument
      // is returned.
      if (StringUtil.isNotSet(processingRuleName)) return null;
      for (ProcessingRule processingRule : fProcessingRuleList) {
         if (processingRule.getName().equals(processingRuleName)) return processingRule;
      }

      return null;
   }

   public List<ProcessingRule> getProcessingRuleList() {
      return fProcessingRuleList;
   }

   public String getSourcePath() {
      return fSourcePath;
   }

   private void init(IBISPropertyHandler propertyHandler) {
      // A missing source path is stored as an empty string rather than null.
      setSourcePath(propertyHandler.getProperty(PROPERTY_KEY_SOURCEPATH, ""));
      setNamespaces(propertyHandler.get(PROPERTY_KEY_NAMESPACES));
      setConfigurations(propertyHandler);
   }

   private void setConfigurations(IBISPropertyHandler propertyHandler) {
      setDatasources(propertyHandler.getProperty(PROPERTY_KEY_DATASOURCES, ""), propertyHandler);
      setProcessingRules(propertyHandler);
   }

   /**
    * Refills the existing list instead of replacing it, so references returned earlier by
    * getDataSourceList stay current.
    */
   public void setDatasourceList(List<AbstractDataSource> datasourceList) {
      getDataSourceList().clear();
      for (AbstractDataSource dataSource : datasourceList) {
         addDataSource(dataSource);
      }
   }

   private void setDatasources(String datasourceProperty, IBISPropertyHandler propertyHandler) {
      // An unset list leaves the model without data sources.
      if (StringUtil.isNotSet(datasourceProperty)) {
         return;
      }

      // connection settings of DB data sources are stored per index, in order of appearance
      int idx = 0;
      // For "XML:cities@@@DB:orders" this yields two names, and each name is looked up as its own
      // property holding compressed XML; names whose property is empty are skipped, and names with
      // neither prefix are ignored.
      String[] datasourceList = datasourceProperty.split(SPLIT_DATASOURCES);
      for (String datasourceName : datasourceList) {
         String xmlData = propertyHandler.getProperty(datasourceName, "");
         if (StringUtil.isSet(xmlData)) {
            Document doc = XmlUtil.decompressXML(xmlData);
            if (datasourceName.startsWith(PREFIX_XML)) {
               addDataSource(new XMLDataSource(datasourceName.substring(PREFIX_XML.length()), doc));
            } else if (datasourceName.startsWith(PREFIX_DB)) {
               // A DB source gets a handler built from its own XML, and the connection settings of
               // the idx-th DB entry are copied into it; for example, the first DB entry reads
               // "0.dbURL", "0.driverClass", "0.user" and "0.Password".
               IBISPropertyHandler propertyHandler1 = new IBISPropertyHandler(doc);
               propertyHandler1.setProperty("dbURL", propertyHandler.getProperty(idx + ".dbURL"));
               propertyHandler1.setProperty("driverClass", propertyHandler.getProperty(idx + ".driverClass"));
               propertyHandler1.setProperty("user", propertyHandler.getProperty(idx + ".user"));
               propertyHandler1.setProperty("Password", propertyHandler.getProperty(idx + ".Password"));
               addDataSource(new DBDataSource(datasourceName.substring(PREFIX_DB.length()), propertyHandler1));
               // Only DB entries with stored XML advance idx, so skipped entries and XML entries
               // do not shift the connection indexes.
               idx++;
            }
         }
      }
   }

   private void setNamespaces(IBISProperty nsMapProperty) {
      if (nsMapProperty == null) {
         return;
      }
      // Any property type other than MapProperty is ignored and leaves the current map untouched.
      if (nsMapProperty instanceof MapProperty) {
         setNamespaces(((MapProperty) nsMapProperty).toMap());
      }
   }

   public void setNamespaces(Map<String, String> namespaceMap) {
      fNamespaceMap = namespaceMap;
   }

   public void setProcessingRuleList(List<ProcessingRule> ruleList) {
      getProcessingRuleList().clear();
      for (ProcessingRule processingRule : ruleList) {
         addProcessingRule(processingRule);
      }
   }

   private void setProcessingRules(IBISPropertyHandler propertyHandler) {
      // Builds one rule from the whole handler under a fixed name.
      ProcessingRule pr = new ProcessingRule("ProcessingRuleList.Entry.Rule", propertyHandler);
      addProcessingRule(pr);
   }

   public void setSourcePath(String sourcePath) {
      fSourcePath = sourcePath;
   }

   public IBISPropertyHandler toPropertyHandler() {
      IBISPropertyHandler pHandler = new IBISPropertyHandler();
      pHandler.setProperty(PROPERTY_KEY_SOURCEPATH, getSourcePath());
      StringBuilder propDSValue = new StringBuilder();
      List<AbstractDataSource> dataSources = getDataSourceList();
      for (int i = 0; i < dataSources.size(); i++) {
         if (i != 0) {
            propDSValue.append(SPLIT_DATASOURCES);
         }
         AbstractDataSource ds = dataSources.get(i);
         // Each key is the type, a colon and a space, then the name; keys are joined with "@@@",
         // and each key also holds its source's compressed XML document.
         String dsKey = ds.getType() + ": " + ds.getName();
         propDSValue.append(dsKey);

         Document dsDoc = DocumentHelper.createDocument(ds.asXML());
         pHandler.setProperty(dsKey, XmlUtil.compressDocument(dsDoc, dsKey));
      }
      pHandler.setProperty(PROPERTY_KEY_DATASOURCES, propDSValue.toString());

      // Only the first processing rule is written, and an empty rule list makes get(0) throw
      // IndexOutOfBoundsException.
      ProcessingRule pr = getProcessingRuleList().get(0);
      pHandler.setProperties(pr.toPropertyHandler());

      // Removing the entry after the rule's properties are merged means any namespace entry comes
      // only from this model's map, and none is written when that map is null or empty.
      pHandler.removeProperty(PROPERTY_KEY_NAMESPACES);
      if (getNamespaceMap() != null && !getNamespaceMap().isEmpty()) {
         pHandler.setProperty(MapProperty.valueOf(PROPERTY_KEY_NAMESPACES, getNamespaceMap()));
      }

      // Runs last, adding table settings and connection keys for each DB source to the same
      // handler.
      createDBConnectionAliases(pHandler);

      return pHandler;
   }

   private void createDBConnectionAliases(IBISPropertyHandler propertyHandler) {
      Map<Integer, String> dbMap = new HashMap<>();
      int idx = 0;
      List<AbstractDataSource> datasourceList = getDataSourceList();
      for (AbstractDataSource datasource : datasourceList) {
         if (datasource instanceof DBDataSource) {
            DBDataSource db = (DBDataSource) datasource;
            // Table settings are keyed by the source's toString value plus a suffix such as
            // "SQL_Table".
            propertyHandler.setProperty(db.toString() + "." + PROPERTY_KEY_TABLE_COLUMIN, db.getTableColumnIn());
            propertyHandler.setProperty(db.toString() + "." + PROPERTY_KEY_TABLE_COLUMOUT, db.getTableColumnOut());
            propertyHandler.setProperty(db.toString() + "." + PROPERTY_KEY_TABLE_NAME, db.getTableName());

            DBConnectionModel dbConnectionModel = db.getDBConnectionModel();
            if (dbConnectionModel != null) {
               // idx counts every DB source; the second DB source gets "1.dbURL", "1.driverClass",
               // "1.user" and "1.Password".
               String url = idx + ".dbURL";
               propertyHandler.setProperty(url, dbConnectionModel.getDatabaseURL());
               String driver = idx + ".driverClass";
               propertyHandler.setProperty(driver, dbConnectionModel.getDatabaseDriverClass());
               String userName = idx + ".user";
               propertyHandler.setProperty(userName, dbConnectionModel.getDatabaseUsername());
               String password = idx + ".Password";
               // The password is stored as a PasswordProperty rather than as a plain string
               // property.
               propertyHandler.setProperty(new PasswordProperty(password, dbConnectionModel.getDatabasePassword()));

               // The alias map pairs each index that has connection settings with the source's
               // toString value. A DB source without a connection model still uses up an index but
               // gets no map entry.
               dbMap.put(idx, db.toString());
            }
            idx++;
         }
      }
      // The alias map is written even when it is empty.
      propertyHandler.setProperty(MapProperty.valueOf(PROPERTY_KEY_CONNECTIONALIAS, dbMap));
   }

   public AbstractDataSource getDatasource(String dataSourceName) {
      // Returns the first data source with an equal name, or null when none matches.
      for (AbstractDataSource ds : getDataSourceList()) {
         if (ds.getName().equals(dataSourceName)) {
            return ds;
         }
      }
      return null;
   }

   public void updateDataSourceReferencesInProcessingRules(String oldDataSourceName, String newDataSourceName) {
      List<ProcessingRule> prList = getProcessingRuleList();
      for (ProcessingRule processingRule : prList) {
         List<DatasourceReference> columnList = processingRule.getColumnList();
         for (DatasourceReference column : columnList) {
            String columnName = column.getName();
            // Only column references that are table columns are renamed, and unset names are never
            // matched.
            if (column.isColumnTable() && StringUtil.isSet(columnName) && columnName.equals(oldDataSourceName)) {
               column.setName(newDataSourceName);
            }
         }

         List<TaskAction> actionList = processingRule.getActionList();
         for (TaskAction taskAction : actionList) {
            String dataSourceName = taskAction.getDataSourceName();
            if (StringUtil.isSet(dataSourceName) && dataSourceName.equals(oldDataSourceName)) {
               taskAction.setDataSourceName(newDataSourceName);
            }
         }
      }
      // Fires once after all rules are scanned, whether or not any reference changed.
      fireProcessingRuleChanged();
   }

   // //////////////////////////////////////////////////////////////////////////////////////////
   // LISTENER STUFF
   // //////////////////////////////////////////////////////////////////////////////////////////

   protected void fireProcessingRuleChanged() {
      // Each listener gets its own event object, created with a null argument.
      for (I_LookupModelChangeListener listener : fListenerList) {
         listener.modelChanged(new ProcessingRuleChangedEvent(null));
      }
   }

   public void fireDataSourceChanged() {
      for (I_LookupModelChangeListener listener : fListenerList) {
         listener.modelChanged(new DataSourceChangedEvent(null));
      }
   }

   /**
    * Duplicates are not checked, so a listener added twice is notified twice, and each remove call
    * drops only one occurrence.
    */
   public void addModelChangeListener(I_LookupModelChangeListener listener) {
      fListenerList.add(listener);
   }

   public void removeModelChangeListener(I_LookupModelChangeListener listener) {
      fListenerList.remove(listener);
   }
}

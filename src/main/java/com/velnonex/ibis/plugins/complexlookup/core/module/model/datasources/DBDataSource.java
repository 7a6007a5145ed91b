/*
 * Describes a lookup table backed by a database. Besides the name, comment and columns handled by
 * the base class, it keeps the chosen database table and either its own connection model or the
 * name of a reference from which the model is fetched. Reading builds the connection model from
 * child elements of the Table element, then reads the selected table. Writing emits either a
 * Reference element or the full connection settings, never both. A reference name that
 * StringUtil.isSet accepts switches getDBConnectionModel and asXML from the stored model to the
 * referenced one, and no rows are written for this type.
 */
package com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources;

import com.velnonex.ibis.plugins.db.core.model.DBConnectionModel;
import com.velnonex.ibis.plugins.processdatalogger.DBUtils;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class DBDataSource extends AbstractDataSource<DBMappingTableColumn> {

   private static final String ATTRIBUTE_NAME_USE = "use";

   private static final String ATTRIBUTE_NAME_ENCRYPTED = "encrypted";

   private static final String ELEMENT_NAME_SELECTEDDBTABLE = "SelectedDBTable";

   private static final String ELEMENT_NAME_CONNECTIONPOOLINGSETTINGS = "connectionPoolingSettings";
   private static final String ELEMENT_NAME_PROPERTY = "Property";

   private static final String ELEMENT_NAME_REFERENCE = "Reference";

   private static final String TABLE_TYPE_DB = "DB";

   /**
    * Set by parse or setDBConnectionHandler; getDBConnectionModel ignores it while a reference
    * name is set.
    */
   private DBConnectionModel fDBConnectionModel = null;
   private String fSelectedDBTable = "";
   /**
    * Stays at its initial value unless parse finds a Reference element or setReferenceName is
    * called; see getUseReference.
    */
   private String fReferenceName = "";

   public DBDataSource() {
   }

   /**
    * This parse runs after the field initializers, so the reference name and model it sets are not
    * reset to their initial values; the base-class parse has already filled in the name, comment
    * and columns.
    */
   public DBDataSource(Element tableElement) {
      super(tableElement);

      this.parse(tableElement);
   }

   /**
    * With a reference name set, the model is looked up by that name through DBUtils on every call,
    * so the result follows the module at the time of the call. Otherwise the model from parse or
    * setDBConnectionHandler is returned, which is still null for an instance made by the
    * no-argument constructor until one is set.
    */
   public DBConnectionModel getDBConnectionModel() {
      if (this.getUseReference()) {
         return DBUtils.getDBConnectionModelFromModule(this.getReferenceName());
      } else {
    	  return fDBConnectionModel;
      }

   }

   @Override
   public Element asXML() {
      Element tableElement = super.asXML();

      // SelectedDBTable is written in both branches, even when empty.
      tableElement.addElement(ELEMENT_NAME_SELECTEDDBTABLE).setText(this.getSelectedDBTable());

      if (this.getUseReference()) {
         Element referenceElement = tableElement.addElement(ELEMENT_NAME_REFERENCE);
         // The use attribute is always true here, since this branch runs only with a reference;
         // reading ignores it and takes only the element's text.
         referenceElement.addAttribute(ATTRIBUTE_NAME_USE, String.valueOf(this.getUseReference()));
         referenceElement.setText(this.getReferenceName());
      } else {
         this.addDBConnectionModel(tableElement, this.getDBConnectionModel());
      }

      return tableElement;

   }

   /**
    * Writes the connection settings as siblings of the Columns element, under the element names
    * buildDBConnectionHandler reads back. Driver, password, URL and user are left out when the log
    * database flag is true, and the pooling block is written only when pooling is on; encoding,
    * the trim and data-source flags and the connection-specific parameters are always written.
    */
   private void addDBConnectionModel(Element tableElement, DBConnectionModel dbConnectionModel) {
      tableElement.addElement("useISLogDB").setText(String.valueOf(dbConnectionModel.getUseVelnonexISLogDB()));

      if (!dbConnectionModel.getUseVelnonexISLogDB()) {

         tableElement.addElement("driverClass").setText(dbConnectionModel.getDatabaseDriverClass());

         // The password is written ciphered and marked, as password properties are.
         tableElement.addElement("Password").addAttribute(ATTRIBUTE_NAME_ENCRYPTED, Boolean.TRUE.toString())
               .setText(PropertyHelper.cipherPassword(dbConnectionModel.getDatabasePassword()));

         tableElement.addElement("dbURL").setText(dbConnectionModel.getDatabaseURL());

         tableElement.addElement("user").setText(dbConnectionModel.getDatabaseUsername());
      }

      boolean connectionPooling = dbConnectionModel.getUseConnectionPooling();
      tableElement.addElement("connectionPooling").setText(String.valueOf(connectionPooling));

      if (connectionPooling) {
         Element poolingElement = tableElement.addElement(ELEMENT_NAME_CONNECTIONPOOLINGSETTINGS);

         // Each pool setting is a Property child with a name attribute and a text value; the
         // reader matches these exact names, so renaming one here loses that setting on the next
         // load.
         poolingElement.addElement(ELEMENT_NAME_PROPERTY).addAttribute("name", "pool.maxActive").setText(
               dbConnectionModel.getMaxActiveConnections());
         poolingElement.addElement(ELEMENT_NAME_PROPERTY).addAttribute("name", "pool.maxIdle").setText(
               dbConnectionModel.getMaxIdleConnections());
         poolingElement.addElement(ELEMENT_NAME_PROPERTY).addAttribute("name", "pool.maxWait").setText(
               dbConnectionModel.getMaxWaitingConnections());
         poolingElement.addElement(ELEMENT_NAME_PROPERTY).addAttribute("name", "pool.minEvictableIdleTimeMillis").setText(
               dbConnectionModel.getMinEvictableIdleTimeInMilliseconds());
         poolingElement.addElement(ELEMENT_NAME_PROPERTY).addAttribute("name", "pool.minIdle").setText(
               dbConnectionModel.getMinIdleConnections());
         poolingElement.addElement(ELEMENT_NAME_PROPERTY).addAttribute("name", "pool.maxAge").setText(
               dbConnectionModel.getMaxAgeConnections());
         poolingElement.addElement(ELEMENT_NAME_PROPERTY)
               .addAttribute("name", "pool.testOnBorrow")
               .setText(String.valueOf(dbConnectionModel.getTestOnBorrow()));
         poolingElement.addElement(ELEMENT_NAME_PROPERTY)
               .addAttribute("name", "pool.testOnReturn")
               .setText(String.valueOf(dbConnectionModel.getTestOnReturn()));
         poolingElement.addElement(ELEMENT_NAME_PROPERTY)
               .addAttribute("name", "pool.testWhileIdle")
               .setText(String.valueOf(dbConnectionModel.getTestWhileIdle()));
         poolingElement.addElement(ELEMENT_NAME_PROPERTY)
               .addAttribute("name", "pool.testOnConnect")
               .setText(String.valueOf(dbConnectionModel.getTestOnConnect()));
         poolingElement.addElement(ELEMENT_NAME_PROPERTY).addAttribute("name", "pool.timeBetweenEvictionRunsMillis").setText(
               dbConnectionModel.getTimeBetweenEvictionRunsInMilliseconds());
         poolingElement.addElement(ELEMENT_NAME_PROPERTY).addAttribute("name", "pool.validationQuery").setText(
               dbConnectionModel.getValidationQuery());
         poolingElement.addElement(ELEMENT_NAME_PROPERTY).addAttribute("name", "pool.validationInterval").setText(
               dbConnectionModel.getValidationInterval());
         poolingElement.addElement(ELEMENT_NAME_PROPERTY).addAttribute("name", "pool.validationQueryTimeout").setText(
               dbConnectionModel.getValidationQueryTimeout());
         poolingElement.addElement(ELEMENT_NAME_PROPERTY).addAttribute("name", "pool.jmxEnabled").setText(
               String.valueOf(dbConnectionModel.getJMXEnabledConnections()));
      }

      tableElement.addElement("encoding").setText(dbConnectionModel.getOutputEncoding());

      tableElement.addElement("trimOutputValue").setText(String.valueOf(dbConnectionModel.getTrimOutputValue()));

      tableElement.addElement("useDataSource").setText(String.valueOf(dbConnectionModel.getUseDatasource()));

      Map<String, String> params = dbConnectionModel.getConnectionSpecificParameters();
      // buildDBConnectionHandler reads these back only from a direct Property child of the table
      // element whose name attribute is dbProperties.
      tableElement.add(MapProperty.valueOf("dbProperties", params).toElement());

   }

   /**
    * Builds a fresh model from the table element's children. elementText returns null for a
    * missing element, and Boolean.parseBoolean(null) is false, so a table with no useISLogDB
    * element is read as not using the log database, and the driver, password, URL and user are
    * then looked up. Those optional elements are null-checked and, when absent, leave the model's
    * setters uncalled.
    */
   private DBConnectionModel buildDBConnectionHandler(Element tableElement) {
      DBConnectionModel model = new DBConnectionModel();
      model.setUseVelnonexISLogDB(Boolean.parseBoolean(tableElement.elementText("useISLogDB")));
      if (!model.getUseVelnonexISLogDB()) {

         Element driverClassElem = tableElement.element("driverClass");
         if (driverClassElem != null) {
            model.setDatabaseDriverClass(driverClassElem.getText());
         }

         Element dbPWElem = tableElement.element("Password");
         // Only a password marked as ciphered is deciphered; one saved in plain text is read as it is.
         if (dbPWElem != null) {
            String dbPW = dbPWElem.getText();
            if (Boolean.parseBoolean(dbPWElem.attributeValue(ATTRIBUTE_NAME_ENCRYPTED))) {
               dbPW = PropertyHelper.decipherPassword(dbPW);
            }
            // An empty Password element yields an empty array rather than leaving the password
            // unset.
            model.setDatabasePassword(dbPW.toCharArray());
         }
         Element dbUrlElem = tableElement.element("dbURL");
         if (dbUrlElem != null) {
            model.setDatabaseURL(dbUrlElem.getText());
         }
         Element dbUserNameElem = tableElement.element("user");
         if (dbUserNameElem != null) {
            model.setDatabaseUsername(dbUserNameElem.getText());
         }
      }

      Element connPoolElem = tableElement.element("connectionPooling");
      // Pooling is off when the connectionPooling element is missing, and the pool settings are
      // then skipped even if present.
      boolean useConnectionPooling = false;
      if (connPoolElem != null) {
         useConnectionPooling = Boolean.parseBoolean(connPoolElem.getText());
      }
      model.setUseConnectionPooling(useConnectionPooling);
      if (useConnectionPooling) {
         Element poolingElement = tableElement.element(ELEMENT_NAME_CONNECTIONPOOLINGSETTINGS);
         if (poolingElement != null) {
            List<Element> propertyElements = poolingElement.elements(ELEMENT_NAME_PROPERTY);
            // Entries are applied in document order, so a repeated name keeps its last value.
            // Unknown names are skipped; besides the names asXML writes, pool.removeAbandoned and
            // pool.removeAbandonedTimeout are also accepted. The three integer settings go through
            // Integer.parseInt, which throws NumberFormatException on text such as an empty string
            // and so ends the parse.
            for (Element propertyElement : propertyElements) {
               String name = propertyElement.attributeValue("name", "");
               String value = propertyElement.getText();

               if ("pool.maxActive".equals(name)) {
                  model.setMaxActiveConnections(value);
               } else if ("pool.maxIdle".equals(name)) {
                  model.setMaxIdleConnections(value);
               } else if ("pool.maxWait".equals(name)) {
                  model.setMaxWaitingConnections(value);
               } else if ("pool.minEvictableIdleTimeMillis".equals(name)) {
                  model.setMinEvictableIdleTimeInMilliseconds(value);
               } else if ("pool.minIdle".equals(name)) {
                  model.setMinIdleConnections(value);
               } else if ("pool.maxAge".equals(name)) {
                  model.setMaxAgeConnections(value);
               } else if ("pool.testOnBorrow".equals(name)) {
                  model.setTestOnBorrow(Boolean.parseBoolean(value));
               } else if ("pool.testOnReturn".equals(name)) {
                  model.setTestOnReturn(Boolean.parseBoolean(value));
               } else if ("pool.testWhileIdle".equals(name)) {
                  model.setTestWhileIdle(Boolean.parseBoolean(value));
               } else if ("pool.testOnConnect".equals(name)) {
                  model.setTestOnConnect(Boolean.parseBoolean(value));
               } else if ("pool.timeBetweenEvictionRunsMillis".equals(name)) {
                  model.setTimeBetweenEvictionRunsInMilliseconds(value);
               } else if ("pool.validationQuery".equals(name)) {
                  model.setValidationQuery(value);
               } else if ("pool.validationInterval".equals(name)) {
                  model.setValidationInterval(Integer.parseInt(value));
               } else if ("pool.validationQueryTimeout".equals(name)) {
                  model.setValidationQueryTimeout(Integer.parseInt(value));
               } else if ("pool.jmxEnabled".equals(name)) {
                  model.setJMXEnabledConnections(Boolean.parseBoolean(value));
               } else if ("pool.removeAbandoned".equals(name)) {
                  model.setDefaultAbandonedTimeoutEnabled(Boolean.parseBoolean(value));
               } else if ("pool.removeAbandonedTimeout".equals(name)) {
                  model.setRemoveAbandonedTimeoutInSeconds(Integer.parseInt(value));
               }
            }
         }
      }
      // Unlike the elements above, these are read without a null check: a missing encoding passes
      // null to the model, and missing flags become false.
      model.setOutputEncoding(tableElement.elementText("encoding"));
      model.setTrimOutputValue(Boolean.parseBoolean(tableElement.elementText("trimOutputValue")));
      model.setUseDatasource(Boolean.parseBoolean(tableElement.elementText("useDataSource")));

      // The reference name is stored on this data source, not on the model; once it is set,
      // getDBConnectionModel and asXML bypass the model built here.
      Element referenceElement = tableElement.element(ELEMENT_NAME_REFERENCE);
      if (referenceElement != null) {
         this.setReferenceName(referenceElement.getText());
      }

      // Only the first direct Property child is checked; the pool settings sit under
      // connectionPoolingSettings and so are never picked up here.
      Element propElement = tableElement.element("Property");

      if (propElement != null && propElement.attributeValue("name", "").equals("dbProperties")) {
         MapProperty map = new MapProperty();
         map.setValueFromElement(propElement);
         Map params = map.toMap();
         model.setConnectionSpecificParameters(params);
      }

      return model;
   }

   public String getSelectedDBTable() {
      return this.fSelectedDBTable;
   }

   @Override
   public String getTableType() {
      return TABLE_TYPE_DB;
   }

   /**
    * The connection model is built before the selected table is read; a missing SelectedDBTable
    * element leaves the table name empty.
    */
   private void parse(Element tableElement) {
      if (tableElement == null) {
         return;
      }

      this.setDBConnectionHandler(this.buildDBConnectionHandler(tableElement));

      this.setSelectedDBTable(tableElement.element(ELEMENT_NAME_SELECTEDDBTABLE));
   }

   /**
    * Stores the model as given; it takes effect only while no reference name is set.
    */
   public void setDBConnectionHandler(DBConnectionModel dbConnectionModel) {
      this.fDBConnectionModel = dbConnectionModel;
   }

   private void setSelectedDBTable(Element selectedDBTableElement) {
      if (selectedDBTableElement == null) {
         return;
      }

      this.setSelectedDBTable(selectedDBTableElement.getText());
   }

   public void setSelectedDBTable(String selectedDBTable) {
      this.fSelectedDBTable = selectedDBTable;
   }

   @Override
   protected DBMappingTableColumn createNewMappingTableColum(String columnName) {
      return new DBMappingTableColumn(columnName);
   }

   @Override
   protected DBMappingTableColumn createNewMappingTableColum(Element columnElement) {
      return new DBMappingTableColumn(columnElement);
   }

   /**
    * Decides, via StringUtil.isSet on the reference name, whether the connection comes from a
    * referenced module or from this data source's own model.
    */
   public boolean getUseReference() {
      return StringUtil.isSet(this.getReferenceName());
   }

   public String getReferenceName() {
      return this.fReferenceName;
   }

   /**
    * Setting a name switches getDBConnectionModel and asXML to the reference; the stored model is
    * kept but no longer written.
    */
   public void setReferenceName(String referenceName) {
      this.fReferenceName = referenceName;
   }

}

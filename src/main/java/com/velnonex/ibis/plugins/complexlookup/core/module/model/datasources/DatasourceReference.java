/*
 * Names a column that a mapping refers to, with an optional type, and converts it to and from a
 * Column element. The is-predicates classify the reference by exact, case-sensitive comparison:
 * four names mark pseudo columns, and the type table marks a table reference.
 */
package com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources;

import com.velnonex.ibis.utils.StringUtil;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DatasourceReference {

   private static final String ELEMENT_NAME_COLUMN = "Column";
   public static final String ATTRIBUTE_NAME_NAME = "name";
   public static final String ATTRIBUTE_NAME_TYPE = "type";

   // pseudo columns
   public static final String COLUMN_NAME_COUNTER = "#";
   public static final String COLUMN_NAME_XPATH = "Xpath";
   public static final String COLUMN_NAME_ACTION = "Action";
   public static final String COLUMN_NAME_DEFAULT = "Default";

   public static final String TYPE_TABLE = "table";
   /**
    * The empty type means no type, and asXML then leaves the type attribute out.
    */
   public static final String TYPE_NONE = "";

   private String fName = "";
   private String fType = "";

   public DatasourceReference(String name) {
      this.setName(name);
      this.setType(TYPE_NONE);
   }

   public DatasourceReference(String name, String type) {
      this.setName(name);
      this.setType(type);
   }

   /**
    * Missing attributes read as empty strings, so a Column element without a type gets TYPE_NONE.
    */
   public DatasourceReference(Element columnElement) {
      this.setName(columnElement.attributeValue(ATTRIBUTE_NAME_NAME, ""));
      this.setType(columnElement.attributeValue(ATTRIBUTE_NAME_TYPE, ""));
   }

   public Element asXML() {
      Element columnElement = DocumentHelper.createElement(ELEMENT_NAME_COLUMN);

      columnElement.addAttribute(ATTRIBUTE_NAME_NAME, this.getName());

      // An attribute left out for an unset type becomes the empty type again on reading.
      if (StringUtil.isSet(this.getType())) {
         columnElement.addAttribute(ATTRIBUTE_NAME_TYPE, this.getType());
      }

      return columnElement;
   }

   public void setName(String name) {
      this.fName = name;
   }

   public String getName() {
      return this.fName;
   }

   public String getType() {
      return this.fType;
   }

   public void setType(String type) {
      this.fType = type;
   }

   /**
    * A reference named action does not match, since the comparison is case-sensitive.
    */
   public boolean isColumnAction() {
      return this.getName().equals(COLUMN_NAME_ACTION);
   }

   public boolean isColumnDefault() {
      return this.getName().equals(COLUMN_NAME_DEFAULT);
   }

   public boolean isColumnXPath() {
      return this.getName().equals(COLUMN_NAME_XPATH);
   }

   public boolean isColumnCounter() {
      return this.getName().equals(COLUMN_NAME_COUNTER);
   }

   public boolean isColumnTable() {
      return this.getType().equals(TYPE_TABLE);
   }

}

/*
 * Holds one column name and writes it as the text of a Name element; the Element constructor reads
 * that text back, so a column passes through asXML and back unchanged.
 */
package com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DBMappingTableColumn {

   private String fName;

   private static final String ELEMENT_NAME_NAME = "Name";

   public DBMappingTableColumn(String columnName) {
      this.setName(columnName);
   }

   public DBMappingTableColumn(Element columnElement) {
      this.setName(columnElement.getText());
   }

   public Element asXML() {
      Element columnElement = DocumentHelper.createElement(ELEMENT_NAME_NAME);

      columnElement.setText(this.getName());

      return columnElement;
   }

   public String getName() {
      return this.fName;
   }

   public void setName(String name) {
      this.fName = name;
   }

}

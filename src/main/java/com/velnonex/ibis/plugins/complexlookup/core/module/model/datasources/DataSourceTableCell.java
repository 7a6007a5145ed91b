/*
 * Holds one table cell as a column name and a value, mapped to a Col element with a name attribute
 * and the value as its text; asXML writes exactly the two parts that parse reads.
 */
package com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DataSourceTableCell {

   private static final String ELEMENT_NAME_CELL = "Col";

   private static final String ATTRIBUTE_NAME_NAME = "name";

   private String fColumnName = "";
   private String fValue = "";

   public DataSourceTableCell() {
   }

   public DataSourceTableCell(Element cellElement) {
      this.parse(cellElement);
   }

   public Element asXML() {
      Element cellElement = DocumentHelper.createElement(ELEMENT_NAME_CELL);

      cellElement.addAttribute(ATTRIBUTE_NAME_NAME, this.getColumnName());

      cellElement.setText(this.getValue());

      return cellElement;
   }

   public String getColumnName() {
      return this.fColumnName;
   }

   public String getValue() {
      return this.fValue;
   }

   /**
    * A null element leaves both fields empty; a Col element without a name attribute gets an empty
    * column name.
    */
   private void parse(Element cellElement) {
      if (cellElement == null) {
         return;
      }

      this.setColumnName(cellElement.attributeValue(ATTRIBUTE_NAME_NAME, ""));

      this.setValue(cellElement.getText());

   }

   public void setColumnName(String columnName) {
      this.fColumnName = columnName;
   }

   public void setValue(String value) {
      this.fValue = value;
   }

}

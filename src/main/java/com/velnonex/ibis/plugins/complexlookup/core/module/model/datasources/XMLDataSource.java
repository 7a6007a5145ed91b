/*
 * Keeps an XML lookup table's rows inline: on top of the base Table element it writes a Data
 * element holding one Row per row, and reads the rows back from there. Its columns are
 * XMLMappingTableColumn, so each one also carries a remark.
 */
package com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources;

import java.util.List;

import org.dom4j.Element;

public class XMLDataSource extends AbstractDataSource<XMLMappingTableColumn> {

   private static final String ELEMENT_NAME_DATA = "Data";

   private static final String ELEMENT_NAME_ROW = "Row";

   private static final String TABLE_TYPE_XML = "XML";

   public XMLDataSource() {
   }

   /**
    * The base constructor reads the name, comment and columns first; rows are then appended here
    * to the row list, which is still empty at that point.
    */
   public XMLDataSource(Element tableElement) {
      super(tableElement);

      this.parse(tableElement);
   }

   @Override
   public Element asXML() {
      Element tableElement = super.asXML();

      Element dataElement = tableElement.addElement(ELEMENT_NAME_DATA);

      List<DataSourceTableRow> rowList = this.getRowList();

      for (DataSourceTableRow row : rowList) {
         dataElement.add(row.asXML());
      }

      return tableElement;
   }

   @Override
   public String getTableType() {
      return TABLE_TYPE_XML;
   }

   private void parse(Element tableElement) {
      if (tableElement == null) {
         return;
      }

      this.setData(tableElement.element(ELEMENT_NAME_DATA));
   }

   /**
    * A missing Data element leaves no rows; only direct Row children are read, in document order.
    */
   private void setData(Element dataElement) {
      if (dataElement == null) {
         return;
      }

      List<Element> rowList = dataElement.elements(ELEMENT_NAME_ROW);

      for (Element row : rowList) {
         this.addRow(new DataSourceTableRow(row));
      }
   }

   @Override
   protected XMLMappingTableColumn createNewMappingTableColum(Element columnElement) {
      return new XMLMappingTableColumn(columnElement);
   }

   @Override
   protected XMLMappingTableColumn createNewMappingTableColum(String columnName) {
      return new XMLMappingTableColumn(columnName);
   }
}

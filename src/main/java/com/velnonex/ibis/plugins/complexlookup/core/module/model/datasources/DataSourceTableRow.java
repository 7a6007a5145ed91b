/*
 * Holds one table row as an ordered list of cells, read from and written to a Row element whose
 * Col children are the cells, kept in document order both ways.
 */
package com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources;

import java.util.List;
import java.util.Vector;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DataSourceTableRow {

   private static final String ELEMENT_NAME_CELL = "Col";

   private static final String ELEMENT_NAME_ROW = "Row";

   private final List<DataSourceTableCell> fCellList = new Vector<DataSourceTableCell>();

   public DataSourceTableRow() {
   }

   public DataSourceTableRow(Element rowElement) {
      this.parse(rowElement);
   }

   public void addCell(DataSourceTableCell lookupTableCell) {
      this.fCellList.add(lookupTableCell);
   }

   public Element asXML() {
      Element rowElement = DocumentHelper.createElement(ELEMENT_NAME_ROW);

      List<DataSourceTableCell> cellList = this.getCellList();

      for (DataSourceTableCell cell : cellList) {
         rowElement.add(cell.asXML());
      }

      return rowElement;
   }

   /**
    * The live list is returned, so callers can add or remove cells directly.
    */
   public List<DataSourceTableCell> getCellList() {
      return this.fCellList;
   }

   /**
    * A null element gives an empty row; children other than Col are ignored.
    */
   private void parse(Element rowElement) {
      if (rowElement == null) {
         return;
      }

      List<Element> cellList = rowElement.elements(ELEMENT_NAME_CELL);

      for (Element cell : cellList) {
         this.addCell(new DataSourceTableCell(cell));
      }
   }

}

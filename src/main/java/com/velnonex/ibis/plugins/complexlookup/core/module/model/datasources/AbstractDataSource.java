/*
 * Holds a named lookup table as an ordered list of columns and a list of rows, and converts it to
 * and from a dom4j Table element. Parsing reads the name and comment attributes and each Name
 * child under Columns, building each column through the subclass's createNewMappingTableColum
 * hooks. asXML writes the same parts plus a type attribute taken from getTableType. Rows are kept
 * here but neither written nor read, so subclasses that store row data add it after calling super.
 */
package com.velnonex.ibis.plugins.complexlookup.core.module.model.datasources;

import java.util.List;
import java.util.Vector;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public abstract class AbstractDataSource<T extends DBMappingTableColumn> {

   public static final String ATTRIBUTE_NAME_NAME = "name";
   private static final String ATTRIBUTE_NAME_TYPE = "type";
   private static final String ATTRIBUTE_NAME_COMMENT = "comment";

   private static final String ELEMENT_NAME_COLUMNS = "Columns";
   private static final String ELEMENT_NAME_NAME = "Name";

   private static final String ELEMENT_NAME_TABLE = "Table";

   private final List<T> fColumnList = new Vector<T>();
   private final List<DataSourceTableRow> fRowList = new Vector<DataSourceTableRow>();
   private String fTableName = "";
   private String fComment = "";

   public AbstractDataSource() {
   }

   /**
    * Parsing runs inside this super constructor, so createNewMappingTableColum is called before
    * the subclass constructor body runs; subclasses then parse their own parts.
    */
   public AbstractDataSource(Element tableElement) {
      this.parse(tableElement);
   }

   public void addColumn(T column) {
      this.fColumnList.add(column);
   }

   public void addRow(DataSourceTableRow lookupTableRow) {
      this.fRowList.add(lookupTableRow);
   }

   public Element asXML() {
      Element tableElement = DocumentHelper.createElement(ELEMENT_NAME_TABLE);

      tableElement.addAttribute(ATTRIBUTE_NAME_NAME, this.getName());

      // The type is written out but parse never reads it back; the concrete class alone decides
      // it.
      tableElement.addAttribute(ATTRIBUTE_NAME_TYPE, this.getTableType());

      tableElement.addAttribute(ATTRIBUTE_NAME_COMMENT, this.getComment());

      List<T> columnList = this.getColumns();
      Element columnsElement = tableElement.addElement(ELEMENT_NAME_COLUMNS);

      for (T column : columnList) {
         columnsElement.add(column.asXML());
      }

      return tableElement;
   }

   /**
    * Builds a new list in column order, so columns A and B give [A, B]; changing that list does
    * not touch the columns.
    */
   public List<String> getColumnNames() {
      List<T> columnList = this.getColumns();
      Vector<String> columnNames = new Vector<String>();

      for (T column : columnList) {
         columnNames.add(column.getName());
      }

      return columnNames;
   }

   /**
    * Returns the live list, so callers that add to it or clear it change this table.
    */
   public List<T> getColumns() {
      return this.fColumnList;
   }

   public String getName() {
      return this.fTableName;
   }

   public List<DataSourceTableRow> getRowList() {
      return this.fRowList;
   }

   public String getComment() {
      return this.fComment;
   }

   public abstract String getTableType();

   private void parse(Element tableElement) {
      this.setName(tableElement.attributeValue(ATTRIBUTE_NAME_NAME, ""));

      this.setComment(tableElement.attributeValue(ATTRIBUTE_NAME_COMMENT, ""));

      this.setColumns(tableElement.element(ELEMENT_NAME_COLUMNS));
   }

   /**
    * Replaces all columns: existing ones are dropped first, so an empty list leaves the table
    * without columns.
    */
   public void setColumnNames(List<String> columnNames) {
      this.getColumns().clear();

      for (String columnName : columnNames) {
         this.addColumn(this.createNewMappingTableColum(columnName));
      }
   }

   /**
    * A missing Columns element leaves the column list as it was; only direct Name children count.
    */
   private void setColumns(Element columnsElement) {
      if (columnsElement == null) {
         return;
      }

      List<Element> columnElementList = columnsElement.elements(ELEMENT_NAME_NAME);

      for (Element columnElement : columnElementList) {
         this.addColumn(this.createNewMappingTableColum(columnElement));
      }
   }

   protected abstract T createNewMappingTableColum(String columnName);

   protected abstract T createNewMappingTableColum(Element columnElement);

   public void setRowList(List<DataSourceTableRow> rowList) {
      this.fRowList.clear();
      this.fRowList.addAll(rowList);
   }

   public void setComment(String comment) {
      this.fComment = comment;
   }

   public void setName(String tableName) {
      this.fTableName = tableName;
   }

   @Override
   public String toString() {
      return this.getTableType() + ": " + this.getName();
   }
}

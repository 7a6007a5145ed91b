/*
 * Plain holder for one mapping row, with both flags and the ignore flag starting false and the
 * value and table column starting empty, so a new row reads as an unused, non-ignored mapping.
 */
package com.velnonex.ibis.plugins.processdatalogger;

public class ProcessLoggerTableRow {
  /**
   * Flags are Boolean objects because the table model returns them as cell values for its Boolean
   * columns.
   */
  private Boolean fIsDataStreamUsed = Boolean.FALSE;
  private Boolean fIsVariableStreamUsed = Boolean.FALSE;

  private String fValue = ""; // xpath or sysProp
  private String fTableColumn = "";

  private Boolean fIsTableColumnIgnored = Boolean.FALSE;

  public String getTableColumn() {
    return fTableColumn;
  }

  public String getValue() {
    return fValue;
  }

  public Boolean isDataStreamUsed() {
    return fIsDataStreamUsed;
  }

  public Boolean isTableColumnIgnored() {
    return fIsTableColumnIgnored;
  }

  public Boolean isVariableStreamUsed() {
    return fIsVariableStreamUsed;
  }

  public void setDataStreamUsed(Boolean isDataStreamUsed) {
    fIsDataStreamUsed = isDataStreamUsed;
  }

  public void setTableColumn(String tableColumn) {
    fTableColumn = tableColumn;
  }

  public void setTableColumnIgnored(Boolean isTableColumnIgnored) {
    fIsTableColumnIgnored = isTableColumnIgnored;
  }

  public void setValue(String value) {
    fValue = value;
  }

  public void setVariableStreamUsed(Boolean isVariableStreamUsed) {
    fIsVariableStreamUsed = isVariableStreamUsed;
  }
}

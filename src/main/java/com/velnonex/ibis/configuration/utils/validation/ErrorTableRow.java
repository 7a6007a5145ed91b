/*
 * Holds the data for one validation error: XPath, line, column and description strings, all
 * starting as "". The table shows the description, and the wrapper uses the XPath to select the
 * faulty node.
 */
package com.velnonex.ibis.configuration.utils.validation;

public class ErrorTableRow {

  private String fXPath = "";

  private String fLine = "";
  private String fColumn = "";

  private String fDescription = "";

  public String getErrorDescription() {
    return fDescription;
  }

  public void setErrorDescription(String description) {
    fDescription = description;
  }

  public void setXPath(String xPath) {
    fXPath = xPath;
  }

  public void setLine(String line) {
    fLine = line;
  }

  public void setColumn(String column) {
    fColumn = column;
  }

  public String getXPath() {
    return fXPath;
  }

  public String getLine() {
    return fLine;
  }

  public String getColumn() {
    return fColumn;
  }
}

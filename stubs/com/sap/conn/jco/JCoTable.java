// Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves; the SAP system is a host that is not rebuilt,
// a table of rows with a current row.
package com.sap.conn.jco;

public interface JCoTable extends JCoRecord {
    JCoMetaData getRecordMetaData();
    int getNumRows();
    boolean nextRow();
    void setRow(int row);
    void appendRow();
}

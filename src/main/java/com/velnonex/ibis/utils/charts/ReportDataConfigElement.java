/*
 * Describes one column used by a report configuration: its table and column names, its
 * java.sql.Types code, and an optional custom SQL text that replaces the table.column reference.
 * The element is written to and read from five fixed XML child elements, and getSQLStatement picks
 * which SQL fragment it contributes.
 */
package com.velnonex.ibis.utils.charts;

import java.io.Serializable;
import java.sql.Types;

import org.dom4j.Element;
import org.dom4j.Node;

public class ReportDataConfigElement implements Cloneable, Serializable {

    private String myColumnName;
    private String myTableName;
    private boolean mySpecialSQLView = false;
    private String mySpecialSQLViewCommand = "";

    /**
     * Defaults to VARCHAR, so isSqlTypeNumber is false until a numeric type is set.
     */
    private int mySqlType = Types.VARCHAR;

    public ReportDataConfigElement() {
    }

    public ReportDataConfigElement(String tableName, String columnName) {
        myColumnName = columnName;
        myTableName = tableName;
    }

    /**
     * Field-by-field copy; every field is a String or a primitive, so the copy shares no mutable
     * state with the source.
     */
    public ReportDataConfigElement(ReportDataConfigElement elem) {
        myTableName = elem.getTableName();
        myColumnName = elem.getColumnName();
        mySpecialSQLView = elem.isSpecialSQLView();
        mySpecialSQLViewCommand = elem.getSpecialSQLViewCommand();
        mySqlType = elem.getSqlType();
    }

    /**
     * Requires all five children that store writes. A missing child causes a NullPointerException,
     * and a non-integer SQLType causes a NumberFormatException. SpecialSQLView is set only when
     * the text is exactly true.
     */
    public ReportDataConfigElement(Element elem) {
        Node node = elem.selectSingleNode("SQLType");
        mySqlType = Integer.parseInt(node.getText());
        node = elem.selectSingleNode("TableName");
        myTableName = node.getText();
        node = elem.selectSingleNode("ColumnName");
        myColumnName = node.getText();
        node = elem.selectSingleNode("SpecialSQLView");
        if (node.getText().equals("true")) {
            mySpecialSQLView = true;
        } else {
            mySpecialSQLView = false;
        }

        node = elem.selectSingleNode("SpecialSQLViewCommand");
        mySpecialSQLViewCommand = node.getText();
    }

    void store(Element root) {
        Element elem = root.addElement("SQLType");
        elem.setText(String.valueOf(mySqlType));
        elem = root.addElement("TableName");
        elem.setText(myTableName);
        elem = root.addElement("ColumnName");
        elem.setText(myColumnName);
        elem = root.addElement("SpecialSQLView");
        if (mySpecialSQLView)
            elem.setText("true");
        else
            elem.setText("false");
        elem = root.addElement("SpecialSQLViewCommand");
        elem.setText(mySpecialSQLViewCommand);
    }

    /**
     * The default field copy is enough here, because every field is a String or a primitive.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Returns the custom command when the special-view flag is set, otherwise table.column; e.g.
     * table orders and column amount give orders.amount.
     */
    public String getSQLStatement() {
        if (mySpecialSQLView)
            return mySpecialSQLViewCommand;
        return this.getTableAndColumnName();
    }

    public int getSqlType() {
        return mySqlType;
    }

    /**
     * True only for the nine integer, decimal and floating-point JDBC type codes listed; every
     * other code, including VARCHAR and the date types, gives false.
     */
    public boolean isSqlTypeNumber() {
        if (mySqlType == Types.BIGINT || mySqlType == Types.DECIMAL
                || mySqlType == Types.DOUBLE || mySqlType == Types.FLOAT
                || mySqlType == Types.INTEGER || mySqlType == Types.NUMERIC
                || mySqlType == Types.REAL || mySqlType == Types.SMALLINT
                || mySqlType == Types.TINYINT)
            return true;
        return false;
    }

    public void setSqlType(int sqlType) {
        this.mySqlType = sqlType;
    }

    public boolean isSpecialSQLView() {
        return mySpecialSQLView;
    }

    public void setSpecialSQLView(boolean specialSQLView) {
        mySpecialSQLView = specialSQLView;
    }

    public String getSpecialSQLViewCommand() {
        return mySpecialSQLViewCommand;
    }

    public void setSpecialSQLViewCommand(String specialSQLView) {
        this.mySpecialSQLViewCommand = specialSQLView;
    }

    /**
     * Under Java string concatenation, a null table or column name appears as the text null, e.g.
     * null.amount.
     */
    public String getTableAndColumnName() {
        return myTableName + "." + myColumnName;
    }

    public String getColumnName() {
        return myColumnName;
    }

    public void setColumnName(String columnName) {
        this.myColumnName = columnName;
    }

    public String getTableName() {
        return myTableName;
    }

    public void setTableName(String tableName) {
        this.myTableName = tableName;
    }

}

package com.velnonex.ibis.plugins.complexlookup.ui.module.dialogs.propertiestables;

/**
 * One entry of the column table. Name and comment start as "" and the index starts at 1, so a row
 * made with the no-arg constructor has non-null text.
 */
public class XMLDatasourcePropertiesTableRow {

    private String fColumnName = "";
    private String fComment = "";
    /**
     * The index is 1-based, matching the numbers assigned when rows are added.
     */
    private int fIndex = 1;

    /**
     * Creates an empty row.
     */
    public XMLDatasourcePropertiesTableRow() {
    }

    /**
     * Creates a new row with all information that can be entered in the dialog.
     *
     * @param index the index of the row.
     * @param columnName the name of the column.
     * @param comment comment for the column.
     */
    public XMLDatasourcePropertiesTableRow(int index, String columnName, String comment) {
        super();
        setIndex(index);
        // Values are stored as passed. A null here replaces the "" default, and later
        // getColumnName calls return it.
        setColumnName(columnName);
        setComment(comment);
    }

    /**
     * Getter for the column name.
     *
     * @return the column name.
     */
    public String getColumnName() {
        return this.fColumnName;
    }

    /**
     * Getter for the comment of the column.
     *
     * @return the comment of the column.
     */
    public String getComment() {
        return this.fComment;
    }

    /**
     * Getter for the index of the column.
     *
     * @return the index of the column.
     */
    public int getIndex() {
        return this.fIndex;
    }

    /**
     * Setter for the column name.
     *
     * @param columnName the column name.
     */
    public void setColumnName(String columnName) {
        this.fColumnName = columnName;
    }

    /**
     * Setter for the comment of the column.
     *
     * @param comment the comment of the column.
     */
    public void setComment(String comment) {
        this.fComment = comment;
    }

    /**
     * Setter for the index of the column.
     *
     * @param index the index of the row.
     */
    public void setIndex(int index) {
        fIndex = index;
    }
}

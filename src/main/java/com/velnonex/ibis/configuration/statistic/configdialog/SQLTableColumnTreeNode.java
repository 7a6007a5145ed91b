package com.velnonex.ibis.configuration.statistic.configdialog;

/**
 * Tree node representing a column in a table
 */
public class SQLTableColumnTreeNode extends SQLTableTreeNode {

    private SQLTableColumn myInfo;

    /**
     * The user object is the displayed label; info holds this column's metadata.
     */
    public SQLTableColumnTreeNode(Object userObject, SQLTableColumn info) {
        super(userObject);
        this.myInfo = info;
    }

    public SQLTableColumn getInfo() {
        return myInfo;
    }

}

/*
 * Tree node whose user object is the type name, with the remaining IDoc columns held in extra
 * fields; getType and setType read and write the user object, so the label the tree shows and the
 * type always agree.
 */
package com.velnonex.ibis.plugins.sap.explorer;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the IDoc search result: a message type at the top level, an IDoc type below it.
 * The type is the user object.
 */
public class MessageTypesTreeTableNode extends DefaultMutableTreeNode {

    private String cimType;
    private String released;
    private String description;

    /**
     * Leaves cimType, released and description null, so their getters return null for such a node.
     */
    public MessageTypesTreeTableNode(String type) {
        super(type);
    }

    public MessageTypesTreeTableNode(String type, String cimType, String released, String description) {
        super(type);
        this.cimType = cimType;
        this.released = released;
        this.description = description;
    }

    public String getType() {
        // Casts the user object, so a non-String object set through the inherited setUserObject
        // would make this throw ClassCastException.
        return (String) getUserObject();
    }

    public void setType(String type) {
        setUserObject(type);
    }

    public String getCimType() {
        return cimType;
    }

    public String getReleased() {
        return released;
    }

    public String getDescription() {
        return description;
    }
}

package com.velnonex.ibis.configuration.user.trees.roles;

import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeNode;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Collections;
import java.util.Comparator;

import javax.swing.tree.MutableTreeNode;

/**
 * Represents a node in a user role management tree.
 *
 */
public class RoleTreeNode extends CheckBoxTreeNode
{
    /**
     * Holds the role of this node (important for leaf nodes).
     */
    private String  role;
    private String  comment;
    private boolean isFederationUser;


    /**
     * Creates a new tree node using the given user name, role, and
     * comment.
     *
     * @param userName the node's user name (its user object)
     * @param role the node's role
     * @param comment the node's comment
     */
    public RoleTreeNode (String userName, String role, final String comment)
    {
        // Role nodes pass an empty user name, so isUser() is false for them and toString() shows
        // the role instead.
        super(userName, true);
        this.role = role;
        this.comment = comment;
    }

    public RoleTreeNode(String userName, String role, String comment, boolean isFederationUser) {
        super(userName, true);
        this.role = role;
        this.comment = comment;
        this.isFederationUser = isFederationUser;
    }

    public String getUserName ()
    {
        return (String) getUserObject();
    }

    public String getRole ()
    {
        return role;
    }
    
    public String getComment()
    {
        return comment;
    }
    
    public void setComment(String comment)
    {
        this.comment = comment;
    }


    /**
     * True only for nodes built with a non-empty user name; role nodes and the root pass "" and
     * report false.
     */
    public boolean isUser()
    {
        return StringUtil.isSet(getUserName());
    }
    
    public boolean isFederationUser() {
        return this.isFederationUser;
    }

    /**
     * Returns the user name or the role of this tree node depending
     * on whether it represents a user or a role.
     *
     * @return this tree node's label
     */
    public String toString ()
    {
        return isUser() ? getUserName() : role;
    }
    
    /**
     * DefaultMutableTreeNode.add() routes through insert(), so both keep the children ordered and
     * childIndex does not fix the final position.
     */
    @Override
    public void insert(MutableTreeNode newChild, int childIndex)
    {
        super.insert(newChild, childIndex);
        //we need to resort the children
        Collections.sort((java.util.Vector) children, nodeComparator);
    }
    
    /**
     * {@link Comparator} that compares two {@link RoleTreeNode}s to order the children
     * alphabetically
     */
    private final Comparator<RoleTreeNode> nodeComparator = new Comparator<RoleTreeNode>()
    {
        public int compare(RoleTreeNode node1, RoleTreeNode node2)
        {
            // Uses the displayed label, so user nodes sort by user name and role nodes by role.
            // Case is ignored: "Admin" and "admin" compare as equal.
            return node1.toString().compareToIgnoreCase(node2.toString());
        }
    };

}

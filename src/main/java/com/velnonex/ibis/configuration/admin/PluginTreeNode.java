/*
 * Models one entry of a Swing plugin tree: a node whose name is empty and whose group is set acts
 * as a group folder, and any other node acts as a plugin. Its display text is the group for group
 * nodes and the name for plugins. Every insert re-sorts all children case-insensitively by that
 * display text, so the index passed to insert only places the child until the sort runs. A
 * renderer can query isPlugin, isPluginGroup and getPluginData to choose icons and details.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.server.data.PluginData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Collections;
import java.util.Comparator;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class PluginTreeNode extends DefaultMutableTreeNode {

    // Logger
    private static final IBISTracer Tracer = IBISTracer.getTracer(PluginTreeNode.class);

    private String myPluginName;
    private String myPluginGroup;
    private PluginData myPluginData;

    /**
     * Group-node constructor: the empty name makes isPluginGroup true as long as the group is set.
     */
    public PluginTreeNode(String pluginGroup) {
        this("", pluginGroup, null);
    }

    public PluginTreeNode(String pluginName, String pluginGroup, PluginData pluginData) {
        myPluginName = "";
        myPluginGroup = "";
        Tracer.log("PluginTreeNode ---> pluginName = " + pluginName + " --- pluginGroup = " + pluginGroup);
        myPluginName = pluginName;
        myPluginGroup = pluginGroup;
        myPluginData = pluginData;
    }

    /**
     * @return the pluginName
     */
    public String getPluginName() {
        return myPluginName;
    }

    /**
     * @return the pluginGroup
     */
    public String getPluginGroup() {
        return myPluginGroup;
    }

    public boolean isPluginGroup() {
        return (StringUtil.isNotSet(getPluginName()) && StringUtil.isSet(getPluginGroup()));
    }

    /**
     * Matches the node's group, ignoring case, so a plugin node also answers for the group it
     * belongs to; a null argument throws NullPointerException.
     */
    public boolean isPluginGroup(String pluginGroupName) {
        return pluginGroupName.equalsIgnoreCase(myPluginGroup);
    }

    public boolean isPlugin() {
        // Any node that is not a group counts as a plugin, including one whose group is not set.
        return !isPluginGroup();
    }

    public PluginData getPluginData() {
        return myPluginData;
    }

    @Override
    public void insert(MutableTreeNode node, int childIndex) {
        super.insert(node, childIndex);
        // The whole child vector is sorted after super.insert, so inserting "beta" and then
        // "Alpha" leaves them ordered Alpha, beta. Once there are two or more children, each must
        // be a PluginTreeNode, or the comparator fails with ClassCastException.
        Collections.sort((java.util.Vector) children, new Comparator<PluginTreeNode>() {
            public int compare(PluginTreeNode o1, PluginTreeNode o2) {
                String node1 = o1.toString();
                String node2 = o2.toString();
                return node1.compareToIgnoreCase(node2);
            }

            @Override
            public boolean equals(Object obj) {
                return false;
            }

            @Override
            public int hashCode() {
                return super.hashCode();
            }
        });
    }

    @Override
    public String toString() {
        if (isPluginGroup()) {
            return getPluginGroup();
        } else {
            return getPluginName();
        }
    }
}

/*
 * Swing tree node whose user object is its display name and which also carries the default
 * settings definitions shown for it, plus a flag marking an information node.
 */
package com.velnonex.ibis.configuration.settings;

import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

public class ClientConfigurationTreeNode extends DefaultMutableTreeNode {

    private final List<IBISProperty> defaultProperties;
    private final boolean isInformationNode;

    /**
     * Creates a node that is not an information node.
     */
    public ClientConfigurationTreeNode(String name, List<IBISProperty> defaultProperties) {
        this(name, defaultProperties, false);
    }

    public ClientConfigurationTreeNode(String name, List<IBISProperty> defaultProperties, boolean isInformationNode) {
        super(name);
        setAllowsChildren(true);
        // The list is stored as given, so the caller and getDefaultProperties share one list.
        this.defaultProperties = defaultProperties;
        this.isInformationNode = isInformationNode;
    }

    public List<IBISProperty> getDefaultProperties() {
        return defaultProperties;
    }

    public boolean isInformationNode() {
        return isInformationNode;
    }

}

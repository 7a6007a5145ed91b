/*
 * Tree model whose root is a profile node with a null profile and whose direct children are
 * category nodes created on demand. getCategoryNode returns the root child whose category equals
 * the key, or creates and appends a new one. A null key never matches, so each call with null
 * appends a fresh category node with an empty key.
 */
package com.velnonex.ibis.configuration.profiles.toolset.tree;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;

public class ToolsetProfilesTreeModel extends AbstractBaseTreeModel<ToolsetProfileCategoryTreeNode> {

    public ToolsetProfilesTreeModel() {
        // Root node; its null profile makes it display as empty text.
        super(new ToolsetProfileTreeNode(null));
    }

    public ToolsetProfileCategoryTreeNode getCategoryNode(String category) {
        ToolsetProfileCategoryTreeNode categoryNode = findCategoryNode(category);
        if (categoryNode == null) {
            return createAndAppendNewCategoryNode(category);
        }
        else {
            return categoryNode;
        }
    }

    private ToolsetProfileCategoryTreeNode createAndAppendNewCategoryNode(String category) {
        ToolsetProfileCategoryTreeNode newCategoryNode;
        // A null key is stored as "" so the node's toString and comparisons have a string to work
        // with.
        if (category == null) {
            newCategoryNode = new ToolsetProfileCategoryTreeNode("");
        }
        else {
            newCategoryNode = new ToolsetProfileCategoryTreeNode(category);
        }
        appendNode(null, newCategoryNode);
        return newCategoryNode;
    }

    private ToolsetProfileCategoryTreeNode findCategoryNode(String category) {
        if (category == null) {
            return null;
        }

        // The cast holds because the constructor creates the root as a ToolsetProfileTreeNode.
        ToolsetProfileTreeNode rootNode = (ToolsetProfileTreeNode) getRootNode();
        for (int i = 0; i < rootNode.getChildCount(); i++) {
            ToolsetProfileCategoryTreeNode categoryNode = (ToolsetProfileCategoryTreeNode) rootNode.getChildAt(i);
            // Exact, case-sensitive match on the raw category key, for example "BPD" does not
            // match "bpd".
            if (category.equals(categoryNode.getCategory())) {
                return categoryNode;
            }
        }
        return null;
    }

    @Override
    protected Class<ToolsetProfileCategoryTreeNode> getNodeClass() {
        // Every node in this model is a ToolsetProfileCategoryTreeNode, which covers both category
        // and profile nodes.
        return ToolsetProfileCategoryTreeNode.class;
    }

}

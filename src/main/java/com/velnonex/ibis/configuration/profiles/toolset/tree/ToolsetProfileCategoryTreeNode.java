/*
 * A tree node holding a raw category key, which the tree model uses to find and create category
 * nodes. For display, toString maps five known keys to localized directory names and shows any
 * other key unchanged.
 */
package com.velnonex.ibis.configuration.profiles.toolset.tree;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTypeTreeNode;

import javax.swing.tree.DefaultMutableTreeNode;

public class ToolsetProfileCategoryTreeNode extends DefaultMutableTreeNode {

    /**
     * Raw category key, compared exactly in toString and by ToolsetProfilesTreeModel when it looks
     * up categories.
     */
    private String fCategory = "";

    /**
     * @param category
     */
    public ToolsetProfileCategoryTreeNode(String category) {
        super();
        fCategory = category;
    }

    @Override
    public String toString() {
        // Keys are compared exactly and case-sensitively; for example "bpd" falls through to the
        // last branch and is shown as "bpd".
        if (fCategory.equals("BPD")) {
            return BasePanel.getLangString(WorkflowTypeTreeNode.DIRNAME_BPD);
        }
        else if (fCategory.equals("Resource Diagram Designer")) {
            return BasePanel.getLangString(WorkflowTypeTreeNode.DIRNAME_RESOURCEDIAGRAMS);
        }
        else if (fCategory.equals("Organigram Designer")) {
            return BasePanel.getLangString(WorkflowTypeTreeNode.DIRNAME_ORGANIGRAMS);
        }
        else if (fCategory.equals("System Diagram Designer")) {
            return BasePanel.getLangString(WorkflowTypeTreeNode.DIRNAME_SYSTEMDIAGRAMS);
        }
        else if (fCategory.equals("Process Maps")) {
            return BasePanel.getLangString(WorkflowTypeTreeNode.DIRNAME_PROCESSMAPS);
        }
        else {
            return fCategory;
        }
    }

    /**
     * @return the category
     */
    public String getCategory() {
        // Returns the raw key, not the localized text from toString.
        return fCategory;
    }

}

/*
 * Checkbox node that displays its label but also keeps a separate key, which is what
 * getCompareTypes reports for checked nodes.
 */
package com.velnonex.ibis.configuration.compare.tree.comparetype;

import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeNode;

public class CompareTypeTreeNode extends CheckBoxTreeNode {

    private final String compareKey;
    private final String compareLabel;

    public CompareTypeTreeNode(String compareKey, String compareLabel) {
        super(compareLabel, true);
        this.compareKey = compareKey;
        this.compareLabel = compareLabel;
    }

    public String getCompareKey() {
        return compareKey;
    }

    public String getCompareLabel() {
        return compareLabel;
    }
}

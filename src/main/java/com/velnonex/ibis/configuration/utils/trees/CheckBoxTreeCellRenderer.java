package com.velnonex.ibis.configuration.utils.trees;

import javax.swing.JCheckBox;
import javax.swing.tree.TreeCellRenderer;

/**
 * This interface can be used further to refactor
 * checkboxTreecellrenderer.
 */
public interface CheckBoxTreeCellRenderer extends TreeCellRenderer {

    /**
     * Must return the checkbox as laid out inside the rendered component. The mouse listener
     * hit-tests against its x and preferred width.
     */
    public JCheckBox getCheckBox();    
}

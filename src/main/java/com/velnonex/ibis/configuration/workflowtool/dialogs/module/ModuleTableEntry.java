/*
 * One row of the module table: a module tree node paired with a selection flag. The display name
 * and type are read from the node's module data on each call.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs.module;

import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.utils.BasePanel;

public class ModuleTableEntry {

    private ModuleTreeNode fModuleTreeNode;

    /**
     * Starts as TRUE, so each row begins ticked. The boxed type lets the table model pass its
     * Boolean cell value straight through.
     */
    private Boolean fIsSelected = Boolean.TRUE;

    public ModuleTableEntry(ModuleTreeNode moduleTreeNode) {
        this.fModuleTreeNode = moduleTreeNode;
    }

    public Boolean isSelected() {
        return fIsSelected;
    }

    public void setSelected(Boolean isSelected) {
        this.fIsSelected = isSelected;
    }

    public ModuleTreeNode getModuleTreeNode() {
        return fModuleTreeNode;
    }

    public String getModuleName() {
        return getModuleTreeNode().getModuleData().getModuleName();
    }

    public String getType() {
        // The stored type is used as a lookup key for BasePanel.getLangString rather than shown as
        // is.
        return BasePanel.getLangString(getModuleTreeNode().getModuleData().getType());
    }

}

/*
 * Opens the definition of a module placed on a technical workflow diagram in the module editor. In
 * local mode it finds the module's node in the local module tree, starts the automatic edit
 * wizard, switches the menu and toolbar to the module editor panel and opens the editor. Otherwise
 * it passes the server tree node to EditTechnicalModuleAction. canUseAction and canPerform gate
 * the action: a local-mode node is enough, while a server module needs management rights, user
 * access and must not be blocked.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.module.LocalModuleTree;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleEditorPanel;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.actions.EditTechnicalModuleAction;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.twf.tools.TWFEditModeContextMenuTool;
import com.velnonex.ibis.configuration.workflowtool.utils.ModuleBlockedDetector;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class EditModuleInTechnicalWorkflowAction extends AbstractToolsetAction {

    private final DrawPanelTechnicalWorkflowBase drawSurface;
    private final TechnicalWorkflowModule drawElement;

    public EditModuleInTechnicalWorkflowAction (final DrawPanelTechnicalWorkflowBase drawSurface, final TechnicalWorkflowModule drawElement) {
        super(BasePanel.getLangString("EditInModuleEditor"));
        this.drawSurface = drawSurface;
        this.drawElement = drawElement;
    }

    @Override
    public void perform (final ActionEvent event) throws VelnonexException {
        // The lookup also stamps the workflow tag onto the module data when the workflow is
        // tagged, so a tagged local module resolves to its own node.
        ModuleTreeNode localModuleTreeNode = getLocalModuleTreeNodeIfInLocalMode();
        if (localModuleTreeNode != null) {
            LocalModuleTree localModuleTree = BasePanel.getModuleEditorPanel().getLocalModuleTree();
            // The wizard is activated before the editor is opened, and the menu and toolbar are
            // switched in between so the editor panel's actions are active when it opens.
            localModuleTree.activateAutomaticEditWizard(localModuleTreeNode);
            BasePanel.myIBISConfigurationSuite.setMenuAndToolBar(ModuleEditorPanel.class.getName());
            localModuleTree.openModuleEditor(localModuleTreeNode);
        } else {
            EditTechnicalModuleAction.editModule(getServerModuleTreeNode(), false);
        }
    }

    @Override
    public boolean canUseAction () {
        if (super.canUseAction()) {
            // A resolved local node skips the server rights check entirely.
            if (getLocalModuleTreeNodeIfInLocalMode() != null) {
                return true;
            }
            return ModuleHelper.hasCurrentUserManagementRightsFor(getServerModuleTreeNode());
        }
        return false;
    }

    @Override
    public boolean canPerform () {
        // The null checks come before the local-mode lookup because that lookup dereferences
        // drawSurface and drawElement.
        if (super.canPerform() && drawSurface != null && drawElement != null && TWFEditModeContextMenuTool.canWorkOnDrawElement(drawSurface, drawElement)) {
            if (getLocalModuleTreeNodeIfInLocalMode() != null) {
                return true;
            }
            ModuleData moduleData = getModuleData();
            // Null module data or a module the user cannot access leaves the method returning
            // false; otherwise the result is decided by ModuleBlockedDetector.
            if (moduleData != null && moduleData.isAccessibleByUser()) {
                ModuleBlockedDetector detector = new ModuleBlockedDetector(moduleData);
                return !(detector.isBlocked());
            }
        }
        return false;
    }

    /**
     * Returns null outside local mode. In a tagged workflow it sets the tag on the ModuleData from
     * the element's value before the lookup, so each call repeats that write.
     */
    private ModuleTreeNode getLocalModuleTreeNodeIfInLocalMode () {
        if (drawSurface.localMode()) {
            ModuleData moduleData = getModuleData();
            if (drawSurface.isTaggedWorkflow()) {
                moduleData.setTag(drawSurface.getCurrentWorkflowIdentifier().getWorkflowTag());
            }
            return BasePanel.getModuleEditorPanel().getLocalModuleTree().getModuleTreeNode(moduleData);
        }
        return null;
    }

    private ModuleTreeNode getServerModuleTreeNode () {
        return BasePanel.getModuleEditorPanel().getServerModuleTree().getModuleTreeNode(getModuleData());
    }

    private ModuleData getModuleData () {
        // Assumes the element's value is a TechnicalWorkflowDrawElementValue; any other type would
        // throw ClassCastException.
        TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) drawElement.getDrawElementValue();
        return drawElementValue.getModuleData();
    }

}

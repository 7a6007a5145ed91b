/*
 * Navigates from a module in a technical workflow diagram to the same module in the module
 * editor's server module tree. perform takes the module data from the draw element's value and
 * hands it to show. show is static and needs only that module data to locate the node and switch
 * the editor to it.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.actions;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleEditorPanel;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class ShowModuleInServerTreeAction extends AbstractToolsetAction {
    private static final IBISTracer Tracer = IBISTracer.getTracer(ShowModuleInServerTreeAction.class);

    private final TechnicalWorkflowModule technicalWorkflowModule;

    public ShowModuleInServerTreeAction(TechnicalWorkflowModule technicalWorkflowModule) {
        super(BasePanel.getLangString("ShowInModuleEditor"));
        this.technicalWorkflowModule = technicalWorkflowModule;
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {

        // The cast requires the module's value to be a technical workflow value.
        final TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) technicalWorkflowModule.getDrawElementValue();

        final ModuleData moduleData = drawElementValue.getModuleData();

        show(moduleData);

    }

    public static void show(final ModuleData moduleData) {

        final ModuleEditorPanel moduleEditor = BasePanel.getModuleEditorPanel();
        final ModuleTreeNode serverModuleTreeNode = moduleEditor.getServerModuleTree().getModuleTreeNode(moduleData);

        // A module with no node in the server tree only produces an info log, and the editor view
        // is left unchanged.
        if (serverModuleTreeNode != null) {
            // The server tab is brought forward first, then the node is revealed and its details
            // shown, and the menu and tool bar are switched to the module editor's last.
            moduleEditor.showServerModuleTreeTabbedPane();
            moduleEditor.getServerModuleTree().showTreeNode(serverModuleTreeNode);
            moduleEditor.showServerModuleDetails(serverModuleTreeNode);
            BasePanel.myIBISConfigurationSuite.setMenuAndToolBar(ModuleEditorPanel.class.getName());
        }
        else {
            Tracer.info("Could not find the selected twf module in the server module tree.");
        }
    }
}

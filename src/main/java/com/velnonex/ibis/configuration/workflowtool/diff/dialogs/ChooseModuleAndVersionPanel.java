/*
 * Wizard panel where the user picks, from a tree, a module or a version of one to compare with the
 * module the wizard was opened on. validatePanel requires a selected node that carries module
 * data. savePanel then stores the algorithm through the base class, and the chosen node's module
 * data under PROPERTY_KEY_MODULE_DATA, for the wizard to read. The tree opens scrolled to the
 * module that the start node belongs to.
 */
package com.velnonex.ibis.configuration.workflowtool.diff.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.ModuleTagTreeNode;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ModuleVersionTreeNode;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.tree.TreeDecorator;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.property.type.ObjectProperty;

import java.awt.BorderLayout;
import java.awt.Component;

public class ChooseModuleAndVersionPanel extends ChooseObjectToComparePanel {

    /**
     * Model key that ChooseModuleWizard.finishWizard reads.
     */
    public static final String PROPERTY_KEY_MODULE_DATA = "module_data";

    private static final long serialVersionUID = 1L;

    private ModulesAndWithVersionsTree modulesAndVersionsTree;
    /**
     * The start node; whether it is a module, version or tag node decides where the tree scrolls.
     */
    private ModuleTreeNode selectedModuleNode = null;

    public ChooseModuleAndVersionPanel(ModuleTreeNode theSelectedNode) {
        selectedModuleNode = theSelectedNode;
    }

    @Override
    public final String getDescription() {
        return getLangString("diff.module.chooseDialog.description");
    }

    @Override
    public final void savePanel() {
        // This panel adds no algorithm combo box, so saveInternalPanel stores CostBased.
        saveInternalPanel();

        // Relies on validatePanel having passed; with no selection, the getModuleData call would
        // fail.
        ModuleTreeNode selectedNode = modulesAndVersionsTree.getSelectedNode();
        getModel().setProperty(
                new ObjectProperty(ChooseModuleAndVersionPanel.PROPERTY_KEY_MODULE_DATA, selectedNode.getModuleData()));
    }

    @Override
    public final WizardErrors validatePanel() {
        WizardErrors errors = new WizardErrors();
        if (modulesAndVersionsTree.getSelectedNode() == null) {
            errors.addError(BasePanel.getLangString("diff.errorMessage.module.chooseDialog.NothingSelected"), this);
            return errors;
        }
        // A selected node without module data is rejected with the same message as no selection at
        // all.
        if (modulesAndVersionsTree.getSelectedNode().getModuleData() == null) {
            errors.addError(BasePanel.getLangString("diff.errorMessage.module.chooseDialog.NothingSelected"), this);
        }
        return errors;
    }

    private Component createModuleTree() {
        DialogGroupPanel panel = new DialogGroupPanel(
                getLangString("diff.module.chooseDialog.title"),
                new BorderLayout(5, 5));

        // The tree title is the localized prefix followed by the current user's name.
        modulesAndVersionsTree = new ModulesAndWithVersionsTree(getLangString("WorkflowFromUser") + CurrentUser.getName(),
                 selectedModuleNode);

        // The scroll target is always the module node, found by its display string.
        ModuleTreeNode scrollToNode = null;
        if (selectedModuleNode instanceof ModuleVersionTreeNode) {
            //scroll tree to module not version node
            scrollToNode = modulesAndVersionsTree.findModuleTreeNode(selectedModuleNode.getParent().toString());
        }
        else if (selectedModuleNode instanceof ModuleTagTreeNode) {
            //scroll tree to module not tag node
            scrollToNode = modulesAndVersionsTree.findModuleTreeNode(selectedModuleNode.getParent().getParent().toString());
        }
        else {
            scrollToNode = modulesAndVersionsTree.findModuleTreeNode(selectedModuleNode.toString());
        }
        // The tree doesn't scroll when the lookup finds nothing.
        if (scrollToNode != null) {
            modulesAndVersionsTree.showTreeNode(scrollToNode);
        }

        panel.add(new TreeDecorator(modulesAndVersionsTree), BorderLayout.CENTER);

        return panel;
    }

    @Override
    protected final void initializePanel() {
        initMainPanel().add(createModuleTree(), BorderLayout.CENTER);
    }

    @Override
    protected void prepareComponents() {
    }
}

/*
 * Migrates XSLT modules selected in the local module tree. For each module it rewrites the
 * xslt.stylesheet property through XSLTPropertyConverter and sets xslt.transformer to the Saxon
 * enterprise transformer factory class. It then saves the properties, marks changed modules as
 * modified and opens each one in the module editor. canPerform enables the action only when the
 * local tree tab is selected and at least one selected node is a module or leads to a plugin node
 * with children. The node returned by getSelectedNode must also belong to the "XSLT Converter"
 * plugin.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleEditorPanel;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.module.ModuleMD5;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.PluginTreeNode;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.plugins.xslt.XSLTPropertyConverter;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;

import java.awt.event.ActionEvent;
import java.util.List;

public abstract class LocalMigrationToSaxonAction extends AbstractToolsetAction {

    private final AbstractBaseTree<ModuleTreeNode> moduleTree;


    public LocalMigrationToSaxonAction(AbstractBaseTree<ModuleTreeNode> moduleTree) {
        super(BasePanel.getLangString("MigrationToSaxon"));
        this.moduleTree = moduleTree;
    }

    public AbstractBaseTree<ModuleTreeNode> getModuleTree() {
        return this.moduleTree;
    }

    @Override
    public boolean canPerform() {
        if (super.canPerform()) {
            if ( BasePanel.getModuleEditorPanel().isLocalModuleTreeTabbedPaneSelected()) {
                    // The plugin check looks only at the node returned by getSelectedNode, while
                    // canPublish looks at the whole selection.
                    return getModuleTree().getSelectedNodeCount() > 0 && canPublish(getModuleTree().getSelectedNodes())
                        && checkIsXSLT();
            }
        }
        return false;
    }

    private boolean checkIsXSLT() {
        // An exact, case-sensitive match on the plugin name.
        return "XSLT Converter".equals(this.getModuleTree().getSelectedNode().getPluginName());
    }

    /**
     * Returns true at the first qualifying node and false for an empty selection.
     */
    private boolean canPublish(List<ModuleTreeNode> selectedNodes) {
        for (ModuleTreeNode node : selectedNodes) {
            if (node.isModule() || isHavingChildren(node)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A plugin node counts when it has any child. Any other node counts when some descendant
     * plugin node has children. For example, a group whose only plugin node has 2 children gives
     * true, and a group whose plugin nodes are all empty gives false.
     */
    private boolean isHavingChildren(ModuleTreeNode moduleTreeNode) {
        if (moduleTreeNode instanceof PluginTreeNode) {
            return moduleTreeNode.getChildCount() > 0;
        } else {
            for (int aChildNodeIndex = 0; aChildNodeIndex < moduleTreeNode.getChildCount(); ++aChildNodeIndex) {
                if (isHavingChildren((ModuleTreeNode) moduleTreeNode.getChildAt(aChildNodeIndex))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        // Nothing happens when ModuleHelper.getModuleNodes yields no module nodes for the
        // selection.
        List<ModuleTreeNode> moduleTreeNodes = ModuleHelper.getModuleNodes(getModuleTree().getSelectedNodes());

        if (moduleTreeNodes.isEmpty()) {
            return;
        }

        migrateXsltModulesToSaxon10(moduleTreeNodes);

    }

    /**
     * Updates the stylesheet of each module for Saxon 10 and sets the XSLT transformer property to
     * com.saxonica.config.EnterpriseTransformerFactory unless it already has that value.
     * @param moduleTreeNodes
     */
    private void migrateXsltModulesToSaxon10(List<ModuleTreeNode> moduleTreeNodes) {
        for (ModuleTreeNode moduleTreeNode : moduleTreeNodes) {

                ModuleData moduleData = moduleTreeNode.getModuleData();

                String moduleFileName = WorkSpace.getModulePropertiesFilePath(moduleData.getModuleName());
                ModulePropertyHandler modulePropertyHandler = new ModulePropertyHandler(moduleFileName);

                // The stylesheet is converted only when the property is set. The result is stored
                // as an XMLDocumentProperty under the same key.
                String xsltStyleSheetValue = modulePropertyHandler.getProperty("xslt.stylesheet");
                if (StringUtil.isSet(xsltStyleSheetValue)) {
                    String updatedXsltStyleSheetValue = XSLTPropertyConverter.getUpdatedXsltStyleSheetValue(xsltStyleSheetValue);
                    modulePropertyHandler.setProperty(new XMLDocumentProperty("xslt.stylesheet", updatedXsltStyleSheetValue));
                }
                // This save comes before the transformer property is touched, so the transformer
                // change is the only pending edit when saveModulePropertyHandler runs.
                modulePropertyHandler.save();

                IBISProperty xsltTransformer = modulePropertyHandler.get("xslt.transformer");
                String xsltTransformerValue = xsltTransformer.getStringValue();
                // The comparison ignores case, so a value that differs only in letter case is left
                // unchanged.
                if (!xsltTransformerValue.equalsIgnoreCase("com.saxonica.config.EnterpriseTransformerFactory")) {
                    modulePropertyHandler.setProperty("xslt.transformer", "com.saxonica.config.EnterpriseTransformerFactory");
                }

                saveModulePropertyHandler(moduleTreeNode, moduleData, modulePropertyHandler);

        }
    }

    private void saveModulePropertyHandler(ModuleTreeNode moduleTreeNode, ModuleData moduleData,
                                           ModulePropertyHandler modulePropertyHandler) {
        // The status is set to "modified", the last update is refreshed and the tree node is
        // repainted through nodeChanged only when ModuleMD5 reports a change. The properties are
        // saved in either case.
        ModuleMD5 modulePropertiesMD5 = new ModuleMD5(modulePropertyHandler);
        if (modulePropertiesMD5.isModified(modulePropertyHandler)) {
            moduleData.setStatus("modified");
            moduleData.actualizeLastUpdate();
            BasePanel.getModuleEditorPanel().getLocalModuleTree().getTreeModel().nodeChanged(moduleTreeNode);
        }
        modulePropertyHandler.save();

        // Each migrated module is opened in the editor in turn, and the menu and toolbar are
        // switched to those of ModuleEditorPanel.
        BasePanel.getModuleEditorPanel().getLocalModuleTree().openModuleEditor(moduleTreeNode);
        BasePanel.myIBISConfigurationSuite.setMenuAndToolBar(ModuleEditorPanel.class.getName());
    }

    /**
     * Abstract hook left to subclasses; the migration itself does not call it.
     */
    public abstract ModuleTreeNode getModuleTreeNode();

}

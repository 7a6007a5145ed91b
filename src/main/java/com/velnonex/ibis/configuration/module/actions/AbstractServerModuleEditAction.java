/*
 * Base for edit actions on the module tree; editNode does nothing here. setModuleCheckoutUser
 * sends a blocking server call that sets the editor on a module and parses the editor's user name
 * from the reply. The blocked and checked-out queries each build a fresh ModuleBlockedDetector
 * from the modules among the tree's current selection, so they always reflect the selection at the
 * moment they are called.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.servercalls.SetEditorOnModuleServerCall;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.workflowtool.utils.LastEditorUserNameExtractor;
import com.velnonex.ibis.configuration.workflowtool.utils.ModuleBlockedDetector;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractServerModuleEditAction extends EditTreeNodeAction<ModuleTreeNode> {

    public AbstractServerModuleEditAction(String actionName) {
        super(actionName);
    }

    @Override
    public void editNode(ModuleTreeNode nodeToEdit) throws VelnonexException {
    }

    public static String setModuleCheckoutUser(ModuleTreeNode moduleNode) throws VelnonexException {
        // A null or non-module node makes no server call and yields "".
        if (moduleNode != null && moduleNode.isModule()) {
            ModuleData moduleData = moduleNode.getModuleData();
            SetEditorOnModuleServerCall call = new SetEditorOnModuleServerCall(moduleData);
            // The call blocks until it returns, so getResult is read only after the reply has
            // arrived.
            call.sendWithBlockingInstance();
            return extractUserNameFromCheckoutResponse(call.getResult());
        }
        return "";
    }

    protected static String extractUserNameFromCheckoutResponse(String response) {
        LastEditorUserNameExtractor extractor = new LastEditorUserNameExtractor(response);
        return extractor.getExtractedUserName();
    }

    public boolean isNotBlocked() {
        return !getDetector().isBlocked();
    }

    /**
     * A new detector per call means each of the three query methods rebuilds the module list
     * independently.
     */
    public ModuleBlockedDetector getDetector() {
        return new ModuleBlockedDetector(getModuleDataList());
    }

    private List<ModuleData> getModuleDataList() {
        List<ModuleTreeNode> moduleNodes = getSelectedModuleTreeNodes();
        List<ModuleData> modules = new ArrayList<ModuleData>();
        for (ModuleTreeNode moduleNode : moduleNodes) {
            // User, group and folder nodes are skipped, so the detector sees only real modules; a
            // selection with no modules gives it an empty list.
            if (moduleNode.isModule()) {
                modules.add(moduleNode.getModuleData());
            }
        }
        return modules;
    }

    protected List<ModuleTreeNode> getSelectedModuleTreeNodes() {
        return getBaseTree().getSelectedNodes();
    }

    public boolean isAtLeastOneModuleCheckedOutByDifferentUser() {
        return getDetector().isAtLeastOneElementCheckedOutByDifferentUser();
    }

    public boolean isServerBlockModuleOptionEnabled() {
        return getDetector().isServerBlockElementOptionEnabled();
    }
}

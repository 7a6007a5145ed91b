/*
 * Publishes locally edited modules to the server from the local module tree. perform saves the
 * module open in the editor, collects the selected module nodes and opens a dialog where the user
 * picks targets and writes a check-in comment. The comment is escaped, and the chosen modules go
 * to a progress dialog driven by PublishModuleRunnable. For each module the runnable releases it
 * on the server, and publishModule then uploads it through its editor plugin, refreshes
 * plugin-specific data and uploads its settings. Modules that upload are passed to the Swing event
 * thread, which deletes their local files and refreshes the panels. Release failures are collected
 * and shown as one warning at the end.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.client.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.LocalModuleTree;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleEditorPanel;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.PluginTreeNode;
import com.velnonex.ibis.configuration.module.PublishModuleData;
import com.velnonex.ibis.configuration.module.dialogs.PublishModuleDialog;
import com.velnonex.ibis.configuration.module.plugins.I_IBISModuleEditorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.servercalls.ReleaseModuleServerCall;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.ModuleEditorOptions;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialog;
import com.velnonex.ibis.configuration.workflowtool.dialogs.progress.ProgressDialogRunnable;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.event.ActionEvent;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class LocalModulePublishAction extends AbstractToolsetAction
{
    private static final IBISTracer TRACER = IBISTracer.getTracer(LocalModulePublishAction.class);
    private static final Icon ICON = ImageServer.getInstance().getScaledImageIcon(IconConstants.TOOLBAR_PUBLISH, 16, 16);

    /**
     * Tree whose selection perform and canPerform read. It is fixed at construction.
     */
    private final LocalModuleTree moduleTree;

    public LocalModulePublishAction(LocalModuleTree moduleTree)
    {
        super(BasePanel.getLangString("PublishModule"), ICON);
        this.moduleTree = moduleTree;
        // The shortcut is looked up in the key-mapping resources under the same key as the label.
        setAcceleratorKey(KeyStroke.getKeyStroke(BasePanel.getKeyMappingResources().getString("PublishModule")));
    }

    public LocalModuleTree getModuleTree()
    {
        return this.moduleTree;
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException
    {
        // Be sure that a module which is currently opened in module
        // editor is committed.
        BasePanel.getModuleEditorPanel().setPublish(true);
        BasePanel.getModuleEditorPanel().saveCurrentModule();

        // Reduces the selection to module nodes. If nothing is left, no dialog opens.
        List<ModuleTreeNode> moduleTreeNodes = ModuleHelper.getModuleNodes(getModuleTree().getSelectedNodes());
        if (moduleTreeNodes.isEmpty())
        {
            return;
        }
        publishModulesWithCommitDialog(moduleTreeNodes);
    }

    @Override
    public boolean canUseAction()
    {
        // The action only applies while the local module tree tab is shown.
        return super.canUseAction() && BasePanel.getModuleEditorPanel().isLocalModuleTreeTabbedPaneSelected();
    }

    @Override
    public boolean canPerform()
    {
        if (super.canPerform()
                && BasePanel.getModuleEditorPanel().isLocalModuleTreeTabbedPaneSelected())
        {
            // Needs at least one selected node, and canPublish must find something publishable
            // among the selection.
            return getModuleTree().getSelectedNodeCount() > 0 && canPublish(getModuleTree().getSelectedNodes());
        }
        return false;
    }

    /**
     * Returns true as soon as one selected node is a module, or has a plugin node with children
     * somewhere below it. It returns false for an empty list.
     */
    private boolean canPublish(List<ModuleTreeNode> selectedNodes)
    {
        for (ModuleTreeNode node : selectedNodes)
        {
            if (!node.isModule() && !isHavingChildren(node))
            {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * For a plugin node the answer is its own child count. Any other node is searched depth-first
     * until a plugin node with children turns up. For example, a folder holding a plugin node with
     * two children gives true, while a folder holding only empty plugin nodes gives false.
     */
    private boolean isHavingChildren(ModuleTreeNode moduleTreeNode)
    {
        // plugin tree nodes are needed as module as well
        if (moduleTreeNode instanceof PluginTreeNode)
        {
            return moduleTreeNode.getChildCount() > 0;
        }

        for (int aChildNodeIndex = 0; aChildNodeIndex < moduleTreeNode.getChildCount(); aChildNodeIndex++)
        {
            if (isHavingChildren((ModuleTreeNode) moduleTreeNode.getChildAt(aChildNodeIndex)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when the user cancels the dialog, and true once the publish run has been
     * started. The dialog's getModulesToPublish decides which modules are actually sent.
     */
    public static boolean publishModulesWithCommitDialog(List<ModuleTreeNode> moduleTreeNodes)
    {
        List<PublishModuleData> initialPublishModuleData = getPublishModuleDataList(moduleTreeNodes);
        PublishModuleDialog dialog = new PublishModuleDialog(BasePanel.myIBISConfigurationSuite, initialPublishModuleData);
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
        if (dialog.isCanceled())
        {
            return false;
        }
        String publishComment = getValidCheckInComment(dialog.getComment());
        publishModulesWithProgressDialog(dialog.getModulesToPublish(), publishComment);
        return true;
    }

    /**
     * Keeps each character below 256 as it is and runs every other character through
     * XmlUtil.escape one at a time. In "a€", 'a' (97) is kept and '€' (8364) is escaped. A comment
     * that StringUtil.isSet rejects is returned as given.
     */
    public static String getValidCheckInComment(String checkInComment)
    {
        if (StringUtil.isSet(checkInComment))
        {
            char[] commentChars = checkInComment.toCharArray();
            StringBuilder strCheckInComments = new StringBuilder();
            for (char commentChar : commentChars)
            {
                strCheckInComments.append(commentChar < 256 ? commentChar : XmlUtil.escape(Character.toString(commentChar)));
            }
            return strCheckInComments.toString();
        }
        return checkInComment;
    }

    /**
     * Only nodes for which isModule is true become entries. Each entry carries the node and the
     * target that getPublishTarget chose for it.
     */
    private static List<PublishModuleData> getPublishModuleDataList(List<ModuleTreeNode> moduleTreeNodes)
    {
        ArrayList<PublishModuleData> initialPublishModuleData = new ArrayList<>();
        for (ModuleTreeNode moduleTreeNode : moduleTreeNodes)
        {
            if (moduleTreeNode.isModule())
            {
                WorkflowAndModuleOwner target = getPublishTarget(moduleTreeNode);
                initialPublishModuleData.add(new PublishModuleData(true, moduleTreeNode, target));
            }
        }
        return initialPublishModuleData;
    }

    /**
     * A module that already exists in the server tree under the same name keeps that node's owner.
     * Otherwise the last target stored in the workspace options is used, except that a stored user
     * target becomes USER_GROUP when the current user works with an additional user group.
     */
    private static WorkflowAndModuleOwner getPublishTarget(ModuleTreeNode moduleTreeNode)
    {
        ModuleTreeNode serverModuleTreeNode = BasePanel.getModuleEditorPanel().getServerModuleTree()
                .getModuleTreeNode(moduleTreeNode.getModuleData().getModuleName(), null);
        if (serverModuleTreeNode != null)
        {
            return serverModuleTreeNode.getOwner();
        }
        WorkflowAndModuleOwner lastPublishingTarget = WorkflowAndModuleOwner
                .valueOf(WorkSpace.getIntegerProperty(ModuleEditorOptions.LastUsedAsPublishingTarget));
        if (lastPublishingTarget.isUser() && CurrentUser.isUsingAdditionalUserGroup())
        {
            return WorkflowAndModuleOwner.USER_GROUP;
        }
        return lastPublishingTarget;
    }

    public static void publishModulesWithProgressDialog(List<PublishModuleData> modulesToPublish, String checkInComment)
    {
        // The rights check covers the whole batch. One module without the right stops every
        // module, and the access-denied message is shown instead of the progress dialog.
        if (!canPublishToGroup(modulesToPublish))
        {
            IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite,
                    BasePanel.getLangString("PublishModules.AccessDenied.Error.Message"));
            return;
        }
        PublishModuleRunnable publishModuleRunnable = new PublishModuleRunnable(modulesToPublish, checkInComment);
        ProgressDialog progressDialog = new ProgressDialog(BasePanel.myIBISConfigurationSuite, publishModuleRunnable) {

            @Override
            public String getComponentName()
            {
                return "PublishModules";
            }

            @Override
            protected String getDialogTitle()
            {
                return BasePanel.getLangString("PublishModules.dialog.title");
            }

            @Override
            public String getHelpIdentifier()
            {
                return "Publishing.Modules.and.Diagrams";
            }

        };
        progressDialog.pack();
        progressDialog.pack();
        progressDialog.setLocationRelativeToOwner();
        progressDialog.setVisible(true);
        // Reads the exceptions that the runnable's startProgress collected for modules whose
        // release call failed.
        showBlockedModules(publishModuleRunnable.getBlockedPublishExceptions());
    }

    /**
     * Modules whose status is "new" (in any case) need the create right for their target
     * directory. All other modules need the edit right. Only user-group and super-user-group
     * targets are checked; any other owner passes.
     */
    private static boolean canPublishToGroup(List<PublishModuleData> modulesToPublish)
    {
        for (PublishModuleData pmd : modulesToPublish)
        {
            String status = pmd.getModuleTreeNode().getModuleData().getStatus();
            if ("new".equalsIgnoreCase(status))
            {
                if (pmd.getTargetOwner().isUserGroup()
                        && !CurrentUser.hasUseRight("create_modules_in_groupdirectory"))
                {
                    return false;
                }
                else if (pmd.getTargetOwner().isSuperUserGroup()
                        && !CurrentUser.hasUseRight("create_modules_in_supergroupdirectory"))
                {
                    return false;
                }
            }
            else
            {
                if (pmd.getTargetOwner().isUserGroup()
                        && !CurrentUser.hasUseRight("edit_modules_in_groupdirectory"))
                {
                    return false;
                }
                else if (pmd.getTargetOwner().isSuperUserGroup()
                        && !CurrentUser.hasUseRight("edit_modules_in_supergroupdirectory"))
                {
                    return false;
                }
            }
        }
        return true;
    }

    private static void showBlockedModules(List<VelnonexException> blockedPublishExceptions)
    {
        WizardErrors wizardErrors = getWizardErrors(blockedPublishExceptions);
        if (wizardErrors.existErrors())
        {
            IBISMessage.getInstance().showWarning(BasePanel.myIBISConfigurationSuite, wizardErrors.getErrorsAsString(),
                    wizardErrors.getTitle());
        }
    }

    /**
     * Each collected exception contributes its log-formatted message as one error entry.
     */
    private static WizardErrors getWizardErrors(List<VelnonexException> blockedPublishExceptions)
    {
        WizardErrors errors = new WizardErrors(BasePanel.getLangString("REErrorNoRuleTitle"));
        for (VelnonexException exception : blockedPublishExceptions)
        {
            errors.addError(exception.getFormattedMessageForLog());
        }
        return errors;
    }

    /**
     * Returns false without changing the module if no editor plugin is found for it, if the
     * plugin's upload fails, or if uploading the module settings throws. In that last case the
     * check-in comment and checkout user have already been changed. Failures while reading the
     * properties file for the plugin-specific steps are only logged and do not stop the publish.
     */
    public static boolean publishModule(ModuleTreeNode selectedNode, String userGroup, String checkinComment)
    {
        if (TRACER.isDebugEnabled())
        {
            TRACER.debug("publishModule(selectedNode=" + selectedNode + ", userGroup=" + userGroup + ", checkinComment="
                    + checkinComment + ")");
        }

        ModuleData moduleData = selectedNode.getModuleData();
        // The per-plugin steps below re-read the module's properties from this file.
        String moduleFileName = WorkSpace.getModulePropertiesFilePath(moduleData.getModuleName());

        I_IBISModuleEditorPlugin activeModuleEditorPlugin = BasePanel.getModuleEditorPanel().getModuleEditorPlugin(moduleData);
        if (activeModuleEditorPlugin == null)
        {
            return false;
        }

        if (!activeModuleEditorPlugin.upload(selectedNode, userGroup))
        {
            return false;
        }

        moduleData.setCheckinComment(checkinComment);
        // Clearing the checkout user happens before the settings are uploaded, so the uploaded
        // settings carry no checkout.
        moduleData.setCheckoutUser("");

        // update the active status
        if (moduleData.isPluginGroup("System Connector"))
        {
            try
            {
                IBISPropertyHandler tmpPHandler = new IBISPropertyHandler(new FileInputStream(moduleFileName));
                if (tmpPHandler.getProperty("IsActive") == null)
                {
                    moduleData.setActive(true);
                }
                else
                {
                    moduleData.setActive(tmpPHandler.getBoolProperty("IsActive"));
                }
            }
            catch (Exception e)
            {
                TRACER.error("Ignore error update error ...", e);
            }
        }

        // update global variables usage
        if ("XSLT Converter".equals(moduleData.getPluginName()))
        {
            try
            {
                ModulePropertyHandler tmpPHandler = new ModulePropertyHandler(new FileInputStream(moduleFileName));
                GlobalVariableUtil.deleteGlobalVariableFromModule(
                        CurrentUser.getName() + "@" + moduleData.getModuleName(), "");
                GlobalVariableUtil.updateXSLTConverterDataToCache(tmpPHandler,
                        CurrentUser.getName() + "@" + moduleData.getModuleName());
            }
            catch (Exception e)
            {
                TRACER.error("Ignore error update error ...", e);
            }
        }
        else if ("Execution Connector".equals(moduleData.getPluginName()))
        {
            try
            {
                ModulePropertyHandler tmpPHandler = new ModulePropertyHandler(new FileInputStream(moduleFileName));
                GlobalVariableUtil.deleteGlobalVariableFromModule(
                        CurrentUser.getName() + "@" + moduleData.getModuleName(), "");
                GlobalVariableUtil.addUsageGVExecConnToCache(tmpPHandler,
                        CurrentUser.getName() + "@" + moduleData.getModuleName());
            }
            catch (Exception e)
            {
                TRACER.error("Error while adding global variable usage for ExecConn on publish: ", e);
            }
        }
        else if ("XML Diff".equals(moduleData.getPluginName()))
        {
            try
            {
                ModulePropertyHandler tmpPHandler = new ModulePropertyHandler(new FileInputStream(moduleFileName));
                GlobalVariableUtil.updateGlobalVariableUsageForModuleProperties(tmpPHandler,
                        CurrentUser.getName() + "@" + moduleData.getModuleName(), moduleData.getPluginName());
            }
            catch (Exception e)
            {
                TRACER.error("Error while adding global variable usage for xml diff on publish: ", e);
            }
        }

        try
        {
            ModuleEditorPanel.uploadLocalModuleSettings(moduleData, userGroup);
        }
        catch (Exception ex)
        {
            TRACER.error("Could not upload the module settings.", ex);
            IBISMessage.getInstance().showErrorByKey("InternalErrorPublishModule",
                    new String[]{moduleData.getModuleName()}, ex);
            return false;
        }

        // afterUpload is only reached once both the plugin upload and the settings upload have
        // succeeded.
        activeModuleEditorPlugin.afterUpload(selectedNode);
        return true;
    }

    /**
     * Runs on the Swing event thread for each published module. It removes the module's local
     * working files. If that module is the one open in the local property panel, the panel and its
     * extra tabs are cleared; otherwise the tree shows the node of the module still being edited.
     */
    public static void updateGuiAfterPublishingModule(ModuleTreeNode localModuleTreeNode)
    {
        if (TRACER.isDebugEnabled())
        {
            TRACER.debug("updateGuiAfterPublishingModule(localModuleTreeNode=" + localModuleTreeNode + ")");
        }

        ModuleEditorPanel moduleEditorPanel = BasePanel.getModuleEditorPanel();
        ModuleData moduleData = localModuleTreeNode.getModuleData();
        // Delete local files after successfully published
        LocalModuleDeleteAction.deleteLocalWorkingModuleFiles(localModuleTreeNode);

        String currentModuleInEditMode = moduleEditorPanel.getLocalModulePropertyPanel().getCurrentModuleName();
        if (currentModuleInEditMode.equals(moduleData.getModuleName()))
        {
            moduleEditorPanel.getLocalModulePropertyPanel().clearModuleProperties();
            moduleEditorPanel.removeAllLocalTabbedPanesExceptPropertiesPane();
        }
        else
        {
            moduleEditorPanel.getLocalModuleTree().showTreeNode(currentModuleInEditMode);
        }
    }

    /**
     * Does the publishing inside a progress dialog, one step per module, and keeps the server
     * errors that block modules so they can be shown once the run has finished.
     */
    private static class PublishModuleRunnable extends ProgressDialogRunnable
    {
        private final List<PublishModuleData> modulesToPublish;
        /**
         * Replaced by the constructor argument, so the empty default only stands until
         * construction completes.
         */
        private String checkinComment = "";
        private final List<VelnonexException> blockedPublishExceptions = new ArrayList<>();

        public PublishModuleRunnable(List<PublishModuleData> modulesToPublish, String checkinComment)
        {
            this.modulesToPublish = modulesToPublish;
            this.checkinComment = checkinComment;
        }

        @Override
        public int getMaximumStepSize()
        {
            // One step per module, matching the setNextStep and setNextStepFinished pair made for
            // each module in startProgress.
            return this.modulesToPublish.size();
        }

        @Override
        public void startProgress()
        {

            // Only the first new module's target owner is saved as the last used publishing
            // target. Later new modules do not overwrite it.
            for (PublishModuleData publishModuleData : this.modulesToPublish)
            {
                if (publishModuleData.isNewModule())
                {
                    WorkSpace.setIntegerProperty(ModuleEditorOptions.LastUsedAsPublishingTarget,
                            publishModuleData.getTargetOwner().getId());
                    break;
                }
            }

            final ArrayList<PublishModuleData> publishedModules = new ArrayList<>();
            for (PublishModuleData moduleToPublish : this.modulesToPublish)
            {
                ModuleData moduleData = moduleToPublish.getModuleTreeNode().getModuleData();
                setNextStep(moduleData.getModuleName());
                try
                {
                    ReleaseModuleServerCall call = new ReleaseModuleServerCall(moduleData);
                    // The module is released on the server before anything is uploaded. A
                    // VelnonexException thrown here skips the upload for this module and is
                    // recorded as blocked, while the loop goes on with the next module.
                    call.sendWithBlockingInstance();
                    // Module templates are still released, but only a warning is shown and they
                    // are never uploaded.
                    if (moduleData.isModuleTemplate())// module templates are not published
                    {
                        IBISMessage.getInstance().showWarning(
                                BasePanel.getLangString("PublishModule.SCTemplate.Message",
                                        new String[]{moduleData.getModuleName()}));
                    }
                    else
                    {
                        if (publishModule(moduleToPublish.getModuleTreeNode(), moduleToPublish.getTargetDirectory(), checkinComment))
                        {
                            publishedModules.add(moduleToPublish);
                        }
                    }
                }
                catch (VelnonexException ex)
                {
                    addBlockedPublishException(ex);
                }
                // Reached on success, on failure and for templates alike, so the step count always
                // reaches the maximum.
                setNextStepFinished();
            }
            if (!publishedModules.isEmpty())
            {
                // Update gui
                SwingUtilities.invokeLater(() -> {
                    for (PublishModuleData publishModuleData : publishedModules)
                    {
                        updateGuiAfterPublishingModule(publishModuleData.getModuleTreeNode());
                    }
                    // Notify that the local modules were published
                    ObservationManager.notifySync("LOCAL_MODULES_PUBLISHED", publishedModules);
                    BasePanel.getModuleEditorPanel().saveLocalModules();
                    BasePanel.getWorkflowPanel().forceTechnicalWorkflowsModelReload();
                    BasePanel.getModuleEditorPanel().showServerModuleTreeTabbedPane();
                    BasePanel.getModuleEditorPanel().getServerModulePropertyPanel().setCurrentModuleTreeNode(
                            BasePanel.getModuleEditorPanel().getServerModuleTree().getSelectedNode());
                    BasePanel.getModuleEditorPanel().getServerModulePropertyPanel().refreshModuleProperties();
                    // refresh server tree
                    IBISEventWorkerThread.getInstance().getEventsImmediately();
                });
            }
        }

        /**
         * Only a VelnonexException nested inside the decoded message is kept; any other nested
         * cause is dropped without a message.
         */
        private void addBlockedPublishException(VelnonexException exception)
        {
            // The VelnonexException is decoded from its encoded message to get at the nested cause.
            Throwable nestedException = exception.getExceptionFromEncodedMessage().getNestedException();
            if (nestedException instanceof VelnonexException)
            {
                blockedPublishExceptions.add((VelnonexException) nestedException);
            }
        }

        public List<VelnonexException> getBlockedPublishExceptions()
        {
            return this.blockedPublishExceptions;
        }

    }

}

/*
 * Decides whether delete and publish may be enabled for the current selection in the local
 * workflow tree, by checking that no selected workflow involves a module whose editor wizard is
 * open. The public method walks each selected path and dispatches on the kind of its last node.
 * Workflow nodes descend to type nodes, type nodes to group nodes, and group nodes to local
 * workflow nodes. Each local workflow node is checked by reading the local workflows file and the
 * local modules file again. The open-wizard map, keyed by module name, is fetched once and passed
 * down, and the first failing node disables the action.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.module.LocalModules;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.StandardPanelsModuleEditorWizard;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.WorkflowPanel;
import com.velnonex.ibis.configuration.workflowtool.trees.LocalWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowGroupTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTypeTreeNode;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.dom4j.Document;

class DiagrammVerifier {

    private static final IBISTracer TRACER = IBISTracer.getTracer(DiagrammVerifier.class);


    /**
     * @return whether delete and publish may be enabled for the selected local workflows
     */
    public boolean enableDisableLocalDeletePublishAction() {
        TRACER.debug("enableDisableLocalDeletePublishAction()...");

        // Starts true so that no selection, no open wizards or an unrecognised node kind leaves
        // the action enabled; only a failing node turns it off.
        boolean enableLocalDeletePublish = true;

        //I Should take here all the open Wizards
        final Map<String, StandardPanelsModuleEditorWizard> openWizards = BasePanel.getOpenLocalWizardMap();

        //I should take all selected workflows from Local Workflows.
        final TreePath selectionModel = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getSelectionPath();

        // check if is open any wizard
        if (selectionModel != null && openWizards != null
                && !openWizards.isEmpty()) {

            // The single selection path above only tests that something is selected; all selected
            // paths are checked here.
            final TreePath[] treePaths =
                BasePanel.getWorkflowPanel().getLocalWorkflowTree()
                    .getSelectionPaths();

            // Each path is judged by its last component, and the first node that fails returns
            // false at once, so later paths are not examined.
            for (final TreePath treePath : treePaths) {

                // A single local workflow is checked directly against the workflow and module
                // files.
                if (treePath.getLastPathComponent() instanceof LocalWorkflowTreeNode) {

                    // cast to work it UI
                    final LocalWorkflowTreeNode localWorkflowTreeNode =
                        (LocalWorkflowTreeNode) treePath
                                .getLastPathComponent();

                    // check if can be performed delete or published
                    // on current selected object.
                    if (!canPerformDeletePublishAction(localWorkflowTreeNode, openWizards)) {
                        enableLocalDeletePublish = false;
                        return enableLocalDeletePublish;
                    }
                } else if (treePath.getLastPathComponent() instanceof WorkflowGroupTreeNode) {
                    // cast to work it UI
                    final WorkflowGroupTreeNode workflowGroupTreeNode =
                        (WorkflowGroupTreeNode) treePath
                                .getLastPathComponent();

                    // check if can be performed delete or published
                    // on current selected object.
                    if (!canPerformDeletePublishOnWorkflowGroupTree(workflowGroupTreeNode, openWizards)) {
                        enableLocalDeletePublish = false;
                        return enableLocalDeletePublish;
                    }
                } else if (treePath.getLastPathComponent() instanceof WorkflowTypeTreeNode) {
                    // cast to work it UI
                    final WorkflowTypeTreeNode workflowTypeTreeNode =
                        (WorkflowTypeTreeNode) treePath
                                .getLastPathComponent();

                    // check if can be performed delete or published
                    // on current selected object.
                    if (!canPerformDeletePublishOnWorkflowTree(workflowTypeTreeNode, openWizards)) {
                        enableLocalDeletePublish = false;
                        return enableLocalDeletePublish;
                    }
                } else if (treePath.getLastPathComponent() instanceof WorkflowTreeNode) {

                    // The children of a workflow node are expected to be type nodes; each is cast
                    // without a check.
                    final WorkflowTreeNode workflowTreeNode =
                        (WorkflowTreeNode) treePath
                                .getLastPathComponent();


                    final Enumeration<TreeNode> childWorkflowList =
                        workflowTreeNode.children();

                    // A passing child moves on to the next; the first failing child returns false.
                    // A workflow node with no children passes.
                    while (childWorkflowList.hasMoreElements()) {

                        final WorkflowTypeTreeNode workflowTypeTreeNode =
                            (WorkflowTypeTreeNode) childWorkflowList
                                    .nextElement();

                        // check if can be performed perform operation
                        if (canPerformDeletePublishOnWorkflowTree(workflowTypeTreeNode, openWizards)) {
                            continue;
                        }

                        enableLocalDeletePublish = false;
                        return enableLocalDeletePublish;
                    }
                }
            }
        }

        return enableLocalDeletePublish;
    }

    /**
     * Re-reads the local workflows file on every call and looks for workflows whose name equals
     * the node's workflow name. It returns false if any of their modules, or any module in the
     * local modules file, has an open wizard. Example: open wizards {"Invoice"}, workflow "W" with
     * modules "A" and "B", and a local modules file listing "Invoice" give false from the second
     * loop, although "W" does not use "Invoice".
     */
    private boolean canPerformDeletePublishAction(final LocalWorkflowTreeNode  localWorkflowTreeNode,
            final Map<String, StandardPanelsModuleEditorWizard> openWizards) {

        TRACER.debug("canPerformDeletePublishAction()...");

        // get full workflow name
        final String workflowName = localWorkflowTreeNode.getWorkflow().getName();

        // An unset workflow name skips every check and returns true.
        if (StringUtil.isSet(workflowName)) {

            try {

                // get local workflows file
                final File localWorkflowsFile = WorkflowPanel.getLocalWorkflowsFile();

                // An unreadable workflows file also leads to true.
                if (localWorkflowsFile.canRead()) {

                    final DefaultWorkflowsReader defaultWorkflowsReader = new DefaultWorkflowsReader();
                    final I_Workflows localWorkflows = defaultWorkflowsReader.read(localWorkflowsFile);

                    // get workflows
                    final Collection<I_Workflow> workflows = localWorkflows.getWorkflows();

                    for (final I_Workflow workflow : workflows) {

                        // The name match is exact and case-sensitive; with no match nothing is
                        // checked and the result is true.
                        if (workflow.getName().equals(workflowName)) {

                            // get the modules of workflow
                            final Collection<I_WorkflowModule> workflowModules =
                                workflow.getModules();

                            for (final I_WorkflowModule workflowModule : workflowModules) {

                                // check if it is an open Wizard
                                if (openWizards.get(workflowModule.getName()) != null) {
                                    return false;
                                }

                            }

                            // get local module file
                            final Document localModulesDocument =
                                XmlUtil.getDocument(LocalModules.getInstance().getLocalModulesFile());

                            // get module data
                            final ArrayList<ModuleData> moduleDataList =
                                ServerModules.extractModuleDataList(localModulesDocument, null);

                            for (final ModuleData moduleData : moduleDataList) {

                                // check if it is an open Wizard
                                if (openWizards.get(moduleData.getModuleName()) != null) {
                                    return false;
                                }

                            }

                        }
                    }
                }

            } catch (final VelnonexException ex) {

                // logger it
                TRACER.error("Could not load the local workflows from localWorkflowsFile", ex);

            }

        }

        // Also reached after a VelnonexException while loading, so a load failure is only logged
        // and leaves the action enabled.
        return true;
    }

    /**
     * Every child of a group is cast to a local workflow node; the group passes only if every
     * child passes, and an empty group passes.
     */
    private boolean canPerformDeletePublishOnWorkflowGroupTree(final WorkflowGroupTreeNode workflowGroupTreeNode,
            final Map<String, StandardPanelsModuleEditorWizard> openWizards) {

        TRACER.debug("canPerformDeletePublishOnWorkflowGroupTree()...");

        final Enumeration<TreeNode> childWorkflowList =
            workflowGroupTreeNode.children();


        while (childWorkflowList.hasMoreElements()) {

            final LocalWorkflowTreeNode localWorkflowTreeNode =
                (LocalWorkflowTreeNode) childWorkflowList
                        .nextElement();

            // check if can perform Delete or Publish Action
            if (!canPerformDeletePublishAction(localWorkflowTreeNode, openWizards)) {
                return false;
            }

        }

        return true;
    }

    /**
     * Every child of a type node is cast to a group node and checked in turn; an empty type node
     * passes.
     */
    private boolean canPerformDeletePublishOnWorkflowTree(final WorkflowTypeTreeNode workflowTypeTreeNode,
            final Map<String, StandardPanelsModuleEditorWizard> openWizards) {

        TRACER.debug("canPerformDeletePublishOnWorkflowTree()...");

        final Enumeration<?> childWorkflowList =
            workflowTypeTreeNode.children();

        while (childWorkflowList.hasMoreElements()) {

            final WorkflowGroupTreeNode workflowGroupTreeNode =
                (WorkflowGroupTreeNode) childWorkflowList
                        .nextElement();

            // check if can perform Delete or Publish Action
            if (!canPerformDeletePublishOnWorkflowGroupTree(workflowGroupTreeNode, openWizards)) {
                return false;
            }

        }

        return true;
    }


}

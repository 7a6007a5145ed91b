/*
 * Shows the referencable workflows of a PartnerManagementSettings object in a sortable table and
 * lets the user add, change or remove them. The table model copies the settings' entries once when
 * it is built. From then on each action updates both the table model and the settings, and the
 * edit and delete actions also fire an ObservationManager event. Adding and editing both call
 * selectPartnerManagementModule. It runs a two-step wizard: pick a workflow, then pick one
 * PartnerManagement module in it. The wizard rejects choices already referenced by this table or
 * by communication clouds of server or local system diagrams, and the method returns a new
 * LinkData, or null on cancel.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizard;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.TableSorter;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.SelectionTool;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.PartnerManagementSettings;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.ReferencableWorkflow;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ModulePropertiesHelper;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagement;
import com.velnonex.ibis.plugins.workflowconnector.WorkflowConnectorChooseModulePanel;
import com.velnonex.ibis.plugins.workflowconnector.WorkflowConnectorPanel;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

public class ReferencableTWFsToolPane extends JPanel {

    /**
     * The actions change this settings object alongside the table model, so the two stay in step
     * only through those actions.
     */
    private final PartnerManagementSettings partnerManagementSettings;
    private final TableDecorator referencableTWFsTableDecorator;
    /**
     * The duplicate check in the module-select wizard page reads this table's model rows.
     */
    private final ReferencedTWFsTable referencedTWFsTable;

    public ReferencableTWFsToolPane(PartnerManagementSettings partnerManagementSettings) {
        super(new BorderLayout());
        this.partnerManagementSettings = partnerManagementSettings;
        // The table is assigned inside the argument so the final field is set at the same moment
        // the decorator wraps it.
        this.referencableTWFsTableDecorator = new TableDecorator(referencedTWFsTable = new ReferencedTWFsTable());
        TableSorter.applyTo(referencedTWFsTable);
        add(referencableTWFsTableDecorator, BorderLayout.CENTER);
    }

    /**
     * Only the toolbar and the enabled state depend on the flag. On every call, whatever the mode,
     * column selection is turned off and row selection on.
     */
    public void setViewMode(boolean viewMode) {
        referencableTWFsTableDecorator.hideToolBar(viewMode);
        referencableTWFsTableDecorator.setDecoratedComponentEnabled(!viewMode);
        referencedTWFsTable.setColumnSelectionAllowed(false);
        referencedTWFsTable.setRowSelectionAllowed(true);
    }

    /**
     * This table has single-row selection. It supplies its own append, edit and delete actions
     * through the overridden getters, and all three work on the enclosing pane's settings.
     */
    private class ReferencedTWFsTable extends BaseTable {

        private final ReferencedTWFsTableModel tm;

        public ReferencedTWFsTable() {
            super(false);
            // The model keeps the reference in tm so that the actions and the wizard's duplicate
            // check can reach the rows without casting.
            setModel(tm = new ReferencedTWFsTableModel());
            setRowSelectionAllowed(true);
            // The delete action only acts when exactly one row is selected, and single selection
            // keeps it that way.
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }

        public ReferencedTWFsTableModel getTM() {
            return tm;
        }

        @Override
        public AppendRowsAction getAppendRowAction() {
            return new AppendNewAction();
        }

        @Override
        public EditRowAction getEditSelectedRowAction() {
            return new EditSelectedRowAction();
        }

        @Override
        public DeleteRowsAction getDeleteSelectedRowsAction() {
            return new DeleteSelectedAction();
        }

        /** the append action */
        private class AppendNewAction extends AppendRowsAction {
            public AppendNewAction() {
                super(BasePanel.getLangString("SystemDiagram.partnermanagement.ReferencableWorkflows.add"));
            }

            /**
             * The wizard opens with nothing preset. When it finishes, the entry is created by the
             * settings first, so the row added to the table is the same object the settings hold.
             * A cancelled wizard changes nothing. Unlike edit and delete, no event is fired here.
             */
            @Override
            public void appendTableRow() {
                LinkData newLinkData = selectPartnerManagementModule(null);
                if (newLinkData != null) {
                    ReferencableWorkflow referencableTWF = partnerManagementSettings.getReferencableWorkflows().append(newLinkData.getTargetWorkflowName(), newLinkData.getTargetModuleId());
                    tm.appendRow(referencableTWF);
                }
            }
        }

        /** edit action */
        private class EditSelectedRowAction extends EditRowAction<ReferencableWorkflow> {
            private EditSelectedRowAction() {
                super(BasePanel.getLangString("SystemDiagram.partnermanagement.ReferencableWorkflows.modify"));
            }

            @Override
            public void editRow(ReferencableWorkflow selectedReferencableTWF) throws VelnonexException {
                LinkData newLinkData = selectPartnerManagementModule(selectedReferencableTWF.getLinkData());
                if (newLinkData != null) {
                    selectedReferencableTWF.setLinkData(newLinkData);
                    tm.fireTableRowsUpdated(ReferencedTWFsTable.this.getSelectedRow(), ReferencedTWFsTable.this.getSelectedRow());
                    ObservationManager.notifySync(EditPartnerManagementSettingsDialog.REFERENCABLE_WORKFLOW_MODIFIED_EVENT, selectedReferencableTWF);
                }
            }

            @Override
            public BaseTable getTable() {
                return ReferencedTWFsTable.this;
            }
        }

        /** delete action */
        private class DeleteSelectedAction extends DeleteRowsAction {
            public DeleteSelectedAction() {
                super(BasePanel.getLangString("SystemDiagram.partnermanagement.ReferencableWorkflows.delete"));
            }

            /**
             * Nothing happens unless exactly one row is selected and the user confirms. Removal
             * then runs in this order: the table row, the settings entry, the partners' references
             * to its id, and finally the deleted event.
             */
            @Override
            public void actionPerformed(ActionEvent event) {
                int[] selectedRows = ReferencedTWFsTable.this.getSelectedRows();
                if (selectedRows.length == 1) {
                    // The entry is read before deleteRows, because afterwards the index could
                    // point at another row or none.
                    ReferencableWorkflow selectedReferencableTWF = tm.getRow(selectedRows[0]);
                    if (IBISMessage.getInstance().showQuestion(ReferencedTWFsTable.this, getLangString("SystemDiagram.partnermanagement.ReferencableWorkflows.delete.question")) == JOptionPane.OK_OPTION) {
                        ReferencedTWFsTable.this.getBaseTableModel().deleteRows(selectedRows);
                        partnerManagementSettings.getReferencableWorkflows().delete(Arrays.asList(selectedReferencableTWF));
                        // Partners are told by id, so their references to the removed workflow can
                        // be cleared in the same step.
                        partnerManagementSettings.getPartners().referencableWorkflowDeleted(selectedReferencableTWF.getId());
                        ObservationManager.notifySync(EditPartnerManagementSettingsDialog.REFERENCABLE_WORKFLOW_DELETED_EVENT, selectedReferencableTWF);
                    }
                }
            }

            @Override
            protected BaseTable getTable() {
                return ReferencedTWFsTable.this;
            }
        }

        @Override
        public String getComponentName() {
            return "ReferencedTWFs";
        }
    }

    /**
     * Three columns: target workflow, target module and the type of the referenced
     * PartnerManagement module. Rows are copied from the settings when the model is built.
     */
    private class ReferencedTWFsTableModel extends AbstractBaseTableModel<ReferencableWorkflow> {

        private ReferencedTWFsTableModel() {
            super(new String[]{BasePanel.getLangString("SystemDiagram.partnermanagement.ReferencableWorkflows.table.col.workflow"),
                    BasePanel.getLangString("SystemDiagram.partnermanagement.ReferencableWorkflows.table.col.module"),
                    BasePanel.getLangString("SystemDiagram.partnermanagement.ReferencableWorkflows.table.col.type")});
            if (!partnerManagementSettings.getReferencableWorkflows().isEmpty()) {
                rows.addAll(partnerManagementSettings.getReferencableWorkflows().getAll());
            }
        }

        public Class<ReferencableWorkflow> getRowClass() {
            return ReferencableWorkflow.class;
        }

        /**
         * Columns 0 to 2 map to the entry's display getters, and any other index yields null.
         */
        public Object getValueAt(ReferencableWorkflow row, int columnIndex) {
            if (columnIndex == 0) {
                return row.getDisplayableTargetWorkflowName();
            } else if (columnIndex == 1) {
                return row.getDisplayableTargetModuleName();
            } else if (columnIndex == 2) {
                return row.getTypeOfReferencedPartnerManagementModule();
            }

            // A null result here means the column index was outside 0 to 2.
            return null;
        }
    }

    /**
     * twfLink is null when adding and the entry's current link when editing. Its workflow name and
     * module id become the wizard's starting properties. The module id is wrapped in parentheses,
     * so id 42 becomes "(42)", and an unset id becomes "". When the wizard finishes, getModuleId
     * extracts the id back out of the ModuleNameAndId property. The method returns null if the
     * wizard is not finished.
     */
    private LinkData selectPartnerManagementModule(LinkData twfLink) {
        String twfName;
        String twfModuleId;
        if (twfLink !=  null) {
            twfName = twfLink.getTargetWorkflowName();
            twfModuleId = StringUtil.isSet(twfLink.getTargetModuleId()) ? "(" + twfLink.getTargetModuleId() + ")" : "";
        } else {
            twfName = "";
            twfModuleId = "";
        }
        // Both wizard pages share this handler through the WorkflowName and ModuleNameAndId
        // properties, and the result is read from it after the dialog.
        ModulePropertyHandler mph = new ModulePropertyHandler();
        mph.setProperty("WorkflowName", twfName);
        mph.setProperty("ModuleNameAndId", twfModuleId);

        WorkflowConnectorPanel workflowConnectorPanel = new WorkflowConnectorPanel() {
            @Override
            public void initializePanel() {
                super.initializePanel();
                workflowTreesTabbedPane.setEnabledAt(1, false); // only the first workflow tree tab is selectable
            }

            @Override
            public WizardErrors validatePanel() {
                WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
                if (StringUtil.isNotSet(notVisibleWorkflow)) {
                    WorkflowTreeNode workflowTreeNode = serverWorkflowsTree.getSelectedWorkflowTreeNode();
                    if (workflowTreeNode == null) {
                        errors.addError(getLangString("WorkflowConnectorTargetWorkflow.missing"));
                    } else {
                        I_Workflow selectedWorkflow = workflowTreeNode.getWorkflow();
                        Collection<I_WorkflowModule> partnerManagementModules = selectedWorkflow.getModules(ModuleSelectorFactory.onlyOfType("PartnerManagement"));
                        if (partnerManagementModules == null || partnerManagementModules.isEmpty()) {
                            errors.addError(getLangString("SystemDiagram.partnermanagement.ReferencableWorkflows.dialog.workflowselect.noPartnerManagementModules"));
                        }
                    }
                }
                return errors;
            }
        };
        workflowConnectorPanel.setTitle(BasePanel.getLangString("SystemDiagram.partnermanagement.ReferencableWorkflows.dialog.workflowselect.title"));
        workflowConnectorPanel.setDescription(BasePanel.getLangString("SystemDiagram.partnermanagement.ReferencableWorkflows.dialog.workflowselect.description"));

        WorkflowConnectorChooseModulePanel workflowConnectorChooseModulePanel = new WorkflowConnectorChooseModulePanel() {
            @Override
            protected SelectionTool getSelectionTool() {
                // Clicks on any element that is not a PartnerManagement shape are ignored, and
                // multi-select is off, so at most one module can be picked.
                SelectionTool selectionTool = new SelectionTool() {
                    @Override
                    protected void select(DrawSurface drawSurface, DrawElement drawElement) {
                        if(drawElement instanceof PartnerManagement) {
                            super.select(drawSurface, drawElement);
                        }
                    }
                };
                selectionTool.setMultiSelectEnabled(false);
                return selectionTool;
            }

            @Override
            public WizardErrors validatePanel() {
                WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
                if (StringUtil.isNotSet(currentSelectedModule)) {
                    errors.addError(getLangString("WorkflowConnectorChooseModuleDialog.NoElement"));
                } else {
                    String selectedWorkflowName = getModel().getProperty("WorkflowName");
                    // currentSelectedModule holds the module name with its id, and only the id
                    // part is compared.
                    String selectedModuleId =  ModulePropertiesHelper.extractModuleId(currentSelectedModule);

                    // check for already configured references in current workflow
                    List<ReferencableWorkflow> referencableWorkflows = referencedTWFsTable.getTM().getRows();
                    for(ReferencableWorkflow referencableWorkflow : referencableWorkflows) {
                        LinkData linkDataOfReferencableWorkflow = referencableWorkflow.getLinkData();
                        // The identity test against twfLink leaves out only the entry being
                        // edited, even if its target is unchanged. When adding, twfLink is null,
                        // so every matching row counts.
                        if (linkDataOfReferencableWorkflow.getTargetWorkflowName().equals(selectedWorkflowName)
                                && linkDataOfReferencableWorkflow.getTargetModuleId().equals(selectedModuleId)
                                && linkDataOfReferencableWorkflow != twfLink) {
                            // already configured reference
                            errors.addError(getLangString("SystemDiagram.partnermanagement.ReferencableWorkflows.dialog.moduleselect.alreadyConfiguredSelf"));
                            return errors;
                        }
                    }

                    // check for already configured references in other workflows
                    // first on server, then on local workflows
                    Collection<I_Workflow> serverSDs = BasePanel.getWorkflowPanel().getServerWorkflowTree().getAllWorkflows(new String[]{"systemdiagram"});
                    I_WorkflowModule alreadyLinkedServerModule = getAlreadyLinkedSystemDiagramModule(serverSDs, twfLink, selectedWorkflowName, selectedModuleId);
                    if (alreadyLinkedServerModule != null) {
                        // already configured reference
                        errors.addError(getLangString("SystemDiagram.partnermanagement.ReferencableWorkflows.dialog.moduleselect.alreadyConfiguredServer", alreadyLinkedServerModule.getWorkflow().getName()));
                        return errors;
                    }

                    Collection<I_Workflow> localSDs = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getAllWorkflows(new String[]{"systemdiagram"});
                    I_WorkflowModule alreadyLinkedLocalModule = getAlreadyLinkedSystemDiagramModule(localSDs, twfLink, selectedWorkflowName, selectedModuleId);
                    if (alreadyLinkedLocalModule != null) {
                        // already configured reference
                        errors.addError(getLangString("SystemDiagram.partnermanagement.ReferencableWorkflows.dialog.moduleselect.alreadyConfiguredLocal", alreadyLinkedLocalModule.getWorkflow().getName()));
                    }
                }
                return errors;
            }

            // Looks through every "sdCommunicationCloud" module that has partner settings, and
            // returns the first cloud that already references the selected workflow and module.
            // Inside a cloud, reaching an entry equal to the link being edited, by name and module
            // id, stops that cloud's remaining entries and moves on to the next cloud. A null
            // workflow collection gives null.
            private I_WorkflowModule getAlreadyLinkedSystemDiagramModule(Collection<I_Workflow> workflows, LinkData currentConfiguredLinkData, String selectedWorkflowName, String selectedModuleId) {
                if (workflows != null) {
                    for(I_Workflow workflow : workflows) {
                        Collection<I_WorkflowModule> clouds = workflow.getModules(ModuleSelectorFactory.onlyOfType("sdCommunicationCloud"));
                        for (I_WorkflowModule cloud : clouds) {
                            if (PartnerManagementSettings.existSettings(cloud)) {
                                // This builds a separate settings object from the cloud module and
                                // hides the pane's own field inside this loop.
                                PartnerManagementSettings partnerManagementSettings = new PartnerManagementSettings(cloud);
                                if (!partnerManagementSettings.getReferencableWorkflows().isEmpty()) {
                                    for (ReferencableWorkflow referencableTWF : partnerManagementSettings.getReferencableWorkflows().getAll()) {
                                        LinkData twfLink = referencableTWF.getLinkData();
                                        if (currentConfiguredLinkData != null && currentConfiguredLinkData.getTargetWorkflowName().equals(twfLink.getTargetWorkflowName()) && currentConfiguredLinkData.getTargetModuleId().equals(twfLink.getTargetModuleId())) {
                                            // result from currently configured link
                                            break;
                                        }
                                        if (twfLink.getTargetWorkflowName().equals(selectedWorkflowName) && twfLink.getTargetModuleId().equals(selectedModuleId)) {
                                            // already configured
                                            return cloud;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return null;
            }
        };
        workflowConnectorChooseModulePanel.setI18nKeyDialogTitle("SystemDiagram.partnermanagement.ReferencableWorkflows.dialog.moduleselect.title");
        workflowConnectorChooseModulePanel.setI18nKeyDialogDescription("SystemDiagram.partnermanagement.ReferencableWorkflows.dialog.moduleselect.description");
        workflowConnectorChooseModulePanel.setTitle(BasePanel.getLangString("SystemDiagram.partnermanagement.ReferencableWorkflows.dialog.moduleselect.title"));
        workflowConnectorChooseModulePanel.setDescription(BasePanel.getLangString("SystemDiagram.partnermanagement.ReferencableWorkflows.dialog.moduleselect.description"));

        // The wizard runs in EDIT mode with the workflow page first and the module page second.
        // finished() is checked right after showAsDialog, so the result is read only once the
        // dialog has returned.
        ModuleEditorWizard moduleEditorWizard = new ModuleEditorWizard(mph, WizardMode.EDIT);
        moduleEditorWizard.addPanel(WorkflowConnectorPanel.class.getName(), workflowConnectorPanel);
        moduleEditorWizard.addPanel(WorkflowConnectorChooseModulePanel.class.getName(), workflowConnectorChooseModulePanel);
        moduleEditorWizard.setFirst();
        moduleEditorWizard.setPreferredSize(new Dimension(600, 500));
        // The communication mode section of the workflow page is hidden because the link built
        // below does not use it.
        workflowConnectorPanel.hideCommunicationModePanel(true);
        moduleEditorWizard.showAsDialog("");
        if (moduleEditorWizard.finished()) {
            String selTWF = mph.getProperty("WorkflowName");
            String selModuleNameAndId = mph.getProperty("ModuleNameAndId");
            String selModuleId = WorkflowConnectorChooseModulePanel.getModuleId(selModuleNameAndId);
            // The module id is pulled out of the combined name-and-id property before the LinkData
            // is built.
            return new LinkData(true, "technical", selTWF, selModuleId);
        }
        return null;
    }
}

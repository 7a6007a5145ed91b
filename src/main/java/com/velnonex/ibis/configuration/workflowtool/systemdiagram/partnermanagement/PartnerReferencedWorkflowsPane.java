/*
 * Shows one partner's referenced workflows in a sortable, read-only table and lets the user add,
 * edit or delete entries through a settings dialog. setAsCurrentPartner builds a new table model
 * over the partner's referenced-workflow list. The add action asks the shared settings which
 * referencable workflows the partner has not configured yet, opens the dialog in New mode, and
 * appends a ReferencedWorkflow built from the chosen workflow id, format and protocol. Edit mode
 * locks the workflow choice and writes a changed format or protocol back into the existing row
 * object. The model resolves the workflow name, module and type columns through the settings'
 * referencable workflows, while format and protocol come from the row itself.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.AbstractTableSortComparator;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.TableColumnResizer;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.TableSorter;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.Partner;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.PartnerManagementSettings;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.ReferencableWorkflow;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.partnermanagement.model.ReferencedWorkflow;
import com.velnonex.ibis.configuration.workflowtool.twf.PartnerManagementConfiguration;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.TableModel;

/**
 * Pane listing the referenced workflows of a partner
 */
public class PartnerReferencedWorkflowsPane extends JPanel
{
    /**
     * Shared settings used for two jobs: listing the workflows the partner can still reference,
     * and resolving each row's display columns.
     */
    private final PartnerManagementSettings partnerManagementSettings;
    /**
     * The partner whose list is shown, or null for an empty table. The add action reads it to ask
     * which workflows are still unconfigured.
     */
    private Partner currentPartner;
    
    /**
     * Wraps the table with a toolbar; setViewMode hides that toolbar and disables the table.
     */
    protected TableDecorator referencedWorkflowsTableDecorator;
    protected ReferencedWorkflowsTable referencedWorkflowsTable;

    /**
     * Selects the dialog's title, its description, the first focused field, and whether the
     * workflow combo box can be changed.
     */
    private static enum Mode { New, Edit }
    
    public PartnerReferencedWorkflowsPane(PartnerManagementSettings partnerManagementSettings)
    {
        super(new BorderLayout());    
        this.partnerManagementSettings = partnerManagementSettings;
        
        // The table is created and stored in the field inside the decorator's argument, so the
        // resizer and sorter below apply to the same instance the decorator shows.
        this.referencedWorkflowsTableDecorator = new TableDecorator(this.referencedWorkflowsTable = new ReferencedWorkflowsTable());
        TableColumnResizer.applyTo(this.referencedWorkflowsTable);
        TableSorter.applyTo(this.referencedWorkflowsTable);
        this.add(this.referencedWorkflowsTableDecorator, BorderLayout.CENTER);
    }
    
    /**
     * Set the current partner.
     * This will refresh the shown table.
     */
    public void setAsCurrentPartner(Partner partner)
    {
        this.currentPartner = partner;
        
        // Selection is cleared before the model is replaced, so no row index from the previous
        // partner's list stays selected.
        this.referencedWorkflowsTable.clearSelection();
        // A null partner gets a model with a null row list instead of a partner's workflows.
        if(partner == null)
        {
            this.referencedWorkflowsTable.setModel(new ReferencedWorkflowsTableModel(null));
        }
        else
        {
            this.referencedWorkflowsTable.setModel(new ReferencedWorkflowsTableModel(partner.getReferencedWorkflows().getAll()));
        }
        // When the new model has rows, the first one is selected; for example, a partner with
        // three entries opens with row 0 selected.
        if(this.referencedWorkflowsTable.getTM().getRowCount()>0) 
        {
            this.referencedWorkflowsTable.setRowSelectionInterval(0, 0);
        }
    }
    
    /**
     * @return the ReferencedWorkflowsTable
     */
    public ReferencedWorkflowsTable getReferencedWorkflowsTable()
    {
        return this.referencedWorkflowsTable;
    }
    
    /**
     * True hides the toolbar and disables the table; false shows and enables them. In both cases
     * only whole rows can be selected.
     */
    public void setViewMode(boolean viewMode)
    {
        this.referencedWorkflowsTableDecorator.hideToolBar(viewMode);
        this.referencedWorkflowsTableDecorator.setDecoratedComponentEnabled(!viewMode);
        this.referencedWorkflowsTable.setColumnSelectionAllowed(false);
        this.referencedWorkflowsTable.setRowSelectionAllowed(true);
    }
    
    /**
     * Table for listing/editing the referenced workflows of the partner
     */
    public class ReferencedWorkflowsTable extends BaseTable
    {
        /**
         * Typed copy of the current model, used to append rows and fire updates. setModel
         * refreshes it only for ReferencedWorkflowsTableModel instances, so any other model leaves
         * the previous value here.
         */
        private ReferencedWorkflowsTableModel tm;
        
        public ReferencedWorkflowsTable()
        {
            super(false);
            // Installs an empty model so that tm is non-null before any partner is set.
            this.setModel(new ReferencedWorkflowsTableModel(null));
        }
        
        /**
         * Every model change goes through here, which keeps tm in step with what the table
         * actually displays.
         */
        @Override
        public void setModel(TableModel dataModel)
        {
            if(dataModel instanceof ReferencedWorkflowsTableModel)
            {
                this.tm = (ReferencedWorkflowsTableModel) dataModel;
            }
            super.setModel(dataModel);
        }

        /**
         * @return the table model
         */
        public ReferencedWorkflowsTableModel getTM()
        {
            return this.tm;
        }
        
        /**
         * Each call creates a new action bound to this table.
         */
        @Override
        public AppendRowsAction getAppendRowAction()
        {
            return new AddNewReferencedWorkflowAction();
        }
        
        @Override
        public EditRowAction getEditSelectedRowAction()
        {
            return new EditReferenedWorkflowAction();
        }
        
        @Override
        public DeleteRowsAction getDeleteSelectedRowsAction()
        {
            return new DeleteSelectedReferencedWorkflowsAction();
        }

        private class AddNewReferencedWorkflowAction extends AppendRowsAction
        {
            public AddNewReferencedWorkflowAction()
            {
                super(BasePanel.getLangString("SystemDiagram.partnermanagement.PartnerReferencedWorkflows.table.addReferencedWorkflow")); //$NON-NLS-1$
            }

            @Override
            public void appendTableRow()
            {
                // The candidates are the referencable workflows the current partner is not yet
                // configured for, so the same workflow cannot be added twice.
                ArrayList<ReferencableWorkflow> availableReferencableWorkflows = partnerManagementSettings.getReferencableWorkflows().getUnconfigured(currentPartner);
                
                //are there referencable workflows that this partner is not already referencing?
                //i.e. have all referencable workflows already been referenced by this partner?
                if(availableReferencableWorkflows.isEmpty())
                {
                    //all referencable workflows have already been referenced by this partner
                    IBISMessage.getInstance().showInformation(
                        PartnerReferencedWorkflowsPane.this, 
                        BasePanel.getLangString("SystemDiagram.partnermanagement.PartnerReferencedWorkflows.table.error.NoMoreWorkflowsAvailable")); //$NON-NLS-1$
                    // Nothing is opened when no candidates are left; the user only gets the
                    // information message.
                    return;
                }
                
                // New mode with the candidate list and no previous entry, so the dialog preselects
                // no format or protocol of its own.
                ReferencedWorkflowSettingsDialog dialog = new ReferencedWorkflowSettingsDialog(PartnerReferencedWorkflowsPane.this, Mode.New, availableReferencableWorkflows, null);
                dialog.pack();
                dialog.pack();
                dialog.setLocationRelativeToOwner();
                dialog.setVisible(true);
                // The result is read only when the dialog was not canceled; a cancel leaves the
                // table unchanged.
                if(!dialog.isCanceled())
                {
                    int idOfReferencableWorkflow = dialog.getSelectedReferencableWorkflow().getId();
                    String format = dialog.getSelectedFormat();
                    String protocol = dialog.getSelectedProtocol();
                    // The new entry refers to the chosen referencable workflow by its id and
                    // carries the chosen format and protocol.
                    ReferencedWorkflow newReferencedWorkflow = new ReferencedWorkflow(idOfReferencableWorkflow, format, protocol, null, null);
                    
                    // appendRow returns the new row's index, and the selection moves to that row.
                    int newRowIdx = ReferencedWorkflowsTable.this.tm.appendRow(newReferencedWorkflow);
                    ReferencedWorkflowsTable.this.getSelectionModel().setSelectionInterval(newRowIdx, newRowIdx);
                }
            }
        }
        
        private class EditReferenedWorkflowAction extends EditRowAction<ReferencedWorkflow>
        {
            public EditReferenedWorkflowAction()
            {
                super(BasePanel.getLangString("SystemDiagram.partnermanagement.PartnerReferencedWorkflows.table.editReferencedWorkflow")); //$NON-NLS-1$
            }

            @Override
            public void editRow(ReferencedWorkflow referencedWorkflow) throws VelnonexException
            {
                // The row's referencable workflow is looked up and passed as a one-element list,
                // so the Edit dialog's combo box shows only this workflow.
                ReferencableWorkflow referencableWorkflow = partnerManagementSettings.getReferencableWorkflows().getReferencableWorkflow(referencedWorkflow);
                ReferencedWorkflowSettingsDialog dialog = new ReferencedWorkflowSettingsDialog(PartnerReferencedWorkflowsPane.this, Mode.Edit, Arrays.asList(referencableWorkflow), referencedWorkflow);
                dialog.pack();
                dialog.pack();
                dialog.setLocationRelativeToOwner();
                dialog.setVisible(true);
                if(!dialog.isCanceled())
                {
                    String format = dialog.getSelectedFormat();
                    String protocol = dialog.getSelectedProtocol();
                    
                    // Objects.equals also handles null, so a format that was null and is still
                    // null counts as unchanged and causes no update.
                    if(!Objects.equals(format, referencedWorkflow.getFormat())
                    || !Objects.equals(protocol, referencedWorkflow.getProtocol()))
                    {
                        //any value changed
                        referencedWorkflow.setFormat(format);
                        // The row object is changed in place. The model is then told that the
                        // selected row was updated, so the table redraws it.
                        referencedWorkflow.setProtocol(protocol);
                        
                        int selectedRow = ReferencedWorkflowsTable.this.getSelectedRow();
                        ReferencedWorkflowsTable.this.tm.fireTableRowsUpdated(selectedRow, selectedRow);
                        // The selection is cleared and set again on the same row, which produces
                        // selection events for that row even though its index has not changed.
                        ReferencedWorkflowsTable.this.getSelectionModel().clearSelection();
                        ReferencedWorkflowsTable.this.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
                    }
                }
            }

            @Override
            public BaseTable getTable()
            {
                // Gives the base edit action this table, from which it takes the row to edit.
                return ReferencedWorkflowsTable.this;
            }
        }
        
        private class DeleteSelectedReferencedWorkflowsAction extends DeleteRowsAction
        {
            /**
             * The label is fixed when the action is built: exactly one selected row gives the
             * single-delete text, and zero or several rows give the multiple-delete text.
             */
            public DeleteSelectedReferencedWorkflowsAction()
            {
                int[] selectedRows = ReferencedWorkflowsTable.this.getSelectedRows();
                
                this.putValue(Action.NAME, selectedRows.length == 1 ? 
                    BasePanel.getLangString("SystemDiagram.partnermanagement.PartnerReferencedWorkflows.table.deleteSingle") : //$NON-NLS-1$
                    BasePanel.getLangString("SystemDiagram.partnermanagement.PartnerReferencedWorkflows.table.deleteMultiple")); //$NON-NLS-1$
            }
            
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The selection is read again when the action runs, because it may have changed
                // since the label was chosen.
                int[] selectedRows = ReferencedWorkflowsTable.this.getSelectedRows();
                // With nothing selected the action does nothing and asks no question.
                if(selectedRows.length>0)
                {
                    String question = selectedRows.length == 1 ? 
                            BasePanel.getLangString("SystemDiagram.partnermanagement.PartnerReferencedWorkflows.table.deleteSingle.question") : //$NON-NLS-1$
                            BasePanel.getLangString("SystemDiagram.partnermanagement.PartnerReferencedWorkflows.table.deleteMultiple.question"); //$NON-NLS-1$
                    
                    // Rows are deleted only when the user answers yes; any other answer keeps
                    // them.
                    if(IBISMessage.getInstance().showQuestion(ReferencedWorkflowsTable.this, question) == JOptionPane.YES_OPTION)
                    {
                        ReferencedWorkflowsTable.this.getBaseTableModel().deleteRows(selectedRows);
                    }
                }
            }

            @Override
            protected BaseTable getTable()
            {
                // Gives the base delete action this table.
                return ReferencedWorkflowsTable.this;
            }
        }

        @Override
        public String getComponentName()
        {
            // Fixed name for this table component.
            return "ReferencedWorkflows"; //$NON-NLS-1$
        }
    }
    
    /**
     * Table model for ReferencedWorkflowsTable
     */
    public class ReferencedWorkflowsTableModel extends AbstractBaseTableModel<ReferencedWorkflow>
    {
        /**
         * Five columns: workflow, module, type, format and protocol. getValueAt returns them by
         * index 0 to 4.
         */
        public ReferencedWorkflowsTableModel(List<ReferencedWorkflow> referencedWorkflows)
        {
            super(
                new String[]{
                    BasePanel.getLangString("SystemDiagram.partnermanagement.PartnerReferencedWorkflows.table.col.workflow"), //$NON-NLS-1$
                    BasePanel.getLangString("SystemDiagram.partnermanagement.PartnerReferencedWorkflows.table.col.module"),  //$NON-NLS-1$
                    BasePanel.getLangString("SystemDiagram.partnermanagement.PartnerReferencedWorkflows.table.col.type"),    //$NON-NLS-1$
                    BasePanel.getLangString("SystemDiagram.partnermanagement.PartnerReferencedWorkflows.table.col.format"),  //$NON-NLS-1$
                    BasePanel.getLangString("SystemDiagram.partnermanagement.PartnerReferencedWorkflows.table.col.protocol"), //$NON-NLS-1$
                });
            // The given list becomes the rows directly, so the model works on that list; a null
            // list is kept as null.
            this.rows = referencedWorkflows;
        }
        
        @Override
        public Class<ReferencedWorkflow> getRowClass()
        {
            return ReferencedWorkflow.class;
        }

        /**
         * Columns 0 to 2 come from the matching referencable workflow, looked up on every call.
         * Column 3 is the row's format and column 4 its protocol, read without a lookup. Any other
         * index yields null.
         */
        @Override
        public Object getValueAt(ReferencedWorkflow row, int columnIndex)
        {
            if(columnIndex >=0 && columnIndex<=2)
            {
                ReferencableWorkflow referencableWorkflow = partnerManagementSettings.getReferencableWorkflows().getReferencableWorkflow(row);
                
                if(columnIndex == 0)
                    return referencableWorkflow.getDisplayableTargetWorkflowName();
                else if(columnIndex == 1)
                    return referencableWorkflow.getDisplayableTargetModuleName();
                else if(columnIndex == 2)
                    return referencableWorkflow.getTypeOfReferencedPartnerManagementModule();
            }
            
            if(columnIndex == 3)
                return row.getFormat();
            else if(columnIndex == 4)
                return row.getProtocol();
            
            return null;
        }
        
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            // No cell can be edited in the table; format and protocol change only through the edit
            // dialog.
            return false;
        }
        
        /**
         * Sorting compares the same values the table shows, because the comparator reads each
         * column through getValueAt.
         */
        @Override
        public Comparator<ReferencedWorkflow> getSortComparator(int column, Integer sortOrder)
        {
            return new AbstractTableSortComparator<ReferencedWorkflow>(column, sortOrder)
            {
                @Override
                public Object getColumnValue(ReferencedWorkflow row, int columnIndex)
                {
                    return ReferencedWorkflowsTableModel.this.getValueAt(row, columnIndex);
                }
            };
        }
    }
    
    /**
     * Dialog for adding or editing a referenced workflow
     */
    private static class ReferencedWorkflowSettingsDialog extends AbstractDialog
    {
        /**
         * Starts as New; the constructor always overwrites it with the mode passed in.
         */
        protected Mode mode = Mode.New;

        /**
         * In New mode these are the candidate workflows; in Edit mode it holds only the workflow
         * being edited.
         */
        protected List<ReferencableWorkflow> availableReferencableWorkflows;
        
        /**
         * The three combo boxes are created in createInputPane, so they are null until the dialog
         * has been built.
         */
        private IBISJComboBox referencableWorkflowsCB;
        private IBISJComboBox formatsCB;
        private IBISJComboBox protocolsCB;
        
        /**
         * @param mode this might be Mode.New or Mode.Edit
         * @param availableReferencableWorkflows if Mode.New, then this list contains the workflows that are not referenced by the partner, yet
         *                                       if Mode.Edit, then this list contains only the workflow that is going to be edited
         * @param oldReferencedWorkflowSettings the referenced workflow whose format and protocol are preselected, or null
         */
        private ReferencedWorkflowSettingsDialog(Component parent, Mode mode, List<ReferencableWorkflow> availableReferencableWorkflows, ReferencedWorkflow oldReferencedWorkflowSettings)
        {
            super(parent);
            // Mode and list are set before buildDialog, because createInputPane reads both.
            this.mode = mode;
            this.availableReferencableWorkflows = availableReferencableWorkflows;
            buildDialog();
            
            // The preselection uses combo boxes that exist only once the dialog is built, so it
            // must stay after buildDialog. A non-editable JComboBox ignores a value it does not
            // contain, so an old format or protocol that is no longer supported leaves the current
            // choice as it is.
            if(oldReferencedWorkflowSettings != null)
            {
                this.formatsCB.setSelectedItem(oldReferencedWorkflowSettings.getFormat());
                this.protocolsCB.setSelectedItem(oldReferencedWorkflowSettings.getProtocol());
            }
        }

        @Override
        protected String getDialogTitle()
        {
            if(mode == Mode.New)
                return getLangString("SystemDiagram.partnermanagement.PartnerReferencedWorkflows.dialog.add.title"); //$NON-NLS-1$
            else
                return getLangString("SystemDiagram.partnermanagement.PartnerReferencedWorkflows.dialog.edit.title"); //$NON-NLS-1$
        }

        @Override
        protected String getDialogDescription()
        {
            if(mode == Mode.New)
                return getLangString("SystemDiagram.partnermanagement.PartnerReferencedWorkflows.dialog.add.description"); //$NON-NLS-1$
            else
                return getLangString("SystemDiagram.partnermanagement.PartnerReferencedWorkflows.dialog.edit.description"); //$NON-NLS-1$
        }
        
        /**
         * In Edit mode the workflow combo box is disabled, so focus starts on the format box.
         */
        @Override
        protected JComponent getFirstFocusComponent()
        {
            if(mode == Mode.New)
                return referencableWorkflowsCB;
            else
                return formatsCB; //there is no editable field before that
        }

        @Override
        protected boolean validateDialog()
        {
            // No input is rejected; the dialog accepts any selection, including a null format or
            // protocol.
            return true;
        }

        @Override
        protected JComponent createInputPane()
        {
            // Lists the available referencable workflows; the first one becomes the initial
            // selection.
            this.referencableWorkflowsCB = (IBISJComboBox) IBISComponentFactory.createComboBox(this.availableReferencableWorkflows.toArray()).withName("ReferencableWorkflows"); //$NON-NLS-1$
            this.referencableWorkflowsCB.addItemListener(new ItemListener()
            {
                @Override
                public void itemStateChanged(ItemEvent e)
                {
                    // Only SELECTED events trigger a refresh, so the DESELECTED event for the
                    // previous item does not reload the lists.
                    if(e.getStateChange() == ItemEvent.SELECTED)
                    {
                        ReferencableWorkflow selectedReferencableTWF = (ReferencableWorkflow) e.getItem();
                        refreshForWorkflow(selectedReferencableTWF);
                    }
                }
            });
            // Each entry is shown as its text followed by its module type in parentheses, for
            // example "Orders (X)" for a workflow whose text is "Orders" and whose type is "X".
            this.referencableWorkflowsCB.setRenderer(new BasicComboBoxRenderer()
            {
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
                {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    
                    ReferencableWorkflow selectedReferencableTWF = (ReferencableWorkflow) value;
                    setText(selectedReferencableTWF.toString()+" ("+selectedReferencableTWF.getTypeOfReferencedPartnerManagementModule()+")"); //$NON-NLS-1$ //$NON-NLS-2$
                    return this;
                }
            });
            // Disabled in Edit mode, so an existing entry cannot be switched to another workflow.
            this.referencableWorkflowsCB.setEnabled(mode == Mode.New);
            // Created empty; refreshForWorkflow fills them with the formats and protocols the
            // selected workflow supports.
            this.formatsCB = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("Formats"); //$NON-NLS-1$
            this.protocolsCB = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("Protocols"); //$NON-NLS-1$
            
            // The item listener only reacts to later changes, so the lists are filled here once
            // for the initially selected workflow.
            this.refreshForWorkflow((ReferencableWorkflow) this.referencableWorkflowsCB.getSelectedItem());
            
            final DialogPanel panel = new DialogPanel();
            panel.setBorder(INPUT_PANE_BORDER);
            panel.addAsRow("SystemDiagram.partnermanagement.PartnerReferencedWorkflows.dialog.referencedWorkflow", this.referencableWorkflowsCB); //$NON-NLS-1$
            panel.addAsRow("SystemDiagram.partnermanagement.PartnerReferencedWorkflows.dialog.format", this.formatsCB); //$NON-NLS-1$
            panel.addAsRow("SystemDiagram.partnermanagement.PartnerReferencedWorkflows.dialog.protocol", this.protocolsCB); //$NON-NLS-1$

            return panel;
        }
        
        /**
         * Replaces the format and protocol choices with those the workflow's configuration
         * supports. A null workflow or a null configuration leaves both combo boxes unchanged.
         */
        private void refreshForWorkflow(ReferencableWorkflow referencableWorkflow)
        {
            if(referencableWorkflow != null)
            {
                PartnerManagementConfiguration partnerManagementConfiguration = referencableWorkflow.getCorrespondingPartnerManagementConfiguration();
                if(partnerManagementConfiguration != null)
                {
                    // The collections are copied into arrays for DefaultComboBoxModel. A model
                    // built from a non-empty array selects its first element, so switching
                    // workflows defaults to the first supported format and protocol.
                    String[] supportedFormats = partnerManagementConfiguration.getSupportedFormats().toArray(new String[partnerManagementConfiguration.getSupportedFormats().size()]);
                    String[] supportedProtocols = partnerManagementConfiguration.getSupportedProtocols().toArray(new String[partnerManagementConfiguration.getSupportedProtocols().size()]);
                    
                    this.formatsCB.setModel(new DefaultComboBoxModel<String>(supportedFormats));
                    this.protocolsCB.setModel(new DefaultComboBoxModel<String>(supportedProtocols));
                }
            }
        }
        
        /**
         * Returns the chosen workflow, or null when the list is empty.
         */
        public ReferencableWorkflow getSelectedReferencableWorkflow()
        {
            return (ReferencableWorkflow) this.referencableWorkflowsCB.getSelectedItem();
        }

        /**
         * Returns the selected format, or null when none is selected or the list is empty.
         */
        public String getSelectedFormat()
        {
            return (String) this.formatsCB.getSelectedItem();
        }

        /**
         * Returns the selected protocol, or null when none is selected or the list is empty.
         */
        public String getSelectedProtocol()
        {
            return (String) this.protocolsCB.getSelectedItem();
        }

        @Override
        public String getComponentName()
        {
            // Fixed name for this dialog component.
            return "ReferencedWorkflowSettings"; //$NON-NLS-1$
        }
    }
}

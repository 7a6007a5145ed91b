/*
 * Shows a workflow's correlation sets in a single-selection Swing table and lets the user add,
 * edit and delete them through EditCorrelationSetDialog. setData stores the workflow and builds a
 * fresh model from its correlation sets. The add and edit actions use that stored workflow, so
 * setData has to be called before they are used. After each successful add, edit or delete, the
 * whole row list is written back to the workflow by saveCorrelationSets. In read-only mode no
 * actions are returned and nothing is written back.
 */
package com.velnonex.ibis.configuration.workflowtool.el.correlation;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.correlation.CorrelationSet;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.xml.namespace.QName;

public class CorrelationSetsTable extends BaseTable {

    private static final long serialVersionUID = 1L;
    private I_Workflow workflow;
    /**
     * Controls two things: whether the action getters return actions, and whether
     * saveCorrelationSets writes to the workflow.
     */
    private final boolean readOnly;
    

    public CorrelationSetsTable(boolean readOnly) {
        super(false);
        this.readOnly = readOnly;
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /**
     * Rebuilds the model from the stored workflow, so the table picks up correlation sets that
     * were changed in the workflow itself.
     */
    public void refreshView() {
        setData(workflow);
    }
    
    public void setData(I_Workflow workflow) {
        // The model constructor reads this field, so it must be assigned before the new model is
        // created.
        this.workflow = workflow;
        setModel(new CorrelationSetsTableModel());
        // ColumnModel adjustments
        getColumnModel().getColumn(CorrelationSetsTableModel.COL_NAME).setMinWidth(28);
        // Asks for 80% of the table's current width, for example 400 pixels for a 500-pixel table.
        // If the table has not been laid out yet, getWidth is 0 and so is this preferred width.
        getColumnModel().getColumn(CorrelationSetsTableModel.COL_PROPERTIES).setPreferredWidth((int)
            (getWidth() * 0.8));
    }
    
    public List<CorrelationSet> getCorrelationSets() {
       return getCorrelationSetsTableModel().getRows();
    }
    
    public JComponent getPanel() {
        JPanel mainPanel = new JPanel(new BorderLayout());
        TableDecorator tableDec = new TableDecorator(this);
        tableDec.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
        mainPanel.add(tableDec, BorderLayout.CENTER);
        return mainPanel;
    }

    @Override
    public AppendRowsAction getAppendRowAction() {
        return readOnly ? null : new AddCorrelationSetAction();
    }

    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
        return readOnly ? null : new DeleteCorrelationSetAction();
    }
    
    @Override
    public EditRowAction getEditSelectedRowAction() {
        return readOnly ? null : new EditCorrelationSetAction();
    }
    
    public void saveCorrelationSets() {
        // Called after every add, edit and delete, so the workflow always holds the table's
        // current row list. It does nothing when no workflow is set or the table is read-only.
        if(workflow != null && !readOnly) {
            workflow.getCorrelationSets().setCorrelationSets(getCorrelationSets());
        }
    }
    
    private class AddCorrelationSetAction extends AppendRowsAction {

        private static final long serialVersionUID = 1L;

        public AddCorrelationSetAction() {
            super(BasePanel.getLangString("CorrelationSetsTable.AddCorrelationSet"));
        }

        @Override
        public void appendTableRow() {
            addCorrelationSet();       
        }
    }
    
    /**
     * Let the user choose a CorrelationSet to add.
     */
    protected void addCorrelationSet() {
        // Passes the workflow's existing correlation sets and WSDLs to the dialog. This
        // dereferences workflow, so setData must have been called with a non-null workflow.
        EditCorrelationSetDialog dialog = new EditCorrelationSetDialog(BasePanel.myIBISConfigurationSuite, workflow.getCorrelationSets(), 
            workflow.getWsdls());
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeTo(BasePanel.myIBISConfigurationSuite);
        dialog.setVisible(true);

        // The confirmed set is added as the last row and then saved.
        if (!dialog.isCanceled()) {
            ((CorrelationSetsTableModel)getModel()).appendRow(dialog.getCorrelationSet());
            saveCorrelationSets();
        }
    }
    
    private class EditCorrelationSetAction extends EditRowAction<CorrelationSet>{
        private static final long serialVersionUID = 1L;

        public EditCorrelationSetAction() {
            super(BasePanel.getLangString("CorrelationSetsTable.EditCorrelationSet"));
        }

        @Override
        public void editRow(CorrelationSet rowToEdit) throws VelnonexException {
            editCorrelationSet(rowToEdit);

        }

        @Override
        public BaseTable getTable() {
            return CorrelationSetsTable.this;
        }
    }
    
    protected void editCorrelationSet(CorrelationSet correlationSet) {
        EditCorrelationSetDialog dialog = new EditCorrelationSetDialog(BasePanel.myIBISConfigurationSuite, workflow.getCorrelationSets(), 
            workflow.getWsdls(), correlationSet);        
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeTo(BasePanel.myIBISConfigurationSuite);
        dialog.setVisible(true);
        
        if (!dialog.isCanceled()) {
            // Replaces the set in place: the selected row is deleted and the edited set is
            // inserted at the same index, so the order is kept. For example, with row 2 selected,
            // row 2 is removed, the new set is inserted at 2, and 2..2 is selected again.
            int selectedRow = getSelectedRow();
            getCorrelationSetsTableModel().deleteRows(new int[] {selectedRow});
            getCorrelationSetsTableModel().insertRow(selectedRow, dialog.getCorrelationSet());
            setRowSelectionInterval(selectedRow, selectedRow);
            saveCorrelationSets();
        }
    }
    
    private class DeleteCorrelationSetAction extends DeleteRowsAction {
        private static final long serialVersionUID = 1L;

        public DeleteCorrelationSetAction() {
            super(BasePanel.getLangString("CorrelationSetsTable.DeleteCorrelationSet"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Skips any default handling and goes to deleteCorrelationSet, which removes only the
            // single selected row.
            deleteCorrelationSet();
        }

        @Override
        protected BaseTable getTable() {
            return CorrelationSetsTable.this;
        }
    }
    
    /**
     * Remove the selected CorrelationSet.
     */
    protected void deleteCorrelationSet() {
        int selectedRow = getSelectedRow();

        // getSelectedRow is -1 when nothing is selected, and then nothing is deleted or saved.
        if( selectedRow > -1 ) {
            ((CorrelationSetsTableModel)getModel()).deleteRows(new int[] { selectedRow });
            saveCorrelationSets();            
        }
    }
    
    private CorrelationSetsTableModel getCorrelationSetsTableModel() {
        return (CorrelationSetsTableModel) getModel();
    }


    @Override
    public String getComponentName() {
        return "CorrelationSets";
    }

    
    /**
     * Inner class: it reads the enclosing table's workflow field once, when the model is
     * constructed.
     */
    private class CorrelationSetsTableModel extends AbstractBaseTableModel<CorrelationSet> {

        private static final long serialVersionUID = 1L;
        static final int COL_NAME = 0;
        static final int COL_PROPERTIES = 1;
        
        
        public CorrelationSetsTableModel() {
            super( new String[] { 
                BasePanel.getLangString("CorrelationSetsTable.ColumnTitle.Name"),
                BasePanel.getLangString("CorrelationSetsTable.ColumnTitle.Properties"),
            });
            // With no workflow or no correlation sets, the table starts empty.
            if(workflow == null || workflow.getCorrelationSets() == null) {
                rows.clear();
                fireTableDataChanged();
            }else {
                List<CorrelationSet> correlationSets = CorrelationSetsTable.this.workflow.getCorrelationSets().getCorrelationSets();
                rows.addAll(correlationSets);
                // Announces the copied rows as one inserted block, for example rows 0..2 for three
                // sets.
                fireTableRowsInserted(0, correlationSets.size() - 1);
            }
        }
        
        @Override
        public Class<CorrelationSet> getRowClass() {
            return CorrelationSet.class;
        }

        @Override
        public Object getValueAt(CorrelationSet row, int columnIndex) {
            switch (columnIndex) {
                case COL_NAME:
                    return row.getName();
                
                case COL_PROPERTIES:
                    StringBuilder builder = new StringBuilder();
                    // Joins the property names with single spaces and no trailing space. For
                    // example, two properties give "a b", each written in XmlUtil.getQNameString
                    // form.
                    for (Iterator<QName> propertiesIterator = row.getProperties().iterator(); propertiesIterator.hasNext();) {
                        QName propertyName = propertiesIterator.next();
                        builder.append(XmlUtil.getQNameString(propertyName));
                        if(propertiesIterator.hasNext()) {
                            builder.append(" ");
                        }
                    }
                    return builder.toString();

                default:
                    // Any column other than name and properties shows an empty string.
                    return "";
            }
        }
    }
}

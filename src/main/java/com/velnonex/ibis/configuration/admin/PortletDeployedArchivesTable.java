/*
 * Table of deployed portlet archives and BPC modules, with three columns when used as a deployment
 * table and four otherwise, the fourth being the action column. It offers no append, delete, edit,
 * search or select-all actions. Editing column 3 returns the exact component that the cell
 * renderer cached for that row, so clicks reach the real download, redeploy and undeploy buttons.
 * The renderer must therefore be a PortletDeployedArchivesCellRenderer, and it must have drawn
 * that row before the row is edited.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.table.actions.SearchRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.SelectAllRowsAction;
import com.velnonex.ibis.portal.PortletDeployedModule;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

public class PortletDeployedArchivesTable extends BaseTable {

    /**
     * This package-visible flag is false unless the two-argument constructor sets it, and when
     * true it hides the action column.
     */
    boolean deploymentTable = false;

    @Override
    public int getColumnCount() {
        if(deploymentTable) {
            return 3;
        }
        else {
            return 4;
        }
    }


    /**
     * This constructor leaves deploymentTable false, so the table shows four columns.
     */
    public PortletDeployedArchivesTable(TableModel tableModel) {
        super(false, false);

        setModel(tableModel);
    }

    public PortletDeployedArchivesTable(TableModel tableModel, boolean deploymentTable) {
        super(false, false);
        this.deploymentTable = deploymentTable;
        setModel(tableModel);
    }

    @Override
    public AppendRowsAction getAppendRowAction() {
        return null;
    }

    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
        return null;
    }

    @Override
    public EditRowAction getEditSelectedRowAction() {
        return null;
    }

    @Override
    public SearchRowsAction getSearchRowsAction() {
        return null;
    }

    @Override
    public TableCellEditor getCellEditor(int theRow, int theColumn) {
        if (theColumn == 3) {
            // A new editor is created for each edit of column 3; the other columns use the
            // inherited editor.
            return new ActionButtonEditor();
        } else {
            return super.getCellEditor(theRow, theColumn);
        }
    }

    private class ActionButtonEditor extends AbstractCellEditor implements TableCellEditor {
        private static final long serialVersionUID = 1L;

        public Component getTableCellEditorComponent(JTable theTable, Object theValue, boolean theIsSelected, int theRow, int theColumn) {

            @SuppressWarnings("unchecked")
            PortletDeployedArchivesTableModel tm = (PortletDeployedArchivesTableModel) ((PortletDeployedArchivesTable) theTable).getModel();
            PortletDeployedModule pdm = tm.getRow(theRow);

            // The renderer is asked for the component it already built, so a row that was never
            // drawn as a button panel yields null here.
            PortletDeployedArchivesCellRenderer renderer = (PortletDeployedArchivesCellRenderer) theTable.getCellRenderer(theRow, theColumn);
            // Rows that are neither archive-only nor BPC module instances get the renderer's check
            // box instead of buttons.
            if (!pdm.isArchiveDescrOnly() && !pdm.isBPCModuleInstance()) {
                return renderer.getCheckBox(theRow);
            } else {
                return renderer.getTheActionButtons(theRow);
            }
        }

        public Object getCellEditorValue() {
            // The editor holds no value of its own and always reports an empty string; it only
            // exposes the buttons while the cell is being edited.
            return "";
        }
    }

    @Override
    public SelectAllRowsAction getSelectAllAction() {
        return null;
    }

    /**
     * Edits an archive name in a text field filled in with the row's current name; pressing Enter
     * writes the new name through the model and ends editing.
     */
    private class ArchiveRenameEditor extends AbstractCellEditor implements TableCellEditor {
        private static final long serialVersionUID = 1L;
        private String name;

        public Component getTableCellEditorComponent(JTable theTable, Object theValue, boolean theIsSelected, int theRow, int theColumn) {
            @SuppressWarnings("unchecked")
            final PortletDeployedArchivesTableModel tm = (PortletDeployedArchivesTableModel) ((PortletDeployedArchivesTable) theTable).getModel();
            final PortletDeployedModule pdm = tm.getRow(theRow);

            final IBISJTextField archiveNameField = IBISComponentFactory.createTextField(pdm.getArchiveName()).withName(
                    "ArchiveName");
            archiveNameField.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    name = archiveNameField.getText();
                    // setArchiveName receives no row index, and fireTableDataChanged then tells
                    // listeners that every row may have changed.
                    tm.setArchiveName(archiveNameField.getText());
                    tm.fireTableDataChanged();
                    stopCellEditing();
                }
            });

            return archiveNameField;
        }

        public Object getCellEditorValue() {
            // The value stays null until the user presses Enter in the field.
            return name;
        }
    }

    @Override
    public String getComponentName() {
        return "PortletDeplyomentArchives";
    }
}

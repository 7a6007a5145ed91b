/*
 * Shows a class's UML attributes as a one-column, headerless Swing table and supplies the popup
 * actions to add, edit and delete them. The model returns each UMLAttribute itself as the cell
 * value, so the renderer and the edit action can cast column 0 straight back to an attribute. A
 * new attribute is registered with the ID service before its edit dialog opens and is unregistered
 * if that dialog is cancelled; deleted rows are unregistered too. The SC-mapped flag hides
 * visibility in the rendered text, is passed to every edit dialog, and gives new attributes a
 * default multiplicity.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAttribute;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLClass;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class AttributesTable extends BaseTable {

    private static final long serialVersionUID = 1L;

    /**
     * When true, rendered rows omit visibility and new attributes start with multiplicity "0..1";
     * being final, the mode cannot change for this table.
     */
    protected final boolean useForSCMappedDiagram;
    /**
     * Registry kept in step with the rows: attributes are registered when created by the append
     * action and unregistered on cancel or delete.
     */
    protected final UMLClass.UMLClassAttributesIDService idService;

    public AttributesTable(final boolean useForSCMappedDiagram, final UMLClass.UMLClassAttributesIDService idService) {
        this.useForSCMappedDiagram = useForSCMappedDiagram;
        this.idService = idService;

        // The model has to be installed before column 0 is fetched below, because the column model
        // is built from it.
        setModel(new AttributesTableModel());

        setTableHeader(null);

        TableColumn attributeColumn = getColumnModel().getColumn(0);
        // Calling super first keeps the default selection and focus colouring; only the text is
        // replaced by the attribute's own formatting, which takes a visibility flag and a second
        // argument passed as null.
        attributeColumn.setCellRenderer(new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                boolean withVisibility = !useForSCMappedDiagram;
                setText(((UMLAttribute) value).toString(withVisibility, null));
                return this;
            }
        });
    }

    /**
     * Each call builds a fresh action; this matters for delete, whose label is fixed from the
     * selection at the moment it is created.
     */
    @Override
    public AppendRowsAction getAppendRowAction() {
        return new AppendNewAction();
    }

    @Override
    public EditRowAction getEditSelectedRowAction() {
        return new EditSelectedAction();
    }

    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
        return new DeleteSelectedAction();
    }

    @Override
    public AttributesTableModel getBaseTableModel() {
        return (AttributesTableModel) getModel();
    }

    public boolean isUseForSCMappedDiagram() {
        return useForSCMappedDiagram;
    }

    @Override
    public String getComponentName() {
        return "Attributes";
    }

    /**
     * Opens the edit dialog for the selected row and, on confirm, writes the dialog's values into
     * that same UMLAttribute object.
     */
    private class EditSelectedAction extends EditRowAction {

        public EditSelectedAction() {
            super(BasePanel.getLangString("ConstraintsDiagram.class.dialog.popup.editattribute"));
        }

        @Override
        public void editRow(Object rowToEdit) throws VelnonexException {
            // The model returns the attribute itself for column 0, so this cast yields the row
            // object stored in the table.
            UMLAttribute selectedAttribute = (UMLAttribute) getBaseTableModel().getValueAt(getSelectedRow(), 0);
            if (selectedAttribute == null) {
                return;
            }
            // The dialog receives the complete current row list together with the attribute being
            // edited.
            AttributeEditDialog addOrEditDialog
                    = new AttributeEditDialog(
                            AttributesTable.this,
                            selectedAttribute,
                            getBaseTableModel().getRows(),
                            useForSCMappedDiagram);
            addOrEditDialog.pack();

            addOrEditDialog.setLocationRelativeTo(addOrEditDialog.getOwner());
            addOrEditDialog.setVisible(true);

            // On cancel the attribute is left untouched and no table event is fired.
            if (addOrEditDialog.isCanceled()) {
                return;
            }

            // The attribute is changed in place, so a row-updated notification for the selected
            // row is enough to repaint it; no row is replaced.
            addOrEditDialog.updateGivenUmlAttribute();
            getBaseTableModel().fireTableRowsUpdated(getSelectedRow(), getSelectedRow());
        }

        @Override
        public BaseTable getTable() {
            return AttributesTable.this;
        }
    }

    private class DeleteSelectedAction extends DeleteRowsAction {

        /**
         * The label is chosen once, from the selection when the action is built: exactly one
         * selected row gives the singular text, zero or several give the plural.
         */
        public DeleteSelectedAction() {
            final int[] rows = getSelectedRows();
            putValue(Action.NAME, (rows.length == 1)
                    ? getLangString("ConstraintsDiagram.class.dialog.popup.deleteattribute")
                    : getLangString("ConstraintsDiagram.class.dialog.popup.deleteattributes"));
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            final int[] rows = getSelectedRows();
            // With nothing selected the action returns without asking anything.
            if (rows.length == 0) {
                return;
            }

            final String confirmText = rows.length == 1
                    ? getLangString("ConstraintsDiagram.class.dialog.popup.deleteattribute.question")
                    : getLangString("ConstraintsDiagram.class.dialog.popup.deleteattributes.question");
            if (IBISMessage.getInstance().showQuestion(AttributesTable.this, confirmText) == JOptionPane.YES_OPTION) {
                // Unregistering must come before deleteRows, because getRows(rows) resolves the
                // indices against the current contents; after deletion those indices would no
                // longer point at the same attributes.
                for (UMLAttribute umlAttribute : getBaseTableModel().getRows(rows)) {
                    idService.unregisterObject(umlAttribute);
                }
                getBaseTableModel().deleteRows(rows);
            }
        }

        @Override
        protected BaseTable getTable() {
            return AttributesTable.this;
        }
    }


    private class AppendNewAction extends AppendRowsAction {

        public AppendNewAction() {
            super(BasePanel.getLangString("ConstraintsDiagram.class.dialog.popup.newattribute"));
        }

        @Override
        public void appendTableRow() {
            // The new attribute is registered before the dialog opens, so it is known to the ID
            // service while being edited; the cancel branch below undoes the registration.
            UMLAttribute newAttribute = new UMLAttribute();
            if (useForSCMappedDiagram) {
                newAttribute.setMultiplicity("0..1");
            }
            idService.registerObject(newAttribute);

            AttributeEditDialog addOrEditDialog
                    = new AttributeEditDialog(
                            AttributesTable.this,
                            newAttribute,
                            getBaseTableModel().getRows(),
                            useForSCMappedDiagram);
            addOrEditDialog.pack();

            addOrEditDialog.setLocationRelativeTo(addOrEditDialog.getOwner());
            addOrEditDialog.setVisible(true);

            if (addOrEditDialog.isCanceled()) {
                idService.unregisterObject(newAttribute);
            } else {
                // The row added is the attribute returned by the dialog as updated.
                getBaseTableModel().appendRow(addOrEditDialog.getUpdatedUmlAttribute());
            }
        }
    }

    /**
     * Single-column model whose title is a localized string; each row object is returned as its
     * own cell value.
     */
    public static class AttributesTableModel extends AbstractBaseTableModel<UMLAttribute> {

        private static final long serialVersionUID = 1L;

        public AttributesTableModel() {
            super(BasePanel.getLangString("ConstraintsDiagram.class.dialog.table.attribute.name"));
        }

        @Override
        public Object getValueAt(UMLAttribute row, int columnIndex) {
            return row;
        }

        @Override
        public Class<UMLAttribute> getRowClass() {
            return UMLAttribute.class;
        }
    }

}

/*
 * Shows the sub elements of an XSD composition in a Swing table and writes edits back to the XSD
 * document. setData fills the model with one row per XsdElementUMLAttribute, and the add, edit and
 * delete actions change those rows through EditXsdSubElementDialog or by removing indices.
 * saveData then rebuilds the element and composition children of a given composition from the
 * rows, in row order. Call setParentComposition before the dialogs open, because they receive that
 * value; when readOnly is set, no row actions are offered.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.xsd.XsdAll;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdChoice;
import com.velnonex.ibis.configuration.utils.xsd.XsdComposition;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdSequence;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdXmlHelper;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdElementUMLAttribute;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAttribute;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Table of the xsd type sub elements.
 *
 */
public class XsdSubElementsTable extends BaseTable {

    private static final long serialVersionUID = 1L;

    /**
     * Used to create every new XML element in saveData, to qualify reference names, and passed to
     * both dialogs.
     */
    private final XsdDocument xsdDocument;
    /**
     * When true, the three action getters return null instead of an action.
     */
    private final boolean readOnly;
    /**
     * Only passed on to EditXsdSubElementDialog; it stays 0 until setParentComposition is called,
     * and the parameter of the same name in saveData hides it.
     */
    private int parentComposition;


    /**
     * Constructor.
     *
     * @param xsdDocument the underlying xsd document
     * @param readOnly if the table data is read only
     */
    public XsdSubElementsTable(XsdDocument xsdDocument, boolean readOnly) {
        super(true);
        this.xsdDocument = xsdDocument;
        this.readOnly = readOnly;
        // The model must be installed first, because installing it creates the columns that the
        // renderer is attached to on the next line.
        this.setModel(new XsdSubElementsTableModel());
        // The type column renders the whole row object, which getValueAt returns for COL_TYPE.
        this.getColumnModel().getColumn(XsdSubElementsTableModel.COL_TYPE).setCellRenderer(new TypeCellRenderer());
    }

    public void setParentComposition(int parentComposition) {
        this.parentComposition = parentComposition;
    }

    /**
     * Sets the data of the table.
     *
     * @param dataList the {@link XsdElementUMLAttribute} to be included in the table
     */
    public void setData(List<UMLAttribute> dataList) {
        // Rows are appended to those already present, not replaced; attributes of any other
        // UMLAttribute subclass are skipped.
        for (UMLAttribute umlAtt : dataList) {
            if (umlAtt instanceof XsdElementUMLAttribute xsdUMLAttribute) {
                getXsdSubElementsTableModel().appendRow(new XsdSubElementsTableRow(xsdUMLAttribute));
            }
        }
    }

    /**
     * Saves the data by modifying the associated xsd document.
     */

    public void saveData(XsdComposition parentComposition) {
        // Looping over a copy keeps the removals below from changing the list being iterated;
        // children other than elements and the three composition kinds stay in place.
        List<XsdBit> children = new ArrayList<XsdBit>(parentComposition.getChildren());
        for (XsdBit child : children) {
            if (child instanceof XsdElement || child instanceof XsdChoice || child instanceof XsdAll || child instanceof XsdSequence) {
                parentComposition.removeChild(child);
            }
        }
        List<XsdSubElementsTableRow> subElementData = getData();
        // Holds the currently open group; it is non-null only while consecutive rows carry the
        // same composition id, and is added to the parent when that run ends.
        XsdComposition subEleComposition = null;
        for (XsdSubElementsTableRow xsdSubElementsTableRow : subElementData) {
            XsdElement ele = xsdSubElementsTableRow.getXsdElementOrigin();
            // composition ids: 12 = choice, 10 = all, 11 = sequence
            if (xsdSubElementsTableRow.getSelectedComposition() == 12) {
                // A new XML element is built for every grouped row, but it is only used when no
                // matching group is open. For rows choice, choice, none, sequence, the loop yields
                // choice(e1, e2), then e3, then sequence(e4) under the parent.
                Element e = XsdXmlHelper.createElement(xsdDocument, null);
                e.setQName(new QName("choice", e.getQName().getNamespace()));
                // A row of a different group kind closes the open group by adding it to the parent
                // first, so the groups keep the row order.
                if(subEleComposition != null && !(subEleComposition instanceof XsdChoice)) {
                    parentComposition.addChild(subEleComposition);
                    subEleComposition = null;
                }

                if (subEleComposition == null) {
                    subEleComposition = XsdHelper.createChoice(parentComposition, e, xsdDocument);
                }

            } else if(xsdSubElementsTableRow.getSelectedComposition() == 10) {
                Element e = XsdXmlHelper.createElement(xsdDocument, null);
                e.setQName(new QName("all", e.getQName().getNamespace()));
                if(subEleComposition != null && !(subEleComposition instanceof XsdAll)) {
                    parentComposition.addChild(subEleComposition);
                    subEleComposition = null;
                }

                if (subEleComposition == null) {
                    subEleComposition = XsdHelper.createAll(parentComposition, e, xsdDocument);
                }
            } else if(xsdSubElementsTableRow.getSelectedComposition() == 11) {
                Element e = XsdXmlHelper.createElement(xsdDocument, null);
                e.setQName(new QName("sequence", e.getQName().getNamespace()));
                if(subEleComposition != null && !(subEleComposition instanceof XsdSequence)) {
                    parentComposition.addChild(subEleComposition);
                    subEleComposition = null;
                }
                if (subEleComposition == null) {
                    subEleComposition = XsdHelper.createSequence(parentComposition, e, xsdDocument);
                }
            }
            // A reference row replaces any name and type with a ref to the chosen top-level
            // element.
            if (xsdSubElementsTableRow.getReference() != null) {
                Element xmlElement;
                if(ele != null) {
                    xmlElement = ele.getXmlDefinition();
                    String qualifiedNameInSchemaContext = XsdHelper.getQualifiedNameInSchemaContext(xsdSubElementsTableRow.getReference(), xsdDocument);
                    // The reference is written as a name qualified in the context of this schema
                    // document.
                    xmlElement.addAttribute("ref", qualifiedNameInSchemaContext);
                    // In dom4j, a null attribute value removes the attribute, so the reused
                    // definition keeps only ref.
                    xmlElement.addAttribute("name", null);
                } else {
                    // create new (local) element for the reference
                    xmlElement = XsdXmlHelper.createLocalElement(xsdDocument, xsdSubElementsTableRow.getReference().getName(),
                            xsdSubElementsTableRow.getReference().getSchema().getTargetNamespaceURI());
                }
                // Both branches end here, so ele is always a new reference wrapper around the
                // prepared XML element.
                ele = XsdHelper.createElementReference(parentComposition, xmlElement, xsdSubElementsTableRow.getReference());
            } else {
                 // An element that came from the document is reused. Its name is always
                 // overwritten, and its type only when one was resolved, so a row with an
                 // unresolved type keeps its original type.
                 if (ele == null) {
                     Element xmlElement = XsdXmlHelper.createElement(xsdDocument, xsdSubElementsTableRow.getName());
                     ele = XsdHelper.createElement(parentComposition, xmlElement, xsdDocument);
                 }
                 ele.setName(xsdSubElementsTableRow.getName());
                 if (xsdSubElementsTableRow.getType() != null) {
                     ele.setType(xsdSubElementsTableRow.getType());
                 }
             }
            // Occurrence bounds are copied from the row for every kind of row, reference or not.
            ele.setMinOccurs(xsdSubElementsTableRow.getMinOccurs());
            ele.setMaxOccurs(xsdSubElementsTableRow.getMaxOccurs());

            if (xsdSubElementsTableRow.getSelectedComposition() == 12 || xsdSubElementsTableRow.getSelectedComposition() == 10 || xsdSubElementsTableRow.getSelectedComposition() == 11 ) {
                // Grouped rows go into the open group, never directly into the parent.
                subEleComposition.addChild(ele);
                continue;
            } else {
                // A row with any other id, such as the default 0, closes the open group and is
                // added directly after it.
                if (subEleComposition != null) {
                    parentComposition.addChild(subEleComposition);
                }
                subEleComposition = null;
                parentComposition.addChild(ele);
            }

        }
        // Without this final step, a group formed by the last rows would never reach the parent.
        if (subEleComposition!=null){
            parentComposition.addChild(subEleComposition);
        }
    }

    /**
     * @return the list of data displayed in the table.
     */
    public List<XsdSubElementsTableRow> getData() {
        return getXsdSubElementsTableModel().getRows();
    }

    /**
     * (Overwrites the inherited method, see {@inheritDoc}).
     */
    @Override
    public AppendRowsAction getAppendRowAction() {
        // In read-only mode, null is returned so that no add action exists.
        return (readOnly) ? null : new AddXsdSubElementAction();
    }

    /**
     * (Overwrites the inherited method, see {@inheritDoc}).
     */
    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
        return (readOnly) ? null : new DeleteXsdSubElementAction();
    }

    /**
     * (Overwrites the inherited method, see {@inheritDoc}).
     */
    @Override
    public EditRowAction getEditSelectedRowAction() {
        return (readOnly) ? null : new EditXsdSubElementAction();
    }

    /**
     * Adds a new sub element.
     */
    protected void addXsdSubElement() {
        // The dialog gets the int composition value stored by setParentComposition, not an
        // XsdComposition.
        EditXsdSubElementDialog dialog = new EditXsdSubElementDialog(BasePanel.myIBISConfigurationSuite, xsdDocument, parentComposition);
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeTo(BasePanel.myIBISConfigurationSuite);
        dialog.setVisible(true);
        // isCanceled is checked right after setVisible returns, and only a confirmed dialog yields
        // a new row.
        if(!dialog.isCanceled()) {
            getXsdSubElementsTableModel().appendRow(dialog.saveChanges());
        }
    }

    /**
     * Edits the given sub element.
     *
     * @param xsdSubElement the sub element to be edited
     */
    protected void editXsdSubElement(XsdSubElementsTableRow xsdSubElement) {
        // The row itself goes to the dialog, so saveChanges writes into that existing row object
        // and its return value is not needed.
        EditXsdSubElementDialog dialog = new EditXsdSubElementDialog(BasePanel.myIBISConfigurationSuite, xsdDocument, xsdSubElement, parentComposition);
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeTo(BasePanel.myIBISConfigurationSuite);
        dialog.setVisible(true);
        if(!dialog.isCanceled()) {
            dialog.saveChanges();
            // Only the selected row is refreshed, which matches the edited row when the edit came
            // from the current selection.
            getXsdSubElementsTableModel().fireTableRowsUpdated(getSelectedRow(), getSelectedRow());
        }
    }

    /**
     * Deletes the selected rows
     */
    protected void deleteXsdSubElement() {
        // An empty selection returns a zero-length array, so nothing is deleted.
        int[] selectedRows = getSelectedRows();
        if (selectedRows.length > 0) {
            getXsdSubElementsTableModel().deleteRows(selectedRows);
        }
    }

    /**
     * (See {@inheritDoc}).
     */
    @Override
    public String getComponentName() {
        // A fixed identifier for this table component.
        return "XsdSubElements";
    }


    /**
     * Delegates appending to addXsdSubElement, so the row is only added if the dialog is
     * confirmed.
     */
    private class AddXsdSubElementAction extends AppendRowsAction {

        private static final long serialVersionUID = 1L;

        public AddXsdSubElementAction() {
            super(BasePanel.getLangString("ConstraintsDiagram.XsdSubElementsTable.AddXsdSubElement"));
        }

        /**
         * (Overwrites the inherited method, see {@inheritDoc}).
         */
        @Override
        public void appendTableRow() {
            addXsdSubElement();
        }
    }

    /**
     * Delegates to editXsdSubElement with the row chosen by the base action.
     */
    private class EditXsdSubElementAction extends EditRowAction<XsdSubElementsTableRow> {

        private static final long serialVersionUID = 1L;

        public EditXsdSubElementAction() {
            super(BasePanel.getLangString("ConstraintsDiagram.XsdSubElementsTable.EditXsdSubElement"));
        }

        /**
         * (Overwrites the inherited method, see {@inheritDoc}).
         */
        @Override
        public void editRow(XsdSubElementsTableRow rowToEdit) throws VelnonexException {
            editXsdSubElement(rowToEdit);
        }

        @Override
        public BaseTable getTable() {
            // Returns the outer table, so the base action works on this table's selection and
            // model.
            return XsdSubElementsTable.this;
        }

    }

    /**
     * Delegates to deleteXsdSubElement, which removes every selected row at once.
     */
    private class DeleteXsdSubElementAction extends DeleteRowsAction {

        private static final long serialVersionUID = 1L;

        public DeleteXsdSubElementAction() {
            super(BasePanel.getLangString("ConstraintsDiagram.XsdSubElementsTable.DeleteXsdSubElement"));
        }

        /**
         * (Overwrites the inherited method, see {@inheritDoc}).
         */
        @Override
        public void actionPerformed(ActionEvent event) {
            deleteXsdSubElement();
        }

        @Override
        protected BaseTable getTable() {
            return XsdSubElementsTable.this;
        }

    }

    private XsdSubElementsTableModel getXsdSubElementsTableModel() {
        // The cast always holds, because the constructor installs this model and no other.
        return (XsdSubElementsTableModel) getModel();
    }

    /**
     * Table model that represents a sub element of a xsd type.
     *
     */
    private static class XsdSubElementsTableModel extends AbstractBaseTableModel<XsdSubElementsTableRow> {

        private static final long serialVersionUID = 1L;

        /**
         * These indices must follow the order of the header titles passed to the super
         * constructor.
         */
        static final int COL_NAME = 0;
        static final int COL_TYPE = 1;
        static final int COL_OCCURS = 2;
        static final int COL_COMPOSITION = 3;

        /**
         * Constructor.
         */
        public XsdSubElementsTableModel() {
            super(new String[] {BasePanel.getLangString("ConstraintsDiagram.XsdSubElementsTable.ColumnTitle.Name"),
                    BasePanel.getLangString("ConstraintsDiagram.XsdSubElementsTable.ColumnTitle.Type"),
                    BasePanel.getLangString("ConstraintsDiagram.XsdSubElementsTable.ColumnTitle.Occurs"),
                    BasePanel.getLangString("ConstraintsDiagram.XsdSubElementsTable.ColumnTitle.Composition")});
        }

        /**
         * (overwrites inherited method, see {@inheritDoc}).
         */
        @Override
        public Class<XsdSubElementsTableRow> getRowClass() {
            return XsdSubElementsTableRow.class;
        }


        /**
         * (Overwrites the inherited method, see {@inheritDoc}).
         */
        @Override
        public Object getValueAt(XsdSubElementsTableRow row, int columnIndex) {
            switch (columnIndex) {
            case COL_NAME:
                return row.getName();
            case COL_TYPE:
                //instead of a string, the value is the row itself (the cell renderer will show the correct representation)
                return row;
            case COL_OCCURS:
                // Min and max occurs are combined into a single multiplicity label.
                return XsdElementUMLAttribute.getMulitplicityString(row.getMinOccurs(), row.getMaxOccurs());
            case COL_COMPOSITION:
                // Maps the same ids that saveData groups on to a label; any other id shows a
                // single space.
                int selectedComposition = row.getSelectedComposition();
                if (selectedComposition == 12) {
                    return "Choice";
                }else if(selectedComposition == 11) {
                    return "Sequence";
                } else if(selectedComposition == 10) {
                    return "All";
                } else {
                    return " ";
                }
            default:
                // Only reached for an index outside the four defined columns.
                return "";
            }
        }

    }


    /**
     * Renders the cells of the type column.
     *
     */
    private class TypeCellRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 1L;

        /**
         * the selected error icon
         */
        private final Icon ERROR_ICON =
            ImageServer.getInstance().getImageIcon("16x16/colored/message-type_maintenance-1_16.png");

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
            // Passing an empty value lets the base renderer apply selection colors and focus,
            // while the text is set below.
            super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
            XsdSubElementsTableRow xsdSubElement = (XsdSubElementsTableRow) value;
            // One renderer instance paints every cell, so the icon from a previous error row must
            // be cleared.
            setIcon(null);
            // setReference copies the referenced element's type into the row, but reference rows
            // still show no type text.
            if (xsdSubElement.getReference() != null) {
                //leave the text empty
                setText("");
            } else if (xsdSubElement.getType() == null) {
                // An unresolved type is shown by the name stored when the row was created, plus a
                // localized message and the error icon.
                setText(xsdSubElement.getOriginalTypeName() + " " + BasePanel.getLangString("ConstraintsDiagram.XsdSubElementsTable.TypeOrRefNotFound"));
                setIcon(ERROR_ICON);
            } else if (StringUtil.isNotSet(xsdSubElement.getType().getName())) {
                setText(xsdSubElement.getType().toString());
            }  else {
                setText(xsdSubElement.getType().getQName().toString());
            }
            return this;
        }


    }
}

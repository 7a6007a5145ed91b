/*
 * A table for editing the XSD attributes of one UML class. setData loads only the
 * XsdAttributeUMLAttribute entries as XsdAttributeTableRow rows. The add and edit actions open
 * EditXsdAttributeDialog, and the delete action removes the selected rows. In read-only mode all
 * three action getters return null. saveData writes the rows back to a parent XsdContainer in
 * table order. For each row it reuses the row's original XsdAttribute or creates a new declaration
 * in xsdDocument. The type column renders the row object itself, so a missing type can be shown
 * together with its original QName.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.xsd.XsdAttribute;
import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdContainer;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdXmlHelper;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdAttributeUMLAttribute;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.UMLAttribute;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.dom4j.Element;

public class XsdAttributesTable extends BaseTable {

	private static final long serialVersionUID = 1L;
	/**
	 * New attribute declarations are created in this document during saveData, and it is also
	 * passed to every edit dialog.
	 */
	private final XsdDocument xsdDocument;
	/**
	 * Checked by the three action getters, which return null when it is true.
	 */
	private final boolean readOnly;

	/**
	 * @param xsdDocument XsdDocument, where new XsdAttributes should be stored. Must not be null.
	 * @param readOnly Flag determining if this table is in read only mode.
	 */
	public XsdAttributesTable(XsdDocument xsdDocument, boolean readOnly) {
		super(true);
		this.xsdDocument = xsdDocument;
		this.readOnly = readOnly;
		// The model is installed before the renderer is attached, because the type column is
		// looked up in the column model built from this model.
		setModel(new XsdAttributesTableModel());
		getColumnModel().getColumn(XsdAttributesTableModel.COL_TYPE).setCellRenderer(new TypeCellRenderer());
	}

	/**
	 * Rows are appended to whatever the model already holds. Attributes of any other UMLAttribute
	 * subtype get no row.
	 */
	public void setData(List<UMLAttribute> list){
		for (UMLAttribute umlAttribute : list) {
			//only xsd attributes are edited. So other attributes can be ignored.
			if(umlAttribute instanceof XsdAttributeUMLAttribute){
				XsdAttributeUMLAttribute xsdUMLAttribute = (XsdAttributeUMLAttribute) umlAttribute;
				getXsdAttributesTableModel().appendRow(new XsdAttributeTableRow(xsdUMLAttribute));
			}
		}
	}

	/**
	 * Save the attributes in this table to <b>parentXsdBit</b>. All attribute children of the
	 * <b>parentXsdBit</b> are removed and the attributes of this table are added again in table order.
	 * Attribute declarations that were edited in this table are updated, attributes that were newly
	 * added in this table are created.
	 *
	 * @param parentXsdBit Xsd element, where all data of this table is stored. Must not be null.
	 */
	public void saveData(XsdContainer parentXsdBit){
		//remove all attribute children; the ones still in the table are added again below
		List<XsdBit> children = new ArrayList<XsdBit>(parentXsdBit.getChildren());
		// Iterating over a copy lets removeChild change the parent's children without disturbing
		// the loop. Children that are not XsdAttribute stay where they are.
		for(XsdBit child : children){
			if(child instanceof XsdAttribute){
				parentXsdBit.removeChild(child);
			}
		}

		// Rows deleted in the table are never re-added, so their attributes disappear from the
		// parent. Example: the parent has attributes a, b and c, and the table holds rows c and a
		// (b was deleted). After saving, only c and a are added back, in that order.
		for (XsdAttributeTableRow xsdAttributeTableRow : getData()) {
			//reuse origin if present, so that we do not lose references
			XsdAttribute attributeToUpdate = xsdAttributeTableRow.getXsdAttributeOrigin();

			// A null origin marks a row created through addXsdAttribute. Such a row needs a new
			// xs:attribute element before it can be named and typed.
			if(attributeToUpdate == null){
				//create new attribute declaration (<xs:attribute name="" />) and wrap it in an XsdAttribute
				Element attributeDeclaration = XsdXmlHelper.createAttribute(xsdDocument, xsdAttributeTableRow.getName());
				attributeToUpdate = XsdHelper.createAttribute(parentXsdBit, attributeDeclaration, xsdDocument);
			}

			// update infos
			attributeToUpdate.setName(xsdAttributeTableRow.getName());
			// A null type leaves the attribute's current type untouched. For a reused origin whose
			// type was not found, that keeps the type already stored in the XSD.
			if(xsdAttributeTableRow.getType() != null){
				attributeToUpdate.setType(xsdAttributeTableRow.getType());
			}

			// add it again, so that the order of the table rows is retained
			parentXsdBit.addChild(attributeToUpdate);
		}
	}

	public List<XsdAttributeTableRow> getData(){
		return getXsdAttributesTableModel().getRows();
	}

	@Override
	public AppendRowsAction getAppendRowAction() {
		// Read-only mode returns null instead of an action. The same pattern is used for delete
		// and edit.
		return readOnly ? null : new AddXsdAttributeAction();
	}

	@Override
	public DeleteRowsAction getDeleteSelectedRowsAction() {
		return readOnly ? null : new DeleteXsdAttributeAction();
	}

	@Override
	public EditRowAction<XsdAttributeTableRow> getEditSelectedRowAction() {
		return readOnly ? null : new EditXsdAttributeAction();
	}

	protected void addXsdAttribute() {
		EditXsdAttributeDialog dialog = new EditXsdAttributeDialog(BasePanel.myIBISConfigurationSuite, xsdDocument);
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeTo(BasePanel.myIBISConfigurationSuite);
		dialog.setVisible(true);
		// Nothing is added when the dialog is canceled. Otherwise the row returned by saveChanges
		// becomes the new last row.
		if (!dialog.isCanceled()) {
			getXsdAttributesTableModel().appendRow(dialog.saveChanges());
		}
	}

	protected void editXsdAttribute(XsdAttributeTableRow xsdAttribute) {
		EditXsdAttributeDialog dialog = new EditXsdAttributeDialog(BasePanel.myIBISConfigurationSuite, xsdDocument, xsdAttribute);
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeTo(BasePanel.myIBISConfigurationSuite);
		dialog.setVisible(true);
		if (!dialog.isCanceled()) {
			// The return value is ignored here. The update event is fired for the currently
			// selected row so that it repaints with the edited values.
			dialog.saveChanges();
			getXsdAttributesTableModel().fireTableRowsUpdated(getSelectedRow(), getSelectedRow());
		}
	}

	protected void deleteXsdAttribute() {
		// An empty selection leaves the model unchanged.
		int[] selectedRows = getSelectedRows();
		if (selectedRows.length > 0) {
			getXsdAttributesTableModel().deleteRows(selectedRows);
		}
	}

	@Override
	public String getComponentName() {
		return "XsdAttributes";
	}

	/**
	 * Each of the three inner actions only delegates to the matching protected method above, so
	 * dialog handling stays in the table.
	 */
	private class AddXsdAttributeAction extends AppendRowsAction {
		private static final long serialVersionUID = 1L;

		public AddXsdAttributeAction() {
			super(BasePanel.getLangString("ConstraintsDiagram.XsdAttributesTable.AddXsdAttribute"));
		}

		@Override
		public void appendTableRow() {
			addXsdAttribute();
		}

	}

	private class EditXsdAttributeAction extends EditRowAction<XsdAttributeTableRow> {

		private static final long serialVersionUID = 1L;

		public EditXsdAttributeAction() {
			super(BasePanel.getLangString("ConstraintsDiagram.XsdAttributesTable.EditXsdAttribute"));
		}

		@Override
		public void editRow(XsdAttributeTableRow rowToEdit) throws VelnonexException {
			editXsdAttribute(rowToEdit);
		}

		@Override
		public BaseTable getTable() {
			return XsdAttributesTable.this;
		}

	}

	private class DeleteXsdAttributeAction extends DeleteRowsAction {

		private static final long serialVersionUID = 1L;

		public DeleteXsdAttributeAction() {
			super(BasePanel.getLangString("ConstraintsDiagram.XsdAttributesTable.DeleteXsdAttribute"));
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			deleteXsdAttribute();
		}

		@Override
		protected BaseTable getTable() {
			return XsdAttributesTable.this;
		}

	}

	private XsdAttributesTableModel getXsdAttributesTableModel(){
		// The cast holds because the constructor installs an XsdAttributesTableModel.
		return (XsdAttributesTableModel) getModel();
	}

	private static class XsdAttributesTableModel extends AbstractBaseTableModel<XsdAttributeTableRow> {

		private static final long serialVersionUID = 1L;

		/**
		 * Column indexes used by getValueAt. COL_TYPE is also used by the constructor to attach
		 * TypeCellRenderer.
		 */
		static final int COL_NAME = 0;
		static final int COL_TYPE = 1;

		public XsdAttributesTableModel() {
			super(
					new String[]{
							BasePanel.getLangString("ConstraintsDiagram.XsdAttributesTable.ColumnTitle.Name"),
							BasePanel.getLangString("ConstraintsDiagram.XsdAttributesTable.ColumnTitle.Type")
					}
			);
		}

		@Override
		public Class<XsdAttributeTableRow> getRowClass() {
			return XsdAttributeTableRow.class;
		}

		@Override
		public Object getValueAt(XsdAttributeTableRow row, int columnIndex) {
			switch (columnIndex) {
			case COL_NAME:
				return row.getName();
			case COL_TYPE:
				// The type column returns the whole row, so TypeCellRenderer can read both the
				// current type and the original type name.
				return row;
			default:
				return "";
			}
		}
	}

	private class TypeCellRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		/**
		 * Loaded once for each renderer instance and reused for every row whose type is missing.
		 */
		private final Icon ERROR_ICON = ImageServer.getInstance().getImageIcon("16x16/colored/message-type_maintenance-1_16.png");

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// Passing an empty string lets the superclass apply selection and focus styling. The
			// text and icon are then set explicitly below.
			super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
			XsdAttributeTableRow xsdAttribute = (XsdAttributeTableRow) value;
			// A null type means the row's type was not found when it was loaded, so the original
			// QName string is shown with a not-found note and the error icon.
			if(xsdAttribute.getType() == null){
				setText(xsdAttribute.getOriginalTypeName() + " " + BasePanel.getLangString("ConstraintsDiagram.XsdAttributesTable.TypeNotFound"));
				setIcon(ERROR_ICON);
			}else{
				setText(xsdAttribute.getType().getQName().toString());
				// The icon is cleared because the renderer component is reused for all rows, and a
				// previous row may have set the error icon.
				setIcon(null);
			}
			return this;
		}

	}

}

package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.property.viewer.PropertyViewerRegistry;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.awt.Color;
import java.awt.Component;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditor;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.table.TableCellRenderer;

/**
 * This class provides a basic implementation for complex property editors.
 * 
 * <p>
 * A complex property editor can be opened by clicking a button on the
 * text field to get the text value.
 * 
 */
public abstract class ComplexEditor extends IBISPropertyEditor implements
		TableCellRenderer {

	/**
	 * <code>Tracer</code> - Tracer for this class.
	 */
	private static final IBISTracer Tracer = IBISTracer
			.getTracer(ComplexEditor.class);

	/**
	 * Light grey used as the default background for complex editors.
	 */
	protected final static Color DEFAULT_BACKGROUND_COLOR = new Color(225, 225,
			225);
	
	public final static SystemColor backGroundColor = 
		SystemColor.window;

	/**
	 * Creates the editor panel and wires its edit, open and clear buttons.
	 */
	public ComplexEditor() {
		super();
		editor = new ComplexEditorPanel();

		((ComplexEditorPanel) editor).getEditButton().addActionListener(
				new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						Tracer.debug("edit action");
						editDialog();

					}

				});

		((ComplexEditorPanel) editor).getOpenButton().addActionListener(
				new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						Tracer.debug("open action");
						openDialog();

					}

				});
		((ComplexEditorPanel) editor).getClearButton().addActionListener(
				new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						Tracer.debug("clear action");
						clearDialog();

					}

				});

	}

	/**
	 * The attributes are editable only if the source property is editable and
	 * no viewer of this editor's kind is registered for it.
	 */
	private boolean isEditable() {
		if (this.getSourceProperty() == null) {
			return false;
		}
		if (this.getSourceProperty().isEditable()) {
			// A new registry is created on every call; nothing is cached between calls.
			PropertyViewerRegistry reg = new PropertyViewerRegistry();
			PropertyEditor viewer = reg.getEditor(this.getSourceProperty());
			if (viewer != null) {
				if (viewer.getClass().isInstance(this)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public IBISProperty getSourceProperty() {
		return super.getSourceProperty();
	}

	/**
	 * <p>
	 * This method returns the <code>IBISTextField</code> with the current
	 * property value.
	 * </p>
	 * 
	 * @return <code>IBISTextField</code>
	 */
	public IBISJTextField getTextField() {
		return ((ComplexEditorPanel) editor).getTextField();
	}

	/**
	 * This method returns the Button which advances the current property value
	 * to the standard text editor.
	 * 
	 * @return
	 */
	protected IBISJButton getEditButton() {
		return ((ComplexEditorPanel) editor).getEditButton();
	}

	/**
	 * This method returns the Button which opens a new complex property dialog.
	 * 
	 * @return
	 */
	protected IBISJButton getOpenButton() {
		return ((ComplexEditorPanel) editor).getOpenButton();
	}

	/**
	 * This method returns the Button which clears the property.
	 * 
	 */
	protected IBISJButton getClearButton() {
		return ((ComplexEditorPanel) editor).getClearButton();
	}

	/**
	 * Handles the complex editor ... moves the value backwards and forwards to
	 * the standard text editor.
	 * 
	 */
	protected abstract void editDialog();

	/**
	 * Opens the special editor dialog to edit the value of this property.
	 */
	protected abstract void openDialog();

	/**
	 * This method opens the Attribute Dialog to display and change the
	 * attributes of the source property.
	 * 
	 * fires a ProprtyChange Event with the new Attributes when closing this
	 * Dialog.
	 * 
	 */
	protected void attributeDialog() {
		if (this.getSourceProperty() == null) {
			return;
		}
		AttributeDialog dialog = new AttributeDialog(getOwner(), this
				.isEditable());
		// Packing before positioning gives the dialog its real size, so it can be placed relative
		// to the owner.
		dialog.pack();
		dialog.setLocationRelativeToOwner();
		// Attributes must be filled in before the dialog is shown. The result is read right after
		// setVisible returns.
		dialog.setAttributes(this.getSourceProperty().getAttributes());
		dialog.setVisible(true);

		if (dialog.isCanceled()) {
			return;
		} else {
			this.getSourceProperty().setAttributes(dialog.getAttributes());

			// The value itself is unchanged, so null is passed as the old value to mark the event
			// as a change of attributes.
			firePropertyChange(null, this.getValue());
		}

	}

	/**
	 * This method is asking the User to clear the property and setting the
	 * value to null if the User accepts this. Fires a new Property
	 * Event.
	 * 
	 */
	protected void clearDialog() {

		// Only an explicit Yes clears the value. Closing the question or answering No leaves it as
		// it is.
		int ret = IBISMessage.getInstance().showQuestion(getOwner(), 
				BasePanel.getLangString("PropertyEditorComplexAttributeReallyClear"));
		if (ret != JOptionPane.YES_OPTION) {
			return;
		} else {
			// The old value is captured before clearing so listeners receive both old and new.
			Object old = this.getValue();
			this.setValue(null);

			firePropertyChange(old, null);
		}
	}

	/**
	 * The Attribute Dialog displays the current attributes of the property.
	 * 
	 */
	private class AttributeDialog extends AbstractDialog {

		private AttributeTable attributeTable;

		private AttributeTableModel attributeTableModel;

		private boolean editable;

		public AttributeDialog(Component owner, boolean editable) {
			super(owner);
			this.editable = editable;
			buildDialog();
			// A cell still being edited is committed to the model when OK is pressed, so the last
			// typed value is included in the attributes that are read back.
			getOkButton().addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					if (attributeTable.getCellEditor() != null) {						
							attributeTable.getCellEditor().stopCellEditing();
					}

				}

			});
		}

		@Override
		protected String getDialogTitle() {
			return getLangString("PropertyEditorComplexAttributeTitle");
		}

		@Override
		protected String getDialogDescription() {
			return null;
		}

		@Override
		protected JComponent getFirstFocusComponent() {
			// Focus starts on Cancel rather than in the table.
			return this.getCancelButton();
		}

		@Override
		protected JComponent createInputPane() {

			attributeTableModel = new AttributeTableModel(editable);

			attributeTable = new AttributeTable(this.attributeTableModel, editable);

			DialogPanel p = new DialogPanel();
			p.setBorder(INPUT_PANE_BORDER);
			p.addAsRow(new TableDecorator(attributeTable));

			return p;
		}

		@Override
		protected boolean validateDialog() {
			
			if (!editable) {
				return true;
			}

			for (int i = 0; i < attributeTableModel.getRowCount(); i++) {
				Attribute a = this.attributeTableModel.getRow(i);

				if (StringUtil.isSet(a.getName())) {
					// A name is rejected when it matches this pattern: a name followed by ='...'
					// running to the end of the text, so a whole attribute assignment cannot be
					// typed into the name cell.
					if (IBISRegExp
							.match(
									"/^[\\x41-\\x5A\\x61-\\x7A\\xC0-\\xD6\\xD8-\\xF6\\xF8-\\xFF_:][\\x41-\\x5A\\x61-\\x7A\\xC0-\\xD6\\xD8-\\xF6\\xF8-\\xFF\\x30-\\x39\\xB7\\._:-]*='.*'$/",
									a.getName())) {

						IBISMessage.getInstance().showError(getOwner(), 
									getLangString("PropertyEditorComplexAttributeInvalidName"));
						// Puts the offending row's name cell into edit mode so the user can
						// correct it.
						attributeTable.editCellAt(i, 0);
						return false;
					} else if ("name".equals(a.getName())
							|| "type".equals(a.getName())) {
						IBISMessage.getInstance().showError(getOwner(),
								getLangString("PropertyEditorComplexAttributeIllegalName"));
						attributeTable.editCellAt(i, 0);
						return false;
					}
				}

			}
			return true;

		}

		public Properties getAttributes() {
			return this.attributeTable.getAttributes();
		}

		public void setAttributes(Properties attributes) {
			this.attributeTable.setAttributes(attributes);
		}

		/**
		 * <code>AttributeTableModel</code> - TableModel beinhaltet Attribute.
		 */

		private class AttributeTableModel extends
				AbstractBaseTableModel<Attribute> {

			/** <code>editable</code> - boolean. */
			private boolean editable;

			/** <code>COLUMN_NAME</code> - id of the NAME column. */
			private final static int COLUMN_NAME = 0;

			/** <code>COLUMN_VALUE</code> - id of VALUE column. */
			private final static int COLUMN_VALUE = 1;

			/**
			 * Creates the model with a name and a value column.
			 * 
			 * @param isEditable -
			 *            whether the cells may be edited
			 */
			public AttributeTableModel(boolean isEditable) {
				super(new String[] { BasePanel.getLangString("PropertyEditorComplexAttributeName"),
						BasePanel.getLangString("PropertyEditorComplexAttributeValue") });
				this.editable = isEditable;

			}

			@Override
			public Class<Attribute> getRowClass() {
				return Attribute.class;
			}

			@Override
			public Object getValueAt(Attribute row, int columnIndex) {

				switch (columnIndex) {
				case COLUMN_NAME:
					return row.getName();
				case COLUMN_VALUE:
					return row.getValue();
				default:
					// Only columns 0 and 1 exist; any other index yields a placeholder object.
					return new Object();
				}
			}

			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return editable;
			}

			@Override
			public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

				Attribute row = getRow(rowIndex);

				switch (columnIndex) {
				case COLUMN_NAME:
					row.setName(((String) aValue).trim());
					break;
				case COLUMN_VALUE:
					row.setValue(((String) aValue).trim());
					break;

				default:
					break;
				}

			}

		}

		/**
		 * <code>AttributeTable</code> - table showing the attributes as
		 * name/value rows.
		 */

		private class AttributeTable extends BaseTable {

			/** <code>editable</code> - boolean. */
			private boolean editable;

			public AttributeTable(AttributeTableModel model, boolean editable) {
				super(false, false);
				this.editable = editable;
				this.setModel(model);
			}

			@Override
			public AppendRowsAction getAppendRowAction() {
				if (!editable) {
					return null;
				}

				return new AppendRowsAction() {

					@Override
					public void appendTableRow() {
						// New rows start with an empty name and value and are ignored until a name
						// is entered.
						attributeTableModel.appendRow(new Attribute("", ""));
					}

				};
			}

			@Override
			public DeleteRowsAction getDeleteSelectedRowsAction() {
				if (!editable) {
					return null;
				}

				return new DeleteRowsAction() {

					@Override
					protected BaseTable getTable() {
						return AttributeTable.this;
					}

				};
			}

			@Override
			public EditRowAction<?> getEditSelectedRowAction() {
				return null;
			}

			/**
			 * Rows without a name are dropped and a missing value becomes "". For duplicate names
			 * the later row wins, because setProperty overwrites.
			 */
			public Properties getAttributes() {
				Properties p = new Properties();
				for (Attribute a : attributeTableModel.getRows()) {
					if (!StringUtil.isSet(a.getName())) {
						continue;
					}

					p.setProperty(a.getName(), StringUtil.isSet(a.getValue()) ? a
							.getValue()
							: "");

				}

				return p;
			}

			public void setAttributes(Properties attributes) {
				// Rows are appended to those already in the model. stringPropertyNames also
				// includes default properties, and its order is unspecified.
				for (String key : attributes.stringPropertyNames()) {

					attributeTableModel.appendRow(new Attribute(key, attributes
							.getProperty(key, "")));

				}
			}

			/**
			 * Mnemonic which uniquely identifies this ui component
			 * 
			 * @see IBISComponent#getComponentName()
			 */
			@Override
			public String getComponentName() {
				return "Attribute";
			}

		}

		private class Attribute {

			private String name;

			private String value;

			public Attribute(String name, String value) {
				this.name = name;
				this.value = value;
			}

			public String getName() {
				return name;
			}

			public void setName(String name) {
				this.name = name;
			}

			public String getValue() {
				return value;
			}

			public void setValue(String value) {
				this.value = value;
			}

		}

		/**
		 * Mnemonic which uniquely identifies this ui component
		 * 
		 * @see IBISComponent#getComponentName()
		 */
		@Override
		public String getComponentName() {
			return "Attribute";
		}

	}

}

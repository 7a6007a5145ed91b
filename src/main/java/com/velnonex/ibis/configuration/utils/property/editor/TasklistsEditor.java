/*
 * Edits an XML element whose Tasklist children each carry id, name, category and enabled
 * attributes plus a nested stylesheet element, and shows it in a property sheet as a read-only
 * text cell. The edit button opens TasklistDialog, which lists the children in EntriesTable and
 * loads the selected one into text fields and an XmlPanel. The dialog writes edits straight into
 * the shared _taskListsElement, both when a field loses focus and whenever the selection moves.
 * Because the dialog changes the live element, setValue keeps a copy that editDialog restores on
 * cancel, and getValue only hands out copies.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.CopyRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.CutRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.ui.table.actions.PasteRowsAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.TasklistsProperty;
import com.velnonex.ibis.xsltext.Misc;
import com.l2fprod.common.propertysheet.PropertySheetTableModel;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Delivers a component for editing the value of a Tasklists data
 * property.
 *
 */
public class TasklistsEditor extends ComplexEditor {

	// Property string that marks an invalid configuration
	public final static String NULL_VALUE_STRING = "0/0";
	/**
	 * The element the dialog edits in place; the outer editor and every inner class read, change
	 * or replace it directly.
	 */
	private Element _taskListsElement;

	/**
	 * Copy made in setValue and restored on cancel, so changes the dialog already wrote into the
	 * live element are thrown away.
	 */
	private Element backupTasklistElement;

	/**
	 * The text field is never typed into; all changes go through the dialog opened by the edit
	 * button.
	 */
	public TasklistsEditor() {
		getTextField().setEditable(false);
		getTextField().setBorder(null);
		getEditButton().setEnabled(true);
		getEditButton().setVisible(true);
	}

	@Override
	protected void editDialog() {

			TasklistDialog dialog = new TasklistDialog(getOwner());
			dialog.pack();
			dialog.setLocationRelativeToOwner();
			// setSize after pack replaces the packed size with a fixed 800 by 600.
			dialog.setSize(800, 600);
			dialog.setVisible(true);
			// On cancel the live element is replaced by the backup, because the dialog has already
			// written its edits into it.
			if (dialog.isCanceled()) {
				_taskListsElement = backupTasklistElement.createCopy();
				return;
			}

			// On OK the element returned by the dialog becomes the new value and a new restore
			// point, and a change is fired with no old value.
			Element value = dialog.getValue();
			setValue(value);
			firePropertyChange(null, value);
	}

	@Override
	public Object getValue() {
		// Returns a copy so callers cannot alter the element the dialog edits.
		return _taskListsElement.createCopy();
	}

	@Override
	public void setValue(Object value) {
		// Values that are not an Element are ignored, which leaves the previous value and text
		// unchanged.
		if (value instanceof Element) {
			_taskListsElement = (Element)value;

			backupTasklistElement = ((Element)value).createCopy();
			getTextField().setText(TasklistsProperty.getViewString(_taskListsElement));

		}
	}

	@Override
	protected void openDialog() {

	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The property is read from column 0 of the row rather than from value, and the cast
		// expects a TasklistsProperty. A property whose string is "0/0" shows a localized
		// invalid-configuration message on yellow; any other uses the row's background colour from
		// the property sheet table.
		TasklistsProperty prop = (TasklistsProperty)((PropertySheetTableModel.Item)table.getValueAt(row, 0)).getProperty();
		getTextField().setEditable(prop.isEditable());
		getTextField().setBorder(null);
		if( NULL_VALUE_STRING.equals(prop.toString())) {
			getTextField().setBackground(Color.yellow);
			getTextField().setText(BasePanel.getLangString("InvalidConfigurationModule"));
		} else {
			getTextField().setBackground(((IBISPropertySheetTable)table).getPropertyBackgroundColorForRow(row));
			getTextField().setText(prop.toString());
		}
		return editor;
	}

	/**
	 * Works on the outer _taskListsElement itself, not a copy, so every write made here is visible
	 * to the editor before OK or cancel.
	 */
	protected class TasklistDialog extends AbstractDialog {

		private XmlPanel _xmlPanel;
		private EntriesTable _entriesTable;
		private IBISJTextField _id;
		private IBISJTextField _name;
		private IBISJTextField _collect;
		private IBISJTextField _category;
		private IBISJCheckBox _enabled;

		/**
		 * _entriesTable is only assigned in createInputPane, so rows are loaded after buildDialog.
		 * Each appended row is selected in turn, so the dialog opens with the last tasklist loaded
		 * into the fields.
		 */
		public TasklistDialog(Component owner) {
			super(owner);
			buildDialog();
			_entriesTable.setTaskLists(_taskListsElement);
		}

		@Override
		protected String getDialogTitle() {
			return getLangString("TasklistsPropertyEditorTitle");
		}

		@Override
		protected String getDialogDescription() {
			return getLangString("TasklistsPropertyEditorDescription");
		}

		@Override
		protected JComponent getFirstFocusComponent() {
			return _xmlPanel;
		}

		@Override
		protected boolean validateDialog() {
			// No checks are made; every state is accepted.
			return true;
		}

		/**
		 * Snapshots all four text fields and the selected row when any of them gains focus. On
		 * focus loss it writes back only the fields whose text changed. The enabled checkbox and
		 * the stylesheet are not tracked here; setActiveTasklistToValue writes those.
		 */
		protected class ElementFocusListener implements FocusListener {

			String backupElementTextID= null;
			String backupElementTextNAME= null;
			String backupElementTextCATEGORY= null;
			String backupElementTextCOLLECT= null;
			int backupRowNumber = -1;

			@Override
			public void focusGained(FocusEvent e) {
				backupElementTextID= _id.getText();
				backupElementTextNAME = _name.getText();
				backupElementTextCATEGORY = _category.getText();
				backupElementTextCOLLECT = _collect.getText();
				backupRowNumber = _entriesTable.getSelectedRow();

			}

			@Override
			public void focusLost(FocusEvent e) {

				// No selection (-1) is not written here. backupRowNumber is used both as a table
				// row and as an index into all child elements, so the two must stay in the same
				// order.
				if (backupRowNumber >= 0) {


				// Id and name are also written to table columns 0 and 1 so the list stays in step;
				// category has no column. Example: changing the name from "A" to "B" while row 2
				// is selected sets name="B" on child element 2 and on table cell (2,1).
				if (!backupElementTextID.equals(_id.getText())) {
					_taskListsElement.elements().get(backupRowNumber).addAttribute("id" , _id.getText());
					_entriesTable.getModel().setValueAt(_id.getText(), backupRowNumber, 0);
				}

				if (!backupElementTextNAME.equals(_name.getText())) {
					_taskListsElement.elements().get(backupRowNumber).addAttribute("name" , _name.getText());
					_entriesTable.getModel().setValueAt(_name.getText(), backupRowNumber, 1);
				}

				if (!backupElementTextCATEGORY.equals(_category.getText())) {
					_taskListsElement.elements().get(backupRowNumber).addAttribute("category" , _category.getText());
				}


				if (!backupElementTextCOLLECT.equals(_collect.getText())) {
					// collect belongs to the root element, not to the selected child.
					_taskListsElement.addAttribute("collect" , _collect.getText());
				}

				}

			}

		}

		@Override
		protected JComponent createInputPane() {
			JPanel panel = new JPanel(new BorderLayout());
			panel.setBorder(INPUT_PANE_BORDER);
			_xmlPanel = new XmlPanel("");
			_xmlPanel.setEditableItemEnable(false);
			_xmlPanel.setBorder(BorderFactory.createLineBorder(getBackground(), 10));
			_id = IBISComponentFactory.createTextField().withName("Id");
			_name = IBISComponentFactory.createTextField().withName("Name");
			_category = IBISComponentFactory.createTextField().withName("Category");
			_enabled = IBISComponentFactory.createCheckBox(BasePanel.getLangString("TasklistsPropertyEditorEnabled")).withName("Enabled");
			// In TableLayout, -2 sizes the label column to its preferred width and -1 lets the
			// field column fill the rest; the four rows share the height equally.
			double[][] sizes = { { -2, -1 }, {-1, -1, -1, -1}};
			JPanel attributes = new JPanel(new TableLayout(sizes));
			attributes.add(new JLabel(BasePanel.getLangString("TasklistsPropertyEditorId") + ": "), "0, 0, full, TOP");
			attributes.add(_id, "1, 0, full, TOP");
			attributes.add(new JLabel(BasePanel.getLangString("TasklistsPropertyEditorName") + ": "), "0, 1, full, TOP");
			attributes.add(_name, "1, 1, full, TOP");
			attributes.add(new JLabel(BasePanel.getLangString("TasklistsPropertyEditorCategory") + ": "), "0, 2, full, TOP");
			attributes.add(_category, "1, 2, full, TOP");
			attributes.add(_enabled, "1, 3, full, TOP");
			attributes.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

			panel.add(attributes, BorderLayout.SOUTH);
			panel.add(_xmlPanel, BorderLayout.CENTER);

			_entriesTable = new EntriesTable();
			TableDecorator decorator = new TableDecorator(_entriesTable, 5);

			JPanel collectPanel = new JPanel(new BorderLayout());
			collectPanel.add(new JLabel(BasePanel.getLangString("TasklistsPropertyEditorCollect") + ": "), BorderLayout.WEST);
			_collect = IBISComponentFactory.createTextField().withName("Collect");
			// _collect starts from the root's collect attribute when an element exists, while _id,
			// _name and _category stay empty until a row is selected.
			if (_taskListsElement != null) {
				_collect.setText(_taskListsElement.attributeValue("collect"));
			}
			collectPanel.add(_collect, BorderLayout.CENTER);
			collectPanel.setBorder(BorderFactory.createLineBorder(getBackground(), 10));

			// One listener serves all four fields, and its snapshot covers every field, so
			// whichever field loses focus, all changed fields are written.
			ElementFocusListener elementFocusListener = new ElementFocusListener();
			_id.addFocusListener(elementFocusListener);
			_name.addFocusListener(elementFocusListener);
			_category.addFocusListener(elementFocusListener);
			_collect.addFocusListener(elementFocusListener);

			// The collect field sits above the table at the top, the XmlPanel fills the centre and
			// the attribute grid sits at the bottom.
			JPanel north = new JPanel(new BorderLayout());
			north.add(decorator, BorderLayout.CENTER);
			north.add(collectPanel, BorderLayout.NORTH);

			panel.add(north, BorderLayout.NORTH);

			return panel;
		}

		/**
		 * Builds a standalone document for the XmlPanel from the tasklist's content. Each element
		 * child becomes the root in turn, so when there are several only the last remains.
		 * Comments are cloned and detached before they are added, and text nodes are dropped.
		 */
		public void setTasklist(Element taskListElement) {
			Document styleSheet = DocumentHelper.createDocument();
			List<Node> content = taskListElement.content();
			for (Node node : content) {
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					styleSheet.setRootElement(((Element)node).createCopy());
				} else if (node.getNodeType() == Node.COMMENT_NODE) {
					styleSheet.add(((Node)node.clone()).detach());
				}
			}

			// Missing attributes show as empty, and enabled is ticked only when the attribute is
			// exactly "true".
			_id.setText(taskListElement.attributeValue("id", ""));
			_name.setText(taskListElement.attributeValue("name", ""));
			_category.setText(taskListElement.attributeValue("category", ""));
			_enabled.setSelected("true".equals(taskListElement.attributeValue("enabled", "false")));
			if (styleSheet != null) {
				_xmlPanel.setDocument(styleSheet);
			}
			// The built-in tasklist with id "tasklist" cannot have its id or stylesheet changed
			// here, and canPerform refuses to delete it.
			boolean internal = isInternal(taskListElement.attributeValue("id"));
			_xmlPanel.setEditable(!internal);
			_xmlPanel.setOpenItemEnable(!internal);
			_xmlPanel.setTitle(taskListElement.attributeValue("name"));
			_id.setEditable(!internal);
			_xmlPanel.getTreeComponent().expandRow(0);
		}

		public Element getValue() {
			// Flushes the fields of the selected row before collect is set from its field. It then
			// returns the live element, not a copy, which the outer editDialog stores through
			// setValue.
			setActiveTasklistToValue(_entriesTable.getSelectedRow());
			_taskListsElement.addAttribute("collect", _collect.getText());
			return _taskListsElement;
		}

		/**
		 * Writes the fields and the XmlPanel document into the child whose id matches the table's
		 * id at row. Nothing is written when row is out of range or the id field is empty.
		 */
		private void setActiveTasklistToValue(int row) {
			if ((row >= 0) && (row < _entriesTable.getRowCount()) && (_id.getText().length() > 0)) {
				// The table id may already hold the edited id, because the focus listener updates
				// column 0 as well as the element.
				String id = _entriesTable.getValueAt(row, 0).toString();
				// first Tasklist child with this id, looked up without building an XPath from user input
				Element match = null;
				// Looks up the first Tasklist child with this id.
				for (Element candidate : _taskListsElement.elements("Tasklist")) {
					if (id.equals(candidate.attributeValue("id"))) {
						match = candidate;
						break;
					}
				}
				// indexOf over all child elements returns -1 when nothing matched. Only a match
				// is written.
				int idx = _taskListsElement.elements().indexOf(match);
				if (idx >= 0) {
					Element tasklist = _taskListsElement.elements().get(idx);
					tasklist.addAttribute("id", _id.getText());
					tasklist.addAttribute("name", _name.getText());
					tasklist.addAttribute("category", _category.getText());
					tasklist.addAttribute("enabled", "" + _enabled.isSelected());
					// Old content, comments included, is cleared, and only a copy of the panel's
					// root element is added back.
					if (tasklist.content() != null) {
						tasklist.content().clear();
					}
					Document stylesheet = _xmlPanel.getDocument();
					if (stylesheet != null && stylesheet.getRootElement() != null) {
						tasklist.add(stylesheet.getRootElement().createCopy());
					}
				}
			}
		}

		private Boolean isInternal(String id) {
			// True only for the id "tasklist"; null gives false.
			return "tasklist".equals(id);
		}

		@Override
		public String getComponentName() {
			return "Tasklist";
		}

		/**
		 * Holds one row per Tasklist child, in element order, with id, name and a derived flag.
		 */
		protected class EntriesTable extends BaseTable {

			/**
			 * The row whose values are loaded in the fields. The selection listener flushes it
			 * before loading a new row, and delete resets it to -1 so a removed row is never
			 * written.
			 */
			private int _lastSelectedRow = -1;

			private DeleteRowsAction _deleteAction;
			private CopyRowsAction _copyAction;
			private AppendRowsAction _newAction;

			public EntriesTable() {
				super(false, true);
				// Boolean cells render as a disabled, centred checkbox that is shown but cannot be
				// clicked.
				setDefaultRenderer(Boolean.class, new DefaultTableCellRenderer() {

					private final JCheckBox checkBox = new JCheckBox();
					{
						checkBox.setEnabled(false);
						checkBox.setHorizontalAlignment(SwingConstants.CENTER);
					}

					@Override
					public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
						checkBox.setSelected((Boolean)value);
						return checkBox;
					}

				});
				setColumnSelectionAllowed(false);
				setSingleSelection();
				setModel(new EntriesTableModel());

				getColumnModel().getColumn(2).setMaxWidth(70);

				getSelectionModel().addListSelectionListener(new ListSelectionListener() {

					// Stops a nested selection event from running this body again before it
					// finishes.
					private boolean inChange = false;
					@Override
					public void valueChanged(ListSelectionEvent e) {
						if (e.getValueIsAdjusting()) {
							return;
						}
						if (!inChange) {
							inChange = true;
							int row = getSelectedRow();
							if (row != -1) {
								// The previous row is flushed before setTasklist overwrites the
								// fields; in the other order the new row's values would be written
								// into the old element. Example: moving from row 0 to row 1 first
								// writes the fields into the child with row 0's id, then loads
								// Tasklist child 1.
								setActiveTasklistToValue(_lastSelectedRow);
								Element tasklist = _taskListsElement.elements("Tasklist").get(row);
								setTasklist(tasklist);
								_lastSelectedRow = row;
							} else {
								// On deselect the fields are cleared but the XmlPanel keeps its
								// document. _lastSelectedRow becomes -1, so the next selection
								// flushes nothing.
								_id.setText("");
								_name.setText("");
								_category.setText("");
								_enabled.setSelected(Boolean.FALSE);
								_lastSelectedRow = row;
							}
							inChange = false;
						}
					}

				});
			}

			public void setTaskLists(Element taskListsElement) {
				// Null leaves the table empty.
				if (taskListsElement == null) {
					return;
				}

				List<Element> taskListElements = taskListsElement.elements("Tasklist");
				for (Element taskListElement : taskListElements) {
					appendRow(taskListElement);
				}
			}

			@Override
			public EditRowAction<?> getEditSelectedRowAction() {
				return null;
			}

			@Override
			public AppendRowsAction getAppendRowAction() {
				// Created once and then reused.
				if (_newAction == null) {
					_newAction = new AppendRowsAction(BasePanel.getLangString("TasklistsPropertyEditorTableAppend")) {
						@Override
						public void appendTableRow() {
							// The new child gets a unique id made of "tasklist_" plus a guid. When
							// there is no root yet, an element named "TaskList" is created first.
							Element tasklist = TasklistsProperty.createTasklistElement("tasklist_"+Misc.guid(), "Tasklist");
							if (_taskListsElement == null) {
								_taskListsElement = DocumentHelper.createElement("TaskList");
							}
							_taskListsElement.add(tasklist);
							appendRow(tasklist);
						}
					};
				}
				return _newAction;
			}

			void appendRow(Element tasklist) {
				// Only id and name are stored; column 2 is computed from the id.
				Vector<Object> newRow = new Vector<Object>(2);
				newRow.add(tasklist.attributeValue("id", ""));
				newRow.add(tasklist.attributeValue("name", ""));
				int newRowIdx = ((EntriesTableModel)getBaseTableModel()).appendRow(newRow);
				// Selecting the new row fires the selection listener, which flushes the previous
				// row and loads this one.
				setRowSelectionInterval(newRowIdx, newRowIdx);
				scrollRectToVisible(new Rectangle(getCellRect(newRowIdx, 0, true)));
			}

			@Override
			public CopyRowsAction getCopyAction() {
				if (_copyAction == null) {
					_copyAction = new CopyRowsAction(this, BasePanel.getLangString("TasklistsPropertyEditorTableCopy")) {
						@Override
						protected Object getAdditionalData(int[] selectedRows) {
							return null;
						}

						@Override
						public void perform(ActionEvent event) throws VelnonexException {
							int row = getSelectedRow();
							if (row >= 0) {
								// The table row is used as an index into all child elements, so
								// table and children must stay in the same order.
								Element element = _taskListsElement.elements().get(row);
								element = element.createCopy();
								// The copy keeps every attribute and child but gets a fresh guid
								// id, so lookups by id still find one element.
								element.addAttribute("id", "tasklist_"+Misc.guid());
								_taskListsElement.add(element);
								appendRow(element);
								// lastRowIdx equals the new table row as long as rows and child
								// elements match one to one.
								int lastRowIdx = _taskListsElement.elements().size()-1;
								setRowSelectionInterval(lastRowIdx, lastRowIdx);
								scrollRectToVisible(new Rectangle(getCellRect(lastRowIdx, 0, true)));
							}
						}

						@Override
						public boolean canPerform() {
							// Always enabled; perform itself does nothing when no row is selected.
							return true;
						}
					};
				}
				return _copyAction;
			}

			@Override
			public PasteRowsAction getPasteAction() {
				return null;
			}

			@Override
			public CutRowsAction getCutAction() {
				return null;
			}

			@Override
			public DeleteRowsAction getDeleteSelectedRowsAction() {
				if (_deleteAction == null) {
					_deleteAction = new DeleteRowsAction(BasePanel.getLangString("TasklistsPropertyEditorTableDelete")) {

						@Override
						public void deletionDone(int[] idxs) {
							// With single selection only the first index is used. _lastSelectedRow
							// is cleared before the removal so the reselection below does not
							// flush the fields into the element that now holds that index.
							int row = idxs[0];
							if (row >= 0) {
								_lastSelectedRow = -1;
								// dom4j's elements() is a backed list, so removing from it removes
								// the child from the element.
								_taskListsElement.elements().remove(row);
							}
							// Example: with three rows, deleting row 2 leaves two, so row 1 is
							// selected; deleting row 0 selects the new row 0.
							if (getTable().getRowCount() > row) {
								setRowSelectionInterval(row, row);
							} else {
								int prevRowIdx = row-1;
								if (prevRowIdx >= 0) {
									setRowSelectionInterval(prevRowIdx, prevRowIdx);
								}
							}
						}

						@Override
						public boolean canPerform() {
							// Refused when nothing is selected and for the built-in "tasklist".
							if (super.canPerform() && (getSelectedRow() != -1)) {
								return !isInternal(_taskListsElement.elements().get(getSelectedRow()).attributeValue("id", ""));
							}
							return false;
						}

						@Override
						protected BaseTable getTable() {
							return EntriesTable.this;
						}
					};
				}
				return _deleteAction;
			}

			@Override
			public String getComponentName() {
				return "Entries";
			}

		}

		/**
		 * Rows are two-entry vectors holding id and name. Column 2 is derived: it is true for
		 * every id except "tasklist", and it is typed Boolean so the checkbox renderer applies.
		 */
		private class EntriesTableModel extends AbstractBaseTableModel<Vector<Object>> {

			private static final int COLUMN_ID = 0;
			private static final int COLUMN_NAME = 1;
			public static final int COLUMN_EDITABLE = 2;

			public EntriesTableModel() {
				super(
					new String[] {
						BasePanel.getLangString("TasklistsPropertyEditorId"),
						BasePanel.getLangString("TasklistsPropertyEditorTableHeaderName"),
						BasePanel.getLangString("TasklistsPropertyEditorTableHeaderActive")
					}
				);
			}

			@Override
			public Class<Vector<Object>> getRowClass() {
				// Unchecked cast; the class is Vector.
				return (Class<Vector<Object>>)new Vector<Object>(0).getClass();
			}

			@Override
			public Object getValueAt(Vector<Object> row, int columnIndex) {
				switch(columnIndex) {
					case COLUMN_ID:
						return row.get(COLUMN_ID);
					case COLUMN_NAME:
						return row.get(COLUMN_NAME);
					case COLUMN_EDITABLE:
						return !isInternal((String)row.get(COLUMN_ID));
				}
				// Any unknown column yields "".
				return "";
			}

			@Override
			public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
				Vector<Object> row = getRow(rowIndex);
				if (columnIndex == COLUMN_ID) {
					row.set(COLUMN_ID, aValue);
					fireTableCellUpdated(rowIndex, COLUMN_ID);
				} else if (columnIndex == COLUMN_NAME) {
					row.set(COLUMN_NAME, aValue);
					fireTableCellUpdated(rowIndex, COLUMN_NAME);
				}
			}

			@Override
			public Class<?> getColumnClass(int column) {
				if (column == COLUMN_EDITABLE) {
					return Boolean.class;
				}
				return super.getColumnClass(column);
			}

		}

	}

}

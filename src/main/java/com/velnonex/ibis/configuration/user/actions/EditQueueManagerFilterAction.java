/*
 * Lets a user edit a list of column/value filter pairs kept on a user entity, where the columns
 * come from VelnonexQueueTableDef.columns(). perform stores the selected entity in ibisUserEntity
 * and opens QueueManagerFilterDialog. The dialog shows the entity's column and filter lists as
 * String rows in a property sheet, and its OK listener writes the non-empty rows back into the
 * entity. If the dialog is not canceled, perform sends the entity's XML to the server.
 * columnNameMap turns raw column names into display names for the sheet rows and the add dialog's
 * list. It is built once, when the action is constructed.
 */
package com.velnonex.ibis.configuration.user.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.user.trees.users.UserTreeNode;
import com.velnonex.ibis.configuration.user.trees.users.UsersTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.property.I18nPropertyNameRenderer;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetPanel;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTable;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetTableModel;
import com.velnonex.ibis.server.log.VelnonexQueueTableDef;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.MetadataManagerHelper;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;

public abstract class EditQueueManagerFilterAction extends AbstractToolsetAction {

	/**
	 * Shared state: perform sets this before building the dialog, and the dialog's input pane and
	 * OK listener read and write it, so the assignment must come first.
	 */
	private IBISUserEntity ibisUserEntity = null;
	/**
	 * This field initializer runs during construction, so the language strings and server
	 * configuration are read once and later changes are not reflected.
	 */
	final private Map<String, String> columnNameMap = populateColumnsMap();

	public EditQueueManagerFilterAction() {
		super(BasePanel.getLangString("EditQMFilter"));
	}

	public void perform(ActionEvent e) throws VelnonexException {

		// This assumes exactly one selected node, which canPerform checks.
		UserTreeNode userTreeNode = this.getBaseTree().getSelectedNode();
		ibisUserEntity = userTreeNode.getUserEntity();
		QueueManagerFilterDialog propertyEditorQueueManagerFilterDialog =
				new QueueManagerFilterDialog(
				this.getBaseTree());
		propertyEditorQueueManagerFilterDialog.pack();

		propertyEditorQueueManagerFilterDialog.pack();

		propertyEditorQueueManagerFilterDialog.setLocationRelativeToOwner();

		propertyEditorQueueManagerFilterDialog.setVisible(true);
		// On cancel, the entity is not sent to the server.
		if (propertyEditorQueueManagerFilterDialog.isCanceled()) {
			return;
		}

		I_IBISClientInterface client = IBISClient.getBlockingInstance();

		// The fourth argument is read from the tree's selection again, not taken from
		// ibisUserEntity.
		client.modifyObject(
			CurrentUser.getName(),
			ibisUserEntity.getUserName(),
			"user###" + CurrentUser.getClientUID(),
			this.getBaseTree().getSelectedNode().getUserName(),
			ibisUserEntity.toXMLString());

	}
	public boolean canPerform() {

		// The action is disabled outright when an external identity provider is in use.
		boolean result = super.canPerform() && !IBISConfigurationSuite.isIsExternalIdentityProvider();

		if (result) {
			// Zero or several selected nodes disable the action.
			if (getBaseTree().getSelectedNodeCount() != 1) {
				return false;
			} else {

				//Current user
				result = isCurrentUserNodeSelected()
					//Root user
					|| CurrentUser.isUserRoot();
			}
		}
		return result;
	}
	/**
	 * This is true only for a user node whose name exactly matches (case-sensitively) the
	 * logged-in user.
	 */
	private boolean isCurrentUserNodeSelected() {
		UserTreeNode selectedNode = getBaseTree().getSelectedNode();
		if (selectedNode != null) {
			return selectedNode.isUser()
					&& selectedNode.getUserName().equals(CurrentUser.getName());
		} else {
			return false;
		}
	}

	/**
	 * Maps each table column to a display name: a language string if one is set, otherwise the
	 * user-defined column name. Columns with neither map to null.
	 */
	private Map<String, String> populateColumnsMap() {
		String[] qmEntries = VelnonexQueueTableDef.columns();
		
		Map<String, String> mapProperty = getUserDefinedColumns();
		Map<String, String> map = new HashMap<String, String>();
		for (String entry : qmEntries) {
			map.put(entry, getColumnValues(entry, mapProperty));
		}
		return map;
	}

	private Map<String, String> getUserDefinedColumns() {
		MapProperty props = ServerConfiguration.getProperty(ServerConfiguration.UserDefColumnsPropertiesDefault);
	    Map<String,String> map = new HashMap<String, String>();
		for (IBISProperty prop : props.getPropertyArray()) {
			String name = prop.getName();
			// Only the last character of the property name is kept as the suffix: for example,
			// "QueueManagerColumn3" becomes the key "is_userDefined3".
			if (name.startsWith("QueueManager")) {
				map.put("is_userDefined" + name.substring(name.length() - 1), 
						prop.getStringValue());
			}
		}
		return map;
	}

	private String getColumnValues(Object value, Map<String, String> mapProperty) {
		String columnName = getLangString((String)value);
		if (StringUtil.isNotSet(columnName)) {
			// This is a fallback used only when no language string exists for the column.
			columnName = mapProperty.get(value); 
		}
		return columnName;
	}

	public abstract UsersTree getBaseTree();

	private class QueueManagerFilterDialog extends AbstractDialog {

		private IBISPropertySheetPanel sheet;
		private IBISPropertySheetTable table;

		public QueueManagerFilterDialog(Component owner) {
			super(owner);
			buildDialog();
		}

		protected JComponent createInputPane() {
			table = new IBISPropertySheetTable() {
				public String getComponentName() {
					return "QueueManagerProperties";
				}
			};

			sheet = new QueueManagerFilterPanel(table);
			table.setPropertyNameRenderer(new I18nPropertyNameRenderer());
			table.setHeaderEnabled(true);
			table.getTableHeader().getColumnModel().getColumn(0).setHeaderValue(
				"Name");
			table.getTableHeader().getColumnModel().getColumn(1).setHeaderValue(
				"Value");
			// Index i of the column list pairs with index i of the filter list.
			Vector<String> filterColumns = ibisUserEntity.getColumnList();
			Vector<String> filterDataList = ibisUserEntity.getFilterList();

			// Existing rows are loaded only when both lists are non-null, non-empty and of equal
			// size; otherwise the sheet starts empty.
			if (filterColumns != null && filterDataList != null) {
				if(!filterDataList.isEmpty()
						  && filterColumns.size() == filterDataList.size()) {
				IBISProperty[] ibisProperties = new IBISProperty[filterColumns.size()];
				for (int index = 0; index < filterColumns.size(); index++) {
					IBISProperty p = PropertyFactory.createProperty("String");
					String name = filterColumns.get(index);
					p.setName(name);
					// A column name missing from columnNameMap gets a null display name.
					p.setDisplayName(columnNameMap.get(name));
					p.setValue(filterDataList.get(index));
					ibisProperties[index] = p;
				}
				setProperties(ibisProperties);
			}
			}

			// Only String is allowed, which the OK listener's cast to String depends on.
			sheet.supportedTypes = new String[] { "String" };
			sheet.setDescriptionFeatureVisible(false);

			sheet.setBorder(INPUT_PANE_BORDER);
			sheet.setFeatureModifyEnabled(true);

			return sheet;
		}

		protected String getDialogTitle() {
			return getLangString("PropertyEditorQueueManagerFilterTitle");
		}

		protected String getDialogDescription() {
			return getLangString("");
		}

		protected JComponent getFirstFocusComponent() {

			return null;
		}

		/**
		 * No check is made; every row's content is filtered when OK is pressed.
		 */
		protected boolean validateDialog() {

			return true;
		}

		/** Task for installing dialog specific listeners. */
		protected void installDialogSpecificListeners() {
			// This writes into ibisUserEntity; perform sends it only if the dialog is not
			// canceled.
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					IBISProperty[] ibisQMFilterProperties =
						((IBISPropertySheetTableModel) sheet.getTable().
						 getModel()).getIBISProperties();
					Vector<String> columnFilterList = new Vector<String>();
					Vector<String> filterDataList = new Vector<String>();
					for (IBISProperty ibisProperty : ibisQMFilterProperties) {
						String propertyName = ibisProperty.getName();
						String propertyValue = (String) ibisProperty.getValue();
						// A row is kept only if both its name and its value pass StringUtil.isSet,
						// so an empty row is dropped and both lists stay the same length.
						if (StringUtil.isSet(propertyName) && StringUtil.isSet(propertyValue)) {
							columnFilterList.add(propertyName);
							filterDataList.add(propertyValue);
						}
					}
					// Both lists are replaced as a whole, with entries in sheet order and paired
					// by index.
					ibisUserEntity.setColumnList(columnFilterList);
					ibisUserEntity.setFilterList(filterDataList);
				}
			});
		}

		public void setProperties(IBISProperty[] properties) {
			( (IBISPropertySheetTableModel) sheet.getTable().getModel()).
				setProperties(properties);
		}

		public IBISProperty[] getProperties() {
			return ( (IBISPropertySheetTableModel) sheet.getTable().getModel()).
				getIBISProperties();
		}

		public String getComponentName() {
			return "QMFilterProperty";
		}
	}

	private class QueueManagerFilterPanel extends IBISPropertySheetPanel {
		public QueueManagerFilterPanel(IBISPropertySheetTable table) {
			super(table);
		}

		protected JPopupMenu getPopupMenu() {
			return new DefaultPropertySheetPopupMenu();
		}

		protected class DefaultPropertySheetPopupMenu extends ISPopupMenu {
			public DefaultPropertySheetPopupMenu() {
				// The selection is read once when the menu is built, so Copy and Delete are
				// enabled according to the row selected at that moment.
				IBISProperty property = getTable().getSelectedProperty();

				addActionMenuItem(getAddAction());
				addSeparator();
				addActionMenuItem(getCopyAction(), property != null);
				addSeparator();
				// Delete is offered only for a selected property that is editable.
				addActionMenuItem(getDeleteAction(),
									   property != null && property.isEditable());
			}
		}

		protected AbstractAction getCopyAction() {
			return new DefaultCopyPropertyAction() {
				public void perform(ActionEvent e) throws VelnonexException {
					IBISProperty property = getTable().getSelectedProperty();
					// The copy keeps the same column name, so the sheet can hold two rows for one
					// column, and the OK listener keeps both.
					IBISProperty copy = property.copy(property.
						getName());
					copy.setNew(true);
					((IBISPropertySheetTableModel) getTable().getModel()).
						addProperty(copy);
				}
			};
		}

		protected AbstractAction getDeleteAction() {
			return new DefaultDeletePropertyAction() {
				public void perform(ActionEvent e) throws VelnonexException {
					if (getTable().getSelectedProperty() != null) {
						String propertyName = getTable().
							getSelectedProperty().getDisplayName();
						int option = IBISMessage.getInstance().showQuestion(
							QueueManagerFilterPanel.this,
							BasePanel.
							getLangString(
								"PropertySheetPanelDeleteDialogQuestion",
								(Object[]) new String[] {propertyName}),
							JOptionPane.YES_NO_OPTION
							);
						// Any answer other than YES, including closing the question, leaves the
						// row in place.
						if (option != JOptionPane.YES_OPTION) {
							return;
						} else {
							IBISPropertySheetTableModel m =
								((IBISPropertySheetTableModel) getTable().
								 getModel());
							m.removeProperty(getTable().getSelectedProperty());
						}
					}
				}
			};
		}

		protected AbstractAction getAddAction() {
			return new DefaultAddPropertyAction() {

				public void perform(ActionEvent e) throws VelnonexException {

					DefaultAddPropertyDialog dialog = getAddDialog1();
					dialog.pack();

					dialog.setLocationRelativeTo(dialog.getOwner());
					// Sized after positioning, so the dialog is placed by its packed size and then
					// resized to 400 by 350.
					dialog.setSize(400, 350);

					dialog.setVisible(true);
					if (dialog.isCanceled()) {
						return;
					} else {
						// New rows start as String properties with a single-space value and are
						// marked new.
						IBISProperty prop = null;
						prop = PropertyFactory.createProperty("String");
						prop.setValue(" ");
						MetadataManagerHelper.resetMetadataValue(prop);
						prop.setNew(true);
						// The raw column name becomes the property name, which the OK listener
						// later stores in the column list.
						String name = dialog.getPropertyType();
						prop.setName(name);

						// User defined columns are shown with their configured names
						if (dialog. getPropertyType().contains("is_userDefined")) {
						   name = columnNameMap.get(dialog.getPropertyType());
						}
						prop.setDisplayName(name);
						((IBISPropertySheetTableModel) getTable().getModel()).
							addProperty(prop);
					}
				}
			};
		}

		protected DefaultAddPropertyDialog getAddDialog1() {
			return new DefaultAddPropertyDialog();
		}

		private class DefaultAddPropertyDialog
			extends  AbstractDialog {

			protected JList<String> myPropertyType;

			public DefaultAddPropertyDialog() {
				super(QueueManagerFilterPanel.this);
				buildDialog();
			}

			protected String getDialogTitle() {
				return getLangString("PropertySheetPanelAddDialogTitle");
			}

			protected String getDialogDescription() {
				return getLangString("PropertySheetPanelAddDialogColumnInfo");
			}

			public String getPropertyType() {
				return myPropertyType.getSelectedValue();
			}

			protected JComponent getFirstFocusComponent() {
				return myPropertyType;
			}

			protected boolean validateDialog() {

				return true;
			}

			protected JComponent createInputPane() {
				JPanel inputPanel = new JPanel(new GridBagLayout());
				inputPanel.setBorder(INPUT_PANE_BORDER);

				GridBagConstraints c = new GridBagConstraints();

				JLabel jlPropertyType = new JLabel(BasePanel.getLangString(
					"PropertySheetPanelAddDialogColumnName"));
				jlPropertyType.setAlignmentY(JLabel.TOP_ALIGNMENT);
				c.gridx = 0;
				c.gridy = 1;
				c.weightx = 0;
				c.weighty = 0;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.anchor = GridBagConstraints.NORTH;
				c.insets.bottom = 0;
				c.insets.right = 5;
				inputPanel.add(jlPropertyType, c);

				int i = 0;
				// The list holds raw column names, and MyListCellRenderer shows them through
				// columnNameMap.
				myPropertyType = new JList<String>(VelnonexQueueTableDef.columns());
				myPropertyType.setVisibleRowCount(20);
				myPropertyType.setCellRenderer(new MyListCellRenderer());

				// With a row selected, this tries to preselect the list entry equal to that
				// property's type name; otherwise the first column is selected.
				if (getTable().getSelectedProperty() != null) {
					myPropertyType.setSelectedValue(PropertyFactory.
						getInstance().getTypeForClass(getTable().
						getSelectedProperty().getClass()), true);
				} else {
					myPropertyType.setSelectedIndex(i);
				}
				myPropertyType.setSelectionMode(
					ListSelectionModel.SINGLE_SELECTION);
				c.gridx = 1;
				c.gridy = 1;
				c.weightx = 1;
				c.weighty = 1;
				c.fill = GridBagConstraints.BOTH;
				c.anchor = GridBagConstraints.NORTH;
				c.insets.bottom = 0;
				c.insets.right = 0;
				inputPanel.add(ScrollPaneFactory.createScrollPane(
					myPropertyType), c);
				return inputPanel;
			}

			private class MyListCellRenderer
			extends  DefaultListCellRenderer {

				public Component getListCellRendererComponent(JList list,
															  Object value,
															  int index,
															  boolean isSelected,
															  boolean cellHasFocus) {
					super.getListCellRendererComponent(list, value, index,
													   isSelected, cellHasFocus);
					// The rendered text comes only from columnNameMap; a column with no entry gets
					// null text.
					String columnName = columnNameMap.get(value);
					setText(columnName);
					return this;
				}
			}

			public String getComponentName() {
				return "AddQMColumnNameProperty";
			}
		}
	}
}

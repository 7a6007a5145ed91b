package com.velnonex.ibis.configuration.utils.db;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.processdatalogger.DBUtils;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 
 * 
 * This dialog asks for a table name either for creating a new table or a renamed table.
 */
public class TableNameDialog extends AbstractDialog {

	/** mode for adding a new table */
	public final static int TABLE_ACTION_NEW = 0;
	/** mode for renaming an existing table */
	public final static int TABLE_ACTION_RENAME = 1;
	
	/** text field for the table name */
	private IBISJTextField fTableNameTextField = null;
	/** text field for the old table name */
	private IBISJTextField oldTableNameTextField = null;

	/** table name collection to check existing tables */
	private Collection<String> _tables = null;
	
	/**  the mode of the dialog (TABLE_ACTION_NEW or TABLE_ACTION_RENAME)*/
	private int _action = TABLE_ACTION_NEW;
	
	/**  attribute to store the old table name at rename*/
	private String _oldTableName = "";
	
	

	/**
	 * Constructor for the table name dialog
	 *
	 * @param parent
	 *            The parent component.
	 * @param existingTables collection of the existing table names
	 * @param oldTableName the old table name
	 * @param action the mode of the dialog
	 */
	public TableNameDialog(Component parent, Collection<String> existingTables, String oldTableName, int action) {
		super(parent);
		_tables = existingTables;
		_action = action;
		_oldTableName = oldTableName;

		// The constructor parameters are stored first so that building the dialog sees the final
		// _action and _oldTableName.
		buildDialog();
		setTitle(getTitle());
	}

	/**
	 * Creates the dialog components.
	 */
	@Override
	protected JComponent createInputPane() {

		JPanel inputPanel = new JPanel(new PropertyLayout());
		inputPanel.setBorder(INPUT_PANE_BORDER);

		// In rename mode, a read-only field shows the old name above the editable one. In new mode
		// oldTableNameTextField stays null.
		if (_action == TABLE_ACTION_RENAME) {
		    
	        JLabel oldTableNameLabel = new JLabel(getLangString("db.wizard.dialog.tableName.input.oldName") + ":");
	        
	        this.oldTableNameTextField = IBISComponentFactory.createTextField(_oldTableName, 25)
	                                                                          .withName("OldTableName");
	        this.oldTableNameTextField.setEditable(false);
	        
	        inputPanel.add(oldTableNameLabel);
	        inputPanel.add(oldTableNameTextField);
		}
		
		JLabel tableNameLabel = new JLabel(BasePanel.getLangString("db.wizard.dialog.tableName.input.name") + ":");
		
		// The field is prefilled with _oldTableName, which is empty when called for a new table,
		// and fully selected so typing replaces it.
		this.fTableNameTextField = IBISComponentFactory.createTextField(
				_oldTableName, 25).withName("TableName");
		fTableNameTextField.setEditable(true);	
		fTableNameTextField.setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", getLangString("LimitedIdentifierString"));
		fTableNameTextField.setAllowWhitespaces(false);
		fTableNameTextField.setMaxChars(200);
		fTableNameTextField.selectAll();
		
	
		inputPanel.add(tableNameLabel);
		inputPanel.add(fTableNameTextField);

		return inputPanel;
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogDescription()
	 */
	@Override
	protected String getDialogDescription() {
	    if (_action == TABLE_ACTION_RENAME) {
	        return getLangString("db.wizard.dialog.tableName.renameTable.description");
	    } else {
	        return getLangString("db.wizard.dialog.tableName.addTable.description");
	    }
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogTitle()
	 */
	@Override
	protected String getDialogTitle() {
	    if (_action == TABLE_ACTION_RENAME) {
	        return getLangString("db.wizard.dialog.tableName.renameTable.title");
	    } else {
	        return getLangString("db.wizard.dialog.tableName.addTable.title");
	    }
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#
	 *      getFirstFocusComponent()
	 */
	@Override
	protected JComponent getFirstFocusComponent() {
		return fTableNameTextField;
	}

	/**
	 * Returns the table name.
	 * 
	 * @return The table name.
	 */
	public String getTableName() {
	    // Surrounding whitespace is trimmed, so input of only spaces becomes "" and fails the
	    // empty-name check.
	    return this.fTableNameTextField.getText().trim();
	}

	/**
	 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#validateDialog()
	 */
	@Override
	protected boolean validateDialog() {
		String tableName = this.getTableName();
		
		// Checks run in this order: empty name, duplicate of an existing name, reserved system
		// table. The first failing check selects the whole text and shows its error.
		if (tableName.equals("")) {
			fTableNameTextField.selectAll();
			return showError(fTableNameTextField, "db.wizard.error.missingTableName");
		}
		
		// A name equal to an existing one apart from case, such as "Orders" when "ORDERS" exists,
		// counts as a duplicate.
		if(StringUtil.equalsIgnoreCase(tableName, _tables)){
			fTableNameTextField.selectAll();
			return showError(fTableNameTextField, "db.wizard.error.dublicateTableName");
		}
		
		if(DBUtils.isVelnonexSystemTable(tableName)){
			fTableNameTextField.selectAll();
			return showError(fTableNameTextField, "db.wizard.error.tableNameNotAllowed");
		}

	    return true;
	}

	@Override
	public String getComponentName() {
		return "TableName";
	}

}

/*
 * Edits a set of name/value parameters in a table dialog: createInputPane builds the parameter
 * table inside a TableDecorator, setModel fills it from a map, and getValueMap turns the rows back
 * into a map. setModel, getValueMap and setViewMode use fields that only createInputPane assigns,
 * so they throw NullPointerException if called before it has run.
 */
package com.velnonex.ibis.plugins.db.dialogs.specificparams;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class DBConnectionSpecificParameterDialog extends AbstractDialog {
	
    private DBConnectionSpecificParameterTable fParameterTable;
    private TableDecorator decorator;


	public DBConnectionSpecificParameterDialog(Component parent) {
		super(parent);
		buildDialog();
		setTitle(getDialogTitle());
	}

	protected JComponent createInputPane() {
		JPanel panel = new JPanel(new BorderLayout());

		panel.setBorder(INPUT_PANE_BORDER);
		
		fParameterTable = new DBConnectionSpecificParameterTable();
		decorator = new TableDecorator(fParameterTable);
        panel.add(decorator, BorderLayout.CENTER);
		
		return panel;
	}


	@Override
	protected String getDialogDescription() {
		return null;
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("DBConnectionSpecific.Dialog.Title");
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return fParameterTable;
	}

	@Override
	protected boolean validateDialog() {
		// Accepts any content; duplicate names are instead refused by the table while a name cell
		// is being edited.
		return true;
	}

	
	public void setModel(Map<String,String> specificParameters){
		// Rows are cleared first so repeated calls replace the content instead of adding to it; a
		// null map leaves the table empty.
		fParameterTable.getBaseTableModel().deleteAllRows();
		if (specificParameters != null){
			Set<Map.Entry<String, String>> entries = specificParameters.entrySet();
			for (Map.Entry<String, String> entry : entries) {
				// One row per map entry, in the map's iteration order.
				DBConnectionSpecificParameterTableRow row = new DBConnectionSpecificParameterTableRow(entry.getKey(), entry.getValue());
				((DBConnectionSpecificParameterTableModel)fParameterTable.getBaseTableModel()).appendRow(row);
			}
		}
	}
	
	public Map<String, String> getValueMap(){
		List<DBConnectionSpecificParameterTableRow> rows = ((DBConnectionSpecificParameterTableModel)fParameterTable.getBaseTableModel()).getRows();
		// If two rows share a name, the later row's value overwrites the earlier one in the
		// returned map.
		Map<String, String> values = new HashMap<String, String>(rows.size());
		for (DBConnectionSpecificParameterTableRow row : rows) {
			values.put(row.getName(), row.getValue());
		}
		return values;
	}
	
	public void setViewMode(boolean viewMode) {
		// The flag is inverted: view mode true disables the decorated table, false enables it
		// again.
		decorator.setEnabled(!viewMode);
	}
}

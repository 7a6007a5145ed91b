/*
 * Dialog for editing a list of namespace URIs as table rows. listTableModel is set only in
 * createInputPane, so setData and getData work only after that method has run.
 */
package com.velnonex.ibis.plugins.xmlformatter;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class NamespaceListDialog extends AbstractDialog {
	private NamespaceListTableModel listTableModel = null;

	public NamespaceListDialog(Component component) {
		super(component);

		buildDialog();
	}

	@Override
	protected JComponent createInputPane() {
		listTableModel = new NamespaceListTableModel();
		NamespaceListTable listTable = new NamespaceListTable(listTableModel);
		TableDecorator decorator = new TableDecorator(listTable);

		// Panel
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add(decorator, BorderLayout.CENTER);

		return panel;

	}
	
	/**
	 * Returns a new list of strings copied from the rows, so later table edits do not change it.
	 */
	public List<String> getData() {
		List<StringBuffer> rows = listTableModel.getRows();
		List<String> dataList = new ArrayList<String>(rows.size());
		for(StringBuffer row : rows)
		{
			dataList.add(row.toString());
		}
		return dataList;
	}

	@Override
	protected String getDialogDescription() {
		return getLangString("XMLFormatterDialogNSListDescription");
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("XMLFormatterDialogNSList");
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		// No component is given initial focus.
		return null;
	}
	
	
	/**
	 * Appends after any existing rows rather than replacing them.
	 */
	public void setData(List<String> dataList) {
		for(int i = 0; i < dataList.size(); i++)
		{
			String data = dataList.get(i);
			listTableModel.appendRow(new StringBuffer(data));
		}
	}

	@Override
	protected boolean validateDialog() {
		// Accepts any content, including empty rows.
		return true;
	}

	@Override
	public String getComponentName() {
		return "NamespaceList";
	}

}

/*
 * Points at one table cell so that a value can be written into it and the table redrawn
 * afterwards.
 */
package com.velnonex.ibis.configuration.form;

class FormTableComponent {

	private int _row;
	private int _col;
	private FormTable _table;
	
	
	public FormTableComponent(int row, int col, FormTable table) {
		this._row = row;
		this._col = col;
		this._table = table;
	}
	
	public void setValue(String value) {
		_table.setValueAt(value, _row, _col);
	}
	
	public void refresh() {
		// Needs the table to have a parent container.
		_table.getParent().invalidate();
		_table.validate();
		_table.repaint();
	}
	

}

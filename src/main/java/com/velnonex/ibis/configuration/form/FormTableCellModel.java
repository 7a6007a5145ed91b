/*
 * Stores an editor object and an optional name for each cell, and exposes the editors' values as
 * the table's data. Rows are created on demand: any lookup past the last row appends empty rows
 * and reports them as inserted, and any column past a row's end appends empty cells. getTableData
 * walks every row and column and writes a Table/Row/Column dom4j document with each cell's value
 * text and name.
 */
package com.velnonex.ibis.configuration.form;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Data Model for JTable. 
 * Contains cell editors (and due to JTable implementation also cell renderers).
 *
 */
public class FormTableCellModel extends AbstractTableModel implements TableModel{
	
	/**
	 * Grows only through getRow and shrinks only through removeRow.
	 */
	private ArrayList<FormRow> _rows = new ArrayList<FormTableCellModel.FormRow>();
	
	/**
	 * The length of this array is the column count, independent of how many cells any row holds.
	 */
	private Object[] _columnIdentifier;
	
	public class FormCell {
		
		private String _name;
		private FormTableCellEditor _cellEditor;
		
		public void setName(String name) {
			this._name = name;
		}
		
		public void setEditor(FormTableCellEditor cellEditor) {
			this._cellEditor = cellEditor;
		}
		
		public String getName() {
			return _name;
		}
		
		public FormTableCellEditor getEditor() {
			return _cellEditor;
		}
				
	}
	
	public class FormRow {
		
		private ArrayList<FormCell> _cells = new ArrayList<FormCell>();
		
		/**
		 * Pads the row with empty cells up to idx, so reading an unset column yields a cell with a
		 * null editor and name.
		 */
		public FormCell getCell(int idx) {
			checkCells(idx);
			return _cells.get(idx);
		}

		/**
		 * Unlike getCell, this does not grow the row: the cell at idx has to exist already.
		 */
		public void clearCell(int idx) {
			FormCell cell = _cells.get(idx);
			cell.setEditor(null);
			cell.setName(null);
		}
		
		public void setCell(int idx, FormCell cell) {
			checkCells(idx);
			_cells.set(idx, cell);
		}
		
		/**
		 * For size 1 and idx 3, this adds cells 1, 2 and 3.
		 */
		private void checkCells(int idx) {
			int size = _cells.size();
			for(int i = size; i <= idx; i++) {
				_cells.add(new FormCell());
			}
		}
		
	}
	
		
	public FormTableCellModel(String[] columnNames ) {
		_columnIdentifier = columnNames;
	}
		
	/**
	 * We can use the _columnIdentifier array to get the number of columns.
	 */
	public int getColumnCount() {
		return _columnIdentifier.length;
	}
	
	/**
	 * We determine the number of rows from the number of
	 * elements in the rows list.
	 */
	public int getRowCount() {
		return _rows.size();
	}
	
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return true;
	}
	
	/**
	 * Takes the class of row 0's value in that column, so one row decides the class for the whole
	 * column; with no rows, or a null value, it is Object.
	 */
	public Class getColumnClass(int columnIndex) {
		if (getRowCount() > 0){
			Object value = getValueAt(0, columnIndex);
			if (value != null){
				return value.getClass();
			}
			return Object.class;
		}
		return Object.class;
	}
		
	public void setValueAt(Object aValue, int row, int column) {
		// Null values and cells without an editor are ignored, and no update event fires for them.
		if (aValue != null){
			FormTableCellEditor editor = getEditor(row, column);
			if (editor != null){
				editor.setValue(aValue);
				fireTableCellUpdated(row, column);
			}
		}
	}
	
	public Object getValueAt(int row, int column) {
		FormTableCellEditor editor = getEditor(row, column);
		if (editor != null){
			return editor.getValue();
		}
		return null;
	}

	public void setColumnIdentifiers(Object[] newIdentifiers) {
		_columnIdentifier = newIdentifiers;
	}
	
	public String getColumnName(int column) {
	    if (_columnIdentifier != null) {
	    	return _columnIdentifier[column].toString();
	    } else {
	    	return "";
	    }
	}
	
	public Document getTableData() {
		Document document = DocumentHelper.createDocument(DocumentHelper.createElement("Table"));
		for (int r=0; r<getRowCount(); r++) {
			Element rowElement = document.getRootElement().addElement("Row");
			rowElement.addAttribute("id", Integer.toString(r));
			for (int c=0; c<getColumnCount(); c++) {
				// A missing editor or value writes empty text, so every cell still gets a Column
				// element.
				String value = "";
				FormTableCellEditor editor = this.getEditor(r, c);
				if (editor != null) {
					Object object = editor.getValue();
					if (object != null) {
						value = object.toString();
					}
				}
				Element columnElement = rowElement.addElement("Column");
				columnElement.addAttribute("id", Integer.toString(c));
				// The name attribute appears only for cells given a name through addName.
				String name = getName(r, c);
				if (name != null) {
					columnElement.addAttribute("name", name);
				}
				columnElement.addText(value != null ? value : "");
			}
		}
		return document;
	}
	
	private FormRow getRow(int idx) {
		int size = _rows.size();
		// One insert event covers all new rows: with size 2 and idx 4, rows 2 to 4 are added and
		// that range is reported.
		if(idx >= size) {
			for(int i = size; i <= idx; i++) {
				_rows.add(new FormRow());	
			}
			fireTableRowsInserted(size, idx);
		}
		return _rows.get(idx);
	}
	
	public void addEditor(int row, int col, FormTableCellEditor e) {
		FormCell cell = getRow(row).getCell(col);
		cell.setEditor(e);
	}

	public void removeEditor(int row, int col) {
		getRow(row).clearCell(col);
	}

	public void removeRow(int row) {
		// Later rows shift down by one, so callers deleting several rows remove them from highest
		// to lowest.
		_rows.remove(row);
		fireTableRowsDeleted(row, row);
	}

	
	public FormTableCellEditor getEditor(int row, int col) {
		return getRow(row).getCell(col).getEditor();
	}
	
	public TableCellRenderer getRenderer(int row, int col){
		FormTableCellEditor editor = getEditor(row, col);
		// The cast relies on each editor also being a renderer; a null editor gives a null
		// renderer.
		return (TableCellRenderer)editor;
	}

	public void addName(int row, int col, String name) {
		getRow(row).getCell(col).setName(name);
	}
	
	public String getName(int row, int col) {
		return getRow(row).getCell(col).getName();
	}
	
}

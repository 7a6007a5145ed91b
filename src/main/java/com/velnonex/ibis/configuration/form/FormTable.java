/*
 * Shows a grid whose cells each hold their own editor component. A FormTableCellModel serves as
 * both the JTable model and the store of per-cell editors and renderers. Values go in through
 * setValueAt or setDataFromDocument and come out as a dom4j document through getDocument. When the
 * table is expandable and enabled, a right-click popup lets the user add a row copied from the
 * clicked row's editors, or remove the selected rows.
 */
package com.velnonex.ibis.configuration.form;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

import org.dom4j.Document;
import org.dom4j.Element;

public class FormTable extends JTable {

	/**
	 * Per-cell editor store that getCellEditor and getCellRenderer read from; it has to be the
	 * same object JTable uses as its model, which the constructor and setDocument both ensure.
	 */
	protected FormTableCellModel cellModel = null;
	protected ISPopupMenu _popupMenu;
	/**
	 * Row under the last right-click, used as the copy source when the popup's add action runs.
	 */
	private int _mouseRow = 0;
	/**
	 * Off by default; the popup only opens while this is set.
	 */
	private boolean _expandable = false;


	/**
	 * Removes from the last entry backwards, so no removal shifts an index still to be removed,
	 * given ascending input as getSelectedRows gives: for {1, 3}, row 3 goes first, then row 1.
	 */
	public void removeRows(int[] rows) {
		for (int i = rows.length - 1; i >= 0; i--) {
			cellModel.removeRow(rows[i]);
		}
	}

	public Document getDocument() {
		return cellModel.getTableData();
	}

	public void setDocument(Document document) {
		// Builds a separate table from the document's root through ComponentFactory and takes over
		// its cell model and table model; that table object itself is not kept.
		FormTable table = (FormTable) new ComponentFactory(null,
				document.getRootElement(), false).createTable(document
				.getRootElement());
		this.cellModel = table.getCellModel();
		setModel(table.getModel());
	}

	public void setDataFromDocument(Document document) {
		int r=0;
		int c=0;

		// Rows and columns are matched by their order among Row and Column children, not by any id
		// attribute; a cell with no editor ignores its value in the model.
		Iterator rowsIterator = document.getRootElement().elementIterator("Row");
		while(rowsIterator.hasNext()){
			Element row = (Element)rowsIterator.next();
			c=0;
			Iterator colsIterator = row.elementIterator("Column");
			while(colsIterator.hasNext()){
				Element column = (Element)colsIterator.next();
				setValueAt(column.getText(), r, c);
				c++;
			}
			r++;
		}
	}

	public void addRow(int copyFrom) {
		// The new row goes after the last one; addEditor creates it in the model on first use.
		int addIndex = this.getRowCount();
		FormTableCellEditor cellEditor = null;
		// Going from the last column down means the first addEditor call pads the new row with
		// cells up to that index, e.g. with three columns, column 2 creates cells 0 to 2.
		for (int i = this.getColumnCount() - 1; i >= 0; i--) {
			cellEditor = this.getCellEditor(copyFrom, i);	
			//create clone
			if(cellEditor instanceof FormTableButtonEditor){
				// Button and image editors get a new component with the same text and icon, so two
				// rows never share one Swing component.
				cellEditor = new FormTableButtonEditor(new JButton(((FormTableButtonEditor)cellEditor)._button.getText(),((FormTableButtonEditor)cellEditor)._button.getIcon()));
			}else if(cellEditor instanceof FormTableImageEditor){
				cellEditor = new FormTableImageEditor(new JLabel(((FormTableImageEditor)cellEditor)._image.getIcon()));
			}else if(cellEditor instanceof FormTableEditor){
				// Colors are read before cloning because the new editor's constructor derives its
				// own background and selection colors from its component; they are written back
				// onto the clone afterwards.
				Color c1 = ((FormTableEditor)cellEditor)._backgroudColor;
				Color c2 = ((FormTableEditor)cellEditor)._warningColor;
				Color c3 = ((FormTableEditor)cellEditor)._backgroundSelectionColor;
				// Only text field, check box and combo box components are cloned; any other
				// component leaves the source editor itself in the new row.
				JComponent c = cellEditor.getFormComponent();
				// TODO: This is not very generic because it relies on the used editor components and not on the formdef
				if(c instanceof JTextField){
					cellEditor = new FormTableEditor(new JTextField(((JTextField)c).getText()),c2, c.isOpaque());
				}else if(c instanceof JCheckBox){
					JCheckBox cb = new JCheckBox(((JCheckBox)c).getText());
					cb.setSelected(((JCheckBox)c).isSelected());
					cellEditor = new FormTableEditor(cb,c2,c.isOpaque());
				}else if(c instanceof JComboBox){
					JComboBox orignalComboBox =(JComboBox)c;
					// Items are copied into a new Vector so the clone gets its own combo box
					// model.
					Vector data = new Vector();
					for(int j = 0; j<orignalComboBox.getItemCount();j++){
						data.add(orignalComboBox.getItemAt(j));
					}
					JComboBox cb = new JComboBox(data);
					cb.setSelectedItem(((JComboBox)c).getSelectedItem());
					cellEditor = new FormTableEditor(cb, c2, c.isOpaque());
				}
				//set values of clone
				((FormTableEditor)cellEditor)._backgroudColor = c1;
				((FormTableEditor)cellEditor)._backgroundSelectionColor = c3;
			}
			cellModel.addEditor(addIndex, i, cellEditor);
		}
		// Row height is copied only after the editors exist, since the row is created by the first
		// addEditor call.
		this.setRowHeight(addIndex, this.getRowHeight(copyFrom));
	}

	private void init() {
		// With reordering turned off, convertColumnIndexToModel can treat view and model column
		// indexes as equal.
		this.getTableHeader().setReorderingAllowed(false);
		this.setBackground(Color.white);
		_popupMenu = new ISPopupMenu();
		_popupMenu.add(new AbstractAction(BasePanel.getLangString("FormTableAddRow")) {
			public void actionPerformed(ActionEvent e) {			
				addRow(_mouseRow);
			}
		});
		_popupMenu.add(new AbstractAction(BasePanel.getLangString("FormTableRemoveRows")) {
			public void actionPerformed(ActionEvent e) {
				removeRows(getSelectedRows());				
			}
		});
		this.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if(isEnabled() && SwingUtilities.isRightMouseButton(e) && _expandable) {
					// The row is recorded before the menu shows, so a later add action copies the
					// row that was clicked.
					_mouseRow = rowAtPoint(e.getPoint());
					_popupMenu.show(FormTable.this, e.getX(), e.getY());
				}
			}
		});
	}

	public FormTable(FormTableCellModel cellModel) {
		// The cell model doubles as the JTable model, so value calls and editor lookups act on one
		// store.
		super(cellModel, null, null);
		this.cellModel = cellModel;
		init();
	}

	/**
	 * Replaces only the editor store, not the model JTable holds, so callers have to keep the two
	 * in step.
	 */
	public void setCellModel(FormTableCellModel cellModel) {
		this.cellModel = cellModel;
	}

	public int convertColumnIndexToModel(int viewColumnIndex) {
		return viewColumnIndex;

	}

	public FormTableCellModel getCellModel() {
		return cellModel;
	}

	/**
	 * Each cell's renderer is its editor cast to TableCellRenderer; every editor class in this
	 * package implements both.
	 */
	public TableCellRenderer getCellRenderer(int row, int col) {
		Object value = cellModel.getRenderer(row, col);
		return (TableCellRenderer) value;
	}

	/**
	 * Null when no cell model is set or the cell has no editor; asking for a row past the end
	 * grows the model.
	 */
	public FormTableCellEditor getCellEditor(int row, int col) {
		FormTableCellEditor tableCellEditor = null;
		if (cellModel != null) {
			tableCellEditor = cellModel.getEditor(row, col);
		}
		return tableCellEditor;
	}

	public boolean isExpandable() {
		return _expandable;
	}

	public void setExpandable(boolean expandable) {
		this._expandable = expandable;
	}

}

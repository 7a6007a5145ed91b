/*
 * A read-only table in which the user picks one or several aliases. It has three columns: a marker
 * column, the alias name and the description. A custom selection model turns a click on a selected
 * row into a deselect. It keeps one row selected when selection is mandatory, and it refuses any
 * range that contains an alias on its unselectable list. The cell renderer draws a check icon in
 * the marker cell of selected rows and shows unselectable rows disabled. Appending, editing and
 * deleting rows are not offered.
 */
package com.velnonex.ibis.configuration.utils.alias;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.ImageServer;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class SelectAliasTable extends BaseTable {

	private static final long serialVersionUID = 1L;

	public static final String COMPONENT_NAME = "alias.selectAliasTable";
	
	public SelectAliasTable(boolean allowMultiSelect) {
	  this(allowMultiSelect, false);
	}
	
	public SelectAliasTable(boolean allowMultiSelect, boolean mandatorySelection) {
		super(false);
		setBaseTableModel(new SelectAliasTableModel(this));
		// The model reports String for every column, so this renderer draws all cells.
		setDefaultRenderer(String.class, new ActiveAliasCellRenderer());
		setComponentName(COMPONENT_NAME);
		// Column 0 is the narrow marker column that holds the check icon, and column 2 is the
		// description.
		getColumnModel().getColumn( 2 ).setPreferredWidth( 50 );
		getColumnModel( ).getColumn( 0 ).setMaxWidth( 20 );
		// avoid resizing on first column
		getColumnModel( ).getColumn( 0 ).setResizable( false );
		setSelectionModel(new SelectAliasSelectionModel(mandatorySelection, this));
		if ( allowMultiSelect ) {
			setMultipleIntervalSelection();
		} else {
			setSingleSelection();
		}
	}

	@Override
	public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
		// Toggle is always passed as false. With extend also false, JTable calls
		// setSelectionInterval for the clicked row, where SelectAliasSelectionModel handles a
		// click on an already selected row.
		super.changeSelection(rowIndex, columnIndex, false, extend);
	}

	@Override
	public void doDoubleClickAction() {
	}


	@Override
	public AppendRowsAction getAppendRowAction() {
		// not implemented
		return null;
	}


	@Override
	public EditRowAction<?> getEditSelectedRowAction() {
		// not implemented
		return null;
	}


	@Override
	public DeleteRowsAction getDeleteSelectedRowsAction() {
		// not implemented
		return null;
	}
	
	public String getSelectedAliasName() {
		// The name is read through the table's getValueAt at the selected row.
		int row = getSelectedRow();
		// column 1 holds the alias name
		return (String) getValueAt(row, 1);
	}
	
	public void addEntry(String aliasName, String desc) {
		AliasTableEntry tableEntry = new AliasTableEntry(
		  aliasName, 
		  desc
		  );
		((SelectAliasTableModel)getBaseTableModel()).appendRow( tableEntry );
	}

	@Override
	public String getName() {
		if (getComponentName() != null) {
			return getComponentName();
		}
		return super.getName();
	}
	
	/**
	 * Selects the first row whose alias name equals the given name. A null name or a name with no
	 * match leaves the selection unchanged.
	 */
	public void setSelectedAliasName(String aliasName) {
		if ( aliasName == null ) {
			return;
		}
		SelectAliasTableModel tableModel = (SelectAliasTableModel) getBaseTableModel( );
		for ( int i = 0; i < tableModel.getRowCount( ); i++ ) {
			if ( tableModel.getRow( i ).getAliasName( ).equals( aliasName ) ) {
				setSelectedRow( i, true );
				break;
			}
		}
	}
	
	private static class ActiveAliasCellRenderer extends DefaultTableCellRenderer {

	  /**
	   * The icon is static, so it is loaded once and shared by every renderer instance.
	   */
	  private static ImageIcon check = ImageServer.getInstance().getImageIcon("14x14/colored/validation_unittest_ok_14.png");

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) {      
      
      // hasFocus is passed as false, so the default renderer never draws a focus border on a cell.
      Component cmp = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
      // The renderer component is reused for every cell, so the icon drawn in the marker column
      // has to be cleared here. Name and description cells are disabled for unselectable aliases.
      if (column > 0) {
        
        ((JLabel)cmp).setIcon(null);
        
        AliasTableEntry entry = ((SelectAliasTableModel)table.getModel()).getRow(row);
        if (!((SelectAliasSelectionModel)table.getSelectionModel()).isSelectable(entry.getAliasName())) {
          cmp.setEnabled(false);
        } else {
          cmp.setEnabled(true);
        }
        
      } else {
        // The marker cell is always enabled and shows the check icon only on selected rows.
        cmp.setEnabled(true);
        
        if (isSelected) {
          ((JLabel)cmp).setIcon(check);
        }        
      }
      
      return cmp;
    }
  }
	
  private static class SelectAliasSelectionModel extends DefaultListSelectionModel {
    
    /**
     * Rows whose alias name appears here cannot be selected, and their name and description cells
     * render disabled.
     */
    private List<String> unselectables = new ArrayList<>();
    
    private boolean mandatorySelection = false;
    
    private final SelectAliasTable table;
    
    public SelectAliasSelectionModel(boolean mandatorySelection, SelectAliasTable table) {
      this.mandatorySelection = mandatorySelection;
      this.table = table;
    }
    
    @Override
    public void setSelectionInterval(int index0, int index1) {
      // Clicking a selected row removes it. When selection is mandatory and the selection is then
      // empty, the row is selected again. For example, if row 3 is the only selected row, it is
      // removed, the selection is empty, and the recursive call finds row 3 unselected and
      // reselects it, so row 3 stays selected.
      if (super.isSelectedIndex(index0)) {
  
        super.removeSelectionInterval(index0, index1);
        if (this.isSelectionEmpty() && (mandatorySelection)) {
          setSelectionInterval(index0, index0);
        }
      } else {
        
        // The bounds may arrive in either order. One unselectable entry makes the whole request
        // ignored: a range from 2 to 5 with row 4 unselectable selects nothing.
        for (int i = Math.min(index0, index1); i <= Math.max(index0, index1); ++i) {
          AliasTableEntry entry = ((SelectAliasTableModel)table.getModel()).getRow(i);
          if ((entry != null) && (unselectables.contains(entry.getAliasName()))) {
          
            // ignore this selection because it contains unselectable entries
            return;
          
          }
        }
        
        // Mode 0 is ListSelectionModel.SINGLE_SELECTION, where the selection is replaced. In the
        // other modes the range is added, so clicking another row extends the existing selection
        // instead of replacing it.
        if ( 0 == this.getSelectionMode() ) {
          super.setSelectionInterval(index0, index1);
        } else {
          super.addSelectionInterval(index0, index1);
        }
      }
    }
    
    public boolean isSelectable(String aliasName) {
      return !unselectables.contains(aliasName);
    }
  }
}

package com.velnonex.ibis.configuration.ui.table.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.BaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTableResourceBundle;
import com.velnonex.ibis.configuration.ui.table.BaseTableRowTransferable;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Works like CopyRowsAction, but removes the rows from the model after they are placed on the
 * clipboard.
 */
public class CutRowsAction extends AbstractToolsetAction {

	private static final long serialVersionUID = 1L;
	private final BaseTable baseTable;
	
	
	public CutRowsAction(BaseTable baseTable) {
		super(new BaseTableResourceBundle().getLangString("Cut.Action.Title"), 
				ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_CUT));
		this.baseTable = baseTable;
		
		// Ctrl+X triggers the action.
		KeyStroke cutKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK);
		setAcceleratorKey(cutKeyStroke);
	}

	@Override
	public boolean canPerform() {
		if (super.canPerform()) {
			return getSelectedTableRows().length > 0 && baseTable.isClipboardAvailable();
		}
		
		return false;
	}
	
	@Override
	public void perform(ActionEvent event)
			throws VelnonexException {
		
		int[] selectedRows = getSelectedTableRows();
		// The selection is read again at run time, so an empty selection cuts nothing.
		if (selectedRows.length == 0) {
			return;
		}
		Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		
		BaseTableRowTransferable<?> transferable = 
			getTableModel().getTransferable(selectedRows, getAdditionalData(selectedRows));
		
		// The clipboard is filled before the rows are deleted, so the transferable is built while
		// the rows still exist in the model.
		systemClipboard.setContents(transferable, transferable);
		// remove the cut rows from the model
		getTableModel().deleteRows(selectedRows);
		
		// The indexes passed to deleteRows are the ones returned by getSelectedRows, without
		// conversion.
		rowCut();
	}


	
	/**
	 * This callback method will be triggered after the selected
	 * rows where cut to the clipboard.
	 * 
	 * The first remaining row will be selected.
	 */
	protected void rowCut() {
		 ((AbstractBaseTableModel) getTableModel()).fireTableDataChanged();
		 // Selects the first remaining row only if any are left; an empty table keeps no
		 // selection.
		 if (baseTable.getRowCount() > 0) {
			baseTable.setSelectedRow(0, true);
		}
	}
	
	/**
	 * @param selectedRows
	 * 			the rows get the additional data from
	 *            and which are about to be copied into a
	 *            {@link BaseTableRowTransferable}
	 * 
	 * @return an object that is used for the additional data
	 *         inside of the {@link BaseTableRowTransferable}
	 */
	protected Object getAdditionalData(int[] selectedRows){
		return baseTable.getCopyActionAdditionalData(selectedRows);
	}
	
	protected int[] getSelectedTableRows() {
		return baseTable.getSelectedRows();
	}
	
	protected BaseTableModel<?> getTableModel() {
		return baseTable.getBaseTableModel();
	}
	
}

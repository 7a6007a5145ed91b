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
 * Copies the selected rows to the clipboard as a {@link BaseTableRowTransferable}.
 */
public class CopyRowsAction extends AbstractToolsetAction {

	private static final long serialVersionUID = 1L;
	private final BaseTable baseTable;

	public CopyRowsAction(BaseTable baseTable) {
		this(baseTable, new BaseTableResourceBundle().getLangString("Copy.Action.Title"));
	}
	
	public CopyRowsAction(BaseTable baseTable, String name) {
		super(name, ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_COPY));
		this.baseTable = baseTable;
		
		KeyStroke copyKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
		setAcceleratorKey(copyKeyStroke);
	}

	@Override
	public boolean canPerform() {
		if (super.canPerform()) {
			// Needs at least one selected row and an available clipboard.
			return getSelectedTableRows().length > 0 && baseTable.isClipboardAvailable();
		}

		return false;
	}

	@Override
	public void perform(ActionEvent event)
			throws VelnonexException {

		int[] selectedRows = getSelectedTableRows();
		// The selection is read again at run time, so an empty selection copies nothing.
		if (selectedRows.length == 0) {
			return;
		}
		Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

		BaseTableRowTransferable<?> transferable =
				getTableModel().getTransferable(selectedRows, getAdditionalData(selectedRows));

		// The transferable also serves as clipboard owner and is told when other contents replace
		// it.
		systemClipboard.setContents(transferable, transferable);
		rowCopied();

	}

	/**
	 * This callback method will be triggered after the selected
	 * rows where copied to the clipboard.
	 * 
	 * The selection will be preserved
	 */
	protected void rowCopied() {
		// The selection is saved before the refresh because a full data change clears a JTable
		// selection. It is restored afterwards.
		int[] idxs = getSelectedTableRows();
		((AbstractBaseTableModel) getTableModel()).fireTableDataChanged();
		baseTable.setSelectedRows(idxs, true);
	}

	/**
	 * @param selectedRows
	 *            the rows get the additional data from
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

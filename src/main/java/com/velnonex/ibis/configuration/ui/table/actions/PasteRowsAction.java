/*
 * Pastes rows from the system clipboard into the given BaseTable when the clipboard holds data in
 * the table model's own data flavor. perform reads the contents as a
 * BaseTableRowTransferable.TransferData, hands its additional data to the table first, then the
 * rows, then refreshes the model and selects the last row. Each step goes through a protected
 * method that delegates to the table, so subclasses can override any one of them.
 */
package com.velnonex.ibis.configuration.ui.table.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.BaseTableModel;
import com.velnonex.ibis.configuration.ui.table.BaseTableResourceBundle;
import com.velnonex.ibis.configuration.ui.table.BaseTableRowTransferable;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * 
 * Action for pasting rows to a table from the systems clipboard
 * 
 */
public class PasteRowsAction extends AbstractToolsetAction {

    private static final long serialVersionUID = 1L;

    private static final IBISTracer TRACER = IBISTracer.getTracer(PasteRowsAction.class);

    private final BaseTable baseTable;

    public PasteRowsAction(final BaseTable baseTable) {
        super(new BaseTableResourceBundle().getLangString("Paste.Action.Title"), ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_PASTE));
        this.baseTable = baseTable;
        KeyStroke pasteKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK);
        setAcceleratorKey(pasteKeyStroke);
    }

    @Override
    public boolean canPerform() {
        if (super.canPerform()) {
            // Availability is decided by the table; perform still tests the flavor again before
            // reading.
            return baseTable.isClipboardContentAvailable();
        }
        return false;
    }

    @Override
    public void perform(final ActionEvent ev) throws VelnonexException {
        try {
            Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // If the clipboard no longer holds the model's flavor, nothing is pasted and no
            // message is shown.
            if (systemClipboard.isDataFlavorAvailable(getTableModel().getDataFlavor())) {
                Transferable systemClipboardTransferable = systemClipboard.getContents(null);
                BaseTableRowTransferable.TransferData transferData = (BaseTableRowTransferable.TransferData) systemClipboardTransferable
                        .getTransferData(getTableModel()
                                .getDataFlavor());
                // insert the additional data before pasting the rows
                this.insertAdditionalData(transferData.getAdditionalData());

                pasteData(transferData);
                rowPasted();
            }
        } catch (Exception ex) {
            // Any failure, such as an unsupported flavor, an IOException from getTransferData or a
            // failed cast, is traced and shown with its stack trace instead of being thrown on.
            TRACER.error("actionPerformed()", ex);
            IBISMessage.getInstance().showErrorStackTrace(ex);
        }
    }

    /**
     * The cast requires the model to be an AbstractBaseTableModel. After the full refresh the last
     * row is selected, e.g. row 6 in a 7-row table; the count check skips this on an empty table.
     */
    protected void rowPasted() {
        ((AbstractBaseTableModel) baseTable.getBaseTableModel()).fireTableDataChanged();
        if (baseTable.getRowCount() > 0) {
            baseTable.setSelectedRow(baseTable.getRowCount() - 1, true);
        }
    }

    /**
     * The model supplies the data flavor used both to test and to read the clipboard.
     */
    protected BaseTableModel<?> getTableModel() {
        return baseTable.getBaseTableModel();
    }

    protected void insertAdditionalData(final Object additionalData) {
        baseTable.pasteAdditionalData(additionalData);
    }

    protected void pasteData(final BaseTableRowTransferable.TransferData<?> transferData) {
        baseTable.pasteTableRows(transferData);
    }

}

/*
 * Base class for table rename actions bound to F2. canPerform enables the action only for exactly
 * one selected row whose format is either not an available EDI format or is licensed, and perform
 * hands off to the subclass's renameTableFile. Subclasses also supply the table that the selection
 * is read from.
 */
package com.velnonex.ibis.configuration.ui.table.actions;

import com.velnonex.ibis.configuration.ruleeditor.LicenseUtil;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.BaseTableResourceBundle;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.KeyStroke;

public abstract class RenameAction extends AbstractToolsetAction {
    protected RenameAction() {
        this(new BaseTableResourceBundle().getLangString("Rename.Action"));
    }

    protected RenameAction(String name) {
        super(name, null);
        // A modifier mask of 0 means F2 alone, with no Ctrl, Shift or Alt.
        KeyStroke appendRowKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
        setAcceleratorKey(appendRowKeyStroke);
    }

    @Override
    public boolean canPerform() {
        if(super.canPerform() && getTable().getSelectedRowCount() == 1) {
            // The format is read from column 0 of the single selected row, the same column the
            // download action checks.
            String format = (String) ((List) getTable().getSelectedRowValues().get(0)).get(0);
            return !LicenseUtil.isEDIFormatAvailable(format) || LicenseUtil.isEDIFormatLicensed(format);
        }
        return false;
    }

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        renameTableFile();
    }

    public abstract void renameTableFile();

    /**
     * @return the table the action is tied to
     */
    public abstract BaseTable getTable();

}

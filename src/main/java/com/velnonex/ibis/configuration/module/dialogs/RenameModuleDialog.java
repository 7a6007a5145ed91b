package com.velnonex.ibis.configuration.module.dialogs;

import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.dialogs.AbstractRenameDialog;

import java.awt.Component;

/**
 * Simply extends the abstract rename dialog by some checks done by the module class.
 */
public class RenameModuleDialog extends AbstractRenameDialog
{

    /**
      * @param parent the parent
      * @param oldValue - the old name of the module
      */
    public RenameModuleDialog(final Component parent, final String oldValue)
    {
        super(parent, oldValue);
    }

    @Override
    protected String getDialogTitle()
    {
        return getLangString("RenameModuleTitle");
    }

    @Override
    protected String getDialogDescription()
    {
        return null;
    }

    @Override
    protected boolean validateDialog()
    {
        // The module name check only runs once the base validation has passed, so at most one
        // message appears.
        if (!super.validateDialog())
        {
            return false;
        }
        return externalValidationCheck();
    }

    /**
     * Checks whether the new name entered is a valid module name.
     * <p/>
     * It shows a warning message if it is not.
     *
     * @return <code>true</code> if the new name is a valid module name, <code>false</code> otherwise.
     */
    protected boolean externalValidationCheck()
    {
        final StringBuilder externalCheckwarnings = new StringBuilder();
        // validModuleName fills the builder, and its text becomes the body of the warning.
        if (!ModuleHelper.validModuleName(getNewName(), externalCheckwarnings))
        {
            IBISMessage.getInstance().showWarning(this,
                                      externalCheckwarnings.toString(), getLangString("MissingInput"));
            // The rejected name is selected and focused so the user can type over it at once.
            getNewNameTextField().selectAll();
            requestFocus(getNewNameTextField());
            return false;
        }
        return true;
    }

    @Override
    public String getComponentName()
    {
        return "Rename";
    }

}

/*
 * Base dialog for renaming: it shows the old name read-only and an editable new-name field
 * pre-filled with it. validateDialog checks the trimmed new name in a fixed order and stops at the
 * first error. It rejects an empty name, then a name equal to the old one, then a clash with any
 * name passed through setExistingNames, ignoring case. Callers can set the existing names at any
 * time before validation.
 */
package com.velnonex.ibis.configuration.utils.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class AbstractRenameDialog extends AbstractDialog
{
    private String oldName;
    private List<String> existingNames;
    private IBISJTextField oldNameTextField;
    private IBISJTextField newNameTextField;

    public AbstractRenameDialog(Component parent, String oldName)
    {
        super(getTopParentFrame(parent));
        this.oldName = oldName;
        // oldName is assigned first because the input pane seeds both text fields from it.
        buildDialog();
    }

    @Override
    protected JComponent createInputPane()
    {
        JLabel oldWorkflowNameLabel = new JLabel(getLangString("OldWorkflowName") + ":");
        oldNameTextField =
            IBISComponentFactory.createTextField(oldName, 25).withName("OldName");
        oldNameTextField.setEditable(false);

        JLabel newWorkflowNameLabel = new JLabel(getLangString("NewWorkflowName") + ":");
        newNameTextField =
            IBISComponentFactory.createTextField(oldName, 25).withName("NewName");
        // Pre-selecting the copied old name lets typing replace it at once.
        newNameTextField.selectAll();
        // The pattern matches a leading dot or any run of characters other than letters, digits,
        // hyphen, underscore, dot and space; the second argument is the message text shown with
        // it.
        newNameTextField.setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i",
                getLangString("LimitedIdentifierString"));
        newNameTextField.setAllowWhitespaces(false);
        newNameTextField.setMaxChars(200);

        JPanel panel = new JPanel(new PropertyLayout());
        panel.setBorder(INPUT_PANE_BORDER);

        panel.add(oldWorkflowNameLabel);
        panel.add(oldNameTextField);
        panel.add(newWorkflowNameLabel);
        panel.add(newNameTextField);

        return panel;
    }

    @Override
    protected JComponent getFirstFocusComponent()
    {
        return newNameTextField;
    }

    /**
     * Surrounding whitespace is trimmed, so "  a  " is validated and returned as "a".
     */
    public String getNewName()
    {
        return newNameTextField.getText().trim();
    }

    public IBISJTextField getNewNameTextField()
    {
        return newNameTextField;
    }

    public String getOldName()
    {
        return oldName;
    }

    public void setExistingNames(List<String> existingNames)
    {
        this.existingNames = existingNames;
    }

    @Override
    protected boolean validateDialog()
    {
        // Example: with old name "Order", entering "Order" fails as unchanged. "order" passes that
        // case-sensitive check but still fails the duplicate check if "Order" is in existingNames,
        // because that comparison ignores case.
        final String newName = getNewName();
        if (StringUtil.isNotSet(newName))
        {
            return showError(getNewNameTextField(),
                "Repository.RenameDirectory.dialog.validation.noInput");
        }

        if (getOldName().equals(newName))
        {
            newNameTextField.selectAll();
            return showError(getNewNameTextField(), "Rename.Error.NamesAreTheSame");
        }

        // existingNames stays null until setExistingNames is called; in that case the duplicate
        // check is skipped.
        if (existingNames != null && !existingNames.isEmpty())
        {
            for (String existingName : existingNames)
            {
                if (newName.equalsIgnoreCase(existingName))
                {
                    return showError(getNewNameTextField(),
                        "Repository.RenameObject.Error.FileNameAlreadyExists");
                }
            }
        }

        return true;
    }
}

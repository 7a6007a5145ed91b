/*
 * Lets the user rename a plugin group. The current name is shown in a read-only field, and a
 * second field, prefilled with the same name, takes the new one. Validation rejects a blank name,
 * a name equal to the current one, and a name that PluginTreeData reports as existing. The caller
 * gets both names back: the old one exactly as passed to the constructor, and the new one trimmed.
 */
package com.velnonex.ibis.configuration.admin.dialogs;

import com.velnonex.ibis.configuration.admin.PluginTreeData;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;

import javax.swing.JComponent;

@SuppressWarnings("serial")
public class PluginGroupRenameDialog extends AbstractDialog {

    private PluginTreeData myPluginTreeData;

    private String oldPluginGroupName;
    private IBISJTextField oldPluginGroupNameText;
    private IBISJTextField newPluginGroupNameText;

    public PluginGroupRenameDialog(final Component frame,
            final PluginTreeData pluginTreeData, final String oldPluginGroupName) {
        super(frame);
        setName("Dialog:RenamePluginGroup");
        this.oldPluginGroupName = oldPluginGroupName;
        myPluginTreeData = pluginTreeData;
        buildDialog();
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("plugin.group.rename.title");
    }

    @Override
    protected String getDialogDescription() {
        return getLangString("plugin.group.rename.description");
    }

    public String getOldPluginGroupName() {
        return oldPluginGroupName;
    }

    public String getNewPluginGroupName() {
        return newPluginGroupNameText.getText().trim();
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return newPluginGroupNameText;
    }

    @Override
    protected boolean validateDialog() {
        String groupName = getNewPluginGroupName();
        if (StringUtil.isNotSet(groupName)) {
            return showError(newPluginGroupNameText,
                    "plugin.group.rename.error.MissingPluginGroupName");
        }
        // The comparison happens after trimming and is case-sensitive. With old name "Tools", an
        // entry of " Tools " is rejected as the same name, while "tools" goes on to the existence
        // check.
        if (oldPluginGroupName.equals(groupName)) {
            return showError(newPluginGroupNameText,
                    "plugin.group.rename.error.SamePluginGroupName");
        }
        // Passes true as the second argument, unlike the new-group dialog.
        if (myPluginTreeData.checkIfPluginGroupExists(groupName, true)) {
            return showError(newPluginGroupNameText,
                    "plugin.group.rename.error.PluginGroupNameExistsAlready");
        }
        return true;
    }

    @Override
    protected JComponent createInputPane() {
        oldPluginGroupNameText = IBISComponentFactory.createTextField(oldPluginGroupName, 25).withName("OldPluginGroupName");
        // Read-only; it only displays the name being renamed.
        oldPluginGroupNameText.setEditable(false);
        newPluginGroupNameText = IBISComponentFactory.createTextField(oldPluginGroupName, 25).withName("NewPluginGroupName");
        newPluginGroupNameText.setAllowWhitespaces(false);
        newPluginGroupNameText.setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i",
                getLangString("LimitedIdentifierString"));
        // Selecting the prefilled name lets the first keystroke replace it.
        newPluginGroupNameText.selectAll();
        DialogPanel panel = new DialogPanel();
        panel.setBorder(INPUT_PANE_BORDER);
        panel.addAsRow("plugin.group.rename.old.label", oldPluginGroupNameText);
        panel.addAsRow("plugin.group.rename.new.label", newPluginGroupNameText);
        return panel;
    }

    @Override
    public String getComponentName() {
        return "RenamePluginGroup";
    }
}

/*
 * Asks for the name of a new plugin group in a dialog with a single text field. It refuses a blank
 * name and a name that PluginTreeData already reports as an existing group. createInputPane()
 * creates the field, so getPluginGroupName(), and the validation that uses it, depend on the pane
 * having been built. The caller reads the accepted name, trimmed, from getPluginGroupName().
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
public class PluginGroupNewDialog extends AbstractDialog {

    private final PluginTreeData myPluginTreeData;

    private IBISJTextField pluginGroupNameText;

    public PluginGroupNewDialog(Component frame, final PluginTreeData pluginTreeData) {
        super(frame);
        myPluginTreeData = pluginTreeData;
        buildDialog();
        setTitle(getDialogTitle());
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("plugin.group.new.title");
    }

    @Override
    protected String getDialogDescription() {
        return getLangString("plugin.group.new.description");
    }

    public String getPluginGroupName() {
        return pluginGroupNameText.getText().trim();
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return pluginGroupNameText;
    }

    @Override
    protected boolean validateDialog() {
        // The name is trimmed before both checks, so "  Tools " is tested and returned as "Tools".
        // The group lookup runs only after the blank check passes.
        String groupName = getPluginGroupName();
        if (StringUtil.isNotSet(groupName)) {
            return showError(pluginGroupNameText,
                    "plugin.group.new.error.MissingPluginGroupName");
        }
        // The second argument is false here, while the rename dialog passes true for the same
        // lookup.
        if (myPluginTreeData.checkIfPluginGroupExists(groupName, false)) {
            return showError(pluginGroupNameText,
                    "plugin.group.new.error.PluginGroupNameExistsAlready");
        }
        return true;
    }

    @Override
    protected JComponent createInputPane() {
        pluginGroupNameText = IBISComponentFactory.createTextField(25).withName("PluginGroupName");
        pluginGroupNameText.setName("TextField:PluginGroupName");
        pluginGroupNameText.setAllowWhitespaces(false);
        // The pattern matches a leading dot, or any run of characters other than letters, digits,
        // hyphen, underscore, dot and space. The message key is handed over with the pattern for
        // the field to use.
        pluginGroupNameText.setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i",
                getLangString("LimitedIdentifierString"));
        DialogPanel panel = new DialogPanel();
        panel.setBorder(INPUT_PANE_BORDER);
        panel.addAsRow("plugin.group.new.label",
                pluginGroupNameText);
        return panel;
    }

    @Override
    public String getComponentName() {
        return "NewPluginGroup";
    }
}

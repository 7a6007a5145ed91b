/*
 * Shows an existing plugin's settings in a dialog made of three titled groups: general data,
 * client side and server side. The constructor stores the PluginData and then calls buildDialog().
 * createInputPane() reads that PluginData to prefill every text field, so the fields stay null
 * until the input pane has been created. Name and group are shown read-only, while the comment,
 * client class, client comment, image, server class and server comment can be changed.
 * validateDialog() checks the two class fields, and the public getters return each field's text
 * trimmed for the caller.
 */
package com.velnonex.ibis.configuration.admin.dialogs;

import com.velnonex.ibis.configuration.admin.PluginTreeData;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.server.data.PluginData;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class PluginEditDialog extends AbstractDialog {

    private PluginTreeData myPluginTreeData;
    /**
     * Source of every field's initial value. It must be non-null by the time the input pane is
     * built, because createInputPane() calls its getters with no null check.
     */
    private PluginData myPluginData;

    private IBISJTextField textPluginName;
    private IBISJTextField textPluginGroup;
    private IBISJTextField textPluginComment;
    private IBISJTextField textPluginClientClass;
    private IBISJTextField textPluginClientComment;
    private IBISJTextField textPluginImage;
    private IBISJTextField textPluginServerClass;
    private IBISJTextField textPluginServerComment;

    public PluginEditDialog(final Component frame,
            final PluginTreeData pluginTreeData, final PluginData pluginData) {
        super(frame);
        myPluginTreeData = pluginTreeData;
        myPluginData = pluginData;
        // Called only after both data fields are assigned, so anything built through
        // createInputPane() can read myPluginData.
        buildDialog();
        setTitle(getDialogTitle());
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("plugin.edit.title");
    }

    @Override
    protected String getDialogDescription() {
        return null;
    }

    /**
     * Each getter trims, so text entered as "  x  " comes back as "x". Calling a getter before
     * createInputPane() has created the fields throws a NullPointerException.
     */
    public String getPluginName() {
        return textPluginName.getText().trim();
    }
    
    public String getPluginGroup() {
        return textPluginGroup.getText().trim();
    }

    public String getPluginComment() {
        return textPluginComment.getText().trim();
    }

    public String getClientPluginClass() {
        return textPluginClientClass.getText().trim();
    }

    public String getClientPluginComment() {
        return textPluginClientComment.getText().trim();
    }

    public String getClientPluginImage() {
        return textPluginImage.getText().trim();
    }

    public String getServerPluginClass() {
        return textPluginServerClass.getText().trim();
    }

    public String getServerPluginComment() {
        return textPluginServerComment.getText().trim();
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        // Focus starts on the comment because the two fields above it, name and group, are not
        // editable.
        return textPluginComment;
    }

    @Override
    protected boolean validateDialog() {
        // The checks run in order and stop at the first failure. That failure is reported on its
        // field through showError, and showError's return value becomes the result. The client
        // class must be set and must load by its untrimmed text; the server class only has to be
        // set.
        final String newPluginClientClass = textPluginClientClass.getText();
        if (StringUtil.isNotSet(newPluginClientClass)) {
            return showError(textPluginClientClass,
                    "plugin.error.MissingClientPluginClass");
        }
        try {
            // Class.forName also runs the class's static initializers. Only ClassNotFoundException
            // is turned into a field error here.
            Class.forName(newPluginClientClass);
        } catch (ClassNotFoundException ex) {
            return showError(textPluginClientClass,
                    "plugin.error.WrongPluginClientClass");
        }
        final String newPluginServerClass = textPluginServerClass.getText();
        // The server class is only checked for presence; it is not loaded.
        if (StringUtil.isNotSet(newPluginServerClass)) {
            return showError(textPluginServerClass,
                    "plugin.error.MissingServerPluginClass");
        }
        return true;
    }

    @Override
    protected JComponent createInputPane() {
        // plugin data
        final DialogGroupPanel pluginPanel = new DialogGroupPanel(getLangString("plugin.meta.title"));
        // Name and group are made read-only, so getPluginName() and getPluginGroup() return the
        // values taken from myPluginData, trimmed.
        textPluginName = IBISComponentFactory.createTextField(
                        myPluginData.getPluginName()).withName("PluginName");
        textPluginName.setEditable(false);
        pluginPanel.addAsRow("plugin.meta.name", textPluginName);
        textPluginGroup = IBISComponentFactory.createTextField(
                        myPluginData.getPluginGroup()).withName("PluginGroup");
        textPluginGroup.setEditable(false);
        pluginPanel.addAsRow("plugin.meta.group", textPluginGroup);
        textPluginComment = IBISComponentFactory.createTextField(
                        myPluginData.getPluginComment(), 30).withName("PluginComment");
        pluginPanel.addAsRow("plugin.meta.comment", textPluginComment);
        // client data
        final DialogGroupPanel clientPanel = new DialogGroupPanel(getLangString("plugin.client.title"));
        textPluginClientClass = IBISComponentFactory.createTextField(
                        myPluginData.getClientJavaClass(), 30).withName("PluginClientClass");
        clientPanel.addAsRow("plugin.client.class", textPluginClientClass);
        textPluginClientComment = IBISComponentFactory.createTextField(
                        myPluginData.getClientComment(), 30).withName("PluginClientComment");
        clientPanel.addAsRow("plugin.client.comment", textPluginClientComment);
        textPluginImage = IBISComponentFactory.createTextField(
                        myPluginData.getImageName(), 30).withName("PluginClientImage");
        clientPanel.addAsRow("plugin.client.image", textPluginImage);
        // server data
        final DialogGroupPanel serverPanel = new DialogGroupPanel(getLangString("plugin.server.title"));
        textPluginServerClass = IBISComponentFactory.createTextField(
                        myPluginData.getServerJavaClass(), 30).withName("PluginServerClass");
        serverPanel.addAsRow("plugin.server.class", textPluginServerClass);
        textPluginServerComment = IBISComponentFactory.createTextField(
                        myPluginData.getServerComment(), 30).withName("PluginServerComment");
        serverPanel.addAsRow("plugin.server.comment", textPluginServerComment);
        // done
        DialogPanel.normalizeDividerPosition(pluginPanel, clientPanel, serverPanel);
        // The groups are added to the outer panel in the order general, client, server.
        final JPanel panel = new JPanel(new RowLayout());
        panel.setBorder(AbstractDialog.INPUT_PANE_BORDER);
        panel.add(pluginPanel);
        panel.add(clientPanel);
        panel.add(serverPanel);
        return panel;
    }

    @Override
    public String getComponentName() {
        return "PluginEdit";
    }
}

/*
 * Collects the data for a new plugin in a dialog of three titled groups, general, client and
 * server, laid out as in the edit dialog but starting from blank or default values. Name and group
 * are chosen from combo boxes. The names come from PluginConfigPanel, and the groups come from
 * PluginTreeData without the "Administration Tools" entry, with the group passed to the
 * constructor preselected. The client class field starts with ConnectorEditorPanel's class name,
 * so the untouched default passes the load check in validateDialog(). The public getters read the
 * combo selections and the trimmed text fields.
 */
package com.velnonex.ibis.configuration.admin.dialogs;

import com.velnonex.ibis.configuration.admin.PluginConfigPanel;
import com.velnonex.ibis.configuration.admin.PluginTreeData;
import com.velnonex.ibis.configuration.module.ConnectorEditorPanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class PluginNewDialog extends AbstractDialog {

    private PluginTreeData myPluginTreeData;
    /**
     * The group to preselect in the group box. It is stored before buildDialog(), so it is
     * available when the input pane is built.
     */
    private String myDefaultPluginGroup;

    private IBISJComboBox textPluginName;
    private IBISJComboBox textPluginGroup;
    private IBISJTextField textPluginComment;
    private IBISJTextField textPluginClientClass;
    private IBISJTextField textPluginClientComment;
    private IBISJTextField textPluginImage;
    private IBISJTextField textPluginServerClass;
    private IBISJTextField textPluginServerComment;

    public PluginNewDialog(final Component frame, final PluginTreeData pluginTreeData, final String pluginGroup) {
        super(frame);
        myPluginTreeData = pluginTreeData;
        myDefaultPluginGroup = pluginGroup;
        buildDialog();
        setTitle(getDialogTitle());
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("plugin.new.title");
    }

    @Override
    protected String getDialogDescription() {
        return null;
    }

    /**
     * Name and group come from the combo selection through getSelectedItemString(). Unlike the
     * text getters below, they are not trimmed here.
     */
    public String getPluginName() {
        return textPluginName.getSelectedItemString();
    }

    public String getPluginGroup() {
        return textPluginGroup.getSelectedItemString();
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
        // Focus starts on the name box, which is editable here, unlike the read-only name field in
        // the edit dialog.
        return textPluginName;
    }

    @Override
    protected boolean validateDialog() {
        // The order matches the edit dialog: client class set, client class loadable, server class
        // set. The first failure is shown on its field and ends the check.
        final String newPluginClientClass = textPluginClientClass.getText();
        if (StringUtil.isNotSet(newPluginClientClass)) {
            return showError(textPluginClientClass,
                    "plugin.error.MissingClientPluginClass");
        }
        try {
            Class.forName(newPluginClientClass);
        } catch (ClassNotFoundException ex) {
            return showError(textPluginClientClass,
                    "plugin.error.WrongPluginClientClass");
        } catch (Throwable ex) {
            // Any other failure while loading is shown with its stack trace, for example an error
            // thrown from the class's static initializer. Focus then moves to the client class
            // field, and validation fails by returning false.
            IBISMessage.getInstance().showErrorStackTrace(this,
                    getLangString("plugin.error.BadPluginClientClass"), ex);
            requestFocus(textPluginClientClass);
            return false;
        }
        final String newPluginServerClass = textPluginServerClass.getText();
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
        textPluginName = (IBISJComboBox)IBISComponentFactory.createComboBox(
                PluginConfigPanel.getAvailablePluginNames(null)).withName("PluginName");
        pluginPanel.addAsRow("plugin.meta.name", textPluginName);
        List<String> pluginGroups = myPluginTreeData.getAllPluginGroups();
        // List.remove(Object) drops the first entry equal to "Administration Tools" and leaves the
        // list unchanged if there is none, so that group is not offered in the box.
        pluginGroups.remove("Administration Tools");
        textPluginGroup = (IBISJComboBox)IBISComponentFactory.createComboBox(pluginGroups).withName("PluginGroup");
        // Preselects the group given to the constructor once the box holds its items.
        textPluginGroup.setSelectedItem(myDefaultPluginGroup);
        pluginPanel.addAsRow("plugin.meta.group", textPluginGroup);
        textPluginComment = IBISComponentFactory.createTextField("", 30).withName("PluginComment");
        pluginPanel.addAsRow("plugin.meta.comment", textPluginComment);
        // client data
        final DialogGroupPanel clientPanel = new DialogGroupPanel(getLangString("plugin.client.title"));
        textPluginClientClass = IBISComponentFactory.createTextField(
                ConnectorEditorPanel.class.getName(), 30).withName("ClientPluginClass");
        clientPanel.addAsRow("plugin.client.class", textPluginClientClass);
        textPluginClientComment = IBISComponentFactory.createTextField("", 30).withName("ClientPluginComment");
        clientPanel.addAsRow("plugin.client.comment", textPluginClientComment);
        textPluginImage = IBISComponentFactory.createTextField("", 30).withName("ClientPluginImage");
        clientPanel.addAsRow("plugin.client.image", textPluginImage);
        // server data
        final DialogGroupPanel serverPanel = new DialogGroupPanel(getLangString("plugin.server.title"));
        // Starts empty, and validateDialog() requires a value here.
        textPluginServerClass = IBISComponentFactory.createTextField("", 30).withName("ServerPluginClass");
        serverPanel.addAsRow("plugin.server.class", textPluginServerClass);
        textPluginServerComment = IBISComponentFactory.createTextField("", 30).withName("ServerPluginComment");
        serverPanel.addAsRow("plugin.server.comment", textPluginServerComment);
        // done
        DialogPanel.normalizeDividerPosition(pluginPanel, clientPanel, serverPanel);
        final JPanel panel = new JPanel(new RowLayout());
        panel.setBorder(AbstractDialog.INPUT_PANE_BORDER);
        panel.add(pluginPanel);
        panel.add(clientPanel);
        panel.add(serverPanel);
        return panel;
    }

    @Override
    public String getComponentName() {
        return "NewPlugin";
    }
}

/*
 * A modal-style login dialog that puts a version header above a SimpleLoginDetailsPanel and adds a
 * button for switching to an advanced login. OK validates through the panel, saves all profiles
 * together with the last used id, and records the entry's additional user group on CurrentUser.
 * Cancel also saves. During workbench startup it asks the suite for an exit check instead of
 * closing. The advanced button sets a flag, saves and closes as canceled, so the caller reads
 * showAdvancedLoginDialog() after the dialog closes to decide what to open next.
 */
package com.velnonex.ibis.configuration.login;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class SimpleLoginDialog extends AbstractDialog {

    private final transient ResourceManager bundle;

    private SimpleLoginDetailsPanel loginDetailsPanel;

    /**
     * Set to true only by the advanced button or setShowAdvancedDialog, and never reset in this
     * class.
     */
    private boolean showAdvancedLoginDialog = false;

    public SimpleLoginDialog(Component owner) {
        super(owner);
        bundle = ResourceManager.getInstance(SimpleLoginDialog.class, "login");
        setMinimumSize(new Dimension(450, 300));
        setPreferredSize(new Dimension(450, 350));
        buildLoginDialog();
    }

    public void setShowAdvancedDialog() {
        this.showAdvancedLoginDialog = true;
    }

    public boolean showAdvancedLoginDialog() {
        return this.showAdvancedLoginDialog;
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("login.dialog.title");
    }

    @Override
    protected String getDialogDescription() {
        return "";
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        // Relies on loginDetailsPanel, which only createInputPane assigns.
        return loginDetailsPanel.getFirstFocusComponent();
    }

    @Override
    protected JComponent createInputPane() {
        loginDetailsPanel = new SimpleLoginDetailsPanel();

        // The header reads as the version string followed by " WORKBENCH".
        String text = String.format("%s WORKBENCH", IBISVersion.getActualVersion().getVersionString(true));
        IBISJLabel label = new IBISJLabel(text, SwingConstants.CENTER);
        label.setFont(label.getFont().deriveFont(Font.BOLD, 18));

        IBISJPanel loginDetailsWrapperPanel = new IBISJPanel(new BorderLayout());

        loginDetailsWrapperPanel.add(label, BorderLayout.NORTH);
        loginDetailsWrapperPanel.add(loginDetailsPanel, BorderLayout.CENTER);

        IBISJPanel panel = new IBISJPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        panel.add(loginDetailsWrapperPanel, BorderLayout.CENTER);

        return panel;
    }

    @Override
    protected List<AbstractButton> createRightSideButtons() {
        // Appends to the superclass list, so the advanced button follows the inherited buttons.
        List<AbstractButton> rightSideButtons = super.createRightSideButtons();
        rightSideButtons.add(createAdvancedLoginButton());
        return rightSideButtons;
    }

    private IBISJButton createAdvancedLoginButton() {
        return IBISComponentFactory
            .createButton(new SwitchToAdvancedLoginDialogAction(getLangString("LoginAdvancedOptions")))
            .withName("AdvancedLogin");
    }

    @Override
    protected void doCancelAction() {
        // Saving comes first so that selection and edits persist even when the user cancels.
        saveLoginEntries();
        if (BasePanel.myIBISConfigurationSuite.isWorkbenchStartup()) {
            // At workbench startup the dialog is not closed here and is not marked canceled.
            // Control passes to the suite's exitCheck instead.
            setCanceled(false);
            BasePanel.myIBISConfigurationSuite.exitCheck();
        } else {
            setCanceled(true);
            closeDialog();
        }
    }

    @Override
    protected boolean validateDialog() {
        return loginDetailsPanel.validatePanel();
    }

    @Override
    protected String getOkButtonLabelKey() {
        return "ServerLogin";
    }

    @Override
    protected void doOkAction() {
        // Cleared first so a group left over from an earlier login does not survive when the
        // chosen entry has none. It is set again only when StringUtil.isSet accepts the entry's
        // group.
        CurrentUser.setLoginAdditionalUserGroup(null);
        saveLoginEntries();
        String additionalUserGroup = getLoginEntry().getConnectionData()
            .getUserGroup();
        if (StringUtil.isSet(additionalUserGroup)) {
            CurrentUser.setLoginAdditionalUserGroup(additionalUserGroup);
        }
        super.doOkAction();
    }

    private void saveLoginEntries() {
        // getLoginEntry writes the field values into the selected entry before the list is
        // collected, so the saved list includes the current edits.
        int lastUserLoginId = getLoginEntry().getId();
        LoginProfilesHandler loginProfilesHandler = new LoginProfilesHandler();
        loginProfilesHandler.setLastUserLoginId(lastUserLoginId);
        loginProfilesHandler.setLoginEntries(loginDetailsPanel.getLoginEntries());
        loginProfilesHandler.save();
    }

    public LoginEntry getLoginEntry() {
        return loginDetailsPanel.getSelectedLoginEntry();
    }

    @Override
    public void setVisible(boolean visible) {
        // The panel reloads its profiles before the dialog itself becomes visible.
        loginDetailsPanel.setVisible(visible);
        super.setVisible(visible);
    }

    private class SwitchToAdvancedLoginDialogAction extends AbstractToolsetAction {

        public SwitchToAdvancedLoginDialogAction(String title) {
            super(title);
        }

        @Override
        public void perform(ActionEvent event) {
            // The flag is set before closing so the caller sees it. Marking the dialog canceled
            // keeps the close from counting as a login.
            showAdvancedLoginDialog = true;
            saveLoginEntries();
            setCanceled(true);
            closeDialog();
        }
    }

    @Override
    protected String getLangString(String keyString) {
        return bundle.getString(keyString);
    }

    @Override
    protected String getLangString(String keyString, Object[] params) {
        return bundle.getMessage(keyString, params);
    }

}

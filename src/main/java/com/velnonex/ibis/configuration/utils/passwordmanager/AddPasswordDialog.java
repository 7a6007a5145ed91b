/*
 * Collects the alias, user name and password for a new password-manager entry. createInputPane
 * builds the three fields, which the getters read once the dialog has closed. validateDialog stops
 * at the first failing check: the alias must be set, the user name must be set, and the alias must
 * not match one the server already holds for the current user. The alias and user name are trimmed
 * when read, but the password is returned as typed. AddPasswordAction creates this dialog and uses
 * its values to build the object it sends to the server.
 */
package com.velnonex.ibis.configuration.utils.passwordmanager;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogTitlePanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Frame;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AddPasswordDialog extends AbstractDialog {

    /**
     * These fields are assigned in createInputPane, so the getters and validation depend on the
     * dialog having been built.
     */
    private IBISJTextField fAliasNameTextField = null;
    private IBISJTextField fUserNameTextField = null;
    private IBISJPasswordField fPasswordTextField = null;

	private static final int DIALOG_MINIMUM_WIDTH = 400;
	private static final int DIALOG_MINIMUM_HEIGHT = 240;


    /**
     * The fixed 400 by 240 size is applied after buildDialog has laid out the panes.
     */
    public AddPasswordDialog(Frame parent) {
		super(parent);
		buildDialog();
        setSize(DIALOG_MINIMUM_WIDTH, DIALOG_MINIMUM_HEIGHT);
	}

	/**
	 * Trimmed, so " mail " becomes "mail"; the server lookup in isAliasExists compares the field
	 * text instead.
	 */
	public String getAliasName() {
        return fAliasNameTextField.getText().trim();
    }
    public String getUserName() {
        return fUserNameTextField.getText().trim();
    }
    /**
     * Not trimmed, so leading and trailing spaces stay part of the password.
     */
    public String getPassword() {
        return new String(fPasswordTextField.getPassword());
    }

    @Override
	protected DialogTitlePanel createTitlePane() {
		return new DialogTitlePanel("", getDialogDescription());
	}

    @Override
	protected JComponent createButtonPane() {
		// The base class's left-side buttons make up the whole button row.
		List<AbstractButton> buttons = createLeftSideButtons();
		return new DialogButtonsPanel(buttons.toArray(new AbstractButton[buttons.size()]));
	}

    @Override
	protected String getDialogTitle() {
		return getLangString("AddNewAlias");
	}

    @Override
	protected String getDialogDescription() {
		return getLangString("AddNewAliasDescription");
	}

    @Override
	protected JComponent getFirstFocusComponent() {
		return fAliasNameTextField;
	}

    @Override
	public String getComponentName() {
		return "AddAlias";
	}

    /**
     * The server is queried only after both required fields pass, so an empty form never costs a
     * round trip. Each warning is anchored at the field that failed.
     */
    @Override
	protected boolean validateDialog() {
        if (!StringUtil.isSet(fAliasNameTextField.getText())) {
            IBISMessage.getInstance().showWarning(fAliasNameTextField, getLangString("Error.addalias"));

			return false;
		}

        if (!StringUtil.isSet(fUserNameTextField.getText())) {
            IBISMessage.getInstance().showWarning(fUserNameTextField, getLangString("Error.addusername"));

			return false;
		}

        if (isAliasExists(fAliasNameTextField.getText())) {
            IBISMessage.getInstance().showWarning(fAliasNameTextField, getLangString("Error.aliasExists"));
            // Focus goes back to the alias field so the user can enter a different name straight
            // away.
            fAliasNameTextField.requestFocus();

			return false;
		}
		return true;
	}

    @Override
	protected JComponent createInputPane() {

		JPanel panel = new JPanel(new PropertyLayout());
		panel.setBorder(INPUT_PANE_BORDER);
		panel.setName("AliasPanel");

        JLabel aliasNameLabel = new JLabel(BasePanel.getLangString("AddAlias.aliasname") + ":");
        fAliasNameTextField = IBISComponentFactory.createTextField("", 25).withName("AliasName");
        fAliasNameTextField.setEditable(true);
        // The pattern matches a leading dot or any run of characters other than letters, digits,
        // '-', '_', '.' and space. The localized text explains the allowed set.
        fAliasNameTextField.setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i",
                getLangString("LimitedIdentifierString"));
        fAliasNameTextField.setAllowWhitespaces(false);
        // Alias length is capped at 30 characters; the user name field sets no cap.
        fAliasNameTextField.setMaxChars(30);
        fAliasNameTextField.selectAll();
        panel.add(aliasNameLabel);
        panel.add(fAliasNameTextField);

        JLabel userNameLabel = new JLabel(BasePanel.getLangString("AddAlias.username") + ":");
        fUserNameTextField = IBISComponentFactory.createTextField("", 25).withName("UserName");
        fUserNameTextField.setEditable(true);
        fUserNameTextField.setAllowWhitespaces(false);
        fUserNameTextField.selectAll();
        panel.add(userNameLabel);
        panel.add(fUserNameTextField);

        JLabel passwordLabel = new JLabel(BasePanel.getLangString("AddAlias.password") + ":");
        fPasswordTextField = IBISComponentFactory.createPasswordField("", 25).withName("Password");
        fPasswordTextField.setEditable(true);
        fPasswordTextField.selectAll();
        panel.add(passwordLabel);
        panel.add(fPasswordTextField);

        return panel;
	}

    /**
     * Fetches every "alias" object of the current user, parses each entry as PasswordManagerData,
     * and returns true on the first exact, case-sensitive match. Any exception during the fetch or
     * parse shows an error and falls through to false, so the alias is then treated as free.
     */
    private boolean isAliasExists(String alias) {
        try {
            I_IBISClientInterface client = IBISClient.getBlockingInstanceIgnoreConnectionErrors();
			Vector<?> objectList = client.getObjectList(CurrentUser.getName(), "", "alias");
            Iterator<?> iterator =  objectList.iterator();
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                PasswordManagerData pwdPasswordData = PasswordManagerData.createFromXMLString((String) obj);
                if (pwdPasswordData.getAlias().equals(alias)) {
                    return true;
                }
            }
        }
        catch(Exception e) {
            IBISMessage.getInstance().showError(this, e);
        }
        return false;
    }
}

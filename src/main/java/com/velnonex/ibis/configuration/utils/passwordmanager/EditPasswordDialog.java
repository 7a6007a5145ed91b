/*
 * Edits an existing password-manager entry using the same three-field form as AddPasswordDialog.
 * Callers pre-fill it through the setters and can lock the alias field with setAliasFieldEditable.
 * Validation only requires the alias and the user name to be non-blank and asks the server
 * nothing. The getters trim the alias and user name but return the password exactly as typed.
 */
package com.velnonex.ibis.configuration.utils.passwordmanager;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogTitlePanel;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Frame;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class EditPasswordDialog extends AbstractDialog {

    /**
     * Created in createInputPane; the setters below write into these, so they must be called on a
     * built dialog.
     */
    private IBISJTextField fAliasNameTextField = null;
    private IBISJTextField fUserNameTextField = null;
    private IBISJPasswordField fPasswordTextField = null;

	private static final int DIALOG_MINIMUM_WIDTH = 400;
	private static final int DIALOG_MINIMUM_HEIGHT = 240;


    /**
     * Same build-then-size sequence as AddPasswordDialog, 400 by 240.
     */
    public EditPasswordDialog(Frame parent) {
		super(parent);
		buildDialog();
        setSize(DIALOG_MINIMUM_WIDTH, DIALOG_MINIMUM_HEIGHT);
	}

	public String getAliasName() {
        return fAliasNameTextField.getText().trim();
    }
    public String getUserName() {
        return fUserNameTextField.getText().trim();
    }
    public String getPassword() {
        return new String(fPasswordTextField.getPassword());
    }
    /**
     * Writes the text straight into the field; the field's filter and maximum length settings are
     * not consulted by this call.
     */
    public void setAliasName(String alias) {
        fAliasNameTextField.setText(alias);
    }
    public void setUserName(String userName) {
        fUserNameTextField.setText(userName);
    }
    public void setPassword(String password) {
        fPasswordTextField.setText(password);
    }
    /**
     * Passing false makes the alias read-only while the user name and password stay editable.
     */
    public void setAliasFieldEditable(boolean editable) {
        fAliasNameTextField.setEditable(editable);
    }

    @Override
	protected DialogTitlePanel createTitlePane() {
		return new DialogTitlePanel("", getDialogDescription());
	}

    @Override
	protected JComponent createButtonPane() {
		List<AbstractButton> buttons = createLeftSideButtons();
		return new DialogButtonsPanel(buttons.toArray(new AbstractButton[buttons.size()]));
	}

    @Override
	protected String getDialogTitle() {
		return getLangString("EditAlias");
	}

    @Override
	protected String getDialogDescription() {
		return getLangString("EditAliasDescription");
	}

    @Override
	protected JComponent getFirstFocusComponent() {
		return fAliasNameTextField;
	}

    @Override
	public String getComponentName() {
		// Returns the same name as AddPasswordDialog, so both dialogs report themselves as
		// "AddAlias".
		return "AddAlias";
	}

    @Override
	protected boolean validateDialog() {
        // Checks the raw, untrimmed field text; the name and user name warnings mirror the add
        // dialog's checks.
        if (!StringUtil.isSet(fAliasNameTextField.getText())) {
            IBISMessage.getInstance().showWarning(fAliasNameTextField, getLangString("Error.addalias"));

			return false;
		}

        if (!StringUtil.isSet(fUserNameTextField.getText())) {
            IBISMessage.getInstance().showWarning(fUserNameTextField, getLangString("Error.addusername"));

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
        // Same alias filter and 30-character cap as the add dialog, applied to edited aliases as
        // well.
        fAliasNameTextField.setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i",
                getLangString("LimitedIdentifierString"));
        fAliasNameTextField.setAllowWhitespaces(false);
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
}

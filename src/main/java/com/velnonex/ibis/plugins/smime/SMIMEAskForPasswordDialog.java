/*
 * Dialog that asks only for a password. The constructor runs buildDialog, whose input pane creates
 * the password field; that field gets first focus and is what getPassword reads. Any input, an
 * empty one included, passes validation. The field uses the same AliasPassword component name and
 * label key as the alias-password dialog.
 */
package com.velnonex.ibis.plugins.smime;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;

import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SMIMEAskForPasswordDialog extends AbstractDialog {

    protected IBISJPasswordField myPassword;
    protected JLabel myPasswordLabel;

    public SMIMEAskForPasswordDialog(Frame owner) {
        super(owner);
        buildDialog();
	}

	protected String getDialogTitle() {
		return getLangString("");
	}

    protected String getDialogDescription() {
        return getLangString( "SMIMEAskForPasswordDesc" );
	}

	protected JComponent getFirstFocusComponent() {
        return myPassword;
	}

	protected JComponent createInputPane() {
        JPanel pane = new JPanel();
        pane.setBorder( INPUT_PANE_BORDER );
        pane.setLayout( new PropertyLayout( 5, 5 ) );
        myPassword = IBISComponentFactory.createPasswordField().withName("AliasPassword");
        myPasswordLabel = new JLabel( getLangString( "SMIMEAskForAliasPassword" ) );
        pane.add( myPasswordLabel );
        pane.add( myPassword );

        return pane;
	}

	protected boolean validateDialog() {
		return true;
	}

    /**
     * Returns the field's characters as a char array, the form in which Swing password fields hand
     * out their text.
     */
    public char[] getPassword() {
        return this.myPassword.getPassword();
	}

    @Override
    public String getComponentName() {
        return "SMIMEAskForPassword";
    }
}

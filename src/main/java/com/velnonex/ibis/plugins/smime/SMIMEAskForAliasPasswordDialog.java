/*
 * Adds a password field to the alias dialog. The inherited input pane is built first, and the
 * password label and field are appended after the alias row. Validation fails while the alias
 * field is empty: it warns the user and moves focus to the alias field.
 */
package com.velnonex.ibis.plugins.smime;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.utils.IBISMessage;

import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class SMIMEAskForAliasPasswordDialog extends SMIMEAskForAliasDialog {

    protected IBISJPasswordField myPassword;
    protected JLabel myPasswordLabel;

    public SMIMEAskForAliasPasswordDialog(Frame owner) {
        super(owner);
        buildDialog();
	}

	protected String getDialogDescription() {
        return getLangString( "SMIMEAskForAliasPasswordDesc" );
	}

	protected JComponent createInputPane() {
        JComponent pane = super.createInputPane();
        
        myPassword = IBISComponentFactory.createPasswordField().withName("AliasPassword");
        myPasswordLabel = new JLabel( getLangString( "SMIMEAskForAliasPassword" ) );
        
        pane.add( myPasswordLabel );
        pane.add( myPassword );

        return pane;
	}

    /**
     * Returns the field's content as a char array rather than a String.
     */
    public char[] getPassword() {
        return this.myPassword.getPassword();
	}

	protected boolean validateDialog() {
		// Checks the untrimmed text, so only a completely empty field fails here, while getAlias
		// later trims.
		if ( "".equals( ( myAlias.getText() ) ) ) {
            IBISMessage.getInstance().showWarning(getLangString("SMIMEAskForAliasMissing"));
			requestFocus( myAlias );
			return false;
		}
		else
			return true;
	}
}

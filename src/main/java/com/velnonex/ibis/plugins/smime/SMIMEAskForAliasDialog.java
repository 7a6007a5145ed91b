/*
 * Dialog that asks for an alias in a single text field. The constructor calls buildDialog, which
 * draws on the title, description, input pane and first-focus hooks. The input pane creates
 * myAlias, so getAlias works only after building. Subclasses add to the pane and reuse the alias
 * field and its label.
 */
package com.velnonex.ibis.plugins.smime;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;

import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SMIMEAskForAliasDialog extends AbstractDialog {

    protected IBISJTextField myAlias;
    protected JLabel myAliasLabel;

    public SMIMEAskForAliasDialog(Frame owner) {
        super(owner);
        buildDialog();
	}

	protected String getDialogTitle() {
		return getLangString("");
	}
	
    protected String getDialogDescription() {
        return getLangString( "SMIMEAskForAliasDesc" );
	}

	protected JComponent getFirstFocusComponent() {
        return myAlias;
	}
	
	protected JComponent createInputPane() {
        JPanel pane = new JPanel();
        pane.setBorder( INPUT_PANE_BORDER );
        pane.setLayout( new PropertyLayout( 5, 5 ) );
        myAlias = IBISComponentFactory.createTextField(15).withName("Alias");
        myAliasLabel = new JLabel( getLangString( "SMIMEAskForAliasAlias" ) );
        
        pane.add( myAliasLabel );
        pane.add( myAlias );
        
        return pane;
	}
	
	/**
	 * Accepts any input, an empty alias included.
	 */
	protected boolean validateDialog() {
		return true;
	}

	/**
	 * Returns the typed alias without leading or trailing whitespace.
	 */
	public String getAlias() {
        return this.myAlias.getText().trim();
	}

    @Override
    public String getComponentName() {
        return "SMIMEAskForAlias";
    }

}

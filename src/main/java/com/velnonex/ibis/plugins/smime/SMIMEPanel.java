/*
 * First wizard step of the S/MIME plugin, with four radio buttons for encrypt, decrypt, sign and
 * verify. The panel listens to its own buttons: selecting one clears the other three and tells the
 * sequence manager which panel comes next, so the chosen operation decides the next wizard step.
 * New modules start with encrypt selected. Edit and view modes derive the selection from the
 * smime.* boolean properties, and savePanel turns the selection back into those properties.
 */
package com.velnonex.ibis.plugins.smime;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class SMIMEPanel extends ModuleEditorWizardBasePanel implements ItemListener {

    private IBISJRadioButton encryptButton;
    private IBISJRadioButton decryptButton;

    private IBISJRadioButton signButton;
    private IBISJRadioButton verifyButton;

    public SMIMEPanel() {
        setTitle(getLangString("SMIMEDialogTitle"));
        setDescription(getLangString("SMIMEDialogInfoText"));
    }


    public void initializePanel() {
        encryptButton = IBISComponentFactory.createRadioButton(getLangString("SMIMEDialogEncryptData"))
                .withName("Encrypt");
        encryptButton.addItemListener(this);

        decryptButton = IBISComponentFactory.createRadioButton(getLangString("SMIMEDialogDecryptData"))
                .withName("Decrypt");
        decryptButton.addItemListener(this);

        signButton = IBISComponentFactory.createRadioButton(getLangString("SMIMEDialogSignMime"))
                .withName("Sign");
        signButton.addItemListener(this);

        verifyButton = IBISComponentFactory.createRadioButton(getLangString("SMIMEDialogSignVerification"))
                .withName("Verify");
        verifyButton.addItemListener(this);


        // The four buttons are kept mutually exclusive by itemStateChanged rather than by this
        // group panel.
        DialogGroupPanel smimeConfigPanel = new DialogGroupPanel(getLangString("SMIMEDialogTitle"));
        smimeConfigPanel.addAsRow(encryptButton);
        smimeConfigPanel.addAsRow(decryptButton);
        smimeConfigPanel.addAsRow(signButton);
        smimeConfigPanel.addAsRow(verifyButton);

        IBISJPanel wizardPanel = new IBISJPanel(new RowLayout());
        wizardPanel.add(smimeConfigPanel);

        addScrollable(wizardPanel);
    }


    /**
     * Only the event of a button becoming selected matches a branch. Deselection events, including
     * those caused by the setSelected(false) calls below, fall through because the source is then
     * not selected. For example, choosing sign clears verify, decrypt and encrypt, and routes the
     * next step to SMIMEPluginSignPanel.
     */
    public void itemStateChanged(ItemEvent e) {

        if (e.getSource().equals(encryptButton) && encryptButton.isSelected()) {
            decryptButton.setSelected(false);
            verifyButton.setSelected(false);
            signButton.setSelected(false);

            // Routes the wizard from this panel to the encrypt settings step.
            getSequenceManager().setNext(getClass().getName(), SMIMEPluginEncryptPanel.class.getName());
        }
        else if (e.getSource().equals(decryptButton) && decryptButton.isSelected()) {
            encryptButton.setSelected(false);
            signButton.setSelected(false);
            verifyButton.setSelected( false );

            getSequenceManager().setNext(getClass().getName(), SMIMEPluginDecryptPanel.class.getName());
        }
        else if (e.getSource().equals(signButton) && signButton.isSelected()) {
            verifyButton.setSelected(false);
            decryptButton.setSelected( false );
            encryptButton.setSelected(false);

            getSequenceManager().setNext(getClass().getName(), SMIMEPluginSignPanel.class.getName());
        }
        else if (e.getSource().equals(verifyButton) && verifyButton.isSelected()) {
            signButton.setSelected(false);
            encryptButton.setSelected(false);
            decryptButton.setSelected( false );

            getSequenceManager().setNext(getClass().getName(), SMIMEVerifyPanel.class.getName());
        }
    }

    @Override
    public void prepareComponents() {
    }

    @Override
    public WizardErrors validatePanel() {
        return null;
    }

    @Override
    public void prepareElementsForModeNew() {
        // Selecting encrypt fires itemStateChanged, which also sets the next step, so a new module
        // goes on to the encrypt panel by default.
        encryptButton.setSelected(true);
    }

    @Override
    public void prepareElementsForModeEdit() {
        setFields();
    }

    @Override
    public void prepareElementsForModeView() {
        setFields();
    }

    /**
     * Sign and encrypt take precedence; the verify, sign.remove and decrypt flags apply only when
     * neither is set. For example, sign=true with decrypt=true selects sign alone. With both sign
     * and encrypt true, the later encrypt selection makes the listener clear sign.
     */
    private void setFields() {
        if (getModel().getBoolProperty("smime.sign") || getModel().getBoolProperty("smime.encrypt" ) ) {

            if ( getModel().getBoolProperty( "smime.sign" ) )
                signButton.setSelected(true);

            if ( getModel().getBoolProperty( "smime.encrypt" ) )
                encryptButton.setSelected(true);
        } else {
            if ( getModel().getBoolProperty("smime.verify") || getModel().getBoolProperty("smime.sign.remove") )
                verifyButton.setSelected(true);

            if ( getModel().getBoolProperty( "smime.decrypt" ) )
                decryptButton.setSelected( true );
        }
    }

	@Override
	public void savePanel() {

        // Clears these flags first so that a previously stored operation does not survive a new
        // choice; the chain below then sets at most one of them.
        getModel().setProperty("smime.decrypt", null);
        getModel().setProperty("smime.encrypt", null);
        getModel().setProperty("smime.sign", null);

        if (encryptButton.isSelected()) {
            getModel().setProperty("smime.encrypt", true);
        } else if (decryptButton.isSelected()) {
            getModel().setProperty("smime.decrypt", true);
        } else if (signButton.isSelected()) {
            getModel().setProperty("smime.sign", true);
        }
	}

}

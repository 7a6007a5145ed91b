/*
 * Wizard step that configures the Websale 3DES cryptographer with an encrypt/decrypt choice in a
 * ButtonGroup and a password entered twice. In edit and view mode, setFields loads both password
 * fields and the direction from the model. validatePanel requires the two password entries to
 * match. savePanel writes the type, the password and the subtype under the keys the handler reads.
 * Components exist only after initializePanel, which must precede the prepare, validate and save
 * calls.
 */
package com.velnonex.ibis.plugins.cryptographer.websale3des;

import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

public class Websale3DESWizardPanel extends ConnectorWizardBasePanel {

    private static IBISTracer Tracer = IBISTracer.getTracer(Websale3DESWizardPanel.class);

    private IBISJPasswordField myPwd;
    private IBISJPasswordField myPwd1;

    private IBISJRadioButton myEncrypt;
    private IBISJRadioButton myDecrypt;

    public Websale3DESWizardPanel() {
        setTitle(getLangString("CryptographerWebsale3DESTitle"));
        setDescription(getLangString("CryptographerWebsale3DESDesc"));
    }

    @Override
	public void initializePanel() {
        Tracer.debug("initializePanel()");
        JPanel wizardPanel = new JPanel();
        wizardPanel.setLayout(new BorderLayout());
        wizardPanel.add(createPane(), BorderLayout.CENTER);
        add(wizardPanel);
    }

    private JPanel createPane() {
        Tracer.debug("createPane()");

        myEncrypt = IBISComponentFactory
				.createRadioButton(getLangString("CryptographerWebsale3DESEncrypt"))
				.withName("Encrypt");
        // Encrypt is the default, and a new module keeps it because prepareElementsForModeNew
        // loads nothing.
        myEncrypt.setSelected(true);

        myDecrypt = IBISComponentFactory
				.createRadioButton(getLangString("CryptographerWebsale3DESDecrypt"))
				.withName("Decrypt");

        myPwd = IBISComponentFactory.createPasswordField()
				.withName("Password1");
        myPwd.setDefaultHint();
        myPwd1 = IBISComponentFactory.createPasswordField()
				.withName("Password2");
        myPwd1.setDefaultHint();

        // The group keeps exactly one direction selected, so the encrypt check in savePanel fully
        // decides the subtype.
        ButtonGroup bg = new ButtonGroup();
        bg.add(myEncrypt);
        bg.add(myDecrypt);

        DialogGroupPanel panel = new DialogGroupPanel(
                getLangString("CryptographerWebsale3DESSettings"));
        panel.addAsRow(DialogGroupPanel.createBoxLayoutPanel(
                new Component[] {myEncrypt, myDecrypt}));
        panel.addAsRow("CryptographerWebsale3DESPassword", myPwd);
        panel.addAsRow("CryptographerWebsale3DESPasswordAgain", myPwd1);

        return panel;
    }

    @Override
    public void prepareComponents() {
        // nothing to do here
    }

    @Override
    public void prepareElementsForModeNew() {
        Tracer.debug("prepareElementsForModeNew()");
    }

    @Override
    public void prepareElementsForModeEdit() {
        Tracer.debug("prepareElementsForModeEdit()");
        setFields();

    }

    @Override
    public void prepareElementsForModeView() {
        Tracer.debug("prepareElementsForModeView()");
        setFields();
    }

    @Override
	public WizardErrors validatePanel() {
        Tracer.debug("validatePanel()");
        WizardErrors errors = new WizardErrors(
                getLangString("MissingInput"));

        // If passwords not equal
        if (!(new String(myPwd.getPassword())).equals(new String(myPwd1
                .getPassword()))) {
            errors.addError(
                    getLangString("CryptographerWebsale3DESErrorPwdNotEqual"),
                    myPwd);
            myPwd.setText("");
            myPwd1.setText("");
        }
        return errors;
    }

    private void setFields() {
        Tracer.debug("setFields()");

        ModulePropertyHandler model = getModel();
        // Both fields get the same stored password, so an unchanged edit passes the equality check
        // in validatePanel.
        myPwd.setText(model.getProperty("Password", ""));
        myPwd1.setText(model.getProperty("Password", ""));

        // Any subtype other than ENCRYPT, including a missing one, selects Decrypt.
        if (model.isProperty(Websale3DESPropertyKeys.SUBTYPE,
                Websale3DESPropertyKeys.SUBTYPE_ENCRYPT)) {
            myEncrypt.setSelected(true);
        } else {
            myDecrypt.setSelected(true);
        }
    }

    private void savePanel(ModulePropertyHandler model) {
        // Writing the Type as WEBSALE_3DES ties the module to Websale3DESHandler.
        model.setProperty(Websale3DESPropertyKeys.TYPE, Websale3DESHandler.TYPE);
        // Only the first field is saved, because validatePanel has already required the second to
        // match. The value is stored as a PasswordProperty under the same key the handler reads
        // back.
        model
                .setProperty(new PasswordProperty(Websale3DESPropertyKeys.PASSWORD,
                        myPwd.getPassword()));
        if (myEncrypt.isSelected()) {
            model.setProperty(Websale3DESPropertyKeys.SUBTYPE,
                    Websale3DESPropertyKeys.SUBTYPE_ENCRYPT);
        } else {
            model.setProperty(Websale3DESPropertyKeys.SUBTYPE,
                    Websale3DESPropertyKeys.SUBTYPE_DECRYPT);
        }
    }

    @Override
    public void savePanel() {
        Tracer.debug("savePanel()");
        savePanel(getModel());
    }

}

/*
 * Wizard page where the HMAC digest, key and key encoding are chosen and stored in the module
 * model. initializePanel builds the three controls; the prepare methods load them from the model,
 * falling back to SHA256, an empty key and PLAINTEXT; savePanel writes the choices back under the
 * MACPropertyKeys names that MACHandler reads at run time. The fields are only assigned in
 * createHMACPane, so initializePanel must run before any prepare or save call.
 */
package com.velnonex.ibis.plugins.cryptographer.hmac;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;

import java.util.Arrays;

import javax.swing.JPanel;

public class MACWizardPanel extends ModuleEditorWizardBasePanel {

    private IBISJComboBox hmacDigest;
    private IBISJComboBox hmacKeyEncoding;
    private IBISJTextField hmacKey;

    public MACWizardPanel() {
        setTitle(getLangString("CryptographerMACTitle"));
    }

    @Override
    protected void initializePanel() {
        JPanel wizardPanel = new JPanel(new RowLayout());
        DialogGroupPanel hmacPane = createHMACPane();
        wizardPanel.add(hmacPane);
        add(wizardPanel);
        DialogPanel.normalizeDividerPosition(hmacPane);
    }

    private DialogGroupPanel createHMACPane() {
        // This combo holds the DIGEST constants themselves, so the view code selects a parsed
        // constant rather than the stored string.
        this.hmacDigest = (IBISJComboBox) IBISComponentFactory.createComboBox(DigestFactory.DIGEST.values()).withName("hmacDigest");
        this.hmacKey = IBISComponentFactory.createTextField().withName("hmacKey");
        // This combo holds plain names, so the strings it shows and saves are the ones
        // DataEncodingType.valueOf accepts in MACHandler.
        this.hmacKeyEncoding = (IBISJComboBox) IBISComponentFactory.createComboBox(
                Arrays.stream(DataEncodingType.values()).map(Enum::name).toArray()).withName("hmacKeyEncoding");

        DialogGroupPanel panel = new DialogGroupPanel(getLangString("CryptographerHMAC"));
        panel.addAsRow("CryptographerHMACDigest", hmacDigest);
        panel.addAsRow("CryptographerHMACKey", hmacKey);
        panel.addAsRow("CryptographerHMACKeyEncoding", hmacKeyEncoding);
        return panel;
    }

    @Override
    protected void prepareComponents() {
    }

    @Override
    public void prepareElementsForModeNew() {
        // New and edit mode show exactly what view mode shows: stored values, or the defaults
        // where a property is absent.
        prepareElementsForModeView();
    }

    @Override
    public void prepareElementsForModeEdit() {
        prepareElementsForModeView();
    }

    @Override
    public void prepareElementsForModeView() {
        // parseDigest throws IllegalArgumentException if the stored name is not a DIGEST constant,
        // so a stored value such as "SHA-256" makes this mode fail.
        this.hmacDigest.setSelectedItem(DigestFactory.parseDigest(
                getModel().getProperty(MACPropertyKeys.HMAC_DIGEST, DigestFactory.DIGEST.SHA256.name())));
        this.hmacKey.setText(getModel().getProperty(MACPropertyKeys.HMAC_KEY, ""));
        this.hmacKeyEncoding.setSelectedItem(getModel().getProperty(MACPropertyKeys.HMAC_KEY_ENCODING, DataEncodingType.PLAINTEXT.name()));
    }

    @Override
    public WizardErrors validatePanel() {
        return null;
    }

    @Override
    public void savePanel() {
        // All three properties are overwritten on each save, including an empty key.
        getModel().setProperty(MACPropertyKeys.HMAC_DIGEST, this.hmacDigest.getSelectedItemString());
        getModel().setProperty(MACPropertyKeys.HMAC_KEY, this.hmacKey.getText());
        getModel().setProperty(MACPropertyKeys.HMAC_KEY_ENCODING, this.hmacKeyEncoding.getSelectedItemString());
    }
}

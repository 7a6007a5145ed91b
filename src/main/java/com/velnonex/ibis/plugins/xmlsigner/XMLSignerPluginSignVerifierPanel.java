/*
 * Swing wizard page where the user chooses how a signature is verified, by a PEM public key or by
 * an X.509 certificate, loads that key from a file, and stores it in the module's properties. The
 * constructor loads strings and initializePanel builds the components. prepareComponents,
 * validatePanel and savePanel can run only after that, because they use the combo box and validity
 * label created there. Imports fill read-only text areas with the raw file text; savePanel encodes
 * it with Encoder, and XMLSignerPluginSignVerifierAction later decodes it.
 */
package com.velnonex.ibis.plugins.xmlsigner;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * This panel class is used for sign verification
 */
public class XMLSignerPluginSignVerifierPanel extends ModuleEditorWizardBasePanel {

    private static final IBISTracer TRACER = IBISTracer.getTracer(XMLSignerPluginSignVerifierPanel.class);
    /**
     * Loaded from the resource bundle of XMLSignerPluginSignPanel, so every key used on this page
     * must exist in that bundle. The transient modifier keeps it out of the panel's serialized
     * form.
     */
    private transient final ResourceManager bundle;
    /**
     * Holds the imported file text exactly as read. Only the import methods and prepareComponents
     * fill this area and the next one, because both are made read-only.
     */
    private final IBISJTextArea publicKey = IBISComponentFactory.createTabTextArea(10).withName("Info");
    private final IBISJTextArea x509CertificateKey = IBISComponentFactory.createTabTextArea(10).withName("info");
    private DialogPanel publicKeyPanel = new DialogPanel();
    private DialogPanel x509CertificateKeyPanel = new DialogPanel();
    /**
     * Created in createX509CertificateKeyPanel, so it is null until initializePanel has run. It
     * shows the imported certificate's validity dates, and its text is saved with the model.
     */
    private IBISJLabel x509CertKeyValidity;
    /**
     * The element type is Object because the options come from Stream.toArray.
     */
    private IBISJComboBox<Object> xmlSignVerifyKeyType;
    /**
     * Fresh model used only for its key type list and type constants, not for stored settings.
     */
    private XMLSignerPluginModel pluginModel = new XMLSignerPluginModel();
    /**
     * This flag and the next are passed to the saved model, where the action reads the key type to
     * pick its branch. The combo box listener keeps them in step with the selection.
     */
    private boolean isPublicKey = true;
    private boolean isX509CertificateKey = false;
    /**
     * Created anew on every import together with keyFileFilter, so filters do not pile up on one
     * chooser.
     */
    private IBISFileChooser fileChooser;
    private FileNameExtensionFilter keyFileFilter;
    /**
     * Creates an instance of the panel.
     *
     */
    public XMLSignerPluginSignVerifierPanel() {
        this.bundle = ResourceManager.getInstance(XMLSignerPluginSignPanel.class, "bundle");
        this.setTitle(getLangString("XMLSignCheckDialogTitle"));

    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel#initializePanel()
     */
    @Override
    public void initializePanel() {

        // Order matters here. createPublicX509VerifyPanel creates the combo box, and
        // createX509CertificateKeyPanel creates the validity label that the combo box listener
        // clears. Both key panels are added, and only one of them is visible at a time.
        DialogPanel wizardPanel = new DialogPanel();
        wizardPanel.addAsRow(createPublicX509VerifyPanel());
        publicKeyPanel.addAsRow(createPublicKeyPanel());
        publicKeyPanel.addAsRow(createPublicKeyViewPanel());
        x509CertificateKeyPanel.addAsRow(createX509CertificateKeyPanel());
        x509CertificateKeyPanel.addAsRow(createX509CertificateViewPanel());
        wizardPanel.addAsRow(publicKeyPanel);
        wizardPanel.addAsRow(x509CertificateKeyPanel);
        
        this.addCentered(wizardPanel);

    }
    private JComponent createPublicX509VerifyPanel() {
        
        DialogGroupPanel verifySignPanel = new DialogGroupPanel(getLangString("XMLSignerDialogSignVerify"));

        // display the key type option except private and public key combination for verify
        xmlSignVerifyKeyType = IBISComponentFactory.createComboBox(pluginModel.getXmlSignatureKeyTypeList().stream().filter(type -> !"Private and Public Key".equals(type)).toArray()).withName("SignatureType");
        xmlSignVerifyKeyType.setEnabled(true);
        // The default is selected before the listener is attached, so it does not trigger the
        // clearing code.
        xmlSignVerifyKeyType.setSelectedItem(pluginModel.getXmlPublicKeyConst());
        
        // Default selection is public key
        publicKeyPanel.setVisible(true);
        x509CertificateKeyPanel.setVisible(false);
        
        // Switching type clears both key areas and the validity label, so a key from the previous
        // type is not saved. isPublicKey and isX509CertificateKey change only here; until the user
        // changes the selection, they keep the public key default.
        xmlSignVerifyKeyType.addActionListener(e ->{   
            TRACER.debug("Signature Key type: "+xmlSignVerifyKeyType.getSelectedItem());
            // Any selection other than the X.509 constant, including the public key constant,
            // takes the public key branch.
            if (pluginModel.getXmlX509CertificateConst().equals(xmlSignVerifyKeyType.getSelectedItem())) {    
                publicKeyPanel.setVisible(false);
                x509CertificateKeyPanel.setVisible(true);
                isX509CertificateKey = true;
                isPublicKey = false;
            } else  {
                publicKeyPanel.setVisible(true);
                x509CertificateKeyPanel.setVisible(false);
                isX509CertificateKey = false;
                isPublicKey = true;
            }
                   
            // clean the text area
            publicKey.setText("");
            x509CertificateKey.setText("");
            x509CertKeyValidity.setText("");
            
        });
        verifySignPanel.addAsRow(new JLabel(getLangString("XMLSignDialogSignatureVerifyType")),
                DialogPanel.createKeepPreferredSizePane(xmlSignVerifyKeyType));
        
        return verifySignPanel;
    }

    private IBISJPanel createPublicKeyPanel() {
        IBISJPanel publicKeyAddButtonPanel = getDialogGroupPanel();
        IBISJButton addPublicKeyButton = IBISComponentFactory.createButton(getLangString("XMLSignCheckDialogAddPublicKey")).withName("AddPublicKey");
        addPublicKeyButton.addActionListener(e -> importPublicKey());
        publicKeyAddButtonPanel.add(addPublicKeyButton, BorderLayout.WEST);
        return publicKeyAddButtonPanel;
    }
    
    private IBISJPanel createX509CertificateKeyPanel() {
        IBISJPanel x509CertificateKeyAddButtonPanel = getDialogGroupPanel();
        IBISJButton addX509CertificateButton = IBISComponentFactory.createButton(getLangString("XMLSignCheckDialogAddX509Key")).withName("AddX509Certificate");      
        // The label is created here and passed to the import, which writes the certificate's
        // validity dates into it.
        x509CertKeyValidity = new IBISJLabel("");
        addX509CertificateButton.addActionListener(e -> importX509CertificateKey(x509CertKeyValidity));
        x509CertificateKeyAddButtonPanel.add(addX509CertificateButton, BorderLayout.WEST);
        x509CertificateKeyAddButtonPanel.add(x509CertKeyValidity, BorderLayout.CENTER);
        return x509CertificateKeyAddButtonPanel;
    }

    private DialogGroupPanel createPublicKeyViewPanel() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("XMLSignDialogPublicKeyData"), new BorderLayout(5, 5), false);
        // Read-only, so the key text can change only through the file import or prepareComponents.
        publicKey.setEditable(false);
        panel.add(ScrollPaneFactory.createScrollPane(publicKey), BorderLayout.CENTER);
        return panel;
    }
    
    private DialogGroupPanel createX509CertificateViewPanel() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("XMLSignDialogX509KeyData"), new BorderLayout(5, 5), false);
        x509CertificateKey.setEditable(false);
        panel.add(ScrollPaneFactory.createScrollPane(x509CertificateKey), BorderLayout.CENTER);
        return panel;
    }
  
    private void importPublicKey() {
        // The "pem" filter is added while the all-files filter stays available, so any file can
        // still be picked.
        fileChooser = new IBISFileChooser(getLangString("XMLSignDialogEncryptKeyData"));
        keyFileFilter = new FileNameExtensionFilter(getLangString("XMLPublicKeyFileFilter"), "pem");
        fileChooser.addChoosableFileFilter(keyFileFilter);              //adding the file extension filter
        fileChooser.setAcceptAllFileFilterUsed(true);
        // Only an explicit cancel aborts, and in that case the previous key text is kept.
        if (fileChooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION) {
            return;
        }
        // Cleared before parsing, so a file that fails below leaves the area empty and
        // validatePanel then reports the key as missing.
        publicKey.setText("");
        File selectedPublicKeyFile = fileChooser.getSelectedFile();
        try {
            byte[] publicKeyBytes = getKeyFileByteArray(selectedPublicKeyFile.toPath());
            XMLSignerPublicKeyHandler signerPublicKeyHandler = new XMLSignerPublicKeyHandler();
            byte[] parsedBytes = signerPublicKeyHandler.parsePublicPEMFile(publicKeyBytes);
            // An empty parse result means no PEM public key was found, and the file text is not
            // shown.
            if (parsedBytes.length == 0) {
                IBISMessage.getInstance().showWarning(getLangString("XMLSignDialogInvalidPublicKey"), "Hint");
                return;
            }
            // The area receives the whole file rather than the parsed bytes, decoded with the
            // platform default charset. savePanel stores this text, and the action parses the PEM
            // again at run time.
            publicKey.setText(new String(publicKeyBytes));
        } catch (Exception ex) {
            // Every failure, including a read error, is traced and shown as one generic import
            // warning.
            TRACER.error("importPublicKey()", ex);
            IBISMessage.getInstance().showWarning(getLangString("XMLSignaturePublicKeyImportFailed"), "Hint");
        }
    }

    private void importX509CertificateKey(IBISJLabel x509CertKeyValidity) {
        fileChooser = new IBISFileChooser(getLangString("XMLSignCheckDialogAddX509Key"));
        // The filter accepts pem, cer and crt files, with the all-files filter still enabled.
        keyFileFilter = new FileNameExtensionFilter(getLangString("X509CertificateFileFilter"), "pem", "cer", "crt");
        fileChooser.addChoosableFileFilter(keyFileFilter);              //adding the file extension filter
        fileChooser.setAcceptAllFileFilterUsed(true);
        if (fileChooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION) {
            return;
        }
        // The text and the validity label are both cleared first, so a rejected file leaves
        // neither behind.
        x509CertificateKey.setText("");
        x509CertKeyValidity.setText("");
        File selectedX509KeyFile = fileChooser.getSelectedFile();
        try {
            byte[] x509CertificateKeyBytes = getKeyFileByteArray(selectedX509KeyFile.toPath());
            XMLSignerX509CertificateKeyHandler x509CertificateKeyHandler = new XMLSignerX509CertificateKeyHandler();
            // parseX509PEMFile serves only as a format check here; the certificate list below is
            // built from the raw file bytes.
            byte[] parsedBytes = x509CertificateKeyHandler.parseX509PEMFile(x509CertificateKeyBytes);
            if (parsedBytes.length == 0) {
                IBISMessage.getInstance().showWarning(getLangString("XMLSignDialogInvalidX509CertificateKey"), "Hint");
                return;
            }
            List<X509Certificate> x509CertificateList = x509CertificateKeyHandler.getX509CertKey(x509CertificateKeyBytes);
            // The first certificate is taken as the signer, as in getX509CertificatePublicKey of
            // the action.
            X509Certificate clientX509Certificate = x509CertificateList.get(0);  
          
            // When validateCertPath returns true the import ends here and the area stays empty.
            // Otherwise the first certificate's validity dates go into the label and the file text
            // is shown.
            if (x509CertificateKeyHandler.validateCertPath(x509CertificateList)) {
                return;
            } else {
                x509CertificateKeyHandler.setValidityDate(clientX509Certificate, x509CertKeyValidity);
            }
            x509CertificateKey.setText(new String(x509CertificateKeyBytes));
        } catch (IOException ioe) {
            // Read errors and certificate parse errors get different warnings; no other exception
            // type is caught here.
            IBISMessage.getInstance().showWarning(getLangString("XMLSignatureX509CertificateKeyImportFailed"), "Hint");
        } catch(CertificateException e){
           IBISMessage.getInstance().showWarning(getLangString("XMLSignDialogInvalidX509CertificateKey"), "Hint");
        }

    }

    private IBISJPanel getDialogGroupPanel() {
        return new IBISJPanel(new BorderLayout(5, 5));
    }
   
    private byte[] getKeyFileByteArray(Path selectedKeyFile) throws IOException{
         return Files.readAllBytes(selectedKeyFile);
    } 

    void updateSignVerifyPanel() {
        // Applies read-only to both areas again each time the page is prepared.
        publicKey.setEditable(false);
        x509CertificateKey.setEditable(false);
    }
    
     /*
    * To populate or read available data in to the fields
     */

    @Override
   public void prepareComponents(){
        this.updateSignVerifyPanel();
        // Wraps the module's stored properties. Nothing is restored unless the stored model has
        // verification set.
        XMLSignerPluginModel model = new XMLSignerPluginModel(getModel());
        if (model.isSignVerifyXML()) {
            // setSelectedItem fires the combo box listener, which switches the visible panel, sets
            // the type flags and clears both areas and the label, so the fields must be filled
            // after this call.
            xmlSignVerifyKeyType.setSelectedItem(model.getXmlSignVerifyKeyType());
            x509CertKeyValidity.setText(model.getXmlX509KeyValidity());
            publicKey.setText(model.getXmlVerifyPublicKey());
            x509CertificateKey.setText(model.getXmlVerifyX509Key());
        } 
    
    }

    /**
     * This method is the validation method which checks the currently selected inputs.
     *
     * @return Returns an object of class {@link WizardErrors} which carries the errors.
     */
    @Override
    public WizardErrors validatePanel() {
        // A blank model is enough here because only its X.509 constant is used.
        XMLSignerPluginModel signerPluginModel = new XMLSignerPluginModel();
        WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
        // Only the key area of the selected type must be filled; the other area is not checked.
        if (signerPluginModel.getXmlX509CertificateConst().equals(xmlSignVerifyKeyType.getSelectedItem())) {    
            if (StringUtil.isNotSet(x509CertificateKey.getText())) {
                errors.addError(this.getLangString("XMLSignDialogX509CertKeyMissing"));
            } 
        } else if (StringUtil.isNotSet(publicKey.getText())) {
            errors.addError(this.getLangString("XMLSignDialogPublicKeyMissing"));
        }      
        return errors;
    }

    /**
     * This is the save method will be called every time if a panel needs to save the
     * currently edited data to the underlying model. If your panel has
     * specific models you could implement this method on your own.
     */
    @Override
    public void savePanel() {
        try {
            // Both areas are encoded with Encoder and stored as US-ASCII strings, which pairs with
            // Encoder.decode in the action. getBytes uses the platform default charset.
            byte[] encodedPublicKey = Encoder.encode(publicKey.getText().getBytes());
            byte[] encodedX509CertKey = Encoder.encode(x509CertificateKey.getText().getBytes());
            // The type flags passed here come from the combo box listener, not from reading the
            // combo box at save time.
            XMLSignerPluginModel signerPluginModel = new XMLSignerPluginModel(xmlSignVerifyKeyType.getSelectedItemString(), new String(encodedPublicKey, StandardCharsets.US_ASCII), new String(encodedX509CertKey, StandardCharsets.US_ASCII), x509CertKeyValidity.getText(), false, true, isX509CertificateKey, isPublicKey, XMLSignerPluginMode.VERIFY_XML);
            ModulePropertyHandler model = getModel();
            // Replaces the module's properties with those built from this page, then saves them.
            model.setProperties(signerPluginModel.getPropertyHandler());
            model.save();
        } catch (Exception ex) {
            // A save failure is only traced and is not passed back to the wizard.
            TRACER.error("savePanel()", ex);
        } 
    }
    
  //---------------------------------------------------------------------------
  //-- i18n methods
  //---------------------------------------------------------------------------

  /**
   * Returns the i18n string assigned to the given key.
   *
   * @param i18nKey i18n {@link String} to get the translation
   * @return i18n {@link String} translation
   */
    @Override
  protected String getLangString(final String i18nKey) {
    return this.bundle.getString(i18nKey);
  }
  /**
   * Returns the i18n string assigned to the given key,
   * formatted with the given parameters.
   *
   * @param i18nKey i18n {@link String} to get the translation
   * @param params  the parameters that should be used to format the i18n String
   * @return i18n {@link String} translation
   */
    @Override
  protected String getLangString(final String i18nKey, final Object... params) {
    // Formats the bundle message for the key with the given parameters.
    return this.bundle.getMessage(i18nKey, params);
  }
}

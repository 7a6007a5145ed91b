/*
 * Shows the validity date, serial number and subject of one certificate in three read-only text
 * fields. A caller first sets the parent table model and the keystore flag, then calls setValue
 * with the store's repository path. setValue reads the CPA id and CPA file path from that table,
 * loads the first matching agreement, and fetches either the signing key certificate from a
 * keystore or the encryption certificate from a truststore. When no certificate is found or any
 * step throws, displayErrorMessage replaces the three fields with a single error row.
 */
package com.velnonex.ibis.configuration.utils.property;

import com.velnonex.ibis.configuration.repository.ClientSideRepositoryAccess;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.plugins.as4.ui.AS4GatewayUIUtil;
import com.velnonex.ibis.plugins.as4.utils.CpaUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;

import java.awt.Component;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

import org.jentrata.ebms.cpa.PartnerAgreement;

/**
 * Simple dialog for displaying certificate details.
 *
 */
public class AS4CertificateDetailsDialog extends AbstractDialog {

  /**
   * This tracer is used to trace all information that are relevant for debugging purposes.
   */
  private static final IBISTracer tracer = IBISTracer.getTracer(AS4CertificateDetailsDialog.class);

  private JTextField validity;
  private JTextField serialNumber;
  private JTextField subject;

  /**
   * Expected to hold the CPA id in row 0, column 1 and the CPA file's repository path in row 1,
   * column 1.
   */
  private transient TableModel as4ParentTable;
  /**
   * When true, the certificate is read from a keystore under the CPA's signing key alias; when
   * false, the CPA's encryption certificate is looked up in a truststore.
   */
  private boolean isKeystore;

  public AS4CertificateDetailsDialog(Component parent) {
    super(parent);
    buildDialog();
  }

  @Override
  protected String getDialogTitle() {
    return getLangString("AS4CertificateDetailsDialogTitle");
  }

  @Override
  protected String getDialogDescription() {
    return null;
  }

  @Override
  protected JComponent getFirstFocusComponent() {
    return serialNumber;
  }

  @Override
  protected JComponent createInputPane() {
    DialogPanel dialogPanel = new DialogPanel();
    dialogPanel.setBorder(INPUT_PANE_BORDER);

    //TextFields
    validity = (JTextField) IBISComponentFactory.createTextField().withName("Validity");
    serialNumber = (JTextField) IBISComponentFactory.createTextField().withName("SerialNumber");
    subject = (JTextField) IBISComponentFactory.createTextField().withName("Subject");

    // All three fields are display-only and borderless, so they read like labels while their text
    // can still be selected.
    validity.setEditable(false);
    serialNumber.setEditable(false);
    subject.setEditable(false);
    validity.setBorder(null);
    serialNumber.setBorder(null);
    subject.setBorder(null);

    dialogPanel.addAsRow(validity);
    dialogPanel.addAsRow(serialNumber);
    dialogPanel.addAsRow(subject);

    return dialogPanel;
  }

  @Override
  protected boolean validateDialog() {
    // Nothing is entered in this dialog, so validation always passes.
    return true;
  }

  /**
   * Setting cert info text values based on the certificate found in the given store. Cpa related values are retrieved from &quot;as4ParentTable&quot; attribute.
   *
   * @param repositoryPath repository path of the keystore or truststore.
   */
  public void setValue(String repositoryPath) {
    CpaUtils cpaUtils = new CpaUtils(ClientSideRepositoryAccess.getInstance());

    try {
      byte[] storeContent = cpaUtils.getByteContentFromRepositoryFile(repositoryPath);

      List<String> cpaIds = new ArrayList<>();
      // Only this one id is requested, so selectedCPAs below is read at index 0. An empty result
      // makes get(0) throw, and the generic catch turns that into the error message.
      cpaIds.add((String)getAs4ParentTable().getValueAt(0, 1)); // cpa-id
      String cpaFileRepositoryPath = (String)getAs4ParentTable().getValueAt(1, 1); // repository path of the cpa file

      // Read the CPAs with the given ids from the cpa file.
      List<PartnerAgreement> selectedCPAs = cpaUtils.getCPAs(cpaIds, cpaFileRepositoryPath).getPartnerAgreements();

      AS4GatewayUIUtil as4GatewayUIUtil = new AS4GatewayUIUtil();
      X509Certificate certificate;
      // Both branches rely on setAs4ParentTable and setKeystore having been called before
      // setValue; an unset table model throws and also ends in the generic catch.
      if (isKeystore()) {
        certificate = as4GatewayUIUtil.getKeyStoreCertificate(storeContent, as4GatewayUIUtil.getSigningKeyAlias(selectedCPAs.get(0)));
      } else {
        certificate = as4GatewayUIUtil.getTruststoreCertificate(storeContent, as4GatewayUIUtil.getEncryptionCertificate(selectedCPAs.get(0)));
      }
      if(certificate != null) { // present
        // Each field shows its localized label plus the value, or the label alone when the value
        // is null. The expiry date uses the yyyy-MM-dd pattern.
        validity.setText((null != certificate.getNotAfter()) ?
                getLangString("ASValidity") + " " + TimestampValidatorUtil.getDateFormatted(certificate.getNotAfter(), "yyyy-MM-dd") :
                getLangString("ASValidity"));
        // The serial number is printed in hexadecimal; for example, a serial of 255 shows as ff.
        serialNumber.setText((null != certificate.getSerialNumber()) ?
                getLangString("ASSerialnumber") + " " + certificate.getSerialNumber().toString(16) :
                getLangString("ASSerialnumber"));
        subject.setText((null != certificate.getSubjectDN()) ?
                getLangString("ASSubject") + " " +  certificate.getSubjectDN().toString() :
                getLangString("ASSubject"));
      } else { // certificate not found in store
        // A null certificate means nothing was found under the alias or for the certificate named
        // in the CPA.
        displayErrorMessage();
      }
    } catch(IOException | CertificateException | NoSuchAlgorithmException | VelnonexException | KeyStoreException exception) { // Problem reading the store or the cpa
      tracer.error("Error in getting certificate: ", exception);
      displayErrorMessage();
    } catch(Exception ex) { // Generic exception
      tracer.error("Could not set certificate details.", ex);
      displayErrorMessage();
    }
  }

  /**
   * Display error message instead of details
   */
  private void displayErrorMessage(){
    // Takes the three detail fields off the input pane and adds one read-only row with the
    // not-found message in their place.
    getInputPane().remove(validity);
    getInputPane().remove(subject);
    getInputPane().remove(serialNumber);

    JTextField errorLabel = (JTextField) IBISComponentFactory
            .createTextField(getLangString("EDISignCertificateNotFound"))
            .withName("CertificateErrorMessage");
    errorLabel.setBorder(null);
    errorLabel.setEditable(false);

    ( (DialogPanel) getInputPane()).addAsRow(errorLabel);
  }

  public TableModel getAs4ParentTable() {
    return as4ParentTable;
  }

  public void setAs4ParentTable(TableModel as4ParentTable) {
    this.as4ParentTable = as4ParentTable;
  }

  public boolean isKeystore() {
    return isKeystore;
  }

  public void setKeystore(boolean keystore) {
    isKeystore = keystore;
  }
}

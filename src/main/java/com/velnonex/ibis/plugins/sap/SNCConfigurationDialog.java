/*
 * Swing dialog for editing the Secure Network Communications settings of an SAP connection: name,
 * partner name, security level, library path, an SSO flag and an X.509 certificate. Values come in
 * from a ModulePropertyHandler through getSNCPropertiesFromModel and go back through
 * setSNCPropertiesToModel under the same six keys. A load followed by a save round-trips them,
 * except that unknown levels and SSO values other than 1 are normalized. Security levels are small
 * fixed objects whose toString supplies the combo box text. validateDialog rejects a blank name or
 * partner name.
 */
package com.velnonex.ibis.plugins.sap;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * Dialog to configure Secure Network Communications (SNC) Settings for SAP connections
 */
public class SNCConfigurationDialog extends AbstractDialog {

  private static final int DIALOG_WIDTH = 450;
  private static final int DIALOG_HEIGHT = 460;

  /**
   * One Dimension serves as both preferred and actual size in the constructor, giving an initial
   * 450 by 460 dialog.
   */
  private final Dimension dimension = new Dimension( DIALOG_WIDTH, DIALOG_HEIGHT);

  /** The default security level used for SNC */
  private static final int DEFAULT_SECURITY_LEVEL = 3;

  /**
   * Various levels for SNC security
   */
  private final SecurityLevel maxSecurityLevel = new MaxSecurityLevel();
  /**
   * These are single shared instances. SecurityLevel does not override equals, so setSelectedItem
   * matches only these exact objects. Their order in securityLevels (9, 8, 3, 2, 1) is the order
   * the combo box lists them.
   */
  private final SecurityLevel useSecurityLevel = new UseSecurityLevel();
  private final SecurityLevel privacySecurityLevel = new PrivacySecurityLevel();
  private final SecurityLevel integritySecurityLevel = new IntegritySecurityLevel();
  private final SecurityLevel authorityOnlySecurityLevel = new AuthorityOnlySecurityLevel();

  /** Array contains all possible security level */
  private final SecurityLevel[] securityLevels = new SecurityLevel[] {
      maxSecurityLevel,
      useSecurityLevel,
      privacySecurityLevel,
      integritySecurityLevel,
      authorityOnlySecurityLevel
  };


  /**
   * These fields are assigned in createInputPane, not at declaration, so every getter and setter
   * below needs the input pane to exist first.
   */
  private IBISJTextField txtName;
  private IBISJTextField txtPartnerName;
  private IBISJComboBox cmbSecurityLevel;
  private IBISJTextField txtLibraryPath;
  private IBISJTextArea txtX509Certificate;
  private IBISJCheckBox enableSSO;


  public SNCConfigurationDialog(Component owner) {
    super(owner);
    setTitle(getTitle());
    setDialogDescription(getDialogDescription());
    buildDialog();

    setPreferredSize(dimension);
    setSize(dimension);
  }


  @SuppressWarnings("rawtypes")
  @Override
  protected JComponent createInputPane() {
    DialogPanel panelToReturn =  new  DialogPanel();
    panelToReturn.setBorder(INPUT_PANE_BORDER);

    txtName = IBISComponentFactory.createTextField().withName("Name");
    txtName.setMandatory(true);
    // The hints only illustrate the expected distinguished-name format.
    txtName.setHint("p:CN=AS Java, o=MyCompany, C=US");

    txtPartnerName = IBISComponentFactory.createTextField().withName("Partner");
    txtPartnerName.setMandatory(true);
    txtPartnerName.setHint("p:CN=ABC, o=MyCompany, C=US");

    // Each level is displayed through toString, e.g. "3 (Privacy protection)". Privacy is
    // preselected, matching DEFAULT_SECURITY_LEVEL.
    cmbSecurityLevel = (IBISJComboBox) IBISComponentFactory.createComboBox(securityLevels).withName("Security");
    cmbSecurityLevel.setSelectedItem(privacySecurityLevel);

    txtLibraryPath = IBISComponentFactory.createTextField().withName("LibraryPath");
    txtLibraryPath.setHint("C:\\SAPNW_AS_Java\\SAPCryptolib\\sapcrypto.dll");

    JLabel lblCertificate = new JLabel(getLangString("SAPJCoSystemSNC.Dialog.X509Certificate")+ ":");
    lblCertificate.setAlignmentY(Component.TOP_ALIGNMENT);

    txtX509Certificate = IBISComponentFactory.createTextArea(10, 5).withName("Certificate");
    txtX509Certificate.setWrapStyleWord(true);
    JScrollPane scrollPane = ScrollPaneFactory.createScrollPane( txtX509Certificate, 15);

    enableSSO = IBISComponentFactory.createCheckBox().withName("enableSSO");
    // SSO starts checked, matching the default of 1 used when the model has no SNC_SSO_ENABLED
    // value.
    enableSSO.setSelected(true);

    panelToReturn.addAsRow(new JLabel(getLangString("SAPJCoSystemSNC.Dialog.ConnectionName")+ ":"), txtName);
    panelToReturn.addAsRow(new JLabel(getLangString("SAPJCoSystemSNC.Dialog.PartnerName")+ ":"), txtPartnerName);
    panelToReturn.addAsRow(new JLabel(getLangString("SAPJCoSystemSNC.Dialog.SecurityLevel")+ ":"), cmbSecurityLevel);
    panelToReturn.addAsRow(new JLabel(getLangString("SAPJCoSystemSNC.Dialog.LibraryPath")+ ":"), txtLibraryPath);
    // Unlike the other rows, this row passes a language key rather than a JLabel. The checkbox is
    // grouped with an info button that shows the enableSSO help text.
    panelToReturn.addAsRow("SAPJCoSystemSNC.Dialog.enableSSO" , InfoButtonWithBalloonTip.groupComponentWithInfoButton(enableSSO, getLangString("SAPJCoSystemSNC.Dialog.enableSSO.Info")));
    // The certificate row comes last, with its label top-aligned beside the scroll pane.
    panelToReturn.addAsRow(lblCertificate, scrollPane);

    return  panelToReturn;
  }


  @Override
  protected  String  getDialogTitle() {
    return getLangString("SAPJCoSystemSNC.Dialog.Title");
  }

  @Override
  protected  String  getDialogDescription() {
    // Returns null, which the constructor passes to setDialogDescription.
    return null;
  }

  @Override
  protected JComponent getFirstFocusComponent() {
    return txtName;
  }

  @Override
  protected  boolean  validateDialog() {

    // Checks run in row order and stop at the first failure, so only one error is shown and focus
    // moves to that field. The isMandatory test means an optional field would skip its check.
    if (txtName.isMandatory() && StringUtil.isNotSet(getSNCName())) {
      final String message =  getLangString("SAPJCoSystemSNC.Dialog.Error.NameMustBeSet");
      IBISMessage.getInstance().showError(SNCConfigurationDialog.this, message);
      ComponentUtils.requestFocus( txtName );
      return false;
    }

    if (txtPartnerName.isMandatory() && StringUtil.isNotSet(getSNCPartnerName())) {
      final String message =  getLangString("SAPJCoSystemSNC.Dialog.Error.PartnerNameMustBeSet");
      IBISMessage.getInstance().showError(SNCConfigurationDialog.this, message);
      ComponentUtils.requestFocus( txtPartnerName );
      return false;
    }

    return true;
  }

  /**
   * @return the SncName
   */
  public String getSNCName() {
    return txtName.getText();
  }

  private void setSNCName(String name) {
    txtName.setText(name);
  }

  /**
   * @return the EnableSSO
   */
  public int getEnableSSO() {
    // Maps the checkbox to the integer stored in the model: checked gives 1, unchecked gives 0.
    return enableSSO.isSelected()?1:0;
  }

  private void setEnableSSO(int enableSSO) {
    // Only exactly 1 checks the box. Any other stored value, e.g. 2 or -1, leaves it unchecked, so
    // a later save writes 0.
    this.enableSSO.setSelected(enableSSO == 1);
  }

  /**
   * @return the SNC Partner Name
   */
  public String getSNCPartnerName() {
    return txtPartnerName.getText();
  }

  private void setSNCPartnerName(String partnerName) {
    txtPartnerName.setText(partnerName);
  }

  /**
   * @return the SncLibraryPath
   */
  public String getSNCLibraryPath() {
    return txtLibraryPath.getText();
  }

  private void setSNCLibraryPath(String libraryPath) {
    txtLibraryPath.setText(libraryPath);
  }

  /**
   * @return the SNC security level
   */
  public int getSNCLevel() {
    // The combo holds only SecurityLevel objects, so the cast holds for any selected item.
    SecurityLevel securityLevel = (SecurityLevel) cmbSecurityLevel.getSelectedItem();
    return securityLevel.getLevel();
  }

  private void setSNCLevel(int level) {
    // Translates the stored number into its shared instance before selecting it, since the combo
    // matches instances, not numbers.
    cmbSecurityLevel.setSelectedItem( getSNCLevel(level));
  }

  private SecurityLevel getSNCLevel(int level) {
    // Levels 1, 2, 8 and 9 map to their own instances. Every other value, such as 3, 0 or 5, falls
    // to privacy, so loading 5 and then saving writes back 3.
    switch (level) {
    case 1:
      return authorityOnlySecurityLevel;
    case 2:
      return integritySecurityLevel;
    case 8:
      return useSecurityLevel;
    case 9:
      return maxSecurityLevel;
    default:
      return privacySecurityLevel;
    }
  }



  /**
   * @return the SNC X.509 certificate
   */
  public String getSNCCertificate() {
    return txtX509Certificate.getText();
  }

  private void setSNCCertificate(String certificate) {
    txtX509Certificate.setText(certificate);
  }


  /**
   * Missing keys fall back to empty strings, level 3 and SSO enabled. These match the initial
   * combo selection and checkbox state.
   */
  public void getSNCPropertiesFromModel( ModulePropertyHandler model ) {
    setSNCName(model.getProperty("SNC_Name", ""));
    setSNCPartnerName(model.getProperty("SNC_Partner_Name", ""));
    setSNCLibraryPath(model.getProperty("SNC_Library_Path", ""));
    setSNCLevel(model.getIntProperty("SNC_Security_Level", DEFAULT_SECURITY_LEVEL));
    setSNCCertificate(model.getProperty("SNC_X509_Certificate", ""));
    setEnableSSO(model.getIntProperty("SNC_SSO_ENABLED", 1));
  }


  /**
   * Writes back under the same six keys the loader reads. Level and SSO are stored as integers;
   * the rest are the raw field text, empty strings included.
   */
  public void setSNCPropertiesToModel( ModulePropertyHandler model) {
    model.setProperty("SNC_Name", getSNCName());
    model.setProperty("SNC_Partner_Name", getSNCPartnerName());
    model.setProperty("SNC_Library_Path", getSNCLibraryPath());
    model.setProperty("SNC_Security_Level", getSNCLevel());
    model.setProperty("SNC_X509_Certificate", getSNCCertificate());
    model.setProperty("SNC_SSO_ENABLED", getEnableSSO());
  }



  /** SNC security levels. */
  private abstract static class SecurityLevel {

    // Instance -----------------------------------------------------------------------------------

    private final int level;

    // Constructor --------------------------------------------------------------------------------

    public SecurityLevel(int level) {
      // Each subclass fixes the level in its constructor; it is the number written to
      // SNC_Security_Level and matched in getSNCLevel(int).
      this.level = level;
    }

    // Actions ------------------------------------------------------------------------------------

    public abstract String getDescription();

    // Getter -------------------------------------------------------------------------------------

    public int getLevel() {
      return level;
    }

    @Override
    public String toString() {
      // Builds the combo box text from number and description, e.g. level 1 shows as "1 (Authority
      // only)".
      return getLevel() + " (" + getDescription() + ")";
    }

  }

  private static class MaxSecurityLevel extends SecurityLevel {

    public MaxSecurityLevel() {
      // Levels 9 and 8 take their protection from the application server's max and use settings,
      // as their descriptions state; 3, 2 and 1 name a fixed protection.
      super(9);
    }

    @Override
    public String getDescription() {
      return "Application server value 'snc/data_protection/max'";
    }

  }

  private static class UseSecurityLevel extends SecurityLevel {

    public UseSecurityLevel() {
      super(8);
    }

    @Override
    public String getDescription() {
      return "Application server value 'snc/data_protection/use'";
    }

  }

  private static class PrivacySecurityLevel extends SecurityLevel {

    public PrivacySecurityLevel() {
      super(3);
    }

    @Override
    public String getDescription() {
      return "Privacy protection";
    }

  }

  private static class IntegritySecurityLevel extends SecurityLevel {

    public IntegritySecurityLevel() {
      super(2);
    }

    @Override
    public String getDescription() {
      return "Integrity protection";
    }

  }

  private static class AuthorityOnlySecurityLevel extends SecurityLevel {

    public AuthorityOnlySecurityLevel() {
      super(1);
    }

    @Override
    public String getDescription() {
      return "Authority only";
    }
  }


  @Override
  public  String  getComponentName() {
    // Returns the fixed name "SNC" for this dialog.
    return "SNC";
  }

}

package com.velnonex.ibis.plugins.ftp.ui.module.panels;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSmallButton;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.ChooseAliasPanel;
import com.velnonex.ibis.plugins.ftp.FTPConnectorClient;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.TextProperty;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;

/**
 * Wizard panel that chooses how an FTP connector authenticates: with a fixed login and password,
 * or with an alias picked through an alias chooser. Two grouped radio buttons share one item
 * listener, which enables only the controls of the chosen mode. loadSettings restores the mode and
 * its values from the module property handler. validateSettings demands an alias name in alias
 * mode. saveSettings writes the mode flag, alias, login and password back to the handler.
 */
public class FTPConnectorAuthenticatePanel extends FTPAbstractDialogGroupPanel {

  private static final int PASSWORD_FIELD_COLUMNS = 25;

  public static final String LOGIN_CONSTANT = "Login";
  public static final String PASSWORD_CONSTANT = "Password";

  private IBISJTextField login;

  private IBISJPasswordField password;

  private IBISJButton anonymousButton;

  private IBISJRadioButton requireStaticLoginDataRB;
  private IBISJRadioButton requireAliasAuthenticationRB;

  private IBISJTextField aliasTextbox;

  private BrowsableTextComponent aliasBrowsableTextComponent;

  public FTPConnectorAuthenticatePanel() {
    super("FTPConnectorDialogAuth");

    final ButtonGroup radioButtonGroup = new ButtonGroup();

    this.requireStaticLoginDataRB = IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseStaticLogin"))
    .withName("RequireStaticLoginData");
    this.requireAliasAuthenticationRB = IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseAlias"))
    .withName("requireAliasAuthentication");

    radioButtonGroup.add(this.requireStaticLoginDataRB);
    radioButtonGroup.add(this.requireAliasAuthenticationRB);

    // The item listener is attached only further down, so this selection does not fire it. It
    // could not run yet in any case, because the fields it touches are still null.
    this.requireStaticLoginDataRB.setSelected(true);
    this.requireStaticLoginDataRB.setEnabled(true);
    this.requireAliasAuthenticationRB.setEnabled(true);


    // toggles between static login fields and alias selection
    ItemListener radioButtonListener = new ItemListener() {

      // Runs for both the selecting and the deselecting button, so one switch calls it twice. Each
      // run derives every enabled state from the alias button alone, so both runs give the same
      // result. Example: choosing the alias option disables login, password and Anonymous, and
      // enables the alias box and the browse button.
      public void itemStateChanged(ItemEvent e) {

        FTPConnectorAuthenticatePanel.this.login.setEnabled(!FTPConnectorAuthenticatePanel.this.requireAliasAuthenticationRB.isSelected());
        FTPConnectorAuthenticatePanel.this.password.setEnabled(!FTPConnectorAuthenticatePanel.this.requireAliasAuthenticationRB.isSelected());
        FTPConnectorAuthenticatePanel.this.anonymousButton.setEnabled(!FTPConnectorAuthenticatePanel.this.requireAliasAuthenticationRB.isSelected());
        FTPConnectorAuthenticatePanel.this.aliasTextbox.setEnabled(FTPConnectorAuthenticatePanel.this.requireAliasAuthenticationRB.isSelected());
        FTPConnectorAuthenticatePanel.this.aliasBrowsableTextComponent.getBrowseButton()
                .setEnabled(FTPConnectorAuthenticatePanel.this.requireAliasAuthenticationRB.isSelected());

      }
    };

    this.requireStaticLoginDataRB.addItemListener(radioButtonListener);
    this.requireAliasAuthenticationRB.addItemListener(radioButtonListener);

    IBISJPanel staticLoginDataContainerPanel = new IBISJPanel(new BorderLayout());
    // The 22-pixel left inset indents each field block under its radio button.
    staticLoginDataContainerPanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
    staticLoginDataContainerPanel.add(buildStaticLoginDataPanel(), BorderLayout.CENTER);

    IBISJPanel aliasAuthenticationContainerPanel = new IBISJPanel(new BorderLayout());
    aliasAuthenticationContainerPanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
    aliasAuthenticationContainerPanel.add(buildAliasAuthenticationPanel(), BorderLayout.CENTER);

    // Rows alternate between a radio button and the block it controls: static login first, alias
    // second.
    addAsRow(this.requireStaticLoginDataRB);
    addAsRow(staticLoginDataContainerPanel);
    addAsRow(this.requireAliasAuthenticationRB);
    addAsRow(aliasAuthenticationContainerPanel);

  }

  private IBISJPanel buildStaticLoginDataPanel() {
    final DialogPanel staticLoginDataPanel = new DialogPanel();


    this.login = IBISComponentFactory.createTextField().withName(LOGIN_CONSTANT);
    this.password = IBISComponentFactory.createPasswordField(PASSWORD_FIELD_COLUMNS)
                                                             .withName(PASSWORD_CONSTANT);
    this.password.setDefaultHint();


    this.anonymousButton = IBISComponentFactory.createButton(FTPConnectorClient.getLangString("FtpConnectorDialogAnonymous"))
                                                             .withName("Anonymous");
    // Fills in the conventional anonymous FTP credentials. The fields stay editable afterwards.
    this.anonymousButton.addActionListener(new ActionListener() {

      public void actionPerformed(final ActionEvent e) {
        FTPConnectorAuthenticatePanel.this.login.setText("anonymous");
        FTPConnectorAuthenticatePanel.this.password.setText("anonymous@example.com");
      }
    });

    staticLoginDataPanel.addAsRow(new JLabel(getLangString("FTPConnectorDialogLogin")),
                                  new DlgCellFilled(this.login), new DlgCellSmallButton(this.anonymousButton));

    staticLoginDataPanel.addAsRow(new JLabel(getLangString("FTPConnectorDialogPassword")),
                                  this.password);


    return staticLoginDataPanel;
  }

  private IBISJPanel buildAliasAuthenticationPanel() {

    final ChooseAliasPanel aliasAuthenticationPanel = new ChooseAliasPanel();
    // Keeps direct handles to the chooser's text box and browse component so that the listener,
    // validation and saving can reach them.
    this.aliasTextbox = aliasAuthenticationPanel.getAliasTextBox();
    this.aliasBrowsableTextComponent = aliasAuthenticationPanel.getAliasSelection();
    return aliasAuthenticationPanel;
  }

  @Override
  public void loadSettings(final ModulePropertyHandler ph) {

    // In alias mode the stored login and password are not read, so those fields keep their current
    // contents.
    if (ph.getBoolProperty("IsAliasSelected")) {

      this.login.setEnabled(false);
      this.password.setEnabled(false);
      this.anonymousButton.setEnabled(false);

      this.requireAliasAuthenticationRB.setSelected(true);
      // Within the ButtonGroup, selecting the other button is what clears this one. A direct
      // deselect of a grouped button has no effect on its own.
      this.requireStaticLoginDataRB.setSelected(false);
      this.aliasTextbox.setText(ph.getProperty("Alias", ""));
      // The alias can no longer be typed in after loading; only its text is restored.
      this.aliasTextbox.setEditable(false);

    } else {

      this.requireAliasAuthenticationRB.setSelected(false);
      this.requireStaticLoginDataRB.setSelected(true);
      // A missing property loads as empty text, leaving the field blank.
      this.login.setText(ph.getProperty(LOGIN_CONSTANT, ""));
      this.password.setText(ph.getProperty(PASSWORD_CONSTANT, ""));

    }

  }

  @Override
  public void validateSettings(final WizardErrors errors) {

    // Only alias mode is checked. In static mode an empty login or password passes validation.
    if (this.requireAliasAuthenticationRB.isSelected() &&
        StringUtil.isNotSet(String.valueOf(this.aliasTextbox.getText()))) {
      errors.addError(BasePanel.getLangString("AliasNameMissing"), this.aliasTextbox);
    }

  }

  @Override
  public void saveSettings(final ModulePropertyHandler ph) {

    // All four values are written whatever the mode, so the inactive mode's values are also kept
    // in the handler.
    ph.setProperty("IsAliasSelected", this.requireAliasAuthenticationRB.isSelected());
    ph.setProperty(new TextProperty("Alias", this.aliasTextbox.getText()));
    ph.setProperty(LOGIN_CONSTANT, this.login.getText());
    // The password goes in as a PasswordProperty built from the field's characters, while the
    // login uses the plain string setter.
    ph.setProperty(new PasswordProperty(PASSWORD_CONSTANT, this.password.getPassword()));

  }

}

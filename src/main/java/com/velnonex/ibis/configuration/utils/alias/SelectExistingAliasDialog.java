/*
 * Lets the user pick one alias from the server's alias list for the current user, narrowed either
 * by a type string or by a set of credential types. The private constructor stores the selection
 * and filters before building, because createInputPane reads all three. createInputPane fetches
 * and filters the aliases into the table, preselects the given name, and shows an info panel when
 * nothing matched. createLeftSideButtons reads the table's row count, so it depends on
 * createInputPane having created and filled the table first. On OK, validateDialog requires a
 * selected row, and getSelectedAliasName then reads the choice back from the table.
 */
package com.velnonex.ibis.configuration.utils.alias;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.panels.TopBarInformationPanel;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.credentialmanager.AddCredentialDialog;
import com.velnonex.ibis.server.data.CredentialType;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.collections4.CollectionUtils;

public class SelectExistingAliasDialog extends AbstractDialog {

  /**
   * Strings come from the bundle next to AddCredentialDialog through the getLangString override,
   * while validateDialog's warning uses BasePanel.getLangString instead.
   */
  private final transient ResourceManager resourceBundle = ResourceManager
      .getInstance(AddCredentialDialog.class, "bundle");

  private SelectAliasTable aliasListTable;
  private final String selectedAliasName;
  /**
   * Empty string when the dialog is built from a list of credential types.
   */
  private final String aliasType;
  /**
   * Empty list when the dialog is built from a type string; a non-empty list takes precedence over
   * aliasType in createInputPane.
   */
  private final List<CredentialType> credentialTypes;

  /**
   * Filters by type string only; the empty list sends every entry through the type comparison.
   */
  public SelectExistingAliasDialog(Component owner, String selectedAliasName, String type) {
    this(owner, selectedAliasName, new ArrayList<>(), type);
  }

  /**
   * Filters by credential types; the type string is empty, so an empty list leaves only the
   * type-string branch.
   */
  public SelectExistingAliasDialog(Component owner, String selectedAliasName,
      List<CredentialType> credentialTypes) {
    this(owner, selectedAliasName, credentialTypes, "");
  }

  /**
   * Fields must be assigned before building, since the input pane is built from them during
   * construction.
   */
  private SelectExistingAliasDialog(Component owner, String selectedAliasName,
      List<CredentialType> credentialTypes, String aliasType) {
    super(owner);
    this.selectedAliasName = selectedAliasName;
    this.credentialTypes = credentialTypes;
    this.aliasType = aliasType;
    buildAliasDialogAndBounds();
  }

  private void buildAliasDialogAndBounds() {
    setIconImage(BasePanel.myIBISConfigurationSuite.getIconImage());
    buildDialog();
    // Restores and persists the dialog bounds under the key held by the options class of the same
    // simple name.
    setPersistableDialogBounds(com.velnonex.ibis.configuration.utils.options.SelectExistingAliasDialog.Bounds);
  }

  @Override
  protected String getDialogTitle() {
    return getLangString("Alias.SelectionDialog.Header");
  }

  /**
   * Returns the same description key whether or not revisions are enabled.
   */
  @Override
  protected String getDialogDescription() {
    if (ServerConfiguration.isRevisionEnabled()) {
      return getLangString("Alias.SelectExistingAlias.dialog.description");
    } else {
      return getLangString("Alias.SelectExistingAlias.dialog.description");
    }
  }

  /**
   * Delegates to the table, which exists only after the input pane has been built.
   */
  public String getSelectedAliasName() {
    return this.aliasListTable.getSelectedAliasName();
  }

  public void setSelectedAliasName(String aliasName) {
    this.aliasListTable.setSelectedAliasName(aliasName);
  }

  @Override
  protected JComponent getFirstFocusComponent() {
    return this.aliasListTable;
  }

  @Override
  protected boolean validateDialog() {
    // Blocks OK and shows a warning until a row is selected.
    if (this.aliasListTable.getSelectedRowCount() == 0) {
      IBISMessage.getInstance().showWarning(BasePanel.getLangString("Alias.SelectExistingAlias.dialog.error.NoSelection"));
      return false;
    }
    return true;
  }

  @Override
  protected JComponent createInputPane() {
    this.aliasListTable = new SelectAliasTable(false);
    // Clears any rows so the table holds only the aliases added below.
    this.aliasListTable.getBaseTableModel().deleteAllRows();


    try {
      I_IBISClientInterface client = IBISClient.getBlockingInstanceIgnoreConnectionErrors();
      // Each element is an XML string that is parsed into a PasswordManagerData.
      Vector objectList = client.getObjectList(CurrentUser.getName(), "", "alias");

      for (Object obj : objectList) {
        PasswordManagerData pwdPasswordData = PasswordManagerData.createFromXMLString((String) obj);

        // A non-empty credential type list decides alone; otherwise an entry matches when its type
        // equals aliasType ignoring case (for example "ssh" matches "SSH") or when no type is set.
        if (CollectionUtils.isNotEmpty(credentialTypes)) {
          addCredentialTypesToAliasListTable(pwdPasswordData);
        } else if (aliasType.equalsIgnoreCase(pwdPasswordData.getType()) || StringUtil.isNotSet(aliasType)) {
          this.aliasListTable
              .addEntry(pwdPasswordData.getAlias(), pwdPasswordData.getDescription());
        }
      }
    }catch (Exception e) {
      // Any failure while fetching or parsing shows an error but still builds the dialog with the
      // rows added so far.
      IBISMessage.getInstance().showError(this, e);
    }

    // Preselection runs after filling, so the name can only match rows that passed the filter.
    this.aliasListTable.setSelectedAliasName(selectedAliasName);

    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(INPUT_PANE_BORDER);
    panel.add(new TableDecorator(this.aliasListTable), BorderLayout.CENTER);

    if (this.aliasListTable.getRowCount() < 1) {
      // With no constraint BorderLayout places this in CENTER, replacing the table with the info
      // panel when the list is empty.
      panel.add(createInfoDialogPanel());
    }

    return panel;
  }

  /**
   * Adds the entry once for each configured type equal to CredentialType.fromName of its type, so
   * a type listed twice yields two rows.
   */
  private void addCredentialTypesToAliasListTable(PasswordManagerData passwordManagerData) {
    for(CredentialType credentialType: credentialTypes){
      if(credentialType.equals(CredentialType.fromName(passwordManagerData.getType()))){
        this.aliasListTable.addEntry(passwordManagerData.getAlias(), passwordManagerData.getDescription());
      }
    }
  }

  private TopBarInformationPanel createInfoDialogPanel() {
    TopBarInformationPanel infoPanel = new TopBarInformationPanel();
    infoPanel.setText(getLangString("Alias.SelectionDialog.EmptyTable"));
    infoPanel.setVisible(true);

    return infoPanel;
  }

  @Override
  public String getComponentName() {
    return "SelectExistingAlias";
  }

  @Override
  protected String getLangString(String keyString) {
    return this.resourceBundle.getString(keyString);
  }

  @Override
  protected List<AbstractButton> createLeftSideButtons() {
    List<AbstractButton> buttons = new ArrayList<>(2);
    // OK is offered only when there is at least one alias to choose; Cancel is always present.
    if (this.aliasListTable.getRowCount() >= 1) {
      okAction = new OkAction();
      okButton = IBISComponentFactory.createButton(okAction).withName("Ok");
      buttons.add(okButton);
    }

    cancelAction = new CancelAction();
    cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel");
    buttons.add(cancelButton);

    return buttons;
  }
}

/*
 * Builds and validates the diagram's general settings: its name, type, group, the comma-separated
 * email addresses of those responsible, and a translatable comment. The constructor stores the
 * initial diagram type and then creates every component, so the getters and setters work only
 * after construction. The type combo is filled once, from the folder types under the root folder
 * of the node selected in the active workflow tree. Each later type selection updates diagramType
 * and refills the group combo with group folders of that type from the server and local trees.
 * validatePanel checks the name (only while it is editable), then the group, then the emails, and
 * returns the first error set that holds errors, or null.
 */
package com.velnonex.ibis.configuration.wizards.diagrams.panels;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.TreeNodeProcessor;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableHTMLEditor;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.tree.TreeUtil;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.LocalWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTypeTreeNode;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.tree.DefaultMutableTreeNode;

public class DiagramGeneralSettingsPanel extends IBISJPanel {

  private IBISTranslatableTextField txtWorkflowName;

  private IBISJComboBox cmbWorkflowType;

  private IBISTranslatableComboBox cmbWorkflowGroup;

  private IBISJTextField txtResponsibleForDiagram;

  private IBISTranslatableHTMLEditor commentField;

  /**
   * Holds the currently chosen diagram type. getWorkflowGroupNames filters group folders by it, so
   * it must be updated before the group list is refilled.
   */
  private String diagramType = "";

  /**
   * diagramType is assigned before initializePanel because selectInitialDiagramType reads it while
   * the type combo is built.
   */
  public DiagramGeneralSettingsPanel(String diagramType) {
    this.diagramType = diagramType;
    initializePanel();
  }

  private void initializePanel() {
    DialogPanel northPanel = new DialogPanel();
    addAdditionalToNorthPanel(northPanel);

    DialogGroupPanel commentPanel = new DialogGroupPanel(getLangString("Comment"), new BorderLayout());
    addDiagramCommentComponent(commentPanel);

    setLayout(new BorderLayout());
    add(northPanel, BorderLayout.NORTH);
    add(commentPanel, BorderLayout.CENTER);
  }

  /**
   * Public and overridable, so subclasses can change what sits above the comment area. Both group
   * panels are passed to normalizeDividerPosition together after they are filled.
   */
  public void addAdditionalToNorthPanel(DialogPanel northPanel) {
    DialogGroupPanel generalPanel = new DialogGroupPanel(getLangString("WorkflowGeneralSettings"));
    addGeneralComponent(generalPanel);
    northPanel.addAsRow(generalPanel);

    DialogGroupPanel responsiblePanel = new DialogGroupPanel(getLangString("WFResponsible"));
    addDiagramResponsibleComponent(responsiblePanel);
    northPanel.addAsRow(responsiblePanel);

    DialogPanel.normalizeDividerPosition(generalPanel, responsiblePanel);
  }

  protected void addGeneralComponent(DialogGroupPanel panel) {
    txtWorkflowName = IBISComponentFactory.createTranslatableTextField(35)
        .withName("WorkflowName");
    // The pattern matches a leading dot or any run of characters other than letters, digits,
    // hyphen, underscore, dot and space. For example ".abc" and "a/b" are rejected, while
    // "My-Flow_1.2" passes. validateWorkflowGroup and validateWorkflowName use the same pattern.
    txtWorkflowName.getDefaultLanguageEditorComponent().setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i",
        getLangString("LimitedIdentifierString"));
    txtWorkflowName.getDefaultLanguageEditorComponent().setAllowWhitespaces(false);
    txtWorkflowName.getDefaultLanguageEditorComponent().setMaxChars(200);
    // The field starts read-only. validatePanel skips name validation while it stays that way, so
    // a caller must make it editable for the name to be checked.
    txtWorkflowName.setEditable(false);
    txtWorkflowName.setHint(getLangString("HintDiagramNameNotSet"));
    txtWorkflowName.setMandatory(true);

    cmbWorkflowGroup = IBISComponentFactory.createTranslatableComboBox().withName(
        "WorkflowGroup");
    cmbWorkflowGroup.setEditable(false);
    cmbWorkflowGroup.setHint(getLangString("HintGroupNotSet"));
    cmbWorkflowGroup.setMandatory(true);

    // The item list is computed once here from getWorkflowTypeNames and is not refreshed when the
    // tree selection changes later.
    cmbWorkflowType = (IBISJComboBox) IBISComponentFactory.createComboBox(getWorkflowTypeNames()).withName(
        "WorkflowType");
    // The initial selection is made before the item listener is registered, so it does not call
    // workflowTypeSelectionChanged. The group combo stays empty until resetWorkflowGroupNames
    // runs, for example through setWorkflowGroupSelected.
    selectInitialDiagramType(diagramType);
    // The combo starts disabled; setWorkflowTypeSelectionEnabled is the only method here that
    // enables it.
    cmbWorkflowType.setEnabled(false);
    cmbWorkflowType.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        // A selection change also fires a DESELECTED event for the old item. Reacting only to
        // SELECTED runs the handler once per change.
        if (e.getStateChange() == ItemEvent.SELECTED) {
          workflowTypeSelectionChanged(getSelectedWorkflowType());
        }
      }
    });

    // The items are raw type keys. The renderer shows their translated text, while
    // getSelectedItemString still returns the key, and the cast assumes every item is a String.
    cmbWorkflowType.setRenderer(new BasicComboBoxRenderer() {
      private static final long serialVersionUID = 1L;
      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index, 
          boolean isSelected, boolean cellHasFocus) {
          String valueToDisplay = BasePanel.getLangString((String)value);
          return super.getListCellRendererComponent(list, valueToDisplay, index, isSelected, cellHasFocus);
      }
    });

    panel.addAsRow(new JLabel(getLangString("WFName") + ":"), txtWorkflowName);
    panel.addAsRow(new JLabel(getLangString("WFTypeName") + ":"), cmbWorkflowType);
    panel.addAsRow(new JLabel(getLangString("WFGroupName") + ":"), cmbWorkflowGroup);
  }

  String getSelectedWorkflowType() {
    return cmbWorkflowType.getSelectedItemString();
  }

  /**
   * Tries the requested type first. If nothing ends up selected and the list has items, the first
   * item is chosen. An empty list leaves the selection at -1.
   */
  private void selectInitialDiagramType(String diagramType) {
    if (cmbWorkflowType.getModel().getSize() > 0) {
      cmbWorkflowType.setSelectedItem(diagramType);
    }
    if (cmbWorkflowType.getSelectedIndex() == -1 && cmbWorkflowType.getModel().getSize() > 0) {
      cmbWorkflowType.setSelectedIndex(0);
    }
  }

  /**
   * The type is stored before the groups are refilled because the group filter reads
   * getDiagramType.
   */
  protected void workflowTypeSelectionChanged(String newWorkflowType) {
    setDiagramType(newWorkflowType);
    resetWorkflowGroupNames();
  }

  protected void addDiagramCommentComponent(DialogGroupPanel panel) {
    commentField = IBISComponentFactory.createTranslatableHTMLEditor().withName("Comment");
    panel.add(commentField, BorderLayout.CENTER);
  }

  protected void addDiagramResponsibleComponent(DialogGroupPanel panel) {
    txtResponsibleForDiagram = IBISComponentFactory.createTextField().withName(
        "RepsonsibleForDiagram");
    panel.addAsRow(new JLabel(getLangString("WFResponsible") + ":"), txtResponsibleForDiagram);
  }

  /**
   * Replaces all group items. If no item is selected afterwards, the first one is selected.
   */
  protected void resetWorkflowGroupNames() {
    cmbWorkflowGroup.setItems(getWorkflowGroupNames());
    selectInitialWorkflowGroup();
  }

  private void selectInitialWorkflowGroup() {
    if (cmbWorkflowGroup.getSelectedIndex() == -1 && cmbWorkflowGroup.getItemCount() > 0) {
      cmbWorkflowGroup.setSelectedIndex(0);
    }
  }

  /**
   * Scans the server tree first and then the local tree. A folder name seen once is skipped later,
   * so server translations win. Example: server {Sales}, local {Sales, HR} gives [Sales (server
   * values), HR]. Names are compared case-sensitively, so "Sales" and "sales" are both kept. A
   * folder without children gets only its default text.
   */
  protected List<TranslatableText> getWorkflowGroupNames() {
    List<TranslatableText> results = new ArrayList<>();
    List<String> alreadyExists = new ArrayList<>();

    // The filter calls getDiagramType on each node, so it always uses the type stored at the time
    // of the call.
    TreeNodeProcessor<WorkflowTreeNode> workflowGroupsProcessor = treeNode -> {
      WorkflowTreeNode workflowTreeNode = treeNode;
      return workflowTreeNode.isWorkflowGroupFolder() && workflowTreeNode.isFolderOfType(getDiagramType());
    };

    List<DefaultMutableTreeNode> serverWorkflowGroups = TreeUtil.getNodes(BasePanel.getWorkflowPanel()
        .getServerWorkflowTree(), workflowGroupsProcessor);
    for (DefaultMutableTreeNode serverWorkflowGroup : serverWorkflowGroups) {
      WorkflowTreeNode serverTreeNode = (WorkflowTreeNode) serverWorkflowGroup;
      String serverWorkflowGroupName = serverTreeNode.getFolderName();
      if (!alreadyExists.contains(serverWorkflowGroupName)) {
        TranslatableText transln = new TranslatableText(serverWorkflowGroupName);
        // set the values to get the values which were translated into other languages
        if (serverTreeNode.getChildCount() > 0) {
          // Translations are taken from the group of the workflow in the folder's first child,
          // which is cast as a server node here and as a local node below.
          transln.setValues(((ServerWorkflowTreeNode) serverTreeNode.getChildAt(0)).getWorkflow().getGroup()
              .getTranslatableName());
        }
        results.add(transln);
        alreadyExists.add(serverWorkflowGroupName);
      }
    }

    // now do the same for the local tree
    List<DefaultMutableTreeNode> localWorkflowGroups = TreeUtil.getNodes(BasePanel.getWorkflowPanel()
        .getLocalWorkflowTree(), workflowGroupsProcessor);
    for (DefaultMutableTreeNode localWorkflowGroup : localWorkflowGroups) {
      WorkflowTreeNode localTreeNode = (WorkflowTreeNode) localWorkflowGroup;
      String localWorkflowGroupName = localTreeNode.getFolderName();
      if (!alreadyExists.contains(localWorkflowGroupName)) {
        TranslatableText transln = new TranslatableText(localWorkflowGroupName);
        // set the values to get the values which were translated into other languages
        if (localTreeNode.getChildCount() > 0) {
          transln.setValues(((LocalWorkflowTreeNode) localTreeNode.getChildAt(0)).getWorkflow().getGroup()
              .getTranslatableName());
        }
        results.add(transln);
        alreadyExists.add(localWorkflowGroupName);
      }
    }

    return results;
  }

  /**
   * Starts from the node selected in whichever tree tab is active and walks up to the nearest root
   * user or user-group folder, or to the tree root. It then lists the folder types of that
   * folder's children that have a type set and that the current user may manage. With no selected
   * node, the list is empty.
   */
  protected List<String> getWorkflowTypeNames() {
    List<String> results = new ArrayList<>();

    WorkflowTreeNode selectedNode = null;
    if (BasePanel.getWorkflowPanel().isLocalWorkflowTreeTabbedPaneSelected()) {
      selectedNode = BasePanel.getWorkflowPanel().getLocalWorkflowTree().getSelectedNode();
    } else {
      selectedNode = BasePanel.getWorkflowPanel().getServerWorkflowTree().getSelectedNode();
    }

    if (null != selectedNode) {
      // Each step moves to the parent, so the loop ends at the tree root at the latest.
      while (!selectedNode.isRootUserOrUsergroupFolder() && !selectedNode.isRoot()) {
        selectedNode = (WorkflowTreeNode) selectedNode.getParent();
      }
      for (int i = 0; i < selectedNode.getChildCount(); i++) {
        WorkflowTreeNode diagramTypeNode = (WorkflowTreeNode) selectedNode.getChildAt(i);
        if (StringUtil.isSet(diagramTypeNode.getFolderType()) && 
            BaseWorkflowTree.hasCurrentUserManagementRightsForNode(diagramTypeNode)) {
          results.add(diagramTypeNode.getFolderType());
        }
      }
    }

    return results;
  }

  String getDiagramType() {
    return diagramType;
  }

  protected void setDiagramType(String diagramType) {
    this.diagramType = diagramType;
  }

  public Component getFirstFocusComponent() {
    return getWorkflowNameTextField();
  }

  public IBISTranslatableTextField getWorkflowNameTextField() {
    return txtWorkflowName;
  }

  public IBISTranslatableComboBox getWorkflowGroupComboBox() {
    return cmbWorkflowGroup;
  }

  public IBISTranslatableHTMLEditor getCommentField() {
    return commentField;
  }

  public void setWorkflowTypeSelectionEnabled(boolean enabled) {
    cmbWorkflowType.setEnabled(enabled);
  }

  @Override
  public String getComponentName() {
    return "DiagramGeneralSettings";
  }

  protected String getLangString(String i18nKey) {
    return BasePanel.getLangString(i18nKey);
  }

  /**
   * Returns the name of the workflow
   *
   * @return
   */
  public TranslatableText getWorkflowName() {
    return getWorkflowNameTextField().getTranslatableText();
  }

  /**
   * Set the workflow name
   *
   * @param workflowNames
   */
  public void setWorkflowName(TranslatableText workflowNames) {
    // A null name or a blank default text leaves the field unchanged, so a new diagram keeps its
    // empty name and hint.
    if (workflowNames == null || StringUtil.isSet(workflowNames.getDefaultLanguageText()) == false) {
      return;
    }
    // first set the translations
    getWorkflowNameTextField().getTranslatableText().setValues(workflowNames);
    // then set the default text the user can see
    getWorkflowNameTextField().getDefaultLanguageEditorComponent().setText(workflowNames.getDefaultLanguageText());
  }

  /**
   * Sets the selected workflow group.
   *
   * @param workflowGroup
   */
  public void setWorkflowGroupSelected(TranslatableText workflowGroup) {
    // The list is refilled first so the selection is matched against groups of the current type.
    // workflowGroup must be non-null because its text is read directly. A blank value, or a value
    // that is a workflow type name, is not selected, and the first group is used instead.
    resetWorkflowGroupNames();
    if (StringUtil.isSet(workflowGroup.getDefaultLanguageText())
        && !WorkflowTypeTreeNode.isWorkflowTypeName(workflowGroup.getDefaultLanguageText())) {
      cmbWorkflowGroup.setSelectedItem(workflowGroup.getDefaultLanguageText());
      // set the values to get the values which were translated into other languages
      cmbWorkflowGroup.getTranslatableText().setValues(workflowGroup);
    }
    selectInitialWorkflowGroup();
  }

  public TranslatableText getSelectedWorkflowGroup() {
    return cmbWorkflowGroup.getTranslatableText();
  }

  /**
   * Sets the panel's comment
   *
   * @param comment
   */
  public void setComment(TranslatableText comment) {
    // comment must be non-null. Its translations are copied first, and then the default text is
    // placed in the visible editor.
    commentField.getTranslatableText().setValues(comment, true);
    commentField.getDefaultLanguageEditorComponent().setText(comment.getDefaultLanguageText());
  }

  /**
   * Returns the panel's comment.
   *
   * @return
   */
  public TranslatableText getComment() {
    return commentField.getTranslatableText();
  }

  /**
   * The responsible field doubles as the email field. Subclasses can redirect both getEmail and
   * setEmail by overriding getEmailField.
   */
  public String getEmail() {
    return getEmailField().getText();
  }

  public void setEmail(String email) {
    getEmailField().setText(email);
  }

  protected IBISJTextField getEmailField() {
    return txtResponsibleForDiagram;
  }

  /**
   * Internal method used to validate the panel's data entries, represented as {@link WizardErrors} object.
   *
   * @return
   */
  public WizardErrors validatePanel() {
    // the workflow name is only validated while it is editable
    if (getWorkflowNameTextField().isEditable()) {
      WizardErrors errors = validateWorkflowName();
      if (errors != null && errors.existErrors()) {
        return errors;
      }
    }

    // The group and email checks run on every call. The first stage that reports errors ends
    // validation, so email errors appear only after the group is valid.
    WizardErrors errors = validateWorkflowGroup();
    if (errors != null && errors.existErrors()) {
      return errors;
    }

    errors = validateEMail();
    if (errors != null && errors.existErrors()) {
      return errors;
    }

    // null, not an empty WizardErrors, means that every check passed.
    return null;
  }

  /**
   * Validates the user input for email addresses.
   *
   * @return the validation errors that occurred.
   */
  private WizardErrors validateEMail() {
    WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
    if (StringUtil.isSet(getEmail())) {
      String[] singleEmails = getEmail().trim().split(",");
      for (int i = 0; i < singleEmails.length; i++) {
        if (!singleEmails[i].trim().contains("@") || singleEmails[i].trim().contains(" ")) {
          String warning = getLangString("NoValidEmailAddress");
          // The part of the template from the first "{" through the first "}" is replaced by the
          // 1-based entry number. If the text were "Entry {n} invalid", the second address would
          // give "Entry 2 invalid". The template must contain both braces, or substring throws.
          warning = warning.substring(0, warning.indexOf('{')) + String.valueOf(i + 1)
              + warning.substring(warning.indexOf('}') + 1, warning.length());
          errors.addError(warning, getEmailField());
        }
      }
    }
    return errors;
  }

  private WizardErrors validateWorkflowGroup() {
    WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
    // All three group checks add to the same error set rather than returning early.
    if (StringUtil.isNotSet(cmbWorkflowGroup.getSelectedItemString())) {
      errors.addError(getLangString("MissingInputWorkflowGroup"), cmbWorkflowGroup);
    }

    if (IBISRegExp.match("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", cmbWorkflowGroup.getSelectedItemString())) {
      errors.addError(getLangString("LimitedIdentifierString"));
    }

    // The comparison ignores case, so the group "Sales" and the name "sales" are reported as
    // equal.
    if (cmbWorkflowGroup.getSelectedItemString().equalsIgnoreCase(getWorkflowName().getDefaultLanguageText())) {
      errors.addError(getLangString("WorkflowAndGroupNameSame"));
    }
    return errors;
  }

  /**
   * Wraps the static check's message in an error set attached to the name field, or returns null
   * when the name is valid.
   */
  private WizardErrors validateWorkflowName() {
    String errorString = validateWorkflowName(getWorkflowName().getDefaultLanguageText());
    if (StringUtil.isSet(errorString)) {
      WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
      errors.addError(errorString, getWorkflowNameTextField());
      return errors;
    } else {
      return null;
    }
  }

  /**
   * The name that should be asserted for a workflow is validated with this method.
   *
   * @param workflowName
   *          The workflow name that should be checked for validity.
   * @return If the workflow name is valid yields null. Otherwise, a validation error message is returned.
   */
  public static String validateWorkflowName(String workflowName) {
    // Checks run in a fixed order, and the first failure returns its message. The order is: unset
    // name, invalid characters in the trimmed name, the exact word "workflow" (case-sensitive, so
    // "Workflow" passes), an existing node in the server tree, an existing node in the local tree,
    // and then the server lookups. Any exception escaping the inner steps, including from the tree
    // lookups, yields the missing-connection message.
    if (StringUtil.isNotSet(workflowName)) {
      return BasePanel.getLangString("MissingInputWorkflowName");
    } else {
      try {
        String workflowNameTrimmed = workflowName.trim();
        if (IBISRegExp.match("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", workflowNameTrimmed)) {
          return BasePanel.getLangString("WorkflowNameNotValid");
        }
        
        if (workflowNameTrimmed.equals("workflow")) {
          return BasePanel.getLangString("WorkflowNameNotWorkflow");
        }
        // check if a workflow or group name with these name exists in the server tree
        if (BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflowOrFolderNode(workflowNameTrimmed) != null) {
          return BasePanel.getLangString("WorkflowOrGroupWarningExists.server");
        }
        // check if a workflow or group name with these name exists in the local tree
        if (BasePanel.getWorkflowPanel().getLocalWorkflowTree().getWorkflowOrFolderNode(workflowNameTrimmed) != null) {
          return BasePanel.getLangString("WorkflowOrGroupWarningExists.local");
        }
        // check if a workflow exist on the server
        if (!ServerWorkflows.existsOnServer(workflowNameTrimmed)) {
          // A name the server does not know is valid.
          return null;
        } else {
          String workflowOwner = null;
          // look up the user or user group owning the workflow
          workflowOwner = IBISClient.getInstance().getObject(
              CurrentUser.getName(),
              workflowNameTrimmed + "###" + CurrentUser.getClientUID(),
              "GetUserWhereWorkflowExists");
          // If no owning user or group is reported, the name is accepted.
          if (!StringUtil.isSet(workflowOwner)) {
            return null;
          } else {
            String isUser;
            try {
              // checks if the found username is an ibis server user or a
              // user group
              isUser = IBISClient.getBlockingInstance().getObject(CurrentUser.getName(), workflowOwner,
                  "checkIfUsersExists");
              // if the given name is a user
              if (Boolean.parseBoolean(isUser)) {
                // The name and the owner fill the message's two parameters. A failed user check
                // falls back to the user-group message below.
                return BasePanel.getLangString("WorkflowOrGroupAlreadyExists.otherUser", new String[] {
                    workflowNameTrimmed, workflowOwner });
              } else {
                // if the given name is not a user it is a user group.
                return BasePanel.getLangString("WorkflowOrGroupAlreadyExists.otherUserGroup", new String[] {
                    workflowNameTrimmed, workflowOwner });
              }
            } catch (VelnonexException ex) {
              // the owner could not be checked, report it as a user group
              return BasePanel.getLangString("WorkflowOrGroupAlreadyExists.otherUserGroup", new String[] {
                  workflowNameTrimmed, workflowOwner });
            }
          }
        }
      } catch (Exception ex) {
        return BasePanel.getLangString("MissingIBISServerConnection");
      }
    }
  }
}

/*
 * Edits a business rule stored in the repository through one shared dialog, with subclasses adding
 * the fields for each rule kind. openDialog picks the subclass from the rule kind, and the
 * constructor builds the common components through initFields. setData loads the rule into those
 * components. Choosing a rule type, by the user or by setSelectedRuleType, calls one of four
 * abstract hooks. validateEditDialog checks the file name against the repository, then runs the
 * subclass checks, and only then calls saveData to write the values back into the rule. Without
 * write permission every input is locked and the button row shrinks to a single Ok button.
 */
package com.velnonex.ibis.configuration.repository.content.views.bpmrules.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.repository.content.BpmRule;
import com.velnonex.ibis.configuration.repository.content.BpmRuleSet;
import com.velnonex.ibis.configuration.repository.content.SingleBpmRule;
import com.velnonex.ibis.configuration.repository.content.views.dialogs.AbstractRepositoryObjectEditDialog;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogButtonsPanel;
import com.velnonex.ibis.configuration.ui.frame.AbstractFrame;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData;
import com.velnonex.ibis.configuration.workflowtool.dialogs.PortalProcessRolesPanel;
import com.velnonex.ibis.configuration.workflowtool.organigram.actions.TaskRulesEditAction;
import com.velnonex.ibis.portal.PortalUtil;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.dom4j.Document;

public abstract class AbstractBpmRuleDialog extends AbstractRepositoryObjectEditDialog {
   private static final long serialVersionUID = 1L;

   private static final IBISTracer Tracer = IBISTracer.getTracer(AbstractBpmRuleDialog.class);
   /**
    * Ten pixels of empty padding, used around the portal roles panel and open to subclasses for
    * their tab content.
    */
   protected final static Border INSIDE_TAB_BORDER = BorderFactory.createEmptyBorder(10, 10, 10, 10);

   protected final Frame owner;
   private final BpmRule bpmRule;
   protected RepositoryObject repositoryObject;
   protected final String parentRepositoryPath;
   protected final boolean writePermission;
   protected final boolean isNewRule;
   /**
    * An empty set means every rule type is offered; see isRuleTypeToAddToComboBox.
    */
   protected final Set<RuleData.Type> selectableRuleTypes;

   protected IBISTranslatableTextField nameField;
   protected IBISTranslatableTextArea abstractField;
   protected IBISJTextField fileNameField;
   protected IBISJTextField fileDirField;
   protected BrowsableTextComponent fileDirComponent;
   protected IBISJComboBox ruleTypeComboBox;
   protected IBISJTextArea xPathResultField;
   protected JLabel generalDefinitionLabel;
   protected JLabel xPathResultFieldLabel;
   protected PortalProcessRolesPanel processRolesEditRightPanel;
   protected JPanel portalRolesPanel;

   public AbstractBpmRuleDialog(Frame owner, BpmRule bpmRule, String parentRepositoryPath, boolean writePermission,
         boolean isNewRule, Set<RuleData.Type> selectableRuleTypes) {
      super(owner);
      this.owner = owner;
      this.bpmRule = bpmRule;
      this.repositoryObject = bpmRule.getRepositoryObject();
      this.parentRepositoryPath = parentRepositoryPath;
      this.writePermission = writePermission;
      this.isNewRule = isNewRule;
      this.selectableRuleTypes = (selectableRuleTypes != null) ? selectableRuleTypes : Collections.EMPTY_SET;
      // initFields runs inside this superclass constructor, so field initializers declared in
      // subclasses have not run yet while the shared components are built.
      initFields();
   }

   private void initFields() {
      generalDefinitionLabel = new JLabel(BasePanel.getLangString("Repository.businessRules.dialog.field.generalDefinition"));
      generalDefinitionLabel.setFont(UIManager.getFont("TitledBorder.font"));

      nameField = IBISComponentFactory.createTranslatableTextField(new TranslatableText(""), 0)
            .withName("Name");
      nameField.getDefaultLanguageEditorComponent().getDocument().addDocumentListener(new DocumentListener() {
         // Last name seen by the listener, used to tell whether the file name field still holds
         // the name derived from it.
         private String oldName = "";

         @Override
         public void changedUpdate(DocumentEvent e) {
            textChanged();
         }

         @Override
         public void insertUpdate(DocumentEvent e) {
            textChanged();
         }

         @Override
         public void removeUpdate(DocumentEvent e) {
            textChanged();
         }

         private void textChanged() {
            // Only writable new rules get a derived file name. fileNameField is created later in
            // initFields, so events that fire before then are ignored.
            if (writePermission && isNewRule && fileNameField != null) {
               String currentName = nameField.getDefaultLanguageEditorComponent().getText();
               String oldDefaultFileName = replaceCharacters(oldName) + ".rule";
               // The file name is replaced only while it is empty or still equals the default
               // derived from the previous name. Example: the name "Credit Check" gave
               // "Credit_Check.rule", so typing "Credit Checks" turns it into
               // "Credit_Checks.rule". A file name the user typed by hand is kept.
               if(fileNameField.getText().length() == 0 || fileNameField.getText().equals(oldDefaultFileName)) {
                  // Clearing the name clears the file name instead of leaving a bare ".rule".
                  String newDefaultFileName = currentName.length() == 0 ? "" :
                        replaceCharacters(currentName) + ".rule";
                  fileNameField.setText(newDefaultFileName);
               }
               // Updated even when the file name was left alone, so the comparison always uses the
               // most recent name.
               oldName = currentName;
            }
         }

         public String replaceCharacters(String string) {
            String newString = StringUtil.replaceUmlauts(string);
            // After the umlaut replacement, each character other than an ASCII letter or digit
            // becomes an underscore, so "Rule 1-a" becomes "Rule_1_a".
            return newString.replaceAll("[^A-Za-z0-9]", "_");
         }

      });
      nameField.setEditable(writePermission);

      abstractField = IBISComponentFactory.createTranslatableTextArea(new TranslatableText(""))
            .withName("AbstractField");
      abstractField.setEditable(writePermission);

      // The items are localized labels, not enum values, and getSelectedRuleType maps them back by
      // comparing against the same language strings. Only decision, task and data types are
      // candidates here.
      List<String> ruleTypeItems = new ArrayList<String>();
      if (isRuleTypeToAddToComboBox(RuleData.Type.DECISION_RULE)) {
         ruleTypeItems.add(BasePanel.getLangString("Repository.businessRules.type.DecisionRule"));
      }
      if (isRuleTypeToAddToComboBox(RuleData.Type.TASK_RULE)) {
         ruleTypeItems.add(BasePanel.getLangString("Repository.businessRules.type.TaskRule"));
      }
      if (isRuleTypeToAddToComboBox(RuleData.Type.DATA_RULE)) {
         ruleTypeItems.add(BasePanel.getLangString("Repository.businessRules.type.DataRule"));
      }
      ruleTypeComboBox = (IBISJComboBox)IBISComponentFactory.createComboBox(ruleTypeItems.toArray(new String[0]))
            .withName("RuleType");
      ruleTypeComboBox.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent e) {
            // Deselection events are ignored, so one change of selection calls one hook.
            if (e.getStateChange() == ItemEvent.SELECTED) {
               switch (getSelectedRuleType()) {
               case DECISION_RULE:
                  decisionRuleTypeSelected();
                  break;

               case TASK_RULE:
                  taskRuleTypeSelected();
                  break;

               case DATA_RULE:
                  dataRuleTypeSelected();
                  break;

               case ACTION_RULE:
                  actionRuleTypeSelected();
                  break;

               default:
                  break;
               }
            }
         }
      });
      ruleTypeComboBox.setEnabled(writePermission);

      fileNameField = new IBISJTextField("", 62) {
         @Override
         public String getComponentName() {
            return "FileName";
         }
      };
      // The pattern matches a leading dot or any run of characters other than letters, digits,
      // '-', '_', '.' and space. It is paired with the LimitedIdentifierString message.
      fileNameField.setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", getLangString("LimitedIdentifierString"));
      fileNameField.setAllowWhitespaces(false);
      fileNameField.setMaxChars(200);
      // Starts with the existing object's name. For a new rule, the name listener overwrites it
      // only while it is empty or still matches the derived default.
      fileNameField.setText(repositoryObject.getName());
      fileNameField.setEditable(writePermission);

      fileDirField = IBISComponentFactory.createTextField().withName("FileDir");
      // getNewRepositoryObjectParentPath reads this value back with a trailing slash removed.
      fileDirField.setText(parentRepositoryPath);
      fileDirComponent = new BrowsableTextComponent(fileDirField,
            getLangString("Repository.businessRules.dialog.field.fileDir.select"), new AbstractAction() {
               @Override
               public void actionPerformed(ActionEvent e) {
                  selectRepositoryDirectoryInDialog();
               }
            });

      // Display only; subclasses show or hide it through setXPathResultVisible.
      xPathResultField = IBISComponentFactory.createTextArea(2, 20).withName("XPathResult");
      xPathResultField.setEditable(false);
      xPathResultField.setWrapStyleWord(true);
      xPathResultField.setBackground(UIManager.getColor("TextField.inactiveBackground"));
      xPathResultField.setForeground(UIManager.getColor("TextField.foreground"));
      xPathResultFieldLabel = new JLabel(BasePanel.getLangString("Repository.businessRules.dialog.field.xPathResult"));
      xPathResultFieldLabel.setFont(UIManager.getFont("TitledBorder.font"));

      // The roles UI is built only when the process user server is available. Otherwise
      // processRolesEditRightPanel and portalRolesPanel stay null, and setData and saveData skip
      // the roles.
      if (ServerConfiguration.isProcessUserServerAvailable()) {
         List<String> allPortalProcessRoles = new ArrayList<String>();
         try {
            allPortalProcessRoles = PortalUtil.getPortalProcessRoles();
         } catch (VelnonexException e1) {
            // If the download fails, the error is shown and the panel is still built, with an
            // empty role list.
            Tracer.warn("Error getting portal roles", e1);
            IBISMessage.getInstance().showErrorByKey("PortalProcessRolesDownloadError", e1);
         }
         processRolesEditRightPanel = new PortalProcessRolesPanel(allPortalProcessRoles);
         processRolesEditRightPanel.setEnabled(this.writePermission);
         portalRolesPanel = new JPanel(new BorderLayout());
         portalRolesPanel.setBorder(INSIDE_TAB_BORDER);
         JLabel processRolesWithEditRightLabel = new JLabel(BasePanel.getLangString(
               "Repository.businessRules.dialog.field.portalRolesWithEditRight"));
         processRolesWithEditRightLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
         processRolesWithEditRightLabel.setFont(UIManager.getFont("TitledBorder.font"));
         portalRolesPanel.add(processRolesWithEditRightLabel, BorderLayout.NORTH);
         portalRolesPanel.add(processRolesEditRightPanel, BorderLayout.CENTER);
      }
   }

   /**
    * A type is offered when there is no restriction or it is in the allowed set. It is also
    * offered when it is the rule's own type and the dialog is read-only, so an existing rule still
    * shows its type. Example: with allowed {TASK_RULE} and a DATA_RULE rule, a read-only dialog
    * lists task and data, and a writable one lists only task.
    */
   private boolean isRuleTypeToAddToComboBox(RuleData.Type ruleType) {
      if (selectableRuleTypes.isEmpty() || selectableRuleTypes.contains(ruleType)) {
         return true;
      }
      else if (bpmRule.getRuleData().getRuleType() == ruleType && !writePermission) {
         return true;
      }
      else {
         return false;
      }
   }

   @Override
   protected boolean isDirty() {
      return false;
   }

   /**
    * Rule sets and single rules get their own subclass. Any other rule throws
    * IllegalArgumentException before a dialog is shown.
    */
   public static AbstractBpmRuleDialog openDialog(Frame owner, BpmRule bpmRule, String parentRepositoryPath,
         boolean writePermission) {
      AbstractBpmRuleDialog editDialog;

      if (bpmRule.isRuleSet()) {
         editDialog = new BpmRuleSetDialog(owner, (BpmRuleSet)bpmRule, parentRepositoryPath, writePermission);
      }
      else if (bpmRule.isSingleRule()) {
         editDialog = new SingleBpmRuleDialog(owner, (SingleBpmRule)bpmRule, parentRepositoryPath, writePermission);
      }
      else {
         throw new IllegalArgumentException("Illegal value for businessRule object");
      }
      editDialog.pack();
      editDialog.pack();
      editDialog.setLocationRelativeToOwner(); //center on owner
      editDialog.saveAndShowFrame();
      return editDialog;
   }

   public BpmRule getBpmRule() {
      return bpmRule;
   }

   /**
    * The name is trimmed, so " x.rule " is validated and stored as "x.rule".
    */
   public String getFileName() {
      return fileNameField.getText().trim();
   }

   public String getFilePath() {
      // Example: directory "/rules/" and file "x.rule" give "/rules/x.rule", because the trailing
      // slash is stripped first.
      return getNewRepositoryObjectParentPath() + "/" + getFileName();
   }

   /**
    * Loads the rule into the components; subclasses call this once their own fields exist.
    */
   protected void setData() {
      nameField.setTranslatableText(new TranslatableText(bpmRule.getRuleData().getTranslatableName()));
      abstractField.setTranslatableText(new TranslatableText(bpmRule.getRuleData().getTranslatableAbstract()));
      setSelectedRuleType(bpmRule.getRuleData().getRuleType());
      if (processRolesEditRightPanel != null) {
         // Copies the roles into a new list before passing them to the panel.
         List<String> portalProcessRoles = new ArrayList<String>(
               bpmRule.getRuleData().getPortalProcessRoles(RuleData.PortalRight.EDIT));
         processRolesEditRightPanel.setSelectedPortalProcessRoles(portalProcessRoles);
      }
   }

   protected void setSelectedRuleType(RuleData.Type ruleType) {
      // Besides selecting the label, each case calls its hook directly, so the hook runs even when
      // the item was already selected and the combo box fires no event.
      switch (ruleType) {
      case DECISION_RULE:
         ruleTypeComboBox.setSelectedItem(BasePanel.getLangString("Repository.businessRules.type.DecisionRule"));
         decisionRuleTypeSelected();
         break;

      case TASK_RULE:
         ruleTypeComboBox.setSelectedItem(BasePanel.getLangString("Repository.businessRules.type.TaskRule"));
         taskRuleTypeSelected();
         break;

      case DATA_RULE:
         ruleTypeComboBox.setSelectedItem(BasePanel.getLangString("Repository.businessRules.type.DataRule"));
         dataRuleTypeSelected();
         break;

      case ACTION_RULE:
         ruleTypeComboBox.setSelectedItem(BasePanel.getLangString("Repository.businessRules.type.ActionRule"));
         actionRuleTypeSelected();
         break;

      default:
         break;
      }
   }

   /**
    * Returns null when there is no organigram, and otherwise its hierarchical document.
    */
   protected Document getOrganigramDocument(I_Workflow organigram) {
      if (organigram == null) {
         return null;
      }
      return TaskRulesEditAction.getOrganigramHierarchical(organigram);
   }

   /**
    * Returns null when there is no combo box, no selection, or a label that matches none of the
    * four language strings.
    */
   protected RuleData.Type getSelectedRuleType() {
      if (ruleTypeComboBox == null || ruleTypeComboBox.getSelectedItem() == null) {
         return null;
      }
      if (ruleTypeComboBox.getSelectedItem().equals(BasePanel.getLangString("Repository.businessRules.type.DecisionRule"))) {
         return RuleData.Type.DECISION_RULE;
      }
      else if (ruleTypeComboBox.getSelectedItem().equals(BasePanel.getLangString("Repository.businessRules.type.TaskRule"))) {
         return RuleData.Type.TASK_RULE;
      }
      else if (ruleTypeComboBox.getSelectedItem().equals(BasePanel.getLangString("Repository.businessRules.type.DataRule"))) {
         return RuleData.Type.DATA_RULE;
      }
      else if (ruleTypeComboBox.getSelectedItem().equals(BasePanel.getLangString("Repository.businessRules.type.ActionRule"))) {
         return RuleData.Type.ACTION_RULE;
      }
      else
         //Should never happen
         return null;
   }

   /**
    * The four hooks are called on user selection and from setSelectedRuleType. Each lets a
    * subclass adapt its fields to the chosen type.
    */
   protected abstract void decisionRuleTypeSelected();

   protected abstract void taskRuleTypeSelected();

   protected abstract void actionRuleTypeSelected();

   protected abstract void dataRuleTypeSelected();

   @Override
   protected final boolean validateEditDialog() {
      if (!writePermission) {
         return true;
      }
      if (StringUtil.isNotSet(getFileName())) {
         return showError(fileNameField, "Repository.businessRules.dialog.validation.noFileName");
      }
      // The uniqueness check runs only for new rules or when the file name or directory has
      // changed. It looks in the directory currently entered in the directory field.
      String newParentPath = getNewRepositoryObjectParentPath();
      // Accepts the original path with or without a trailing slash. Example: original "/rules/"
      // and entered "/rules/" give "/rules", and "/rules" plus "/" equals the original, so the
      // directory counts as unchanged.
      boolean dirChanged = !newParentPath.equals(parentRepositoryPath)
            && !(newParentPath + "/").equals(parentRepositoryPath);
      // An existing rule whose name and directory are unchanged skips the lookup, so it is not
      // reported as clashing with itself.
      if (isNewRule || dirChanged || !getFileName().equals(repositoryObject.getName())) {
         try {
            // A new client is built for each check, with the current user's name, client id and
            // additional user group.
            RepositoryClient client = new RepositoryClient(
                  IBISClient.getNonBlockingInstance(), CurrentUser.getName(),
                  CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
            if (client.existsChild(newParentPath, getFileName())) {
               return showError(fileNameField, "Repository.businessRules.dialog.validation.fileNameExistsAlready");
            }
         }
         catch (VelnonexException ex) {
            IBISMessage.getInstance().showError(this, ex);
            requestFocus(fileNameField);
            return false;
         }
      }
      if (fileDirComponent.isVisible()) {
         // the directory string is not checked
      }
      if (!validateFieldValues()) {
         return false;
      }
      saveData();
      return true;
   }

   protected abstract boolean validateFieldValues();

   /**
    * Writes the name and, when the roles panel exists, the edit-right roles as a set, so a role
    * selected twice is stored once.
    */
   protected void saveData() {
      bpmRule.getRuleData().setTranslatableName(nameField.getTranslatableText());
      if (processRolesEditRightPanel != null) {
         ArrayList<String> portalProcessRoles = processRolesEditRightPanel.getSelectedPortalProcessRoles();
         bpmRule.getRuleData().setPortalProcessRoles(RuleData.PortalRight.EDIT, new HashSet<String>(portalProcessRoles));
      }
   }

   @Override
   protected String getCancelButtonLabelKey() {
      // Without write permission the cancel button is relabelled Ok, with its own mnemonic and the
      // submit icon.
      if (!this.writePermission)
         return "Ok";
      return super.getCancelButtonLabelKey();
   }

   @Override
   protected String getCancelButtonLabelMnemonicKey() {
      if (!this.writePermission)
         return "Ok_MNEMONIC";
      return super.getCancelButtonLabelMnemonicKey();
   }

   @Override
   protected String getCancelButtonImageIconName() {
      if (!this.writePermission)
         return "16x16/colored/submit_16.png";
      return super.getCancelButtonImageIconName();
   }

   @Override
   protected JComponent createButtonPane() {
      // In read-only mode the panel holds only cancelButton, which the overrides above label Ok.
      if (!this.writePermission) {
         okButton = IBISComponentFactory.createButton().withName("Ok");
         okAction = new AbstractFrame.OkAction();
         cancelAction = new AbstractFrame.CancelAction();
         cancelButton = IBISComponentFactory.createButton(cancelAction).withName("Cancel");
         return new DialogButtonsPanel(cancelButton);
      }
      return super.createButtonPane();
   }

   protected void setXPathResultVisible(boolean visible) {
      xPathResultFieldLabel.setVisible(visible);
      // The layout may wrap the area in a scroll pane. Hiding that pane keeps an empty scroll
      // frame from being left behind, and without one the area itself is hidden.
      JScrollPane scrollPane = ComponentUtils.getParentComponent(xPathResultField, JScrollPane.class);
      if (scrollPane != null) {
         scrollPane.setVisible(visible);
      }
      else {
         xPathResultField.setVisible(visible);
      }
   }

   @Override
   public InputStream getDataInputStream() {
      // Serializes the rule's DOM4J document as the stream stored in the repository.
      return XmlUtil.documentToInputStream(bpmRule.getRuleData().asDom4JDocument());
   }

   @Override
   public String getRepositoryObjectName() {
      return getFileName();
   }

   @Override
   public String getNewRepositoryObjectParentPath() {
      // Strips only one trailing slash: "/a/b//" becomes "/a/b/".
      String path = fileDirField.getText();
      if (path.endsWith("/")) {
         path = path.substring(0, path.length() - 1);
      }
      return path;
   }

   void selectRepositoryDirectoryInDialog() {
      RepositoryFileBrowserDialog dialog = new RepositoryFileBrowserDialog(this, 11);
      dialog.setVisible(true);
      // Cancelling leaves the directory field unchanged; otherwise it takes the selected object's
      // path.
      if (dialog.isCanceled()) {
         return;
      }
      fileDirField.setText(dialog.getSelectedRepositoryObject().getPath());
   }
}

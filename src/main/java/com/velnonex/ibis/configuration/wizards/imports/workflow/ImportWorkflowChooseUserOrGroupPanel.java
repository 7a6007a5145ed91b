/*
 * Extends the user/group chooser for a workflow import with an options group: activate or
 * deactivate workflows, rename-create-module, import with deployment, and a tag field. The tag
 * field is filled from a tagging dialog opened by its browse button. That dialog also supplies the
 * tag comment. Saving writes the deployment flag and, when tags are entered, the tags and comment
 * into the wizard model. Validation adds a confirmation question and a check of the chosen zip's
 * content type on top of the superclass checks.
 */
package com.velnonex.ibis.configuration.wizards.imports.workflow;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.versioning.TaggingDialog;
import com.velnonex.ibis.configuration.wizards.imports.panels.BaseChooseUserOrUserGroupPanel;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;
import org.apache.commons.lang3.StringUtils;

public class ImportWorkflowChooseUserOrGroupPanel extends BaseChooseUserOrUserGroupPanel
{
  /**
   * Tracer
   */
  static IBISTracer Tracer = IBISTracer.getTracer(ImportWorkflowChooseUserOrGroupPanel.class);
  
  /**
   * Created in getSouthPanel and also handed to ImportWorkflowFilePanel, which listens to it to
   * pick the next wizard step.
   */
  private IBISJCheckBox ckbImportWithDeployment;

  private IBISJTextField taggingTextField;
  /**
   * Only the tagging dialog sets this, so it stays null when tags are typed into the field by
   * hand.
   */
  private String tagComment;

  @Override
  protected DialogGroupPanel getSouthPanel()
  {
    DialogGroupPanel southPanel = super.getSouthPanel();
    if (southPanel == null)
    {
      // Builds its own south panel when the superclass supplies none, so the options group always
      // has a container.
      southPanel = createSouthPanel();
    }

    final DialogGroupPanel groupPanel = new DialogGroupPanel(BasePanel.getLangString("ActivateOrDeactivateWorkflow"));
    addActivateOrDeactivateAllWorkflowDuringImport(groupPanel);
    addRenameCreateModuleForNonSysConnCheckBox(groupPanel);
    addImportWithDeploymentCheckBox(groupPanel);
    //Add Import Tagging-Field for Workflow
    createTaggingPanel(groupPanel);

    southPanel.addAsRow(groupPanel);
    return southPanel;
  }
  
  /**
   * Stores the text field in taggingTextField, which savePanel reads, so this must run through
   * getSouthPanel before any save.
   */
  private DialogGroupPanel createTaggingPanel(DialogGroupPanel panel)
  {
    // Label
    final IBISJLabel tagLabel = IBISComponentFactory
            .createLabel(BasePanel.getLangString("Import.Tagging.Field.Label") + ":")
            .withName("Tagging.tagLabel");
    // Tag TextField
    taggingTextField = IBISComponentFactory.createTextField().withName("ImportTagTextField");
    taggingTextField.setHint(BasePanel.getLangString("Import.Tagging.Hint"));
    // What will be shown on the right side of the field.
    // In this case this is a Browse button to choose tags.
    final BrowsableTextComponent tagBrowser = new BrowsableTextComponent(
            taggingTextField,
            BasePanel.getLangString("Import.Tagging.BrowseButton.Tooltip"),
            new AbstractToolsetAction()
            {
              // What happen when pushing the button?
              @Override
              public void perform(ActionEvent event)
              {
                showTaggingDialog();
              }
            });

    panel.addAsRow(tagLabel, tagBrowser);

    return panel;
  }

  private void showTaggingDialog()
  {
    // The dialog is offered the tag list of the currently selected user or group.
    TaggingDialog taggingDialog = new TaggingDialog(this, getImportUserTagList());
    taggingDialog.setLocationRelativeToOwner();
    taggingDialog.setVisible(true);

    //if canceled, no action is done.
    if (taggingDialog.isCanceled())
    {
      return;
    }

    //Join all taglists by name. They are seperated by semicolon
    String tagListString = StringUtils.join(taggingDialog.getTagNames(), ";");
    //Write to textField
    taggingTextField.setText(tagListString);
    //Set comment of the tag
    setTagComment(taggingDialog.getTagNameDescription());
  }

  /**
   * Liest die Tag-Liste des Users aus
   * @return Taglist of the selected user or user group
   */
  private TagList getImportUserTagList()
  {
    // Looks up the server's tag list by the string form of the selected user or group.
    return ServerTaglists.getInstance().getTaglist(getSelectedUserOrUserGroup().toString());
  }

  private void addImportWithDeploymentCheckBox(DialogGroupPanel southPanel)
  {
    ckbImportWithDeployment = IBISComponentFactory.createCheckBox(
        BasePanel.getLangString("ImportWithDeployment"), false).withName("ImportWithDeployment");

    southPanel.addAsRow(ckbImportWithDeployment);
  }

  @Override
  public boolean isTechnicalDiagramImport()
  {
    return true;
  }

  @Override
  public boolean isUserCommentRequired()
  {
    return true;
  }

  protected IBISJCheckBox getCkbImportWithDeployment()
  {
    return ckbImportWithDeployment;
  }

  private boolean isImportWithDeployment()
  {
    return ckbImportWithDeployment.isSelected();
  }

  @Override
  public void savePanel(IBISPropertyHandler model)
  {
    super.savePanel(model);
    // The deployment flag is always saved. Tag properties are written only when the field has
    // text, so an empty field leaves them unset by this panel.
    model.setProperty("import_with_deployment", isImportWithDeployment());
    //Save tagging informations in model
    if (StringUtils.isNotEmpty(taggingTextField.getText()))
    {
      model.setProperty(ImportWorkflowFilePanel.PROPERTY_KEY_TAGGING, taggingTextField.getText());
      model.setProperty(ImportWorkflowFilePanel.PROPERTY_KEY_TAGGING_COMMENT, getTagComment());
    }
  }

  @Override
  public WizardErrors validatePanel()
  {
    // Superclass errors are returned before any question dialog is shown.
    WizardErrors errors = super.validatePanel();
    if (errors.existErrors())
    {
      return errors;
    }

    final int result = IBISMessage.getInstance().showQuestion(BasePanel.getLangString("WorkflowImportWarning"));
    // Any answer other than Yes adds an error tied to the user tree, so the user stays on this
    // step to choose another user.
    if (result != JOptionPane.YES_OPTION)
    {
      final String key = "ChooseUserOrUserGroupPanelErrorSelectDifferentUser"; // no
                                                                               // option
                                                                               // =
                                                                               // "choose different user"
      errors.addError(BasePanel.getLangString(key), getUserTree());
    }
    else
    {
      //Check for USER or USERGROUP or BACKUP in zip file
      try
      {
        // The zip check runs only once an import file is set. ImportWorkflowFilePanel sets it just
        // before calling this method.
        if (StringUtil.isSet(importFile))
        {
          File file = new File(importFile);
          ImportZipValidation validate = new ImportZipValidation();
          String typeOfImport = validate.validateZip(file);
          // USER or USERGROUP archives need a second confirmation. BACKUP, MODULE, REPOSITORY or
          // an unrecognised archive (null) add an error. Any other type passes without error.
          if ((null != typeOfImport && "USER".equals(typeOfImport)) || "USERGROUP".equals(typeOfImport))
          {
            int selection = IBISMessage.getInstance().showQuestion(BasePanel.getLangString("WarningUserImportDesigner"));
            if(selection != JOptionPane.YES_OPTION)
            {
              errors.addError(BasePanel.getLangString("WarningImportCancel"));
            }
          }
          else if (null != typeOfImport && "BACKUP".equals(typeOfImport))
          {
            errors.addError(BasePanel.getLangString("WarningBackupImport"));            
          }
          else if (null != typeOfImport && ("MODULE".equals(typeOfImport) || "REPOSITORY".equals(typeOfImport)))
          {
            errors.addError(BasePanel.getLangString("WarningImportInvalid"));            
          }
          else if (null == typeOfImport)
          {
          	errors.addError(BasePanel.getLangString("WarningImportInvalid"));            
          }
        }
      }
      catch (IOException e)
      {
        // A read failure is only traced at debug level, and the errors collected so far are
        // returned.
        Tracer.debug("IOException: " + e);
      }
    }
    return errors;
  }

  public String getTagComment()
  {
    return tagComment;
  }

  public void setTagComment(String tagComment)
  {
    this.tagComment = tagComment;
  }
}

/*
 * Builds the file-type string that ImportWorkflowFileTypeParser reads. The string starts with
 * "workflow_import@@@" plus the user or group, then "###" and the client UID. One "###"-prefixed
 * field follows for each option that is set. Boolean options are written only when true, as their
 * key followed by "true". The comment and tag fields are written only when set, closed by "@@@" or
 * "$$$". The client UID defaults to the current user's.
 */
package com.velnonex.ibis.configuration.wizards.imports.workflow;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.utils.StringUtil;

public class ImportWorkflowFileType
{
  private final String userOrUserGroup;

  /**
   * Starts as the current user's client UID until setClientUID replaces it.
   */
  private ClientUID clientUID = ClientUID.stringToClientUID(CurrentUser.getClientUID());

  private boolean unlockDiagramAndModules = false;

  private boolean importModulesToSameGroup;

  private String userImportComment;

  private boolean deactivateWorkflowDuringImport = false;

  private boolean activateWorkflowDuringImport = false;

  private boolean renameCreateModuleForNonSysConn = false;
  
  private boolean sourceStatusWorkflowDuringImport = false;
  
  private String tagName;

  private String tagComment;

  public ImportWorkflowFileType(String userOrUserGroup)
  {
    this.userOrUserGroup = userOrUserGroup;
  }

  public void setUnlockDiagramsAndModules(boolean unlockDiagramAndModules)
  {
    this.unlockDiagramAndModules = unlockDiagramAndModules;
  }

  public void setDeactivateWorkflowDuringImport(boolean deactivateWorkflowDuringImport)
  {
    this.deactivateWorkflowDuringImport = deactivateWorkflowDuringImport;
  }

  public void setActivateWorkflowDuringImport(boolean activateWorkflowDuringImport)
  {
    this.activateWorkflowDuringImport = activateWorkflowDuringImport;
  }

  public void setRenameCreateModuleForNonSysConn(boolean renameCreateModuleForNonSysConn)
  {
    this.renameCreateModuleForNonSysConn = renameCreateModuleForNonSysConn;
  }

  public void setSourceStatusWorkflowDuringImport(boolean sourceStatusWorkflowDuringImport)
  {
    this.sourceStatusWorkflowDuringImport = sourceStatusWorkflowDuringImport;
  }

  public void setTagName(String tagName)
  {
    this.tagName = tagName;
  }

  public void setTagComment(String tagComment)
  {
    this.tagComment = tagComment;
  }

  public void setImportModulesToSameGroup(boolean isImportModuleToSameGroup)
  {
    this.importModulesToSameGroup = isImportModuleToSameGroup;
  }

  public void setImportComment(String userImportComment)
  {
    this.userImportComment = userImportComment;
  }

  public void setClientUID(ClientUID clientUID)
  {
    this.clientUID = clientUID;
  }

  public String getFileTypeAsString()
  {
    String importType = ImportWorkflowFileTypeParser.IMPORT_WORKFLOW_TYPE;
    // For the user or group "Sales" this starts as "workflow_import@@@Sales###" followed by the
    // UID string.
    String value = importType + ImportWorkflowFileTypeParser.USER_NAME_DELIMITER + userOrUserGroup + "###" + clientUID.getUID();


    // A false flag is omitted rather than written. The parser then finds no value, and
    // Boolean.valueOf reads that as false.
    if (importModulesToSameGroup)
    {
      value += "###" + ImportWorkflowFileTypeParser.DELIMITER_IMPORT_MODULES_TO_SAME_GROUP + "true";
    }


    if (unlockDiagramAndModules)
    {
      value += "###" + ImportWorkflowFileTypeParser.DELIMITER_UNLOCK_DIAGRAM_AND_MODULES + "true";
    }


    if (StringUtil.isSet(userImportComment))
    {
      // The comment is appended raw, so text containing "###" would be split into separate fields
      // when parsed.
      value += "###" + ImportWorkflowFileTypeParser.USER_IMPORT_COMMENTS + userImportComment + ImportWorkflowFileTypeParser.USER_NAME_DELIMITER;
    }


    if (deactivateWorkflowDuringImport)
    {
      value += "###" + ImportWorkflowFileTypeParser.DEACTIVATE_WORKFLOW_DURING_IMPORT + "true";
    }


    if (activateWorkflowDuringImport)
    {
      value += "###" + ImportWorkflowFileTypeParser.ACTIVATE_WORKFLOW_DURING_IMPORT + "true";
    }


    if (renameCreateModuleForNonSysConn)
    {
      value += "###" + ImportWorkflowFileTypeParser.RENAME_CREATE_MODULE_FORNONSYSCONN + "true";
    }

    if(sourceStatusWorkflowDuringImport)
    {
      value += "###" + ImportWorkflowFileTypeParser.SOURCE_STATUS_WORKFLOW_DURING_IMPORT + "true";
    }

    if (StringUtil.isSet(tagName))
    {
      // Tags joined as "A;B" produce "###import_tagsA;B$$$".
      value += "###" + ImportWorkflowFileTypeParser.IMPORT_TAGS + tagName + ImportWorkflowFileTypeParser.TAG_DELIMITER;
    }

    if (StringUtil.isSet(tagComment))
    {
      value += "###" + ImportWorkflowFileTypeParser.IMPORT_TAG_COMMENTS + tagComment + ImportWorkflowFileTypeParser.TAG_DELIMITER;
    }

    return value;
  }
}

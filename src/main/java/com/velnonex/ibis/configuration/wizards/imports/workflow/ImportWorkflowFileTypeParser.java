/*
 * Reads workflow import file-type strings. buildParser accepts only strings starting with
 * "workflow_import" and runs the inherited parse. The first field is split at "@@@" into import
 * type and user or group name, and the six recognised flag keys are stored as text. The boolean
 * getters convert the stored text with Boolean.valueOf, so a missing or non-"true" value reads as
 * false. getFileType rebuilds a string from the parsed parts.
 */
package com.velnonex.ibis.configuration.wizards.imports.workflow;

import java.util.ArrayList;
import java.util.List;

public class ImportWorkflowFileTypeParser extends AbstractServerFileTypeParser
{
  protected static final String DELIMITER_IMPORT_MODULES_TO_SAME_GROUP = "importModuleToSameGroup";
  protected static final String DELIMITER_UNLOCK_DIAGRAM_AND_MODULES = "unlockDiagramAndModules";
  protected static final String USER_IMPORT_COMMENTS = "user_import_comments";
  protected static final String DEACTIVATE_WORKFLOW_DURING_IMPORT = "deactivateWorkflowDuringImport";
  protected static final String ACTIVATE_WORKFLOW_DURING_IMPORT = "activateWorkflowDuringImport";
  protected static final String RENAME_CREATE_MODULE_FORNONSYSCONN = "renameCreateModuleForNonSysConn";
  protected static final String SOURCE_STATUS_WORKFLOW_DURING_IMPORT = "sourceStatusWorkflowDuringImport";
  protected static final String IMPORT_TAGS = "import_tags";
  protected static final String IMPORT_TAG_COMMENTS = "import_tag_comments";

  protected static final String IMPORT_WORKFLOW_TYPE = "workflow_import";

  protected static final String USER_NAME_DELIMITER = "@@@";
  protected static final String TAG_DELIMITER = "$$$";

  private String importType;
  private String userOrUserGroupName;

  public static ImportWorkflowFileTypeParser buildParser(final String fileType)
  {
    // Only the prefix is checked. The remaining structure is handled by parse.
    if (fileType.startsWith(IMPORT_WORKFLOW_TYPE))
    {
      final ImportWorkflowFileTypeParser parser = new ImportWorkflowFileTypeParser();
      parser.parse(fileType);
      return parser;
    }
    // The message carries the whole rejected string.
    throw new IllegalArgumentException("Invalid file type [" + fileType + "]!");
  }

  @Override
  protected void parseType(String item)
  {
    // "workflow_import@@@Sales" gives the type "workflow_import" and the name "Sales". Without
    // "@@@" the name stays null.
    if (item.contains(USER_NAME_DELIMITER))
    {
      final int idx = item.indexOf(USER_NAME_DELIMITER);
      importType = item.substring(0, idx);
      userOrUserGroupName = item.substring(idx + USER_NAME_DELIMITER.length());
    }
    else
    {
      importType = item;
    }
  }

  @Override
  protected void parseUnknownValue(String unknownItem)
  {

  }

  @Override
  protected List<String> getParameterKeys()
  {
    // A new list is built on each call, and ArrayList grows past the initial capacity of 2 to hold
    // six keys. The order decides which key wins a prefix match and the order toString writes them
    // in.
    final List<String> keys = new ArrayList<String>(2);
    keys.add(DELIMITER_IMPORT_MODULES_TO_SAME_GROUP);
    keys.add(DELIMITER_UNLOCK_DIAGRAM_AND_MODULES);
    keys.add(DEACTIVATE_WORKFLOW_DURING_IMPORT);
    keys.add(ACTIVATE_WORKFLOW_DURING_IMPORT);
    keys.add(RENAME_CREATE_MODULE_FORNONSYSCONN);
    keys.add(SOURCE_STATUS_WORKFLOW_DURING_IMPORT);

    return keys;
  }

  public String getImportType()
  {
    return importType;
  }

  public String getUserOrUserGroupName()
  {
    return userOrUserGroupName;
  }

  public boolean isImportModulesToSameGroup()
  {
    final String value = getParameterValue(DELIMITER_IMPORT_MODULES_TO_SAME_GROUP);
    // Boolean.valueOf ignores case, so "TRUE" is true, while null, "" or any other text is false.
    return Boolean.valueOf(value).booleanValue();
  }

  public boolean isDeactivateWorkflowDuringImport()
  {
    final String value = getParameterValue(DEACTIVATE_WORKFLOW_DURING_IMPORT);
    return Boolean.valueOf(value).booleanValue();
  }

  public boolean isActivateWorkflowDuringImport()
  {
    final String value = getParameterValue(ACTIVATE_WORKFLOW_DURING_IMPORT);
    return Boolean.valueOf(value).booleanValue();
  }

  public boolean isRenameCreateModuleForNonSysConn()
  {
    final String value = getParameterValue(RENAME_CREATE_MODULE_FORNONSYSCONN);
    return Boolean.valueOf(value).booleanValue();
  }

  public boolean isUnlockDiagramsAndModules()
  {
    final String value = getParameterValue(DELIMITER_UNLOCK_DIAGRAM_AND_MODULES);
    return Boolean.valueOf(value).booleanValue();
  }

  public boolean isSourceStatusWorkflowDuringImport()
  {
    final String value = getParameterValue(SOURCE_STATUS_WORKFLOW_DURING_IMPORT);
    return Boolean.valueOf(value).booleanValue();
  }

  public void setImportModulesToSameGroup(final boolean isImportToSameGroup)
  {
    // Stores "true" or "false" as text, the same form parsed fields take, so toString writes it
    // back.
    setParameter(DELIMITER_IMPORT_MODULES_TO_SAME_GROUP, String.valueOf(isImportToSameGroup));
  }

  public void setUnlockDiagramAndModules(final boolean isUnlockDiagramAndModules)
  {
    setParameter(DELIMITER_UNLOCK_DIAGRAM_AND_MODULES, String.valueOf(isUnlockDiagramAndModules));
  }

  public String getFileType()
  {
    // getClientUID returns null unless the second field started with "Toolset@", and then getUID
    // throws NullPointerException. super.toString appends every key in getParameterKeys, including
    // unset ones.
    return getImportType() + USER_NAME_DELIMITER + getUserOrUserGroupName() + DELIMITER + getClientUID().getUID() + super.toString();
  }

}

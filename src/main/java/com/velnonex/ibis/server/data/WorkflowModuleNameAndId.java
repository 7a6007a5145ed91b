/*
 * Immutable value pairing a module name with an integer id and the combined "name(id)" text that
 * WorkflowModuleData.getModuleNameAndId builds. Instances come from a name and an id, from module
 * data, or from parsing the combined string; EMPTY_INSTANCE holds blank texts and id 0.
 */
package com.velnonex.ibis.server.data;

import com.velnonex.ibis.utils.StringUtil;

public class WorkflowModuleNameAndId {

  public static final WorkflowModuleNameAndId EMPTY_INSTANCE = new WorkflowModuleNameAndId();

  private final String moduleName;

  private final String moduleNameAndId;

  private final String moduleIdString;

  private final int moduleId;

  /**
   * constructor for empty instance
   */
  private WorkflowModuleNameAndId() {
    this.moduleNameAndId = "";
    this.moduleName = "";
    this.moduleIdString = "0";
    this.moduleId = 0;
  }

  /**
   * Rejects an unset name and uses the id as given, so ("Mail", 12) yields "Mail(12)" and id
   * string "12".
   */
  public WorkflowModuleNameAndId(String moduleName, int moduleId) {
    if (StringUtil.isNotSet(moduleName)) {
      throw new IllegalArgumentException("moduleName not set");
    }
    this.moduleNameAndId = moduleName + "(" + moduleId + ")";
    this.moduleName = moduleName;
    this.moduleIdString = "" + moduleId;
    this.moduleId = moduleId;
  }

  /**
   * parseInt throws NumberFormatException when the module data's id is not numeric, including the
   * "" returned for an unset id.
   */
  public WorkflowModuleNameAndId(WorkflowModuleData moduleData) {
    this.moduleNameAndId = moduleData.getModuleNameAndId();
    this.moduleName = moduleData.getModuleName();
    this.moduleIdString = moduleData.getModuleId();
    this.moduleId = Integer.parseInt(moduleIdString);
  }

  /**
   * Takes the name up to the first "(" and the id between it and the last character, which is
   * taken to be ")"; "Mail(12)" gives name "Mail" and substring(5, 7) = "12". Without "(" it
   * throws IllegalArgumentException, and an empty name fails in the constructor.
   */
  public static WorkflowModuleNameAndId createFromModuleNameAndIdString(String moduleNameAndId) {
    int indexIdString = moduleNameAndId.indexOf("(");
    if (indexIdString == -1) {
      throw new IllegalArgumentException("no moduleID in given string " + moduleNameAndId);
    }

    String moduleName = moduleNameAndId.substring(0, indexIdString);
    int moduleId = Integer.parseInt(moduleNameAndId.substring(indexIdString + 1,
        moduleNameAndId.length() - 1));
    return new WorkflowModuleNameAndId(moduleName, moduleId);
  }

  /**
   * Same cut as createFromModuleNameAndIdString, but returns the id text without parsing it.
   */
  public static String getModuleIdStringFromModuleNameAndId(String moduleNameAndId) {
    int indexIdString = moduleNameAndId.indexOf("(");
    if (indexIdString == -1) {
      throw new IllegalArgumentException("no moduleID in given string " + moduleNameAndId);
    }

    return moduleNameAndId.substring(indexIdString + 1, moduleNameAndId.length() - 1);
  }

  public int getModuleId() {
    return moduleId;
  }

  public String getModuleIdString() {
    return moduleIdString;
  }

  public String getModuleName() {
    return moduleName;
  }

  public String getModuleNameAndId() {
    return moduleNameAndId;
  }

  public boolean isEmpty() {
    return StringUtil.isNotSet(moduleNameAndId);
  }

  @Override
  public String toString() {
    return moduleNameAndId;
  }
}

/*
 * Loads a workflow's diagram XML into the response through the inherited
 * setResponseAndReturnDiagramXml, addressing a specific version and tag by appending them to the
 * workflow name. Workflows are requested as getWorkflowForUser and modules as getModuleForUser,
 * each by its plain name.
 */
package com.velnonex.ibis.plugins.configuration.processors.diagrams;

import com.velnonex.ibis.utils.StringUtil;

/**
 * Returns the properties of the specified Workflow
 *
 */
public class GetWorkflowPropertiesProcessor extends AbstractWorkflowProcessor {

  public static final String OPERATION_GET_WORKFLOW_PROPERTIES = "getWorkflowProperties";

  public static final String VERSION_SEPARATOR = "@@";
  public static final String TAG_SEPARATOR = "@#";

  @Override
  protected void doProcess() throws Exception {
    String workflowName = getWorkflowName();
    String version = getVersion();
    String tagName = getTagName();

    // A version of head, in any case, adds nothing. For example, workflow W with version 3 and tag
    // T gives W@@3@#T, while version head with tag T gives W@#T.
    if ( StringUtil.isSet(version) && !version.toLowerCase().equals("head")) {
      workflowName = workflowName + VERSION_SEPARATOR + version;
      }

    if (StringUtil.isSet(tagName)) {
      workflowName = workflowName + TAG_SEPARATOR + tagName;
    }

    setResponseAndReturnDiagramXml(workflowName);
    }

  @Override
  protected String getOperationName() {
    return OPERATION_GET_WORKFLOW_PROPERTIES;
  }

  @Override
  public String getModuleObjectName(String wfModuleName) {
    return wfModuleName;
  }

  @Override
  public String getModuleObjectType() {
    return "getModuleForUser";
  }

  @Override
  protected String getWorkflowObjectName(String workflowName) {
    return workflowName;
  }

  @Override
  protected String getWorkflowObjectType() {
    return "getWorkflowForUser";
  }

  String getWorkflowName(){
    return getTextFromChildElement("WorkflowName");
  }

  String getVersion(){
    return getTextFromChildElement("Version");
  }

  String getTagName(){
    return getTextFromChildElement("Tag");
  }

}

package com.velnonex.ibis.server.utils.deployment;

import com.velnonex.ibis.server.workflow.deployment.ModuleVariableDeploymentData;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Helper class to build response data for export, import and deployment.
 *
 */
public class DeploymentResponseBuilder {

  private static final IBISTracer Tracer =
      IBISTracer.getTracer(DeploymentResponseBuilder.class);

  /**
   * Nesting is workflow name, then module name, then property name, then remote system name, then
   * value. buildDeployList down to buildProperty walk it in that order.
   */
  private Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>>
    workflowDeployList;
  private Hashtable<String, String> modulePluginList;
  private Hashtable<String, String> resourcePropertiesList;
  private Hashtable<String, String> workflowTypeList;

  private String workflowName;
  private String deploymentType;

  /**
   * These five lists are parallel, and index x in each describes the same remote system.
   * buildRemoteSystemNames reads every list at each index of remoteSystemNameList, so the other
   * four need at least as many entries.
   */
  private List<String> remoteSystemNameList;
  private List<String> remoteSystemURLList;
  private List<String> remoteSystemLoginList;
  private List<String> remoteSystemPasswordList;
  private List<String> selectedUserOrUserGroupList;

  private InputStream inputStream;
  /**
   * When non-null, this is written as the Name of every System element in place of the table key.
   * The trace still shows the key.
   */
  private String fixedRemoteSystemName;

  /**
   * The property name for password masking.
   */
  private static final String PASSWORD_PROPERTY_NAME = "Password";

  /**
   * Set the workflow type list.
   * 
   * @param workflowTypeList The workflow type list.
   */
  public void setWorkflowTypeList(Hashtable<String, String> workflowTypeList) {
    this.workflowTypeList = workflowTypeList;
  }

  /**
   * Set the input stream.
   * 
   * @param inputStream The input stream.
   */
  public void setInputStream(InputStream inputStream) {
    this.inputStream = inputStream;
  }

  /**
   * Set a fixed remote system name that replaces the remote system names
   * of the properties.
   * 
   * @param fixedRemoteSystemName
   *          fixed remote system name
   */
  public void setFixedRemoteSystemName(String fixedRemoteSystemName) {

    this.fixedRemoteSystemName = fixedRemoteSystemName;
  }

  /**
   * Set the module plugin list.
   * 
   * @param modulePluginList The module plugin list.
   */
  public void setModulePluginList(Hashtable<String, String> modulePluginList) {

    this.modulePluginList = modulePluginList;
  }

  /**
   * Set the deployment type.
   * 
   * @param deploymentType The deployment type.
   */
  public void setDeploymentType(String deploymentType) {

    this.deploymentType = deploymentType;
  }

  /**
   * Set the workflow name.
   * 
   * @param workflowName The workflow name.
   */
  public void setWorkflowName(String workflowName) {

    this.workflowName = workflowName;
  }

  /**
   * Set the remote system login list.
   * 
   * @param remoteSystemLoginList The remote system login list.
   */
  public void setRemoteSystemLoginList(List<String> remoteSystemLoginList) {

    this.remoteSystemLoginList = remoteSystemLoginList;
  }

  /**
   * Set the remote system name list.
   * 
   * @param remoteSystemNameList The remote system name list.
   */
  public void setRemoteSystemNameList(List<String> remoteSystemNameList) {

    this.remoteSystemNameList = remoteSystemNameList;
  }

  /**
   * Set the remote system password list.
   * 
   * @param remoteSystemPasswordList The remote system password list.
   */
  public void setRemoteSystemPasswordList(
      List<String> remoteSystemPasswordList) {

    this.remoteSystemPasswordList = remoteSystemPasswordList;
  }

  /**
   * Set the remote system URL list.
   * 
   * @param remoteSystemURLList The remote system URL list.
   */
  public void setRemoteSystemURLList(List<String> remoteSystemURLList) {

    this.remoteSystemURLList = remoteSystemURLList;
  }

  /**
   * Set the selected user/user group list.
   * 
   * @param selectedUserOrUserGroupList The selected user/user group list.
   */
  public void setSelectedUserOrUserGroupList(
      List<String> selectedUserOrUserGroupList) {

    this.selectedUserOrUserGroupList = selectedUserOrUserGroupList;
  }

  /**
   * Set the workflow deployment list.
   * 
   * @param workflowDeployList The workflow deployment list.
   */
  public void setWorkflowDeployList(
      Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>>
        workflowDeployList) {

    this.workflowDeployList = workflowDeployList;
  }

  /**
   * Get the resource properties list.
   * 
   * @return The resources properties list.
   */
  public Hashtable<String, String> getResourcePropertiesList() {

    return resourcePropertiesList;
  }

  /**
   * Set the resource properties list.
   * 
   * @param resourcePropertiesList The resource properties list.
   */
  public void setResourcePropertiesList(
      Hashtable<String, String> resourcePropertiesList) {

    this.resourcePropertiesList = resourcePropertiesList;
  }

  /**
   * Build the response XML.
   * 
   * @return The response XML as string.
   * @throws Exception any exception
   */
  public String buildResponseXml() throws Exception {

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("buildProcessingResponseXml(): workflowName=" + workflowName
          + ", exportType=" + deploymentType);
    }

    Document document = buildDeploymentDocument();

    // get as stream for encoding
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    XmlUtil.documentToOutputStream(document, baos);
    // The document is written as bytes and then decoded with the server's configured encoding, not
    // the platform default.
    return new String(baos.toByteArray(), ServerConfiguration.getServerEncoding());
  }

  /**
   * Build deployment document.
   * @return generated deployment document
   */
  public Document buildDeploymentDocument() {
    // Sections are written in the order RemoteSystemList, ModuleList, DeployList. Each is left out
    // entirely when its source is null or empty, so an unconfigured builder yields a bare Deploy
    // root.
    final Element rootNode = DocumentHelper.createElement("Deploy");

    buildRemoteSystemNames(rootNode);

    buildModulePlugins(rootNode);

    buildDeployList(rootNode);

    return DocumentHelper.createDocument(rootNode);
  }

  /**
   * Build deployment list.
   * 
   * @param parentElement
   *          The parent element.
   */
  private void buildDeployList(Element parentElement) {

    if (!isSet(workflowDeployList)) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("buildProcessingResponseXML: workflowDeployList=null");
      }
      return;
    }

    final Element deployListElement = parentElement.addElement("DeployList");
    final Set<Entry<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>>> workflowDeployEntries =
        workflowDeployList.entrySet();
    // Hashtable iteration order is unspecified, so Workflow, Module, Property and System elements
    // may come out in a different order for equal input.
    for (Entry<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>>
      workflowDeployEntry : workflowDeployEntries) {
      final String workflowName = workflowDeployEntry.getKey();

      if (Tracer.isDebugEnabled()) {
        Tracer.debug("Response: workflowName=" + workflowName);
      }

      // Module deployment list
      final Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>
        wfModuleDeployList =
          workflowDeployEntry.getValue();

      buildWorkflow(workflowName, wfModuleDeployList, deployListElement);
    }
  }

  /**
   * Build workflow.
   * 
   * @param workflowName
   *          The workflow name.
   * @param workflowModuleDeployList
   *          The workflow module deployment list.
   * @param parentElement
   *          The parent element.
   */
  private void buildWorkflow(
      String workflowName,
      Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>
        workflowModuleDeployList,
      Element parentElement) {

    final Element workflowElement = parentElement.addElement("Workflow");
    addNameElement(workflowName, workflowElement);

    // add type to workflow
    String workflowType = isSet(workflowTypeList) ? workflowTypeList
        .get(workflowName) : " ";
    addTypeElement(workflowType, workflowElement);

    final Set<Entry<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>> workflowModuleDeployEntries =
        workflowModuleDeployList.entrySet();
    for (Entry<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>
      workflowModuleDeployEntry : workflowModuleDeployEntries) {
      final String moduleName = workflowModuleDeployEntry.getKey();

      if (Tracer.isDebugEnabled()) {
        Tracer.debug("Response: moduleName=" + moduleName);
      }

      // Property deployment list
      final Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>
        propertyDeployList =
          workflowModuleDeployEntry.getValue();

      buildModule(moduleName, propertyDeployList, workflowElement);
    }
  }

  /**
   * Build module.
   * 
   * @param moduleName The module name.
   * @param propertyDeployList The property deployment list.
   * @param parentElement The parent element.
   */
  private void buildModule(String moduleName,
      Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>> propertyDeployList,
      Element parentElement) {

    final Element moduleNode = parentElement.addElement("Module");
    // A trailing "(0)" is dropped from the name here, so the parser reads back the display name,
    // not this key.
    addNameElement(getModuleDisplayName(moduleName), moduleNode);

    // Remote system/property value list
    final Set<Entry<String, Hashtable<String, ModuleVariableDeploymentData>>> propertyDeployListEntries =
        propertyDeployList.entrySet();
    for (Entry<String, Hashtable<String, ModuleVariableDeploymentData>> propertyDeployListEntry :
      propertyDeployListEntries) {
      final String propertyName = propertyDeployListEntry.getKey();

      if (Tracer.isDebugEnabled()) {
        Tracer.debug("Response: propertyName=" + propertyName);
      }

      final Hashtable<String, ModuleVariableDeploymentData> propertyValueList =
          propertyDeployListEntry.getValue();

      buildProperty(propertyName, propertyValueList, moduleNode);
    }
  }

  /**
   * Build property.
   * 
   * @param propertyName The property name.
   * @param propertyValueList The property value list.
   * @param parentElement The parent element.
   */
  private void buildProperty(String propertyName,
      Hashtable<String, ModuleVariableDeploymentData> propertyValueList,
      Element parentElement) {

    final Element propertyNode = parentElement.addElement("Property");
    addNameElement(propertyName, propertyNode);
    addElementWithText("Text", propertyName, propertyNode);
    //add encrypted flag
    boolean isPasswordOrMaskedProperty = false;
    final Set<Entry<String, ModuleVariableDeploymentData>> propertyValueListEntries =
        propertyValueList.entrySet();
    for (Entry<String, ModuleVariableDeploymentData> propertyValueListEntry :
      propertyValueListEntries) {
      final String remoteSystemName = propertyValueListEntry.getKey();
      // Overwritten on each pass, so the Encrypted flag below reflects only the last system entry
      // visited. Hashtable iteration order decides which entry that is.
      isPasswordOrMaskedProperty =
         propertyValueListEntry.getValue().isPasswordOrMaskedData();
      final String remotePropertyValue =
         propertyValueListEntry.getValue().getValue();

      final Element systemNode = propertyNode.addElement("System");
      if (fixedRemoteSystemName != null) {
        addNameElement(fixedRemoteSystemName, systemNode);
      } else {
        addNameElement(remoteSystemName, systemNode);
      }
      addElementWithText("Property", remotePropertyValue, systemNode);

      if (Tracer.isDebugEnabled()) {
        final String propertyValueForTrace;
        // The trace masks the value when it is flagged or when the property is named Password in
        // any letter case. The XML element above always carries the value unmasked.
        if (isPasswordOrMaskedProperty
            || PASSWORD_PROPERTY_NAME.equalsIgnoreCase(propertyName)) {
          propertyValueForTrace =
              StringUtil.getPasswordFormatForTrace(remotePropertyValue);
        } else {
          propertyValueForTrace = remotePropertyValue;
        }
        Tracer.debug("Response: remoteSystemName=" + remoteSystemName
            + ", remotePropertyValue=" + propertyValueForTrace);
      }
    }

    // Unflagged properties get no Encrypted element at all, and the parser treats a missing
    // element as false.
    if (isPasswordOrMaskedProperty) {
      addElementWithText("Encrypted", "true", propertyNode);
    }
  }

  /**
   * Build module plugins.
   * 
   * @param parentElement The parent element.
   */
  private void buildModulePlugins(Element parentElement) {

    if (!isSet(modulePluginList)) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("buildProcessingResponseXML: modulePluginList=null");
      }
      return;
    }

    final Element rootNodeModule = parentElement.addElement("ModuleList");

    final Set<Entry<String, String>> modulePluginListEntries = modulePluginList.entrySet();
    for (Entry<String, String> modulePluginEntry : modulePluginListEntries) {
      final Element moduleNode = rootNodeModule.addElement("Module");
      final String moduleName = modulePluginEntry.getKey();
      final String pluginName = modulePluginList.get(moduleName);

      addNameElement(moduleName, moduleNode);
      addElementWithText("Plugin", pluginName, moduleNode);

      if (Tracer.isDebugEnabled()) {
        Tracer.debug("Response moduleName=" + moduleName + "; pluginName="
            + pluginName);
      }
    }
  }

  /**
   * Build remote system parameters.
   * 
   * @param parentElement
   *          The parent element.
   */
  private void buildRemoteSystemNames(Element parentElement) {

    if (!isSet(remoteSystemNameList)) {
      if (Tracer.isDebugEnabled()) {
        Tracer
            .debug("buildProcessingResponseXML: remoteSystemNameList=null");
      }
      return;
    }

    final Element remoteSystemListElement =
        parentElement.addElement("RemoteSystemList");
    // Because of the early return above, Workflow, ExportType and ImportStream are written only
    // when the remote system name list is non-empty.
    if (workflowName != null) {
      addElementWithText("Workflow", workflowName, remoteSystemListElement);
    }
    if (deploymentType != null) {
      addElementWithText("ExportType", deploymentType, remoteSystemListElement);
    }
    if (inputStream != null) {
      // Encoder turns the stream into bytes, and new String decodes them with the platform default
      // charset.
      addElementWithText("ImportStream",
          new String(Encoder.encode(inputStream)), remoteSystemListElement);
    }

    for (int x = 0; x < remoteSystemNameList.size(); x++) {
      final Element remoteSystemNode =
          remoteSystemListElement.addElement("RemoteSystem");

      addNameElement(remoteSystemNameList.get(x), remoteSystemNode);
      addElementWithText("URL", remoteSystemURLList.get(x), remoteSystemNode);
      addElementWithText("Login", remoteSystemLoginList.get(x),
          remoteSystemNode);
      addElementWithText("Password", remoteSystemPasswordList.get(x),
          remoteSystemNode);
      addElementWithText("UserOrGroup",
          selectedUserOrUserGroupList.get(x), remoteSystemNode);
    }
  }

  /**
   * Compute the module display name by removing a trailing "(0)".
   * 
   * @param moduleName
   *          The module name to be parsed.
   * @return The module display name.
   */
  String getModuleDisplayName(String moduleName) {

    String moduleDisplayName = "";
    // Null or empty input gives "". Example: "Mail(0)" becomes "Mail", "Mail(1)" and "(0)Mail"
    // stay unchanged, and "(0)" alone becomes "".
    if (StringUtils.isNotEmpty(moduleName)) {
      if (moduleName.endsWith("(0)")) {
        moduleDisplayName =
            moduleName.substring(0, moduleName.length()
                - "(0)".length());
      } else {
        moduleDisplayName = moduleName;
      }
    }
    return moduleDisplayName;
  }

  /**
   * Check if list is set.
   * 
   * @param list List.
   * @return True, if list set.
   */
  private boolean isSet(List<?> list) {
    return list != null && !list.isEmpty();
  }

  /**
   * Check if hashtable is set.
   * 
   * @param table Hashtable
   * @return True, if hashtable set.
   */
  private boolean isSet(Hashtable<?, ?> table) {
    return table != null && !table.isEmpty();
  }

  /**
   * Set the node name.
   * 
   * @param name
   *          The node name.
   * @param parentElement
   *          The parent element.
   */
  private void addNameElement(String name, Element parentElement) {
    addElementWithText("Name", name, parentElement);
  }

  /**
   * Set the node workflow type.
   * 
   * @param workflowType
   *          String of workflow type.
   * @param parentElement
   *          The parent element add the workflow type to.
   */
  private void addTypeElement(String workflowType, Element parentElement) {
    addElementWithText("WorkflowType", workflowType, parentElement);
  }

  /**
   * Add a new element with text.
   * 
   * @param elementName Element name.
   * @param elementText Element text.
   * @param parentElement Parent element to add the new element to.
   */
  private void addElementWithText(String elementName, String elementText,
      Element parentElement) {
    parentElement.addElement(elementName).addText(elementText);
  }

}

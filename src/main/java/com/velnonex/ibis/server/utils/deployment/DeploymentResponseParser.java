package com.velnonex.ibis.server.utils.deployment;

import com.velnonex.ibis.server.workflow.deployment.ModuleVariableDeploymentData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Parser for export information.
 *
 */
public class DeploymentResponseParser {

  private static final IBISTracer Tracer =
      IBISTracer.getTracer(DeploymentResponseParser.class);

  /**
   * Results accumulate per instance. Another parse call adds to these tables and lists and appends
   * to the three builders, so a workflow name parsed twice reads back concatenated.
   */
  private final
      Hashtable<String,
          Hashtable<String,
              Hashtable<String,
                  Hashtable<String, ModuleVariableDeploymentData>>>>
        workflowDeployList =
      new Hashtable<String,
          Hashtable<String,
              Hashtable<String,
                  Hashtable<String, ModuleVariableDeploymentData>>>>();
  private final Hashtable<String, String> modulePluginList =
      new Hashtable<String, String>();
  private final Hashtable<String, String> workflowTypeList =
      new Hashtable<String, String>();

  private final StringBuilder workflowNameBuilder = new StringBuilder();
  private final StringBuilder deploymentTypeBuilder = new StringBuilder();
  private final StringBuilder importStreamBuilder = new StringBuilder();

  /**
   * Parallel lists: index i in each belongs to the i-th RemoteSystem element in document order,
   * which matches the builder's parallel lists.
   */
  private final List<String> remoteSystemNameList =
      new ArrayList<String>();
  private final List<String> remoteSystemURLList =
      new ArrayList<String>();
  private final List<String> remoteSystemLoginList =
      new ArrayList<String>();
  private final List<String> remoteSystemPasswordList =
      new ArrayList<String>();
  private final List<String> remoteSystemUserOrGroupList =
      new ArrayList<String>();

  /**
   * Parse processing response XML.
   * 
   * @param processingResponseXmlList
   *          The processing response XML list.
   * @throws Exception
   *           Any exception.
   */
  public void parseResponseXml(List<String> processingResponseXmlList)
      throws Exception {

    // Only the first XML string is parsed and later entries are ignored. The list itself must not
    // be null.
    if (!processingResponseXmlList.isEmpty()) {
      parseResponseXml(processingResponseXmlList.get(0));
    } else {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("parseProcessingResponseXML(): processingResponseXmlList"
            + " is empty");
      }
    }
  }

  /**
   * Parse processing response XML.
   * 
   * @param processingResponseXml
   *          The processing response XML.
   * @throws Exception
   *           Any exception.
   */
  public void parseResponseXml(String processingResponseXml) throws Exception {

    // Null or empty input parses nothing and leaves earlier results in place.
    if (StringUtils.isNotEmpty(processingResponseXml)) {
      if (Tracer.isDebugEnabled()) {
        // the response contains remote system passwords, so only its length is traced
        Tracer.debug("parseProcessingResponseXML(): response length="
            + processingResponseXml.length());
      }

      // Instantiate a Document representation of the received XML file
      final Document document = XmlUtil.getDocument(
          new StringReader(processingResponseXml));

      parseResponseXml(document);
    }
  }

  /**
   * Parse the response document.
   * @param document the response document.
   */
  public void parseResponseXml(Document document) {

    // XPath selection makes the section order in the document irrelevant, and a missing section
    // yields an empty node list.
    parseWorkflows(document.selectNodes("/Deploy/DeployList/Workflow"));
    parseModulePlugins(document.selectNodes("/Deploy/ModuleList/Module"));
    parseRemoteSystems(
        document.selectNodes("/Deploy/RemoteSystemList/RemoteSystem"),
        document.getRootElement());
  }

  /**
   * Parse workflows.
   * 
   * @param workflowElements
   *          List of workflow elements.
   */
  private void parseWorkflows(List<? extends Node> workflowElements) {

    for (Node workflowNode : workflowElements) {
      final Element workflowElement = (Element) workflowNode;

      // Workflow Name
      final String workflowName = getElementName(workflowElement);

      if (Tracer.isDebugEnabled()) {
        Tracer.debug("parseWorkflows(): workflowName=" + workflowName);
      }

      // Workflow Modules
      final Hashtable<String,
          Hashtable<String,
              Hashtable<String, ModuleVariableDeploymentData>>>
          workflowModuleDeployList =
        parseWorkflowModules(workflowElement.elements("Module"));
      // A later Workflow with the same name replaces the earlier one. A missing Name element gives
      // the key "".
      workflowDeployList.put(workflowName, workflowModuleDeployList);

      // Workflow type
      final String workflowType =
          (workflowElement.element("WorkflowType") != null)
          ? workflowElement.element("WorkflowType").getText()
          : "";
      // A missing WorkflowType is stored as "", unlike the builder's single-space default.
      workflowTypeList.put(workflowName, workflowType);
    }
  }

  /**
   * Parse workflow modules.
   * 
   * @param moduleElements
   *          The list of module elements.
   * @return The workflow module list.
   */
  private Hashtable<String,
      Hashtable<String,
          Hashtable<String, ModuleVariableDeploymentData>>>
            parseWorkflowModules(List<Element> moduleElements) {

    final Hashtable<String,
        Hashtable<String,
            Hashtable<String, ModuleVariableDeploymentData>>>
          workflowModuleDeployList =
        new Hashtable<String,
            Hashtable<String,
                Hashtable<String, ModuleVariableDeploymentData>>>();

    for (Element moduleElement : moduleElements) {
      // Module Name
      final String moduleName = getElementName(moduleElement);

      if (Tracer.isDebugEnabled()) {
        Tracer.debug("parseWorkflowModules(): moduleName=" + moduleName);
      }

      // Module Property
      final List<Element> propertyElements = moduleElement.elements("Property");
      final Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>
        propertyDeployList = parseWorkflowModuleProperties(propertyElements);
      // Names are stored as written. The builder has already stripped a trailing "(0)", so the
      // original module key is not restored.
      workflowModuleDeployList.put(moduleName, propertyDeployList);
    }

    return workflowModuleDeployList;
  }

  /**
   * Parse module properties.
   * 
   * @param propertyElements
   *          The list of module properties.
   * @return The module property list.
   */
  private Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>
    parseWorkflowModuleProperties(List<Element> propertyElements) {

    final Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>
      propertyDeployList =
        new Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>();
    for (Element propertyElement : propertyElements) {

      // Property Name
      final String propertyName = getElementName(propertyElement);

      if (Tracer.isDebugEnabled()) {
        Tracer.debug("parseWorkflowModuleProperties(): propertyName="
            + propertyName);
      }

      // Property is encrypted/masked
      final Element encryptedElement = propertyElement.element("Encrypted");
      // Boolean.valueOf accepts "true" in any letter case, and any other text or a missing element
      // means not encrypted. The flag applies to every System value of this property.
      final boolean isEncrypted = encryptedElement != null
                               && Boolean.valueOf(encryptedElement.getText());

      // Module Property System
      final Hashtable<String, ModuleVariableDeploymentData> propertyList =
          parseWorkflowModulePropertySystem(
              propertyElement.elements("System"), isEncrypted);
      propertyDeployList.put(propertyName, propertyList);
    }
    return propertyDeployList;
  }

  /**
   * Parse module property system.
   * 
   * @param systemElements
   *          The list of module property systems.
   * @param isEncrypted
   *          Whether the property values are encrypted/masked.
   * @return The module property system list.
   */
  private Hashtable<String, ModuleVariableDeploymentData>
    parseWorkflowModulePropertySystem(
        List<Element> systemElements, boolean isEncrypted) {

    final Hashtable<String, ModuleVariableDeploymentData> propertyList =
        new Hashtable<String, ModuleVariableDeploymentData>();

    for (Element systemElement : systemElements) {
      // Remote system name
      final String remoteSystemName = getElementName(systemElement);

      // Remote system property value
      final String remotePropertyValue = systemElement.element("Property")
          .getText();

      // A repeated remote system name overwrites the earlier value.
      propertyList.put(remoteSystemName,
          new ModuleVariableDeploymentData(remotePropertyValue, isEncrypted));

      if (Tracer.isDebugEnabled()) {
        // Masking here depends only on the Encrypted flag, not on the property name.
        final String propertyValueForTrace = isEncrypted
            ? StringUtil.getPasswordFormatForTrace(remotePropertyValue)
            : remotePropertyValue;
        Tracer.debug("parseWorkflowModulePropertySystem(): remoteSystemName="
            + remoteSystemName
            + ", remotePropertyValue=" + propertyValueForTrace);
      }
    }

    return propertyList;
  }

  /**
   * Get name of element.
   * 
   * @param element Element with name.
   * @return Name or empty string.
   */
  private String getElementName(Element element) {
    if (element != null) {
      final Element nameElement = element.element("Name");
      if (nameElement != null) {
        return nameElement.getText();
      }
    }
    return "";
  }

  /**
   * Parse module plugins.
   * 
   * @param moduleElements
   *          The list of module plugins.
   */
  private void parseModulePlugins(List<? extends Node> moduleElements) {

    for (Node moduleNode : moduleElements) {
      final Element moduleElement = (Element) moduleNode;
      final Element nameNode = moduleElement.element("Name");
      final Element pluginNode = moduleElement.element("Plugin");

      if (nameNode != null && pluginNode != null) {
        // Module Name
        final String moduleName = nameNode.getText();

        // Module Plugin
        final String pluginName = pluginNode.getText();
        modulePluginList.put(moduleName, pluginName);
      }
    }
  }

  /**
   * Parse remote systems.
   * 
   * @param remoteSystemElements The list of remote systems.
   * @param rootNode Root node.
   */
  private void parseRemoteSystems(List<? extends Node> remoteSystemElements,
      Element rootNode) {

    for (Node remoteSystemNode : remoteSystemElements) {
      final Element remoteSystemElement = (Element) remoteSystemNode;
      final Element nameNode = remoteSystemElement.element("Name");
      final Element urlNode = remoteSystemElement.element("URL");
      final Element loginNode = remoteSystemElement.element("Login");
      final Element passwordNode = remoteSystemElement.element("Password");
      final Element selectedUserOrGroupNode =
          remoteSystemElement.element("UserOrGroup");

      // remote system name
      final String name = nameNode.getText();

      // remote system URL
      final String url = urlNode.getText();

      // remote system login
      final String login = loginNode.getText();

      // remote system password
      final String password = passwordNode.getText();

      // selected user or user group
      final String selectedUserOrGroup = selectedUserOrGroupNode.getText();

      // Add to list
      remoteSystemNameList.add(name);
      remoteSystemURLList.add(url);
      remoteSystemLoginList.add(login);
      remoteSystemPasswordList.add(password);
      remoteSystemUserOrGroupList.add(selectedUserOrGroup);

      // The password is left out of this trace.
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("parseRemoteSystems(): remote system name=" + name
            + ", url=" + url + ", login=" + login + ", selectedUserOrGroup="
            + selectedUserOrGroup);
      }
    }

    // This runs even when there is no RemoteSystem element. The builder, however, writes Workflow,
    // ExportType and ImportStream only into a RemoteSystemList that holds remote systems.
    parseRemoteSystemList(rootNode.element("RemoteSystemList"));
  }

  /**
   * Parse remote system list.
   * 
   * @param remoteSystemListElement
   *          The remote system list element.
   */
  private void parseRemoteSystemList(Element remoteSystemListElement) {
    // Each text is appended, not assigned. A missing element leaves its builder unchanged.
    if (remoteSystemListElement != null) {
      Element wfNode = remoteSystemListElement.element("Workflow");
      if (wfNode != null) {
        workflowNameBuilder.append(wfNode.getText());
      }

      Element exportTypeNode = remoteSystemListElement.element("ExportType");
      if (exportTypeNode != null) {
        deploymentTypeBuilder.append(exportTypeNode.getText());
      }

      Element streamNode = remoteSystemListElement.element("ImportStream");
      if (streamNode != null) {
        importStreamBuilder.append(streamNode.getText());
      }
    } else if (Tracer.isDebugEnabled()) {
      Tracer.debug("parseRemoteSystemList(): remoteSystemListElement==null");
    }

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("parseRemoteSystemList(): found workflowName="
          + getWorkflowName() + ", exportType=" + getDeploymentType());
    }
  }

  /**
   * Get the module plugin list.
   * 
   * @return The module plugin list.
   */
  public Hashtable<String, String> getModulePluginList() {
    // The getters return the internal collections themselves, so changes made by a caller alter
    // this parser's state.
    return modulePluginList;
  }

  /**
   * Get the deployment type.
   * 
   * @return The deployment type.
   */
  public String getDeploymentType() {
    return deploymentTypeBuilder.toString();
  }

  /**
   * Get the import stream.
   * @return the import stream.
   */
  public String getImportStream() {
    return importStreamBuilder.toString();
  }

  /**
   * Get the workflow name.
   * 
   * @return The workflow name.
   */
  public String getWorkflowName() {
    return workflowNameBuilder.toString();
  }

  /**
   * Get the remote system login list.
   * 
   * @return The remote system login list.
   */
  public List<String> getRemoteSystemLoginList() {
    return remoteSystemLoginList;
  }

  /**
   * Get the remote system name list.
   * 
   * @return The remote system name list.
   */
  public List<String> getRemoteSystemNameList() {
    return remoteSystemNameList;
  }

  /**
   * Get the remote system password list.
   * 
   * @return The remote system password list.
   */
  public List<String> getRemoteSystemPasswordList() {
    return remoteSystemPasswordList;
  }

  /**
   * Get the remote system URL list.
   * 
   * @return The remote system URL list.
   */
  public List<String> getRemoteSystemURLList() {
    return remoteSystemURLList;
  }

  /**
   * Get the remote system user/user group list.
   * 
   * @return The user/user group list.
   */
  public List<String> getRemoteSystemUserOrGroupList() {
    return remoteSystemUserOrGroupList;
  }

  /**
   * Get the workflow deployment list.
   * 
   * @return The workflow deployment list.
   */
  public Hashtable<String,
      Hashtable<String,
          Hashtable<String,
              Hashtable<String, ModuleVariableDeploymentData>>>>
            getWorkflowDeployList() {

    return workflowDeployList;
  }
  
  /**
   * Get the workflow type list.
   * 
   * @return The workflow type list.
   */
  public Hashtable<String, String> getWorkflowTypeList() {
    return workflowTypeList;
  }
}

/*
 * Loads a named workflow diagram as XML, returns the matching workflow to the response, and can
 * enrich it with owner, group, version and technical-module details.
 * setResponseAndReturnDiagramXml takes the owner from the raw XML text and cuts that tag out
 * before parsing, then appendDiagramToResponseIfFound copies the first matching Workflow element
 * into the response. When details are on, extra server lookups add version data for the workflow
 * and for each technical module. Subclasses supply the object names and types used for these
 * lookups. Version lookup failures are logged at debug level and do not stop the response.
 */
package com.velnonex.ibis.plugins.configuration.processors.diagrams;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.IBISInterfaceHandler;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public abstract class AbstractWorkflowProcessor extends AbstractISConfigurationProcessor
{
  private final static IBISTracer Tracer = IBISTracer.getTracer(AbstractWorkflowProcessor.class);


  /**
   * Returns the parsed diagram document after adding the matched workflow to the response, or
   * throws MissingWorkflowWithName if the data is blank or no workflow matches.
   */
  public Document setResponseAndReturnDiagramXml(String diagramName) throws VelnonexException {
    String xmlAllWfAndModules = getDiagramData(diagramName);

    if (StringUtils.isNotBlank(xmlAllWfAndModules)) {
      // The owner must be read before the next step, which deletes the UserOrUserGroupName tag
      // from the text.
      String diagramOwner = getOwnerData(xmlAllWfAndModules);
      // remove the owner information from the diagram data
      xmlAllWfAndModules = removeAdditionalDiagramOwnerData(xmlAllWfAndModules);
      Document wfDocument = getDocument(xmlAllWfAndModules);
      // strip suffixes from the diagram name
      if (diagramName.contains("@@")) {
        diagramName = diagramName.substring(0, diagramName.indexOf("@@"));
      }      
      if (diagramName.contains("@#")) {
        diagramName = diagramName.substring(0, diagramName.indexOf("@#"));
      }
      
      if (appendDiagramToResponseIfFound(wfDocument, diagramName, diagramOwner)) {
        return wfDocument;
      }
      
    }
    // If the data was blank, the name in this error still carries any suffix, because the
    // stripping happens only inside the if block.
    throw new VelnonexException("MissingWorkflowWithName", diagramName);
  }

  protected String getDiagramData(String diagramName) throws VelnonexException {
    String xmlAllWfAndModules;
    // Chooses the fetch route: the logged-in client when available, otherwise a new
    // IBISInterfaceHandler. Both use the same user, object name and type.
    if (this.canLoginWithIBISClient())
    {
      xmlAllWfAndModules = getIBISClient()
          .getObject(getLoginUserName(), getWorkflowObjectName(diagramName), getWorkflowObjectType());
    } else {
      xmlAllWfAndModules = new IBISInterfaceHandler().getObject(
              getLoginUserName(), getWorkflowObjectName(diagramName), getWorkflowObjectType());
    }
    return xmlAllWfAndModules;
  }

  protected abstract String getWorkflowObjectName(String diagramName);
  protected abstract String getWorkflowObjectType();


  /**
   * @param diagramDocument
   * @param diagramName
   *          the diagram name
   * @param diagramOwner the owner of the diagram
   * @return true if worklow has been found
   * @throws VelnonexException
   */
  public boolean appendDiagramToResponseIfFound(Document diagramDocument,
      String diagramName, String diagramOwner)
      throws VelnonexException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("appendDiagramToResponseIfFound(diagramName=" + diagramName
          + ")");
    }

    // ** retrieve all workflows
    String xPath = "/IBISWorkflow/Workflows/WorkflowGroup/Workflow";
    // Matching is case-insensitive and stops at the first Workflow whose WorkflowName matches, so
    // later workflows with the same name are never returned.
    List<? extends Node> workflowElements = diagramDocument
        .selectNodes(xPath);

    // ** retrieve requested workflow and append detailed information
    // (and the workflowGroup name)
    for (Node workflowNode : workflowElements)
    {
      Element workflowElement = (Element) workflowNode;

      Element workflowNameElement = workflowElement.element("WorkflowName");
      if (workflowNameElement != null)
      {
        if (workflowNameElement.getText().equalsIgnoreCase(diagramName))
        // ** workflow found: copy diagram to response and add detailed information
        {
          if (Tracer.isDebugEnabled())
          {
            Tracer
                .debug("appendDiagramToResponseIfFound: workflowName found in workflow.xml ... return");
          }

          // The copy is what gets enriched and sent. The original element is still passed to
          // addDetails because the copy has no parent, and the group name is read from the parent.
          Element workflowFoundNode = workflowElement.createCopy();
          if (isShowDetails()) {
            addDetails(diagramName, workflowElement, workflowFoundNode, diagramOwner);
          }

          getResponse().addResponseContent(workflowFoundNode);
          return true;
        }
      }
    }
    return false;
  }
  
  // add workflow group name, owner, version information and technical module details
  private void addDetails(String diagramName, Element workflowNode, Element workflowFoundNode, String owner) throws VelnonexException {
    // workflowGroupName
    Element workflowGroupNameNode = workflowNode.getParent()
        .element("WorkflowGroupName");
    // Assumes the parent WorkflowGroup has a WorkflowGroupName child; createCopy is called on it
    // with no null check.
    workflowFoundNode.add(workflowGroupNameNode.createCopy());
    Element ownerElem = workflowFoundNode.addElement("Owner");
    ownerElem.addText(owner);
    
         
    // versioning information (server version)
    String objectType = getWorkflowVersionObjectType(owner);
    // Any failure in fetching or parsing version data is only logged at debug level, so the
    // workflow is still returned without version elements.
    try {
      String workflowVersionString = getVersion(diagramName, objectType);
      addDetailedVersionInformation(workflowVersionString, workflowFoundNode);
    } catch (Exception ex) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug(
            "addDetails(): Exception in searchModuleAndAddDetailsInModuleList ignored ",
            ex);
      }
    }

    // technical modules: search these modules and add detailed information
    List<Element> workflowModules = workflowFoundNode.elements("WorkflowModule");
    for (Element wfModuleNode : workflowModules)
    {
      String moduleType = wfModuleNode.attributeValue("moduleType");
      // Any module whose moduleType attribute is missing or not exactly "technical" is skipped.
      if (!"technical".equals(moduleType)) {
        continue; // only handle technical modules
      }

      Element wfModuleNameNode = wfModuleNode.element("ModuleName");
      if (wfModuleNameNode != null) {
        String wfModuleName = wfModuleNameNode.getText();
        if (Tracer.isDebugEnabled())
        {
          Tracer.debug("addDetails(): ... search wfModuleName="
              + wfModuleName);
        }

        addModuleDetails(wfModuleNode, wfModuleName);
      }
    }
  }
  
  private void addModuleDetails(Element wfModuleNode, String wfModuleName)
      throws VelnonexException {
    String moduleData = getModuleData(wfModuleName);
    // If the server returns nothing for the module, no details are added and no error is raised.
    if (StringUtil.isSet(moduleData)) {
      Document moduleDocument = getDocument(moduleData);
      retrieveModuleFromDocumentAndAddDetails(wfModuleName, wfModuleNode, moduleDocument);
    }
  }

  private void retrieveModuleFromDocumentAndAddDetails(
      String wfModuleName, Element wfModuleNode,
      Document moduleDocument) {
    if (Tracer.isDebugEnabled())
    {
      Tracer.debug("retrieveModuleFromDocumentAndAddDetails(wfModuleName="
          + wfModuleName + " ...)");
    }

    // find this module by comparing the module name (not built into the XPath expression)
    String xPath = "/IBISWorkflow/Modules/ModuleGroup/Module";
    Element moduleNode = null;
    // Unlike the workflow lookup, this comparison is case-sensitive, and the first Module with an
    // equal ModuleName wins.
    for (Node candidateNode : moduleDocument.selectNodes(xPath)) {
      Element moduleNameNode = ((Element) candidateNode).element("ModuleName");
      if (moduleNameNode != null && wfModuleName.equals(moduleNameNode.getText())) {
        moduleNode = (Element) candidateNode;
        break;
      }
    }
    
    if (moduleNode != null)
    {
      // IsActive, the parent's ModuleGroupName and UserOrUserGroupName are read without null
      // checks, so a module missing one of them fails here rather than being skipped.
      wfModuleNode.add(moduleNode.element("IsActive")
          .createCopy());

      // moduleGroupName
      wfModuleNode.add(moduleNode.getParent()
          .element("ModuleGroupName").createCopy());

      // owner
      String owner   = moduleNode.element("UserOrUserGroupName").getData().toString();
      Element owenerElem = wfModuleNode.addElement("Owner");
      owenerElem.addText(owner);
      
      // versioning information (server version)
      try {
        // The module's own owner decides whether the user or the group version type is used.
        String objectType = getModuleVersionObjectType(owner);
  
        String moduleVersionString = getVersion(wfModuleName, objectType);
        addDetailedVersionInformation(moduleVersionString, wfModuleNode);
      } catch (Exception ex) {
        if (Tracer.isDebugEnabled()) {
          Tracer.debug(
              "retrieveModuleFromDocumentAndAddDetails(): Exception ignored", ex);
        }
      }
    }
  }
  
  

  private void addDetailedVersionInformation(String versionString, Element responseNode) throws Exception
  {
    if (StringUtils.isNotBlank(versionString)) {
      Document responseDocument = XmlUtil.getDocument(StringUtil.getBytesUTF8(versionString));
      Element rootNode = responseDocument.getRootElement();

      // When no LastVersion element exists, version "1" is assumed. For example, with LastVersion
      // 3 and Version entries numbered 1, 2 and 3, only entry 3 supplies the checkin data.
      String lastVersionString = "1";
      Element lastVersionNode = rootNode.element("LastVersion");
      if (lastVersionNode != null) {
        lastVersionString = lastVersionNode.getText();
      }

      List<Element> versionList = rootNode.elements("Version");

      // Every Version whose Number matches adds its own set of LastCheckin elements, so duplicate
      // numbers produce repeated elements.
      for (Element versionNode : versionList) {
        Element numberNode = versionNode.element("Number");
        if ((numberNode != null)
            && (numberNode.getText().equalsIgnoreCase(lastVersionString))) {
          // last version found
          Element lastCheckinVersionElem = responseNode.addElement("LastCheckinVersion");
          lastCheckinVersionElem.addText(lastVersionString);
          
          Element checkinUserNode = versionNode
              .element("CheckinUser");
          if (checkinUserNode != null) {
            Element lastCheckinUserFoundElem = responseNode.addElement("LastCheckinUser");
            lastCheckinUserFoundElem.addText(checkinUserNode.getText());
          }

          Element checkinDateNode = versionNode
              .element("DateTime");
          if (checkinDateNode != null) {
            Element lastCheckinDateTimeElem = responseNode.addElement("LastCheckinDateTime");
            lastCheckinDateTimeElem.addText(checkinDateNode.getText());
          }
        }
      }
    } else {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug(
            "addDetailedVersionInformation(): moduleVersionString not found in server ...");
      }
    }
  }

  
  private String getOwnerData(String xmlAllWfAndModules) {
    String owner = "";
    if(xmlAllWfAndModules.contains("<UserOrUserGroupName")) {
      // Takes the text of the first owner tag: 21 skips "<UserOrUserGroupName" (20 characters)
      // plus its ">". The end index is the first closing tag.
      owner = xmlAllWfAndModules.substring(xmlAllWfAndModules.indexOf("<UserOrUserGroupName") +  21, xmlAllWfAndModules.indexOf("</UserOrUserGroupName"));
    }
    return owner;
  }
  
  private String removeAdditionalDiagramOwnerData(String xmlAllWfAndModules) {
    
    StringBuilder xmlString = new StringBuilder();
    if(xmlAllWfAndModules.contains("<UserOrUserGroupName")) {
      xmlString.append(xmlAllWfAndModules.substring(0,xmlAllWfAndModules.indexOf("<UserOrUserGroupName")).trim()); 
      // 22 skips "</UserOrUserGroupName" (21 characters) plus its ">". Text before the tag is
      // trimmed, so whitespace right before the tag is dropped along with it.
      xmlString.append(xmlAllWfAndModules.substring(xmlAllWfAndModules.indexOf("</UserOrUserGroupName") +   22,  xmlAllWfAndModules.length()));         
      return xmlString.toString();
    }
    
    return xmlAllWfAndModules;
  }
  
  /**
   *  workflow_user_version -> User                                 
   *  workflow_user_version_group_userGroup -> userGroup
   *
   * @param owner
   * @return
   */
  String getWorkflowVersionObjectType(String owner){
   // If the owner is a user group, the group name is appended; for a group "ops" the result is
   // "workflow_user_version_group_ops".
   if(!IBISUserEngine.getInstance().isUserGroup(owner)){//user
     return "workflow_user_version";
   }else { //userGroup
     return "workflow_user_version_group_"+owner;
   }
  }
  
  private String getModuleData(String wfModuleName) throws VelnonexException {
    String objectName = getModuleObjectName(wfModuleName);
    String objectType = getModuleObjectType();

    return getObjectFromServer(objectName, objectType);
  }
  
  abstract protected String getModuleObjectName(String wfModuleName);
  abstract protected String getModuleObjectType();
  
  
  /**
   *  module_user_version -> User                                 
   *  module_user_version_group_userGroup -> userGroup
   *
   * @param owner
   * @return
   */
  String getModuleVersionObjectType(String owner){
   // Uses the same rule as getWorkflowVersionObjectType with the module prefix, e.g.
   // "module_user_version_group_ops" for group "ops".
   if(!IBISUserEngine.getInstance().isUserGroup(owner)){//user
     return "module_user_version";
   }else { //userGroup
     return "module_user_version_group_"+owner;
   }
  }
  
  private String getVersion(String workflowOrModuleName, String objectType) throws VelnonexException {
    // The plain workflow or module name is the object name here, not the name built by the
    // subclass hooks.
    return getObjectFromServer(workflowOrModuleName, objectType);
  }
}

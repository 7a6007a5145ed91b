package com.velnonex.ibis.plugins.configuration.processors.diagrams;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The ModifyWorkflowPropertiesProcessor allow to modify the properties of a workflow which will be received 
 * in a specific format
 * <WorkflowName>FirstWorkflow</WorkflowName>
 * 	<Properties>
 *		<WorklowVersion>1.1</WorklowVersion>
 *	</Properties>
 * 
 * Additionally, Metadata properties of all modules can be changed by using the node Metadata.
 * 
 * Metadata node has a WorkflowModule child node 
 * and each WorkflowModule has a node "ModuleId" for example : "ModuleId_1370604380897_127" and other node - "Metadata"
 * which contains children called "MDProperty".
 * 
 * An MDProperty element has an attribute for example: -    
 * 	<MDProperty name="*WSDL file">service.wsdl</MDProperty>
 * 	<MDProperty name="Service endpoint">http://service.example/service</MDProperty> etc.
 * 
 * If we want to change the WorkflowModule Metadata properties we can do this via the Metadata Node:
 * 
 * 		<WorkflowName>asq</WorkflowName>	
 *			<Metadata>
 *			<WorkflowModule>
 *				<ModuleId>ModuleId_1364978629432_354</ModuleId>
 *					<Metadata>
 *					<MDProperty name="*systeminformation:new key">asq</MDProperty>
 *					<MDProperty name="Service endpoint">asq</MDProperty>
 *					<MDProperty name="*WSDL file">asq</MDProperty>
 *					</Metadata>
 *			</WorkflowModule>
 *		</Metadata>
 *  
 *  etc 
 * 
 */

public class ModifyWorkflowPropertiesProcessor extends AbstractWorkflowProcessor {

  public static final String OPERATION_MODIFY_WORKFLOW_PROPERTIES = "modifyWorkflowProperties";
  private static final IBISTracer Tracer = IBISTracer.getTracer(ModifyWorkflowPropertiesProcessor.class);

  @Override
  protected void doProcess() throws Exception {
    // The same Document is edited in place and then uploaded, so modifyWorkflowXml must run before
    // uploadWorkflowXml or the changes are not sent.
    String workflowName = getWorkflowName();
    Document workflowXml = setResponseAndReturnDiagramXml(workflowName);
    modifyWorkflowXml(workflowName, workflowXml);
    uploadWorkflowXml(workflowXml);
  }

  @Override
  protected String getOperationName() {
    return OPERATION_MODIFY_WORKFLOW_PROPERTIES;
  }

  /**
   * 
   * we search the workflow object in the XML, then we try to find according Workflow entries.
   * 
   * If we don't have the similar workflow name, delete this figure from the XML tree.
   */
  @SuppressWarnings("unchecked")
  private void modifyWorkflowXml(String workflowName, Document workflowXml) {

    // Afterwards the document keeps only the groups that contain a Workflow with the requested
    // name, and in those groups only the matching Workflow elements.
    List<? extends Node> wfGroupList = workflowXml.selectNodes("/IBISWorkflow/Workflows/WorkflowGroup");

    for (Node workflowGroupNode : wfGroupList) {

      boolean workflowElementForGivenNameFound = false;

      Element workflowGroupElement = (Element) workflowGroupNode;

      // A Workflow is removed when its name differs from the request ignoring case, and also when
      // it has no WorkflowName element. If several names match ignoring case, each one gets the
      // same changes.
      for (Element workflowElement : workflowGroupElement.<Element>elements("Workflow")) {

        final Element workflowNameElement = workflowElement.element("WorkflowName");

        if (workflowNameElement != null
            && workflowNameElement.getText().equalsIgnoreCase(workflowName)) {
          workflowElementForGivenNameFound = true;
          // The handler is built again from the request for each matching workflow.
          final IBISPropertyHandler newPropertyHandler = getProperties();
          setWorkflowProperties(newPropertyHandler, workflowElement);

          // Metadata and WorkflowModuleProperties in the request are optional. When either is
          // missing, only a debug message is written.
          Element metadataElement = getMetadataElement();
          if (metadataElement != null)
            setMetadata(metadataElement, workflowElement);
          else if (Tracer.isDebugEnabled())
            Tracer.debug("modifyWorkflowXml(): Metadata node is null");

          Element workflowModulePropertiesElement = getWorkflowModuleElement();
          if (workflowModulePropertiesElement != null)
            setWorkflowModulePropertiesElement(workflowModulePropertiesElement, workflowElement);
          else if (Tracer.isDebugEnabled())
            Tracer.debug("modifyWorkflowXml(): WorkflowModuleProperties node is null");
        } else {
          workflowElement.detach();
        }
      }
      // A group with no matching workflow is removed entirely. If nothing matches anywhere, every
      // group is removed and the upload still runs.
      if (!workflowElementForGivenNameFound) {
        //remove emtpy workflow group
        workflowGroupElement.detach();
      }

    }
  }

  /**
   * Upload the XML file to the server. According this one, we decide which object type we need to
   * redefine
   * 
   * @throws VelnonexException
   */
  private void uploadWorkflowXml(Document wfDocument) throws VelnonexException {
    final String fileName = "workflow.xml";
    String fileType = getFileTypeForUploadWorkflowXml(getUserGroupName());

    uploadToServer(fileName, fileType, wfDocument);
  }

  /**
   * @param userGroupName
   *          If userGroupName isn't null or empty then the fileType will be
   *          "user_workflow_group_" followed by the user group name. Otherwise, the fileType will be
   *          "user_workflow"
   */
  String getFileTypeForUploadWorkflowXml(String userGroupName) {
    String fileType;
    // A blank or whitespace-only group name falls back to "user_workflow". Otherwise the name is
    // appended as given, e.g. "Sales" gives "user_workflow_group_Sales".
    if (StringUtils.isNotBlank(userGroupName)) {
      if (Tracer.isDebugEnabled())
        Tracer.debug("getFileTypeForUploadWorkflowXml(): Modify workflow in userGroup ...");

      fileType = "user_workflow_group_" + userGroupName;
    } else
      fileType = "user_workflow";
    return fileType;
  }

  /**
   * 
   * Set the properties to the workflowNode element.
   */
  private void setWorkflowProperties(IBISPropertyHandler propertyHandler, Element workflowNode) {

    // An empty handler leaves the workflow untouched. This is the case when the request has no
    // Properties element.
    if (!propertyHandler.isEmpty()) {

      List<IBISProperty> properties = propertyHandler.getPropertyList();

      for (IBISProperty property : properties) {
        setWorkflowProperty(workflowNode, property);
      }
    }
  }

  /**
   * 
   * Set/add workflow property for specific Workflow, defined by workflowNode
   */
  private void setWorkflowProperty(Element workflowNode, IBISProperty property) {
    String value = property.getStringValue();
    String elementName = property.getName();
    // Both null and empty values are skipped, so this operation can never clear a workflow
    // property.
    if (StringUtils.isEmpty(value)) {
      if (Tracer.isDebugEnabled())
        Tracer.debug("setWorkflowProperty(): Skip workflow property [" + elementName
            + "]. Value is empty!");
      return;
    }
    // Only the first child with this name is updated. A property that does not exist yet is
    // appended as the last child of the Workflow.
    Element element = workflowNode.element(elementName);
    if (element != null) {
      if (Tracer.isDebugEnabled())
        Tracer.debug("setWorkflowProperty(): Set workflow property: [" + elementName + "]=["
            + value + "]");

      element.setText(value);
    } else {
      if (Tracer.isDebugEnabled())
        Tracer.debug("setWorkflowProperty(): Add workflow property: [" + elementName + "]=["
            + value + "]");
      workflowNode.addElement(elementName).addText(value);
    }
  }

  /**
   * 
   * Set WorkflowModuleProperties for specific Workflow
   */
  @SuppressWarnings("unchecked")
  private void setWorkflowModulePropertiesElement(Element workflowModulePropertiesElement,
                                                  Element workflowNode) {
    if (Tracer.isDebugEnabled())
      Tracer.debug("Set WorkflowModuleProperties for workflow ");

    String moduleId;

    // Only direct children named WorkflowModule (any case) that have both ModuleId and Properties
    // are used. Other children are ignored.
    List<Element> wfModuleList = workflowModulePropertiesElement.elements();

    for (Element wfModuleElement : wfModuleList) {

      if (wfModuleElement.getName().equalsIgnoreCase("WorkflowModule")) {
        final Element moduleIdElement = wfModuleElement.element("ModuleId");
        final Element moduleListElement = wfModuleElement.element("Properties");
        if (moduleIdElement != null && moduleListElement != null) {
          moduleId = moduleIdElement.getText();
          if (Tracer.isDebugEnabled())
            Tracer.debug("setWorkflowModulePropertiesElement(): moduleId=" + moduleId);

          //Search for the module
          List<Element> wfModuleListXML = workflowNode.elements();

          for (Element wfModuleElementXML : wfModuleListXML) {

            if (wfModuleElementXML.getName().equalsIgnoreCase("WorkflowModule")) {
              final Element moduleIdElementXML = wfModuleElementXML.element("ModuleId");
              final Element moduleListElementXML = wfModuleElementXML.element("Properties");
              // A module in the workflow that has no Properties element is never matched, so new
              // Properties cannot be added to it.
              if (moduleIdElementXML != null && moduleListElementXML != null) {
                String moduleIdXML = moduleIdElementXML.getText();
                // Module ids are compared ignoring case, and every module with that id is changed.
                // Its Properties block is replaced as a whole, not merged, so properties missing
                // from the request are lost. The new block ends up as the module's last child.
                if (moduleIdXML.equalsIgnoreCase(moduleId)) {
                  if (Tracer.isDebugEnabled())
                    Tracer.debug("setWorkflowModulePropertiesElement(): moduleIdXML="
                        + moduleIdXML + " found on workflow.xml ...");
                  //Delete old properties
                  moduleListElementXML.detach();
                  //Add new properties
                  wfModuleElementXML.add(moduleListElement.createCopy());
                }
              } else if (Tracer.isDebugEnabled())
                Tracer.debug("setWorkflowModulePropertiesElement(): moduleIdElementXML == null || moduleListElementXML == null");
            }
          }
        } else if (Tracer.isDebugEnabled())
          Tracer.debug("setWorkflowModulePropertiesElement(): moduleIdElement == null || moduleListElement == null");
      }
    }

  }

  /**
   * 
   * Set metadata to specific Workflow properties
   */
  @SuppressWarnings("unchecked")
  private void setMetadata(Element metadataElement, Element workflowNode) {
    if (Tracer.isDebugEnabled())
      Tracer.debug("Set metadata for workflow ");

    String moduleId;
    String mdPropertyName;
    String mdPropertyValue;

    //Loop through all wfModuels
    List<Element> wfModuleList = metadataElement.elements();

    // Unlike Properties, metadata is merged one property at a time, and empty values are applied.
    for (Element wfModuleElement : wfModuleList) {

      //Get the module Id and continue if it exist
      if (wfModuleElement.getName().equalsIgnoreCase("WorkflowModule")) {
        final Element moduleIdElement = wfModuleElement.element("ModuleId");
        final Element metadataListElement = wfModuleElement.element("Metadata");
        if (moduleIdElement != null && metadataListElement != null) {
          moduleId = moduleIdElement.getText();
          if (Tracer.isDebugEnabled())
            Tracer.debug("setMetadata(): moduleId=" + moduleId);

          //Get the Metadata element and go through its MDProperty children
          List<Element> metadataList = metadataListElement.elements();

          // The child element's name is not checked. Any child with a "name" attribute counts as
          // an MDProperty, and children without one are skipped.
          for (Element mdPropertyElement : metadataList) {
            //Search for the attribute name on the MDProperty element

            final Attribute namePropertyAttribute = mdPropertyElement.attribute("name");
            if (namePropertyAttribute != null) {
              mdPropertyName = namePropertyAttribute.getText();
              //extract the metadataValue
              mdPropertyValue = mdPropertyElement.getText();
              if (Tracer.isDebugEnabled())
                Tracer.debug("setMetadata(): MD property: " + mdPropertyName + " ==> "
                    + mdPropertyValue);
              // Each MDProperty starts its own search over all modules of the workflow.
              replaceMetadata(workflowNode, moduleId, mdPropertyName, mdPropertyValue);
            }
          }
        }
      }
    }
  }

  /**
   * Replaces the value of the named metadata property of the module with the given id within the
   * workflow.
   */
  @SuppressWarnings("unchecked")
  private void replaceMetadata(Element workflowNode, String moduleId, String mdPropertyName,
                               String mdPropertyValue) {
    //Search for the module
    List<Element> wfModuleListXML = workflowNode.elements();

    for (Element wfModuleElementXML : wfModuleListXML) {

      if (wfModuleElementXML.getName().equalsIgnoreCase("WorkflowModule")) {
        final Element moduleIdElementXML = wfModuleElementXML.element("ModuleId");
        final Element metadataListElementXML = wfModuleElementXML.element("Metadata");
        if (moduleIdElementXML != null && metadataListElementXML != null) {
          String moduleIdXML = moduleIdElementXML.getText();
          // Module id and property name are both matched ignoring case. Every matching entry gets
          // the value. A name that the workflow's module does not already have is not added.
          if (moduleIdXML.equalsIgnoreCase(moduleId)) {
            if (Tracer.isDebugEnabled())
              Tracer.debug("replaceMetadata(): moduleIdXML=" + moduleIdXML + " found on workflow.xml ...");

            //Get the Metadata element and go through its MDProperty children
            List<Element> metadataListXML = metadataListElementXML.elements();

            for (Element mdPropertyElementXML : metadataListXML) {

              final Attribute namePropertyAttributeXML = mdPropertyElementXML.attribute("name");
              if (namePropertyAttributeXML != null) {
                if (mdPropertyName.equalsIgnoreCase(namePropertyAttributeXML.getText())) {
                  mdPropertyElementXML.setText(mdPropertyValue);
                  if (Tracer.isDebugEnabled())
                    Tracer.debug("replaceMetadata(): Change metadata ...");

                }
              }
            }
          }
        }

      }
    }
  }

  String getUserGroupName() {
    return getTextFromChildElement("UserGroupName");
  }

  public String getWorkflowName() {
    return getTextFromChildElement("WorkflowName");
  }

  /**
   * 
   * Access operation content and retrieve child element "Properties" if exist. Create a new
   * IBISPropertyHandler root element Properties if exist and add to his children all stored configuration.
   * 
   * If there are no properties stored within the configuration the returned property
   * <code>handler</code> is an empty instance which is intended to have properties to
   * set but without values.
   * 
   * @see IBISPropertyHandler
   */
  IBISPropertyHandler getProperties() {

    // Without a Properties element, an empty handler is returned, and setWorkflowProperties then
    // changes nothing.
    final Element propertiesElement = getOperationContent().element("Properties");

    if (propertiesElement != null) {
      return new IBISPropertyHandler(propertiesElement);
    } else {
      return new IBISPropertyHandler();
    }
  }

  private Element getMetadataElement() {

    return getOperationContent().element("Metadata");
  }

  private Element getWorkflowModuleElement() {

    return getOperationContent().element("WorkflowModuleProperties");
  }

  @Override
  protected String getWorkflowObjectType() {
    return "getWorkflowForUser";
  }

  @Override
  protected String getWorkflowObjectName(String workflowName) {
    return workflowName;
  }

  @Override
  public boolean isShowDetails() {
    return false;
  }

  @Override
  protected String getModuleObjectName(String wfModuleName) {
    return "";
  }

  @Override
  protected String getModuleObjectType() {
    return "";
  }
}

package com.velnonex.ibis.utils.workflow.wsdl;

import com.velnonex.ibis.configuration.utils.xsd.XsdLocator;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;

import java.io.Serializable;
import java.util.List;

import javax.wsdl.xml.WSDLLocator;

import org.dom4j.Element;
import org.w3c.dom.Document;

/**
 * The WSDLs of one workflow; also receives change callbacks from its members.
 */
public interface WorkflowWSDLs extends Serializable, Iterable<WorkflowWSDL> {

  public boolean add(WorkflowWSDL wsdl);
  
  public void addAll(List<WorkflowWSDL> workflowWSDLList);

  public void remove(WorkflowWSDL wsdl);
  
  /**
   * gets all WSDLDefinitions having the targetNamespace given as parameter.
   * @param targetNamespace specified the WSDLDefinition to return
   * @return a list of WSDLDefinitions found or the empty list
   */
  public List<WSDLDefinition> getWSDLDefinitions(String targetNamespace);
  
  public void setWorkflowWSDLs(List<WorkflowWSDL> workflowWSDLs);
  
  public List<WorkflowWSDL> getWorkflowWSDLs();
  
  public List<WorkflowWSDL> getWorkflowWSDLs(String targetNamespace);

  /**
   * The locator calls this with resolved import locations, so entries must be stored under
   * comparable forms.
   */
  public WorkflowWSDL getWorkflowWSDLWithLocation(String location);

  public boolean isEmpty();

  public WorkflowWSDLs copy(XsdLocator xsdLocator);

  public WSDLLocator getWSDLLocator();
  
  public XsdLocator getXsdLocator();
  
  public Element asDom4JElement();
  
  public org.w3c.dom.Element asW3cDomElement(Document document);
  
  public WorkflowWSDL createWrapperWSDL();
  
  /**
   * gets the wrapper WSDL if one exists
   */
  public WorkflowWSDL getWrapperWSDL();
  
  
  public void workflowWSDLNamespaceChanged(WorkflowWSDL workflowWSDL);
  
  /**
   * oldLocation is the key the entry was found under before the change.
   */
  public void workflowWSDLLocationChanged(WorkflowWSDL workflowWSDL, String oldLocation);

}

package com.velnonex.ibis.utils.workflow.wsdl;

import com.velnonex.ibis.configuration.utils.xsd.XsdLocator;
import com.velnonex.ibis.configuration.webservice.WSDLDefinitionHolder;

import java.net.URI;

import javax.wsdl.WSDLException;
import javax.wsdl.xml.WSDLLocator;
import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.dom4j.Element;
import org.xml.sax.InputSource;

/**
 * Interface for all IBIS workflows to be used by all IBIS tools in order have a unified 
 * access to all WSDLs of a workflow.
 *
 */
public interface WorkflowWSDL extends WSDLDefinitionHolder {

    /**
     * Return the filename for this workflow wsdl (e.g. Saps4Hana.workflow.wsdl). 
     */
    public String getFileName();

    /**
     * Return the location of this workflow wsdl as used in the wsdl:import statements in the {@code AbstractWorkflow}, 
     * e.g. '/services/Saps4Hana.workflow.wsdl' or './Saps4Hana.workflow.wsdl' (may be {@code null}, e.g. after a wsdl 
     * is newly created/imported, or if the wsdl was created but not imported).
     *  
     */
    public String getLocation();

    /**
     * Set/change the location of this workflow wsdl as used in the wsdl:import statements in the {@code AbstractWorkflow}.
     * This method does NOT change the wsdls and schemas imports in the workflow!  
     */
    public void setLocation(String location);

    /**
     * Return the targetNamesace of this workflow wsdl.
     * 
     */
    public String getNamespace();

    /**
     * Return read-only state of the workflow wsdl, e.g. a wsdl loaded from PI.
     * 
     */
    public boolean isReadOnly();

    /**
     * Return {@code true} if this workflow wsdl is still a local copy of the wsdl, i.e. 
     * changes are not yet persisted but kept only locally. 
     * (e.g. when WSDL is opened in the endpoint designer, but hasn't been saved so far).
     */
    public boolean isLocalCopy();

    /**
     * Create a local copy of the workflow wsdl. The created local copy has to replace the
     * current wsdl object in the workflow!
     * E.g. when the workflow wsdl is opened in the endpoint designer, the editor uses a 
     * local copy and only persists its changes when the user actually clics on save.
     * Calling this method several times will not create another local copy, but return the 
     * already created one.
     * 
     */
    public void createLocalCopy();

    /**
     * Commit a possibly existing local copy of this workflow wsdl.
     * The original workflow wsdl has to be replaced by the local copy, which then has to be
     * a "true" wsdl afterwards!
     * 
     */
    public void commitLocalCopy();

    /**
     * Create a complete copy of this workflow wsdl.
     * @param locator wsdl locator (use IBIS: ConfigurationWSDLLocator, PI: PIWSDLLocator or 
     *        PIWorkflowPackageWSDLLocator
     * @param schemaLocator xsd locator (use IBIS: ConfigurationXsdLocator, PI: PIXsdLocator or 
     *        PIWorkflowPackageXsdLocator
     * 
     */
    public WorkflowWSDL copy(WSDLLocator locator, XsdLocator schemaLocator);

    /**
     * Return {@code true} if this workflow wsdl is undefined, which is the case e.g, if the wsdl file-entry
     * could not be found on PI (after it has been deleted) or if the wsdl parsing failed!
     */
    public boolean isUndefined();

    /**
     * Return the wsdl parsing error, or {@code null} if no error occured while parsing the wsdl.
     * @return errors from last parsing
     */
    public String getWSDLParsingErrors();

    /**
     * Set or replace the current WSDL document (or the document from which the wsdl definition was built,  
     * respectively) using a dom4j document.
     * Depending on the caller and the wsdl state, custom extensibility elements may NOT be parsed!  
     * 
     */
    public void setWSDLDocument(Document wsdlDocument) throws javax.wsdl.WSDLException;

    /**
     * Set/replace this wsdl document using a wsdl file.
     * This method is meant to be used for import/export of a wsdl file via the API and should thereby 
     * replace and re-initialize the old wsdl!
     * In contrast to {@code setWSDLDocument(wsdlDocument)} this method applies all extensibility 
     * elements available regardless of the type of the containing workflow wsdl implementation.
     * Meant to be used for NON-PI wsdls only! 
     * @param wsdlFileUri
     * @throws javax.wsdl.WSDLException
     */
    public void setWSDLDocument(URI wsdlFileUri) throws WSDLException;

    /**
     * Set/replace this wsdl document using a wsdl file.
     * This method is meant to be used for import/export of a wsdl file via the API and should thereby 
     * replace and re-initialize the old wsdl!
     * In contrast to {@code setWSDLDocument(wsdlDocument)} this method applies all extensibility 
     * elements available regardless of the type of the containing workflow wsdl implementation.
     * Meant to be used for PI wsdls only! 
     * 
     * @param wsdlSource
     * @throws WSDLException
     */
    public void setWSDLDocument(InputSource wsdlSource) throws javax.wsdl.WSDLException;

    /**
     * Initialize a defaulted wsdl definition. Meant to be used for wsdls created from scratch or for 
     * wsdls with a parsing error. If there is a parsing error and the workflow wsdl is initialized 
     * as a default wsdl, needs to reset isUndefined mark!  
     * 
     */
    public void initNewWSDLDefinition();

    /**
     * Initialize a default wsdl definition with a given qName and default properties.
     * @param qName QName of new wsdl
     * @param targetNS target namespace
     * @param documentation documentation
     * @param defaultPrefix default prefix
     */
    public void initNewWSDLDefinition(QName qName, String targetNS, String documentation, String defaultPrefix);

    /**
     * Return this wsdl as a dom4j element
     */
    public Element asDom4JElement();

    /**
     * Return this wsdl as W3C-DOM element
     */
    public org.w3c.dom.Element asW3cDomElement(org.w3c.dom.Document qDoc);

    /**
     * Return the wsdl as InputSource.
     */
    public InputSource getWSDLInputSource();

    /**
     * Return the wsdl as String.
     * 
     */
    public String getWSDLString();

    /**
     * Set the original location of this wsdl file, e.g. the folder starting from the workflow 
     * location,  e.g. /Wsdls. The location of a wsdl *file* is represented by the 'location'. 
     *
     */
    public void setOriginalLocation(String originalLocation);

    /**
     * Return the original folder location of this wsdl file inside the package-solution, e.g. "/wsdls" 
     * (where e.g. Saps4Hana.workflow.wsdl is located inside a package/solution).
     */
    public String getOriginalLocation();

    /**
     * Inject the container in which the WSDL is stored. Needed to allow the WSDL to be removed from 
     * the container.
     * Note: the owner is a DAG and can therefore not be the gc-root (when using RMI, gc-root is the 
     * WorkflowWSDLHolder!). Consequently, the workflowWSDLs set needs to be marked as {@code transient}
     * in each implementation. 
     * 
     * 
     * @param workflowWSDLs the {@code WorkflowWSDLs} instance in which this WorkflowWSDL is stored.
     */
    public void setWorkflowWSDLsContainer(WorkflowWSDLs workflowWSDLs);

}

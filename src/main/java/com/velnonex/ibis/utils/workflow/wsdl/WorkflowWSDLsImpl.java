/*
 * Holds a workflow's WSDLs and keeps an optional wrapper WSDL's import list in step with them.
 * add, addAll, remove and the two change callbacks first find the wrapper through getWrapperWSDL,
 * which is searched again from the current list on each call. They then add, rewrite or remove
 * wsdl:import entries on its definition. The list is created lazily, so a null list and an empty
 * list both mean no WSDLs. WSDLs built or copied here receive this container's WSDLLocator and the
 * XsdLocator passed to the constructor. The two as...Element methods write a WSDLs element with
 * each WSDL's own element as a child.
 */
package com.velnonex.ibis.utils.workflow.wsdl;

import com.ibm.wsdl.ImportImpl;
import com.velnonex.ibis.configuration.utils.xsd.XsdLocator;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.EndpointWSDLDefinition;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.configuration.webservice.WSDLDefinitionImpl;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Import;
import javax.wsdl.PortType;
import javax.wsdl.xml.WSDLLocator;
import javax.xml.namespace.QName;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Document;

public class WorkflowWSDLsImpl implements WorkflowWSDLs {
    private static final long serialVersionUID = 1L;
    private static final IBISTracer Tracer = IBISTracer
    .getTracer(WorkflowWSDLsImpl.class);
    
    public static final String WSDLS_ELEMENT = "WSDLs";
    /**
     * Stays null until the first add, getWorkflowWSDLs or iterator call creates it, or
     * setWorkflowWSDLs installs a list, which may itself be null.
     */
    private List<WorkflowWSDL> wsdls = null;
    /**
     * Created with a reference to this container and handed to every WSDL built by
     * createWrapperWSDL, copy and the factory.
     */
    private final WorkflowWSDLLocator wsdlLocator = new WorkflowWSDLLocator(this);
    //read only
    private final XsdLocator xsdLocator;

    
    public WorkflowWSDLsImpl(XsdLocator xsdLocator) {
        this.xsdLocator = xsdLocator;
    }
    
    
    /**
     * @see com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs#add(com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDL)
     */
    public boolean add(WorkflowWSDL workflowWSDL) {
        // The public variant updates the wrapper's imports immediately for this single WSDL.
        return this.add(workflowWSDL, false);
    }


    /**
     * Does not add WorkflowWSDLs to wrapper import list if second parameter is true.
     * In this case, the calling method has to add the imports itself
     * @param workflowWSDL
     * @param skipAddToWrapperWSDLImports
     * @return
     */
    private boolean add(WorkflowWSDL workflowWSDL, boolean skipAddToWrapperWSDLImports) {
        if (workflowWSDL == null) {
            return false;
        }
        // The list is created here so that the first add works on a container built without WSDLs.
        if (this.wsdls == null) {
            this.wsdls = new ArrayList<WorkflowWSDL>();
        }

        //don't add WorkflowWSDL if a WorkflowWSDL with the same location already exists
        for (WorkflowWSDL alreadyExistingDoc : this.wsdls) {
            // Locations are the identity key: a second WSDL with an equal location is rejected and
            // false is returned, leaving the existing one in place.
            if (workflowWSDL.getLocation().equals(alreadyExistingDoc.getLocation())) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("add(): wsdl with location "+workflowWSDL.getLocation()+" already exists");
                }
                return false;
            }
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("adding wsdl "+workflowWSDL);
        }
        // The back-reference is set before the import update and the list insertion.
        workflowWSDL.setWorkflowWSDLsContainer(this);

        if (!skipAddToWrapperWSDLImports) {
            //update wrapper wsdl
            WorkflowWSDL wrapperWSDL = this.getWrapperWSDL();
            // Undefined WSDLs get no import. Without a wrapper, nothing is imported and no wrapper
            // is created.
            if ( (wrapperWSDL != null) && (wrapperWSDL.getWSDLDefinition() != null) && !workflowWSDL.isUndefined()) {
                Import importDef = new ImportImpl();
                importDef.setLocationURI(workflowWSDL.getLocation());
                importDef.setNamespaceURI(workflowWSDL.getNamespace());
                wrapperWSDL.getWSDLDefinition().getDefinition().addImport(importDef);
            }
        }
        // After the checks above, ArrayList.add always returns true.
        return wsdls.add(workflowWSDL);
    }
    
    
    /**
     * @see com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs#addAll(java.util.List)
     */
    public void addAll(List<WorkflowWSDL> workflowWSDLs) {
        // Only WSDLs actually accepted, meaning non-null with a new location, are collected, so
        // rejected duplicates get no import.
        List<WorkflowWSDL> addedWorkflowWSDLs = new ArrayList<WorkflowWSDL>();
        for (WorkflowWSDL workflowWSDL : workflowWSDLs) {
            boolean added = this.add(workflowWSDL, true);
            if (added) {
                addedWorkflowWSDLs.add(workflowWSDL);
            }
        }
        
        //update wrapper wsdl
        WorkflowWSDL wrapperWSDL = this.getWrapperWSDL();
        if ( (wrapperWSDL != null) && (wrapperWSDL.getWSDLDefinition() != null)) {
            for (WorkflowWSDL workflowWSDL : addedWorkflowWSDLs) {
                // The reference check keeps the wrapper from importing itself.
                if (!workflowWSDL.isUndefined() && (workflowWSDL != wrapperWSDL)) {
                    Import importDef = new ImportImpl();
                    importDef.setLocationURI(workflowWSDL.getLocation());
                    importDef.setNamespaceURI(workflowWSDL.getNamespace());
                    wrapperWSDL.getWSDLDefinition().getDefinition().addImport(importDef);
                }
            }
        }
    }
    
    
    /**
     * @see com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs#remove(com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDL)
     */
    public void remove(WorkflowWSDL workflowWSDL) {
        if (this.wsdls == null || this.wsdls.isEmpty()) {
            return;
        }
        
        //update wrapper wsdl
        WorkflowWSDL wrapperWSDL = this.getWrapperWSDL();
        if ( (wrapperWSDL != null) && (wrapperWSDL.getWSDLDefinition() != null)) {
            // The import is removed by location whether or not the WSDL is actually in the list.
            DefinitionUtil.removeImport(wrapperWSDL.getWSDLDefinition().getDefinition(), workflowWSDL.getLocation());
        }
        
        // The back-reference is cleared before the list removal; List.remove compares with equals.
        workflowWSDL.setWorkflowWSDLsContainer(null);
        this.wsdls.remove(workflowWSDL);
    }
    
    
    /**
     * @see com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs#getWSDLDefinitions(java.lang.String)
     */
    public List<WSDLDefinition> getWSDLDefinitions(String targetNS) {
        Tracer.debug("getWSDLDefinitions() targetNS: "+targetNS);
        // Always a new list, empty when nothing matches. WSDLs in the namespace without a parsed
        // definition are logged and left out.
        List<WSDLDefinition> wsdlDefinitions = new ArrayList<WSDLDefinition>();
        if (this.wsdls != null) {
            for (WorkflowWSDL workflowWSDL : this.wsdls) {
                if (targetNS.equals(workflowWSDL.getNamespace())) {
                    if (workflowWSDL.getWSDLDefinition() != null) {
                        Tracer.debug(" - getWSDLDefinitions(): found WSDL "+workflowWSDL);
                        wsdlDefinitions.add(workflowWSDL.getWSDLDefinition());
                    }
                    else {
                        Tracer.warn(" - getWSDLDefinitions(): WSDLDefinition is null for WorkflowWSDL "+workflowWSDL);
                    }
                }
            }
        }
        return wsdlDefinitions;
    }
    
    
    /**
     * @see com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs#setWorkflowWSDLs(java.util.List)
     */
    public void setWorkflowWSDLs(List<WorkflowWSDL> wsdls) {
        // The caller's list object becomes the internal list without copying, so later add and
        // remove calls change that same list. Wrapper imports are not updated here.
        this.wsdls = wsdls;
        if (this.wsdls != null) {
            for (WorkflowWSDL workflowWSDL : wsdls) {
                workflowWSDL.setWorkflowWSDLsContainer(this);
            }
        }
    }
    
    
    /**
     * @see com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs#getWorkflowWSDLs()
     */
    public List<WorkflowWSDL> getWorkflowWSDLs() {
        // Returns the live internal list, never null. Changes made through it bypass the duplicate
        // check and the wrapper import updates.
        if (this.wsdls == null) {
            this.wsdls = new ArrayList<WorkflowWSDL>();
        }
        return this.wsdls;
    }
    
    
    /**
     * Get all WorkflowWSDL whose targetnamespace matches targetNS
     * @see com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs#getWorkflowWSDLs(java.lang.String)
     */
    public List<WorkflowWSDL> getWorkflowWSDLs(String targetNS) {
        Tracer.debug("getWorkflowWSDLs() targetNS: "+targetNS);
        // Unlike getWSDLDefinitions, WSDLs without a parsed definition are included.
        List<WorkflowWSDL> workflowWSDLs = new ArrayList<WorkflowWSDL>();
        if (this.wsdls != null) {
            for (WorkflowWSDL workflowWSDL : this.wsdls) {
                if (targetNS.equals(workflowWSDL.getNamespace())) {
                    Tracer.debug(" - getWorkflowWSDLs(): found WSDL");
                    workflowWSDLs.add(workflowWSDL);
                }
            }
        }
        return workflowWSDLs;        
    }

    
    /**
     * @see com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs#getWorkflowWSDLWithLocation(java.lang.String)
     */
    public WorkflowWSDL getWorkflowWSDLWithLocation(String location) {
        if ((location == null) || (this.wsdls == null)) {
            return null;
        }
        for (WorkflowWSDL workflowWSDLInLoop : this.wsdls) {
            // The first WSDL whose location equals the argument wins; with the duplicate check in
            // add there is normally at most one.
            if (location.equals(workflowWSDLInLoop.getLocation())) {
                return workflowWSDLInLoop;
            }
        }
        return null;
    }
    
    
    /**
     * @see com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs#workflowWSDLNamespaceChanged(com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDL)
     */
    public void workflowWSDLNamespaceChanged(WorkflowWSDL workflowWSDL) {
        // Undefined WSDLs are ignored, matching add, which never imports them.
        if ( (this.wsdls == null) || this.wsdls.isEmpty() || workflowWSDL.isUndefined()) {
            return;
        }

        //update wrapper wsdl
        WorkflowWSDL wrapperWSDL = this.getWrapperWSDL();
        if ( (wrapperWSDL != null) && (wrapperWSDL.getWSDLDefinition() != null)) {
            boolean importFound = false;
            List<Import> imports = DefinitionUtil.getImports(wrapperWSDL.getWSDLDefinition().getDefinition());
            // Every import whose location matches gets the new namespace; if none matches, the
            // WSDL had no import yet and one is added below.
            for (Import singleImport : imports) {
                if (workflowWSDL.getLocation().equals(singleImport.getLocationURI())) {
                    singleImport.setNamespaceURI(workflowWSDL.getNamespace());
                    importFound = true;
                }
            }
            if (!importFound) {
                Import importDef = new ImportImpl();
                importDef.setLocationURI(workflowWSDL.getLocation());
                importDef.setNamespaceURI(workflowWSDL.getNamespace());
                wrapperWSDL.getWSDLDefinition().getDefinition().addImport(importDef);
            }
        }
    }


    /**
     * @see com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs#workflowWSDLLocationChanged(com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDL, java.lang.String)
     */
    public void workflowWSDLLocationChanged(WorkflowWSDL workflowWSDL, String oldLocation) {
        // The WSDL already carries its new location; only the old one is passed in. Example:
        // renaming A.wsdl to B.wsdl removes the wrapper's A.wsdl import and adds a B.wsdl import
        // with the WSDL's current namespace.
        String newLocation = workflowWSDL.getLocation();
        //update wrapper wsdl
        WorkflowWSDL wrapperWSDL = this.getWrapperWSDL();
        if ( (wrapperWSDL != null) && (wrapperWSDL.getWSDLDefinition() != null)) {
            // Each half runs only when StringUtil.isSet holds for that location, so a WSDL gaining
            // its first location just gets an import added.
            if (StringUtil.isSet(oldLocation)) {
                DefinitionUtil.removeImport(wrapperWSDL.getWSDLDefinition().getDefinition(), oldLocation);
            }
            if (StringUtil.isSet(newLocation)) {
                Import importDef = new ImportImpl();
                importDef.setLocationURI(newLocation);
                importDef.setNamespaceURI(workflowWSDL.getNamespace());
                wrapperWSDL.getWSDLDefinition().getDefinition().addImport(importDef);
            }

        }        
    }
    
    
    /**
     * @see com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs#getWSDLLocator()
     */
    public WSDLLocator getWSDLLocator() {
        return this.wsdlLocator;
    }
    
    
    /**
     * @see com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs#getXsdLocator()
     */
    public XsdLocator getXsdLocator() {
        return this.xsdLocator;
    }


    /**
     * @see com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs#isEmpty()
     */
    public boolean isEmpty() {
        return ( (this.wsdls == null) || this.wsdls.isEmpty());
    }


    /**
     * @see com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs#copy(com.velnonex.ibis.configuration.utils.xsd.XsdLocator)
     */
    public WorkflowWSDLs copy(XsdLocator xsdLocator) {
        // The copy gets its own locators, and each WSDL is copied against the copy's WSDL locator
        // and the given XSD locator rather than this container's.
        WorkflowWSDLs copy = new WorkflowWSDLsImpl(xsdLocator);
        if (this.wsdls != null) {
            List<WorkflowWSDL> wsdlCopiesList = new ArrayList<WorkflowWSDL>(this.wsdls.size());
            for (WorkflowWSDL workflowWSDL : this.wsdls) {
                wsdlCopiesList.add(workflowWSDL.copy(copy.getWSDLLocator(), copy.getXsdLocator()));
            }
            copy.setWorkflowWSDLs(wsdlCopiesList);
        }
        return copy;
    }
    
    
    /**
     * wrapper wsdl contains document level elements, therefore, it is optional
     * method will return the first wsdl matching following criteria
     *  - have wrapper in it's location
     *  - definition without port types
     *  - definition with import
     *  - return null, if there is no document level element in any wsdl
      * @see com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs#getWrapperWSDL()
     */    
    public WorkflowWSDL getWrapperWSDL() {
        // The result is recomputed on every call, so adding, removing or changing a WSDL can
        // change which one is the wrapper.
        if ( (this.wsdls == null) || this.wsdls.isEmpty()) {
            return null;
        }
        
        //1st - definition without port types and with wrapper in name
        for (WorkflowWSDL workflowWSDL : this.wsdls) {
            if (workflowWSDL.isUndefined()) {
                continue;
            }
            // The location is dereferenced directly, so this pass expects each defined WSDL to
            // have a non-null location.
            if (workflowWSDL.getLocation().startsWith("Wrapper")) {
                if (workflowWSDL.getWSDLDefinition() != null) {
                    Map<QName, PortType> portTypes = workflowWSDL.getWSDLDefinition().getDefinition().getPortTypes();
                    if ( (portTypes == null) || portTypes.isEmpty()) {
                        return workflowWSDL;
                    }
                }
            }
        }

        //2nd - definition without port types
        for (WorkflowWSDL workflowWSDL : this.wsdls) {
            if (workflowWSDL.isUndefined()) {
                continue;
            }
            if (workflowWSDL.getWSDLDefinition() != null) {
                Map<QName, PortType> portTypes = workflowWSDL.getWSDLDefinition().getDefinition().getPortTypes();
                if ( (portTypes == null) || portTypes.isEmpty()) {
                    
                    //check if it has imports
                    Map<String, List<Import>> imports = workflowWSDL.getWSDLDefinition().getDefinition().getImports();
                    if ( (imports != null) && !imports.isEmpty()) {
                        
                        //definition without port types but with imports
                        return workflowWSDL;
                    }
                    
                    //check for extensibility elements
                    List extensibilityElements = workflowWSDL.getWSDLDefinition().getDefinition().getExtensibilityElements();
                    if ( (extensibilityElements != null) && !extensibilityElements.isEmpty()) {
                        return workflowWSDL;
                    }

                }
            }
        }
        // A WSDL with no port types, no imports and no extensibility elements is never chosen
        // unless its location starts with Wrapper.
        return null;
    }


	@Override
	public Iterator<WorkflowWSDL> iterator() {
		// Goes through getWorkflowWSDLs, so the list is created if needed and the iterator walks
		// the live list.
		return getWorkflowWSDLs().iterator();
	}

    
    /**
     * @see com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs#createWrapperWSDL()
     */
    public WorkflowWSDL createWrapperWSDL() {
        // The first free name wins. Example: with Wrapper.wsdl and Wrapper0.wsdl taken, the loop
        // tries Wrapper0.wsdl and then Wrapper1.wsdl, and returns Wrapper1.wsdl.
        String location = "Wrapper.wsdl";
        int i = 0;
        while (isLocationUsed(location)) {
            location = "Wrapper" + (i++) + ".wsdl";
        }
        // The current time in milliseconds is appended to the server URL path so that wrappers
        // created at different moments get different namespaces.
        String namespace = EndpointWSDLDefinition.getServerUrl()+"/ibis/ws/" + System.currentTimeMillis();
        String localWSDLCopyString = this.getWrapperWSDLString(namespace);
        // The new wrapper is not added to this container here; its content already imports every
        // defined WSDL present at the time of the call.
        return new WorkflowWSDLImpl(location, namespace, localWSDLCopyString, wsdlLocator, xsdLocator);
    }
    
    
    /**
     * Test if a wsdl location is already used within this WSDLs object
     * @param location
     * @return
     */
    private boolean isLocationUsed(String location) {
        if (this.wsdls == null) {
            return false;
        }
        for (WorkflowWSDL workflowWSDL : this.wsdls) {
            if (location.equals(workflowWSDL.getLocation())) {
                return true;
            }
        }
        return false;
    }
    
    
    private String getWrapperWSDLString(String targetNamespace) {
        // The temporary definition resolves through this container's WSDL locator, with this
        // container's XSD locator as its external XSD locator.
        WSDLDefinition wsdlDef = new WSDLDefinitionImpl();
        wsdlDef.setWSDLLocator(wsdlLocator);
        wsdlDef.getXsdLocator().setExternalXsdLocator(xsdLocator);
        
        wsdlDef.getDefinition().setTargetNamespace(targetNamespace);
        if (this.wsdls != null) {
            for (WorkflowWSDL workflowWSDL : this.wsdls) {
                // Undefined WSDLs are skipped, consistent with the imports added by add and
                // addAll.
                if (!workflowWSDL.isUndefined()) {
                    Import importDef = new ImportImpl();
                    importDef.setLocationURI(workflowWSDL.getLocation());
                    importDef.setNamespaceURI(workflowWSDL.getNamespace());
                    wsdlDef.getDefinition().addImport(importDef);
                }
            }
        }
        // The serialized XML becomes the wrapper's local copy in createWrapperWSDL.
        return wsdlDef.asXML();
    }


    /**
     * @see com.velnonex.ibis.utils.workflow.IWorkflowElement#asDom4JElement()
     */
    public Element asDom4JElement() {
        Element wsdlsElement = DocumentHelper.createElement(WSDLS_ELEMENT);
        if (this.wsdls != null) {
            for (WorkflowWSDL workflowWSDL : this.wsdls) {
                Element element = workflowWSDL.asDom4JElement();
                // WSDLs that return no element are left out; an empty or null list gives an empty
                // WSDLs element.
                if (element != null) {
                    wsdlsElement.add(element);
                }
            }
        }
        return wsdlsElement;
    }


    /**
     * @see com.velnonex.ibis.utils.workflow.IWorkflowElement#asW3cDomElement(org.w3c.dom.Document)
     */
    public org.w3c.dom.Element asW3cDomElement(Document document) {
        // Children are created through the same document, so they can be appended without
        // importing nodes.
        org.w3c.dom.Element wsdlsElement = document.createElement(WSDLS_ELEMENT);
        if (this.wsdls != null) {
            for (WorkflowWSDL workflowWSDL : this.wsdls) {
                org.w3c.dom.Element element = workflowWSDL.asW3cDomElement(document);
                if (element != null) {
                    wsdlsElement.appendChild(element);
                }
            }
        }
        return wsdlsElement;
    }
}

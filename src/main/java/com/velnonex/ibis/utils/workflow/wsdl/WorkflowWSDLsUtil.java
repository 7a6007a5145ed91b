/*
 * Static helpers that search a WorkflowWSDLs container for message parts and partner-link port
 * types. Other helpers build or extend WSDLs that import a module by its module URL. Both searches
 * first narrow the container to definitions whose namespace equals the QName's namespace URI
 * through getWSDLDefinitions. They then scan those definitions in list order, and the first hit
 * wins. The builders only create or change in-memory definitions. A WSDL returned by
 * createWorkflowWSDLWithModuleURLImport still has to be added to a container by the caller.
 */
package com.velnonex.ibis.utils.workflow.wsdl;

import com.ibm.wsdl.ImportImpl;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.PartnerLinkType;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.Role;
import com.velnonex.ibis.configuration.utils.xsd.XsdLocator;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.EndpointPropertiesWSDLDefinition;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.configuration.webservice.WSDLDefinitionImpl;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.workflow.variable.VariableUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import javax.wsdl.Import;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.wsdl.PortType;
import javax.wsdl.xml.WSDLLocator;
import javax.xml.namespace.QName;

public class WorkflowWSDLsUtil {
    private static final IBISTracer TRACER = IBISTracer
            .getTracer(WorkflowWSDLsUtil.class);
    
    
    /**
     * get message part types
     * @param workflowWSDLs
     * @param msgType
     * @return the mapped parts, else <code>null</code>
     */
    public static LinkedHashMap<Part, QName> getMessageParts(
            WorkflowWSDLs workflowWSDLs, QName msgType) {
        
        // Only WSDLs whose own namespace equals the message's namespace URI are searched, so a
        // message declared in a WSDL of another namespace is not found.
        List<WSDLDefinition> wsdlDefinitions = workflowWSDLs.getWSDLDefinitions(msgType.getNamespaceURI());
        for (WSDLDefinition wsdlDefinition : wsdlDefinitions) {
            if (wsdlDefinition.getDefinition().getMessage(msgType) != null) {
                Message message = wsdlDefinition.getDefinition().getMessage(msgType);
                // The first definition declaring the message decides the result; part types are
                // resolved against that definition.
                return VariableUtil.getMessagePartsTypeMap(
                        message, wsdlDefinition);
            }
        }
        // null, rather than an empty map, means no searched definition declares the message.
        return null;
    }
    
    
    /**
     * Find PortType used in the PartnerLinkType specified in 2nd parameter (qName) with the role specified in the 3rd parameter (name)
     * return a vector with 2 elements :
     * - 1st: Key (QName) of the portType (e.g. {mynamespace1}mytype) 
     * - 2nd: corresponding workflow wsdl definition
     * @param workflowWSDLs
     * @param partnerLinkType
     * @param roleName
     * @return
     * empty vector, if nothing is found
     */
    public static List<Object> getPortType(WorkflowWSDLs workflowWSDLs, 
            QName partnerLinkType,
            String roleName) {
        if (TRACER.isInfoEnabled()) {
            TRACER.info("getPortType: find PortType used in PartnerLinkType '"+partnerLinkType+"', Role '"+roleName+"'");
        }
        // The partner link type's namespace selects the definitions to scan; DefinitionUtil
        // supplies the partner link types declared in each one.
        List<WSDLDefinition> wsdlDefinitions = workflowWSDLs.getWSDLDefinitions(partnerLinkType.getNamespaceURI());
        for (WSDLDefinition wsdlDefinition : wsdlDefinitions) {
            QName wsdlPortTypeQName = null;
            List<PartnerLinkType> partnerLinkTypes = DefinitionUtil.getPartnerLinkTypes(wsdlDefinition.getDefinition());
            for (PartnerLinkType pLinkTypeToCheck : partnerLinkTypes) {
                if (TRACER.isInfoEnabled()) {
                    TRACER.info("getPortType:  - check PartnerLinkType '"+pLinkTypeToCheck.getQName()+"'");
                }
                if (pLinkTypeToCheck.getQName().equals(partnerLinkType)) {
                    for (Object roleObject : pLinkTypeToCheck.getRoles()) {
                        Role roleToCheck = (Role) roleObject;
                        if (TRACER.isInfoEnabled()) {
                            TRACER.info("getPortType:  - check Role"+roleToCheck.getName());
                        }
                        if (roleToCheck.getName().equals(roleName)) {
                            // A role with the right name but no port type is passed over, and the
                            // search goes on with the next role.
                            if (roleToCheck.getPortType() != null) {
                                wsdlPortTypeQName = roleToCheck.getPortType().getQName();
                                if (TRACER.isInfoEnabled()) {
                                    TRACER.info("getPortType: found port type="+wsdlPortTypeQName);
                                }
                                break;
                            }
                        }
                    }
                    // without a matching role the next PartnerLinkType is checked
                    if (wsdlPortTypeQName != null) {
                        // Leaves the partner-link loop once a port type is found; otherwise the
                        // next partner link type in the same definition is checked.
                        break;
                    }
                }
            }
            
            if (wsdlPortTypeQName != null) {
                // The port type may live in a WSDL of a different namespace, so a second lookup
                // uses the port type's own namespace. Example: {urn:a}PLT with role provider
                // pointing to {urn:b}PT scans urn:a WSDLs for the role, then urn:b WSDLs for PT.
                List<WorkflowWSDL> portTypeWSDLs = workflowWSDLs.getWorkflowWSDLs(wsdlPortTypeQName.getNamespaceURI());
                for (WorkflowWSDL portTypeWSDL : portTypeWSDLs) {
                    if (portTypeWSDL.getWSDLDefinition() != null) {
                        PortType portType = portTypeWSDL.getWSDLDefinition().getDefinition().getPortType(wsdlPortTypeQName);
                        if (portType != null) {
                            // Element 0 is the port type's QName and element 1 the WorkflowWSDL
                            // declaring it; callers must cast by position.
                            List<Object> list = new Vector<Object>(2);
                            list.add(portType.getQName());
                            list.add(portTypeWSDL);
                            return list;
                        }
                    }
                }
            }
        }
        // If no definition yields a port type, including when one is named but not found, an empty
        // list is returned, never null.
        return new Vector<Object>(0);
    }


    public static WorkflowWSDL createWorkflowWSDLWithModuleURLImport(
            String moduleName,
            EndpointPropertiesWSDLDefinition moduleWSDLDefinition,  
            String workflowWSDLLocationToUse, 
            WSDLLocator wsdlLocator,
            XsdLocator xsdLocator) {
        
        // The new definition takes the module's target namespace and the default namespace
        // declarations for the module's SOAP version.
        WSDLDefinition wsdlDefinition = new WSDLDefinitionImpl();
        wsdlDefinition.getDefinition().setTargetNamespace(moduleWSDLDefinition.getTargetNamespace());
        DefinitionUtil.addDefaultNamespaces(wsdlDefinition.getDefinition(), moduleWSDLDefinition.getWSDLSOAPVersion());

        Import importToAdd = wsdlDefinition.getDefinition().createImport();
        // The import carries the module's parsed definition as well as its URI and namespace.
        importToAdd.setDefinition(moduleWSDLDefinition.getDefinition());
        importToAdd.setLocationURI(UrlUtil.getModuleURLString(moduleName));
        importToAdd.setNamespaceURI(moduleWSDLDefinition.getTargetNamespace());
        wsdlDefinition.getDefinition().addImport(importToAdd);
        // The serialized definition becomes the local copy of the returned WSDL at the requested
        // location.
        String localWSDLCopyString = wsdlDefinition.asXML();
        return new WorkflowWSDLImpl(workflowWSDLLocationToUse, moduleWSDLDefinition.getTargetNamespace(), localWSDLCopyString, wsdlLocator, xsdLocator);
    }
    
    
    public static void addVelnonexModuleImportToWorkflowWSDL(WorkflowWSDL workflowWSDLToAddImportTo, String moduleName, String importNamespaceURI) {
        // Only a defined WSDL with a parsed definition is changed; otherwise a debug message is
        // logged.
        if ( (workflowWSDLToAddImportTo != null) && (workflowWSDLToAddImportTo.getWSDLDefinition() != null)
                && !workflowWSDLToAddImportTo.isUndefined()) {
            Import importDef = new ImportImpl();
            importDef.setLocationURI(UrlUtil.getModuleURLString(moduleName));
            importDef.setNamespaceURI(importNamespaceURI);
            // Each call appends another import; the definition's existing imports are not
            // inspected first.
            workflowWSDLToAddImportTo.getWSDLDefinition().getDefinition().addImport(importDef);
        }
        else {
            TRACER.debug("addVelnonexModuleImportToWorkflowWSDL: workflowWSDLToAddImportTo is null, empty or undefined");
        }
    }
}

/*
 * Builds a WorkflowWSDLs container from a parent element holding WSDL entries, with one overload
 * for dom4j and one for W3C DOM input. Both overloads create the container first and then build
 * each WorkflowWSDLImpl from the entry's location, namespace and originalLocation attributes. Each
 * WSDL is given the container's WSDL locator and the schemas' XSD locator. An entry's text becomes
 * the WSDL's inline copy when it is non-empty. A null parent element yields an empty container
 * whose list stays unset.
 */
package com.velnonex.ibis.utils.workflow.wsdl;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemas;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.w3c.dom.NodeList;

public class WorkflowWSDLsFactory {
    private static final IBISTracer Tracer = IBISTracer
            .getTracer(WorkflowWSDLsFactory.class);
    
    
    public static WorkflowWSDLs newInstance(Element wsdlsElement,
                    WorkflowSchemas workflowSchemas) {
        // The container must exist before the loop because every WSDL built below is handed its
        // WSDL locator.
        WorkflowWSDLs workflowWSDLs = new WorkflowWSDLsImpl(workflowSchemas.getXsdLocator());
        if (wsdlsElement != null) {
            List<WorkflowWSDL> wsdls = new ArrayList<WorkflowWSDL>();
            // dom4j elements(name) returns only direct children named WSDL, in document order.
            List<Element> wsdlElements = wsdlsElement.elements("WSDL");
            for (Element wsdlElement : wsdlElements) {
                WorkflowWSDL workflowWSDL = null;
                String location = wsdlElement.attributeValue("location");
                String namespace = wsdlElement.attributeValue("namespace");
                String originalLocation = wsdlElement.attributeValue("originalLocation");
                // Non-empty text is taken as a local copy of the WSDL document; an empty element
                // uses the constructor without content.
                if (wsdlElement.getText().length() > 0) {
                    workflowWSDL = new WorkflowWSDLImpl(location, namespace, wsdlElement.getText(), workflowWSDLs.getWSDLLocator(), workflowSchemas.getXsdLocator());
                }
                else {
                    workflowWSDL = new WorkflowWSDLImpl(location, namespace, workflowWSDLs.getWSDLLocator(), workflowSchemas.getXsdLocator());
                }
                workflowWSDL.setOriginalLocation(originalLocation);
                wsdls.add(workflowWSDL);
            }
            // The list is installed as built, which also sets each WSDL's container reference;
            // entries are not checked for duplicate locations here, unlike add.
            workflowWSDLs.setWorkflowWSDLs(wsdls);
        }
        return workflowWSDLs;
    }
    
    
    public static WorkflowWSDLs newInstance(org.w3c.dom.Element wsdlsElement,
            WorkflowSchemas workflowSchemas) {
        WorkflowWSDLs workflowWSDLs = new WorkflowWSDLsImpl(workflowSchemas.getXsdLocator());
        if (wsdlsElement != null) {
            List<WorkflowWSDL> wsdls = new ArrayList<WorkflowWSDL>();
            // Unlike the dom4j overload, getElementsByTagName matches WSDL elements at any depth
            // below the parent, not just direct children.
            NodeList wsdlNodeList = wsdlsElement.getElementsByTagName("WSDL");
            for (int cnt = 0 ; cnt < wsdlNodeList.getLength() ; cnt++) {
                org.w3c.dom.Element wsdlElement = (org.w3c.dom.Element)wsdlNodeList.item(cnt);
                WorkflowWSDL workflowWSDL = null;
                // DOM getAttribute returns an empty string for a missing attribute, where the
                // dom4j overload would get null.
                String location = wsdlElement.getAttribute("location");
                String namespace = wsdlElement.getAttribute("namespace");
                String originalLocation = wsdlElement.getAttribute("originalLocation");
                String localWSDLCopyString = null;
                // Only the first child node's value is read; if that child is an element rather
                // than text, getNodeValue gives null and the WSDL is built without a local copy.
                if (wsdlElement.getFirstChild() != null) {
                    localWSDLCopyString = wsdlElement.getFirstChild().getNodeValue();
                }
                if (localWSDLCopyString != null && localWSDLCopyString.length() > 0) {
                    workflowWSDL = new WorkflowWSDLImpl(location, namespace, localWSDLCopyString, workflowWSDLs.getWSDLLocator(), workflowSchemas.getXsdLocator());
                }
                else {
                    workflowWSDL = new WorkflowWSDLImpl(location, namespace, workflowWSDLs.getWSDLLocator(), workflowSchemas.getXsdLocator());
                }
                workflowWSDL.setOriginalLocation(originalLocation);
                wsdls.add(workflowWSDL);
            }
            workflowWSDLs.setWorkflowWSDLs(wsdls);
        }
        return workflowWSDLs;
    }    
}

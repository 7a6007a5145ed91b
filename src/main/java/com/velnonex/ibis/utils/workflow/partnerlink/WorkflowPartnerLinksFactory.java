/*
 * Builds a WorkflowPartnerLinks collection from a PartnerLinks XML element, with one overload for
 * dom4j input and one for W3C DOM input. Each PartnerLink element becomes a WorkflowPartnerLink
 * built from its name and optional type attribute. For each child element that holds a Properties
 * element, the overload builds an endpoint through PartnerLinkEndpoint using the given WSDLs. The
 * child's element name decides whether that endpoint is set as invoked or provided. A null input
 * element yields an empty collection, and the W3C path logs and skips an endpoint whose Properties
 * cannot be turned into a stream.
 */
package com.velnonex.ibis.utils.workflow.partnerlink;

import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.InputStream;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;

import org.dom4j.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WorkflowPartnerLinksFactory {

  private static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowPartnerLinksFactory.class);

  /**
   * Create a new WorkflowPartnerLinks from a dom4J PartnerLinks Element
   * @param partnerLinksElement the dom4J element
   * @return the created WorkflowPartnerLinks
   */
  public static WorkflowPartnerLinks newInstance(Element partnerLinksElement, WorkflowWSDLs workflowWSDLs) {
    WorkflowPartnerLinks partnerLinks = new WorkflowPartnerLinks();
    // A null element is accepted here and produces an empty collection rather than an exception.
    if(partnerLinksElement != null) {
      // Only direct children named PartnerLink are read here, unlike the W3C overload, which also
      // collects nested descendants.
      List<Element> partnerLinkElements = partnerLinksElement.elements("PartnerLink");
      for(Element partnerLinkElement : partnerLinkElements) {
        String partnerLinkName = partnerLinkElement.attributeValue("name");
        QName partnerLinkType = null;
        String partnerLinkTypeQNameString = partnerLinkElement.attributeValue("type");
        // The type attribute is optional. QName.valueOf parses "{ns}local" notation, so
        // "{urn:x}Order" gives namespace urn:x and local part Order. An unset value leaves the
        // type null.
        if(StringUtil.isSet(partnerLinkTypeQNameString)) {
          partnerLinkType = QName.valueOf(partnerLinkTypeQNameString);
        }

        WorkflowPartnerLink partnerLink = new WorkflowPartnerLink(partnerLinkName, partnerLinkType);

        // Every child element is visited, but only InvokedEndpoint or ProvidedEndpoint children
        // set an endpoint. Only the first Properties child of each is used.
        List<Element> endpointElements = partnerLinkElement.elements();
        for(Element endpointElement :  endpointElements) {
          List<Element> propertyElements = endpointElement.elements("Properties");
          if(!propertyElements.isEmpty()) {
            IBISPropertyHandler properties = new IBISPropertyHandler(propertyElements.get(0));
            if(endpointElement.getName().equals("InvokedEndpoint")) {
              partnerLink.setInvokedEndpoint(PartnerLinkEndpoint.createInvokedEndpointDefinition(properties, workflowWSDLs));
            } else if(endpointElement.getName().equals("ProvidedEndpoint")) {
              partnerLink.setProvidedEndpoint(PartnerLinkEndpoint.createProvidedEndpointDefinition(properties, workflowWSDLs));
            }
          }
        }
        partnerLinks.addPartnerLink(partnerLink);
      }
    }
    return partnerLinks;
  }

  /**
   * Create a new WorkflowPartnerLinks from a W3C Dom PartnerLinks Element
   * @param partnerLinksElement the W3C Dom element
   * @return the created WorkflowPartnerLinks
   */
  public static WorkflowPartnerLinks newInstance(org.w3c.dom.Element partnerLinksElement, WorkflowWSDLs workflowWSDLs) {
    WorkflowPartnerLinks partnerLinks = new WorkflowPartnerLinks();
    if(partnerLinksElement != null) {
      // getElementsByTagName matches PartnerLink elements at any depth in document order, not just
      // direct children.
      NodeList partnerLinkNodeList = partnerLinksElement.getElementsByTagName("PartnerLink");
      for(int cnt = 0; cnt < partnerLinkNodeList.getLength(); cnt++) {
        org.w3c.dom.Element partnerLinkElement = (org.w3c.dom.Element)partnerLinkNodeList.item(cnt);
        String partnerLinkName = partnerLinkElement.getAttribute("name");
        QName partnerLinkType = null;
        String partnerLinkTypeQNameString = partnerLinkElement.getAttribute("type");
        if(StringUtil.isSet(partnerLinkTypeQNameString)) {
          partnerLinkType = QName.valueOf(partnerLinkTypeQNameString);
        }

        WorkflowPartnerLink partnerLink = new WorkflowPartnerLink(partnerLinkName, partnerLinkType);

        NodeList endpointNodeList = partnerLinkElement.getChildNodes();
        for(int cnt2 = 0; cnt2 < endpointNodeList.getLength(); cnt2++) {
          // The child list also contains text and comment nodes, so only element nodes are cast
          // and examined.
          if(endpointNodeList.item(cnt2).getNodeType() == Node.ELEMENT_NODE) {
            org.w3c.dom.Element endpointElement = (org.w3c.dom.Element)endpointNodeList.item(cnt2);
            // Properties is searched among all descendants of the endpoint element, and the first
            // match in document order is taken.
            NodeList propertyNodeList = endpointElement.getElementsByTagName("Properties");
            if(propertyNodeList.getLength() > 0) {
              org.w3c.dom.Element propertyElement = (org.w3c.dom.Element)propertyNodeList.item(0);
              try {
                InputStream inputStream = XmlW3CUtil.convertToInputStream(propertyElement);
                IBISPropertyHandler properties = new IBISPropertyHandler(inputStream);
                if(endpointElement.getNodeName().equals("InvokedEndpoint")) {
                  partnerLink.setInvokedEndpoint(PartnerLinkEndpoint.createInvokedEndpointDefinition(properties, workflowWSDLs));
                } else if(endpointElement.getNodeName().equals("ProvidedEndpoint")) {
                  partnerLink.setProvidedEndpoint(PartnerLinkEndpoint.createProvidedEndpointDefinition(properties, workflowWSDLs));
                }
              } catch(TransformerException e) {
                Tracer.warn("error reading properties of partnerLink " + partnerLinkName, e);
              }
            }
          }
        }
        partnerLinks.addPartnerLink(partnerLink);
      }
    }
    return partnerLinks;
  }

}

package com.velnonex.ibis.utils.workflow.partnerlink;

import com.velnonex.ibis.utils.QNameHolder;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Wrapper for a WorkflowPartnerLink List
 */
public class WorkflowPartnerLinks implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Insertion order is kept, and names are not checked for uniqueness, so lookups by name act on
   * the first match.
   */
  private List<WorkflowPartnerLink> partnerLinks    = new ArrayList<WorkflowPartnerLink>();

  public boolean isEmpty() {
    return partnerLinks.isEmpty();
  }

  /**
   * Add a partnerLink
   * @param partnerLink the partnerLink to add
   */
  public void addPartnerLink(WorkflowPartnerLink partnerLink) {
    partnerLinks.add(partnerLink);
  }

  /**
   * Remove a partnerLink
   * @param partnerLinkName name of the partnerLink to remove
   * @return the removed partnerLink if found else null
   */
  public WorkflowPartnerLink removePartnerLink(String partnerLinkName) {
    WorkflowPartnerLink removedPLink = null;
    Iterator<WorkflowPartnerLink> partnerLinksIterator = partnerLinks.iterator();
    while(partnerLinksIterator.hasNext()) {
      WorkflowPartnerLink pLink = partnerLinksIterator.next();
      if(pLink.getName().equals(partnerLinkName)) {
        removedPLink = pLink;
        // Only the first link with a matching name is removed; later links with the same name stay
        // in the list.
        partnerLinksIterator.remove();
        break;
      }
    }
    return removedPLink;
  }

  /**
   * Get a partnerLink
   * @param name name of the partnerLink to get
   * @return the partnerLink if found else null
   */
  public WorkflowPartnerLink getPartnerLink(String name) {
    for(WorkflowPartnerLink partnerLink : partnerLinks) {
      if(partnerLink.getName().equals(name)) {
        return partnerLink;
      }
    }
    return null;
  }

  /**
   * Get all existing partnerLinks
   * @return the partnerLinks
   */
  public List<WorkflowPartnerLink> getPartnerLinks() {
    // This is the backing list itself, so changes made through it change this wrapper.
    return partnerLinks;
  }

  /**
   * Get all partnerLinks with a invoked endpoint
   * @return the partnerLinks with a invoked endpoint
   */
  public List<WorkflowPartnerLink> getPartnerLinksWithInvokedEndpoint() {
    // A new list is built on each call, so changing it leaves this wrapper unchanged; order
    // follows the backing list.
    List<WorkflowPartnerLink> pLinks = new ArrayList<WorkflowPartnerLink>();
    for(WorkflowPartnerLink workflowPartnerLink : partnerLinks) {
      if(workflowPartnerLink.hasInvokedEndpoint()) {
        pLinks.add(workflowPartnerLink);
      }
    }
    return pLinks;
  }

  /**
   * Get all partnerLinks with a provided endpoint
   * @return the partnerLinks with a provided endpoint
   */
  public List<WorkflowPartnerLink> getPartnerLinksWithProvidedEndpoint() {
    List<WorkflowPartnerLink> pLinks = new ArrayList<WorkflowPartnerLink>();
    for(WorkflowPartnerLink workflowPartnerLink : partnerLinks) {
      if(workflowPartnerLink.hasProvidedEndpoint()) {
        pLinks.add(workflowPartnerLink);
      }
    }
    return pLinks;
  }

  public void storePartnerLinkTypeDataInWSDLs(String workflowName, WorkflowWSDLs wsdls) {
    // Without WSDLs there is nowhere to store type data, so no partner link is touched.
    if(wsdls == null || wsdls.getWorkflowWSDLs().isEmpty()) return;

    for(WorkflowPartnerLink partnerLink : partnerLinks) {
      partnerLink.storeTypeDataInWSDL(wsdls);
    }
  }

  /**
   * Maps all partnerLink types that share some QName properties to the same namespace prefix.
   *
   * @param existingNamespaces a set of already used namespaces to consider during mapping.
   * @return a map of namespace prefixes and namespaces used by the partnerLink types.
   */
  public Map<String, String> getNormalizePartnerLinkTypesNamespaces(Map<String, String> existingNamespaces) {
    List<QNameHolder> objectsWithQName = new ArrayList<QNameHolder>(partnerLinks.size());
    for(final WorkflowPartnerLink workflowPartnerLink : partnerLinks) {

      // Each holder reads and writes the partner link's type directly, so normalizing the holders
      // rewrites the link types in place.
      QNameHolder varTypeQNameHolder = new QNameHolder() {

        @Override
        public QName getQName() {
          return workflowPartnerLink.getType();
        }

        @Override
        public void setQName(QName name) {
          workflowPartnerLink.setType(name);
        }
      };
      objectsWithQName.add(varTypeQNameHolder);
    }
    return XmlUtil.normalizeQNameNamespaces(objectsWithQName, existingNamespaces);
  }

  /**
   * Create a copy this partnerLinks list using a copied wsdls
   * @param workflowWSDLsCopy the copied wsdls
   * @return a copy of the partnerLinks
   */
  public WorkflowPartnerLinks copy(WorkflowWSDLs workflowWSDLsCopy) {
    // Each link is copied against the given WSDL copy, so the result refers to those WSDLs and not
    // to the ones this list uses.
    WorkflowPartnerLinks copy = new WorkflowPartnerLinks();
    for(WorkflowPartnerLink partnerLink : partnerLinks) {
      copy.addPartnerLink(partnerLink.copy(workflowWSDLsCopy));
    }
    return copy;
  }

  public Element asDom4JElement() {
    Element partnerLinksElement = DocumentHelper.createElement("PartnerLinks");
    for(WorkflowPartnerLink partnerLink : partnerLinks) {
      Element partnerLinkElement = partnerLink.asDom4JElement();
      // Links that yield no element are left out, so the result may have fewer children than the
      // list has links.
      if(partnerLinkElement != null) partnerLinksElement.add(partnerLinkElement);
    }
    return partnerLinksElement;
  }

  public org.w3c.dom.Element asW3cDomElement(Document document) {
    // The element is created by the given document but is not attached to it; the caller must
    // insert it.
    org.w3c.dom.Element partnerLinksElement = document.createElement("PartnerLinks");
    for(WorkflowPartnerLink partnerLink : partnerLinks) {
      Node partnerLinkElement = partnerLink.asW3cDomElement(document);
      if(partnerLinkElement != null) partnerLinksElement.appendChild(partnerLinkElement);
    }
    return partnerLinksElement;
  }
}

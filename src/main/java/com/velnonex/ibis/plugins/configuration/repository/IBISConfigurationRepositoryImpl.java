package com.velnonex.ibis.plugins.configuration.repository;

import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.RepositoryAccess;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXContentHandler;

/**
 * This class provides functions related to the repository, that can be used to generate a
 * configuration log.
 */
public class IBISConfigurationRepositoryImpl implements IBISConfigurationRepository {

  // The tag name of the root element in the XML document.
  private final static String TAG_NAME_ROOT = "IBISWorkflow";
  // The tag name of the "RepositoryObjects" element in the XML document.
  private final static String TAG_NAME_REPOSITORY_OBJECTS = "RepositoryObjects";
  
  // The Jaxb context for the creation of XML fragments for every repository object.
  private static JAXBContext jaxbContextForRepoObjectXML;
  
  /**
   * Builds an IBISWorkflow root with one RepositoryObjects child, which holds one RepositoryObject
   * element per object in the order the repository returns them. An empty result still yields both
   * wrapper elements.
   */
  @Override
  public org.dom4j.Document getRepositoryObjectListAsDocument(final String nameUserGroup, final String tagName)
      throws VelnonexException {

    try {
      
      // The JAXB context is built on the first call and kept in a static field, so every instance
      // and later call reuses it.
      if(jaxbContextForRepoObjectXML == null) {
        jaxbContextForRepoObjectXML = JAXBContext.newInstance(RepositoryObjectXMLRepresentation.class);
      }
      
      // create the empty XML document as a new org.dom4j.document
      org.dom4j.Document document = org.dom4j.DocumentHelper.createDocument();
      // add the element for the root node
      Element elementRoot = document.addElement(TAG_NAME_ROOT);
      // add the element for the repository objects under the root node
      Element elementRepositoryObjects = elementRoot.addElement(TAG_NAME_REPOSITORY_OBJECTS);
      
      // set the parameters to correct values
      String paramTagName = StringUtils.isBlank(tagName) ? null : tagName;
      
      // get all repository objects from the database, that match with the given parameters
      RepositoryAccess repoAccess = GenericRepositoryAccess.getInstance();
      // A blank tag name is passed on as null. The user or group name is passed as given, even
      // when blank, and the second filter is always null.
      List<RepositoryObject> listRepoObjects = repoAccess.getAllRepositoryObjects(nameUserGroup, null, paramTagName);
      
      // add every repository object under the "RepositoryObjects" node to the document
      Marshaller jaxbMarshallerForRepoObjectXML = jaxbContextForRepoObjectXML.createMarshaller();
      for(RepositoryObject repoObject : listRepoObjects) {
        // create an XML fragment for the repository object as org.dom4j.Element
        SAXContentHandler  saxCH = new SAXContentHandler();
        // Each object is marshalled into its own SAX handler to get a standalone dom4j element,
        // which is then moved under the shared RepositoryObjects node.
        jaxbMarshallerForRepoObjectXML.marshal(new RepositoryObjectXMLRepresentation(repoObject), saxCH);
        Element elementRepoObject = saxCH.getDocument().getRootElement();
        // add the fragement under the "RepositoryObjects" node
        elementRepositoryObjects.add(elementRepoObject);
      }
      
      return document;
    } catch(Exception e) {
      // Every failure, including JAXB and repository errors, is wrapped, so callers only ever see
      // VelnonexException.
      throw new VelnonexException("Getting repository objects as list failed!", e);
    }
    
  }

}

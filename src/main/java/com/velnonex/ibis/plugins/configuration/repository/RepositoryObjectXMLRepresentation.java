package com.velnonex.ibis.plugins.configuration.repository;

import com.velnonex.ibis.server.repository.types.RepositoryObject;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class defines the structure of the XML representation of a RepositoryObject.
 * It is used with the Java Architecture for XML Binding (JAXB) to generate an XML
 * fragment for every repository object.
 * To add a XML element for a field of the RepositoryObject class, simply add a new
 * getter method that provides the value of the field and annotate it with @XmlElement(name = "...").
 *
 */
@XmlRootElement(name = "RepositoryObject")
public class RepositoryObjectXMLRepresentation {
  
  // the RepositoryObject, that will be transformed into an XML fragment
  private RepositoryObject repositoryObject;
  
  /**
   * JAXB needs a no-argument constructor to build its context. Making it private keeps callers on
   * the wrapping constructor.
   */
  @SuppressWarnings("unused") // keep the constructor in this class
  private RepositoryObjectXMLRepresentation() { /* Not used */  }
  
  /**
   * The getters read the wrapped object only when marshalling happens. A null object makes every
   * getter throw a NullPointerException then.
   */
  public RepositoryObjectXMLRepresentation(final RepositoryObject theRepositoryObject) {
    this.repositoryObject = theRepositoryObject;
  }
  
  @XmlElement(name="Name")
  public String getName() {
    return this.repositoryObject.getName();
  }
  
  @XmlElement(name="UUID")
  public String getUUID() {
    return this.repositoryObject.getUUID();
  }
  
  @XmlElement(name="Path")
  public String getPath() {
    return this.repositoryObject.getPath();
  }
  
  @XmlElement(name="Version")
  public String getVersion() {
    return this.repositoryObject.getVersion();
  }
  
  @XmlElement(name="VersionComment")
  public String getVersionComment() {
    return this.repositoryObject.getVersionComment();
  }
  
  @XmlElement(name="ContentType")
  public String getContentType() {
    return this.repositoryObject.getContentType();
  }
  
  @XmlElement(name="ContentEncoding")
  public String getContentEncoding() {
    return this.repositoryObject.getContentEncoding();
  }
  
  /**
   * A primitive long, so ContentSize is always written, even as 0.
   */
  @XmlElement(name="ContentSize")
  public long getContentSize() {
    return this.repositoryObject.getContentSize();
  }
  
  @XmlElement(name="ContentMD5")
  public String getContentMD5() {
    return this.repositoryObject.getContentMD5();
  }
  
  @XmlElement(name="Modified")
  public String getModified() {
    // The timestamp is written as the string from TimestampValidatorUtil, not as the raw value.
    return com.velnonex.ibis.utils.formatter.TimestampValidatorUtil.getDateFormatted(this.repositoryObject.getModified());
  }
  
  /**
   * The element is named Modifier, but its value comes from getModificator.
   */
  @XmlElement(name="Modifier")
  public String getModifier() {
    return this.repositoryObject.getModificator();
  }

  /**
   * The boolean elements are always written as true or false, never left out.
   */
  @XmlElement(name="SystemElement")
  public boolean isSystemElement() {
    return this.repositoryObject.isSystemElement();
  }

  @XmlElement(name="AnonymousReadable")
  public boolean isAnonymousReadable() {
    return this.repositoryObject.isAnonymousReadable();
  }

  @XmlElement(name="Writable")
  public boolean isWritable() {
    return this.repositoryObject.isWritable();
  }

}

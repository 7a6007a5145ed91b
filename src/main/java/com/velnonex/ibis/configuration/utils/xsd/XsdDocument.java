package com.velnonex.ibis.configuration.utils.xsd;

import com.velnonex.ibis.configuration.utils.xsd.impl.Defined;

import java.io.Serializable;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * The root object for a single imported xml schema file used for variable
 * definition.
 * 
 * 
 */
public interface XsdDocument extends Serializable {

  /**
   * changes the internal Id to the given one
   * 
   * @param id
   *          new Id
   */
  void setId(String id);

  /**
   * Identifier changed through setId.
   */
  String getId();

  /**
   * Lookup by prefix; getNamespaceForURI below looks up by URI.
   */
  Namespace getNamespaceForPrefix(String prefix);
  
  /**
   * returns the {@link Namespace} for the given uri, the following rule is
   * applied to match:
   * {@link Namespace#getURI()}.equals(namespaceURI)
   * @param namespaceURI {@link URI#toString()}, to retrieve namespace for.
   * @return the {@link Namespace} or <code>null</code> if no {@link Namespace} with that uri exists
   */
  Namespace getNamespaceForURI(String namespaceURI);

  /**
   * The XMl definition for schemas.
   */
  Document getXmlDefinition();

  /**
   * getXmlDefinition describes the whole definition, while this returns the schema document.
   */
  Document getSchemaXmlDefinition();

  /**
   * Includes the schema documents of imported and included schemas as well as this one.
   */
  List<Document> getAllSchemaXmlDefinitions();

  /**
   * Roots of this schema only; getAllRoots adds those of imported schemas.
   */
  List<XsdBit> getRoots();

  /**
   * retrieves all roots by including all imported schemas
   * 
   * @return all roots of main schema and any imported schemas
   */
  List<XsdBit> getAllRoots();

  /**
   * Registry of named definitions that the createDefined* methods add to.
   */
  Defined getDefinedBits();   

  /**
   * access to imported {@link XsdDocument}.
   * 
   * @return maps the document elements {@link Element} to {@link XsdDocument}.
   */
  Map<Element, XsdDocument> getImportedSchemas();

  /**
   * access to included {@link XsdDocument}.
   * 
   * @return maps the document elements {@link Element} to {@link XsdDocument}.
   */
  Map<Element, XsdDocument> getIncludedSchemas();

  /**
   * Adds the given XsdDocument to the list of imported schemas.
   * 
   * @param mappedSchema
   * @param targetNS
   */
  void addImport(XsdDocument mappedSchema, String targetNS);
  
  /**
   * Same as the two-argument form, but with an explicit prefix for the target namespace.
   */
  void addImport(XsdDocument mappedSchema, String targetNamespaceUri, String prefix);

  /**
   * Adds the given XsdDocument to the list of included schemas.
   * 
   * @param mappedSchema
   */
  void addInclude(final XsdDocument mappedSchema);
  
  /**
   * Same as the one-argument form, but with an explicit prefix.
   */
  void addInclude(final XsdDocument mappedSchema, final String prefix);
  /**
   * Creates a new XsdTypeReference in the defined list with the given name
   * 
   * @param name
   * @return the newly created type
   */
  XsdTypeReference createDefinedType(String name, XsdBit parent, String prefix);

  /**
   * Registers a named group backed by element under parent; the matching methods below do the same
   * for attribute groups, elements and attributes.
   */
  XsdGroup createDefinedGroup(String name, Element element, XsdBit parent, String prefix);

  XsdAttributeGroup createDefinedAttributeGroup(//
      String name, Element element, XsdBit parent, String prefix);

  XsdElementReference createDefinedElement(//
      String name, Element element, XsdBit parentBit, String prefix);

  XsdAttributeReference createDefinedAttribute(String name, Element element, XsdBit parentBit, String prefix);

  /**
   * Looks up by namespace URI and local name; type is an XsdBit type code, and the two-argument
   * form below parses a prefixed name instead.
   */
  XsdBit getNamedBit(String namespace, String name, int type);
  
  /**
   * retrieves the first matching {@link XsdBit} for the given name and type, note 
   * that there might be multiple definitions for the same qualified name 
   * (different namespace) but just one is chosen with priority for definitions from 
   * included schemas 
   * @param name with or without prefix, if name is empty and type matches TopLevelType
   *        the namespace is matched against targetNamespace
   * @param type to match the {@link XsdBit} to get
   * @return {@link XsdBit} if matching name and type, <code>null</code> else 
   */
  XsdBit getNamedBit(String name, int type);

  /**
   * returns the {@link XsdTypeTopLevel} from the given namespace uri and name
   * 
   * @param uri
   * @param name
   * @return the matching type for the given uri / name combination and null if
   *         no matching type is found
   */
  XsdTypeTopLevel getNamedType(String uri, String name);

  /**
   * removes the globally named element from the list of globally defined
   * elements
   * 
   * @param name
   *          to retrieve the element by
   * @return the removed element bit or null if it could not be removed
   */
  XsdElementTopLevel removeTopLevelElement(String name);

  /**
   * removes the given {@link XsdBit} from the global conext
   * 
   * @param bit
   */
  XsdBit removeTopLevelBit(XsdBit bit);

  /**
   * removes the globally named complex type from the list of globally defined
   * types
   * 
   * @param name
   *          to retrieve the complex type by
   * @return the removed complex type bit or null if it could not be removed
   */
  XsdComplexType removeTopLevelComplexType(String name);

  /**
   * removes the globally named simple type from the list of globally defined
   * types
   * 
   * @param name
   *          to retrieve the simple type by
   * @return the removed simple type bit or null if it could not be removed
   */
  XsdSimpleType removeTopLevelSimpleType(String name);

  /**
   * Counterpart of the other removeTopLevel* methods for global attributes.
   */
  XsdAttribute removeTopLevelAttribute(String name);

  /**
   * @return namespace used as prefix for main schema definition
   */
  String getNamespacePrefix();

  /**
   * May be absent for a schema without targetNamespace; isTargetNamespace tells whether one is
   * set.
   */
  String getTargetNamespaceURI();

  boolean isTargetNamespace();

  /**
   * @return prefix for namespace defined for target namespace
   */
  String getTargetNamespacePrefix();

  /**
   * Sets the target namespace uri to an adopted uri. (Necessary to change if
   * the target {@link Namespace} has been reused due to shared prefixes)
   * 
   * @param oldURI
   */
  void setAdoptedTargetNamespaceURI(String oldURI);

  /**
   * Checks whether name is among this document's defined bits.
   */
  boolean isDefined(String name);

  /**
   * Sets the location uri for this schema (if available)
   * 
   * @param location
   */
  void setURI(URI location);

  /**
   * Location set through setURI; it may be unset when the schema was not loaded from a location.
   */
  URI getURI();

  /**
   * remove any imported schemas from the list
   */
  void unloadAdditionalSchemas();

  /**
   * Metadata kept alongside the schema.
   */
  XsdMeta getMetaData();

  /**
   * Mirrors the attributeFormDefault attribute; true means "qualified".
   */
  boolean isAttributeFormDefaultQualified();

  void setAttributeFormDefaultQualified(boolean qualified);

  /**
   * Mirrors the elementFormDefault attribute; true means "qualified".
   */
  boolean isElementFormDefaultQualified();

  void setElementFormDefaultQualified(boolean qualified);

  /**
   * Retrieves the {@link XsdLocator} associated with this {@link XsdDocument}
   * 
   * @return XsdLocator <code>null</code> of any , else the {@link XsdLocator}
   *         for this schema
   */
  XsdLocator getXsdLocator();

  /**
   * Sets the {@link XsdLocator} to be used for this {@link XsdDocument}. If a
   * new {@link XsdLocator} is set, any other {@link XsdDocument} with the same
   * {@link URI} will automatically use the new {@link XsdLocator} to reload
   * from the same Url if necessary.
   * 
   * @param locator
   *          the new {@link XsdLocator} for this {@link XsdDocument}
   */
  void setXsdLocator(final XsdLocator locator);

  /**
   * Sets a new default namespace mapping (e.g. the xsi:schema for the current
   * schema, either one from the source files or a default one, of no prefix is
   * set as default instance namespace prefix) for the given namespace uri.
   * Defaults will automatically updated in the {@link Document} if the schema
   * could be saved to #_xmlDefinition. This doesn't hit the user specific
   * {@link Namespace} mapping, as these namespace is not used directly enough.
   * 
   * @param prefixes2Namespaces
   */
  void setInstanceNamespacesDefaults(Map<String, String> prefixes2Namespaces);
  
  /**
   * Retrieves any {@link Namespace} for the {@link XsdDocument} instances.
   * The instance namespace is used to reference buildin schema stuff like the 
   * 'xsi:type' attribute for complex types. 
   * @return {@link Namespace} for the instance attributes. 
   */
  Namespace getInstanceNamespace();

  /**
   * Complex types derived from startBit.
   */
  List<XsdComplexType> getDerivations(XsdComplexType startBit);

  /**
   * Retrieves the {@link XsdBit} for a given {@link Element} that is matching a definition
   * from a schema file.
   * @param definitionElement the {@link Element} to retrieve the bit for.
   * @return the XsdBit if any for the given element, null else
   */
  XsdBit getXsdForDefinitionElement(Element definitionElement);

  /**
   * Turns a local anonymous type into a global type with the given name.
   */
  void convertToTopLevelType(XsdType typeBit, String name);

  /**
   * Replaces a local node with a reference to a global definition.
   */
  void convertToTopLevelRef(XsdNode node);
  
  /**
   * Sets the contents of the passed XsdSchema as the contents of
   * this XsdSchema.
   * 
   * @param schema The schema to use as the new contents.
   */
  void setFrom(final XsdDocument schema);
  
  /**
   * support for listeners
   */
  public void addEventListener(XsdEventListener listener);

  /**
   * Counterpart of addEventListener.
   */
  public void removeEventListener(XsdEventListener listener);

  /**
   * Delivers event to the registered listeners.
   */
  public void fireEvent(XsdEvent event);
  
  /**
   * Switches event delivery on or off.
   */
  void setListenersEnabled(boolean enabled);
  
  boolean isListenersEnabled();

}

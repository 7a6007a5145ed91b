/*
 * Builds and queries a lookup from SOAP body child element names to WSDL operation data (operation
 * name, SOAP action and a one-way flag), kept as StringProperty entries inside one MapProperty.
 * initFromWSDL fills it by walking a binding's operations, and matchingOperationIsOneWay and
 * getSOAPAction read it back by turning each entry's prefixed name into a QName. Entry names are
 * written with prefixes registered in the namespaces map, so a reading instance needs the same
 * prefix-to-URI pairs to match them. getMapPropertyWithDataFromWSDL builds a fresh map to be
 * stored, and createFromContainedProperties wraps one already held in a property handler.
 */
package com.velnonex.ibis.utils.workflow.partnerlink;

import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.EndpointWSDLDefinition;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.xml.namespace.QName;

/**
 * wrapper around according {@link MapProperty} to store information about WSDL operations
 * (identified by their respective namespace qualified element name used in their soap body)
 * for a web service call.
 */
public class SOAPBodyChildElementsMap {
  private static final IBISTracer Tracer = IBISTracer.getTracer(SOAPBodyChildElementsMap.class);

  public static final String MAPPROPERTY_NAME = "SOAPBodyChildElementsInfoCache";

  private final MapProperty wrappedMapProperty;
  /**
   * Prefix to namespace URI pairs; the constructors keep the given map itself, and
   * registerPrefixInNamespacesMap adds to it during initFromWSDL.
   */
  private final Map<String, String> namespaces;

  /**
   * Starts from an empty MapProperty named MAPPROPERTY_NAME; only getMapPropertyWithDataFromWSDL
   * uses this.
   */
  private SOAPBodyChildElementsMap(Map<String, String> namespaces){
    this.namespaces = namespaces;
    wrappedMapProperty = new MapProperty(MAPPROPERTY_NAME);
  }

  public SOAPBodyChildElementsMap(MapProperty wrappedMapProperty, Map<String, String> namespaces){
    this.wrappedMapProperty = wrappedMapProperty;
    this.namespaces = namespaces;
  }

  /** factory. wraps the {@link MapProperty} of that name contained in the handler.
   */
  public static SOAPBodyChildElementsMap createFromContainedProperties(IBISPropertyHandler properties,
      String namespacesMapPropertyName){
    // instanceof is also false for a missing property, so an absent cache property throws here as
    // well.
    if (!(properties.get(MAPPROPERTY_NAME) instanceof MapProperty)){
      throw new IllegalArgumentException("no '"+MAPPROPERTY_NAME+"' property given!");
    }
    Map<String, String> namespaces;
    // The named property is cast to MapProperty; with no such property a new empty map is used
    // instead.
    if (properties.containsProperty(namespacesMapPropertyName)){
      MapProperty nsProperty = (MapProperty) properties.get(namespacesMapPropertyName);
      namespaces = nsProperty.toMap();
    }
    else{
      namespaces = new HashMap<String, String>();
    }
    return new SOAPBodyChildElementsMap((MapProperty) properties.get(MAPPROPERTY_NAME), namespaces);
  }

  public static MapProperty getMapPropertyWithDataFromWSDL(EndpointWSDLDefinition wsdlDefinition, Map<String, String> namespaces){
    SOAPBodyChildElementsMap soapBodyChildElements = new SOAPBodyChildElementsMap(namespaces);
    soapBodyChildElements.initFromWSDL(wsdlDefinition);
    return soapBodyChildElements.getMapProperty();
  }

  public boolean isEmpty(){
    return wrappedMapProperty.isEmpty();
  }

  public MapProperty getMapProperty(){
    return wrappedMapProperty;
  }

  public void initFromWSDL(EndpointWSDLDefinition wsdlDefinition){
    // A null definition returns before anything is cleared, so existing entries stay, unlike the
    // two-argument overload.
    if (wsdlDefinition == null){
      return;
    }
    initFromWSDL(wsdlDefinition.getDefinition(), wsdlDefinition.getBinding());
  }

  public void initFromWSDL(Definition definition, Binding binding){
    // Clearing first makes a repeated init replace the entries; a null definition or binding
    // leaves the map empty.
    wrappedMapProperty.clear();
    if (definition == null || binding == null)
      return;

    // element-property.
    // will be added to List of wrappedMapProperty as soon as a single operation
    // with that element as single part of its input message has been identified.
    // if more than one operation with that element as single part of its input message
    // has been found, the first property gets an "isAmbiguous" attribute set to "true".
    Map<QName, StringProperty> alreadyAddedElementProperties = new HashMap<QName, StringProperty>();

    List<BindingOperation> bindingOperations = binding.getBindingOperations();
    for (BindingOperation bindingOperation : bindingOperations){
      // Operations without a binding input or an abstract input message are skipped, as no body
      // element can be derived from them.
      if (bindingOperation.getBindingInput() == null ||
          bindingOperation.getOperation() == null ||
          bindingOperation.getOperation().getInput() == null ||
          bindingOperation.getOperation().getInput().getMessage() == null){
        continue;
      }
      String soapAction = DefinitionUtil.getSOAPAction(bindingOperation);
      boolean isOneWayOperation = bindingOperation.getBindingOutput() == null;
      List<ExtensibilityElement> bindingInputExtElements = bindingOperation.getBindingInput().getExtensibilityElements();
      Message inputMessage = bindingOperation.getOperation().getInput().getMessage();
      List<Part> partsOfSOAPBody = DefinitionUtil.getPartsOfSOAPBody(definition, inputMessage, bindingInputExtElements);
      // Only an input whose SOAP body is exactly one part declared by element gets an entry; for
      // example a body with two parts, or one part declared by type, is skipped.
      if (partsOfSOAPBody.size() != 1 || partsOfSOAPBody.get(0).getElementName() == null){
        continue;
      }
      QName elementQName = XmlUtil.getQNameWithPrefix(partsOfSOAPBody.get(0).getElementName(), definition.getNamespaces(), false);
      // For a duplicate element the first operation keeps the entry and is marked ambiguous; later
      // operations with that element are not stored.
      if (alreadyAddedElementProperties.containsKey(elementQName)){
        // we already have added a SOAP Body element name
        // for a single input message consisting of this one element;
        // mark the existing entry as ambiguous.
        StringProperty existingElementProperty = alreadyAddedElementProperties.get(elementQName);
        existingElementProperty.setAttribute("isAmbiguous", "true");
        continue;
      }
      // For example an element named order in urn:b with no prefix, while namespaces holds only
      // ns1 for urn:a, gets the prefix ns2 and the entry name ns2:order.
      String elementPrefix = registerPrefixInNamespacesMap(elementQName);
      String elementNameWithPrefix = getNameWithPrefix(elementPrefix, elementQName);
      StringProperty elementProperty = new StringProperty(elementNameWithPrefix, "");
      String operationName = bindingOperation.getOperation().getName();
      elementProperty.setAttribute("operation", operationName);
      elementProperty.setAttribute("soapAction", soapAction);
      // The attribute is only written when true, so its absence means request-response; readers
      // compare against "true".
      if (isOneWayOperation){
        elementProperty.setAttribute("isOneWayOperation", String.valueOf(isOneWayOperation));
      }
      alreadyAddedElementProperties.put(elementQName, elementProperty);
      wrappedMapProperty.setProperty(elementProperty);
    }
  }

  private String registerPrefixInNamespacesMap(QName elementQName){
    String prefix = elementQName.getPrefix();
    // The element's own prefix is kept unless it is empty or already bound to a different URI;
    // otherwise an existing prefix for the URI is reused, else the first free name of ns1, ns2 and
    // so on.
    if (StringUtil.isNotSet(prefix) ||
        namespaces.containsKey(prefix) && !namespaces.get(prefix).equals(elementQName.getNamespaceURI())){
      prefix = XmlUtil.getPrefixForURI(elementQName.getNamespaceURI(), namespaces);
      if (StringUtil.isNotSet(prefix)){
        int i = 1; prefix = "ns" + i;
        while (namespaces.containsKey(prefix)){
          prefix = "ns" + ++i;
        }
      }
    }
    // Given the check above, this never binds a prefix already in the map to a different URI.
    namespaces.put(prefix, elementQName.getNamespaceURI());
    return prefix;
  }

  private String getNameWithPrefix(String prefix, QName localNameProvidingQName){
    // An empty prefix yields the bare local name.
    return (StringUtil.isSet(prefix)? prefix + ":" : "") + localNameProvidingQName.getLocalPart();
  }

  private IBISProperty getMatchingElementProperty(QName soapBodyChildElementName){
    // Linear scan in property order, so among names resolving to the same QName the first entry is
    // returned.
    for (IBISProperty property : wrappedMapProperty.getPropertyArray()){
      QName elementQName = XmlUtil.getQName(property.getName(), namespaces);
      if (soapBodyChildElementName.equals(elementQName)){
        if ("true".equals(property.getAttribute("isAmbiguous")))
          Tracer.debug("SOAPBody child element " + soapBodyChildElementName + " is not uniquely mapped to a WSDL operation - using first matching operation");
        return property;
      }
    }
    Tracer.debug("no matching entry found for SOAPBody child element " + soapBodyChildElementName);
    return null;
  }

  public boolean matchingOperationIsOneWay(QName soapBodyChildElementName){
    IBISProperty matchingElementProperty = getMatchingElementProperty(soapBodyChildElementName);
    // An element with no entry is treated as request-response.
    if (matchingElementProperty == null)
      return false;
    return "true".equals(matchingElementProperty.getAttribute("isOneWayOperation"));
  }

  public String getSOAPAction(QName soapBodyChildElementName){
    IBISProperty matchingElementProperty = getMatchingElementProperty(soapBodyChildElementName);
    // Null here means no entry matched the element, while a stored entry carries whatever
    // DefinitionUtil.getSOAPAction returned for its operation.
    if (matchingElementProperty == null)
      return null;
    return matchingElementProperty.getAttribute("soapAction");
  }

}

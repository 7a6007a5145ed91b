/*
 * Converts a SOAP 1.1 WSDL held as a dom4j document into XML Schemas that describe its messages.
 * The first is an envelope schema loaded from a bundled resource, whose Body becomes a choice of
 * the input, output and fault contents of the bound operations. The others are internal schemas,
 * one for each collected types schema. convert() runs the steps in a fixed order: decide the
 * binding style, collect the schemas, build the envelope (which assigns prefixes and gathers
 * generated elements per namespace), then build the internal schemas that read those results. All
 * schemas are gathered into one ISResources document keyed by location, and the nested locator
 * serves them under the scheme of CREATED_XSDDOCUMENT_URI.
 */
package com.velnonex.ibis.configuration.utils.xsd.impl;

import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.XsdLocator;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.XPath;
import org.w3c.dom.ls.LSInput;

public class WsdlToSoapSchema
{

  /**
   * Shared logger, also used by the static nested locator class.
   */
  static IBISTracer Tracer = IBISTracer.getTracer(WsdlToSoapSchema.class);

  /**
   * Values for _style; initEncodingStyle sets one of them before any other step reads _style.
   */
  private static int RPC = 0;
  private static int DOCUMENT = 1;
  private static int DOCUMENT_WRAPPED = 2;

  /**
   * Prefix written into the type and ref of the Fault declarations that createXsdFault generates.
   */
  private static final String SOAP_PREFIX = "isns";

  /**
   * Base URI of the returned XsdDocument. The locator answers only URIs with this scheme and takes
   * the path after its leading slash as a location, so this URI maps to the envelope entry "root".
   */
  final static URI CREATED_XSDDOCUMENT_URI = URI.create("inubitsoapschema:///root");


  /**
   * WSDL as returned by the NamespaceAware parser; every WSDL XPath query runs against it.
   */
  private Document _wsdl;

  /**
   * Envelope schema loaded from the resource. generateEnvelope, generateInternal and
   * createXsdFault change it in place, so an instance serves one conversion.
   */
  private Document _envelopeXsd;

  /**
   * Schemas that become internal0.xsd, internal1.xsd and so on in list order. Wrapper schemas are
   * left out, and in RPC style empty schemas may be appended.
   */
  private List<Element> _schemas;

  private int _style;

  /**
   * Prefix maps for XPath queries, filled at the start of convert; the query helpers cannot be
   * used before that.
   */
  private HashMap<String, String> _wsdlNSUrisMap, _xsdNSUrisMap;

  /**
   * Generated internal schemas keyed by location, such as "internal0.xsd".
   */
  private HashMap<String, Document> _internalXsds = new HashMap<String, Document>();
  /**
   * Maps a target namespace to a schemaLocation, with "" for the no-namespace schema. It is filled
   * first from wrapper-schema imports, then overwritten by generateInternal, and read when imports
   * are generated.
   */
  private HashMap<String, String> _internalNSAndLocation = new HashMap<String, String>();

  /**
   * XML Schema namespace bound to prefix xs, used for every schema element this class creates.
   */
  private Namespace _schemaNamespace =  DocumentHelper.createNamespace("xs", "http://www.w3.org/2001/XMLSchema");

  /**
   * Maps a target namespace to the prefix declared for it on the envelope root; getReferenceQName
   * and generateInternal use it so that references use the same prefix.
   */
  private HashMap<String, String> _schemataTargetNamespaces = new HashMap<String, String>();

  /**
   * Maps a namespace URI to a map of name to generated element; generateInternal appends these
   * elements to the internal schema with that target namespace.
   */
  private HashMap<String, HashMap<Object, Element>> _elementsForInternals = new HashMap<String, HashMap<Object, Element>>();

  /**
   * Namespaces declared on the WSDL root, copied by addWsdlNamespaces onto the envelope root and
   * onto each internal schema root.
   */
  private List _wsdlNamespaces;

  /**
   * Set by the first createXsdFault call that finds a part, so the global Fault element and the
   * detail choice are created only once.
   */
  private boolean _faultIsDeclared=false;

  /**
   * True when the style was read from a soap:operation rather than from soap:binding;
   * generateEnvelope uses it to pick the matching operation query.
   */
  private boolean _soapStyleInOperationPart;
  private NamespaceAware _nsa = new NamespaceAware();

  public WsdlToSoapSchema(Document wsdl)
  {
    // The document kept in _wsdl comes from this NamespaceAware, which
    // namespaceInWsdlOrSchemasForPrefix later queries for prefixes.
    this._nsa = new NamespaceAware();
    _nsa.parse(wsdl);
    this._wsdl = _nsa.getDocument();
    try
    {
	  // The resource is looked up relative to this class's package; a read failure is rethrown as
	  // an XsdException.
	  InputStream in = getClass().getResourceAsStream("SOAPv1.1Envelope.xml");
      this._envelopeXsd = XmlUtil.getDocument(in);
    }
    catch (VelnonexException e)
    {
      throw new XsdException("Error reading SOAPv1.1Envelope.xml", e);
    }

  }

  /**
   * Returns "" instead of null when the root has no targetNamespace, so the result can be compared
   * with and used as the "" map key.
   */
  private String getWsdlTargetNamespaceURI()
  {
    String wsdlTargetNamespaceURI = _wsdl.getRootElement().attributeValue("targetNamespace");
    if(wsdlTargetNamespaceURI == null)
    {
      return "";
    }
    else
    {
      return wsdlTargetNamespaceURI;
    }
  }

  /**
   * Evaluates an XPath with the wsdl, soap and xs prefixes from _wsdlNSUrisMap and returns only
   * the first match, or null. It works only after convert has filled that map.
   */
  @SuppressWarnings("unchecked")
  private Node getWsdlNode(String path)
  {
    XPath xPath = _wsdl.createXPath(path);
    xPath.setNamespaceURIs(_wsdlNSUrisMap);
    return xPath.selectSingleNode(_wsdl);
  }

  /**
   * Same lookup as getWsdlNode, but returns every match.
   */
  @SuppressWarnings("unchecked")
  private List<? extends Node> getWsdlNodeList(String path)
  {
    XPath xPath = _wsdl.createXPath(path);
    xPath.setNamespaceURIs(_wsdlNSUrisMap);
    return xPath.selectNodes(_wsdl);
  }

  /**
   * Schema-side XPath helpers that know only the xs prefix; paths may be absolute or relative to
   * the given node.
   */
  @SuppressWarnings("unchecked")
  private Node getXsdNode(Node schema, String path)
  {
    XPath xPath = schema.createXPath(path);
    xPath.setNamespaceURIs(_xsdNSUrisMap);
    return  xPath.selectSingleNode(schema);
  }

  @SuppressWarnings("unchecked")
  private List getXsdNodeList(Node schema, String path)
  {
    XPath xPath = schema.createXPath(path);
    xPath.setNamespaceURIs(_xsdNSUrisMap);
    return  xPath.selectNodes(schema);
  }

  /**
   * Copies each prefixed WSDL root namespace onto element unless that prefix is already bound
   * there. The default namespace is skipped. A prefix already bound to another URI keeps its
   * existing binding, and only a debug message is logged. The WSDL's own declaration is cloned and
   * the clone detached, so the original stays where it is.
   */
  private void addWsdlNamespaces(Element element)
  {
    for(Iterator it = _wsdlNamespaces.iterator(); it.hasNext();)
    {
      Namespace ns = (Namespace)it.next();
      if(ns.getPrefix().length() > 0)
      {
        Namespace doublePrefixNS = element.getNamespaceForPrefix(ns.getPrefix());
        if(doublePrefixNS == null)
        {
          element.add((Namespace)((Namespace)ns.clone()).detach());
        }
        else
        {
          if(!doublePrefixNS.getURI().equals(ns.getURI()))
          {
            Tracer.debug("addWsdlNamespaces() prefix '" + ns.getPrefix()
              + "' (defined in wsdl) is already defined in schema document with another uri");
          }
        }
      }
    }
  }

  /**
   * Adds xs:import elements to an internal schema for every foreign namespace that its xs:element
   * type or ref values use, pointing at the location in _internalNSAndLocation. It must run after
   * all locations are recorded. Other attributes, such as extension bases, are not scanned.
   */
  private void generateImportOrIncludeForTypes(Document internalSchema)
  {
    //need to collect all namespace prefixes used (e. g. inside types of elements)

    Set<String> alreadyAddedNSUris = new HashSet<String>();
    // Pre-seeded so that references to built-in xs types never produce an import.
    alreadyAddedNSUris.add("http://www.w3.org/2001/XMLSchema");
    Element root = internalSchema.getRootElement();
    String targetNamespace = root.attributeValue("targetNamespace");

    List refs = getXsdNodeList(internalSchema,"//xs:element/@type | //xs:element/@ref");

    for(Iterator it = refs.iterator(); it.hasNext();)
    {
      Node node = (Node)it.next();
      String text = node.getText();
      // Values without a prefix never produce an import.
      String prefix = XsdHelper.getPrefix(text);

      if(prefix.length() > 0)
      {

        // The prefix is resolved through the NamespaceAware parser of the WSDL, not through the
        // internal schema's own declarations.
        Namespace ns = namespaceInWsdlOrSchemasForPrefix(prefix);

        String nsURI = ns.getURI();

        //add import only for foreign namespaces not imported yet
        if(!nsURI.equals(targetNamespace) && !alreadyAddedNSUris.contains(nsURI))
        {
          Element importElement = DocumentHelper.createElement(
            new QName("import", _schemaNamespace));
          importElement.addAttribute("namespace", nsURI);


          String location = _internalNSAndLocation.get(nsURI);

          importElement.addAttribute("schemaLocation", location);



          // Any import already present for the same namespace is removed first, so the schema
          // keeps one import per namespace, and the new one is placed first.
          Iterator<Element> existingImportsIterator = root.elementIterator("import");
          while(existingImportsIterator.hasNext())
          {
            Element existingImportElement = existingImportsIterator.next();
            if(nsURI != null && nsURI.equals(existingImportElement.attributeValue("namespace")))
            {
              root.remove(existingImportElement);
            }
          }

          root.elements().add(0, importElement);

          // Recording the URI means that later references using another prefix for the same
          // namespace add no further import.
          alreadyAddedNSUris.add(nsURI);
        }
      }
    }

    // In RPC style the generated operation complexTypes are registered under "", so every schema
    // with a target namespace gets an import without a namespace attribute that points at the
    // location of the "" schema.
    if(_style == RPC && StringUtil.isSet(targetNamespace))
    {
      Element importElement = DocumentHelper.createElement(
        new QName("import", _schemaNamespace));

      String location = _internalNSAndLocation.get("");

      importElement.addAttribute("schemaLocation", location);
      root.elements().add(0, importElement);
    }
  }

  /**
   * Decides _style from the style attribute of the first soap:operation, otherwise from
   * soap:binding, otherwise "document". A WSDL without a soap:binding is rejected.
   */
  private void initEncodingStyle()
  {
    Node soapBinding = getWsdlNode("/wsdl:definitions/wsdl:binding/soap:binding");
    if(soapBinding != null)
    {
      Node node = getWsdlNode("/wsdl:definitions/wsdl:binding/wsdl:operation/soap:operation/@style");
      if(node == null)
      {
        node = getWsdlNode("/wsdl:definitions/wsdl:binding/soap:binding/@style");
        _soapStyleInOperationPart = false;
      }
      else
      {
        _soapStyleInOperationPart = true;
      }

      String style = (node != null ? node.getText() : "document");

      if(style.equalsIgnoreCase("rpc"))
      {
        _style = RPC;
      }
      else
      {
        // Document style counts as wrapped only if all three queries are empty: no message has a
        // second part, no first part has a string value other than 'parameters', and no part uses
        // type. Any match gives DOCUMENT.
        if (   getWsdlNodeList("/wsdl:definitions/wsdl:message/wsdl:part[2]").size() == 0
            && getWsdlNodeList("/wsdl:definitions/wsdl:message/wsdl:part[1][not(.='parameters')]").size() == 0
            && getWsdlNodeList("/wsdl:definitions/wsdl:message/wsdl:part[@type]").size() == 0
            )
        {
          _style = DOCUMENT_WRAPPED;
        }
        else
        {
          _style = DOCUMENT;
        }
      }
    }
    else
    {
      //soap-extension binding not declared
      throw XsdException.newInstanceWithLocalizedMsg("XsdException.WSDLBindingNotSupported");
    }
  }

  /**
   * Builds _schemas from wsdl:types. A wrapper schema contributes the namespaces and locations of
   * its imports instead of itself.
   */
  @SuppressWarnings("unchecked")
  private void initSchemasList()
  {
    _schemas = new ArrayList<Element>();

    for(Node schemaNode : getWsdlNodeList("/wsdl:definitions/wsdl:types/xs:schema"))
    {
      Element schemaElement = (Element) schemaNode;
      if(isWrapperSchema(schemaElement))
      {
        //doc/wrapped
        List<Element> schemaElementImports = schemaElement.elements("import");
        for(Element schemaElementImport : schemaElementImports)
        {
          String namespace = schemaElementImport.attributeValue("namespace");
          String schemaLocation = schemaElementImport.attributeValue("schemaLocation");
          // Imports that lack either a namespace or a schemaLocation are not recorded.
          if((StringUtil.isSet(namespace) && StringUtil.isSet(schemaLocation)))
          {
            _internalNSAndLocation.put(namespace, schemaLocation);
          }

        }
      }
      else
      {
        _schemas.add(schemaElement);
      }
    }

    // In RPC the generated operation elements need a schema for each soap:body namespace, for the
    // WSDL target namespace and for no namespace. Empty schemas are added for any of these not
    // already declared. A schema without targetNamespace satisfies the "" entry.
    if(_style == RPC)
    {
      Set<String> neededTargetNamespaces = new HashSet<String>();
      for(Node soapBindingBodyNode : getWsdlNodeList("/wsdl:definitions/wsdl:binding/wsdl:operation/*/soap:body"))
      {
        Element soapBindingBody = (Element)soapBindingBodyNode;
        String soapBindingBodyNamespace = soapBindingBody.attributeValue("namespace");
        if(StringUtil.isSet(soapBindingBodyNamespace))
        {
          neededTargetNamespaces.add(soapBindingBodyNamespace);
        }
      }
      neededTargetNamespaces.add(getWsdlTargetNamespaceURI());
      neededTargetNamespaces.add("");

      for(Element schemaElement : _schemas)
      {
        // The "" default means that a schema without targetNamespace removes the "" entry.
        String schemaTargetNamespaceURI = schemaElement.attributeValue("targetNamespace", "");
        if(schemaTargetNamespaceURI != null)
        {
          neededTargetNamespaces.remove(schemaTargetNamespaceURI);
        }
      }
      for(String neededTargetNamespace : neededTargetNamespaces)
      {
        Element schema = DocumentHelper.createElement(new QName("schema",
          _schemaNamespace));
        // The schema for "" gets no targetNamespace attribute.
        if(neededTargetNamespace != null && neededTargetNamespace.length() > 0)
        {
          schema.addAttribute("targetNamespace", neededTargetNamespace);
        }
        _schemas.add(schema);
      }
    }
  }

  /**
   * A schema is a wrapper when it has no targetNamespace and only annotation and import children;
   * an empty schema without targetNamespace also counts as one.
   */
  private boolean isWrapperSchema(Element schemaElement)
  {
    if(schemaElement.attributeValue("targetNamespace") != null)
    {
      return false;
    }
    List<Element> firstLevelElements = schemaElement.elements();
    for(Element firstLevelElement : firstLevelElements)
    {
      if(!(   firstLevelElement.getName().equals("annotation") || firstLevelElement.getName().equals("import")))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Builds the Body content for one operation input or output and hands it to the container. RPC
   * style, or a first part that uses type, produces a generated element named after the operation.
   * Otherwise each selected part becomes a ref to its global element.
   */
  @SuppressWarnings("unchecked")
  private void generateSingleSOAPBodyChildChoice(
    SOAPBodyChildChoicesContainer soapBodyChildChoicesContainer,
    Element wsdlMessageElement,
    Element bindingOperationElement,
    boolean forResponse)
  {
    List<Element> createdElements = new ArrayList<Element>();

    String operationName = bindingOperationElement.attributeValue("name");

    Element wsdlMessagePartElement = wsdlMessageElement.element("part");
    // && binds tighter than ||, so RPC style always takes this branch, and other styles take it
    // only when the first part has a type.
    if(wsdlMessagePartElement != null
      && wsdlMessagePartElement.attribute("type") != null
      || _style == RPC)
    {
      Element operationRefElement = DocumentHelper.createElement(new QName("element",
        _schemaNamespace));
      Element operationElement = DocumentHelper.createElement(new QName("element",
        _schemaNamespace));

      // Example: operation "getQuote" yields element "getQuote" for input and "getQuoteResponse"
      // for output, with types "getQuoteType" and "getQuoteResponseType".
      String operationElementName = (forResponse ? operationName + "Response" : operationName);
      operationElement.addAttribute("name", operationElementName);

      String operationElementTypeName = operationElementName + "Type";
      operationElement.addAttribute("type", operationElementTypeName);

      Element operationElementComplexType = DocumentHelper.createElement(new QName("complexType",
        _schemaNamespace));
      operationElementComplexType.addAttribute("name", operationElementTypeName);


      Element sequence = operationElementComplexType.addElement(new QName("sequence",
        _schemaNamespace));
      // Every part becomes one child, in message order. A type part becomes a named local element;
      // an element part becomes a ref to the QName exactly as written.
      for(Iterator<Element> it = wsdlMessageElement.elementIterator("part"); it.hasNext();)
      {
        Element part = it.next();
        Element partTargetElement = DocumentHelper.createElement(new QName("element",
          _schemaNamespace));
        String type = part.attributeValue("type");
        if(type != null)
        {
          partTargetElement.addAttribute("name", part.attributeValue("name"));
          partTargetElement.addAttribute("type", type);
        }
        else
        {
          partTargetElement.addAttribute("ref", part.attributeValue("element"));
        }
        sequence.add(partTargetElement);
      }

      String inputOrOutput = (forResponse ? "wsdl:output" : "wsdl:input");
      XPath xPath = bindingOperationElement.createXPath(inputOrOutput + "/soap:body/@namespace");
      xPath.setNamespaceURIs(_wsdlNSUrisMap);
      Node soapBindNamespaceNode = xPath.selectSingleNode(bindingOperationElement);

      // The element's namespace is the soap:body/@namespace of the matching input or output,
      // falling back to the WSDL target namespace.
      String operationElementNamespaceURI = getWsdlTargetNamespaceURI();

      if(soapBindNamespaceNode != null && StringUtil.isSet(soapBindNamespaceNode.getStringValue()))
      {
        operationElementNamespaceURI = soapBindNamespaceNode.getStringValue();
      }

      // The element goes into the schema of its namespace and its complexType into the
      // no-namespace schema, while the type value stays unprefixed. In RPC style, generateInternal
      // removes the default namespace from the schema with the WSDL target namespace, and
      // generateImportOrIncludeForTypes imports the "" schema.
      addToElementsForInternals(operationElement, operationElementNamespaceURI);
      addToElementsForInternals(operationElementComplexType, "");

      // A prefix already bound on the envelope root is reused. Otherwise one is bound, starting
      // from "ns", and whichever prefix XmlUtil returns is used.
      Namespace operationElementNS = _envelopeXsd.getRootElement().getNamespaceForURI(operationElementNamespaceURI);

      if(operationElementNS == null)
      {
        //add ns prefix to envelope's soap body child element

        String addedPrefix = XmlUtil.addNamespacePrefixSafe(_envelopeXsd.getRootElement(), "ns", operationElementNamespaceURI);

        operationElementNS = _envelopeXsd.getRootElement().getNamespaceForPrefix(addedPrefix);
      }
      operationRefElement.addAttribute("ref", XsdHelper.getQualifiedName(operationElementNS.getPrefix(), operationElementName));

      createdElements.add(operationRefElement);
    }
    else
    {
      // A null result from getSOAPBodyParts means every part is used.
      Set<String> soapBindSoapBodyParts = getSOAPBodyParts(bindingOperationElement, forResponse);
      Iterator<Element> parts = wsdlMessageElement.elementIterator("part");
      while(parts.hasNext())
      {
        Element part = parts.next();
        if(soapBindSoapBodyParts != null)
        {
          if(!soapBindSoapBodyParts.contains(part.attributeValue("name")))
          {
            /*
             * we skip body part where name is not in soapBindSoapBodyParts
             * (if soapBindSoapBodyParts is not null)
             */
            continue;
          }
        }

        Element msgTargetElement = DocumentHelper.createElement(new QName("element",
          _schemaNamespace));


        String element = part.attributeValue("element");

        // Parts in this branch must use element; a part with only type makes the conversion fail.
        if(element != null)
        {
          String ref = getReferenceQName(element);
          msgTargetElement.addAttribute("ref", ref);
        }
        else
        {
          throw new XsdException("error");
        }
        createdElements.add(msgTargetElement);
      }
    }

    // A label such as "input of operation 'getQuote'"; the container merges labels when another
    // call yields the same refs.
    String usageInfo = (forResponse ? "output" : "input") + " of operation '" + bindingOperationElement.attributeValue("name") + "'";

    soapBodyChildChoicesContainer.addChoiceOrAppendUsageInfoToExisting(createdElements, usageInfo);

  }

  @SuppressWarnings("unchecked")
  private Set<String> getSOAPBodyParts(
    Element bindingOperationElement,
    boolean forResponse)
  {
    String inputOrOutput = (forResponse ? "wsdl:output" : "wsdl:input");

    XPath xPath = bindingOperationElement.createXPath(inputOrOutput
        + "/soap:body/@parts");
    xPath.setNamespaceURIs(_wsdlNSUrisMap);
    Node soapBindPartsNode = xPath.selectSingleNode(bindingOperationElement);
    if(soapBindPartsNode != null
        && StringUtil.isSet(soapBindPartsNode.getStringValue()))
    {
        Set<String> soapBodyParts = new HashSet<String>();
        soapBodyParts.addAll(StringUtil.explode(" ", soapBindPartsNode.getStringValue()));
        return soapBodyParts;
    }
    return null;
  }

  /**
   * Groups generated elements by namespace and then by name. A second element with the same name
   * in the same namespace replaces the first, so operations with the same name in several bindings
   * give one declaration.
   */
  private void addToElementsForInternals(Element element, String namespaceURI)
  {
    HashMap<Object, Element> elements =
      _elementsForInternals.get(namespaceURI);
    if(elements == null)
    {
      elements = new HashMap<Object, Element>();
    }
    elements.put(element.attributeValue("name"), element);
    _elementsForInternals.put(namespaceURI, elements);
  }


  /**
   * Rewrites a WSDL QName so that it carries the prefix the envelope declared for the same
   * namespace, looked up in _schemataTargetNamespaces. If that namespace has no entry, the value
   * is returned unchanged. The prefix is resolved on the WSDL root element only.
   */
  private String getReferenceQName( String elementQName )
  {
    String elementPrefix = XsdHelper.getPrefix(elementQName);
    Namespace ns = _wsdl.getRootElement().getNamespaceForPrefix(elementPrefix);
    String schemaTargetPrefix =  _schemataTargetNamespaces.get(ns.getURI());
    if(schemaTargetPrefix == null)
    {
      return elementQName; //maybe current implementation fails, if this is
                           //the case. workaround: declare the namespace but which corresponds
                           //to prefix
    }
    else
    {
      return  XsdHelper.getQualifiedName(schemaTargetPrefix,
                        XsdHelper.getLocaleName(elementQName));
    }

  }




  /**
   * Runs the conversion. Each step reads results of the earlier ones, so their order must be kept.
   */
  public XsdDocument convert() throws XsdException
  {
    _wsdlNSUrisMap = new HashMap<String, String>();
    _wsdlNSUrisMap.put("wsdl", "http://schemas.xmlsoap.org/wsdl/");
    _wsdlNSUrisMap.put("soap", "http://schemas.xmlsoap.org/wsdl/soap/");
    _wsdlNSUrisMap.put("xs", "http://www.w3.org/2001/XMLSchema");

    _xsdNSUrisMap = new HashMap<String, String>();
    _xsdNSUrisMap.put("xs", "http://www.w3.org/2001/XMLSchema");


    // The prefix maps above must be in place before any query helper runs.
    initEncodingStyle();
    // Read here for use by addWsdlNamespaces in both generate steps.
    _wsdlNamespaces = _wsdl.getRootElement().declaredNamespaces();
    initSchemasList();

    // generateEnvelope fills _schemataTargetNamespaces and _elementsForInternals, which
    // generateInternal then reads.
    generateEnvelope();
    generateInternal();


    //put together everything to one xml document
    Document together = getTogether();

    XsdLocator internalLocator = new WsdlToSoapSchemaLocator(together);
    XsdDocument xsd = XsdHelper.createDocument(CREATED_XSDDOCUMENT_URI, internalLocator);
    xsd.getXmlDefinition().addProcessingInstruction("instance-root", "name=\"Envelope\"");

    return xsd;
  }

  /**
   * Return a <code>Namespace</code> with the specified URI
   * either declared on the root element of "wsdl" or in an other node
   * @param uri the URI of the desired namespace.
   *
   * @return either a <code>Namespace</code> with the specified URI
   * either declared on the root element of "wsdl" or in an other node
   * or <code>null</code> if the <code>Namespace</code> was not found
   */
  @SuppressWarnings("unchecked")
  private Namespace namespaceInWsdlOrSchemasForURI(String uri)
  {
    Namespace ns = _wsdl.getRootElement().getNamespaceForURI(uri);
    if(ns == null)
    {
      // The fallback scans the in-scope namespace nodes of every element, including those in
      // embedded schemas; the first node with the URI is returned, whatever its prefix.
      List<? extends Node> namespaces = _wsdl.selectNodes("//namespace::*");
      for(Node node : namespaces)
      {
        Namespace n = (Namespace) node;
        if(n.getURI().equals(uri))
        {
          return n;
        }
      }
    }
    return ns;
  }

  /**
   * Delegates to the NamespaceAware that parsed the WSDL in the constructor.
   */
  private Namespace namespaceInWsdlOrSchemasForPrefix(String prefix)
  {
    return _nsa.getNamespace(prefix);
  }


  /**
   * Turns the envelope resource into the message schema. It binds the WSDL prefixes and imports
   * the wrapper-schema locations and every internal schema. It then replaces Body's sequence with
   * a choice and fills that choice from the selected binding operations.
   */
  @SuppressWarnings("unchecked")
  private void generateEnvelope()
  {
    Element envelopeRoot = _envelopeXsd.getRootElement();


    addWsdlNamespaces(envelopeRoot);

    // the import/~s statements of inner schemas that are wrappers
    // (doc/wrapped-style only)
    for(String nsURI : _internalNSAndLocation.keySet())
    {
      Element importElement = DocumentHelper.createElement(new QName("import",
        _schemaNamespace));
      importElement.addAttribute("namespace", nsURI);
      String location = _internalNSAndLocation.get(nsURI);
      importElement.addAttribute("schemaLocation", location);
      // Imports are inserted at index 0, so they come before the resource's own children and end
      // up in reverse insertion order.
      envelopeRoot.elements().add(0, importElement);
    }

    // import every internal schema into the envelope
    int i=0;
    for (Iterator<? extends Node> iterator = _schemas.iterator(); iterator.hasNext();)
    {
      Element schemaRoot = (Element)iterator.next();

      Element importElement = DocumentHelper.createElement(
        new QName("import", _schemaNamespace));

      envelopeRoot.elements().add(0, importElement);

      // The index follows _schemas in the same order as generateInternal, so internalN.xsd here
      // names the same schema there; reordering either loop breaks that link.
      importElement.addAttribute("schemaLocation", "internal"+(i)+".xsd");
      String targetNamespaceURI = schemaRoot.attributeValue("targetNamespace");
      if(targetNamespaceURI != null)
      {
        Namespace nsInEnvelope = envelopeRoot.getNamespaceForURI(targetNamespaceURI);
        String targetNamespacePrefix;
        if(nsInEnvelope == null)
        {
          //check if the namespace is declared in the wsdl or one of its schemas
            Namespace namespaceUsedInWsdl = namespaceInWsdlOrSchemasForURI(targetNamespaceURI);
            // The prefix the WSDL already uses for this namespace is preferred, else "ns". The
            // prefix XmlUtil actually returns is the one recorded.
            String desiredPrefix = namespaceUsedInWsdl!=null?namespaceUsedInWsdl.getPrefix():"ns";
            targetNamespacePrefix = XmlUtil.addNamespacePrefixSafe(
                envelopeRoot,
                desiredPrefix,
                targetNamespaceURI);
        }
        else
        {
          targetNamespacePrefix = nsInEnvelope.getPrefix();
        }
        importElement.addAttribute("namespace", targetNamespaceURI);
        // Only schemas that have a targetNamespace get a prefix entry.
        _schemataTargetNamespaces.put(targetNamespaceURI, targetNamespacePrefix);
      }
      i++;
    }

    // The new choice is put first among the Body type's children, and the original sequence, with
    // whatever it held, is detached.
    XPath soapBodySequencePath = _envelopeXsd.createXPath("xs:complexType[@name='Body']/xs:sequence");
    soapBodySequencePath.setNamespaceURIs(_xsdNSUrisMap);
    Element soapBodySequence = (Element)soapBodySequencePath.selectSingleNode(envelopeRoot);
    Element soapBodyChoice = DocumentHelper.createElement(new QName("choice",
      _schemaNamespace));
    soapBodySequence.getParent().elements().add(0, soapBodyChoice);

    soapBodySequence.detach();


    SOAPBodyChildChoicesContainer soapBodyChildChoicesContainer = new SOAPBodyChildChoicesContainer();

    List<? extends Node> operations;

    // DOCUMENT takes the operations of bindings with document style or no style. Any other _style,
    // DOCUMENT_WRAPPED included, takes bindings whose style is 'rpc'. When the style came from
    // soap:operation, the test is on the operations of each binding.
    if(_style==DOCUMENT)
    {
      /*
       * only wsdl:operation's of the name's soap:operation currently
       * declared style ("document", because style attribute is optional for document-style)
       * belonging to the binding/{soap:binding} of the name of the current
       * declared style ("document", because style attribute is optional for document-style).
       */
      if(_soapStyleInOperationPart)
      {
        operations = getWsdlNodeList("/wsdl:definitions/wsdl:binding[soap:binding and (wsdl:operation/soap:operation/@style='document' or not(wsdl:operation/soap:operation/@style))]/wsdl:operation");
      }
      else
      {
        operations = getWsdlNodeList("/wsdl:definitions/wsdl:binding[soap:binding and (soap:binding/@style='document' or not(soap:binding/@style))]/wsdl:operation");
      }
    }
    else
    {
      if(_soapStyleInOperationPart)
      {
        operations = getWsdlNodeList("/wsdl:definitions/wsdl:binding[wsdl:operation/soap:operation/@style='rpc']/wsdl:operation");
      }
      else
      {
        operations = getWsdlNodeList("/wsdl:definitions/wsdl:binding[soap:binding/@style='rpc']/wsdl:operation");
      }
    }

    /*
     * loop through the selected wsdl:operation children of wsdl:binding
     */
    for(Iterator it = operations.iterator(); it.hasNext();)
    {
      Element bindingOperation =
        (Element)it.next();

      // Matched by name across all portTypes; the first match is used, and a missing one aborts
      // the conversion.
      Element portTypeOperation = (Element) getWsdlNode("/wsdl:definitions/wsdl:portType/wsdl:operation[@name='" + bindingOperation.attributeValue("name") + "']");
      if(portTypeOperation == null)
      {
        throw new XsdException("no wsdl operation with name '" + bindingOperation.attributeValue("name") + "' found in portTypes");
      }

      Element inputElement = portTypeOperation.element("input");
      if(inputElement != null)
      {
        String inputMethodName = inputElement.attributeValue("message");
        Element message = ((Element) getWsdlNode("/wsdl:definitions/wsdl:message[@name='"
          + XsdHelper.getLocaleName(inputMethodName) + "']"));
        if(message == null)
        {
          throw new XsdException("wsdl message '" + inputMethodName
            + "' not found (referenced in operation '"
            + bindingOperation.attributeValue("name") + "' of portType '"
            + portTypeOperation.attributeValue("name") + "')");
        }
        generateSingleSOAPBodyChildChoice(soapBodyChildChoicesContainer, message, bindingOperation, false);
      }

      Element outputElement = portTypeOperation.element("output");
      if(outputElement != null)
      {
        String outputMethodName = outputElement.attributeValue("message");
        Element message = ((Element) getWsdlNode("/wsdl:definitions/wsdl:message[@name='"
          + XsdHelper.getLocaleName(outputMethodName) + "']"));
        if(message == null)
        {
          throw new XsdException("wsdl message '" + outputMethodName
            + "' not found (referenced in operation '"
            + bindingOperation.attributeValue("name") + "' of portType '"
            + portTypeOperation.attributeValue("name") + "')");
        }
        generateSingleSOAPBodyChildChoice(soapBodyChildChoicesContainer, message, bindingOperation, true);
      }

      // Only the first fault of an operation is processed.
      Element faultElement = portTypeOperation.element("fault");
      if(faultElement != null)
      {
        String faultMethodName = faultElement.attributeValue("message");
        Element message = ((Element) getWsdlNode("/wsdl:definitions/wsdl:message[@name='"
          + XsdHelper.getLocaleName(faultMethodName) + "']"));
        createXsdFault(soapBodyChildChoicesContainer, faultElement.attributeValue("name"), message, bindingOperation);
      }
    }
      // Choices are written only after all operations have been seen, so merged labels are
      // complete.
      soapBodyChildChoicesContainer.addElementsToSoapBodyChildChoice(soapBodyChoice);

  }

  /**
   * Builds the internal schema documents from _schemas, then copies their imports into the
   * envelope and records the import locations. Finally it adds WSDL namespaces, type imports and a
   * SOAP encoding import to each schema. The last loop needs every location recorded by the first
   * two.
   */
  private void generateInternal()
  {
    int i=0;
    for (Iterator<Element> iterator = _schemas.iterator(); iterator.hasNext();)
    {
      Element schema = iterator.next();

      String targetNamespaceURI = schema.attributeValue("targetNamespace");

      if(targetNamespaceURI == null)
      {
        targetNamespaceURI = "";
      }

      // Works on a copy, so the WSDL's own schema element is not changed.
      Document internalXsd = DocumentHelper.createDocument(schema.createCopy());

      if(_style == RPC && targetNamespaceURI.equals(getWsdlTargetNamespaceURI()))
      {
        XsdHelper.removeDefaultNamespace(internalXsd);
      }


      // A schema without targetNamespace receives the elements registered under "", such as the
      // RPC complexTypes.
      HashMap<Object, Element> elements = _elementsForInternals.get(targetNamespaceURI);
      if(elements != null)
      {
        for(Iterator<Element> it = elements.values().iterator(); it.hasNext();)
        {
          Element e = it.next();
          if(e != null)
          {
            internalXsd.getRootElement().add(e);
          }
        }
      }
      // Declares the envelope's prefix for the target namespace, so that references generated with
      // that prefix also resolve inside this schema.
      String prefix = _schemataTargetNamespaces.get(targetNamespaceURI);
      if(prefix != null && StringUtil.isSet(targetNamespaceURI))
      {
        internalXsd.getRootElement().addNamespace(prefix,  targetNamespaceURI);
      }
      String location =  "internal" + i + ".xsd";
      _internalXsds.put(location, internalXsd);

      // Overwrites any wrapper entry for the same namespace with the internal location.
      _internalNSAndLocation.put(targetNamespaceURI,  location);
      i++;
    }

    // add the imports of the internal schemas to the envelope
    for (Iterator<Document> iterator = _internalXsds.values().iterator();
      iterator.hasNext();)
    {
      Document schema = iterator.next();

      List envelopeRootChilds = _envelopeXsd.getRootElement().elements();

        for(Iterator it = schema.getRootElement().elementIterator("import");
          it.hasNext();)
        {
          Element importElement = (Element)it.next();
          // The test uses the importing schema's own targetNamespace, not the import's namespace;
          // a schema without one always has its imports copied.
          if(!envelopeContainsSchemaImportWithNS(schema.getRootElement().attributeValue("targetNamespace")))
          {
            envelopeRootChilds.add(0, importElement.createCopy());
          }

          //since import/schemaLocation will be written directly by xml import
          //mechanism
          String location = importElement.attributeValue("schemaLocation");
          if (location != null)
          {
            // Keyed by the import's namespace, so generateImportOrIncludeForTypes can point other
            // schemas at the same location.
            _internalNSAndLocation.put(importElement.attributeValue("namespace"),location);
          }
        }
    }

    /*
     * add imports and ws schema namespaces and import for soap encoding namespace
     * if it is not there
     */
    for (Iterator<Document> iterator = _internalXsds.values().iterator(); iterator.hasNext();)
    {
      Document schema = iterator.next();

      addWsdlNamespaces(schema.getRootElement());

      //add all imports
      generateImportOrIncludeForTypes(schema);

      // If missing, the import is added with a namespace only, without a schemaLocation, and
      // placed first.
      Element soapEncImport = (Element)getXsdNode(schema, "/xs:schema/xs:import[@namespace='http://schemas.xmlsoap.org/soap/encoding/']");
      if(soapEncImport == null)
      {
        soapEncImport = DocumentHelper.createElement(
          new QName("import", _schemaNamespace));
        soapEncImport.addAttribute("namespace", "http://schemas.xmlsoap.org/soap/encoding/");
        schema.getRootElement().elements().add(0, soapEncImport);
      }
    }
  }

  /**
   * checks if the envelope contains a <xs:import> with namespace attribute
   * value equal with <code>namespaceURI</code>
   * @param namespaceURI
   * @return <code>true</code> if the envelope contains a <xs:import> with
   * namespace attribute
   */
  @SuppressWarnings("unchecked")
  private boolean envelopeContainsSchemaImportWithNS(String namespaceURI)
  {
    // Null or "" never matches. Any root child with a matching namespace attribute counts, not
    // only xs:import.
    if(namespaceURI == null || (namespaceURI.length() == 0))
    {
      return false;
    }
    List<Element> envelopeRootChilds = _envelopeXsd.getRootElement().elements();
    for(Element importElement : envelopeRootChilds)
    {
      String importElementNS = importElement.attributeValue("namespace");
      if(namespaceURI.equals(importElementNS))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds one fault message to the envelope. On first use it declares a global Fault element, swaps
   * detail's xs:any for a choice and offers a ref to Fault in the Body choice. Every call then
   * adds an entry for the message's first part to that choice.
   */
  private void createXsdFault(
    SOAPBodyChildChoicesContainer soapBodyChildChoicesContainer,
    String faultName,
    Element faultMessage,
    Element bindingOperationElement)
  {
    // A fault message without parts adds nothing, not even the Fault declaration.
    Element part = faultMessage.element("part");
    if(part == null)
    {
      return;
    }
    String type = part.attributeValue("type");
    String element = part.attributeValue("element");

    Element details = (Element)getXsdNode(_envelopeXsd, "/xs:schema/xs:complexType[@name='detail']");


    Element detailsSequence = details.element("sequence");

    Element childElement;
    Element detailsChoice;

    if(!_faultIsDeclared)
    {
      _faultIsDeclared = true;
      Element declaredFault = DocumentHelper.createElement(new QName("element", _schemaNamespace));
      declaredFault.addAttribute("name", "Fault");
      declaredFault.addAttribute("type", SOAP_PREFIX + ":Fault");
      _envelopeXsd.getRootElement().add(declaredFault);


      Element faultElement = DocumentHelper.createElement(new QName("element", _schemaNamespace));
      faultElement.addAttribute("ref", SOAP_PREFIX + ":Fault");
      detailsSequence.element("any").detach();
      detailsChoice = detailsSequence.addElement(new QName("choice", _schemaNamespace));

      String usageInfo = "operation fault";
      List<Element> createdElements = new ArrayList<Element>();
      createdElements.add(faultElement);
      soapBodyChildChoicesContainer.addChoiceOrAppendUsageInfoToExisting(createdElements, usageInfo);
    }
    else
    {
      detailsChoice = detailsSequence.element("choice");
    }

    // A type part adds an element named Error on every call, so several such faults give several
    // Error entries.
    if(type != null)
    {
      childElement = detailsChoice.addElement(new QName("element", _schemaNamespace));
      childElement.addAttribute("name", "Error");
      childElement.addAttribute("type", type);
    }
    else
    {
      // The duplicate check compares against the element QName as written in the WSDL, while the
      // ref that gets added is rewritten by getReferenceQName.
      Element already = (Element)getXsdNode(detailsChoice, "./xs:element[@ref='" + element + "']");
      if(already == null)
      {
        childElement = detailsChoice.addElement(new QName("element", _schemaNamespace));
        childElement.addAttribute("ref", getReferenceQName(element));
      }
    }

  }

  /**
   * Wraps text in xs:annotation/xs:documentation; used to label each Body choice.
   */
  private Element createXsdAnnotation(String text)
  {
    Element annotation = DocumentHelper.createElement(
      new QName("annotation", _schemaNamespace));
    Element documentation = annotation.addElement(new QName("documentation", _schemaNamespace));
    documentation.addText(text);
    return annotation;
  }

  // collects the envelope schema and all internal schemas in one document
  public Document getTogether()
  {
    // The envelope copy is marked root and given location "root", which matches the path of
    // CREATED_XSDDOCUMENT_URI. Each internal copy keeps its internalN.xsd key as its location, and
    // entries are found by location, so their HashMap order does not matter.
    Element root = DocumentHelper.createElement("ISResources");
    Document together = DocumentHelper.createDocument(root);
    Element schema = DocumentHelper.createElement("ISSchema");
    schema.add(_envelopeXsd.getRootElement().createCopy());
    schema.addAttribute("root", "true");
    schema.addAttribute("location", "root");
    root.add(schema);

    for (Iterator it = _internalXsds.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry entry = (Map.Entry) it.next();

      String location = (String)entry.getKey();
      Document internalXsd = (Document)entry.getValue();

      schema = DocumentHelper.createElement("ISSchema");
      schema.addAttribute("location", location);
      schema.add(internalXsd.getRootElement().createCopy());
      root.add(schema);
    }
    return together;
  }

  /**
   * Collects the Body choices and merges those that reference the same set of elements. It is an
   * inner class because it uses _schemaNamespace and createXsdAnnotation.
   */
  private class SOAPBodyChildChoicesContainer
  {
    private List<SingleSOAPBodyChildChoice> singleChoices = new ArrayList<SingleSOAPBodyChildChoice>();

    public SOAPBodyChildChoicesContainer()
    {

    }

    public void addElementsToSoapBodyChildChoice(Element soapBodyChoice)
    {
      for(SingleSOAPBodyChildChoice singleChoice : singleChoices)
      {
        if(!singleChoice.getCreatedElements().isEmpty())
        {

          Element sequence = soapBodyChoice.addElement(new QName("sequence", _schemaNamespace));
          List<Element> childElementsOfXsdAll = sequence.elements();
          childElementsOfXsdAll.add(createXsdAnnotation(singleChoice.getCombinedUsageInfo()));

          for(Element element : singleChoice.getCreatedElements())
          {
            childElementsOfXsdAll.add(element);
          }
        }
      }

    }

    /**
     * Example: the inputs of operations A and B both referring to ns1:Order give one choice
     * labelled " === input of operation 'A', input of operation 'B' === ".
     */
    public void addChoiceOrAppendUsageInfoToExisting(
      List<Element> createdElements,
      String usageInfo)
    {
      //first of all, create an "non managed" object
      SingleSOAPBodyChildChoice newSoapBodyChildChoice =
        new SingleSOAPBodyChildChoice(createdElements, usageInfo);

      //look if there is an existing
      SingleSOAPBodyChildChoice existingSoapBodyChildChoice =
        getSingleSOAPBodyChildChoice(newSoapBodyChildChoice.getElementRefQNames());

      if(existingSoapBodyChildChoice == null)
      {
        addSingleSOAPBodyChildChoice(newSoapBodyChildChoice);
      }
      else
      {
        existingSoapBodyChildChoice.addUsageInfo(usageInfo);
      }
    }

    public void addSingleSOAPBodyChildChoice(SingleSOAPBodyChildChoice singleChoice)
    {
      singleChoices.add(singleChoice);
    }

    /**
     * Comparison is between sets, so the order and repetition of refs do not matter.
     */
    public SingleSOAPBodyChildChoice getSingleSOAPBodyChildChoice(Set<String> elementRefQNames)
    {

      for(SingleSOAPBodyChildChoice singleChoice : singleChoices)
      {
        if(singleChoice.getElementRefQNames().equals(elementRefQNames))
        {
          return singleChoice;
        }
      }
      return null;
    }
  }

  /**
   * Holds the elements of one choice, their ref values as a set for comparison, and the usage
   * labels in arrival order.
   */
  private static class SingleSOAPBodyChildChoice
  {

    private final Set<String> elementRefQNames;

    private final List<String> usageInfos = new ArrayList<String>();

    private final List<Element> createdElements;

    public SingleSOAPBodyChildChoice(List<Element> createdElements, String usageInfo)
    {
      this.createdElements = createdElements;

      this.elementRefQNames = new HashSet<String>();
      for(Element element : createdElements)
      {
        // An element without a ref adds null to the set.
        elementRefQNames.add(element.attributeValue("ref"));
      }
      usageInfos.add(usageInfo);
    }

    public Set<String> getElementRefQNames()
    {
      return elementRefQNames;
    }

    public List<Element> getCreatedElements()
    {
      return createdElements;
    }

    public void addUsageInfo(String usageInfo)
    {
      usageInfos.add(usageInfo);
    }

    public String getCombinedUsageInfo()
    {
      return " === " + StringUtil.implode(", ", usageInfos) + " === ";
    }
  }

/**
 * Serves the schemas of the combined document when they are requested; URIs of other schemes, or
 * locations that are not found, go to DefaultXsdLocator.
 */
static class WsdlToSoapSchemaLocator extends DefaultXsdLocator
{
  private static final long serialVersionUID = 1L;

  private final Document together;

  public WsdlToSoapSchemaLocator(Document together)
  {
    this.together = together;
  }

  @Override
  public LSInput resolveResource(URI resolvedImportURI)
  {
    Tracer.debug("resolveResource() location: " + resolvedImportURI);

    Element found = findSchemaElement(resolvedImportURI);

    if (found != null)
    {
      LSInput lsInput = new LSInputImpl();
      lsInput.setByteStream(XmlUtil.documentToInputStream(found));
      lsInput.setSystemId(resolvedImportURI.toString());

      return lsInput;
    }
    else
    {
      return super.resolveResource(resolvedImportURI);
    }
  }


  @Override
  public Document getImportDocument(URI resolvedImportURI)
  {
      Element found = findSchemaElement(resolvedImportURI);

      if (found != null)
      {
          // Returns a new document around a copy, so callers cannot change the combined document.
          return DocumentHelper.createDocument(found.createCopy());
      }
      else
      {
          return super.getImportDocument(resolvedImportURI);
      }
  }

  private Element findSchemaElement(URI resolvedImportURI)
  {
      if(CREATED_XSDDOCUMENT_URI.getScheme().equals(resolvedImportURI.getScheme()))
      {
        // Drops the leading slash of the path, so "/root" gives "root", the envelope, and
        // "/internal0.xsd" gives "internal0.xsd".
        String importLocation = resolvedImportURI.getPath().substring(1);
        // Returns the schema root inside the ISSchema with that location, or null when there is
        // none.
        return (Element) together.selectSingleNode("/ISResources/ISSchema[@location='"+importLocation+"']/*");
      }
      else
      {
          return null;
      }
  }
}

}

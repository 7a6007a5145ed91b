package com.velnonex.ibis.utils.xml;

import com.velnonex.ibis.configuration.xslt.XsltUtil;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XMLProcessorUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom.NodeOverNodeInfo;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.NodeInfo;

import org.apache.commons.io.IOUtils;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.DOMReader;
import org.dom4j.io.DOMWriter;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * utility class to help with handling W3C node elements
 */
public class XmlW3CUtil
{
	private static final IBISTracer Tracer = IBISTracer.getTracer(XmlW3CUtil.class);

	private static final DOMImplementationLS DOM_IMPLEMENTATION_LS_IMPL;

	static
	{
		//instantiate DOM Level 3 implementation
		DOMImplementationRegistry reg = null;
		try
		{
			reg = DOMImplementationRegistry.newInstance();
		}
		catch (Exception e)
		{
			Tracer.fatal("DOMImplementationRegistry.newInstance() failed", e);
		}
		// A failed registry leaves this null. The failure is only logged, so class loading still
		// succeeds, and the parsing and Saxon-based methods do not use this field.
		DOM_IMPLEMENTATION_LS_IMPL = reg != null ? (DOMImplementationLS) reg.getDOMImplementation("LS") : null;
	}

	/**
	 * creates a DOM representation of xxml string
	 * @param string
	 */
	public static Document getDocument(String string) throws IOException, SAXException{
	    // The string is read as characters, so the parser does not use any encoding given in its
	    // XML declaration to decode it.
	    return getDocument(new InputSource(new StringReader(string)));
	}

	/**
	 * creates a DOM representation of xxml input source
	 */
	public static Document getDocument(InputSource inputSource) throws IOException, SAXException{
		DOMParser parser = new DOMParser();
		// Every external entity, including an external DTD, resolves to empty content, so nothing
		// is fetched while parsing.
		parser.setEntityResolver(new EntityResolver()
		{
			public InputSource resolveEntity(String publicId, String systemId)
			{
				return new InputSource(new StringReader(""));
			}
		});
		try{
		  // If the parser does not support this feature, the failure is only logged at debug level
		  // and parsing goes ahead.
		  parser.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		}catch (Exception e) {//in case the setting of the feature fails, just ignore - parsing will also work then...
		  Tracer.debug("error disabling feature 'http://apache.org/xml/features/nonvalidating/load-external-dtd'",e);
		}
		parser.parse(inputSource);
		return parser.getDocument();
	}

	public static Document getDocument(InputStream inputStream) throws IOException, SAXException
	{
		// Read as bytes, so the parser detects the encoding from the XML declaration or byte order
		// mark.
		return getDocument(new InputSource(inputStream));
	}


	public static Document getDocument(File xmlFile) throws IOException, SAXException
	{
		InputStream inputStream = new FileInputStream(xmlFile);
		try {
			return getDocument(new InputSource(inputStream));
		}
		finally {
			IOUtils.closeQuietly(inputStream);
		}
	}	
	
	
//Conversion from W3C to dom4j

	/**
	 * transforms the W3C dom Node to an dom4j Element.
	 * A *copied* version of the element content is returned: the given W3C dom Node
	 * is unchanged.
	 *
	 * @return the dom4j Element or null if null was passed
	 */
	public static Element convertToDOM4j(Node node)
	{
		return convertToDOM4j(node,true);
	}

	/**
	 * transforms the W3C dom Node to an dom4j Element.
	 * A *copied* version of the element content (and subelements if flagwas set to true)
	 * is returned: the given W3C dom Node remains unchanged.
	 *
	 * @return the dom4j Element or null if null was passed
	 */
	public static Element convertToDOM4j(Node node, boolean deep)
	{
		if (node == null) {
		  return null;
		}
		// The node is imported into a fresh Xerces document because DOMReader reads whole
		// documents. Importing copies the node, so the source tree stays unchanged; with deep
		// false only the element and its attributes are copied.
		Document dW3C = new DocumentImpl();
		//import the node into a separate document first
		Node _node = dW3C.importNode(node,deep);
		dW3C.appendChild(_node);

		DOMReader dr = new DOMReader();
		org.dom4j.Document nodeDoc = dr.read(dW3C);
		return nodeDoc.getRootElement();
	}


	//Conversion from W3C to String

	public static String convertToString(final Node node) throws TransformerException
	{
		return convertToString(node, false);
	}

	public static String convertToString(final Node node, final boolean indent) throws TransformerException
	{
		final StringWriter writer = new StringWriter();
		convertToWriter(node, writer, indent);

		return writer.toString();
	}

	/**
	 * @param node The W3C node to convert into a string
	 * @return String representation of the W3C node without XML declaration and
	 * without indentation.
	 * @throws TransformerException on error
	 */
	public static String convertToStringWithNoXMLDeclaration(final Node node) throws TransformerException
	{
		final StringWriter writer = new StringWriter();
		convertToWriter(node, writer, false, null, true);

		return writer.toString();
	}

	//Conversion from W3C to output stream

	public static void convertToOutputStream(final Node node, final OutputStream os) throws TransformerException
	{
		convertToOutputStream(node, os, false);
	}

	//Conversion from W3C to output stream

	public static void convertToOutputStream(final Node node, final OutputStream os, final boolean indent) throws TransformerException
	{
		try
		{
			// UTF-8 is always supported by the Java platform, so the ignored exception does not
			// occur here.
			convertToWriter(node, new OutputStreamWriter(os, "UTF-8"), indent);
		}
		catch (UnsupportedEncodingException ignored){}
	}

	//Conversion from W3C to writer

	public static void convertToWriter(Node node, Writer writer, boolean indent) throws TransformerException
	{
		convertToWriter(node, writer, indent, null, false);
	}

	//Conversion from W3C to writer

	public static void convertToWriter(final Node node, final Writer writer, final boolean indent, final String encoding, final boolean omitXMLDeclaration) throws TransformerException
	{
		// Saxon-backed DOM wrappers are serialized by Saxon from their underlying node; all other
		// nodes go through the DOM Level 3 LS serializer.
		if(node instanceof NodeOverNodeInfo)
		{
			convertToWriterFromSaxonNode(((NodeOverNodeInfo)node).getUnderlyingNodeInfo(), writer, indent, encoding, omitXMLDeclaration);
		}
		else
		{
			convertToWriterUsingLSSerializer(node, writer, indent, encoding, omitXMLDeclaration);
		}
	}

	static void convertToWriterUsingTransformer(final Node node, final Writer writer, final boolean indent, final String encoding, final boolean omitXMLDeclaration) throws TransformerException
	{
		final Transformer transformer = XsltUtil.getEnterpriseTransformerFactory().newTransformer();
		transformer.setOutputProperties(getSerializerProperties(indent, encoding, omitXMLDeclaration));
		transformer.transform(new DOMSource(node), new StreamResult(writer));
		// The writer is closed here, so the caller cannot write to it afterwards. The other writer
		// paths do not close it explicitly.
		IBISPluginStreamUtils.close(writer);
	}

	static void convertToWriterFromSaxonNode(final NodeInfo nodeInfo, final Writer writer, final boolean indent, final String encoding, final boolean omitXMLDeclaration) throws TransformerException
	{
		final Configuration config = nodeInfo.getConfiguration();

		final Properties serializerProperties = getSerializerProperties(indent, encoding, omitXMLDeclaration);
		Receiver serializer = config.getSerializerFactory().getReceiver(new StreamResult(writer), config.makePipelineConfiguration(), serializerProperties);
		// 2: copy all namespaces
		nodeInfo.copy(serializer, 2, new Loc("0", -1, -1));
		// Closing the receiver ends the serialization, so all output is written to the writer.
		serializer.close();
	}

	private static Properties getSerializerProperties(final boolean indent, final String encoding, final boolean omitXMLDeclaration) {
		final Properties serializerProperties = new Properties();

		if(indent)
		{
			serializerProperties.setProperty(OutputKeys.INDENT, "yes");
			// The indent amount is given under both the Apache and the Saxon property names, so
			// the same property set produces two-space indentation whichever serializer reads it.
			serializerProperties.setProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			serializerProperties.setProperty("{http://saxon.sf.net/}indent-spaces", "2");
		}

		// Without an explicit encoding the serializer's own default applies.
		if(StringUtil.isSet(encoding))
		{
			serializerProperties.setProperty(OutputKeys.ENCODING, encoding);
		}

		if(omitXMLDeclaration)
		{
			serializerProperties.setProperty("omit-xml-declaration", "yes");
		}

		serializerProperties.setProperty(OutputKeys.METHOD, "xml");
		return serializerProperties;
	}

	static void convertToWriterUsingLSSerializer(final Node node, final Writer writer, final boolean indent, final String encoding, final boolean omitXMLDeclaration)
	{
		if(indent)
		{
			// normalize the node before it gets pretty printed
			node.normalize();
		}

		final LSOutput lsOutput = DOM_IMPLEMENTATION_LS_IMPL.createLSOutput();
		lsOutput.setCharacterStream(writer);
		final LSSerializer lsSerializer = DOM_IMPLEMENTATION_LS_IMPL.createLSSerializer();
		if(indent)
		{
			setIndentOnLSSerializerConfig(lsSerializer.getDomConfig());
		}
		// With a character stream, the encoding mainly determines what the XML declaration states;
		// it defaults to UTF-8.
		lsOutput.setEncoding(StringUtil.isSet(encoding) ? encoding : "UTF-8");

		if (omitXMLDeclaration)
		{
			lsSerializer.getDomConfig().setParameter("xml-declaration", false);
		}

		lsSerializer.write(node, lsOutput);
	}

	private static void setIndentOnLSSerializerConfig(final DOMConfiguration domConfig)
	{
		domConfig.setParameter("format-pretty-print", true);
	}

	//Conversion from W3C to Input Stream

	public static InputStream convertToInputStream(final Node node) throws TransformerException
	{
		if(node instanceof NodeOverNodeInfo)
		{
			return convertToInputStreamFromSaxonNode(((NodeOverNodeInfo)node).getUnderlyingNodeInfo());
		}
		else
		{
			return convertToInputStreamUsingLSSerializer(node);
		}
	}

	static InputStream convertToInputStreamUsingTransformer(final Node node) throws TransformerException
	{
		final FastByteArrayOutputStream outputStream = new FastByteArrayOutputStream();
		final Transformer transformer = XsltUtil.getEnterpriseTransformerFactory().newTransformer();
		transformer.transform(new DOMSource(node), new StreamResult(outputStream));
		return outputStream.getInputStream();
	}

	static InputStream convertToInputStreamFromSaxonNode(final NodeInfo nodeInfo) throws TransformerException
	{
		final FastByteArrayOutputStream outputStream = new FastByteArrayOutputStream();
		final Configuration config = nodeInfo.getConfiguration();
		final Properties serializerProperties = new Properties();
		// Only the output method is set: no indentation, a declaration, and the serializer's
		// default encoding.
		serializerProperties.setProperty(OutputKeys.METHOD, "xml");
		Receiver serializer = config.getSerializerFactory().getReceiver(new StreamResult(outputStream), config.makePipelineConfiguration(), serializerProperties);
		// 2: copy all namespaces
		nodeInfo.copy(serializer, 2, new Loc("0", -1, -1));
		serializer.close();

		return outputStream.getInputStream();
	}

	static InputStream convertToInputStreamUsingLSSerializer(final Node node)
	{
		final FastByteArrayOutputStream outputStream = new FastByteArrayOutputStream();

		final LSOutput lsOutput = DOM_IMPLEMENTATION_LS_IMPL.createLSOutput();
		lsOutput.setByteStream(outputStream);
		// The bytes are UTF-8 and the written declaration says so.
		lsOutput.setEncoding("UTF-8");
		final LSSerializer lsSerializer = DOM_IMPLEMENTATION_LS_IMPL.createLSSerializer();
		lsSerializer.write(node, lsOutput);

		return outputStream.getInputStream();
	}

	//Debugging

	public static void convertToTrace(final Node node, final IBISTracer tracer)
	{
		try
		{
			// The node is only serialized when debug output is enabled. Any failure is logged as a
			// warning and never reaches the caller.
			if (tracer.isDebugEnabled())
			{
				tracer.debug("\nNode:\n##########\n" + convertToString(node) + "\n##########\n");
			}
		}
		catch (Throwable e)
		{
			tracer.warn("Error during printNodeTrace:" + e);
		}
	}


	//Conversion from W3C to XmlObject
	public static XmlObject convertToXMLBeansSchema(Node node){
	  // Returns null for null input and for any failure, including Errors, since Throwable is
	  // caught.
	  if (node == null) return null;
	  try{
		return XmlObject.Factory.parse(convertToInputStream(node));
	  }catch (Throwable e) {
		Tracer.warn("error converting W3C node to XmlObject: " + e);
		return null;
	  }
	}

//	Conversion from XmlObject to W3C
	public static Node convertFrom(XmlObject schema,Document document) throws Exception{
		return convertFrom(schema, document, null);
	}

	//	Conversion from XmlObject to W3C, preserving namespaces
	public static Node convertFrom(XmlObject schema, Document document, final Map<String, String> suggestedNamespaces) throws Exception {
	  // XmlObject is turned into DOM by saving it to bytes and parsing again. Aggressive
	  // namespaces and namespaces-first place the declarations at the top so they survive the
	  // round trip; suggested prefixes only influence the prefix choice.
	  Node schemaNode = null;
	  if (schema != null) {
		try {
			final XmlOptions options= new XmlOptions().setSavePrettyPrint();
			options.setSaveAggressiveNamespaces();
			options.setSaveNamespacesFirst();
			if(suggestedNamespaces!=null){
				options.setSaveSuggestedPrefixes(suggestedNamespaces);
			}
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			schema.save(outputStream, options);
			// Passes the same flag that convertFrom(InputStream) passes for parsing without
			// namespace awareness.
			DocumentBuilder builder = XMLProcessorUtil.getDocumentBuilder(false);
			final Document schemaDoc = builder.parse(new ByteArrayInputStream(outputStream.toByteArray()));
			if (schemaDoc != null) {
				// The result is imported into document but not attached; the caller must append
				// it. A null schema yields null.
				schemaNode = document.importNode(schemaDoc.getDocumentElement(), true);
			}
		} catch (Exception e) {
			Tracer.warn("error converting schema ["+schema+
					"] to W3C document: "+e);
			throw e;
		}
	  }
	  return schemaNode;
	}

	/**
	 * Converts a dom4j element to a W3C element
	 * @param dom4jElementToConvert {@link org.dom4j.Element}
	 * @param deep flag that indicates whether or not to copy down child elements
	 * @return the w3c Node or null if an error occurred, or the argument was null
	 */
	public static org.w3c.dom.Element convertFrom(final Element dom4jElementToConvert, final boolean deep){
	    return toW3CNode(dom4jElementToConvert, deep, null);
	}

	  /**
	   * Parses the given String (xml) to a W3C Document.
	   *
	   * @param xml String representation of the XML data
	   * @return the parsed document
	   * @throws Exception if an error occurs
	   */
	  public static Document convertFrom(String xml) throws Exception {
		  return convertFrom(xml, false);
	  }

	  /**
	   * Parses the given String (xml) to a W3C Document.
	   *
	   * @param xml String representation of the XML data
	   * @param ignoreDTD if <code>true</code>, external DTDs will not be loaded
	   * @return the parsed document
	   * @throws Exception if an error occurs
	   */
	  public static Document convertFrom(String xml, boolean ignoreDTD) throws Exception {
		// External general and parameter entities and XInclude are turned off. With expansion off,
		// entity references remain reference nodes instead of being replaced by their text. An
		// unsupported feature throws, which is logged and rethrown.
		try {
		  DocumentBuilderFactory dbf=XMLProcessorUtil.getDocumentBuilderFactory();
		  dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		  dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		  dbf.setXIncludeAware(false);
		  dbf.setExpandEntityReferences(false);
		  if (ignoreDTD){
		     //ignore external DTDs
		     dbf.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		  }
		  return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		}
		catch (Exception e) {
		  Tracer.error("convertFrom:",e);
		  throw e;
		}
	  }

	/**
	 * Parses the given InputStream to a W3C Document. Parsing is done without namespace awareness.
	 *
	 * @param inputStream the inputstream to parse
	 * @return the parsed document
	 * @throws Exception if an error occurs
	 */
	public static Document convertFrom(InputStream inputStream) throws Exception {
	  return convertFrom(inputStream, false);
	}

	/**
	 * Parses the given InputStream of XML to a W3C Document.
	 *
	 * @param inputStream the inputstream to parse
	 * @param namespaceAware if <code>true</code>, this document builder will be namespace aware
	 * @return the parsed document
	 * @throws Exception if an error occurs
	 */
	public static Document convertFrom(InputStream inputStream, boolean namespaceAware) throws Exception {
	  try {
		return XMLProcessorUtil.getDocumentBuilder(namespaceAware).parse(inputStream);
	  }
	  catch (Exception e) {
		Tracer.error("convertFrom:",e);
		throw e;
	  }
	}

	/**
	 *
	 * @param dom4jElementToConvert {@link org.dom4j.Element} to convert to a w3c dom element.
	 * @param deep flag that indicates whether or not to copy down child elements
	 * @param w3cDomDocumentToImportIn {@link org.w3c.dom.Document} to import the new element into
	 * @return the w3c Node or null if an error occurred, or the argument was null
	 */
	public static org.w3c.dom.Element toW3CNode(final Element dom4jElementToConvert, final boolean deep, final Document w3cDomDocumentToImportIn) {
		if(dom4jElementToConvert == null) {
		    return null;
		}

		org.dom4j.Document doc;
		try {
			// createDocument(element) makes the element the root, which dom4j refuses for an
			// element that already has a parent, so a detached copy is used and the caller's
			// element is left unchanged.
			doc = DocumentHelper.createDocument(dom4jElementToConvert.createCopy());
		} catch (final Exception e) {
			Tracer.error("toW3CNode:",e);
			return null;
		}

		return documentRootElementToW3CElement(doc, deep, w3cDomDocumentToImportIn);
	}

	/**
	 * Convert the “root” {@link org.dom4j.Element} of the given dom4j {@link org.dom4j.Document}
	 * to a w3c dom element.
	 * @param dom4jDoc a {@link org.dom4j.Document} whose root should be converted to a w3c dom element.
	 * @param deep flag that indicates whether or not to copy down child elements
	 * @param w3cDomDocumentToImportIn {@link org.w3c.dom.Document} to import the new element into
	 * @return the w3c Node or null if an error occurred, or the argument was null
	 */
	public static org.w3c.dom.Element documentRootElementToW3CElement(final org.dom4j.Document dom4jDoc,
			final boolean deep, final Document w3cDomDocumentToImportIn) {
		try {
			// Overriding the factory method makes the created document always a Xerces
			// DocumentImpl, like the other documents this class creates.
			final DOMWriter dw = new DOMWriter() {
				@Override
				protected Document createDomDocument(final org.dom4j.Document document) throws DocumentException {
					return new DocumentImpl();
				}
			};

			final Document createdW3CDomDoc = dw.write(dom4jDoc);
			if (createdW3CDomDoc == null || createdW3CDomDoc.getDocumentElement() == null) {
				return null;
			}

			final org.w3c.dom.Element w3cRoot = createdW3CDomDoc.getDocumentElement();
			// make sure w3cRoot nodes (attributes, child-element, ...) are normalized.
			w3cRoot.normalize();
			if(w3cDomDocumentToImportIn != null) {
				// The imported element is owned by the target document but not yet appended to it.
				// Even with deep false, importNode copies the element's attributes.
				return(org.w3c.dom.Element) w3cDomDocumentToImportIn.importNode(w3cRoot, deep);
			}

			// The clone is detached but still owned by the temporary document.
			return(org.w3c.dom.Element)w3cRoot.cloneNode(deep);
		} catch (final Exception e) {
			Tracer.error("documentRootElementToW3CElement:",e);
			return null;
		}
	}

	/**
	 * Create a new {@link Document} with root element with given name.
	 * @param rootElementName cannot be {@code null}.
	 * @return the created document.
	 */
	public static Document createDocument(final String rootElementName) {
		// The root is created with non-namespace createElement, so its getLocalName() is null.
		final Document doc = new DocumentImpl();
		doc.appendChild(doc.createElement(rootElementName));
		return doc;
	}

	/**
	 * Create a new {@link Document} with root element with given name.<br>
	 * Namespace of the root element will also be set OK and prefix set if given {@link QName} has one.
	 * @param rootElementName cannot be {@code null}.
	 * @return the created document.
	 */
	public static Document createDocument(final QName rootElementName) {
		final Document doc = new DocumentImpl();

		// qualified name needs to contain prefix for namespace mapping to work properly
		final String qualifiedName;
		// QName("urn:a", "root", "p") gives "p:root" bound to urn:a. An empty prefix gives "root"
		// in that namespace as the default.
		if (StringUtil.isSet(rootElementName.getPrefix())) {
			qualifiedName = rootElementName.getPrefix() + ":" + rootElementName.getLocalPart();
		}
		else {
			qualifiedName = rootElementName.getLocalPart();
		}
		doc.appendChild(doc.createElementNS(rootElementName.getNamespaceURI(), qualifiedName));

		return doc;
	}

	/**
	 * Search through the given parent node's child nodes for the first node with given localname.
	 *
	 * @return the found W3C node (of type x.getNodeType() == ELEMENT_NODE) or null, if that element was not found
	 */
	public static org.w3c.dom.Element getElementByName(final Node parent, final String localName){
	    final NodeList nList = parent.getChildNodes();
	    for (int size = nList.getLength(), i = 0; i < size; i++){
	        final Node n = nList.item(i);

	        // The name is compared with both the qualified and the local name, so "item" finds
	        // <item> and <p:item>; DOM Level 1 elements without a local name match by node name.
	        // Only direct children are searched, and the first in document order wins.
	        if (n.getNodeType() == Node.ELEMENT_NODE && (localName.equals(n.getNodeName()) || localName.equals(n.getLocalName()))){
	            return (org.w3c.dom.Element)n;
	        }
	    }

	    return null;
	}

	/**
	 * Returns null when no child matches and "" for an empty element.
	 */
	public static String getElementTextByName(final Node parent, final String localName){
	    org.w3c.dom.Element e = getElementByName(parent, localName);
	    if (e != null)
	    	return e.getTextContent();
	    else
	    	return null;
	}

	/**
	 * Search through the given parent node's child nodes for nodes with given localname.
	 *
	 * @return all matching W3C nodes (of type x.getNodeType() == ELEMENT_NODE), might be an empty List.
	 */
	public static List<org.w3c.dom.Element> getElementsByName(final Node parent, final String localName){
		// Always returns a new list, empty if nothing matches; the elements in it are live nodes
		// of the parent's tree.
		final List<org.w3c.dom.Element> eList = new ArrayList<org.w3c.dom.Element>();
		final NodeList nList = parent.getChildNodes();
		for (int size = nList.getLength(), i = 0; i < size; i++){
			final Node n = nList.item(i);

			if (n.getNodeType() == Node.ELEMENT_NODE && (localName.equals(n.getNodeName()) || localName.equals(n.getLocalName()))){
				eList.add((org.w3c.dom.Element)n);
			}
		}

		return eList;
	}

	  /**
	   * searches recursively for a child elements of the
	   * given startNode with the name of elementTag
	   * @param startNode
	   * @param elementTag
	   * @return the node found or null if no elment was found
	   */
	  public static org.w3c.dom.Element searchElementByName(Node startNode, String elementTag){
	      // A non-element start node, including a Document, yields null. The search is
	      // depth-first, the start node itself can match, and only the qualified node name is
	      // compared.
	      if(startNode.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE){
	        return null;
	      }
	      if(startNode.getNodeName().equals(elementTag)){
	          return (org.w3c.dom.Element)startNode;
	      }
	      //search in children
	      org.w3c.dom.NodeList list = startNode.getChildNodes();
	      for(int cnt = 0;cnt < list.getLength();cnt++){
	        if(list.item(cnt).getNodeType() == org.w3c.dom.Node.ELEMENT_NODE){
	          org.w3c.dom.Element foundNode = searchElementByName(list.item(cnt),elementTag);
	          if(foundNode != null){
	            return foundNode;
	          }
	        }
	      }
	      return null;
	  }


	  /**
	   * searches delets all child elements with the given localName
	   * from the parent Node.
	   * No recursive search is done, just directly inside the pasrent nodes children
	   * @param parent the node to search in, must be an separate Element
	   * @param localName the name of the child elements the delete
	   */
	  public static void removeElementsByName(final Node parent, final String localName){
		  // Throws IllegalArgumentException for any non-element parent, including a Document.
		  if (parent.getNodeType() != Node.ELEMENT_NODE) {
			  throw new IllegalArgumentException("Element expected as parent.");
		  }

		  //evaluate all children that have to be removed
		  final org.w3c.dom.NodeList list = ((org.w3c.dom.Element)parent).getElementsByTagName(localName);

		  //remove direct children by name with localName from node perent; backwards since the list is live
		  for (int i = list.getLength() - 1; i >= 0; i--){
			  final Node child = list.item(i);
			  if (child.getParentNode() == parent){
				  parent.removeChild(child);
			  }
		  }
	  }

	//Modification
	  public static org.w3c.dom.Element addElement(final Node parent, final String name){
	    return addElement(parent, name, null);
	  }

	  public static org.w3c.dom.Element addElement(final Node parent, final String name, final boolean textContent){
	    // The boolean is stored as the text "true" or "false".
	    return addElement(parent, name, String.valueOf(textContent));
	  }

	  public static org.w3c.dom.Element addElement(final Node parent, final String name, final String textContent){
	    // parent must be inside a document and must not be the Document itself, because a
	    // Document's owner document is null. The element is created without a namespace.
	    org.w3c.dom.Element el = parent.getOwnerDocument().createElement(name);
	    if(textContent != null){
	      el.appendChild(parent.getOwnerDocument().createTextNode(textContent));
	    }
	    parent.appendChild(el);
	    return el;
	  }

	public static String getXPath(Node node) {
		Stack<Node> stack = new Stack<>();
		StringBuffer buffer = new StringBuffer();
		// "#document" is the DOM node name of a Document node. A detached node is walked up to its
		// topmost ancestor.
		while(node != null && !node.getNodeName().equals("#document"))
		{
			stack.push(node);
			node = node.getParentNode();
		}

		while(!stack.isEmpty())
		{
			node = stack.pop();
			buffer.append(getXPathNodeName(node.getLocalName()));
			int index = getNodeIndex(node);
			buffer.append("[").append(index).append("]");
		}
		return buffer.toString();
	}

	/**
	 * A null local name yields no name step, leaving only the "[n]" index.
	 */
	private static String getXPathNodeName(String nodeName) {
		return nodeName != null ? "/*[local-name()='" + nodeName + "']" : "";
	}

	/**
	 * 1-based position among preceding siblings with the same qualified node name; a parentless
	 * node gets 1.
	 */
	private static int getNodeIndex(Node node) {
		Node parent = node.getParentNode();
		int index = 1;
		if(parent != null)
		{
			NodeList list = parent.getChildNodes();
			int l = list.getLength();
			for(int i = 0; i < l; i++)
			{
				if(list.item(i).equals(node))
					return index;
				if(list.item(i).getNodeName().equals(node.getNodeName()))
					index++;
			}

		}
		return index;
	}

	/**
	 * @return All namespaces that are declared on the given element.
	 * {@link #getNamespaces(org.w3c.dom.Element)} might be the better option for you.
	 */
	public static Map<String, String> getDeclaredNamespaces(final org.w3c.dom.Element element)
	{
		final Map<String, String> namespaces = new HashMap<String, String>();

		return getDeclaredNamespaces(element, namespaces);
	}

	private static Map<String, String> getDeclaredNamespaces(final org.w3c.dom.Element element, final Map<String, String> namespacesMapToAddTo)
	{
		Attr attribute;
		String prefix;
		for(int attrIndex=0; attrIndex < element.getAttributes().getLength(); attrIndex++)
		{
			attribute = (Attr) element.getAttributes().item(attrIndex);

			// Only prefixed declarations are collected; a default namespace declaration ("xmlns"
			// without a colon) is not included.
			if(attribute.getName().startsWith("xmlns:"))
			{
				prefix = attribute.getName().substring("xmlns:".length());
				namespacesMapToAddTo.put(prefix, attribute.getValue());
			}
		}

		return namespacesMapToAddTo;
	}

	/**
	 * @param element The node to add that namespace to {@link org.w3c.dom.Element}
	 * @param prefix The namespace prefix
	 * @param uri The namespace URI "namespace" as a {@link String}
	 * @return The namespace as a attribute node "xmlns:prefix='uri'" {@link Attr}
	 */
	public static Attr addNamespace(final org.w3c.dom.Element element, final String prefix, final String uri)
	{
		return addNamespace(element, prefix, -1, uri);
	}

	/**
	 * Looks for a free or matching "xmlns:" prefix. If prefix "ns" is already bound to a different
	 * URI, "ns0" is tried, then "ns1", and so on. An existing binding to the same URI is returned
	 * rather than duplicated. The returned attribute's name shows the prefix actually used. A null
	 * or empty prefix returns null.
	 */
	private static Attr addNamespace(final org.w3c.dom.Element element, final String prefix, final int prefixSuffixCounter, final String uri)
	{
		if(StringUtil.isNotSet(prefix))
		{
			return null;
		}

		Attr				attribute	= null;
		final StringBuilder xmlNsPrefix = new StringBuilder("xmlns:").append(prefix).append(prefixSuffixCounter > -1 ? String.valueOf(prefixSuffixCounter) : "");

		for(int attrIndex = 0; attrIndex < element.getAttributes().getLength(); attrIndex++)
		{
			attribute = (Attr) element.getAttributes().item(attrIndex);

			if(attribute.getName().equals(xmlNsPrefix.toString()))
			{
				if(attribute.getValue().equals(uri))
				{
					return attribute;
				}
				else
				{
					return addNamespace(element, prefix, prefixSuffixCounter + 1, uri);
				}
			}
		}

		element.setAttribute(xmlNsPrefix.toString(), uri);
		return element.getAttributeNode(xmlNsPrefix.toString());
	}

	/**
	 * Searches the given element for namespaces. Namespaces will be found as long as some of the following conditions holds true:
	 * <ul>
	 *   <li>namespaces is stored in an xmlns attribute on the same level of the given element</li>
	 *   <li>namespace is stored in some parent node of the given element</li>
	 *   <li>namespace is 'expressed' on a child node that is a parent of the given element</li>
	 * </ul>
	 *
	 * @return All namespaces found for the {@link Element}.<br>
	 * PREFIX,NAMESPACE
	 */
	public static Map<String, String> getNamespaces(final org.w3c.dom.Element element)
	{
		final Map<String, String> namespacesMap = new HashMap<String, String>();

		addNamespacesToMap(element, namespacesMap);

		return namespacesMap;
	}

	/**
	 * Ancestors are added first and the element's own declarations last, so the nearest
	 * declaration of a prefix overwrites outer ones. A parentless root element also contributes
	 * its own prefix binding.
	 */
	private static void addNamespacesToMap(final org.w3c.dom.Element element, final Map<String, String> namespacesMapToAddTo)
	{
		if(element == null)
		{
			return;
		}
		else if(element.getParentNode() != null && element.getParentNode().getNodeType() == Node.ELEMENT_NODE)
		{
			addNamespacesToMap((org.w3c.dom.Element) element.getParentNode(), namespacesMapToAddTo);
		}
		else if(element.getParentNode() == null && element.getPrefix() != null && element.getPrefix().length() > 0)
		{
			namespacesMapToAddTo.put(element.getPrefix(), element.getNamespaceURI());
		}

		getDeclaredNamespaces(element, namespacesMapToAddTo);
	}

	//Seems not to work, if node has namespaced prefix like bla=somePrefix or sth,
	//and predicate is namespace=bla addresses the wrong entry
	public static String getXPathNS(Node node, String unique) {
		String xpath = "";
		// Only "true", in any case, enables positions; null disables them.
		boolean isUnique = "true".equalsIgnoreCase(unique);
		if (node != null) {
			while (node != null) {
				if(node.getNodeType()== Node.ATTRIBUTE_NODE){
					String prefix = node.getPrefix();
					if(prefix!=null && !prefix.equals("")){
						prefix = prefix+":";
					}else{
						prefix="";
					}
					xpath = "/@";
					if(node.getNodeName().contains(":")){
						xpath += node.getNodeName();
					}else{
						xpath += prefix+node.getNodeName();
					}
				}else if(node.getNodeType()== Node.ELEMENT_NODE){
					String prefix = node.getPrefix();
					if(prefix!=null && !prefix.equals("")){
						prefix = prefix+":";
					}else{
						prefix="";
					}

					String xpathPart = "/";
					// A name that already contains a prefix is used as it is; otherwise the
					// prefix, if any, is prepended.
					if(node.getNodeName().contains(":")){
						xpathPart += node.getNodeName();
					}else{
						xpathPart += prefix+node.getNodeName();
					}
					if (isUnique) {
						Node parent = node.getParentNode();
						// A position is added whenever the parent has more than one child node of
						// any type, including whitespace text. The third <item> gives "/item[3]",
						// and a single <a> among text nodes still gives "/a[1]".
						if (parent != null &&  parent.getChildNodes().getLength() > 1) {
							int prev_siblings = 1;
							for (Node prev_sibling = node.getPreviousSibling(); null != prev_sibling; prev_sibling = prev_sibling.getPreviousSibling()) {
								if (prev_sibling.getNodeType() == node.getNodeType() && getLocalOrNodeName(prev_sibling).equalsIgnoreCase(getLocalOrNodeName(node))) {
									prev_siblings++;
								}
							}
							xpathPart += "[" + prev_siblings + "]";
						}
					}
					xpath = xpathPart + xpath;
				}
				node = node.getNodeType() == Node.ATTRIBUTE_NODE ? ((Attr) node).getOwnerElement() : node.getParentNode();
			}
		}
		return xpath;
	}

	private static String getLocalOrNodeName(Node node) {
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	/**
	 * Replaces the root element of the given {@link Document} <em>doc</em> with the given
	 * {@link Node} <em>newRoot</em>
	 *
	 * @param doc document. Must not be <code>null</code>.
	 * @param newRoot the new root element. Must not be <code>null</code>.
	 * @return The old root {@link Node} of the {@link Document}.
	 */
	public static Node replaceRootElement(Document doc, Node newRoot)
	{
		// The old root is removed before the new one is appended because a Document may hold only
		// one element child. newRoot must belong to doc, or appendChild throws a
		// WRONG_DOCUMENT_ERR DOMException. doc must have a root element.
		Node oldRoot = doc.getDocumentElement().getParentNode().removeChild(doc.getDocumentElement());

		doc.appendChild(newRoot);

		return oldRoot;
	}

	/**
	 * Instances of this interface can be passed to {@link XmlW3CUtil#visitNodes(Document, NodeVisitor, int)}
	 * to visit individual nodes
	 */
	public static interface NodeVisitor
	{
		public void visitNode(Node nodeToVisit);
	}

	/**
	 * Visit all elements (child elements, sub-child elements, ...) of the given
	 * {@link Document} <em>doc</em> and let the <em>visitor</em> visit every element.
	 *
	 * @param doc The document to visit
	 * @param visitor The visitor for the nodes
	 * @param whatToShow One or some of the following values:
	 * 	org.w3c.dom.traversal.NodeFilter#SHOW_ATTRIBUTE
	 * 	org.w3c.dom.traversal.NodeFilter#SHOW_CDATA_SECTION
	 * 	org.w3c.dom.traversal.NodeFilter#SHOW_COMMENT
	 * 	org.w3c.dom.traversal.NodeFilter#SHOW_DOCUMENT
	 * 	org.w3c.dom.traversal.NodeFilter#SHOW_DOCUMENT_FRAGMENT
	 * 	org.w3c.dom.traversal.NodeFilter#SHOW_DOCUMENT_TYPE
	 * 	org.w3c.dom.traversal.NodeFilter#SHOW_ELEMENT
	 * 	org.w3c.dom.traversal.NodeFilter#SHOW_ENTITY
	 * 	org.w3c.dom.traversal.NodeFilter#SHOW_ENTITY_REFERENCE
	 * 	org.w3c.dom.traversal.NodeFilter#SHOW_NOTATION
	 * 	org.w3c.dom.traversal.NodeFilter#SHOW_PROCESSING_INSTRUCTION
	 * 	org.w3c.dom.traversal.NodeFilter#SHOW_TEXT
	 *
	 * 	with that requested node types only will be visited
	 */
	public static void visitNodes(Document doc, NodeVisitor visitor, int whatToShow)
	{
		// The document must have a root element; otherwise null is passed on and a
		// NullPointerException is thrown.
		visitNodes(doc.getDocumentElement(), visitor, whatToShow);
	}

	/**
	 * Visit all elements (child elements, sub-child elements, ...) of the given
	 * {@link Node} <em>node</em> and let the <em>visitor</em> visit every element.
	 *
	 * @param node The node to visit
	 * @param visitor The visitor for the nodes
	 * @param whatToShow One or some of the following values:
	 * 	org.w3c.dom.traversal.NodeFilter#SHOW_ATTRIBUTE
	 * 	org.w3c.dom.traversal.NodeFilter#SHOW_CDATA_SECTION
	 * 	org.w3c.dom.traversal.NodeFilter#SHOW_COMMENT
	 * 	org.w3c.dom.traversal.NodeFilter#SHOW_DOCUMENT
	 * 	org.w3c.dom.traversal.NodeFilter#SHOW_DOCUMENT_FRAGMENT
	 * 	org.w3c.dom.traversal.NodeFilter#SHOW_DOCUMENT_TYPE
	 * 	org.w3c.dom.traversal.NodeFilter#SHOW_ELEMENT
	 * 	org.w3c.dom.traversal.NodeFilter#SHOW_ENTITY
	 * 	org.w3c.dom.traversal.NodeFilter#SHOW_ENTITY_REFERENCE
	 * 	org.w3c.dom.traversal.NodeFilter#SHOW_NOTATION
	 * 	org.w3c.dom.traversal.NodeFilter#SHOW_PROCESSING_INSTRUCTION
	 * 	org.w3c.dom.traversal.NodeFilter#SHOW_TEXT
	 *
	 * 	with that requested node types only will be visited
	 */
	public static void visitNodes(Node node, NodeVisitor visitor, int whatToShow)
	{
		if(node == null)
		{
			throw new NullPointerException("Given node is null");
		}

		// A Document node has no owner document, so passing a Document here throws
		// IllegalArgumentException; use the Document overload, which starts at the document
		// element.
		Document doc = node.getOwnerDocument();
		if(doc == null)
		{
			throw new IllegalArgumentException("Given node does not have an owner document");
		}

		if(!(doc instanceof DocumentTraversal))
		{
			throw new IllegalArgumentException("Given document implementation does not support traversal");
		}

		// No filter is used, and entity references are not expanded. The start node itself is
		// visited if whatToShow includes its type.
		NodeFilter nodeFilter = null;
		boolean entityReferenceExpansion = false;

		DocumentTraversal traversal = (DocumentTraversal)doc;

		NodeIterator nodeIterator = traversal.createNodeIterator(node, whatToShow, nodeFilter, entityReferenceExpansion);

		Node nodeToVisit = null;
		while( (nodeToVisit = nodeIterator.nextNode()) != null)
		{
			visitor.visitNode(nodeToVisit);
		}
	}

	public static void getDocumentWithSpecialChars(StringWriter stringOut, Document document)
	{

		if(document != null)
		{
			// The output format is derived from the document. An IOException is only logged, so
			// stringOut may hold partial output.
			OutputFormat format = new OutputFormat(document);
			XMLSerializer serializer = new XMLSerializer(stringOut, format);
			try
			{
				serializer.serialize(document);
			}
			catch (IOException ex)
			{
				Tracer.error("Exception ignored within XML serialization", ex);
			}
		}
	}

	/**
	 * Iterates over all namespace URIs in "xmlns:" attributes. In case a namespace
	 * URI in such an attribute does not contain a scheme (i.e. prefix before :<br>),
	 * The whole given {@link Node} tree will be iterated and such URIs are changed by
	 * prepending "urn:ESCAPED:" to the namespace URI.
	 */
	public static void escapeNamespaceURIsWithNoScheme(Node node)
	{
	  escapeOrUnespaceNamespaceURIsWithNoScheme(node, true /*do escape*/);
	}

	/**
	 * Iterates over all namespace URIs in "xmlns:" attributes and looks for URIs
	 * in which "urn:ESCAPED:" is prepended. If found, it is removed.
	 */
	public static void unescapeNamespaceURIsWithNoScheme(Node node)
	{
		escapeOrUnespaceNamespaceURIsWithNoScheme(node, false /*do no escape*/);
	}

	private static void escapeOrUnespaceNamespaceURIsWithNoScheme(Node node, final boolean doEscape)
	{
		String escapeString = "urn:ESCAPED:";

		NodeVisitor visitor = new NodeVisitor()
		{
			public void visitNode(Node nodeToVisit)
			{
				//only elements are visited
				org.w3c.dom.Element element = (org.w3c.dom.Element)nodeToVisit;
				Attr attribute;
				for(int attrIndex=0; attrIndex < element.getAttributes().getLength(); attrIndex++)
				{
					attribute = (Attr) element.getAttributes().item(attrIndex);

					if(attribute.getName().startsWith("xmlns:"))
					{
						if(doEscape && !attribute.getValue().contains(":"))
						{
							attribute.setValue(escapeString + attribute.getValue());
						}
						else if(!doEscape && attribute.getValue().startsWith(escapeString))
						{
							attribute.setValue(attribute.getValue().substring(escapeString
									.length()));
						}
					}
				}
			}
		};
		visitNodes(node, visitor, org.w3c.dom.traversal.NodeFilter.SHOW_ELEMENT);
	}


	/**
	 * Checks if the given <em>elementText</em> is set. If so, a new ELement with given <em>elementName</em>
	 * is created under the given <em>parentElement</em> with textnode <em>elementText</em> child
	 * 
	 * @param parentElement The node that is used as parent of the new Node {@link org.w3c.dom.Element}
	 * @param elementName The name of the element to create if <em>elementText</em> is set {@link String}
	 * @param elementText The text of the element to create {@link String} 
	 */
	public static void addNewElementIfTextIsSet(org.w3c.dom.Element parentElement, String elementName, String elementText)
	{
		if(parentElement.getOwnerDocument() == null)
			throw new IllegalArgumentException("addNewElementIfTextIsSet: parentNode "+parentElement.getNodeName()+" must have an owner document");
		
		// A null or empty text adds nothing at all.
		if(StringUtil.isNotSet(elementText))
			return;
		
		org.w3c.dom.Element newElement = parentElement.getOwnerDocument().createElement(elementName);
		parentElement.appendChild(newElement);
		newElement.appendChild(parentElement.getOwnerDocument().createTextNode(elementText));
	}
	
	/**
	 * Adds a element as child to the given parent element.
	 * 
	 * @param parentElement
	 * @param elementName
	 * @return the newly created element
	 */
	public static org.w3c.dom.Element addNewElement(org.w3c.dom.Element parentElement, String elementName){
		if(parentElement.getOwnerDocument() == null)
			throw new IllegalArgumentException("addNewElement: parentNode "+parentElement.getNodeName()+" must have an owner document");
		
		org.w3c.dom.Element newElement = parentElement.getOwnerDocument().createElement(elementName);
		parentElement.appendChild(newElement);
		
		return newElement;
	}
	
	/**
	 * Adds a element with a attribute
	 * @param parentElement
	 * @param elementName
	 * @param attributeName
	 * @param attributeValue
	 * @return the newly created element
	 */
	public static org.w3c.dom.Element addNewElementWithAttribute(org.w3c.dom.Element parentElement, String elementName, String attributeName, String attributeValue){
		if(parentElement.getOwnerDocument() == null)
			throw new IllegalArgumentException("addNewElementWithAttribute: parentNode "+parentElement.getNodeName()+" must have an owner document");
		
		org.w3c.dom.Element newElement = parentElement.getOwnerDocument().createElement(elementName);
		// The attribute is set only when the name is non-null and the value is set; an empty value
		// leaves the element without it.
		if(attributeName != null && StringUtil.isSet(attributeValue))
			newElement.setAttribute(attributeName,attributeValue);

		parentElement.appendChild(newElement);
		
		return newElement;
	}
}

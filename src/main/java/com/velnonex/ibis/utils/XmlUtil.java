package com.velnonex.ibis.utils;

import com.ctc.wstx.stax.WstxInputFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.xml.SAXReaderPool;
import com.velnonex.ibis.utils.xml.StAXUtils;
import com.sun.xml.util.XmlChars;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;

import net.sf.saxon.serialize.charcode.XMLCharacterData;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.dom4j.Attribute;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.Text;
import org.dom4j.Visitor;
import org.dom4j.VisitorSupport;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.dom4j.util.NodeComparator;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 *
 * This class offers to convert a String to a Document.
 *
 *
 */
public class XmlUtil
{


  private final static IBISTracer Tracer = IBISTracer.getTracer(XmlUtil.class);

  /**
   * String that is added in front of a URI string that has no scheme to avoid problems with URIs that have no scheme (e.g. http)
   */
  public final static String ESCAPE_STRING_FOR_NOSCHEME_URI = "urn:ESCAPED:";

  public static final String SCHEMA_INSTANCE = "http://www.w3.org/2001/XMLSchema-instance";
  public static final String UTF8_ENCODING = "UTF-8";

  public static final String ISO_ENCODING = "ISO-8859-1";

  public static final String SOAP11_ENVELOPE_NAMESPACE_URI = "http://schemas.xmlsoap.org/soap/envelope/";
  public static final String SOAP12_ENVELOPE_NAMESPACE_URI = "http://www.w3.org/2003/05/soap-envelope";

  private static final TransformerFactory transformerFactory = TransformerFactory.newInstance();

  private static final WstxInputFactory MINIMAL_INPUT_FACTORY = new WstxInputFactory();

  /**
   * Message key shared by all parse failures of the getDocument overloads.
   */
  private static final String DOCUMENT_PARSE_EXCEPTION_MSG = "DocumentParseException";

  static {
      // The shared factory only has to reach the first tags. It does no validation, DTD or
      // external entity processing, coalescing or entity replacement, so no external resource is
      // loaded while sniffing. All callers see these settings.
      MINIMAL_INPUT_FACTORY.setProperty(XMLInputFactory.IS_VALIDATING, Boolean.FALSE);
      MINIMAL_INPUT_FACTORY.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
      MINIMAL_INPUT_FACTORY.setProperty(XMLInputFactory.IS_COALESCING, Boolean.FALSE);
      MINIMAL_INPUT_FACTORY.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.FALSE);
      MINIMAL_INPUT_FACTORY.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      MINIMAL_INPUT_FACTORY.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
  }

  /**
   * Only static members; the class is not meant to be instantiated.
   */
  private XmlUtil()
  {
    super();
    // nothing to do
  }

  /**
   * The caller owns and must close both the returned reader and the stream.
   */
  public static XMLStreamReader createMinimalXMLStreamReader(InputStream inputStream) throws XMLStreamException {
      return MINIMAL_INPUT_FACTORY.createXMLStreamReader(inputStream);
  }


    public static boolean isXml(String value) {
        return isXml(new StringReader(value));
    }

    /**
     * Parsing stops at the first start tag, so only the text up to it is checked: "<a>" without an
     * end tag still counts as XML. Any failure gives false, and the reader is closed in every
     * case.
     */
    public static boolean isXml(Reader reader) {
        XMLStreamReader parser = null;
        try {
            parser = MINIMAL_INPUT_FACTORY.createXMLStreamReader(reader);
            return readerContainsStartDocumentOrElement(parser);
        } catch (Exception e) {
            return false;
        } finally {
            StAXUtils.closeReaderQuietly(parser);
            IBISPluginStreamUtils.close(reader);
        }
    }

    /**
     * Same rule as for the Reader: only the text up to the first start tag is parsed, and the
     * stream is always closed.
     */
    public static boolean isXml(InputStream inputStream) {
        XMLStreamReader parser = null;
        try {
            parser = MINIMAL_INPUT_FACTORY.createXMLStreamReader(inputStream);
            return readerContainsStartDocumentOrElement(parser);
        } catch (Exception e) {
            return false;
        } finally {
            StAXUtils.closeReaderQuietly(parser);
            IBISPluginStreamUtils.close(inputStream);
        }
    }


    public static String getFirstInvalidXMLCharacterAsHexString(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int codePoint;
            if (Character.isHighSurrogate(c)) {
                if (i == text.length() - 1) {
                    return Integer.toHexString(c);
                }
                //low surrogate follows
                i++;
                codePoint = Character.toCodePoint(c, text.charAt(i));
            } else {
                codePoint = c;
            }
            if (!isValidXMLCharacter(codePoint)) {
                return Integer.toHexString(codePoint);
            }
        }
        return null;
    }

    /**
     * Uses XML 1.0 rules: 0x9 and 0x20 are valid, 0x1 and 0xFFFE are not.
     */
    public static boolean isValidXMLCharacter(int ch) {
        return XMLCharacterData.isValid10(ch);
    }

    /**
     * Parses only up to the first start tag. Gives null when there is no element or on any error.
     * The stream is always closed.
     */
    public static QName getRootElementQName(InputStream inputStream) {
        XMLStreamReader parser = null;
        try {
            parser = MINIMAL_INPUT_FACTORY.createXMLStreamReader(inputStream);
            if (StAXUtils.proceedToNextStartElement(parser)) {
                return new QName(parser.getNamespaceURI(), parser.getLocalName(), parser.getPrefix());
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            StAXUtils.closeReaderQuietly(parser);
            IBISPluginStreamUtils.close(inputStream);
        }
    }

    /**
     * Parses the whole document; getDocument closes the stream.
     */
    public static Element getRootElement(InputStream input) throws VelnonexException{
        Document doc = getDocument(input);
        return doc.getRootElement();
    }

    /**
     * returns the used encoding from the xml stream.
     * Returns UTF-8 if the xml doesn't contain an encoding declaration.
     * @param inputStream
     * @return
     */
    public static String getXMLEncoding(InputStream inputStream) {
        // Only XMLStreamException gives null here, while the Reader overload turns any exception
        // into null. The stream is always closed.
        XMLStreamReader parser = null;
        try {
            parser = MINIMAL_INPUT_FACTORY.createXMLStreamReader(inputStream);
            return getXMLEncoding(parser);
        } catch (XMLStreamException e) {
            //not used, the stream can not be parsed correctly
            return null;
        } finally {
            StAXUtils.closeReaderQuietly(parser);
            IBISPluginStreamUtils.close(inputStream);
        }
    }

    public static String getXMLEncoding(Reader reader) {
        XMLStreamReader parser = null;
        try {
            parser = MINIMAL_INPUT_FACTORY.createXMLStreamReader(reader);
            return getXMLEncoding(parser);
        } catch (Exception e) {
            //not used, the stream can not be parsed correctly
            return null;
        } finally {
            StAXUtils.closeReaderQuietly(parser);
            IBISPluginStreamUtils.close(reader);
        }
    }

    /**
     * The encoding is returned as declared, so "iso-8859-1" keeps its case. No declaration, or no
     * element at all, gives "UTF-8".
     */
    private static String getXMLEncoding(XMLStreamReader parser) throws XMLStreamException {
        //walk to the start document or the first element (versus comment, doctype, ...)
        if (readerContainsStartDocumentOrElement(parser)) {
            String xmlEncoding = parser.getCharacterEncodingScheme();
            if (StringUtil.isSet(xmlEncoding)) {
                return xmlEncoding;
            } else {
                //no encoding declared
                return UTF8_ENCODING;
            }
        } else {
            //no start document or element found
            return UTF8_ENCODING;
        }
    }

    /**
     * walks the reader to the end or until a start doc or element is found and returns true if there was a start doc or element
     */
    public static boolean readerContainsStartDocumentOrElement(XMLStreamReader parser) throws XMLStreamException {
        // Consumes events. On true the parser stays on the event it found, so callers can read its
        // data. Exceptions from malformed input propagate.
        int type = parser.next();
        while (type != XMLStreamReader.END_DOCUMENT) {
            if (type == XMLStreamReader.START_DOCUMENT || type == XMLStreamReader.START_ELEMENT) {
                return true;
            }
            type = parser.next();
        }
        return false;
    }

    /**
     * @return {@code prefix:localpart} if applicable, othwerwise {@code localpart}.
     */
    public static String getQNameString(QName qName) {
        if (qName.getPrefix() != null && !"".equals(qName.getPrefix())) {
            return qName.getPrefix() + ":" + qName.getLocalPart();
        } else {
            return qName.getLocalPart();
        }
    }

    /**
     * @return Either {@code prefix:localpart} if the prefix attribute exists,
     *  otherwise {@code prefix:localpart} if the namespace exists in the given map,
     *  otherwise {@code localpart}.
     */
    public static String getQNameString(QName qName, Map<String, String> namespacesMap) {
        if (qName.getPrefix() != null && !"".equals(qName.getPrefix())) {
            return qName.getPrefix() + ":" + qName.getLocalPart();
        } else if (namespacesMap != null && StringUtil.isSet(qName.getNamespaceURI())) {
            // When several prefixes share the URI, the first in the map's iteration order is used.
            for (Map.Entry<String, String> entry : namespacesMap.entrySet()) {
                if (qName.getNamespaceURI().equals(entry.getValue())) {
                    return entry.getKey() + ":" + qName.getLocalPart();
                }
            }
        }
        return qName.getLocalPart();
    }

    /**
     * namespacesMap must be non-null and writable, because an unknown URI is added under a new
     * prefix. With {ns1 -> urn:a}, the QName {urn:b}x gives "ns2:x" and the map gains ns2 ->
     * urn:b. A QName without a URI gives its local part.
     */
    public static String getQNameStringWithPrefixFromMap(QName qName, Map<String, String> namespacesMap) {
        if (StringUtil.isSet(qName.getNamespaceURI())) {
            //is the QName namespace URI somewhere defined?
            for (Map.Entry<String, String> entry : namespacesMap.entrySet()) {
                if (qName.getNamespaceURI().equals(entry.getValue())) {
                    return entry.getKey() + ":" + qName.getLocalPart();
                }
            }
            //not defined for the given schema
            //find a non-existing namespace prefix
            int i = 1;
            // The loop stops at the lowest free nsN with N >= 1.
            String prefix = "ns" + i;
            while(namespacesMap.containsKey(prefix)) {
                prefix = "ns" + i++;
            }
            //add namespace to the schema
            namespacesMap.put(prefix, qName.getNamespaceURI());
            //return the QName string with the newly added namespace prefix
            return prefix + ":" + qName.getLocalPart();
        } else {
            //no namespace URI: no prefix
            return qName.getLocalPart();
        }
    }

    /**
     * The namespace URI, the local name and, if set, the prefix are taken over to the result QName.
     */
    public static QName getQName(org.dom4j.QName dom4jQName) {
        // A dom4j QName with an empty URI becomes a plain local name and drops any prefix.
        QName resultQName;
        if (StringUtil.isSet(dom4jQName.getNamespaceURI())) {
            String prefix = dom4jQName.getNamespacePrefix();
            if (StringUtil.isSet(prefix)) {
                resultQName = new QName(dom4jQName.getNamespaceURI(), dom4jQName.getName(), prefix);
            } else {
                resultQName = new QName(dom4jQName.getNamespaceURI(), dom4jQName.getName());
            }
        } else {
            //default namespace or no namespace -> no namespace prefix
            resultQName = new QName(dom4jQName.getName());
        }
        return resultQName;
    }

    /**
     * "xs:string" with xs in the map gives that URI and prefix. An unbound prefix is logged and
     * dropped, which leaves a QName in no namespace. A name without ':' is also in no namespace.
     */
    public static QName getQName(String qualifiedName, Map<String, String> namespacesMap) {
        QName qName = null;
        //get prefix
        int i = qualifiedName.indexOf(':');
        if (i > -1) {
            String prefix = qualifiedName.substring(0, i);
            String localPart = qualifiedName.substring(i + 1);
            if (namespacesMap.containsKey(prefix)) {
                qName = new QName(namespacesMap.get(prefix), localPart, prefix);
            } else {
                Tracer.warn("getQName(): Namespace URI for type '" + qualifiedName + "' not found in given namespaces map!");
                qName = new QName(localPart);
            }
        } else {
            qName = new QName(qualifiedName);
        }
        return qName;
    }
    /**
     * @param qualifiedName A prefixed qualified name.
     * @return A QName for known global variables types or <code>null</code> otherwise.
     */
    public static QName getQNameGlobalVariable(String qualifiedName) {
        // Only the prefixes "xs" and "is" are known. Other prefixes, names without ':' and null
        // give null.
        QName qName = null;
        if (qualifiedName != null) {
            int i = qualifiedName.indexOf(':');
            if (i > -1) {
                String localPart = qualifiedName.substring(i + 1);
                //get prefix
                if (qualifiedName.startsWith("xs:")) {
                    qName = new QName("http://www.w3.org/2001/XMLSchema", localPart, "xs");
                } else if (qualifiedName.startsWith("is:")) {
                    qName = new QName("http://velnonex.com/variables/types",  localPart, "is");
                }
            }
        }
        return qName;
    }

    /**
     * Adds a namespace prefix to a QName based on the schema namespaces map and an existing variable prefix.
     * <br/>If a QName is not in a namespace, then it is returned without modification.
     * @param qName A QName.
     * @param namespaces A namespaces (prefix-uri) map where to find namespaces.
     * @param createNewPrefixIfNeeded If there is no prefix and the namspace was not found in the namespaces map, create a new prefix?
     * @return The QName with prefix(if found or created).
     */
    public static QName getQNameWithPrefix(QName qName, Map<String, String> namespaces, boolean createNewPrefixIfNeeded) {
        // The map is only read; a newly made prefix is not added to it.
        if (StringUtil.isNotSet(qName.getNamespaceURI()) || StringUtil.isSet(qName.getPrefix()) || namespaces == null) {
            //in no namespace or has namespace with prefix: do nothing
            return qName;
        } else {
            //find namespace URI in schema
            String prefix = getMapKey(qName.getNamespaceURI(), namespaces);
            if (StringUtil.isNotSet(prefix)) {
                if (createNewPrefixIfNeeded) {
                    //not defined for the given schema
                    //find a non-existing namespace prefix
                    int i = 1;
                    prefix = "ns" + i;
                    while(namespaces.containsKey(prefix)) {
                        prefix = "ns" + i++;
                    }
                } else {
                    //return element, don't modify
                    return qName;
                }
            }
            return new QName(qName.getNamespaceURI(), qName.getLocalPart(), prefix);
        }
    }

    /**
     * @param qualifiedName A qualifiedName.
     * @param namespaceURI A namespace URI.
     * @return A dom4j QName for the given qualified name in the given namespace.
     */
    public static org.dom4j.QName getDom4JQName(String qualifiedName, String namespaceURI) {
      // Without a prefix the QName gets a Namespace with prefix "" for namespaceURI, that is, the
      // default namespace.
      String prefix = getPrefix(qualifiedName);
      if (StringUtil.isNotSet(prefix)) {
        // no prefix
        return new org.dom4j.QName(qualifiedName, new Namespace(prefix, namespaceURI));
      } else {
        // with prefix
        return new org.dom4j.QName(getLocalName(qualifiedName), new Namespace(prefix, namespaceURI), qualifiedName);
      }
    }

    /**
     * @param qualifiedName A qualified name.
     * @return It's prefix if it has one, otherwise <code>""</code>.
     */
    public static String getPrefix(String qualifiedName) {
        // With i > 0, a leading ':' gives the prefix "", while getLocalName still strips it, so
        // ":x" has prefix "" and local name "x".
        int i = qualifiedName.indexOf(':');
        if (i > 0) {
            return qualifiedName.substring(0, i);
        }
        return "";
    }

    /**
     * @param qualifiedName A qualified name.
     * @return The local name part or the given name if it has no prefix.
     */
    public static String getLocalName(String qualifiedName) {
        int namespaceSeparatorIndex = qualifiedName.indexOf(':');
        if (namespaceSeparatorIndex >= 0) {
            return qualifiedName.substring(namespaceSeparatorIndex + 1);
        }
        return qualifiedName;
    }

    /**
     * Returns the first defined prefix found for the given namespace URI in the namespaces map.
     * @param namespaceURI The namespace URI.
     * @param namespaces Namespaces (prefix-uri) where to search for prefix for the namespace.
     * @return The prefix for the given namespace URI or <code>null</code> if not defined in the namespaces.
     */
    public static String getPrefixForURI(String namespaceURI, Map<String, String> namespaces) {
        return getMapKey(namespaceURI, namespaces);
    }

    /**
     * Tries to return the targetPrefix, if already used a prefix1 is suggested. If prefix1 is also already used, a prefix2 is suggested, etc.
     * @param otherPrefixes Prefixes that already exists, these can not be used.
     * @param targetPrefix Target prefix if it is not already defined.
     * @return A non-existing prefix.
     */
    public static String getNextPrefix(Set<String> otherPrefixes, String targetPrefix) {
        // A taken "tns" gives "tns1", then "tns2" and so on.
        if (!otherPrefixes.contains(targetPrefix)) {
            return targetPrefix;
        } else {
            int i = 1;
            while (otherPrefixes.contains(targetPrefix + i)) {
                i++;
            }
            return targetPrefix + i;
        }
    }

    /**
     * A QName with the same qualified name and prefix might represent different namespaces in different QName lists.
     * This can occur if the QName(s) are read from different schemas with different namespaces maps.
     * This method normalized the prefixes so that the same prefix is always used only for the same namespace URI
     * (that is not empty but namespace prefixes[if existing] and namespace URIs must be valid since taken from existing schemas).
     * @param namespaceMapToGetPrefixesFrom The namespaceMap used to get the namespace prefixes from, should be a blank map
     * or a map with predefined mapping to orient. Can be <code>null</code>.
     * @return A list of qNames with normalized(same namespace -> always same prefix) prefixes.
     * A new QName list is returned so the originally given qNameList is returned unmodified.
     */
    public static List<QName> normalizeQNamePrefixes(List<QName> qNameList, Map<String, String> namespaceMapToGetPrefixesFrom) {
        // A null list gives an empty list. Without a map, the first prefix seen for each URI is
        // taken from the input, skipping prefixes or URIs already recorded. A map that is passed
        // in is used directly and receives every pair assigned in the result.
        if (qNameList == null) {
            return new ArrayList<QName>();
        }
        Map<String, String> usedNamespaces;
        if (namespaceMapToGetPrefixesFrom == null) {
            usedNamespaces = new HashMap<String, String>();
            //get namespace prefixes already in use
            for (QName qName : qNameList) {
                if (StringUtil.isSet(qName.getPrefix()) && !usedNamespaces.containsValue(qName.getNamespaceURI())
                    && !usedNamespaces.containsKey(qName.getPrefix())) {
                    usedNamespaces.put(qName.getPrefix(), qName.getNamespaceURI());
                }
            }
        } else {
            usedNamespaces = namespaceMapToGetPrefixesFrom;
        }
        return generateNewQNameList(qNameList, usedNamespaces);
    }

    /**
     * Walks the list in order and uses usedNamespaces as running state, so the pairs emitted for
     * earlier QNames decide what later ones get. A QName is rebuilt when it has no prefix, when
     * its URI is already bound to another prefix, or when its prefix is bound to another URI. With
     * {p -> urn:b}, the QName p:x in urn:a becomes ns1:x if urn:a is unbound, and the map gains
     * ns1 -> urn:a.
     */
    private static List generateNewQNameList(List<QName> qNameList, Map<String, String> usedNamespaces) {
        List<QName> newQNameList = new ArrayList<QName>(qNameList.size());
        for (QName qName : qNameList) {
            if (StringUtil.isNotSet(qName.getPrefix())
                || (!usedNamespaces.containsKey(qName.getPrefix()) && usedNamespaces.containsValue(qName.getNamespaceURI()))
                //if the prefix is used for another namespace URI(might go on searching the prefix for the given namespace or overwrite the prefix)
                || (usedNamespaces.containsKey(qName.getPrefix()) && !usedNamespaces.get(qName.getPrefix()).equals(qName.getNamespaceURI()))
                ) {
                //the given namespace URI is already represented by another prefix, a new QName is generated
                String prefix = getMapKey(qName.getNamespaceURI(), usedNamespaces);
                // A fresh prefix is made only when no prefix is bound to the URI. The loop stops
                // at the lowest free nsN with N >= 1.
                if (prefix == null) {
                    //the given namespace URI has no prefix defined: find a non-existing/unused namespace prefix
                    int i = 1;
                    prefix = "ns" + i;
                    while(usedNamespaces.containsKey(prefix)) {
                        prefix = "ns" + i++;
                    }
                }
                qName = new QName(qName.getNamespaceURI(), qName.getLocalPart(), prefix);
            }
            //else: the namespace is already represented by the same prefix as in the given qName: the given qName can directly be used
            usedNamespaces.put(qName.getPrefix(), qName.getNamespaceURI());
            // The put above runs for every QName, so a QName kept unchanged also registers its own
            // pair.
            newQNameList.add(qName);
        }

        return newQNameList;
    }

    /**
     * Uses an inefficient search in the given map to get the key of a given value.
     * @param mapValue The map value to find.
     * @param map The map where to find the mapValue mapped to a key and return it.
     * @return The key to the first found mapValue or <code>null</code>.
     */
    private static <K, V> K getMapKey(V mapValue, Map<K, V> map) {
        // Linear search in the map's iteration order. When several keys share the value, which key
        // is returned depends on the map type.
        for (Map.Entry<K, V> entry : map.entrySet()){
            if(entry.getValue().equals(mapValue)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * This method is used to get a non-prefix-used prefix from the namespaces defined in the element and their parents. <br/>
     * One might expect that this functionality is already offered by dom4j. Actually,
     * dom4j allows adding namespaces with already used prefixes or the same prefix for a different namespace URI.
     *
     * @param element The element to which (<code>element.addNameSpace(prefix, namespaceURI)</code>) to add the namespace if needed.
     * @param desiredPrefix The desired prefix, "ns" is used if it is empty.
     * @param namespaceURI A non <code>null</code> namespace URI.
     * @return The suggested prefix.
     */
    public static String addNamespacePrefixSafe(Element element, String desiredPrefix, String namespaceURI) {
      //make sure the desiredPrefix has a value to work with if so
      String prefix = desiredPrefix;
      // A URI already in scope always returns its existing prefix, even when it differs from
      // desiredPrefix. A desired prefix bound to another URI gets the lowest free counter, so
      // "tns" taken gives "tns1".
      if (prefix == null || prefix.length() == 0) {
        prefix = "ns";
      }
      //use prefix from the same namespace URI if exist
      if (element.getNamespaceForURI(namespaceURI) != null) {
        return element.getNamespaceForURI(namespaceURI).getPrefix();
      }
      //the prefix is free
      if(element.getNamespaceForPrefix(prefix) == null) {
        element.addNamespace(prefix, namespaceURI);
      } else if(!element.getNamespaceForPrefix(prefix).getURI().equals(namespaceURI)) {
        int i = 1;
        String prefixToUse = prefix + i;
        while(element.getNamespaceForPrefix(prefixToUse) != null) {
          prefixToUse = prefix + i++;
        }
        prefix = prefixToUse;
        element.addNamespace(prefix, namespaceURI);
      }
      //in all other cases, the prefix is already defined correctly and doesn't need to be added
      return prefix;
    }



    /**
       * Change a namespace to a new namespace.
       * <br/>Calls {@link #changeElementQNames(Element, Namespace, Namespace, boolean)} with
       * <code>forceNewNSUriOnElementsWithNewNSPrefix=true</code>.<br/>
       * @param nsParent The highest element containing the QNames of which the namespace will be changed. Not <code>null</code>.
       * @param nsToBeChanged The namespace to be changed to 'newPrefix/newNSUri'.
       * @param newNSPrefix The new prefix, maybe <code>null</code> or blank for default namespace.
       * @param newNSUri The new namespace URI. Not <code>null</code>.
       * @return The new namespace with <code>newNSPrefix</code> for <code>newNSUri</code>.
       * @see #changeElementQNames(Element, Namespace, Namespace, boolean)
       * @see #replaceDefaultNamespaceWithPrefixedNamespace(Element)
       */
      public static Namespace changeNamespace(Element nsParent, Namespace nsToBeChanged, String newNSPrefix, String newNSUri) {
          // Order matters. The QNames are changed while nsToBeChanged still equals the elements'
          // namespaces. Only then is the old declaration removed from nsParent and the new one
          // declared there, if it is not already present.
          Namespace newNamespace = DocumentHelper.createNamespace(newNSPrefix, newNSUri);
          // True also moves elements that already use newNSPrefix, whatever their URI, to
          // newNSUri.
          boolean forceNewNSUriOnElementsWithNewNSPrefix = true;
          changeElementQNames(nsParent, nsToBeChanged, newNamespace, forceNewNSUriOnElementsWithNewNSPrefix);
          nsParent.remove(nsToBeChanged);
          addNamespaceIfNeeded(nsParent, newNamespace);
          return newNamespace;
      }


    /**
     * This method is used to correctly transform a default namespace element to a element with prefixed namespace.
     * @param startingElement The document root.
     */
    public static void replaceDefaultNamespaceWithPrefixedNamespace(Element startingElement) {
        // Each element is handled before its children, so a nested default declaration is handled
        // at the element that declares it. Attributes are not touched.
        Namespace defaultNamespace = startingElement.getNamespaceForPrefix(""); //the default namespace
        if (defaultNamespace != null && StringUtil.isSet(defaultNamespace.getURI())) {
            //do exist:
            String newNSPrefix = null;
            // An existing prefixed declaration of the same URI is reused, so the URI does not get
            // a second prefix.
            List<Namespace> namespacesForURI = startingElement.getNamespacesForURI(defaultNamespace.getURI());
            for (Namespace namespaceForURI : namespacesForURI) {
                if (StringUtil.isSet(namespaceForURI.getPrefix())) {
                    //try to find a existing(defined) prefix for this namespace URI
                    newNSPrefix = namespaceForURI.getPrefix();
                    break;
                }
            }
            // Otherwise the new prefix avoids every prefix in scope.
            if (newNSPrefix == null) {
                //if there is none, find a new prefix in all namespaces for the namespace
                newNSPrefix = getDistinctNewPrefix(getNamespaces(startingElement).keySet());
            }
            //now actually change the namespace and change the element QNames
            changeNamespace(startingElement, defaultNamespace, newNSPrefix, defaultNamespace.getURI());
        }
        //recursion
        Iterator<Element> iterator = startingElement.elementIterator();
        while (iterator.hasNext()) {
            replaceDefaultNamespaceWithPrefixedNamespace(iterator.next());
        }
    }

    /**
     * Gets a new prefix (ns, ns1, ns2, ...)
     * that is not already in use in the given prefixes.
     * @param alreadyUsedPrefixes The prefixes already in use
     * @return A distinct new namespace prefix.
     */
    private static String getDistinctNewPrefix(Set<String> alreadyUsedPrefixes) {
        // Candidates are "ns", "ns1", "ns2" and so on: with "ns" and "ns1" in use, the result is
        // "ns2".
        String prefix = "ns";
        int i = 1;
        while (alreadyUsedPrefixes.contains(prefix)) {
            prefix = "ns" + i++;
        }
        return prefix;
    }

    /**
     * Traverse downstream the document and change the QName of every element
     * that has the given namespace oldNS to the new name specified with newNS.
     *
     * @param startingElement the root node to be navigated
     * @param oldNS the old namespace
     * @param newNS the new namespace
     * @param forceNewNSUriOnElementsWithNewNSPrefix Whether elements that already have the prefix of newNS
     * should also get the namespace newNS.
     * @see #changeNamespace(Element, Namespace, String, String)
     */
    public static void changeElementQNames(Element startingElement, Namespace oldNS, Namespace newNS, boolean forceNewNSUriOnElementsWithNewNSPrefix) {
      // Debug output only; this check does not change the tree.
      if (Tracer.isDebugEnabled()) {
          //warn when duplicating namespaces are probable to occur, these are to single print messages because they might not always be real errors
          if (!forceNewNSUriOnElementsWithNewNSPrefix
                  && !startingElement.getNamespace().equals(oldNS)
                  && startingElement.getNamespace().getPrefix().equals(newNS.getPrefix())
                  && !startingElement.getNamespace().getURI().equals(newNS.getURI())) {
              Tracer.debug("changeElementQNames() on element '"
                    + startingElement.getName() + "': beware of namespace conflicts if newNS [" + newNS + "] is added to the element.");
          }
      }
      // Namespace equality compares prefix and URI, so an element in the same URI under another
      // prefix is left alone.
      if(startingElement.getNamespace().equals(oldNS)
              || (forceNewNSUriOnElementsWithNewNSPrefix && startingElement.getNamespace().getPrefix().equals(newNS.getPrefix()))
              ) {
        List<Namespace> declaredNamespaces = startingElement.declaredNamespaces();
        ListIterator<Namespace> iterator = declaredNamespaces.listIterator();
        // Declarations equal to the element's old namespace are replaced in place and keep their
        // position among the declarations.
        while(iterator.hasNext()) {
          Namespace declaredNamespace = iterator.next();
          if(declaredNamespace.equals(startingElement.getNamespace())) {
            iterator.set(newNS);
          }
        }
        // Only the namespace changes; the local name stays.
        startingElement.setQName(new org.dom4j.QName(startingElement.getName(), newNS));
      }
      // Children are always visited, even when this element was not changed, so matches deeper in
      // the tree are still found.
      Iterator<Element> iterator = startingElement.elementIterator();
      while(iterator.hasNext()) {
        Element child = iterator.next();
        changeElementQNames(child, oldNS, newNS, forceNewNSUriOnElementsWithNewNSPrefix);
      }
    }

    /**
     * Remove the given namespace (by its object equality) from the document fragment
     * starting from startingElement downstream.
     * To remove namespaces in a document, pass the root element of the document.
     *
     * @param nsParent
     *            the root node to be navigated
     * @param namespaceToRemove
     *            the namespace to remove
     */
    public static void removeNamespace(Element nsParent, Namespace namespaceToRemove) {
      // Elements in the namespace move to no namespace, and matching declarations below are
      // replaced by Namespace.NO_NAMESPACE, before the declaration is removed from nsParent.
      boolean forceNewNSUriOnElementsWithNewNSPrefix = false;
      changeElementQNames(nsParent, namespaceToRemove, Namespace.NO_NAMESPACE, forceNewNSUriOnElementsWithNewNSPrefix);
      nsParent.remove(namespaceToRemove);
    }

    /**
     * Adds the given namespace to the namespaces of the nsParent element <br/>
     * if the nsParent doesn't contain the namespace as declared                 <br/>
     * (as the equals method from dom4j's Namespace class implies)               <br/>
     * for an owned attribute or element prefix.
     *
     * Namespaces are compared using the equals() method on Namespace,
     * which compares the URI and prefix of the two.
     * @param nsParent The parent node of the namespace to add if needed.
     * @param namespaceToAdd Namespace to add to 'nsParent'.
     */
    public static void addNamespaceIfNeeded(Element nsParent, Namespace namespaceToAdd) {
      // Only nsParent's own content is checked, so a declaration inherited from an ancestor does
      // not count as present.
      if(!nsParent.content().contains(namespaceToAdd)) {
        nsParent.add(namespaceToAdd);
      }
    }

    /**
     * Iterating the list of QName Objects to find prefixes with the same namespace URI
     * to avoid doubled namespaces when regarding other namespaces.
     * OR creating new not existing namespace prefixes for elements with no prefix.
     * <br/>
     * With the iteration of the elements of the list, corrections are made directly.
     * @param qNameHolderObjects  List of objects containing a QName to be iterated and
     *                            compared with the following objects for namespace prefixes
     *                            if there are any with the same namespace URIs.
     * @param existingNamespaces Possibly existing namespaces to be excluded.
     * @return  Map of all existing namespaces (prefix, namespace)            <br/>
     *          to avoid doubled namespaces and generate non-doubled prefixes for no-prefixed namespaces.
     */
    public static Map<String, String> normalizeQNameNamespaces(List<QNameHolder> qNameHolderObjects, Map<String, String> existingNamespaces) {
      // The caller's map is copied and never changed. Prefixed QNames overwrite the entry for
      // their prefix, and later holders win. Holders with a URI but no prefix are grouped by URI
      // and get a new QName. Holders in no namespace are left alone.
      Map<String, String> namespacesMap =
          existingNamespaces != null ? new HashMap<String, String>(existingNamespaces) : new HashMap<String, String>();
      Map<String, List<QNameHolder>> noNamespacePrefixObjects = new HashMap<String, List<QNameHolder>>();
      // put prefixed-namespace QNameHolders in Map, secure the non-prefixed-namespace QNameHolders in List<Object>
      for(QNameHolder qNameHolder : qNameHolderObjects) {
        if(StringUtil.isSet(qNameHolder.getQName().getPrefix())) {
          //put map-object relation
          namespacesMap.put(qNameHolder.getQName().getPrefix(), qNameHolder.getQName().getNamespaceURI());
        } else if(StringUtil.isSet(qNameHolder.getQName().getNamespaceURI())) {
          //put objects with same URI in List (those without prefix), all added to an same Object equal URI
          //to generate a unique prefix for the URI set of prefix-less QNames
          if(noNamespacePrefixObjects.containsKey(qNameHolder.getQName().getNamespaceURI())) {
            noNamespacePrefixObjects.get(qNameHolder.getQName().getNamespaceURI()).add(qNameHolder);
          } else {
            List<QNameHolder> sameUriQNameObjectList = new ArrayList<QNameHolder>();
            sameUriQNameObjectList.add(qNameHolder);
            noNamespacePrefixObjects.put(qNameHolder.getQName().getNamespaceURI(), sameUriQNameObjectList);
          }
        }
        //else: QNameHolder is not in an namespace
      }
      //generate prefixes for unprefixed namespaced QNames and change them,
      //insert all QName namespaces into namespacesMap
      namespacesMap = normalizeQNameWithoutNamespacesPrefix(noNamespacePrefixObjects, namespacesMap);
      return namespacesMap;
    }

    /**
     * Generate prefixed for no-prefixed QNames (non-blank namespace), take out doubly prefixes.
     * All QNames with the same namespace URI should have one same prefix.
     *
     * First we look for existing table or use one-plus-generated prefix as suggestion
     * when not the same prefix-URI pair already in usage through map as tested.
     *
     * @param noNamespacePrefixObjects List of objects containing a QName with namespace (blank-(default namespace)
     * and non-blank(prefixed) excluded in the map), but without prefix.
     * @param namespacesMap Namespaces excluding empty-String-key(default-NS) and blank-value.
     * @return modified namespacesMap. Containing the prefixes of the modified QNames too.
     */
    public static Map<String, String> normalizeQNameWithoutNamespacesPrefix(Map<String, List<QNameHolder>> noNamespacePrefixObjects, Map<String, String> namespacesMap) {
      // Each URI group gets one prefix: a prefix already bound to the URI if there is one,
      // otherwise the first nsN from ns1 that is unbound. With {ns1 -> urn:a}, the group for urn:b
      // gets ns2. Holders are changed in place, and the map gains their pair.
      for(Map.Entry<String, List<QNameHolder>> uriEntry : noNamespacePrefixObjects.entrySet()) {
        String uri = uriEntry.getKey();
        String prefix = null;
        for(Map.Entry<String, String> usedPrefix : namespacesMap.entrySet()) {
          if(usedPrefix.getValue().equals(uri)) {
            //namespaceprefix already in use for this uri, put into map-entry
            prefix = usedPrefix.getKey();
            break;
          }
        }
        if(prefix == null) {
          //namespaceprefix not in use for this(or other) uri, put this objects uri & new prefix into map-entry
          int i = 0;
          do {
            i++;
            prefix = "ns" + i;
          } while (namespacesMap.containsKey(prefix) && !namespacesMap.get(prefix).equals(uri));
        }

        for(QNameHolder qNameHolder : noNamespacePrefixObjects.get(uri)) {
          qNameHolder.setQName(new QName(qNameHolder.getQName().getNamespaceURI(), qNameHolder.getQName().getLocalPart(), prefix));
          namespacesMap.put(qNameHolder.getQName().getPrefix(), qNameHolder.getQName().getNamespaceURI());
        }
      }
      return namespacesMap;
    }

    /**
     * Uses {@link #addNamespacesToMap(Element, Map)} which assures returning only non-null map.
     * @param element The element to take the namespaces from.
     * @return The namespace map as described in {@link #addNamespacesToMap(Element, Map)}, <code>not null</code>.
     */
    public static Map<String, String> getNamespaces(Element element) {
        final Map<String, String> namespacesMap = new HashMap<String, String>();
        addNamespacesToMap(element, namespacesMap);
        return namespacesMap;
    }

    /**
     * Adds the namespaces declared on the element and its ancestors to the map (prefix - URI).
     * The default namespace is added with the empty string ("") as prefix.
     * Declarations closer to the element overwrite those of its ancestors.<br/>
     * Internally recursive towards parent elements.<br/>
     * @param element
     *            Starting XMLElement.
     * @param namespacesMapToAddTo The map to add the namespaces to, the map is returned unchanged if the element is null.
     */
    private static void addNamespacesToMap(Element element, Map<String, String> namespacesMapToAddTo) {
      // Ancestors are added before the element, so closer declarations overwrite those further up
      // under the same prefix.
      if (element == null) {
          return;
      }
      if (element.getParent() != null) { // stop recursion at ROOT element or at no parent
        addNamespacesToMap(element.getParent(), namespacesMapToAddTo); // recursion for parent
      }
      List<Namespace> declaredNamespaces = element.declaredNamespaces();
      for(Namespace namespace : declaredNamespaces) { // put only whition the according element the declared namespaces in the map
        namespacesMapToAddTo.put(namespace.getPrefix(), namespace.getURI()); //might be empty for default namespace
      }
    }

    /**
     * @param <V>
     * @param <K>
     * @param map A map.
     * @return An inverse map for the given map (values are used as keys and keys used as values).
     * Might be empty.
     */
    public static <V, K> Map<V, K> getInverseMap(Map<K, V> map) {
      // Keys that share a value collapse into one entry, and the key iterated last is kept.
      Map<V, K> inverseMap = new HashMap<V, K>();
      for(Map.Entry<K, V> entry : map.entrySet()) {
        inverseMap.put(entry.getValue(), entry.getKey());
      }
      return inverseMap;
    }

    /**
     * Checks whether the given document is a SOAP-document
     * by looking at the root node.
     *
     * @param document The document to be checked.
     * @return <code>true</code>, if this message is a SOAP-message,
     *         otherwise <code>false</code>.
     */
    public static boolean isSOAPDocument(Document document) {
        // The root must be in the SOAP 1.1 or 1.2 envelope namespace and have the local name
        // "envelope" in any case. null gives false.
        if (document != null) {
            return (((document.getRootElement().getNamespaceURI().equals(SOAP11_ENVELOPE_NAMESPACE_URI)) || (document.getRootElement().getNamespaceURI().equals(SOAP12_ENVELOPE_NAMESPACE_URI)))
                    && document.getRootElement().getName().equalsIgnoreCase("envelope"));
        }
        return false;
    }

    /**
     * Determines if the given string is well-formed xml document.
     *
     * @param xmlDocument
     *            string representation of an xml
     *
     * @return true if the given string represents a xml document (xml, dtd,
     *         schema).
     * @throws VelnonexException if vailed to parse string to xml document.
     */
    public static boolean isXmlDocument(String xmlDocument) throws VelnonexException {
        // Blank or malformed text gives false. Other failures, such as I/O or parser setup, are
        // rethrown.
        if (StringUtils.isBlank(xmlDocument)) {
            return false;
        }
        try {
            DocumentBuilder builder = XMLProcessorUtil.getDocumentBuilder(false);
            InputSource is = new InputSource(new StringReader(xmlDocument));
            builder.parse(is);
            return true;
        } catch (SAXException e) {
            return false;
        } catch (Exception e) {
            throw new VelnonexException("Failed to parse string to xml document.", e);
        }
    }

    /**
     * Creates an xml document out of the given file name.
     *
     * @param fileName a file name to create a document from
     *
     * @return the newly created xml document or <code>null</code>
     */
    public static Document getDocument(String fileName)
    {
      // Every failure, including a missing file, gives null without logging.
      try {
        return getDocumentThrowing(fileName);
      } catch (Exception e) {
        return null;
      }
    }

    /**
     * Creates an xml document out of the given file.
     *
     * @param file a file to create a document from
     *
     * @return the newly created xml document
     * @throws VelnonexException
     */
    public static Document getDocumentThrowing(File file) throws VelnonexException
    {
      // getDocument closes the stream. A missing file raises a message key with the file path.
      try{
        return getDocument(new FileInputStream(file));
      } catch(FileNotFoundException ex) {
        throw new VelnonexException("XmlUtilFileNotFoundException", file.getPath());
      }
    }

    /**
     * Creates an xml document out of the given file name.
     *
     * @param fileName a file name to create a document from
     *
     * @return the newly created xml document
     * @throws VelnonexException if failed to parse file to {@link Document}
     */
    public static Document getDocumentThrowing(String fileName) throws VelnonexException
    {
        return getDocumentThrowing(new File(fileName));
    }

    /**
     * Creates an xml document out of the given file.
     *
     * @param file a file to create a document from
     *
     * @return the newly created xml document or <code>null</code>
     */
    public static Document getDocument(File file)
    {
        // Failures are logged at debug level and give null.
        try
        {
          return getDocumentThrowing(file);
        }
        catch (Exception ex)
        {
          Tracer.debug("fileToDocument: ", ex);
          return null;
        }
    }

    /**
     * Creates an xml document out of the given input stream.
     *
     * @param inputStream a input stream to create a document string.
     *
     * @return the newly created xml document
     */
    public static Document getDocument(InputStream inputStream) throws VelnonexException {
        // The stream is always closed, on success and on failure. Readers come from a pool and go
        // back in finally.
        SAXReader reader = null;
        BufferedInputStream bis = null;
        try {
            reader = SAXReaderPool.getInstance().borrowReader();
            if(inputStream instanceof FileInputStream) {
              //for speed optimization
              bis = new BufferedInputStream(inputStream, 32 * 1024);
              return reader.read(bis);
            } else {
              //dom4j does reading with buffer automatically
              return reader.read(inputStream);
            }
        } catch (Exception ex) {
            //no need to log this exception
            //it is always a parse problem
            throw new VelnonexException(DOCUMENT_PARSE_EXCEPTION_MSG, ex);
        } finally {
            SAXReaderPool.getInstance().returnReader(reader);
            IBISPluginStreamUtils.close(bis);
            IBISPluginStreamUtils.close(inputStream);
        }
    }


    /**
     * BOMInputStream detects and skips a leading UTF-8 BOM, so the parser never sees it. getBOM is
     * asked after parsing, when the leading bytes have already been examined, and gives null when
     * there was no BOM.
     */
    public static Map.Entry<Document, ByteOrderMark> getDocumentAndBOM(InputStream inputStream) throws VelnonexException {
        try {
            BOMInputStream bomInputStream = new BOMInputStream(inputStream);
            Document doc = getDocument(bomInputStream);
            return new AbstractMap.SimpleImmutableEntry<>(doc, bomInputStream.getBOM());
        } catch (IOException ex) {
            Tracer.info("getDocumentAndBOM()", ex);
            throw new VelnonexException("", ex);
        }
    }


    /**
     * <p>Handles a Reader parameter.</p>
     * <p>
     * For an example, see {@link #getDocument(String)}.</p>
     *
     * @param inputReader a input reader to create a document.
     *
     * @return the newly created xml document
     * @throws VelnonexException if failed to generate the {@link Document} from parameters
     */
    public static Document getDocument(Reader inputReader) throws VelnonexException {
        // Unlike the InputStream overload, this one does not close the Reader; the caller keeps
        // it.
        return getDocument(inputReader, false);
    }


    public static Document getDocument(Reader inputReader, boolean ignoreDTD) throws VelnonexException {
        SAXReader reader = null;
        try {
            reader = SAXReaderPool.getInstance().borrowReader();
            if (ignoreDTD) {
                // Stops the parser from loading the external DTD that a document refers to.
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            //dom4j does reading with buffer automatically
            return reader.read(inputReader);
        } catch (Exception ex) {
            //no need to log this exception
            //it is always a parse problem
            throw new VelnonexException(DOCUMENT_PARSE_EXCEPTION_MSG, ex);
        } finally {
            SAXReaderPool.getInstance().returnReader(reader);
        }
    }


    /**
     * <p>Handles a InputSource parameter.</p>
     * <p>
     * For an example, see {@link #getDocument(String)}.</p>
     *
     * @param inputSource a InputSource to create a document
     *
     * @return the newly created xml document
     * @throws VelnonexException if generating of {@link Document} failed
     */
    public static Document getDocument(InputSource inputSource) throws VelnonexException {
        // The InputSource and its streams are not closed here.
        SAXReader reader = null;
        try {
            reader = SAXReaderPool.getInstance().borrowReader();
            //dom4j does reading with buffer automatically
            return reader.read(inputSource);
        } catch (Exception ex) {
            //no need to log this exception
            //it is always a parse problem
            throw new VelnonexException(DOCUMENT_PARSE_EXCEPTION_MSG, ex);
        } finally {
            SAXReaderPool.getInstance().returnReader(reader);
        }
    }

  /**
   * <p>Handles a byte array parameter.</p>
   *
   * @param bytes a byte[] to get parsed as a document
   *
   * @return the parsed document
   * @throws VelnonexException if failed to parse document
   */
  public static Document getDocument(byte[] bytes) throws VelnonexException
  {
    return getDocument(new ByteArrayInputStream(bytes));
  }

  /**
   * Writes the given document to given output writer.
   *
   * @param document a document to serialize to output writer
   * @param outputWriter a output writer to write to
   * @param format the {@link OutputFormat} of resulting xml
   *
   * @throws IOException if failed to write to output writer
   */
  public static void documentToWriter(Node document, Writer outputWriter, OutputFormat format) throws IOException
  {
    // A null format writes in the document's own encoding, or UTF-8. XMLWriter.close also closes
    // the Writer passed in.
    OutputFormat formatToUse = format;
    if(formatToUse == null)
    {
      formatToUse = createOriginalFormat(document);
    }
    XMLWriter writer = new XMLWriter(outputWriter, formatToUse);
    try
    {
      writer.write(document);
      writer.flush();
    } finally
    {
      writer.close();
    }
  }

    /**
     * <p>
     * A Document is written out to the given outputStream
     * in the format specified.
     * </p>
     * <p>
     * For an example, see {@link #getDocument(String)}.
     * </p>
     *
     * @param document      the {@link Document}, or
     *                      {@link org.dom4j.Element Element}, that you
     *                      want written out
     * @param output        a stream to write out the document to
     * @param format        the way in which you want this document
     *                      formatted, including indentation, newlines, etc
     * @throws IOException if failed to write the Document
     */
    public static void documentToOutputStream(Node document, OutputStream output, OutputFormat format) throws IOException {
        // A null document writes nothing and leaves output open. Otherwise output is always closed
        // at the end, and a failing flush there is only logged.
        if (document == null) {
            return;
        }
        if (format == null) {
            format = createOriginalFormat(document);
        }
        XMLWriter writer = new XMLWriter(output, format);
        writer.write(document);
        writer.flush();
        writer.close();
        try (OutputStream stream = output) {
            output.flush();
        } catch (IOException e) {
            Tracer.debug("Output stream already closed.", e);
        }
    }

    /**
     * <p>Handles a OutputStream parameter.</p>
     * <p>
     * For an example, see {@link #getDocument(String)}.</p>
     *
     * @param output a output stream of the given document
     *
     * @return true if the result was written out to the given output stream or <code>false</code> on error
     */
    public static boolean documentToOutputStream(Node document, OutputStream output) {
        // Writes in the document's own encoding. Errors give false.
        boolean result = true;
        try {
            documentToOutputStream(document, output, null);
        } catch (Exception e) {
            // this gets handled through the result value
            Tracer.debug("documentToInputStream: exception writing to outputstream", e);
            result = false;
        }
        return result;
    }

    /**
     * Returns the document as a byte array in the document's encoding (UTF-8 if none is set).
     *
     * @param document an xml document to get the string from
     *
     * @return a byte array representation of the document
     */
    public static byte[] documentToByteArray(Node document)
    {
      // On failure the array holds whatever was written before it, possibly nothing.
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      documentToOutputStream(document, outputStream);
      return outputStream.toByteArray();
    }

    /**
     * The schema is saved pretty-printed, with namespace declarations first and aggressive
     * namespace saving, then parsed again. suggestedNamespaces is passed as the suggested
     * prefixes. Gives null for a null schema or on failure.
     */
    public static Document xmlBeansSchemaToDOM4J(XmlObject schema, Map<String, String> suggestedNamespaces) {
      Document doc = null;
      if (schema != null) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
          XmlOptions options = new XmlOptions().setSavePrettyPrint();
          options.setSaveAggressiveNamespaces();
          options.setSaveNamespacesFirst();
          if (suggestedNamespaces != null) {
            options.setSaveSuggestedPrefixes(suggestedNamespaces);
          }
          schema.save(outputStream, options);
          doc = getDocument(new ByteArrayInputStream(outputStream.toByteArray()));
        } catch (Exception e) {
          Tracer.warn("error converting schema [" + schema + "] to DOM4J document: " + e);
        }
      }
      return doc;
    }

    /**
     * <p>
     * A Document is returned as an InputStream.
     * </p>
     * <p>
     * For an example, see {@link #getDocument(String)}.
     * </p>
     *
     * @param document      the {@link Document}, or
     *                      {@link org.dom4j.Element Element}, that you
     *                      want written out
     *
     * @return an InputStream representing the document
     */
    public static InputStream documentToInputStream(Node document) {
        return documentToInputStream(document, (OutputFormat) null);
    }

    /**
     * <p>
     * A Document is returned as an InputStream.
     * </p>
     * <p>
     * For an example, see {@link #getDocument(String)}.
     * </p>
     *
     * @param document      the {@link Document}, or
     *                      {@link org.dom4j.Element Element}, that you
     *                      want written out
     *
     * @return an InputStream representing the document
     */
    public static InputStream documentToInputStream(Node document, OutputFormat format) {
        // A failure is logged, and the stream then holds the bytes written so far.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            documentToOutputStream(document, outputStream, format);
        } catch (Exception e) {
            Tracer.debug("documentToInputStream: exception writing to outputstream", e);
        }
        return new ByteArrayInputStream(outputStream.toByteArray());
    }

    /**
     * <p>
     * A Document is returned as a pretty printed InputStream.
     * </p>
     *
     * @param document      the {@link Document}, or
     *                      {@link org.dom4j.Element Element}, that you
     *                      want written out
     *
     * @return an InputStream representing the document
     */
    public static InputStream documentToInputStreamPrettyPrinted(Node document) {
        return documentToInputStream(document, createPrettyPrintFormat(document));
    }

    /**
     * Create a new prettyprint format for this platform using the given string encoding.
     */
    public static OutputFormat createPrettyPrintFormat(boolean trimText, String encoding) {
        // Two-space indent with newlines.
        OutputFormat format = new OutputFormat();
        format.setEncoding(encoding);
        format.setIndentSize(2);
        format.setNewlines(true);
        format.setTrimText(trimText);
        return format;
    }

    public static OutputFormat createPrettyPrintFormatISO88591(boolean trimText) {
        return createPrettyPrintFormat(trimText, ISO_ENCODING);
    }

    public static OutputFormat createPrettyPrintFormatUTF8(boolean trimText) {
        return createPrettyPrintFormat(trimText, UTF8_ENCODING);
    }

    /**
     * Like the UTF-8 pretty format without text trimming, but in the server encoding.
     */
    public static OutputFormat createPrettyPrintFormatServerEncoding() {
        OutputFormat format = createPrettyPrintFormatUTF8(false);
        format.setEncoding(ServerConfiguration.getServerEncoding());
        return format;
    }

    public static OutputFormat createPrettyPrintFormatISO88591() {
        return createPrettyPrintFormatISO88591(false);
    }

    /**
     * Create a new compact format with a standard encoding (ISO-8859-1).
     */
    public static OutputFormat createCompactFormatISO88591() {
        // OutputFormat.createCompactFormat trims text. Unlike createCompactFormatUTF8, this keeps
        // that trimming.
        OutputFormat format = OutputFormat.createCompactFormat();
        format.setEncoding(ISO_ENCODING);
        return format;
    }

    public static OutputFormat createCompactFormatUTF8() {
        OutputFormat format = OutputFormat.createCompactFormat();
        format.setEncoding(UTF8_ENCODING);
        // Keeps text as it is, so whitespace inside text nodes survives.
        format.setTrimText(false);
        return format;
    }

    /**
     * create original format with encoding set to ISO
     */
    public static OutputFormat createOriginalFormatISO88591() {
        OutputFormat out = new OutputFormat();
        out.setEncoding(ISO_ENCODING);
        return out;
    }

    /**
     * Prettyprint format with encoding set from the document (if available).
     */
    public static OutputFormat createPrettyPrintFormat(Node node, boolean trimText) {
        // Falls back to UTF-8, whereas createPrettyPrintFormat(Node) falls back to the server
        // encoding.
        OutputFormat format = createPrettyPrintFormatUTF8(trimText);
        String xmlEncoding = node != null && node.getDocument() != null ? node.getDocument().getXMLEncoding() : null;
        if (xmlEncoding != null) {
            format.setEncoding(xmlEncoding);
        }
        return format;
    }

    /**
     * Prettyprint format with encoding set from the document (if available),
     * otherwise the server encoding.
     */
    public static OutputFormat createPrettyPrintFormat(Node node) {
        OutputFormat format = createPrettyPrintFormatServerEncoding();
        String xmlEncoding = node != null && node.getDocument() != null ? node.getDocument().getXMLEncoding() : null;
        if (xmlEncoding != null) {
            format.setEncoding(xmlEncoding);
        }
        return format;
    }

    /**
     * Compact format with encoding set from the document (if available).
     */
    public static OutputFormat createCompactFormat(Node node) {
        OutputFormat format = createCompactFormatUTF8();
        String xmlEncoding = node != null && node.getDocument() != null ? node.getDocument().getXMLEncoding() : null;
        if (xmlEncoding != null) {
            format.setEncoding(xmlEncoding);
        }
        return format;
    }

    /**
     * Original format with encoding set from the document (if available), otherwise UTF-8.
     */
    public static OutputFormat createOriginalFormat(Node node) {
        // This is the format used when documentToWriter or documentToOutputStream gets a null
        // format.
        OutputFormat format = new OutputFormat();
        String xmlEncoding = node != null && node.getDocument() != null ? node.getDocument().getXMLEncoding() : null;
        if (xmlEncoding != null) {
            format.setEncoding(xmlEncoding);
        } else {
            format.setEncoding(UTF8_ENCODING);
        }
        return format;
    }

    public static OutputFormat createFormatServerEncoding() {
        OutputFormat format = new OutputFormat();
        format.setEncoding(ServerConfiguration.getServerEncoding());
        return format;
    }


    /**
     * the default format for all outputs, using the server encoding
     */
    public static OutputFormat createDefaultFormat() {
    	return createFormatServerEncoding();
    }

  /**
   * Returns a path leading to the given node. Calling {@code selectSingleNode}
   * with the given {@code namespaces} object on the document root node should
   * return the given node.
   *
   * @param node
   *            the node
   * @param namespaces
   *            not {@code null}: Collection containing the used namespaces (in
   *            this case used to normalize QNames, means new names and
   *            information of namespaces introduced or removed in the document
   *            may not be correctly evaluated). May be an emty Map on first
   *            call. (map-key = prefix, map-value = namespace).
   * @param unique
   *            switch for uniqueness (should be used + indexed when working on
   *            the same dom-document as the node)
   * @return the node at the given path
   */
  public static String getPathToRoot(Node node, Map<String, String> namespaces, boolean unique) {
    // Paths are built bottom-up: each step is put in front of what is already built until a node
    // without a parent is reached. A root element has no parent, so the path starts at it. With
    // unique=true, the id attribute of the second item gives "/root/item[2]/@id".
    if (node.getNodeType() == Node.NAMESPACE_NODE) {
      // Namespace nodes are not walked upwards. The result selects any namespace node with this
      // prefix anywhere in the document.
      return "//namespace::" + ((Namespace) node).getPrefix();
    } else {
      StringBuilder buffer = new StringBuilder();
      do {
        Element parent = node.getParent();
        String name = null;
        switch (node.getNodeType()) {
        case Node.ELEMENT_NODE:
          name = getPathToRootForElement(node, namespaces, unique, parent);
          break;
        case Node.ATTRIBUTE_NODE:
          name = getPathToRootForAttribute(node, namespaces);
          break;
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
          name = getPathToRootForTextAndCData(node, unique, parent);
          break;
        case Node.COMMENT_NODE:
          name = getPathToRootForComment(node, unique, parent);
          break;
        case Node.DOCUMENT_NODE:
          name = "*";
          break;
        default:
          // Other node types, such as processing instructions, use their serialized XML as the
          // step text.
          name = node.asXML();
        }
        buffer.insert(0, '/').insert(1, name);
        // Stepping by getParent rather than getDocument means the document node only appears when
        // it is the starting node, as "*".
        node = parent;
      } while (node != null);
      return buffer.toString();
    }
  }

  private static
      String
      getPathToRootForElement(Node node, Map<String, String> namespaces, boolean unique, Element parent) {
    String name = null;
    String prefix = null;
    prefix = getNodeNamespacePrefix(node, namespaces);

    if (prefix != null) {
      name = prefix + ":" + node.getName();
    } else {
      name = ((Element) node).getQualifiedName();
    }
    // The 1-based index counts siblings with the same name, so the second "item" under its parent
    // gives "item[2]". A root element gets no index because it has no parent.
    if (unique && parent != null) {
      name = name + "[" + ((parent.elements(node.getName()).indexOf(node)) + 1) + "]";
    }
    return name;
  }

  /**
   * Attributes never get a position index.
   */
  private static String getPathToRootForAttribute(Node node, Map<String, String> namespaces) {
    String name = null;
    String prefix = null;
    prefix = getNodeNamespacePrefix(node, namespaces);
    if (prefix != null) {
      name = "@" + prefix + ":" + node.getName();
    } else {
      name = "@" + node.getName();
    }
    return name;
  }

  /**
   * Index among the preceding comment siblings, 1-based: the third comment child gives
   * "comment()[3]".
   */
  private static String getPathToRootForComment(Node node, boolean unique, Element parent) {
    String name = "comment()";
    if (unique && parent != null) {
      int commentNodeIndex = 0;
      for (int i = 0; i < parent.nodeCount() && !(parent.node(i).equals(node)); i++) {
        if (parent.node(i).getNodeType() == Node.COMMENT_NODE) {
          commentNodeIndex++;
        }
      }
      name = name + "[" + (commentNodeIndex + 1) + "]";
    }
    return name;
  }

  private static String getPathToRootForTextAndCData(Node node, boolean unique, Element parent) {
    String name = "text()";
    if (unique && parent != null) {
      int textNodeIndex = 0;
      // Text and CDATA siblings share one counter, matching the single "text()" step both produce.
      for (int i = 0; i < parent.nodeCount() && !(parent.node(i).equals(node)); i++) {
        int nodeTypeInLoop = parent.node(i).getNodeType();
        if (nodeTypeInLoop == Node.TEXT_NODE || nodeTypeInLoop == Node.CDATA_SECTION_NODE) {
          textNodeIndex++;
        }
      }
      name = name + "[" + (textNodeIndex + 1) + "]";
    }
    return name;
  }


    /**
     * Gets the namespace prefix of an element or an attribute (Node),
     * if it has any namespace.
     * Whether prototyped with namespace URI in list or getting a new (distinct) prefix
     * from the map of namespace prefixes (map-key), put in the map anyway.
     * Used for unique path creation.
     * @param node The Node which' namespace should be translated to a prefix.
     * @param namespaces map to store namespace -> prefix relations, maybe empty but not null
     * @return  The namespace prefix of either an Element or Attribute Node
     *          or <code>null</code> if none.
     */
    public static String getNodeNamespacePrefix(Node node, Map<String, String> namespaces) {
      // Mutates namespaces. A URI not yet in the map is registered under the node's own prefix, or
      // "ns" if it has none. A taken prefix gets a counter, so "tns" bound elsewhere becomes
      // "tns1", then "tns2". Nodes other than elements and attributes, and nodes without a
      // namespace URI, give null.
      String prefix = null;
      String nodeNamespaceURI = null;
      String nodeNamespacePrefix = null;
      if(node.getNodeType() == Node.ELEMENT_NODE) {
        nodeNamespaceURI = ((Element) node).getNamespaceURI();
        nodeNamespacePrefix = ((Element)node).getNamespacePrefix();
      } else if(node.getNodeType() == Node.ATTRIBUTE_NODE) {
        nodeNamespaceURI = ((Attribute) node).getNamespaceURI();
        nodeNamespacePrefix = ((Attribute)node).getNamespacePrefix();
      }
      if(StringUtil.isSet(nodeNamespaceURI)) { // make sure namespace is set
        // An entry already holding the URI wins over the node's own prefix, so one URI keeps one
        // prefix across all paths built with the same map.
        prefix = getMapKey(nodeNamespaceURI, namespaces);
        if(StringUtil.isNotSet(prefix)) {
          //the URI is not used as prefix, create new prefix for URI and put it
          prefix = StringUtil.isSet(nodeNamespacePrefix) ? nodeNamespacePrefix : "ns";
          String prefixPartBeforeCounter = prefix;
          int i = 1;
          while(namespaces.containsKey(prefix)) {
            prefix = prefixPartBeforeCounter + i++;
          }
          namespaces.put(prefix, nodeNamespaceURI);
          // put the URI as new prefix in the map
        }
      }
      return prefix;
    }

    /**
     * Extracts a node using a path string.
     *
     * @param document an xml document
     * @param xPath an xpath of an node in the document
     *
     * @return the node represented by the given xpath or <code>null</code>
     */
  public static Node selectFromPath(Document document, String xPath) {
    // Empty tokens are dropped, so leading or doubled slashes are ignored. Prefixes are stripped
    // and steps match by local name only: "/ns1:root/ns1:item[2]" on a document selects the second
    // "item" child of "root".
    StringTokenizer tokens = new StringTokenizer(xPath, "/");
    Branch currentDocument = document;
    Node result = document;
    while (tokens.hasMoreTokens()) {
      String element = tokens.nextToken();
      result = getChildNode(currentDocument, element);
      // A step without a match ends the walk with null; it is not skipped.
      if (result == null) {
        return null;
      }
      // only elements can be descended into; a non-element node stays the result
      if (result.getNodeType() == Node.ELEMENT_NODE) {
        currentDocument = (Element) result;
      }
    }
    return result;
  }

  private static Node getChildNode(Branch doc, String name) {
    Node child = null;
    int doublePointIntex = name.indexOf(':');
    if (doublePointIntex >= 0) {
      name = name.substring(doublePointIntex + 1);
    }

    // An index of -1 marks a step without predicate and selects the first match. A predicate that
    // does not parse leaves the index at 0, which no position equals, so the step gives null;
    // "[0]" behaves the same.
    int index = 0;
    int bracketIndex = name.indexOf('[');
    if (bracketIndex >= 0) {
      try {
        index = Integer.parseInt(name.substring(bracketIndex + 1, name.indexOf(']')));
      } catch (NumberFormatException e) {
        Tracer.debug("getChildNode: exception when parse string to int", e);
      }
      name = name.substring(0, bracketIndex);
    } else {
      index = -1;
    }
    child = getNode(doc, name, index);
    if (child != null) {
      return child;
    }
    return null;
  }

  /**
   * Positions are 1-based and count only content nodes whose name equals the step. Attributes are
   * not part of content(), so they are never found here.
   */
  private static Node getNode(Branch doc, String name, int index) {
    Node child = null;
    Node node;
    int position = 1;
    for (Iterator<Node> i = doc.content().iterator(); i.hasNext();) {
      node = i.next();
      if (name.equals((node.getName()))) {
        if (index >= 0) {
          if (position++ == index) {
            child = node;
            return child;
          }
        } else {
          child = node;
          return child;
        }
      }
    }
    return null;
  }

  /**
   * Returns the nodes top-down with the given node last, or an empty array for null. It walks
   * getParent, so the first entry is the root element, not the document.
   */
  public static Node[] getPath(Node node) {
    Stack stack = new Stack();

    if (node != null) {
      do {
        stack.push(node);
        node = node.getParent();

      } while (node != null);
    }

    Node[] nodes = new Node[stack.size()];
    int i = 0;
    while (!stack.isEmpty()) {
      nodes[i] = (Node) stack.pop();
      i++;
    }

    return nodes;
  }

  /**
   * This function clears (removes) the data of Text and Attribute nodes
   * in a dom4j hierarchy.
   *
   * @param element
   * @param clearElementData
   * @param clearAttributeData
   * @return the document of the element
   */
  public static Document clearData(Element element, final boolean clearElementData, final boolean clearAttributeData) {
    // Only Text and Attribute nodes are cleared; CDATA and comments have their own visit methods
    // and stay. Returns null for an element without a document.
    if (element == null) {
      return null;
    }

    Visitor visitor = new VisitorSupport() {

        @Override
        public void visit(Text text) {
            if (clearElementData) {
                text.setText("");
            }
        }

        @Override
        public void visit(Attribute attribute) {
            if (clearAttributeData) {
                attribute.setText("");
            }
        }

    };

    element.accept(visitor);

    return element.getDocument();
  }


    /**
     * Builds a ZIP with one entry named docName that holds the document in dom4j's default format,
     * then turns the bytes into a String with Encoder. Returns null if writing fails.
     */
    public static String compressDocument(Document doc, String docName) {
        String compressed = null;
      // Use zipping to compress the XML
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      CheckedOutputStream csum = new CheckedOutputStream(output, new Adler32());
      ZipOutputStream out = new ZipOutputStream(csum);

      try {
          ZipEntry zipEntry = new ZipEntry(docName);
              // Make sure the modification-date is always the same to get identical bytes
          Calendar cal = Calendar.getInstance();
          cal.clear();
          // The fixed entry time makes the output depend only on the document and docName, so
          // equal documents give equal strings.
          cal.set(3906, 5, 9); // 09.06.3906

          zipEntry.setTime(cal.getTimeInMillis());
          out.putNextEntry(zipEntry);

          XMLWriter writer = new XMLWriter(out);
          writer.write(doc);

          // Complete the entry
          out.close();

          // The ZipOutputStream is closed first so that the entry end and the archive directory
          // are written. Taking the buffer earlier would give an incomplete archive.
          compressed = new String(Encoder.encode(output.toByteArray()));

          output.close();
      } catch (IOException e) {
          Tracer.debug("Can not compress document", e);
      }

      return compressed;
    }

    /**
     * A null input, text that does not decode and content that does not parse all give null.
     * Failures are only logged at debug level.
     */
    public static Document decompressXML(final String xmlCompressedAndEncoded) {
      if(xmlCompressedAndEncoded != null) {
        try {
          return XmlUtil.getDocument(decompressXML2InputStream(xmlCompressedAndEncoded));
        } catch (Exception e) {
          Tracer.debug("Can not decompress document", e);
          return null;
        }
      }
      return null;
    }

    /**
     * Decodes the text with Encoder and passes the bytes through IBISFileCompressor.decompress
     * into memory. Returns null for null input or on any failure.
     */
    public static InputStream decompressXML2InputStream(final String xmlCompressedAndEncoded) {
      InputStream is = null;
      if(xmlCompressedAndEncoded == null) {
        return is;
      }
      try {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        IBISFileCompressor.decompress(new ByteArrayInputStream(Encoder.decode(xmlCompressedAndEncoded)), out);

            return new ByteArrayInputStream(out.toByteArray());
          } catch (Exception e) {
              Tracer.debug("Can not decompress document", e);
      }
      return is;
    }

    /**
     *
     * @param string
     * @param name
     * @return
     */
    public static String extractAttributeValue(String string, String name) {
        // This is a plain text search, not an XML parse. The first occurrence of name anywhere is
        // used, even inside a longer word: with name "name", "rename='z' name='y'" gives "z".
        // Returns "" when name is absent, when no '=' follows it, or when nothing follows the '='.
        int index = 0;
        String result = "";
        // find attribute name
        index = string.indexOf(name);
        if (index >= 0) {
            String subString = string.substring(index);
            // find equal operator
            int start = subString.indexOf('=');
            if (start >= 0) {
                start++;
                subString = subString.substring(start).trim();
                if (0 < subString.length()) {
                    result = extractValueWithinQuotes(subString);
                }
            }
        }
        return result;
    }

    /**
     * The string must not be empty. A quoted value ends at the last occurrence of the opening
     * quote in the rest of the string, so "\"a\"" gives a, while "\"a\" b=\"c\"" gives everything
     * between the first and last double quote. An opening quote without a closing one gives the
     * rest. A value with only a trailing quote loses just that quote, and an unquoted value is
     * kept whole.
     */
    private static String extractValueWithinQuotes(String string) {
        String result = "";
        char quoter = string.charAt(0);
        if (quoter == '"' || quoter == '\'') {
            int end = string.lastIndexOf(quoter);
            if (end > 0) {
                result = string.substring(1, end);
            } else {
                result = string.substring(1);
            }
        } else {
            quoter = string.charAt(string.length() - 1);
            if (quoter == '"' || quoter == '\'') {
                // missing first quote!
                result = string.substring(0, string.length() - 1);
            } else {
                // missing both
                result = string; // take all
            }
        }
        return result;
    }

    /**
     *
     * @param xmlName
     *            name with prefix
     * @return null if xmlName contains no namespace prefix.
     */
    private static String getNamespacePrefix(String xmlName) {
        String prefix = null;
        int index = xmlName.indexOf(':');
        if (index >= 0) {
            prefix = xmlName.substring(0, index);
        }
        return prefix;
    }

    /**
     * get name without prefix
     *
     * @param xmlName
     *            name with or without prefix
     * @return name without prefix if exists, or original name if not
     */
    private static String getNameWithoutPrefix(String xmlName) {
        int index = xmlName.indexOf(':');
        if (index >= 0) {
            return xmlName.substring(index + 1);
        }
        return xmlName;
    }

    /**
     * set Qualified name but operate with local name and namespace
     *
     * @param element
     * @param qualifiedName
     */
    public static void setName(Element element, String qualifiedName) {
        // The prefix must already be declared in scope of the element. Its Namespace is looked up,
        // not declared.
        String prefix = getNamespacePrefix(qualifiedName);
        try {
            element.setQName(new org.dom4j.QName(getNameWithoutPrefix(qualifiedName), element.getNamespaceForPrefix(prefix), qualifiedName));
        } catch (IllegalArgumentException e) {
            Tracer.warn("Error while setting the text", e);
        }
        if (!StringUtil.isSet(prefix)) {
            // no prefix given: remove the namespace found for it
            element.remove(element.getNamespaceForPrefix(prefix));
        }
    }

    /**
     * Callers must use the returned node. An attribute is replaced by a new one at the same index,
     * which keeps the attribute order. Other node types, such as CDATA, are left unchanged.
     */
    public static Node set(Node node, String name, String value) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            setName((Element) node, name);
            node.setText(value);
        } else {
            Element parent = node.getParent();
            if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                int index = parent.attributes().indexOf(node);
                parent.attributes().remove(index);
                node = DocumentHelper.createAttribute(parent, name, value);
                parent.attributes().add(index, (Attribute) node);
            } else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.COMMENT_NODE) {
                node.setText(value);
            }
        }
        return node;
    }

    public static boolean stringContainsJustXMLPrologOrWhitespace(String xmlString) {
        boolean remainderContainsOnlyWhitespace = true;
        int i = 0;
        // skip prologue and whitespace before
        if (xmlString.indexOf("<?xml") != -1) {
            // skip prolog
            int prologEnd = xmlString.indexOf("?>") + 2;
            // When "?>" is missing, -1 + 2 gives 1, so the comparison with 1 means no prolog end
            // was found and nothing is skipped. An empty string gives true.
            if (prologEnd != 1) {
                i = prologEnd;
            }
        }
        for (; i < xmlString.length(); i++) {
            if (!Character.isWhitespace(xmlString.charAt(i))) {
                remainderContainsOnlyWhitespace = false;
                break;
            }
        }
        return remainderContainsOnlyWhitespace;
    }

  /**
   * Every text node is trimmed, so whitespace-only text between elements becomes empty.
   */
  public static Document trimWhiteSpaces(Document document) {
    VisitorSupport visitorSupport = new VisitorSupport() {
      public void visit(Text node) {
        String text = node.getText();
        text = text.trim();
        node.setText(text);
      }

    };
    document.accept(visitorSupport);
    return document;
  }

  public static Document trimWhiteSpacesWithEmptyLine(Document document) {
    VisitorSupport visitorSupport = new VisitorSupport() {
      public void visit(Text node) {
        String text = node.getText();
        // Only text of exactly two spaces is emptied. All other text, including other whitespace
        // runs, stays.
        if (text.length() == 2 && text.charAt(0) == ' ' && text.charAt(1) == ' ') {
          text = text.trim();
        }
        node.setText(text);
      }
    };
    document.accept(visitorSupport);
    return document;
  }


    /**
     * Parse the given text as dom4j element.
     * @param text The text to beparsed as Element, can be null.
     * @return The text as Element or null on error or if the text is empty.
     */
    public static Element parseTextAsElement(String text) {
        Document document = parseTextAsDocument(text);
        if (document != null) {
            // Detached so the element can be added to another tree.
            return (Element)(document.getRootElement().detach());
        } else {
            return null;
        }
    }

    /**
     * Parse the given text as dom4j document.
     * @param text The text to beparsed as Document, can be null.
     * @return The text as Document or null on error or if the text is empty.
     */
    public static Document parseTextAsDocument(String text) {
        // Empty text and parse errors both give null and are logged at info level.
        try {
            return parseTextAsDocumentThrowing(text);
        } catch (VelnonexException e) {
            Tracer.info("parseTextAsDocument()", e);
            return null;
        }
    }

    public static Document parseTextAsDocumentThrowing(String text) throws VelnonexException {
      if (StringUtil.isNotSet(text)) {
        throw new VelnonexException("Text is not set!");
      }
      SAXReader reader = null;
      try {
        reader = SAXReaderPool.getInstance().borrowReader();
        // The text is already characters, so the encoding mainly matters as the declared encoding
        // that is kept for later serialization.
        String encoding = getEncodingFromXML(text);
        InputSource source = new InputSource(new StringReader(text));
        source.setEncoding(encoding);
        Document result = reader.read(source);
        if (result.getXMLEncoding() == null) {
          // Text without a declaration gets "UTF-8" here.
          result.setXMLEncoding(encoding);
        }
        return result;
      } catch (DocumentException e) {
        Tracer.info("parseTextAsDocumentThrowing()", e);
        throw new VelnonexException("IError", e);
      } finally {
        SAXReaderPool.getInstance().returnReader(reader);
      }
    }

  public static String serializePrettyISO88591(Node document) {
    try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      XmlUtil.documentToOutputStream(document, output, XmlUtil.createPrettyPrintFormatISO88591());
      return output.toString(ISO_ENCODING);
    } catch (Exception ex) {
      Tracer.log(ex);
      return "";
    }
  }

  /**
   * Writes to a StringWriter, so the encoding only affects the declaration.
   */
  public static String serializePretty(Node document) {
    try {
        StringWriter writer = new StringWriter();
        XMLWriter xmlWriter = new XMLWriter(writer, createPrettyPrintFormat(document));
        xmlWriter.write(document);
      xmlWriter.flush();
      xmlWriter.close();
      return writer.toString();
    } catch (Exception e) {
      return "";
    }
  }

  public static String serializeISO88591(Node document) {
    try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      XmlUtil.documentToOutputStream(document, output, XmlUtil.createOriginalFormatISO88591());
      return output.toString(ISO_ENCODING);
    } catch (Exception ex) {
      Tracer.log(ex);
      return "";
    }
  }

  public static String serializeCompactUTF8(Node document) {
    try {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        XmlUtil.documentToOutputStream(document, output, XmlUtil.createCompactFormatUTF8());
        return output.toString(UTF8_ENCODING);
    } catch (Exception ex) {
        Tracer.log(ex);
        return "";
    }
  }

  public static String serialize(Node document) {
    try {
      String encoding = document.getDocument() != null ? document.getDocument().getXMLEncoding() : null;
      if (encoding == null) {
        encoding = UTF8_ENCODING;
      }

      ByteArrayOutputStream output = new ByteArrayOutputStream();
      XmlUtil.documentToOutputStream(document, output);

      // Writing and decoding use the same encoding, because documentToOutputStream(Node,
      // OutputStream) writes in the document's encoding or UTF-8.
      return output.toString(encoding);
    } catch (Exception ex) {
      Tracer.log(ex);
      return "";
    }
  }

  /**
   * The bytes are decoded with the document's encoding, or UTF-8, so outputFormat should use the
   * same encoding for the string to be readable.
   */
  public static String serialize(Node document, OutputFormat outputFormat) {
    try {
      String encoding = document.getDocument() != null ? document.getDocument().getXMLEncoding() : null;
      if (encoding == null) {
        encoding = UTF8_ENCODING;
      }
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      XmlUtil.documentToOutputStream(document, output, outputFormat);
      return output.toString(encoding);
    } catch (Exception ex) {
      Tracer.log(ex);
      return "";
    }
  }

    /**
     * UnsupportedEncodingException is rethrown; any other failure gives "".
     */
    public static String serialize(Node document, String encoding) throws UnsupportedEncodingException {
        if (StringUtil.isNotSet(encoding)) {
            return serialize(document);
        } else {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                OutputFormat outputFormat = new OutputFormat();
                outputFormat.setEncoding(encoding);
                XmlUtil.documentToOutputStream(document, output, outputFormat);
            } catch (UnsupportedEncodingException e) {
                throw e;
            } catch (Exception e) {
                Tracer.log(e);
                return "";
            }
            return output.toString(encoding);
        }
    }

  public static String serializeUTF8(Node document) {
      try {
          ByteArrayOutputStream output = new ByteArrayOutputStream();
          OutputFormat outputFormat = new OutputFormat();
          outputFormat.setEncoding(UTF8_ENCODING);
          XmlUtil.documentToOutputStream(document, output, outputFormat);
          return output.toString(UTF8_ENCODING);

      } catch (Exception e) {
          Tracer.log(e);
          return "";
      }
  }


  /**
   * Serializes the given XML document into the server encoding.
   * @param document
   * @return
   */
  public static String serializeServerEncoding(Node document) {
      try {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          documentToOutputStream(document, baos, createFormatServerEncoding());
          return baos.toString(ServerConfiguration.getServerEncoding());
      }
      catch (Exception e) {
          Tracer.error("Could not serialize the given document.",e);
          return "";
      }
  }

  /**
   * Replaces the prefix of "type" attribute values below the root element of the schema.
   * @param schema
   * @param oldPrefix
   * @param newPrefix
   */
  @SuppressWarnings("unchecked")
  public static void updateAttributeValuePrefix(Document schema, String oldPrefix, String newPrefix) {
      // Only "type" attributes are rewritten, and only on descendants of the root; the root's own
      // attribute stays. With oldPrefix "tns" and newPrefix "ns1", "tns:Foo" becomes "ns1:Foo".
      if (schema != null) {
          List<Element> elements = schema.getRootElement().elements();
          for (int i = 0; i < elements.size(); i++) {
              Element elm =  elements.get(i);
              String type = elm.attributeValue("type");
              if (type != null && type.startsWith(oldPrefix + ":")) {
                  // oldPrefix.length() + 1 skips the prefix and its colon.
                  String name = newPrefix + ":" + type.substring(oldPrefix.length() + 1);
                  elm.addAttribute("type", name);
              }
              updateAttributeValuePrefix(elm, oldPrefix, newPrefix);
          }
      }
  }

  /**
   * Replaces the prefix of "type" attribute values below the given element.
   * @param element
   * @param oldPrefix
   * @param newPrefix
   */
  @SuppressWarnings("unchecked")
  private static void updateAttributeValuePrefix(Element element, String oldPrefix, String newPrefix) {
      List<Element> elements = element.elements();
      for (int i = 0; i < elements.size(); i++) {
          Element elm = elements.get(i);
          String type = elm.attributeValue("type");
          if (type != null && type.startsWith(oldPrefix + ":")) {
              String name = newPrefix + ":" + type.substring(oldPrefix.length() + 1);
              elm.addAttribute("type", name);
          }
          updateAttributeValuePrefix(elm, oldPrefix, newPrefix);
      }
  }

  /**
   * Reads the encoding from a leading declaration, splitting on spaces, '=' and quotes. "<?xml
   * version=\"1.0\" encoding='ISO-8859-1'?>" gives "ISO-8859-1". No declaration, or one without an
   * encoding, gives "UTF-8".
   */
  public static String getEncodingFromXML(String text) {
    if (StringUtil.isSet(text)) {
      String xml = text.trim();
      if (xml.startsWith("<?xml")) {
        int end = xml.indexOf("?>");
        String sub = end >= 0 ? xml.substring(0, end) : xml;
        StringTokenizer tokens = new StringTokenizer(sub, " =\"'");
        String token;
        while (tokens.hasMoreTokens()) {
          token = tokens.nextToken();
          if ("encoding".equals(token)) {
            if (tokens.hasMoreTokens()) {
              return tokens.nextToken();
            }
          }
        }
      }
    }
    return UTF8_ENCODING;
  }


  /* navigation */

  public static Node copyNode(Node node) {
    // An element copy gets only its QName and cloned attributes, with no children or text. Other
    // nodes are copied by clone. The copy has no parent.
    Node copy = null;

    if (node.getNodeType() == Node.ELEMENT_NODE) {
      copy = DocumentHelper.createElement(((Element) node).getQName());

      for (Iterator i = ((Element) node).attributeIterator(); i.hasNext();) {
        Attribute a = (Attribute) i.next();
        ((Element) copy).add((Attribute) a.clone());
      }
    } else {
      copy = (Node) node.clone();
    }

    return copy;
  }

    /**
     * Returns the detached attribute, or null if there was none.
     */
    public static Attribute removeAttribute(Element element, String attributeName) {
        Attribute attribute = element.attribute(attributeName);
        if (attribute != null) {
            attribute.detach();
        }
        return attribute;
    }



    /**
     * Sorts by text plus sibling index, compared as strings, so "a" with index 10 sorts before "a"
     * with index 2. Each node's parent is then moved in that order to the end of the first sorted
     * node's grandparent, so all parents must share one grandparent.
     */
    public static void sort(List<Node> sortParentsBy) {
        Element group = null;
        Collections.sort(sortParentsBy, (Node o1, Node o2) -> {
                    int i1;
                    int i2;
                    if (o1.getNodeType() == Node.ATTRIBUTE_NODE) {
                        i1 = o1.getParent().attributes().indexOf(o1);
                        i2 = o2.getParent().attributes().indexOf(o2);
                    } else {
                        i1 = o1.getParent().elements().indexOf(o1);
                        i2 = o2.getParent().elements().indexOf(o2);
                    }
                    // The index breaks ties between equal texts.
                    return (o1.getText() + i1).compareTo(o2.getText() + i2);
                });
        for (Node node : sortParentsBy) {
            Element parent = node.getParent();
            if (group == null) {
                group = parent.getParent();
            }
            // Detaching first is needed because dom4j refuses to add a node that still has a
            // parent.
            group.add(parent.detach());
        }
    }

    /**
     * Removes namespaces from the given Element and its child Element(s).
     * @param element Element with namespaces.
     */
    public static void removeAllDeclaratedNamespaces(Element element) {
        removeAllDeclaratedNamespaces(element, new HashSet<String>(0));
    }

    /**
     * Removes namespace prefixes except for the given exclude prefixes.
     * @param element the element to remove the namespaces from
     * @param excludePrefixes List with prefixes that should not be removed in the element.
     */
    @SuppressWarnings("unchecked")
    public static void removeAllDeclaratedNamespaces(Element element, Set<String> excludePrefixes) {
        // An element whose prefix is not excluded loses its namespace, including the default
        // namespace with prefix "". Attributes with excluded or empty prefixes keep their names.
        if (!excludePrefixes.contains(element.getNamespacePrefix())) {
            // remove namespace
            element.setQName(new org.dom4j.QName(element.getName(), null));
        }

        // process child elements
        Iterator iterator = element.elementIterator();
        while (iterator.hasNext()) {
            Element child = (Element) iterator.next();
            removeAllDeclaratedNamespaces(child, excludePrefixes);
        }

        // process namespaces of attributes
        List attributes = new ArrayList(element.attributes());
        for (int i = 0; i < attributes.size(); i++) {
            Attribute attr = (Attribute) attributes.get(i);
            if (StringUtil.isSet(attr.getNamespacePrefix()) && !excludePrefixes.contains(attr.getNamespacePrefix())) {
                // remove namespace from attribute name
                try {
                    String name = attr.getName();
                    String value = attr.getValue();
                    // remove current attribute and re-add it as non-NS attribute, with the localname
                    attr.detach();
                    // The attribute is re-added under its local name, in no namespace, at the end
                    // of the attribute list.
                    element.addAttribute(name, value);
                } catch (Exception e) {
                    //do nothing, e.g. element is null
                }
            }
        }

        // process declared namespaces
        List dns = element.declaredNamespaces();
        for (int i = 0; i < dns.size(); i++) {
            Namespace ns = (Namespace) dns.get(i);
            if (!excludePrefixes.contains(ns.getPrefix())) {
                element.remove(ns); // removes namespace
            }
        }
    }

  /**
   * Test if a given string is a valid XML NCName (as specified by the W3C).
   * @param str The String to check.
   * @return True if the string is a valid XML NCName.
   */
  public static boolean isNCName(String str) {
    // Checks char by char: first a letter or '_', then NCName chars only, which excludes ':'.
    // "_a-b.c" is valid; "1abc" and "a:b" are not.
    if (str == null || str.length() == 0)
      return false;
    char c = str.charAt(0);
    // testing for Character.isLetter on first char would also pass chars like
    // æ and ø, which is not allowed.
    if (!XmlChars.isLetter(c) && c != '_')
      return false;
    for (int i = 1; i < str.length(); i++) {
      c = str.charAt(i);
      if (!XmlChars.isNCNameChar(c))
        return false;
    }
    return true;
  }

  /**
   * Test if a given string is a valid XML QName (as specified by the W3C).
   * @param str The String to check.
   * @return True if the string is a valid XML QName.
   */
  public static boolean isQName(String str) {
    String prefix = XsdHelper.getPrefix(str);
    // An empty prefix is allowed; the local part must be an NCName.
    return XmlUtil.isNCName(XsdHelper.getLocalName(str)) && (prefix.length() == 0 || XmlUtil.isNCName(prefix));
  }

  /**
   * Provide a filter for text fields that allows only valid NCNames.
   * @param message The message to show when the code is invalid.
   * @return A new filter object.
   */
  public static IBISJTextField.Filter getNCNameFilter(final String message) {
    // The filter accepts exactly the text that isNCName accepts.
    return new IBISJTextField.Filter() {
      public boolean isValid(String text) {
                return XmlUtil.isNCName(text);
            }

      public String getMessage() {
        return message;
      }
    };
  }

  /**
   * Transform a String to a valid XML NCName (as specified by the W3C).
   * All whitespace is removed and the next word starts with a UC letter.
   * Other invalid characters are replaced with '_'.
   * @param str The String to transform.
   * @return The transformed String, or "_" if the resulting String would be empty.
   */
  public static String convertToNCName(String str) {
    // "my name" gives "myName", "1st item" gives "_1stItem", "a/b" gives "a_b", and blank input
    // gives "_". A leading char that is an NCName char but not a letter is kept after the added
    // '_'.
    String st = str != null ? str.trim() : null;
    if (st == null || st.length() == 0)
      return "_";
    StringBuilder buf = new StringBuilder(st.length());
    char c = st.charAt(0);
    if (XmlChars.isLetter(c) || c == '_')
      buf.append(c);
    else {
      buf.append("_");
      if (XmlChars.isNCNameChar(c))
        buf.append(c);
    }
    boolean nextCharUC = false;
    for (int i = 1; i < st.length(); i++) {
      if (XmlChars.isNCNameChar(st.charAt(i))) {
        buf.append(nextCharUC ? Character.toUpperCase(st.charAt(i)) : st.charAt(i));
        nextCharUC = false;
      } else if (Character.isWhitespace(st.charAt(i))) {
        nextCharUC = false;
        // Only the last whitespace before a name char sets upper case, so "a  b" gives "aB".
        if (i < st.length() - 1 && XmlChars.isNCNameChar(st.charAt(i + 1)))
          nextCharUC = true;
      } else {
        nextCharUC = false;
        buf.append("_");
      }
    }
    return buf.toString();
  }

  /**
   * Test if a given string is a valid XML Nmtoken (as specified by the W3C).
   * Or at least, tries to be one.
   * @param str The String to check.
   * @return True if the string is a valid XML Nmtoken.
   */
  		public static boolean isNmtoken(String str) {
    // Every char must be a name char; unlike isNCName, the first char has no extra rule.
    if (str == null || str.length() == 0)
      return false;
    int len = str.length();
    for (int i = 0; i < len; i++) {
      if (!XmlChars.isNameChar(str.charAt(i)))
        return false;
    }
    return true;
  }

	/**
   * Transform a String to a valid XML Nmtoken (as specified by the W3C).
   * Invalid characters are replaced with '_'.
   * @param str The String to transform.
   * @return The transformed String, or "_" if the resulting String would be empty.
   */
  		public static String convertToNmtoken(String str) {
    // Inner whitespace is replaced, not removed: "a b" gives "a_b".
    String st = str != null ? str.trim() : null;
    if (st == null || st.length() == 0)
      return "_";
    StringBuilder buf = new StringBuilder(st.length());
    for (int i = 0; i < st.length(); i++) {
      buf.append(
        !XmlChars.isNameChar(st.charAt(i)) ? "_" : Character.valueOf(st.charAt(i)));
    }
    return buf.toString();
  }
  

  /**
   * compares two dom4j trees. Branches are normalized before comparing.
   * @param docA
   * @param docB
   * @return
   */
  public static boolean isEqual(Node docA, Node docB){
	  // Normalizing merges adjacent text nodes in both inputs, so both trees are modified.
	  if (docA == docB){
		  return true;
	  }
	  if (docA == null || docB == null){
		  return false;
	  }
	  if (docA instanceof Branch){
		  ((Branch)docA).normalize();
	  }
	  if (docB instanceof Branch){
		  ((Branch)docB).normalize();
	  }

	  return new NodeComparator().compare(docA, docB) == 0;
  }


  /**
   * returns a List of Elements under the given root, <br>
   * with an given elementName, whith an attribute of an given name and value
   * @param root Element under wich the List<Element> should be generated
   * @param elementName Name of the Elements to be returned
   * @param attributeName Name of the Attribute, that the Element has to have
   * @param attributeValue Values of the Attribute, that the Element needs to have
   * @return
   */
	public static List<Element> getElements(Element root, String elementName, String attributeName, String attributeValue) {
		// Searches the descendants of root depth-first in document order, not root itself. Element
		// names compare by local name.
		List<Element> result = new ArrayList<Element>();
		getElements(result, root, elementName, attributeName, attributeValue);
		return result;
	}

	private static void getElements(List<Element> results, Element start, String elementName, String attributeName, 	String attributeValue) {
		for (Element element : start.elements()) {
			if (elementName.equals(element.getName())) {
				// only the first attribute with the given name is checked
				for (Attribute attribute : element.attributes()) {
					if (attributeName.equals(attribute.getName())) {
						if (attributeValue.equals(attribute.getValue())) {
							results.add(element);
						}
						break;
					}
				}
			}
			getElements(results, element, elementName, attributeName, attributeValue);
		}
	}


  /**
   * returns a List of Elements under the given root, <br>
   * with an given elementName
   * @param root Element under wich the List<Element> should be generated
   * @param elementName Name of the Elements to be returned
   * @return
   */
	public static List<Element> getElements(Element root, String elementName) {
		List<Element> result = new ArrayList<Element>();
		getElements(result, root, elementName);
		return result;
	}


	/**
	 * Return all child Elements of an Element with an unique Name
	 * @param root
	 * @param elementName
	 * @return
	 */
	public static List<String> getChildElements(Element root, String elementName){
		// "ROOTNODE" in any case adds the root's own name. When root has elementName, only its
		// child names are returned. Otherwise the child names of every descendant named
		// elementName are collected, without duplicates and in no fixed order.
		Set<String> results = new HashSet<String>();

		if(elementName.equalsIgnoreCase("ROOTNODE")) {
			results.add(root.getName());
		}

		if(elementName.equals(root.getName())) {
		  for(Element childElement:root.elements()) {
			  results.add(childElement.getName());
		  }
		  return new ArrayList<String>(results);
		}
		getElementsName(results, root, elementName);
		return new ArrayList<String>(results);
	}

	/**
	 * Does not descend below a matching element, so matches nested inside it are not searched.
	 */
	private static void getElementsName(Set<String> results, Element start, String elementName){
		if(elementName.equals(start.getName())){
			for(Element childElement:start.elements()){
				results.add(childElement.getName());
			}
		}
		else {
			for(Element childElement:start.elements()){
				getElementsName(results, childElement, elementName);
			}
		}
	}


	private static void getElements(List<Element> results,Element start, String elementName) {
		for (Element element : start.elements()) {
			if (elementName.equals(element.getName())) {
				results.add(element);
			}
			getElements(results, element, elementName);
		}
	}


	/**
	 * returns all Elements under the given root (the root itself excluded)
	 * @param root Element under wich the List<Element> should be generated
	 * @return
	 */
	public static List<Element> getAllElements(Element root) {
		List<Element> result = new ArrayList<Element>();
		getAllElements(result, root);
		return result;
	}

	/**
	 * Pre-order: each element comes before its descendants.
	 */
	private static void getAllElements(List<Element> results, Element start) {
		for (Element element : start.elements()) {
			results.add(element);
			getAllElements(results, element);
		}
	}


	   /**
	   * @param xPath An XPath as e.g. generated with getPathToRoot().
	   * @return The given XPath that only contains local path item names without prefixes (i.e. without namespaces)
	 * with local-name() predicates, for use with very simple XSLT parser.
	   */
	  public static String getLocalNamesXPath(String xPath) {
	    StringBuilder builder = new StringBuilder();
	        StringTokenizer tokenizer = new StringTokenizer(xPath, "/", false);
	    while (tokenizer.hasMoreTokens()) {
	      String token = tokenizer.nextToken();
	      int startIdx = token.indexOf(':');
	      int end = token.indexOf('[');
	      int endIdx = end < 0 ? token.length() : end;
	      builder.append("/*[local-name()='").append(token.substring(startIdx + 1, endIdx)).append("']");
	      if(end >= 0) {
	        builder.append(token.substring(end));
	      }
	    }
	    return builder.toString();
	  }

  /**
   * Escapes the given string
   * @param str string to escape xml entities.
   * @return The string escaped by StringUtil.escapeXml
   */
  public static String escape(String str) {
    return StringUtil.escapeXml(str);
  }

  /**
   * This method converts namespace URIs with no scheme (like eg. {@code Example.xsd} or {@code XPATH_VERSION}) to a fake
   * namespace URI prefixed with {@link #ESCAPE_STRING_FOR_NOSCHEME_URI}.
   *
   * Be aware that this replaces the namespaces in the {@link Namespace} only, while prefixes with this namespace URI do not change, so
   * they become invalid.
   *
   * @param node The node that is traversed and perhaps modified.
   */
  public static void escapeNamespaceURIsWithNoScheme(Node node) {
    // The declarations are copied first because the loop removes and adds declarations on the same
    // element. "Example.xsd" becomes "urn:ESCAPED:Example.xsd". URIs that do not parse are left as
    // they are.
    Visitor visitor = new VisitorSupport() {
      public void visit(Element element) {
        @SuppressWarnings("unchecked")
                List<Namespace> declaredNamespaces = new ArrayList<Namespace>(element.declaredNamespaces());
        for (Namespace namespace : declaredNamespaces) {
          if(isNamespaceURIWithNoScheme(namespace.getURI())) {
            Namespace newNamespace = DocumentHelper.createNamespace(namespace.getPrefix(), ESCAPE_STRING_FOR_NOSCHEME_URI + namespace.getURI());
            boolean forceNewNSUriOnElementsWithNewNSPrefix = false;
            changeElementQNames(element, namespace, newNamespace, forceNewNSUriOnElementsWithNewNSPrefix);
            element.remove(namespace);
            addNamespaceIfNeeded(element, newNamespace);
          }
        }
      }
    };
    node.accept(visitor);
  }

  /**
   * This method converts namespace URIs with no scheme that were escaped by {@link #escapeNamespaceURIsWithNoScheme(Node)}
   * back to the real URI.
   *
   * @param node The node that is traversed and perhaps modified.
   */
  public static void unescapeNamespaceURIsWithNoScheme(Node node) {
    // Strips ESCAPE_STRING_FOR_NOSCHEME_URI again, restoring the URI escaped by
    // escapeNamespaceURIsWithNoScheme.
    Visitor visitor = new VisitorSupport() {
      public void visit(Element element) {
        List<Namespace> declaredNamespaces = element.declaredNamespaces();
        for (Namespace namespace : declaredNamespaces) {
          if(namespace.getURI().startsWith(ESCAPE_STRING_FOR_NOSCHEME_URI)) {
            Namespace newNamespace = new Namespace(namespace.getPrefix(), namespace.getURI().substring(ESCAPE_STRING_FOR_NOSCHEME_URI.length()));
            boolean forceNewNSUriOnElementsWithNewNSPrefix = false;
            changeElementQNames(element, namespace, newNamespace, forceNewNSUriOnElementsWithNewNSPrefix);
            element.remove(namespace);
            addNamespaceIfNeeded(element, newNamespace);
          }
        }
      }
    };
    node.accept(visitor);
  }

  /**
   * @param namespaceURI A namespace URI.
   * @return <code>true</code> if the given namespace URI should have a scheme (e.g. http)
   * but has none and <code>false</code> otherwise.
   */
  private static boolean isNamespaceURIWithNoScheme(String namespaceURI) {
    // A URI that fails to parse counts as having a scheme, so it is not escaped.
    try {
      URI uriObj = new URI(namespaceURI);
      return StringUtil.isNotSet(uriObj.getScheme());
    } catch (URISyntaxException e) {
      return false;
    }
  }

    /**
     * A new Transformer is made per call from the shared factory. It copies the dom4j tree into a
     * new W3C document.
     */
    public static org.w3c.dom.Document convertToW3c(Document dom4jdoc) throws TransformerException {
        DocumentSource source = new DocumentSource(dom4jdoc);
        DOMResult result = new DOMResult();

        Transformer transformer = transformerFactory.newTransformer();
        transformer.transform(source, result);
        return (org.w3c.dom.Document) result.getNode();
    }

    /**
     * Removes a leading UTF-8 byte order mark.
     * @param s
     * @return
     */
    public static String removeUTF8BOM(String s) {
        // Only one leading U+FEFF is removed.
        String UTF8_BOM = "\uFEFF";
        if (s.startsWith(UTF8_BOM)) {
            s = s.substring(1);
        }
        return s;
    }

    /**
     * Common document builder factory with some securety configurations
     * preventing XXE attacks etc.
     *
     * @return
     * @throws javax.xml.parsers.ParserConfigurationException
     */
    public static DocumentBuilderFactory getSecureDbFactory() throws ParserConfigurationException {
        // Makes a new factory per call. Turns off external general and parameter entities and
        // loading of external DTDs. A parser that does not support one of these features makes
        // setFeature throw ParserConfigurationException.
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        return dbFactory;
    }

}

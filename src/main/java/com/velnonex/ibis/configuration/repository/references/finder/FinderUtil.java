package com.velnonex.ibis.configuration.repository.references.finder;

import com.ctc.wstx.stax.WstxInputFactory;
import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryObjectLocationInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.server.repository.types.RepositoryFile;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.repository.types.RepositoryRule;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.UrlUtil;

import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Visitor;
import org.dom4j.VisitorSupport;

public class FinderUtil {

  private static final IBISTracer Tracer = IBISTracer.getTracer(FinderUtil.class);
  /**
   * One factory is shared by all parses and configured only once, here. Namespace awareness is
   * required because the options compare namespace URIs. DTDs and external entities are turned
   * off, and entity references are not replaced.
   */
  private static final XMLInputFactory xmlInputFactory = new WstxInputFactory();
  static {
    xmlInputFactory.setProperty("javax.xml.stream.isValidating", Boolean.FALSE);
    xmlInputFactory.setProperty("javax.xml.stream.isNamespaceAware", Boolean.TRUE);
    xmlInputFactory.setProperty("javax.xml.stream.isCoalescing", Boolean.FALSE);
    xmlInputFactory.setProperty("javax.xml.stream.isReplacingEntityReferences", Boolean.FALSE);
    xmlInputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
    xmlInputFactory.setProperty("javax.xml.stream.supportDTD", Boolean.FALSE);
  }

  /**
   * @return true if ref's RepositoryObjectLocationInfo is of a RepositoryObject
   *         with parent of type refParentType
   */
  public static boolean referenceLocationHasParentOfType(RepositoryReferenceInfo ref,
                                                         RepositoryReferenceInfo.Type refParentType) {
    // Any other location info type, including null, yields false.
    if (ref.getReferenceLocationInfo() instanceof RepositoryObjectLocationInfo) {
      RepositoryObjectLocationInfo repositoryObjectLocationInfo = (RepositoryObjectLocationInfo) ref.getReferenceLocationInfo();
      return repositoryObjectLocationInfo.getParentRepositoryObjectType() == refParentType;
    }
    return false;
  }

  /**
   * Loads the RepositoryFile or RepositoryRule represented by referenceInfo and
   * updates this RepositoryReferenceInfo object if necessary and possible.<br/>
   * <br/>
   * If this referenceInfo has neither UUID nor path then an VelnonexException is
   * thrown.
   */
  public static RepositoryObject createOrLoadRepositoryObject(FinderContext finderContext,
                                                              RepositoryReferenceInfo referenceInfo)
                                                                throws VelnonexException {
    // Without a path, the object is loaded and its path is written back. A business rule with a
    // path but no UUID is loaded by path. Every other case builds an unsaved RepositoryRule or
    // RepositoryFile from the reference's own path and UUID, without repository access. For
    // non-rules this UUID may be unset.
    if (StringUtil.isNotSet(referenceInfo.getRepositoryObjectPath())) {
      return loadRepositoryObjectAndUpdateReferenceInfo(finderContext, referenceInfo);
    }
    boolean isBpmRule = referenceInfo.getType() == RepositoryReferenceInfo.Type.BUSINESS_RULE;
    if (StringUtil.isNotSet(referenceInfo.getRepositoryObjectUUID())
        && isBpmRule) {
      return loadRepositoryObjectAndUpdateReferenceInfo(finderContext, referenceInfo);
    }
    RepositoryObject createdObject = isBpmRule ? new RepositoryRule() : new RepositoryFile();
    createdObject.setPath(referenceInfo.getRepositoryObjectPath());
    createdObject.setUUID(referenceInfo.getRepositoryObjectUUID());
    return createdObject;
  }

  /**
   * The path wins when both values are set. The value missing from referenceInfo is copied from
   * the loaded object into referenceInfo.
   */
  private static RepositoryObject loadRepositoryObjectAndUpdateReferenceInfo(FinderContext finderContext,
                                                                             RepositoryReferenceInfo referenceInfo)
                                                                               throws VelnonexException {
    if (!StringUtil.isNotSet(referenceInfo.getRepositoryObjectPath())) {
      RepositoryObject repositoryObject;
      repositoryObject = GenericRepositoryAccess.getInstance().getRepositoryObjectByPath(referenceInfo.getRepositoryObjectPath(),
                                                                                         finderContext.getTagName());
      referenceInfo.setRepositoryObjectUUID(repositoryObject.getUUID());
      return repositoryObject;
    } else if (referenceInfo.getRepositoryObjectUUID() != null) {
      RepositoryObject repositoryObject;
      repositoryObject = GenericRepositoryAccess.getInstance().getRepositoryObject(referenceInfo.getRepositoryObjectUUID(),
                                                                                   finderContext.getTagName(), false);
      referenceInfo.setRepositoryObjectPath(repositoryObject.getPath());
      return repositoryObject;
    } else {
      throw new VelnonexException("referenceInfo contains neither UUID nor Path");
    }
  }

  /**
   * Only the text after the last dot counts, compared case-insensitively. For example,
   * "a/b.Schema.XSD" gives XSD, "dir.v2/file" gives UNSPECIFIED because its "extension" is
   * "v2/file", and a name with no dot also gives UNSPECIFIED. A null path throws
   * NullPointerException.
   */
  public static RepositoryReferenceInfo.Type deriveTypeFromPath(String path) {
    int dotIndex = path.lastIndexOf(".");
    if (dotIndex > -1) {
      String extension = path.substring(dotIndex + 1, path.length());

      if (extension.equalsIgnoreCase("unittest")) {
        return RepositoryReferenceInfo.Type.UNIT_TEST;
      } else if (extension.equalsIgnoreCase("wsdl")) {
        return RepositoryReferenceInfo.Type.WSDL;
      } else if (extension.equalsIgnoreCase("xsd")
          || extension.equalsIgnoreCase("xs")) {
        return RepositoryReferenceInfo.Type.XSD;
      } else if (extension.equalsIgnoreCase("xsl")) {
        return RepositoryReferenceInfo.Type.XSL;
      } else if (extension.equalsIgnoreCase("xml")) {
        return RepositoryReferenceInfo.Type.XML;
      }
    }
    return RepositoryReferenceInfo.Type.UNSPECIFIED;
  }

  /**
   * Extracts RepositoryObject paths inside elements and attributes of xmlDoc
   * which are inubitrepository URL.
   */
  public static Set<String> getPathsFromRepositoryURLsInsideXSD(Reader xmlReader, String baseRepositoryPath) {
    return getPathsFromRepositoryURLsInsideXML(xmlReader, baseRepositoryPath, getInsideXMLFinderOptionsForXSD());
  }

  /**
   * Extracts RepositoryObject paths inside elements and attributes of xmlDoc
   * which are inubitrepository URL.
   */
  public static Set<String> getPathsFromRepositoryURLsInsideXSD(InputStream xmlInputStream, String baseRepositoryPath) {
    return getPathsFromRepositoryURLsInsideXML(xmlInputStream, baseRepositoryPath, getInsideXMLFinderOptionsForXSD());
  }

  /**
   * Extracts RepositoryObject paths inside elements and attributes of xmlDoc
   * which are inubitrepository URL.
   */
  public static Set<String> getPathsFromRepositoryURLsInsideWSDL(Reader xmlReader, String baseRepositoryPath) {
    return getPathsFromRepositoryURLsInsideXML(xmlReader, baseRepositoryPath, getInsideXMLFinderOptionsForWSDL());
  }

  /**
   * Extracts RepositoryObject paths inside elements and attributes of xmlDoc
   * which are inubitrepository URL.
   */
  public static Set<String> getPathsFromRepositoryURLsInsideWSDL(InputStream xmlInputStream, String baseRepositoryPath) {
    return getPathsFromRepositoryURLsInsideXML(xmlInputStream, baseRepositoryPath, getInsideXMLFinderOptionsForWSDL());
  }

  /**
   * Extracts RepositoryObject paths inside elements and attributes of xmlDoc
   * which are inubitrepository URL.
   */
  public static Set<String> getPathsFromRepositoryURLsInsideFormXSL(Reader xmlReader, String baseRepositoryPath) {
    return getPathsFromRepositoryURLsInsideXML(xmlReader, baseRepositoryPath, getInsideXMLFinderOptionsForFormXSL());
  }

  /**
   * Extracts RepositoryObject paths inside elements and attributes of xmlDoc
   * which are inubitrepository URL.
   */
  public static Set<String> getPathsFromRepositoryURLsInsideXSL(Reader xmlReader, String baseRepositoryPath) {
    return getPathsFromRepositoryURLsInsideXML(xmlReader, baseRepositoryPath, getInsideXMLFinderOptionsForXSL());
  }

  /**
   * Extracts RepositoryObject paths inside elements and attributes of xmlDoc
   * which are inubitrepository URL.
   */
  public static Set<String> getPathsFromRepositoryURLsInsideXSL(InputStream xmlInputStream, String baseRepositoryPath) {
    return getPathsFromRepositoryURLsInsideXML(xmlInputStream, baseRepositoryPath, getInsideXMLFinderOptionsForXSL());
  }

  /**
   * Extracts RepositoryObject paths inside elements and attributes of xmlDoc
   * which are inubitrepository URL.
   */
  public static Set<String> getPathsFromRepositoryURLsInsideXML(Reader xmlReader,
                                                                String baseRepositoryPath,
                                                                InsideXMLFinderOptions options) {
    XMLStreamReader parser;
    try {
      // If the reader cannot be created, an empty set is returned instead of an error.
      parser = xmlInputFactory.createXMLStreamReader(xmlReader);
    } catch (XMLStreamException e) {
      return Collections.emptySet();
    }
    return getPathsFromRepositoryURLsInsideXML(parser, baseRepositoryPath, options);
  }

  /**
   * Extracts RepositoryObject paths inside elements and attributes of xmlDoc
   * which are inubitrepository URL.<br/>
   * <br/>
   * Parsing stops at the first element the options report as lying beyond all
   * elements with location attributes.
   */
  public static Set<String> getPathsFromRepositoryURLsInsideXML(InputStream xmlInputStream,
                                                                String baseRepositoryPath,
                                                                InsideXMLFinderOptions options) {
    XMLStreamReader parser;
    try {
      parser = xmlInputFactory.createXMLStreamReader(xmlInputStream);
    } catch (XMLStreamException e) {
      return Collections.emptySet();
    }
    return getPathsFromRepositoryURLsInsideXML(parser, baseRepositoryPath, options);
  }

  /**
   * Walks start tags only. A parse error partway through is logged, and the paths collected so far
   * are still returned. Repeated paths collapse in the set.
   */
  private static Set<String> getPathsFromRepositoryURLsInsideXML(XMLStreamReader parser,
                                                                 String baseRepositoryPath,
                                                                 InsideXMLFinderOptions options) {
    Set<String> pathSet = new HashSet<String>();
    try {
      int type = parser.next();
      while (type != XMLStreamReader.END_DOCUMENT) {
        if (type == XMLStreamReader.START_ELEMENT) {
          if (options.isElementWithLocationAttribute(parser.getLocalName(), parser.getNamespaceURI())) {
            // Passing a null namespace to getAttributeValue makes StAX match the attribute by
            // local name alone.
            String locationAttributeValue = parser.getAttributeValue(null,
                                                                     options.getLocationAttributeName(parser.getLocalName(), parser.getNamespaceURI()));
            if (locationAttributeValue != null) {
              String location = getAbsoluteLocation(locationAttributeValue, baseRepositoryPath);
              // Relative locations have been resolved into inubitrepository URLs when a base path
              // exists, so they count here. Locations with other schemes, and relative ones
              // without a base, are dropped.
              if (location != null && location.startsWith("inubitrepository:/")) {
                pathSet.add(RepositoryUtils.getRepositoryFilePath(location));
              }
            }
          } else if (options.isElementBeyondAllElementsWithLocationAttributes(parser.getLocalName())) {
            break;
          }
        }
        type = parser.next();
      }
    } catch (XMLStreamException e) {
      Tracer.debug("error parsing content of inputStream");
    }
    return pathSet;
  }

  /**
   * Makes a location attribute value absolute. File URIs are normalized to an
   * empty authority; relative locations are resolved against the inubitrepository
   * location of baseRepositoryPath.
   */
  public static String getAbsoluteLocation(String importLocation,
                                           String baseRepositoryPath) {
    if (importLocation == null) {
      return null;
    }
    URI location = null;
    try {
      location = UrlUtil.createURIFromURLString(importLocation);
      if (UrlUtil.isFileURI(location)) {
        location = new URI(location.getScheme(), "", location.getPath(),
                           location.getQuery(), location.getFragment());
      }
      if (!location.isAbsolute()) {
        if (baseRepositoryPath != null) {
          String parentLocationString = "inubitrepository://" + baseRepositoryPath;
          URI parentLocation = UrlUtil.createURIFromURLString(parentLocationString);
          location = parentLocation.resolve(location);
        } else {
          Tracer.error("getAbsoluteLocation() importLocation '" + importLocation
              + "' is relative but no parent location given");
        }
      }
    } catch (URISyntaxException e) {
      Tracer.debug("getAbsoluteLocation()", e);
    }
    return location != null ? location.toString() : null;
  }

  /**
   * Migrates XML attribute values that match a key in changedPathsMap to the given
   * value.
   */
  public static boolean migrateReferencesInsideXSD(Document schemaDoc, Map<String, String> changedPathsMap) {
    return migrateReferencesInsideXML(schemaDoc, changedPathsMap, getInsideXMLFinderOptionsForXSD());
  }

  /**
   * Migrates XML attribute values that match a key in changedPathsMap to the given
   * value.
   */
  public static boolean migrateReferencesInsideWSDL(Document wsdlDoc, Map<String, String> changedPathsMap) {
    return migrateReferencesInsideXML(wsdlDoc, changedPathsMap, getInsideXMLFinderOptionsForWSDL());
  }

  /**
   * Migrates XML attribute values that match a key in changedPathsMap to the given
   * value.
   */
  public static boolean migrateReferencesInsideFormXSL(Document stylesheetDoc, Map<String, String> changedPathsMap) {
    return migrateReferencesInsideXML(stylesheetDoc, changedPathsMap, getInsideXMLFinderOptionsForFormXSL());
  }

  /**
   * Migrates XML attribute values that match a key in changedPathsMap to the given
   * value.
   */
  public static boolean migrateReferencesInsideXSL(Document stylesheetDoc, Map<String, String> changedPathsMap) {
    return migrateReferencesInsideXML(stylesheetDoc, changedPathsMap, getInsideXMLFinderOptionsForXSL());
  }

  /**
   * Migrates XML attribute values that match a key in changedPathsMap to the given
   * value.<br/>
   * <br/>
   * Only attributes the options report as location attributes and whose value is
   * an inubitrepository URL are replaced.
   * 
   * @return true if at least one attribute was changed
   */
  public static boolean migrateReferencesInsideXML(Document xmlDoc,
                                                   final Map<String, String> changedPathsMap,
                                                   final InsideXMLFinderOptions options) {
    // A one-element array lets the anonymous visitor record a change, since it cannot assign a
    // local variable of the enclosing method.
    final boolean[] changedFlagHolder = new boolean[] { false };
    Visitor visitor = new VisitorSupport() {
      @Override
      public void visit(Attribute attributeNode) {
        // Only the attribute name is checked against its parent element here;
        // isElementWithLocationAttribute is not consulted. For XSL this means an href attribute on
        // any element qualifies.
        if (options.isAttributeWithLocation(attributeNode)) {
          if (attributeNode.getText() != null
              && attributeNode.getText().startsWith("inubitrepository:/")) {
            String newLocation = getReplacementForRepositoryLocationURI(attributeNode.getText(), changedPathsMap);
            if (newLocation != null) {
              if (Tracer.isDebugEnabled()) {
                Tracer.debug("migrateReferencesInsideXML() replacing location '"
                    + attributeNode.getText()
                    + "' with '"
                    + newLocation
                    + "'");
              }
              attributeNode.setText(newLocation);
              changedFlagHolder[0] = true;
            }
          }
        }
      };
    };
    xmlDoc.accept(visitor);
    return changedFlagHolder[0];
  }

  /**
   * Will perform minimal but sufficient URL validation and replace old URL by the
   * new.
   * 
   * @param locationURI         a URL to check for a match in the entries of
   *                            oldNewRepositoryPathsMap's keys
   * @param oldNewRepositoryPathsMap old repository paths mapped to new ones
   * @return the replacement URI String if locationURI matches the location of a
   *         key, null otherwise
   */
  public static String getReplacementForRepositoryLocationURI(String locationURI,
                                                              Map<String, String> oldNewRepositoryPathsMap) {
    if (!locationURI.startsWith("inubitrepository:/")) {
      return null;
    }
    for (Map.Entry<String, String> entry : oldNewRepositoryPathsMap.entrySet()) {
      try {
        URI oldLocationToMatch = UrlUtil.createURIFromURLString("inubitrepository://" + entry.getKey());
        // This is parsed again for each entry. If it fails to parse, every entry is skipped and
        // null is returned.
        URI locationInAttribute = UrlUtil.createURIFromURLString(locationURI);
        if (!oldLocationToMatch.equals(locationInAttribute)) {
          continue;
        }
        URI newLocation = UrlUtil.createURIFromURLString("inubitrepository://" + entry.getValue());
        return newLocation.toString();
      } catch (URISyntaxException e) {
        Tracer.debug("getReplacementForRepositoryLocationURI() " + e.getMessage());
        continue;
      }
    }
    return null;
  }

  /**
   * Tells the scan and the migration which elements carry a location, and under which attribute
   * name. By default the scan never stops early and reads the whole document.
   */
  public static abstract class InsideXMLFinderOptions {

    public boolean isElementBeyondAllElementsWithLocationAttributes(String elementLocalName) {
      return false;
    }

    public abstract boolean isElementWithLocationAttribute(String elementLocalName, String elementNamespaceURI);

    public abstract String getLocationAttributeName(String elementLocalName, String elementNamespaceURI);

    /**
     * Whether Attribute is a known to point to other location.
     * 
     * @return if attributeNode's name equals the result of
     *         getLocationAttributeName(parentLocalName)
     */
    public boolean isAttributeWithLocation(Attribute attributeNode) {
      String elementLocalName = attributeNode.getParent().getName();
      String elementNamespaceURI = attributeNode.getParent().getNamespaceURI();
      return attributeNode.getName().equals(getLocationAttributeName(elementLocalName, elementNamespaceURI));
    }
  }

  private static InsideXMLFinderOptions getInsideXMLFinderOptionsForXSD() {
    return new InsideXMLFinderOptions() {

      @Override
      public String getLocationAttributeName(String elementLocalName, String elementNamespaceURI) {
        // XSD imports and includes
        return "schemaLocation";
      }

      @Override
      public boolean isElementWithLocationAttribute(String elementLocalName, String elementNamespaceURI) {
        // XSD imports and includes
        if (elementLocalName.equals("import")
            || elementLocalName.equals("include")
            || elementLocalName.equals("redefine")) {
          return true;
        }
        return false;
      }

      @Override
      public boolean isElementBeyondAllElementsWithLocationAttributes(String elementLocalName) {
        if ("element".equals(elementLocalName)
            || "simpleType".equals(elementLocalName)
            || "complexType".equals(elementLocalName)) {
          return true;
        }
        return false;
      }

    };
  }

  private static InsideXMLFinderOptions getInsideXMLFinderOptionsForWSDL() {
    return new InsideXMLFinderOptions() {

      @Override
      public String getLocationAttributeName(String elementLocalName, String elementNamespaceURI) {
        // WSDL
        if ("http://schemas.xmlsoap.org/wsdl/".equals(elementNamespaceURI)
            || "http://www.w3.org/ns/wsdl".equals(elementNamespaceURI)) {
          return "location";
        }
        // XSD imports and includes inside WSDL
        return "schemaLocation";
      }

      @Override
      public boolean isElementWithLocationAttribute(String elementLocalName, String elementNamespaceURI) {
        // The namespace is ignored, so import, include and redefine elements in any namespace
        // qualify. No early stop is defined, so the whole WSDL is scanned.
        if (elementLocalName.equals("import")
            || elementLocalName.equals("include")
            || elementLocalName.equals("redefine")) {
          return true;
        }
        return false;
      }

    };
  }

  private static InsideXMLFinderOptions getInsideXMLFinderOptionsForFormXSL() {
    return new InsideXMLFinderOptions() {

      @Override
      public String getLocationAttributeName(String elementLocalName, String elementNamespaceURI) {
        // Form elements Image, Web and Button use "url", and Script uses "src". Everything else,
        // including xsl:import and xsl:include, uses "href".
        if ("Image".equals(elementLocalName)
            || "Web".equals(elementLocalName)
            || "Button".equals(elementLocalName)) {
          return "url";
        }
        if ("Script".equals(elementLocalName)) {
          return "src";
        }
        return "href";
      }

      @Override
      public boolean isElementWithLocationAttribute(String elementLocalName, String elementNamespaceURI) {
        // Inside the XSLT namespace only import and include qualify. The form elements qualify
        // only when they are outside that namespace.
        if ("http://www.w3.org/1999/XSL/Transform".equals(elementNamespaceURI)) {
          // XSL imports and includes
          if ("import".equals(elementLocalName) || "include".equals(elementLocalName)) {
            return true;
          }
        } else if (elementLocalName.equals("Image")
            || elementLocalName.equals("Web")
            || elementLocalName.equals("Button")
            || elementLocalName.equals("Script")) {
          return true;
        }
        return false;
      }

    };
  }

  private static InsideXMLFinderOptions getInsideXMLFinderOptionsForXSL() {
    return new InsideXMLFinderOptions() {

      @Override
      public String getLocationAttributeName(String elementLocalName, String elementNamespaceURI) {
        // Every element is asked for "href", so migration rewrites href attributes on any element.
        return "href";
      }

      @Override
      public boolean isElementWithLocationAttribute(String elementLocalName, String elementNamespaceURI) {
        // XSL imports and includes
        if ("http://www.w3.org/1999/XSL/Transform".equals(elementNamespaceURI)) {
          if ("import".equals(elementLocalName) || "include".equals(elementLocalName)) {
            return true;
          }
        }
        return false;
      }

    };
  }

}

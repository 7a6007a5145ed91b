/*
 * Converts the HL7 XML schemas of one message type and version into a rule document rooted at a
 * Message element. The constructor fetches the version's zip from the repository and unpacks it
 * into a scratch hl7 folder. It parses the message, segments, fields and data-type schemas and an
 * enveloper document into dom4j trees, then deletes the folder. convert() walks the message
 * schema's top-level sequence: MSH comes from the enveloper, references listed in elementTypes
 * become nested SegmentGroups, and the rest become Segments. Their fields resolve through
 * fields.xsd and, for composite types, through datatypes.xsd, all from memory.
 */
package com.velnonex.ibis.plugins.edi.util;

import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.xsltext.Misc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class HL7XMLSchema2Rule {

  private static final IBISTracer Tracer = IBISTracer.getTracer(HL7XMLSchema2Rule.class);
  
  /**
   * Maps each top-level element name of the message schema, other than the message itself, to its
   * type name. A ref found here is treated as a segment group rather than a segment. Filled once
   * while the message schema loads.
   */
  private final Map<String, String> elementTypes = new HashMap<String, String>();
  
  /**
   * Parsed schema trees, set during construction and only read afterwards, except enveloperDoc,
   * whose MSH segment convert() detaches.
   */
  private Document segmentsDoc = null;
  private Document fieldsDoc = null;
  private Document dataTypesDoc = null;
  private Document messageDoc = null;
  private Document enveloperDoc = null;
  
  private final String msgName;
  private final String version;
  
  /*
   * Constructor
   */
  public HL7XMLSchema2Rule(String msgName, String version, 
                           InputStream hl7EnveloperStream, File folder) throws VelnonexException {
	  // Both values are needed before loading: version names the zip and its directory, and
	  // msgName names the message schema file.
	  this.msgName = msgName;
	  this.version = version;
	  loadSchemas(folder, hl7EnveloperStream);
  }

  /*
   * Public methods
   */
  
  public String getVersion() {
    return version;
  }
  
  public String getMessageName() {
    return msgName;
  }
  
	/*
	 * Load the XML schemas for the specific HL7 version.
	 */
  private void loadSchemas(File folder, InputStream hl7EnveloperStream) throws VelnonexException {
    // Scratch directory; the finally block removes it and everything beneath it, whether loading
    // succeeds or fails.
    File workDir = new File(folder, "hl7");
    if (!workDir.exists()) {
      workDir.mkdirs();
    }
    try {
      // Each schema is parsed fully into memory here, which is why the unpacked files can be
      // deleted as soon as loading ends.
      File versionDirectory = decompressHL7VersionZip(version, workDir);
      loadMessageXsd(versionDirectory);
      loadSegmentsXsd(versionDirectory);
      loadFieldsXsd(versionDirectory);
      loadDataTypesXsd(versionDirectory);
      loadHL7Enveloper(hl7EnveloperStream);
	} finally {
      try {
        // A failed delete is only logged, so it neither hides a load exception nor fails an
        // otherwise complete construction.
        IBISFileHandler.deleteDirectoryRecursive(workDir);
      } catch (VelnonexException ie) {
        Tracer.error("loadSchemas()", ie);
      }
	}
  }
  
  private void loadHL7Enveloper(InputStream hl7EnveloperStream) throws VelnonexException {
    // Unlike the schemas, the enveloper comes from the caller's stream rather than from the
    // version zip.
    enveloperDoc = XmlUtil.getDocument(hl7EnveloperStream);
  }
  
  private void loadDataTypesXsd(File versionDirectory) throws VelnonexException {
    File dPath = new File(versionDirectory, "datatypes.xsd");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("loadDataTypesXsd(): loading fields schema: " + dPath);
    }
    dataTypesDoc = XmlUtil.getDocumentThrowing(dPath);
  }

  private void loadFieldsXsd(File versionDirectory) throws VelnonexException {
    File fPath = new File(versionDirectory, "fields.xsd");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("loadFieldsXsd(): loading fields schema: " + fPath);
    }
    fieldsDoc = XmlUtil.getDocumentThrowing(fPath);
  }

  private void loadSegmentsXsd(File versionDirectory) throws VelnonexException {
    File sPath = new File(versionDirectory, "segments.xsd");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("loadSegmentsXsd(): loading segments schema: " + sPath);
    }
    segmentsDoc = XmlUtil.getDocumentThrowing(sPath);
  }

  private void loadMessageXsd(File versionDirectory) throws VelnonexException {
    // The message schema is named after the message, e.g. msgName ADT_A01 reads ADT_A01.xsd from
    // the version directory.
    File messagePath = new File(versionDirectory, msgName + ".xsd");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("loadMessageXsd(): loading message schema: " + messagePath);
    }
    messageDoc = XmlUtil.getDocumentThrowing(messagePath);
    // Group types are recorded right after parsing so convert() can tell groups from segments
    // without another pass.
    initElementTypes(messageDoc);
  }
  
  private void initElementTypes(Document messageDoc) {
    List<? extends Node> list = messageDoc.selectNodes("/xsd:schema/xsd:element");
    if (list != null && !list.isEmpty()) {
      for (Node currentNode : list) {
        Element current = (Element) currentNode;
        String name = current.attributeValue("name", "");
        // The message's own root element is skipped, and elements without a type are left out of
        // the map.
        if (StringUtils.isNotBlank(name) && !name.equals(msgName)) {
          String type = getType(current);
          if (StringUtils.isNotBlank(type)) {
            elementTypes.put(name, type);
          }
        }
      }
    }
  }
  
  
  /**
   * Builds a new rule tree on each call from the parsed schemas; only the MSH lookup depends on
   * earlier calls, because that segment is moved out of the enveloper.
   */
  public Document convert() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("convert() message name: " + getMessageName());
    }
    Element hl7RuleElement = createHL7RuleElement();
    fillHL7RuleDocument(hl7RuleElement);
    return DocumentHelper.createDocument(hl7RuleElement);
  }
  
  private Element createHL7RuleElement() {
    Element root = DocumentHelper.createElement("Message");
    root.addAttribute("standard", "HL7");
    // getDescription returns an empty string, so the name attribute is always empty here.
    root.addAttribute("name", getDescription(getMessageName()));
    root.addAttribute("layout", "hwed");
    root.addAttribute("type", msgName);
    root.addAttribute("version", getVersion());
    root.addAttribute("release", "-");
    return root;
  }
  
  private void fillHL7RuleDocument(Element rules) {
    // Children of the sequence in the message's complex type, kept in schema order in the rule.
    List<? extends Node> messageElements = getMessageElements(getMessageName());
    if (messageElements != null && !messageElements.isEmpty()) {
      /* MSH segment*/
      for (Node messageElement : messageElements) {
        String id = getID((Element) messageElement);
        if ("MSH".equals(id)) {
          // Only the enveloper root's first child is checked, and get(0) throws if the root has
          // none. detach() removes it from enveloperDoc, so a second convert() call examines the
          // child that followed it.
          Element MSH = enveloperDoc.getRootElement().elements().get(0);
          if (MSH != null && MSH.getName().equals("Segment") && MSH.attributeValue("id", "").equals("MSH")) {
            rules.add(MSH.detach());
          }
        } else if (elementTypes.containsKey(id)) {
          /* Loop */
          Element segmentGroup = createSegmentGroup((Element) messageElement);
          // createSegment returns null when segments.xsd has no definition for the ref, and such
          // segments are simply omitted.
          if (segmentGroup != null) {
            rules.add(segmentGroup);
          }
        } else {
          /* Segment */
          Element segment = createSegment((Element) messageElement, false);
          if (segment != null) {
            rules.add(segment);
          }
        }
      }
    }
  }
  
  /**
   * Builds a SegmentGroup from the group reference's own occurrence bounds, then fills it from the
   * group type's sequence or, failing that, its choice, recursing for nested groups.
   */
  private Element createSegmentGroup(Element element) {
    String elementId = getID(element);
    Element segmentGroupElement = createSegmentGroupElement(element, elementId);
    String type = elementTypes.get(elementId);
    
    List<? extends Node> complexTypeElements = getMessageComplexSequenceElements(type);
    boolean isXsdChoice = false;
    // A sequence takes precedence; only a type with no sequence children is read as a choice, and
    // then its direct segments are marked conditional.
    if (complexTypeElements == null || complexTypeElements.isEmpty()) {
      complexTypeElements = getMessageComplexChoiceElements(type);
      isXsdChoice = true;
    }
    
    if (complexTypeElements != null && !complexTypeElements.isEmpty()) {
      for (Node complexTypeElement : complexTypeElements) {
        addSegmentOrSegmentGroup(segmentGroupElement, (Element) complexTypeElement, isXsdChoice);
      }
    }
    return segmentGroupElement;
  }

  private void addSegmentOrSegmentGroup(Element segmentGroupElement,
                                        Element complexTypeElement, 
                                        boolean isXsdChoice) {
    String complexTypeId = getID(complexTypeElement);
    // anyZSegment and anyHL7Segment have no segment definition, so they get a fixed placeholder
    // segment instead of a lookup.
    if (isAnySegment(complexTypeId)) {
      Element segment = createRuleAnySegment(complexTypeElement);
      segmentGroupElement.add(segment);
    } else if (elementTypes.containsKey(complexTypeId)) {
      // Nested groups compute their own sequence-or-choice flag; the current isXsdChoice is not
      // passed down.
      Element segmentGroup = createSegmentGroup(complexTypeElement);
      if (segmentGroup != null) {
        segmentGroupElement.add(segmentGroup);
      }
    } else {
      Element segment = createSegment(complexTypeElement, isXsdChoice);
      if (segment != null) {
        segmentGroupElement.add(segment);
      }
    }
  }
  
  private boolean isAnySegment(String complexTypeId) {
    return complexTypeId.equals("anyZSegment") 
        || complexTypeId.equals("anyHL7Segment");
  }

  /**
   * @param element
   * @return Rule representation of HL7 segment
   */
  private Element createSegment(Element element, boolean xsdChoice) {
    String id = getID(element);
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("createSegment(): name=" + id);
    }
    // Empty when segments.xsd has no element for id or its type lists no sequence elements; the
    // segment is then dropped by returning null.
    List<? extends Node> complexTypeElements = getSegmentComplexTypeElements(id);
    
    if ((complexTypeElements == null) || (complexTypeElements.isEmpty())) {
      return null;
    }
    
    // Fields are added in the order of the segment type's sequence; fields without a definition in
    // fields.xsd are skipped.
    Element segmentElement = createSegmentElement(element, xsdChoice);
    for (Node complexTypeElement : complexTypeElements) {
      Element field = createField((Element) complexTypeElement);
      if (field != null) {
        segmentElement.add(field);
      }
    }
    return segmentElement;
  }
  
  /**
   * Resolves the field ref to the extension element of its type in fields.xsd. The extension's
   * base attribute is the HL7 data type that decides between a plain Element and a
   * CompositeElement.
   */
  private Element createField(Element element) {
    String id = getID(element);
    Element fieldDocElement = getFieldDocElement(id);
    if (fieldDocElement != null) {
      String base = getBase(fieldDocElement);
      Element fieldElement = createFieldElement(fieldDocElement, base);
      if (fieldElement != null) {
        // For escape types, the occurrence bounds come from the escape element inside the data
        // type, not from the segment's reference to the field.
        String repetition = getFieldRepetition(element, base);
        String mandatory = getFieldMandatory(element, base);
        initComplexElement(fieldElement, id, repetition, mandatory);
        // Set after the helpers, so the rule records the raw data type name, e.g. base XPN gives
        // type="XPN".
        fieldElement.addAttribute("type", base);
        return fieldElement;
      }
    }
    return null;
  }
  
  /**
   * Each component of the data type's sequence becomes an Element named from datatypes.xsd. A
   * component whose own type is not simple gets its parts as SubElements, one level only, since
   * addSubElements does not recurse further.
   */
  private Element createComposite(Element element, String type) {
    Element compositeElement = createRuleCompositeElement(element);
    List<? extends Node> dataTypeElements = getDataTypeComplexElements(type);
    if ((dataTypeElements != null) && (!dataTypeElements.isEmpty())) {
      for (Node dataTypeElement : dataTypeElements) {
        if (dataTypeElement != null) {
          String id = getID((Element) dataTypeElement);
          Element dataTypeDocElement = getDataTypeDocElement(id);
          if (dataTypeDocElement != null) {
            Element ruleElement = createRuleElement(dataTypesDoc, dataTypeDocElement);
            if (ruleElement != null) {
              String mandatory = getMandatory((Element) dataTypeElement);
              String typeElement = getBase(dataTypeDocElement);
              initSimpleElement(ruleElement, id, mandatory, typeElement);
              if (isNotSimpleType(typeElement)) {
                addSubElements(ruleElement, typeElement);
              }
              compositeElement.add(ruleElement);
            }
          }
        }
      }
    }
    return compositeElement;
  }
  
  /**
   * Adds one SubElement per component of type that has a definition in datatypes.xsd; the required
   * flag comes from the component reference's minOccurs.
   */
  private void addSubElements(Element element, String type) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("addSubElements(): type=" + type);
    }
    List<? extends Node> complexElements = getDataTypeComplexElements(type);
    if ((complexElements != null) && (!complexElements.isEmpty())) {
      for (Node complexElement : complexElements) {
        String id = getID((Element) complexElement);
        Element dataTypeDocElement = getDataTypeDocElement(id);
        if (dataTypeDocElement != null) {
          Element subElm = createRuleSubElement(dataTypeDocElement, (Element) complexElement);
          element.add(subElm);
        }
      }
    }
  }
  
  private Element createSegmentGroupElement(Element element, String name) {
    Element segmentGroupElement = DocumentHelper.createElement("SegmentGroup");
    String repetition = getRepetition(element);
    String mandatory = getMandatory(element);
    // The group id doubles as xmlTag, and its name is left empty.
    initComplexElementWithDescription(segmentGroupElement, name, "", repetition, mandatory);
    return segmentGroupElement;
  }
  
  private Element createSegmentElement(Element element, boolean xsdChoice) {
    Element segmentElement = DocumentHelper.createElement("Segment");
    String id = getID(element);
    String description = getDescription(id);
    String repetition = getRepetition(element);
    // Inside an xsd:choice any alternative may be absent, so minOccurs is ignored and the segment
    // is conditional.
    String mandatory = "C";
    if (!xsdChoice) {
      mandatory = getMandatory(element);
    }
    initComplexElementWithDescription(segmentElement, id, description, repetition, mandatory);
    return segmentElement;
  }
  
  private Element createFieldElement(Element fieldElement, String base) {
    // Non-simple bases become composites; a simple, anyType-based or escape base gives a plain
    // Element named from fields.xsd.
    if (isComposite(base)) {
      return createComposite(fieldElement, base);
    } else {
      return createRuleElement(fieldsDoc, fieldElement);
    }
  }
  
  
  /**
   * Mirrors getFieldRepetition: escape types read minOccurs from their escape element.
   */
  private String getFieldMandatory(Element element, String base) {
    if (isEscapeType(base)) {
      Element escapeElement = getEscapeElement(base);
      return getMandatory(escapeElement);
    } else {
      return getMandatory(element);
    }
  }

  private String getFieldRepetition(Element element, String base) {
    if (isEscapeType(base)) {
      Element escapeElement = getEscapeElement(base);
      return getRepetition(escapeElement);
    } else {
      return getRepetition(element);
    }
  }
  
  private Element getDataTypeDocElement(String name) {
    return getSimpleOrComplexContentElementFromDocument(name, dataTypesDoc);
  }
  
  private Element getFieldDocElement(String name) {
    return getSimpleOrComplexContentElementFromDocument(name, fieldsDoc);
  }
  
  /**
   * Looks up the top-level element by name, then its named complexType, and returns the extension
   * under simpleContent, or else under complexContent. Null when the element or both extensions
   * are missing.
   */
  private Element getSimpleOrComplexContentElementFromDocument(String name, Document doc) {
    Element messageElement = getElementFromDocument(name, doc);
    if (messageElement != null) {
      String type = getType(messageElement);
      String simple = "/xsd:schema/xsd:complexType[@name='" + type 
                         + "']/xsd:simpleContent/xsd:extension";
      Element simpleType = (Element) doc.selectSingleNode(simple);
      if (simpleType != null) {
        return simpleType;
      } else {
        String complex = "/xsd:schema/xsd:complexType[@name='" 
                           + type + "']/xsd:complexContent/xsd:extension";
        return (Element) doc.selectSingleNode(complex);
      }
    }
    return null;
  }
  
  /**
   * Top-level children of the message type's sequence, e.g. MSH, segments and group references.
   */
  private List<? extends Node> getMessageElements(String name) {
    Element messageElement = getElementFromDocument(name, messageDoc);
    String type = getType(messageElement);
    return getMessageComplexSequenceElements(type);
  }
  
  private List<? extends Node> getDataTypeComplexElements(String name) {
    return getComplexTypeSequenceList(name, dataTypesDoc);
  }
  
  private List<? extends Node> getMessageComplexSequenceElements(String name) {
    return getComplexTypeSequenceList(name, messageDoc);
  }
  
  private List<? extends Node> getMessageComplexChoiceElements(String name) {
    return getComplexTypeChoiceList(name, messageDoc);
  }
  
  /**
   * Selects every child of the sequence, whatever its element name; an unknown type name yields an
   * empty list.
   */
  private List<? extends Node> getComplexTypeSequenceList(String name, Document doc) {
    String xPath = "/xsd:schema/xsd:complexType[@name='" 
                     + name + "']/xsd:sequence/*";
    // /xsd:schema/xsd:complexType[@name='0116']/xsd:sequence/*
    return doc.selectNodes(xPath);
  }

  private List<? extends Node> getComplexTypeChoiceList(String name, Document doc) {
    String xPath = "/xsd:schema/xsd:complexType[@name='" 
                     + name + "']/xsd:choice/*";
    return doc.selectNodes(xPath);
  }
  
  /**
   * Unlike the other lookups, this one keeps only xsd:element children of the segment type's
   * sequence and returns an empty list when the segment is not declared.
   */
  private List<? extends Node> getSegmentComplexTypeElements(String name) {
    Element messageElement = getElementFromDocument(name, segmentsDoc);
    if (messageElement != null) {
      String type = getType(messageElement);
      String xPath = "/xsd:schema/xsd:complexType[@name='" 
                       + type + "']/xsd:sequence/xsd:element";
      return segmentsDoc.selectNodes(xPath);
    }
    return Collections.emptyList();
  }
  
  /**
   * Only global element declarations are matched, not nested ones.
   */
  private Element getElementFromDocument(String name, Document doc) {
    String xPath = "/xsd:schema/xsd:element[@name='" + name + "']";
    return (Element) doc.selectSingleNode(xPath);
  }
  
  /**
   * Produces an Element with only a name attribute; callers add id, required, xmlTag and type.
   */
  private Element createRuleElement(Document source, Node node) {
    Element ruleElement = DocumentHelper.createElement("Element");
    addElementName(source, node, ruleElement);
    return ruleElement;
  }
  
  private Element createRuleCompositeElement(Element element) {
    Element compositeElement = DocumentHelper.createElement("CompositeElement");
    addElementName(fieldsDoc, element, compositeElement);
    return compositeElement;
  }
  
  private Element createRuleSubElement(Element dataTypeDocElement, Element complexElement) {
    Element subElement = DocumentHelper.createElement("SubElement");
    addElementName(dataTypesDoc, dataTypeDocElement, subElement);
    String mandatory = getMandatory(complexElement);
    String typeElement = getBase(dataTypeDocElement);
    String id = getID(complexElement);
    initSimpleElement(subElement, id, mandatory, typeElement);
    return subElement;
  }
  
  /**
   * Placeholder for anyZSegment or anyHL7Segment: id "Any", xmlTag AnyHL7, always conditional,
   * repetition from the reference. It holds one mandatory Dummy element of type ID so the segment
   * is not empty.
   */
  private Element createRuleAnySegment(Element element) {
    Element anySegment = DocumentHelper.createElement("Segment");
    initComplexElement(anySegment, "Any", getRepetition(element),
                             "C", "AnyHL7");
    anySegment.addAttribute("name", "Please replace it with any HL7");
    Element dummyElement = anySegment.addElement("Element");
    initSimpleElement(dummyElement, "Dummy", "M", "ID");
    dummyElement.addAttribute("loop", "1");
    return anySegment;
  }
  
  /**
   * name is added after the common attributes, so for segments and groups it holds the given
   * description.
   */
  private void initComplexElementWithDescription(Element element, String name, String description, 																							String repetition, String mandatory) {
    initComplexElement(element, name, repetition, mandatory);
    element.addAttribute("name", description);
  }
  
  private void initComplexElement(Element element,
                                  String name,
                                  String repetition,
                                  String mandatory) {
    // Without an explicit tag, the id doubles as the xmlTag.
    initComplexElement(element, name, repetition, mandatory, name);
  }
  
  private void initComplexElement(Element element,
                                  String name,
                                  String repetition,
                                  String mandatory,
                                  String tag) {
    element.addAttribute("id", name);
    element.addAttribute("loop", repetition);
    element.addAttribute("required", mandatory);
    element.addAttribute("xmlTag", tag);
  }
  
  private void initSimpleElement(Element element, String name, String mandatory, String typeElement) {
    initSimpleElement(element, name, mandatory, typeElement, name);
  }
  
  /**
   * Unlike initComplexElement this sets no loop attribute; callers add one where needed, as for
   * the Dummy element.
   */
  private void initSimpleElement(Element element, String name, String mandatory, String typeElement, String tag) {
    element.addAttribute("id", name);
    element.addAttribute("required", mandatory);
    element.addAttribute("xmlTag", tag);
    element.addAttribute("type", typeElement);
  }
  
  private boolean isComposite(String type) {
    return isNotSimpleType(type);
  }
  
  /**
   * A type counts as simple when datatypes.xsd declares it as an xsd:simpleType, or when a
   * top-level definition with that name extends xsd:anyType one level down, or when it has an
   * escape element. Null counts as simple, so isComposite(null) is false.
   */
  private boolean isNotSimpleType(String type) {
    if (type == null) {
      return false;
    }
    boolean simpleType = dataTypesDoc.selectSingleNode(
                            "/xsd:schema/xsd:simpleType[@name='" + type + "']") != null;
    if (!simpleType) {
      String xPath = "/xsd:schema/*[@name='" + type + "']" +
                       "/*/xsd:extension[@base='xsd:anyType']";
      simpleType = dataTypesDoc.selectSingleNode(xPath) != null;
    }
    if (!simpleType) {
      simpleType = isEscapeType(type);
    }
    return !simpleType;
  }
  
  private boolean isEscapeType(String type) {
    return getEscapeElement(type) != null;
  }
  
  /**
   * Escape types are complex types whose sequence contains an element named escape; its occurrence
   * bounds stand in for the field's.
   */
  private Element getEscapeElement(String type) {
    String xPath = "/xsd:schema/xsd:complexType[@name='" 
                     + type + "']/xsd:sequence/xsd:element[@name='escape']";
    return (Element) dataTypesDoc.selectSingleNode(xPath);
  }
  
  private void addElementName(Document doc, Node node, Element element) {
    // The name comes from the LongName attribute's fixed value in the attribute group that node
    // references; a blank value or a missing group leaves the name unset.
    Element attrGroup = (Element) node.selectSingleNode("xsd:attributeGroup");
    String id = getID(attrGroup);
    Element attributes = (Element) 
      doc.selectSingleNode("/xsd:schema/xsd:attributeGroup[@name='" + id + "']");
    if (attributes != null) {
      Element longNameElement = (Element)
        attributes.selectSingleNode("xsd:attribute[@name='LongName']");
      String longName = longNameElement.attributeValue("fixed", "");
      if (StringUtils.isNotBlank(longName)) {
        element.addAttribute("name", longName);
      }
    }
  }
  
  private String getDescription(String name) {
    return "";
  }
  
  /**
   * Elements here are references, so the ref attribute is the identifier; an element without ref
   * yields an empty string.
   */
  private String getID(Element element) {
    return element.attributeValue("ref", "");
  }
  
  private String getType(Element element) {
    return element.attributeValue("type", "");
  }

  private String getBase(Element element) {
    return element.attributeValue("base", "");
  }

  /**
   * maxOccurs maps to the loop attribute: absent gives "1", "unbounded" gives "n", and a number
   * such as "5" passes through unchanged.
   */
  private String getRepetition(Element element) {
    String rep = element.attributeValue("maxOccurs", "1");
    if (rep.equals("unbounded")) {
      return "n";
    }
    return rep;
  }
    
  /**
   * Only minOccurs="0" is conditional; an absent minOccurs means XSD's default of 1 and gives "M",
   * as does any other value.
   */
  private String getMandatory(Element element) {
    if (element.attributeValue("minOccurs", "").equals("0")) {
      return "C";
    } else {
      return "M";
    }
  }
  
	/**
	 * The zip is expected to hold a top-level folder named after the version, which is returned as
	 * the schema directory. Read errors become VelnonexException, and the stream is closed in every
	 * case.
	 */
	private File decompressHL7VersionZip(String version, File folder) throws VelnonexException {
		InputStream is = null;
		try {
			is = getZipFileContent(version);
			IBISFileCompressor.decompressDirectory(folder, is);
			// The directory is named by the version string, e.g. version 2.5 gives hl7/2.5 inside
			// the scratch folder.
			return new File(folder, version);
		} catch (IOException e) {
			Tracer.error("Can not read EDI specification file from repository", e);
			throw new VelnonexException("Can not read EDI specification file from repository", e);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * Protected so a subclass can supply the zip from another source; the caller closes the
	 * returned stream.
	 */
	protected InputStream getZipFileContent(String version) throws IOException {
		final String fileName = version + ".zip";
		// E.g. version 2.5 gives the repository path ending in /HL7/2.5.zip under the EDI
		// specification folder.
		final String repositoryPath = getRepositoryDirectory() + "/" + fileName;

		final String repositoryFilePath = RepositoryUtils.getRepositoryFilePath(repositoryPath);
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("decompressHL7VersionZip() - Read rule source from repository. Path: " + repositoryFilePath);
		}

		return GenericRepositoryAccess.getInstance().getInputStream(repositoryFilePath, null);
	}

	private String getRepositoryDirectory() {
		// Spaces in the folder name are percent-encoded as %20 so the repository path forms a
		// valid URI.
		return "inubitrepository://" + Misc.replace("/Global/System/EDI Specification", " ", "%20") + "/HL7";
	}
}

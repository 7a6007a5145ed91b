/*
 * Converts one message definition from an igML document into a rule document. generateRules finds
 * the message in the message directory and walks its groups and segment references. It resolves
 * each segment, composite and data element by ID in the matching dictionary, and copies
 * requirement, loop, length and name data into new elements. Code lists found on data elements are
 * gathered once per element ID into a shared qualifier element, which is appended at the end. The
 * igML document and message type must be set through a constructor or the setters before
 * generateRules runs, and getMsgListAsDOM4JNode attaches its output to the message root that this
 * run creates.
 */
package com.velnonex.ibis.plugins.edi.util;

import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.plugins.edi.RuleConstants;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xpath.XPathUtil;
import com.velnonex.ibis.xsltext.Misc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Transforms an igML metadata file into 
 * the equivalent EDI rule file
 */
public class IGML2Rule implements RuleConstants {
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(IGML2Rule.class);
	
	/**
	 * Element names read from the igML document; IGML_CODES and IGML_DE_CODES hold the same value.
	 */
	public static final String IGML_STANDARD = "Standard"; //root node
	public static final String IGML_TEXT = "Text";
	public static final String IGML_CODES = "Codes";
	public static final String IGML_CODE = "Code";
	
	public static final String IGML_MSG_DIRECTORY = "MessageDirectory";
	public static final String IGML_MSG = "Message";
	public static final String IGML_TABLE = "Table";
	public static final String IGML_SEG_REF = "SegmentRef";
	public static final String IGML_GROUP = "Group";
	
	public static final String IGML_SEG_DIRECTORY = "SegmentDictionary";
	public static final String IGML_SEG = "DictSegment";
	public static final String IGML_DES = "DataElements";
	public static final String IGML_DE_REF = "DataElementRef";
	public static final String IGML_CDE_REF = "CompositeRef";
	
	public static final String IGML_CDE_DIRECTORY = "CompositeDictionary";
	public static final String IGML_CDE = "DictComposite";
	
	public static final String IGML_DE_DIRECTORY = "ElementDictionary";
	public static final String IGML_DE = "DictDataElement";
	public static final String IGML_DE_CODES = "Codes";
	
	//NODE ATTRIBUTES
	public static final String IGML_ATTR_TYPE = "Type";
	/**
	 * Attribute names read from igML nodes; a Req of "M" maps to mandatory, and every other value,
	 * including a missing one, maps to conditional.
	 */
	public static final String IGML_ATTR_REQ = "Req";
	public static final String IGML_ATTR_LOOP = "MaxUse";
	public static final String IGML_ATTR_MAX = "Max";
	public static final String IGML_ATTR_MIN = "Min";
	public static final String IGML_ATTR_ID = "ID";
	//NODE VALUES
	public static final String IGML_VALUE_NAME = "Name";
	public static final String IGML_VALUE_FUNCTION = "FuncDefinition";
	
	
	/**
	 * Both documents are public; rule stays null until generateRules completes without error.
	 */
	public Document igml = null;
	public Document rule = null;
	/**
	 * messageType must be set before generateRules, which throws otherwise; messageStandard is
	 * only stored and returned here.
	 */
	private String messageType = null;
	private String messageStandard = null;
	
	
	// characters removed when building xml tags
    private final HashSet<String> badChars = new HashSet<String>();
    /**
     * Numbers the SegmentGroup ids and tags; it is only incremented and never reset, so a later
     * generateRules call on the same instance continues numbering from where the previous call
     * stopped.
     */
    private int groupCounter = 1;
    /**
     * Created lazily by getCodeTables and reset to null at the start of generateRules, so each run
     * collects its own qualifier lists.
     */
    private Element codeTables = null;
    
	/**
	 * Created by generateRules; getMsgListAsDOM4JNode adds to it, so that method needs a prior
	 * generateRules call.
	 */
	private Element messageRoot; //document root
	
	
	/**
	 * Converter Constructor
	 * loads igml document
	 * @param igmlPath with absolute path to igml file
	 * @param msgName
	 */
	public IGML2Rule(String igmlPath, String msgName) {
		// Runs the private constructor first so the bad-character set is filled before any tag is
		// built; the standard is not set here and stays null.
		this();
		File igmlFile = new File(igmlPath);
		if (Tracer.isDebugEnabled())
			Tracer.debug("igML document path - " + igmlFile.getAbsolutePath());			
		setIGMLDocument(XmlUtil.getDocument(igmlFile));	
		setType(msgName);
	}
	
	/**
	 * @param igmlFile
	 * @param msgName
	 * @param msgStandard
	 * @throws VelnonexException
	 */
	public IGML2Rule(String igmlFile, String msgName, String msgStandard)
	throws VelnonexException {
		this();			
		try {
			// The fixed folder path has its spaces replaced by %20 to form a repository resource
			// name; the standard and the file name are appended unchanged.
			String resourceName = "inubitrepository://" 
					 			  +  Misc.replace("/Global/System/EDI Specification", " ", "%20") 
					 			  + "/" + msgStandard + "/" + igmlFile;
			String path = RepositoryUtils.getRepositoryFilePath(resourceName);
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("loadSchemas() loading messages schema: " + path);
			}
			InputStream is = null;
			try {
				is = GenericRepositoryAccess.getInstance().getInputStream(path, null);
				setIGMLDocument(XmlUtil.getDocument(is));
			}
			catch (IOException e) {
				// A read failure is only logged and leaves igml null, so the error surfaces later
				// as NoIGMLDocumentSpecified from generateRules rather than here.
				Tracer.error("Can not read EDI specification file from repository", e);
			}
			finally {
				// Closes the stream whether or not parsing succeeded.
				IBISPluginStreamUtils.close(is);
			}
		} 	catch (VelnonexException e) {
			// Repository lookup failures are rethrown wrapped, so the caller sees a single error
			// key for any construction problem.
			throw new VelnonexException("CannotConstructNeededComponent", e);
		}
		
		setStandard(msgStandard);
		setType(msgName);		
	}
	
	/**
	 * removeChars strips the characters listed here from each word when tag names are built, and
	 * uppercases the character that follows each removed one.
	 */
	private IGML2Rule() {
		// characters removed when building xml tags
        badChars.add(".");
        badChars.add("/");
        badChars.add("\\");
        badChars.add("-");
        badChars.add(")");
        badChars.add("(");
        badChars.add("&");
        badChars.add(">");
        badChars.add("<");
        badChars.add("'");
        badChars.add("\"");    
	}
	
	public void setType(String type) {
		messageType = type;
	}
	
	public void setStandard(String standard) {
		messageStandard = standard;
	}
	
	public void setIGMLDocument(Document document) {
		igml = document; 
	}
	
	public String getType() {
		return messageType;
	}
	
	public String getStandard() {
		return messageStandard;
	}
	
	public Document getIGML() {
		return igml;
	}
		
	public Document getDOM4JRuleDocument() {
		return getRuleDocument();
	}
	
	public Document getRuleDocument() {
		return rule;
	}
	
	/**
	 * Returns list of messages available in the current igML document
	 * as dom4j node
	 * @return the "Messages" element added to the message root
	 */
	public Element getMsgListAsDOM4JNode(Element info) {
		// The Messages element is appended to messageRoot, which only generateRules assigns, so
		// this must run after it; Version and Release default to empty when the igML root lacks
		// them.
		final Element igmlRoot = getIGML().getRootElement();
		final Element rootElement = messageRoot.addElement("Messages");
		rootElement.addAttribute("Version", igmlRoot.attributeValue("Version", ""));
		rootElement.addAttribute("Release", igmlRoot.attributeValue("Release", ""));
		
		final Element msgDirectory = igmlRoot.element(IGML_MSG_DIRECTORY);
		if (msgDirectory != null) {			
			final List<Element> messages = msgDirectory.elements();
			for (Element message : messages) {
				Element msgElement = rootElement.addElement("Msg");
				String id = message.attributeValue(IGML_ATTR_ID, "");
				msgElement.addAttribute(IGML_ATTR_ID, id);
				// The info element collects one Text entry per message ID; a new entry is added
				// only when the lookup does not find exactly one existing entry for this ID.
				if (!infoElementContainsNameAndPurpose(info, id)){
					try {
						final String xpath = "/*/Text[@Type='" + IGML_VALUE_NAME + "' or @Type='"+ IGML_VALUE_FUNCTION +"' or @Type='Purpose']";
						final List<Node> texts = XPathUtil.evaluateXPathAsNodeList(DocumentHelper.createDocument(message.createCopy()), xpath);
						final Element textElement = info.addElement("Text");
						textElement.addAttribute("ID", id);
						for (Node textNode : texts) {
							if (textNode instanceof Element) {
								Element temp = (Element)textNode;
								// Each match sets an attribute, and dom4j replaces an existing
								// attribute of the same name; so when a message has both
								// FuncDefinition and Purpose texts, the later one in document
								// order wins.
								if (temp.attributeValue("Type","").equals(IGML_VALUE_NAME)){
									textElement.addAttribute("Name", temp.getText());
								}else	if (temp.attributeValue("Type","").equals(IGML_VALUE_FUNCTION) || temp.attributeValue("Type","").equals("Purpose")){
									textElement.addAttribute("Purpose",temp.getText());
								}
							}
						}
					}
					catch (VelnonexException e) {
						// An XPath failure only skips this message's texts; its Msg entry is kept.
						Tracer.warn("getMsgListAsDOM4JNode()", e);
					}
				} 				
			}				
		}
		return rootElement;
	}
	
	/**
	 * Returns true only when the XPath finds exactly one Text node with the given ID; zero
	 * matches, several matches or an XPath error (which is logged) all yield false.
	 */
	private boolean infoElementContainsNameAndPurpose(Element infoElement, String id){		
		try {
			Document doc = infoElement.getDocument();
			if (doc == null){
				// A detached info element is made the root of a new document so that the XPath has
				// a document to run against.
				doc = DocumentHelper.createDocument(infoElement);
			}			
			final String xpath = "./Text[@ID='" + id + "']";
			final List<Node> selectedNodes = XPathUtil.evaluateXPathAsNodeList(doc, xpath);
			return selectedNodes != null && selectedNodes.size() == 1;			
		}
		catch (VelnonexException e) {
			Tracer.warn("infoContainsNameAndPurpose()", e);
		}		
		return false;
	}
	
	
	
	/**
	 * Transforms igML document into Rule document
	 */
	public void generateRules() throws VelnonexException {
		// These checks run before any state changes, so a failure here leaves rule, codeTables and
		// messageRoot as they were.
		if (getType() == null) {
			throw new VelnonexException("NoTargetMessageTypeSpecifiedIGML");
		}
		if (getIGML() == null) {
			throw new VelnonexException("NoIGMLDocumentSpecified");
		}
		final Element igmlRoot = getIGML().getRootElement(); // root must be "Standard"
		if (!igmlRoot.getName().equals(IGML_STANDARD)) {
			throw new VelnonexException("InvalidIGMLDocumentRootElement", igmlRoot.getName());
		}
		// Finds the Message with this ID in the message directory; locateNode throws
		// CannotLocateDictionaryStructureInCurrentIGMLDocument when none matches.
		final Element msgDirectory = locateNode(IGML_MSG_DIRECTORY, IGML_MSG, getType());
		if (msgDirectory == null){
			throw new VelnonexException("NoSpecificationForMessageInCurrentIGMLDocument",getType());
		}
		
		// Resetting here drops the qualifier lists of a previous run; getCodeTables recreates the
		// element on first use.
		codeTables = null;
		messageRoot = DocumentHelper.createElement("Message");
		messageRoot.addAttribute("type", getType());
		messageRoot.addAttribute("version", igmlRoot.attributeValue("Version"));
		messageRoot.addAttribute("release", igmlRoot.attributeValue("Release"));
		messageRoot.addAttribute("agency", igmlRoot.attributeValue("Authority"));
		// An Authority of "UN", in any letter case, selects EDIFACT; any other authority value
		// gives X12.
		if (igmlRoot.attributeValue("Authority").equalsIgnoreCase("UN")){
			messageRoot.addAttribute("standard", "EDIFACT");
		}else {
			messageRoot.addAttribute("standard", "X12");
		}
		messageRoot.addAttribute("layout", "hwed"); // fixed layout value
		
		try {
			// Children are handled in document order, so rule segments and groups keep the igML
			// order. Table children are flattened directly under the message root, and any other
			// node aborts the run.
			final List<Element> messages = msgDirectory.elements();
			for (Element message : messages) {				
				if (message.getName().equals(IGML_TEXT)) {
					// Only the Name text sets the message name; other Text types are ignored.
					if (message.attributeValue(IGML_ATTR_TYPE, "").equals("Name")){
						messageRoot.addAttribute("name", message.getText());
					}
				}else if (message.getName().equals(IGML_SEG_REF)) {
					messageRoot.add(getSegment(message));
				}else if (message.getName().equals(IGML_GROUP)) {
					messageRoot.add(getGroup(message));
				}else if (message.getName().equals(IGML_TABLE)) {					
					final List<Element> tables = message.elements();
					for (Element table : tables) {
						if (table.getName().equals(IGML_SEG_REF)){
							messageRoot.add( getSegment(table));
						}else if (table.getName().equals(IGML_GROUP)){
							messageRoot.add( getGroup(table));
						}else {
							throw new VelnonexException("UnsupportedNodeFoundInIGMLDocumentTableBranch",table.getName());
						}
					}					
				}else {
					throw new VelnonexException("UnsupportedNodeFoundInIGMLDocumentMessagesDirectory",message.getName());					
				}
			}
			
			// qualifier tables
			messageRoot.add(getCodeTables());					
			rule = DocumentHelper.createDocument(messageRoot);
		}
		catch (Exception e) {
			// Every failure inside the walk, including unsupported nodes, is logged and rethrown
			// wrapped as CannotHandleIGMLDocument, and rule keeps its previous value.
			Tracer.error("generateRules()", e);
			throw new VelnonexException("CannotHandleIGMLDocument",e);
		}		
	}
	
	/**
	 * Processes igML document node of type Groups
	 * @param parent igML group node
	 * @return rule segment group element
	 * @throws VelnonexException
	 */
	private Element getGroup(Element parent) throws VelnonexException {
		// The counter is read and incremented before the children are walked, so numbering is
		// pre-order: an outer group gets Group_1 and its first nested group gets Group_2.
		final Element group = DocumentHelper.createElement("SegmentGroup");
		group.addAttribute("id", "Group_" + groupCounter);
		// A Req of "M" gives required M, and anything else, such as "O" or a missing value, gives
		// C. A MaxUse of "n/a" or "N/A" becomes loop "n"; other values, including empty, are
		// copied unchanged.
		final String req = parent.attributeValue(IGML_ATTR_REQ,"");
		group.addAttribute("required", ((req.equals("M"))?"M":"C"));
		// check value of looping attribute
		if (parent.attributeValue(IGML_ATTR_LOOP, "").equals("n/a") ||
			parent.attributeValue(IGML_ATTR_LOOP, "").equals("N/A")){
			group.addAttribute("loop", "n");
		}else {
			group.addAttribute("loop", parent.attributeValue(IGML_ATTR_LOOP, ""));
		}
		group.addAttribute("xmlTag", "SegmentGroup_" + groupCounter);
		groupCounter++;
		final List<Element> list = parent.elements();
		for (Element child : list) {
			if (child.getName().equals(IGML_TEXT)) {
				if (Tracer.isDebugEnabled() && 
					child.attributeValue(IGML_ATTR_TYPE,"").equals("FuncDefinition")){
					Tracer.debug("Text group: " + child.attributeValue(IGML_ATTR_TYPE,""));
				}
				if (Tracer.isDebugEnabled())
					Tracer.debug("Text group value: " + child.getText());
				// Every Text child overwrites the name attribute, so the last one in the group
				// wins whatever its Type.
				group.addAttribute("name", child.getText());
			}else if (child.getName().equals(IGML_SEG_REF)) {
				final Element segment = getSegment(child);
				group.add(segment);
			}else if (child.getName().equals(IGML_GROUP)) {
				final Element nestedGroup = getGroup(child);
				group.add(nestedGroup);
			}else {
				// Unlike in segments, an unexpected child in a group stops the whole conversion.
				throw new VelnonexException("UnsupportedNodeFoundInIGMLDocumentGroupBranch",child.getName());
			}
		}
		return group;
	}
	
	/**
	 * Processes igML document node of type Segment 
	 * @param parent igML segment reference node
	 * @return rule segment element
	 * @throws VelnonexException
	 */
	private Element getSegment(Element parent) throws VelnonexException {
		final Element segment = DocumentHelper.createElement("Segment");
		segment.addAttribute("id", parent.attributeValue(IGML_ATTR_ID, "")); //TODO: MAKE IT UNIQUE
		final String req = parent.attributeValue(IGML_ATTR_REQ, "");
		segment.addAttribute("required", ((req.equals("M"))?"M":"C"));
		// check value for looping attribute
		if (parent.attributeValue(IGML_ATTR_LOOP).equals("n/a") ||
			parent.attributeValue(IGML_ATTR_LOOP).equals("N/A")){
			// Same loop rule as for groups: a MaxUse of n/a in either case becomes "n".
			segment.addAttribute("loop", "n");
		}else {
			segment.addAttribute("loop", parent.attributeValue(IGML_ATTR_LOOP));
		}
		// The reference only carries ID, requirement and loop; the name and data elements come
		// from the DictSegment with the same ID in the segment dictionary.
		final Element node = locateNode(IGML_SEG_DIRECTORY, IGML_SEG, parent.attributeValue(IGML_ATTR_ID));
		if (node == null){
			throw new VelnonexException("NoSpecificationForSegmentInCurrentIGMLDocument",parent.attributeValue(IGML_ATTR_ID));
		}
		final List<Element> list = node.elements();
		for (Element child : list) {
			if (child.getName().equals(IGML_TEXT)) {
				if (child.attributeValue(IGML_ATTR_TYPE).equals("Name")){
					if (Tracer.isDebugEnabled()){
						Tracer.debug("Text segment: " + child.attributeValue(IGML_ATTR_TYPE));
						Tracer.debug("Text segment value: " + child.getText());
					}
					segment.addAttribute("name", child.getText());
					// getXMLTag derives the tag from the name; for example, "Beginning of message"
					// becomes BeginningOfMessage.
					segment.addAttribute("xmlTag", getXMLTag(child.getText()));
				}
			}else if (child.getName().equals(IGML_DES)) {				
				final List<Element> elementList = child.elements();
				for (Element childElementNode : elementList) {
					
					if (childElementNode.getName().equals(IGML_DE_REF)){
						// child is reused for the built rule element; the dictionary node it held
						// is not read again in this iteration.
						child = getElement(childElementNode);
						final String currID = child.attributeValue("id");
						// Repeated IDs are numbered: the first keeps its id, the second becomes
						// for example 1131_2 with tag suffix _2, and the third becomes 1131_3,
						// because getElementCount also counts the already suffixed ids that
						// contain the base ID.
						final int count = getElementCount(segment, currID) + 1;
						if (count > 1){							
							// dom4j replaces the existing id and xmlTag values rather than adding
							// second attributes.
							child.addAttribute("id", currID + "_" + count);
							final String tag = child.attributeValue("xmlTag");
							child.addAttribute("xmlTag", tag + "_" + count);
						}
						segment.add(child);
					}else if (childElementNode.getName().equals(IGML_CDE_REF)) {
						child = getComposite(childElementNode);
						final String currID = child.attributeValue("id");
						final int count = getElementCount(segment, currID) + 1;
						if (count > 1){							
							child.addAttribute("id", currID + "_" + count);
							final String tag = child.attributeValue("xmlTag");
							child.addAttribute("xmlTag", tag + "_" + count);
						}
						segment.add(child);
					}else {
						// Unknown children inside DataElements, or directly in the segment, are
						// only logged and skipped, so the segment is still produced.
						Tracer.warn("Unsupported node " + "\"" + childElementNode.getName() + "\" found in igML document segment/dataelements branch" );
					}
				}
			}else {
				Tracer.warn("Unsupported node " + "\"" + child.getName() + "\" found in igML document segment branch" );
			}
		}		
		return segment;
	}
	
	
	/**
	 * Processes igML document node of type Composite Element
	 * @param parent igML composite reference node
	 * @return rule composite element
	 * @throws VelnonexException
	 */
	private Element getComposite(Element parent) throws VelnonexException {
		final Element c_element = DocumentHelper.createElement("CompositeElement");
		c_element.addAttribute("id", parent.attributeValue(IGML_ATTR_ID));
		final String req = parent.attributeValue(IGML_ATTR_REQ);
		// Unlike getElement, this read has no default, so the composite reference must carry a Req
		// attribute.
		c_element.addAttribute("required", ((req.equals("M"))?"M":"C"));
		final Element node = locateNode(IGML_CDE_DIRECTORY, IGML_CDE, parent.attributeValue(IGML_ATTR_ID));
		if ( node == null){
			throw new VelnonexException("NoSpecificationForCompositeElementInCurrentIGMLDocument",parent.attributeValue(IGML_ATTR_ID));
		}
		final List<Element> childList = node.elements();
		for (Element child : childList) {
			if (child.getName().equals(IGML_TEXT)) {
				if (child.attributeValue(IGML_ATTR_TYPE).equals("Name")){
					Tracer.debug("Text composite element: " + child.attributeValue(IGML_ATTR_TYPE));
					Tracer.debug("Text Composite element value: " + child.getText());
					c_element.addAttribute("name", child.getText());
					// The CE suffix keeps a composite's tag different from the tag getElement
					// would build from the same name.
					c_element.addAttribute("xmlTag", getXMLTag(child.getText())+"CE");
				}
			}else if (child.getName().equals(IGML_DE_REF)) {
				final Element DE_Ref =  getElement(child);
				final String currID = DE_Ref.attributeValue("id");
				// Uses the same numbering of repeated data element ids as getSegment, counted
				// within this composite only.
				final int count = getElementCount(c_element, currID) + 1;
				if (count > 1){
					DE_Ref.addAttribute("id", currID + "_" + count);
					final String tag = DE_Ref.attributeValue("xmlTag");
					DE_Ref.addAttribute("xmlTag", tag + "_" + count);
				}
				c_element.add(DE_Ref);
			}else {
				Tracer.warn("Unsupported node " + "\"" + child.getName() + "\" found in igML document composite elements branch" );
			}
		}
		return c_element;
	}
	
	
	/**
	 * Processes igML document node of type Data Element
	 * @param parent igML data element reference node
	 * @return rule data element
	 * @throws VelnonexException
	 */
	private Element getElement(Element parent) throws VelnonexException {
		final Element e_element = DocumentHelper.createElement("Element");
		// This ID also names the qualifier list that the element refers to when it has codes.
		final String ID = parent.attributeValue(IGML_ATTR_ID,"");
		e_element.addAttribute("id", ID);
		final String req =  parent.attributeValue(IGML_ATTR_REQ,"");
		e_element.addAttribute("required",((req.equals("M"))?"M":"C"));
		final Element node = locateNode(IGML_DE_DIRECTORY, IGML_DE, parent.attributeValue(IGML_ATTR_ID));
		if (node == null){
			throw new VelnonexException("NoSpecificationForElementInCurrentInIGMLDocument", parent.attributeValue(IGML_ATTR_ID, ""));
		}
		// Only the first character of the dictionary Type counts: a type starting with N or n
		// gives N, and everything else gives AN; a Codes child later overrides the type with QL.
		if (node.attributeValue(IGML_ATTR_TYPE,"").substring(0, 1).equalsIgnoreCase("N")){
			e_element.addAttribute("type", "N");
		}else {
			e_element.addAttribute("type", "AN");
		}
		// minLength is copied unchanged; a Max of n/a in either case becomes maxLength "n", and
		// other values are copied.
		e_element.addAttribute("minLength", node.attributeValue(IGML_ATTR_MIN));
		
		// check for length
		if (node.attributeValue(IGML_ATTR_MAX,"").equals("n/a") ||
				node.attributeValue(IGML_ATTR_MAX,"").equals("N/A")){
			e_element.addAttribute("maxLength", "n");
		}else {
			e_element.addAttribute("maxLength", node.attributeValue(IGML_ATTR_MAX));
		}
		// check now if qualifier table is supported and if so add it
		final List<Element> list = node.elements();
		for (Element child : list) {
			if (child.getName().equals(IGML_TEXT)) {
				if (child.attributeValue(IGML_ATTR_TYPE).equals("Name")){
					if (Tracer.isDebugEnabled()){
						Tracer.debug("Text element: " + child.attributeValue(IGML_ATTR_TYPE));
						Tracer.debug("Text element value: " + child.getText());
					}
					e_element.addAttribute("name", child.getText());
					e_element.addAttribute("xmlTag", getXMLTag(child.getText()));
				}
			}else if (child.getName().equals(IGML_DE_CODES)) {
				// A code list turns the element into type QL, pointing at the list with the
				// element's own ID. addCodeTable reads the name attribute, so the Name text must
				// come before Codes in the dictionary entry.
				e_element.addAttribute("type","QL");
				e_element.addAttribute("qRef", ID);
				addCodeTable(child, ID, e_element);
			}
		}
		return e_element;
	}
	
	/**
	 * Adds a qualifier table into rule document of type Textual
	 * 
	 * @param codes codes dom4j node extracted from igml document
	 * @param ID reference to the list (that is the same dictionary element id)
	 * @param ruleElement Rule document dom4j element where the list will be added as reference
	 */
	public void addCodeTable(Element codes, String ID, Element ruleElement) {
		// Only the first element with a given ID creates a list; later elements sharing that ID
		// just reference it through qRef.
		if (getCodeTable(ID) == null){
			final Element table = DocumentHelper.createElement("List");
			table.addAttribute("id",ID);
			String _name = ruleElement.attributeValue("name");
			// A trailing ", coded" is dropped from the list name, so "Document name, coded"
			// becomes "Document name".
			if (_name.endsWith(", coded")) {
				_name = _name.substring(0, _name.lastIndexOf(", coded"));
			}
			table.addAttribute("name",_name);
			final List<Element> list = codes.elements();
			for (Element codeElement : list) {
				if (codeElement.getName().equals(IGML_CODE)) {
					final String codeID = codeElement.attributeValue(IGML_ATTR_ID);
					// Code entries without an ID attribute are skipped; Definition and Explanation
					// texts become def and exp, and other text types are ignored.
					if (codeID != null){
						Element code = DocumentHelper.createElement("Code");
						code.setText(codeID);
						final List<Element> textList = codeElement.elements();
						for (Element itemElement : textList) {
							final String attrName = itemElement.attributeValue(IGML_ATTR_TYPE);
							if (attrName != null && attrName.equals("Definition")){
								code.addAttribute("def",itemElement.getText());
							}else if (attrName != null && attrName.equals("Explanation")){
								code.addAttribute("exp", itemElement.getText());
							}
						}
						table.add(code);
					}
				}
			}			
			getCodeTables().add(table);
		}	
	}
	
	/**
	 * Returns code table of given id,
	 * or null if none was added yet
	 * @param ID
	 * @return
	 */
	public Element getCodeTable(String ID){
		// Searches only the direct List children of the Qualifier element; calling this creates
		// that element if it does not exist yet.
		final String xpath = "./List[@id='" + ID + "']";
		final Element _codeTablesElm = getCodeTables();
		return (Element) _codeTablesElm.selectSingleNode(xpath);
	}
	
	/**
	 * Returns the 'Qualifier' element
	 * that would contain all qualifier tables
	 * added to current document
	 * @return
	 */
	public Element getCodeTables() {
		// Created on first use, so every caller that adds lists shares one element until
		// generateRules resets it.
		if (codeTables == null){
			codeTables = DocumentHelper.createElement("Qualifier");
		}
		return codeTables;
	}
	
	/**
	 * Counts the child elements whose id contains the given name
	 * @return
	 */
	private int getElementCount(Element node, String name) {
		// contains() matches substrings, so suffixed ids such as X_2 and X_3 count toward X.
		String xpath = "./*[contains(@id," + "'" + name + "')]";
	    List list = node.selectNodes(xpath);
	    return list.size();
	}
	
	/**
	 * Locates a node with given ID, attribute
	 * within given igml document dictionary structure
	 * i.e looks for "ABC" within segment dictionary
	 * given the igml document
	 * 
	 * @param dictName name of the dictionary
	 * @param nodeName dictionary node name
	 * @param id attribute value for node ID attribute
	 * @return Document Element
	 * @throws VelnonexException 
	 */
	private Element locateNode(String dictName, String nodeName, String id) throws VelnonexException {
		// Accepts only the message, segment, element and composite dictionaries, and returns the
		// first nodeName child of the chosen one whose ID equals id. It throws instead of
		// returning null, both for any other dictionary name and when nothing matches.
		Element igmlRoot = getIGML().getRootElement();
		if (StringUtil.isOneOf(dictName, IGML_MSG_DIRECTORY, IGML_SEG_DIRECTORY,
				IGML_DE_DIRECTORY, IGML_CDE_DIRECTORY)) {
			Element dictElement = igmlRoot.element(dictName);
			List<Element> elements = dictElement.elements(nodeName);
			for (Element element : elements) {
				if (element.attributeValue(IGML_ATTR_ID, "").equals(id)){
					return element;
				}
			}			
		}
		throw new VelnonexException("CannotLocateDictionaryStructureInCurrentIGMLDocument", dictName);
	}
	
    /**
     * Deletes each bad character and uppercases the character that slides into its place, so
     * "goods-item" becomes "goodsItem"; different bad characters are handled in the set's
     * iteration order.
     */
    private String removeChars(StringBuffer name) {
    	for (String bad : badChars) {
			int start = 0;
			int pos = 0;
			while ((pos = name.toString().indexOf(bad, start)) > -1) {
				// Searching again from pos catches adjacent bad characters, because the next one
				// moves into pos after the deletion.
				start = pos;
				name.deleteCharAt(pos);
				// A bad character at the end leaves nothing to uppercase, which is why this length
				// check is needed.
				if (pos < name.length()) {
					name.setCharAt(pos, new String("" + name.charAt(pos)).toUpperCase().charAt(0));
				}
			}
		}
		return name.toString();
	}
    
    /**
     * Calculates an xml tag using at most the first six words of given name
     * @param name from which to determine xml tag name
     * @return xml tag
     */
    private String getXMLTag(String name){
    	if (Tracer.isDebugEnabled())
    		Tracer.debug("getXMLTag() element name: " + name); 
    	// Counts the words kept so far; the check after each appended word stops the loop once six
    	// words are in the tag.
    	int counter = 0;
    	String tag = "";    	
    	StringTokenizer st = new StringTokenizer(name);
    	while (st.hasMoreTokens()) {
    		String token = st.nextToken();    	
			try {
				token = removeChars(new StringBuffer(token));
			}
			catch (Exception e) {
				Tracer.error("getXMLTag() removeChars error ", e);
			}
        	// A token made only of bad characters becomes empty and is skipped without counting
        	// toward the six-word limit.
        	if (token.equals("") || token.equals(" ")){
        		continue;
        	}
        	if (Tracer.isDebugEnabled())
        		Tracer.debug("getXMLTag() token: " + token);
        	
        	// A word ending in a comma is the last one used, and its comma is dropped:
        	// "Document/message name, coded" yields DocumentMessageName.
        	if (token.endsWith(",")){
    			tag += token.substring(0, 1).toUpperCase() + token.substring(1, token.length() - 1);
    			break;
        	} else {
    			// Each word gets an uppercase first letter and is appended with no separator.
    			tag += token.substring(0, 1).toUpperCase() + token.substring(1);
        	}
        	
        	if (++counter > 5){
        		break;
        	}
    	}    	
    	return tag;
    }
}

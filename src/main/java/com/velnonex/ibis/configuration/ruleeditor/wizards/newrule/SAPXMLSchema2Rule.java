package com.velnonex.ibis.configuration.ruleeditor.wizards.newrule;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The SAPXMLSchema2Rule converter transforms SAP XML Schemas to internal velnonex rule format.
 */
public class SAPXMLSchema2Rule {
	
	private static final IBISTracer TRACER = IBISTracer.getTracer( SAPXMLSchema2Rule.class );
	
	private Document fSchema = null;
	
	/**
	 * Leaves fSchema null; use convert(Document) with this constructor.
	 */
	public SAPXMLSchema2Rule() {
		
	}
	
	public SAPXMLSchema2Rule(Document schema) {
		fSchema = schema;
	}
	
	public SAPXMLSchema2Rule(String schemaPath) {
		fSchema = XmlUtil.getDocument( schemaPath );
	}
	
	public Document convert() {
		return convert(fSchema);
	}
	
	public Document convert(Document schemaToConvert) {
		// Retrieve the ID
		Node node = schemaToConvert.getRootElement().selectSingleNode("/xsd:schema/xsd:element");
		String type = getID(node);
		String disc = getDescription(node);
		
		// Create the root element
		Element root = DocumentHelper.createElement( "Message" );
		root.addAttribute( "standard", "IDOC" );
		root.addAttribute( "layout", "hwfpe" );
		root.addAttribute( "type", type );
		root.addAttribute( "name", disc );
		Document rules = DocumentHelper.createDocument( root );
		
		// get all first-level segments and segment groups
		List<Node> nodes = node.selectNodes( "xsd:complexType/xsd:sequence/xsd:element[@name=\"IDOC\"]/xsd:complexType/xsd:sequence/*" );
		if(nodes != null && nodes.size() > 0) {
			for(int i = 0; i < nodes.size(); i++) {
				Node current = nodes.get( i );
				// The group test must come first, because every segment group also passes
				// isSegment. Nodes that are neither are skipped.
				if(isSegmentGroup( current )) {
					Element segg = createSegmentGroup(current);
					if(segg != null) rules.getRootElement().add( segg );
				} else if(isSegment(current)) {
					Element seg = createSegment(current);
					if(seg != null) rules.getRootElement().add( seg );
				}
			}
		}
		
		return rules;
	}
	
	private Element createSegmentGroup(Node node) {
		Element segg = DocumentHelper.createElement( "SegmentGroup" );
		segg.addAttribute( "id", getID( node ) );
		segg.addAttribute( "name", getDescription( node ) );
		segg.addAttribute( "loop", getRepetition( node ) );
		segg.addAttribute( "required", getMandator( node ) );
		segg.addAttribute( "xmlTag", getID( node ) );
		
		// in official specification there is no such segment but becaue of compatibility reasons this segment must be createad here
		Element rootSeg = createSegment(node);
		if(rootSeg != null) {
			rootSeg.addAttribute( "loop", "1" );
			rootSeg.addAttribute( "required", "M" );
			segg.add( rootSeg );
		}
		// loop through the nested segments and segment groups
		List<Node> nodes = node.selectNodes( "xsd:complexType/xsd:sequence/xsd:element[xsd:complexType]" );
		if(nodes != null && nodes.size() > 0) {
			for(int i = 0; i < nodes.size(); i++) {
				Node current = nodes.get( i );
				if(isSegmentGroup( current )) {
					Element seggNested = createSegmentGroup(current);
					if(seggNested != null) segg.add( seggNested );
				} else if(isSegment(current)) {
					Element seg = createSegment(current);
					if(seg != null) segg.add( seg );
				}
			}
		}
		return segg;
	}
	
	private Element createSegment(Node node) {
		Element seg = DocumentHelper.createElement( "Segment" );
		seg.addAttribute( "id", getID( node ) );
		seg.addAttribute( "name", getDescription( node ) );
		seg.addAttribute( "loop", getRepetition( node ) );
		seg.addAttribute( "required", getMandator( node ) );
		seg.addAttribute( "xmlTag", getID( node ) );
		
		int lastPos = 0;

		// Segments whose id starts with EDI_DC get no SEGMENT-ID field, so their first field
		// starts at position 1.
		if(!getID(node).startsWith("EDI_DC")) {
			// implement the segment id standard field for all xml structures but not for interface definitions
			Element elm = DocumentHelper.createElement( "Element" );
			elm.addAttribute( "id", "SEGMENT-ID" );
			elm.addAttribute( "name", "Unique segment id filled with fixed value (" + getID( node ) + ")" );
			elm.addAttribute( "required", "M" );
			elm.addAttribute( "posStart", "1" );
			// SEGMENT-ID spans 1 to the id's length. For example, a 5-character id gives posEnd 5,
			// so the first field starts at 6.
			lastPos = getID( node ).length();
			elm.addAttribute( "posEnd", "" + lastPos );
			elm.addAttribute( "xmlTag", "SEGMENT-ID" );
			elm.addAttribute( "type", "AN" );
			seg.add( elm );
		}
		
		// loop through the fields of the segment
		List<Node> nodes = node.selectNodes( "xsd:complexType/xsd:sequence/xsd:element[not(xsd:complexType)]" );
		if(nodes != null && nodes.size() > 0) {
			for(Node current : nodes) {
				Element elm = createElement(current, lastPos);
				if(elm != null) {
					// remember the last position
					seg.add( elm );
					// Positions are chained, so each field starts right after the previous field's
					// posEnd. createElement always sets posEnd, so this parse sees a number.
					lastPos = Integer.parseInt(elm.attributeValue( "posEnd" ));
				}
			}
		}
		return seg;
	}
	
	/**
	 * creates a xml rule element
	 * @param node - current node
	 * @param pos - parent last position
	 * @return the created element
	 */
	private Element createElement(Node node, int pos) {
		Element elm = DocumentHelper.createElement( "Element" );
		elm.addAttribute( "id", getID( node ) );
		elm.addAttribute( "name", getDescription( node ) );
		// determine the required attribute
		String min = ((Element)node).attributeValue( "minOccurs" );
		// Fields are 1-based and follow directly after the previous end position.
		int start = pos + 1;
		if(min != null && min.equals( "0" )) {
			// min 0
			elm.addAttribute( "required", "C" );
		} else {
			// min value not set or min > 0
			elm.addAttribute( "required", "M" );
		}
		// pos start
		elm.addAttribute( "posStart", "" + start );
		int end;
		// determine the end position
		String max = getMax( node );
		// Length source priority: maxLength, then the length of the fixed value, then the last
		// enumeration value, else width 1. For example, pos 5 with maxLength 3 gives posStart 6
		// and posEnd 8. A non-numeric maxLength throws NumberFormatException.
		if(max != null && !max.equals( "" )) {
			// get the max length
			end = start + Integer.parseInt(max) - 1;
		} else {
			// get the fixed length
			String fixed = ((Element)node).attributeValue( "fixed" );
			if(fixed != null && !fixed.equals( "" )) {
				end = start + fixed.length() - 1;
			} else {
				// try to calculate the fixed length
				String enumeration = getMaxEnumValueLength( node );
				if(enumeration != null && !enumeration.equals( "" )) {
					end = start + Integer.parseInt(enumeration) - 1;
				} else {
					end = start;
					// set end to start because no length information found
					if(TRACER.isInfoEnabled()) {
						TRACER.info( "createElement(): Can not detect element length " + getID( node ) );
					}						
				}
			}				
		}
		elm.addAttribute( "posEnd", "" + end );
		elm.addAttribute( "type", "AN" );
		elm.addAttribute( "xmlTag", getID( node ) );
		return elm;
	}
	
	/**
	 * check wheter the given node represents a xml segment or not
	 * @param node
	 * @return true if this node is a segment, otherwise false
	 */
	private boolean isSegment(Node node) {
		return node.selectSingleNode( "xsd:complexType/xsd:attribute[@name=\"SEGMENT\"]" ) != null;
	}
	
	/**
	 * check wheter the given node represents a xml segment group or not
	 * @param node
	 * @return true if this node is a segment group, otherwise false
	 */
	private boolean isSegmentGroup(Node node) {
		// A group is a segment whose sequence contains at least one child element that is itself a
		// segment.
		return isSegment(node) && node.selectSingleNode( "xsd:complexType/xsd:sequence/xsd:element[xsd:complexType/xsd:attribute[@name=\"SEGMENT\"]][1]" ) != null;
	}
	
	/**
	 * get the description of the element
	 * @param node 
	 * @return the description 
	 */
	private String getDescription(Node node) {
		Node singleNode = node.selectSingleNode( "xsd:annotation/xsd:documentation" );
		if(singleNode == null) {
			return "";
		} else {			
			return singleNode.getText();
		}
	}
	
	/**
	 * get the id of the element
	 * @param node
	 * @return the id of the element
	 */
	private String getID(Node node) {
		if(node instanceof Element) {
			// A missing name attribute yields "", which also becomes the xmlTag.
			return ((Element)node).attributeValue("name", "");
		}
		return "";
	}
	
	/**
	 * tries to determine the repetition attribute from the given node object.
	 * @param node - the element to be searched
	 * @return the max occurs value or 1 if empty
	 */
	private String getRepetition(Node node) {
		if(node instanceof Element) {
			// maxOccurs is passed through verbatim, so it may be a non-numeric value such as
			// "unbounded".
			String maxOcc = ((Element)node).attributeValue("maxOccurs", "");
			if(StringUtil.isSet(maxOcc)) {
				return maxOcc;
			}
		}
		return "1";
	}
	
	/**
	 * tries to determine the mandatory attribute from the given node object.
	 * @param node - the element to be searched
	 * @return C if min occurs is 0, otherwise M
	 */
	private String getMandator(Node node) {
		if(node instanceof Element) {
			String minOcc = ((Element)node).attributeValue("minOccurs", "");
			if(StringUtil.isSet(minOcc) && minOcc.equals( "0" )) {
				return "C";
			}
		}
		return "M";
	}
	
	/**
	 * tries to determine the max length restriction from the given node object
	 * @param node - the element to be searched
	 * @return the max value or empty string
	 */
	private String getMax(Node node) {
		if(node instanceof Element) {
			Node maxNode = node.selectSingleNode( "xsd:simpleType/xsd:restriction/xsd:maxLength" );
			if(maxNode != null) {
				return ((Element)maxNode).attributeValue("value", ""); 
			}
		}
		return "";
	}
	
	/**
	 * tries to determine the element length based on the last enumeration value of the given node object
	 * @param node - the element to be searched
	 * @return the element length or empty string
	 */
	private String getMaxEnumValueLength(Node node) {
		if(node instanceof Element) {
			// Only the last enumeration value is measured, not the longest.
			Node enumNode = node.selectSingleNode( "xsd:simpleType/xsd:restriction/xsd:enumeration[last()]" );
			if(enumNode != null) {
				String value = ((Element)enumNode).attributeValue("value", "");
				if(StringUtil.isSet(value)) {
					return "" + value.length();
				}
			}
		}
		return "";
	}
}

package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies;

import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.extractors.LongRuleElementNameExtractor;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Appends an <code>Interchange</code> {@link xsd:element} element whose sequence references the
 * interchange header, the message element and the interchange trailer. The header and trailer
 * references are only added if an enveloper is set and contains the corresponding segment.
 * The complex type of the <code>Interchange</code> element gets a mandatory <code>format</code> attribute.
 */
public class AppendRussianDollEnveloperReferenceStrategy implements AppendNodeStrategy {
	
	private static final String ELEMENT = "element";
	
	private static final String COMPLEX_TYPE = "complexType";
	
	private static final String SEQUENCE = "sequence";
	
	private static final String ATTRIBUTE = "attribute";
	
	private static final String MIN_OCCURS = "minOccurs";
	
	private static final String MAX_OCCURS = "maxOccurs";
	
	private static final String UNBOUNDED = "unbounded";
	
	private static final String RULE_SEGMENT = "Segment";
	
	private static final String REF = "ref";
	
	/*
	 * The name of the current EDI rule element.
	 */
	private final String ediRuleRootName;
	
	/*
	 * The enveloper document which is used to get the envelope segments.
	 */
	private final Document enveloper;
	
	/*
	 * Strategy to get the name of the envelope segment elements.
	 */
	private final RuleElementNameExtractor extractor;
	
	/**
	 * Creates an instance of {@link AppendRussianDollEnveloperReferenceStrategy} for an 
	 * EDI rule message element <code>ediRuleRootName</code> without an enveloper.
	 * 
	 * @param ediRuleRootName The name of the message element.
	 */
	public AppendRussianDollEnveloperReferenceStrategy(String ediRuleRootName) {
		// With no enveloper, the sequence holds only the message reference.
		this(ediRuleRootName, null, null);
	}
	
	/**
	 * Creates an instance of {@link AppendRussianDollEnveloperReferenceStrategy} for a 
	 * EDI rule message element <code>ediRuleRootName</code>.
	 * <p>
	 * The last parameter <code>extractor</code> is used to get the actual name of the envelope
	 * segment elements.
	 * 
	 * @param ediRuleRootName The name of the message element.
	 * @param enveloper The envelope rules.
	 * @param extractor Strategy to get the name of the envelope segment elements.
	 */
	public AppendRussianDollEnveloperReferenceStrategy(String ediRuleRootName, Document enveloper, RuleElementNameExtractor extractor) {
		this.ediRuleRootName = ediRuleRootName;
		this.enveloper = enveloper;
		this.extractor = extractor;
	}

	/**
	 * Returns the Interchange element, whereas the Venetian Blind variant returns the message
	 * element.
	 */
	@Override
	public Element apply(Element parentElement) throws VelnonexException {
		// Append Interchange Element.
		Element interchangeElement = applyTo(new AppendElementStrategy(ELEMENT), parentElement);
		interchangeElement.addAttribute("name","Interchange");
		// Append complex type to Interchange Element.
		Element complexTypeElement = applyTo(new AppendElementStrategy(COMPLEX_TYPE), interchangeElement);
		// Append sequence to complex type element.
		Element sequenceElement = applyTo(new AppendElementStrategy(SEQUENCE), complexTypeElement);
		// Append interchange header element reference.
		appendInterchangeHeader(sequenceElement);
		// Append message element reference.
		appendMessageReference(sequenceElement);
		// Append interchange trailer element reference.
		appendInterchangeTrailer(sequenceElement);
		// Append format attribute.
		Element attributeElement = applyTo(new AppendElementStrategy(ATTRIBUTE), complexTypeElement);
		attributeElement.addAttribute("name","format");
		attributeElement.addAttribute("use","required");
		attributeElement.addAttribute("type","xsd:string");
		
		return interchangeElement;
	}
	
	
	/*
	 * Appends a {@link xsd:element} reference to the passed {@link xsd:sequence} for the interchange
	 * header, if an enveloper is set and it contains an interchange header segment. The attribute {ref}
	 * gets the name of that segment and the loop attributes are taken from it.
	 * 
	 * @param parentElement The {@link xsd:sequence} element the reference is added to.
	 */
	private void appendInterchangeHeader(Element parentElement) throws VelnonexException {
		if (enveloper != null) {
			// The segment is looked up again when its name is read, so two lookups run on the same
			// enveloper.
			Element headerElement = getInterchangeHeaderElement(enveloper);
			if (headerElement != null) {
				Element messageElementRef = applyTo(new AppendElementStrategy(ELEMENT), parentElement);
				// The segment is found through LongRuleElementNameExtractor, but the ref value
				// comes from the extractor passed to the constructor. The two may therefore use
				// different names.
				messageElementRef.addAttribute(REF, getInterchangeHeaderElementName(enveloper));
				applyTo(new AppendLoopStrategy(headerElement), messageElementRef);
			}
		}
	}
	
	/*
	 * Append a {@link xsd:element} reference to the passed {@link xsd:sequence} for the message 
	 * element the EDI XML Schema is created.
	 * 
	 * @param parentElement The {@link xsd:sequence} element the reference is added to.
	 */
	private void appendMessageReference(Element parentElement) throws VelnonexException {
		Element messageElementRef = applyTo(new AppendElementStrategy(ELEMENT), parentElement);
		messageElementRef.addAttribute(REF, ediRuleRootName);
		// An interchange must contain at least one message and may contain any number of them.
		messageElementRef.addAttribute(MIN_OCCURS, "1");
		messageElementRef.addAttribute(MAX_OCCURS, UNBOUNDED);
	}
	
	/*
	 * Appends a {@link xsd:element} reference to the passed {@link xsd:sequence} for the interchange
	 * trailer, if an enveloper is set and it contains an interchange trailer segment. The attribute {ref}
	 * gets the name of that segment and the loop attributes are taken from it.
	 * 
	 * @param parentElement The {@link xsd:sequence} element the reference is added to.
	 */
	private void appendInterchangeTrailer(Element parentElement) throws VelnonexException {
		if (enveloper != null) {
			Element trailerElement = getInterchangeTrailerElement(enveloper);
			if (trailerElement != null) {
				Element messageElementRef = applyTo(new AppendElementStrategy(ELEMENT), parentElement);
				messageElementRef.addAttribute(REF, getInterchangeTrailerName(enveloper));
				applyTo(new AppendLoopStrategy(trailerElement), messageElementRef);
			}
		}
	}
	
	/*
	 * Retrieves the name of the interchange header segment, or an empty string if there is none.
	 */
	private String getInterchangeHeaderElementName(Document enveloper) {
		Element headerElement = getInterchangeHeaderElement(enveloper);
		// The empty-string branch is unreachable from the append methods, which check for the
		// segment first.
		if (headerElement != null) return extractor.getRuleElementName(headerElement);
		else return "";
	}
	
	/*
	 * Get the containing interchange header segment.
	 */
	public Element getInterchangeHeaderElement(Document enveloper) {
		LongRuleElementNameExtractor extractor = new LongRuleElementNameExtractor();
		// Only direct children of the enveloper root named "Segment" are searched, so nested
		// segments are not found.
		return extractor.getRuleElementWithName("InterchangeHeader", enveloper.getRootElement().elements(RULE_SEGMENT));
	}
	
	/*
	 * Retrieves the name of the interchange trailer segment, or an empty string if there is none.
	 */
	private String getInterchangeTrailerName(Document enveloper) {
		Element trailerElement = getInterchangeTrailerElement(enveloper);
		if (trailerElement != null) return extractor.getRuleElementName(trailerElement);
		else return "";
	}
	
	/*
	 * Get the containing interchange trailer segment.
	 */
	public Element getInterchangeTrailerElement(Document enveloper) {
		// The same lookup as for the header, using the segment name "InterchangeTrailer".
		List<Element> enveloperSegments = enveloper.getRootElement().elements(RULE_SEGMENT);
		return new LongRuleElementNameExtractor().getRuleElementWithName("InterchangeTrailer", enveloperSegments);
	}
	
	/*
	 * Applies the passed strategy to the parent element, giving a unified way of calling the strategies.
	 */
	private Element applyTo(AppendNodeStrategy strategy, Element parentElement) throws VelnonexException {
		return strategy.apply(parentElement);
	}
}

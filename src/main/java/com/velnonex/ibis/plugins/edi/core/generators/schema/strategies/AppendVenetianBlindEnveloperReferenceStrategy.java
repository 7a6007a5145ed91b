package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies;

import com.velnonex.ibis.plugins.edi.core.generators.schema.strategies.extractors.LongRuleElementNameExtractor;
import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * For envelopes with Venetian Blind design, see {@link AppendRussianDollEnveloperReferenceStrategy}.
 * 
 */
public class AppendVenetianBlindEnveloperReferenceStrategy implements AppendNodeStrategy {
	
	private static final String ELEMENT = "element";
	
	private static final String COMPLEX_TYPE = "complexType";
	
	private static final String SEQUENCE = "sequence";
	
	private static final String ATTRIBUTE = "attribute";
	
	private static final String NAME = "name";
	
	private static final String TYPE = "type";
	
	private static final String USE = "use";
	
	private static final String MIN_OCCURS = "minOccurs";
	
	private static final String MAX_OCCURS = "maxOccurs";
	
	private static final String UNBOUNDED = "unbounded";
	
	private static final String RULE_SEGMENT = "Segment";
	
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
	 * Creates an instance of {@link AppendVenetianBlindEnveloperReferenceStrategy} for an 
	 * EDI rule message element <code>ediRuleRootName</code> without an enveloper.
	 * 
	 * @param ediRuleRootName The name of the message element.
	 */
	public AppendVenetianBlindEnveloperReferenceStrategy(String ediRuleRootName) {
		// The extractor stays null here, which is acceptable only because the enveloper is null as
		// well.
		this(ediRuleRootName, null, null);
	}
	
	/**
	 * Creates an instance of {@link AppendVenetianBlindEnveloperReferenceStrategy} for a 
	 * EDI rule message element <code>ediRuleRootName</code>.
	 * <p>
	 * The last parameter <code>extractor</code> is used to get the actual name of the envelope
	 * segment elements.
	 * 
	 * @param ediRuleRootName The name of the message element.
	 * @param enveloper The envelope rules.
	 * @param extractor Strategy to get the name of the envelope segment elements.
	 */
	public AppendVenetianBlindEnveloperReferenceStrategy(String ediRuleRootName, Document enveloper, RuleElementNameExtractor extractor) {
		this.ediRuleRootName = ediRuleRootName;
		this.enveloper = enveloper;
		this.extractor = extractor;
	}

	/**
	 * Returns the message element from appendInterchangeElement, not the Interchange element.
	 */
	@Override
	public Element apply(Element parentElement) throws VelnonexException {
		// Append the interchange element tree to the parent element.
		return appendInterchangeElement(parentElement);
	}
	
	/*
	 * Appends the Interchange element tree to the parent element and returns the message element.
	 */
	private Element appendInterchangeElement(Element parentElement) throws VelnonexException {
		// Append Interchange element.
		Element interchangeElement = applyTo(new AppendElementStrategy(ELEMENT), parentElement);
		interchangeElement.addAttribute(NAME,"Interchange");
		// Append complex type to Interchange Element.
		Element complexTypeElement = applyTo(new AppendElementStrategy(COMPLEX_TYPE), interchangeElement);
		// Append sequence to complex type element.
		Element sequenceElement = applyTo(new AppendElementStrategy(SEQUENCE), complexTypeElement);
		// Append InterchangeHeader element.
		appendInterchangeHeaderElement(sequenceElement);
		// Append message element.
		Element messageElement = appendMessageElement(sequenceElement);
		// Append InterchangeTrailer element.
		appendInterchangeTrailerElement(sequenceElement);
		// Append format attribute.
		Element attributeElement = applyTo(new AppendElementStrategy(ATTRIBUTE), complexTypeElement);
		attributeElement.addAttribute(NAME,"format");
		attributeElement.addAttribute(USE,"required");
		attributeElement.addAttribute(TYPE,"xsd:string");
		return messageElement;
	}
	
	/*
	 * Appends the message root element of an enveloper. 
	 */
	private Element appendMessageElement(Element parentElement) {
		Element element = new AppendElementStrategy(ELEMENT).apply(parentElement);
		element.addAttribute(NAME, ediRuleRootName);
		// For example, a root name of ORDERS gives name="ORDERS" and type="t_ORDERS". The element
		// occurs once or more.
		element.addAttribute(TYPE, "t_" + ediRuleRootName);
		element.addAttribute(MIN_OCCURS, "1");
		element.addAttribute(MAX_OCCURS, UNBOUNDED);
		return element;
	}
	
	/*
	 * Appends the optional InterchangeHeader element to the given parent element.
	 */
	private void appendInterchangeHeaderElement(Element parentElement) throws VelnonexException {
		if (enveloper != null) {
			Element headerElement = getInterchangeHeaderElement(enveloper);
			if (headerElement != null) {
				Element element = applyTo(new AppendElementStrategy(ELEMENT), parentElement);
				element.addAttribute(NAME, getInterchangeHeaderElementName(enveloper));
				// A segment named UNB would give type="ct_UNB". Each name call repeats the segment
				// lookup.
				element.addAttribute(TYPE, "ct_" + getInterchangeHeaderElementName(enveloper));
				// The occurrence bounds come from the segment's own required and loop rules.
				applyTo(new AppendLoopStrategy(headerElement), element);
			}
		}
	}
	
	/*
	 * Appends the optional InterchangeTrailer element to the given parent element.
	 */
	private void appendInterchangeTrailerElement(Element parentElement) throws VelnonexException {
		if (enveloper != null) {
			Element trailerElement = getInterchangeTrailerElement(enveloper);
			if (trailerElement != null) {
				Element element = applyTo(new AppendElementStrategy(ELEMENT), parentElement);
				element.addAttribute(NAME, getInterchangeTrailerElementName(enveloper));
				element.addAttribute(TYPE, "ct_" + getInterchangeTrailerElementName(enveloper));
				applyTo(new AppendLoopStrategy(trailerElement), element);
			}
		}
	}
	
	/*
	 * Get the containing interchange header segment.
	 */
	public Element getInterchangeHeaderElement(Document enveloper) {
		LongRuleElementNameExtractor extractor = new LongRuleElementNameExtractor();
		// Only direct "Segment" children of the enveloper root are searched, matched by
		// LongRuleElementNameExtractor whatever extractor was passed in.
		return extractor.getRuleElementWithName("InterchangeHeader", enveloper.getRootElement().elements(RULE_SEGMENT));
	}
	
	/*
	 * Retrieves the name of the interchange header segment, or an empty string if there is none.
	 */
	private String getInterchangeHeaderElementName(Document enveloper) {
		Element headerElement = getInterchangeHeaderElement(enveloper);
		if (headerElement != null) return extractor.getRuleElementName(headerElement);
		else return "";
	}
	
	/*
	 * Get the containing interchange trailer segment.
	 */
	public Element getInterchangeTrailerElement(Document enveloper) {
		LongRuleElementNameExtractor extractor = new LongRuleElementNameExtractor();
		return extractor.getRuleElementWithName("InterchangeTrailer", enveloper.getRootElement().elements(RULE_SEGMENT));
	}
	
	/*
	 * Retrieves the name of the interchange trailer segment, or an empty string if there is none.
	 */
	private String getInterchangeTrailerElementName(Document enveloper) {
		Element trailerElement = getInterchangeTrailerElement(enveloper);
		if (trailerElement != null) return extractor.getRuleElementName(trailerElement);
		else return "";
	}
	
	/*
	 * Applies the passed strategy to the parent element, giving a unified way of calling the strategies.
	 */
	private Element applyTo(AppendNodeStrategy strategy, Element parentElement) throws VelnonexException {
		return strategy.apply(parentElement);
	}
}

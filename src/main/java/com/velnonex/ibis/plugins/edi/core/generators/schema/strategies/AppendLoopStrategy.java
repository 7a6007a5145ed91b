package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import org.dom4j.Element;

/**
 * Adds the loop specification of an EDI element to an {@link xsd:element}.
 * <p>
 * <table border="1" cellpadding="3">
 * <tr><th>Attribute Name</th><th>EDI rule</th><th>EDI XML mapping</th></tr>
 * <tr><td><code>required</code></td>
     	<td><ul>
     		<li>If set to <code>M</code> (mandatory), attribute <code>minOccurs</code> will be set to <code>1</code> by the generator.</li>
     			<li>Otherwise (default <code>C</code>, conditional), attribute <code>minOccurs</code> will be set to <code>0</code> by the generator.</li>
     		</ul></td>
     	<td>Maps to the attribute <code>minOccurs</code> of the {@link xsd:element} element.</td></tr>
 * <tr><td><code>loop</code></td><td>The number of times each element is allowed to occur.</td><td>Maps to 
 * the attribute <code>maxOccurs</code> of the {@link xsd:element} element.</td></tr>
 * </table>
 * 
 */
public class AppendLoopStrategy implements AppendNodeStrategy {
	
	private static final String UNBOUNDED = "unbounded";
	
	private static final String MIN_OCCURS = "minOccurs";
	
	private static final String MAX_OCCURS = "maxOccurs";
	
	private final Element ruleElement;
	
	/**
	 * Creates an instance of the {@link AppendLoopStrategy} for an EDI rule element.
	 * 
	 * @param ruleElement An EDI rule element {@link Element}.
	 */
	public AppendLoopStrategy(Element ruleElement) {
		this.ruleElement = ruleElement;
	}
	
	/**
	 * Adds the attribute <code>minOccurs</code> for the mandatory/conditional setting and the attribute 
	 * <code>maxOccurs</code> to the passed {@link xsd:element} element.
	 * 
	 * @param parentElement The {@link xsd:element} element where the attributes <code>minOccurs</code> and <code>maxOccurs</code> 
	 * are appended.
	 */
	@Override
	public Element apply(Element parentElement) throws VelnonexException {
		// Add the attribute "minOccurs".
		String minOccurs = getMinOccurs(ruleElement);
		if (StringUtil.isSet(minOccurs))
			parentElement.addAttribute(MIN_OCCURS, minOccurs);
		// Add the attribute "maxOccurs".
		String maxOccurs = getMaxOccurs(ruleElement);
		if (StringUtil.isSet(maxOccurs))
			parentElement.addAttribute(MAX_OCCURS, maxOccurs);
		return parentElement;
	}
	
	/*
	 * Get the value of the attribute minOccurs. If the element is mandatory the value is "1", otherwise "0".  
	 */
	private String getMinOccurs(Element ruleElement) {
		if (isMandatory(ruleElement)) return "1";
		return "0";
	}
	
	/*
	 * Get the value of the attribute maxOccurs. The loop value "n" and every value bigger than 90 are converted to {@link UNBOUNDED} 
	 * which means "no limit". 
	 */
	private String getMaxOccurs(Element ruleElement) {
		// The default applies only when the rule has no loop attribute. A mandatory rule then gets
		// "1", and a conditional rule gets "".
		String loopValue = ruleElement.attributeValue("loop", getMaxOccursDefaultValue(ruleElement));
		// The check is exact and case-sensitive, so "N" falls through to numeric parsing and is
		// kept as it is.
		if (loopValue.equals("n")) return UNBOUNDED;
		return getLimitedLoopValue(loopValue);
	}
	
	/*
	 * Every value bigger than 90 is replaced by "unbounded"; other values are returned unchanged.
	 */
	private String getLimitedLoopValue(String loopValue) {
		if (convertToInt(loopValue) > 90) return UNBOUNDED;
		else return loopValue;
	}
	
	/*
	 * Convert a String to an int. If an exception occurs the value zero (0) is returned by this method.
	 */
	private int convertToInt(String intValue) {
		try {
			return Integer.parseInt(intValue);
		} catch (NumberFormatException e) {
			// The result 0 is never above 90, so an unparsable loop value is returned unchanged
			// rather than dropped.
			return 0;
		}
	}
	
	/*
	 * If a loop is not set for a mandatory element, the generator sets the loop to the value of 1
	 * else the value will not be set by the generator.
	 */
	private String getMaxOccursDefaultValue(Element ruleElement) {
		if (isMandatory(ruleElement)) return "1";
		return "";
	}
	
	/*
	 * Retrieves the value of the attribute "required" for the EDI rule element and returns a boolean value indicating if the value is set to
	 * M (mandatory).
	 */
	private boolean isMandatory(Element ruleElement) {
		// A missing required attribute counts as conditional ("C"). Only an exact "M" is
		// mandatory, so "m" is treated as conditional.
		return ruleElement.attributeValue("required","C").equals("M");
	}
}

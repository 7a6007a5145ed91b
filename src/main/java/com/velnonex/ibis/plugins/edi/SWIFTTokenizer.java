/*
 * Turns a SWIFT MT text into segments and data elements in two stages. setEDIData splits the
 * message once into field strings and their start offsets, and getNextSegment walks them.
 * setCurrentSegmentRuleElement must then be called for each segment before getNextElement and
 * getNextElementFromComposite cut its content. All cutting shares one read position
 * (elementPosition) on content, so element and composite reads must happen in order, and a new
 * segment resets them. Delimiters come from the inherited delimiter table, and type 0 also splits
 * the lines.
 */
package com.velnonex.ibis.plugins.edi;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Tokenizer for SWIFT MT messages. A segment is a field (":20:REFERENCE") with its continuation
 * lines, or a header block line ("{1:...}"); its ID is the field tag. The data elements of a field
 * are cut along the element rules of its segment rule, in rule order: an element whose minLength
 * equals its maxLength takes that many characters (e.g. 6!n), any other element runs to the next
 * line break (delimiter 0), element delimiter (1) or, inside a composite but its last part,
 * composite delimiter (2), at most maxLength characters.
 */
public class SWIFTTokenizer extends Tokenizer {

	private static final IBISTracer Tracer = IBISTracer.getTracer(SWIFTTokenizer.class);

	private final Rule rule;
	/**
	 * Parallel lists: fields.get(i) starts at character offset fieldPositions.get(i) of the
	 * message.
	 */
	private final List<String> fields = new ArrayList<>();
	private final List<Integer> fieldPositions = new ArrayList<>();
	/**
	 * Index of the next field getNextSegment returns.
	 */
	private int fieldIndex;

	/** element rules of the current segment rule and the index of the current one */
	private final List<Element> elementRules = new ArrayList<>();
	/**
	 * -1 before the first getNextElement, which increments before use.
	 */
	private int elementRuleIndex = -1;
	/** element rules of the current composite element and the index of the current one */
	private final List<Element> compositeRules = new ArrayList<>();
	private int compositeRuleIndex = -1;
	private Element currentElementRule;
	/** content of the current field after its tag, and the read position in it */
	private String content = "";

	public SWIFTTokenizer(Rule rule) {
		this.rule = rule;
	}

	/**
	 * Splits the message into its fields; lines that start neither a field (':') nor a block
	 * ('{') continue the field before them.
	 */
	@Override
	public void setEDIData(String data) {
		super.setEDIData(data);
		fields.clear();
		fieldPositions.clear();
		fieldIndex = 0;
		try {
			String lineBreak = getDelimiters().getDelimeter(0);
			int position = 0;
			// Limit -1 keeps trailing empty strings, so the offset sum still counts every line
			// break.
			for (String line : data.split(java.util.regex.Pattern.quote(lineBreak), -1)) {
				// The first non-empty line always opens a field, so continuation lines always have
				// a field to join.
				if ((line.startsWith(":") || line.startsWith("{") || fields.isEmpty()) && !line.isEmpty()) {
					fields.add(line);
					fieldPositions.add(position);
				} else if (!line.isEmpty() && !"-".equals(line) && !"-}".equals(line)) {
					int last = fields.size() - 1;
					fields.set(last, fields.get(last) + lineBreak + line);
				}
				// Example: with line break "\r\n", the lines ":20:ABC" and ":23B:CRED" start at
				// offsets 0 and 9.
				position += line.length() + lineBreak.length();
			}
		} catch (VelnonexException e) {
			// Only the delimiter lookup can throw here; then no field is collected and
			// hasMoreSegments is false.
			Tracer.error(e);
		}
	}

	@Override
	public boolean hasMoreSegments() {
		return fieldIndex < fields.size();
	}

	@Override
	public String getNextSegment() throws VelnonexException {
		// The element counters restart for every call, also when no segment is left.
		currentElementPosition = 0;
		elementPosition = 0;
		if (!hasMoreSegments()) {
			currentSegment = null;
			return null;
		}
		currentSegmentPosition = fieldPositions.get(fieldIndex);
		currentSegment = fields.get(fieldIndex++);
		getDebug().setPosition(currentSegmentPosition);
		getDebug().setToken(currentSegment);
		return currentSegment;
	}

	@Override
	public String getFirstElement() throws VelnonexException {
		return getFirstElement(currentSegment);
	}

	/**
	 * The tag of a field (":32A:..." gives "32A") or the number of a block ("{1:..." gives "1").
	 */
	@Override
	public String getFirstElement(String segment) {
		if (segment == null || segment.isEmpty()) {
			return "";
		}
		// Example: ":32A:X" gives start 1 and end 4, so the result is "32A"; a line without a
		// leading marker starts at 0.
		int start = segment.charAt(0) == ':' || segment.charAt(0) == '{' ? 1 : 0;
		int end = segment.indexOf(':', start);
		return end < 0 ? segment.substring(start) : segment.substring(start, end);
	}

	/**
	 * Starts reading the data elements of the current field along the children of its segment
	 * rule (without one, the segment rule of the field's tag).
	 */
	public void setCurrentSegmentRuleElement(Element segmentRule) {
		elementRules.clear();
		// Looks the rule up by the field tag only when none is passed. If no Element is found, the
		// rule list stays empty and getNextElement returns null at once.
		if (segmentRule == null && currentSegment != null && rule.getNodeByID(getFirstElement(currentSegment)) instanceof Element) {
			segmentRule = (Element) rule.getNodeByID(getFirstElement(currentSegment));
		}
		collectElementRules(segmentRule, elementRules);
		elementRuleIndex = -1;
		compositeRules.clear();
		compositeRuleIndex = -1;
		currentElementRule = null;
		String segment = currentSegment == null ? "" : currentSegment;
		String tag = getFirstElement(segment);
		// Skips the marker, the tag and the closing ':', e.g. ":20:REF" gives start 4 and content
		// "REF".
		int start = segment.startsWith(":") || segment.startsWith("{") ? tag.length() + 2 : 0;
		content = start <= segment.length() ? segment.substring(start) : "";
		// Drops the closing brace of a header block, so "{1:ABC}" yields content "ABC".
		if (content.endsWith("}")) {
			content = content.substring(0, content.length() - 1);
		}
		elementPosition = 0;
	}

	/**
	 * The rule of the data element (or composite element) returned last.
	 */
	public Element getCurrentElementRule() {
		return currentElementRule;
	}

	/**
	 * The next data element of the field, "" for a composite element (whose parts are read with
	 * getNextElementFromComposite), null when the rules or the data are used up.
	 */
	@Override
	public String getNextElement() throws VelnonexException {
		elementRuleIndex++;
		// The rule index advances even when null is returned, so later calls keep returning null
		// until the next setCurrentSegmentRuleElement.
		if (elementRuleIndex >= elementRules.size() || elementPosition >= content.length()) {
			return null;
		}
		currentElementRule = elementRules.get(elementRuleIndex);
		currentElementPosition++;
		if ("CompositeElement".equals(currentElementRule.getNodeName())) {
			compositeRules.clear();
			collectElementRules(currentElementRule, compositeRules);
			compositeRuleIndex = -1;
			// The composite itself consumes no characters; getNextElementFromComposite cuts its
			// parts from the same position.
			return "";
		}
		return take(currentElementRule, false);
	}

	@Override
	public String getNextElementFromComposite() throws VelnonexException {
		compositeRuleIndex++;
		if (compositeRuleIndex >= compositeRules.size() || elementPosition >= content.length()) {
			return null;
		}
		currentElementRule = compositeRules.get(compositeRuleIndex);
		// the last part of a composite runs to the end of the element, like a simple element
		return take(currentElementRule, compositeRuleIndex < compositeRules.size() - 1);
	}

	private String take(Element elementRule, boolean inComposite) throws VelnonexException {
		int minLength = intAttribute(elementRule, "minLength");
		int maxLength = intAttribute(elementRule, "maxLength");
		int end;
		// Fixed length: minLength 6 and maxLength 6 take exactly six characters, fewer only at the
		// end of content.
		if (maxLength > 0 && minLength == maxLength) {
			end = Math.min(content.length(), elementPosition + maxLength);
		} else {
			end = content.length();
			// Variable length ends at the nearest delimiter after the read position; nearest
			// ignores -1 (not found).
			end = nearest(end, content.indexOf(getDelimiters().getDelimeter(0), elementPosition));
			end = nearest(end, indexOfDelimiter(1));
			if (inComposite) {
				end = nearest(end, indexOfDelimiter(2));
			}
			if (maxLength > 0) {
				// Example: maxLength 35 with no delimiter in 50 remaining characters cuts after 35
				// characters.
				end = Math.min(end, elementPosition + maxLength);
			}
		}
		String element = content.substring(elementPosition, end);
		elementPosition = end;
		// At most one of each delimiter directly after the element is skipped, in this order, so
		// the next element starts behind it.
		skipDelimiter(getDelimiters().getDelimeter(0));
		skipDelimiter(delimiter(1));
		if (inComposite) {
			skipDelimiter(delimiter(2));
		}
		return element;
	}

	private int indexOfDelimiter(int type) throws VelnonexException {
		String delimiter = delimiter(type);
		// An empty or missing delimiter counts as not found instead of matching at every position.
		return delimiter.isEmpty() ? -1 : content.indexOf(delimiter, elementPosition);
	}

	private String delimiter(int type) throws VelnonexException {
		String delimiter = getDelimiters().getDelimeter(type);
		return delimiter == null ? "" : delimiter;
	}

	private void skipDelimiter(String delimiter) {
		if (delimiter != null && !delimiter.isEmpty() && content.startsWith(delimiter, elementPosition)) {
			elementPosition += delimiter.length();
		}
	}

	private static int nearest(int end, int index) {
		// Keeps end unless index is a found position before it.
		return index >= 0 && index < end ? index : end;
	}

	private static int intAttribute(Element element, String name) {
		try {
			// DOM returns "" for a missing attribute; parsing it fails and gives -1, which take
			// treats as no length limit.
			return Integer.parseInt(element.getAttribute(name).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static void collectElementRules(Element parent, List<Element> rules) {
		if (parent == null) {
			return;
		}
		// Only direct children are taken, in document order; composite parts are collected later
		// from the composite itself.
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element
					&& ("Element".equals(child.getNodeName()) || "CompositeElement".equals(child.getNodeName()))) {
				rules.add((Element) child);
			}
		}
	}
}

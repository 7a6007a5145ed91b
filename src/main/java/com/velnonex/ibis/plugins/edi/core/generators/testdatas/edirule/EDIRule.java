/*
 * Iterates over the "Segment" nodes of a dom4j rule document through a cursor node that begins at
 * the root. Each getNextSegment call moves the cursor to the next Segment in document order and
 * wraps it. hasMoreSegments performs that same step and then puts the cursor back, so the two can
 * be called alternately in a loop.
 */
package com.velnonex.ibis.plugins.edi.core.generators.testdatas.edirule;

import org.dom4j.Document;
import org.dom4j.Element;

public class EDIRule {

	private Element currentRuleNode;
	
	public EDIRule(final Document ruleDocument) {
		this.currentRuleNode = ruleDocument.getRootElement();
	}
	
	public boolean hasMoreSegments() {
		// look ahead, then restore the current position
		final Element currentNode = currentRuleNode;
		try {
			return getNextSegment() != null;
		} finally {
			currentRuleNode = currentNode;
		}
	}
	
	public RuleSegment getNextSegment() {
		final Element nextSegment = getNextSegment(currentRuleNode);
		if (nextSegment != null) {
			currentRuleNode = nextSegment;
			return new RuleSegment(nextSegment);
		}
		return null;
	}
	
	/**
	 * Checking children before following nodes gives a depth-first, document-order walk: nested
	 * Segments come before their siblings, and following:: skips the current node's own
	 * descendants, which the child step has already handled.
	 */
	private Element getNextSegment(final Element element) {
		final String child = "child::Segment";
		final Element childSegment = (Element) element.selectSingleNode(child);
		if (childSegment != null) {
			return childSegment;
		}
		final String following = "following::Segment";
		final Element followingSegment = (Element) element.selectSingleNode(following);
		if (followingSegment != null) {
			return followingSegment;
		}
		return null;
	}
}

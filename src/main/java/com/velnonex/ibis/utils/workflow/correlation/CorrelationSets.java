/*
 * Holds an ordered list of correlation sets, looks them up by name, and writes them as child
 * elements of a CorrelationSets element in dom4j or W3C DOM form. copy duplicates each contained
 * set, so the copy's property lists are separate from the original's.
 */
package com.velnonex.ibis.utils.workflow.correlation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Represents a collection of correlation sets.
 *
 */
public class CorrelationSets implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String CORRELATIONSETS_ELEMENT = "CorrelationSets";

	private List<CorrelationSet> correlationSets;

	public CorrelationSets() {
		this.correlationSets = new ArrayList<CorrelationSet>();
	}

	public boolean isEmpty() {
		return correlationSets.isEmpty();
	}

	/**
	 * Returns the live list, so additions made through it bypass addCorrelationSet but still
	 * appear when serializing.
	 */
	public List<CorrelationSet> getCorrelationSets() {
		return correlationSets;
	}

	public void setCorrelationSets(List<CorrelationSet> correlationSets) {
		this.correlationSets = correlationSets;
	}

	/**
	 * Linear search that returns the first set with that name, so when names repeat the later sets
	 * are never found. Returns null when nothing matches.
	 */
	public CorrelationSet getCorrelationSet(String name) {
		for (CorrelationSet correlationSet : correlationSets) {
			if (correlationSet.getName().equals(name)) {
				return correlationSet;
			}
		}
		return null;
	}

	public void addCorrelationSet(CorrelationSet correlationSet) {
		correlationSets.add(correlationSet);
	}

	public CorrelationSets copy() {
		CorrelationSets copy = new CorrelationSets();
		for (CorrelationSet correlationSet : correlationSets) {
			copy.addCorrelationSet(correlationSet.copy());
		}
		return copy;
	}

	/**
	 * Children are appended in list order, and a null element returned by a set is skipped.
	 */
	public Element asDom4JElement() {
		Element correlationSetsElement = DocumentHelper.createElement(CORRELATIONSETS_ELEMENT);
		for (CorrelationSet correlationSet : this.correlationSets) {
			Element correlationSetElement = correlationSet.asDom4JElement();
			if (correlationSetElement != null) {
				correlationSetsElement.add(correlationSetElement);
			}
		}
		return correlationSetsElement;
	}

	public org.w3c.dom.Element asW3cDomElement(Document document) {
		org.w3c.dom.Element correlationSetsElement = document.createElement(CORRELATIONSETS_ELEMENT);
		for (CorrelationSet correlationSet : this.correlationSets) {
			Node correlationSetElement = correlationSet.asW3cDomElement(document);
			if (correlationSetElement != null) {
				correlationSetsElement.appendChild(correlationSetElement);
			}
		}
		return correlationSetsElement;
	}
}

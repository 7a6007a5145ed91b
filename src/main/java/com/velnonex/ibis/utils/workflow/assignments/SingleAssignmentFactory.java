/*
 * Builds single assignments, each a source ("from") and a target ("to"), out of XML copy elements
 * in either dom4j or W3C DOM form. For each side it walks a fixed, ordered list of factories. The
 * first factory whose isSerializationElement accepts the element builds that side. Three yes/no
 * attributes on the copy element then set flags on the resulting DefaultSingleAssignment. The
 * factory lists are static: they are filled once in the static initializer and shared by every
 * call. Two helpers read a query from a child element or an attribute, and FromInputDataStream's
 * factory uses them to parse its xPath.
 */
package com.velnonex.ibis.utils.workflow.assignments;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.assignments.from.FromBpmRule;
import com.velnonex.ibis.utils.workflow.assignments.from.FromExpression;
import com.velnonex.ibis.utils.workflow.assignments.from.FromInputDataStream;
import com.velnonex.ibis.utils.workflow.assignments.from.FromMetaDataProperty;
import com.velnonex.ibis.utils.workflow.assignments.from.FromModuleProperty;
import com.velnonex.ibis.utils.workflow.assignments.from.FromNullValue;
import com.velnonex.ibis.utils.workflow.assignments.from.FromOutputDataStream;
import com.velnonex.ibis.utils.workflow.assignments.from.FromPartnerLink;
import com.velnonex.ibis.utils.workflow.assignments.from.FromStaticValue;
import com.velnonex.ibis.utils.workflow.assignments.from.FromVariable;
import com.velnonex.ibis.utils.workflow.assignments.from.FromWorkflowInputVariableDefaultValue;
import com.velnonex.ibis.utils.workflow.assignments.from.FromWorkflowOutputVariable;
import com.velnonex.ibis.utils.workflow.assignments.from.FromXslt;
import com.velnonex.ibis.utils.workflow.assignments.from.I_FromFactory;
import com.velnonex.ibis.utils.workflow.assignments.to.I_ToFactory;
import com.velnonex.ibis.utils.workflow.assignments.to.ToInputDataStream;
import com.velnonex.ibis.utils.workflow.assignments.to.ToModuleProperty;
import com.velnonex.ibis.utils.workflow.assignments.to.ToNothing;
import com.velnonex.ibis.utils.workflow.assignments.to.ToOutputDataStream;
import com.velnonex.ibis.utils.workflow.assignments.to.ToPartnerLink;
import com.velnonex.ibis.utils.workflow.assignments.to.ToVariable;
import com.velnonex.ibis.utils.workflow.assignments.to.ToWorkflowInputVariable;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.w3c.dom.NodeList;

public class SingleAssignmentFactory {

	private static final IBISTracer Tracer = IBISTracer.getTracer(SingleAssignmentFactory.class);

	/**
	 * The list order is the matching priority, because the first accepting factory wins.
	 * FromExpressionFactory accepts every element, so it must stay last; any factory added after
	 * it would never be chosen.
	 */
	private static final List<I_FromFactory<? extends I_SingleAssignment.From>> fromFactories = new ArrayList<I_FromFactory<? extends I_SingleAssignment.From>>();
	/**
	 * Same first-match rule as fromFactories: a target element is built by the earliest factory in
	 * this order that accepts it.
	 */
	private static final List<I_ToFactory<? extends I_SingleAssignment.To>> toFactories = new ArrayList<I_ToFactory<? extends I_SingleAssignment.To>>();

	/**
	 * Attribute on the copy element; a case-insensitive "yes" sets skipAssignment, and any other
	 * value or no attribute leaves it false.
	 */
	private static final String SKIPASSIGNMENTFROMMAPPING = "skipVariableAssignmentFromMapping";

	static {
		fromFactories.add(new FromOutputDataStream.FromOutputDataStreamFactory());
		fromFactories.add(new FromInputDataStream.FromInputDataStreamFactory());
		fromFactories.add(new FromModuleProperty.FromModulePropertyFactory());
		fromFactories.add(new FromNullValue.FromNullValueFactory());
		fromFactories.add(new FromVariable.FromVariableFactory());
		fromFactories.add(new FromXslt.FromXsltFactory());
		fromFactories.add(new FromPartnerLink.FromPartnerLinkFactory());
		fromFactories.add(new FromBpmRule.FromBpmRuleFactory());
		fromFactories.add(new FromStaticValue.FromStaticValueFactory());
		fromFactories.add(new FromMetaDataProperty.FromMetaDataPropertyFactory());
		fromFactories.add(new FromWorkflowOutputVariable.FromWorkflowOutputVariableFactory());
		fromFactories.add(new FromWorkflowInputVariableDefaultValue.FromWorkflowInputVariableDefaultValueFactory());
		// The catch-all fallback, since its isSerializationElement always returns true.
		fromFactories.add(new FromExpression.FromExpressionFactory());

		toFactories.add(new ToInputDataStream.ToInputDataStreamFactory());
		toFactories.add(new ToOutputDataStream.ToOutputDataStreamFactory());
		toFactories.add(new ToModuleProperty.ToModulePropertyFactory());
		toFactories.add(new ToVariable.ToVariableFactory());
		toFactories.add(new ToPartnerLink.ToPartnerLinkFactory());
		toFactories.add(new ToWorkflowInputVariable.ToWorkflowInputVariableFactory());
		toFactories.add(new ToNothing.ToNothingFactory());
	}

	/**
	 * Wraps already built parts; unlike the element-parsing overloads, no ignore or skip flags are
	 * set here.
	 */
	public static I_SingleAssignment newInstance(I_SingleAssignment.From from, I_SingleAssignment.To to) {
		return new DefaultSingleAssignment(from, to);
	}

	public static I_SingleAssignment newInstance(Element copyElement) {
		I_SingleAssignment.From from = null;
		// dom4j element() looks only at direct children and returns the first "from" child, or
		// null when there is none.
		Element fromElement = copyElement.element("from");
		// break stops at the first match, so a later factory can never replace a part an earlier
		// one built.
		for (I_FromFactory<? extends I_SingleAssignment.From> fromFactory : fromFactories) {
			if (fromFactory.isSerializationElement(fromElement)) {
				from = fromFactory.newInstance(fromElement);
				break;
			}
		}

		// Stays null if no to-factory accepts the element, and the assignment is then created with
		// a null target.
		I_SingleAssignment.To to = null;
		Element toElement = copyElement.element("to");
		for (I_ToFactory<? extends I_SingleAssignment.To> toFactory : toFactories) {
			if (toFactory.isSerializationElement(toElement)) {
				to = toFactory.newInstance(toElement);
				break;
			}
		}

		DefaultSingleAssignment assign = new DefaultSingleAssignment(from, to);

		// A flag becomes true only when the attribute exists and equals "yes" ignoring case:
		// ignoreMissingFromData="YES" gives true, while "true" or a missing attribute gives false.
		assign.setIgnoreMissingFromData(copyElement.attributeValue("ignoreMissingFromData") != null
				&& copyElement.attributeValue("ignoreMissingFromData").equalsIgnoreCase("yes"));
		assign.setIgnoreUninitializedFromVariable(copyElement.attributeValue("ignoreUninitializedFromVariable") != null
				&& copyElement.attributeValue("ignoreUninitializedFromVariable").equalsIgnoreCase("yes"));

		assign.setSkipAssignment(copyElement.attributeValue(SKIPASSIGNMENTFROMMAPPING) != null
				&& copyElement.attributeValue(SKIPASSIGNMENTFROMMAPPING).equalsIgnoreCase("yes"));

		Tracer.debug("created assignment-obj: " + assign);

		return assign;
	}

	/**
	 * W3C variant with two differences from the dom4j one. getElementsByTagName searches all
	 * descendants, not just direct children. A side is parsed only when exactly one element of
	 * that name is found; zero or several matches leave it null.
	 */
	public static I_SingleAssignment newInstance(org.w3c.dom.Element copyElement) {
		I_SingleAssignment.From from = null;
		NodeList fromNodeList = copyElement.getElementsByTagName("from");
		if (fromNodeList.getLength() == 1) {
			org.w3c.dom.Element fromElement = (org.w3c.dom.Element) fromNodeList.item(0);
			for (I_FromFactory<? extends I_SingleAssignment.From> fromFactory : fromFactories) {
				if (fromFactory.isSerializationElement(fromElement)) {
					from = fromFactory.newInstance(fromElement);
					break;
				}
			}
		}

		I_SingleAssignment.To to = null;
		NodeList toNodeList = copyElement.getElementsByTagName("to");
		if (toNodeList.getLength() == 1) {
			org.w3c.dom.Element toElement = (org.w3c.dom.Element) toNodeList.item(0);
			for (I_ToFactory<? extends I_SingleAssignment.To> toFactory : toFactories) {
				if (toFactory.isSerializationElement(toElement)) {
					to = toFactory.newInstance(toElement);
					break;
				}
			}
		}

		DefaultSingleAssignment assign = new DefaultSingleAssignment(from, to);

		// DOM getAttribute returns an empty string for a missing attribute, so the null checks do
		// not fire. The empty string still fails the "yes" comparison, so the result matches the
		// dom4j path.
		assign.setIgnoreMissingFromData(copyElement.getAttribute("ignoreMissingFromData") != null
				&& copyElement.getAttribute("ignoreMissingFromData").equalsIgnoreCase("yes"));
		assign.setIgnoreUninitializedFromVariable(copyElement.getAttribute("ignoreUninitializedFromVariable") != null
				&& copyElement.getAttribute("ignoreUninitializedFromVariable").equalsIgnoreCase("yes"));

		assign.setSkipAssignment(copyElement.getAttribute(SKIPASSIGNMENTFROMMAPPING) != null
				&& copyElement.getAttribute(SKIPASSIGNMENTFROMMAPPING).equalsIgnoreCase("yes"));

		Tracer.debug("created assignment-obj: " + assign);

		return assign;
	}

	/**
	 * Takes the first descendant "query" element and returns only its first child node's value. If
	 * no such element exists or it is empty, it falls back to the query attribute, which DOM
	 * returns as "" when absent.
	 */
	public static String getQueryElementOrAttributeContent(org.w3c.dom.Element fromElement) {
		NodeList tmpList = fromElement.getElementsByTagName("query");
		if (tmpList.getLength() > 0 && tmpList.item(0).getFirstChild() != null) {
			return tmpList.item(0).getFirstChild().getNodeValue();
		} else {
			return fromElement.getAttribute("query");
		}
	}

	/**
	 * elementText gives the text of the first direct "query" child, or null if there is none, and
	 * only then is the attribute read. An empty query element yields "" and does not fall back,
	 * unlike the W3C variant.
	 */
	public static String getQueryElementOrAttributeContent(Element fromElement) {
		String xPath = fromElement.elementText("query");
		if (xPath == null) {
			xPath = fromElement.attributeValue("query");
		}
		return xPath;
	}
}

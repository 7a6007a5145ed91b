/*
 * Compares two element trees by position. Each master child is matched with whatever element sits
 * at the same positional path in the second document. That path is shifted by the net count of
 * siblings already judged removed (-1) or inserted (+1). checkElement returns this change,
 * checkChilds adds it up to shift later lookups, and diff starts the walk at the roots. The diff
 * and siblingShift fields are shared state: diff sets them, and checkChilds must update
 * siblingShift before each checkElement call.
 */
package com.velnonex.ibis.utils.diff;

import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.dom4j.Element;
import org.dom4j.Node;

public class StepByStepAlgorithm extends AbstractAlgorithm implements Algorithm {

	/**
	 * Set by diff() before any traversal; the other methods read it.
	 */
	private XmlDiff diff;

	/**
	 * The index shift for the element checkElement is handling, used when it looks up the named
	 * path in the second document.
	 */
	private int siblingShift;

	/**
	 * Calculates a path for the given node
	 *
	 * @param node the node for which the path should be calculated
	 * @param withName include the name attributes
	 * @param lastWithIndex include the index for the last element
	 * @param idxChangeAtLast a fixed index change for the last element
	 * @return the path to the node
	 */
	public String getPath(Element node, boolean withName, boolean lastWithIndex, int idxChangeAtLast) {
		// Pushes the node and then its ancestors, so popping yields the steps from the root down.
		Stack<Element> stack = new Stack<Element>();
		stack.push(node);
		Element parent = node.getParent();
		while (parent != null) {
			stack.push(parent);
			parent = parent.getParent();
		}

		StringBuilder path = new StringBuilder();
		while (!stack.isEmpty()) {
			Element e = stack.pop();
			boolean last = stack.isEmpty();

			path.append('/');

			// Without names, the last step is a wildcard, and its index comes from
			// XPathUtil.getChildIndex over all siblings rather than same-named ones.
			if (!withName && last) {
				path.append('*');
			} else {
				path.append(e.getQualifiedName());
			}

			int idx = 1;
			Element p = e.getParent();
			if (p != null) {
				if (!withName && last) {
					idx = XPathUtil.getChildIndex(p, e, false) + 1;
				} else {
					idx = XPathUtil.getChildIndex(p, e, true);
					// A negative index falls back to 1; the root has no parent and keeps 1.
					idx = idx < 0 ? 1 : idx + 1;
				}
			}

			if (last) {
				// Example: if the computed index is 2 and idxChangeAtLast is -1, the last step
				// gets [1].
				idx += idxChangeAtLast;
			}

			if (lastWithIndex || !last) {
				path.append('[').append(idx).append(']');
			}
		}

		return path.toString();
	}

	private int checkElement(Element masterElement, Element secondElement) {
		int idxChange = 0;
		if (secondElement == null) {
			diff.assertNodeRemoved(masterElement, masterElement.getUniquePath());
			--idxChange;
		} else if (!diff.isEqual(masterElement, secondElement)) {
			// When elements differ, the master's named path, shifted by siblingShift, is tried in
			// the second document. If nothing is found there, the master counts as removed (-1).
			// Otherwise, the element at the positional slot is treated as newly inserted (+1).
			Element second = (Element) XPathUtil.selectUniqueXPathNode(diff.getSecondDocument(), getPath(masterElement, true, false, siblingShift));
			if (second == null) {
				diff.assertNodeRemoved(masterElement, masterElement.getUniquePath());
				--idxChange;
			} else {
				second = (Element) XPathUtil.selectUniqueXPathNode(diff.getSecondDocument(), getPath(masterElement, false, true, siblingShift));
				diff.assertNodeInserted(second, second.getUniquePath());
				++idxChange;
			}

		} else {
			String masterText = diff.getText(masterElement);
			String secondText = diff.getText(secondElement);
			if (!masterText.equals(secondText)) {
				// Text node changed
				diff.assertTextDiff(masterElement, masterText, secondText, masterElement.getUniquePath());
			}
		}

		List<Element> masterChilds = masterElement.elements();
		List<Element> secondChilds = new ArrayList<Element>();
		if (secondElement != null) {
			secondChilds.addAll(secondElement.elements());
		}


		// A removed element's children are not compared.
		if (idxChange >= 0 && (masterChilds.size() > 0 || secondChilds.size() > 0)) {
			checkChilds(masterChilds, secondChilds, idxChange);
		}

		// Attributes are compared only for elements that were matched.
		if (idxChange == 0) {
			checkAttributes(diff, masterElement, secondElement, masterElement.getUniquePath());
		}

		return idxChange;
	}

	private void checkChilds(List<Element> masterChilds, List<Element> secondChilds, int idxChange) {
		// On interrupt, the remaining children are skipped silently and the report stays partial.
		if (Thread.currentThread().isInterrupted()) {
			return;
		}
		int childIdxChange = 0;
		for (int i = 0; i < masterChilds.size(); ++i) {
			Element master = masterChilds.get(i);
			Element second = (Element) XPathUtil.selectUniqueXPathNode(diff.getSecondDocument(), getPath(master, false, true, childIdxChange));
			// siblingShift must match the shift used for this child's lookup, because checkElement
			// reuses it for the named lookup.
			siblingShift = childIdxChange;
			childIdxChange += checkElement(master, second);
		}

		// checkChilds is only called with 0 or +1, so trailing inserts are reported only under a
		// matched parent. Example: with 3 master children, one of them removed, and 4 second
		// children, the second children at 2 and 3 are reported as inserted.
		if (idxChange <= 0) {
			for (int i = masterChilds.size() + childIdxChange; i < secondChilds.size(); ++i) {
				Element secondChild = secondChilds.get(i);
				diff.assertNodeInserted(secondChild, secondChild.getUniquePath());
			}
		}
	}

	@Override
	public void diff(XmlDiff diff, Element master, Element second) {
		this.diff = diff;
		this.siblingShift = 0;
		int idxChange = checkElement(master, second);
		// A root counted as removed is paired with an insert of the element at the root's
		// positional path in the second document.
		if (idxChange < 0) {
			Node n = XPathUtil.selectUniqueXPathNode(diff.getSecondDocument(), getPath(master, false, true, 0));
			diff.assertNodeInserted(n, n.getUniquePath());
		}

	}

}

/*
 * Compares two trees without regard to child order. Each master child is located in the second
 * document by an identity path, built either by the configured IdentityGenerator or from the
 * qualified name plus diff.getIdentity. Found children are compared by text and walked
 * recursively. Second children never matched are reported as inserted, and attributes are compared
 * last. diff reports a remove plus an insert when the root names differ.
 */
package com.velnonex.ibis.utils.diff;

import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

public class UnsortedAlgorithm extends AbstractAlgorithm implements Algorithm {

	private XmlDiff diff;

	private void checkElement(String path, Element masterElement, Element secondElement, boolean fullXPath) {
		// On interrupt, the subtree is skipped and the diff stays partial.
		if (Thread.currentThread().isInterrupted()) {
			return;
		}
		// Collects the second-document elements matched by master children, so the leftovers can
		// be reported as insertions.
		Set<Element> foundInSecond = new HashSet<Element>();
		IdentityGenerator identityGenerator = diff.getIdentityGenerator();
		 // Child check
		List<Element> masterChilds = masterElement.elements();
		for (Element masterChild : masterChilds) {
			String childPath;
			if (identityGenerator != null) {
				childPath = path + "/" + identityGenerator.getIdentityPath(masterChild);
			} else {
				childPath = path + "/" + masterChild.getQualifiedName() + diff.getIdentity(masterChild, masterChilds);
			}
			Element second;
			// Once a generator, identity paths or an inherited fullXPath flag applies, the path is
			// evaluated with plain selectSingleNode; otherwise XPathUtil.selectUniqueXPathNode is
			// used.
			if (fullXPath || identityGenerator != null || diff.isIdentityPaths()) {
				second = (Element) diff.getSecondDocument().selectSingleNode(childPath);
			} else {
				second = (Element) XPathUtil.selectUniqueXPathNode(diff.getSecondDocument(), childPath);
			}
			if (second == null) {
				// Node was deleted
				diff.assertNodeRemoved(masterChild, childPath);
				// A removed child's subtree is not visited and marks nothing as found.
				continue;
			} else {
				foundInSecond.add(second);
			}

			// Check text nodes
			String masterText = diff.getText(masterChild);
			String secondText = diff.getText(second);
			if (!masterText.equals(secondText)) {
				// Text node changed
				diff.assertTextDiff(masterChild, masterText, secondText, childPath);
			}

			// Go deeper
			checkElement(childPath, masterChild, second, fullXPath || identityGenerator != null);
		}

		// Check if a new node is inserted only in the second document
		List<Element> secondChilds = secondElement.elements();
		for (Element secondChild : secondChilds) {
			if (!foundInSecond.contains(secondChild)) {
				// Child was inserted
				String newSecondPath;
				if (identityGenerator != null) {
					newSecondPath = path + "/" + identityGenerator.getIdentityPath(secondChild);
				} else {
					newSecondPath = path + "/" + secondChild.getQualifiedName() + diff.getIdentity(secondChild, secondChilds);
				}
				diff.assertNodeInserted(secondChild, newSecondPath);
			}
		}

		foundInSecond = null;

		// Attribute paths reuse the identity-based path of this element, not its unique path.
		checkAttributes(diff, masterElement, secondElement, path);

	}

	@Override
	public void diff(XmlDiff diff, Element master, Element second) {
		this.diff = diff;
		String masterIdentity = XmlDiff.getQName(master);
		String secondIdentity = XmlDiff.getQName(second);
		// Root names are compared via XmlDiff.getQName; a mismatch skips all deeper comparison.
		if (!masterIdentity.equals(secondIdentity)) {
			diff.assertNodeRemoved(master, master.getUniquePath());
			diff.assertNodeInserted(second, second.getUniquePath());
		} else {
			checkElement(master.getUniquePath(), master, second, false);
		}
	}

}

/*
 * Shared attribute comparison for the diff algorithms. Each master attribute is looked up by QName
 * on the second element and reported as removed or as changed text. Each attribute found only on
 * the second element is then reported as inserted. Every report goes through the XmlDiff that is
 * passed in, under the path "<element path>/@<qname>".
 */
package com.velnonex.ibis.utils.diff;

import java.util.HashMap;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public abstract class AbstractAlgorithm implements Algorithm {

	private HashMap<Element, Integer> masterElementHashes;
	private HashMap<Element, Integer> secondElementHashes;

	protected void checkAttributes(XmlDiff diff, Element masterElement, Element secondElement, String path) {
		// Attribute check
		List<Attribute> masterAttributes = masterElement.attributes();
		if (masterAttributes.size() > 0) {
			for (Attribute masterAttribute : masterAttributes) {
				// A null second element makes every master attribute count as removed.
				Attribute secondAttribute = secondElement == null ? null : secondElement.attribute(masterAttribute.getQName());
				String attributePath = path + "/@" + XmlDiff.getQName(masterAttribute);
				if (secondAttribute == null) {
					// Attribute was deleted
					diff.assertNodeRemoved(masterAttribute, attributePath);
				} else if (!diff.isTextEqual(masterAttribute, secondAttribute)) {
					// Attribute changed
					diff.assertTextDiff(masterAttribute, diff.getText(masterAttribute), diff.getText(secondAttribute), attributePath);
				}
			}
		}

		// Check for inserted attributes
		if (secondElement != null) {
			List<Attribute> secondAttributes = secondElement.attributes();
			// Inserted attributes are found only by QName lookup on the master, so an attribute
			// present on both sides is never reported here again.
			for (Attribute second : secondAttributes) {
				String attributePath = path + "/@" + XmlDiff.getQName(second);
				if (masterElement.attribute(second.getQName()) == null) {
					// Attribute was inserted
					diff.assertNodeInserted(second, attributePath);
				}
			}
		}
	}

	/**
	 * Hook to initialize move detection; does nothing here.
	 *
	 * @param masterElement the master element
	 * @param secondElement the second element
	 */
	protected void initMoveDetection(Element masterElement, Element secondElement) {
	}
}

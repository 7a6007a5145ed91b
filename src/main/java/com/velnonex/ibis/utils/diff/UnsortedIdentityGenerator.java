/*
 * Builds one XPath step per element for identity-based matching. A leaf is keyed by its text and
 * by its rank among same-named siblings with that text. Any other element is keyed by its 1-based
 * position among same-named siblings, or by its bare name when it has no parent.
 */
package com.velnonex.ibis.utils.diff;

import java.util.List;

import org.dom4j.Element;

public class UnsortedIdentityGenerator implements IdentityGenerator {

	@Override
	public String getIdentityPath(Element element) {
		String path = element.getQualifiedName();

		Element parent = element.getParent();

		int children = element.elements().size();
		// A leaf is identified by its text plus its rank among same-named siblings with equal
		// text, so the second <a>x</a> is a[.='x'][2].
		if (children == 0) {
			path += "[.=" + toXPathLiteral(element.getText()) + "]";

			int idx = 1;
			List<Element> elements = parent.elements(element.getName());
			for (Element child : elements) {
				if (element == child) {
					break;
				}
				if (element.getText().equals(child.getText())) {
					idx++;
				}
			}
			path += "[" + idx + "]";

			return path;
		}

		if (parent != null) {
			int idx = parent.elements(element.getName()).indexOf(element);
			path += "[" + (idx + 1) + "]";
		}

		return path;
	}

	@Override
	public Object getIdentityValue(Element element) {
		return null;
	}

	/**
	 * Quotes a string for use in XPath: single quotes if it has none, otherwise double quotes if
	 * it has none. Otherwise it builds a concat, for example a'b"c becomes concat('a',"'",'b"c').
	 */
	static String toXPathLiteral(String s) {
		if (s.indexOf('\'') < 0) {
			return "'" + s + "'";
		}
		if (s.indexOf('"') < 0) {
			return "\"" + s + "\"";
		}
		return "concat('" + s.replace("'", "',\"'\",'") + "')";
	}

}

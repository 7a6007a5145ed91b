/*
 * Strategy contract: compares two element trees and reports their differences to the given
 * XmlDiff.
 */
package com.velnonex.ibis.utils.diff;

import org.dom4j.Element;

interface Algorithm {

	void diff(XmlDiff diff, Element master, Element second);
}

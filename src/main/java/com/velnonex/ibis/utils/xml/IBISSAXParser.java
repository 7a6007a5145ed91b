/*
 * Xerces SAXParser whose configuration is a new IBISNonValidatingConfiguration, created afresh for
 * each parser.
 */
package com.velnonex.ibis.utils.xml;

import org.apache.xerces.parsers.SAXParser;

/**
 * Xerces SAX parser with the {@link IBISNonValidatingConfiguration}.
 */
public class IBISSAXParser extends SAXParser {

	public IBISSAXParser() {
		super(new IBISNonValidatingConfiguration());
	}
}

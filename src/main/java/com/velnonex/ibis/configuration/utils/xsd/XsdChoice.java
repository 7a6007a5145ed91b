package com.velnonex.ibis.configuration.utils.xsd;

/**
 * Represents on of the multiple elements or references to elements which order
 * is not regarded. The composition code API is available here.
 */
public interface XsdChoice extends XsdComposition {
	// NOP
}

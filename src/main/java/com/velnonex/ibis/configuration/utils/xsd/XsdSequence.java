package com.velnonex.ibis.configuration.utils.xsd;

/**
 * sequence
 */
public interface XsdSequence extends XsdComposition {
	
}

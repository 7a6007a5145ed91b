package com.velnonex.ibis.configuration.utils.xsd;

/**
 * Especially created interface for compositions, with this it is possible to
 * type variables with this compositions and enables type correct access.
 * 
 */
public interface XsdComposition extends XsdContainer {
	// NOP
}

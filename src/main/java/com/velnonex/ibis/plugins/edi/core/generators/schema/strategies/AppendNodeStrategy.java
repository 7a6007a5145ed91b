/*
 * Common contract for steps that add XSD nodes or attributes under a parent and return an element.
 */
package com.velnonex.ibis.plugins.edi.core.generators.schema.strategies;

import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.Element;

public interface AppendNodeStrategy {

	public Element apply(Element parentElement) throws VelnonexException;
}

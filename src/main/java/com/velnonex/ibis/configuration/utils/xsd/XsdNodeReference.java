/*
 * Marks a node that points to a top-level declaration rather than declaring itself.
 */
package com.velnonex.ibis.configuration.utils.xsd;

public interface XsdNodeReference extends XsdNode, XsdReference {

}

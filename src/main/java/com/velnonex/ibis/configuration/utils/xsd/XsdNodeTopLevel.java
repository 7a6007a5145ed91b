/*
 * Marker for nodes declared at top level; it adds no members.
 */
package com.velnonex.ibis.configuration.utils.xsd;

public interface XsdNodeTopLevel extends XsdNode {

}

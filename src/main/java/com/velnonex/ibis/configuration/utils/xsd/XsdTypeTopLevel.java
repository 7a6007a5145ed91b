/*
 * Marker that combines a type with top-level behaviour; it adds no members.
 */
package com.velnonex.ibis.configuration.utils.xsd;

public interface XsdTypeTopLevel extends XsdType, XsdTopLevel {
}

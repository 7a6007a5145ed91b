/*
 * Marker type for UML elements built from XSD bits; it adds no members to I_UMLElement.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml;

import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml.I_UMLElement;

public interface I_XsdUMLElement extends I_UMLElement {

}

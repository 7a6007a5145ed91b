package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.uml;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;

import java.io.Serializable;

/**
 * This interface represents elements which can read/write their values from/to customizable object containing
 * the original values.
 */
public interface I_UMLElement extends Serializable {


    /**
     * Sets the values of this object from the given object.
     * @param objectFrom object the values of which are to be set.
     */
    void setValuesFrom(DrawElementValue objectFrom);


    /**
     * Sets the values from this object to the given object.
     * @param objectTo object the values of which are to be set.
     */
    void setValuesTo(DrawElementValue objectTo);
}

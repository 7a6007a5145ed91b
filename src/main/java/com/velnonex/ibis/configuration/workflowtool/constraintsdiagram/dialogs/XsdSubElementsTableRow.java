package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs;

import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementReference;
import com.velnonex.ibis.configuration.utils.xsd.XsdElementTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdType;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.uml.XsdElementUMLAttribute;

import java.io.Serializable;

import org.dom4j.Element;

/**
 * Represents a row of the {@link XsdSubElementsTable}.
 *
 */
public class XsdSubElementsTableRow implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null for rows made with the empty constructor. saveData then creates a new element.
     */
    private final XsdElement xsdElementOrigin;
    /**
     * Null for references and for new rows. Only the type renderer reads it, to show an unresolved
     * type.
     */
    private final String originalTypeName;

    private String name;
    private XsdType type;
    private XsdElementTopLevel reference;
    /**
     * New rows default to exactly one occurrence (1..1).
     */
    private int minOccurs = 1;
    private int maxOccurs = 1;
    /**
     * 0 means no composition; 10 = all, 11 = sequence, 12 = choice, matching saveData and the
     * table model.
     */
    private int selectedComposition;

    /**
     * Empty constructor.
     */
    public XsdSubElementsTableRow() {
        xsdElementOrigin = null;
        originalTypeName = null;
    }


    /**
     * Constructor.
     *
     * @param xsdElementAttribute the xsd element attribute the row is to be created from
     */
    public XsdSubElementsTableRow(XsdElementUMLAttribute xsdElementAttribute) {
        // For a reference, name and type come from the top-level element it points to. For a plain
        // element whose type was not found, type stays null and the renderer flags the row.
        xsdElementOrigin = xsdElementAttribute.getXsdElement();
        if (xsdElementAttribute.getXsdElement().isReference()) {
            originalTypeName = null;
            XsdElementReference ref = (XsdElementReference) xsdElementAttribute.getXsdElement();
            setReference(ref.getTopLevel());
        } else {
            originalTypeName = xsdElementAttribute.getTypeQNameString();
            name = xsdElementAttribute.getXsdElement().getName();
            if (!xsdElementAttribute.isTypeNotFound()) {
                type = xsdElementAttribute.getXsdElement().getType();
            }
        }
        // The origin's bounds replace the 1..1 defaults.
        minOccurs = xsdElementOrigin.getMinOccurs();
        maxOccurs = xsdElementOrigin.getMaxOccurs();
        // Requires the element's XML definition to have a parent and a grandparent, because both
        // names are read without a null check.
        Element parent = xsdElementOrigin.getXmlDefinition().getParent();
        // a choice or sequence nested inside another choice or sequence
        if (parent.getName().equalsIgnoreCase("choice")
                && (parent.getParent().getName().equalsIgnoreCase("choice")
                || parent.getParent().getName().equalsIgnoreCase("sequence"))) {
            // Only a choice or sequence nested in another choice or sequence sets an id. An
            // element directly inside a top-level sequence, or inside any all, keeps 0.
            selectedComposition=12;
        } else if (parent.getName().equalsIgnoreCase("sequence")
                && (parent.getParent().getName().equalsIgnoreCase("choice")
                || parent.getParent().getName().equalsIgnoreCase("sequence"))) {
            selectedComposition=11;
        }
    }

    /**
     * @return the xsd element as originally given in the constructor (instead, the name and the type are chosen by the user).
     */
    public XsdElement getXsdElementOrigin() {
        return xsdElementOrigin;
    }

    /**
     * @return the name of the sub element
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the sub element.
     *
     * @param name the new name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the type of the sub element
     */
    public XsdType getType() {
        return type;
    }

    /**
     * Sets the type of the sub element.
     *
     * @param type the new type
     */
    public void setType(XsdType type) {
        this.type = type;
    }

    /**
     * @return the xsd element reference
     */
    public XsdElementTopLevel getReference() {
        return reference;
    }

    /**
     * Sets a xsd element reference.
     *
     * @param ref the xsd element reference
     */
    public void setReference(XsdElementTopLevel ref) {
        // Also overwrites name and type with the referenced element's values. A null reference
        // leaves both unchanged.
        this.reference = ref;
        if (ref != null) {
            this.name = ref.getName();
            type = ref.getType();
        }
    }

    /**
     * Changes the minimum value of the multiplicity.
     *
     * @param minOccurs the new minimum value of the multiplicity.
     */
    public void setMinOccurs(int minOccurs) {
        this.minOccurs = minOccurs;
    }

    /**
     * @return the minimum value of the multiplicity.
     */
    public int getMinOccurs() {
        return minOccurs;
    }

    /**
     * Changes the maximum value of the multiplicity.
     *
     * @param maxOccurs the new maximum value of the multiplicity.
     */
    public void setMaxOccurs(int maxOccurs) {
        this.maxOccurs = maxOccurs;
    }

    /**
     * @return the maximum value of the multiplicity.
     */
    public int getMaxOccurs() {
        return maxOccurs;
    }

    /**
     * @return the original full name of the type as set for the associated xsd element or {@code null} if the xsd element has a reference.
     */
    public String getOriginalTypeName() {
        return originalTypeName;
    }


    public int getSelectedComposition() {
        return selectedComposition;
    }

    public void setSelectedComposition(int selectedComposition) {
        this.selectedComposition = selectedComposition;
    }
}

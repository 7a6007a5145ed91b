/*
 * A small 16 by 14 rectangular marker that starts at the top-left corner of a parent element's
 * bounds. When the parent is a CompoundDrawElement, the marker also joins that parent's anchored
 * children. Whether it has anything to show is not stored here: it is read on demand from the
 * parent's value, as a "LinkChanges" list in its property map. LinkChangesElementRenderer calls
 * hasLinkChanges before painting anything. The parent reference is kept in a field and can be
 * swapped through setParent.
 */
package com.velnonex.ibis.configuration.workflowtool.links.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

/**
 * Anchored element that marks a parent element which has link changes
 */
public class LinkChangesElement extends RectangularDrawElement
    implements AnchoredDrawElement<DrawElement> {

    /**
     * These sizes are passed to the superclass constructor as the marker's initial width and
     * height.
     */
    public final static int IMAGE_WIDTH = 16;
    public final static int IMAGE_HEIGHT = 14;
    private DrawElement parent;

    /**
     * Constructor
     * @param parentDrawElement
     */
    public LinkChangesElement(DrawElement parentDrawElement) {
        // The marker starts at the parent's bounds origin, so a parent that is not compound still
        // gets a marker placed at its top-left corner.
        super(parentDrawElement.getBounds().x, parentDrawElement.getBounds().y,
            IMAGE_WIDTH, IMAGE_HEIGHT);
        // getLinkChangesProperty dereferences this field without a null check, so after
        // setParent(null) both it and hasLinkChanges throw NullPointerException.
        parent = parentDrawElement;
        if (parentDrawElement instanceof CompoundDrawElement) {
            CompoundDrawElement myParentDrawElement =
                (CompoundDrawElement) parentDrawElement;
                // The marker is added before arrange is called, so the arrangement of the parent's
                // anchored children already includes it.
                myParentDrawElement.getAnchoredChildren().addChild(this);
                myParentDrawElement.getAnchoredChildren().arrange(parentDrawElement);
        }
    }

    @Override
    public String getWorkflowModuleIdentifier() {
        return null;
    }

    public boolean hasLinkChanges() {
        // Returns false both when the parent has no "LinkChanges" entry and when that list is
        // empty.
        ListProperty linkChangesProperty = getLinkChangesProperty();
        return (linkChangesProperty != null && !linkChangesProperty.isEmpty());
    }

    /**
     * Get the link changes
     * @return
     */
    public ListProperty getLinkChangesProperty() {
        // Returns null unless the parent has a value, that value has properties, and the map
        // contains "LinkChanges". An entry under that key that is not a ListProperty fails the
        // cast with ClassCastException.
        DrawElement parentDrawElement = getParent();
        if (parentDrawElement.hasDrawElementValue() &&
            parentDrawElement.getDrawElementValue().hasProperties()) {
            MapProperty properties =
                parentDrawElement.getDrawElementValue().getProperties();
            if (properties.containsProperty("LinkChanges")) {
                return (ListProperty) properties.get("LinkChanges");
            }
        }
        return null;
    }


    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement#setParent(com.velnonex.ibis.configuration.workflowtool.designer.DrawElement)
     */
    public void setParent(DrawElement parent) {
        this.parent = parent;
    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement#getParent()
     */
    public DrawElement getParent() {
        return parent;
    }

    /* (non-Javadoc)
     * @see com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement#drawWithParent()
     */
    public boolean drawWithParent() {
        // The marker is not drawn as part of its parent.
        return false;
       }

    @Override
    public boolean isCloneable() {
        return true;
    }
}

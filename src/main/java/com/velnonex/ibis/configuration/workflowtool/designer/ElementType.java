package com.velnonex.ibis.configuration.workflowtool.designer;

import javax.swing.Icon;

/**
 * Represents a model element to be listed in the palette.
 *
 */
public interface ElementType
{

    /**
     * Returns the DragAndDrop Identifier for this ElementType.
     *
     * @return String: toString value of the DataFlavor
     */
    public String getDragAndDropIdentifier();


    /**
     * Return the Icon which identifies the actual ElementType.
     *
     * @return Icon: the ElemetType's Icon.
     */
    public Icon getToolIcon();


    /**
     * Return the relative path to the Icon as String.
     *
     * @return The path to the Icon.
     */
    public String getToolIconPath();


    /**
     * Returns the Tooltip which should be displayed for this ElementType
     *
     * @return String: Tooltip or null
     */
    public String getTooltip();


    /**
     * Name of this element type as shown to users; unlike getTooltip, no null case is given here.
     */
    public String getDisplayName();


    public String getDisplayKey();


    public String getModelValue();

}

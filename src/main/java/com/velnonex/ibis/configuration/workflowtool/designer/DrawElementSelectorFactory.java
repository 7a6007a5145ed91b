package com.velnonex.ibis.configuration.workflowtool.designer;

import java.util.List;

/**
 * Factory for {@link DrawElementSelector}s covering simple selection scenarios.
 *
 */
public class DrawElementSelectorFactory {

    /**
     * This selector conditions multiple selectors and will only accept the given
     * DrawElement if all included selectors accept it.
     *
     * @param drawElementSelectors All Selectors used for this condition.
     * @return A selector accepting if all conditioned selectors accept.
     */
    public static DrawElementSelector andConditioned(final DrawElementSelector... drawElementSelectors) {
        // A null array accepts nothing, but an empty array accepts everything because no selector
        // rejects. Checking stops at the first rejecting selector, so later selectors are not
        // asked.
        return new DrawElementSelector() {
            @Override
            public boolean accepts(final DrawElement drawElement) {
                if (drawElementSelectors != null) {
                    for (final DrawElementSelector drawElementSelector : drawElementSelectors) {
                        if (!drawElementSelector.accepts(drawElement)) {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Accept only {@link DrawElement}s of the given class.
     *
     * @param drawElementClass The class to accept
     * @return A selector accepting only instances of the given class.
     */
    public static DrawElementSelector byClass(final Class drawElementClass) {
        // drawElementClass must not be null. A null element is always rejected, because isInstance
        // returns false for null.
        return new DrawElementSelector() {
            @Override
            public boolean accepts(final DrawElement drawElement) {
                if (drawElementClass.isInstance(drawElement)) {
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Accept only {@link DrawElement}s, instance of one of the given classes.
     *
     * @param drawElementClasses The classes to accept.
     * @return A selector accepting only instances of the given class.
     */
    public static DrawElementSelector byClasses(final Class... drawElementClasses) {
        // Accepts on the first class that matches. A null or empty array accepts nothing, and a
        // null element is never accepted.
        return new DrawElementSelector() {
            @Override
            public boolean accepts(final DrawElement drawElement) {
                if (drawElementClasses != null) {
                    for (final Class drawElementClass : drawElementClasses) {
                        if (drawElementClass.isInstance(drawElement)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        };
    }

    /**
     * A selector to ignore a single DrawElement.
     *
     * @param drawElementToIgnore The element to ignore. May be null.
     * @return A selector accepting all but the given DrawElement.
     */
    public static DrawElementSelector ignoreDrawElement(final DrawElement drawElementToIgnore) {
        return new DrawElementSelector() {
            @Override
            public boolean accepts(final DrawElement drawElement) {
                // Compares by identity, not equals. A null element to ignore makes this selector
                // accept everything, including null.
                return drawElementToIgnore == null || drawElementToIgnore != drawElement;
            }
        };
    }

    /**
     * Ignore multiple DrawElements.
     *
     * @param drawElementsToIgnore The List of DrawElements to ignore.
     * This Selector accepts all if null is given here.
     * @return A selector accepting draw elements except for any element given as parameter.
     */
    public static DrawElementSelector ignoreDrawElements(final List<DrawElement> drawElementsToIgnore) {
        return new DrawElementSelector() {
            @Override
            public boolean accepts(final DrawElement drawElement) {
                // Identity comparison again. A null element is always accepted, even if the list
                // contains null.
                if (drawElementsToIgnore != null && drawElement != null) {
                    for (final DrawElement drawElementToIgnore : drawElementsToIgnore) {
                        if (drawElement == drawElementToIgnore) {
                            return false;
                        }
                    }
                }
                return true;
            }
        };
    }

    /**
     * This filter will cause the DrawElementSelector to only accept DrawElements
     * that the layer handler considers groupable with the given check element.
     *
     * @param layerHandler
     * @param checkDrawElement
     * @param drawElementsToIgnore
     * @return A selector accepting only groupable draw elements.
     */
    public static DrawElementSelector onlyGroupableDrawElements(
            final LayerHandler layerHandler, final DrawElement checkDrawElement,
            final List<DrawElement> drawElementsToIgnore) {
        return new DrawElementSelector() {
            @Override
            public boolean accepts(final DrawElement drawElement) {
                // The handler, check element and list are captured when the selector is made.
                // Later changes to the list's contents are seen by every call.
                return layerHandler.isGroupable(checkDrawElement, drawElement, drawElementsToIgnore);
            }
        };
    }

}

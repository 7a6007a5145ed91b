package com.velnonex.ibis.configuration.workflowtool.designer;

/**
 *
 * This component is used to select many {@link DrawElement}s from a {@link DrawSurface}.
 * Use the {@link DrawElementSelectorFactory} to get a implementation for simple selection
 * scenarios.
 *
 */
public interface DrawElementSelector {

    /**
     * Evaluates the draw element.
     *
     * @param drawElement
     * @return true if the given draw element is accepted by this selector.
     */
    public boolean accepts(DrawElement drawElement);
}

/*
 * Holds a fallback width and height for a BPMN element type and applies them when a shape's size
 * is missing or not positive.
 */
package com.velnonex.ibis.server.utils.bpmn.export;

import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.awt.Dimension;

/**
 * Store default width and height of BPMN elements
 */
public class DefaultDimensionBean {
    /**
     * Default Width
     */
    private final int defaultWidth;
    /**
     * Default height
     */
    private final int defaultHeight;

    public DefaultDimensionBean(int defaultWidth, int defaultHeight) {
        this.defaultWidth = defaultWidth;
        this.defaultHeight = defaultHeight;
    }
    
    //get dimension of elements
    public Dimension getDimension(Dimension aDimension) {
        Dimension dimension;
        if (aDimension != null) {
            // Each side falls back on its own. With defaults 100x80 and an input of 0x50, the
            // result is 100x50. A positive double width is truncated, so 120.7 becomes 120.
            dimension = new Dimension((aDimension.getWidth() <= 0 ? defaultWidth : (int) aDimension.getWidth()),
                    (aDimension.getHeight() <= 0 ? defaultHeight : (int) aDimension.getHeight()));
        }else{
            dimension = new Dimension(defaultWidth, defaultHeight);
        }
        return dimension;
    }
    
    //get dimension of elements
    public Dimension getDimension(I_WorkflowModule workflowModule) {
        // Reads the dimension from the module's style sheet; a null dimension yields the defaults.
        return getDimension(workflowModule.getStyleSheet().getDimension());
    }
}

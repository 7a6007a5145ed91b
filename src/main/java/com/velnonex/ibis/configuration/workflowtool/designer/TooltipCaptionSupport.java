package com.velnonex.ibis.configuration.workflowtool.designer;

/**
 * use this interface in combination with a {@link DrawElement}. It returns the
 * text that should be shown inside of a tooltip when the mouse hovers over a certain
 * visual element
 */
public interface TooltipCaptionSupport {
    
    /**
     * returns a text that should be displayed as tooltip when the mouse hovers over a 
     * certain visual representation
     * 
     * The returned text can be html formatted. Each line in it should 
     * be separated by '\n'
     * @return The tooltip text.
     */
    public String getTooltipCaption();
  

}

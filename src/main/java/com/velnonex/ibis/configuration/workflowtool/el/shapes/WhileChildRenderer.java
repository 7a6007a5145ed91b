/*
 * Configures the child renderer to draw a circle with a fixed SVG icon.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

public class WhileChildRenderer extends ELChildRenderer{

    
    public WhileChildRenderer(){
        super (ELChildRenderer.Form.CIRCLE, 
                "22x22/colored/BPEL-tool_while_22.svg");
            
    }

}

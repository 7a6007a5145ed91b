/*
 * Paints a transaction scope port by handing the drawing to a ScopeConnectionPointRenderer
 * configured with the diamond form and the scope icon. The color is the selection color when the
 * element is selected and otherwise the parent scope's current border color, so the ports follow
 * changes to the scope's border color.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELChildRenderer;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeConnectionPointRenderer;

import java.awt.Color;
import java.awt.Graphics2D;

public class TransactionScopeChildRenderer extends DefaultDrawElementRenderer {

    /**
     * The helper is created once per renderer, with this renderer as its owner, and reused on
     * every paint.
     */
    private final ScopeConnectionPointRenderer renderer = new ScopeConnectionPointRenderer(this , "22x22/colored/TWF-tool_transaction-scope_22.svg" , ELChildRenderer.Form.DIAMOND);

    public TransactionScopeChildRenderer() {
        super(true);
    }

    @Override
    public void paintDrawElement(Graphics2D g) {
        TransactionScopeChild child = (TransactionScopeChild) getDrawElement();
        TransactionScope parent = child.getParent();
        // rendering hint 1 marks a selected element
        Color paintColor = getRenderingHint() == 1 ? Colors.workflowSelectionColor : parent.getChangeableBorderColor().getColor();
        renderer.paint(g , paintColor);
    }
}

/*
 * Paints the rollback handler box of a transaction scope through ScopeHandlerRenderer. It passes
 * in this renderer and one static transaction-icon painter that every instance shares.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeHandlerRenderer;

import java.awt.Graphics2D;

public class TransactionScopeHandlerChildRenderer extends DefaultDrawElementRenderer {

    private final static SvgPainter ROLLBACK_PAINTER = SvgUtil.createSvgPainterWithWarning("20x20/colored/modeling-area_transaction_20.svg");

    public TransactionScopeHandlerChildRenderer() {
        super(true);
    }

    @Override
    public void paintDrawElement(Graphics2D g) {
        // A new ScopeHandlerRenderer is built on each paint call and is given this renderer as its
        // context.
        ScopeHandlerRenderer renderer = new ScopeHandlerRenderer();
        renderer.paint(g, this, ROLLBACK_PAINTER);
    }
}

/*
 * Refines selection hit-testing for pool diagrams: the base tool picks the element under the
 * point. When that element belongs to a pool and the point lies on that pool's border, the pool is
 * returned instead.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.tools;

import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.BorderDetector;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.BorderQuadrant;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.SelectionTool;

import java.awt.geom.Point2D;

public class BPDSelectionTool extends SelectionTool
{
  @Override
  protected DrawElement
  getSelectableDrawElement(DrawSurface drawSurface, Point2D modelPoint) {
    DrawElement drawElement = super.getSelectableDrawElement(drawSurface, modelPoint);

    // a click on the border of the surrounding pool selects the pool itself
    if(drawElement instanceof PoolableDrawElement) {
      Pool pool = ((PoolableDrawElement)drawElement).getPool();
      BorderQuadrant borderQuadrant = BorderDetector.getBorderQuadrant(pool, modelPoint);
      // Any quadrant other than no-border counts, so a click near any edge of the pool selects the
      // pool. Otherwise the base result is returned unchanged, including null.
      if(!borderQuadrant.isNoBorder()) {
        return pool;
      }
    }
    return drawElement;
  }
}

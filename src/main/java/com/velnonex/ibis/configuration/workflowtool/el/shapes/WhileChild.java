/*
 * Defines a child shape of a While element whose tooltip caption is a localized string found under
 * a key that ends with the child's type.
 */
package com.velnonex.ibis.configuration.workflowtool.el.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.InboundOutboundChild;

import java.awt.Point;

public class WhileChild extends ELChild<While> {

public WhileChild(While parent, InboundOutboundChild.Type aType, Point aPosition){
    super(parent, aType, aPosition, 22);

}

@Override
public String getTooltipCaption() {
   return BasePanel.getLangString("el.tooltip.drawelement.whileSide." + getType());
}

}

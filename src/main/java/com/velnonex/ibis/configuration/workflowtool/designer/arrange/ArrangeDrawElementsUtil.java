/*
 * Builds the arrange submenu of a diagram popup menu. It first drops connection and anchored
 * elements. Only when more than one element is left does it add a grid action, six alignment
 * actions and two distribution actions. All of them share the filtered list and the initiating
 * element.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.arrange;

import com.velnonex.ibis.configuration.ui.ISMenu;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.Snapper;

import java.util.ArrayList;

public class ArrangeDrawElementsUtil {
    public static void addContextMenu(ISPopupMenu thePopupMenu, DrawSurface drawSurface, DrawElement initiatedOnDrawElement, ArrayList<DrawElement> drawElements) {
        // A null list adds nothing to the popup menu.
        if (drawElements != null) {
            ArrayList<DrawElement> useThisDrawElements = new ArrayList<>();
            for (DrawElement drawElement : drawElements) {
                // Connection and anchored elements are never aligned or distributed, so they are
                // left out before counting.
                if (drawElement instanceof ConnectionDrawElement || drawElement instanceof AnchoredDrawElement) {
                    continue;
                }
                useThisDrawElements.add(drawElement);
            }
            // Because of this guard, twoOrMoreElementsSelected is always true inside the block,
            // while distribution still needs at least three elements.
            if (useThisDrawElements.size() > 1) {
                boolean twoOrMoreElementsSelected = useThisDrawElements.size() >= 2;
                boolean moreThanTwoElementsSelected = useThisDrawElements.size() > 2;
                ISMenu menu = new ISMenu(BasePanel.getLangString("ArrangeDrawElements.menu"));

                // The second argument passed with each action is its condition. The grid item
                // depends on the Snapper's snap-to-grid setting.
                menu.addActionMenuItem(new AlignDrawElementsToGridAction(drawSurface, useThisDrawElements, initiatedOnDrawElement), Snapper.getInstance().isSnapToGrid());
                menu.addSeparator();
                menu.addActionMenuItem(new AlignDrawElementsAction(AlignDrawElementsAction.AlignmentMode.AlignLeft, drawSurface, useThisDrawElements, initiatedOnDrawElement), twoOrMoreElementsSelected);
                menu.addActionMenuItem(new AlignDrawElementsAction(AlignDrawElementsAction.AlignmentMode.AlignHorizontalCenter, drawSurface, useThisDrawElements, initiatedOnDrawElement), twoOrMoreElementsSelected);
                menu.addActionMenuItem(new AlignDrawElementsAction(AlignDrawElementsAction.AlignmentMode.AlignRight, drawSurface, useThisDrawElements, initiatedOnDrawElement), twoOrMoreElementsSelected);
                menu.addSeparator();
                menu.addActionMenuItem(new AlignDrawElementsAction(AlignDrawElementsAction.AlignmentMode.AlignTop, drawSurface, useThisDrawElements, initiatedOnDrawElement), twoOrMoreElementsSelected);
                menu.addActionMenuItem(new AlignDrawElementsAction(AlignDrawElementsAction.AlignmentMode.AlignVerticalCenter, drawSurface, useThisDrawElements, initiatedOnDrawElement), twoOrMoreElementsSelected);
                menu.addActionMenuItem(new AlignDrawElementsAction(AlignDrawElementsAction.AlignmentMode.AlignBottom, drawSurface, useThisDrawElements, initiatedOnDrawElement), twoOrMoreElementsSelected);
                menu.addSeparator();
                // Distribution items depend on having more than two elements, unlike the alignment
                // items.
                menu.addActionMenuItem(new DistributeDrawElementsAction(DistributeDrawElementsAction.DistributionMode.DistributeHorizontally, drawSurface, useThisDrawElements, initiatedOnDrawElement), moreThanTwoElementsSelected);
                menu.addActionMenuItem(new DistributeDrawElementsAction(DistributeDrawElementsAction.DistributionMode.DistributeVertically, drawSurface, useThisDrawElements, initiatedOnDrawElement), moreThanTwoElementsSelected);

                // The submenu is attached only when it was built, so small selections get no
                // arrange entry at all.
                thePopupMenu.add(menu);
            }
        }
    }
}

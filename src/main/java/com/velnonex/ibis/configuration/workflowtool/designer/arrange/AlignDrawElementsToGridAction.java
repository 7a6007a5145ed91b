/*
 * A menu action that snaps every selected draw element to the grid through the inherited
 * snapToGrid. Its label and icon are set at construction.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.arrange;

import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;

import java.util.ArrayList;

class AlignDrawElementsToGridAction extends BaseArrangementAction {
    public AlignDrawElementsToGridAction(DrawSurface drawSurface, ArrayList<DrawElement> drawElements, DrawElement initiatedOnDrawElement) {
        super(drawSurface, drawElements, initiatedOnDrawElement);

        setName(getLangString("ArrangeDrawElements.menu.AlignGrid"));
        setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/edit_align_grid_16.png"));
    }

    @Override
    public void arrange() {
        // Works on the whole selection at once. The initiating element plays no role here.
        snapToGrid(selectedDrawElements);
    }
}

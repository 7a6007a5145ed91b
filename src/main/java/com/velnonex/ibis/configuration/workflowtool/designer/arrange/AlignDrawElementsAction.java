/*
 * A menu action that lines up the selected draw elements with an edge or centre of the element the
 * action was started on. The constructor picks the label and icon for the chosen mode. arrange
 * then dispatches to one of six methods. Each method reads one reference coordinate from
 * initiatedOnDrawElement and shifts every selected element whose coordinate differs by the
 * difference rounded up with Math.ceil. Horizontal modes shift only x and vertical modes shift
 * only y, and all moves go through the inherited move.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.arrange;

import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;

import java.awt.Point;
import java.util.ArrayList;

class AlignDrawElementsAction extends BaseArrangementAction {
    /**
     * Set once in the constructor; decides both the menu text and which alignment arrange
     * performs.
     */
    private AlignmentMode alignmentMode;

    public enum AlignmentMode {
        AlignLeft,
        AlignHorizontalCenter,
        AlignRight,
        AlignTop,
        AlignVerticalCenter,
        AlignBottom
    }

    public AlignDrawElementsAction(AlignmentMode alignmentMode, DrawSurface drawSurface, ArrayList<DrawElement> drawElements, DrawElement initiatedOnDrawElement) {
        super(drawSurface, drawElements, initiatedOnDrawElement);
        this.alignmentMode = alignmentMode;

        // The checks are independent, but only one can match, so exactly one name and icon are set
        // for each mode.
        if (alignmentMode == AlignmentMode.AlignLeft) {
            setName(getLangString("ArrangeDrawElements.menu.AlignLeft"));
            setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/edit_align_left_16.png"));
        }

        if (alignmentMode == AlignmentMode.AlignHorizontalCenter) {
            setName(getLangString("ArrangeDrawElements.menu.AlignHorizontalCenter"));
            setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/edit_align_horizontal_center_16.png"));
        }

        if (alignmentMode == AlignmentMode.AlignRight) {
            setName(getLangString("ArrangeDrawElements.menu.AlignRight"));
            setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/edit_align_right_16.png"));
        }

        if (alignmentMode == AlignmentMode.AlignTop) {
            setName(getLangString("ArrangeDrawElements.menu.AlignTop"));
            setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/edit_align_top_16.png"));
        }

        if (alignmentMode == AlignmentMode.AlignVerticalCenter) {
            setName(getLangString("ArrangeDrawElements.menu.AlignVerticalCenter"));
            setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/edit_align_vertically_center_16.png"));
        }

        if (alignmentMode == AlignmentMode.AlignBottom) {
            setName(getLangString("ArrangeDrawElements.menu.AlignBottom"));
            setIcon(ImageServer.getInstance().getImageIcon("16x16/colored/edit_align_bottom_16.png"));
        }
    }

    @Override
    protected void arrange() {
        // A null mode matches no branch, so nothing moves.
        if (alignmentMode == AlignmentMode.AlignTop) {
            alignTop();
        } else if (alignmentMode == AlignmentMode.AlignBottom) {
            alignBottom();
        } else if (alignmentMode == AlignmentMode.AlignHorizontalCenter) {
            alignHorizontalCenter();
        } else if (alignmentMode == AlignmentMode.AlignLeft) {
            alignLeft();
        } else if (alignmentMode == AlignmentMode.AlignVerticalCenter) {
            alignVerticalCenter();
        } else if (alignmentMode == AlignmentMode.AlignRight) {
            alignRight();
        }
    }

    private void alignTop() {
        // The reference is the top of the initiating element. Elements already at that y,
        // including the initiating element if it is in the selection, are skipped.
        double topReference = initiatedOnDrawElement.getExtBounds().y;
        for (DrawElement drawElement : selectedDrawElements) {
            ExtBounds drawElementBounds = drawElement.getExtBounds();
            if (drawElementBounds.y != topReference) {
                // The difference is rounded up to whole units. Reference 100 and y 87.4 give 12.6,
                // so the move is 13. Reference 100 and y 112.6 give -12.6, so the move is -12.
                move(drawElement, new Point(0, (int)Math.ceil(topReference - drawElementBounds.y)));
            }
        }
    }

    private void alignHorizontalCenter() {
        // Only x changes, so the vertical centre line of each element lines up with that of the
        // reference element.
        double centerReference = initiatedOnDrawElement.getExtBounds().centerX;
        for (DrawElement drawElement : selectedDrawElements) {
            ExtBounds drawElementBounds = drawElement.getExtBounds();
            if (drawElementBounds.centerX != centerReference) {
                move(drawElement, new Point((int)Math.ceil(centerReference - drawElementBounds.centerX), 0));
            }
        }
    }

    private void alignBottom() {
        // Matches bottom edges by moving vertically; heights stay unchanged.
        double bottomReference = initiatedOnDrawElement.getExtBounds().bottom;
        for (DrawElement drawElement : selectedDrawElements) {
            ExtBounds drawElementBounds = drawElement.getExtBounds();
            if (drawElementBounds.bottom != bottomReference) {
                move(drawElement, new Point(0, (int)Math.ceil(bottomReference - drawElementBounds.bottom)));
            }
        }
    }

    private void alignLeft() {
        // Matches left edges by moving horizontally.
        double leftReference = initiatedOnDrawElement.getExtBounds().x;
        for (DrawElement drawElement : selectedDrawElements) {
            ExtBounds drawElementBounds = drawElement.getExtBounds();
            if (drawElementBounds.x != leftReference) {
                move(drawElement, new Point((int)Math.ceil(leftReference - drawElementBounds.x), 0));
            }
        }
    }

    private void alignVerticalCenter() {
        // Only y changes, so the horizontal centre line of each element lines up with that of the
        // reference element.
        double centerReference = initiatedOnDrawElement.getExtBounds().centerY;
        for (DrawElement drawElement : selectedDrawElements) {
            ExtBounds drawElementBounds = drawElement.getExtBounds();
            if (drawElementBounds.centerY != centerReference) {
                move(drawElement, new Point(0, (int)Math.ceil(centerReference - drawElementBounds.centerY)));
            }
        }
    }

    private void alignRight() {
        // Matches right edges, so elements of different widths end at the same x.
        double rightReference = initiatedOnDrawElement.getExtBounds().right;
        for (DrawElement drawElement : selectedDrawElements) {
            ExtBounds drawElementBounds = drawElement.getExtBounds();
            if (drawElementBounds.right != rightReference) {
                move(drawElement, new Point((int)Math.ceil(rightReference - drawElementBounds.right), 0));
            }
        }
    }
}

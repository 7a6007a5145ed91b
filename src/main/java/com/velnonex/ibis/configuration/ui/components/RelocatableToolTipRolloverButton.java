/*
 * Rollover button whose tooltip appears at a point set through setToolTipLocation instead of at
 * the default Swing position.
 */
package com.velnonex.ibis.configuration.ui.components;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.border.Border;

public class RelocatableToolTipRolloverButton extends RolloverButton {
        /**
         * Null until it is set; when getToolTipLocation returns null, Swing places the tooltip at
         * its usual spot.
         */
        private Point toolTipLocation;

        public RelocatableToolTipRolloverButton() {
                super();
                toolTipLocation = null;
                init();
        }

        public RelocatableToolTipRolloverButton(Icon icon) {
                super(icon);
                toolTipLocation = null;
                init();
                setIcon(icon);
        }

        public RelocatableToolTipRolloverButton(Icon icon, Border border) {
                super(icon);
                toolTipLocation = null;
                this.setBorder(border);
                init();
        }

        public RelocatableToolTipRolloverButton(String text) {
                super(text);
                toolTipLocation = null;
                init();
        }

        public RelocatableToolTipRolloverButton(String text, Icon icon) {
                super(text, icon);
                toolTipLocation = null;
                init();
                setIcon(icon);
        }

        public RelocatableToolTipRolloverButton(Action a) {
                super(a);
                init();
        }

        /**
         * The mouse event is ignored, so the tooltip shows at the same stored point wherever the
         * pointer is.
         */
        @Override
        public Point getToolTipLocation(MouseEvent event) {
                return toolTipLocation;
        }

        /**
         * The point is in this button's coordinate system, as for any getToolTipLocation result;
         * setting null brings back the default placement.
         */
        public void setToolTipLocation(Point toolTipLocation) {
                this.toolTipLocation = toolTipLocation;
        }
}

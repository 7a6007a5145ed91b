/*
 * Rollover toggle button that shows MenuButton's down-arrow icon and is tied to a popup menu
 * through MenuButton's shared setup helper, so it behaves like MenuButton on a rollover base.
 */
package com.velnonex.ibis.configuration.ui;

import com.velnonex.ibis.configuration.ui.components.RolloverToggleButton;
import com.l2fprod.common.swing.plaf.blue.BlueishButtonUI;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;

public class RolloverMenuButton extends RolloverToggleButton {

    private static final long serialVersionUID = 1L;

    private final JPopupMenu popupMenu;

    public RolloverMenuButton(final JPopupMenu popupMenu) {
        // Null text gives an icon-only button.
        this(null, popupMenu);
    }

    public RolloverMenuButton(final String buttonText, final JPopupMenu popupMenu) {
        super(buttonText, MenuButton.ARROW_DOWN_ICON);
        this.popupMenu = popupMenu;
        MenuButton.initButtonAsMenuButton(this, popupMenu);
    }

    public void showAsImageButton() {
        // Switches to the l2fprod BlueishButtonUI look, with a 1-pixel empty border, no margin and
        // a 15x15 minimum size.
        setUI(new BlueishButtonUI());
        setBorder(new EmptyBorder(1 ,1, 1, 1));
        setMargin(new Insets(0, 0, 0, 0));
        setMinimumSize(new Dimension(15, 15));
    }

    public JPopupMenu getPopupMenu() {
        return popupMenu;
    }

}

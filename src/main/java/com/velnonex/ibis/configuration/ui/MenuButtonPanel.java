/*
 * Lays out any component beside a menu button in one GridBagLayout row: the component takes all
 * spare width, and the button keeps its preferred size. The two convenience constructors build the
 * MenuButton from a popup menu, with optional text, and pass it to the third constructor, which
 * does the layout.
 */
package com.velnonex.ibis.configuration.ui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class MenuButtonPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final Component leftComponent;
    private final MenuButton menuButton;

    public MenuButtonPanel(final Component leftComponent, final JPopupMenu popupMenu) {
        this(leftComponent, new MenuButton(popupMenu));
    }

    public MenuButtonPanel(final Component leftComponent, final String buttonText, final JPopupMenu popupMenu) {
        this(leftComponent, new MenuButton(buttonText, popupMenu));
    }

    public MenuButtonPanel(final Component leftComponent, final MenuButton menuButton) {
        super(new GridBagLayout());
        this.leftComponent = leftComponent;
        this.menuButton = menuButton;
        // Column 0 has weightx 1.0 and fill BOTH, so the left component absorbs any extra width
        // while the button column, at weight 0, stays fixed.
        add(leftComponent, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        // PAGE_START with no fill pins the button to the top of the row, with a 5-pixel gap on its
        // left and 1 pixel of extra internal width.
        add(menuButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.PAGE_START, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 1, 0));
    }

    public Component getLeftComponent() {
        return leftComponent;
    }

    public MenuButton getMenuButton() {
        return menuButton;
    }

}

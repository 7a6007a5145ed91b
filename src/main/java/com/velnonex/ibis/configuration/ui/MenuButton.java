/*
 * Pairs a toggle button with a popup menu: selecting the button opens the menu under it, and
 * closing the menu deselects the button. One listener object watches both the button's item state
 * and the popup's visibility. A flag keeps the deselection caused by the popup closing from being
 * handled as a user click. initButtonAsMenuButton applies the same wiring to any AbstractButton.
 */
package com.velnonex.ibis.configuration.ui;

import com.velnonex.ibis.configuration.ui.components.I_IBISComponent;
import com.velnonex.ibis.configuration.utils.ImageServer;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Toggle button which shows a popup menu below itself while it is selected.
 */
public class MenuButton extends JToggleButton implements I_IBISComponent {

	private static final long serialVersionUID = 1L;
	// Iconpath of the arrow-icon
	static final Icon ARROW_DOWN_ICON = ImageServer.getInstance().getImageIcon("7x7/arrow-down_7.png");
	// PopupMenu of this button
	private final JPopupMenu popupMenu;
	/** The component name. */
    private String componentName;

	/**
	 * Passes null text, so only the arrow icon shows.
	 */
	public MenuButton(JPopupMenu popupMenu) {
		this(null, popupMenu);
	}

	public MenuButton(String buttonText, JPopupMenu popupMenu) {
		super(buttonText, ARROW_DOWN_ICON);

		this.popupMenu = popupMenu;

		initButtonAsMenuButton(this, popupMenu);
	}

	public JPopupMenu getPopupMenu()
	{
		return popupMenu;
	}

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    /**
     * LEADING puts the text to the left of the arrow icon. One listener instance is registered
     * with both the popup and the button, so they share the disable flag.
     */
    public static void initButtonAsMenuButton(final AbstractButton menuButton, final JPopupMenu popupMenu) {
		menuButton.setHorizontalTextPosition(SwingConstants.LEADING);
		menuButton.setMargin(new Insets(1, 1, 1, 1));
		menuButton.setFocusPainted(false);
        MenuButtonListener menuButtonListener = new MenuButtonListener(menuButton, popupMenu);
        popupMenu.addPopupMenuListener(menuButtonListener);
        menuButton.addItemListener(menuButtonListener);
	}

    public static class MenuButtonListener implements PopupMenuListener, ItemListener
    {

        private final AbstractButton button;
        private final JPopupMenu popupMenu;

        public MenuButtonListener(AbstractButton button, JPopupMenu popupMenu) {
            this.button = button;
            this.popupMenu = popupMenu;
        }

        public void popupMenuCanceled(PopupMenuEvent e)
        {
            //ignore
        }

        /**
         * True only while popupMenuWillBecomeInvisible deselects the button, so itemStateChanged
         * ignores that change instead of trying to hide the popup again.
         */
        private boolean disableItemListener;

        public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
        {
            disableItemListener = true;
            button.setSelected(false);
            disableItemListener = false;
        }

        public void popupMenuWillBecomeVisible(PopupMenuEvent e)
        {
            //ignore
        }

        /**
         * Shows the popup with its top-left corner at the button's bottom-left corner; deselecting
         * the button by hand hides it.
         */
        public void itemStateChanged(ItemEvent e)
        {
            if (!disableItemListener)
            {
                if (e.getStateChange() == ItemEvent.SELECTED)
                {
                    popupMenu.show(button, 0, button.getHeight());
                }
                else
                {
                    popupMenu.setVisible(false);
                }
            }
        }
    }

}

/*
 * Builds toolbar buttons, toggle buttons, icon menu items and split buttons with a common set of
 * properties. Plain toolbar buttons can come from a cache keyed by image name, held in a
 * synchronized map in the single shared instance. A cached button has its old action listeners
 * removed and then gets the new name, command, tooltip, listener, enabled state and zero margin
 * from applyButtonDetails. Toggle buttons, menu items, split buttons and the no-cache variant
 * always create new components.
 */
package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJToggleButton;
import com.velnonex.ibis.configuration.ui.components.RolloverSplitButton;
import com.velnonex.ibis.configuration.ui.components.ToolbarButton;

import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;

/**
 * The Class IBISToolBarHelper.
 */
public class IBISToolBarHelper implements Singleton {

    //singleton instance
    private static final IBISToolBarHelper INSTANCE = new IBISToolBarHelper();

    /** The insets for a button. */
    public static final Insets INSETS = new Insets(0,0,0,0);
    
    /**
     * width and height for the icons.
     */
    private static final int TOOLBAR_ICON_WIDTH = 18;
    /**
     * Both sizes go to ImageServer when icons are scaled, so every toolbar and toggle button shows
     * an 18 by 18 icon.
     */
    private static final int TOOLBAR_ICON_HEIGHT = 18;

    //caches
    private final Map<String, IBISJButton> buttonCache = Collections.synchronizedMap(new HashMap<String, IBISJButton>());

    private IBISToolBarHelper() {
        // hide
    }

    /**
	 * Gets the one and only instance of IBISToolBarHelper.
	 * @return single instance of IBISToolBarHelper
	 */
	public static IBISToolBarHelper getInstance() {
		return INSTANCE;
	}


	/**
	 * (Re-)Fetches (or creates) a new tool bar button.
	 * @param imageName path to the image to be set to the ToolBar button
	 * @param toolTipText the tool tip text shown at rollover.
	 * @param actionCommandName the actual action command name representing the button
	 * @param actionListener the action listener to be attached to the button
	 * @return the internally re-fetched-or-created ToolBar button
	 */
	public IBISJButton getToolBarButton(String imageName,
			String toolTipText,
			String actionCommandName,
			ActionListener actionListener) {

	    // Delegates with enabled set to true, so buttons from this overload start enabled.
	    return getToolBarButton(imageName, toolTipText, actionCommandName, 
	            actionListener, true);
	}
	
    /**
     * (Re-)Fetches (or creates) a new tool bar button.
     * @param imageName path to the image to be set to the ToolBar button
     * @param toolTipText the tool tip text shown at rollover.
     * @param actionCommandName the actual action command name representing the button
     * @param actionListener the action listener to be attached to the button
     * @param enabled if not true the button will be disabled!
     * @return the internally re-fetched-or-created ToolBar button
     */
    public IBISJButton getToolBarButton(String imageName,
            String toolTipText,
            String actionCommandName,
            ActionListener actionListener,
            boolean enabled) {
      // Uses the cache; because the key is the image name, two commands that share one image get
      // the same button instance, and the listener and command from the last call win.
      return getToolBarButton(imageName, toolTipText, actionCommandName, actionListener, enabled, true);
    }
    
    public IBISJButton getToolBarButtonNoCache(String imageName,
            String toolTipText,
            String actionCommandName,
            ActionListener actionListener,
            boolean enabled) {
      // Same steps without the cache: every call builds a new button, which later cached fetches
      // never return.
      return getToolBarButton(imageName, toolTipText, actionCommandName, actionListener, enabled, false);
    }
    
    /**
     * (Re-)Fetches (or creates) a new tool bar button.
     * @param imageName path to the image to be set to the ToolBar button
     * @param toolTipText the tool tip text shown at rollover.
     * @param actionCommandName the actual action command name representing the button
     * @param actionListener the action listener to be attached to the button
     * @param enabled if not true the button will be disabled!
     * @param cache whether the button is taken from (and stored in) the cache
     * @return the internally re-fetched-or-created ToolBar button
     */
    private IBISJButton getToolBarButton(String imageName,
            String toolTipText,
            String actionCommandName,
            ActionListener actionListener,
            boolean enabled, boolean cache) {

        IBISJButton toReturn;
      
        // The cache flag is false only when reached through getToolBarButtonNoCache.
        if (cache) {
            toReturn = getButtonFromCache(imageName, actionCommandName);
        } else {
            toReturn = createToolbarButton(imageName, actionCommandName);
        } 

        // Name and action command are both set to actionCommandName, which overrides the name
        // given at creation.
        applyButtonDetails(toReturn, actionListener, actionCommandName, 
                 actionCommandName, toolTipText, enabled);
      
        return toReturn;
    }

    /**     
     * Fetches a toolbarButton from cache (or creates it if not exists)
     * @param imageName the image name, used as cache key
     * @param name the name of a newly created button
     * @return the cached or created button
     */
    private IBISJButton getButtonFromCache(String imageName, String name) {
 
        // A cached button is returned again, not copied, so adding it to another container moves
        // the same component there.
        IBISJButton button = buttonCache.get(imageName);             

        if (button == null) {
            button = createToolbarButton(imageName, name);
            buttonCache.put(imageName, button);
        }
        else {
            // remove all current ActionListeners from button
            EventListener listeners[] = button.getListeners(ActionListener.class);
          
            // Only action listeners are removed here; the tooltip, enabled state and other
            // properties are overwritten afterwards by applyButtonDetails.
            for (int i = listeners.length - 1; i >= 0; i--) {
                button.removeActionListener((ActionListener) listeners[i]);
            }
        }
        
        return button;
    }
    	
	/**
	 * Creates a new tool bar toggle button.
	 * @param imageName path to the image to be set to the ToolBar button
	 * @param toolTipText the tool tip text shown at rollover.
	 * @param actionCommandName the actual action command name representing the button
	 * @param actionListener the action listener to be attached to the button
	 * @param enabled if not true the button will be disabled!
	 * @param visible if the button should be shown the first time
	 * @return the created ToolBar button.
	 */
	public IBISJToggleButton getToolBarToggleButton(String imageName,
			String toolTipText,
			String actionCommandName,
			ActionListener actionListener,
			boolean enabled,
			boolean visible) {

	    IBISJToggleButton toggleButton = new IBISJToggleButton(getScaledImageIcon(imageName));

        // Arguments go name first, then command, so actionCommandName "save" gives name "save" and
        // action command "ToolBarToggleButton:save".
        applyButtonDetails(toggleButton, actionListener, actionCommandName, 
                "ToolBarToggleButton:" + actionCommandName, toolTipText, enabled);
		// Toggle buttons are never cached; each starts selected, with no painted border or content
		// area.
		toggleButton.setSelected(true);
		toggleButton.setVisible(visible);
        toggleButton.setBorderPainted(false);
        toggleButton.setContentAreaFilled(false);
        toggleButton.setBorder(BorderFactory.createEmptyBorder());
	    
	    return toggleButton;
	}

	/**     
     * Creates a new toolbarButton
     * @param imageName the image name
     * @param buttonName the name of the button
     * @return the created button
     */
    private static ToolbarButton createToolbarButton(String imageName, 
            String buttonName) {

        ImageIcon scaledIcon = getScaledImageIcon(imageName);
        
        // If ImageServer gives no scaled icon, the factory is given the image name instead.
        if (scaledIcon != null) {
            return IBISComponentFactory.createToolbarButton(scaledIcon)
                .withName(buttonName);
        }
        else {
            return IBISComponentFactory.createToolbarButton(imageName)
                    .withName(buttonName);
        }
    }
    
	/**
	 * Creates a new menu item with an icon.
	 * @return the JMenuItem
	 */
	public IBISJMenuItem getJMenuItem(String iconName, String itemName,
			String toolTipText, String actionCommandName,
			ActionListener listener) {
		// Uses the unscaled icon from ImageServer, unlike the toolbar buttons.
		IBISJMenuItem menuItem = new IBISJMenuItem(itemName, ImageServer
				.getInstance().getImageIcon(iconName));
        // Here the component name is itemName, while the action command is actionCommandName.
        applyButtonDetails(menuItem, listener, itemName, 
                actionCommandName, toolTipText, true);
		return menuItem;
	}

	/**
	 * @param buttonName the name of the button
	 * @param enabled if not true the button will be disabled
	 * @return the created split button
	 */
	public RolloverSplitButton getToolBarSplitButton(String buttonName, boolean enabled) {
        // No listener, command or cache is involved; the caller attaches actions to the returned
        // split button.
        RolloverSplitButton splitButton = IBISComponentFactory.createRolloverSplitButton()
            .withName(buttonName);
        splitButton.setEnabled(enabled);
        
        return splitButton;
	}

	private static ImageIcon getScaledImageIcon(String imageName) {
	    
	    return ImageServer.getInstance().getScaledImageIcon(imageName, 
	         TOOLBAR_ICON_WIDTH, TOOLBAR_ICON_HEIGHT);
	}

	/**     
     * Sets additional properties to a button
     * @param button
     * @param actionListener
     * @param buttonName
     * @param actionCommandName
     * @param toolTipText
     * @param enabled
     */
    private void applyButtonDetails(AbstractButton button, 
            ActionListener actionListener, String buttonName, 
            String actionCommandName, String toolTipText, boolean enabled) {
        
        button.setName(buttonName);
        button.setActionCommand(actionCommandName);
        button.setToolTipText(toolTipText);
        // Added after the cache getter has cleared the old listeners, so a cached button ends up
        // with only this listener attached.
        button.addActionListener(actionListener);
        button.setEnabled(enabled);
        // Uses the shared zero INSETS, so the button gets no margin around its icon.
        button.setMargin(INSETS);
    }
}

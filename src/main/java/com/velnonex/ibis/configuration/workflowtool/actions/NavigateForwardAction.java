package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.workflowtool.NavigationManager;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * An action that handles the "navigate forward" command.
 *
 */
public abstract class NavigateForwardAction extends AbstractToolsetAction {

    /**
     * Loaded once when the class initialises, scaled to 16x16.
     */
    private static final ImageIcon ICON = ImageServer.getInstance().getScaledImageIcon(IconConstants.TOOLBAR_FORWARD,
            16, 16);
    
    protected NavigateForwardAction() {
        super(BasePanel.getLangString("NavigateForward"), ICON);
        // Alt+Right, the mirror of Alt+Left for navigating back.
        setAcceleratorKey(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.ALT_DOWN_MASK));
    }
    
    @Override
    public boolean canPerform() {
        // Enabled only while the navigation manager has a step to redo.
        return super.canPerform() && getNavigationManager().canRedo();
    }

    @Override
    public void perform(ActionEvent e) throws VelnonexException {
        NavigationManager navigationManager = getNavigationManager();
        // Must run before redo so it records the view of the surface as it is now.
        navigationManager.keepVisibleRectForForwardButton(getCurrentDiagramSurface());
        navigationManager.redo();
        // Only reached if redo completed without throwing.
        performComplete();
    }
    
    /**
     * Returns the navigation manager that holds the info about the user actions to be handled.
     *
     * @return the {@link NavigationManager} that holds the info about the user actions to be handled by this instance.
     */
    protected abstract NavigationManager getNavigationManager();
    
    /**
     * Returns the diagram surface to perform the action on.
     *
     * @return the currently selected {@link DrawSurface}.
     */
    protected abstract DrawSurface getCurrentDiagramSurface();

    /**
     * This method is called after the action has been successfully performed and can be used by implementations
     * to perform additional work.
     */
    protected abstract void performComplete();
}

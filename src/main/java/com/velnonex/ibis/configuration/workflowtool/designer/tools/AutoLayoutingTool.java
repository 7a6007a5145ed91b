package com.velnonex.ibis.configuration.workflowtool.designer.tools;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISToolBarHelper;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;

import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

/**
 * Auto Layouting to DrawModel
 */
public class AutoLayoutingTool extends AbstractTool
{
	/** action key of the auto layout action in the draw surface's action map **/
	public static final String AUTO_LAYOUT_ACTION = "AutoLayoutDiagram";

    /**
     * The same layouter instance serves as the key binding action and is given the surface on
     * install.
     */
    private final AbstractDiagramLayouter diagramLayouter;

    /** to access the current DrawModel */
    private DrawSurface drawSurface;

    /**
     * Creates a new AutoLayoutingTool
     * @param diagramLayouter
     */
    public AutoLayoutingTool(AbstractDiagramLayouter diagramLayouter)
    {
    	// The surface is not known yet; it is set on the layouter in install.
    	this.diagramLayouter = diagramLayouter;
    }

	/**
	 * Adds autolayout button to given toolbar
	 * @param toolbar
	 * @param actionListener the action to auto layout the diagram
	 */
	public static void addToToolbar(final JToolBar toolbar, ActionListener actionListener)
	{
		// add the new tool
		toolbar.add(IBISToolBarHelper.getInstance().getToolBarButton("16x16/autolayout.png", BasePanel.getLangString("AutoLayoutDiagram"), AUTO_LAYOUT_ACTION, actionListener));
	}
	
    /**
     * The button from addToToolbar uses its own listener; this binding only covers the keyboard
     * shortcut.
     */
    @Override
	public void install(final DrawSurface drawSurface)
	{
        this.drawSurface = drawSurface;
        this.diagramLayouter.setDrawSurface(drawSurface);

        // WHEN_IN_FOCUSED_WINDOW makes Ctrl+L work whenever the window has focus, not only the
        // surface.
        InputMap inputs = this.drawSurface.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        // add the key to the inputs of the drawsurface
        inputs.put(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK), AUTO_LAYOUT_ACTION);

        // add to the action map too
        ActionMap actions = drawSurface.getActionMap();
        // The input map entry and this action map entry share AUTO_LAYOUT_ACTION; both are needed
        // for the shortcut to work.
        actions.put(AUTO_LAYOUT_ACTION, this.diagramLayouter);
	}

    @Override
	public void uninstall(final DrawSurface drawSurface)
	{
        // delete the key bindings
        InputMap inputs = drawSurface.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        // The key stroke must match the one from install exactly, or the binding is left in place.
        inputs.remove(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK));
        // delete action
        ActionMap actions = drawSurface.getActionMap();
        actions.remove(AUTO_LAYOUT_ACTION);

        this.drawSurface = null;
	}
}

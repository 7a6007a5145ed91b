/*
 * Base drawing tool that turns mouse events on a draw surface into popup-menu and double-click
 * callbacks and registers a select-all key shortcut. install adds the shared MouseHandler and the
 * shortcut, and uninstall removes both, so the two are meant to be called in pairs on the same
 * surface. MouseHandler maps the click to model coordinates, finds the element under it, and
 * passes it to handlePopupTrigger or handleDoubleClick, which subclasses implement. Popup triggers
 * are checked on both press and release, because Swing reports them on press on some platforms and
 * on release on others.
 */
package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.utils.xmltree.XsltErrorDisplayCheck;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.SelectAllDrawElementsAction;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public abstract class AbstractContextMenuTool extends AbstractTool {
    private final static IBISTracer TRACER = IBISTracer.getTracer(AbstractContextMenuTool.class);

    /**
     * Key of select all modules action in the action map.
     */
    private static final String SELECT_ALL_ACTION_KEY = "SELECT_ALL_MODULES";

    /**
     * One handler instance is kept so uninstall removes the same listener object that install
     * added.
     */
    private final MouseHandler mouseHandler = new MouseHandler();

    @Override
    public void install(DrawSurface drawSurface) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("install(): " + drawSurface);
        }
        drawSurface.addMouseListener(mouseHandler);
        registerKeyShortCuts(drawSurface);
    }

    @Override
    public void uninstall(DrawSurface drawSurface) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("uninstall(): " + drawSurface);
        }
        drawSurface.removeMouseListener(mouseHandler);
        unRegisterKeyShortCuts(drawSurface);
    }

    public void registerKeyShortCuts(DrawSurface drawSurface) {
        registerSelectAllKeyShortcut(drawSurface);
    }

    public void unRegisterKeyShortCuts(DrawSurface drawSurface) {
        unRegisterSelectAllKeyShortCut(drawSurface);
    }

    private void registerSelectAllKeyShortcut(DrawSurface drawSurface) {
        // The action is bound to this surface; registration may still be skipped if the action
        // reports it cannot be used.
        final SelectAllDrawElementsAction action = new SelectAllDrawElementsAction(drawSurface);
        registerKeyShortcut(drawSurface, action, SelectAllDrawElementsAction.KEY_STROKE, SELECT_ALL_ACTION_KEY);
    }

    private void unRegisterSelectAllKeyShortCut(DrawSurface drawSurface) {
        unRegisterKeyShortCut(drawSurface, SelectAllDrawElementsAction.KEY_STROKE, SELECT_ALL_ACTION_KEY);
    }

    public void registerKeyShortcut(DrawSurface drawSurface, AbstractToolsetAction action, KeyStroke keyStroke, String actionKey) {
        // When the action is unusable neither map changes. The input map links the stroke to the
        // key and the action map links the key to the action; both entries are needed.
        // WHEN_IN_FOCUSED_WINDOW makes the shortcut fire whenever the surface's window has focus,
        // not only the surface itself.
        if (action.canUseAction()) {
            drawSurface.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, actionKey);
            drawSurface.getActionMap().put(actionKey, action);
        }
    }

    public void unRegisterKeyShortCut(DrawSurface drawSurface, KeyStroke keyStroke, String actionKey) {
        // Both entries are removed unconditionally, which has no effect if registration was
        // skipped.
        drawSurface.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(keyStroke);
        drawSurface.getActionMap().remove(actionKey);
    }


    protected abstract void handlePopupTrigger(MouseEvent e, DrawSurface drawSurface, DrawElement initiatedOnDrawElement);

    protected abstract void handleDoubleClick(MouseEvent e, DrawSurface drawSurface, DrawElement initiatedOnDrawElement);

    protected void addCreateNewElementMenu(ISPopupMenu thePopup, MouseEvent e, DrawSurface drawSurface, DrawElement initiatedOnDrawElement) {
        // The tools pane is looked up by its id; if the surface has none, no create-element items
        // are added to the popup.
        final AbstractToolsPane toolsPane = (AbstractToolsPane) drawSurface.getToolPane("Designer.ToolsWindow");
        if (toolsPane != null) {
            toolsPane.addCreateNewElementMenu(thePopup, e, drawSurface, initiatedOnDrawElement);
        }
    }


    /**
     * This class handles the Mouse events and inform the handle... methods accordingly
     */
    protected class MouseHandler extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            TRACER.debug("mousePressed(" + e + ")");
            // Events already consumed by another listener are ignored.
            if (e.isConsumed()) {
                TRACER.debug("mousePressed(): Invalid mouse event!");
                return;
            }
            // Only popup triggers and left-button presses with a click count above one get past
            // this point.
            if (!e.isPopupTrigger() &&
                    !(SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 1)) {
                TRACER.debug("mousePressed(): Invalid mouse event!");
                return;
            }

            final Object sourceObject = e.getSource();
            if (!(sourceObject instanceof DrawSurface)) {
                TRACER.debug("mousePressed(): Invalid source object=" + sourceObject + " !");
                return;
            }
            final DrawSurface drawSurface = (DrawSurface) sourceObject;
            // The screen point is converted to model coordinates before hit-testing, so the
            // scaler's zoom does not change which element is found; the element is null over empty
            // space.
            final Point2D modelPoint = drawSurface.getScaler().fromScreen(e);
            final DrawElement drawElement = drawSurface.getLayerHandler().findDrawElement(modelPoint);

            // A popup trigger takes precedence over a double click and is handled even with a null
            // element, while a double click needs an element under the pointer.
            if (e.isPopupTrigger()) {
                e.consume();
                TRACER.debug("mousePressed(): handle as popup trigger...");
                handlePopupTrigger(e, drawSurface, drawElement);
            }
            else if (drawElement != null && SwingUtilities.isLeftMouseButton(e) && e.getClickCount() > 1) {
                e.consume();
                TRACER.debug("mousePressed(): handle as double click...");
                // The XSLT error display flag is turned on before the double click is handled.
                XsltErrorDisplayCheck.getInstance().setXsltErrorDisplayFlag(true);
                handleDoubleClick(e, drawSurface, drawElement);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            TRACER.debug("mouseReleased(" + e + ")");
            // Only popup triggers not already consumed are handled on release.
            if (e.isConsumed() || !e.isPopupTrigger()) {
                TRACER.debug("mouseReleased(): isConsumed=" + e.isConsumed());
                TRACER.debug("mouseReleased(): isPopupTrigger=" + e.isPopupTrigger());
                return;
            }

            final Object sourceObject = e.getSource();
            if (!(sourceObject instanceof DrawSurface)) {
                TRACER.debug("mouseReleased(): Invalid source object " + sourceObject + " !");
                return;
            }
            final DrawSurface drawSurface = (DrawSurface) sourceObject;
            final Point2D modelPoint = drawSurface.getScaler().fromScreen(e);
            final DrawElement drawElement = drawSurface.getLayerHandler().findDrawElement(modelPoint);
            // The event is consumed first so later listeners skip it.
            e.consume();
            handlePopupTrigger(e, drawSurface, drawElement);
        }
    }
}

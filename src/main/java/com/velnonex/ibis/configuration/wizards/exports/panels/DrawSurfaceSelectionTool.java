package com.velnonex.ibis.configuration.wizards.exports.panels;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * A tool that sets the selection of elements on the draw surface if an element has
 * been selected.
 * 
 */
public class DrawSurfaceSelectionTool extends AbstractTool {

	private class DrawSurfaceMouseAdapter extends MouseAdapter {

		/**
		 * Looks for a element for the mouse event and sets it to the current selection
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
			// A click that another listener has already consumed is ignored.
			if (e.isConsumed()) {
				return;
			}

			// only handle clicks of the left mouse button
			if (!SwingUtilities.isLeftMouseButton(e) || (e.getClickCount() < 1)) {
				return;
			}

			// The source is always a DrawSurface, because the adapter is only ever added to one in
			// install().
			DrawSurface drawSurface = (DrawSurface) e.getSource();

			// find the element at the clicked position
			Point2D modelPoint = drawSurface.getScaler().fromScreen(e);
			DrawElement drawElement = drawSurface.getLayerHandler().findDrawElement(modelPoint);

			// A click on empty space gives null. It is still passed on, but then changes nothing
			// and notifies nobody.
			showModule(drawElement);

		}
	}

	private final MouseAdapter mouseAdapter = new DrawSurfaceMouseAdapter();
	private final List<I_ModuleSelectionListener> fListenerList = new Vector<I_ModuleSelectionListener>();
	private DrawSurface fDrawSurface = null;

	/**
	 * Creates a tool that marks the selected module
	 * 
	 * @param drawSurface
	 *            the draw surface the tool is installed on
	 */
	public DrawSurfaceSelectionTool(DrawSurface drawSurface) {
		super();
		this.fDrawSurface = drawSurface;
		// The constructor installs the tool itself. Calling install() again adds the same adapter
		// twice, and every click is then handled twice.
		install(drawSurface);
	}

	public void addSelectionListener(I_ModuleSelectionListener listener) {
		fListenerList.add(listener);
	}

	/**
	 * Informs a module listener that a selection of module has been changed
	 * 
	 * @param selectedModule
	 *            the new selected module element
	 */
	private void fireModuleSelectionChanged(DrawElement selectedModule) {
		// Clicks that hit no element send no event.
		if (selectedModule == null) {
			return;
		}

		DrawElementValue drawElementValue = selectedModule.getDrawElementValue();
		// An element without a value still sends an event, but with an empty ID and no element or
		// value set.
		ModuleSelectionEvent event = new ModuleSelectionEvent("");
		if (drawElementValue != null) {
			event = new ModuleSelectionEvent(drawElementValue.getId());
			event.setSelectedDrawElement(selectedModule);
			event.setSelectedDrawElementValue(drawElementValue);
		}
		fireModuleSelectionChanged(event);
	}

	private void fireModuleSelectionChanged(ModuleSelectionEvent e) {
		// Listeners are called in the order they were added. A listener that adds or removes
		// listeners during this loop makes the iteration fail.
		for (final I_ModuleSelectionListener listener : fListenerList) {
			listener.moduleSelectionChanged(e);
		}
	}

	@Override
	public void install(DrawSurface drawSurface) {
		drawSurface.addMouseListener(mouseAdapter);
	}

	public void removeSelectionListener(I_ModuleSelectionListener listener) {
		fListenerList.remove(listener);
	}

	/**
	 * Show and mark module in the draw surface
	 * 
	 * @param selectedModule
	 *            the module selected by click on the draw surface
	 */
	private void showModule(DrawElement selectedModule) {
		if (selectedModule != null) {
			fDrawSurface.getSelectionModel().add(selectedModule, true);
			fDrawSurface.repaint();
			fDrawSurface.scrollToDrawElement(selectedModule);
		}
		fireModuleSelectionChanged(selectedModule);
	}

	@Override
	public void uninstall(DrawSurface drawSurface) {
		drawSurface.removeMouseListener(mouseAdapter);
	}
}

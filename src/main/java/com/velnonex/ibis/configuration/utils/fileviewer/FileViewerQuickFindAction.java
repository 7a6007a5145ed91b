/*
 * Steps a quick-find search through the lines of a FileViewer, keeping in fromLine the line where
 * the last match landed so that repeated key presses continue from there. Each call passes the
 * start line, direction and case setting to the viewer data's search, then marks and scrolls to
 * the returned line, or clears the mark when the search returns -1.
 */
package com.velnonex.ibis.configuration.utils.fileviewer;

import com.velnonex.ibis.configuration.ui.quickfind.AbstractQuickFindAction;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.text.Position;

/**
 * A concrete implementation of {@link AbstractQuickFindAction} which is able to search within a FileViewer.
 *
 */
public class FileViewerQuickFindAction extends AbstractQuickFindAction {

	private static IBISTracer Tracer = IBISTracer.getTracer(FileViewerQuickFindAction.class);

	/**
	 * -1 means there is no search position yet, so the next call starts at the viewer's current
	 * line; performSearch and every failed search put it back to -1.
	 */
	private int fromLine = -1;

	@Override
	protected void performSearch(ActionEvent ae) {
		super.performSearch(ae);
		fromLine = -1;
	}
	
	@Override
	public boolean handleKeyPress(JComponent component, String searchValue, Position.Bias bias) {
		if (component instanceof FileViewer) {
			FileViewer fileViewer = (FileViewer)component;
			FileViewerComponent fileViewerComponent = fileViewer.getFileViewerComponent();
			FileViewerData fileViewerHandler = fileViewerComponent.getFileViewerHandler();
			boolean searchForward = bias == null || bias == Position.Bias.Forward;
			
			
			if (fromLine == -1) {
				fromLine = fileViewerComponent.getCurrentLineNumber();
			} else if (bias != null) {
				if (searchForward) {
					fromLine++;
				} else {
					fromLine--;
				}
			}
			fromLine = fileViewerHandler.search(searchForward, fromLine, searchValue, isPerformCaseSensitiveSearch());
			
			if (fromLine != -1) {
				fileViewerComponent.markLine(fromLine);
				fileViewer.gotoLine(fromLine);
				return true;
			} else {
				fileViewerComponent.markLine(-1);
				fileViewerComponent.repaint();
				return false;
			}
		} else {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("This quick finder can only be used on a FileViewer.");
			}
		}
		return false;
	}

}

/*
 * Finds text in a FileViewerTextArea without regard to case and highlights the whole line of the
 * match in cyan, returning black when a match is shown and red otherwise. The search position
 * lives in static fields, so consecutive calls continue from the previous match and all text areas
 * share this one position. The caller picks the direction through the position argument: 1
 * searches forward, -1 backward, and any other value from the start of the text.
 */
package com.velnonex.ibis.configuration.utils.fileviewer;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Color;
import java.awt.Rectangle;
import java.lang.ref.WeakReference;

import javax.swing.JComponent;
import javax.swing.text.DefaultHighlighter;

/**
 * Case-insensitive search within a FileViewerTextArea, highlighting the line of the match.
 *
 */
public class FileViewerQuickFindActionTextArea  {

	private static IBISTracer Tracer = IBISTracer.getTracer(FileViewerQuickFindActionTextArea.class);

	/**
	 * Offset of the last match. It is static, and is reset to 0 when a different text area or
	 * a changed text is searched.
	 */
	public static int prevpos=0;
	/**
	 * Held weakly so that comparing against the previous text area does not keep that area from
	 * being garbage-collected.
	 */
	private static WeakReference<FileViewerTextArea> lastViewer = null;
	private static String lastText = null;
	public static Color handleKeyPress(JComponent component, String searchValue, int positon) {

		if (component instanceof FileViewerTextArea) {
				FileViewerTextArea fileViewer = (FileViewerTextArea)component;
				String currentText = fileViewer.getText();
				if (lastViewer == null || lastViewer.get() != fileViewer || !currentText.equals(lastText)) {
					prevpos = 0;
				}
				lastViewer = new WeakReference<FileViewerTextArea>(fileViewer);
				lastText = currentText;
				fileViewer.requestFocusInWindow(); 
				int pos=0;
				boolean found=false;
				if(searchValue!=null && searchValue.length()>0)
				{
				// Text and search value are both lowercased; e.g. in "abcabc" searching "BC" with
				// prevpos 1, a forward call searches from offset 2 and finds 4, and a backward
				// call from there looks at offset 3 and earlier and finds 1.
				if(positon==1)
				{
			    if ((pos = fileViewer.getText().toLowerCase().indexOf(searchValue.toLowerCase(),prevpos+1))!= -1)
			    {
			    	found=true;
			        prevpos=pos;
			    }
				}
				else if(positon==-1)
				{
					 if ((pos = fileViewer.getText().toLowerCase().lastIndexOf(searchValue.toLowerCase(),prevpos-1))!= -1)
					    {
					    	found=true;
					        prevpos=pos;
					    }
				}
				else
				{
					 if ((pos = fileViewer.getText().toLowerCase().indexOf(searchValue.toLowerCase()))!= -1)
					    {
						 found=true;
					     prevpos=pos;
					    }
				}

			    try
			    {
			    	if(found)
					{
				            // Clears every highlight on the area, including an earlier match,
				            // before scrolling to the match and marking its line; modelToView and
				            // the line-offset calls can throw BadLocationException, which the
				            // catch absorbs so the call falls through to red.
				            fileViewer.getHighlighter().removeAllHighlights();
				            Rectangle viewRect;
				            viewRect = fileViewer.modelToView(pos);
				            fileViewer.scrollRectToVisible(viewRect);
				            int line=fileViewer.getLineOfOffset(pos);
				            javax.swing.text.Highlighter.HighlightPainter highlighter = new DefaultHighlighter.DefaultHighlightPainter(Color.CYAN);
				            fileViewer.getHighlighter().addHighlight(fileViewer.getLineStartOffset(line),fileViewer.getLineEndOffset(line), highlighter);
				            return Color.black;
					}
				 }
			    catch (Exception exp)
			    {
			     new VelnonexException(exp.getMessage());
			    }	
			 }
		}
		// Reached on every unsuccessful path, including an empty search value or no match, not
		// only for a wrong component type.
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("This quick finder can only be used on a FileViewer.");
		}
		
		return Color.RED;
	}

}

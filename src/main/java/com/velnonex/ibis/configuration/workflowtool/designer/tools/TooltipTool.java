/*
 * Shows an HTML tooltip for the element under the mouse on a draw surface. install registers the
 * surface with Swing's shared ToolTipManager and listens for mouse motion. Each move finds the
 * element at the model point, and when that element differs from currentDrawElement the old text
 * is cleared and new text is requested. Only elements implementing TooltipCaptionSupport produce
 * text. getFormattedTooltipText builds a table with a caption row followed by optional name, id,
 * repository-path and comment rows.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.tools;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImage;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;

import javax.swing.ToolTipManager;

public class TooltipTool extends AbstractTool {

	private MouseHandler mouseHandler;
	/**
	 * The element whose text is currently set on the surface, or null when no tooltip text is set.
	 */
	private DrawElement currentDrawElement;
	
	public TooltipTool() {
		mouseHandler = new MouseHandler();
		currentDrawElement = null;
	}
	
	public void install(final DrawSurface drawSurface) {
		ToolTipManager.sharedInstance().registerComponent(drawSurface);
		drawSurface.addMouseMotionListener(mouseHandler);		
	}
	
	public void uninstall(final DrawSurface drawSurface) {
		ToolTipManager.sharedInstance().unregisterComponent(drawSurface);
		drawSurface.removeMouseMotionListener(mouseHandler);		
	}
	
	protected class MouseHandler extends MouseMotionAdapter {
		
		/* (non-Javadoc)
		 * @see java.awt.event.MouseMotionAdapter#mouseMoved(java.awt.event.MouseEvent)
		 */
		public void mouseMoved(final MouseEvent e) {			
			Object sourceObject = e.getSource();
			
			// Motion events from any component other than a DrawSurface are ignored.
			if ((sourceObject != null) && (sourceObject instanceof DrawSurface)) {
				DrawSurface drawSurface = (DrawSurface)sourceObject;
				
				Point2D modelPoint = drawSurface.getScaler().fromScreen(e);
				DrawElement drawElement = drawSurface.getLayerHandler().findDrawElement(modelPoint);
				
				if (drawElement == null) {
					hideTooltip(drawSurface, e);
				}
				else if (drawElement != currentDrawElement) {
					hideTooltip(drawSurface, e);
					boolean shown = showTooltip(drawSurface, drawElement);
					if (!shown) {
						hideTooltip(drawSurface, e);
					}
				}
			}
		}
		
	}
	
	/**
	 * currentDrawElement is updated only when text is set. For an element without text it stays
	 * null, so every move over that element repeats the lookup.
	 */
	private boolean showTooltip(final DrawSurface drawSurface, final DrawElement drawElement) {
		String tooltipText = getTooltipText(drawSurface, drawElement);
		
		if (StringUtil.isSet(tooltipText)) {
			currentDrawElement = drawElement;
			
			drawSurface.setToolTipText(tooltipText);
			return true;									
		}
		return false;
	}

	private void hideTooltip(final DrawSurface drawSurface, final MouseEvent e) {
		currentDrawElement = null; 
		drawSurface.setToolTipText(null);
		// Forwarding the event as a press makes the shared manager close any tip window currently
		// showing, so the old text does not stay visible.
		ToolTipManager.sharedInstance().mousePressed(e);	
	}
	
	/**
	 * Protected hook. Elements that do not implement TooltipCaptionSupport yield null, which
	 * leaves the tooltip hidden.
	 */
	protected String getTooltipText(final DrawSurface drawSurface, final DrawElement drawElement) {
		if (drawElement instanceof TooltipCaptionSupport) {			
			return getFormattedTooltipText(drawSurface, drawElement, ((TooltipCaptionSupport)drawElement).getTooltipCaption());			
		}
		return null;
	}
	
	protected String getFormattedTooltipText(final DrawSurface drawSurface, final DrawElement drawElement, final String tooltipCaption) {
		StringBuffer resultBuffer = new StringBuffer();
		resultBuffer
			.append("<html>")
			.append("<table width=400>");
	
		resultBuffer
			.append("<tr>")
			.append("<td colspan=2><b>")
			.append(tooltipCaption)
			.append("</b></td>")
			.append("</tr>");
		
		DrawElementValue drawElementValue = drawElement.getDrawElementValue();
		// Without a value object, the tooltip shows only the caption row.
		if (drawElementValue != null) {
			
			if( drawElementValue.hasName() ) {
								
				// Row labels come from BasePanel.getLangString, and the name itself comes from
				// getTooltipHeader.
				resultBuffer
					.append("<tr>")
					.append("<td width=30%>")
					.append(BasePanel.getLangString("twf.module.tooltip.name"))
					.append("</td>")
					.append("<td width=70%>")
					.append(getTooltipHeader(drawSurface, drawElementValue))
					.append("</td>")
					.append("</tr>");
			}

			String moduleId = drawElementValue.getId();
			if (StringUtil.isSet(moduleId)) {				
				resultBuffer
					.append("<tr>")
					.append("<td width=30%>")
					.append(BasePanel.getLangString("twf.module.tooltip.id"))
					.append("</td>")
					.append("<td width=70%>")
					.append(moduleId)
					.append("</td>")
					.append("</tr>");
			}
			
			if (drawElement instanceof RepositoryImage) {
				// The repository path is read through the element, with the value object passed
				// in, and gets a row only when StringUtil.isSet accepts it.
				String repositoryPath = ((RepositoryImage)drawElement).getRepositoryImagePath(drawElementValue);
				
				if (StringUtil.isSet(repositoryPath)) {				
					resultBuffer
						.append("<tr>")
						.append("<td width=30%>")
						.append(BasePanel.getLangString("RepositoryImage.Designer.Tooltip.Label"))
						.append("</td>")
						.append("<td width=70%>")
						.append(repositoryPath)
						.append("</td>")
						.append("</tr>");
				}	
			}
			
			// The comment row needs both the workspace CommentVisible option and a comment on the
			// value. Its text is taken in the surface's language and passed through
			// StringUtil.encodeCR.
			boolean isCommentVisible = WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.CommentVisible);
			if (isCommentVisible) {				
				if( drawElementValue.hasComment() ) {
					resultBuffer
						.append("<tr>")
						.append("<td colspan=2><i>")
						.append(StringUtil.encodeCR(drawElementValue.getComment().getText(drawSurface.getLanguage())))
						.append("</i></td>")
						.append("</tr>");				
				}
			}
		}			
		
		
		resultBuffer
			.append("</table>")
			.append("</html>");
		
		return resultBuffer.toString();
	}
	
	/**
	 * Protected hook that returns the value's name in the surface's language; subclasses can
	 * override it to change the name row.
	 */
	protected String getTooltipHeader(final DrawSurface drawSurface, final DrawElementValue drawElementValue) {
		return drawElementValue.getName().getText(drawSurface.getLanguage());
	}
	
}

/*
 * Paints a comment icon on a comment indicator when the indicator's parent element carries a
 * comment and the workbench comment-indicator option is on. paintDrawElement reads the parent's
 * DrawElementValue and takes its default-language comment text. It then checks the
 * additional-language comments, but only for languages listed in the server's language
 * configuration. Markup that holds only an empty paragraph counts as no text. The icon is drawn
 * after moving the graphics origin by the renderer's expansion, and the origin is then moved back.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Comments;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.LanguagesProperty;

import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class CommentIndicatorRenderer extends DefaultDrawElementRenderer {

	/**
	 * A single painter shared by all instances of this renderer, loaded once when the class is
	 * initialised.
	 */
	private static final SvgPainter svgPainter = SvgUtil.createSvgPainterWithWarning("16x16/Diagram-tool_Artifact_comment_16.svg");
	
	/**
	 * Markup of a comment that consists only of an empty paragraph; treated as no comment.
	 * */
	private static final String EMPTY_PARAGRAPH = "<p style=\"margin-top: 0\"> </p>";
	
	@Override
	public void setContext(DrawSurface drawSurface, DrawElement drawElement)
	{
		super.setContext(drawSurface, drawElement);
	}
	
	public CommentIndicatorRenderer()
	{
		super(true);
	}

	@Override
	public void paintDrawElement(Graphics2D g)
	{
		CommentIndicator commentIndicator = (CommentIndicator) getDrawElement();
		CompoundDrawElement commentIndicatorParent = commentIndicator.getParent();
		// Indicators placed inside a Comments element never draw an icon.
		if (commentIndicatorParent instanceof Comments)
		{
			return;
		}
		DrawElementValue drawElementValue = commentIndicatorParent.getDrawElementValue();
		// A parent without a value gets no icon, so neither the comment nor the option is read.
		if (drawElementValue != null)
		{
			boolean hasAdditionalComment = false;
			
			// An empty-paragraph default comment is reset to empty, so the StringUtil.isSet test
			// further down treats it like a missing comment.
			String moduleComment = drawElementValue.getComment().getDefaultLanguageText();
			if (EMPTY_PARAGRAPH.equals(moduleComment))
			{
				moduleComment = "";
			}
			
			final LanguagesProperty additionalLanguagesProperty = ServerConfiguration.getProperty(ServerConfiguration.Languages);
			final String[] additionalLanguages = additionalLanguagesProperty.getLanguages();
			// If the server lists no additional languages, the default-language text alone decides
			// whether the icon is drawn.
			if (additionalLanguages != null && additionalLanguages.length > 0)
			{
				final Map<String, String> additionalLanguagesAsMap = drawElementValue.getComment().getAdditionalLanguagesAsMap();
				final Set<Entry<String, String>> entrySet = additionalLanguagesAsMap.entrySet();
				for (Entry<String, String> additionalLanguageCommentEntry : entrySet)
				{
					// Arrays.binarySearch gives a correct answer only on an array sorted
					// ascending. For example, with {"de","fr"} the key "fr" returns 1 and is
					// checked, while "it" returns a negative value and is skipped.
					if (Arrays.binarySearch(additionalLanguages, additionalLanguageCommentEntry.getKey()) > -1)
					{
						String additionalLanguageComment = additionalLanguageCommentEntry.getValue();
						if (EMPTY_PARAGRAPH.equals(additionalLanguageComment))
						{
							additionalLanguageComment = "";
						}
						if (StringUtil.isSet(additionalLanguageComment))
						{
							hasAdditionalComment = true;
							// One non-empty comment in a configured language is enough, so the
							// scan stops at the first one.
							break;
						}
					}
				}
			}
			
			int drawElementWidth = (int) commentIndicator.getWidth();
			int drawElementHeight = (int) commentIndicator.getHeight();
			
			// The option is read on every paint, so switching it shows or hides the icon on the
			// next repaint.
			boolean isCommentEnabled = WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.CommentIndicator);
			if ((StringUtil.isSet(moduleComment) || hasAdditionalComment) && isCommentEnabled) 
			{
				final int originX = getExpansion();
				final int originY = getExpansion();
				// The offset keeps the icon inside the expanded painting area, and translating
				// back leaves g unchanged for later painting.
				g.translate(originX, originY);
				svgPainter.paint(g, drawElementWidth, drawElementHeight);
				g.translate(-originX, -originY);
			}
		}
	}
}

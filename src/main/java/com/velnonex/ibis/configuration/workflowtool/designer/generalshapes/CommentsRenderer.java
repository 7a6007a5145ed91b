/*
 * Draws a comment as a note shape with a folded top-right corner and shows its text in a reused
 * label. paintDrawElement fills and outlines the body and the fold with gradients taken from the
 * comment's colors. getUserComponent chooses between a plain wrapping label and an HTML JLabel,
 * based on the element's "preferPlainText" property, and styles it from the comment's font and
 * alignment. paintComponent paints the shape first, then the user component, then the
 * external-document overlay.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.generalshapes;

import com.velnonex.ibis.configuration.utils.GfxUtil;
import com.velnonex.ibis.configuration.workflowtool.ExternalDocumentPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.FontsCache;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;

import javax.swing.JLabel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class CommentsRenderer extends DefaultDrawElementRenderer
{
	private final int defaultMargin = 5;

	/**
	 * Each renderer keeps one instance of each label and returns the same object on every call.
	 * Callers therefore see whatever text and style the most recent call set.
	 */
	private CommentsElementLabel reusedPlainTextComponent;
	private JLabel reusedHTMLComponent;

	public CommentsRenderer()
	{
		reusedPlainTextComponent = new CommentsElementLabel();
		// The right inset is negative (-11), unlike the HTML label, which gets 21 extra pixels on
		// the right through its border.
		reusedPlainTextComponent.setMargin(new Insets(5, 5, 3, -11));
		Border margin = new EmptyBorder(5,5,5,21);
		reusedHTMLComponent = new JLabel();
		reusedHTMLComponent.setBorder(new CompoundBorder(reusedHTMLComponent.getBorder(), margin));
	}

	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		paintUserComponent(g);

		// The overlay is painted last so that it is drawn over both the shape and the label.
		ExternalDocumentPainter.paint(g, getDrawElement(), this);
	}

	/**
	 * paints the comment's note shape with its folded corner
	 */
	@Override
	public void paintDrawElement(Graphics2D g)
	{
		Comments drawElement = (Comments) getDrawElement();

		drawElement.getDrawElementValue();

		int w = (int) drawElement.getWidth();
		int h = (int) drawElement.getHeight();
		// The fold size is a third of the smaller side, capped at 21. For example, 100 by 66 gives
		// 66/3 = 22, capped to 21, while 40 by 30 gives 10. When the sides are equal, h is used.
		int dogEarValue = Math.min((w < h ? w / 3 : h / 3), 21);

		int expand = getExpansion();

		// shape coordinates are relative to the origin shifted by the expansion
		int x = 0;
		int y = 0;

		g.translate(expand, expand);
		{
			// paint the comment
			int []bodyXPts = {x, x + w - dogEarValue, x + w, x + w, x};
			// The body runs clockwise from the top-left. The top edge stops short of the right
			// side by the fold size, and a diagonal cuts down to the right side, leaving the
			// corner open.
			int []bodyYPts = {y, y, y + dogEarValue, y + h, y + h};

			int []dogearXPts = {x + w - dogEarValue, x + w - dogEarValue, x + w};
			// The fold triangle sits in the cut corner, with its right angle at (w - fold, fold).
			int []dogearYPts = {y, y + dogEarValue, y + dogEarValue};

			Color backColor = drawElement.getChangeableBackgroundColor().getColor(getDrawSurface(), drawElement);
			Color borderColor = drawElement.getChangeableBorderColor().getColor();
			// The faded shade is derived from the background color, which is resolved against the
			// draw surface. The border color, by contrast, is read without surface context.
			Color fadingColor = GfxUtil.changeBrightness(backColor, -10);

			// fill body with background color
			g.setPaint(new GradientPaint(x + w / 2, y + h, fadingColor, x + w / 2, y, backColor));
			g.fillPolygon(bodyXPts, bodyYPts, bodyXPts.length);

			// draw body's outline using border color
			Stroke oldStroke = g.getStroke();
			g.setColor(borderColor);
			g.setStroke(drawElement.getChangeableBorderType().getStroke());
			g.drawPolygon(bodyXPts, bodyYPts, bodyXPts.length);

			// fill dogear corner and nice half shade
			g.setPaint(new GradientPaint(
				x + w - dogEarValue / 2, y + dogEarValue / 2,
				fadingColor,
				x + w - dogEarValue, y + dogEarValue,
				backColor));
			g.fillPolygon(dogearXPts, dogearYPts, dogearXPts.length);

			// draw dogear "lines"
			g.setColor(borderColor);
			g.drawPolygon(dogearXPts, dogearYPts, dogearXPts.length);

			// clean up
			g.setStroke(oldStroke);
		}
		g.translate(-expand, -expand);
	}

	@Override
	public Component getUserComponent()
	{
		boolean preferPlainText = true;
		String label = null;

		DrawElementValue dv = getDrawElement().getDrawElementValue();

		if (!dv.hasProperties())
		{
			label = getLabel();
		}
		else
		{
			// The property defaults to true, so plain text is used unless the element explicitly
			// sets it to false.
			preferPlainText = dv.getProperties().getBooleanPropertyValue("preferPlainText", true);

			if (preferPlainText)
			{
				label = getLabel();
			}
			else
			{
				// In HTML mode the text comes from the comment in the draw surface's current
				// language, wrapped in html tags for JLabel rendering.
				label = "<html>" + StringUtil.encodeCR(dv.getComment().getText(getDrawSurface().getLanguage())) + "</html>";
			}
		}

		JLabel result = null;

		// When the label text is not set, null is returned and the reused labels keep their
		// previous state untouched.
		if (StringUtil.isSet(label))
		{
			result = (preferPlainText ? reusedPlainTextComponent : reusedHTMLComponent);
			Comments comment = (Comments) getDrawElement();
			// Font, color, text and alignment are all reassigned on each call, because the shared
			// label may still hold another element's settings.
			result.setFont(FontsCache.getFont(comment.getChangeableFont()));
			result.setForeground(comment.getChangeableFont().getColor());
			result.setText(label);
			result.setHorizontalAlignment(comment.getChangeableTextAlignment().getHorizontalAlignment());
			result.setVerticalAlignment(comment.getChangeableTextAlignment().getVerticalAlignment());
		}

		return result;
	}
}

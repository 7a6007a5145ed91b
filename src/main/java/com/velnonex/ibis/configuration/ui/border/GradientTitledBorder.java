/*
 * Paints a title strip across the top of a component: a horizontal gradient as tall as one line of
 * the title font, with the title text left-aligned over it. getBorderInsets reserves that same
 * font height at the top, so the component's content starts below the strip. Both methods get the
 * font from getFont, which tries the explicit title font, then the look-and-feel default, then the
 * component's font, then a plain 12-point Dialog font.
 */
package com.velnonex.ibis.configuration.ui.border;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

public class GradientTitledBorder extends AbstractBorder {

	/**
	 * These layout rectangles are static and reset in paintBorder before each use, so every
	 * instance shares them.
	 */
	private static final Rectangle viewR = new Rectangle();
	private static final Rectangle textR = new Rectangle();
	private static final Rectangle iconR = new Rectangle();

	private String title;
	private Color titleColor;
	private Font titleFont;

	private final Color fromGradientColor = UIManager.getLookAndFeelDefaults()
			.getColor("control");

	private static final Color TO_GRADIENT_COLOR = Colors.backgroundColor;

	public GradientTitledBorder(String title) {
		this.title = title;
	}

	@Override
	public Insets getBorderInsets(Component c) {
		return getBorderInsets(c, new Insets(0, 0, 0, 0));
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.top = 0;
		insets.bottom = 0;
		insets.right = 0;
		insets.left = 0;

		// With no component to measure, only a 2-pixel top inset is reserved.
		if (c == null) {
			insets.top = 2;

			return insets;
		}

		Font font = getFont(c);
		FontMetrics fm = c.getFontMetrics(font);
		// Falls back to a 16-pixel strip when no font metrics are available.
		insets.top += fm != null ? fm.getHeight() : 16;
		return insets;
	}

	protected GradientPaint getGradientPaint(Dimension dim) {
		// The gradient spans 5% to 95% of the width, so at width 200 it runs from x=10 to x=190
		// and the edges are filled with the solid end colors.
		return new GradientPaint(dim.width * 0.05f, 0f, this.fromGradientColor,
				dim.width * 0.95f, 0, TO_GRADIENT_COLOR);
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width,
			int height) {
		g.translate(x, y);
		Color color = g.getColor();

		Font componentFont = getFont(c);
		FontMetrics fm = g.getFontMetrics(componentFont);
		int fontHeight = fm.getHeight();
		int ascent = fm.getAscent();

		// Draw gradient to fill the title area of the border
		Graphics2D g2d = ((Graphics2D) g);
		Rectangle2D headerRect = new Rectangle2D.Float(0, 0, width, fontHeight);
		g2d.setPaint(getGradientPaint(new Dimension(width, fontHeight)));
		g2d.fill(headerRect);

		// Draw title
		String text = getTitle();
		if (StringUtil.isSet(text)) {
			Font font = g.getFont();
			g.setFont(componentFont);
			viewR.x = 5;
			viewR.y = 0;
			viewR.width = width;
			viewR.height = fontHeight;
			textR.x = textR.y = textR.width = textR.height = 0;
			iconR.x = iconR.y = iconR.width = iconR.height = 0;
			// layoutCompoundLabel fills textR with the text's position and returns the title,
			// clipped if it does not fit the width of viewR.
			text = SwingUtilities.layoutCompoundLabel(fm, text, null, SwingUtilities.CENTER,
					SwingUtilities.LEFT, SwingUtilities.CENTER, SwingUtilities.RIGHT,
					viewR, iconR, textR, 0);
			g.setColor(getTitleColor());
			// Draws the string of titleText
			g.drawString(text, textR.x, textR.y + ascent);
			g.setFont(font);
		}
		// Restore color and translation
		g.setColor(color);
		g.translate(-x, -y);
	}

	public String getTitle() {
		return this.title;
	}

	/**
	 * Returns the font of the title or the default from UIManager
	 */
	public Font getTitleFont() {
		Font font = this.titleFont;
		if (font == null) {
			font = UIManager.getFont("TitledBorder.font");
		}
		return font;
	}

	public void setTitleFont(Font titleFont) {
		this.titleFont = titleFont;
	}

	/**
	 * Returns the color of the title or the default from UIManager
	 */
	public Color getTitleColor() {
		Color c = this.titleColor;
		if (c == null) {
			c = UIManager.getColor("TitledBorder.titleColor");
		}
		return c;
	}

	public void setTitleColor(Color titleColor) {
		this.titleColor = titleColor;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	private Font getFont(Component component) {
		// getTitleFont already falls back to the UIManager default, so the component's font is
		// used only when that default is also null.
		if (getTitleFont() != null) {
			return getTitleFont();
		} else if (component != null && component.getFont() != null) {
			return component.getFont();
		}
		return new Font("Dialog", Font.PLAIN, 12);
	}

}

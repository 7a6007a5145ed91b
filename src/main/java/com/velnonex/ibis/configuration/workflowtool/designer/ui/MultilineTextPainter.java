/*
 * Holds text as two parallel arrays, plain rows and styled rows, and uses LineBreakMeasurer to
 * wrap each row at a maximum width, both to measure the block and to draw it. Callers set the text
 * and alignment, size the target with getDimension, then call paint with the same width. The
 * styled row supplies the glyphs, and the plain row's length decides when the wrapping loop for
 * that row ends.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.ui;

import com.velnonex.ibis.configuration.ui.util.ComponentUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.text.AttributedString;
import java.util.StringTokenizer;

import javax.swing.SwingConstants;

public class MultilineTextPainter {

	/**
	 * Each entry must have the same length as the matching styled row, because the wrapping loops
	 * stop when the measurer's position reaches it.
	 */
	private String[] textRows;

	private AttributedString[] styledTextRows;

	// SwingConstants.LEFT, SwingConstants.CENTER or SwingConstants.RIGHT
	private int horizontalAlignment;

  public MultilineTextPainter() {
    this.textRows = null;
    this.styledTextRows = null;
  }

  public void setHorizontalAlignment(int horizontalAlignment) {
    this.horizontalAlignment = horizontalAlignment;
  }

  public boolean hasText() {
    // Only the styled rows are checked. An array made only of null entries still counts as text.
    return styledTextRows != null && styledTextRows.length != 0;
  }

  public void setText(String text, AttributedString styledText) {
    this.textRows = new String[] { text };
    this.styledTextRows = new AttributedString[] { styledText };
  }

  public void setText(String[] text, AttributedString[] styledText) {
    this.textRows = text;
    this.styledTextRows = styledText;
  }

  public void setText(String text, Font font) {
    if (text != null) {
      // StringTokenizer skips empty tokens, so blank lines are dropped: "a\n\nb" gives two rows,
      // and "\n" gives zero rows.
      StringTokenizer tokenizer = new StringTokenizer(text, "\n");
      // countTokens is called before any token is taken, so both arrays get the full row count.
      this.styledTextRows = new AttributedString[tokenizer.countTokens()];
      this.textRows = new String[tokenizer.countTokens()];
      int rowIdx = 0;
      while (tokenizer.hasMoreTokens()) {
        String s = tokenizer.nextToken();
        styledTextRows[rowIdx] = new AttributedString(s, font.getAttributes());
        textRows[rowIdx] = s;
        rowIdx++;
      }
    } else {
    	styledTextRows = null;
    	textRows = null;
    }
  }

  /**
   * The width is the widest wrapped line's advance, rounded up, and the height is the sum of
   * ascent + descent + leading over all wrapped lines. Null rows add nothing. A null Graphics
   * falls back to the default font render context.
   */
  public Dimension getDimension(Graphics2D g, int maxWidth) {
    float width = 0;
    float height = 0;
    if (styledTextRows != null && textRows != null) {
      FontRenderContext frc = g != null ? g.getFontRenderContext() : ComponentUtils.getDefaultFontRenderContext();
      for (int i = 0; i < styledTextRows.length; i++) {
        AttributedString attributedString = styledTextRows[i];
        if (attributedString != null) {
          LineBreakMeasurer measurer = new LineBreakMeasurer(attributedString.getIterator(), frc);

          while (measurer.getPosition() < textRows[i].length()) {
            // nextLayout returns the next piece that fits in maxWidth and moves the measurer's
            // position past it, which is what ends the loop.
            TextLayout layout = measurer.nextLayout(maxWidth);
            width = Math.max(width, (int) Math.ceil(layout.getAdvance()));
            height += layout.getAscent() + layout.getDescent() + layout.getLeading();
          }
        } 
      } 
    } 
    return new Dimension((int) Math.ceil(width), (int) Math.ceil(height));
  }

  /**
   * Paints the text rows, wrapped at the given width and aligned horizontally.
   */
  public void paint(Graphics2D g, int maxWidth) {
    // Unlike getDimension, this method needs a non-null Graphics for its render context.
    if (styledTextRows != null && textRows != null) {
      Point pen = new Point(0, 0);
      FontRenderContext frc = g.getFontRenderContext();
      for (int i = 0; i < styledTextRows.length; i++) {
        AttributedString attributedString = styledTextRows[i];
        if (attributedString != null) {
          LineBreakMeasurer measurer = new LineBreakMeasurer(attributedString.getIterator(), frc);
          while (measurer.getPosition() < textRows[i].length() ) {
            TextLayout layout = measurer.nextLayout(maxWidth);
            // The pen moves down by the ascent first, because TextLayout.draw takes the baseline
            // and not the top of the line.
            pen.y = (int) (pen.y + layout.getAscent());
            float dx = 0;
            if (horizontalAlignment == SwingConstants.LEFT) {
              dx = 0;
            } else if (horizontalAlignment == SwingConstants.CENTER) {
              // For example, maxWidth 100 and an advance of 60 give dx 20. RIGHT would give 40.
              dx = (maxWidth - layout.getAdvance()) / 2;
            } else if (horizontalAlignment == SwingConstants.RIGHT) {
              dx = (maxWidth - layout.getAdvance());
            }

            layout.draw(g, pen.x + dx, pen.y);

            // The pen moves past the descent and leading plus one pixel of gap before the next
            // line. The int cast truncates the fractional part at each step.
            pen.y = (int) (pen.y + (layout.getDescent() + layout.getLeading() + 1));
          }
        } 
      } 
    } 
  }
}

/*
 * Label drawn by a multi-line UI that resizes itself whenever its text is set. The size is the
 * width of the widest newline-separated row by the row count times the font's line height, and
 * null or unset text gives a size of 0x0.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.ui;

import com.velnonex.ibis.configuration.ui.labels.MultiLineLabelUI;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.FontsCache;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class MultilineDiagramLabel extends JLabel {

  private static final Pattern newLineSplitter = Pattern.compile("\n");

  public MultilineDiagramLabel() {
    super();
    setUI(new MultiLineLabelUI());
    setLayout(new BorderLayout());
    setFont(FontsCache.getDefaultFont());
    setForeground(Color.black);
    setHorizontalAlignment(SwingConstants.CENTER);
    setVerticalTextPosition(SwingConstants.CENTER);
  }

  @Override
  public void setText(String labelText) {
    // getGraphics can return null, for example before the label is displayable. The width is then
    // measured with FontMetrics alone.
    setText(getGraphics(), labelText);
  }

  public void setText(Graphics g, String labelText) {
    super.setText(labelText);
    updateLabelSize(g, labelText);
  }

  private void updateLabelSize(Graphics g, String labelText) {
    if (StringUtil.isSet(labelText)) {
      FontMetrics fm = getFontMetrics(getFont());
      // Pattern.split drops trailing empty strings, so "a\n\n" gives one row, while an empty row
      // in the middle still counts toward the height.
      String[] rows = newLineSplitter.split(labelText);
      // For example, rows "Start" and "Approve request" give the width of the longer row and a
      // height of 2 × fm.getHeight().
      setSize(computeLabelWidth(g, fm, rows), computeLabelHeight(fm, rows));
    }
    else {
      setSize(0, 0);
    }
  }

  /**
   * Without a Graphics each row is measured as stringWidth + 2. With one it uses the
   * rendering-context bounds, rounded, + 1. The result is the maximum over all rows and 0 for an
   * empty array.
   */
  private static int computeLabelWidth(Graphics g, FontMetrics fm, String[] labelTextRows) {
    int width = 0;
    for (int i = 0, c = labelTextRows.length; i < c; i++) {
      if (g == null) {
        width = Math.max(width, 2 + fm.stringWidth(labelTextRows[i]));
      }
      else {
        width = Math.max(width, 1 + (int) Math.round(fm.getStringBounds(labelTextRows[i], g).getWidth()));
      }
    }
    return width;
  }

  private static int computeLabelHeight(FontMetrics fm, String[] labelTextRows) {
    // For example, a line height of 16 and 3 rows give 48.
    return fm.getHeight() * labelTextRows.length;
  }
}

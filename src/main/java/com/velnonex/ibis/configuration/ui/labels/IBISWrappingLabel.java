package com.velnonex.ibis.configuration.ui.labels;

import com.velnonex.ibis.utils.StringUtil;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Label that performs wrapping when its text does not fit into the specified
 * bounds of its graphical representation.
 */
public class IBISWrappingLabel extends JLabel {

	/**
	 * Desktop font rendering hints, null where the toolkit has none. They are applied on each
	 * paint.
	 */
	private final Map uiHints = (Map) Toolkit.getDefaultToolkit()
			.getDesktopProperty("awt.font.desktophints");
	private static final char SPACE_CHAR = ' ';
	private Insets margin;
	private String labelText;
	private FontMetrics fontMetrics;
	private boolean drawOutlined = false;
	private int fontBaseline;

	private final Insets DEFAULT_INSETS = new Insets(0, 0, 0, 0);

	public IBISWrappingLabel() {
		this("");
	}

	public IBISWrappingLabel(String text) {
		this(text, SwingConstants.CENTER, SwingConstants.CENTER);
	}

	public IBISWrappingLabel(String text, int horizontalAlignment,
			int verticalAlignment) {
		setFont(UIManager.getFont("Label.font"));
		setBackground(UIManager.getColor("Label.background"));
		setForeground(UIManager.getColor("Label.foreground"));

		setText(text != null ? text : "");
		setHorizontalAlignment(horizontalAlignment);
		setVerticalAlignment(verticalAlignment);
		fontMetrics = getFontMetrics(getFont());
		fontBaseline = fontMetrics.getMaxAscent();
	}

	public Insets getMargin() {
		return margin;
	}

	public void setMargin(Insets margin) {
		this.margin = margin;
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		labelText = text;
	}

	protected void paintComponent(Graphics g) {
		if (!StringUtil.isSet(labelText)) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g;
		if (uiHints != null) {
			g2.setRenderingHints(uiHints);
		}
		Insets margin2use = (margin == null) ? DEFAULT_INSETS : margin;
		int width = getWidth();
		int height = getHeight();

		int realX = margin2use.left;
		int realY = margin2use.top;
		int realWidth = width - (margin2use.left + margin2use.right);
		int realHeight = height - (margin2use.top + margin2use.bottom);
		// Text must be chopped of if label is too small
		Shape oldClip = g2.getClip();
		// The clip grows by 1 pixel on each side for the outline drawn at plus or minus 1. It is
		// intersected with the existing clip so nothing is painted outside it.
		Rectangle useableRect = new Rectangle(realX - 1, realY - 1,
				realWidth + 2, realHeight + 2);
		Rectangle clipRect = useableRect.intersection(oldClip.getBounds());
		g2.setClip(clipRect);

		//wrap text
		fontMetrics = getFontMetrics(getFont());
		fontBaseline = fontMetrics.getMaxAscent();
		ArrayList<String> lines = splitTextToLines(fontMetrics, labelText,
				realWidth, realHeight);
		// handle vertical alignment
		int verticalAlignment = getVerticalAlignment();
		int currYPos = 0;
		switch (verticalAlignment) {
		case SwingConstants.CENTER:
			// For example, with realHeight 40 and two 15-pixel lines the offset is 20 - 15, so
			// drawing starts 5 pixels below the top margin.
			currYPos = margin2use.top
					+ ((realHeight / 2) - ((lines.size() * fontMetrics
							.getHeight()) / 2));
			break;
		case SwingConstants.TOP:
			currYPos = margin2use.top;
			break;
		case SwingConstants.BOTTOM:
			currYPos = height - margin2use.bottom
					- (lines.size() * fontMetrics.getHeight());
			break;
		}
		// this loop draws text to component row by row
		for (String line : lines) {
			int[] xyPos = { realX, currYPos };
			drawLabelText(g2, xyPos, line, realWidth);
			currYPos += fontMetrics.getHeight();
		}

		g2.setClip(oldClip);
	}

	/**
	 * Draw label text with necessary alignment. In this case alignment handled
	 * only with horizontal aspect
	 * 
	 * @param g2d
	 *            graphics context
	 * @param xyPos
	 *            x and y positions of the text
	 * @param line
	 *            line preferred for rendering
	 * @param width
	 *            width of rendered area
	 */
	private void drawLabelText(Graphics2D g2d, int[] xyPos, String line,
			int width) {
		float xPos = xyPos[0];
		// drawString takes the baseline, so the line's top is moved down by the font's maximum
		// ascent.
		float yPos = xyPos[1] + fontBaseline;
		int horizontalAlignment = getHorizontalAlignment();
		if (horizontalAlignment != SwingConstants.LEFT) {
			double stringWidth = getFont().getStringBounds(line,
					g2d.getFontRenderContext()).getWidth();

			switch (horizontalAlignment) {
			case SwingConstants.CENTER:
				// For example, width 100 and a 60-pixel string add 20 pixels on the left.
				xPos += (width - stringWidth) / 2;
				break;
			case SwingConstants.RIGHT:
				xPos += (width - stringWidth);
				break;
			}
		}
		Color textColor = g2d.getColor();
		// Six white copies are drawn one pixel to the left and right, then the text in the
		// original color on top.
		if (drawOutlined) {
			g2d.setColor(Color.white);
			g2d.drawString(line, xPos - 1, yPos - 1);
			g2d.drawString(line, xPos - 1, yPos);
			g2d.drawString(line, xPos - 1, yPos + 1);
			g2d.drawString(line, xPos + 1, yPos - 1);
			g2d.drawString(line, xPos + 1, yPos);
			g2d.drawString(line, xPos + 1, yPos + 1);
		}
		g2d.setColor(textColor);
		g2d.drawString(line, xPos, yPos);
	}

	/**
	 * Split text which must be wrapped to the rows
	 * 
	 * @param fontMetrics
	 *            font metrics, associated with component's font
	 * @param content
	 *            text of the ElementLabel
	 * @param width
	 *            width of the label area
	 * @param height
	 *            height of the label area
	 * @return Array List of strings contated by wrapped text
	 */
	public ArrayList<String> splitTextToLines(FontMetrics fontMetrics,
			String content, int width, int height) {
		String myClass = this.getClass().getName();
		// The content parameter is not read. Rows come from getText(), are split on "\n" and
		// wrapped one by one.
		ArrayList<String> lines = new ArrayList<String>();
		// separate content by rows, used when text contains "\n" symbol
		String[] text = getText().split("\n");

		int arrayNo = 0;
		// get height of the font
		int fontHeight = fontMetrics.getHeight();

		for (String s : text) {

			int totalWidth = 0, recentSpaceIndex = -1, prevSpaceIndex = -1, startPosition = 0;
			boolean heightExceeds = false;

			arrayNo++;
			// check whether current row is the last
			boolean isLastLine = (arrayNo == text.length) ? true : false;

			if (s.isEmpty()) {
				// A row is added only while two more line heights would still fit; otherwise "..."
				// ends the text. For example, with fontHeight 15 and height 50: after one line, 45
				// < 50 and the row is added; after two, 60 >= 50 and the text is truncated.
				if ((lines.size() + 2) * fontHeight < height) {
					lines.add(s);
				} else {
					lines.add("...");
					heightExceeds = true;
					break;
				}
			} else {
				// this is necessary to subtract in order to create space for
				// first-character's charWidth
				int widthPadding = 16;
				
				// loop for every character in the row
				for (int i = 0; i < s.length(); i++) {

					// preserve last 2 space indexes
					if (s.charAt(i) == SPACE_CHAR && i != startPosition) {
						prevSpaceIndex = recentSpaceIndex;
						recentSpaceIndex = i;
					}

					int characterWidth = fontMetrics.charWidth(s.charAt(i));
					int testWidth = characterWidth + totalWidth;
					// Usable width is width minus 16. On the first line of a class whose name
					// contains CommentsElementLabel, with width above 55, another 12 is
					// subtracted. For example, width 100 breaks at 84, or at 72.
					int isCommentFirstLine = (myClass.contains("CommentsElementLabel")
							&& lines.size() == 0 && width > 55) ? 1 : 0;
					
					// check whether width of the string (with respect to
					// next character) exceeds the width of the component
					if (testWidth >= width - (widthPadding + 12 * isCommentFirstLine)) {

						// exclude last character
						if (testWidth > width - (widthPadding + 12 * isCommentFirstLine)) {
							// When the limit is exceeded, the scan steps back so the overflowing
							// character starts the next row. Exactly reaching the limit keeps the
							// character on this row.
							i--;
						}

						// if height exceeds return prepared array list
						if ((lines.size() + 2) * fontHeight >= height
								&& (!isLastLine || i + 1 != s.length())) {
							// When no further row fits, the current row is cut near a space, ends
							// with "..." and wrapping stops. The last character of the last row is
							// exempt from this.
							if (recentSpaceIndex > 0 && i + 1 != s.length()
									&& i - recentSpaceIndex < 2
									&& prevSpaceIndex != -1
									&& prevSpaceIndex < recentSpaceIndex) {
								lines.add(s.substring(startPosition,
										prevSpaceIndex + 1)
										+ "...");
							} else {
								if (recentSpaceIndex > 0
										&& i + 1 != s.length()) {
									if (i - recentSpaceIndex < 2 && startPosition < recentSpaceIndex - 2) {
										lines.add(s.substring(startPosition,
												recentSpaceIndex - 2) + "...");
									} else if (startPosition >= recentSpaceIndex - 2) {
										lines.add("...");
									} else {
										lines.add(s.substring(startPosition,
												recentSpaceIndex + 1) + "...");
									}
								} else {
									if (startPosition > i - 1) {
										lines.add("...");
									} else {
										lines.add(s.substring(startPosition,
												i - 1) + "...");
									}
								}
							}
							heightExceeds = true;
							break;
						}

						// if there was a space between two words
						if (recentSpaceIndex > 0 && i + 1 != s.length()) {
							// Wrapping at the last space keeps that space at the row end and
							// restarts the scan just after it.
							lines.add(s.substring(startPosition,
									recentSpaceIndex + 1));
							i = recentSpaceIndex;
							recentSpaceIndex = -1;
							startPosition = i + 1;
						} else {
							lines.add(s.substring(startPosition, i + 1));
							startPosition = i + 1;
						}

						totalWidth = 0;

						// remove excess spaces for next row
						while (i + 1 < s.length() && s.charAt(i + 1) == ' ') {
							// Skips a run of spaces so the next row does not begin with them.
							if (i + 2 < s.length()) {
								startPosition = i + 2;
							} else {
								startPosition = i + 1;
							}
							i++;
						}
					}
					// if width does not exceed
					else {
						// update width of the row
						totalWidth += characterWidth;

						// if string (row) does not exceed and it is the last
						// character
						if (totalWidth < width - (widthPadding)
								&& i + 1 == s.length()) {
							// if height exceeds return prepared array list

							if ((lines.size() + 2) * fontHeight >= height
									&& (!isLastLine || i + 1 != s.length())) {
								if (recentSpaceIndex > 0
										&& i + 1 != s.length()
										&& (totalWidth + 1 > width
												- (widthPadding))
										&& prevSpaceIndex != -1
										&& prevSpaceIndex < recentSpaceIndex) {
									lines.add(s.substring(startPosition,
											prevSpaceIndex + 1)
											+ "...");
								} else {
									if (recentSpaceIndex > 0
											&& i + 1 != s.length()) {
										lines.add(s.substring(startPosition,
												recentSpaceIndex + 1) + "...");
									} else {
										lines.add(s.substring(startPosition,
												i + 1) + " ...");
									}
								}
								heightExceeds = true;
								break;
							}

							// if there was a space between two words
							if (recentSpaceIndex > 0 && i + 1 != s.length()) {
								lines.add(s.substring(startPosition,
										recentSpaceIndex + 1));
								i = recentSpaceIndex;
								recentSpaceIndex = -1;
								startPosition = i + 1;
							} else {
								lines.add(s.substring(startPosition, i + 1));
								startPosition = i + 1;
							}

							// remove excess spaces for next row
							while (i + 1 < s.length() && s.charAt(i + 1) == ' ') {
								if (i + 2 < s.length()) {
									startPosition = i + 2;
								} else {
									startPosition = i + 1;
								}
								i++;
							}
						}
					}
				}
			}
			if (heightExceeds) {
				break;
			}
		}
		return lines;
	}
}

/*
 * Read-only, word-wrapping text area that marks character ranges with highlights. While the value
 * is marked modified, it can switch its whole foreground to the foreground of the last range.
 * setText clears the highlights and the modified mark.
 */
package com.velnonex.ibis.configuration.utils.multicolorlabel;

import java.awt.Color;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

/**
 * Text area whose text can show character ranges in their own colors, like
 * {@link MultiColorLabel}: the background of a range is marked with a highlight; its foreground
 * becomes the area's foreground when the value is marked as modified.
 */
public class MultiColorTextArea extends JTextArea {

	private boolean valueModified;
	private Color modifiedForeground;

	public MultiColorTextArea() {
		setEditable(false);
		setLineWrap(true);
		setWrapStyleWord(true);
	}

	@Override
	public void setText(String t) {
		super.setText(t);
		getHighlighter().removeAllHighlights();
		valueModified = false;
	}

	/**
	 * Marks the characters from start to end (both included) in the given colors.
	 */
	public void setColors(int start, int end, Color foreground, Color background) {
		int length = getDocument().getLength();
		// The inclusive end becomes an exclusive highlight end clamped to the text: with length
		// 10, setColors(8, 12, ...) highlights 8 to 10.
		int from = Math.max(0, Math.min(start, length));
		int to = Math.max(from, Math.min(end + 1, length));
		// Only the last foreground is kept, and it is stored even when the range is empty.
		modifiedForeground = foreground;
		// A null background or an empty range adds no highlight.
		if (background != null && to > from) {
			Highlighter.HighlightPainter painter = new DefaultHighlighter.DefaultHighlightPainter(background);
			try {
				getHighlighter().addHighlight(from, to, painter);
			} catch (BadLocationException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	public void setValueModified(boolean valueModified) {
		this.valueModified = valueModified;
	}

	@Override
	public Color getForeground() {
		// The modified foreground applies to all the text, not only to the range.
		return valueModified && modifiedForeground != null ? modifiedForeground : super.getForeground();
	}
}

/*
 * JLabel that keeps a list of colored index ranges and installs MultiColorLabelUI, which reads
 * that list when it paints the text. setColors appends a range and repaints; clearColors empties
 * the list.
 */
package com.velnonex.ibis.configuration.utils.multicolorlabel;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

/**
 * Label whose text can show character ranges in their own foreground and background colors. A
 * range runs from its start to its end index, both included; the rest of the text takes the
 * label's colors.
 */
public class MultiColorLabel extends JLabel {

	/** A colored character range. */
	static final class ColorRange {
		final int start;
		final int end;
		final Color foreground;
		final Color background;

		ColorRange(int start, int end, Color foreground, Color background) {
			this.start = start;
			this.end = end;
			this.foreground = foreground;
			this.background = background;
		}
	}

	/**
	 * Kept in the order added and not cleared when the text changes; the painter lets later ranges
	 * override earlier ones.
	 */
	private final List<ColorRange> colorRanges = new ArrayList<>();

	public MultiColorLabel() {
		this("");
	}

	public MultiColorLabel(String text) {
		super(text);
		// The custom UI is set directly rather than taken from the look and feel.
		setUI(new MultiColorLabelUI());
	}

	@Override
	public void updateUI() {
		// Keeps the custom UI when the look and feel changes. During construction the UI is still
		// null, so the default is installed first and then replaced.
		if (!(getUI() instanceof MultiColorLabelUI)) {
			super.updateUI();
		}
	}

	/**
	 * Shows the characters from start to end (both included) in the given foreground color.
	 */
	public void setColors(int start, int end, Color foreground) {
		setColors(start, end, foreground, null);
	}

	/**
	 * Shows the characters from start to end (both included) in the given colors; a null
	 * background keeps the label's background. A later range wins where ranges overlap.
	 */
	public void setColors(int start, int end, Color foreground, Color background) {
		// Ranges are not checked: a range beyond the text colors nothing, and one whose start is
		// after its end covers no character.
		colorRanges.add(new ColorRange(start, end, foreground, background));
		repaint();
	}

	/** Removes all color ranges. */
	public void clearColors() {
		colorRanges.clear();
		repaint();
	}

	List<ColorRange> getColorRanges() {
		return colorRanges;
	}
}

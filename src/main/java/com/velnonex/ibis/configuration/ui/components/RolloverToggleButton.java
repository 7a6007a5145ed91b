/*
 * Toggle-button counterpart of RolloverButton with the same hover behaviour: setIcon and
 * setBackground store the normal icon and background, and derive a hover icon and an optional
 * hover background from them. A MouseHandler registered in init highlights on enter while enabled
 * and normalizes on exit, and disabling also normalizes. highlight and normalize go through the
 * superclass setters, so the stored normal values survive. The handler is not kept in a field, so
 * this class offers no way to replace or remove it.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.utils.GfxUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.border.Border;

public class RolloverToggleButton extends IBISJToggleButton {

	private Color backgroundColor;
	private Color highlightBackgroundColor = null;
	private transient Icon icon;
	private transient Icon rolloverIcon;
	private boolean paintBorder = false;
	private boolean paintBorderOnHighlight = true;
	private Integer highlightBackgroundDelta = null;
	/**
	 * Factor handed to GfxUtil.changeBrightnessAlpha when the rollover icon is built; null turns
	 * the derived icon off.
	 */
	private Float highlightImageDelta = +1.25f;

	public RolloverToggleButton() {
		init();
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return this.getText();
	}

	public RolloverToggleButton(Icon icon) {
		super(icon);

		init();

		// Called after init so the rollover icon is built with this class's highlightImageDelta.
		setIcon(icon);
	}

	public RolloverToggleButton(Icon icon, Border border) {
		super(icon);

		setBorder(border);
	}

	public RolloverToggleButton(String text) {
		super(text);

		init();
	}

	public RolloverToggleButton(Action a) {
		super(a);

		init();
	}

	public RolloverToggleButton(String text, Icon icon) {
		super(text, icon);

		init();

		setIcon(icon);
	}

	public void setDisabledIconGray() {
		// Renders the normal icon offscreen, shifts and grays its colors and installs the result
		// as the disabled icon; an icon must be set first.
		Dimension wh = getIconDimension(icon);

		BufferedImage bufferdImage = new BufferedImage(wh.width, wh.height, BufferedImage.TYPE_INT_ARGB);

		icon.paintIcon(this, bufferdImage.getGraphics(), 0, 0);

		BufferedImage tempImageAlpha = GfxUtil.changeColorARGB(bufferdImage, 40, 40, 40);
		tempImageAlpha = GfxUtil.changeToGray(tempImageAlpha);
		setDisabledIcon(new ImageIcon(tempImageAlpha));
	}

	private Dimension getIconDimension(Icon cIcon) {
		// Negative reported sizes fall back to 16, so an icon of -1 by 24 yields a 16 by 24 image.
		int width = 16;
		if (cIcon.getIconWidth() > -1) {
			width = cIcon.getIconWidth();
		}

		int height = 16;
		if (cIcon.getIconHeight() > -1) {
			height = cIcon.getIconHeight();
		}

		return new Dimension(width, height);
	}

	public void setHighlightBackground(Color color) {
		highlightBackgroundColor = color;
		// Clearing the delta keeps later setBackground calls from overwriting this explicit color.
		highlightBackgroundDelta = null;
	}

	public void setHighlightBackgroundDelta(Integer d) {
		highlightBackgroundDelta = d;

		setBackgroundFromDelta();
	}

	public void setHighlightImageDelta(Float d) {
		highlightImageDelta = d;

		// Rebuilds the rollover icon with the new delta from the icon now shown.
		setIcon(getIcon());
	}

	public void setHighlightIcon(Icon i) {
		// Overwritten the next time setIcon runs.
		rolloverIcon = i;
	}

	public void setBorderPaintedOnHighlight(boolean flag) {
		paintBorderOnHighlight = flag;
	}

	public void setPaintBorder(boolean flag) {
		paintBorder = flag;

		setBorderPainted(flag);
	}

	public boolean isPaintBorder() {
		return paintBorder;
	}

	public void setIcon(Icon defaultIcon) {
		super.setIcon(defaultIcon);

		// This field is the normal icon that normalize puts back.
		this.icon = defaultIcon;
		if ((icon != null) && (highlightImageDelta != null)) {
			Dimension wh = getIconDimension(icon);

			BufferedImage bufferdImage = new BufferedImage(wh.width, wh.height, BufferedImage.TYPE_INT_ARGB);

			icon.paintIcon(this, bufferdImage.getGraphics(), 0, 0);

			rolloverIcon = new ImageIcon(GfxUtil.changeBrightnessAlpha(bufferdImage, highlightImageDelta
					.floatValue()));

		} else {
			rolloverIcon = null;
		}

	}

	protected void init() {
		setRolloverEnabled(true);
		setPaintBorder(false);
		setOpaque(false);

		addMouseListener(new MouseHandler());
	}

	private void setBackgroundFromDelta() {
		// backgroundColor is both what normalize restores and the base for the delta-derived
		// highlight color.
		backgroundColor = super.getBackground();

		if (highlightBackgroundDelta != null) {
			highlightBackgroundColor = GfxUtil.changeBrightness(backgroundColor, highlightBackgroundDelta
					.floatValue());
		}
	}

	public void updateUI() {
		super.updateUI();

		setBackgroundFromDelta();
	}

	public void setBackground(Color bg) {
		super.setBackground(bg);

		setBackgroundFromDelta();
	}

	protected void highlight() {
		if (highlightBackgroundColor != null) {
			// The superclass setters keep backgroundColor and icon at their normal values; this
			// class's setBackground would store the highlight color as normal.
			super.setBackground(highlightBackgroundColor);
			super.setOpaque(true);
		}

		if (paintBorderOnHighlight) {
			super.setBorderPainted(true);
		}

		if (rolloverIcon != null) {
			super.setIcon(rolloverIcon);
		}
	}

	protected void normalize() {
		if (highlightBackgroundColor != null) {
			// Opacity is only reset when highlight may have turned it on.
			super.setOpaque(false);
		}

		super.setBackground(backgroundColor);
		super.setBorderPainted(paintBorder);
		super.setIcon(icon);
	}

	public void setEnabled(boolean enable) {
		super.setEnabled(enable);

		if (!enable) {
			// Undoes any highlight at once, because mouseEntered ignores disabled buttons.
			normalize();
		}
	}

	private class MouseHandler extends MouseAdapter {
		public void mouseEntered(MouseEvent e) {
			if (isEnabled()) {
				highlight();
			}
		}

		public void mouseExited(MouseEvent e) {
			normalize();
		}
	}
}

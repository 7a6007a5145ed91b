/*
 * Swing button that changes its look while the pointer is over it and returns to its stored look
 * when the pointer leaves or the button is disabled. setIcon and setBackground record the normal
 * icon and background, and derive the hover versions from them: a brightened copy of the icon, and
 * optionally a background shifted by a brightness delta. A MouseHandler registered in init calls
 * highlight on enter, only while enabled, and normalize on exit. Both use the superclass setters,
 * so the stored normal values are not overwritten.
 */
package com.velnonex.ibis.configuration.ui.components;

import com.velnonex.ibis.configuration.utils.GfxUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.border.Border;

public class RolloverButton extends IBISJButton {

	/**
	 * Kept in a field so getMouseAdapter returns the same instance init registers, which lets a
	 * caller such as a split button remove it.
	 */
	private transient MouseAdapter mouseAdapter = new MouseHandler();
	private Color backgroundColor;
	/**
	 * Null means highlight leaves the background and opacity untouched.
	 */
	private Color highlightBackgroundColor = null;
	private transient Icon icon;
	private transient Icon rolloverIcon;
	private boolean paintBorder = false;
	private boolean paintBorderOnHighlight = true;
	private Integer highlightBackgroundDelta = null;
	/**
	 * Brightness factor handed to GfxUtil.changeBrightnessAlpha when the rollover icon is built;
	 * null turns the derived rollover icon off.
	 */
	private Float highlightImageDelta = +1.25f;

	public RolloverButton() {
		init();
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return this.getText();
	}

	public RolloverButton(Icon icon) {
		super(icon);

		init();

		// Called again after init so the rollover icon is built from this icon with this class's
		// highlightImageDelta.
		setIcon(icon);
	}

	public RolloverButton(Icon icon, Border border) {
		super(icon);

		setBorder(border);
	}

	public RolloverButton(String text) {
		super(text);

		init();
	}

	public RolloverButton(Action a) {
		super(a);

		init();
	}

	public RolloverButton(String text, Icon icon) {
		super(text, icon);

		init();

		setIcon(icon);
	}

	public void setDisabledIconGray() {
		// Renders the normal icon into an ARGB image, shifts its color channels, grays it and
		// installs the result as the disabled icon; an icon must have been set before calling.
		Dimension wh = getIconDimension(icon);
		BufferedImage bufferdImage = new BufferedImage(wh.width, wh.height, BufferedImage.TYPE_INT_ARGB);

		icon.paintIcon(this, bufferdImage.getGraphics(), 0, 0);

		BufferedImage tempImage = GfxUtil.changeColorARGB(bufferdImage, 40, 40, 40);
		tempImage = GfxUtil.changeToGray(tempImage);

		setDisabledIcon(new ImageIcon(tempImage));
	}

	public void setHighlightBackground(Color color) {
		highlightBackgroundColor = color;
		// Clearing the delta keeps a later setBackground from replacing this explicit color with a
		// derived one.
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
		// Replaced again the next time setIcon runs, because setIcon rebuilds or clears
		// rolloverIcon.
		rolloverIcon = i;
	}

	public void setBorderPaintedOnHighlight(boolean flag) {
		paintBorderOnHighlight = flag;
	}

	public void setPaintBorder(boolean flag) {
		paintBorder = flag;
		super.setBorderPainted(flag);
	}

	public boolean isPaintBorder() {
		return paintBorder;
	}

	@Override
	public void setIcon(Icon defaultIcon) {
		super.setIcon(defaultIcon);

		// This field is the normal icon that normalize puts back.
		icon = defaultIcon;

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

	/**
	 * Size of the offscreen image; a negative width or height falls back to 16, so an icon
	 * reporting -1 by 24 gives a 16 by 24 image.
	 */
	private Dimension getIconDimension(Icon cIcon) {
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

	protected void init() {
		setRolloverEnabled(true);
		setPaintBorder(false);
		setOpaque(false);

		addMouseListener(getMouseAdapter());
	}

	private void setBackgroundFromDelta() {
		// backgroundColor is both the color normalize restores and the base the delta is applied
		// to.
		backgroundColor = super.getBackground();

		if (highlightBackgroundDelta != null) {
			highlightBackgroundColor = GfxUtil.changeBrightness(backgroundColor, highlightBackgroundDelta
					.floatValue());
		}
	}

	@Override
	public void updateUI() {
		super.updateUI();

		setBackgroundFromDelta();
	}

	@Override
	public void setBackground(Color bg) {
		super.setBackground(bg);

		setBackgroundFromDelta();
	}

	protected void highlight() {
		if (highlightBackgroundColor != null) {
			// The superclass setters are used so backgroundColor and icon keep their normal
			// values; this class's setBackground would save the highlight color as the normal one.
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
			// Opacity is only reset when highlight could have turned it on.
			super.setOpaque(false);
		}

		super.setBackground(backgroundColor);
		super.setBorderPainted(paintBorder);
		super.setIcon(icon);
	}

	@Override
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);

		if (!enable) {
			// Disabling while highlighted restores the normal look at once, since mouseEntered
			// ignores disabled buttons and nothing else would undo an earlier highlight.
			normalize();
		}
	}

	public void setMouseAdapter(MouseAdapter ma) {
		// Only replaces the stored adapter; the one already registered stays registered, so
		// callers remove it first through getMouseAdapter.
		this.mouseAdapter = ma;
	}

	public MouseListener getMouseAdapter() {
		return mouseAdapter;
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

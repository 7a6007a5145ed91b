/*
 * Shows a hint in an empty single-line text field: paintSafely draws the normal content and then
 * the static paintHint, which the password field and text area UIs call too. The UI registers
 * itself as a focus listener on install and removes itself on uninstall. Focus events repaint only
 * when hideOnFocus is set, because only then does the focus decide whether the hint shows.
 */
package com.velnonex.ibis.configuration.ui.components.componentsui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.JTextComponent;

/**
 * Text field UI that shows a grey hint while the field is empty. With hideOnFocus the hint goes
 * away as soon as the field has the focus.
 */
public class HintTextFieldUI extends BasicTextFieldUI implements FocusListener {

	private final String hint;
	private final boolean hideOnFocus;

	public HintTextFieldUI(String hint, boolean hideOnFocus) {
		this.hint = hint;
		this.hideOnFocus = hideOnFocus;
	}

	public String getHint() {
		return hint;
	}

	@Override
	protected void paintSafely(Graphics g) {
		super.paintSafely(g);
		paintHint(g, getComponent(), hint, hideOnFocus);
	}

	/**
	 * Paints the hint in the first text row of an empty text component.
	 */
	static void paintHint(Graphics g, JTextComponent c, String hint, boolean hideOnFocus) {
		// No hint is drawn when the hint is null, when the document holds any character, or when
		// it must hide and the component has the focus.
		if (hint == null || c.getDocument().getLength() > 0 || (hideOnFocus && c.hasFocus())) {
			return;
		}
		Color foreground = c.getForeground();
		// Alpha 110 of 255 gives a translucent form of the text colour, so the hint looks dimmer
		// than real text.
		g.setColor(new Color(foreground.getRed(), foreground.getGreen(), foreground.getBlue(), 110));
		g.setFont(c.getFont());
		FontMetrics fm = g.getFontMetrics();
		Insets insets = c.getInsets();
		// Example: insets.top 2, textHeight 20, font height 16, ascent 12; 20 < 32, so the
		// baseline is 2 + 2 + 12 = 16. With textHeight 100 the baseline is 2 + 12 = 14.
		int textHeight = c.getHeight() - insets.top - insets.bottom;
		// a one-row component centres the hint, a taller one puts it in the first row
		int y = textHeight < 2 * fm.getHeight()
				? insets.top + (textHeight - fm.getHeight()) / 2 + fm.getAscent()
				: insets.top + fm.getAscent();
		g.drawString(hint, insets.left, y);
	}

	@Override
	public void focusGained(FocusEvent e) {
		repaintHint();
	}

	@Override
	public void focusLost(FocusEvent e) {
		repaintHint();
	}

	private void repaintHint() {
		// The null check covers focus events that arrive while no component is installed.
		if (hideOnFocus && getComponent() != null) {
			getComponent().repaint();
		}
	}

	@Override
	protected void installListeners() {
		super.installListeners();
		getComponent().addFocusListener(this);
	}

	@Override
	protected void uninstallListeners() {
		super.uninstallListeners();
		getComponent().removeFocusListener(this);
	}
}

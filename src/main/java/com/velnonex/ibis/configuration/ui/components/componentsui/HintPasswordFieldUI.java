/*
 * Draws a hint over an empty password field by running the shared HintTextFieldUI.paintHint after
 * the normal painting. That check reads the document length, so echo characters also hide the
 * hint. With hideOnFocus, a focus listener repaints the field on every focus change so the hint
 * appears or vanishes at once.
 */
package com.velnonex.ibis.configuration.ui.components.componentsui;

import java.awt.Graphics;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.plaf.basic.BasicPasswordFieldUI;

/**
 * Password field UI that shows a grey hint while the field is empty, like {@link HintTextFieldUI}.
 */
public class HintPasswordFieldUI extends BasicPasswordFieldUI {

	private final String hint;
	private final boolean hideOnFocus;
	/**
	 * A focus change alters no text, so without this repaint the hint would keep its old state
	 * until something else repaints the field.
	 */
	private final FocusListener repainter = new FocusAdapter() {
		@Override
		public void focusGained(FocusEvent e) {
			e.getComponent().repaint();
		}

		@Override
		public void focusLost(FocusEvent e) {
			e.getComponent().repaint();
		}
	};

	public HintPasswordFieldUI(String hint, boolean hideOnFocus) {
		this.hint = hint;
		this.hideOnFocus = hideOnFocus;
	}

	public String getHint() {
		return hint;
	}

	@Override
	protected void paintSafely(Graphics g) {
		super.paintSafely(g);
		HintTextFieldUI.paintHint(g, getComponent(), hint, hideOnFocus);
	}

	@Override
	protected void installListeners() {
		super.installListeners();
		if (hideOnFocus) {
			getComponent().addFocusListener(repainter);
		}
	}

	@Override
	protected void uninstallListeners() {
		super.uninstallListeners();
		// This runs even when hideOnFocus kept the listener from being added; removing a listener
		// that AWT does not hold does nothing.
		getComponent().removeFocusListener(repainter);
	}
}

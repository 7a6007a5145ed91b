/*
 * Abstract base with empty implementations of all three DocumentListener callbacks. A subclass
 * overrides only the ones it needs, and the class cannot be used on its own.
 */
package com.velnonex.ibis.configuration.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Adapter for a {@link DocumentListener}: a subclass overrides only the events it handles; the
 * others are ignored.
 */
public abstract class DocumentListenerAdaptor implements DocumentListener {

	@Override
	public void insertUpdate(DocumentEvent e) {
		// ignored unless overridden
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		// ignored unless overridden
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		// ignored unless overridden
	}
}

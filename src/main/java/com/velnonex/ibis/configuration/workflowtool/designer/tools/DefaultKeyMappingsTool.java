/*
 * Builds one fixed table of keystrokes to action names per tool instance. Install writes the table
 * into the surface's ancestor-of-focus input map, and uninstall takes the same keystrokes out of
 * that map again. Only input-map entries are touched here, so a key does nothing unless an action
 * with the matching name is present in the surface's action map.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.tools;

import com.velnonex.ibis.configuration.workflowtool.designer.AbstractTool;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Binds the usual keys of a diagram to the action names that the {@link ClipboardTool} puts in
 * the draw surface's action map: Delete, Ctrl+X, Ctrl+C, Ctrl+V and Ctrl+D (duplicate). The keys
 * act while the surface or one of its children has the focus.
 */
public class DefaultKeyMappingsTool extends AbstractTool {

	/**
	 * Insertion order only affects the order in which bindings are written, since the five
	 * keystrokes are distinct.
	 */
	private final Map<KeyStroke, String> keyMappings = new LinkedHashMap<KeyStroke, String>();

	/**
	 * The table is filled once here and never changed, so install and uninstall always work on the
	 * same keystrokes.
	 */
	public DefaultKeyMappingsTool() {
		keyMappings.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), ClipboardTool.DELETE_ACTION);
		keyMappings.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK), ClipboardTool.CUT_ACTION);
		keyMappings.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK), ClipboardTool.COPY_ACTION);
		keyMappings.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK), ClipboardTool.PASTE_ACTION);
		keyMappings.put(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK), ClipboardTool.DUPLICATE_ACTION);
	}

	@Override
	public void install(DrawSurface drawSurface) {
		// Uninstall must ask for this same map condition, or the removal would look in a different
		// input map and leave these bindings behind.
		InputMap inputMap = drawSurface.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		for (Map.Entry<KeyStroke, String> mapping : keyMappings.entrySet()) {
			inputMap.put(mapping.getKey(), mapping.getValue());
		}
	}

	@Override
	public void uninstall(DrawSurface drawSurface) {
		InputMap inputMap = drawSurface.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		for (KeyStroke keyStroke : keyMappings.keySet()) {
			// Removal goes by keystroke alone, so a binding some other code put on the same key
			// after install is removed too.
			inputMap.remove(keyStroke);
		}
	}
}

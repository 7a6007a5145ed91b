package com.velnonex.ibis.configuration.workflowtool.designer;

import java.util.HashMap;

/**
 * Single shared registry of highlighted elements and the shadow settings for each of them.
 */
public class HighlightedDrawElements {

	private static HighlightedDrawElements INSTANCE = new HighlightedDrawElements();

	/**
	 * A null value means the element uses the default settings; keys are matched by equals and
	 * hashCode.
	 */
	private HashMap<DrawElement, ShadowPainterSettings> drawElementsAndSettingsMap = new HashMap<DrawElement, ShadowPainterSettings>();
	private static final ShadowPainterSettings defaultPainterSettings = new HighlightShadowPainterSettings();

	private HighlightedDrawElements() {}
	
	public static HighlightedDrawElements getInstance() {
		return INSTANCE;
	}
	
	public void removeAll() {
		drawElementsAndSettingsMap.clear();
	}
	
	/**
	 * adds the given DrawElement to the list of
	 * highlighted elements, provided it was not
	 * added before.
	 */
	public boolean addDrawElement(DrawElement drawElement) {
		// containsKey is needed because stored values can be null.
		if (this.drawElementsAndSettingsMap.containsKey(drawElement)) {
			return false;
		}

		// Stores null so that the default settings apply.
		drawElementsAndSettingsMap.put(drawElement, null);
		return true;
	}

	/**
	 * adds the given DrawElement to the list of
	 * highlighted elements, provided it was not
	 * added before.
	 */
	public boolean addDrawElement(DrawElement drawElement, ShadowPainterSettings shadowPainterSettings) {
		// An element already present keeps its existing settings; the new settings are ignored.
		if (this.drawElementsAndSettingsMap.containsKey(drawElement)) {
			return false;
		}

		drawElementsAndSettingsMap.put(drawElement, shadowPainterSettings);
		return true;
	}
	/**
	 * removes the given element
	 */
	public boolean removeDrawElement(DrawElement drawElement) {
		if (this.drawElementsAndSettingsMap.containsKey(drawElement)) {
			drawElementsAndSettingsMap.remove(drawElement);
			return true;
		}

		return false;
	}

	/**
	 * checks if the given elem is highlighted
	 * or not
	 */
	public boolean contains(DrawElement drawElement) {
		return drawElementsAndSettingsMap.containsKey(drawElement);
	}
	
	/**
	 * Returns the default settings both for elements with null settings and for elements that are
	 * not highlighted.
	 */
	public ShadowPainterSettings getShadowPainterSettingsForDrawElement(DrawElement drawElement) {
		ShadowPainterSettings settings = drawElementsAndSettingsMap.get(drawElement);
		if (settings == null) {
			return defaultPainterSettings;
		}
		return drawElementsAndSettingsMap.get(drawElement);
	}
}

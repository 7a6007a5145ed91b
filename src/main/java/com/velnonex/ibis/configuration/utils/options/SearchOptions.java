/*
 * Saves where the search tool window of the MyDoggy docking library sits. The anchor and the
 * window type are stored as strings, taken from toString() of ToolWindowAnchor.RIGHT and
 * ToolWindowType.DOCKED, so the stored text is the enum's string form rather than the enum itself.
 * The dock length, width, height and the X and Y coordinates all default to 0.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import org.noos.xing.mydoggy.ToolWindowAnchor;
import org.noos.xing.mydoggy.ToolWindowType;

public final class SearchOptions {

	private SearchOptions() {
	}

	/**
	 * Window anchor
	 */
	public static final StringProperty WindowAnchor = new StringProperty(
			"Search.Window.Anchor", ToolWindowAnchor.RIGHT.toString());

	/**
	 * Window type (docked / floating)
	 */
	public static final StringProperty WindowType = new StringProperty(
			"Search.Window.Type", ToolWindowType.DOCKED.toString());

	/**
	 * Dock length
	 */
	public static final IntegerProperty DockLength = new IntegerProperty(
			"Search.Window.DockLength", Integer.valueOf(0));
	
	/**
	 * Window Height
	 */
	public static final IntegerProperty WindowHeight = new IntegerProperty(
		"Search.Window.Height", Integer.valueOf(0));
	
	/**
	 * Window Width
	 */
	public static final IntegerProperty WindowWidth = new IntegerProperty(
		"Search.Window.Width", Integer.valueOf(0));

	/**
	 * Window coordinate X
	 */
	public static final IntegerProperty WindowCoordinateX = new IntegerProperty(
		"Search.Window.Coordinate.X", Integer.valueOf(0));

	/**
	 * Window coordinate Y
	 */
	public static final IntegerProperty WindowCoordinateY = new IntegerProperty(
		"Search.Window.Coordinate.Y", Integer.valueOf(0));
}

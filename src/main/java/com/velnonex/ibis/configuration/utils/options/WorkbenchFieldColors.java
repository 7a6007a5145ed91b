package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.ColorProperty;

import java.awt.Color;

/**
 * Static color settings for input fields in the client.
 */
public final class WorkbenchFieldColors {

	/**
	 * Never instantiated; it only groups the static color properties.
	 */
	private WorkbenchFieldColors() {};

	/**
	 * Color of the background of fields in the client which must be filled out.
	 */
	public static final ColorProperty MandatoryFieldBackground = new ColorProperty( "Colors.Fields.Mandatory",
			new Color(255,255,225),
			"ClientConfiguration.Colors.Fields.Mandatory.displayName",
			"ClientConfiguration.Colors.Fields.Mandatory.description");
	/**
	 * The color of the hint text that appears behind some textfields
	 */
	public static final ColorProperty HintTextColor = new ColorProperty( "Colors.Fields.Hint",
			new Color(172, 172, 172),
			"ClientConfiguration.Colors.Fields.Hint.displayName",
			"ClientConfiguration.Colors.Fields.Hint.description");
	/**
	 * The color of text that warns the user of something
	 */
	public static final ColorProperty Warning = new ColorProperty( "Colors.Fields.Warning",
			new Color(204, 0, 0),
			"ClientConfiguration.Colors.Fields.Warning.displayName",
			"ClientConfiguration.Colors.Fields.Warning.description");
}

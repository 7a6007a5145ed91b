/*
 * Settings for the XSLT mapper view: source and target table colors, a grid flag and grid color, a
 * flag with colors for marking new and modified nodes, command text and background colors, and the
 * last chosen module. Defaults come from shared Colors constants, TableColors.getGridColor or
 * fixed RGB values. Most entries reuse the stored name as their display key and add ".description"
 * for the description key. NodeNewColor and NodeModifiedColor start from the same constants as the
 * tree colors but are separate properties, so changing one does not change the other.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.configuration.ui.table.TableColors;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.ColorProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.awt.Color;

public final class XsltMapperOptions {
	
	/**
     * utility class - no instance
	 */
	private XsltMapperOptions() {
	}
	
	public static final ColorProperty TableSourceBackground = new ColorProperty(
			"XsltMapper.TableSourceBackground", Colors.SOURCE_TREE_BACKGROUND,
			"XsltMapper.TableSourceBackground",
			"XsltMapper.TableSourceBackground.description");

	public static final ColorProperty TableSourceForeground = new ColorProperty(
			"XsltMapper.TableSourceForeground", Colors.SOURCE_TREE,
			"XsltMapper.TableSourceForeground",
			"XsltMapper.TableSourceForeground.description");

	public static final ColorProperty TableTargetBackground = new ColorProperty(
			"XsltMapper.TableTargetBackground", Colors.TARGET_TREE_BACKGROUND,
			"XsltMapper.TableTargetBackground",
			"XsltMapper.TableTargetBackground.description");

	public static final ColorProperty TableTargetForeground = new ColorProperty(
			"XsltMapper.TableTargetForeground", Colors.TARGET_TREE,
			"XsltMapper.TableTargetForeground",
			"XsltMapper.TableTargetForeground.description");

	/**
	 * The grid is off by default.
	 */
	public static final BooleanProperty TableGrid = new BooleanProperty(
			"XsltMapper.TableGrid", false, "XsltMapper.TableGrid",
			"XsltMapper.TableGrid.description");

	/**
	 * The default is read from TableColors once, at class load.
	 */
	public static final ColorProperty TableGridColor = new ColorProperty(
			"XsltMapper.TableGridColor",
			TableColors.getGridColor(),
			"XsltMapper.TableGridColor",
			"XsltMapper.TableGridColor.description");

	/**
	 * On by default.
	 */
	public static final BooleanProperty MarkChangedAndNewNodes = new BooleanProperty(
			"XsltMapper.MarkChanges", true, "XsltMapper.MarkChanges",
			"XsltMapper.MarkChanges.description");

	public static final ColorProperty NodeNewColor = new ColorProperty(
			"XsltMapper.NodeNewColor", Colors.ITEM_NEW_COLOR,
			"XsltMapper.NodeNewColor",
			"XsltMapper.NodeNewColor.description");

	public static final ColorProperty NodeModifiedColor = new ColorProperty(
			"XsltMapper.NodeModifiedColor", Colors.ITEM_MODIFIED_COLOR,
			"XsltMapper.NodeModifiedColor",
			"XsltMapper.NodeModifiedColor.description");

	/**
	 * A fixed RGB default of 117, 109, 15.
	 */
	public static final ColorProperty CommandColor = new ColorProperty(
			"XsltMapper.CommandColor", new Color(117, 109, 15),
			"XsltMapper.CommandColor", "XsltMapper.CommandColor.description");

	/**
	 * Each trailing comment labels the argument on the line after it: name, default true,
	 * display-name key, description key. The background is on by default.
	 */
	public static final BooleanProperty ToggleCommandBackground = //$NON-NLS-1$
	new BooleanProperty(
	// name
			"XsltMapper.ToggleCommandBackground", // default
			true, // used as display name
			"XsltMapper.ToggleCommandBackground", // used as description
			"XsltMapper.ToggleCommandBackground.description");

	/**
	 * A fixed RGB default of 252, 252, 218.
	 */
	public static final ColorProperty CommandBackground = new ColorProperty(
			"XsltMapper.CommandBackground", new Color(252, 252, 218),
			"XsltMapper.CommandBackground",
			"XsltMapper.CommandBackground.description");

	/**
	 * Remembers the last module chosen in the explorer, and starts empty.
	 */
	public static final StringProperty WSExplorerLastChosenModule = //$NON-NLS-1$
	new StringProperty(
			"XsltMapper.WSExplorerLastChosenModule", "");
	
}

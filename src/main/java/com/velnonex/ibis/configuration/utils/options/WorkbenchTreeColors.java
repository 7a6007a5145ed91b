/*
 * Defines the configurable colors used to draw trees: row backgrounds for unselected and selected
 * rows, and item foregrounds per state (default, new, modified, incomplete), each with a selected
 * variant. Defaults come from fixed RGB values, from the current Swing look and feel through
 * UIManager, or from shared Colors constants. The UIManager lookups happen once when the class
 * loads, so a look and feel installed later does not change these defaults.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.utils.property.type.ColorProperty;

import java.awt.Color;

import javax.swing.UIManager;

public final class WorkbenchTreeColors {
	
	/**
     * utility class - no instance
	 */
	private WorkbenchTreeColors() {
	}
	
	/**
	 * Defaults to white.
	 */
	public static final ColorProperty BackgroundNotSelected = new ColorProperty(
			"Colors.Tree.BackgroundNotSelected", new Color(255, 255, 255),
			"ClientConfiguration.Colors.Tree.Background.NotSelected.displayName",
			"ClientConfiguration.Colors.Tree.Background.NotSelected.description");

	/**
	 * Read from the look and feel active at class load. UIManager.getColor returns null if that
	 * key is not defined.
	 */
	public static final ColorProperty BackgroundSelected = new ColorProperty(
			"Colors.Tree.BackgroundSelected",
			UIManager.getColor("Tree.selectionBackground"),
			"ClientConfiguration.Colors.Tree.Background.Selected.displayName",
			"ClientConfiguration.Colors.Tree.Background.Selected.description");

	/**
	 * Defaults to black.
	 */
	public static final ColorProperty DefaultItemForeground = new ColorProperty(
			"Colors.Tree.Foreground.DefaultItem",
			new Color(0, 0, 0),
			"ClientConfiguration.Colors.Tree.DefaultItem.displayName",
			"ClientConfiguration.Colors.Tree.DefaultItem.description");

	/**
	 * Like the selected background, this comes from UIManager at class load and can be null.
	 */
	public static final ColorProperty DefaultItemSelectedForeground = new ColorProperty(
			"Colors.Tree.Foreground.DefaultItemSelected",
			UIManager.getColor("Tree.selectionForeground"),
			"ClientConfiguration.Colors.Tree.DefaultItemSelected.displayName",
			"ClientConfiguration.Colors.Tree.DefaultItemSelected.description");

	/**
	 * New, modified and incomplete items start from Colors constants shared with other views.
	 */
	public static final ColorProperty NewItemForeground = new ColorProperty(
			"Colors.Tree.Foreground.NewItem",
			Colors.ITEM_NEW_COLOR,
			"ClientConfiguration.Colors.Tree.NewItem.displayName",
			"ClientConfiguration.Colors.Tree.NewItem.description");

	/**
	 * Uses the same default as the unselected variant, so a new item keeps its color when selected
	 * until a user changes one of them.
	 */
	public static final ColorProperty NewItemSelectedForeground = new ColorProperty(
			"Colors.Tree.Foreground.NewItemSelected",
			Colors.ITEM_NEW_COLOR,
			"ClientConfiguration.Colors.Tree.NewItemSelected.displayName",
			"ClientConfiguration.Colors.Tree.NewItemSelected.description");
	
	public static final ColorProperty ModifiedItemForeground = new ColorProperty(
			"Colors.Tree.Foreground.ModifiedItem",
			Colors.ITEM_MODIFIED_COLOR,
			"ClientConfiguration.Colors.Tree.ModifiedItem.displayName",
			"ClientConfiguration.Colors.Tree.ModifiedItem.description");

	/**
	 * Same default as ModifiedItemForeground, following the pattern used for new items.
	 */
	public static final ColorProperty ModifiedItemSelectedForeground = new ColorProperty(
			"Colors.Tree.Foreground.ModifiedItemSelected",
			Colors.ITEM_MODIFIED_COLOR,
			"ClientConfiguration.Colors.Tree.ModifiedItemSelected.displayName",
			"ClientConfiguration.Colors.Tree.ModifiedItemSelected.description");

	public static final ColorProperty IncompleteItemForeground = new ColorProperty(
			"Colors.Tree.Foreground.Incomplete",
			Colors.ITEM_INCOMPLETE_COLOR,
			"ClientConfiguration.Colors.Tree.IncompleteItem.displayName",
			"ClientConfiguration.Colors.Tree.IncompleteItem.description");

	/**
	 * Same default as IncompleteItemForeground.
	 */
	public static final ColorProperty IncompleteItemSelectedForeground = new ColorProperty(
			"Colors.Tree.Foreground.IncompleteItemSelected",
			Colors.ITEM_INCOMPLETE_COLOR,
			"ClientConfiguration.Colors.Tree.IncompleteItemSelected.displayName",
			"ClientConfiguration.Colors.Tree.IncompleteItemSelected.description");

	
}

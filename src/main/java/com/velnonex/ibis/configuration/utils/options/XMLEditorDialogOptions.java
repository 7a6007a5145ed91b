/*
 * Settings for the XML editor dialog: the last opened file, a file history list, the window
 * bounds, a maximum file size and a line-wrap flag. The last two carry display and description
 * keys for a configuration page.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.BoundsProperty;
import com.velnonex.ibis.utils.property.type.FileSizeProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

public final class XMLEditorDialogOptions {
	
	/**
     * utility class - no instance
	 */
	private XMLEditorDialogOptions() {
	}

	public static final StringProperty LastFile = new StringProperty(
			"XMLEditorDialogOptions.LastFile", ""); //$NON-NLS-1$
	
	public static final ListProperty FileHistory = new ListProperty(
			"XMLEditorDialogOptions.FileHistory");
	
	/**
	 * Defaults are x and y of -1, width 600 and height 400.
	 */
	public static final BoundsProperty Bounds = new BoundsProperty(
			"XMLEditorDialogOptions.Bounds", -1, -1, 600, 400); //$NON-NLS-1$

	/**
	 * The default limit is given as the text "2MB", not as a byte count.
	 */
	public static final FileSizeProperty MaxFileSize = new FileSizeProperty(
			"XMLEditorDialogOptions.MaxFileSize", "2MB", "ClientConfigurationXMLEditorMaxFileSize", "ClientConfigurationXMLEditorMaxFileSizeDesc"); //$NON-NLS-1$
	
	/**
	 * Line wrap is off by default.
	 */
	public static final BooleanProperty LINE_WRAP = new BooleanProperty(
			"XMLEditorDialogOptions.LineWrap", false, "ClientConfiguration.XMLEditor.LineWrap", "ClientConfiguration.XMLEditor.LineWrap.Desc");

}

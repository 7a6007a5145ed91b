/*
 * Limits the file chooser to files ending in .xpdl and labels the filter with the localized XPDL
 * files text.
 */
package com.velnonex.ibis.configuration.wizards.imports.xpdl;

import com.velnonex.ibis.configuration.ui.filechooser.IBISFileFilter;
import com.velnonex.ibis.configuration.utils.BasePanel;

/**
 * File filter for XPDL files.
 */
public class XPDLFileFilter extends IBISFileFilter {

	private static final String FILE_EXTENSION_XPDL = ".xpdl";

	public XPDLFileFilter() {
		super(FILE_EXTENSION_XPDL, BasePanel.getLangString("XPDLFiles"));
	}
}

/*
 * Limits file choosers to names ending in ".xml", labelled with the localized rule-file
 * description.
 */
package com.velnonex.ibis.configuration.ruleeditor;

import com.velnonex.ibis.configuration.ui.filechooser.IBISFileFilter;
import com.velnonex.ibis.configuration.utils.BasePanel;

public class EDIRuleFileFilter extends IBISFileFilter {
	private static final String FILE_EXTENSION_XML = ".xml";

	public EDIRuleFileFilter() {
		super(FILE_EXTENSION_XML, BasePanel
				.getLangString("RERuleFilesXMLDescription"));
	}
} // : EDIRuleFileFilter

/*
 * Delimiters wizard page for the EDI-to-XML adapter: it sets adapter type 2 on the inherited
 * delimiter panel and supplies its own title and description.
 */
package com.velnonex.ibis.plugins.edi.ui.wizards.module;

import com.velnonex.ibis.plugins.edi.ui.utils.EDIUIUtil;

public class EDIXMLDelimitersPanel extends EDIDelimitersPanel {
	
	public EDIXMLDelimitersPanel() {
		setAdapterType(2);
	}
	
	@Override
	public String getDescription() {
		return EDIUIUtil.getLangString("EDIAdapter.Delimiter.Panel.Description");
	}

	@Override
	public String getTitle() {
		return EDIUIUtil.getLangString("EDIAdapter.Delimiter.Panel.Title");
	}
	
	
}

/*
 * Reuses the EDI delimiters panel, switching it to the XML-EDI adapter type in the constructor and
 * taking its title and description texts from the XML-EDI language keys.
 */
package com.velnonex.ibis.plugins.edi.ui.wizards.module;

import com.velnonex.ibis.plugins.edi.ui.utils.EDIUIUtil;

/**
 * Delimiters step of the XML-EDI adapter, shown after its additional settings panel.
 */
public class XMLEDIDelimitersPanel extends EDIDelimitersPanel {

	public XMLEDIDelimitersPanel() {
		setAdapterType(ADAPTER_TYPE_XML_EDI);
	}

	@Override
	public String getDescription() {
		return EDIUIUtil.getLangString("XMLEDIAdapter.Delimiter.Panel.Description");
	}

	@Override
	public String getTitle() {
		return EDIUIUtil.getLangString("XMLEDIAdapter.Delimiter.Panel.Title");
	}
}

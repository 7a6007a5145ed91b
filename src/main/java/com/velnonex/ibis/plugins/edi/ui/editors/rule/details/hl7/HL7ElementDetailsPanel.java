/*
 * Swaps the element details' type panel for an HL7CustomTypePanel, so HL7 elements can also pick a
 * free-text custom type.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.rule.details.hl7;

import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.ElementDetailsPanel;
import com.velnonex.ibis.plugins.edi.ui.editors.rule.details.panels.BaseTypePanel;

public class HL7ElementDetailsPanel extends ElementDetailsPanel{

	@Override
	protected BaseTypePanel createTypePanel() {
		return new HL7CustomTypePanel();
	}
}

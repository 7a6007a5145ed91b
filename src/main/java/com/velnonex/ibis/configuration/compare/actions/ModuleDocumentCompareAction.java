/*
 * A toolbar action that shows two XML strings side by side in an XmlDiffPanel dialog owned by the
 * result table's parent. Both strings are fixed at construction and are only checked and parsed
 * when the action runs.
 */
package com.velnonex.ibis.configuration.compare.actions;

import com.velnonex.ibis.configuration.compare.CompareResultTable;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.xmltree.XmlDiffPanel;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.event.ActionEvent;
import java.io.StringReader;

public class ModuleDocumentCompareAction extends AbstractToolsetAction  {

	private final CompareResultTable compareResultTable;
	private final String sourceXML;
	private final String targetXML;

	public ModuleDocumentCompareAction(CompareResultTable compareResultTable, String sourceXML, String targetXML) {
		this.compareResultTable = compareResultTable;
		this.sourceXML = sourceXML;
		this.targetXML = targetXML;
	}

	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		// The null checks come first, so XmlUtil.isXml is never called with null. If either string
		// is missing or is not XML, perform does nothing and shows no message.
		boolean validXml = null != targetXML && null != sourceXML && XmlUtil.isXml(sourceXML) && XmlUtil.isXml(targetXML);
		if (validXml){
			XmlDiffPanel diffPanel = new XmlDiffPanel();

			diffPanel.setDocuments(
					XmlUtil.getDocument(new StringReader(sourceXML)),
                    XmlUtil.getDocument(new StringReader(targetXML)));
			diffPanel.showDialog(compareResultTable.getParent());
		}
	}
}

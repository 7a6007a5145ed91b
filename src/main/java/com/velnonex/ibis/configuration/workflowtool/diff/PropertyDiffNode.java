/*
 * Represents a changed set of properties in a diff list: it always reports the Changed type, shows
 * the supplied table inside a scroll pane as its details, and labels itself through a localized
 * text built from the reference id and an optional element name set after construction.
 */
package com.velnonex.ibis.configuration.workflowtool.diff;

import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;

public class PropertyDiffNode implements DiffNode {

	/**
	 * Stays null until setDiffAlgorithmMode is called, since the constructor does not set it.
	 */
	private DiffAlgorithmMode diffAlgorithmMode;
	private String referenceId;
	private JTable diffTable;
	private String elementName;
	
	public PropertyDiffNode(JTable theDiffTable, String theReferenceId) {
		diffTable = theDiffTable;
		referenceId = theReferenceId;
	}
	
	@Override
	public final JComponent getDetailsComponent() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(ScrollPaneFactory.createScrollPane(diffTable), BorderLayout.CENTER);
		return panel;
	}
	
	@Override
	public DiffAlgorithmMode getDiffAlgorithmMode() {
	    return diffAlgorithmMode;
	}
	
	@Override
	public final DiffType getDiffType() {
		return DiffType.Changed;
	}

	@Override
	public String getElementName() {
		return elementName;
	}
	
	@Override
	public final String getReferenceId() {
		return referenceId;
	}

	@Override
	public final String getTextualRepresentation() {
		// With element name "Task" and reference id "R7" the argument becomes "Task (R7)"; without
		// a name it is just "R7".
		String referenceString = referenceId;
		if (elementName != null) {
			referenceString = elementName + " (" + referenceId + ")";
		}
		return BasePanel.getLangString("diff.module.list.properties", referenceString);
	}

	@Override
	public final boolean hasDetailsComponent() {
		return true;
	}
	
	@Override
	public void setDiffAlgorithmMode(DiffAlgorithmMode theDiffAlgorithm) {
	    diffAlgorithmMode = theDiffAlgorithm;
	}

	public final void setElementName(String theElementName) {
		elementName = theElementName;
	}
}

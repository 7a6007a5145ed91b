/*
 * Builds a titled group of three labelled text fields for a GDV element: part number, version and
 * branch. Each label text is looked up by a language key and gets a colon appended, and each field
 * is given a component name through withName. The constructor passes the localized title to the
 * group panel and then lays out the rows. GDVSegmentDetailsPanel hands the selected XML element
 * node to setNode.
 */
package com.velnonex.ibis.plugins.edi.ui.editors.rule.details.gdv;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlElementTreeNode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.plugins.edi.ui.utils.EDIUIUtil;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;

/**
 * Panel to add general options to each GDV element
 */
public class GDVOptionsPanel extends DialogGroupPanel {

	private IBISJTextField txtGDVPartNumber;
	private IBISJTextField txtGDVVersion;
	private IBISJTextField txtGDVBranch;

	public GDVOptionsPanel() {
		// The title has to go to the super constructor, which runs before init adds any rows to
		// this group panel.
		super(BasePanel.getLangString("EDIAdapter.Details.Panel.GDV.Options.Title"));
		init();
	}

	private void init() {
		JLabel lblGDVPartNumber = new JLabel(EDIUIUtil.getLangString("EDIAdapter.Details.Panel.GDV.Options.Part")+":");
		txtGDVPartNumber = IBISComponentFactory.createTextField().withName("GdvSegmentPart");
		txtGDVPartNumber.addKeyListener(new KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent e) {
			};
		});
		JLabel lblGDVVersion = new JLabel(EDIUIUtil.getLangString("EDIAdapter.Details.Panel.GDV.Options.Version")+":");
		txtGDVVersion = IBISComponentFactory.createTextField().withName("GdvVersion");
		txtGDVVersion.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
			};
		});
		JLabel lblGDVBranch = new JLabel(EDIUIUtil.getLangString("EDIAdapter.Details.Panel.GDV.Options.Branch")+":");
		txtGDVBranch = IBISComponentFactory.createTextField().withName("GdvSparte");
		txtGDVBranch.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
			};
		});

		// Rows appear top to bottom in call order: part number, version, branch.
		addAsRow(lblGDVPartNumber, txtGDVPartNumber);
		addAsRow(lblGDVVersion, txtGDVVersion);
		addAsRow(lblGDVBranch, txtGDVBranch);
	}
	
	public void setNode(XmlElementTreeNode node) {
	}

}

/*
 * Wizard step where the user picks an RFC/BAPI template or an IDoc template. Both radio buttons
 * share one listener that re-routes the wizard on each click, and savePanel stores the choice in
 * the model.
 */
package com.velnonex.ibis.plugins.sap.explorer;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.plugins.sap.base.PropertyNames;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

public class ExplorerIDocOrRFCPanel extends DefaultWizardBasePanel implements PropertyNames {
	
	/**
	 * The only state the panel keeps. It is assigned in createChooseTemplateTypePanel, so
	 * savePanel and setNextPanel need initializePanel to have run first.
	 */
	private IBISJRadioButton idocTemplate;
	
	public ExplorerIDocOrRFCPanel() {
		setTitle(getLangString("BapiExplorer.KindOfTemplate.title"));
		setDescription(getLangString("BapiExplorer.KindOfTemplate.description"));
	}

	@Override
	protected void initializePanel() {
		JPanel wizardPanel = new JPanel(new RowLayout());
		wizardPanel.add(createChooseTemplateTypePanel());
		addScrollable(wizardPanel);
	}
	
	private DialogGroupPanel createChooseTemplateTypePanel() {
		ActionListener rbListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Routing is updated on each click, so the next step always matches the current
				// choice before anything is saved.
				setNextPanel();
			}			
		};
		
		// The true argument creates this button selected, so RFC is the starting choice.
		IBISJRadioButton rfcTemplate = IBISComponentFactory.createRadioButton(
				getLangString("BapiExplorer.KindOfTemplate.bapi"), true).withName("BapiTemplate");
		rfcTemplate.addActionListener(rbListener);
		
		idocTemplate = IBISComponentFactory.createRadioButton(
				getLangString("BapiExplorer.KindOfTemplate.idoc")).withName("IDocTemplate");
		idocTemplate.addActionListener(rbListener);
		
		ComponentUtils.group(rfcTemplate, idocTemplate);
		
		DialogGroupPanel panel = new DialogGroupPanel(getLangString("BapiExplorer.KindOfTemplate.groupTitle"));
		panel.addAsRow(rfcTemplate);
		panel.addAsRow(idocTemplate);
		
		return panel;
	}

	@Override
	protected void prepareComponents() {

	}

	@Override
	public WizardErrors validatePanel() {
		// Null means no errors, as in the search panel, so this step never blocks moving on.
		return null;
	}

	@Override
	public void savePanel() {
		// Any state other than IDoc selected, including the starting one, is saved as "RFC".
		getModel().setProperty("KindOfTemplate", idocTemplate.isSelected() ? "IDOC" : "RFC");
	}

	@Override
	protected void setNextPanel() {
		// With IDoc selected the step after "IDocOrRFCPanel" is "SearchIDocPanel". Otherwise it is
		// "SearchAndSelectPanel", the name the search panel uses for itself.
		getSequenceManager().setNext("IDocOrRFCPanel", idocTemplate.isSelected() ? "SearchIDocPanel"
				: "SearchAndSelectPanel");
	}


}

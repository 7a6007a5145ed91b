/*
 * Builds a tool pane with three tabs, for partner links, correlation sets and a WSDL definition;
 * each panel is read-only unless the pane is in edit mode. The panels list holds the panels in tab
 * order, so a tab index doubles as a list index. When the selected tab changes, a listener saves
 * the panel being left, loads the workflow into the newly selected panel and makes it the active
 * panel. The tabs are built in lazyConstructorInternal, not in the constructor.
 */
package com.velnonex.ibis.configuration.workflowtool.el;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.el.correlation.CorrelationSetsPanel;
import com.velnonex.ibis.configuration.workflowtool.twf.WorkflowPropertiesRelatedToolPane;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ELDefinitionsToolPane extends WorkflowPropertiesRelatedToolPane {

	private static final long serialVersionUID = 1L;
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(ELDefinitionsToolPane.class);
	
	/**
	 * Must stay in the same order as the mainTabbedPane.add calls, because the listener looks up
	 * panels by tab index.
	 */
	List<ELDefinitionsToolPanePanel> panels = new ArrayList<ELDefinitionsToolPanePanel>();
	/**
	 * Stays -1 until the tabs exist; after that it is the index of the last shown tab and tells
	 * the listener which panel to save.
	 */
	int previouslySelectedTabIndex = -1;

	public ELDefinitionsToolPane(DrawSurface theDrawSurface, WizardMode theMode) {
		super(theDrawSurface, theMode);
	}
	
	@Override
	protected void lazyConstructorInternal() {
		// Creates the main tab pane.
		final IBISJTabbedPane mainTabbedPane = IBISComponentFactory.createTabbedPane().withName("Main"); // NOI18N
		mainTabbedPane.setTabPlacement(JTabbedPane.TOP);
		add(mainTabbedPane, BorderLayout.CENTER);
		
		// Creates main panel and dependent panels.
		PartnerLinksPanel partnerLinksPanel = new PartnerLinksPanel(drawSurface, !isModeEdit());
		
		// Wrapped in a JScrollPane when added as a tab, but the list holds the panel itself, so
		// save and setData reach it directly.
		CorrelationSetsPanel correlationSetsPanel = new CorrelationSetsPanel(drawSurface, !isModeEdit());
		
		WSDLDefinitionPanel wsdlPanel = new WSDLDefinitionPanel(!isModeEdit());
		
		// Adds panels as tabs to main tabbed pane.
		mainTabbedPane.add(BasePanel.getLangString("Designer.PartnerLinksWindow"), partnerLinksPanel); // NOI18N
		mainTabbedPane.add(BasePanel.getLangString("Designer.CorrelationSets"),new JScrollPane(correlationSetsPanel)); // NOI18N
		mainTabbedPane.add(BasePanel.getLangString("Designer.WSDLDefinition"), wsdlPanel); // NOI18N
		
		panels.add(partnerLinksPanel);
		panels.add(correlationSetsPanel);
		panels.add(wsdlPanel);
		
		// The first tab starts out active without setData being called for it here.
		setActivePanel(partnerLinksPanel);
		previouslySelectedTabIndex = 0;
		
		// Creates tab change listener for tab pane to update and save data.
		ChangeListener mainTabbedPaneChangeListener = new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {			
				Object source = e.getSource();
				if (source instanceof IBISJTabbedPane) {
					IBISJTabbedPane pane = (IBISJTabbedPane)source;
					
					int selectedTabIndex = pane.getSelectedIndex();
					// A repeated event on the same tab neither saves nor reloads. For example,
					// going from tab 0 to tab 2 saves the partner links panel, then loads the
					// workflow into the WSDL panel.
					if (selectedTabIndex != previouslySelectedTabIndex) {
						Tracer.debug("tab changed");
						if (previouslySelectedTabIndex > -1) {
							panels.get(previouslySelectedTabIndex).save();
						}
						
						if (selectedTabIndex > -1) {
							panels.get(selectedTabIndex).setData(workflow);
						}
					}
					
					// The active panel and the stored index are updated even when the tab did not
					// change.
					setActivePanel(panels.get(selectedTabIndex));
					previouslySelectedTabIndex = selectedTabIndex;
				}
			}
		};
		
		// The listener is added after all three tabs, so adding them does not trigger a save or a
		// load.
		mainTabbedPane.addChangeListener(mainTabbedPaneChangeListener);
	}

}

/*
 * Shows a report tree, built from the statistics panel, that the user can drag from. It is built
 * only the first time the tool window becomes visible and is reloaded from the server on each
 * later showing. Both the lazy constructor and new-workflow hooks are left empty, so
 * `toolWindowSetVisible` is the only entry point.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd;

import com.velnonex.ibis.configuration.statistic.StatistikPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.factories.PanelFactory;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractToolPane;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

public class BPDReportsTreeForDragAndDropToolPane extends AbstractToolPane
{

	/**
	 * Stays null until the window is first shown; its state picks build or reload.
	 */
	private BPDReportsTreeForDragAndDrop bpdLinkReportsTreeForDragAndDrop;

	public BPDReportsTreeForDragAndDropToolPane(DrawSurface drawSurface)
	{
		super(drawSurface, WizardMode.EDIT);
	}

	@Override
	protected void lazyConstructor() 
	{
		
	}

	@Override
	public void newWorkflowArrived(I_Workflow workflow) 
	{
		
	}

	@Override
	public void toolWindowSetVisible(boolean visible) 
	{
		if(visible)
		{
			// First showing: build the tree, wrap it in a scrollable info panel with a raised
			// bevel border, and add it at the centre.
			if(bpdLinkReportsTreeForDragAndDrop == null)
			{
				bpdLinkReportsTreeForDragAndDrop = new BPDReportsTreeForDragAndDrop(BasePanel.getStatistikPanel());
				IBISJPanel decoPanel = PanelFactory.createScrollableInfoPanel("Decoration", BasePanel.getLangString("UserWorkflowTreeInfo"), bpdLinkReportsTreeForDragAndDrop, BorderFactory.createBevelBorder(BevelBorder.RAISED, UIManager.getColor("TabbedPane.highlight"), UIManager.getColor("TabbedPane.darkShadow")));

				this.add(decoPanel, BorderLayout.CENTER);				
			}
			else
			{
				// Later showings keep the same panel but refill the tree with a fresh report list
				// from the server.
				bpdLinkReportsTreeForDragAndDrop.reloadTree(StatistikPanel.getAllReportsFromServer());
			}
		}	
	}

}

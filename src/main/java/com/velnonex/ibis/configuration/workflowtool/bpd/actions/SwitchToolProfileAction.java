/*
 * Activates a tool profile in the tools pane of one diagram editor. The profile is first stored as
 * last used in the given workspace property. A fixed set of diagram identifier strings then picks
 * the editor whose tools pane receives the profile.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager;
import com.velnonex.ibis.configuration.workflowtool.designer.AbstractToolsPane;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.awt.event.ActionEvent;

public class SwitchToolProfileAction extends AbstractToolsetAction {

	private ToolProfilesManager.ToolProfile toolProfile;
	private String diagramIdentifier;
	/**
	 * Workspace property that receives the chosen profile's identifier on every run.
	 */
	private StringProperty workSpacePropertyOfLastUsedProfile;

	public SwitchToolProfileAction(ToolProfilesManager.ToolProfile p, String identifier, StringProperty workSpacePropertyOfLastUsedProfile) {
		super(p.getDisplayName());
		this.toolProfile = p;
		this.diagramIdentifier = identifier;
		this.workSpacePropertyOfLastUsedProfile = workSpacePropertyOfLastUsedProfile;
	}

	public ToolProfilesManager.ToolProfile getToolProfile() {
		return toolProfile;
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		// Written before the editor lookup, so the profile is remembered even when the identifier
		// matches no editor.
		WorkSpace.setStringProperty(workSpacePropertyOfLastUsedProfile, toolProfile.getIdentifier()); // remember last used profile
		DrawSurface relevantDrawSurface = null;
		// The matches are exact, except for "System Diagram Designer", which ignores case; an
		// unknown identifier leaves the surface null, and nothing is switched.
		if ("BPD".equals(diagramIdentifier)) {
			relevantDrawSurface = BasePanel.getWorkflowPanel().getDrawPanelBPDEdit();
		} else if ("Process Maps".equals(diagramIdentifier)) {
			relevantDrawSurface = BasePanel.getWorkflowPanel().getDrawPanelProcessMapEdit();
		} else if ("System Diagram Designer".equalsIgnoreCase(diagramIdentifier)) {
			relevantDrawSurface = BasePanel.getWorkflowPanel().getDrawPanelSystemDiagramEdit();
		} else if ("Organigram Designer".equals(diagramIdentifier)) {
			relevantDrawSurface = BasePanel.getWorkflowPanel().getDrawPanelOrganigramEdit();
		} else if ("Resource Diagram Designer".equals(diagramIdentifier)) {
			relevantDrawSurface = BasePanel.getWorkflowPanel().getDrawPanelResourceDiagramEdit();
		}
		if (relevantDrawSurface != null) {
			// The pane registered under "Designer.ToolsWindow" is cast to AbstractToolsPane and
			// then shown the profile's tools.
			AbstractToolsPane tp = (AbstractToolsPane) relevantDrawSurface.getToolPane("Designer.ToolsWindow");
			tp.setContent(toolProfile);
		}

	}

}

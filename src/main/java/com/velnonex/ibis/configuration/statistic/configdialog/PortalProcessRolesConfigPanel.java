/*
 * Adapts PortalProcessRolesPanel to a ReportConfig. It preselects the config's portal process
 * roles, marks the report folder's roles as superior, and on store writes the current selection
 * back to the config.
 */
package com.velnonex.ibis.configuration.statistic.configdialog;

import com.velnonex.ibis.configuration.workflowtool.dialogs.PortalProcessRolesPanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.charts.ReportConfig;

import java.util.ArrayList;
import java.util.List;

public class PortalProcessRolesConfigPanel extends PortalProcessRolesPanel {
		
	static IBISTracer Tracer = IBISTracer.getTracer(PortalProcessRolesConfigPanel.class);

	private ReportConfig myConfig;
	
	public PortalProcessRolesConfigPanel(List<String> portalProcessRoles, ReportConfig config) {
		// Any exception during setup is logged and not rethrown, so the panel may be left without
		// the config's selections.
		super(portalProcessRoles);
		Tracer.log("PortalProcessRolesConfigPanel: ");
		try {
			myConfig = config;
			init();
			initFields();
		} catch (Exception ex) {
			Tracer.log(ex);
		}
	}
		
	
	/**
	 * Always returns null: any selection is accepted.
	 */
	public String validateData() {
		return null;
	}
	
	
	private void init() {
	}

	private void initFields() {
		setSelectedPortalProcessRoles(myConfig.getPortalProcessRoles());
        setSuperiorPortalProcessRoles(myConfig.getReportFolderPortalProcessRoles());
	}


	
	public void storeConfig(ReportConfig config) {
		Tracer.log("storeConfig()");
		// Each selected role is logged before the list is written into myConfig.
		ArrayList<String> list = getSelectedPortalProcessRoles();
		for (int i = 0; i < list.size(); i++) {
			String s = list.get(i);
			Tracer.log("Role:" + s);
		}
		myConfig.setPortalProcessRoles(list);

	}

	
}

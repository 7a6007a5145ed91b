/*
 * Final wizard step for assigning portal process roles to a report. It loads the available roles
 * from PortalUtil, hands them to a PortalProcessRolesConfigPanel, and on save stores the selection
 * into the shared config. It never reports validation errors and names no following step.
 */
package com.velnonex.ibis.configuration.statistic.configdialog;

import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.portal.PortalUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.charts.ReportConfig;

import java.util.ArrayList;
import java.util.List;

public class PortalProcessRolesWizardPanel extends DefaultWizardBasePanel  {
		
	private final ReportConfig myConfig;
	private PortalProcessRolesConfigPanel myPanel;
	private static final IBISTracer Tracer = IBISTracer.getTracer(PortalProcessRolesWizardPanel.class);
	
	public PortalProcessRolesWizardPanel(ReportConfig config) {
		setTitle(getLangString("AssignProcessRoles.dialog.title"));
		setDescription(getLangString("AssignProcessRoles.dialog.description"));
		myConfig = config;
		List<String> portalProcessRoles = new ArrayList<String>();
		try {
			// If the roles cannot be fetched, the error is logged and the panel is built with the
			// empty list.
			portalProcessRoles = PortalUtil.getPortalProcessRoles();
		} catch (VelnonexException ex) {
			Tracer.log(ex);
		}
		myPanel = new PortalProcessRolesConfigPanel(portalProcessRoles, myConfig);
		myPanel.setSuperiorPortalProcessRoles(myConfig.getReportFolderPortalProcessRoles());
	}
	

	@Override
	protected void initializePanel() {
		add(myPanel);
	}

	@Override
	protected void prepareComponents() {
		
	}

	@Override
	public WizardErrors validatePanel() {

		// Null means that no errors were found, so this step never blocks the wizard.
		return null;
	}

	@Override
	public void savePanel() {
		myPanel.storeConfig(myConfig);	
	}

	@Override
	protected void setNextPanel() {
	}
}

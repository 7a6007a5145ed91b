/*
 * Supplies the remote-system step of the repository deploy wizard. It offers a "Global" target
 * ahead of the inherited deployment groups and restores and saves the list of remote systems as
 * one workspace string-list property. Before the step is accepted, it tests the selected systems
 * against the server. Each saved row joins the selection flag, URL, login, ciphered password and
 * user/group with "@@@". loadRemoteSystems reads back the same five-part order that
 * storeRemoteSystems writes.
 */
package com.velnonex.ibis.configuration.wizards.deployments.repository;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.wizards.deployments.AbstractRemoteSystemsWizardPanel;
import com.velnonex.ibis.configuration.wizards.deployments.DeploymentInEntry;
import com.velnonex.ibis.server.repository.RemoteSystem;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.StringListProperty;

import java.util.ArrayList;
import java.util.List;

public class RepositoryRemoteSystemsWizardPanel extends AbstractRemoteSystemsWizardPanel {

    private static final IBISTracer Tracer = IBISTracer
            .getTracer(RepositoryRemoteSystemsWizardPanel.class);

    /**
     * Both loadRemoteSystems and storeRemoteSystems use this key, so changing it orphans rows
     * already saved under the old one.
     */
    private static final String WORKSPACE_PROPERTY_KEY_LAST_IS_DEPLOY = "Last.IS.Repository.Deploy";

    @Override
    protected List<DeploymentInEntry> getDeploymentGroups() {
       List<DeploymentInEntry> groups = super.getDeploymentGroups();
       // Index 0 makes "Global" the first group offered, ahead of every group from the superclass.
       groups.add(0, new DeploymentInEntry("Global", "Global"));
       return groups;
    }

    @Override
    protected String[] getDescriptionType() {
        String[] types = new String[1];
        types[0] = getLangString("RepositoryTagListWizardPanel.Type.Files"); // only FILE
        return types;
    }

    @Override
    public List<RemoteSystem> loadRemoteSystems() {
        // This property object is passed to the workspace lookup with an empty array as its value.
        StringListProperty lastISDeploy = new StringListProperty(WORKSPACE_PROPERTY_KEY_LAST_IS_DEPLOY, new String[0]);

        StringListProperty slp = (StringListProperty) WorkSpace.getProperty(lastISDeploy);

        String[] rows = slp.toArray();

        boolean isSaveAndPreselectDeploymentEnabled =
        	WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.SaveAndPreselectDeployment);

        List<RemoteSystem> remoteSystemList = new ArrayList<RemoteSystem>();
        for (String row : rows) {
            List<String> parts = StringUtil.explode("@@@", row);
            // Rows with fewer than five parts are skipped, and any parts after the fifth are
            // ignored. For example, "true@@@u@@@admin@@@p@@@group" gives a selected system with
            // URL u, login admin, ciphered password p and group "group".
            if (parts.size() >= 5) {

            	// Only with the save-and-preselect option enabled does an empty user/group become
            	// "user"; otherwise the empty string is kept.
            	if(isSaveAndPreselectDeploymentEnabled && parts.get(4).isEmpty()) {
            		// entries without a stored user/group default to "user"
            		parts.set(4, "user");
            	}

                RemoteSystem rs = new RemoteSystem(parts.get(1), parts.get(2), PropertyHelper
                        .decipherPassword(parts.get(3)), parts.get(4));
                // parseBoolean gives false for anything other than "true" (ignoring case), so a
                // damaged flag leaves the system unselected.
                rs.setSelected(Boolean.parseBoolean(parts.get(0)));
                remoteSystemList.add(rs);
            }
        }
        return remoteSystemList;
    }

    @Override
    protected void storeRemoteSystems(List<RemoteSystem> allRemoteSystems) {
        List<String> rows = new ArrayList<String>();
        for (RemoteSystem rs : allRemoteSystems) {
            // The part order here must match the indexes read in loadRemoteSystems.
            String[] parts = new String[] { String.valueOf(rs.isSelected()), rs.getUrl(),
                    rs.getLogin(), PropertyHelper.cipherPassword(rs.getPassword()), rs.getUserOrGroup() };
            rows.add(StringUtil.implode("@@@", parts));
        }

        StringListProperty slp = new StringListProperty(WORKSPACE_PROPERTY_KEY_LAST_IS_DEPLOY, new String[0]);

        // The whole stored list is replaced, so systems missing from allRemoteSystems drop out of
        // the workspace.
        slp.setValue(rows.toArray(new String[rows.size()]));
        WorkSpace.setProperty(slp);
        WorkSpace.saveProperties();
    }

    @Override
    public WizardErrors validatePanel() {
         WizardErrors errors = super.validatePanel();
        // The server test runs only when the base checks found no errors.
        if (errors.existErrors())
            return errors;

        // do more error checking by testing the remote systems
        try {
            I_IBISClientInterface ibisClient = IBISClient.getInstanceIgnoreConnectionErrors();
            RepositoryClient client = new RepositoryClient(ibisClient, CurrentUser.getName(), CurrentUser.getClientUID(),
                    CurrentUser.getUsedAdditionalUserGroup());
            client.testDeployment(getSelectedRemoteSystems());
        } catch (VelnonexException e) {
            Tracer.error("validatePanel()", e);
            // Only a VelnonexException is turned into a wizard error; other exceptions pass to the
            // caller.
            errors.addError(parseExceptionMessage(e.getMessage()));
        }
        return errors;
    }
}

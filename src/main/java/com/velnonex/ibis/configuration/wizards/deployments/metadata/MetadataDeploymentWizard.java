/*
 * Drives a metadata deployment to chosen remote systems as the metadata variant of
 * AbstractDeploymentWizard. doDeploy builds a MetadataClient for the current user, pre-checks the
 * target systems, collects the selected metadata keys from the tree nodes and starts the
 * deployment. It reads the overwrite flag that MetadataRemoteSystemsWizardPanel stored in the
 * wizard model during savePanel. The tag list panel is built with HEAD preselected, while
 * shouldDisplayTagListPanel reports false.
 */
package com.velnonex.ibis.configuration.wizards.deployments.metadata;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.admin.metadataregistry.MetadataClient;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.wizards.AbstractTagListWizardPanel;
import com.velnonex.ibis.configuration.wizards.deployments.AbstractDeploymentWizard;
import com.velnonex.ibis.configuration.wizards.deployments.module.ModuleTagListWizardPanel;
import com.velnonex.ibis.server.repository.RemoteSystem;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.protocol.WizardProtocol;

import java.util.HashSet;
import java.util.List;

public class MetadataDeploymentWizard extends AbstractDeploymentWizard {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor to create a MetadataDeployment Wizard
	 * 
	 * @param moduleTreeNodes
	 *            the list of tree nodes
	 */
	public MetadataDeploymentWizard(List<String> moduleTreeNodes) {
		super(moduleTreeNodes, null);
	}

	/**
	 * Gets called from parent class AbstractDeploymentWizard
	 * 
	 * @param remoteSystemList
	 *            the remote systems
	 * @param tagName
	 *            the tag name
	 */
	@Override
	protected void doDeploy(List<RemoteSystem> remoteSystemList, String tagName) {

		MetadataClient mdClient = new MetadataClient(IBISClient.getInstance(), CurrentUser
				.getName(), CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
		try {
			// A failed pre-check ends the method here, without starting the deployment or showing
			// a report.
			mdClient.testDeployment(remoteSystemList);
		} catch (VelnonexException e1) {
			return;
		}
		// build set with selected meta data
		HashSet<String> metadataToDeploy = new HashSet<String>();
		List<?> treeNodes = getTreeNodes();
		// A node list that is exactly the single entry "@@@" adds nothing, so initDeployment
		// receives an empty set; otherwise every String node is added, other node types are
		// skipped and duplicate keys collapse in the HashSet.
		if (!(treeNodes.size() == 1 && "@@@".equals(treeNodes.get(0)))) {
			// add only tree nodes representing meta data elements defined by keys
			for (Object next : getTreeNodes()) {
				if (next instanceof String) {
					metadataToDeploy.add((String) next);
				}
			}
		}
		try {
			// The overwrite flag falls back to false when the panel never stored it in the model.
			mdClient.initDeployment(remoteSystemList, metadataToDeploy,
					getModel().getBoolProperty(MetadataRemoteSystemsWizardPanel.OVERWRITE_METADATA_ON_DEPLOYMENT, false));
		} catch (VelnonexException e) {
			// Any failure while building or showing the report is swallowed so that it never
			// propagates out of doDeploy; the deployment itself has already failed at this point.
			try {
				WizardProtocol wizardProtocol = getReport(e);
				if (wizardProtocol != null) {
					showReport(e);
				}
			} catch (Exception e2) {
				// report could not be created, ignored
			}
			return;
		}
		return;
	}

	/**
	 * Returns the Wizard Panel
	 * 
	 * @return the remote systems wizard panel
	 */
	@Override
	protected MetadataRemoteSystemsWizardPanel getDeploymentWizardPanel() {
		return new MetadataRemoteSystemsWizardPanel((List<String>) this.getTreeNodes());
	}

	@Override
	protected AbstractTagListWizardPanel getTagListWizardPanel() {
		String selectedTagName = "HEAD";
		return new ModuleTagListWizardPanel(getTagList(), selectedTagName);
	}

	@Override
	protected boolean shouldDisplayTagListPanel() {
		return false;
	}

	/**
	 * Get taglist of current user
	 * 
	 * @return the taglist
	 */
	private TagList getTagList() {
		return ServerTaglists.getInstance().getTaglist(getCurrentUserOrUserGroupName());
	}

	private String getCurrentUserOrUserGroupName() {
		return "";
	}

	@Override
	protected String getWizardTitle() {
		return BasePanel.getLangString("MetadataDeploy.dialog.title");
	}

	@Override
	public String getComponentName() {
		return "MetaDataDeployment";
	}
}

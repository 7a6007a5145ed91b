package com.velnonex.ibis.configuration.wizards.deployments;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.wizards.AbstractShowReportWizard;
import com.velnonex.ibis.configuration.wizards.AbstractTagListWizardPanel;
import com.velnonex.ibis.server.repository.RemoteSystem;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.StringListProperty;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract deployment wizard for deploying to remote systems.
 * 
 */
public abstract class AbstractDeploymentWizard extends AbstractShowReportWizard {

    /**
     * This holds the caller's list itself, not a copy, so the clear() calls on cancel and finish
     * also empty the caller's list.
     */
    private final List<?> treeNodeList;
    private final List<RepositoryObject> repositoryObjectList;

    public static final String PANEL_TAG_LIST = "TagListPanel";
    public static final String PANEL_DEPLOYMENT = "DeploymentWizardPanel";

    public static final int WIDTH = 750;
    public static final int HEIGHT = 300;

    /**
     * Constructor of <code>AbstractDeploymentWizard</code>.
     * Adds a {@link AbstractTagListWizardPanel} (<i>TagListPanel</i>) and a {@link AbstractRemoteSystemsWizardPanel}
     * (<i>DeploymentWizardPanel</i>).
     * @param nodeList {@link TreeNode}s to deploy.
     * @param repositoryObjectList repository objects of the deployment
     */
    public AbstractDeploymentWizard(List<?> nodeList, List<RepositoryObject> repositoryObjectList) {
        super(WizardMode.NEW);

        this.treeNodeList = nodeList;
        this.repositoryObjectList = repositoryObjectList;

        // Runs inside the constructor, so subclass overrides of the panel getters and
        // shouldDisplayTagListPanel execute before subclass fields are initialized.
        createWizard();
    }

    /**
     * Creates the wizard out of the initial {@link TreeNode}s.<br>
     * If the given list of {@link TreeNode}s is set properly, an {@link AbstractTagListWizardPanel} and the
     * {@link AbstractRemoteSystemsWizardPanel} are added.
     */
    private void createWizard() {
        // A null or empty node list leaves the wizard with no panels at all.
        if( !isTreeNodeSet() )
            return;
        if( !shouldDisplayTagListPanel() ) {
            // no tag panel is required
        }
        else
            addPanel(PANEL_TAG_LIST, getTagListWizardPanel());

        addPanel(PANEL_DEPLOYMENT, getDeploymentWizardPanel());
    }
    
    protected boolean shouldDisplayTagListPanel() {
    	// the panel is displayed if the user has a versioning license
    	return CurrentUser.hasVersioningLicensed(); 
    }
    
    protected void deploymentCanceled() {
        //nothing to do
    }

    /**
     * Retrieves the {@link AbstractRemoteSystemsWizardPanel} of the implementing wizard.
     * @return additional deployment panel
     */
    protected abstract AbstractRemoteSystemsWizardPanel getDeploymentWizardPanel();

    protected List<RepositoryObject> getRepositoryObjects() {
        return repositoryObjectList;
    }

    /**
     * Retrieves the panel for tag input (<i>TagListPanel</i>).
     * @return {@link AbstractTagListWizardPanel} to select tags
     */
    protected abstract AbstractTagListWizardPanel getTagListWizardPanel();

    @Override
    public Dimension getWizardSize() {
        return new Dimension(WIDTH, HEIGHT);
    }

    /**
     * Get the {@link TreeNode}s which should be deployed.
     * @return all {@link TreeNode}s which should be deployed as a list
     */
    public List<?> getTreeNodes() {
        return treeNodeList;
    }

    /**
     * Returns whether the tree node list is set and holds any elements.
     * @return <b>true</b> if the initial {@link TreeNode} list does hold any elements, otherwise <b>false</b>
     */
    private boolean isTreeNodeSet() {
        return getTreeNodes() != null && !getTreeNodes().isEmpty();
    }

    /**
     * Invoked if the wizard has been canceled.
     * The list of {@link TreeNode}s which should be deployed is
     * cleared and nothing gets deployed if this method is invoked.<br>
     * If a subclass still need to implement this method for further functionality,
     * it must invoke <code>super.cancelWizard()</code> in order to clear the tree node list.
     * Otherwise opening the wizard multiple times in the same instance does not behave properly.
     */
    @Override
    protected void cancelWizard() {
        deploymentCanceled();
        // The constructor accepts a null node list, so clear() must be guarded here and in
        // finishWizard.
        if( treeNodeList != null )
            treeNodeList.clear();
    }

    /**
     * Invoked if the wizard finished successfully.
     * Default implementation invokes {@link #doDeploy(List, String)} with the remote systems
     * stored in the model and the submitted <code>tagName</code> (can be null).
     */
    @Override
    protected void finishWizard() {
        // The empty default array is used only when the model holds no remote systems property.
        StringListProperty rsListProp = new StringListProperty(AbstractRemoteSystemsWizardPanel.PROPERTY_KEY_REMOTE_SYSTEMS, new String[0]);
        StringListProperty slp = (StringListProperty) getModel().get(rsListProp);
        String[] rows = slp.toArray();
        List<RemoteSystem> remoteSystemList = new ArrayList<RemoteSystem>();
        // Rows come from AbstractRemoteSystemsWizardPanel.savePanel as
        // selected@@@url@@@login@@@cipheredPassword@@@userOrGroup. For example,
        // "true@@@u@@@l@@@p@@@g" becomes a selected system with url u and group g. Rows with fewer
        // than five parts are skipped.
        for(String row : rows) {
            List<String> parts = StringUtil.explode("@@@", row);
            if(parts.size() >= 5) {
                RemoteSystem rs = new RemoteSystem(parts.get(1), parts.get(2), PropertyHelper.decipherPassword(parts.get(3)), parts.get(4));
                rs.setSelected(Boolean.parseBoolean(parts.get(0)));
                remoteSystemList.add(rs);
            }
        }
        // if no tag panel is enabled "HEAD" is returned in the following line
        String tagName = getModel().getProperty(AbstractTagListWizardPanel.PROPERTY_KEY_TAG_NAME, "HEAD");
        // if HEAD is selected, we use null instead
        if(tagName.equals("HEAD"))
            tagName = null;

        // tagName is null when HEAD was selected or when no tag panel saved a value.
        doDeploy(remoteSystemList, tagName);

        // Like cancelWizard, this empties the node list once the deployment has been started.
        if( treeNodeList != null )
            treeNodeList.clear();
    }

    /**
     * Executes the deployment.
     * Invoked on 'Finish' of the wizard.
     * @param remoteSystemList The list of {@link RemoteSystem} to deploy on
     * @param tagName The name of the tag to deploy
     */
    protected abstract void doDeploy(List<RemoteSystem> remoteSystemList, String tagName);

    @Override
    protected File getAffectedReportFile() {
        // Reports from this wizard therefore never carry an affected file path.
        return null;
    }

    @Override
    public String getHelpIdentifier() {
        return "Deploying.via.the.velnonex.Workbench";
    }
}

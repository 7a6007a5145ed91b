package com.velnonex.ibis.configuration.wizards.deployments.metadata;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.wizards.deployments.AbstractRemoteSystemsWizardPanel;
import com.velnonex.ibis.server.repository.RemoteSystem;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;

import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;

public class MetadataRemoteSystemsWizardPanel extends AbstractRemoteSystemsWizardPanel {

    /** Name of the property how the last selected IS was stored */
    private static final String LAST_METADATA_IS_DEPLOY = "Last.IS.MetaData.Deploy";
    /** checkbox to overwrite meta data on deployment by default */
    private IBISJCheckBox m_ckbOverwriteMetadata;

    protected static final String OVERWRITE_METADATA_ON_DEPLOYMENT = "Overwrite.MD.On.Deploy";

    /**
     * Constructor for the Metadata deployment wizard panel
     * 
     * @param metaDataList
     *            the list of meta data
     */
    public MetadataRemoteSystemsWizardPanel(List<String> metaDataList) {
        super("metadata_deployment");
        List<String> m_listMetaDataList = metaDataList;
    }

    @Override
    protected JPanel getAdditionalSettings() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("WorkflowDeploy.dialog.settingsTitle"));

        // overwrite metadata on deployment
        m_ckbOverwriteMetadata = IBISComponentFactory.createCheckBox(
                getLangString("ImportMetadataWithDeployment")).withName("cbOverwriteMetadata");
        panel.addAsRow(m_ckbOverwriteMetadata);
        panel.addAsRow(new MultilineLabel(getLangString("ImportMetadataWarningText")));

        return panel;
    }

    /**
     * Returns a String array containing the description types of this deployment
     * 
     * @return a String array containing the localized description type for meta data
     */
    @Override
    protected String[] getDescriptionType() {
        String[] types = new String[1];

        types[0] = getLangString("MetadataDeploy.Type.Metadata");
        return types;
    }

    /**
     * Returns the saved remote systems as a list of remote systems
     * 
     * @return the list of remote systems
     */
    @Override
    public List<RemoteSystem> loadRemoteSystems() {
        // get the remote systems selected last time
        String lastSelectedIS = WorkSpace.getProperty(LAST_METADATA_IS_DEPLOY);
        if (StringUtil.isSet(lastSelectedIS) && lastSelectedIS.equalsIgnoreCase("@@@")) {
            lastSelectedIS = null;
        }
        // list of remote systems which were selected the last time
        List<RemoteSystem> rsList = new Vector<RemoteSystem>();
        if (lastSelectedIS != null) {
            List<RemoteSystem> selected = getLastSelectedIS(lastSelectedIS);
            rsList.addAll(selected);
        }
        return rsList;
    }

    /**
     * Saves the given Integration Servers in a property string
     * 
     * @param allRemoteSystems
     *            the integration servers to save
     */
    @Override
    protected void storeRemoteSystems(List<RemoteSystem> allRemoteSystems) {
        WorkSpace.setProperty(MetadataRemoteSystemsWizardPanel.LAST_METADATA_IS_DEPLOY, "@@@");
        for (RemoteSystem rs : getSelectedRemoteSystems()) {
            if (rs.isSelected()) {
                String value = rs.getUrl() + "@@@" + rs.getLogin() + "@@@" + PropertyHelper.cipherPassword(rs.getPassword()) + "@@@" + rs.getUserOrGroup();
                String alreadySelected = WorkSpace.getProperty(MetadataRemoteSystemsWizardPanel.LAST_METADATA_IS_DEPLOY);
                if (!alreadySelected.equalsIgnoreCase("@@@")) {
                    value = alreadySelected + "@@@" + value;
                }
                WorkSpace.setProperty(MetadataRemoteSystemsWizardPanel.LAST_METADATA_IS_DEPLOY, value);
            }
        }
        WorkSpace.saveProperties();
    }

    @Override
    public void savePanel() {
        super.savePanel();
        getModel().setProperty(OVERWRITE_METADATA_ON_DEPLOYMENT, m_ckbOverwriteMetadata.isSelected());
    }

    /**
     * Returns a list of setted integration servers
     * 
     * @param lastSelectedIS
     *            the last selected IS as a property string
     * @return a list of the integration server settings
     */
    private List<RemoteSystem> getLastSelectedIS(String lastSelectedIS) {
        List<RemoteSystem> rsList = new Vector<RemoteSystem>();
        List<String> isList = StringUtil.explode("@@@", lastSelectedIS);
        // create a RemoteSystem from each stored entry of four values
        for (int i = 0; i < isList.size();) {
            String url = isList.get(i);
            i++;
            String login = isList.get(i);
            i++;
            String password = isList.get(i);
            // Passwords that do not look ciphered, as stored before, are used as they are.
            if (PropertyHelper.isMaybeValidCipheredPasswordString(password)) {
                password = PropertyHelper.decipherPassword(password);
            }
            i++;
            String userOrGroup = isList.get(i);
            i++;
            RemoteSystem rs = new RemoteSystem(url, login, password, userOrGroup);
            rs.setSelected(true);
            rsList.add(rs);
        }
        return rsList;
    }
}

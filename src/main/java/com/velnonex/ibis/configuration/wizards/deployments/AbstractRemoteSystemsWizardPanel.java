package com.velnonex.ibis.configuration.wizards.deployments;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.wizards.deployments.panels.DeploymentComponent;
import com.velnonex.ibis.configuration.wizards.deployments.panels.DeploymentsComponent;
import com.velnonex.ibis.server.repository.RemoteSystem;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.StringListProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * Abstract wizard panel for selecting the remote systems of a deployment.
 * 
 */
public abstract class AbstractRemoteSystemsWizardPanel extends DefaultWizardBasePanel {

    private static final IBISTracer Tracer = IBISTracer.getTracer(AbstractRemoteSystemsWizardPanel.class);

    public static final String PROPERTY_KEY_REMOTE_SYSTEMS = "remote_systems";
    public static final String PROPERTY_KEY_IS_METADATA_DEPLOYMENT = "metadata_deployment";

    private DeploymentsComponent deployComp;

    /**
     * Constructor of <code>AbstractDeploymentWizardPanel</code>.
     * The title is set automatically (returned by {@link #getTitle()}).
     */
    public AbstractRemoteSystemsWizardPanel() {
        setTitle(getTitle());
    }

    /**
     * type must not be null; only PROPERTY_KEY_IS_METADATA_DEPLOYMENT switches the panel to the
     * metadata deployment groups.
     */
    public AbstractRemoteSystemsWizardPanel(String type) {
        setTitle(getTitle());
        if( type.equals(PROPERTY_KEY_IS_METADATA_DEPLOYMENT) )
            isMetadataDeployment = true;
    }

    /**
     * Field initializers run before the constructor body, so the true set by the constructor is
     * not overwritten by this default.
     */
    private boolean isMetadataDeployment = false;

    /**
     * Creates the deployment panel.
     * @return deployment panel
     */
    private JPanel createLoginPanel() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("WorkflowDeployTitleISDeployment"));
        // deployComp exists only after initializePanel has called this method;
        // getSelectedRemoteSystems, prepareElementsForModeNew and savePanel all depend on that.
        if( isMetadataDeployment )
            deployComp = new DeploymentsComponent(DeploymentComponent.getMetadataDeploymentGroups());
        else
            deployComp = new DeploymentsComponent(getDeploymentGroups());
        // Revalidate and repaint so that rows added or removed inside the component are laid out
        // again.
        deployComp.addPropertyChangeListener("DeploymentModificationEvent", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                deployComp.revalidate();
                deployComp.repaint();
            }
        });
        panel.addAsRow(deployComp);
        return panel;
    }

    /**
     * Extracts all settings not related to the remote systems.
     * The returned <code>JPanel</code> is added to the initial panel of the wizard.<br>
     * Default implementation does nothing and returns null.
     * @return additional settings panel
     */
    protected JPanel getAdditionalSettings() {
        return null;
    }

    /**
     * Returns a <code>List</code> of {@link DeploymentInEntry}s representing all groups
     * to be displayed in the deployment panel.
     * Can be overriden by subclasses.
     * @return List of deployment groups to display in the deployment panel
     */
    protected List<DeploymentInEntry> getDeploymentGroups() {
        return DeploymentComponent.getDefaultDeploymentGroups();
    }

    /**
     * Get the description with specific <code>String</code> array.
     * @return The wizard description
     */
    @Override
    public String getDescription() {
        return getLangString("AbstractDeploymentWizardPanel.Description", getDescriptionType());
    }

    /**
     * Get the description type as a <code>String</code> array.
     * @return The description type
     */
    protected abstract String[] getDescriptionType();

    /**
     * Extracts a {@link List} of all checked {@link RemoteSystem}s.
     * @return List of checked {@link RemoteSystem}s
     */
    public List<RemoteSystem> getSelectedRemoteSystems() {
        return deployComp.getSelectedRemoteSystems();
    }

    public List<RemoteSystem> getRemoteSystems() {
        return deployComp.getAllRemoteSystems();
    }

    @Override
    public String getTitle() {
        return getLangString("AbstractDeploymentWizardPanel.Title");
    }

    /**
     * Initializes the deployment panel in order set the contained components.
     * Additionally, the panel returned by {@link #getAdditionalSettings()}, is added to the initial panel of
     * the wizard, in case the method is implemented and returns an other value than null.
     */
    @Override
    protected void initializePanel() {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(createLoginPanel(), BorderLayout.CENTER);
        JPanel additionalSettingsPanel = getAdditionalSettings();
        if( additionalSettingsPanel != null )
            panel.add(additionalSettingsPanel, BorderLayout.SOUTH);

        addScrollable(panel);
    }

    /**
     * Loads the configured {@link RemoteSystem}s.
     * @return List of {@link RemoteSystem}
     */
    public abstract List<RemoteSystem> loadRemoteSystems();

    @Override
    protected void prepareComponents() {
        // nothing to do
    }

    /**
     * Prepares the panel for 'NEW' mode. Passes the remote systems returned by {@link #loadRemoteSystems()}
     * to the deployment component.
     */
    @Override
    public void prepareElementsForModeNew() {
        deployComp.setRemoteSystem(loadRemoteSystems());
    }

    /**
     * Invoked when pressing the 'Next' button. Stores the information that depends on the panel
     * to the {@link WizardModel}
     */
    @Override
    public void savePanel() {
        List<RemoteSystem> rsList = getSelectedRemoteSystems();
        List<String> rsPropertyValue = new ArrayList<String>(rsList.size());

        // The field order must match the parsing in AbstractDeploymentWizard.finishWizard. A field
        // that itself contains "@@@" would shift every following part.
        for(RemoteSystem rs : rsList)
            rsPropertyValue.add(StringUtil.implode("@@@", new String[] { String.valueOf(rs.isSelected()), rs.getUrl(), rs.getLogin(),
                    PropertyHelper.cipherPassword(rs.getPassword()), rs.getUserOrGroup() }));

        StringListProperty slp = new StringListProperty(PROPERTY_KEY_REMOTE_SYSTEMS, rsPropertyValue.toArray(new String[rsPropertyValue.size()]));
        getModel().setProperty(slp);

        // All remote systems are persisted, not only the selected ones.
        storeRemoteSystems(deployComp.getAllRemoteSystems());
    }

    protected abstract void storeRemoteSystems(List<RemoteSystem> remoteSystems);

    /**
     * Invoked when pressing the 'Next' / 'Finish' button. Before setting up items it is validated
     * whether all necessary information is filled in.
     * @return {@link WizardErrors} with errors (emtpy in case of no errors)
     */
    @Override
    public WizardErrors validatePanel() {
        // Validation stops at the first field error; it checks, in this order, missing URL,
        // duplicate URL, login, password and group.
        WizardErrors errors = new WizardErrors(getLangString("ModuleWizardMissingOrWrongInput"));
        List<RemoteSystem> remoteSystemList = getSelectedRemoteSystems();
        if( remoteSystemList.isEmpty() )
            return errors.addError(getLangString("WorkflowDeployMissingSelectedRemoteSystem"));

        List<String> urlList = new ArrayList<String>(remoteSystemList.size());
        for(RemoteSystem remoteSystem : remoteSystemList) {
            String url = remoteSystem.getUrl();
            if(StringUtil.isNotSet(url))
                return errors.addError(getLangString("WorkflowDeployMissingURL"));
            // Duplicates are found by exact string comparison, so URLs that differ only in case or
            // by a trailing slash count as distinct.
            if(urlList.contains(url))
                return errors.addError(getLangString("WorkflowDeployNotUniqueURL", new String[] { url }));
            if(StringUtil.isNotSet(remoteSystem.getLogin()))
                return errors.addError(getLangString("WorkflowDeployMissingLogin", new String[] { url }));
            if(StringUtil.isNotSet(remoteSystem.getPassword()))
                return errors.addError(getLangString("WorkflowDeployMissingPassword", new String[] { url }));
            if(StringUtil.isNotSet(remoteSystem.getUserOrGroup()))
                return errors.addError(getLangString("WorkflowDeploymentMissingGroup", new String[] { url }));
            urlList.add(url);
        }
        // check whether remote system is accessible / is available / supports versioning
        try {
            // A login test is run for each selected system. The first VelnonexException ends the
            // loop, and only its parsed message is added. The request string has three parts, not
            // the five used in the model.
            I_IBISClientInterface client = IBISClient.getBlockingInstanceIgnoreConnectionErrors();
            List<RemoteSystem> rsList = getSelectedRemoteSystems();
            for(RemoteSystem rs : rsList) {
                String remoteSystem = StringUtil.implode("@@@", new String[] { rs.getUrl(), rs.getLogin(), PropertyHelper.cipherPassword(rs.getPassword()) });
                client.getObject(CurrentUser.getName(), remoteSystem, "testRemoteLoginWithVersion");
            }
        } catch(VelnonexException e) {
            Tracer.error("validatePanel()", e);
            errors.addError(parseExceptionMessage(e.getMessage()));
        }
        return errors;
    }

    /**
     * message must not be null. A leading service prefix is stripped, and each line is parsed
     * separately; the results are joined with a blank line.
     */
    public static String parseExceptionMessage(String message) {

        String exceptionStart = "Exception from service object: ";

        StringBuilder builder = new StringBuilder();

        String msg = message;
        // check whether the message has exception from service object prefix
        if(msg.startsWith(exceptionStart))
            msg = msg.substring(exceptionStart.length());
        String[] msgSplit = { msg };
        // check if message has multiple exceptions
        if(msg.contains("\n"))
            msgSplit = msg.split("\n");
        for(int i = 0; i < msgSplit.length; i++) {
            String msgPart = msgSplit[i];
            if(i > 0)
                builder.append("\n\n");
            // extract the message between start and end
            extractMessageBetweenStartAndEnd(exceptionStart, builder, msgPart);
        }
        return builder.toString();
    }

    private static void extractMessageBetweenStartAndEnd(String exceptionStart, StringBuilder builder, String exceptionMessage) {
        String start = "@Start";
        String end = "@End";
        String msgPart = exceptionMessage;
        int idx = msgPart.indexOf(start);
        while(idx != -1) {
            String content;
            if(idx > 0) {
                // substring from beginning to idx
                content = msgPart.substring(0, idx);
                msgPart = msgPart.substring(idx);
            } else {
                // extract string between start and end
                int endIdx = msgPart.indexOf(end, idx);
                if(endIdx == -1)
                    content = msgPart.substring(idx + start.length());
                else
                    content = msgPart.substring(idx + start.length(), endIdx);
                // remove uncessesary information from the message
                msgPart = msgPart.substring(endIdx + end.length());
            }
            // if message contains @@@ ==> should only have two parts retrieve second one
            String splitPart = content;
            if(content.contains("@@@")) {
                String[] contentSplit = content.split("@@@", -1);
                // When a block contains "@@@", only the text after the first separator is shown.
                splitPart = contentSplit[1];
            }
            // there can still be multiple @ => we remove them
            while(splitPart.startsWith("@"))
                splitPart = splitPart.substring(1);
            // remove the exception prefix only once
            if(splitPart.startsWith(exceptionStart))
                splitPart = splitPart.substring(exceptionStart.length());
            // Parts that mention "repository" in any letter case are dropped. A part ending in "!"
            // is followed by a blank line; otherwise a single separating space is added if the
            // part does not already end with one.
            if(StringUtil.isSet(splitPart) && !splitPart.toLowerCase().contains("repository")) {
                builder.append(splitPart);
                if(splitPart.endsWith("!"))
                    builder.append("\n\n");
                else if(!splitPart.endsWith(" "))
                    builder.append(" ");
            }
            idx = msgPart.indexOf(start);
        }
    }

    /**
     * Returns a List of the preselected {@link RemoteSystem}s of the last export.
     * @param systems {@link String} of preselected {@link RemoteSystem}s
     * @param selected <b>true</b> if the remote system should be preselected, otherwise <b>false</b>
     * @return List of preselected {@link RemoteSystem}s of the last export
     */
    protected List<RemoteSystem> getRemoteSystemsPreselected(String systems, boolean selected) {
        List<RemoteSystem> rsList = new Vector<RemoteSystem>();
        List<String> parts = StringUtil.explode("@@@", systems);
        // systems is a flat sequence of url, login, password and userOrGroup, so its part count
        // must be a multiple of four. Passwords that do not look ciphered are used as they are.
        for(int i = 0; i < parts.size(); i += 4) {
            String url = parts.get(i);
            String login = parts.get(i + 1);
            String password = parts.get(i + 2);
            if(PropertyHelper.isMaybeValidCipheredPasswordString(password))
                password = PropertyHelper.decipherPassword(password);
            String userOrGroup = parts.get(i + 3);
            boolean isSaveAndPreselectDeploymentEnabled = WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.SaveAndPreselectDeployment);
            // When the preselect option is on, an empty group is replaced with "user:  ".
            if(isSaveAndPreselectDeploymentEnabled && userOrGroup.isEmpty())
                userOrGroup = "user:  ";
            RemoteSystem rs = new RemoteSystem(url, login, password, userOrGroup);
            rs.setSelected(selected);
            rsList.add(rs);
        }
        return rsList;
    }

    /**
     * Adds a {@link InfoButtonWithBalloonTip} and a component with horizontal alignment LEADING in a separate line to the {@link DialogGroupPanel}.
     * @param component Component to be added
     * @param infoButton InfoButtonWithBaloonTip on the right side of the <code>component</code>
     * @param panel Panel where to add the <code>component</code> and <code>infoButton</code> to
     */
    protected void addComponentWithInfoButton(Component component, InfoButtonWithBalloonTip infoButton,
            DialogGroupPanel panel) {
        // Zero gaps place the info button directly to the right of the component.
        JPanel checkBoxPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        checkBoxPanel.add(component);
        checkBoxPanel.add(infoButton);
        panel.addAsRow(checkBoxPanel);
    }

    /**
     * Builds and returns the info description, which is needed for CheckBox.
     * @return The info description
     */
    protected String getRenameCreateModuleForNonSysConnInfoDescription() {
        return BasePanel.getLangString("WorkflowDeploy.dialog.renameCreateModuleForNonSysConn.Info");
    }

}

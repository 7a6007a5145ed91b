package com.velnonex.ibis.configuration.wizards.deployments.panels;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.wizards.deployments.DeploymentInEntry;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;
import com.velnonex.ibis.server.repository.RemoteSystem;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingWorker;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import org.dom4j.Document;
import org.dom4j.Node;

public class DeploymentComponent extends AbstractDeploymentComponent{

    /*
     * Link to Tracer
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer( DeploymentComponent.class );
   
    /** Language key of the super group deployment entry */
    private static final String WORKFLOW_DEPLOY_SUPER_GROUP = "WFDeploySuperGroup";
    /** Language key of the group deployment entry */
    private static final String WORKFLOW_DEPLOY_GROUP = "WFDeployGroup";
    /** Language key of the user deployment entry */
    private static final String WORKFLOW_DEPLOY_USER = "WFDeployUser";
    /**
     * Deployment group separator.
     */
    public static final String DEPLOYMENT_GROUP_SEPARATOR = ": ";
    /**
     * Empty user group.
     */
    public static final String EMPTY_USERGROUP = " ";
    /*
     * Group selected on the source side; used to preselect the matching deployment group.
     */
    public static String SOURCE_SELECTED_GROUP = "";
    
    /**
     * Remote system for which the user groups were last queried.
     */
    private RemoteSystem lastQueriedRemoteSystem;
    
    /**
     * Combobox for the selection of the deployment group.
     */
    private IBISJComboBox cmbDeployGroup;
    
    /**
     * Gets the default deployment groups (displaying the default user groups in the combobox).
     * @return  the default deployment groups.
     */
    public static List<DeploymentInEntry> getDefaultDeploymentGroups() {

        List<DeploymentInEntry> deploymentGroupList = new ArrayList<DeploymentInEntry>();

        deploymentGroupList.add(new DeploymentInEntry("superGroup", WORKFLOW_DEPLOY_SUPER_GROUP));
        deploymentGroupList.add(new DeploymentInEntry("group", WORKFLOW_DEPLOY_GROUP));
        deploymentGroupList.add(new DeploymentInEntry("user", WORKFLOW_DEPLOY_USER));
        
        //Checks if save and preselect deployment group option is enabled.
        // If not the unknown deployment group will be added.
        boolean isSaveAndPreselectDeploymentEnabled = WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.SaveAndPreselectDeployment);
        // When the option is off, an empty entry is appended last. The combobox selects the last
        // entry by default, so nothing specific is preselected.
        if (!isSaveAndPreselectDeploymentEnabled) {
            deploymentGroupList.add(new DeploymentInEntry("", ""));
        }

        return deploymentGroupList;
    }
    
    /**
     * Gets the metadata deployment groups (displaying only the super group in the combobox).
     * @return  the metadata deployment groups 
     */
    public static List<DeploymentInEntry> getMetadataDeploymentGroups() {

        List<DeploymentInEntry> deploymentGroupList = new ArrayList<DeploymentInEntry>();

        deploymentGroupList.add(new DeploymentInEntry("superGroup", WORKFLOW_DEPLOY_SUPER_GROUP));

        return deploymentGroupList;
    }

    /**
     * List with the deployment groups.
     */
    private List<DeploymentInEntry> deploymentGroups = getDefaultDeploymentGroups();
    
    /**
     * Creates the component with the default deployment groups.
     */
    public DeploymentComponent(){
        init();
    }


    /**
     * Creates the component from the given UI components.
     * @param ckbActive activation checkbox
     * @param txtURL URL text field
     * @param txtUsername user name text field
     * @param txtPassword password field
     * @param cmbDeployInGroup deployment group combobox
     */
    public DeploymentComponent(IBISJCheckBox ckbActive, IBISJTextField txtURL, IBISJTextField txtUsername, IBISJPasswordField txtPassword, IBISJComboBox cmbDeployInGroup){
        this.txtPassword = txtPassword;
        this.txtURL = txtURL;
        this.txtUsername = txtUsername;
        this.ckbActive = ckbActive;
        this.cmbDeployGroup = cmbDeployInGroup;
        
    }

    
    /**
     * Creates the component with the given deployment groups.
     * @param deploymentGroups list of deployment entries for the combobox
     */
    public DeploymentComponent(List<DeploymentInEntry> deploymentGroups) {
        this.deploymentGroups = deploymentGroups;
        init();
    }
    
    /**
     * @return the deployment group component
     */
    public Component getDeployInGroupComponent() {
        return this.cmbDeployGroup;
    }
    
   /**
     * @return currently selected deployment group
     */
    public String getDeploymentGroup() {
        Object item = this.cmbDeployGroup.getSelectedItem();
         String deploymentGroup = "";
        if (item instanceof DeploymentInEntry){
            String userOrGroup = ((DeploymentInEntry) item).getValue();
            
            if(isNotAdditionalUserGroup(userOrGroup)){
                if (((DeploymentInEntry)item).getDisplayValue() != null) {
                    // Produces "value: name", for example "group" and "Admins" give "group:
                    // Admins". With no display value the result is "group:  ", the separator
                    // followed by the single-space EMPTY_USERGROUP.
                    deploymentGroup = ((DeploymentInEntry)item).getValue() + DEPLOYMENT_GROUP_SEPARATOR
                    + ((DeploymentInEntry)item).getDisplayValue();
                    return deploymentGroup;
                }
                return  ((DeploymentInEntry)item).getValue() + DEPLOYMENT_GROUP_SEPARATOR
                                + EMPTY_USERGROUP;
            }
            // Additional user group entries are returned by their text, without a type prefix.
            return item.toString(); 
            
            
        }
        
        // Reached when the selection is not an entry, for example while the loading placeholder is
        // shown.
        return cmbDeployGroup.getSelectedItemString();
    }
    
    
    /**
     * @return returns a remote system instance
     */
    public RemoteSystem getRemoteSystem() {
        RemoteSystem rs = new RemoteSystem( 
                getURL(), 
                getLogin(),
                new String(getPassword()),
                getDeploymentGroup()
        );
        rs.setSelected( isRemoteSystemSelected() );
        return rs;
    }
    
    /**
     * initializes the configuration panel
     */
    private void init(){
        this.ckbActive = createActivateButton();
        this.txtURL = createURLTextField();
        this.txtUsername = createUserNameTextField();
        this.txtPassword = createPasswordField();
        this.cmbDeployGroup = createDeploymentGroupComboBox();
        this.btnDelete = createDeleteButton();
    }
    
    private IBISImageButton createDeleteButton() {
        return IBISComponentFactory.createImageButton( 
            IconConstants.CONTEXT_MENU_DELETE_16,
            BasePanel.getLangString( "DeMultiplexerEditorPanelDeleteCondition")
        )
        .withName( "Delete");
    }
    
    /**
     * creates a combo box
     * @return
     */  
    private IBISJComboBox createDeploymentGroupComboBox(){
        IBISJComboBox cmbDeployGroup = (IBISJComboBox)IBISComponentFactory.createWideComboBox().withName( "DeploymentGroup");       
        // Group lists are fetched lazily, when the pointer enters the combobox. They are fetched
        // again only when the URL, login or password differ from the last query.
        MouseAdapter ma = new MouseAdapter() {            
            @Override
            public void mouseEntered(MouseEvent e) {
                // Consumes the event so the hover does not trigger other handling on the combobox.
                e.consume();
                if (lastQueriedRemoteSystem != null) {
                    RemoteSystem remoteSystem = getRemoteSystem();
                    if (lastQueriedRemoteSystem.getUrl().equals(remoteSystem.getUrl())
                            && lastQueriedRemoteSystem.getLogin().equals(remoteSystem.getLogin())
                            && lastQueriedRemoteSystem.getPassword().equals(remoteSystem.getPassword())) {
                        if(Tracer.isDebugEnabled()) {
                            Tracer.debug("init: User group list already downloaded.");
                        }
                        return;
                    }
                }
                // Recorded before the query starts. A second hover with unchanged credentials is
                // therefore skipped even while the first query is still loading.
                lastQueriedRemoteSystem = getRemoteSystem();
                updateTargetComboBox();
            }
        };
        cmbDeployGroup.addMouseListener(ma);
        // The arrow button is a separate child component and receives its own mouse events.
        // Without this listener, hovering the arrow would not start the query.
        JButton button = getCBButton(cmbDeployGroup);
        if (null != button) {
            button.addMouseListener(ma);
        }
        // Built from an empty map, so entries have no display value and no sub groups until the
        // remote query has run.
        ArrayList<Object> objList = getAdditionalGroupsAndSuperGroups(new HashMap<String, List<String>>());
        cmbDeployGroup.setModel(new DefaultComboBoxModel<Object>(objList.toArray(new Object[objList.size()])));
        cmbDeployGroup.setRenderer(new GroupedCBRenderer());
        cmbDeployGroup.setEditable(false);
        // Selects the last entry. With the default list and the save-and-preselect option off,
        // that is the empty entry appended by getDefaultDeploymentGroups.
        cmbDeployGroup.setSelectedIndex(objList.size() -1);
        return cmbDeployGroup;
    }
    
    /**
     * creates the password text field
     * @return
     */
    private IBISJPasswordField createPasswordField() {
        return IBISComponentFactory
            .createPasswordField(10)
            .withName( "DeploymentPassword");
    }
    
    /**
     * creates the user name text field
     * @return
     */
    private IBISJTextField createUserNameTextField() {
        IBISJTextField txtUsername = IBISComponentFactory
            .createTextField(10)
            .withName( "DeploymentUserName");
        // Rejects a leading dot and any character other than letters, digits, '-', '_', '.' and
        // space.
        txtUsername.setFilter( "/^\\.|[^-_a-zA-Z0-9\\. ]+/i", BasePanel.getLangString( "LimitedIdentifierString"));
        txtUsername.setAllowWhitespaces(false);
        txtUsername.setMaxChars( 200);
        return txtUsername;
    }
    
    private IBISJTextField createURLTextField() {
        return IBISComponentFactory
            .createTextField(10)
            .withName( "DeploymentURL");
    }
    
    private IBISJCheckBox createActivateButton() {
        IBISJCheckBox ckbActive = IBISComponentFactory
            .createCheckBox()
            .withName( "Active");
        // Adds 5 pixels of space on the left and 10 on the right of the checkbox.
        ckbActive.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 10));
        return ckbActive;
    }
    
    
    /**
     * Gets the usergroup of the provided remote user as a map.
     * @param remoteSystem the remote system
     * @return map of all usergroups of the remote user.
     */
    private Map<String, List<String>> receiveGroupsOfUser(RemoteSystem remoteSystem) {
        String result = this.getUserGroupsForRemoteUser(remoteSystem);
        Document remoteDocument = this.getGroupOfUserDocument(result);
        return getUserGroupsFromRemoteDocument(remoteDocument);
    }
    
    
    /**
     * Gets a new map with user groups from the remote document.
     * @param result remote xml document
     * @return user group map
     */
    private Map<String, List<String>> getUserGroupsFromRemoteDocument(Document result) {
        // Keys match the values of the default entries ("group", "superGroup", "user") plus
        // "additionalUserGroup", so getAdditionalGroupsAndSuperGroups can look them up directly.
        Map<String, List<String>> resultMap = new HashMap<String, List<String>>();
        
            if (result != null) {
                try {
                    List<String> additionalGroupList = new ArrayList<String>();
                    List<String> groupList = new ArrayList<String>();
                    List<String> superGroupList = new ArrayList<String>();
                    List<String> userList = new ArrayList<String>();
                    List<Node> additionalUserGroupNodeList = XPathUtil.evaluateXPathAsNodeList(result, "/UserGroups/AdditionalUserGroups/AdditionalUserGroup");
                    for (Node node : additionalUserGroupNodeList) {
                        additionalGroupList.add(node.getText());
                    }
                    resultMap.put("additionalUserGroup", additionalGroupList);
                    
                    List<Node> groupNodeList = XPathUtil.evaluateXPathAsNodeList(result, "/UserGroups/Group");
                    for (Node node : groupNodeList) {
                        groupList.add(node.getText());
                    }
                    resultMap.put("group", groupList);
                    
                    List<Node> superGroupNodeList = XPathUtil.evaluateXPathAsNodeList(result, "/UserGroups/SuperGroup");
                    for (Node node : superGroupNodeList) {
                        superGroupList.add(node.getText());
                    }
                    resultMap.put("superGroup", superGroupList);
                    
                    List<Node> userNodeList = XPathUtil.evaluateXPathAsNodeList(result, "/UserGroups/User");
                    for (Node node : userNodeList) {
                        userList.add(node.getText());
                    }
                    resultMap.put("user", userList);
                    return resultMap;
                } catch (VelnonexException exception) {
                    Tracer.error("Exception while getting group map ", exception);
                }
           
            }
        // A null document or an XPath failure yields an empty map, which the combobox renders with
        // default entries only.
        return new HashMap<String, List<String>>(0);
    }
    

    /**
     * Gets the usergroups of the provided remote system in an xml string format.
     * @param remoteSystem the remote system
     * @return result from the instance containing a xml document with the user groups.
     */
    private String getUserGroupsForRemoteUser(RemoteSystem remoteSystem) {

        try {
            I_IBISClientInterface client = IBISClient.getBlockingInstanceIgnoreConnectionErrors();
            // Sends URL, login and ciphered password as a single argument joined with "@@@".
            String remoteSystemString = StringUtil.implode("@@@", new String[] { remoteSystem.getUrl(),
                    remoteSystem.getLogin(), PropertyHelper.cipherPassword(remoteSystem.getPassword()) });
            return client.getObject(CurrentUser.getName(), remoteSystemString, "getRemoteUserGroups");

        } catch (VelnonexException e) {
            final String message = "getUserGroupsForRemoteUser(): Unable to receive user group list. A possible reason is a deprecated server version.";
            Tracer.warn(message, e);
        }

        // An empty result leads getGroupOfUserDocument to return null, and in turn to an empty
        // group map.
        return "";
    }
    
    
    /**
     * Creates a xml document of the given string.
     * @param objectAsString the given string.
     * @return String as xml document
     */
    private Document getGroupOfUserDocument(String objectAsString) {
        
        if (StringUtil.isSet(objectAsString)) {
            Document groupsOfUser = null;
            try {
                // A response without an XML declaration is logged and treated as having no groups.
                if(!isXml(objectAsString)){
                    Tracer.warn("getGroupOfUserDocument(); " + objectAsString);
                    return groupsOfUser;
                }
                 groupsOfUser = XmlUtil
                        .getDocument(objectAsString.getBytes(ServerConfiguration.getServerEncoding()));
                
            } catch (VelnonexException e) {
                final String message = "getGroupOfUserDocument(): Unable to receive user group list. A possible reason is a deprecated server version.";
                Tracer.warn(message, e);
            } catch (UnsupportedEncodingException e) {
                final String message = "getGroupOfUserDocument(): Unable to receive user group list. A possible reason is a deprecated server version.";
                Tracer.warn(message, e);
            }
            return groupsOfUser;
        }
        
        return null;
    }
    
    /**
     *  checks if the string is a  xml.
     * @param objectAsString
     * @return true if the string is an xml string
     */
    private boolean isXml(String objectAsString){
        if(StringUtil.isSet(objectAsString)){
            // Only checks for an XML declaration anywhere in the text; the content is not
            // validated here.
            return objectAsString.contains("<?xml");
        }
        return false;
    }

    /*
     * Updates the combobox with the user groups of the remote system; additional usergroups are shown as
     * subentries of the group entry.
     */
    public void updateTargetComboBox() {
        // The text of the current selection is kept so the same entry can be selected again once
        // the new model arrives.
        final String selectedItem = cmbDeployGroup.getSelectedItem().toString();

        Dimension size = cmbDeployGroup.getSize();
        // Captured before the model is replaced. getRemoteSystem reads the current combobox
        // selection, and after the next line that selection would be the loading placeholder.
        final RemoteSystem rs = getRemoteSystem();
        cmbDeployGroup.setModel(new DefaultComboBoxModel<Object>(
                new String[] { BasePanel.getLangString("AbstractDeploymentWizardPanel.loading"), }));
        // Keeps the previous width, so the single placeholder entry does not shrink the combobox
        // while loading.
        cmbDeployGroup.setPreferredSize(size);

        SwingWorker<Map<String, List<String>>, Void> sw = new SwingWorker<Map<String, List<String>>, Void>() {

            @Override
            protected Map<String, List<String>> doInBackground() throws Exception {

                try {
                    // Runs off the event thread. Any failure is logged and yields an empty map, so
                    // done() still rebuilds the list with the default entries.
                    return receiveGroupsOfUser(rs);
                } catch (Exception ex) {
                    Tracer.warn("updateTargetComboBox: An exception occurred", ex);
                }

                return new HashMap<String, List<String>>();
            }

            // Runs on the event thread, where the combobox model may be replaced safely.
            @Override
            protected void done() {
                try {
                    // 1. Getting usergroup list
                    ArrayList<Object> objList = getAdditionalGroupsAndSuperGroups(get());
                    cmbDeployGroup.setModel(new DefaultComboBoxModel<Object>(objList.toArray(new Object[objList.size()])));

                    boolean isSaveAndPreselectDeploymentEnabled = WorkSpace
                            .getBooleanProperty(WorkbenchDiagramDesignerOptions.SaveAndPreselectDeployment);
                    // 2. predefined usergroup has precedence: the previously selected deployment group will be
                    // selected again
                    if (isSaveAndPreselectDeploymentEnabled) {
                        // Starts from the last entry. It is replaced only if an entry's text
                        // equals the text that was selected before the reload.
                        cmbDeployGroup.setSelectedIndex(objList.size() - 1);
                        for (int index = 0; index < cmbDeployGroup.getItemCount(); index++) {
                            if (cmbDeployGroup.getItemAt(index).toString().equals(selectedItem)) {
                                cmbDeployGroup.setSelectedIndex(index);
                                break;
                            }
                        }
                        return;
                    }

                    // 3. by default the last entry is selected
                    int matchedGroupIndex = objList.size() - 1;

                    boolean validRemoteSystem = false;

                    // checks whether any entry contains the group separator
                    for (int index = 0; index < cmbDeployGroup.getItemCount(); index++) {

                        // No entry containing the separator means the lookup of the source-side
                        // group below is skipped, and the last entry stays selected.
                        if (cmbDeployGroup.getItemAt(index).toString().contains(DEPLOYMENT_GROUP_SEPARATOR)) {
                            validRemoteSystem = true;
                            break;
                        }
                    }

                    // 4. set Index to the group which was selected on the source side
                    if (validRemoteSystem) {
                        for (int index = 0; index < cmbDeployGroup.getItemCount(); index++) {
                            // SOURCE_SELECTED_GROUP is static, so the value from the most recent
                            // setSouceSelectedGroupValue call applies to every instance.
                            if (cmbDeployGroup.getItemAt(index).toString().equals(SOURCE_SELECTED_GROUP)) {
                                matchedGroupIndex = index;
                                break;
                            }
                        }
                    }

                    // 5. Select group
                    cmbDeployGroup.setSelectedIndex(matchedGroupIndex);

                } catch (Exception e) {
                    Tracer.warn("updateTargetComboBox: An exception occurred", e);
                }
            }

        };
        sw.execute();

    }
    
    
    /**
     * Sets a specific deployment group in the combobox.
     * @param userOrGroup the usergroup to set.
     */
    public void setDeploymentGroup(DeploymentInEntry userOrGroup) {
        this.cmbDeployGroup.setSelectedItem(userOrGroup);
    }
    
    /**
     * Sets a specific deployment group in the combobox.
     * @param userOrGroup the usergroup to set.
     */
    private void setDeploymentGroup(String userOrGroup) {

        String usergroupValue = "additionalUserGroup";
        String userOrGroupFinal = userOrGroup;
        // A value without a colon is taken as an additional user group name. Otherwise it is split
        // into type and name, for example "group: Admins" gives "group" and "Admins".
        if (userOrGroup.contains(":")) {
            String[] userGroupArray = userOrGroup.split(DEPLOYMENT_GROUP_SEPARATOR);
            usergroupValue = userGroupArray[0];
            userOrGroupFinal = userGroupArray[1];
        }

        Map<String, List<String>> userGroupList = new HashMap<String, List<String>>();
        // Builds a model containing just the stored group, so it can be shown and selected without
        // querying the remote system.
        userGroupList.put(usergroupValue, new ArrayList<String>(Arrays.asList(new String[] { userOrGroupFinal })));

        List<Object> entryList = getAdditionalGroupsAndSuperGroups(userGroupList);
        cmbDeployGroup.setModel(new DefaultComboBoxModel<Object>(entryList.toArray(new Object[entryList.size()])));

        ComboBoxModel model = cmbDeployGroup.getModel();

        for (int i = 0; i < model.getSize(); i++) {
            // The cast holds because getAdditionalGroupsAndSuperGroups adds only DeploymentInEntry
            // objects.
            DeploymentInEntry item = (DeploymentInEntry) model.getElementAt(i);

            if (isNotAdditionalUserGroup(item.getValue())) {
                // Default entries are matched by rebuilding the "value: name" text. Additional
                // user group entries are matched by their value alone.
                if ((item.getValue() + DEPLOYMENT_GROUP_SEPARATOR + item.getDisplayValue() ).equals(userOrGroup)) {
                    setDeploymentGroup(item);
                    return;
                }
            } else if (item.getValue().equals(userOrGroup)) {
                setDeploymentGroup(item);
                return;
            }
        }
    }
    
    
    /**
     * Checks whether the value is one of the default groups (group, user or super group).
     * @param userGroupValue the value to check
     * @return true if it is not an additional user group
     */
    private boolean isNotAdditionalUserGroup(String userGroupValue) {
        return ("group".equals(userGroupValue) || "user".equals(userGroupValue) || "superGroup".equals(userGroupValue));
    }


    /**
     * @param remoteSystem remote system to set
     */
    public void setRemoteSystem(RemoteSystem remoteSystem) {
        setRemoteSystemSelected(remoteSystem.isSelected());
        setURL(remoteSystem.getUrl());
        setLogin(remoteSystem.getLogin());
        setPassword(remoteSystem.getPassword());
        // Called last, so the combobox is rebuilt after URL, login and password are in place.
        setDeploymentGroup(remoteSystem.getUserOrGroup());
    }
    
    
    /**
     * Gets the additional Groups and SuperGroups for the combobox
     * @param userAndGroupMap map with additional usergroups, user group, and super user group
     * @return objectList
     */
    private ArrayList<Object> getAdditionalGroupsAndSuperGroups(Map<String, List<String>> userAndGroupMap) {
        ArrayList<Object> objList = new ArrayList<Object>();
        for (DeploymentInEntry entry : this.deploymentGroups) {
            // Makes a fresh copy of each template entry, so the display values set here never
            // change deploymentGroups. Only the first name in each list is shown.
            DeploymentInEntry deploymentInEntry = new DeploymentInEntry(entry.getValue(), entry.getI18Key(), null);
            if (userAndGroupMap.get(entry.getValue()) != null && !userAndGroupMap.get(entry.getValue()).isEmpty()) {
                deploymentInEntry.setDisplayValue(userAndGroupMap.get(entry.getValue()).get(0));
            }
            objList.add(deploymentInEntry);
            // Additional user groups are inserted directly after the "group" entry. Their parent
            // is set, which the renderer uses to indent them.
            if ("group".equals(entry.getValue())) {
                if (userAndGroupMap.get("additionalUserGroup") != null) {
                    for (String subGroup : userAndGroupMap.get("additionalUserGroup")) {
                        objList.add(new DeploymentInEntry(subGroup, null, entry));
                    }
                }
            }
        }
        return objList;
    }
    
    /**
     * 
     * Gets the button associated with the given combo box
     * @param box
     * @return the combo box button, null if not found
     */
    private static JButton getCBButton( Container box) {
        Component [] components = box.getComponents();
        for( Component component : components) {
            // Returns the first button child of the container, or null when there is none.
            if ( component instanceof JButton ) {
                return (JButton)component;
            }
        }
        return null;
    }
    
    /**
     * Renderer for the combobox; sub groups are indented and italic, other entries bold.
     */
    public static class GroupedCBRenderer extends BasicComboBoxRenderer {

        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(
                JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {

            Component cmp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value instanceof DeploymentInEntry) {
                // Entries with a parent are sub groups. They are italic and indented by three
                // spaces; top-level entries are bold.
                if (((DeploymentInEntry) value).getParentEntry() != null) {
                    Font font = cmp.getFont();
                    cmp.setFont(font.deriveFont(Font.ITALIC));
                    ((JLabel) cmp).setText("   "+((JLabel) cmp).getText());
                } else {
                    Font font = cmp.getFont();
                    cmp.setFont(font.deriveFont(Font.BOLD));
                }
            } 
            
            return cmp;
        }

    }


    /**
     * Sets the Default Source Selected Group(user, additional usergroup, group or super group)
     * @param ownerName used group
     * @param owner the workflow or module owner
     */
    public void setSouceSelectedGroupValue(String ownerName, WorkflowAndModuleOwner owner) {

        // The stored text is a localized label plus separator plus name. The comparison in
        // updateTargetComboBox works only if entry texts use the same form.
        if (owner.isUser()) {
            SOURCE_SELECTED_GROUP = BasePanel.getLangString("WFDeployUser") + DeploymentComponent.DEPLOYMENT_GROUP_SEPARATOR
                    + ownerName;
        } else if (owner.isUserGroup()) {
            // The additional group currently used by the user is stored by bare name, without a
            // label.
            if (CurrentUser.getUsedAdditionalUserGroup() != null
                    && CurrentUser.getUsedAdditionalUserGroup().equals(ownerName))
            {
                SOURCE_SELECTED_GROUP = ownerName;
            } else {

                SOURCE_SELECTED_GROUP = BasePanel.getLangString("WFDeployGroup")
                        + DEPLOYMENT_GROUP_SEPARATOR + ownerName;
            }

        } else if (owner.isSuperUserGroup()) {
            SOURCE_SELECTED_GROUP = BasePanel.getLangString("WFDeploySuperGroup")
                    + DEPLOYMENT_GROUP_SEPARATOR + ownerName;
        }
    }
}

/*
 * Builds a tabbed view with a user tab and a role tab, each an LDAPTestResultTab driven by a
 * configuration object. That object names the server settings shown in the tab's upper query
 * section and lower mapping section, along with its titles, the list-valued mapping properties and
 * its test type. Tests run through TestLDAPAction: reloadPanel runs the user test eagerly, and a
 * tab-change listener runs the selected tab's test the first time that tab is shown without a
 * result. Neither path runs a test while multitenancy is enabled. Finished results come back
 * through setLDAPTestResult and are routed by type.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes.ldaptestdialog;

import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LDAPTestResultPanel extends IBISJPanel {

    private static final long serialVersionUID = 1L;

    public static final String COMPONENT_NAME = "ldaptTestResultDialogPanel";

    private static final Dimension DEFAULT_DIMENSION = new Dimension(800, 620);
    
    private IBISJTabbedPane mainTabbedPane;
    private LDAPTestResultTab roleTab;
    private LDAPTestResultTab userTab;
    
    public LDAPTestResultPanel() {
        this.setPreferredSize(DEFAULT_DIMENSION);
        initComponents();
        // The listener is attached only after initComponents has added both tabs, so the first tab
        // becoming selected during construction does not start a test.
        preparePanel();
    }
    
    
    private void preparePanel() {
        // Read once here and captured by the listener, so turning multitenancy on or off later
        // does not change whether tab switches start tests.
        boolean usetenant = ServerConfiguration.getBoolProperty(ServerConfiguration.ServerTasksMultitenancy);

        mainTabbedPane.addChangeListener(new ChangeListener() {
            
            @Override
            public void stateChanged(ChangeEvent e) {
                
                // Ignores change events coming from any other source.
                if (! e.getSource().equals(mainTabbedPane) ) {
                    return;
                }
                
                // The cast holds because this panel adds only the two LDAPTestResultTab instances
                // to the pane.
                final LDAPTestResultTab resultTab = (LDAPTestResultTab) mainTabbedPane.getSelectedComponent();
                
                // run the test lazily the first time a tab without result is shown
                if (resultTab.getLDAPTestResult() == null && !usetenant) {
                    // Errors are shown here rather than thrown, because stateChanged cannot
                    // declare the checked VelnonexException.
                    try {
                        // The selected tab is handed to the action and its configuration supplies
                        // the test type, so the first switch to the role tab runs the role test.
                        new TestLDAPAction(resultTab, null, resultTab.getConfiguration().getPanelQueryType()).perform(null);
                    } catch (VelnonexException e1) {
                        IBISMessage.getInstance().showError(e1);
                    }
                }
            }
        });
        
        
    }


    /**
     * Role tab: the upper section shows the role search root and filter, the lower section the
     * role ID and role member mappings, and the role member mapping is the one list-valued
     * property.
     */
    private LDAPTestResultTabConfiguration createRoleMappingConfig() {
       
        return new LDAPTestResultTabConfiguration() {
            
            @Override
            public Set<String> getListPropertyNames() {
                Set<String> listPropertySet = new HashSet<String>();
                listPropertySet.add(ServerConfiguration.ProcessUserLDAPAttrMapRoleMember.getName());
                
                return listPropertySet;
            }
            
            @Override
            public String getLowerPanelTitle() {
                return BasePanel.getLangString("ServerConfigurationProcessUserLDAPRoleMapping");
            }
            
            @Override
            public IBISPropertyHandler getLowerProperties() {
                IBISPropertyHandler props = new IBISPropertyHandler();
                // Each call builds a fresh handler from the current default process-user
                // configuration, so the tab sees the values as they stand when it asks.
                MapProperty mp = ServerConfiguration.getProperty(ServerConfiguration.ProcessUserServerConfigDefault);
                props.setProperty(mp.get(ServerConfiguration.ProcessUserLDAPAttrMapRoleID));
                props.setProperty(mp.get(ServerConfiguration.ProcessUserLDAPAttrMapRoleMember));
                
                return props;
            }
            
            @Override
            public LDAPTestResultDialog.LDAPTestType getPanelQueryType() {
                return LDAPTestResultDialog.LDAPTestType.roleResult;
            }
            
            @Override
            public String getUpperPanelTitle() {
                return BasePanel.getLangString("ServerConfigurationProcessUserLDAPRoleQuery");
            }
            
            @Override
            public IBISPropertyHandler getUpperProperties() {
                IBISPropertyHandler props = new IBISPropertyHandler();
                MapProperty mp = ServerConfiguration.getProperty(ServerConfiguration.ProcessUserServerConfigDefault);
                props.setProperty(mp.get(ServerConfiguration.ProcessUserLDAPRoleRoot));
                props.setProperty(mp.get(ServerConfiguration.ProcessUserLDAPRoleFilter));
                
                return props;
            }
            
            @Override
            public boolean isClientVisible() {
                // Client visibility follows the multitenancy switch, the same switch that
                // suppresses automatic tests.
                return ServerConfiguration.getBoolProperty(ServerConfiguration.ServerTasksMultitenancy);
            }  
        };
    }
    
    
    /**
     * User tab: the upper section holds the user search root, filter and recursive-login setting,
     * the lower section ten attribute mappings, of which only the user-to-role mapping is
     * list-valued.
     */
    private LDAPTestResultTabConfiguration createUserMappingConfig() {
        
        return new LDAPTestResultTabConfiguration() {

            @Override
            public Set<String> getListPropertyNames() {
                Set<String> listPropertySet = new HashSet<String>();
                listPropertySet.add(ServerConfiguration.ProcessUserLDAPAttrMapUserToRole.getName());
                
                return listPropertySet;
            }

            @Override
            public String getLowerPanelTitle() {
                return BasePanel.getLangString("ServerConfigurationProcessUserLDAPUserMapping");
            }

            @Override
            public IBISPropertyHandler getLowerProperties() {
                IBISPropertyHandler props = new IBISPropertyHandler();
                MapProperty mp = ServerConfiguration.getProperty(ServerConfiguration.ProcessUserServerConfigDefault);
                props.setProperty(mp.get(ServerConfiguration.ProcessUserLDAPAttrMapUserID));
                props.setProperty(mp.get(ServerConfiguration.ProcessUserLDAPAttrMapUserEmail));
                props.setProperty(mp.get(ServerConfiguration.ProcessUserLDAPAttrMapUserFirstName));
                props.setProperty(mp.get(ServerConfiguration.ProcessUserLDAPAttrMapUserMiddleName));
                props.setProperty(mp.get(ServerConfiguration.ProcessUserLDAPAttrMapUserLastName));
                props.setProperty(mp.get(ServerConfiguration.ProcessUserLDAPAttrMapUserTitle));
                props.setProperty(mp.get(ServerConfiguration.ProcessUserLDAPAttrMapUserActive));
                props.setProperty(mp.get(ServerConfiguration.ProcessUserLDAPAttrMapUserSex));
                props.setProperty(mp.get(ServerConfiguration.ProcessUserLDAPAttrMapUserBirthDay));
                props.setProperty(mp.get(ServerConfiguration.ProcessUserLDAPAttrMapUserToRole));
                
                return props;
            }

            @Override
            public LDAPTestResultDialog.LDAPTestType getPanelQueryType() {
                return LDAPTestResultDialog.LDAPTestType.userResult;
            }

            @Override
            public String getUpperPanelTitle() {
                return BasePanel.getLangString("ServerConfigurationProcessUserLDAPUserQuery");
            }

            @Override
            public IBISPropertyHandler getUpperProperties() {
                IBISPropertyHandler props = new IBISPropertyHandler();
                MapProperty mp = ServerConfiguration.getProperty(ServerConfiguration.ProcessUserServerConfigDefault);
                props.setProperty(mp.get(ServerConfiguration.ProcessUserLDAPUserRoot));
                props.setProperty(mp.get(ServerConfiguration.ProcessUserLDAPUserFilter));
                props.setProperty(mp.get(ServerConfiguration.ProcessUserLDAPUserRecursiveLogin));
                
                return props;
            }

            @Override
            public boolean isClientVisible() {
                return ServerConfiguration.getBoolProperty(ServerConfiguration.ServerTasksMultitenancy);
            }
        };
    }



    private void initComponents() {
        setName(COMPONENT_NAME);
        setLayout(new BorderLayout());
        mainTabbedPane = new IBISJTabbedPane();
        mainTabbedPane.setName(COMPONENT_NAME + ".TabbedPane");

        add(mainTabbedPane, BorderLayout.CENTER);

        roleTab = new LDAPTestResultTab(createRoleMappingConfig());
        userTab = new LDAPTestResultTab(createUserMappingConfig());
        
        // Added first, the user tab becomes the initially selected one, which matches reloadPanel
        // filling only the user tab.
        mainTabbedPane.addTab(BasePanel.getLangString("ProcessUserLDAPTestUserTab"), userTab);
        mainTabbedPane.addTab(BasePanel.getLangString("ProcessUserLDAPTestRoleTab"), roleTab);
    }

    /**
     * theResult must not be null, since its type is read at once; a result whose type is null
     * matches neither branch and is ignored.
     */
    public void setLDAPTestResult(LDAPTestResult theResult) {
        if (LDAPTestResultDialog.LDAPTestType.userResult.equals(theResult.getResultType())) {
            userTab.setLDAPTestResult(theResult);
        } else if (LDAPTestResultDialog.LDAPTestType.roleResult.equals(theResult.getResultType())) {
            roleTab.setLDAPTestResult(theResult);
        }
    }
    
    
    /**
     * Runs only the user test, since the user tab is the one shown first; a failure is reported
     * and then rethrown, so the dialog's no-result constructor fails with it.
     */
    public void reloadPanel() throws VelnonexException {
        boolean usetenant = ServerConfiguration.getBoolProperty(ServerConfiguration.ServerTasksMultitenancy);
        
        if (!usetenant) {
            try {
                new TestLDAPAction(userTab, null, LDAPTestResultDialog.LDAPTestType.userResult).perform(null);
            } catch (VelnonexException velnonexException) {
                String[] params = velnonexException.getParams();
                // skip the dialog if the error was already shown to the user
                if (null == params || !Arrays.toString(params).contains("errorIsShown")) {
                    IBISMessage.getInstance().showError(velnonexException);
                }
                throw velnonexException;
            }
        }
    }
    
}

/*
 * Builds an editable grid of deployment targets below a header row, one row per remote system.
 * Each row holds an active checkbox, URL, user name, password, deploy-in group selector and delete
 * button. Rows come from setRemoteSystem, from the add button or from callers, and each row's
 * delete button removes its own row unless it is the only one. The panel's children are the shared
 * state: cells are added in column order, so the helpers find a row by counting IBISJCheckBox
 * children and read the children after it as that row's cells. Every layout change fires
 * EVENT_DEPLOYMENT_MODIFICATION so listeners can react.
 */
package com.velnonex.ibis.configuration.wizards.deployments.panels;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.wizards.deployments.DeploymentInEntry;
import com.velnonex.ibis.server.repository.RemoteSystem;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the registered Deployments
 * 
 */
@SuppressWarnings("serial")
public class DeploymentsComponent extends DialogPanel {

    /**
     * Property name fired by layoutChanged after the header is built, a row is added or a row is
     * deleted; old and new values are both null, which Component.firePropertyChange does not
     * suppress.
     */
    public static final String EVENT_DEPLOYMENT_MODIFICATION = "DeploymentModificationEvent";

    public static final String EMPTY = "";

    /**
     * Column indexes of the grid; they also fix the order in which cells are added to the panel,
     * which the child scans rely on.
     */
    private static final int COLUMN_ACTIVE = 0;
    private static final int COLUMN_URL = 1;
    private static final int COLUMN_USERNAME = 2;
    private static final int COLUMN_PASSWORD = 3;
    private static final int COLUMN_INGROUP = 4;
    private static final int COLUMN_DELETE = 5;
    /**
     * Appended to "column,row" to form a TableLayout constraint that stretches the cell over its
     * whole width and height, e.g. "1,2, full, full" for the URL of the second deployment row.
     */
    private static final String FULL_ROW_CONSTRAINT = ", full, full";

    /**
     * Holds the header and deployment cells; its child order mirrors the grid row by row.
     */
    private JPanel fDeploymentComponentsPanel;
    private TableLayout fTableLayout;
    
    /**
     * Get the Default Remote System 
     * @return the local default remote system for the current user
     */
    public static RemoteSystem getDefaultRemoteSystem(){    	
        // Only the user-or-group text depends on the option: when enabled it is "user: " plus the
        // current user's name, which getRemoteSystems(true) later trims back to "user"; otherwise
        // it is empty.
        boolean isSaveAndPreselectDeploymentEnabled = WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.SaveAndPreselectDeployment);
        RemoteSystem rs;
    	if (isSaveAndPreselectDeploymentEnabled){
    		rs = new RemoteSystem("http://localhost:8000/ibis/servlet/IBISSoapServlet", CurrentUser.getName(), CurrentUser.getPassword(), 
                     "user: "+ CurrentUser.getName());    		
    	}
    	else{
            rs = new RemoteSystem("http://localhost:8000/ibis/servlet/IBISSoapServlet", CurrentUser.getName(), CurrentUser.getPassword(), "");
    	}
    	return rs;
    }

    /**
     * Index of the last inserted row; 0 means only the header row exists, and each new deployment
     * row goes to fRowIndex + 1.
     */
    private int fRowIndex = 0;
    /**
     * Groups handed to every DeploymentComponent created here.
     */
    private final List<DeploymentInEntry> fDeploymentGroups;

    /**
     * Create Deployments Component
     * @param deploymentGroups
     */
    public DeploymentsComponent(List<DeploymentInEntry> deploymentGroups) {

        fDeploymentGroups = deploymentGroups;

        init();
    }

    private void addCell(                    
                    Component component,
                    int columnName,
                    int rowIdx) {
        // Builds a constraint such as "0,1, full, full"; since the panel keeps children in add
        // order, calling this in column order makes each row six consecutive children.
        getDeploymentComponentsPanel().add(component, columnName + "," + rowIdx + FULL_ROW_CONSTRAINT);
    }

    /**
     * Adds a new deployment component for the default remote system.
     */
    public void addDeploymentComponent(){

        // Starts from the default local system; the combo box is refreshed by updateTargetComboBox
        // only when the preselect option is off, as in addRemoteSystem.
        final DeploymentComponent comp = this.createDeploymentComponent();
        boolean isSaveAndPreselectDeploymentEnabled = WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.SaveAndPreselectDeployment);
        if (!isSaveAndPreselectDeploymentEnabled){
            comp.updateTargetComboBox();                
        }
                
        addDeploymentComponent(comp);
    }

    public void addDeploymentComponent(DeploymentComponent deploymentComponent) {
        
        // Inserting at fRowIndex + 1 places the row after the last one; cells are then added in
        // column order, active checkbox first, which getTableRow, removeComponents and
        // getRemoteSystems depend on.
        fRowIndex++;
        fTableLayout.insertRow(fRowIndex, TableLayout.PREFERRED);
        this.addCell(deploymentComponent.getActiveComponent(), COLUMN_ACTIVE, fRowIndex);
        this.addCell(deploymentComponent.getURLComponent(), COLUMN_URL, fRowIndex);
        this.addCell(deploymentComponent.getUsernameComponent(), COLUMN_USERNAME, fRowIndex);
        this.addCell(deploymentComponent.getPasswordComponent(), COLUMN_PASSWORD, fRowIndex);
        this.addCell(deploymentComponent.getDeployInGroupComponent(), COLUMN_INGROUP, fRowIndex);
        this.addCell(deploymentComponent.getDeleteComponent(), COLUMN_DELETE, fRowIndex);
        
        layoutChanged();
        
    }

    private void addHeaderRow() {
        // Row 0 is the header; its cells are JLabels rather than IBISJCheckBoxes, so the
        // row-counting scans skip it and deployment rows are numbered from 1, like their table
        // rows.
        fRowIndex = 0;
        fTableLayout.insertRow(fRowIndex, TableLayout.PREFERRED);
        this.addCell(new JLabel(EMPTY), COLUMN_ACTIVE, fRowIndex);
        this.addCell(new JLabel("URL"), COLUMN_URL, fRowIndex);
        this.addCell(new JLabel(getLangString("User")), COLUMN_USERNAME, fRowIndex);
        this.addCell(new JLabel(getLangString("WFPassword")), COLUMN_PASSWORD, fRowIndex);
        this.addCell(new JLabel("Deployment in"), COLUMN_INGROUP, fRowIndex);
        this.addCell(new JLabel(EMPTY), COLUMN_DELETE, fRowIndex);
        layoutChanged();
    }

    public DeploymentComponent createDeploymentComponent() {
        DeploymentComponent deploymentComp = this.createDeploymentComponent(fDeploymentGroups);
        deploymentComp.setRemoteSystem(getDefaultRemoteSystem());
        return deploymentComp;
    }

    private DeploymentComponent createDeploymentComponent(List<DeploymentInEntry> deploymentGroups) {

        final DeploymentComponent comp;

        // A null or empty group list falls back to the no-argument DeploymentComponent
        // constructor.
        if (deploymentGroups == null || deploymentGroups.isEmpty()) {
            comp = new DeploymentComponent();
        }
        else {
            comp = new DeploymentComponent(deploymentGroups);
        }

        comp.getDeleteComponentButton().addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent evt) {
                
                // The row is looked up at click time rather than captured, because earlier
                // deletions shift later rows up; for a button in the second deployment row, two
                // checkboxes have been counted when it is reached, giving table row 2.
                int rowToDelete = getTableRow(comp.getDeleteComponentButton());
                if (rowToDelete == -1) {
                    return;
                }
                
                // Deletion is refused while at most one deployment row remains, so the grid keeps
                // at least one target.
                if (DeploymentsComponent.this.isLastComponent()) {
                    return;
                }
                
                // The layout row and its six cells are both removed so the grid and the child list
                // stay aligned.
                fTableLayout.deleteRow(rowToDelete);
                removeComponents(rowToDelete);
                
                // The else branch only keeps fRowIndex from dropping below the header row index.
                if (fRowIndex > 0) {
                    fRowIndex--;
                }
                else {
                    fRowIndex = 0;
                }

                getDeploymentComponentsPanel().revalidate();
                getDeploymentComponentsPanel().repaint();
                layoutChanged();
            }

        });

        return comp;
    }
    
    /**
     * Counts IBISJCheckBox children and stops as soon as a second is seen; returns true for zero
     * or one deployment rows.
     */
    private boolean isLastComponent() {
        Component[] comps = getDeploymentComponentsPanel().getComponents();
        int cnt = 0;

        for (Component comp : comps){
            if (comp instanceof IBISJCheckBox) {
                cnt++;
            }
            if (cnt > 1) {
                return false;
            }
        }
        
        return (cnt < 2);
    }

    public List<RemoteSystem> getAllRemoteSystems() {
        return this.getRemoteSystems(false);
    }
    
    private JPanel getDeploymentComponentsPanel() {
        return fDeploymentComponentsPanel;
    }

    /**
     * Rebuilds a DeploymentComponent for each row from the checkbox and the four children after
     * it; the delete button that follows is skipped on the next pass because it is not a checkbox.
     * With selectedOnly, only rows whose isRemoteSystemSelected is true are kept.
     */
    private List<RemoteSystem> getRemoteSystems(boolean selectedOnly) {
        List<RemoteSystem> systemList = new ArrayList<RemoteSystem>();
        Component[] comps = getDeploymentComponentsPanel().getComponents();
        
        List<Component> compList = Arrays.asList(comps);
        Iterator<Component> iter = compList.iterator();
        Component nextComponent;
        
        while (iter.hasNext()) {
            nextComponent = iter.next();
            if (nextComponent instanceof IBISJCheckBox) {
                DeploymentComponent deployComp = new DeploymentComponent((IBISJCheckBox)nextComponent, (IBISJTextField)iter.next(), (IBISJTextField)iter.next(), (IBISJPasswordField)iter.next(), (IBISJComboBox)iter.next());
                if (selectedOnly) {
                    if (deployComp.isRemoteSystemSelected()) {
                        RemoteSystem rsNew = deployComp.getRemoteSystem();
                        // A user-or-group value such as "user: name" is split at ": " and reduced
                        // to its prefix "user"; values without ": " are kept as they are.
                        if (rsNew.getUserOrGroup().contains((": "))){
                            String[] userOrUserGroup = rsNew.getUserOrGroup().split(": ");
                            rsNew.setUserOrGroup(userOrUserGroup[0]);
                        }                            
                        systemList.add(rsNew);
                    }
                    continue;
                }
                systemList.add(deployComp.getRemoteSystem());
            }
        }
        return systemList;
    }

    public List<RemoteSystem> getSelectedRemoteSystems() {
        return this.getRemoteSystems(true);
    }

    /**
     * Returns the 1-based deployment row containing the component, which equals its TableLayout
     * row because the header is row 0; a header cell gives 0, and a component not in the panel
     * gives -1.
     */
    private int getTableRow(Component componentInTableRow) {
        Component[] comps = getDeploymentComponentsPanel().getComponents();
        
        List<Component> compList = Arrays.asList(comps);
        Iterator<Component> iter = compList.iterator();
        Component nextComponent;
        int rowIdx = 0;
        
        while (iter.hasNext()) {
            nextComponent = iter.next();
            if (nextComponent instanceof IBISJCheckBox) {
                rowIdx++;
            }
            if (nextComponent == componentInTableRow) {
                return rowIdx;
            }
        }
        
        return -1;
    }

    private void init() {
        fDeploymentComponentsPanel = new JPanel();
                
        // Six columns matching the COLUMN_ constants; only the URL column takes the remaining
        // width.
        double[] columnWidth = new double[] {TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED };
        
        // Rows start empty and are inserted one at a time by addHeaderRow and
        // addDeploymentComponent.
        double[] rowHeight = new double[] {
                           /*no rows created yet*/
        };
        
        fTableLayout = new TableLayout(new double[][] {columnWidth, rowHeight});
        fDeploymentComponentsPanel.setLayout(fTableLayout);
        fDeploymentComponentsPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        
        addHeaderRow();
        final IBISJButton btnAddIntegrationServer = IBISComponentFactory.createButton(getLangString("WorkflowDeployAdditionalIS")).
                withName("AddDeploymentServer");
        
        btnAddIntegrationServer.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addDeploymentComponent();
            }
        });
        
        // The grid, an empty spacer label and the panel holding the add button are stacked as rows
        // of this dialog panel through addAsRow.
        addAsRow(fDeploymentComponentsPanel);
        addAsRow(new JLabel());
        addAsRow(createBoxLayoutPanel(btnAddIntegrationServer));
                
    }
    
    private void layoutChanged(){
        firePropertyChange(EVENT_DEPLOYMENT_MODIFICATION, null, null);
    }

    /**
     * Walks the children to the rowToDelete-th checkbox and takes it plus the next five children
     * as that row's cells; if the panel has no such row, nothing is removed.
     */
    private void removeComponents(int rowToDelete) {
        Component[] comps = this.getDeploymentComponentsPanel().getComponents();
        
        List<Component> compList = Arrays.asList(comps);
        Iterator<Component> iter = compList.iterator();
        Component nextComponent;
        
        int rowIdx = 0;
        
        Component ckbActiveToDelete = null;
        Component txtURLToDelete = null;
        Component txtUsernameToDelete = null;
        Component txtPasswordToDelete = null;
        Component cmbDeployGroupToDelete = null;
        Component btnToDelete = null;

        while (iter.hasNext()) {
            nextComponent = iter.next();
            
            if (nextComponent instanceof IBISJCheckBox) {
                if (rowToDelete == ++rowIdx) {
                    ckbActiveToDelete = nextComponent;
                    txtURLToDelete = iter.next();
                    txtUsernameToDelete = iter.next();
                    txtPasswordToDelete = iter.next();
                    cmbDeployGroupToDelete = iter.next();
                    btnToDelete = iter.next();
                    break;
                }
            }
        }
        
        if (ckbActiveToDelete != null) {
            this.getDeploymentComponentsPanel().remove(ckbActiveToDelete);
        }
        if (txtURLToDelete != null) {
            this.getDeploymentComponentsPanel().remove(txtURLToDelete);
        }
        if (txtUsernameToDelete != null) {
            this.getDeploymentComponentsPanel().remove(txtUsernameToDelete);
        }
        if (txtPasswordToDelete != null) {
            this.getDeploymentComponentsPanel().remove(txtPasswordToDelete);
        }
        if (cmbDeployGroupToDelete != null) {
            this.getDeploymentComponentsPanel().remove(cmbDeployGroupToDelete);
        }
        if (btnToDelete != null) {
            this.getDeploymentComponentsPanel().remove(btnToDelete);
        }
        
    }

    
    /**
     * Sets the Deployment Systems 
     * 
     * @param remoteSystemList 
     */
    public void setRemoteSystem(List<RemoteSystem> remoteSystemList) {
        // Clears all cells and rebuilds them: the header row, one row per given system, then the
        // local default if no given system has its URL. For an empty list the grid ends up with
        // just the default row. The list must be non-null, and each system needs a non-null URL
        // for the equals call.
        getDeploymentComponentsPanel().removeAll();
        addHeaderRow();
        boolean isDefaultRemoteSystemExist = false;
        
        for (RemoteSystem rs : remoteSystemList) {
                addRemoteSystem(rs);
                // Only URLs are compared, so a saved entry for the local URL with other
                // credentials still counts as the default.
                if (rs.getUrl().equals(getDefaultRemoteSystem().getUrl())){
                    isDefaultRemoteSystemExist = true;                    
                }
            }
        if (!isDefaultRemoteSystemExist){
            addRemoteSystem(getDefaultRemoteSystem());
        }
        
        revalidate();
        repaint();
    }
    
    /**
     * createDeploymentComponent first gives the new component the default system, and
     * setRemoteSystem then replaces it with rs.
     */
    private void addRemoteSystem(RemoteSystem rs) {
        final DeploymentComponent comp = this.createDeploymentComponent();
        comp.setRemoteSystem(rs);
        boolean isSaveAndPreselectDeploymentEnabled = WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.SaveAndPreselectDeployment);
        if (!isSaveAndPreselectDeploymentEnabled){
            comp.updateTargetComboBox();                            
        }        
        addDeploymentComponent(comp);
    }

}

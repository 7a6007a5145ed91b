/*
 * Shows the protected endpoints in a table and keeps the WSDL's service-provider list in step with
 * the rows. Append and edit open SecurityTokenServicePanelEditServiceProvider. After an append, a
 * delete, or an edit that was not cancelled, the whole provider list is rebuilt from every row,
 * handed to the WSDL model's QOS helper, and the panel is asked to update the WSDL.
 * setModel(EndpointWSDLDefinition) must be called before any of these actions, because the refresh
 * dereferences stsModel.
 */
package com.velnonex.ibis.plugins.webservice.wsx.trust.panels.table;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.BaseTableModel;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.webservice.EndpointWSDLDefinition;
import com.velnonex.ibis.plugins.webservice.wsx.trust.panels.SecurityTokenServicePanel;
import com.velnonex.ibis.plugins.webservice.wsx.trust.panels.SecurityTokenServicePanelEditServiceProvider;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import org.netbeans.modules.websvc.wsitconf.ui.security.listmodels.ServiceProviderElement;
import org.netbeans.modules.websvc.wsitmodelext.versioning.ConfigVersion;

public class ServiceProviderTable extends BaseTable{
    Frame owner;
    EndpointWSDLDefinition stsModel;
    SecurityTokenServicePanel stsPanel;

    public ServiceProviderTable(Frame owner, BaseTableModel model, SecurityTokenServicePanel panelIn) {
        this.owner = owner;
        this.stsPanel = panelIn;
        // The argument is a table model, so this calls the inherited table setModel and not the
        // overload below; stsModel stays null until that overload is called.
        this.setModel(model);
    }

    public void setModel(EndpointWSDLDefinition serviceModel)
    {
        this.stsModel = serviceModel;
    }


    /**
     * Requires the table model to be a ServiceProviderTableModel. Rows are turned into elements in
     * table order, with names numbered from 1 by the pre-increment; three rows give myservice1,
     * myservice2 and myservice3, so names follow row position. An empty table passes an empty
     * list.
     */
    public void refreshServiceProvidersInWSDL() {
        ArrayList<ServiceProviderElement>  nbServiceProviders = new ArrayList<ServiceProviderElement>();
        int i=0;
        for(STSProtectedEndpointData protectedEndpoint : ((ServiceProviderTableModel)getModel()).getRows())
        {
            nbServiceProviders.add(new ServiceProviderElement(protectedEndpoint.uri, "myservice" + (++i), "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0", "X509"));
        }

    	// Each element carries the same SAML 2.0 token-profile URI and "X509", and the list is
    	// applied to the model's binding with CONFIG_1_0.
    	stsModel.getQOSHelper().refreshServiceProviders(stsModel.getBinding().getQName(), nbServiceProviders, ConfigVersion.CONFIG_1_0);
        stsPanel.updateWSDLFromModel();
    }

    @Override
    public AppendRowsAction getAppendRowAction()
    {
        return new AppendNewAction();
    }

    @Override
    public EditRowAction getEditSelectedRowAction() {
        return new EditSelectedAction();
    }

    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
        return new DeleteSelectedAction();
    }

    private class AppendNewAction extends AppendRowsAction {
        public void appendTableRow() {
            // The dialog gets a fresh empty row object, which becomes its protectedEndpoint and,
            // if accepted, the inserted row.
            SecurityTokenServicePanelEditServiceProvider securedServiceProvider = new SecurityTokenServicePanelEditServiceProvider(owner, new STSProtectedEndpointData());
            securedServiceProvider.setLocationRelativeTo(securedServiceProvider.getOwner());
            securedServiceProvider.setVisible(true);
            if (!securedServiceProvider.isCanceled()) {
                // With no selection the lead index is -1, so the row goes to the top; otherwise it
                // is inserted at the selected index. For example, with row 2 selected the new row
                // takes index 2.
                int selectedIndex = getSelectionModel().getLeadSelectionIndex();

                ((ServiceProviderTableModel) getModel()).insertRow((selectedIndex < 0) ? 0 : selectedIndex, securedServiceProvider.protectedEndpoint);
                refreshServiceProvidersInWSDL();
            }
        }
    }

    private class DeleteSelectedAction extends DeleteRowsAction {
        @Override
        public void actionPerformed(ActionEvent ae) {
            // The superclass removes the rows first, so the refresh sees the remaining rows.
            super.actionPerformed(ae);
            refreshServiceProvidersInWSDL();
        }

        @Override
        protected BaseTable getTable() {
            return ServiceProviderTable.this;
        }
    }

    private class EditSelectedAction extends EditRowAction<STSProtectedEndpointData> {
        public EditSelectedAction() {
            super(BasePanel.getLangString("ConstraintsDiagram.class.dialog.popup.editattribute"));
        }

        @Override
        public void editRow(STSProtectedEndpointData currentSTSProtectedEndpointData) throws VelnonexException {
            // The dialog receives the row object itself, so accepted changes are already in the
            // row and only the WSDL needs refreshing.
            SecurityTokenServicePanelEditServiceProvider securedServiceProvider = new SecurityTokenServicePanelEditServiceProvider(owner, currentSTSProtectedEndpointData);
            securedServiceProvider.pack();
            securedServiceProvider.setLocationRelativeTo(securedServiceProvider.getOwner());
            securedServiceProvider.setVisible(true);
            if (!securedServiceProvider.isCanceled()) {
                refreshServiceProvidersInWSDL();
            }
        }

        @Override
        public BaseTable getTable() {
            return ServiceProviderTable.this;
        }
    }

    @Override
    public String getComponentName() {
        return "ServiceProvider";
    }    
}

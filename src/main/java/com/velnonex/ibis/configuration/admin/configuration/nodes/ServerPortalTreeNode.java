/*
 * Builds the portal server node of the server configuration tree. getProperties copies the portal
 * server map and registers a change listener on it. If the stored selection is not among the
 * selectable types, it falls back to the default. It then adds the type selector under the portal
 * category. Only when the configured type is Business Process Center does a portal interface from
 * PortalFactory add further settings to the list. testBackendConnectionFunction runs the BPC
 * backend connection test on the server and reports the result.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.external.systems.PortalAccessInterface;
import com.velnonex.ibis.portal.PortalFactory;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.SelectProperty;
import com.velnonex.ibis.utils.property.type.SelectPropertyModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServerPortalTreeNode extends ServerConfigurationTreeNode {
    private static final IBISTracer Tracer = IBISTracer.getTracer(ServerPortalTreeNode.class);

    public ServerPortalTreeNode() {
        super(BasePanel.getLangString("ServerConfigurationPortal"));
    }

    public List<IBISProperty> getProperties() {
        List<IBISProperty> props = new ArrayList<IBISProperty>();

        MapProperty map = ServerConfiguration.getProperty(ServerConfiguration.PortalServerConfigDefault).copy();
        addPropertyChangeListener(map);

        // The PortalServerType entry must be a SelectProperty, or this cast throws.
        SelectPropertyModel portalServerModel = ((SelectProperty) map.get(ServerConfiguration.PortalServerType)).getModel();

        List<String> portalServerTypes = List.of(portalServerModel.getItems());
        String selectedPortalServerType = portalServerModel.getSelectedItem();
        // A stored type that is missing from the model's items causes the default configuration to
        // be written back and copied again. If that fails, the error is logged and shown, and the
        // first copy is kept.
        if (!portalServerTypes.contains(selectedPortalServerType)) {
            try {
                ServerConfiguration.setProperty(ServerConfiguration.PortalServerConfigDefault);
                map = ServerConfiguration.PortalServerConfigDefault.copy();
            } catch (VelnonexException e) {
                Tracer.error("Could not get portal properties : " + e.getMessage());
                IBISMessage.getInstance().showErrorByKey("SetServerConfigurationFailed");
            }
        }

        applyMapSetting(map, props, map.get(ServerConfiguration.PortalServerType)).setCategory(BasePanel.getLangString("ServerConfigurationNodePortal"));

        // Any type other than "false" or Business Process Center is treated as "false", so only
        // the BPC type gets system-specific settings below.
        String portalServerType = ServerConfiguration.getPortalServerType();
        String defaultPortalServerType = "false";
        if (!portalServerType.equals(defaultPortalServerType)
                && !portalServerType.equals("Business Process Center")) {
            portalServerType = defaultPortalServerType;
        }

        if (portalServerType.equals("Business Process Center")) {
            PortalAccessInterface pi = PortalFactory.simplePortalInterface(portalServerType);
            pi.applyPortalServerConfigurationTree(this, map, props);
        }

        return props;
    }

    /**
     * Asks the server to test the BPC backend connection for the current user and shows a success
     * message. An error dialog appears unless the exception's parameters contain the errorIsShown
     * marker.
     */
    public void testBackendConnectionFunction(MapProperty map, List<IBISProperty> props) {

        I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
        try {
            client.getObject(CurrentUser.getName(), "", "BPCBackendTestConnection");
            IBISMessage.getInstance()
                    .showSuccess(BasePanel.getLangString("ServerConfigurationBackendConnectionTestSuccess"));
        } catch (VelnonexException e) {
            Tracer.error("Backend Connection error: ", e);
            String[] params = e.getParams();
            if (null == params || !Arrays.toString(params).contains("errorIsShown")) {
                IBISMessage.getInstance().showError(e);
            }
        }
    }

    @Override
    public int getViewRepresentation() {
        // Returns 1, the same view representation value the process user node returns.
        return 1;
    }

}

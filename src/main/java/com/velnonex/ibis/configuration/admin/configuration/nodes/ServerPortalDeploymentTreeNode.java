/*
 * Builds the portal deployment node of the server configuration tree. getProperties asks
 * PortalFactory which portal server is configured. Only for the Business Process Center type does
 * it copy the default deployment map and add the task list and documentation portlet settings. It
 * then adds one deploy action, chosen from the capabilities the server reports: a cached variant
 * that opens the portlet deployment dialog, or a plain variant that deploys the web application
 * after a confirmation. Both inner action classes call back into the enclosing node to save its
 * properties before they act.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.admin.dialogs.PortletDeploymentDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.SwingWorker;
import com.velnonex.ibis.configuration.utils.options.PortletDeploymentDialogOptions;
import com.velnonex.ibis.external.systems.portalCapabilities.PortalCapabilities;
import com.velnonex.ibis.plugins.webapplication.WebApplicationClient;
import com.velnonex.ibis.portal.PortalFactory;
import com.velnonex.ibis.portal.PortalUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.ActionProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class ServerPortalDeploymentTreeNode extends ServerConfigurationTreeNode {

   private static final IBISTracer Tracer = IBISTracer.getTracer(ServerPortalDeploymentTreeNode.class);

    public ServerPortalDeploymentTreeNode() {
        super(BasePanel.getLangString("ServerConfigurationPortalDeployment"));
    }

    public List<IBISProperty> getProperties() {
        List<IBISProperty> props = new ArrayList<>();

        boolean isBPCPortalSelected = false;
        
        // This result is used only to find the server type. addPortalPortletDeployment asks for
        // availability again with its own call.
        MapProperty portalServerMap = PortalFactory.getInstance().checkPortalIsAvailable();

        MapProperty map = ServerConfiguration.getProperty(ServerConfiguration.PortalDeploymentDefault).copy();

        // The comparison ignores case, so any casing of the type name selects the BPC branch. The
        // flag is then handed on to choose the deploy action.
        if ("Business Process Center".equalsIgnoreCase(PortalFactory.getInstance().determinePortalServerTypeFromMap(portalServerMap))) {
            isBPCPortalSelected = true;

            applyMapSetting(map, props, ServerConfiguration.PortalTasklists);
            applyMapSetting(map, props, ServerConfiguration.PortalDocumentationPortlets);
        }

        addPortalPortletDeployment(props, isBPCPortalSelected);

        return props;
    }

    /**
     * Adds nothing when no portal is available or its capabilities can't be read. Otherwise the
     * cached action is used when the portal supports caching or BPC is selected. For example, a
     * portal without cache support that is not BPC gets the plain deploy action.
     */
    private void addPortalPortletDeployment(List<IBISProperty> props, boolean isBPCPortalSelected) {

        if (PortalFactory.getInstance().checkPortalIsAvailable() != null) {
            PortalCapabilities pCaps = getPortalCapabilities();
            if (pCaps != null) {
                if (pCaps.isCacheSupport()) {
                    props.add(new DeployPortletsCachedActionProperty());
                } else {
                    if (isBPCPortalSelected) {
                        props.add(new DeployPortletsCachedActionProperty());
                    } else {
                        props.add(new DeployPortletsActionProperty());
                    }
                }
            }
        }
    }

    /**
     * Fetches the capabilities string from the server for the current user and parses it. On a
     * server error it logs, shows the message that no portal is reachable and returns null, and
     * the caller then adds no action.
     */
    private PortalCapabilities getPortalCapabilities() {
        I_IBISClientInterface client = IBISClient.getInstance();

        try {
            String portalCaps = client.getObject(CurrentUser.getName(), "", "getPortalCapabilities");

            return PortalUtil.parsePortalCapabilities(portalCaps);

        } catch (VelnonexException e) {
            Tracer.error("Could not get portalInformation : " + e.getMessage());
            IBISMessage.getInstance().showErrorByKey("DeployPortletsNoPortalReachable");
            return null;
        }

    }

    private class DeployPortletsActionProperty extends ActionProperty {
        public DeployPortletsActionProperty() {
            super("DeployPortlets", "DeployPortlets", "DeployPortletsInfo");
        }

        public void actionPerformed() {
            // Saves the node's edited values before asking, so a confirmed deployment sees them.
            // Any answer other than yes deploys nothing.
            ServerPortalDeploymentTreeNode.this.saveProperties();
            if (IBISMessage.getInstance().showQuestion(BasePanel.getLangString("DeployPortletsQuestion")) == JOptionPane.YES_OPTION) {
                // The deploy call runs inside the worker's construct method, and nothing is
                // returned from it.
                new SwingWorker(true) {
                    public Object construct() {
                        WebApplicationClient.deploy();
                        return null;
                    }
                }.start();
            }
        }
    }

    private class DeployPortletsCachedActionProperty extends ActionProperty {
        public DeployPortletsCachedActionProperty() {
            super("ArchivePoolAdministration", "ArchivePoolAdministration", "ArchivePoolAdministrationInfo");
        }

        public void actionPerformed() {
            ServerPortalDeploymentTreeNode.this.saveProperties();
            PortletDeploymentDialog dialog;

            // Each pass builds a new dialog with persisted bounds. The loop reopens the dialog
            // while it reports it should be shown again, and a cancel ends the loop at once.
            do {

                dialog = new PortletDeploymentDialog(BasePanel.myIBISConfigurationSuite.getParentFrame());
                dialog.setPersistableDialogBounds(PortletDeploymentDialogOptions.Bounds);
                dialog.setVisible(true);

                if (dialog.isCanceled()){
                    break;
                }
            } while (dialog.isShowAgain());
        }
    }
}

/*
 * Reports cluster membership for getClusterInfo. doProcess gets a ClusterService for the logged-in
 * user from the registry's factory, writes one Node element per node into a ClusterInfo element,
 * and stamps that element with the number of ACTIVE nodes. A null service is treated as no
 * cluster: a NoClusterService child is added and the count is 0. getClusterInfoToRest repeats only
 * the counting, for a caller-supplied user, and returns the number as text.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cluster.ClusterService;
import com.velnonex.ibis.server.cluster.data.Node;
import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class GetClusterInformationProcessor extends AbstractISConfigurationProcessor {

  public static final String OPERATION_GET_CLUSTER_INFORMATION = "getClusterInfo";

  @Override
  protected void doProcess() throws Exception {

    if (canLoginWithIBISClient()) {
      throwRemoteFunctionNotSupported();
    }
    ClusterService service = ServerComponentRegistry.getInstance().getClusterServiceFactory().createInstance(getLoginUserName(), null, null);
    Element clusterInfo = DocumentHelper.createElement("ClusterInfo");

    // Each helper calls getNodes on its own, so the listed nodes and the active count come from
    // two separate fetches.
    addClusterInformation(clusterInfo, service);
    addActiveNodeCount(clusterInfo, service);

    getResponse().addResponseContent(clusterInfo);
  }

  @Override
  protected String getOperationName() {
    return OPERATION_GET_CLUSTER_INFORMATION;
  }

  private void addClusterInformation(Element clusterInfo, ClusterService service) throws VelnonexException {
    if (service != null) {
      for (Node node : service.getNodes()) {
        Element nodeElement = createNodeInformationElement(node);
        clusterInfo.add(nodeElement);
      }
    } else {
      clusterInfo.addElement("NoClusterService");
    }
  }

  private Element createNodeInformationElement(Node node) {
    Element nodeElement = DocumentHelper.createElement("Node");
    nodeElement.addAttribute("name", node.getNodeName().getName());
    nodeElement.addAttribute("id", node.getNodeID());
    nodeElement.addAttribute("zone", node.getZoneName());
    nodeElement.addAttribute("version", node.getVersion());
    nodeElement.addAttribute("status", node.getStatus().name());
    // Uptime is written with String.valueOf, exactly as getUptime returns it, with no formatting
    // or unit conversion.
    nodeElement.addAttribute("upTime", String.valueOf(node.getUptime()));
    return nodeElement;
  }

  private void addActiveNodeCount(Element clusterInfo, ClusterService service) throws VelnonexException {
    int activeNodesCount = 0;
    if (service != null) {
      for (Node node : service.getNodes()) {
        if (isActiveNode(node)) {
          activeNodesCount++;
        }
      }
    }
    // The attribute is always set, so a null service yields activeNodesCount="0" next to the
    // NoClusterService child.
    clusterInfo.addAttribute("activeNodesCount", String.valueOf(activeNodesCount));
  }

  private boolean isActiveNode(Node node) {
    // Only Node.Status.ACTIVE counts, so every other status is left out of the total.
    return node.getStatus() == Node.Status.ACTIVE;
  }
  
  /**
   * Gets the needed cluster information in a simpler format.
   * 
   * @param theUser User of current controller session
   * @return Cluster information: number of active nodes
   */
  public String getClusterInfoToRest(String theUser) throws VelnonexException {
      // This path makes no canLoginWithIBISClient check and uses the given user name instead of
      // the login user; a null service returns "0".
      ClusterService service = ServerComponentRegistry.getInstance().getClusterServiceFactory().createInstance(theUser, null, null);
      int activeNodesCount = 0;
      if (service != null) {
        for (Node node : service.getNodes()) {
          if (isActiveNode(node)) {
            activeNodesCount++;
          }
        }
      }
      return String.valueOf(activeNodesCount);
  }
}

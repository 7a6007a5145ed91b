/*
 * Builds the admin tree of server configuration sections from the current user's rights, licence
 * and available plugins or features. prepareTree clears the model, rebuilds the structure, reloads
 * the view, expands every row and shows a node. Each build method creates a category node, fills
 * in its leaf nodes, then hands the finished category to the model's
 * addServerConfigurationTreeNode. That order matters: the model wires property change handling
 * only into the children a category already has when it is added, so a leaf added afterwards would
 * not report its changes.
 */
package com.velnonex.ibis.configuration.admin.configuration.tree;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ProcessErrorEMailTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ProcessMonitoringEMailTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerAuditLogTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerBSIAS4TreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerConfigurationCategoryTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerConfigurationTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerDBCacheTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerDataTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerDiagramTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerISAlarmTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerInformationTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerMiscTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerPortalDeploymentTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerPortalTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerProcessUserTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerProxyTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerRepositoryTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerRevisionTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerSAPCacheTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerSNMPTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerSchedulerTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerStatsTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerSystemAlarmTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerTraceLogTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerUserDefinedColumnsTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerUserTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerWebServiceLogTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.StaleDataTreeNode;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.property.type.IBISProperty;

/**
 * tree of the <code>ServerConfigurationTreeNode</code>s
 */
public class ServerConfigurationTree extends AbstractBaseTree<ServerConfigurationTreeNode> {

   /**
    * create new <code>ServerConfigurationTree</code>
    */
   public ServerConfigurationTree() {
      super(false, false, false, false);

      // The model goes in before anything reads it; its root is a category node labelled "Root",
      // and every category built below is appended under that root.
      setTreeModel(new ServerConfigurationTreeModel());

      setCellRenderer(new ServerConfigurationTreeCellRenderer());
   }

   /**
    * No append action is supplied; the tree's nodes come only from buildTreeStructure, never from
    * user edits.
    */
   public AppendTreeNodeAction<ServerConfigurationTreeNode> getAppendNodeAction() {
      return null;
   }

   /**
    * Returns null like the other action getters, so nodes cannot be deleted from this tree.
    */
   public DeleteTreeNodesAction<ServerConfigurationTreeNode> getDeleteSelectedNodesAction() {
      return null;
   }

   /**
    * Returns null, so no edit action is offered for a selected node.
    */
   public EditTreeNodeAction<ServerConfigurationTreeNode> getEditSelectedNodeAction() {
      return null;
   }

   public String getComponentName() {
      return "ServerConfiguration";
   }

   /**
    * The cast holds as long as the tree model is only ever the ServerConfigurationTreeModel set in
    * the constructor; any other model would throw ClassCastException here.
    */
   private ServerConfigurationTreeModel getServerConfigurationTreeModel() {
      return (ServerConfigurationTreeModel)getTreeModel();
   }

   /**
    * build structure and show it when a connection between client and server
    * was successfully opened
    */
   public void prepareTree() {
      // Clearing first lets prepareTree run again, for example after a new connection, without
      // duplicating categories; reload must follow the build so the view sees the new nodes before
      // expandAll walks them.
      getTreeModel().deleteAllNodes();
      buildTreeStructure();
      getTreeModel().reload();
      expandAll();
      showTreeNode();
   }

   private void buildTreeStructure() {
      //the Server Information is only shown to users without the TraceLog right
      if (!CurrentUser.hasUseRight("Toolset Trace Log")) {
         buildServerInfoTreeStructure();
      }

      // A system administrator with the trace log right gets only the categories below, and a user
      // with neither the right nor admin status gets an empty tree.
      if (CurrentUser.isSystemAdministrator()) {
         buildLoggingTreeStructure();
         buildManagementTreeStructure();
         buildMonitoringTreeStructure();
         buildPortalTreeStructure();
         buildProcessUserServerTreeStructure();
      }
   }

   private void buildServerInfoTreeStructure() {
      // The information node sits directly under the root with no category. It goes through the
      // one-argument overload, which takes a ServerConfigurationCategoryTreeNode, so this node
      // type is itself a category node.
      getServerConfigurationTreeModel().addServerConfigurationTreeNode(new ServerInformationTreeNode());

   }

   private void buildLoggingTreeStructure() {
      // Logging category with four fixed entries; the category text is looked up from the language
      // resources rather than hard-coded.
      ServerConfigurationCategoryTreeNode logging = new ServerConfigurationCategoryTreeNode(
            BasePanel.getLangString("ServerConfigurationNodeLogging"));
      logging.add(new ServerAuditLogTreeNode());
      logging.add(new ServerTraceLogTreeNode());
      logging.add(new ServerWebServiceLogTreeNode());
      logging.add(new ServerUserDefinedColumnsTreeNode());

      
      getServerConfigurationTreeModel().addServerConfigurationTreeNode(logging);
   }

   private void buildManagementTreeStructure() {
      ServerConfigurationCategoryTreeNode management = new ServerConfigurationCategoryTreeNode(
            BasePanel.getLangString("ServerConfigurationNodeManagement"));
      // Management always has these eight entries, followed by the optional revision node, three
      // cache or stale-data nodes and the optional BSI-AS4 node.
      management.add(new ServerUserTreeNode());
      management.add(new ServerDataTreeNode());
      management.add(new ServerProxyTreeNode());
      management.add(new ServerSchedulerTreeNode());
      management.add(new ServerDiagramTreeNode());
      management.add(new ServerMiscTreeNode());
      management.add(new ServerStatsTreeNode());
      management.add(new ServerRepositoryTreeNode());
      if (CurrentUser.hasVersioningLicensed()) {
         // Revision is only available with Versioning
         management.add(new ServerRevisionTreeNode());
      }
      management.add(new ServerDBCacheTreeNode());
      management.add(new ServerSAPCacheTreeNode());
      management.add(new StaleDataTreeNode());
      // Either plugin alone is enough to show the BSI-AS4 node; with neither, the node is absent.
      if (CurrentUser.checkIfPluginIsAvailable("BSI-AS4 Connector") || CurrentUser.checkIfPluginIsAvailable("HSM Connector")) {
         management.add(new ServerBSIAS4TreeNode());
      }

      getServerConfigurationTreeModel().addServerConfigurationTreeNode(management);
   }

   private void buildMonitoringTreeStructure() {
      // The local variable is named alarming and the category text uses the Alarming key, though
      // it is built by buildMonitoringTreeStructure.
      ServerConfigurationCategoryTreeNode alarming = new ServerConfigurationCategoryTreeNode(
            BasePanel.getLangString("ServerConfigurationNodeAlarming"));
      alarming.add(new ProcessErrorEMailTreeNode());
      alarming.add(new ProcessMonitoringEMailTreeNode());
      alarming.add(new ServerSNMPTreeNode());
      alarming.add(new ServerSystemAlarmTreeNode());
      alarming.add(new ServerISAlarmTreeNode());

      getServerConfigurationTreeModel().addServerConfigurationTreeNode(alarming);
   }

   private void buildPortalTreeStructure() {
	   // The feature check wraps the whole method, so without "Portal Server" the category is left
	   // out entirely rather than shown empty.
	   if(CurrentUser.checkIfFeatureIsAvailable("Portal Server")){
		   ServerConfigurationCategoryTreeNode portal = new ServerConfigurationCategoryTreeNode(
		            BasePanel.getLangString("ServerConfigurationNodePortal"));
		   portal.add(new ServerPortalTreeNode());
		   portal.add(new ServerPortalDeploymentTreeNode());

		   getServerConfigurationTreeModel().addServerConfigurationTreeNode(portal);  
	   }
   }
   
   private void buildProcessUserServerTreeStructure() {
	   // Gated by the same "Portal Server" feature as the portal category, so both appear or
	   // neither does.
	   if(CurrentUser.checkIfFeatureIsAvailable("Portal Server")){
		   ServerConfigurationCategoryTreeNode processUser = new ServerConfigurationCategoryTreeNode(
		            BasePanel.getLangString("ServerConfigurationNodeProcessUser"));

		   processUser.add(new ServerProcessUserTreeNode());

		   getServerConfigurationTreeModel().addServerConfigurationTreeNode(processUser);  
	   }
   }   
   /**
    * Delegates to the model; a null node yields an empty array rather than null.
    */
   public IBISProperty[] getPropertiesOfNode(ServerConfigurationTreeNode selectedNode) {
      return getServerConfigurationTreeModel().getProperties(selectedNode);
   }

}

/*
 * A lazily built tab that lists cluster nodes on the left and shows details and logs for the
 * chosen nodes on the right, in one of the ClusterStatusPanelMode modes. lazyConstructor creates
 * the cluster client, the content panel and the node list, then subscribes to cluster node events.
 * reloadPanelData, incoming server events and a maintenance-mode property listener all feed node
 * changes back into the list, which is sorted by name after changes. Node data comes from the
 * server through a short-lived worker thread that the caller joins, so every load blocks until the
 * fetch ends. The Refresh, Save and Copy actions act only on the first open details panel.
 */
package com.velnonex.ibis.configuration.admin.cluster;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.admin.cluster.list.ClusterNodeListPanel;
import com.velnonex.ibis.configuration.admin.cluster.list.NodeListItem;
import com.velnonex.ibis.configuration.admin.cluster.trace.ClusterManagerContentPanel;
import com.velnonex.ibis.configuration.admin.cluster.trace.ClusterManagerContentPanelImpl;
import com.velnonex.ibis.configuration.admin.cluster.trace.ClusterNodeDetailsPanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJSplitPane;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent;
import com.velnonex.ibis.configuration.utils.TabWithIcon;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cluster.ClusterClient;
import com.velnonex.ibis.server.cluster.data.Node;
import com.velnonex.ibis.server.cluster.data.NodeList;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.StringListProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ClusterStatusPanelImpl extends LazyTabbedPaneComponent implements ClusterStatusPanel, TabWithIcon
{
   private static final IBISTracer TRACER = IBISTracer.getTracer(ClusterStatusPanel.class);
   /**
    * Fixed at construction; it picks the title, the permission check and which log kind Refresh,
    * Save and Copy work on.
    */
   private final ClusterStatusPanelMode panelMode;

   private ClusterNodeListPanel nodeListPanel;
   /**
    * Not serialized, like clusterClient; lazyConstructor rebuilds both whenever it finds them
    * null.
    */
   private transient ClusterManagerContentPanel clusterManagerContentPanel;
   private transient ClusterClient clusterClient;

   private static final long serialVersionUID = 1L;

   public ClusterStatusPanelImpl(ClusterStatusPanelMode mode)
   {
      super(true);
      this.panelMode = mode;
      if(TRACER.isDebugEnabled())
      {
         TRACER.debug("ClusterStatusPanel()");
      }
   }
   /**
    * checks if the clusterView is allowed to add into the tabbedPane
    *
    * @return boolean true if the ClusterView is allowed to add into the tabbedPane.
    */
   public static boolean canAdd()
   {
      // Does not depend on any instance mode: it is true when the Toolset Trace Log right is held,
      // or when plugin access to Web Services Connector and the Webservice Log right are both
      // held.
      return
         CurrentUser.hasUseRight("Toolset Trace Log") || (CurrentUser.canUsePlugin("Web Services Connector") && CurrentUser.hasUseRight("Webservice Log"));
   }

   @Override
   public boolean canAddTab()
   {
      // Unlike the static canAdd, this asks only the mode given to the constructor.
      return this.panelMode.canAdd();
   }

   @Override
   public String getTabPaneTitle()
   {
      return getLangString(getClusterStatusPanelMode().getPanelTitleProperty());
   }

   /**
    * reloads the data of this panel.
    */
   @Override
   protected void reloadPanelData()
   {
      super.reloadPanelData();

      TRACER.debug("reloadPanelData(): start");
      // Skipped until the list exists; it is built by lazyConstructor or by the first
      // addClusterNode.
      if (nodeListPanel != null)
      {
         //add and select previously selected nodes
         refreshNodeList();
         sortNodeList();
      }

      // set first non-offline node in node list panel to displayed
      if(clusterManagerContentPanel != null && clusterManagerContentPanel.isEmpty() && nodeListPanel != null)
      {
         //loop over all nodes in the node list panel and display the first node that is not offline
         for (NodeListItem node : nodeListPanel.getNodes())
         {
            // A node is skipped only when its status equals OFFLINE; any other status, including
            // null, counts as displayable. This runs only when the content panel is empty, so an
            // open node is not replaced, and if every node is offline nothing is shown.
            if(!Node.Status.OFFLINE.equals(node.getStatus()))
            {
               displayNodeInformation(node); // takes care of selection as well
               // Stops at the first match, so at most one node is opened per reload.
               break;
            }
         }
      }
   }

   private void refreshNodeList()
   {
      // Clearing first drops entries that are gone on the server; if the fetch then fails, the
      // list stays empty.
      nodeListPanel.clearNodeList();
      loadAndAddNodes();
   }

   private void sortNodeList()
   {
      if (nodeListPanel == null)
      {
         return;
      }

      // nodes without a name come first
      nodeListPanel.sortListPanel((left, right) ->
      {
         // A null name sorts before any non-null name, and two null names compare equal; otherwise
         // String.compareTo decides, which is case-sensitive. Example: null, "b", "B", "a" becomes
         // null, "B", "a", "b".
         if (left.getNodeName().getName() == null)
         {
            if (right.getNodeName().getName() == null)
            {
               return 0;
            }
            else
            {
               return -1;
            }
         }
         else
         {
            if (right.getNodeName().getName() == null)
            {
               return 1;
            }
            else
            {
               return left.getNodeName().getName().compareTo(right.getNodeName().getName());
            }
         }
      });
   }

   private void loadAndAddNodes()
   {
      NodeList nodeList = getClusterNodes();
      // getClusterNodes returns null when the fetch threw or the wait was interrupted.
      if (nodeList == null)
      {
         TRACER.warn("loadAndAddNodes: Unable to load nodes.");
         return;
      }

      for(Node node : nodeList)
      {
         // Each node goes through addClusterNode, so a repeated name updates the existing entry,
         // and the list is re-sorted after every node.
         addClusterNode(node);
      }
   }

   @Override
   public String getHelpIdentifier()
   {
      return "Cluster Manager";
   }

   @Override
   protected void lazyConstructor()
   {
      TRACER.debug("lazyConstructor()");

      // Each part is created only if it is missing, so a client set earlier through
      // setClusterClient is kept and passed to the content panel.
      if (clusterClient == null)
      {
         clusterClient = new ClusterClient(IBISClient.getInstance(), CurrentUser.getName(), CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
      }
      setLayout(new BorderLayout(5, 0));
      if (clusterManagerContentPanel == null)
      {
         clusterManagerContentPanel = new ClusterManagerContentPanelImpl(clusterClient, this);
      }
      if (nodeListPanel == null)
      {
         nodeListPanel = new ClusterNodeListPanel(this);
      }
      //add listener for maintenance mode
      MyServerPropertyChangeListener myServerPropertyChangeListener = new MyServerPropertyChangeListener();
      // A new listener is registered on each call; it reacts only to changes of the
      // maintenance-mode map.
      ServerConfiguration.addPropertyChangeListener(myServerPropertyChangeListener);

      IBISJSplitPane splitPane = IBISComponentFactory
            .createHorizontalSplitPane(this.nodeListPanel, (Component) this.clusterManagerContentPanel)
            .withName("Background");
      // initial divider location
      splitPane.setDividerLocation(this.nodeListPanel.getMinimumSize().width + 50);
      add(splitPane, BorderLayout.CENTER);

      // Subscribing comes after the list panel is built, so events that arrive later find it in
      // place.
      IBISEventWorkerThread.getInstance().subscribe(this, "ClusterNodeEvent");
   }

   @Override
   public void receiveEventList(Vector<EventData> eventList)
   {
      TRACER.debug("receiveEventList: Processing events.....");

      if(eventList == null || eventList.isEmpty())
      {
         TRACER.warn("receiveEventList: Eventlist is empty or null");
         return;
      }

      if (nodeListPanel == null)
      {
         TRACER.warn("ListPanel isn't initialized yet.");
         return;
      }

      for (EventData data : eventList)
      {
         // Events of any other type in the list are ignored without a warning.
         if (data.isEventType("ClusterNodeEvent"))
         {
            // The event's object id carries the node name.
            String nodeName = data.getObjectId();
            if (nodeName == null)
            {
               TRACER.warn("receiveEventList: Node name is null.");
               continue;
            }
            String eventInfo = data.getEventInfo();

            if (eventInfo == null)
            {
               TRACER.warn("receiveEventList: EventInfo is null. Don't know what to do with this event.");
               continue;
            }

            if ("ObjectCreation".equals(eventInfo))
            {
               // Fetches the full node from the server by name; a failed fetch yields null, which
               // addClusterNode rejects with its own warning.
               Node newNode = loadNode(NodeName.nodeName(nodeName));
               if (newNode == null)
               {
                  TRACER.warn("receiveEventList: unable to load node with id: " + nodeName);
               }
               addClusterNode(newNode);
            }
            else if ("ObjectDeletion".equals(eventInfo))
            {
               // A deletion does not remove the entry: it closes the details and marks the node
               // offline, so it stays visible.
               setNodeOfflineByName(nodeName);
            }
            else if ("ObjectModification".equals(eventInfo))
            {
               // A modification reloads the node from the server instead of using data from the
               // event.
               updateNodeByName(nodeName);
            }
            else
            {
               TRACER.warn("receiveEventList: Don't know what to do with an event with info: " + eventInfo);
            }
         }
      }
   }
   //===============Action Handling=================================================================

   /**
    * handles the Refresh, Save and Copy actions.
    *
    * @param e ActionEvent
    */
   @Override
   public void actionPerformed(final ActionEvent e)
   {
      if(TRACER.isDebugEnabled()){TRACER.debug("actionPerformed(e=" + e + ")");}
      final String sourceText = getSourceText(e);
      if (StringUtil.isOneOf(sourceText, "Refresh"))
      {
         // The cast expects the ClusterManagerContentPanelImpl that lazyConstructor creates.
         Collection<ClusterNodeDetailsPanel> panelMap = ((ClusterManagerContentPanelImpl) clusterManagerContentPanel).getComponentMapValues();

         Iterator<ClusterNodeDetailsPanel> iterator = panelMap.iterator();
         // only the first details panel is handled
         if(iterator.hasNext())
         {
            ClusterNodeDetailsPanel temp = iterator.next();
            // Server information mode matches none of these branches, so in that mode Refresh only
            // reloads the node list.
            if (temp.isPanelMode(ClusterStatusPanelMode.TRACE_LOG_MODE))
            {
               temp.fetchServerTraceLogFiles("Tracelog_Files");
            }
            else if (temp.isPanelMode(ClusterStatusPanelMode.WORKBENCH_LOG_MODE))
            {
               temp.fetchWorkbenchTraceLogFiles();
            }
            else if (temp.isPanelMode(ClusterStatusPanelMode.WEB_SERVICE_LOG_MODE))
            {
               temp.fetchServerTraceLogFiles("Webservicelog_Files");
            }
         }
         // The list reload runs whether or not a details panel is open.
         reloadPanelData();
      }
      else if (StringUtil.isOneOf(sourceText, "Save"))
      {
         save();
      }
      else if (StringUtil.isOneOf(sourceText, "Copy"))
      {
         copy();
      }
      else
      {
         if(TRACER.isDebugEnabled()){TRACER.debug("actionPerformed not here implemented, call base class");}
         super.actionPerformed(e);
      }
   }

   @Override
   public synchronized void addClusterNode(Node clusterNode)
   {
      // A node with a NodeName whose name is null still passes; getClusterNodeByName then returns
      // null for it, so it reaches the add branch.
      if(clusterNode == null || clusterNode.getNodeName() == null)
      {
         TRACER.warn("addClusterNode: ClusterNode is null.");
         return;
      }
      if(TRACER.isDebugEnabled()){TRACER.debug("addClusterNode: Adding cluster node: " + clusterNode.getNodeName());}

      if (nodeListPanel == null)
      {
         // Lets nodes arrive before lazyConstructor; lazyConstructor then keeps this instance.
         nodeListPanel = new ClusterNodeListPanel(this);
      }
      Node oldNode = getClusterNodeByName(clusterNode.getNodeName().getName());
      // For an existing name the node passed in is not used; updateNodeByName reloads it from the
      // server.
      if (oldNode != null)
      {
         if(TRACER.isDebugEnabled()){TRACER.debug("addClusterNode: cluster node already exists. Updating....");}

         // if the server node already exists, update it
         updateNodeByName(oldNode.getNodeName().getName());
      }
      else
      {
         // if the cluster node does not exist, add it
         nodeListPanel.addNode(new NodeListItem(clusterNode));
         // Selects the new entry again when its details are already open, for example after
         // refreshNodeList has cleared the list.
         if(clusterManagerContentPanel != null && clusterManagerContentPanel.isDisplayingNodeInformation(clusterNode.getNodeName().getName()))
         {
            nodeListPanel.setNodeSelectedByName(clusterNode.getNodeName().getName(), true);
         }
      }

      // Sorting after every add keeps the list ordered, so a bulk load of n nodes sorts n times.
      sortNodeList();
   }

   @Override
   public boolean isDirty()
   {
      /*
       * never dirty, so no automatic save is triggered
       */
      return false;
   }

   @Override
   public void save()
   {
      // Save works only on the first details panel and uses the same cast as Refresh.
      Collection<ClusterNodeDetailsPanel> panelMap = ((ClusterManagerContentPanelImpl) clusterManagerContentPanel).getComponentMapValues();
      Iterator<ClusterNodeDetailsPanel> iterator  = panelMap.iterator();
      if(iterator.hasNext())
      {
         ClusterNodeDetailsPanel temp = iterator.next();
         if (temp.isPanelMode(ClusterStatusPanelMode.TRACE_LOG_MODE))
         {
            // The text area is reached through a fixed layout: the first child of the trace log
            // text is a JPanel, whose first child is a JScrollPane, whose viewport shows the
            // JTextArea. Any change to that layout breaks these casts. When text is selected, only
            // the selection is saved, through savecontent.
            if(((JTextArea) (((JScrollPane) ((JPanel)temp.getNodeTracelog().getTraceLogText().getComponent(0)).getComponent(0)).getViewport().getView())).getSelectedText() != null)
            {
               temp.getNodeTracelog().savecontent();
            }
            else if(!((JTextArea) (((JScrollPane) ((JPanel)temp.getNodeTracelog().getTraceLogText().getComponent(0)).getComponent(0)).getViewport().getView())).getText().isEmpty())
            {
               // With no selection but some text, the whole file is saved under the selected combo
               // item cut at its first space; for example, "abc def" gives "abc". Empty text saves
               // nothing.
               temp.getNodeTracelog().saveServerTraceFile(getSaveFileName(temp).substring(0,getSaveFileName(temp).indexOf(" ")));
            }
         }
         else if (temp.isPanelMode(ClusterStatusPanelMode.WORKBENCH_LOG_MODE))
         {
            if(((JTextArea) (((JScrollPane) ((JPanel)temp.getToolSetlog().getTraceLogText().getComponent(0)).getComponent(0)).getViewport().getView())).getSelectedText() != null)
            {
               temp.getToolSetlog().savecontent();
            }
            else if(!((JTextArea) (((JScrollPane) ((JPanel)temp.getToolSetlog().getTraceLogText().getComponent(0)).getComponent(0)).getViewport().getView())).getText().isEmpty())
            {
               // The workbench file name is the toolsetLogs value for the full combo item, then a
               // hyphen, then the item cut at its first space; for example, item "a b" mapped to
               // "n1" gives "n1-a".
               temp.getToolSetlog().saveTraceFile(temp.toolsetLogs.get(getSaveFileName(temp))+"-"+getSaveFileName(temp).substring(0,getSaveFileName(temp).indexOf(" ")));
            }
         }
         else if(temp.isPanelMode(ClusterStatusPanelMode.WEB_SERVICE_LOG_MODE))
         {
            if(((JTextArea) (((JScrollPane) ((JPanel)temp.getNodeTracelog().getTraceLogText().getComponent(0)).getComponent(0)).getViewport().getView())).getSelectedText() != null)
            {
               temp.getNodeTracelog().savecontent();
            }
            else if(!((JTextArea) (((JScrollPane) ((JPanel)temp.getNodeTracelog().getTraceLogText().getComponent(0)).getComponent(0)).getViewport().getView())).getText().isEmpty())
            {
               // Same naming as in trace log mode.
               temp.getNodeTracelog().saveServerTraceFile(getSaveFileName(temp).substring(0,getSaveFileName(temp).indexOf(" ")));
            }
         }
      }
   }

   private String getSaveFileName(ClusterNodeDetailsPanel temp)
   {
      // The selected combo item names the log file to save and is also the key into toolsetLogs.
      return temp.comboBoxTables.getSelectedItemString();
   }

   public void copy()
   {
      Collection<ClusterNodeDetailsPanel> panelMap = ((ClusterManagerContentPanelImpl) clusterManagerContentPanel).getComponentMapValues();
      Iterator<ClusterNodeDetailsPanel> iterator  = panelMap.iterator();
      // Only the first details panel is copied from; in server information mode nothing is copied.
      if(iterator.hasNext())
      {
         ClusterNodeDetailsPanel temp = iterator.next();
         if (temp.isPanelMode(ClusterStatusPanelMode.TRACE_LOG_MODE))
         {
            temp.getNodeTracelog().copy();
         }
         else if (temp.isPanelMode(ClusterStatusPanelMode.WORKBENCH_LOG_MODE))
         {
            temp.getToolSetlog().copy();
         }
         else if (temp.isPanelMode(ClusterStatusPanelMode.WEB_SERVICE_LOG_MODE))
         {
            temp.getNodeTracelog().copy();
         }
      }
   }

   @Override
   public String getComponentName()
   {
      return "ClusterStatusPanel";
   }

   @Override
   public void displayNodeInformation(NodeListItem nodeListItem)
   {
      // The entry is selected before its content is shown; reloadPanelData relies on this call to
      // select the node it opens.
      nodeListPanel.setNodeSelectedByName(nodeListItem.getNodeName().getName(), true);
      clusterManagerContentPanel.showNodeInformation(nodeListItem);
   }

   @Override
   public void closeNodeInformation(String nodeName)
   {
      // Deselects the entry and closes its details, mirroring displayNodeInformation.
      nodeListPanel.setNodeSelectedByName(nodeName, false);
      clusterManagerContentPanel.closeNodeInformation(nodeName);
   }

   @Override
   public void removeClusterNodeByName(String clusterNodeName)
   {
      if(TRACER.isDebugEnabled()){TRACER.debug("removeClusterNodeByName: Removing cluster node with name: " + clusterNodeName);}

      if(clusterNodeName == null)
      {
         TRACER.warn("removeClusterNodeByName: Node name is null");
         return;
      }

      if (nodeListPanel != null)
      {
         // Both UI parts are optional here, so removal works before lazyConstructor has run; the
         // known-nodes setting is updated in either case.
         nodeListPanel.removeNodeByName(clusterNodeName);
      }
      if (clusterManagerContentPanel != null)
      {
         clusterManagerContentPanel.closeNodeInformation(clusterNodeName);
      }
      try
      {
         // Removes the name from the server's known-nodes list and writes the whole property back;
         // a VelnonexException from either step is logged, and the UI removal above stays in
         // effect.
         StringListProperty knownNodes = (StringListProperty) ServerConfiguration.getProperty(ServerConfiguration.CLUSTER_KNOWNNODES.getName());
         knownNodes.remove(clusterNodeName);
         ServerConfiguration.setProperty(knownNodes);
      }
      catch (VelnonexException e)
      {
         TRACER.warn("removeClusterNodeByName: An error occurred while removing the node: " + clusterNodeName, e);
      }
   }

   @Override
   public Node getClusterNodeByName(String nodeName)
   {
      TRACER.debug("getClusterNodeByName: " + nodeName);

      if(nodeName == null)
      {
         TRACER.warn("getClusterNodeByName: Node name is null");
         return null;
      }

      if(nodeListPanel == null)
      {
         TRACER.warn("getClusterNodeByName: ToggleList not initialized. Constructor not called");
         return null;
      }

      if(nodeListPanel.getNodeByName(nodeName) == null)
      {
         return null;
      }
      // Returns the item's node, which can be null after a failed reload in updateNodeByName.
      return nodeListPanel.getNodeByName(nodeName).getNode();
   }

   protected void setClusterClient(ClusterClient clusterClient)
   {
      // Lets a client be supplied before lazyConstructor, which then does not create its own.
      this.clusterClient = clusterClient;
   }

   @Override
   public Node loadNode(NodeName nodeName)
   {
      ClusterClientWorkerThread workerThread = new ClusterClientWorkerThread(clusterClient, nodeName);
      workerThread.start();
      try
      {
         // The fetch runs on a worker thread, but joining at once makes the caller wait for the
         // server reply; if the wait is interrupted, whatever result the thread holds at that
         // moment is returned, which may be null.
         workerThread.join();
      }
      catch (InterruptedException e)
      {
         TRACER.warn("getClusterNodeState: An Error occurred while downloading the node.");
      }

      return workerThread.getNode();
   }

   /*
    * Refreshes the node list when the node maintenance mode map changes.
    */
   class MyServerPropertyChangeListener implements PropertyChangeListener
   {
      @Override
      public void propertyChange(PropertyChangeEvent evt)
      {
         // Compares the event's property name with the name of the maintenance-mode map property;
         // other changes, and changes made before the list exists, are ignored.
         if (ServerConfiguration.getProperty(ServerConfiguration.NodeMaintenanceModeMap).getName().equals(evt.getPropertyName()) && nodeListPanel != null)
         {
            refreshNodeList();

            sortNodeList();
         }
      }
   }

   @Override
   public ClusterStatusPanelMode getClusterStatusPanelMode()
   {
      return this.panelMode;
   }

   private NodeList getClusterNodes()
   {
      // Built without a node name, so run fetches the whole node list.
      ClusterClientWorkerThread workerThread = new ClusterClientWorkerThread(clusterClient);
      workerThread.start();
      try
      {
         workerThread.join();
      }
      catch (InterruptedException e)
      {
         TRACER.warn("getClusterNodes: An Error occurred while downloading the node list.");
      }
      return workerThread.getNodeList();
   }

   private static class ClusterClientWorkerThread extends IBISWorkerThread
   {
      private final ClusterClient clusterClient;
      private NodeList clusterNodes;
      private Node clusterNode;
      /**
       * A null nodeName makes run fetch the whole list; otherwise it fetches that one node.
       */
      private NodeName nodeName;

      public ClusterClientWorkerThread(ClusterClient clusterClient, NodeName nodeName)
      {
         this.clusterClient = clusterClient;
         this.nodeName = nodeName;
      }

      public ClusterClientWorkerThread(ClusterClient clusterClient)
      {
         this.clusterClient = clusterClient;
      }

      @Override
      public void run()
      {
         try
         {
            if (nodeName == null)
            {
               clusterNodes = clusterClient.getNodes();
            }
            else
            {
               clusterNode = clusterClient.getNode(nodeName);
            }
         }
         catch (VelnonexException ex)
         {
            // Errors are only logged, and the result field stays null, which the callers treat as
            // a failed load.
            TRACER.error("receiveEventList: An exception occurred while loading the nodes", ex);
         }
      }

      public NodeList getNodeList()
      {
         // Written by run and read by the caller after join.
         return clusterNodes;
      }

      public Node getNode()
      {
         return clusterNode;
      }
   }

   private void setNodeOfflineByName(String clusterNodeName)
   {
      if (nodeListPanel == null)
      {
         return;
      }

      // The item may be missing; even then, the details are closed and the selection is cleared.
      NodeListItem item = nodeListPanel.getNodeByName(clusterNodeName);
      if (item == null)
      {
         TRACER.warn("setNodeOfflineByName: Node " + clusterNodeName + " not found");
         // the panel related to the node is closed in any case
      }

      clusterManagerContentPanel.closeNodeInformation(clusterNodeName);
      nodeListPanel.setNodeSelectedByName(clusterNodeName, false);

      if (item != null)
      {
         // The status is set last, and the entry stays in the list as offline.
         item.setStatus(Node.Status.OFFLINE);
      }
   }

   private void updateNodeByName(String clusterNodeName)
   {
      if (nodeListPanel == null)
      {
         return;
      }

      // The node is loaded before the lookup; after a failure the null result is still passed on
      // below.
      Node updatedNode = loadNode(NodeName.nodeName(clusterNodeName));
      if (updatedNode == null)
      {
         //in case of an error while loading the node, the updated entry for the node shall still be added
         TRACER.warn("updateNodeByName: unable to load node with name: " + clusterNodeName);
      }

      NodeListItem item = nodeListPanel.getNodeByName(clusterNodeName);
      if (item == null)
      {
         TRACER.warn("updateNodeByName: There is no item with the id: " + clusterNodeName + " in the panel although a modification event was send. Adding a new item....");
         // A modification for an unknown name adds a new entry; unlike addClusterNode, this path
         // neither sorts nor restores the selection.
         nodeListPanel.addNode(new NodeListItem(updatedNode));
      }
      else
      {
         // Replaces the item's node; a null from a failed load is stored as it is.
         item.setNode(updatedNode);
      }
   }

   @Override
   public ClusterClient getClusterClient()
   {
      return clusterClient;
   }

   @Override
   public boolean isAutoRefreshEnabled()
   {
      // Auto refresh is off and cannot be selected; updates come from events and from the Refresh
      // action.
      return false;
   }

   @Override
   public boolean isAutoRefreshSelectable()
   {
      return false;
   }

   @Override
   public Character getTabIconFileName()
   {
      return (char)0xf70e;
   }
}

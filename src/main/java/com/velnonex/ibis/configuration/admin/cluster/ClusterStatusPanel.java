/*
 * Defines what a cluster status panel offers its helpers, and the modes such a panel can run in.
 * Each mode constant supplies three things: a language property key for the panel title, a
 * permission check that decides whether the panel may be added, and the log file type used for
 * downloads. A panel is given one mode and reports it through getClusterStatusPanelMode, so
 * helpers can change their behaviour to match it.
 */
package com.velnonex.ibis.configuration.admin.cluster;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.admin.cluster.list.NodeListItem;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cluster.ClusterClient;
import com.velnonex.ibis.server.cluster.ClusterDownloadHandler;
import com.velnonex.ibis.server.cluster.data.Node;

public interface ClusterStatusPanel
{
   /**
    * Each constant overrides all three abstract methods, so a new mode must implement every one of
    * them.
    */
   public static enum ClusterStatusPanelMode
   {
      TRACE_LOG_MODE
      {
         @Override
         public String getPanelTitleProperty()
         {
            return "ServerTraceLog";
         }

         @Override
         public boolean canAdd()
         {
            // This right is checked only by this mode.
            return CurrentUser.hasUseRight("Server Trace Log");
         }

         @Override
         public ClusterDownloadHandler.LOGFILE getFileType()
         {
            return ClusterDownloadHandler.LOGFILE.TRACE;
         }
      },
      SERVER_INFORMATION_MODE
      {
         @Override
         public String getPanelTitleProperty()
         {
            return "ClusterManager.tabTitle";
         }

         @Override
         public boolean canAdd()
         {
            // Server information is gated by the same right as the workbench log mode.
            return CurrentUser.hasUseRight("Toolset Trace Log");
         }

         @Override
         public ClusterDownloadHandler.LOGFILE getFileType()
         {
            // This mode has no downloadable log file type, so callers get null and must handle it.
            return null;
         }
      },
      WEB_SERVICE_LOG_MODE
      {
         @Override
         public String getPanelTitleProperty()
         {
            return "WebserviceLog";
         }

         @Override
         public boolean canAdd()
         {
            // Both plugin access and the use right are required; either one alone returns false.
            return
                  CurrentUser.canUsePlugin("Web Services Connector")
                     &&
                  CurrentUser.hasUseRight("Webservice Log");
         }

         @Override
         public ClusterDownloadHandler.LOGFILE getFileType()
         {
            return ClusterDownloadHandler.LOGFILE.WEBSERVICE;
         }
      },
      WORKBENCH_LOG_MODE
      {
         @Override
         public String getPanelTitleProperty()
         {
            return "ToolsetTraceLog";
         }

         @Override
         public boolean canAdd()
         {
            return CurrentUser.hasUseRight("Toolset Trace Log");
         }

         @Override
         public ClusterDownloadHandler.LOGFILE getFileType()
         {
            // The workbench log mode also returns null here, even though it shows a log.
            return null;
         }
      };

      public abstract String getPanelTitleProperty();
      public abstract boolean canAdd();
      public abstract ClusterDownloadHandler.LOGFILE getFileType();
   }


   public void addClusterNode(Node clusterNode);
   public void removeClusterNodeByName(String clusterNodeName);
   public void displayNodeInformation(NodeListItem nodeListItem);
   public void closeNodeInformation(String nodeName);
   public Node getClusterNodeByName(String nodeName);
   public ClusterClient getClusterClient();   
   public Node loadNode(NodeName nodeName);
   ClusterStatusPanel.ClusterStatusPanelMode getClusterStatusPanelMode();
}

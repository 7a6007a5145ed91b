/*
 * Keeps each node's local maintenance flag and one cluster-wide maintenance flag in step. Local
 * flags are stored as node configuration properties through a lazily created cluster service. The
 * cluster flag lives in the configuration data facade, and every write of it publishes a
 * configuration event. Setting node flags first recomputes the cluster flag from the requested
 * values plus the stored flags of members not named, then writes each named member's flag and logs
 * an activation or deactivation entry. The startup and node-left hooks reconcile the cluster flag
 * by asking the members themselves, through a retrying remote executor.
 */
package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.CacheManager;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.cache.distexec.CacheCallable;
import com.velnonex.ibis.server.cache.distexec.RetryingOnNodeExecutor;
import com.velnonex.ibis.server.cluster.ClusterService;
import com.velnonex.ibis.server.cluster.NodeConfiguration;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.LogData;
import com.velnonex.ibis.server.data.logging.LoggingSubject;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.datafacade.cache.CacheDataFacade;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Service for changing maintenance mode status of nodes, both local and cluster-wide.
 */
public class MaintenanceModeManager {

   private static final IBISTracer Tracer = IBISTracer.getTracer(MaintenanceModeManager.class);
   
   /**
    * Store for the cluster-wide flag: isMaintenanceModeEnabledInConfigDataFacade reads it and
    * setClusterMaintenanceModeInConfigDataFacade writes it.
    */
   private final ConfigurationDataFacade configurationDataFacade;

   public MaintenanceModeManager(final ConfigurationDataFacade configurationDataFacade) {
      this.configurationDataFacade = configurationDataFacade;
   }

   /**
    * Returns the cluster service held by the nested holder, so the service is created on the first
    * call here rather than when this manager is constructed; being protected, a subclass can
    * supply a different service.
    */
   protected ClusterService getClusterService() {
      return ClusterServiceHolder.CLUSTER_SERVICE_INSTANCE;
   }

   /**
    * Lazy holder idiom: the JVM initializes this class on first access to the field, so the
    * service is created once and class-initialization rules make that creation thread-safe.
    */
   private static class ClusterServiceHolder {
      static final ClusterService CLUSTER_SERVICE_INSTANCE =
            ServerComponentRegistry.getInstance().getClusterServiceFactory()
                  .createInstance("root", null, null);
   }

   /**
    * Sets the local maintenance mode of the given node and updates the cluster-wide maintenance mode value, if
    * needed.
    *
    * @param nodeName The name of the node to set the maintenance mode for
    * @param value The maintenance mode you want to set
    * @throws VelnonexException
    */
   public void setNodeMaintenanceMode(final NodeName nodeName, final boolean value) throws VelnonexException {
      // Wraps the single flag in a one-entry map keyed by node name, so this call takes the same
      // path as the map overload, including the cluster flag recomputation.
      MapProperty nodeMaintenanceModeMapProperty = new MapProperty(ServerConfiguration.NodeMaintenanceModeMap.getName());
      BooleanProperty localMMProperty = new BooleanProperty(nodeName.getName(), value);
      nodeMaintenanceModeMapProperty.setProperty(localMMProperty);
      setNodeMaintenanceMode(nodeMaintenanceModeMapProperty);
   }

   /**
    * Sets the local maintenance mode of the nodes contained in the map and updates the cluster-wide maintenance
    * mode value, if needed.
    *
    * @param nodeMaintenanceModeMapParam a MapProperty with the maintenance mode per node name
    * @throws VelnonexException
    */
   public void setNodeMaintenanceMode(final IBISProperty nodeMaintenanceModeMapParam) throws VelnonexException {
      // Null also fails this check, so a null argument gives IllegalArgumentException rather than
      // VelnonexException.
      if (!(nodeMaintenanceModeMapParam instanceof MapProperty)) {
         throw new IllegalArgumentException("setNodeMaintenanceMode: MapProperty expected");
      }
      Tracer.debugf("setNodeMaintenanceMode with MapProperty");
      MapProperty nodeMaintenanceModeMap = (MapProperty) nodeMaintenanceModeMapParam;

      // The cluster flag is settled before any node flag is written. Example: members A, B and C,
      // with B and C already stored as in maintenance; the map {A: true} makes every effective
      // flag true, so the cluster flag is switched on if it was off.
      updateClusterMaintenanceModeIfNeeded(nodeMaintenanceModeMap);

      // Only current cluster members found in the map are written; map entries for names that are
      // not members are ignored. An exception from one write ends the loop, so later members keep
      // their old flag while the cluster flag has already been updated.
      for (NodeName clusterMember : getCacheManager().getClusterMembers()) {
         IBISProperty nodeSpecificMMSetting = nodeMaintenanceModeMap.get(clusterMember.getName());
         if (nodeSpecificMMSetting != null) {
            setNodeConfigPropertyForNodeMaintenanceMode(clusterMember, nodeSpecificMMSetting.booleanValue());
            if (nodeSpecificMMSetting.booleanValue()) {
               maintenanceModeActivated(clusterMember.toString());
               Tracer.debug("Maintenance mode " + clusterMember.toString() + " active");
            } else {
               maintenanceModeDeactivated(clusterMember.toString());
               Tracer.debug("Maintenance mode " + clusterMember.toString() + " deactive");
            }
         }
      }
   }

   /**
    * The effective cluster value is true only when every member's effective flag is true, so a
    * single member that is off clears it. With an empty member list the value stays true.
    */
   private void updateClusterMaintenanceModeIfNeeded(MapProperty nodeMaintenanceModeMap) throws VelnonexException {
      boolean allNodesHaveMaintenanceModeSet = true;
      for (NodeName clusterMember : getCacheManager().getClusterMembers()) {
         IBISProperty nodeSpecificMMSetting = nodeMaintenanceModeMap.get(clusterMember.getName());
         // A map entry takes precedence; otherwise the member's stored flag is read through the
         // cluster service, which may throw VelnonexException and abort the whole update.
         boolean nodeMMIsSet =
               nodeSpecificMMSetting != null ? nodeSpecificMMSetting.booleanValue() : isNodeMaintenanceMode(clusterMember);
         allNodesHaveMaintenanceModeSet = allNodesHaveMaintenanceModeSet && nodeMMIsSet;
      }

      // The flag is written, and the event published, only when the computed value differs from
      // the current ServerConfiguration value, so repeated calls with unchanged flags publish
      // nothing.
      if (allNodesHaveMaintenanceModeSet && !ServerConfiguration.isMaintenanceMode()) {
         Tracer.debugf("setNodeMaintenanceMode with MapProperty: all nodes have the local maintenance mode enabled -> updating cluster-wide flag");
         setClusterMaintenanceModeInternal(true);
      } else if (!allNodesHaveMaintenanceModeSet && ServerConfiguration.isMaintenanceMode()) {
         Tracer.debugf("setNodeMaintenanceMode with MapProperty: all nodes have the local maintenance mode disabled -> updating cluster-wide flag");
         setClusterMaintenanceModeInternal(false);
      }
   }

   /**
    * Aligns the cluster-wide maintenance mode with the local maintenance mode of the starting node.
    *
    * @param nodeConfiguration
    */
   public void updateClusterMaintenanceModeOnStartup(final NodeConfiguration nodeConfiguration) {
      boolean isLocalMaintenanceMode = nodeConfiguration.getProperties().get(NodeConfiguration.LOCAL_MAINTENANCE_MODE)
            .booleanValue();
      boolean localMMPropertySetOnStartup = nodeConfiguration.isLocalMaintenanceModePropertySetOnStartup();
      boolean maintenanceModeEnabledInConfigDataFacade = isMaintenanceModeEnabledInConfigDataFacade();
      Tracer.debugf("updateClusterMaintenanceModeOnStartup: localMaintenanceMode: %s, localMMPropertySetOnStartup: %s, cluster MM enabled: %s",
                    isLocalMaintenanceMode, localMMPropertySetOnStartup, maintenanceModeEnabledInConfigDataFacade);

      try {
         // With the local flag set explicitly at startup, three cases apply. If it is on and the
         // cluster is single, the cluster flag is turned on. If it is on, the cluster flag is off
         // and every other member reports maintenance, the cluster flag is turned on. If it is off
         // while the cluster flag is on, the cluster flag is turned off.
         if (localMMPropertySetOnStartup) {
            if (isLocalMaintenanceMode && isSingleModeCluster()) {
               setClusterMaintenanceModeInternal(true);
            } else if (isLocalMaintenanceMode
                  && !maintenanceModeEnabledInConfigDataFacade
                  && isLocalMaintenanceModeSetOnAllMembersExceptLocal(nodeConfiguration.getNodeName())) {
               setClusterMaintenanceModeInternal(true);
            } else if (!isLocalMaintenanceMode && maintenanceModeEnabledInConfigDataFacade) {
               setClusterMaintenanceModeInternal(false);
            }
         } else if (maintenanceModeEnabledInConfigDataFacade) {
            setNodeMaintenanceMode(getCacheManager().getNodeName(), true);
         }
      } catch (Exception e) {
         // Any failure, including remote queries, is logged and swallowed, so node startup is not
         // interrupted by maintenance reconciliation.
         Tracer.error("Can not update maintenance mode on server start", e);
      }
   }

   /**
    * Returns true if the node runs in single operation mode or the cluster has only one member.
    */
   private boolean isSingleModeCluster() throws VelnonexException {
      boolean isSingleMode =
            NodeConfiguration.NodeOperationMode.SINGLE.equals(IBISController.getNodeConfiguration().getOperationMode());
      // Either the SINGLE operation mode or a cluster of exactly one member counts; getClusterSize
      // is not consulted when the mode is already SINGLE.
      boolean isSingleModeCluster = isSingleMode || getCacheManager().getClusterSize() == 1;

      if (Tracer.isDebugEnabled()) {
         Tracer.debug("isSingleModeCluster: isSingleModeCluster = " + isSingleModeCluster);
      }
      return isSingleModeCluster;
   }

   /**
    * Logs "Maintenance activated" event
    *
    * @param nodeName
    */
   private void maintenanceModeActivated(final String nodeName) {
      String memberAction = "Maintenance activated";
      String message = "Maintenance " + nodeName + " active";
      maintenanceModeLogging(memberAction, message, nodeName);
   }

   /**
    * Logs "Maintenance deactivated" event
    *
    * @param nodeName
    */
   private void maintenanceModeDeactivated(final String nodeName) {
      String memberAction = "Maintenance deactivated";
      String message = "Maintenance " + nodeName + " deactive";
      maintenanceModeLogging(memberAction, message, nodeName);
   }

   /**
    * Sends event logs to the logger
    *
    * @param memberAction
    * @param message
    * @param nodeName
    */
   private void maintenanceModeLogging(final String memberAction, final String message, final String nodeName) {
      List<LogData> logDataList = new LinkedList<LogData>();
      String currentDateString = IBISUtilsHandler.getCurrentDateAsStringPlusSeconds();
      
      LoggingSubject loggingSubject = new LoggingSubject(memberAction, "normal");
      
      // The current date string fills three date slots of the entry, and the node name is set
      // separately so the entry is attributed to the affected node rather than the one doing the
      // logging.
      LogData logData = new LogData("0", memberAction, "OK", "System", "System", "System", "System", "", "", "0", "", "", "0", currentDateString, currentDateString, currentDateString, message, "", false, "");
      logData.setNodeName(nodeName);
      logDataList.add(logData);
      // The entry is passed as a one-element list together with a subject built from the action
      // text.
      IBISController.getInstance().getLoggerInstance().logMessage("root", logDataList, loggingSubject, "System");
   }

   boolean isMaintenanceModeEnabledInConfigDataFacade() {
      IBISProperty maintenanceProperty = configurationDataFacade.getProperty(ServerConfiguration.ServerMaintenanceMode.getName());
      // When the facade holds no such property, the default carried by the
      // ServerConfiguration.ServerMaintenanceMode definition is used.
      return maintenanceProperty != null ? maintenanceProperty.booleanValue() : ServerConfiguration.ServerMaintenanceMode.booleanValue();
   }

   /**
    * Enables the cluster-wide maintenance mode if all remaining cluster nodes are in local maintenance mode.
    */
   public void updateClusterMaintenanceModeOnNodeLeft() {
      try {
         // Queries every member remotely rather than reading stored properties. This path only
         // ever enables the cluster flag; it never clears it.
         boolean isClusterMaintenanceMode = isLocalMaintenanceModeSetOnAll();
         if (isClusterMaintenanceMode && !ServerConfiguration.isMaintenanceMode()) {
            setClusterMaintenanceModeInternal(true);
         }
      } catch (Exception e) {
         Tracer.error("Can not update maintenance mode on server start", e);
      }
   }

   /**
    * Sets the maintenance mode of all nodes of the cluster.
    *
    * @param value The maintenance mode you want to set
    * @throws VelnonexException
    */
   public void setMaintenanceModeForAllNodes(final boolean value) throws VelnonexException {
      Tracer.debugf("setMaintenanceModeForAllNodes: value=%s", value);
      // validateLicense may throw before anything is written, leaving every flag unchanged.
      validateLicense(value);

      // The cluster flag is written first, then each current member's local flag, without the
      // all-members check used by setNodeMaintenanceMode.
      setClusterMaintenanceModeInternal(value);

      for (NodeName clusterMember : getCacheManager().getClusterMembers()) {
         setNodeConfigPropertyForNodeMaintenanceMode(clusterMember, value);
      }

   }

   /**
    * Validation if license is timed out, if timed out can only deactivate maintenance mode
    *
    * @param newClusterMaintenanceModeValue
    * @throws VelnonexException
    */
   private void validateLicense(final boolean newClusterMaintenanceModeValue) throws VelnonexException {
      if( IBISController.getLicenseReader().isLicenseExpired() && !newClusterMaintenanceModeValue) {
         throw new VelnonexException("LicenseTimedOutMaintenanceMode");
      }
   }

   /**
    * Checks all cluster member nodes for local maintenance mode value and returns MapProperty to present on the welcome
    * page of the node selection combo box
    * 
    * @return The IBISProperty containing the maintenance mode map
    */
   public IBISProperty getNodeMaintenanceModeMap() {
      // Members whose flag cannot be read are logged and left out, so the map can have fewer
      // entries than the cluster has members.
      MapProperty nodeMaintenanceModeMapProperty = new MapProperty(ServerConfiguration.NodeMaintenanceModeMap.getName());
      for (NodeName clusterMember : getCacheManager().getClusterMembers()) {
         try {
            BooleanProperty localMMProperty = new BooleanProperty(clusterMember.getName(), isNodeMaintenanceMode(clusterMember));
            nodeMaintenanceModeMapProperty.setProperty(localMMProperty);
         } catch (VelnonexException e) {
            Tracer.errorf(e, "getNodeMaintenanceModeMap: error getting maintenance mode setting from node %s", clusterMember.getName());
         }
      }
      return nodeMaintenanceModeMapProperty;
   }

   public boolean isNodeMaintenanceMode(final NodeName clusterMember) throws VelnonexException {
      IBISProperty nodeConfigurationProperty =
            getClusterService().getNodeConfigurationProperty(clusterMember, NodeConfiguration.LOCAL_MAINTENANCE_MODE.getName());
      // A member with no stored property counts as not in maintenance.
      return nodeConfigurationProperty != null && nodeConfigurationProperty.booleanValue();
   }

   private void setNodeConfigPropertyForNodeMaintenanceMode(final NodeName nodeName, final boolean value) throws VelnonexException {
      Tracer.debugf("setNodeMaintenanceMode: nodeName=%s, value=%s", nodeName, value);
      // The property carries the LOCAL_MAINTENANCE_MODE name, which is the same name
      // isNodeMaintenanceMode reads back.
      BooleanProperty localMMProperty = NodeConfiguration.LOCAL_MAINTENANCE_MODE.copy();
      localMMProperty.setValue(value);
      getClusterService().setNodeConfigurationProperty(nodeName, localMMProperty);
   }

   private CacheManager getCacheManager() {
      // Looked up from the component registry on every call instead of being held in a field. The
      // data facade must be a CacheDataFacade or the cast throws.
      return ((CacheDataFacade) ServerComponentRegistry.getInstance().getDataFacade()).getCacheManager();
   }

   /**
    * Remote check used at startup, where the starting node's own answer is not yet meaningful; the
    * local node is skipped by name comparison.
    */
   private boolean isLocalMaintenanceModeSetOnAllMembersExceptLocal(final String localNodeName) throws VelnonexException {
      List<NodeName> clusterMembers = getCacheManager().getClusterMembers();
      // a single member has no other members to check
      if (clusterMembers.size() == 1) {
         // A sole member is the local node itself, and without this check the loop would skip it
         // and return true.
         return false;
      }

      for (NodeName clusterMember : clusterMembers) {
         //ignore local node
         if (clusterMember.getName().equals(localNodeName))
            continue;
         // The first member not in maintenance ends the scan, so later members are not queried.
         if (!isClusterNodeInMaintenance(clusterMember)) {
            return false;
         }
      }
      return true;
   }

   private boolean isLocalMaintenanceModeSetOnAll() throws VelnonexException {
      for (NodeName clusterMember : getCacheManager().getClusterMembers()) {
         if (!isClusterNodeInMaintenance(clusterMember)) {
            return false;
         }
      }
      return true;
   }

   private boolean isClusterNodeInMaintenance(final NodeName nodeName) throws VelnonexException {
      // Unlike isNodeMaintenanceMode, this runs a callable on the target node and returns that
      // node's in-memory flag, not the stored configuration property.
      return new RetryingOnNodeExecutor<Boolean>(new IsNodeInMaintenanceCallable(), nodeName, -32768L,
              TimeUnit.MINUTES, null, getCacheManager(), 5, 5000).execute();
   }

   /**
    * Serializable task executed on the target node. It returns false while ServerConfiguration is
    * not yet initialized there, so a node still starting counts as not in maintenance.
    */
   private static class IsNodeInMaintenanceCallable implements CacheCallable<Boolean> {
      private static final long serialVersionUID = 1L;

      @Override
      public Boolean call(final CacheManager cm) throws Exception {
         return ServerConfiguration.isInitialized() && IBISController.getNodeConfiguration().isLocalMaintenanceMode();
      }
   }

   /**
    * Same writes as setMaintenanceModeForAllNodes, but without validateLicense, so an expired
    * license never blocks the change.
    */
   public void setMaintenanceModeForAllNodesNoLicenseCheck(final boolean value) throws VelnonexException {
      Tracer.debugf("setMaintenanceModeForAllNodesNoLicenseCheck: value=%s", value);
      setClusterMaintenanceModeInternal(value);

      for (NodeName clusterMember : getCacheManager().getClusterMembers()) {
         setNodeConfigPropertyForNodeMaintenanceMode(clusterMember, value);
      }
   }

   private void setClusterMaintenanceModeInternal(final boolean value) {
      Tracer.debugf("setClusterMaintenanceModeInternal: maintenanceMode - %s", value);
      // The store happens before the event is published, so a listener that reacts by reading the
      // facade sees the new value.
      setClusterMaintenanceModeInConfigDataFacade(value);
      
      // sends an event, so that event listeners are notified about the cluster maintenance mode change
      ServerComponentRegistry.getInstance().getEventManager().publishEvent(null, 
            new EventData(
                  "ConfigurationEvent",
                  "ObjectModification",
                  ServerConfiguration.ServerMaintenanceMode.getName(),
                  "-1",
                  "root",
                  null,
                  ClientUID.undefinedClientUID()));
   }

   /**
    * Stores the cluster-wide maintenance mode value in the configuration data facade.
    * 
    * @param value the new maintenance mode value.
    */
   protected void setClusterMaintenanceModeInConfigDataFacade(final boolean value) {
      // The value is applied to a copy of the ServerMaintenanceMode definition, which supplies the
      // property name. Being protected, this method can be overridden to redirect the store.
      final IBISProperty maintenanceProperty = ServerConfiguration.ServerMaintenanceMode.copy();
      maintenanceProperty.setValue(value);
      configurationDataFacade.setProperty(maintenanceProperty);
   }
}

/*
 * Reacts to cluster membership notifications by recording and announcing nodes that join or leave.
 * Both callbacks only trace the event while the controller is not yet created or is shutting down.
 * On a join, a member whose configuration facade reports it as coordinator adds the new node's
 * name to the persisted known-nodes list. On a leave, the cluster maintenance mode is recomputed.
 * In both cases the cache manager's coordinator writes a system log entry, and each member that
 * handles the callback publishes a ClusterNodeEvent of type ObjectCreation or ObjectDeletion
 * carrying the node name.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.server.cache.MembershipEvent;
import com.velnonex.ibis.server.cache.MembershipListener;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.LogData;
import com.velnonex.ibis.server.data.logging.LoggingSubject;
import com.velnonex.ibis.server.datafacade.CacheBasedDataFacade;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.StringListProperty;

import java.util.Vector;

public class IBISClusterEventListener implements MembershipListener {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISClusterEventListener.class);

	/** Notifies if a member joins the group */
	@Override
	public void memberJoined(MembershipEvent event) {
		//Ignore entire event if shutingdown server is in progress
		if(IBISController.isControllerCreated()  && !IBISController.shutdownInProgress()) {
			String nodeName = event.getNodeName().getName();
			
			//only coordinator updates known nodes in configuration
			if(ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().isCoordinator()) {
				StringListProperty knowNodes = ServerConfiguration.getProperty(ServerConfiguration.CLUSTER_KNOWNNODES);
				
				// The contains check keeps the list free of duplicates, so a node that rejoins
				// causes no further configuration write.
				if (!knowNodes.contains(nodeName)) { 
					knowNodes.add(nodeName);
					try {
						// A failed write is only traced; the join is still logged and published
						// below.
						ServerConfiguration.setProperty(knowNodes);
					} catch (Exception ex) {
						Tracer.debug("Exception during update of " + ServerConfiguration.CLUSTER_KNOWNNODES );
						Tracer.warn(ex);
					}
				}
			}
			
			logNodeJoined(nodeName);			
			// Published whatever this member's coordinator role is, unlike the configuration
			// update above.
			ServerComponentRegistry.getInstance().getEventManager().publishEvent(new EventData("ClusterNodeEvent", "ObjectCreation", null, nodeName, null, null, ClientUID.undefinedClientUID()));						
		}
		else
			Tracer.debug("-----CACHE----- IBISController not started. Ignore:  " + event); 		
	}

	/** Notifies if a member leaves the group */
	@Override
	public void memberLeft(MembershipEvent event) {
		//Ignore entire event if shuting down server is in progress 
		if(IBISController.isControllerCreated() && !IBISController.shutdownInProgress()) {
			String nodeName = event.getNodeName().getName();
			
			logNodeLeft(nodeName);

			//update the cluster maintenance mode since a node left
			ServerComponentRegistry.getInstance().getMaintenanceModeManager().updateClusterMaintenanceModeOnNodeLeft();

			// Mirrors the join event with ObjectDeletion, and is sent only after the maintenance
			// mode has been recomputed.
			ServerComponentRegistry.getInstance().getEventManager().publishEvent(new EventData("ClusterNodeEvent", "ObjectDeletion", null, nodeName, null, null, ClientUID.undefinedClientUID()));
		}			
		else
			Tracer.debug("-----CACHE----- IBISController not started. Ignore:  " + event);	
	}

	private void logNodeLeft(String nodeName) {
		String memberAction = "Node left";
		String message = "Node " + nodeName + " left";
		
		logNodeJoinedLeft(memberAction, message, nodeName);
	}

	private void logNodeJoined(String nodeName) {
		String memberAction = "Node joined";
		String message = "Node " + nodeName + " joined";
		
		logNodeJoinedLeft(memberAction, message, nodeName);
	}

	/**
	 * writes a log entry if this node is the coordinator
	 */
	private void logNodeJoinedLeft(String memberAction, String message, String nodeName) {		
		// Only the member the cache manager reports as coordinator writes the entry; other members
		// return without logging.
		if(isCoordinator()) {
			Vector<LogData> logDataList = new Vector<LogData>();			
			String currentDateString = IBISUtilsHandler.getCurrentDateAsStringPlusSeconds();
			LoggingSubject loggingSubject = new LoggingSubject(memberAction,"normal");
			// The same timestamp string fills all three date arguments, and the action string is
			// also the name of the logging subject.
			LogData logData = new LogData("0",
					memberAction,
					"OK","System", "System", "System", "System", "", "", "0", "", "", "0",
					currentDateString, currentDateString, currentDateString,
					message, "", false, "");
			logData.setNodeName(nodeName);
			logDataList.add(logData);
			
			IBISController.getInstance().getLoggerInstance().logMessage("root", logDataList, loggingSubject, "System");			
		}
				
	}

	private boolean isCoordinator() {
		// Assumes the registered data facade is a CacheBasedDataFacade; any other implementation
		// makes this cast throw ClassCastException.
		return ((CacheBasedDataFacade) ServerComponentRegistry.getInstance().getDataFacade()).getCacheManager().isCoordinator();
	}
	
}

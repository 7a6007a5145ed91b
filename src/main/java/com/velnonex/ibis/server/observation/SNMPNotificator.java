/*
 * Turns observation alarms into SNMP trap requests and sends each one through a plugin executor
 * that wraps an SNMP connector. The connection settings (enabled flag, host, port, version,
 * community and sender address) are cached in fields. They are loaded once in the constructor and
 * reloaded whenever a property-change event for the SNMP settings map arrives. For each event,
 * observationAssert builds the connection properties, then createTrapForAlarmEvent picks a trap ID
 * and the variable bindings by the event's runtime type, and sendSNMPTrap runs the connector. The
 * version string decides the trap layout: "2c" uses one full trap OID, and any other value uses
 * the generic/specific ID pair.
 */
package com.velnonex.ibis.server.observation;

import com.velnonex.ibis.plugins.snmp.SNMPConnector;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.cluster.NodeConfiguration;
import com.velnonex.ibis.server.observation.events.DatabaseNotReachableAlarm;
import com.velnonex.ibis.server.observation.events.DatabaseNotReachableWithShutdownAlarm;
import com.velnonex.ibis.server.observation.events.DiskUsageAlarm;
import com.velnonex.ibis.server.observation.events.LicenseTimeoutAlarm;
import com.velnonex.ibis.server.observation.events.MemoryUsageAlarm;
import com.velnonex.ibis.server.observation.events.ObservationEvent;
import com.velnonex.ibis.server.observation.events.UserDeletedInactiveAlarm;
import com.velnonex.ibis.server.observation.events.UserLockedInactiveAlarm;
import com.velnonex.ibis.server.observation.events.UserLockedWrongPasswordAlarm;
import com.velnonex.ibis.server.observation.events.WorkflowFailureAlarm;
import com.velnonex.ibis.server.observation.events.WorkflowQueueSizeAlarm;
import com.velnonex.ibis.server.observation.events.WorkflowTransactionAlarm;
import com.velnonex.ibis.server.utils.PluginExecutor;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.DateProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.InetAddress;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * This class is responsible for sending an SNMP Alarms if some observation
 * alarms arise. This class also listens for property changes of
 * <tt>ServerConfiguration.SNMPPropertiesDefault</tt> in order to set up
 * the desired behavior of sending SNMP Alarms.
 * </p>
 *
 */
public class SNMPNotificator implements ObservationListener, PropertyChangeListener {

	private static final IBISTracer Tracer = IBISTracer.getTracer(SNMPNotificator.class);

	/**
	 * Sender address used when the node has no usable bind address and the host reports no
	 * addresses.
	 */
	public static final String UNKNOWN_SENDER_IP = "UNKNOWN";
	
	/**
	 * Added to every trap's properties as SNMPSocketKeepAliveTimeout.
	 */
	public static final int DEFAULT_SOCKET_KEEP_ALIVE_TIMEOUT_FOR_NOTIFICATION = 2000;

	/**
	 * Gates observationAssert. The fields below are only reassigned while enabled, so after a
	 * disable they keep the values from the last enabled setup.
	 */
	private boolean enabled;
	private String host;
	private String version;
	private String community;
	private int port;
	private String senderIP;

	/**
	 * Specific trap numbers. With version "2c" they are appended to OID_IS + ".2.", so
	 * WORKFLOW_FAILURE becomes OID_IS + ".2.2". With other versions they are sent as
	 * SNMPTrapIDSpecific.
	 */
	public static final class TRAPID {
		public static final int WORKFLOW_TRANSACTIONS = 1;
		public static final int WORKFLOW_FAILURE = 2;
		public static final int WORKFLOW_QUEUE_SIZE = 3;
		public static final int DISK_USAGE_WITH_MAINTENANCE_MODE = 4;
		public static final int MEMORY_USAGE = 5;
		public static final int USER_LOCKED_WRONG_PASSWORD = 6;
		public static final int USER_LOCKED_INACTIVE = 7;
		public static final int USER_DELETED_INACTIVE = 8;
		public static final int LICENSE_TIMOUT = 9;
		public static final int DISK_USAGE = 11;
		public static final int CACHE_DATABASE_NOT_REACHABLE_WITH_SHUTDOWN = 12;
		public static final int CACHE_DATABASE_NOT_REACHABLE = 13;
	}

	/** Identification for the iS SNMP MibTree. */
	private static final String OID_IS = "1.3.6.1.4.1.15899.1.1";

	/**
	 * Loads the current settings so the instance can send traps before any change event arrives.
	 */
	public SNMPNotificator() {
		Tracer.debug("init");
		setUp(ServerConfiguration.getProperty(ServerConfiguration.SNMPPropertiesDefault));
	}

	/**
	 * <p>
	 * This method is invoked if some alarms arise for which we want to create
	 * an SNMP alarm or clear.
	 * </p>
	 *
	 * @param event
	 *            the observation event to send as SNMP trap.
	 */
	@Override
	public void observationAssert(ObservationEvent event) {
		Tracer.debug("Observation assert received: " + event);
		// While disabled, no properties are built and nothing is sent.
		if (!enabled) {
			return;
		}

		// A fresh property set is built for each event, so every trap uses the settings and uptime
		// current at that moment.
		IBISPropertyHandler ph = createBasicProperties();
		// append socketkeepalive to basic properties
		ph.setProperty("SNMPSocketKeepAliveTimeout",
				DEFAULT_SOCKET_KEEP_ALIVE_TIMEOUT_FOR_NOTIFICATION);
		// Only a recognised event type leads to a send. Other types are logged as a warning and
		// dropped.
		if (createTrapForAlarmEvent(event, ph)) {
			// Any failure while sending is logged and swallowed, so it never propagates to whoever
			// raised the observation event.
			try {
				sendSNMPTrap(ph);
			} catch (Throwable t) {
				Tracer.error("Error at sending SNMP trap: ", t);
				Tracer.log(t);
			}
		} else{
			Tracer.warn("Unknown event " + event.getClass().getName());
		}
	}

	/**
	 * Creates a new executor and connector for every trap, configured only by the given property
	 * set.
	 */
	protected void sendSNMPTrap(IBISPropertyHandler ph) throws VelnonexException {
		Tracer.debug("Alarming: Trying to send snmp trap...");
		PluginExecutor exec = new PluginExecutor(new SNMPConnector());
		exec.setModulePropertyHandler(ph);
		exec.execute();
	}

	/**
	 * Sets the trap ID in ph and fills a new varbinds map. The map is attached to ph only when a
	 * branch matched, and false means ph received no varbinds. Branches are tested in order, so if
	 * one event type extends another, the earlier branch wins.
	 */
	protected boolean createTrapForAlarmEvent(ObservationEvent event, IBISPropertyHandler ph) {
		MapProperty varbinds = new MapProperty("SNMPVarBinds");
		if (event instanceof DiskUsageAlarm) {
			// A disk usage alarm becomes trap 4 when the maintenance-system-HD setting is on, and
			// trap 11 otherwise.
			boolean observerSystemHDCapacityMM = ServerConfiguration
					.getBoolProperty(ServerConfiguration.MaintenanceSystemHD);
			if(observerSystemHDCapacityMM){
				createDiskUsageAlarmWithMaintenanceTrap((DiskUsageAlarm) event, ph, varbinds);
			}else{
				createDiskUsageAlarmTrap((DiskUsageAlarm) event, ph, varbinds);
			}
		} else if (event instanceof MemoryUsageAlarm) {
			createMemoryUsageAlarmTrap(event, ph, varbinds);
		} else if (event instanceof WorkflowFailureAlarm) {
			createWorkflowFailureAlarmTrap(event, ph, varbinds);
		} else if (event instanceof WorkflowQueueSizeAlarm) {
			createWorkflowQueueSizeAlarmTrap(event, ph, varbinds);
		} else if (event instanceof WorkflowTransactionAlarm) {
			createWorkflowTransactionAlarmTrap((WorkflowTransactionAlarm) event, ph, varbinds);
		} else if (event instanceof UserLockedWrongPasswordAlarm) {
			createUserLockedWrongPasswordAlarmTrap((UserLockedWrongPasswordAlarm) event, ph, varbinds);
		} else if (event instanceof UserLockedInactiveAlarm) {
			createUserLockedInactiveAlarmTrap((UserLockedInactiveAlarm) event, ph, varbinds);
		} else if (event instanceof UserDeletedInactiveAlarm) {
			createUserDeletedInactiveAlarmTrap((UserDeletedInactiveAlarm) event, ph, varbinds);
		} else if (event instanceof LicenseTimeoutAlarm) {
			createLicenseTimoutAlarmTrap((LicenseTimeoutAlarm) event, ph, varbinds);
		} else if (event instanceof DatabaseNotReachableWithShutdownAlarm) {
			createCacheDatabaseNotReachableWithShutdownAlarmTrap((DatabaseNotReachableWithShutdownAlarm) event, ph,
					varbinds);
		} else if (event instanceof DatabaseNotReachableAlarm) {
			createCacheDatabaseNotReachableAlarmTrap((DatabaseNotReachableAlarm) event, ph, varbinds);
		} else {
			return false;
		}

		// Stores the bindings under the map's own name, "SNMPVarBinds".
		ph.setProperty(varbinds);
		return true;
	}

	private void createWorkflowTransactionAlarmTrap(WorkflowTransactionAlarm event,
			IBISPropertyHandler ph, MapProperty varbinds) {
		setTrapId(ph, TRAPID.WORKFLOW_TRANSACTIONS);
		// Requires the event's limit value to be an Integer, or the cast throws.
		varbinds.setProperty(new IntegerProperty(OID_IS + ".1.1", (Integer) event.getLimitValue()));
	}

	/**
	 * For any version other than "2c" (including null), only the specific ID is set; it pairs with
	 * generic ID 6 and the enterprise OID from createBasicProperties. For "2c", id 13 yields the
	 * trap OID OID_IS + ".2.13".
	 */
	private void setTrapId(IBISPropertyHandler ph, int id) {
		if(!"2c".equals(version)){
			ph.setProperty("SNMPTrapIDSpecific", id);
		}else{
			// In "2c" mode, createBasicProperties sets no trap OID, so this is the only one sent.
			ph.setProperty("SNMPTrapOID", OID_IS + "." + 2 +"." + id);
		}
	}

	private void createCacheDatabaseNotReachableAlarmTrap(DatabaseNotReachableAlarm event,
			IBISPropertyHandler ph, MapProperty varbinds) {
		setTrapId(ph, TRAPID.CACHE_DATABASE_NOT_REACHABLE);
		// The binding carries the name of the node that raised the alarm.
		varbinds.setProperty(new StringProperty(OID_IS + ".1.13", event.getAlarmedNodeName()));
	}

	private void createCacheDatabaseNotReachableWithShutdownAlarmTrap(DatabaseNotReachableWithShutdownAlarm event,
			IBISPropertyHandler ph, MapProperty varbinds) {
		setTrapId(ph, TRAPID.CACHE_DATABASE_NOT_REACHABLE_WITH_SHUTDOWN);
		// Same binding as the plain not-reachable alarm, but under OID suffix .1.12 to match trap
		// 12.
		varbinds.setProperty(new StringProperty(OID_IS + ".1.12", event.getAlarmedNodeName()));

	}

	private void createLicenseTimoutAlarmTrap(LicenseTimeoutAlarm event,
			IBISPropertyHandler ph, MapProperty varbinds) {
		setTrapId(ph, TRAPID.LICENSE_TIMOUT);
		// Requires the limit value to be a Date, which is sent as the binding.
		varbinds.setProperty(new DateProperty(OID_IS + ".1.7", (Date) event.getLimitValue()));
	}

	private void createUserDeletedInactiveAlarmTrap(UserDeletedInactiveAlarm event,
			IBISPropertyHandler ph, MapProperty varbinds) {
		setTrapId(ph, TRAPID.USER_DELETED_INACTIVE);
		// All three user alarms bind the user name under the same OID suffix .1.6; only the trap
		// ID tells them apart.
		varbinds.setProperty(new StringProperty(OID_IS + ".1.6", event.getUser().getUserName()));
	}

	private void createUserLockedInactiveAlarmTrap(UserLockedInactiveAlarm event,
			IBISPropertyHandler ph, MapProperty varbinds) {
		setTrapId(ph, TRAPID.USER_LOCKED_INACTIVE);
		varbinds.setProperty(new StringProperty(OID_IS + ".1.6", event.getUser().getUserName()));
	}

	private void createUserLockedWrongPasswordAlarmTrap(UserLockedWrongPasswordAlarm event,
			IBISPropertyHandler ph, MapProperty varbinds) {
		setTrapId(ph, TRAPID.USER_LOCKED_WRONG_PASSWORD);
		varbinds.setProperty(new StringProperty(OID_IS + ".1.6", event.getUser().getUserName()));
	}

	private void createWorkflowQueueSizeAlarmTrap(ObservationEvent event,
			IBISPropertyHandler ph, MapProperty varbinds) {
		setTrapId(ph, TRAPID.WORKFLOW_QUEUE_SIZE);
		// Requires an Integer limit value.
		varbinds.setProperty(new IntegerProperty(OID_IS + ".1.3", (Integer) event.getLimitValue()));
	}

	private void createWorkflowFailureAlarmTrap(ObservationEvent event,
			IBISPropertyHandler ph, MapProperty varbinds) {
		setTrapId(ph, TRAPID.WORKFLOW_FAILURE);
		// Requires an Integer limit value.
		varbinds.setProperty(new IntegerProperty(OID_IS + ".1.2", (Integer) event.getLimitValue()));
	}

	private void createMemoryUsageAlarmTrap(ObservationEvent event,
			IBISPropertyHandler ph, MapProperty varbinds) {
		setTrapId(ph, TRAPID.MEMORY_USAGE);
		// Unlike the workflow alarms, this sends the current value rather than the limit, and it
		// must be an Integer.
		varbinds.setProperty(new IntegerProperty(OID_IS + ".1.5", (Integer) event.getCurrentValue()));
	}

	private void createDiskUsageAlarmWithMaintenanceTrap(DiskUsageAlarm event,
			IBISPropertyHandler ph, MapProperty varbinds) {
		setTrapId(ph, TRAPID.DISK_USAGE_WITH_MAINTENANCE_MODE);
		// Binds the alarmed node name under .1.4, matching trap 4.
		varbinds.setProperty(new StringProperty(OID_IS + ".1.4", event.getAlarmedNodeName()));
	}

	private void createDiskUsageAlarmTrap(DiskUsageAlarm event, IBISPropertyHandler ph,
			MapProperty varbinds) {
		setTrapId(ph, TRAPID.DISK_USAGE);
		// Binds the alarmed node name under .1.11, matching trap 11.
		varbinds.setProperty(new StringProperty(OID_IS + ".1.11", event.getAlarmedNodeName()));
	}

	/**
	 * <p>
	 * Creates the basics IBIS properties necessary to set up the connection to
	 * the SNMP manager and set up the sending behavior.
	 * </p>
	 * Already set up properties are the SNMP version, host, port, community.
	 * For versions other than <tt>2c</tt> the property <i>SNMPTrapIDGeneric</i>
	 * is set to <tt>6</tt> (enterprise specific) and property <i>SNMPTrapOID</i>
	 * is set to {@value #OID_IS}<tt>.2</tt>.
	 *
	 * @return the basic SNMP properties
	 */
	protected IBISPropertyHandler createBasicProperties() {
		// A new handler is created per call, so properties from one trap never leak into the next.
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setProperty("InputConnector", true);
		ph.setProperty("SNMPVersion", version);
		ph.setProperty("SNMPHost", host);
		ph.setProperty("SNMPPort", port);
		ph.setProperty("SNMPCommunity", community);
		ph.setProperty("SNMPPduType", "TRAP");
		// Only the non-"2c" layout carries the enterprise OID, agent address, generic ID and
		// uptime. "2c" traps receive their full OID later, in setTrapId.
		if(!"2c".equals(version)){
			ph.setProperty("SNMPTrapOID", OID_IS + ".2");
			ph.setProperty("SNMPTrapIP", senderIP);
			ph.setProperty("SNMPTrapIDGeneric", 6);
			// The uptime is divided first and then cut to int, e.g. 123456 becomes 12345.
			ph.setProperty("SNMPTrapUpTime",
					(int)(IBISUtilsHandler.getUptime() / 10));
		}
		return ph;
	}

	/**
	 * <p>
	 * Catches all the changes of observance properties and sets up this
	 * instance to the new SNMP settings.
	 * </p>
	 *
	 * @see PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Every other property name is ignored.
		if (!ServerConfiguration.SNMPPropertiesDefault.getName().equals(event.getPropertyName())) {
			// property change is not about settings for this class
			return;
		}
		// Requires the new value to be a MapProperty holding the SNMP keys, or the cast throws.
		setUp((MapProperty) event.getNewValue());
	}

	/**
	 * <p>
	 * Sets up this instance to the new SNMP settings.
	 * </p>
	 *
	 * @param props
	 *            the new map property containing the new snmp settings.
	 */
	private void setUp(MapProperty props) {
		// set up the enabled/ disabled property
		enabled = props.get(ServerConfiguration.SNMPActive).booleanValue();
		Tracer.debug("setUp - enabled: " + enabled);
		if (!enabled) {
			// don't set up other properties
			return;
		}
		// These values are read only when enabled. A disabled setup leaves them as they were,
		// which is null or 0 if the instance was never enabled.
		host = props.get(ServerConfiguration.SNMPHost).getStringValue();
		port = props.get(ServerConfiguration.SNMPPort).integerValue();
		version = props.get(ServerConfiguration.SNMPVersion).getStringValue();
		community = props.get(ServerConfiguration.SNMPCommunity).getStringValue();
		// The sender address is recomputed on every enabled setup. A change of bind address is
		// therefore picked up only when the SNMP settings change.
		senderIP = getSenderIP();
	}

	/**
	 * Resolves the address in order of preference: a non-blank cluster bind address, then the
	 * first host address, then UNKNOWN_SENDER_IP. For example, a bind address of "  " is blank, so
	 * the first host address is used instead.
	 */
	private String getSenderIP() {
		String senderIP = UNKNOWN_SENDER_IP;
		String bindAddress = getNodeBindAddress();
		if(StringUtils.isNotBlank(bindAddress)){
			senderIP = bindAddress;
		}else{
			InetAddress[] addrs = IBISUtilsHandler.getHostAddresses();
			if(addrs.length > 0){
				senderIP = addrs[0].getHostAddress();
			}
		}
		return senderIP;
	}

	private String getNodeBindAddress() {
		// Reads the cluster bind address from the node configuration; getSenderIP treats a blank
		// value as absent.
		NodeConfiguration nodeConfiguration = IBISController.getNodeConfiguration();
		return nodeConfiguration.getClusterBindAddress();
	}

}

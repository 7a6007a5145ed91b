/*
 * Runs one SNMP exchange per execute call through SNMP4J over UDP. The first property stream is
 * read into a handler, and validateProperties normalises the version and PDU type. Bindings come
 * either from the first input stream or from the SNMPVarBinds map property, and a community target
 * is built from host, port and community. The request is then dispatched to GETNEXT, trap, or
 * GET/SET handling, and replies are turned into typed properties and saved to the first output
 * stream. A SET matching the dialup pattern is followed by polling until a status OID reports 1.
 */
package com.velnonex.ibis.plugins.snmp;

import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.DateProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IPNumberProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SNMPConnector implements I_IBIS_SC_PluginInterface {

	/**
	 * Property keys read from the plugin property handler; validateProperties writes the same keys
	 * back when it replaces a value.
	 */
	public static final class Options {
		public static final String VERSION = "SNMPVersion";
		public static final String HOST = "SNMPHost";
		public static final String PORT = "SNMPPort";
		public static final String COMMUNITY = "SNMPCommunity";
		public static final String PDU_TYPE = "SNMPPduType";
		public static final String VAR_BINDS = "SNMPVarBinds";
		public static final String TRAP_IP = "SNMPTrapIP";
		public static final String TRAP_OID = "SNMPTrapOID";
		public static final String TRAP_UPTIME = "SNMPTrapUpTime";
		public static final String TRAP_ID_GENERIC = "SNMPTrapIDGeneric";
		public static final String TRAP_ID_SPECIFIC = "SNMPTrapIDSpecific";
		public static final String SOCKET_KEEP_ALIVE_TIMEOUT = "SNMPSocketKeepAliveTimeout";
	}

	/**
	 * Fallbacks used when a property is missing; PORT 161 is the standard SNMP agent port, and
	 * TRAP_ID_GENERIC 6 is the SNMPv1 enterpriseSpecific trap, the only generic type for which
	 * sendTrap sets a specific trap ID.
	 */
	public static final class Defaults {
		public static final String VERSION = "1";
		public static final int PORT = 161;
		public static final String COMMUNITY = "public";
		public static final String PDU_TYPE = PDU_TYPE_GET;
		public static final int TRAP_ID_GENERIC = 6;
		public static final int TRAP_ID_SPECIFIC = 0;
		public static final int SOCKET_KEEP_ALIVE_TIMEOUT = 400;
	}

	public static final String PDU_TYPE_GET = "GET";
	public static final String PDU_TYPE_SET = "SET";
	public static final String PDU_TYPE_GETNEXT = "GETNEXT";
	public static final String PDU_TYPE_TRAP = "TRAP";
	/**
	 * Accepted PDU type names; validateProperties compares the upper-cased property against this
	 * list.
	 */
	public static final String[] PDU_TYPES_1 = { PDU_TYPE_GET, PDU_TYPE_GETNEXT, PDU_TYPE_SET, PDU_TYPE_TRAP	};
	public static final String SNMP_VERSION_1 = "1";
	public static final String SNMP_VERSION_2C = "2c";
	/**
	 * Any version string other than 2c ends up as SNMPv1 in createSnmpTarget and sendTrap.
	 */
	public static final String[] SNMP_VERSIONS = { SNMP_VERSION_1, SNMP_VERSION_2C };
	/**
	 * OID of sysUpTime, the first binding of every SNMPv2c trap built in sendTrap.
	 */
	public static final String sysUpTime = "1.3.6.1.2.1.1.3.0";
	/**
	 * OID of sysContact
	 */
	public static final String sysContact = "1.3.6.1.2.1.1.4.0";
	public static final String DEFAULT_TYPE_PREFIX = "udp:";
	/**
	 * Response timeout in milliseconds for every target; with zero retries a silent agent gets one
	 * 1.5 second wait.
	 */
	public static final int DEFAULT_TIMEOUT = 1500;

	/**
	 * OID of snmpTrapOID, used for SNMP v2 traps
	 */
	public static final String snmpTrapOID = "1.3.6.1.6.3.1.1.4.1.0";

	/**
	 * Socket timeout in milliseconds for the UDP and TCP probes in testConnection.
	 */
	public static final int TEST_CONNECTION_TIMEOUT = 10000;

	private static final IBISTracer Tracer = IBISTracer.getTracer(SNMPConnector.class);

	/**
	 * Correct or set default values for properties
	 */
	public static void validateProperties(IBISPropertyHandler props) {
		// A missing version defaults to 1 and passes; only a present value outside SNMP_VERSIONS
		// is overwritten, so 3 becomes 1.
		if (StringUtil.search(props.getProperty(Options.VERSION, Defaults.VERSION), SNMP_VERSIONS) < 0) {
			com.velnonex.ibis.plugins.snmp.SNMPConnector.Tracer.debug("Wrong version using default: "
					+ Defaults.VERSION);
			props.setProperty(Options.VERSION, Defaults.VERSION);
		}
		// The type is upper-cased before matching, so set is accepted, while a missing type (empty
		// string) or an unknown one such as WALK is stored as GET; execute relies on this to route
		// everything but GETNEXT and TRAP to getOrSet.
		if (StringUtil.search(props.getProperty(Options.PDU_TYPE, "").toUpperCase(), PDU_TYPES_1) < 0) {
			com.velnonex.ibis.plugins.snmp.SNMPConnector.Tracer.debug("Wrong pdu type using default: "
					+ Defaults.PDU_TYPE);
			props.setProperty(Options.PDU_TYPE, Defaults.PDU_TYPE);
		}
	}

	
	@Override
	public String getSystemConnectionIdentifier(String moduleId, String moduleName,
			IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
		//Note: for this connector, standardized naming scheme may be applied
		String scIdentifier="SNMP_";
		
		//Determine SC name for default naming scheme
		String serverName = propertyHandler.getProperty(SNMPConnector.Options.HOST);
		
		// An empty or missing host falls back to the module id, so host router1 gives SNMP_router1
		// and no host gives SNMP_ followed by moduleId.
		if(serverName!=null && !("".equals(serverName))){
			scIdentifier+=serverName;
		}else{
			//if no server name was set by the user, apply unique key from module
			scIdentifier+=moduleId;
			
		}
		Tracer.debug("getSystemConnectionIdentifier: return scIdentifier="+scIdentifier);
		return scIdentifier;
	}
	
	@Override
	public HashMap<String, String> getSystemConnectionServerDetails(
			IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
		//Note: for this connector, standardized naming scheme may be applied
		
		HashMap<String,String> serverDetails=new HashMap<String,String>();
		
		//Determine SC name for default naming scheme
		String serverName = propertyHandler.getProperty(SNMPConnector.Options.HOST);
		// serverUrl is added only when a host is configured; otherwise the returned map is empty.
		if(serverName!=null && !("".equals(serverName))){
			serverDetails.put("serverUrl",serverName);
		}
		
		return serverDetails;
	}
	
	
	@Override
	public void execute(InputStream[] inputMessages,
			InputStream[] propertyMessages, OutputStream[] outputMessages,
			OutputStream[] propertyOutputMessages) throws VelnonexException {
		Tracer.debug("execute(...)");
		// Only the first property stream is read; the property output array is not used.
		IBISPluginPropertyHandler ph = new IBISPluginPropertyHandler(propertyMessages[0]);
		try {
			Tracer.debug("Init properties");
			// Must run before the reads below, because it rewrites invalid version and PDU type
			// values in the handler.
			validateProperties(ph);
			String snmpVersion = ph.getProperty(SNMPConnector.Options.VERSION,
					SNMPConnector.Defaults.VERSION);
			String host = ph.getProperty(SNMPConnector.Options.HOST, "");
			int port = ph.getIntProperty(SNMPConnector.Options.PORT, SNMPConnector.Defaults.PORT);
			String community = ph.getProperty(SNMPConnector.Options.COMMUNITY, "");
			String pduType = ph.getProperty(SNMPConnector.Options.PDU_TYPE,
					SNMPConnector.Defaults.PDU_TYPE).toUpperCase();
			MapProperty asnOids = getAsnOidMap(inputMessages, ph);

			Target target = createSnmpTarget(snmpVersion, host, port, community);
			
			
			
			//create transport mapping
			TransportMapping tm = new DefaultUdpTransportMapping();

			// bind SNMP library to transport mapping
			Snmp snmp = new Snmp(tm);

			//The transport mapping must be configured for the Snmp instance
			//first transport mapping required for the Snmp entity
			tm.listen();
			
			
			// Only validated types reach the switch, so default covers GET and SET; the finally
			// closes the Snmp session whichever branch runs or throws.
			try {
			switch (pduType) {
				case SNMPConnector.PDU_TYPE_GETNEXT:
					getNext(outputMessages, target, asnOids, snmp);
					break;
				case SNMPConnector.PDU_TYPE_TRAP:
					sendTrap(ph, snmpVersion, asnOids, snmp, target);
					break;
				default:
					getOrSet(outputMessages, target, pduType, asnOids, snmp);
					break;
			}
			} finally {
				snmp.close();
			}

		} catch (VelnonexException ex) {
			// Connector exceptions keep their own message key; any other failure is logged and
			// wrapped under SNMPConnectorError with the original message.
			throw ex;
		} catch (Throwable t) {
			Tracer.log(t);
			throw new VelnonexException("SNMPConnectorError", t.getMessage());
		}
	}

	/**
	 * The dialup index is derived from the request bindings before sending; the single reply from
	 * executePDU is then handed to processGetSetResponse, which may wait on the dialup before
	 * writing output.
	 */
	private void getOrSet(OutputStream[] outputMessages, Target context, String pduType,
			MapProperty asnOids, Snmp snmp) throws Exception {
		String bintecDialupIndex = determineBintecCall(pduType, asnOids);
		PDU pdu = new PDU();
		// pduType is already validated to GET or SET here, so no other case is needed.
		switch (pduType) {
			case PDU_TYPE_GET:
				pdu.setType(PDU.GET);
				break;
			case PDU_TYPE_SET:
				pdu.setType(PDU.SET);
				break;
		}
		addVarBinds(pdu, asnOids);
		IBISPropertyHandler response = executePDU(pdu, snmp,context);
		processGetSetResponse(outputMessages, context, bintecDialupIndex, response, snmp);
	}

	/**
	 * Looks for bintec dialup commands and delay response until the connection
	 * is dialed up.
	 * 
	 * @param outputMessages
	 * @param context
	 * @param bintecDialupIndex
	 * @param resp
	 * @param snmp
	 * @throws Exception
	 */
	private void processGetSetResponse(OutputStream[] outputMessages, Target context,
			String bintecDialupIndex, IBISPropertyHandler resp, Snmp snmp)
			throws Exception {
		IBISPropertyHandler response;
		// The loop repeats only through continue while the polled status differs from 1; every
		// exit sets response to the original reply, so the saved output is that reply and never
		// the poll result.
		do {
			// Requests without a dialup index skip polling entirely.
			if (bintecDialupIndex == null) {
				response = resp;
				break;
			}
			Tracer.debug("Bintec dialing check");
			// Status OID for the dialup index; index 10001 polls 1.3.6.1.4.1.272.4.3.3.1.5.10001.
			String dialupOID = "1.3.6.1.4.1.272.4.3.3.1.5." + bintecDialupIndex;
			PDU getPdu = new PDU();
			getPdu.setType(PDU.GET);
			MapProperty getOids = new MapProperty();
			getOids.setProperty(new StringProperty(dialupOID));
			addVarBinds(getPdu, getOids);
			try {
				IBISPropertyHandler getResponse = executePDU(getPdu, snmp,context);
				IBISProperty[] oids = getResponse.getPropertyArray();
				IBISProperty returnStatus = null;
				for (IBISProperty oid : oids) {
					// Prefix match picks the first returned binding under the polled OID.
					if (oid.getName().startsWith(dialupOID)) {
						returnStatus = oid;
						break;
					}
				}
				// Status 1 ends the wait; any other value sleeps 1000 ms and polls again, with no
				// limit on attempts.
				if (!"1".equals(returnStatus.getStringValue())) {
					Tracer.debug("Bintec dialing still in progress. " + returnStatus.getName() + ": "
							+ returnStatus.getStringValue());
					Tracer.debug("Checking status again in 1 second... ");
					Thread.sleep(BINTECT_STILL_DIALING_DELAY_IN_MILLIS);
					continue;
				} else {
					Tracer.debug("Dialup finished, connection established.");
					response = resp;
				}
			} catch (MessageException ex) {
				Tracer.log(ex);
				// Only MessageException is mapped to the dialup-failed key; other errors propagate
				// to execute.
				throw new VelnonexException("SNMPConnectorBintecDialupFailed");
			}
			break;
		} while (true);
		// Output is written only when a first output stream exists, in format version 4.0 as in
		// getNext.
		if ((outputMessages != null) && (outputMessages[0] != null)) {
			response.save(outputMessages[0], "4.0");
		}
	}

	/**
	 * Returns the trailing index of the first SET binding under 1.3.6.1.2.1.2.2.1.7. whose value
	 * is 4, so 1.3.6.1.2.1.2.2.1.7.10001 = 4 gives 10001; GET requests and SETs without such a
	 * binding give null.
	 */
	private String determineBintecCall(String pduType, MapProperty asnOids) {
		String bintecDialupIndex = null;
		if (SNMPConnector.PDU_TYPE_SET.equals(pduType)) {
			IBISProperty[] oids = asnOids.getPropertyArray();
			for (IBISProperty oid : oids) {
				String oidName = oid.getName();
				if (oidName.startsWith("1.3.6.1.2.1.2.2.1.7.")
						&& "4".equals(oid.getStringValue())) {
					bintecDialupIndex = oidName.substring("1.3.6.1.2.1.2.2.1.7.".length());
					Tracer.debug("Bintec dialup mode for index: " + bintecDialupIndex);
					break;
				}
			}
		}
		return bintecDialupIndex;
	}

	private MapProperty getAsnOidMap(InputStream[] inputMessages, IBISPluginPropertyHandler ph)
			throws VelnonexException {
		MapProperty asnOids = new MapProperty();
		// Medium connectors use every property of the first input stream as a binding; otherwise
		// SNMPVarBinds must itself be a map property, and anything else, including its absence, is
		// rejected.
		if (ph.isMediumConnector()) {
			Tracer.debug("Read variable bindings from input stream");
			try {
				asnOids = new IBISPropertyHandler(inputMessages[0]).toMapProperty();
			} catch (Exception ex) {
				Tracer.log(ex);
				throw new VelnonexException("SNMPConnectorInvalidVarBindInputStream");
			}
		} else {
			Tracer.debug("Read variable bindings from properties");
			IBISProperty asnOidsProperty = ph.get(SNMPConnector.Options.VAR_BINDS);
			if (!(asnOidsProperty instanceof MapProperty)) {
				throw new VelnonexException("SNMPConnectorInvalidVarBindProperty");
			}
			asnOids = (MapProperty) asnOidsProperty;
		}
		return asnOids;
	}

	private Target createSnmpTarget(String snmpVersion, String host, int port, String community)
			throws IOException {
		// The community string is masked in the trace.
		Tracer.debug("createSnmpTarget: " + snmpVersion + " host: " + host + " port: " + port
				+ " community: ***");
		Address address = GenericAddress.parse(DEFAULT_TYPE_PREFIX + host + "/" + port);
		Target target = new CommunityTarget(address, new OctetString(community));
		// Only the exact string 2c selects SNMPv2c; everything else is sent as v1.
		if (SNMP_VERSION_2C.equals(snmpVersion)) {
			target.setVersion(SnmpConstants.version2c);
		} else {
			target.setVersion(SnmpConstants.version1);
		}
		target.setTimeout(DEFAULT_TIMEOUT); // milliseconds
		// No retries, so each request is a single attempt.
		target.setRetries(0);
		return target;
	}

	/**
	 * Sends one GETNEXT carrying all bindings, so each returned binding is the successor of a
	 * requested OID, then saves them to the first output stream.
	 */
	private void getNext(OutputStream[] outputMessages, Target target, MapProperty asnOids,
			Snmp snmp) throws IOException, InterruptedException {
		Tracer.debug("Pdu type: GETNEXT");
		IBISPropertyHandler response = new IBISPropertyHandler();
		final Object lock = new Object();
		final BooleanProperty finished = new BooleanProperty("finished", false);
		PDU pdu = new PDU();
		pdu.setType(PDU.GETNEXT);
		try {
			doGetNext(pdu, snmp, target, asnOids, response);
		} finally {
			snmp.close();
		}
		if ((outputMessages != null) && (outputMessages[0] != null)) {
			response.save(outputMessages[0], "4.0");
		}
	}

	/**
	 * Unlike executePDU, an error status is only logged and leaves the response empty, and only
	 * Integer32 values stay numeric; IP addresses become strings.
	 */
	private void doGetNext(PDU pdu, Snmp snmp, Target target, MapProperty asnOids,
			IBISPropertyHandler response) throws IOException {
		addVarBinds(pdu, asnOids);
		ResponseEvent resp = snmp.send(pdu, target);
		PDU responsePDU = resp.getResponse();
		Tracer.debug("update");
		if (responsePDU.getErrorStatus() != PDU.noError) {
			Tracer.log("Error state: " + responsePDU.getErrorStatus());
		} else {
			for (VariableBinding variableBinding : responsePDU.getVariableBindings()) {
				if (variableBinding.getVariable() instanceof Integer32) {
					response.setProperty(new IntegerProperty(variableBinding.getOid()
							.toDottedString(),
							((Integer32) variableBinding.getVariable()).getValue()));
				} else {
					response.setProperty(new StringProperty(variableBinding.getOid()
							.toDottedString(), variableBinding.getVariable().toString()));
				}
			}
		}
	}

	/**
	 * v2c traps carry sysUpTime and snmpTrapOID as their first two bindings; v1 traps put agent
	 * address, enterprise OID, generic and specific IDs and timestamp into PDUv1 header fields. No
	 * reply is read after sending.
	 */
	private void sendTrap(IBISPluginPropertyHandler ph, String snmpVersion, MapProperty asnOids,
			Snmp snmp, Target target) throws IOException {
		Tracer.debug("Pdu type: " + PDU_TYPE_TRAP);
		Object trapPdu;
		// For v2c the uptime value is divided by 10 and truncated to int before being sent as
		// Integer32.
		if (SNMP_VERSION_2C.equals(snmpVersion)) {
			// snmpv2
			trapPdu = new PDU();
			((PDU) trapPdu).setType(PDU.TRAP);
			((PDU) trapPdu).add(new VariableBinding(new OID(sysUpTime), new Integer32(
					(int) (IBISUtilsHandler.getUptime() / 10))));
			((PDU) trapPdu).add(new VariableBinding(new OID(snmpTrapOID),
					(new OID(ph.getProperty(SNMPConnector.Options.TRAP_OID)))));
		} else {
			// snmp v1
			String ip = ph.getProperty(SNMPConnector.Options.TRAP_IP, InetAddress
					.getLocalHost().getHostAddress());
			// The agent address defaults to this host's local address when SNMPTrapIP is missing;
			// the enterprise OID has no default.
			String oid = ph.getProperty(SNMPConnector.Options.TRAP_OID);
			int genericID = ph.getIntProperty(SNMPConnector.Options.TRAP_ID_GENERIC,
					SNMPConnector.Defaults.TRAP_ID_GENERIC);
			int specificID = ph.getIntProperty(SNMPConnector.Options.TRAP_ID_SPECIFIC,
					SNMPConnector.Defaults.TRAP_ID_SPECIFIC);
			int upTime = ph.getIntProperty(SNMPConnector.Options.TRAP_UPTIME, -1);
			Tracer.debug("Trap IP:" + ip + " OID:" + oid + " Uptime:" + upTime + " Generic ID:"
					+ genericID + " Specific ID:" + specificID);

			trapPdu = createPduv1(ip, oid, genericID);
			// Specific trap IDs apply only to enterpriseSpecific (generic 6) traps.
			if (genericID == 6) {
				((PDUv1) trapPdu).setSpecificTrap(specificID);
			}
			// The default -1, and also zero, leave the PDUv1 timestamp untouched.
			if (upTime > 0) {
				((PDUv1) trapPdu).setTimestamp(upTime);
			}
		}
		// User bindings are appended after the version-specific ones.
		addVarBinds((PDU) trapPdu, asnOids);
		Tracer.debug("sendTrap: pdu = " + ((PDU) trapPdu).toString());
		snmp.send((PDU) trapPdu, target);
		Tracer.debug("Trap transmitted.");
	}

	/**
	 * Create new PDU Trap Message Version 1
	 * 
	 * @param ip
	 *            Agent Address
	 * @param oid
	 *            Enterprise
	 * @param genericID
	 *            Generic Trap ID
	 * @return Created PDU
	 * @throws UnknownHostException
	 * @see PDUv1
	 */
	private PDUv1 createPduv1(String ip, String oid, int genericID) throws UnknownHostException {
		// The IP string goes through InetAddress.getByName, so a host name is resolved and an
		// unresolvable one throws UnknownHostException.
		PDUv1 pdu = new PDUv1();
		pdu.setAgentAddress(new IpAddress(InetAddress.getByName(ip)));
		pdu.setEnterprise(new OID(oid));
		pdu.setGenericTrap(genericID);
		return pdu;
	}

	/**
	 * Converts the reply into properties named by dotted OID: an error status yields a single
	 * ERROR property holding the status text; otherwise Integer32 values become integer
	 * properties, IpAddress values IP properties and all others strings.
	 */
	private IBISPropertyHandler executePDU(PDU pdu, Snmp snmp, Target target) throws Exception{
		ResponseEvent resp = snmp.send(pdu, target);
		PDU responsePDU = resp.getResponse();
		List<? extends VariableBinding> bindings = responsePDU.getVariableBindings();
		IBISPropertyHandler response = new IBISPropertyHandler();
		// check for error
		if (responsePDU.getErrorStatus() != PDU.noError) {
			Tracer.log("Error state: "+responsePDU.getErrorStatus());
			response.setProperty(new StringProperty("ERROR", responsePDU.getErrorStatusText()));
		} else {
			// The root tag is set only on success, so an error reply keeps the handler's default
			// root.
			response.setRootTagName("SNMPVarBinds");
			for (VariableBinding var : bindings) {
				OID oid = var.getOid();
				Tracer.debug("received variable binding for: " + oid.getValue());
				Variable obj = var.getVariable();
				if (obj instanceof Integer32) {
					response.setProperty(new IntegerProperty(oid.toDottedString(), ((Integer32) obj).getValue()));
				} else if (obj instanceof IpAddress) {
					response.setProperty(new IPNumberProperty(oid.toDottedString(), obj.toString()));
				} else {
					response.setProperty(new StringProperty(oid.toDottedString(), obj.toString()));
				}
			}
		}
		return response;
	}

	/**
	 * Each property becomes one binding, using its name as the OID, in property-array order; an
	 * empty or null value adds a binding with no value, as a GET needs, and any other type becomes
	 * an octet string.
	 */
	private void addVarBinds(PDU pduObj, MapProperty varBinds) {
		IBISProperty[] props = varBinds.getPropertyArray();
		for (IBISProperty prop : props) {
			OID oid = new OID(prop.getName());
			Tracer.debug("send variable binding for: " + prop.getName());
			if ((prop.getStringValue() == null) || (prop.getStringValue().isEmpty())) {
				pduObj.add(new VariableBinding(oid));
			} else {
				VariableBinding varBinding;
				if (prop instanceof IntegerProperty) {
					varBinding = new VariableBinding(oid,
							new Integer32(((IntegerProperty) prop).getIntegerValue().intValue()));
				} else if (prop instanceof IPNumberProperty) {
					varBinding = new VariableBinding(oid,
							new IpAddress(((IPNumberProperty) prop).getInetAddress()));
				} else if (prop instanceof DateProperty) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(((DateProperty) prop).getDateValue());
					// The date's epoch-millisecond value is passed directly as the TimeTicks
					// count.
					varBinding = new VariableBinding(oid, new TimeTicks(cal.getTimeInMillis()));
				} else {
					varBinding = new VariableBinding(oid, new OctetString(prop.getStringValue()));
				}
				pduObj.add(varBinding);
			}
		}
	}



	/**
	 * Probes the configured host and port with a UDP socket connect and, only if that throws, with
	 * a TCP connect; a TCP failure is attached as suppressed to the UDP failure that is thrown.
	 */
	@Override
	public void testConnection(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
		
		VelnonexException exception = null;
		final String host = propertyHandler.getProperty(SNMPConnector.Options.HOST);
		final int port = propertyHandler.getIntProperty(SNMPConnector.Options.PORT);
		InetSocketAddress endpoint = new InetSocketAddress(host, port);
		try (DatagramSocket udp = new DatagramSocket()) {
			udp.setSoTimeout(SNMPConnector.TEST_CONNECTION_TIMEOUT);
			udp.connect(endpoint);
		} catch (Exception e) {
			exception = new VelnonexException("SNMPConnectorTestConnectionFailed", e.getMessage());
			try (Socket tcp = new Socket()) {
				tcp.setSoTimeout(TEST_CONNECTION_TIMEOUT);
				tcp.connect(endpoint);
			} catch (Exception e1) {
				if (exception != null) {
					exception.addSuppressed(e1);
				} else {
					exception = new VelnonexException("SNMPConnectorTestConnectionFailed", e1.getMessage());
				}
			}
			if (exception != null) {
				throw exception;
			}
		}
	}


	/**
	 * Time to wait to check Bintec dialup state in milliseconds.
	 */
	public static final int BINTECT_STILL_DIALING_DELAY_IN_MILLIS = 1000;

}

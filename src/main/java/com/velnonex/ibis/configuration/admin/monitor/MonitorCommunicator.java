/*
 * Fetches a named object from the server as XML text through the client interface and parses it
 * into a dom4j Document, optionally adding rows that describe remote process engines. The timing
 * fields are static, so every instance shares one record of the latest poll's start, duration and
 * in-progress flag. When requested, one row is added for each system in the user's
 * remoteSystems.json file and for each system stored in the last-deploy workspace properties,
 * inserted before the closing Result tag. A null client, or a failure while modifying or parsing
 * the text, yields an empty Response document instead of an exception.
 */
package com.velnonex.ibis.configuration.admin.monitor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnonex.ibis.configuration.compare.RemoteSystem;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;

/**
 * A class to communicate with the server
 * 
 */
public class MonitorCommunicator {

	/** the tracer */
	private static IBISTracer Tracer = IBISTracer.getTracer(MonitorCommunicator.class);

	private String _type;
	private I_IBISClientInterface _client;
	private String _user;

	/**
	 * Shared by all instances: __time is the start of the latest poll and __callTime its duration,
	 * both -1 until the first poll.
	 */
	private static long __callTime = -1;
	private static long __time = -1;
	private static boolean __inCall = false;

	/**
	 * constructor
	 * 
	 * @param type
	 * @param client
	 * @param user
	 */
	public MonitorCommunicator(String type, I_IBISClientInterface client, String user) {
		_type = type;
		_client = client;
		_user = user;
	}

	/**
	 * polls the server with a request and returns the result as Document
	 * 
	 * @return the server answer
	 * @throws VelnonexException
	 */
	public Document poll(String objectName, boolean addRemoteProcessEngine) throws VelnonexException {
		if (Tracer.isDebugEnabled())
			Tracer.debug("poll()");
		// The start time and flag are set before the request, and the finally block records the
		// duration and clears the flag even when getObject throws.
		__time = System.currentTimeMillis();
		__inCall = true;
		Document result = null;
		try {
			if (_client != null) {
				String objectAsString = _client.getObject(_user, objectName, _type);
				try {
					if(addRemoteProcessEngine) {
						objectAsString = modifyConnectionLogString(objectAsString);
					}
					result = XmlUtil.getDocument(objectAsString.getBytes(ServerConfiguration
							.getServerEncoding()));
				} catch (Throwable ex) {
					Tracer.log(ex);
					try {
						// Falls back to an empty Response of size 0, so callers get a document
						// rather than an exception.
						result = (XmlUtil.getDocument(new StringReader(
								"<Response version='1.0' size='0' id='-1'/>")));
					} catch (VelnonexException e) {
						Tracer.log(ex);
					}
				}
			} else {
				Tracer
						.log("poll: the client is null. show the stacktrace:\n\n"
								+ IBISTracer.getStackTrace() + "\n");
				try {
					result = (XmlUtil.getDocument(new StringReader(
							"<Response version='1.0' size='0' id='-1'/>")));
				} catch (VelnonexException e) {
					Tracer.log(e);
				}

			}
		} finally {
			__callTime = System.currentTimeMillis() - __time;
			__inCall = false;
		}
		return result;
	}

	/**
	 * gets if a poll() is currently running
	 * 
	 * @return true if still in call
	 */
	public static boolean isInCall() {
		return __inCall;
	}

	/**
	 * gets the time of the last / current poll call in milliseconds.
	 * 
	 * @return the call time or 0 if no call has been done yet
	 */
	public static long getLastCallTime() {
		// Returns 0 before any poll; during a poll it returns the elapsed time and stores it when
		// it exceeds the last duration, so the value never drops while a slow call runs; e.g. a
		// last call of 300 ms and a current call running for 500 ms gives 500.
		if (__time == -1)
			return 0;
		if (__inCall) {
			long call = (System.currentTimeMillis() - __time);
			if (call > __callTime) {
				__callTime = call;
				return call;
			}
		}
		return __callTime;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return _type;
	}
	
	/**
	 * Builds one seven-cell row per remote system from the pattern, putting an address with the
	 * user in the first cell and a type label in the second, and inserts all rows before every
	 * </Result>; with no systems the input is returned unchanged.
	 */
	private String modifyConnectionLogString(String input) {
		
		String output = input;
		StringBuilder deploymentStagesString = new StringBuilder();
		String pattern = "<R><C>systemId</C><C>systemType</C><C></C><C></C><C></C><C/><C/></R>";
		
		ArrayList<RemoteSystem> compareRemoteSystem = getCompareRemoteSystem();
		for (RemoteSystem system: compareRemoteSystem) {
			String protocol = "http";
			if(StringUtil.isSet(system.getProtocol())) {
				protocol = system.getProtocol();
			}
			String compareUrl = protocol + "://" + system.getUrl() + ":" + system.getPort()+ " (" + system.getUserName() + ")";
			String row = pattern.replace("systemId", compareUrl).replace("systemType", "Remote VELNONEX Process Engine (Compare)");
			deploymentStagesString.append(row);
		}
		
		List<com.velnonex.ibis.server.repository.RemoteSystem> remoteSystems = loadDeployRemoteSystems();
		for (com.velnonex.ibis.server.repository.RemoteSystem system: remoteSystems) {
			String deployUrl = system.getUrl() + " (" + system.getLogin() + ")";
			String row = pattern.replace("systemId", deployUrl).replace("systemType", "Remote VELNONEX Process Engine (Deploy)");
			deploymentStagesString.append(row);
		}
		
		if(!compareRemoteSystem.isEmpty() || !remoteSystems.isEmpty()) {
			output = output.replace("</Result>", deploymentStagesString + "</Result>");
		}
		
		return output;
	}
	
	/**
	 * Reads remoteSystems.json in the user directory as a map whose values hold protocol, url,
	 * port and userName; a missing or zero-length file, or a read error that is logged, gives an
	 * empty list.
	 */
	private ArrayList<RemoteSystem> getCompareRemoteSystem(){
		
		ArrayList<RemoteSystem> remoteSystemsList = new ArrayList<RemoteSystem>();
		String path = WorkSpace.getDirectoryUser().getPath() + File.separator + "remoteSystems.json";
		File remoteSystemFile = new File(path);
		
		if (remoteSystemFile.exists()) {
			
			try{
				Map<String,LinkedHashMap<String,String>> remoteSystemsMap;
				
				if(remoteSystemFile.length()==0) {
					remoteSystemsMap = new HashMap<String,LinkedHashMap<String,String>>();
				}else {
					
					ObjectMapper objectMapper = new ObjectMapper();
					remoteSystemsMap = objectMapper.readValue(remoteSystemFile, Map.class);
				}
				
				Collection<LinkedHashMap<String,String>> remoteSystems = remoteSystemsMap.values();
				for(LinkedHashMap<String,String> remoteSystem : remoteSystems) {
					
					String protocol = "http";
					if(StringUtil.isSet(remoteSystem.get("protocol"))) {
						protocol = remoteSystem.get("protocol");
					}
					RemoteSystem remoteSys = new RemoteSystem(protocol,remoteSystem.get("url"),remoteSystem.get("port"),remoteSystem.get("userName"));
					remoteSystemsList.add(remoteSys);
				}
				
			}catch(IOException e) {
				Tracer.error(e.getMessage());
			}
		}
		return remoteSystemsList;
	}
	
	/**
	 * Loads the last used remote systems
	 */
	public List<com.velnonex.ibis.server.repository.RemoteSystem> loadDeployRemoteSystems() {
		// Both properties hold systems joined by @@@, and a value that is exactly @@@ counts as
		// none; systems from the IS property are marked selected and those from the RS property
		// are not.
		String myLastISWFDeploy = "Last.IS.WF.Deploy";
		String myLastRSWFDeploy = "Last.RS.WF.Deploy";
		
		String lastUsedIS = WorkSpace.getProperty(myLastISWFDeploy);
		if (StringUtil.isSet(lastUsedIS) && lastUsedIS.equalsIgnoreCase("@@@")) {
			lastUsedIS = null;
		}
		
		String lastUsedRS = WorkSpace.getProperty(myLastRSWFDeploy);
		if (StringUtil.isSet(lastUsedRS) && lastUsedRS.equalsIgnoreCase("@@@")) {
			lastUsedRS = null;
		}
		
		List<com.velnonex.ibis.server.repository.RemoteSystem> rsList = new ArrayList<com.velnonex.ibis.server.repository.RemoteSystem>();
		if (lastUsedIS != null) {
			rsList.addAll(getRemoteSystemsPreselected(lastUsedIS, true));
		}
		
		if (lastUsedRS != null) {
			rsList.addAll(getRemoteSystemsPreselected(lastUsedRS, false));
		}
			
		return rsList;
	}
	
	/**
	 * Convert preselection string into a list of remote systems.
	 * 
	 * @param systems is the encoded connection string.
	 * @param selected 
	 * @return List of RemoteSystem
	 */
	protected List<com.velnonex.ibis.server.repository.RemoteSystem> getRemoteSystemsPreselected(String systems, boolean selected) {
		List<com.velnonex.ibis.server.repository.RemoteSystem> rsList = new ArrayList<com.velnonex.ibis.server.repository.RemoteSystem>();
		List<String> isList = StringUtil.explode("@@@", systems);
		// Each system takes four consecutive fields (url, login, password and user or group), so
		// the loop steps by 4 and expects a multiple of four fields; e.g. eight fields yield two
		// systems.
		for (int i = 0; i < isList.size(); i = i + 4) {
			String url = isList.get(i);
			String login = isList.get(i+1);
			String password = isList.get(i+2);
			// A password that looks ciphered is deciphered; any other password is kept as given.
			if (PropertyHelper.isMaybeValidCipheredPasswordString(password)) {
				password = PropertyHelper.decipherPassword(password);
			}
			String userOrGroup = isList.get(i+3);
			
			boolean isSaveAndPreselectDeploymentEnabled = WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.SaveAndPreselectDeployment);
			// With SaveAndPreselectDeployment on, an empty user or group becomes the literal
			// "user:  " value.
			if (isSaveAndPreselectDeploymentEnabled && userOrGroup.isEmpty()) {
				userOrGroup = "user:  ";
			}
			
			com.velnonex.ibis.server.repository.RemoteSystem rs = new com.velnonex.ibis.server.repository.RemoteSystem(url, login, password, userOrGroup);
			rs.setSelected(selected);
			rsList.add(rs);
		}
		
		return rsList;
		
	}
}

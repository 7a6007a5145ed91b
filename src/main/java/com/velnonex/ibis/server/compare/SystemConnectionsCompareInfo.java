/*
 * Builds a side-by-side comparison of system connections on this server and a remote one, grouped
 * by a module key and a second-level key. doFetchAndCompare fetches remote JSON from
 * "/system/connections", takes local connections from the workflow engine, and passes both to
 * getValuesAsCompareResult. That method fills a shared result map from the local entries first,
 * then walks the remote entries. Pairs not yet in the map go to createRemoteResult; existing pairs
 * go to generateMergeResult. Each entry is shown as "moduleName (owner)". The finished map is
 * serialized with XStreamUtil as the response body.
 */
package com.velnonex.ibis.server.compare;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnonex.ibis.configuration.compare.CompareResponse;
import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.compare.CompareResultUtil;
import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.rest.IBISRESTClient;
import com.velnonex.ibis.server.rest.RemoteConnectionData;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.restlet.data.Method;

public class SystemConnectionsCompareInfo extends AbstractCompareInfo {
	private static final IBISTracer TRACER = IBISTracer
			.getTracer(SystemConnectionsCompareInfo.class);

	/**
	 * These are the two keys read from each connection entry to build the label "moduleName
	 * (owner)".
	 */
	private static final String OWNER = "owner";
	private static final String MODULE_NAME = "moduleName";

	@Override
	public CompareResponse doFetchAndCompare() throws VelnonexException {
		try {
			RemoteConnectionData connectionData = createConnectionData();
			IBISRESTClient client = new IBISRESTClient();
			CompareResponseData targetSystemConnectionsData = client
					.callRemoteProcessEngine(connectionData);
			IBISWorkflowEngine ibisEngine = IBISController.getInstance()
					.getWorkflowEngine();
			// The remote body is parsed as a JSONObject here, so a non-JSON response throws and
			// ends in the catch below.
			String systemConnectionsCompareOutput = getValuesAsCompareResult(
					ibisEngine, new JSONObject(
							targetSystemConnectionsData.getResponseData()));
			CompareResponse responseObject = new CompareResponse();
			responseObject.setResponseBody(systemConnectionsCompareOutput);
			// set the response type ie. system connections where compare has
			// done.
			responseObject.setResponseType(getCompareArea());
			return responseObject;
		} catch (Exception ex) {
			TRACER.error(
					"Error while getting the data for System Connections compare",
					ex);
			throw new VelnonexException(
					"Error while getting the data for System Connections compare",
					ex);
		}

	}

	private RemoteConnectionData createConnectionData() {

		RemoteConnectionData connectionData = new RemoteConnectionData();
		connectionData.setUrl(getUrl() + "/system/connections");
		connectionData.setMethod(Method.GET);
		connectionData.setUserName(getUsername());
		connectionData.setPassword(getPassword());
		connectionData.setServerAuth(isServerAuth());
		connectionData.setClientAuth(isClientAuth());
		connectionData.setTrustStore(getTrustStore());
		connectionData.setKeyStore(getKeyStore());
		connectionData.setKeyStorePassword(getKeyStorePassword());
		return connectionData;
	}

	/**
	 * Method Merge target and source system connections and returns as
	 * comparison format
	 * 
	 * @param wfEngine
	 * @param jsonObject
	 * @return system connections comparison
	 */
	private String getValuesAsCompareResult(IBISWorkflowEngine wfEngine,
			JSONObject jsonObject) {
		// This map goes module key → second-level key → list of CompareResult. Every helper below
		// mutates it in place.
		Map<String, Map<String, List<CompareResult>>> result = new HashMap<String, Map<String, List<CompareResult>>>();
		// Exceptions inside this block are only logged, not rethrown. The method still serializes
		// whatever was built up to that point, which may be an empty map.
		try {
			// The JSONObject is turned back into a string so that Jackson can read it into nested
			// maps. The generic type is only asserted, not checked.
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Map<String, ArrayList<LinkedHashMap<String, String>>>>> targetSystemConnection = new ObjectMapper()
					.readValue(jsonObject.toString(), HashMap.class);

			// get local system connections
			@SuppressWarnings({ "unchecked", "rawtypes" })
			HashMap<String, HashMap<String, ArrayList<HashMap<String, String>>>> sourceSystemConnections = (HashMap) wfEngine
					.getSystemConnections()
					.getCurrentUsedSystemConnectionInfoDetails(wfEngine);

			// Only the "systemConnections" member is used. If it is absent this is null, the
			// remote loop throws, and the catch logs it.
			Map<String, Map<String, ArrayList<LinkedHashMap<String, String>>>> targetSystemConnections = targetSystemConnection
					.get("systemConnections");

			// traversing local component for creating compare result
			for (Map.Entry<String, HashMap<String, ArrayList<HashMap<String, String>>>> valueList : sourceSystemConnections
					.entrySet()) {
				// Local entries must be added first, so that the remote pass can tell which
				// module/key pairs already exist in result.
				createLocalResult(result, sourceSystemConnections, valueList);
			}

			// iterate through all remote module
			for (Map.Entry<String, Map<String, ArrayList<LinkedHashMap<String, String>>>> valueList : targetSystemConnections
					.entrySet()) {
				// iterate through all remote port values in each module
				for (Map.Entry<String, ArrayList<LinkedHashMap<String, String>>> val : targetSystemConnections
						.get(valueList.getKey()).entrySet()) {
					// if element from current remote port value of current
					// module not exists on local, then create the compare
					// result, else merge the result
					if ((result.get(valueList.getKey()) == null)
							|| (result.get(valueList.getKey()).get(val.getKey()) == null)) {
						// This branch is reached when the module is absent, or when the module
						// exists but lacks this key. createRemoteResult handles both cases.
						createRemoteResult(result, valueList, val);
					} else {

						generateMergeResult(result, targetSystemConnections,
								valueList, val);
					}
				}
			}
		} catch (Exception e) {
			TRACER.error("Error in compare system connection which merging local and remote result - "
					+ e.getMessage());
		}
		return XStreamUtil.getSerializedObjectWithStaxDriver(result);
	}

	/**
	 * help method for merge the local and remote compare result.
	 * 
	 * @param result
	 * @param targetSystemConnections
	 * @param valueSet
	 * @param val
	 */
	private void generateMergeResult(
			Map<String, Map<String, List<CompareResult>>> result,
			Map<String, Map<String, ArrayList<LinkedHashMap<String, String>>>> targetSystemConnections,
			Map.Entry<String, Map<String, ArrayList<LinkedHashMap<String, String>>>> valueSet,
			Map.Entry<String, ArrayList<LinkedHashMap<String, String>>> val) {
		// The caller only reaches this method when the pair exists, so this check always passes
		// from there.
		if (result.get(valueSet.getKey()).get(val.getKey()) != null) {
			for (LinkedHashMap<String, String> data : targetSystemConnections
					.get(valueSet.getKey()).get(val.getKey())) {
				// Each iteration returns the same list object. Remote-only entries appended to it
				// have an empty local side, so later remote entries do not match them.
				List<CompareResult> listCompareResult = result
						.get(valueSet.getKey()).get(val.getKey());
				boolean exist = false;
				// check for current remote element module name with existing
				// compare result
				for (CompareResult compareResult : listCompareResult) {
					// A match is an exact label equality. For example, local "Mail (admin)" and
					// remote moduleName "Mail", owner "admin" match, the remote side is set, and
					// similar becomes true. Every local entry with the same label is updated.
					if (compareResult.getLocalResult().equals(
							data.get(MODULE_NAME) + " ("
									+ data.get(OWNER) + ")")) {
						compareResult.setRemoteResult(data.get(MODULE_NAME)
								+ " (" + data.get(OWNER) + ")");
						compareResult.setSimilar(compareResult.getLocalResult()
								.equals(compareResult.getRemoteResult()));
						exist = true;

					}
				}

				// if entry not exists in compare result then add as a new entry
				if (!exist) {
					createCompareResult(listCompareResult, data, false);
				}
				// The list is re-sorted through CompareResultUtil after each remote entry is
				// handled.
				CompareResultUtil.sortEmptyValueLast(listCompareResult);
			}
		}
	}

	/**
	 * Builds the remote-only list for one module/key pair whose key is not yet present.
	 */
	private void createRemoteResult(
			Map<String, Map<String, List<CompareResult>>> result,
			Map.Entry<String, Map<String, ArrayList<LinkedHashMap<String, String>>>> valueSet,
			Map.Entry<String, ArrayList<LinkedHashMap<String, String>>> val) {
		Map<String, List<CompareResult>> info = new HashMap<String, List<CompareResult>>();
		List<CompareResult> listCompareResult = new ArrayList<CompareResult>();
		for (LinkedHashMap<String, String> data : val.getValue()) {
			createCompareResult(listCompareResult, data, false);
		}
		CompareResultUtil.sortEmptyValueLast(listCompareResult);
		info.put(val.getKey(), listCompareResult);
		if (result.get(valueSet.getKey()) == null) {
			result.put(valueSet.getKey(), info);
		} else {
			// putAll adds this key to an existing module map while keeping its other keys. The
			// caller ensures this key is absent, so nothing local is overwritten.
			result.get(valueSet.getKey()).putAll(info);
		}

	}

	private void createLocalResult(
			Map<String, Map<String, List<CompareResult>>> result,
			HashMap<String, HashMap<String, ArrayList<HashMap<String, String>>>> sourceSystemConnections,
			Map.Entry<String, HashMap<String, ArrayList<HashMap<String, String>>>> valueSet) {
		// Each second-level key of the local module gets its own list of local-only entries.
		for (Map.Entry<String, ArrayList<HashMap<String, String>>> val : sourceSystemConnections
				.get(valueSet.getKey()).entrySet()) {
			Map<String, List<CompareResult>> info = new HashMap<String, List<CompareResult>>();
			List<CompareResult> listCompareResult = new ArrayList<CompareResult>();
			for (HashMap<String, String> data : val.getValue()) {
				createCompareResult(listCompareResult, data, true);
			}
			CompareResultUtil.sortEmptyValueLast(listCompareResult);
			info.put(val.getKey(), listCompareResult);
			if (result.get(valueSet.getKey()) == null) {
				result.put(valueSet.getKey(), info);
			} else {
				// A one-entry map is merged per key, so keys added earlier for the same module
				// stay in place.
				result.get(valueSet.getKey()).putAll(info);
			}
		}

	}

	/**
	 * Sets individual compare result object and add it in the result list
	 * 
	 * @param listCompareResult
	 * @param data
	 * @param local
	 */
	private void createCompareResult(List<CompareResult> listCompareResult,
			Map<String, String> data, boolean local) {
		CompareResult compareResult = new CompareResult();
		// The compare name is left null for system connection entries.
		compareResult.setCompareName(null);

		if (local) {

			// String concatenation turns a missing key into "null". For example, an entry without
			// an owner gives "Mail (null)".
			compareResult.setLocalResult(data.get(MODULE_NAME) + " ("
					+ data.get(OWNER) + ")");
			compareResult.setRemoteResult("");
		} else {
			compareResult.setLocalResult("");
			compareResult.setRemoteResult(data.get(MODULE_NAME) + " ("
					+ data.get(OWNER) + ")");

		}
		// Every entry starts as not similar. Only generateMergeResult sets it to true, after a
		// label match.
		compareResult.setSimilar(false);
		listCompareResult.add(compareResult);
	}

}

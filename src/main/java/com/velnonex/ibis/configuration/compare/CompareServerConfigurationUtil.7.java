package com.velnonex.ibis.configuration.compare;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.MapProperty;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * Builds side-by-side rows that compare this server's configuration with a remote configuration
 * given as JSON, one CompareResult per setting. Each row holds a display label, a server property
 * name, the local and remote values as strings, and whether the two are equal.
 */
public class CompareServerConfigurationUtil {

	/**
	 * The remote Keycloak values sit in a nested "KeycloakProperties" object, while the local ones
	 * come from one MapProperty read by key constants.
	 */
	private static List<CompareResult> getKeyCloakUserSyncInfo(JSONObject jsonData) {
		List<CompareResult> keyCloakUserSyncList = new ArrayList<>();

		// Keycloak Properties
		MapProperty keycloakPropertiesLocal = ServerConfiguration.getProperty(ServerConfiguration.KeycloakPropertiesDefault);
		// get throws a JSONException when the key is absent, and the cast fails when the value is
		// not an object. The remote JSON must therefore carry this nested object before any
		// Keycloak row can be built.
		JSONObject keycloakPropertiesRemote = (JSONObject) jsonData.get("KeycloakProperties");

		CompareResult keyCloakAutoSynchronization = new CompareLibraryResult();
		keyCloakAutoSynchronization.setCompareName(BasePanel.getLangString("OrganigramSettings.automaticallySynchronize"));
		keyCloakAutoSynchronization.setServerPropertyName("KeycloakAutoSynchronization");
		keyCloakAutoSynchronization.setLocalResult(getStringValue(keycloakPropertiesLocal.get(ServerConfiguration.KeycloakAutoSyncronization)));
		// optString yields "" for a missing key or a JSON null, so a missing remote value matches
		// only a local value of "".
		keyCloakAutoSynchronization.setRemoteResult(keycloakPropertiesRemote.optString("KeycloakAutoSynchronization"));
		// Similarity is exact, case-sensitive string equality. Values that mean the same but are
		// written differently count as different, for example "10" and "10.0", or "true" and
		// "TRUE".
		boolean similarOrNot = keyCloakAutoSynchronization.getLocalResult().equals(keyCloakAutoSynchronization.getRemoteResult());
		keyCloakAutoSynchronization.setSimilar(similarOrNot);
		// Each row is its own only child. The single entry is copied into an ArrayList because
		// List.of alone returns an immutable list.
		keyCloakAutoSynchronization.setCompareResults(new ArrayList<>(List.of(keyCloakAutoSynchronization)));
		keyCloakUserSyncList.add(keyCloakAutoSynchronization);

		CompareResult keyCloakUserSynchronizationInterval = new CompareLibraryResult();
		keyCloakUserSynchronizationInterval.setCompareName(BasePanel.getLangString("KeycloakUpdateInterval"));
		// Every Keycloak row except auto-synchronization carries the "###KeycloakProperties"
		// suffix in its server property name.
		keyCloakUserSynchronizationInterval.setServerPropertyName("UpdateInterval###KeycloakProperties");
		keyCloakUserSynchronizationInterval.setLocalResult(getStringValue(keycloakPropertiesLocal.get(ServerConfiguration.KeycloakUpdateInterval)));
		keyCloakUserSynchronizationInterval.setRemoteResult(keycloakPropertiesRemote.optString("UpdateInterval"));
		similarOrNot = keyCloakUserSynchronizationInterval.getLocalResult().equals(keyCloakUserSynchronizationInterval.getRemoteResult());
		keyCloakUserSynchronizationInterval.setSimilar(similarOrNot);
		keyCloakUserSynchronizationInterval.setCompareResults(new ArrayList<>(List.of(keyCloakUserSynchronizationInterval)));
		keyCloakUserSyncList.add(keyCloakUserSynchronizationInterval);

		CompareResult keyCloakServerURL = new CompareLibraryResult();
		keyCloakServerURL.setCompareName(BasePanel.getLangString("KeycloakServerUrl"));
		keyCloakServerURL.setServerPropertyName("KeycloakServerUrl###KeycloakProperties");
		keyCloakServerURL.setLocalResult(getStringValue(keycloakPropertiesLocal.get(ServerConfiguration.KeycloakHost)));
		keyCloakServerURL.setRemoteResult(keycloakPropertiesRemote.optString("KeycloakServerUrl"));
		similarOrNot = keyCloakServerURL.getLocalResult().equals(keyCloakServerURL.getRemoteResult());
		keyCloakServerURL.setSimilar(similarOrNot);
		keyCloakServerURL.setCompareResults(new ArrayList<>(List.of(keyCloakServerURL)));
		keyCloakUserSyncList.add(keyCloakServerURL);

		CompareResult keyCloakServerRealm = new CompareLibraryResult();
		keyCloakServerRealm.setCompareName(BasePanel.getLangString("KeycloakRealm"));
		keyCloakServerRealm.setServerPropertyName("KeycloakRealm###KeycloakProperties");
		keyCloakServerRealm.setLocalResult(getStringValue(keycloakPropertiesLocal.get(ServerConfiguration.KeycloakRealm)));
		keyCloakServerRealm.setRemoteResult(keycloakPropertiesRemote.optString("KeycloakRealm"));
		similarOrNot = keyCloakServerRealm.getLocalResult().equals(keyCloakServerRealm.getRemoteResult());
		keyCloakServerRealm.setSimilar(similarOrNot);
		keyCloakServerRealm.setCompareResults(new ArrayList<>(List.of(keyCloakServerRealm)));
		keyCloakUserSyncList.add(keyCloakServerRealm);

		CompareResult keyCloakLoginName = new CompareLibraryResult();
		keyCloakLoginName.setCompareName(BasePanel.getLangString("Login"));
		keyCloakLoginName.setServerPropertyName("Login###KeycloakProperties");
		keyCloakLoginName.setLocalResult(getStringValue(keycloakPropertiesLocal.get(ServerConfiguration.KeycloakLogin)));
		keyCloakLoginName.setRemoteResult(keycloakPropertiesRemote.optString("Login"));
		similarOrNot = keyCloakLoginName.getLocalResult().equals(keyCloakLoginName.getRemoteResult());
		keyCloakLoginName.setSimilar(similarOrNot);
		keyCloakLoginName.setCompareResults(new ArrayList<>(List.of(keyCloakLoginName)));
		keyCloakUserSyncList.add(keyCloakLoginName);

		CompareResult keyCloakClientId = new CompareLibraryResult();
		keyCloakClientId.setCompareName(BasePanel.getLangString("KeycloakClientID"));
		// The server property name before "###" is "KeyCloakClientId", but the remote value is
		// read from "ClientID". The two keys differ, so renaming one does not rename the other.
		keyCloakClientId.setServerPropertyName("KeyCloakClientId###KeycloakProperties");
		keyCloakClientId.setLocalResult(getStringValue(keycloakPropertiesLocal.get(ServerConfiguration.KeycloakClientID)));
		keyCloakClientId.setRemoteResult(keycloakPropertiesRemote.optString("ClientID"));
		similarOrNot = keyCloakClientId.getLocalResult().equals(keyCloakClientId.getRemoteResult());
		keyCloakClientId.setSimilar(similarOrNot);
		keyCloakClientId.setCompareResults(new ArrayList<>(List.of(keyCloakClientId)));
		keyCloakUserSyncList.add(keyCloakClientId);

		return keyCloakUserSyncList;
	}

	/**
	 * Scheduler, privileged-workflow, GUI-thread and TCP settings are read from top-level keys of
	 * the remote JSON, not from a nested object. Rows are added in this fixed order.
	 */
	private static List<CompareResult> getThreadInfo(JSONObject jsonData) {
		List<CompareResult> threadInfo = new ArrayList<>();

		CompareResult schedulerThreadsCountDefault = new CompareLibraryResult();
		schedulerThreadsCountDefault.setCompareName(BasePanel.getLangString("NumberSchedulerThreads"));
		schedulerThreadsCountDefault.setServerPropertyName("SchedulerThreadsCount");
		schedulerThreadsCountDefault.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.SchedulerThreadsCountDefault)));
		schedulerThreadsCountDefault.setRemoteResult(jsonData.optString("SchedulerThreadsCount"));
		boolean similarOrNot = schedulerThreadsCountDefault.getLocalResult().equals(schedulerThreadsCountDefault.getRemoteResult());
		schedulerThreadsCountDefault.setSimilar(similarOrNot);
		schedulerThreadsCountDefault.setCompareResults(new ArrayList<>(List.of(schedulerThreadsCountDefault)));
		threadInfo.add(schedulerThreadsCountDefault);


		CompareResult schedulerThreadsPriority = new CompareLibraryResult();
		schedulerThreadsPriority.setCompareName(BasePanel.getLangString("SchedulerThreadPriority"));
		// The server property name and the JSON key are the singular "SchedulerThreadPriority",
		// while the local constant is SchedulerThreadsPriority. The remote JSON must use the
		// singular spelling.
		schedulerThreadsPriority.setServerPropertyName("SchedulerThreadPriority");
		schedulerThreadsPriority.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.SchedulerThreadsPriority)));
		schedulerThreadsPriority.setRemoteResult(jsonData.optString("SchedulerThreadPriority"));
		similarOrNot = schedulerThreadsPriority.getLocalResult().equals(schedulerThreadsPriority.getRemoteResult());
		schedulerThreadsPriority.setSimilar(similarOrNot);
		schedulerThreadsPriority.setCompareResults(new ArrayList<>(List.of(schedulerThreadsPriority)));
		threadInfo.add(schedulerThreadsPriority);

		CompareResult privilegedWorkflowThreadsSelectionType = new CompareLibraryResult();
		privilegedWorkflowThreadsSelectionType.setCompareName(BasePanel.getLangString("PrivilegedWorkflowThreadsSelectionType"));
		privilegedWorkflowThreadsSelectionType.setServerPropertyName("PrivilegedWorkflowThreadsSelectionType");
		privilegedWorkflowThreadsSelectionType.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.PrivilegedWorkflowThreadsSelectionType)));
		privilegedWorkflowThreadsSelectionType.setRemoteResult(jsonData.optString("PrivilegedWorkflowThreadsSelectionType"));
		similarOrNot = privilegedWorkflowThreadsSelectionType.getLocalResult().equals(privilegedWorkflowThreadsSelectionType.getRemoteResult());
		privilegedWorkflowThreadsSelectionType.setSimilar(similarOrNot);
		privilegedWorkflowThreadsSelectionType.setCompareResults(new ArrayList<>(List.of(privilegedWorkflowThreadsSelectionType)));
		threadInfo.add(privilegedWorkflowThreadsSelectionType);

		CompareResult privilegedWorkflowThreadsPercentage = new CompareLibraryResult();
		privilegedWorkflowThreadsPercentage.setCompareName(BasePanel.getLangString("PrivilegedWorkflowThreadsPercentage"));
		privilegedWorkflowThreadsPercentage.setServerPropertyName("PrivilegedWorkflowThreadsPercentage");
		privilegedWorkflowThreadsPercentage.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.PrivilegedWorkflowThreadsPercentage)));
		privilegedWorkflowThreadsPercentage.setRemoteResult(jsonData.optString("PrivilegedWorkflowThreadsPercentage"));
		similarOrNot = privilegedWorkflowThreadsPercentage.getLocalResult().equals(privilegedWorkflowThreadsPercentage.getRemoteResult());
		privilegedWorkflowThreadsPercentage.setSimilar(similarOrNot);
		privilegedWorkflowThreadsPercentage.setCompareResults(new ArrayList<>(List.of(privilegedWorkflowThreadsPercentage)));
		threadInfo.add(privilegedWorkflowThreadsPercentage);

		CompareResult privilegedWorkflowThreadsAbsolute = new CompareLibraryResult();
		privilegedWorkflowThreadsAbsolute.setCompareName(BasePanel.getLangString("PrivilegedWorkflowThreadsAbsolute"));
		privilegedWorkflowThreadsAbsolute.setServerPropertyName("PrivilegedWorkflowThreadsAbsolute");
		privilegedWorkflowThreadsAbsolute.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.PrivilegedWorkflowThreadsAbsolute)));
		privilegedWorkflowThreadsAbsolute.setRemoteResult(jsonData.optString("PrivilegedWorkflowThreadsAbsolute"));
		similarOrNot = privilegedWorkflowThreadsAbsolute.getLocalResult().equals(privilegedWorkflowThreadsAbsolute.getRemoteResult());
		privilegedWorkflowThreadsAbsolute.setSimilar(similarOrNot);
		privilegedWorkflowThreadsAbsolute.setCompareResults(new ArrayList<>(List.of(privilegedWorkflowThreadsAbsolute)));
		threadInfo.add(privilegedWorkflowThreadsAbsolute);

		// The label key "NumberGUIThreads" differs from the server property name and JSON key
		// "GUIThreadsCount"; only the latter has to match the remote data.
		CompareResult threadsCountDefault = new CompareLibraryResult();
		threadsCountDefault.setCompareName(BasePanel.getLangString("NumberGUIThreads"));
		threadsCountDefault.setServerPropertyName("GUIThreadsCount");
		threadsCountDefault.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.GUIThreadsCountDefault)));
		threadsCountDefault.setRemoteResult(jsonData.optString("GUIThreadsCount"));
		similarOrNot = threadsCountDefault.getLocalResult().equals(threadsCountDefault.getRemoteResult());
		threadsCountDefault.setSimilar(similarOrNot);
		threadsCountDefault.setCompareResults(new ArrayList<>(List.of(threadsCountDefault)));
		threadInfo.add(threadsCountDefault);

		CompareResult gUIThreadsPriority = new CompareLibraryResult();
		gUIThreadsPriority.setCompareName(BasePanel.getLangString("GUIThreadPriority"));
		gUIThreadsPriority.setServerPropertyName("GUIThreadPriority");
		gUIThreadsPriority.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.GUIThreadsPriority)));
		gUIThreadsPriority.setRemoteResult(jsonData.optString("GUIThreadPriority"));
		similarOrNot = gUIThreadsPriority.getLocalResult().equals(gUIThreadsPriority.getRemoteResult());
		gUIThreadsPriority.setSimilar(similarOrNot);
		gUIThreadsPriority.setCompareResults(new ArrayList<>(List.of(gUIThreadsPriority)));
		threadInfo.add(gUIThreadsPriority);

		CompareResult tCPCorePoolSize = new CompareLibraryResult();
		tCPCorePoolSize.setCompareName(BasePanel.getLangString("TCPIPConnectorCorePoolSize"));
		tCPCorePoolSize.setServerPropertyName("TCPCorePoolSize");
		tCPCorePoolSize.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.TCPCorePoolSize)));
		tCPCorePoolSize.setRemoteResult(jsonData.optString("TCPCorePoolSize"));
		similarOrNot = tCPCorePoolSize.getLocalResult().equals(tCPCorePoolSize.getRemoteResult());
		tCPCorePoolSize.setSimilar(similarOrNot);
		tCPCorePoolSize.setCompareResults(new ArrayList<>(List.of(tCPCorePoolSize)));
		threadInfo.add(tCPCorePoolSize);

		return threadInfo;
	}

	/**
	 * Proxy settings are top-level keys of the remote JSON. Every row uses optString except the
	 * proxy port, so a missing key gives "" everywhere else.
	 */
	private static List<CompareResult> getProxyInfo(JSONObject jsonData) {
		List<CompareResult> proxyInfo = new ArrayList<>();

		CompareResult setProxy = new CompareLibraryResult();
		setProxy.setCompareName(BasePanel.getLangString("ServerConfigurationSetProxy"));
		setProxy.setServerPropertyName("SetProxy");
		setProxy.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.SetProxy)));
		setProxy.setRemoteResult(jsonData.optString("SetProxy"));
		boolean similarOrNot = setProxy.getLocalResult().equals(setProxy.getRemoteResult());
		setProxy.setSimilar(similarOrNot);
		setProxy.setCompareResults(new ArrayList<>(List.of(setProxy)));
		proxyInfo.add(setProxy);

		CompareResult proxyHost = new CompareLibraryResult();
		proxyHost.setCompareName(BasePanel.getLangString("ServerConfigurationProxyAddress"));
		proxyHost.setServerPropertyName("ProxyHost");
		proxyHost.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ProxyHost)));
		proxyHost.setRemoteResult(jsonData.optString("ProxyHost"));
		similarOrNot = proxyHost.getLocalResult().equals(proxyHost.getRemoteResult());
		proxyHost.setSimilar(similarOrNot);
		proxyHost.setCompareResults(new ArrayList<>(List.of(proxyHost)));
		proxyInfo.add(proxyHost);

		CompareResult proxyPort = new CompareLibraryResult();
		proxyPort.setCompareName(BasePanel.getLangString("ServerConfigurationProxyPort"));
		proxyPort.setServerPropertyName("ProxyPort");
		proxyPort.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ProxyPort)));
		// Unlike the other rows, this one reads with get. A missing "ProxyPort" key throws a
		// JSONException instead of giving "". A JSON null becomes the string "null", and a number
		// is rendered as text, so 8080 gives "8080". That only matches a local value that is
		// exactly "8080".
		proxyPort.setRemoteResult(String.valueOf(jsonData.get("ProxyPort")));
		similarOrNot = proxyPort.getLocalResult().equals(proxyPort.getRemoteResult());
		proxyPort.setSimilar(similarOrNot);
		proxyPort.setCompareResults(new ArrayList<>(List.of(proxyPort)));
		proxyInfo.add(proxyPort);

		CompareResult httpsProxyHost = new CompareLibraryResult();
		httpsProxyHost.setCompareName(BasePanel.getLangString("ServerConfigurationHttpsProxyAddress"));
		httpsProxyHost.setServerPropertyName("HttpsProxyHost");
		httpsProxyHost.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.HttpsProxyHost)));
		httpsProxyHost.setRemoteResult(jsonData.optString("HttpsProxyHost"));
		similarOrNot = httpsProxyHost.getLocalResult().equals(httpsProxyHost.getRemoteResult());
		httpsProxyHost.setSimilar(similarOrNot);
		httpsProxyHost.setCompareResults(new ArrayList<>(List.of(httpsProxyHost)));
		proxyInfo.add(httpsProxyHost);

		CompareResult httpsProxyPort = new CompareLibraryResult();
		httpsProxyPort.setCompareName(BasePanel.getLangString("ServerConfigurationHttpsProxyPort"));
		httpsProxyPort.setServerPropertyName("HttpsProxyPort");
		httpsProxyPort.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.HttpsProxyPort)));
		// The HTTPS port uses optString, so a missing key gives "" here, whereas a missing plain
		// proxy port throws.
		httpsProxyPort.setRemoteResult(jsonData.optString("HttpsProxyPort"));
		similarOrNot = httpsProxyPort.getLocalResult().equals(httpsProxyPort.getRemoteResult());
		httpsProxyPort.setSimilar(similarOrNot);
		httpsProxyPort.setCompareResults(new ArrayList<>(List.of(httpsProxyPort)));
		proxyInfo.add(httpsProxyPort);

		CompareResult proxyExceptions = new CompareLibraryResult();
		proxyExceptions.setCompareName(BasePanel.getLangString("ServerConfigurationProxyExceptions"));
		proxyExceptions.setServerPropertyName("ProxyExceptions");
		proxyExceptions.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ProxyExceptions)));
		proxyExceptions.setRemoteResult(jsonData.optString("ProxyExceptions"));
		similarOrNot = proxyExceptions.getLocalResult().equals(proxyExceptions.getRemoteResult());
		proxyExceptions.setSimilar(similarOrNot);
		proxyExceptions.setCompareResults(new ArrayList<>(List.of(proxyExceptions)));
		proxyInfo.add(proxyExceptions);

		CompareResult proxyUserName = new CompareLibraryResult();
		proxyUserName.setCompareName(BasePanel.getLangString("ServerConfigurationProxyUsername"));
		proxyUserName.setServerPropertyName("ProxyUserName");
		proxyUserName.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ProxyUserName)));
		// The proxy user name is compared as plain text like every other row; no value is masked
		// before it is stored in the row.
		proxyUserName.setRemoteResult(jsonData.optString("ProxyUserName"));
		similarOrNot = proxyUserName.getLocalResult().equals(proxyUserName.getRemoteResult());
		proxyUserName.setSimilar(similarOrNot);
		proxyUserName.setCompareResults(new ArrayList<>(List.of(proxyUserName)));
		proxyInfo.add(proxyUserName);

		return proxyInfo;
	}

}

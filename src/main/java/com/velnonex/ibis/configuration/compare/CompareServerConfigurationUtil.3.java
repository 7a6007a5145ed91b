package com.velnonex.ibis.configuration.compare;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

@SuppressWarnings({"rawtypes", "unchecked"})
public class CompareServerConfigurationUtil {

	private static final IBISTracer TRACER = IBISTracer.getTracer(CompareServerConfigurationUtil.class);
	// Both the prefixed and the bare form are listed because keys are matched exactly, after
	// trimming.
	private static final List<String> CREDENTIALS = Collections.unmodifiableList(
			Arrays.asList("OAUTH_PROPERTY.client_secret", "OAUTH_PROPERTY.password", "client_secret", "password"));


	/**
	 * this method will compare System Environment general information of source server with the target server.
	 *
	 * @param jsonData conten of target server.
	 * @return return the List Of CompareResult object.
	 */
	private static List<CompareResult> getSystemEnvironmentInfo(JSONObject jsonData) {
		List<CompareResult> systemEnvironmentList = new ArrayList<>();

		MapProperty alarmSystemLocalMapProperty = ((MapProperty) ServerConfiguration.getProperty(ServerConfiguration.AlarmSystem));
		// JSONObject.get throws a JSONException when the group is absent, so the target data must
		// contain AlarmSystem. Single settings are read with optString, which yields an empty
		// string for a missing key. Such a row then differs unless the local text is empty too.
		JSONObject alarmSystemTargetJSONObject = (JSONObject) jsonData.get("AlarmSystem");

		/* comparing the local alarm system settings with the remote ones */
		CompareResult alarmSystemInterval = new CompareLibraryResult();
		alarmSystemInterval.setCompareName(BasePanel.getLangString("AlarmSystemInterval"));
		// Server property names use the form "setting###group".
		alarmSystemInterval.setServerPropertyName("AlarmSystemInterval###AlarmSystem");
		alarmSystemInterval.setLocalResult(getStringValue(alarmSystemLocalMapProperty.get(ServerConfiguration.AlarmSystemInterval)));
		alarmSystemInterval.setRemoteResult(alarmSystemTargetJSONObject.optString("AlarmSystemInterval"));
		// Exact string comparison, so for example "60" and "060" count as different.
		boolean similarOrNot = alarmSystemInterval.getLocalResult().equals(alarmSystemInterval.getRemoteResult());
		alarmSystemInterval.setSimilar(similarOrNot);
		// Each plain setting row lists itself as its only detail entry.
		alarmSystemInterval.setCompareResults(new ArrayList<CompareResult>(List.of(alarmSystemInterval)));
		systemEnvironmentList.add(alarmSystemInterval);

		CompareResult alarmSystemHD = new CompareLibraryResult();
		alarmSystemHD.setCompareName(BasePanel.getLangString("AlarmSystemHD"));
		alarmSystemHD.setServerPropertyName("AlarmSystemHD###AlarmSystem");
		alarmSystemHD.setLocalResult(getStringValue(alarmSystemLocalMapProperty.get(ServerConfiguration.AlarmSystemHD)));
		alarmSystemHD.setRemoteResult(alarmSystemTargetJSONObject.optString("AlarmSystemHD"));
		similarOrNot = alarmSystemHD.getLocalResult().equals(alarmSystemHD.getRemoteResult());
		alarmSystemHD.setSimilar(similarOrNot);
		alarmSystemHD.setCompareResults(new ArrayList<CompareResult>(List.of(alarmSystemHD)));
		systemEnvironmentList.add(alarmSystemHD);

		CompareResult alarmSystemHDLimit = new CompareLibraryResult();
		alarmSystemHDLimit.setCompareName(BasePanel.getLangString("AlarmSystemHDLimit"));
		alarmSystemHDLimit.setServerPropertyName("AlarmSystemHDLimit###AlarmSystem");
		alarmSystemHDLimit.setLocalResult(getStringValue(alarmSystemLocalMapProperty.get(ServerConfiguration.AlarmSystemHDLimit)));
		alarmSystemHDLimit.setRemoteResult(alarmSystemTargetJSONObject.optString("AlarmSystemHDLimit"));
		similarOrNot = alarmSystemHDLimit.getLocalResult().equals(alarmSystemHDLimit.getRemoteResult());
		alarmSystemHDLimit.setSimilar(similarOrNot);
		alarmSystemHDLimit.setCompareResults(new ArrayList<CompareResult>(List.of(alarmSystemHDLimit)));
		systemEnvironmentList.add(alarmSystemHDLimit);

		CompareResult alarmSystemMemory = new CompareLibraryResult();
		alarmSystemMemory.setCompareName(BasePanel.getLangString("AlarmSystemMemory"));
		alarmSystemMemory.setServerPropertyName("AlarmSystemMemory###AlarmSystem");
		alarmSystemMemory.setLocalResult(getStringValue(alarmSystemLocalMapProperty.get(ServerConfiguration.AlarmSystemMemory)));
		alarmSystemMemory.setRemoteResult(alarmSystemTargetJSONObject.optString("AlarmSystemMemory"));
		similarOrNot = alarmSystemMemory.getLocalResult().equals(alarmSystemMemory.getRemoteResult());
		alarmSystemMemory.setSimilar(similarOrNot);
		alarmSystemMemory.setCompareResults(new ArrayList<CompareResult>(List.of(alarmSystemMemory)));
		systemEnvironmentList.add(alarmSystemMemory);

		CompareResult alarmSystemMemoryLimit = new CompareLibraryResult();
		alarmSystemMemoryLimit.setCompareName(BasePanel.getLangString("AlarmSystemMemoryLimit"));
		alarmSystemMemoryLimit.setServerPropertyName("AlarmSystemMemoryLimit###AlarmSystem");
		alarmSystemMemoryLimit.setLocalResult(getStringValue(alarmSystemLocalMapProperty.get(ServerConfiguration.AlarmSystemMemoryLimit)));
		alarmSystemMemoryLimit.setRemoteResult(alarmSystemTargetJSONObject.optString("AlarmSystemMemoryLimit"));
		similarOrNot = alarmSystemMemoryLimit.getLocalResult().equals(alarmSystemMemoryLimit.getRemoteResult());
		alarmSystemMemoryLimit.setSimilar(similarOrNot);
		alarmSystemMemoryLimit.setCompareResults(new ArrayList<CompareResult>(List.of(alarmSystemMemoryLimit)));
		systemEnvironmentList.add(alarmSystemMemoryLimit);

		return systemEnvironmentList;
	}

	/**
	 * this method will compare SNMP Alarming  general information of source server with the target server.
	 *
	 * @param jsonData conten of target server.
	 * @return return the List Of CompareResult object.
	 */
	private static List<CompareResult> getSnmpAlarmingInfo(JSONObject jsonData) {
		List<CompareResult> snmpAlarmingList = new ArrayList<CompareResult>();
		CompareResult snmpActive = new CompareLibraryResult();
		// Local values come from SNMPPropertiesDefault, while the target group is read under the
		// key SNMPProperties.
		MapProperty snmpLocalMapProperty = ((MapProperty) ServerConfiguration.getProperty(ServerConfiguration.SNMPPropertiesDefault));
		// Same rule as for AlarmSystem: a missing SNMPProperties group throws, and a missing
		// single setting reads as an empty string.
		JSONObject snmpTargetObject = (JSONObject) jsonData.get("SNMPProperties");
		snmpActive.setCompareName(BasePanel.getLangString("SNMPActivate"));
		snmpActive.setServerPropertyName("SNMPActive###SNMPProperties");
		snmpActive.setLocalResult(getStringValue(snmpLocalMapProperty.get(ServerConfiguration.SNMPActive)));
		snmpActive.setRemoteResult(snmpTargetObject.optString("SNMPActive"));
		boolean similarOrNot = snmpActive.getLocalResult().equals(snmpActive.getRemoteResult());
		snmpActive.setSimilar(similarOrNot);
		snmpActive.setCompareResults(new ArrayList<CompareResult>(List.of(snmpActive)));
		snmpAlarmingList.add(snmpActive);

		CompareResult snmpVersion = new CompareLibraryResult();
		snmpVersion.setCompareName(BasePanel.getLangString("SNMPVersion"));
		snmpVersion.setServerPropertyName("SNMPVersion###SNMPProperties");
		snmpVersion.setLocalResult(getStringValue(snmpLocalMapProperty.get(ServerConfiguration.SNMPVersion)));
		snmpVersion.setRemoteResult(snmpTargetObject.optString("SNMPVersion"));
		similarOrNot = snmpVersion.getLocalResult().equals(snmpVersion.getRemoteResult());
		snmpVersion.setSimilar(similarOrNot);
		snmpVersion.setCompareResults(new ArrayList<CompareResult>(List.of(snmpVersion)));
		snmpAlarmingList.add(snmpVersion);

		CompareResult snmpHost = new CompareLibraryResult();
		snmpHost.setCompareName(BasePanel.getLangString("SNMPHostName"));
		snmpHost.setServerPropertyName("SNMPHost###SNMPProperties");
		snmpHost.setLocalResult(getStringValue(snmpLocalMapProperty.get(ServerConfiguration.SNMPHost)));
		snmpHost.setRemoteResult(snmpTargetObject.optString("SNMPHost"));
		similarOrNot = snmpHost.getLocalResult().equals(snmpHost.getRemoteResult());
		snmpHost.setSimilar(similarOrNot);
		snmpHost.setCompareResults(new ArrayList<CompareResult>(List.of(snmpHost)));
		snmpAlarmingList.add(snmpHost);

		CompareResult snmpPort = new CompareLibraryResult();
		snmpPort.setCompareName(BasePanel.getLangString("SNMPPortNumber"));
		snmpPort.setServerPropertyName("SNMPPort###SNMPProperties");
		snmpPort.setLocalResult(getStringValue(snmpLocalMapProperty.get(ServerConfiguration.SNMPPort)));
		snmpPort.setRemoteResult(snmpTargetObject.optString("SNMPPort"));
		similarOrNot = snmpPort.getLocalResult().equals(snmpPort.getRemoteResult());
		snmpPort.setSimilar(similarOrNot);
		snmpPort.setCompareResults(new ArrayList<CompareResult>(List.of(snmpPort)));
		snmpAlarmingList.add(snmpPort);

		CompareResult snmpCommunity = new CompareLibraryResult();
		snmpCommunity.setCompareName(BasePanel.getLangString("SNMPCommunity"));
		snmpCommunity.setServerPropertyName("SNMPCommunity###SNMPProperties");
		snmpCommunity.setLocalResult(getStringValue(snmpLocalMapProperty.get(ServerConfiguration.SNMPCommunity)));
		snmpCommunity.setRemoteResult(snmpTargetObject.optString("SNMPCommunity"));
		similarOrNot = snmpCommunity.getLocalResult().equals(snmpCommunity.getRemoteResult());
		snmpCommunity.setSimilar(similarOrNot);
		snmpCommunity.setCompareResults(new ArrayList<CompareResult>(List.of(snmpCommunity)));
		snmpAlarmingList.add(snmpCommunity);
		return snmpAlarmingList;
	}



	// Jackson reads the object into plain Java values such as strings, numbers and nested maps,
	// not into IBISProperty instances, whatever the declared map type says. The result must go
	// through trimMapKey before its values are used as properties. If parsing fails, the failure
	// is only traced at debug level and an empty map is returned. Every local OAuth key then shows
	// as missing on the target.
	private static Map<String, IBISProperty> convertOAuthConfJSONToMAP(JSONObject smtpTarget) {
		ObjectMapper mapper = new ObjectMapper();
		Map<String, IBISProperty> mapProp = new HashMap<String, IBISProperty>();
		try {
			mapProp = mapper.readValue(smtpTarget.toString(), Map.class);
		} catch (JsonProcessingException e) {
			TRACER.debug("Issue in convert Json to Map for Server Configuration of OAuth");
		}
		return mapProp;
	}


	// Parameter order is target first, then local. The first pass reports every local key, with an
	// empty remote value when the target lacks it. The second pass adds only keys that exist just
	// on the target, so keys present on both sides appear once. Values are compared as
	// String.valueOf text, so a null value equals the text "null". Result order follows HashMap
	// iteration and is not stable.
	private static List<CompareResult> compareResultDetail(Map<String, IBISProperty> mapPropTarget, Map<String, IBISProperty> mapPropLocal) {
		List<CompareResult> listTraceLogs = new ArrayList<CompareResult>();
		for (Map.Entry<String, IBISProperty> sourceEntry : mapPropLocal.entrySet()) {
			// Credential keys are left out of both passes, so neither their values nor their
			// presence appear in the result.
			if (!isCredenial(sourceEntry.getKey())) {
				CompareResult compareResult = new CompareLibraryResult();
				if (mapPropTarget.containsKey(sourceEntry.getKey())) {
					compareResult.setCompareName(sourceEntry.getKey());
					compareResult.setLocalResult(String.valueOf(sourceEntry.getValue().getValue()));
					compareResult.setRemoteResult(String.valueOf(mapPropTarget.get(sourceEntry.getKey()).getValue()));
					compareResult.setSimilar(String.valueOf(sourceEntry.getValue().getValue()).equals(String.valueOf(mapPropTarget.get(sourceEntry.getKey()).getValue())));
				} else {
					compareResult.setCompareName(sourceEntry.getKey());
					compareResult.setLocalResult(String.valueOf(sourceEntry.getValue().getValue()));
					compareResult.setRemoteResult("");
					compareResult.setSimilar(false);
				}
				listTraceLogs.add(compareResult);
			}
		}
		for (Map.Entry<String, IBISProperty> targetEntry : mapPropTarget.entrySet()) {
			if (!isCredenial(targetEntry.getKey())) {
				CompareResult compareResult = new CompareLibraryResult();
				if (!mapPropLocal.containsKey(targetEntry.getKey())) {
					compareResult.setCompareName(targetEntry.getKey());
					compareResult.setRemoteResult(String.valueOf(targetEntry.getValue().getValue()));
					compareResult.setLocalResult("");
					compareResult.setSimilar(false);
					listTraceLogs.add(compareResult);
				}
			}
		}
		return listTraceLogs;
	}

	// Exact, case-sensitive match against CREDENTIALS. A key with another prefix or different case
	// is compared and shown like any other.
	private static boolean isCredenial(String key) {
		return CREDENTIALS.contains(key);
	}

	// Rebuilds every entry as a String property holding String.valueOf of the raw entry value.
	// This lets parsed JSON values and local IBISProperty entries be compared through the same
	// getValue call. Keys are trimmed, so two keys that differ only in surrounding whitespace
	// collapse into one, and which one survives depends on HashMap iteration order. The property
	// name keeps the untrimmed key. A null value becomes the text "null".
	private static Map<String, IBISProperty> trimMapKey(Map<String, IBISProperty> mapPropLocalWihtoutTrim) {
		Map<String, IBISProperty> mapPropTrimmedKey = new HashMap<String, IBISProperty>();
		for (Map.Entry<String, IBISProperty> entries : mapPropLocalWihtoutTrim.entrySet()) {
			IBISProperty prop = PropertyFactory.createProperty("String");
			prop.setValue(String.valueOf(entries.getValue()));
			prop.setName(entries.getKey());
			mapPropTrimmedKey.put(entries.getKey().trim(), prop);
		}
		return mapPropTrimmedKey;
	}

	/**
	 * this method will compare Monitor (E-Mail Notification) general information of source server with the target server.
	 *
	 * @param jsonData conten of target server.
	 * @return return the List Of CompareResult object.
	 */
	private static List<CompareResult> getMonitorEmailNotificationInfo(JSONObject jsonData) {
		List<CompareResult> monitorEmailList = new ArrayList<CompareResult>();

		MapProperty monitorSMTPLocalMap = ((MapProperty) ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPPropertiesDefault));
		// A missing MonitoringSMTPProperties group throws a JSONException. Single settings below
		// fall back to an empty string through optString.
		JSONObject monitoringSMTPTargetObject = (JSONObject) jsonData.get("MonitoringSMTPProperties");

		monitorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPActive", getStringValue(monitorSMTPLocalMap.get(ServerConfiguration.MonitoringSMTPActive)),
				monitoringSMTPTargetObject.optString("MonitoringActive"), "MonitoringActive", "MonitoringSMTPProperties"));

		monitorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPEmail", getStringValue(monitorSMTPLocalMap.get(ServerConfiguration.MonitoringSMTPEmailAddress)),
				monitoringSMTPTargetObject.optString("MonitoringEmailAddress"), "MonitoringEmailAddress", "MonitoringSMTPProperties"));

		monitorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPHost", getStringValue(monitorSMTPLocalMap.get(ServerConfiguration.MonitoringSMTPHost)),
				monitoringSMTPTargetObject.optString("MonitoringHost"), "MonitoringHost", "MonitoringSMTPProperties"));

		monitorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPPort", getStringValue(monitorSMTPLocalMap.get(ServerConfiguration.MonitoringSMTPPort)),
				monitoringSMTPTargetObject.optString("MonitoringPort"), "MonitoringPort", "MonitoringSMTPProperties"));

		monitorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPTimeout", getStringValue(monitorSMTPLocalMap.get(ServerConfiguration.MonitoringSMTPTimeout)),
				monitoringSMTPTargetObject.optString("MonitoringTimeout"), "MonitoringTimeout", "MonitoringSMTPProperties"));
		monitorEmailList.add(compareServerProperty("OAuthPropertyName", getStringValue(monitorSMTPLocalMap.get(ServerConfiguration.OAuthSMTPPropertyCheck)),
				monitoringSMTPTargetObject.optString("MonitoringEmailOAuth"), "MonitoringEmailOAuth", "MonitoringSMTPProperties"));

		CompareResult oAuthMonitorAttributes = new CompareLibraryResult();
		oAuthMonitorAttributes.setCompareName(BasePanel.getLangString("OAuthPropertyName"));
		oAuthMonitorAttributes.setServerPropertyName("OAuthPropertyName###MonitoringSMTPProperties");
		// Unchecked cast: the value stored under OAuthSMTPProperty must be a map keyed by
		// attribute name, or null.
		Map<String, IBISProperty> mapPropLocal = (Map<String, IBISProperty>) monitorSMTPLocalMap.get(ServerConfiguration.OAuthSMTPProperty).getValue();

		Map<String, IBISProperty> mapPropLocalTrimmedKey = new HashMap<String, IBISProperty>();
		Map<String, IBISProperty> mapPropTargetTrimmedKey = new HashMap<String, IBISProperty>();
		// With no local OAuth map the local side stays empty, and every target key is reported as
		// remote-only.
		if (mapPropLocal != null) {
			 mapPropLocalTrimmedKey = trimMapKey(mapPropLocal);
			}
		
		// A present but empty MonitoringOAuth value is skipped and leaves the target side empty.
		if (monitoringSMTPTargetObject.get("MonitoringOAuth") != null && !monitoringSMTPTargetObject.get("MonitoringOAuth").toString().isEmpty()) {
			JSONObject smtpTarget = removeSpace(monitoringSMTPTargetObject.optJSONObject("MonitoringOAuth"));
			Map<String, IBISProperty> mapPropTarget = convertOAuthConfJSONToMAP(smtpTarget);
			 mapPropTargetTrimmedKey = trimMapKey(mapPropTarget);
		}
		// Argument order matters here: compareResultDetail takes the target map first.
		List<CompareResult> listTraceLogs = compareResultDetail(mapPropTargetTrimmedKey, mapPropLocalTrimmedKey);
		// The summary row shows the same text on both sides, so it always compares as similar.
		// Actual differences appear only in the child rows attached below.
		if (!listTraceLogs.isEmpty()) {
			oAuthMonitorAttributes.setLocalResult(BasePanel.getLangString("ClickForMoreDetails"));
			oAuthMonitorAttributes.setRemoteResult(BasePanel.getLangString("ClickForMoreDetails"));
		} else {
			oAuthMonitorAttributes.setLocalResult(BasePanel.getLangString("NoDataFound"));
			oAuthMonitorAttributes.setRemoteResult(BasePanel.getLangString("NoDataFound"));
		}
		boolean similarOrNot = oAuthMonitorAttributes.getLocalResult().equals(oAuthMonitorAttributes.getRemoteResult());
		
		oAuthMonitorAttributes.setSimilar(similarOrNot);
		oAuthMonitorAttributes.setCompareResults(listTraceLogs);
		monitorEmailList.add(oAuthMonitorAttributes);

		monitorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPAuth", getStringValue(monitorSMTPLocalMap.get(ServerConfiguration.MonitoringSMTPAuth)),
				monitoringSMTPTargetObject.optString("MonitoringAuth"), "MonitoringAuth", "MonitoringSMTPProperties"));

		monitorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPUser", getStringValue(monitorSMTPLocalMap.get(ServerConfiguration.MonitoringSMTPUser)),
				monitoringSMTPTargetObject.optString("MonitoringUser"), "MonitoringUser", "MonitoringSMTPProperties"));

		monitorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPFrom", getStringValue(monitorSMTPLocalMap.get(ServerConfiguration.MonitoringSMTPFrom)),
				monitoringSMTPTargetObject.optString("MonitoringFrom"), "MonitoringFrom", "MonitoringSMTPProperties"));

		monitorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPProtocolSelection", getStringValue(monitorSMTPLocalMap.get(ServerConfiguration.MonitoringSMTPPROTOCOLSelection)),
				monitoringSMTPTargetObject.optString("MonitoringProtocolSelection"), "MonitoringProtocolSelection", "MonitoringSMTPProperties"));

		monitorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPTLSEnable", getStringValue(monitorSMTPLocalMap.get(ServerConfiguration.MonitoringSMTPTLSEnabled)),
				monitoringSMTPTargetObject.optString("MonitoringTLSEnable"), "MonitoringTLSEnable", "MonitoringSMTPProperties"));

		monitorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPEmailRootUser", getStringValue(monitorSMTPLocalMap.get(ServerConfiguration.MonitoringSMTPEmailRootUser)),
				monitoringSMTPTargetObject.optString("MonitoringEmailRootUser"), "MonitoringEmailRootUser", "MonitoringSMTPProperties"));

		monitorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPEmailTitleCustom", getStringValue(monitorSMTPLocalMap.get(ServerConfiguration.MonitoringCustomEmailTitle)),
				monitoringSMTPTargetObject.optString("MonitoringEmailTitle"), "MonitoringEmailTitle", "MonitoringSMTPProperties"));

		monitorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPEmailContentCustom", getStringValue(monitorSMTPLocalMap.get(ServerConfiguration.MonitoringCustomEmailContent)),
				monitoringSMTPTargetObject.optString("MonitoringEmailContent"), "MonitoringEmailContent", "MonitoringSMTPProperties"));
		return monitorEmailList;
	}

}

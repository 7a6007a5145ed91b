package com.velnonex.ibis.configuration.compare;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * Builds comparison rows between this server's configuration and a target server's configuration,
 * which is supplied as JSON. Each row holds a localized name, both values as strings, a similar
 * flag and its detail rows.
 */
public class CompareServerConfigurationUtil {
	/**
	 * These names serve as the language key, the server property name and the top-level key read
	 * from the target JSON. Renaming the property changes all three.
	 */
	public static final String CRL_EXPIRY_TIME = ServerConfiguration.CRLExpiryTime.getName();
	public static final String HSM_LOGOUT_TIME = ServerConfiguration.HsmSessionTimeOut.getName();
	/**
	 * Builds the SMTP error-mail rows in a fixed order. Each local map entry is paired with its
	 * "Error…" key in the target's SMTPProperties section.
	 */
	private static List<CompareResult> getWFErrorEmailInfo(JSONObject jsonData) {
		List<CompareResult> wfErrorEmailList = new ArrayList<>();
		MapProperty smtpLocalMapProperty = ServerConfiguration.getProperty(ServerConfiguration.SMTPPropertiesDefault);
		// this should contains attribute stored on target server
		JSONObject smtpTargetJSONObject = (JSONObject) jsonData.get("SMTPProperties");
		wfErrorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPActive",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.SMTPActive)),
				smtpTargetJSONObject.optString("ErrorActive"), "ErrorActive", "SMTPProperties"));
		wfErrorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPAggregateErrorMailActive",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.SMTP_AGGREGATE_ERROR_MAIL_ACTIVE)),
				smtpTargetJSONObject.optString("ErrorAggregateActive"), "ErrorAggregateActive", "SMTPProperties"));
		wfErrorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPAggregateActiveCount",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.SMTP_AGGREGATE_ERROR_COUNT)),
				smtpTargetJSONObject.optString("ErrorAggregateErrorCount"), "ErrorAggregateErrorCount",
				"SMTPProperties"));
		wfErrorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPEmail",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.ProcessErrorEmailAddress)),
				smtpTargetJSONObject.optString("ErrorEmailAddress"), "ErrorEmailAddress", "SMTPProperties"));
		wfErrorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPHost",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.SMTPHost)),
				smtpTargetJSONObject.optString("ErrorHost"), "ErrorHost", "SMTPProperties"));
		wfErrorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPPort",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.SMTPPort)),
				smtpTargetJSONObject.optString("ErrorPort"), "ErrorPort", "SMTPProperties"));

		wfErrorEmailList
				.add(compareServerProperty("ServerConfigurationPropertySMTPTimeout",
						getStringValue(smtpLocalMapProperty.get(ServerConfiguration.SMTPTimeout)),
						smtpTargetJSONObject.optString("ErrorTimeout"), "ErrorTimeout", "SMTPProperties"));

		// The OAuth flag is compared as a plain row. The OAuth property map follows as a separate
		// row with the same display name.
		wfErrorEmailList.add(compareServerProperty("OAuthPropertyName",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.OAuthPropertyCheck)),
				smtpTargetJSONObject.optString("ErrorOAuth"), "ErrorOAuth", "SMTPProperties"));
		// The OAuth properties are compared entry by entry. This row carries those entries in its
		// detail list.
		CompareResult oAuthEmailAttributes = new CompareLibraryResult();
		oAuthEmailAttributes.setCompareName(BasePanel.getLangString("OAuthPropertyName"));
		oAuthEmailAttributes.setServerPropertyName("OAuthPropertyName###SMTPProperties");
		// Unchecked cast: the OAuth property is expected to hold a map keyed by name. The property
		// itself must exist, while a null map value is handled below.
		Map<String, IBISProperty> mapPropLocal = (Map<String, IBISProperty>) smtpLocalMapProperty
				.get(ServerConfiguration.OAuthProperty).getValue();
		Map<String, IBISProperty> mapPropLocalTrimmedKey = new HashMap<>();
		Map<String, IBISProperty> mapPropTargetTrimmedKey = new HashMap<>();
		// A missing local map leaves an empty map, so only the target entries take part in the
		// comparison.
		if (mapPropLocal != null) {
			mapPropLocalTrimmedKey = trimMapKey(mapPropLocal);
		}
		// The target JSON must contain "SMTPErrorOAuthProperties", since JSONObject.get throws
		// JSONException for a missing key. A value whose string form is empty leaves the target
		// map empty, and the value must be a JSON object for getJSONObject to succeed.
		if (smtpTargetJSONObject.get("SMTPErrorOAuthProperties") != null
				&& !smtpTargetJSONObject.get("SMTPErrorOAuthProperties").toString().isEmpty()) {
			JSONObject smtpTarget = removeSpace(smtpTargetJSONObject.getJSONObject("SMTPErrorOAuthProperties"));
			Map<String, IBISProperty> mapPropTarget = convertOAuthConfJSONToMAP(smtpTarget);
			mapPropTargetTrimmedKey = trimMapKey(mapPropTarget);
		}
		List<CompareResult> listTraceLogs = compareResultDetail(mapPropTargetTrimmedKey, mapPropLocalTrimmedKey);
		// Both sides get the same text in either branch, so this row is always marked similar.
		// Differences show up only in the detail rows attached at 76.
		if (!listTraceLogs.isEmpty()) {
			oAuthEmailAttributes.setLocalResult(BasePanel.getLangString("ClickForMoreDetails"));
			oAuthEmailAttributes.setRemoteResult(BasePanel.getLangString("ClickForMoreDetails"));
		} else {
			oAuthEmailAttributes.setLocalResult(BasePanel.getLangString("NoDataFound"));
			oAuthEmailAttributes.setRemoteResult(BasePanel.getLangString("NoDataFound"));
		}
		boolean similarOrNot = oAuthEmailAttributes.getLocalResult().equals(oAuthEmailAttributes.getRemoteResult());
		oAuthEmailAttributes.setSimilar(similarOrNot);
		oAuthEmailAttributes.setCompareResults(listTraceLogs);
		wfErrorEmailList.add(oAuthEmailAttributes);

		wfErrorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPAuth",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.SMTPAuth)),
				smtpTargetJSONObject.optString("ErrorAuth"), "ErrorAuth", "SMTPProperties"));
		wfErrorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPUser",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.SMTPUser)),
				smtpTargetJSONObject.optString("ErrorUser"), "ErrorUser", "SMTPProperties"));
		wfErrorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPFrom",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.SMTPFrom)),
				smtpTargetJSONObject.optString("ErrorFrom"), "ErrorFrom", "SMTPProperties"));
		wfErrorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPProtocolSelection",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.SMTPPROTOCOLSelection)),
				smtpTargetJSONObject.optString("ErrorProtocolSelection"), "ErrorProtocolSelection",
				"SMTPProperties"));
		wfErrorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPTLSEnable",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.SMTPTLSEnabled)),
				smtpTargetJSONObject.optString("ErrorTLSEnable"), "ErrorTLSEnable", "SMTPProperties"));
		wfErrorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPEmailRootUser",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.SMTPEmailRootUser)),
				smtpTargetJSONObject.optString("ErrorEmailRootUser"), "ErrorEmailRootUser", "SMTPProperties"));
		wfErrorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPEmailTitleCustom",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.SMTPCustomEmailTitle)),
				smtpTargetJSONObject.optString("ErrorWorkFlowEmailTitle"), "ErrorWorkFlowEmailTitle",
				"SMTPProperties"));
		wfErrorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPEmailContentCustom",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.SMTPCustomEmailContent)),
				smtpTargetJSONObject.optString("ErrorWorkFlowEmailContent"), "ErrorWorkFlowEmailContent",
				"SMTPProperties"));
		return wfErrorEmailList;
	}
	
	private static CompareResult compareServerProperty(String langKey, String localValue, String remoteValue,
			String propertyName, String serverConfigurationProperty) {
		CompareResult result = new CompareLibraryResult();
		result.setCompareName(BasePanel.getLangString(langKey));
		// A null on either side becomes the text "null", so the equals check below never meets
		// null. A null on both sides counts as similar.
		result.setLocalResult(localValue != null ? localValue : "null");
		result.setRemoteResult(remoteValue != null ? remoteValue : "null");
		// The property name is stored as "<property>###<section>", for example
		// "ErrorHost###SMTPProperties".
		result.setServerPropertyName(propertyName + "###" + serverConfigurationProperty);
		boolean similarOrNot = result.getLocalResult().equals(result.getRemoteResult());
		result.setSimilar(similarOrNot);
		// The detail list of a single-value row holds just the row itself. It is a mutable copy,
		// so callers may append to it.
		result.setCompareResults(new ArrayList<>(List.of(result)));
		return result;
	}

	/**
	 * Serializes the object and parses it back with every whitespace character removed, including
	 * whitespace inside keys and string values, so {"a b":"x y"} becomes {"ab":"xy"}. The input
	 * object is left unchanged.
	 */
	private static JSONObject removeSpace(JSONObject obj) {
		String result = obj.toString().replaceAll("\\s", "");
		return new JSONObject(result);
	}

	/**
	 * Builds rows for the stale-data deletion settings, local map against the target's
	 * DeleteStaleData section.
	 */
	private static List<CompareResult> getDeletedataInfo(JSONObject jsonData) {
		List<CompareResult> deletedataList = new ArrayList<>();
		MapProperty deleteStaleDataLocal = ServerConfiguration.getProperty(ServerConfiguration.DeleteStaleDataProperty);
		// this should contains attribute stored on target server
		JSONObject deleteStaleDataRemote = (JSONObject) jsonData.get("DeleteStaleData");
		CompareResult staleDataDeletionTimePeriod = new CompareLibraryResult();
		staleDataDeletionTimePeriod.setCompareName(BasePanel.getLangString("StaleDataDeletionPeriod"));
		staleDataDeletionTimePeriod.setServerPropertyName("StaleDataDeletionTimePeriod");
		staleDataDeletionTimePeriod
				.setLocalResult(getStringValue(deleteStaleDataLocal.get(ServerConfiguration.StaleDataDeletionTimePeriod)));
		staleDataDeletionTimePeriod.setRemoteResult(deleteStaleDataRemote.optString("StaleDataDeletionTimePeriod"));
		boolean similarOrNot = staleDataDeletionTimePeriod.getLocalResult()
				.equals(staleDataDeletionTimePeriod.getRemoteResult());
		staleDataDeletionTimePeriod.setSimilar(similarOrNot);
		staleDataDeletionTimePeriod.setCompareResults(new ArrayList<>(List.of(staleDataDeletionTimePeriod)));
		deletedataList.add(staleDataDeletionTimePeriod);

		CompareResult automaticStaleDataDeletion = new CompareLibraryResult();
		automaticStaleDataDeletion.setCompareName(BasePanel.getLangString("AutomaticStaleDataDeletion"));
		automaticStaleDataDeletion.setServerPropertyName("AutomaticStaleDataDeletion###DeleteStaleData");
		automaticStaleDataDeletion
				.setLocalResult(getStringValue(deleteStaleDataLocal.get(ServerConfiguration.AutomaticStaleDataDeletion)));
		automaticStaleDataDeletion.setRemoteResult(deleteStaleDataRemote.optString("AutomaticStaleDataDeletion"));
		similarOrNot = automaticStaleDataDeletion.getLocalResult().equals(automaticStaleDataDeletion.getRemoteResult());
		automaticStaleDataDeletion.setSimilar(similarOrNot);
		automaticStaleDataDeletion.setCompareResults(new ArrayList<>(List.of(automaticStaleDataDeletion)));
		deletedataList.add(automaticStaleDataDeletion);

		return deletedataList;
	}

	/**
	 * Builds rows for the CRL expiry time and the HSM session timeout, both read as single local
	 * properties.
	 */
	private static List<CompareResult> getHsmConfigurationInfo(JSONObject jsonData) {
		List<CompareResult> hsmConfigurationList = new ArrayList<>();
		CompareResult crlExpiryTime = new CompareLibraryResult();
		crlExpiryTime.setCompareName(BasePanel.getLangString(CRL_EXPIRY_TIME));
		crlExpiryTime.setServerPropertyName(CRL_EXPIRY_TIME);
		crlExpiryTime.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.CRLExpiryTime)));
		// Unlike the SMTP, stale-data and revision settings, these values sit at the top level of
		// the target JSON rather than in a nested section.
		crlExpiryTime.setRemoteResult(jsonData.optString(CRL_EXPIRY_TIME));
		boolean similarOrNot = crlExpiryTime.getLocalResult().equals(crlExpiryTime.getRemoteResult());
		crlExpiryTime.setSimilar(similarOrNot);
		crlExpiryTime.setCompareResults(new ArrayList<>(List.of(crlExpiryTime)));
		hsmConfigurationList.add(crlExpiryTime);

		CompareResult hsmExpiryTime = new CompareLibraryResult();
		hsmExpiryTime.setCompareName(BasePanel.getLangString(HSM_LOGOUT_TIME));
		hsmExpiryTime.setServerPropertyName(HSM_LOGOUT_TIME);
		hsmExpiryTime
				.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.HsmSessionTimeOut)));
		hsmExpiryTime.setRemoteResult(jsonData.optString(HSM_LOGOUT_TIME));
		boolean compareResults = hsmExpiryTime.getLocalResult().equals(hsmExpiryTime.getRemoteResult());
		hsmExpiryTime.setSimilar(compareResults);
		hsmExpiryTime.setCompareResults(new ArrayList<>(List.of(hsmExpiryTime)));
		hsmConfigurationList.add(hsmExpiryTime);
		return hsmConfigurationList;
	}

	/**
	 * Builds the single row for the database case-sensitivity switch.
	 */
	private static List<CompareResult> getDataBaseInfo(JSONObject jsonData) {
		List<CompareResult> dbList = new ArrayList<>();
		CompareResult serverDBCaseSensitivityEnabled = new CompareLibraryResult();
		serverDBCaseSensitivityEnabled.setCompareName(BasePanel.getLangString("ServerConfigurationDBCaseSensitivitySwitch"));
		serverDBCaseSensitivityEnabled.setServerPropertyName("ServerDBCaseSensitivityEnabled");
		serverDBCaseSensitivityEnabled.setLocalResult(
				getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ServerDBCaseSensitivityEnabled)));
		serverDBCaseSensitivityEnabled.setRemoteResult(jsonData.optString("ServerDBCaseSensitivityEnabled"));
		boolean similarOrNot = serverDBCaseSensitivityEnabled.getLocalResult()
				.equals(serverDBCaseSensitivityEnabled.getRemoteResult());
		serverDBCaseSensitivityEnabled.setSimilar(similarOrNot);
		serverDBCaseSensitivityEnabled.setCompareResults(new ArrayList<>(List.of(serverDBCaseSensitivityEnabled)));
		dbList.add(serverDBCaseSensitivityEnabled);
		return dbList;
	}

	/**
	 * Builds one row per revision setting, local RevisionDataMap against the target's Revision
	 * section.
	 */
	private static List<CompareResult> getRevisionInfo(JSONObject jsonData) {
		List<CompareResult> revisionList = new ArrayList<>();
		MapProperty revisionDataLocal = ServerConfiguration.getProperty(ServerConfiguration.RevisionDataMap);
		// this should contains attribute stored on target server
		JSONObject revisionDataRemote = (JSONObject) jsonData.get("Revision");
		CompareResult revisionActive = new CompareLibraryResult();
		revisionActive.setCompareName(BasePanel.getLangString("Revision.Configuration.Activate"));
		revisionActive.setServerPropertyName("Activate###Revision");
		revisionActive
				.setLocalResult(getStringValue(revisionDataLocal.get(ServerConfiguration.RevisionActive)));
		revisionActive.setRemoteResult(revisionDataRemote.optString("Activate"));
		boolean similarOrNot = revisionActive.getLocalResult().equals(revisionActive.getRemoteResult());
		revisionActive.setSimilar(similarOrNot);
		revisionActive.setCompareResults(new ArrayList<>(List.of(revisionActive)));
		revisionList.add(revisionActive);

		CompareResult revisionWorkflow = new CompareLibraryResult();
		revisionWorkflow.setCompareName(BasePanel.getLangString("Revision.Configuration.RevisionWorkflow"));
		revisionWorkflow.setServerPropertyName("Workflow###Revision");
		revisionWorkflow
				.setLocalResult(getStringValue(revisionDataLocal.get(ServerConfiguration.RevisionWorkflow)));
		revisionWorkflow.setRemoteResult(revisionDataRemote.optString("Workflow"));
		similarOrNot = revisionWorkflow.getLocalResult().equals(revisionWorkflow.getRemoteResult());
		revisionWorkflow.setSimilar(similarOrNot);
		revisionWorkflow.setCompareResults(new ArrayList<>(List.of(revisionWorkflow)));
		revisionList.add(revisionWorkflow);

		CompareResult revisionNotifyRevision = new CompareLibraryResult();
		revisionNotifyRevision.setCompareName(BasePanel.getLangString("Revision.Configuration.NotifyRevision"));
		revisionNotifyRevision.setServerPropertyName("NotifyRevisionDepartment###Revision");
		revisionNotifyRevision
				.setLocalResult(getStringValue(revisionDataLocal.get(ServerConfiguration.RevisionNotifyRevision)));
		revisionNotifyRevision.setRemoteResult(revisionDataRemote.optString("NotifyRevisionDepartment"));
		similarOrNot = revisionNotifyRevision.getLocalResult().equals(revisionNotifyRevision.getRemoteResult());
		revisionNotifyRevision.setSimilar(similarOrNot);
		revisionNotifyRevision.setCompareResults(new ArrayList<>(List.of(revisionNotifyRevision)));
		revisionList.add(revisionNotifyRevision);

		CompareResult revisionEmail = new CompareLibraryResult();
		revisionEmail.setCompareName(BasePanel.getLangString("Revision.Configuration.RevisionEmail"));
		revisionEmail.setServerPropertyName("Email###Revision");
		revisionEmail
				.setLocalResult(getStringValue(revisionDataLocal.get(ServerConfiguration.RevisionEmail)));
		revisionEmail.setRemoteResult(revisionDataRemote.optString("Email"));
		similarOrNot = revisionEmail.getLocalResult().equals(revisionEmail.getRemoteResult());
		revisionEmail.setSimilar(similarOrNot);
		revisionEmail.setCompareResults(new ArrayList<>(List.of(revisionEmail)));
		revisionList.add(revisionEmail);

		CompareResult revisionNotifySubmitter = new CompareLibraryResult();
		revisionNotifySubmitter.setCompareName(BasePanel.getLangString("Revision.Configuration.NotifySubmitter"));
		revisionNotifySubmitter.setServerPropertyName("NotifyRevisionSubmitter###Revision");
		revisionNotifySubmitter
				.setLocalResult(getStringValue(revisionDataLocal.get(ServerConfiguration.RevisionNotifySubmitter)));
		revisionNotifySubmitter.setRemoteResult(revisionDataRemote.optString("NotifyRevisionSubmitter"));
		similarOrNot = revisionNotifySubmitter.getLocalResult().equals(revisionNotifySubmitter.getRemoteResult());
		revisionNotifySubmitter.setSimilar(similarOrNot);
		revisionNotifySubmitter.setCompareResults(new ArrayList<>(List.of(revisionNotifySubmitter)));
		revisionList.add(revisionNotifySubmitter);
		return revisionList;
	}
	
	/**
	 * Returns "" for a null property or a null value. optString also returns "" for an absent key,
	 * so a setting missing on both servers compares as similar.
	 */
	private static String getStringValue(IBISProperty property) {
		if (null != property && null != property.getValue()) {
			return property.getStringValue();
		} else {
			return "";
		}
	}

}

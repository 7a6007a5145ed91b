package com.velnonex.ibis.configuration.compare;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * Compares this server's configuration with a remote configuration sent as JSON. It produces
 * CompareResult entries that hold a display name, the server property name, both values and an
 * equality flag.
 */
public class CompareServerConfigurationUtil {

	/**
	 * Builds one compare entry per diagram-related server setting, pairing the local
	 * ServerConfiguration value with the same-named key in the remote JSON. The entries are
	 * returned in a fixed order.
	 */
	private static List<CompareResult> getDiagramInfo(JSONObject jsonData) {
		List<CompareResult> diagramList = new ArrayList<>();
		CompareResult validationWorkflow =  new CompareLibraryResult();
		validationWorkflow.setCompareName(BasePanel.getLangString("ValidationWorkflowTitle"));
		validationWorkflow.setServerPropertyName("ValidationWorkflow");
		validationWorkflow.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ValidationWorkflow)));
		// optString yields "" when the key is missing. An absent remote setting therefore matches
		// only a local value that reads as "".
		validationWorkflow.setRemoteResult(jsonData.optString("ValidationWorkflow"));
		// Plain case-sensitive string equality, so "true" and "TRUE", or "389" and " 389", count
		// as different. getLocalResult must not be null here, or this throws NullPointerException.
		boolean similarOrNot = validationWorkflow.getLocalResult().equals(validationWorkflow.getRemoteResult());
		validationWorkflow.setSimilar(similarOrNot);
		// Each top-level entry lists itself as its only child result, so every entry has a
		// non-empty result list. The list is a mutable ArrayList, unlike the one List.of returns.
		validationWorkflow.setCompareResults(new ArrayList<>(List.of(validationWorkflow)));
		diagramList.add(validationWorkflow);

		CompareResult notifyWorkflow =  new CompareLibraryResult();
		notifyWorkflow.setCompareName(BasePanel.getLangString("NotifyWorkflowTitle"));
		notifyWorkflow.setServerPropertyName("NotifyWorkflow");
		notifyWorkflow.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.NotifyWorkflow)));
		notifyWorkflow.setRemoteResult(jsonData.optString("NotifyWorkflow"));
		similarOrNot = notifyWorkflow.getLocalResult().equals(notifyWorkflow.getRemoteResult());
		notifyWorkflow.setSimilar(similarOrNot);
		notifyWorkflow.setCompareResults(new ArrayList<>(List.of(notifyWorkflow)));
		diagramList.add(notifyWorkflow);

		CompareResult tagNameGeneratorWorkflow =  new CompareLibraryResult();
		tagNameGeneratorWorkflow.setCompareName(BasePanel.getLangString("TagNameGeneratorWorkflowTitle"));
		tagNameGeneratorWorkflow.setServerPropertyName("TagNameGeneratorWorkflow");
		tagNameGeneratorWorkflow.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.TagNameGeneratorWorkflow)));
		// Unlike the neighbouring entries, this uses get, so a missing "TagNameGeneratorWorkflow"
		// key throws JSONException instead of yielding "". String.valueOf also turns a JSON null
		// or a non-string value into its text form before the comparison.
		tagNameGeneratorWorkflow.setRemoteResult(String.valueOf(jsonData.get("TagNameGeneratorWorkflow")));
		similarOrNot = tagNameGeneratorWorkflow.getLocalResult().equals(tagNameGeneratorWorkflow.getRemoteResult());
		tagNameGeneratorWorkflow.setSimilar(similarOrNot);
		tagNameGeneratorWorkflow.setCompareResults(new ArrayList<>(List.of(tagNameGeneratorWorkflow)));
		diagramList.add(tagNameGeneratorWorkflow);
		
		CompareResult tagNameGeneratorWorkflowReadOnly = new CompareLibraryResult();
		tagNameGeneratorWorkflowReadOnly.setCompareName(BasePanel.getLangString("TagNameGeneratorWorkflow.ReadOnlyPrefix"));
		tagNameGeneratorWorkflowReadOnly.setServerPropertyName("TagNameGeneratorWorkflow.ReadOnly");
		tagNameGeneratorWorkflowReadOnly.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.TagNameGeneratorWorkflow_ReadOnly)));
		tagNameGeneratorWorkflowReadOnly.setRemoteResult(jsonData.optString("TagNameGeneratorWorkflow.ReadOnly"));
		similarOrNot = tagNameGeneratorWorkflowReadOnly.getLocalResult().equals(tagNameGeneratorWorkflowReadOnly.getRemoteResult());
		tagNameGeneratorWorkflowReadOnly.setSimilar(similarOrNot);
		tagNameGeneratorWorkflowReadOnly.setCompareResults(new ArrayList<>(List.of(tagNameGeneratorWorkflowReadOnly)));
		diagramList.add(tagNameGeneratorWorkflowReadOnly);
		
		CompareResult visualizeLinkChanges =  new CompareLibraryResult();
		visualizeLinkChanges.setCompareName(BasePanel.getLangString("AdminVisualizeLinkChanges"));
		visualizeLinkChanges.setServerPropertyName("VisualizeLinkChanges");
		visualizeLinkChanges.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.VisualizeLinkChanges)));
		visualizeLinkChanges.setRemoteResult(jsonData.optString("VisualizeLinkChanges"));
		similarOrNot = visualizeLinkChanges.getLocalResult().equals(visualizeLinkChanges.getRemoteResult());
		visualizeLinkChanges.setSimilar(similarOrNot);
		visualizeLinkChanges.setCompareResults(new ArrayList<>(List.of(visualizeLinkChanges)));
		diagramList.add(visualizeLinkChanges);

		CompareResult blockCheckoutDiagramsAndModules =  new CompareLibraryResult();
		blockCheckoutDiagramsAndModules.setCompareName(BasePanel.getLangString("AdminBlockCheckoutDiagramsAndModules"));
		blockCheckoutDiagramsAndModules.setServerPropertyName("BlockCheckoutDiagramsAndModules");
		blockCheckoutDiagramsAndModules.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.BlockCheckoutDiagramsAndModules)));
		blockCheckoutDiagramsAndModules.setRemoteResult(jsonData.optString("BlockCheckoutDiagramsAndModules"));
		similarOrNot = blockCheckoutDiagramsAndModules.getLocalResult().equals(blockCheckoutDiagramsAndModules.getRemoteResult());
		blockCheckoutDiagramsAndModules.setSimilar(similarOrNot);
		blockCheckoutDiagramsAndModules.setCompareResults(new ArrayList<>(List.of(blockCheckoutDiagramsAndModules)));
		diagramList.add(blockCheckoutDiagramsAndModules);

		return diagramList;
	}

	/**
	 * Builds the compare entries for the LDAP settings. Local values come from the
	 * LDAPPropertiesDefault map property, and remote ones from the nested "LDAPProperties" object.
	 * The user-attribute mapping comes last and carries one child entry per local attribute key.
	 */
	private static List<CompareResult> getLDapSyncInfo(JSONObject jsonData) {
		List<CompareResult> lDapSyncList = new ArrayList<>();
		MapProperty localLADPProperties = ServerConfiguration.getProperty(ServerConfiguration.LDAPPropertiesDefault);
		// Throws JSONException if "LDAPProperties" is absent, and ClassCastException if it is not
		// a JSON object. Every LDAP entry below reads from this nested object, not from the top
		// level.
		JSONObject remoteLADPProperties = (JSONObject) jsonData.get("LDAPProperties");

		CompareResult lDAPAutoSyncronization =  new CompareLibraryResult();
		lDAPAutoSyncronization.setCompareName(BasePanel.getLangString("OrganigramSettings.automaticallySynchronize"));
		lDAPAutoSyncronization.setServerPropertyName("AutoSynchronization");
		lDAPAutoSyncronization.setLocalResult(getStringValue(localLADPProperties.get(ServerConfiguration.LDAPAutoSyncronization)));
		// Remote keys are plain names inside "LDAPProperties". A missing one gives "" through
		// optString.
		lDAPAutoSyncronization.setRemoteResult(remoteLADPProperties.optString("AutoSynchronization"));
		boolean similarOrNot = lDAPAutoSyncronization.getLocalResult().equals(lDAPAutoSyncronization.getRemoteResult());
		lDAPAutoSyncronization.setSimilar(similarOrNot);
		lDAPAutoSyncronization.setCompareResults(new ArrayList<>(List.of(lDAPAutoSyncronization)));
		lDapSyncList.add(lDAPAutoSyncronization);

		CompareResult lDAPLoginCaching =  new CompareLibraryResult();
		lDAPLoginCaching.setCompareName(BasePanel.getLangString("LDAPLoginCaching"));
		// The "###LDAPProperties" suffix marks this key as an entry inside the LDAPProperties map
		// rather than a top-level server property.
		lDAPLoginCaching.setServerPropertyName("LoginCaching###LDAPProperties");
		lDAPLoginCaching.setLocalResult(getStringValue(localLADPProperties.get(ServerConfiguration.LDAPLoginCaching)));
		lDAPLoginCaching.setRemoteResult(remoteLADPProperties.optString("LoginCaching"));
		similarOrNot = lDAPLoginCaching.getLocalResult().equals(lDAPLoginCaching.getRemoteResult());
		lDAPLoginCaching.setSimilar(similarOrNot);
		lDAPLoginCaching.setCompareResults(new ArrayList<>(List.of(lDAPLoginCaching)));
		lDapSyncList.add(lDAPLoginCaching);


		CompareResult lDAPUpdateInterval =  new CompareLibraryResult();
		lDAPUpdateInterval.setCompareName(BasePanel.getLangString("LDAPUpdateInterval"));
		lDAPUpdateInterval.setServerPropertyName("UpdateInterval###LDAPProperties");
		lDAPUpdateInterval.setLocalResult(getStringValue(localLADPProperties.get(ServerConfiguration.LDAPUpdateInterval)));
		lDAPUpdateInterval.setRemoteResult(remoteLADPProperties.optString("UpdateInterval"));
		similarOrNot = lDAPUpdateInterval.getLocalResult().equals(lDAPUpdateInterval.getRemoteResult());
		lDAPUpdateInterval.setSimilar(similarOrNot);
		lDAPUpdateInterval.setCompareResults(new ArrayList<>(List.of(lDAPUpdateInterval)));
		lDapSyncList.add(lDAPUpdateInterval);

		CompareResult lDAPHost =  new CompareLibraryResult();
		lDAPHost.setCompareName(BasePanel.getLangString("LDAPHost"));
		lDAPHost.setServerPropertyName("LDAPHost###LDAPProperties");
		lDAPHost.setLocalResult(getStringValue(localLADPProperties.get(ServerConfiguration.LDAPHost)));
		lDAPHost.setRemoteResult(remoteLADPProperties.optString("LDAPHost"));
		similarOrNot = lDAPHost.getLocalResult().equals(lDAPHost.getRemoteResult());
		lDAPHost.setSimilar(similarOrNot);
		lDAPHost.setCompareResults(new ArrayList<>(List.of(lDAPHost)));
		lDapSyncList.add(lDAPHost);

		CompareResult lDAPPort =  new CompareLibraryResult();
		lDAPPort.setCompareName(BasePanel.getLangString("LDAPPort"));
		lDAPPort.setServerPropertyName("LDAPPort###LDAPProperties");
		lDAPPort.setLocalResult(getStringValue(localLADPProperties.get(ServerConfiguration.LDAPPort)));
		lDAPPort.setRemoteResult(remoteLADPProperties.optString("LDAPPort"));
		similarOrNot = lDAPPort.getLocalResult().equals(lDAPPort.getRemoteResult());
		lDAPPort.setSimilar(similarOrNot);
		lDAPPort.setCompareResults(new ArrayList<>(List.of(lDAPPort)));
		lDapSyncList.add(lDAPPort);

		CompareResult ldapEnableEncryption =  new CompareLibraryResult();
		ldapEnableEncryption.setCompareName(BasePanel.getLangString("LDAPEncryption"));
		ldapEnableEncryption.setServerPropertyName("EnableEncryption###LDAPProperties");
		ldapEnableEncryption.setLocalResult(getStringValue(localLADPProperties.get(ServerConfiguration.LDAPEnableEncryption)));
		ldapEnableEncryption.setRemoteResult(remoteLADPProperties.optString("EnableEncryption"));
		similarOrNot = ldapEnableEncryption.getLocalResult().equals(ldapEnableEncryption.getRemoteResult());
		ldapEnableEncryption.setSimilar(similarOrNot);
		ldapEnableEncryption.setCompareResults(new ArrayList<>(List.of(ldapEnableEncryption)));
		lDapSyncList.add(ldapEnableEncryption);

		CompareResult lDAPLogin =  new CompareLibraryResult();
		lDAPLogin.setCompareName(BasePanel.getLangString("LDAPLogin"));
		lDAPLogin.setServerPropertyName("LoginDN###LDAPProperties");
		lDAPLogin.setLocalResult(getStringValue(localLADPProperties.get(ServerConfiguration.LDAPLogin)));
		lDAPLogin.setRemoteResult(remoteLADPProperties.optString("LoginDN"));
		similarOrNot = lDAPLogin.getLocalResult().equals(lDAPLogin.getRemoteResult());
		lDAPLogin.setSimilar(similarOrNot);
		lDAPLogin.setCompareResults(new ArrayList<>(List.of(lDAPLogin)));
		lDapSyncList.add(lDAPLogin);

		CompareResult lDAPReferralHandling =  new CompareLibraryResult();
		lDAPReferralHandling.setCompareName(BasePanel.getLangString("LDAPReferral"));
		lDAPReferralHandling.setServerPropertyName("LDAPReferralHandling###LDAPProperties");
		lDAPReferralHandling.setLocalResult(getStringValue(localLADPProperties.get(ServerConfiguration.LDAPReferralHandling)));
		lDAPReferralHandling.setRemoteResult(remoteLADPProperties.optString("LDAPReferralHandling"));
		similarOrNot = lDAPReferralHandling.getLocalResult().equals(lDAPReferralHandling.getRemoteResult());
		lDAPReferralHandling.setSimilar(similarOrNot);
		lDAPReferralHandling.setCompareResults(new ArrayList<>(List.of(lDAPReferralHandling)));
		lDapSyncList.add(lDAPReferralHandling);

		CompareResult lDAPSearchDN =  new CompareLibraryResult();
		lDAPSearchDN.setCompareName(BasePanel.getLangString("LDAPSearch_DN"));
		lDAPSearchDN.setServerPropertyName("SearchDN###LDAPProperties");
		lDAPSearchDN.setLocalResult(getStringValue(localLADPProperties.get(ServerConfiguration.LDAPSearchDN)));
		lDAPSearchDN.setRemoteResult(remoteLADPProperties.optString("SearchDN"));
		similarOrNot = lDAPSearchDN.getLocalResult().equals(lDAPSearchDN.getRemoteResult());
		lDAPSearchDN.setSimilar(similarOrNot);
		lDAPSearchDN.setCompareResults(new ArrayList<>(List.of(lDAPSearchDN)));
		lDapSyncList.add(lDAPSearchDN);
		
		CompareResult ldapFilter =  new CompareLibraryResult();
		ldapFilter.setCompareName(BasePanel.getLangString("LDAPFilter"));
		ldapFilter.setServerPropertyName("Filter###LDAPProperties");
		ldapFilter.setLocalResult(getStringValue(localLADPProperties.get(ServerConfiguration.LDAPFilter)));
		ldapFilter.setRemoteResult(remoteLADPProperties.optString("Filter"));
		similarOrNot = ldapFilter.getLocalResult().equals(ldapFilter.getRemoteResult());
		ldapFilter.setSimilar(similarOrNot);
		ldapFilter.setCompareResults(new ArrayList<>(List.of(ldapFilter)));
		lDapSyncList.add(ldapFilter);
		
		CompareResult lDAPGroup =  new CompareLibraryResult();
		lDAPGroup.setCompareName(BasePanel.getLangString("LDAPGroup"));
		lDAPGroup.setServerPropertyName("Group###LDAPProperties");
		lDAPGroup.setLocalResult(getStringValue(localLADPProperties.get(ServerConfiguration.LDAPGroup)));
		lDAPGroup.setRemoteResult(remoteLADPProperties.optString("Group"));
		similarOrNot = lDAPGroup.getLocalResult().equals(lDAPGroup.getRemoteResult());
		lDAPGroup.setSimilar(similarOrNot);
		lDAPGroup.setCompareResults(new ArrayList<>(List.of(lDAPGroup)));
		lDapSyncList.add(lDAPGroup);
		
		CompareResult lDAPGroupFilter =  new CompareLibraryResult();
		lDAPGroupFilter.setCompareName(BasePanel.getLangString("LDAPGroupFilter"));
		lDAPGroupFilter.setServerPropertyName("GroupFilter###LDAPProperties");
		lDAPGroupFilter.setLocalResult(getStringValue(localLADPProperties.get(ServerConfiguration.LDAPGroupFilter)));
		lDAPGroupFilter.setRemoteResult(remoteLADPProperties.optString("GroupFilter"));
		similarOrNot = lDAPGroupFilter.getLocalResult().equals(lDAPGroupFilter.getRemoteResult());
		lDAPGroupFilter.setSimilar(similarOrNot);
		lDAPGroupFilter.setCompareResults(new ArrayList<>(List.of(lDAPGroupFilter)));
		lDapSyncList.add(lDAPGroupFilter);
		
		CompareResult lDAPGroupAttribute =  new CompareLibraryResult();
		lDAPGroupAttribute.setCompareName(BasePanel.getLangString("LDAPGroupAttribute"));
		lDAPGroupAttribute.setServerPropertyName("GroupAttribute###LDAPProperties");
		lDAPGroupAttribute.setLocalResult(getStringValue(localLADPProperties.get(ServerConfiguration.LDAPGroupAttribute)));
		lDAPGroupAttribute.setRemoteResult(remoteLADPProperties.optString("GroupAttribute"));
		similarOrNot = lDAPGroupAttribute.getLocalResult().equals(lDAPGroupAttribute.getRemoteResult());
		lDAPGroupAttribute.setSimilar(similarOrNot);
		lDAPGroupAttribute.setCompareResults(new ArrayList<>(List.of(lDAPGroupAttribute)));
		lDapSyncList.add(lDAPGroupAttribute);

		CompareResult lDAPUserAttributes =  new CompareLibraryResult();
		lDAPUserAttributes.setCompareName((BasePanel.getLangString("LDAPAttributes")));
		lDAPUserAttributes.setServerPropertyName((BasePanel.getLangString("LDAPAttributes")+ "###LDAPProperties"));
		// The local side is the display value of the nested attribute map, not a single string
		// value. It is compared as a whole against the remote rendering built below.
		lDAPUserAttributes.setLocalResult(localLADPProperties.get(ServerConfiguration.LDAPUserAttributes).getDisplayValue());
		// The remote attributes are rebuilt as a MapProperty so both sides are rendered by the
		// same getDisplayValue. The two sides are then equal only if their display strings match
		// exactly, formatting and entry order included.
		MapProperty ldapAttributeProperties = new MapProperty("LDAPAttributes", "LDAPAttributes", "LDAPAttributesDesc");
		JSONObject  ldapAttributes = (JSONObject) remoteLADPProperties.get("LDAPAttributes");
		for (String s : ldapAttributes.keySet()) {
			// The remote JSON must hold a string for every attribute key. getString throws
			// JSONException on a missing key, and may also throw on a non-string value.
			ldapAttributeProperties.setProperty(new StringProperty(s, ldapAttributes.getString(s),""));
		}
		lDAPUserAttributes.setRemoteResult(ldapAttributeProperties.getDisplayValue());
		similarOrNot = lDAPUserAttributes.getLocalResult().equals(lDAPUserAttributes.getRemoteResult());
		lDAPUserAttributes.setSimilar(similarOrNot);
		// The per-attribute child rows come from the local LDAPUserAttributes property itself, so
		// there is one child per local key. Keys present only on the remote side get no child row.
		Map<String, IBISProperty> mapPropLocal =
				ServerConfiguration.getProperty(ServerConfiguration.LDAPUserAttributes).getMapValue();
		List<CompareResult> listTraceLogs = new ArrayList<>();
		for(Map.Entry<String, IBISProperty> entries : mapPropLocal.entrySet()) {
			CompareResult keyList =  new CompareLibraryResult();
			keyList.setCompareName(entries.getKey());
			keyList.setServerPropertyName(entries.getKey());
			keyList.setLocalResult(mapPropLocal.get(entries.getKey()).getDisplayValue());
			if(remoteLADPProperties.length()>0) {
				// Uses get rather than optString, so a local attribute key that the remote
				// "LDAPAttributes" object lacks throws JSONException instead of comparing against
				// an empty string. A JSON null value becomes the text "null".
				keyList.setRemoteResult(String.valueOf(remoteLADPProperties.getJSONObject("LDAPAttributes").get(entries.getKey())));
			} else {
				String remoteValue = getRemoteStringValue(entries.getKey());
				keyList.setRemoteResult(remoteValue);
			}
			similarOrNot = keyList.getLocalResult().equals(keyList.getRemoteResult());
			keyList.setSimilar(similarOrNot);
			listTraceLogs.add(keyList);
		}
		lDAPUserAttributes.setCompareResults(listTraceLogs);
		lDAPUserAttributes.setSimilar(similarOrNot);
		lDapSyncList.add(lDAPUserAttributes);

		return lDapSyncList;
	}

	/**
	 * Maps a local user-attribute key to a fixed LDAP attribute name: mail, uid, givenname or sn.
	 * Any other key maps to "", and the lookup is case-sensitive.
	 */
	private static String getRemoteStringValue(Object keys) {
		String remoteValue;
		switch (keys.toString()){
			case "Email":
				remoteValue = "mail";
				break;
			case "Username":
				remoteValue = "uid";
				break;
			case "FirstName":
				remoteValue = "givenname";
				break;
			case "LastName":
				remoteValue = "sn";
				break;
			default:
				remoteValue = "";
		}
		return remoteValue;
	}
}

package com.velnonex.ibis.configuration.compare;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.DateTimeProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.LanguagesProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Builds rows that compare each local ServerConfiguration setting with the same setting in a
 * remote JSON object. A pair counts as similar only on exact, case-sensitive string equality, so
 * both sides must be brought into the same text form before comparing.
 */
public class CompareServerConfigurationUtil {

	/*
	 * preparing Data for repositoryInfo
	 */
	private static List<CompareResult> getRepositoryInfo(JSONObject jsonData) {

		List<CompareResult> repositoryList = new ArrayList<>();

		// ServerRepositoryWebdavActive
		CompareResult serverRepositoryWebdavActive = new CompareLibraryResult();
		serverRepositoryWebdavActive
				.setCompareName(BasePanel.getLangString("ServerConfigurationRepositoryWebdavActive"));
		serverRepositoryWebdavActive.setServerPropertyName("ServerRepositoryWebdavActive");
		serverRepositoryWebdavActive.setLocalResult(
				getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryWebdavActive)));
		// optString yields "" when the key is absent, so a missing remote key reads as an empty
		// value rather than failing.
		serverRepositoryWebdavActive.setRemoteResult(jsonData.optString("ServerRepositoryWebdavActive"));
		boolean similarOrNot = serverRepositoryWebdavActive.getLocalResult()
				.equals(serverRepositoryWebdavActive.getRemoteResult());
		serverRepositoryWebdavActive.setSimilar(similarOrNot);
		// Every scalar row lists itself as its only sub-result. It is wrapped in an ArrayList so
		// the list stays mutable, which List.of alone would not be.
		serverRepositoryWebdavActive.setCompareResults(new ArrayList<>(List.of(serverRepositoryWebdavActive)));
		repositoryList.add(serverRepositoryWebdavActive);

		// ServerRepositoryHTTPActive
		CompareResult serverRepositoryHTTPActive = new CompareLibraryResult();
		serverRepositoryHTTPActive
				.setCompareName(BasePanel.getLangString("ServerConfigurationRepositoryHTTPActive"));
		serverRepositoryHTTPActive.setServerPropertyName("ServerRepositoryHTTPActive");
		serverRepositoryHTTPActive.setLocalResult(
				getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryHTTPActive)));
		serverRepositoryHTTPActive.setRemoteResult(jsonData.optString("ServerRepositoryHTTPActive"));
		similarOrNot = serverRepositoryHTTPActive.getLocalResult().equals(serverRepositoryHTTPActive.getRemoteResult());
		serverRepositoryHTTPActive.setSimilar(similarOrNot);
		serverRepositoryHTTPActive.setCompareResults(new ArrayList<>(List.of(serverRepositoryHTTPActive)));
		repositoryList.add(serverRepositoryHTTPActive);

		// ServerRepositoryHTTPDirList
		CompareResult serverRepositoryHTTPDirList = new CompareLibraryResult();
		serverRepositoryHTTPDirList
				.setCompareName(BasePanel.getLangString("ServerConfigurationRepositoryHTTPDirList"));
		serverRepositoryHTTPDirList.setServerPropertyName("ServerRepositoryHTTPDirList");
		serverRepositoryHTTPDirList.setLocalResult(
				getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryHTTPDirList)));
		serverRepositoryHTTPDirList.setRemoteResult(jsonData.optString("ServerRepositoryHTTPDirList"));
		similarOrNot = serverRepositoryHTTPDirList.getLocalResult()
				.equals(serverRepositoryHTTPDirList.getRemoteResult());
		serverRepositoryHTTPDirList.setSimilar(similarOrNot);
		serverRepositoryHTTPDirList.setCompareResults(new ArrayList<>(List.of(serverRepositoryHTTPDirList)));
		repositoryList.add(serverRepositoryHTTPDirList);

		// ServerRepositoryGCStart
		CompareResult serverRepositoryGCStart = new CompareLibraryResult();
		serverRepositoryGCStart
				.setCompareName(BasePanel.getLangString("ServerConfigurationRepositoryGCStart"));
		serverRepositoryGCStart.setServerPropertyName("ServerRepositoryGCStart");
		// DateTime Property conversion of value
		String localResultGCStart = getStringValue(
				ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryGCStart));
		// Both sides go through DateTimeProperty and String.valueOf of the resulting date. Equal
		// instants written differently in the raw text therefore still compare as equal.
		serverRepositoryGCStart.setLocalResult(String.valueOf(new DateTimeProperty(localResultGCStart).getDateValue()));
		serverRepositoryGCStart.setRemoteResult(
				String.valueOf((new DateTimeProperty(jsonData.optString("ServerRepositoryGCStart")))
						.getDateValue()));
		similarOrNot = serverRepositoryGCStart.getLocalResult().equals(serverRepositoryGCStart.getRemoteResult());
		serverRepositoryGCStart.setSimilar(similarOrNot);
		serverRepositoryGCStart.setCompareResults(new ArrayList<>(List.of(serverRepositoryGCStart)));
		repositoryList.add(serverRepositoryGCStart);

		// ServerRepositoryGCInterval
		CompareResult serverRepositoryGCInterval = new CompareLibraryResult();
		serverRepositoryGCInterval
				.setCompareName(BasePanel.getLangString("ServerConfigurationRepositoryGCInterval"));
		serverRepositoryGCInterval.setServerPropertyName("ServerRepositoryGCInterval");
		serverRepositoryGCInterval.setLocalResult(
				getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryGCInterval)));
		serverRepositoryGCInterval.setRemoteResult(jsonData.optString("ServerRepositoryGCInterval"));
		similarOrNot = serverRepositoryGCInterval.getLocalResult()
				.equals(serverRepositoryGCInterval.getRemoteResult());
		serverRepositoryGCInterval.setSimilar(similarOrNot);
		serverRepositoryGCInterval.setCompareResults(new ArrayList<>(List.of(serverRepositoryGCInterval)));
		repositoryList.add(serverRepositoryGCInterval);

		// ServerRepositoryUTStorage
		CompareResult serverRepositoryUTStorage = new CompareLibraryResult();
		serverRepositoryUTStorage
				.setCompareName(BasePanel.getLangString("ServerConfigurationRepositoryUTStorage"));
		serverRepositoryUTStorage.setServerPropertyName("ServerRepositoryUTStorage");
		serverRepositoryUTStorage.setLocalResult(
				getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryUTStorage)));
		serverRepositoryUTStorage.setRemoteResult(jsonData.optString("ServerRepositoryUTStorage"));
		similarOrNot = serverRepositoryUTStorage.getLocalResult()
				.equals(serverRepositoryUTStorage.getRemoteResult());
		serverRepositoryUTStorage.setSimilar(similarOrNot);
		serverRepositoryUTStorage.setCompareResults(new ArrayList<>(List.of(serverRepositoryUTStorage)));
		repositoryList.add(serverRepositoryUTStorage);

		return repositoryList;
	}
	/*
	 * preparing Data for reportingInfo
	 */
	private static List<CompareResult> getReportingInfo(JSONObject jsonData) {

		List<CompareResult> reportingList = new ArrayList<>();

		// SystemStatisticLoggingIsActive
		CompareResult systemStatisticLoggingIsActiveDefault = new CompareLibraryResult();
		systemStatisticLoggingIsActiveDefault
				.setCompareName(BasePanel.getLangString("ServerConfigurationPropertySystemStatistic"));
		// The local value comes from the *Default property, while the remote key and the property
		// name drop that suffix.
		systemStatisticLoggingIsActiveDefault.setServerPropertyName("SystemStatisticLoggingIsActive");
		systemStatisticLoggingIsActiveDefault.setLocalResult(getStringValue(
				ServerConfiguration.getProperty(ServerConfiguration.SystemStatisticLoggingIsActiveDefault)));
		systemStatisticLoggingIsActiveDefault
				.setRemoteResult(jsonData.optString("SystemStatisticLoggingIsActive"));
		boolean similarOrNot = systemStatisticLoggingIsActiveDefault.getLocalResult()
				.equals(systemStatisticLoggingIsActiveDefault.getRemoteResult());
		systemStatisticLoggingIsActiveDefault.setSimilar(similarOrNot);
		systemStatisticLoggingIsActiveDefault.setCompareResults(new ArrayList<>(List.of(systemStatisticLoggingIsActiveDefault)));
		reportingList.add(systemStatisticLoggingIsActiveDefault);

		// SystemStatisticLoggingIntervalDefault
		CompareResult systemStatisticLoggingIntervalDefault = new CompareLibraryResult();
		systemStatisticLoggingIntervalDefault
				.setCompareName(BasePanel.getLangString("ServerConfigurationPropertySystemStatisticInterval"));
		systemStatisticLoggingIntervalDefault.setServerPropertyName("SystemStatisticLoggingInterval");
		systemStatisticLoggingIntervalDefault.setLocalResult(
				getStringValue(ServerConfiguration.getProperty(ServerConfiguration.SystemStatisticLoggingIntervalDefault)));
		systemStatisticLoggingIntervalDefault.setRemoteResult(jsonData.optString("SystemStatisticLoggingInterval"));
		similarOrNot = systemStatisticLoggingIntervalDefault.getLocalResult()
				.equals(systemStatisticLoggingIntervalDefault.getRemoteResult());
		systemStatisticLoggingIntervalDefault.setSimilar(similarOrNot);
		systemStatisticLoggingIntervalDefault.setCompareResults(new ArrayList<>(List.of(systemStatisticLoggingIntervalDefault)));
		reportingList.add(systemStatisticLoggingIntervalDefault);

		return reportingList;
	}
	/*
	 * preparing Data for miscellaneousInfo
	 */
	private static List<CompareResult> getMiscellaneousInfo(JSONObject jsonData) throws ParseException {

		List<CompareResult> miscellaneousList = new ArrayList<>();

		// SaveDeploymentArtifact
		CompareResult saveDeploymentArtifact = new CompareLibraryResult();
		saveDeploymentArtifact.setCompareName(BasePanel.getLangString("SaveDeploymentArtifact"));
		saveDeploymentArtifact.setServerPropertyName(("SaveDeploymentArtifact"));
		saveDeploymentArtifact.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.SaveDeploymentArtifact)));
		saveDeploymentArtifact.setRemoteResult(jsonData.optString("SaveDeploymentArtifact"));
		boolean similarOrNot = saveDeploymentArtifact.getLocalResult()
				.equals(saveDeploymentArtifact.getRemoteResult());
		saveDeploymentArtifact.setSimilar(similarOrNot);
		saveDeploymentArtifact.setCompareResults(new ArrayList<>(List.of(saveDeploymentArtifact)));
		miscellaneousList.add(saveDeploymentArtifact);

		// DefaultLanguage
		CompareResult defaultLanguage = new CompareLibraryResult();
		defaultLanguage.setCompareName(BasePanel.getLangString("DefaultLanguageTitle"));
		defaultLanguage.setServerPropertyName(("DefaultLanguage"));
		defaultLanguage.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.DefaultLanguage)));
		defaultLanguage.setRemoteResult(jsonData.optString("DefaultLanguage"));
		similarOrNot = defaultLanguage.getLocalResult().equals(defaultLanguage.getRemoteResult());
		defaultLanguage.setSimilar(similarOrNot);
		defaultLanguage.setCompareResults(new ArrayList<>(List.of(defaultLanguage)));
		miscellaneousList.add(defaultLanguage);

		// Languages / Additional Languages
		CompareResult languages = new CompareLibraryResult();
		languages.setCompareName(BasePanel.getLangString("AdditionalLanguagesTitle"));
		languages.setServerPropertyName(("AdditionalLanguages"));
		// languageArray to String
		StringBuilder localLanguage = new StringBuilder();
		String languageString = "";
		// With no Languages property, the local side becomes "".
		if (ServerConfiguration.getProperty(ServerConfiguration.Languages) != null) {
			String[] locallanguage = ServerConfiguration.getProperty(ServerConfiguration.Languages).getLanguages();
			languageString = convertStringArrayToString(localLanguage, languageString, locallanguage);
		}
		// Only the local side is trimmed. The remote side is cleaned by stripping brackets and
		// quotes instead.
		languages.setLocalResult(languageString.trim());

		// get remote languages to string
		LanguagesProperty remoteData = new LanguagesProperty();
		// Unlike optString, get throws JSONException when AdditionalLanguages is missing from the
		// remote data.
		remoteData.setValueFromElementText(String.valueOf((Object) jsonData.get("AdditionalLanguages")));
		// This must be a new builder. The conversion appends to whatever it is given, so reusing
		// the old one would prefix the local languages to the remote text.
		localLanguage = new StringBuilder();
		// remote values to array
		String[] languagesJson = remoteData.getLanguages();
		// stripAll removes the given characters from both ends of every element. An element such
		// as ["de" becomes "de", and then "fr"] becomes "fr".
		String[] jsonValue = StringUtils.stripAll(languagesJson, "[");
		String[] stripData = StringUtils.stripAll(jsonValue, "]");
		languageString = convertStringArrayToString(localLanguage, languageString, stripData);
		// Quotes are removed after joining, so "de","fr" is compared as de,fr.
		languages.setRemoteResult(languageString.replace("\"", ""));
		similarOrNot = languages.getLocalResult().equals(languages.getRemoteResult());
		languages.setSimilar(similarOrNot);
		languages.setCompareResults(new ArrayList<>(List.of(languages)));
		miscellaneousList.add(languages);

		// MimeTypesMap
		CompareResult mimeTypesMap = new CompareLibraryResult();
		mimeTypesMap.setCompareName(BasePanel.getLangString("AdminServerMimetypesFile"));
		// This row compares only entry counts. getSubPropertyDetails can later clear the flag, but
		// only for remote keys missing locally, so the flag must be set before that call.
		mimeTypesMap.setLocalResult(String.valueOf(ServerConfiguration.getProperty(ServerConfiguration.MimeTypesMap).size()));
		// get throws if the key is absent, and the cast fails unless the value is a JSON object.
		JSONObject mimetypesFileType = (JSONObject) jsonData.get("MimetypesFileType");
		mimeTypesMap.setRemoteResult(String.valueOf(mimetypesFileType.length()));
		boolean isSimilar = mimeTypesMap.getRemoteResult().equals(mimeTypesMap.getLocalResult());
		mimeTypesMap.setSimilar(isSimilar);
		List<CompareResult> listTraceLogs = getSubPropertyDetails(mimeTypesMap, mimetypesFileType, ServerConfiguration.MimeTypesMap);
		mimeTypesMap.setCompareResults(listTraceLogs);
		miscellaneousList.add(mimeTypesMap);

		// ServerSystemProperties
		CompareResult serverSystemProperties = new CompareLibraryResult();
		serverSystemProperties.setCompareName(BasePanel.getLangString("AdminServerSystemProperties"));
		serverSystemProperties
				.setLocalResult(String.valueOf(ServerConfiguration.getProperty(ServerConfiguration.ServerSystemProperties).size()));
		// Same rules as the mime type map: counts first, then the sub-results may clear the flag.
		JSONObject systemProperties = (JSONObject) jsonData.get("SystemProperties");
		serverSystemProperties.setRemoteResult(String.valueOf(systemProperties.length()));
		serverSystemProperties.setSimilar(
				serverSystemProperties.getRemoteResult().equals(serverSystemProperties.getLocalResult()));

		listTraceLogs = getSubPropertyDetails(serverSystemProperties, systemProperties,
				ServerConfiguration.ServerSystemProperties);
		serverSystemProperties.setCompareResults(listTraceLogs);
		miscellaneousList.add(serverSystemProperties);

		// ShrinkTrigger
		CompareResult shrinkTrigger = new CompareLibraryResult();
		shrinkTrigger.setCompareName(BasePanel.getLangString("ServerConfigurationShrinkTrigger"));
		shrinkTrigger.setServerPropertyName(("ShrinkTrigger"));
		shrinkTrigger.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ShrinkTrigger)));
		shrinkTrigger.setRemoteResult(jsonData.optString("ShrinkTrigger"));
		similarOrNot = shrinkTrigger.getLocalResult().equals(shrinkTrigger.getRemoteResult());
		shrinkTrigger.setSimilar(similarOrNot);
		shrinkTrigger.setCompareResults(new ArrayList<>(List.of(shrinkTrigger)));
		miscellaneousList.add(shrinkTrigger);

		// MidnightTaskTriggerTime
		CompareResult midnightTaskTriggerTime = new CompareLibraryResult();
		midnightTaskTriggerTime
				.setCompareName(BasePanel.getLangString("MidnightTaskTriggerTime"));
		midnightTaskTriggerTime.setServerPropertyName("MidnightTaskTriggerTime");
		String localResultDate = getStringValue(
				ServerConfiguration.getProperty(ServerConfiguration.MidnightTaskTriggerTime));
		// Both sides are reduced to HH:mm:ss, so the date part never affects similarity. A local
		// value ending in T23:30:00 becomes 23:30:00.
		localResultDate = convertDateToHrsMinsSecsForLocal(localResultDate);
		midnightTaskTriggerTime.setLocalResult(localResultDate);
		// The remote value is expected in Date.toString form.
		String remoteResultDate = convertDateToHrsMinsSecsForRemote(
				String.valueOf((Object) jsonData.get("MidnightTaskTriggerTime")));
		midnightTaskTriggerTime.setRemoteResult(remoteResultDate);
		similarOrNot = midnightTaskTriggerTime.getLocalResult().equals(midnightTaskTriggerTime.getRemoteResult());
		midnightTaskTriggerTime.setSimilar(similarOrNot);
		midnightTaskTriggerTime.setCompareResults(new ArrayList<>(List.of(midnightTaskTriggerTime)));
		miscellaneousList.add(midnightTaskTriggerTime);

		return miscellaneousList;
	}

	/**
	 * convert MidnightTaskTriggerTime local Date Format to match remote
	 * 
	 * @param localResultDate get Date value from local
	 * @return String date for display
	 * @throws ParseException parse the date
	 */
	private static String convertDateToHrsMinsSecsForLocal(String localResultDate) throws ParseException {
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		SimpleDateFormat output = new SimpleDateFormat("HH:mm:ss");
		// parse reads only a leading match, so extra text after the seconds is ignored. The time
		// is read in the JVM default zone.
		Date tempDate = simpleDate.parse(localResultDate);
		return output.format(tempDate);
	}

	/**
	 * convert MidnightTaskTriggerTime remote Date Format to match local
	 * 
	 * @param localResultDate get date value from remote data
	 * @return String date for display
	 * @throws ParseException parse the date
	 */
	private static String convertDateToHrsMinsSecsForRemote(String localResultDate) throws ParseException {
		// English locale, so day and month names parse whatever the default locale is. The zone in
		// the text is honoured, and the output below is in the default zone. A remote time from
		// another zone is therefore shifted before comparing.
		SimpleDateFormat simpleDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
		SimpleDateFormat output = new SimpleDateFormat("HH:mm:ss");
		Date tempDate = simpleDate.parse(localResultDate);
		return output.format(tempDate);
	}

	/**
	 * Language Array to String
	 * 
	 * @param localLanguage string builder
	 * @param langugeString need to add language string value
	 * @param locallanguage language Array
	 * @return languague String
	 */
	private static String convertStringArrayToString(StringBuilder localLanguage, String langugeString,
			String[] locallanguage) {
		// A null or empty array gives "", whatever text was passed in.
		if (locallanguage == null || locallanguage.length == 0) {
			return "";
		}
		for (String result : locallanguage) {
			localLanguage.append(result).append(",");
		}
		// Every element gets a trailing comma, so for a non-empty array this always holds. The
		// result is the joined text without the final comma and any whitespace after it:
		// {"de","fr"} gives "de,fr".
		if (localLanguage.toString().contains(",")) {
			langugeString = localLanguage.toString().replaceAll(",\\s*$", "");
		}
		return langugeString;
	}

	/**
	 * SubPropertyDetails looping
	 * 
	 * @param serverSystemProperties set the value
	 * @param mapPropRemote remote values
	 * @param mapPropertyKey map property to read from the local configuration
	 * @return one result per key of the local and the remote map
	 */
	private static List<CompareResult> getSubPropertyDetails(CompareResult serverSystemProperties, JSONObject mapPropRemote,
			MapProperty mapPropertyKey) {
		// The local map property must be present, because its entries are iterated without a null
		// check.
		MapProperty mapPropLocal = ServerConfiguration.getProperty(mapPropertyKey);
		HashMap<String, CompareResult> resultHashmap = new HashMap<>();
		List<CompareResult> listTraceLogs = new ArrayList<>();
		// One row per local key. A key absent remotely gets "" from optString as its remote value.
		for (String keys : mapPropLocal.getMapValue().keySet()) {
			CompareResult keyList = new CompareLibraryResult();
			keyList.setCompareName(keys);
			// The property name joins the key and the full JSON text of the remote map with "###".
			keyList.setServerPropertyName(keys + "###" + mapPropRemote);
			// Every local map value must be an IBISProperty.
			keyList.setLocalResult(((IBISProperty) mapPropLocal.getMapValue().get(keys)).getStringValue());
			keyList.setRemoteResult(mapPropRemote.optString(keys));
			listTraceLogs.add(keyList);
			// Local keys are recorded here so that the remote pass below adds only keys the local
			// map lacks.
			resultHashmap.put(keys, keyList);
		}
		// Remote value not in Local
		if (mapPropRemote != null) {
			// Remote-only keys are appended after all local rows with an empty local value. Each
			// one also marks the parent row as not similar.
			for (String keys : mapPropRemote.keySet()) {
				if (resultHashmap.get(keys) == null) {
					serverSystemProperties.setSimilar(false);
					CompareResult keyList = new CompareLibraryResult();
					keyList.setCompareName(keys);
					keyList.setLocalResult("");
					keyList.setRemoteResult(mapPropRemote.optString(keys));
					listTraceLogs.add(keyList);
				}
			}
		}
		return listTraceLogs;
	}

}

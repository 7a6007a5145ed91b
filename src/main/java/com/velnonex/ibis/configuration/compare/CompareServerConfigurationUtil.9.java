package com.velnonex.ibis.configuration.compare;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import java.util.ArrayList;
import java.util.List;
import org.json.CDL;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds side-by-side comparisons of local server configuration values against values read from a
 * remote server's JSON data.
 */
public class CompareServerConfigurationUtil {

	/*===========================================================================*\
	| 								STATIC METHODS 								  |
	\*===========================================================================*/
	
	/**
	 * joins the values of a string list property with a comma and blank,
	 * other properties return their plain string value
	 */
	private static String convertIBISPropertyToString(IBISProperty property) {
		if (property instanceof StringListProperty) {
			// The ", " separator matches the output of convertJsonArrayToString, so a list
			// property and a JSON array with the same entries give equal strings. For example,
			// ["a","b"] becomes "a, b" on both sides.
			return String.join(", ", ((StringListProperty) property).getValue());
		}
		return property.getStringValue();
	}
	
	
	/**
	 * gets the string value of the JSON field and, if it is an array,
	 * formats string with blank after comma for a better readable result
	 */
	private static String convertJsonArrayToString(JSONObject jsonObj, String key) {
		// JSONObject.get throws JSONException when the key is absent, so the key must be present
		// even though the non-array branch uses optString.
		if (jsonObj.get(key) instanceof JSONArray) {
			// CDL.rowToString ends the row with a newline, and trim removes it. Without the trim,
			// the result would never equal a locally joined list.
			String jsonValue = CDL.rowToString(jsonObj.optJSONArray(key)).trim();
			// Every comma gets a blank, including commas inside a value that CDL quoted. For
			// example, ["a","b"] gives "a,b\n", then "a,b", then "a, b".
			return jsonValue.replace(",", ", ");
		}
		else {
			// optString turns non-string values such as numbers or booleans into their string
			// form.
			return jsonObj.optString(key);
		}
	}
	
	/**
	 * Returns one result per user-related property, in the order of the blocks below. Each block
	 * follows the same pattern: the lang key is "ServerConfiguration" plus the property name, and
	 * the server property name, the JSON key and the ServerConfiguration constant all use the same
	 * name. A new entry has to keep all four in step, or the label, the local value or the remote
	 * value will not line up.
	 */
	private static List<CompareResult> getUserInfo(JSONObject jsonData) {
		List<CompareResult> usersList = new ArrayList<>();
		
		// A CompareLibraryResult is created for each entry, even though the variable type is
		// CompareResult.
		CompareResult userFailedLoginLimit = new CompareLibraryResult();
		userFailedLoginLimit.setCompareName(BasePanel.getLangString("ServerConfigurationUserFailedLoginLimit"));
		userFailedLoginLimit.setServerPropertyName("UserFailedLoginLimit");
		userFailedLoginLimit.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserFailedLoginLimit)));
		// Unlike the entries below, this uses get, which throws JSONException when
		// "UserFailedLoginLimit" is missing from the remote data. That aborts the whole list. The
		// other keys fall back to "" through optString.
		userFailedLoginLimit.setRemoteResult(String.valueOf(jsonData.get("UserFailedLoginLimit")));
		// Similarity is plain string equality, so it is case and whitespace sensitive. For
		// example, "5" and "05" count as different.
		userFailedLoginLimit.setSimilar(userFailedLoginLimit.getRemoteResult().equals(userFailedLoginLimit.getLocalResult()));
		// The copy into an ArrayList gives a modifiable list. List.of alone would throw
		// UnsupportedOperationException on add or remove. Each result holds only itself as its
		// compare result.
		userFailedLoginLimit.setCompareResults(new ArrayList<CompareResult>(List.of(userFailedLoginLimit)));
		usersList.add(userFailedLoginLimit);
		
		CompareResult userInactiveLock = new CompareLibraryResult();
		userInactiveLock.setCompareName(BasePanel.getLangString("ServerConfigurationUserInactiveLock"));
		userInactiveLock.setServerPropertyName("UserInactiveLock");
		userInactiveLock.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserInactiveLock)));
		// optString yields "" for a missing key, so an absent remote value only matches a local
		// value whose string form is also "".
		userInactiveLock.setRemoteResult(jsonData.optString("UserInactiveLock"));
		userInactiveLock.setSimilar(userInactiveLock.getRemoteResult().equals(userInactiveLock.getLocalResult()));
		userInactiveLock.setCompareResults(new ArrayList<CompareResult>(List.of(userInactiveLock)));
		usersList.add(userInactiveLock);
		
		CompareResult userInactiveLockLimit = new CompareLibraryResult();
		userInactiveLockLimit.setCompareName(BasePanel.getLangString("ServerConfigurationUserInactiveLockLimit"));
		userInactiveLockLimit.setServerPropertyName("UserInactiveLockLimit");
		userInactiveLockLimit.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserInactiveLockLimit)));
		userInactiveLockLimit.setRemoteResult(jsonData.optString("UserInactiveLockLimit"));
		userInactiveLockLimit.setSimilar(userInactiveLockLimit.getRemoteResult().equals(userInactiveLockLimit.getLocalResult()));
		userInactiveLockLimit.setCompareResults(new ArrayList<CompareResult>(List.of(userInactiveLockLimit)));
		usersList.add(userInactiveLockLimit);
		
		CompareResult userInactiveDeletion = new CompareLibraryResult();
		userInactiveDeletion.setCompareName(BasePanel.getLangString("ServerConfigurationUserInactiveDeletion"));
		userInactiveDeletion.setServerPropertyName("UserInactiveDeletion");
		userInactiveDeletion.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserInactiveDeletion)));
		userInactiveDeletion.setRemoteResult(jsonData.optString("UserInactiveDeletion"));
		userInactiveDeletion.setSimilar(userInactiveDeletion.getRemoteResult().equals(userInactiveDeletion.getLocalResult()));
		userInactiveDeletion.setCompareResults(new ArrayList<CompareResult>(List.of(userInactiveDeletion)));
		usersList.add(userInactiveDeletion);
		
		CompareResult userInactiveDeletionLimit = new CompareLibraryResult();
		userInactiveDeletionLimit.setCompareName(BasePanel.getLangString("ServerConfigurationUserInactiveDeletionLimit"));
		userInactiveDeletionLimit.setServerPropertyName("UserInactiveDeletionLimit");
		userInactiveDeletionLimit.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserInactiveDeletionLimit)));
		userInactiveDeletionLimit.setRemoteResult(jsonData.optString("UserInactiveDeletionLimit"));
		userInactiveDeletionLimit.setSimilar(userInactiveDeletionLimit.getRemoteResult().equals(userInactiveDeletionLimit.getLocalResult()));
		userInactiveDeletionLimit.setCompareResults(new ArrayList<CompareResult>(List.of(userInactiveDeletionLimit)));
		usersList.add(userInactiveDeletionLimit);
		
		CompareResult userInitialPassword = new CompareLibraryResult();
		userInitialPassword.setCompareName(BasePanel.getLangString("ServerConfigurationUserInitialPassword"));
		userInitialPassword.setServerPropertyName("UserInitialPassword");
		userInitialPassword.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserInitialPassword)));
		userInitialPassword.setRemoteResult(jsonData.optString("UserInitialPassword"));
		userInitialPassword.setSimilar(userInitialPassword.getRemoteResult().equals(userInitialPassword.getLocalResult()));
		userInitialPassword.setCompareResults(new ArrayList<CompareResult>(List.of(userInitialPassword)));
		usersList.add(userInitialPassword);
		
		CompareResult userPasswordTimeout = new CompareLibraryResult();
		userPasswordTimeout.setCompareName(BasePanel.getLangString("ServerConfigurationUserPasswordTimeout"));
		userPasswordTimeout.setServerPropertyName("UserPasswordTimeout");
		userPasswordTimeout.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserPasswordTimeout)));
		userPasswordTimeout.setRemoteResult(jsonData.optString("UserPasswordTimeout"));
		userPasswordTimeout.setSimilar(userPasswordTimeout.getRemoteResult().equals(userPasswordTimeout.getLocalResult()));
		userPasswordTimeout.setCompareResults(new ArrayList<CompareResult>(List.of(userPasswordTimeout)));
		usersList.add(userPasswordTimeout);
		
		CompareResult userPasswordTimeoutValue = new CompareLibraryResult();
		userPasswordTimeoutValue.setCompareName(BasePanel.getLangString("ServerConfigurationUserPasswordTimeoutValue"));
		userPasswordTimeoutValue.setServerPropertyName("UserPasswordTimeoutValue");
		userPasswordTimeoutValue.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserPasswordTimeoutValue)));
		userPasswordTimeoutValue.setRemoteResult(jsonData.optString("UserPasswordTimeoutValue"));
		userPasswordTimeoutValue.setSimilar(userPasswordTimeoutValue.getRemoteResult().equals(userPasswordTimeoutValue.getLocalResult()));
		userPasswordTimeoutValue.setCompareResults(new ArrayList<CompareResult>(List.of(userPasswordTimeoutValue)));
		usersList.add(userPasswordTimeoutValue);
		
		CompareResult userPasswordExtendedLimit = new CompareLibraryResult();
		userPasswordExtendedLimit.setCompareName(BasePanel.getLangString("ServerConfigurationUserPasswordExtendedLimit"));
		userPasswordExtendedLimit.setServerPropertyName("UserPasswordExtendedLimit");
		userPasswordExtendedLimit.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserPasswordExtendedLimit)));
		userPasswordExtendedLimit.setRemoteResult(jsonData.optString("UserPasswordExtendedLimit"));
		userPasswordExtendedLimit.setSimilar(userPasswordExtendedLimit.getRemoteResult().equals(userPasswordExtendedLimit.getLocalResult()));
		userPasswordExtendedLimit.setCompareResults(new ArrayList<CompareResult>(List.of(userPasswordExtendedLimit)));
		usersList.add(userPasswordExtendedLimit);
		
		CompareResult userClientPortFilter = new CompareLibraryResult();
		userClientPortFilter.setCompareName(BasePanel.getLangString("ServerConfigurationUserClientPortFilter"));
		userClientPortFilter.setServerPropertyName("UserClientPortFilter");
		userClientPortFilter.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserClientPortFilter)));
		userClientPortFilter.setRemoteResult(jsonData.optString("UserClientPortFilter"));
		userClientPortFilter.setSimilar(userClientPortFilter.getRemoteResult().equals(userClientPortFilter.getLocalResult()));
		userClientPortFilter.setCompareResults(new ArrayList<CompareResult>(List.of(userClientPortFilter)));
		usersList.add(userClientPortFilter);
		
		CompareResult userClientPortAllowed = new CompareLibraryResult();
		userClientPortAllowed.setCompareName(BasePanel.getLangString("ServerConfigurationUserClientPortAllowed"));
		userClientPortAllowed.setServerPropertyName("UserClientPortAllowed");
		userClientPortAllowed.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserClientPortAllowed)));
		userClientPortAllowed.setRemoteResult(jsonData.optString("UserClientPortAllowed"));
		userClientPortAllowed.setSimilar(userClientPortAllowed.getRemoteResult().equals(userClientPortAllowed.getLocalResult()));
		userClientPortAllowed.setCompareResults(new ArrayList<CompareResult>(List.of(userClientPortAllowed)));
		usersList.add(userClientPortAllowed);
		
		CompareResult userClientPasswordStoring = new CompareLibraryResult();
		userClientPasswordStoring.setCompareName(BasePanel.getLangString("ServerConfigurationUserClientPasswordStoring"));
		userClientPasswordStoring.setServerPropertyName("UserClientPasswordStoring");
		userClientPasswordStoring.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserClientPasswordStoring)));
		userClientPasswordStoring.setRemoteResult(jsonData.optString("UserClientPasswordStoring"));
		userClientPasswordStoring.setSimilar(userClientPasswordStoring.getRemoteResult().equals(userClientPasswordStoring.getLocalResult()));
		userClientPasswordStoring.setCompareResults(new ArrayList<CompareResult>(List.of(userClientPasswordStoring)));
		usersList.add(userClientPasswordStoring);
		
		CompareResult userPasswordLimit = new CompareLibraryResult();
		userPasswordLimit.setCompareName(BasePanel.getLangString("ServerConfigurationUserPasswordLimit"));
		userPasswordLimit.setServerPropertyName("UserPasswordLimit");
		userPasswordLimit.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserPasswordLimit)));
		userPasswordLimit.setRemoteResult(jsonData.optString("UserPasswordLimit"));
		userPasswordLimit.setSimilar(userPasswordLimit.getRemoteResult().equals(userPasswordLimit.getLocalResult()));
		userPasswordLimit.setCompareResults(new ArrayList<CompareResult>(List.of(userPasswordLimit)));
		usersList.add(userPasswordLimit);
		
		CompareResult userPasswordLimitPattern = new CompareLibraryResult();
		userPasswordLimitPattern.setCompareName(BasePanel.getLangString("ServerConfigurationUserPasswordLimitPattern"));
		userPasswordLimitPattern.setServerPropertyName("UserPasswordLimitPattern");
		userPasswordLimitPattern.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserPasswordLimitPattern)));
		userPasswordLimitPattern.setRemoteResult(jsonData.optString("UserPasswordLimitPattern"));
		userPasswordLimitPattern.setSimilar(userPasswordLimitPattern.getRemoteResult().equals(userPasswordLimitPattern.getLocalResult()));
		userPasswordLimitPattern.setCompareResults(new ArrayList<CompareResult>(List.of(userPasswordLimitPattern)));
		usersList.add(userPasswordLimitPattern);
		
		CompareResult userPasswordLimitNegative = new CompareLibraryResult();
		userPasswordLimitNegative.setCompareName(BasePanel.getLangString("ServerConfigurationUserPasswordLimitNegative"));
		userPasswordLimitNegative.setServerPropertyName("UserPasswordLimitNegative");
		userPasswordLimitNegative.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserPasswordLimitNegative)));
		userPasswordLimitNegative.setRemoteResult(jsonData.optString("UserPasswordLimitNegative"));
		userPasswordLimitNegative.setSimilar(userPasswordLimitNegative.getRemoteResult().equals(userPasswordLimitNegative.getLocalResult()));
		userPasswordLimitNegative.setCompareResults(new ArrayList<CompareResult>(List.of(userPasswordLimitNegative)));
		usersList.add(userPasswordLimitNegative);
		
		// The name "UserExtendVisibilty" is spelled identically in the lang key, the JSON key and
		// the constant. Changing the spelling in only one place breaks the lookup for that one.
		CompareResult userExtendVisibilty = new CompareLibraryResult();
		userExtendVisibilty.setCompareName(BasePanel.getLangString("ServerConfigurationUserExtendVisibilty"));
		userExtendVisibilty.setServerPropertyName("UserExtendVisibilty");
		userExtendVisibilty.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserExtendVisibilty)));
		userExtendVisibilty.setRemoteResult(jsonData.optString("UserExtendVisibilty"));
		userExtendVisibilty.setSimilar(userExtendVisibilty.getRemoteResult().equals(userExtendVisibilty.getLocalResult()));
		userExtendVisibilty.setCompareResults(new ArrayList<CompareResult>(List.of(userExtendVisibilty)));
		usersList.add(userExtendVisibilty);
		
		// The caller receives a new list on every call, and its order is the order of the blocks
		// above.
		return usersList;
	}

}

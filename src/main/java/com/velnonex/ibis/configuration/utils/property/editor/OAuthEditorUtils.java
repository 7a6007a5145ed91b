/*
 * Prepares a stored OAuth map for editing by copying it with trimmed keys. It turns the client
 * secret and password entries into plain text, or into the marker "**()**" when they hold no
 * value.
 */
package com.velnonex.ibis.configuration.utils.property.editor;

import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Util for OAuth Editor.
 *
 */
public class OAuthEditorUtils {
    private static final String OAUTH_PROPERTY_CLIENT_SECRET = "OAUTH_PROPERTY.client_secret";
    private static final String OAUTH_PROPERTY_CLIENT_PASS = "OAUTH_PROPERTY.password";

    public Map<String, String> getDefaultSecret(Map<String, String> propertyMap) {

        // A null map yields an empty one, which OAuthDialog treats as having no saved settings.
        if (propertyMap == null) {
            return new HashMap<>();
        }
        // Collectors.toMap throws if two keys trim to the same string, such as "a" and " a", or if
        // any value is null.
        Map<String, String> trimmedPropertyMap = propertyMap.entrySet().stream().collect(Collectors.toMap(entry -> entry.getKey().trim(), Map.Entry::getValue));
        trimmedPropertyMap.computeIfPresent(OAUTH_PROPERTY_CLIENT_SECRET, (key, value) -> {
            if ("**()**".equals(value)) {
                return value;
            }
            // Values that StringUtil.isSet rejects become the marker; values that pass are
            // deciphered.
            return StringUtil.isSet(value) ? PropertyHelper.decipherPassword(value) : "**()**";
        });
        trimmedPropertyMap.computeIfPresent(OAUTH_PROPERTY_CLIENT_PASS, (key, value) -> {
            if ("**()**".equals(value)) {
                return value;
            }
            return StringUtil.isSet(value) ? PropertyHelper.decipherPassword(value) : "**()**";
        });
        return trimmedPropertyMap;
    }
}

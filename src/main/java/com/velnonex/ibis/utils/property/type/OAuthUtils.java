/*
 * Prepares a map of OAuth settings for storage. Keys are trimmed into a new map, then the password
 * and client secret entries are ciphered through PropertyHelper unless the cipher service already
 * reports them as ciphered. The two check methods run on the trimmed copy one after the other, and
 * each changes only its own key.
 */
package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.cipherdecipher.CipherDecipherService;
import com.velnonex.ibis.utils.property.PropertyHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class OAuthUtils {


    private static final String OAUTH_PROPERTY_CLIENT_SECRET = "OAUTH_PROPERTY.client_secret";
    private static final String OAUTH_PROPERTY_CLIENT_PASS = "OAUTH_PROPERTY.password";
    private final CipherDecipherService cipherDecipherService;

    public OAuthUtils() {
        cipherDecipherService =  new CipherDecipherService();
    }

    /**
     * A null map gives an empty HashMap. Otherwise the caller gets a new map and the argument is
     * left unchanged.
     */
    public Map<String, String> encryptOauthSecretValues(Map<String, String> propertyMap) {
        if (propertyMap == null) {
            return new HashMap<>();
        } else {
            // Collectors.toMap throws IllegalStateException when two keys trim to the same text,
            // such as "a" and " a", and throws NullPointerException on a null value. A null key
            // also throws here, because trim is called on it.
            Map<String, String>  trimmedPropertyMap = propertyMap.entrySet().stream()
                    .collect(Collectors.toMap(entry -> entry.getKey().trim(), Map.Entry::getValue));
            checkOauthPassword(trimmedPropertyMap);
            checkOauthSecret(trimmedPropertyMap);
            return trimmedPropertyMap;
        }
    }

    private void checkOauthPassword(Map<String, String> trimmedPropertyMap) {
        if (trimmedPropertyMap.containsKey(OAUTH_PROPERTY_CLIENT_PASS)) {
            String clientSecret = trimmedPropertyMap.get(OAUTH_PROPERTY_CLIENT_PASS);
            // Values that StringUtil.isSet rejects, and values equal to the literal "**()**", are
            // left in the map as they are.
            if (StringUtil.isSet(clientSecret) && !clientSecret.equals("**()**")) {
                if ( cipherDecipherService.isCipheredWithAlgorithm(clientSecret)){
                    trimmedPropertyMap.put(OAUTH_PROPERTY_CLIENT_PASS, clientSecret);
                } else {
                    trimmedPropertyMap.put(OAUTH_PROPERTY_CLIENT_PASS, PropertyHelper.cipherPassword(clientSecret));
                }
            }
        }
    }

    private void checkOauthSecret(Map<String, String> trimmedPropertyMap) {
        if (trimmedPropertyMap.containsKey(OAUTH_PROPERTY_CLIENT_SECRET)) {
            String clientSecret = trimmedPropertyMap.get(OAUTH_PROPERTY_CLIENT_SECRET);
            if (StringUtil.isSet(clientSecret) && !clientSecret.equals("**()**")) {
                if ( cipherDecipherService.isCipheredWithAlgorithm(clientSecret)){
                    trimmedPropertyMap.put(OAUTH_PROPERTY_CLIENT_SECRET, clientSecret);
                } else {
                    trimmedPropertyMap.put(OAUTH_PROPERTY_CLIENT_SECRET, PropertyHelper.cipherPassword(clientSecret));
                }
            }
        }
    }
}

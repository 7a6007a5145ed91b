/*
 * Static helpers with no shared state. They provide a key lookup over a SystemConfiguration's
 * entries, a one-way password hash rendered as Base64 text, and a space-separated text dump of a
 * User.
 */
package com.velnonex.ibis.external.systems;

import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.external.systems.systemConfiguration.ConfigElem;
import com.velnonex.ibis.external.systems.systemConfiguration.SystemConfiguration;
import com.velnonex.ibis.external.user.User;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;

/**
 * utility methods for external system implementations
 *
 */
public class SystemUtils {

    /**
     * Returns the value of the first entry whose key equals the given key. It returns null when
     * the list is missing, nothing matches, or the key is null. sc itself must not be null.
     */
    public static String getSystemConfigElem(String key, SystemConfiguration sc) {
        List<ConfigElem> configElems = sc.getConfigElem();
        if (configElems == null) {
            return null;
        }
        for (ConfigElem ce : configElems) {
            // Null entries and entries with a null key are skipped rather than stopping the scan.
            if (ce == null) {
                continue;
            }
            if (ce.getKey() != null && ce.getKey().equals(key)) {
                // With duplicate keys the earliest entry wins. A stored null value looks the same
                // to callers as a missing key.
                return ce.getValue();
            }
        }
        return null;
    }

    //Encode the given password
    public static String passwordEncoding(String password) throws VelnonexExternalException {
        MessageDigest mDigest = null;
        String ret = null;
        try {
            // "SHA" resolves to SHA-1 in the standard providers, and a fresh digest per call keeps
            // concurrent callers apart. A null password fails here with NullPointerException.
            mDigest = MessageDigest.getInstance("SHA");
            mDigest.update(password.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException nsae) {
            throw new VelnonexExternalException("passwordEncoding: NoSuchAlgorithmException ignored ...", nsae);
        } catch (UnsupportedEncodingException uee) {
            throw new VelnonexExternalException("passwordEncoding: UnsupportedEncodingException ignored ...", uee);
        }
        byte[] raw = mDigest.digest();
        // SHA-1 yields 20 bytes, which Base64 renders as 28 characters ending in one '='. Six
        // 3-byte groups give 24 characters, and the last 2 bytes give four more with padding.
        ret = Base64.getEncoder().encodeToString(raw);
        return ret;
    }

    /**
     * Fields are appended in fixed order, each followed by a space, so the result keeps a trailing
     * space. Null fields print as "null", and a null user throws.
     */
    public static String getUserAsString(User user) {
        StringBuilder buf = new StringBuilder();
        buf.append("User: ");
        buf.append(user.getId()).append(" ");
        buf.append(user.getFirstName()).append(" ");
        buf.append(user.getMiddleName()).append(" ");
        buf.append(user.getLastName()).append(" ");
        buf.append(user.getType()).append(" ");
        buf.append(user.getEmail()).append(" ");
        buf.append(user.getTitle()).append(" ");
        buf.append(user.getSex()).append(" ");
        buf.append(user.getBirthday()).append(" ");
        buf.append(user.getVersion()).append(" ");

        return buf.toString();
    }
}

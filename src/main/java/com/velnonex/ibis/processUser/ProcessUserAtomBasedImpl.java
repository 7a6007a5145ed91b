/*
 * Holds caches and a timeout in static fields shared by every instance and subclass, plus a URL
 * helper. resetAllCaches clears all caches and moves the deadline forward under cacheSynchMember.
 * cachesTimeoutExceeded only compares the clock to that deadline, so callers check it and then
 * reset.
 */
package com.velnonex.ibis.processUser;

import com.velnonex.ibis.external.user.User;
import com.velnonex.ibis.utils.VelnonexException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

/**
 * this class contains shared caches and helper methods for process user access
 */
public class ProcessUserAtomBasedImpl {
    /**
     * Per-instance flag that stays false unless a subclass sets it; the caches themselves are
     * static and shared either way.
     */
    protected boolean cachingPortalEntitiesEnabled = false;


    /**
     * Cache Declarations
     */
    protected final static Object cacheSynchMember = new Object();
    protected static List<String> cacheAllUsers = null;
    protected static List<String> cacheAllRoles = null;
    protected static HashMap<String, HashMap<String, Boolean>> cacheAllRolesForUser = null;
    protected static HashMap<String, User> cacheAllIBISEntityUsers = null;
    protected static boolean cacheAllIBISEntityUsersWasFullyRetrieved = false;
    protected static HashMap<String, List<User>> cacheAllUsersForRole = null;
    /**
     * Absolute deadline in epoch milliseconds, first set when the class loads and moved only by
     * resetAllCaches.
     */
    protected static long cacheTimeout;
    protected static int cacheIntervalMsecs = 1843200;
    protected String encoding;
    protected String myPassword = null;

    static {
        cacheTimeout = System.currentTimeMillis() + cacheIntervalMsecs;
    }


    /**
     * Creates a URL from the given string
     * @param urlString the URL as text
     * @return the URL
     * @throws VelnonexException if the string is not a valid URL
     */
    public static URL constructUrlForQuery(String urlString) throws VelnonexException {
        // A malformed string becomes a VelnonexException that carries the parse error's message
        // text.
        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            throw new VelnonexException(e.getMessage());
        }
    }

    /**
     * resets all caches values
     */
    protected void resetAllCaches () {
        synchronized (cacheSynchMember) {
            cacheAllUsers = null;
            cacheAllRoles = null;
            cacheAllRolesForUser = null;
            cacheAllIBISEntityUsers = null;
            cacheAllIBISEntityUsersWasFullyRetrieved = false;
            cacheAllUsersForRole = null;
            // Resetting restarts the full interval from now, so the next expiry comes
            // cacheIntervalMsecs after this call.
            cacheTimeout = System.currentTimeMillis() + cacheIntervalMsecs;
        }
    }

    public boolean isCachingPortalEntitiesEnabled() {
        return this.cachingPortalEntitiesEnabled;
    }

    protected boolean cachesTimeoutExceeded() {
        long currMsecs = System.currentTimeMillis();
        // The comparison is strictly greater, so at exactly the deadline the caches still count as
        // valid. This read does not synchronize on cacheSynchMember.
        return (currMsecs > cacheTimeout) ? true : false;
    }



}

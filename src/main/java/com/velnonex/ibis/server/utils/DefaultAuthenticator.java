package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.utils.IBISTracer;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.HashMap;
import java.util.Map;

/**
 * Authenticator implementation for system-wide HTTP authentication.
 * Note, a single request may need authentication for different origins. There
 * can be authentication needed at a proxy server AND at the target server.
 * E.g. server -> proxy: 407 Proxy Authentication Required server proxy -> 
 * server: 401 Unauthorized
 * <p>
 * Proxy credentials are shared by all threads, server credentials are kept
 * per thread, so different credentials can be used for the proxy and the
 * server of a single connection.
 */
public class DefaultAuthenticator extends Authenticator {

    /**
     * Proxy credentials are one pair for all threads. Server credentials and the URL counters are
     * kept per thread, so each thread can use its own server login behind the same proxy.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(DefaultAuthenticator.class);
    private static final DefaultAuthenticator INSTANCE = new DefaultAuthenticator();
    private static boolean isSetAsDefault = false;
    private String proxyUserName;
    private String proxyPassword;
    private final ThreadLocal<String> userName = new ThreadLocal<String>();
    private final ThreadLocal<String> password = new ThreadLocal<String>();
    
    /**
     * Per-thread count of how often credentials were handed out for each requesting URL, keyed by
     * the URL's full string form. Server and proxy requests from the same thread share this map.
     */
    private final ThreadLocal<Map<String, Integer>> reqURLCounterReg = new ThreadLocal<Map<String, Integer>>() {
        @Override
        protected HashMap<String, Integer> initialValue() {
            return new HashMap<String, Integer>();
        }
    };
    /**
     * The count starts at 1 and is increased while it is at most 18. So calls 1 to 19 for one URL
     * get credentials, and from the 20th call on null is returned until the counters are reset.
     */
    private final int maxRedirects = 18;

    /**
     * The Authenticator is a singleton. It is set as default authenticator
     * when calling this method for the first time.
     * @return the singleton authenticator
     */
    public static DefaultAuthenticator getInstance() {
        // Only the first call registers the instance with Authenticator.setDefault. If another
        // default is set later, further calls do not register this one again.
        if (!isSetAsDefault) {
            Authenticator.setDefault(INSTANCE);
            isSetAsDefault = true;
        }
        return INSTANCE;
    }

    private DefaultAuthenticator() {
        // the Authenticator can be instantiated only internally
    }
    
    public static boolean isSetAsDefault() {
        return isSetAsDefault;
    }

    /**
     * Set credentials to be used for a proxy server authentication
     * @param proxyUserName
     * @param proxyPassword 
     */
    public void setProxyCredentials(String proxyUserName, String proxyPassword) {
        this.proxyUserName = proxyUserName;
        this.proxyPassword = proxyPassword;
    }
    
    /**
     * Clear credentials previously set by calling {@link setProxyCredentials(String, String)}
     */
    public void clearProxyCredentials() {
        this.proxyUserName = null;
        this.proxyPassword = null;
        // Only the calling thread's counters are reset. Other threads keep their counts.
        reqURLCounterReg.remove();
    }
    
    /**
     * Set default credentials for the current thread for a server request 
     * authentication.
     * @param userName
     * @param password
     */
    public void setThreadDefaultServerCredentials(String userName, String password) {
        this.userName.set(userName);
        this.password.set(password);
        // New credentials start with fresh counters, so earlier attempts with the old credentials
        // do not use up the limit.
        reqURLCounterReg.remove();
    }
    
    /**
     * Clear thread default credentials previously set by calling 
     * {@link setThreadDefaultServerCredentials(String, String)}.
     */
    public void clearThreadDefaultServerCredentials() {
        userName.remove();
        password.remove();
        reqURLCounterReg.remove();
    }
    
    /**
     * Returns null unless both name and password are set for this thread. Each call builds a new
     * PasswordAuthentication.
     */
    public PasswordAuthentication getThreadDefaultServerCredentials() {
        if (userName.get() != null && password.get() != null) {
            return new PasswordAuthentication(userName.get(), password.get().toCharArray());
        }
        return null;
    }
    
    @Override
    /**
     * Provide a {@link PasswordAuthentication} instance by requesting credentials
     * for an authentication to a server or a proxy server. The decision if
     * an authentication is necessary is made elsewhere. If so, default
     * credentials are returned.
     * @return PasswordAuthentication if an authentication for either a server or 
     * proxy server is needed and credentials are set. Otherwise null.
     */
    protected PasswordAuthentication getPasswordAuthentication() {
        // Returning null gives the request no credentials. This happens for requestor types other
        // than SERVER or PROXY, for missing credentials, and once the per-URL limit is reached.
        PasswordAuthentication pwAuth = null;
        if (getRequestorType() == RequestorType.SERVER) {
            // Because of the short-circuit, the counter is only checked and increased when this
            // thread has credentials, so requests without credentials do not count.
            if (userName.get() != null && password.get() != null && !isURLCalledTooManyTimes(getRequestingURL().toString())) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getPasswordAuthentication: requestorType=SERVER; requestingScheme="
                            + getRequestingScheme() + "; user=" + userName.get());
                }
                pwAuth = new PasswordAuthentication(userName.get(), password.get().toCharArray());
            } else {
                Tracer.debugf("getPasswordAuthentication: user/pw not set - authentication isn't done here " +
                        "(requestorType=SERVER; requestingScheme=%s)", getRequestingScheme());
            }
        } else if (getRequestorType() == RequestorType.PROXY) {
            // This uses the same per-thread counter map as server requests, so a proxy and a
            // server prompt for the same URL add to one count.
            if (proxyUserName != null && proxyPassword != null && !isURLCalledTooManyTimes(getRequestingURL().toString())) {
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getPasswordAuthentication: requestorType=PROXY; requestingScheme="
                            + getRequestingScheme() + "; user=" + proxyUserName);
                }   
                pwAuth = new PasswordAuthentication(proxyUserName, proxyPassword.toCharArray());
            } else {
                Tracer.debug("getPasswordAuthentication: RequestorType.PROXY: user/pw not set; returning null");
            }
        }
        return pwAuth;
    }
    
    /**
     * This method counts and limits the calls per requested URL and determines if a repeated provision of 
     * credentials is useful.
     * @param reqURL
     * @return True if the URL is called for more than {@link maxRedirects} times
     */
    private boolean isURLCalledTooManyTimes(String reqURL) {
        // Each call is counted, including the one that first returns false.
        Map<String, Integer> reg = reqURLCounterReg.get();
        if (reg.containsKey(reqURL)) {
            if (reg.get(reqURL) > maxRedirects) {
                return true;
            } else {
                reg.put(reqURL, reg.get(reqURL) + 1);
                return false;
            }
        } else {
            reg.put(reqURL, 1);
            return false;
        }
    }
}

package com.velnonex.ibis.plugins.ldap.core;

import javax.net.SocketFactory;

/**
 * This class extends {@link SocketFactory}. After an instance of a SocketFactory
 * is set with the method {@link #setLocalSSLFactory(SocketFactory)} the SocketFactory
 * will be available for the following use case:
 * An ldap client will be initialized with Hashtable containing opportunity to set SocketFactory for the SSL handshake.
 * For the key {@link javax.naming.Context#SECURITY_PROTOCOL} the value must be set to "ssl",
 * while for the key {@link javax.naming.Context#SECURITY_AUTHENTICATION} the value must be set to "simple".
 * While setting up the factory to the key {@link javax.naming.ldap.LdapContext#SOCKET_FACTORY},
 * the value for it must be the class signature pointing to this {@link LdapThreadLocalSSLFactory}
 * like {@link LdapThreadLocalSSLFactory}.class.getName().
 * Then the SocketFactory that was stored with the method {@link #setLocalSSLFactory(SocketFactory)}
 * before initializing the client can be used by the current thread.
 * The implicit factory initialization is done by ldap client.
 * On initialization the method {@link #getDefault()} retrieves an instance of the factory stored before.
 *
 */
public abstract class LdapThreadLocalSSLFactory extends SocketFactory {

    /**
     * Each thread sees only the factory it stored itself. A factory set on one thread is invisible
     * to connections opened on another thread.
     */
    private static ThreadLocal<SocketFactory> sslLocal = new ThreadLocal<>();

    /**
     * The LDAP client calls this by name in place of a constructor. It throws
     * IllegalStateException when the current thread never set a factory or has already removed it.
     */
    public static SocketFactory getDefault() {
        SocketFactory sslSocketFactory = sslLocal.get();
        if (sslSocketFactory == null) {
            throw new IllegalStateException();
        } else {
            return sslSocketFactory;
        }
    }

    /**
     * Set the SocketFactory to use for the current thread.
     */
    public static void setLocalSSLFactory(SocketFactory sslSocketFactory) {
        sslLocal.set(sslSocketFactory);
    }

    /**
     * After this call, getDefault throws on this thread until a new factory is set.
     */
    public static void removeLocalSSLFactory() {
        sslLocal.remove();
    }

}

/*
 * Supplies an SSLSocketFactory for a given target URL; implementations may throw security or I/O
 * exceptions.
 */
package com.velnonex.ibis.utils.ssl;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocketFactory;

public interface SSLSocketFactoryProvider {

    SSLSocketFactory getSslSocketFactory(final String goalUrl) throws GeneralSecurityException, IOException;

}

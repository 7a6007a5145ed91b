/*
 * TLS crypto built on JCA objects, whose protected constructor hands the helper and both random
 * sources straight to JcaTlsCrypto.
 */
package com.velnonex.ibis.plugins.rest.security.ssl;

import java.security.SecureRandom;

import org.bouncycastle.jcajce.util.JcaJceHelper;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCrypto;

/**
 * Instance of TlsCrypto generated from JCA objects.
 *
 */
public class CustomJcaTlsCrypto extends JcaTlsCrypto {

	protected CustomJcaTlsCrypto(JcaJceHelper helper,
			SecureRandom entropySource, SecureRandom nonceSource) {
		super(helper, entropySource, nonceSource);
	}

}

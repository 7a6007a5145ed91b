/*
 * Supplies the Bouncy Castle TLS stack with crypto objects that use the chosen providers. The
 * constructor stores both providers and registers the general one with the base class. Each create
 * call then builds a fresh helper from the stored providers, so signatures can come from the
 * separate signing provider.
 */
package com.velnonex.ibis.plugins.rest.security.ssl;

import java.security.Provider;
import java.security.SecureRandom;
import java.util.Optional;

import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCrypto;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCryptoProvider;

/**
 * This is a JCA Provider for JcaTlsCrypto.
 * Use this provider to set security provider to use in TLS handshakes.
 *
 *
 */
public class CustomJcaTlsCryptoProvider extends JcaTlsCryptoProvider {

	private final Provider providerForOtherProcess;

	private final Optional<Provider> providerForSigning;

	public CustomJcaTlsCryptoProvider(Provider providerForOtherProcess, Optional<Provider> providerForSigning) {
		super();
		this.providerForSigning = providerForSigning;
		this.providerForOtherProcess = providerForOtherProcess;
		// Registers the general provider with JcaTlsCryptoProvider; the signing provider reaches
		// crypto objects only through the helper built in create.
		setProvider(providerForOtherProcess);
	}

	public JcaTlsCrypto create(SecureRandom entropySource, SecureRandom nonceSource) {
		// A new helper is made per call; the entropy and nonce sources pass through unchanged.
		return new CustomJcaTlsCrypto(new CustomJcaJceHelper(providerForOtherProcess, providerForSigning), entropySource, nonceSource);
	}

}

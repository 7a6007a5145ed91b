/*
 * Picks the JCA provider used to create cryptographic objects. All lookups go through the provider
 * handed to the base helper, except signatures, which use the separate signing provider when one
 * is present. The signing provider is held as an Optional, so it must itself be non-null.
 */
package com.velnonex.ibis.plugins.rest.security.ssl;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;
import java.util.Optional;

import org.bouncycastle.jcajce.util.ProviderJcaJceHelper;

/**
 * Provides access to signature generators etc. based on
 * the given security provider (JCA Provider)
 *
 *
 */
public class CustomJcaJceHelper extends ProviderJcaJceHelper {

	/**
	 * Provider given to the base helper; signatures fall back to it when no signing provider is
	 * present.
	 */
	private final Provider providerForOtherProcess;

	/**
	 * Provider used only for Signature objects, if present.
	 */
	private final Optional<Provider> providerForSigning;

	public CustomJcaJceHelper(Provider providerForOtherProcess, Optional<Provider> providerForSigning) {
		super(providerForOtherProcess);
		this.providerForSigning = providerForSigning;
		this.providerForOtherProcess = providerForOtherProcess;
	}

	@Override
	public Signature createSignature(String algorithm)
			throws NoSuchAlgorithmException {
		// Signature.getInstance with an explicit provider throws NoSuchAlgorithmException when
		// that provider lacks the algorithm; neither branch retries with the other provider.
		if (providerForSigning.isEmpty()) {
			return Signature.getInstance(algorithm, providerForOtherProcess);
		}
		return Signature.getInstance(algorithm, providerForSigning.get());
	}
}

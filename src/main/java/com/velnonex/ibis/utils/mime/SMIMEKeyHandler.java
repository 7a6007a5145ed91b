/*
 * Holds the sender key pair, receiver certificate and chosen algorithm names for one S/MIME
 * encryption setup. The constructor stores each argument as given, with no null checks or
 * validation. The class has getters but no setters, so the references cannot be replaced after
 * construction. The algorithm fields are plain strings, and nothing here checks them against the
 * name arrays in MIMEUtils.
 */
package com.velnonex.ibis.utils.mime;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

/**
 * Class to Hold SMIME related Information
 */

public class SMIMEKeyHandler {

	private KeyPair senderKeyPair;
	private X509Certificate receiverCertificate;
	private String contentEncryptionAlgorithm;
	private String keyEncryptionAlgorithm;
	private String secureHashFunction;
	private String keyDerivationFunction;
	private String keyWrappingAlgorithm;

	public SMIMEKeyHandler(KeyPair senderKeyPair, X509Certificate receiverCertificate, String contentEncryptionAlgorithm,
			String keyEncryptionAlgorithm, String secureHashFunction, String keyDerivationFunction,
			String keyWrappingAlgorithm) {
		this.senderKeyPair = senderKeyPair;
		this.receiverCertificate = receiverCertificate;
		this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
		this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
		this.secureHashFunction = secureHashFunction;
		this.keyDerivationFunction = keyDerivationFunction;
		this.keyWrappingAlgorithm = keyWrappingAlgorithm;
	}

	public KeyPair getSenderKeyPair() {
		return senderKeyPair;
	}

	public X509Certificate getReceiverCertificate() {
		return receiverCertificate;
	}

	public String getContentEncryptionAlgorithm() {
		return contentEncryptionAlgorithm;
	}

	public String getKeyEncryptionAlgorithm() {
		return keyEncryptionAlgorithm;
	}

	public String getSecureHashFunction() {
		return secureHashFunction;
	}

	public String getKeyDerivationFunction() {
		return keyDerivationFunction;
	}

	public String getKeyWrappingAlgorithm() {
		return keyWrappingAlgorithm;
	}
}

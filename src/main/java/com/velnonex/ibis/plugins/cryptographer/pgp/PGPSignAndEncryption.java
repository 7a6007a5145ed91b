/*
 * Signs and encrypts an input stream as one OpenPGP message, using keys, password, algorithm names
 * and output mode taken from the property handler. signingAndEncryption builds an encryption
 * generator with generateEncryptedData and a signature generator with initializeSignGenerator,
 * then nests the streams: result buffer, optional ASCII armor, encryption, ZIP compression, and
 * literal data. Inside the compressed stream it writes a one-pass signature header, the literal
 * data, and then the signature. The two static maps turn configured algorithm names into Bouncy
 * Castle tag numbers for both helpers.
 */
package com.velnonex.ibis.plugins.cryptographer.pgp;

import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.PGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

/**
 * Class to generate encryption of given message with PGP
 *
 */
public class PGPSignAndEncryption {

  private static final IBISTracer Tracer = IBISTracer.getTracer(PGPSignAndEncryption.class);

	/**
	 * Maps configured cipher names to symmetric algorithm tags; a name that is not a key here
	 * makes get return null, which fails with a NullPointerException when unboxed into the int
	 * constructor argument in generateEncryptedData.
	 */
	protected static final Map<String, Integer> encryption_algorithm = new HashMap<String, Integer>();
	static {
		encryption_algorithm.put("AES_128", SymmetricKeyAlgorithmTags.AES_128);
		encryption_algorithm.put("AES_192", SymmetricKeyAlgorithmTags.AES_192);
		encryption_algorithm.put("AES_256", SymmetricKeyAlgorithmTags.AES_256);
		encryption_algorithm.put("BLOWFISH", SymmetricKeyAlgorithmTags.BLOWFISH);
		encryption_algorithm.put("CAMELLIA_128", SymmetricKeyAlgorithmTags.CAMELLIA_128);
		encryption_algorithm.put("CAMELLIA_192", SymmetricKeyAlgorithmTags.CAMELLIA_192);
		encryption_algorithm.put("CAMELLIA_256", SymmetricKeyAlgorithmTags.CAMELLIA_256);
		encryption_algorithm.put("CAST5", SymmetricKeyAlgorithmTags.CAST5);
		encryption_algorithm.put("DES", SymmetricKeyAlgorithmTags.DES);
		encryption_algorithm.put("IDEA", SymmetricKeyAlgorithmTags.IDEA);
		encryption_algorithm.put("TRIPLE_DES", SymmetricKeyAlgorithmTags.TRIPLE_DES);
		encryption_algorithm.put("TWOFISH", SymmetricKeyAlgorithmTags.TWOFISH);
	}

	/**
	 * Maps configured hash names to hash algorithm tags; as with the cipher map, an unknown name
	 * yields null and fails on unboxing in initializeSignGenerator.
	 */
	protected static final Map<String, Integer> hashing_algorithm = new HashMap<String, Integer>();
	static {
		hashing_algorithm.put("MD2", HashAlgorithmTags.MD2);
		hashing_algorithm.put("MD5", HashAlgorithmTags.MD5);
		hashing_algorithm.put("RIPEMD160", HashAlgorithmTags.RIPEMD160);
		hashing_algorithm.put("SHA1", HashAlgorithmTags.SHA1);
		hashing_algorithm.put("SHA224", HashAlgorithmTags.SHA224);
		hashing_algorithm.put("SHA256", HashAlgorithmTags.SHA256);
		hashing_algorithm.put("SHA384", HashAlgorithmTags.SHA384);
		hashing_algorithm.put("SHA512", HashAlgorithmTags.SHA512);
	}
	/**
	 * Generates the encryption of data with pgp key
	 *
	 * @param inputData
	 * @param ph ibis properties
	 * @return PGP encryption of the given data
	 * @throws IOException
	 * @throws PGPException
	 */
	public byte[] signingAndEncryption(InputStream inputData, IBISPropertyHandler ph) throws IOException, PGPException {
	  byte[] decodedPublicKey = Encoder.decode(ph.getProperty("pgp.public.key").getBytes(StandardCharsets.US_ASCII));
		byte[] decodedPrivateKey = Encoder.decode(ph.getProperty("pgp.private.key").getBytes(StandardCharsets.US_ASCII));
		// The password is decoded from its String property and may come back null, which the next
		// line turns into an empty password.
		byte[] password = Encoder.decode(ph.getProperty("pgp.password"));
		String passwordString = new String(password != null ? password : new byte[0]);
		String outputMode = ph.getProperty("pgp.output.mode");

		Provider provider = new BouncyCastleProvider();
		// Under JCA rules, adding a provider that is already installed has no effect, so repeated
		// calls do not stack providers.
		Security.addProvider(provider);

		// Only the exact value "BINARY" turns armor off; "ASCII", any other text or a missing
		// property all give armored output.
		boolean armor = !("BINARY".equals(outputMode));

		try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream()) {
			OutputStream output = byteOut;
			if (armor)
				output = new ArmoredOutputStream(output);
			PGPEncryptedDataGenerator encGen = generateEncryptedData(decodedPublicKey, ph.getProperty("pgp.encryption.algo"), ph.getBoolProperty("pgp.mdc.status"));
			// The 65536-byte buffer lets the generator stream the encrypted packet without knowing
			// the total length in advance.
			try (OutputStream encryptedOut = encGen.open(output, new byte[1 << 16])) {
				Tracer.debug("Initialize the signature generation");
				PGPSignatureGenerator sigGen = initializeSignGenerator(decodedPrivateKey, ph.getProperty("pgp.hashing.algo"), passwordString.toCharArray());
				PGPCompressedDataGenerator compressedDataGenerator = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP);
				try (OutputStream compressedOut = compressedDataGenerator.open(encryptedOut, new byte[1 << 16])) {
					// The one-pass header must precede the literal data so a reader can hash while
					// reading; false marks it as the only, non-nested signature.
					sigGen.generateOnePassVersion(false).encode(compressedOut);
					PGPLiteralDataGenerator literalDataGenerator = new PGPLiteralDataGenerator();
					Tracer.debug("Initialize the literal data generation");
					try (OutputStream literalOut = literalDataGenerator.open(compressedOut, PGPLiteralData.BINARY, "", new Date(),
							new byte[1 << 16])) {
						byte[] buffer = new byte[1024];
						int length;
						// Each chunk goes both to the literal stream and to the signature, so the
						// signature covers exactly the bytes stored in the message; read returns
						// -1 at end of stream, which ends the loop.
						while ((length = inputData.read(buffer)) > 0) {
							literalOut.write(buffer, 0, length);
							sigGen.update(buffer, 0, length);
						}
						// The caller's input stream is closed here, so it cannot be reused
						// afterwards.
						inputData.close();
					}
					literalDataGenerator.close();
					Tracer.debug("Signed and encrypted output generated");
					// The signature packet follows the literal data inside the compressed stream,
					// so it must be written before compressedOut closes at the end of this block.
					sigGen.generate().encode(compressedOut);
				}
				compressedDataGenerator.close();
			}
			encGen.close();
			// The armor stream is closed before toByteArray so its trailer is in the result;
			// otherwise the armored text would be incomplete.
			if (armor)
				output.close();
			return byteOut.toByteArray();
		}
	}

	/**
	 * Initialize the PGP signature
	 *
	 * @param decodedPrivateKey
	 * @param hashAlgorithm
	 * @param password
	 * @return The initialized signature
	 * @throws IOException
	 * @throws PGPException
	 */
	public PGPSignatureGenerator initializeSignGenerator(byte[] decodedPrivateKey, String hashAlgorithm, char[] password) throws IOException, PGPException {

		PGPSecretKey pgpSecKey = PGPProcessor.readSecretKey(decodedPrivateKey);
		// A wrong password makes extractPrivateKey throw a PGPException instead of returning a
		// key.
		PBESecretKeyDecryptor decrytped = new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(password);
		PGPPrivateKey pgpPrivKey = pgpSecKey.extractPrivateKey(decrytped);

		// The signer pairs the key's own public-key algorithm with the configured hash tag.
		PGPContentSignerBuilder signerBuilder = new BcPGPContentSignerBuilder(pgpSecKey.getPublicKey().getAlgorithm(),
				hashing_algorithm.get(hashAlgorithm));
		Tracer.debug("Signing with hash "+hashAlgorithm);
		PGPSignatureGenerator sigGen = new PGPSignatureGenerator(signerBuilder);
		// BINARY_DOCUMENT signs the bytes as-is, matching the BINARY literal data written by
		// signingAndEncryption.
		sigGen.init(PGPSignature.BINARY_DOCUMENT, pgpPrivKey);
		@SuppressWarnings("unchecked")
		Iterator<String> it = pgpSecKey.getPublicKey().getUserIDs();
		boolean firstTime = true;
		// The flag stops the loop after one pass, so only the first user ID is added as a hashed
		// signer-ID subpacket; a key with no user IDs gets no subpackets.
		while (it.hasNext() && firstTime) {
			PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();
			spGen.addSignerUserID(false, it.next());
			sigGen.setHashedSubpackets(spGen.generate());
			firstTime = false;
		}
		return sigGen;

	}

	/**
	 * Generates the encrypted data
	 * @param decodedPublicKey
	 * @param encAlgo
	 * @param withIntegrityCheck
	 * @return PGP encrypted data
	 * @throws IOException
	 * @throws PGPException
	 */
	public PGPEncryptedDataGenerator generateEncryptedData(byte[] decodedPublicKey, String encAlgo, boolean withIntegrityCheck) throws IOException, PGPException {
		PGPPublicKey pgpEncKey = PGPProcessor.readPublicKey(decodedPublicKey);

		BcPGPDataEncryptorBuilder dataEncryptor = new BcPGPDataEncryptorBuilder(encryption_algorithm.get(encAlgo));
		// The flag comes from pgp.mdc.status and decides whether a modification detection packet
		// is added.
		dataEncryptor.setWithIntegrityPacket(withIntegrityCheck);
		dataEncryptor.setSecureRandom(new SecureRandom());

		PGPEncryptedDataGenerator encGen = new PGPEncryptedDataGenerator(dataEncryptor);
		Tracer.debug("Encrypting with cypher "+encAlgo);
		// Exactly one recipient is added, so only the holder of this public key's secret key can
		// decrypt.
		encGen.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(pgpEncKey));
		return encGen;
	}
}

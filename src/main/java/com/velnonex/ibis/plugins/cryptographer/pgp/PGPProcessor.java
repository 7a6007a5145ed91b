/*
 * Wraps Bouncy Castle OpenPGP so byte arrays and streams can be encrypted, decrypted, signed or
 * checked, with each result built fully in memory. Encryption nests literal data inside ZIP
 * compression inside a public-key encrypted packet, with optional ASCII armor. Signing nests a
 * one-pass signature, the literal data and the final signature inside ZLIB compression. Decryption
 * and verification take these layers apart in reverse with object factories and pick their keys
 * from key rings passed in as bytes. Decryption reports the integrity-check status through the
 * plugin property handler.
 */
package com.velnonex.ibis.plugins.cryptographer.pgp;

import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGInputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.bcpg.PacketTags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;
import org.bouncycastle.util.io.Streams;

/**
 * PGP encryption, decryption, signing and signature verification of raw data.
 *
 */
public class PGPProcessor {

	private static final IBISTracer Tracer = IBISTracer.getTracer(PGPProcessor.class);
	/**
	 * Property key under which decryption records "valid", "invalid" or "not applicable" for the
	 * integrity check.
	 */
	private static final String MDC_STATUS = "pgp.decryption.mdc.status";

	/**
	 * Symmetric cipher names in alphabetical order, readable by subclasses and package code;
	 * encrypt itself takes a numeric algorithm identifier rather than one of these strings.
	 */
	protected static final String[] ENCRYPTION_ALGORITHMS = new String[]
	{
			"AES_128",
			"AES_192",
			"AES_256",
			"BLOWFISH",
			"CAMELLIA_128",
			"CAMELLIA_192",
			"CAMELLIA_256",
			"CAST5",
			"DES",
			"IDEA",
			"TRIPLE_DES",
			"TWOFISH"
	};

	/**
	 * Digest names in alphabetical order; signAndEncrypt takes a numeric hash identifier rather
	 * than one of these strings.
	 */
	protected static final String[] HASHING_ALGORITHMS = new String[]
	{
			"MD2",
			"MD5",
			"RIPEMD160",
			"SHA1",
			"SHA224",
			"SHA256",
			"SHA384",
			"SHA512"
	};

	/**
	 * Every member is static, so instances are never needed.
	 */
	private PGPProcessor()
	{
	}
	/**
	 * PGP based encryption of given incoming data
	 * @param inputData raw data to encrypt
	 * @param decodedPublicKey public key ring data
	 * @param encAlgo encryption algorithm
	 * @param outputMode specify whether the output as ASCII Armor or binary format
	 * @param withIntegrityCheck whether an integrity packet is added
	 * @return the encrypted data
	 * @throws IOException for invalid input
	 * @throws PGPException for pgp related errors
	 */

	public static byte[] encrypt(byte[] inputData, byte[] decodedPublicKey, int encAlgo,String outputMode,
									boolean withIntegrityCheck	)
			throws IOException, PGPException {

		// The builders below request provider "BC" by name, so it must be registered first;
		// Security.addProvider leaves the list unchanged when a provider of that name is already
		// installed.
		Security.addProvider(new BouncyCastleProvider());

		// Only the exact string "BINARY" turns armor off; null, "binary" or any other value gives
		// armored output.
		boolean asciiArmor=true;
		if("BINARY".equals(outputMode))
		{
			asciiArmor = false;
		}
		try (ByteArrayOutputStream bOut = new ByteArrayOutputStream()){
			OutputStream out = bOut;
			// The key is resolved before any stream wrapping, so a key ring without an encryption
			// key fails before output is produced.
			final PGPPublicKey encKey = readPublicKey(decodedPublicKey);
			if (asciiArmor) {
				out = new ArmoredOutputStream(out);
			}

			// A fresh SecureRandom supplies the session key, and the flag decides whether an
			// integrity packet is appended for decrypt to check.
			final PGPEncryptedDataGenerator encGen = new PGPEncryptedDataGenerator(
					new JcePGPDataEncryptorBuilder(
							encAlgo)
							.setWithIntegrityPacket(withIntegrityCheck)
							.setSecureRandom(new SecureRandom()).setProvider("BC"));
			encGen.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(encKey).setProvider("BC"));

			// Passing a 65536-byte buffer makes the generators write partial-length packets, so
			// the input length need not be declared; try-with-resources closes literal, then
			// compressed, then encrypted, each writing its own packet ending in the required
			// order.
			try (OutputStream encryptedOut = encGen.open(out, new byte[65536]);
				 OutputStream compressedData = new PGPCompressedDataGenerator(PGPCompressedData.ZIP).open(encryptedOut)) {
				// The literal packet carries an empty file name and the current time as its
				// modification date.
				try(OutputStream pgpLiteralDataOut = new PGPLiteralDataGenerator().open(compressedData,PGPLiteralData.BINARY,"",
					new Date(),new byte[65536]))
				{
					pgpLiteralDataOut.write(inputData);
				}
			}

			// The armored wrapper must be closed after the inner packets are finished, or the
			// armor checksum and footer are never written; in binary mode out is bOut itself.
			if (asciiArmor) {
				out.close();
			}
			return bOut.toByteArray();
		}

	}


	/**
	 * A simple routine that opens a key ring file and loads the first available key suitable for encryption.
	 *
	 * @param input containing pgp public key
	 * @return PGPPublicKey
	 * @throws IOException for invalid input
	 * @throws PGPException for pgp related errors
	 */
	public static PGPPublicKey readPublicKey(byte[] input) throws IOException, PGPException {

		// getDecoderStream accepts either armored or binary key data.
		try (ByteArrayInputStream bis = new ByteArrayInputStream(input)) {

			PGPPublicKeyRingCollection pgpPub = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(bis),
					new JcaKeyFingerprintCalculator());

				//
				// we just loop through the collection till we find a key suitable for encryption, in the real
				// world you would probably want to be a bit smarter about this.
				//

				Iterator<PGPPublicKeyRing> keyRingIter = pgpPub.getKeyRings();
				// Rings and keys are scanned in collection order and the first key that can
				// encrypt wins, whether it is a primary key or a subkey.
				while (keyRingIter.hasNext())
				{
					PGPPublicKeyRing keyRing = keyRingIter.next();

					Iterator<PGPPublicKey> keyIter = keyRing.getPublicKeys();
					while (keyIter.hasNext())
					{
						PGPPublicKey key = keyIter.next();

						if (key.isEncryptionKey())
						{
							return key;
						}
					}
				}
				// Also reached for an empty collection; the caller gets an unchecked exception
				// rather than a PGPException.
				throw new IllegalArgumentException("Can't find encryption key in key ring.");
		}
	}



	/**
	 * Decrypts a public-key encrypted message with a secret key from keyIn, returns the plaintext,
	 * and saves the integrity status to propertyOutputMessages[1].
	 */
	public static byte[] decrypt(InputStream in, byte[] keyIn, char[] passwd,
									IBISPluginPropertyHandler outputPropertyHandler,
									OutputStream[] propertyOutputMessages)
			throws IOException, PGPException , VelnonexException
	{
		Security.addProvider(new BouncyCastleProvider());

		in = PGPUtil.getDecoderStream(in);

		JcaPGPObjectFactory pgpF = new JcaPGPObjectFactory(in);

		Object o = pgpF.nextObject();

		PGPEncryptedDataList enc;

		// When the first object is not the encrypted list, the second object is taken instead, as
		// a leading marker packet may precede it.
		if (o instanceof PGPEncryptedDataList) {
			enc = (PGPEncryptedDataList) o;
		} else {
			enc = (PGPEncryptedDataList) pgpF.nextObject();
		}

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();

		// enc is null when the stream ends before an encrypted data list is found.
		if ( null != enc ) {

			PGPPrivateKey sKey = null;
			PGPPublicKeyEncryptedData pbe = null;

			PGPSecretKeyRingCollection pgpSec = new PGPSecretKeyRingCollection(
					PGPUtil.getDecoderStream(new ByteArrayInputStream(keyIn)), new JcaKeyFingerprintCalculator());

			// find the secret key
			Iterator<PGPEncryptedData> it = enc.getEncryptedDataObjects();

			// Recipients are tried in order until one key ID matches a key in keyIn; pbe is left
			// pointing at that recipient, which the integrity check later uses.
			while (sKey == null && it.hasNext()) {
				pbe = (PGPPublicKeyEncryptedData) it.next();

				sKey = findSecretKey(pgpSec, pbe.getKeyID(), passwd);
			}

			if ( sKey == null ) {
				throw new IllegalArgumentException("secret key for message not found.");
			}

			// The private key unwraps the session key, and the returned stream yields the
			// decrypted packets.
			try(InputStream clear = pbe.getDataStream(new JcePublicKeyDataDecryptorFactoryBuilder().setProvider("BC").build(sKey));){

				JcaPGPObjectFactory plainFact = new JcaPGPObjectFactory(clear);

				Object cDataObject = plainFact.nextObject();

				// Compressed content needs a second factory over the decompressed stream to reach
				// the literal data inside.
				if (cDataObject instanceof PGPCompressedData pgpCompData)
				{ try (InputStream compressedStream = new BufferedInputStream(pgpCompData.getDataStream())){

					JcaPGPObjectFactory pgpFact = new JcaPGPObjectFactory(compressedStream);

					Object message = pgpFact.nextObject();

					return dataDecryptProcess(message, outStream, pbe,
							outputPropertyHandler, propertyOutputMessages);
				}
				finally{
					IOUtils.closeQuietly(outStream);
				}
				}
				else if (cDataObject instanceof PGPLiteralData)
				{ try{
					return dataDecryptProcess(cDataObject, outStream, pbe,
							outputPropertyHandler, propertyOutputMessages);
				}
				finally{
					IOUtils.closeQuietly(outStream);
				}
				}
				else
				{
					// Any other first packet, such as a bare signature, is rejected.
					Tracer.error(
							"Message is not a simple encrypted data - type unknown.");
					throw new PGPException(
							"Message is not a simple encrypted data - type unknown.");
				}
			}
		}
		else {
			Tracer.error(
					"Invalid input. Please provide pgp encrypted input.");
			// The exception carries a message key rather than readable text.
			throw new VelnonexException("PGPEncryptInvalidInputFailedMessage");
		}
	}

	// Writes decrypted literal data to the output stream, rejects other content
	private static byte[] dataDecryptProcess(Object message,
											 ByteArrayOutputStream outStream, PGPPublicKeyEncryptedData pbe,IBISPluginPropertyHandler outputPropertyHandler,
											 OutputStream[] propertyOutputMessages)
			throws IOException, PGPException, VelnonexException {
		// The literal stream is piped to the end before the integrity check, because the integrity
		// packet can only be verified after all data has been read.
		if (message instanceof PGPLiteralData ld)
		{

			Streams.pipeAll(ld.getInputStream(), outStream);

			handleIntegrityCheck(pbe, outputPropertyHandler);

			// Requires propertyOutputMessages to hold at least two streams; index 0 is never
			// written here.
			outputPropertyHandler.save(propertyOutputMessages[1]);

			return outStream.toByteArray();


		} else if (message instanceof PGPOnePassSignatureList) {

			// Signed content inside an encrypted message is rejected; only unencrypted signed data
			// goes through verifySign.
			Tracer.error(
					"Encrypted message contains a signed message - not literal data.");
			throw new PGPException(
					"Encrypted message contains a signed message - not literal data.");
		} else {

			Tracer.error(
					"Message is not a simple encrypted data - type unknown.");
			throw new PGPException(
					"Message is not a simple encrypted data - type unknown.");
		}
	}

	/**
	 * Sets a three-state status property and must be called after the decrypted data stream has
	 * been read to its end.
	 */
	public static void handleIntegrityCheck(PGPPublicKeyEncryptedData pbe,
											IBISPluginPropertyHandler outputPropertyHandler) throws PGPException, IOException, VelnonexException {
		if ( pbe.isIntegrityProtected() ) {

			if ( !pbe.verify() ) {
				// record the integrity status as output property
				outputPropertyHandler.setProperty(MDC_STATUS, "invalid");
				Tracer.error("Message failed integrity check");
				// The status is set before throwing, so the handler already holds "invalid",
				// although dataDecryptProcess never reaches its save call on this path.
				throw new VelnonexException("PGPDecryptionIntegrityCheckFailedMessage");
			}
			else {
				// record the integrity status as output property
				outputPropertyHandler.setProperty(MDC_STATUS, "valid");
				Tracer.info(
						"Message integrity check passed");
			}
		}
		else {
			outputPropertyHandler.setProperty(MDC_STATUS, "not applicable");
			Tracer.info("No message integrity check");
		}
	}
	/**
	 * Signs the input with the first signing key in decodedPrivateKey and wraps it in ZLIB
	 * compression with optional armor; no encryption packet is written.
	 */
	public static byte[] signAndEncrypt(InputStream inputData, byte[] decodedPrivateKey,
										String pass, int hashAlgorithm,
										String outputMode) throws IOException, PGPException {
		Security.addProvider(new BouncyCastleProvider());

		try(ByteArrayOutputStream bOut = new ByteArrayOutputStream())
		{OutputStream out = bOut;

			boolean asciiArmor=true;
			if("BINARY".equals(outputMode))
			{
				asciiArmor = false;
			}
			if (asciiArmor)
			{
				out = new ArmoredOutputStream(out);
			}

			PGPSecretKey pgpSec = readSecretKey(decodedPrivateKey);
			// A wrong passphrase makes extractPrivateKey throw a PGPException.
			PGPPrivateKey pgpPrivKey = pgpSec.extractPrivateKey(
					new JcePBESecretKeyDecryptorBuilder().setProvider("BC").build(pass.toCharArray()));

			// The signer pairs the key's own public-key algorithm with the caller's numeric hash
			// identifier.
			PGPSignatureGenerator sGen = new PGPSignatureGenerator(
					new JcaPGPContentSignerBuilder(pgpSec.getPublicKey().getAlgorithm(), hashAlgorithm).setProvider("BC"));

			// BINARY_DOCUMENT hashes the bytes exactly as given, with no line-ending
			// normalisation.
			sGen.init(PGPSignature.BINARY_DOCUMENT, pgpPrivKey);
			// Only the first user ID becomes the signer user ID subpacket; a key with no user IDs
			// gets no hashed subpackets.
			Iterator<String> it = pgpSec.getPublicKey().getUserIDs();
			while (it.hasNext())
			{
				PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();
				spGen.addSignerUserID(false, it.next());
				sGen.setHashedSubpackets(spGen.generate());
				// Just the first one!
				break;
			}

			PGPCompressedDataGenerator cGen = new PGPCompressedDataGenerator(
					PGPCompressedData.ZLIB);

			// Packets go out in the order one-pass signature, literal data, signature, which is
			// the order verifySign reads them back.
			try (BCPGOutputStream bcpgOut = new  BCPGOutputStream(cGen.open(out)))
			{
				sGen.generateOnePassVersion(false).encode(bcpgOut);

				// The whole input is buffered because this literal generator needs the exact
				// length up front; each byte is hashed as it is read, so a 10-byte input gives a
				// literal packet declared as 10 bytes.
				try (ByteArrayOutputStream bOut1 = new ByteArrayOutputStream())
				{	int ch;
					while ((ch = inputData.read()) >= 0)
					{
						bOut1.write(ch);
						sGen.update((byte) ch);
					}

					try (OutputStream finalOut = new PGPLiteralDataGenerator().open(
							bcpgOut, PGPLiteralData.BINARY, "", bOut1.size(), new Date()))
					{
						finalOut.write(bOut1.toByteArray());
					}
				}
				// The signature is written only after the literal stream is closed, once every
				// byte has been hashed.
				sGen.generate().encode(bcpgOut);
			}


			// Closing the compressor after the packet stream finishes the compressed packet before
			// the armor footer is written.
			cGen.close();

			if (asciiArmor)
			{
				out.close();
			}

			return bOut.toByteArray();

	}}

	/**
	 * Reads the layout signAndEncrypt writes and returns the literal content; when verifySign is
	 * false the content is extracted without checking the signature.
	 */
	public static byte[] verifySign(InputStream in, byte[] keyIn, boolean verifySign)
			throws VelnonexException, IOException, PGPException
	{
		Security.addProvider(new BouncyCastleProvider());

		try (ByteArrayOutputStream out = new ByteArrayOutputStream())
		{
			Security.addProvider(new BouncyCastleProvider());

			in = PGPUtil.getDecoderStream(in);
			JcaPGPObjectFactory pgpFact = new JcaPGPObjectFactory(in);

			// A null object means the input was empty, which is reported as invalid input.
			PGPCompressedData c1 = (PGPCompressedData) pgpFact.nextObject();

			if ( null == c1 ) {
				Tracer.error(
						"Invalid input. Please provide pgp signed(encrypted) input.");
				throw new VelnonexException("PGPVerifyEncryptedSignInvalidInputFailedMessage");
			}

			pgpFact = new JcaPGPObjectFactory(c1.getDataStream());

			PGPOnePassSignatureList p1 = (PGPOnePassSignatureList) pgpFact.nextObject();

			// Only the first one-pass signature is used, matching the single signer written by
			// signAndEncrypt.
			PGPOnePassSignature ops = p1.get(0);

			PGPLiteralData p2 = (PGPLiteralData) pgpFact.nextObject();

			try(InputStream dIn = p2.getInputStream()){
				PGPPublicKeyRingCollection pgpRing = new PGPPublicKeyRingCollection(
						PGPUtil.getDecoderStream(new ByteArrayInputStream(keyIn)),
						new JcaKeyFingerprintCalculator());

				// The verifying key is looked up in keyIn by the key ID the signer recorded.
				PGPPublicKey key = pgpRing.getPublicKey(ops.getKeyID());

				ops.init(new JcaPGPContentVerifierBuilderProvider().setProvider("BC"), key);

				int ch;
				// Each byte is both hashed for the signature and copied to the returned output.
				while ((ch = dIn.read()) >= 0)
				{
					ops.update((byte) ch);
					out.write(ch);
				}
			}

			if(verifySign) {
				// The signature list follows the literal packet, so it can only be read after the
				// literal stream has been read through.
				PGPSignatureList p3 = (PGPSignatureList) pgpFact.nextObject();

				if (ops.verify(p3.get(0))) {
					Tracer.info("PGP signature verification is successfull.");
				} else {
					Tracer.error("PGP signature verification failed.");
					throw new VelnonexException("PGPSignatureVerificationFailedMessage");
				}
			}
				return out.toByteArray();

		}
	}
	/**
	 * Read a secret key and return for signing.
	 *
	 * @param input secret key ring data
	 * @return the first secret key suitable for signing
	 * @throws IOException for invalid input
	 * @throws PGPException for pgp related errors
	 */
	static PGPSecretKey readSecretKey(byte[] input) throws IOException, PGPException
	{

		// Mirrors readPublicKey but picks the first key able to sign, in ring order.
		try(ByteArrayInputStream bis  = new ByteArrayInputStream(input))
		{
			PGPSecretKeyRingCollection pgpSec = new PGPSecretKeyRingCollection(
					PGPUtil.getDecoderStream(bis), new JcaKeyFingerprintCalculator());

			//
			// we just loop through the collection till we find a key suitable for signing.
			// in the real world you would probably want to be a bit smarter about this.
			//

			Iterator<PGPSecretKeyRing> keyRingIter = pgpSec.getKeyRings();

			while (keyRingIter.hasNext())
			{
				PGPSecretKeyRing keyRing = keyRingIter.next();

				Iterator<PGPSecretKey> keyIter = keyRing.getSecretKeys();
				while (keyIter.hasNext())
				{
					PGPSecretKey key = keyIter.next();

					if (key.isSigningKey())
					{
						return key;
					}
				}
			}

			throw new IllegalArgumentException("Can't find signing key in key ring.");
		}

	}
	/**
	 * Search a secret key ring collection for a secret key corresponding to keyID if it exists.
	 *
	 * @param pgpSec a secret key ring collection.
	 * @param keyID keyID we want.
	 * @param pass passphrase to decrypt secret key with.
	 * @return the private key, or null if no key with that id exists.
	 * @throws PGPException for pgp related errors
	 */
	static PGPPrivateKey findSecretKey(PGPSecretKeyRingCollection pgpSec, long keyID, char[] pass)
			throws PGPException
	{
		// Returning null lets decrypt move on to the next recipient, whereas a wrong passphrase
		// makes extractPrivateKey throw instead.
		PGPSecretKey pgpSecKey = pgpSec.getSecretKey(keyID);

		if (pgpSecKey == null)
		{
			return null;
		}

		return pgpSecKey.extractPrivateKey(
				new JcePBESecretKeyDecryptorBuilder().setProvider("BC").build(pass));
	}

	public static boolean validatePrivateKey(InputStream keyIn)
			throws IOException
	{
		// Only the first packet tag is read, so a ring must begin with a primary secret key packet
		// to pass; the caller keeps ownership of keyIn, which is not closed here.
		BCPGInputStream bIn = new BCPGInputStream(PGPUtil.getDecoderStream(keyIn));

		int tag = bIn.nextPacketTag();

		return (tag == PacketTags.SECRET_KEY);
	}

	public static boolean validatePublicKey(InputStream keyIn)
			throws IOException
	{
		// Same single-tag check for a primary public key packet; armored and binary input are both
		// accepted by the decoder stream.
		BCPGInputStream bIn = new BCPGInputStream(PGPUtil.getDecoderStream(keyIn));

		int tag = bIn.nextPacketTag();

		return (tag == PacketTags.PUBLIC_KEY);
	}



}

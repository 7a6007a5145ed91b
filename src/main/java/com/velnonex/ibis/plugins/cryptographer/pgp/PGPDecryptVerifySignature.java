/*
 * Decrypts an OpenPGP message with a caller-supplied secret key ring and password, then unpacks
 * its compressed payload and, when the payload is signed, checks the one-pass signature against a
 * supplied public key ring. decrypt parses the outer packets, finds the encrypted-data entry whose
 * key ID has a secret key, and opens its clear stream. dataDecryptAndVerifyProcess requires that
 * clear content to be compressed data. It routes plain literal data straight into a shared
 * ByteArrayOutputStream, and signed content to verifySignature, which fills the same stream while
 * hashing. The integrity check and the property save run only after the content is fully read.
 */
package com.velnonex.ibis.plugins.cryptographer.pgp;

import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.KeyFingerPrintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.bouncycastle.util.io.Streams;

/**
 * This class is used to decrypt and verify signature of a PGP encrypted message.
 */
public class PGPDecryptVerifySignature {
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(PGPDecryptVerifySignature.class);
	/**
	 * Shared text for both rejection paths: a decrypted payload that is not compressed, or
	 * compressed content that is neither literal data nor a one-pass signature list.
	 */
	private static final String UNKNOWN_TYPE_ENCRYPTED_DATA = "Message is not a simple encrypted data - type unknown.";
	
	/** KeyFingerPrintCalculator used for the decrypted content */
    static final KeyFingerPrintCalculator FP_CALC = new BcKeyFingerprintCalculator();
		
	/**
	 * Decrypt the input based on the provided properties in the plugin.
	 *@param input
	 *			The InputStream provided by the IBIS engine for the sending step.
	 *@param decodedPrivateKey
	 *			Private key, to decrypt the message.
	 *@param decodedPublicKey 
	 *          Public key, to verify the signature 
	 *@param password
	 *			The password for the private key.
	 *@param outputPropertyHandler
	 *			handler to provide message property on IBIS engine.
	 *@return byte[]- Decrypted message
	 *@throws IOException,PGPException, VelnonexException 
	 */
	public byte[] decrypt(InputStream input,byte[] decodedPrivateKey, byte[] decodedPublicKey, char[] password,
			IBISPluginPropertyHandler outputPropertyHandler,OutputStream[] propertyOutputMessages) throws IOException, PGPException, VelnonexException {
		
		// Registers the Bouncy Castle provider on every call; Security.addProvider ignores a
		// provider already installed, and verifySignature later selects it by the name "BC".
		Security.addProvider(new BouncyCastleProvider());
		// PGPUtil.getDecoderStream accepts both ASCII-armored and binary input, so callers need
		// not know which form arrives.
		input = PGPUtil.getDecoderStream(input);
		JcaPGPObjectFactory pgpF = new JcaPGPObjectFactory(input);
		Object encryptedData = pgpF.nextObject();
		 
		PGPEncryptedDataList enc;
		// If the first packet is not the encrypted data list, the second one is taken as the list.
		if(encryptedData instanceof PGPEncryptedDataList) {
	    	enc = (PGPEncryptedDataList) encryptedData;
	    }
	    else{
	        enc = (PGPEncryptedDataList)pgpF.nextObject();
	    }
		 
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	    // A null list means the stream held fewer than two packets, which is reported as invalid
	    // input rather than attempted.
	    if(null != enc){
	    	PGPPrivateKey secretKey = null;
	    	PGPPublicKeyEncryptedData publicKeyEncryptedData = null;
	    	// The private key bytes may be armored or binary for the same reason as the message
	    	// input.
	    	PGPSecretKeyRingCollection pgpSecretKeyCollection = new PGPSecretKeyRingCollection(
	    			PGPUtil.getDecoderStream(new ByteArrayInputStream(decodedPrivateKey)), new JcaKeyFingerprintCalculator());
	    	
	    	// find the secret key and matching public key
	    	Iterator<PGPEncryptedData> iterator = enc.getEncryptedDataObjects();
	    		// Stops at the first recipient entry whose key ID yields a secret key, so
	    		// publicKeyEncryptedData is left pointing at the entry that key can open.
	    		while (secretKey == null && iterator.hasNext()) {
	    			publicKeyEncryptedData = (PGPPublicKeyEncryptedData) iterator.next();
	    			secretKey = PGPProcessor.findSecretKey(pgpSecretKeyCollection, publicKeyEncryptedData.getKeyID(), password);
	    		}

	    		// Covers both an empty recipient list and a ring that holds none of the recipient
	    		// keys.
	    		if (secretKey == null) {
	    			throw new IllegalArgumentException("secret key for message not found.");
	    		}

	    		// The clear stream is closed when the try ends, after the returned array has
	    		// already been built from outStream.
	    		try (InputStream clear = publicKeyEncryptedData.getDataStream(new BcPublicKeyDataDecryptorFactory(secretKey))) {
	    			PGPObjectFactory plainFact = new PGPObjectFactory(clear, FP_CALC);
	    			Object message = plainFact.nextObject();
	    			return dataDecryptAndVerifyProcess(message,outStream,publicKeyEncryptedData,outputPropertyHandler,propertyOutputMessages, decodedPublicKey);
	    		}
	    		finally {
	    			// The return value is computed before this finally runs, so closing outStream
	    			// cannot affect the bytes handed back.
	    			IOUtils.closeQuietly(outStream);
	    		}
	    	
	    }
	    else{
	    	Tracer.error("Invalid input. Please provide pgp encrypted input.");
			throw new VelnonexException("PGPEncryptInvalidInputFailedMessage");
	    }
	}

	/**
	 * This method implements the data Decrypt and verify process and also prepares OutputStream for further process. 
	 *@param message
	 *			message object received from decrypt process.
	 *@param outStream
	 *			ByteArrayOuputStream
	 *@param publicKeyEncryptedData
	 *			PGPPublicKeyEncryptedData - Public Key Encrypted Data.
	 *@param outputPropertyHandler
	 *			IBISPluginPropertyHandler for message properties.
	 *@return byte[]- Decrypted message
	 *@throws IOException,PGPException, VelnonexException 
	 */
	public byte[] dataDecryptAndVerifyProcess(Object message,ByteArrayOutputStream outStream,PGPPublicKeyEncryptedData publicKeyEncryptedData,
			IBISPluginPropertyHandler outputPropertyHandler,OutputStream[] propertyOutputMessages, byte []decodedPublicKey) throws IOException, PGPException, VelnonexException {
		
		// Only compressed payloads are accepted; an uncompressed literal or signed payload falls
		// to the else branch and is rejected.
		if(message instanceof PGPCompressedData) {
            PGPCompressedData compressedData = (PGPCompressedData)message;
			PGPObjectFactory pgpFact = new PGPObjectFactory(compressedData.getDataStream(), FP_CALC);
			message = pgpFact.nextObject();

			if(message instanceof PGPLiteralData) {
                PGPLiteralData literalData = (PGPLiteralData)message;
				InputStream inputStream = literalData.getInputStream();
				// Unsigned path: the literal content is copied as-is, with no signature check.
				Streams.pipeAll(inputStream, outStream);
			}
			else if(message instanceof PGPOnePassSignatureList){
				verifySignature(message, pgpFact, outStream, decodedPublicKey);					
			}
			else{
				Tracer.error(UNKNOWN_TYPE_ENCRYPTED_DATA);
				throw new PGPException(UNKNOWN_TYPE_ENCRYPTED_DATA);
			}
			
			// Placed after the content has been read in full, on both the unsigned and signed
			// paths.
			PGPProcessor.handleIntegrityCheck(publicKeyEncryptedData, outputPropertyHandler);
			// propertyOutputMessages must hold at least two entries; only index 1 is written here.
			outputPropertyHandler.save(propertyOutputMessages[1]);
			return outStream.toByteArray();
		}
		else{
			Tracer.error(UNKNOWN_TYPE_ENCRYPTED_DATA);
			throw new PGPException(UNKNOWN_TYPE_ENCRYPTED_DATA);
		}
	}

	/**
     * Verify the signature in the input and if it is incorrect, it shall stop message execution.
     *@param message
     *			compressed message object
     *@param pgpFact
     *			PGP object factory
     *@param decodedPublicKey 
     *          Used to verify the signature  
     *
     *@return ByteArrayOutputStream
     *@throws IOException,PGPException, VelnonexException 
     */
	public ByteArrayOutputStream verifySignature(Object message, PGPObjectFactory pgpFact, ByteArrayOutputStream outStream, byte[] decodedPublicKey) throws IOException, PGPException, VelnonexException {
		PGPOnePassSignatureList signatureList = (PGPOnePassSignatureList)message;
		// Only the first one-pass signature is checked; any further signers in the list are
		// ignored.
		PGPOnePassSignature signatureData = signatureList.get(0);
		// The packet after the one-pass signature list is expected to be the literal data that the
		// signature covers.
		PGPLiteralData literalData = (PGPLiteralData)pgpFact.nextObject();
		try (InputStream literalDataStream = literalData.getInputStream()) {
			PGPPublicKeyRingCollection pgpRing = new PGPPublicKeyRingCollection(
					PGPUtil.getDecoderStream(new ByteArrayInputStream(decodedPublicKey)), new JcaKeyFingerprintCalculator());
			PGPPublicKey key;
			// The signer key ID must be present in the supplied public ring; otherwise processing
			// stops before any content is read.
			if ((key = pgpRing.getPublicKey(signatureData.getKeyID())) == null) {
				Tracer.error("The signature of the message does not correspond to the provided public key.");
				throw new VelnonexException("The signature of the message does not correspond to the provided public key.");
			}
			// The provider name "BC" relies on the registration made in decrypt.
			signatureData.init(new JcaPGPContentVerifierBuilderProvider().setProvider("BC"), key);
			int length;
			// Each byte is fed to the signature hash and copied to the output in the same pass, so
			// the content is written even if verification later fails and throws.
			while ((length = literalDataStream.read()) >= 0) {
				signatureData.update((byte) length);
				outStream.write(length);
			}
			// The signature packet follows the literal data and can only be read once that data
			// has been consumed.
			Object sign = pgpFact.nextObject();
			if (sign instanceof PGPSignatureList) {
				PGPSignatureList signListObject = (PGPSignatureList) sign;
				// Compared against the first signature in the trailing list only.
				if (!signatureData.verify(signListObject.get(0))) {
					Tracer.error("PGP signature verification failed.");
					throw new VelnonexException("PGPSignatureVerificationFailedMessage");
				}
				else
					Tracer.info("PGP signature verification is successful.");
			}
			else {
				Tracer.error("PGP signature verification failed: signature missing.");
				throw new VelnonexException("PGPSignatureVerificationFailedMessage");
			}
		}
		// Returns the same stream instance that was passed in, now filled with the literal
		// content.
		return outStream;
	}
}

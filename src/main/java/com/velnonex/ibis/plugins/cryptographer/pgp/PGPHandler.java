/*
 * The PGP cryptographer plugin's entry point. handle checks the streams, reads the first property
 * message as settings and the second as an output property handler, and runs a single operation:
 * the first flag found set, in the order encrypt, decrypt, sign, decrypt-and-verify, verify or
 * sign-remove, then sign-and-encrypt. Keys and passwords arrive Encoder-encoded in the properties
 * and are decoded before they are passed to PGPProcessor, PGPClearSignedProcessor,
 * PGPDecryptVerifySignature or PGPSignAndEncryption. Algorithm names in the properties are turned
 * into Bouncy Castle numeric tags through the two static maps. When no flag is set, nothing is
 * written to the output.
 */
package com.velnonex.ibis.plugins.cryptographer.pgp;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.plugins.cryptographer.CryptographerHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPException;

/**
 * this handler provides access to OpenPGP encryption tools. The implementation
 * is based on the Bouncy Castle libraries.
 */
public class PGPHandler implements CryptographerHandler {

	/**
	 * Property keys shared with the wizard panels; PGPEncryptionPanel writes these same names into
	 * the module model.
	 */
	public static final String PGP_OPTION_ENCRYPT = "pgp.encrypt";
	public static final String PGP_OPTION_DECRYPT = "pgp.decrypt";
	public static final String PGP_OPTION_SIGN = "pgp.sign";
	public static final String PGP_OPTION_SIGN_REMOVE = "pgp.sign.remove";
	public static final String PGP_OPTION_VERIFY = "pgp.verify";
	public static final String PGP_OPTION_SIGN_ENCRYPT = "pgp.signEncrypt";
	public static final String PGP_OPTION_DECRYPT_VERIFY = "pgp.decryptVerify";
	public static final String PGP_OPTION_PUBLIC_KEY = "pgp.public.key";
	public static final String PGP_OPTION_ENCRYPTION_ALGO = "pgp.encryption.algo";
	public static final String PGP_OPTION_HASHING_ALGO = "pgp.hashing.algo";
	public static final String PGP_OPTION_PRIVATE_KEY = "pgp.private.key";
	public static final String PGP_OPTION_PASS = "pgp.password";
	public static final String PGP_OPTION_SIGN_TYPE = "pgp.sign.type";
	public static final String PGP_OPTION_OUTPUT_MODE = "pgp.output.mode";
	public static final String PGP_SIGN_TYPE_CLEAR_TEXT = "CLEAR_TEXT";
	public static final String PGP_SIGN_TYPE_ENCRYPTED = "ENCRYPTED";
	public static final String PGP_OUTPUT_MODE_ASCII = "ASCII";
	public static final String PGP_OUTPUT_MODE_BAINARY = "BINARY";
	public static final String PGP_MDC_STATUS = "pgp.mdc.status";
	
	/**
	 * Used by handle to log entry and any exception before it is wrapped.
	 */
	private static final IBISTracer TRACER = IBISTracer.getTracer(PGPHandler.class);
	
	/**
	 * Maps names of encryption algorithms to numerical IDs.
	 */
	private static final Map<String, Integer> ENCRYPTION_ALGORITHMS = Map.ofEntries(
			Map.entry("AES_128", SymmetricKeyAlgorithmTags.AES_128),
			Map.entry("AES_192", SymmetricKeyAlgorithmTags.AES_192),
			Map.entry("AES_256", SymmetricKeyAlgorithmTags.AES_256),
			Map.entry("BLOWFISH", SymmetricKeyAlgorithmTags.BLOWFISH),
			Map.entry("CAMELLIA_128", SymmetricKeyAlgorithmTags.CAMELLIA_128),
			Map.entry("CAMELLIA_192", SymmetricKeyAlgorithmTags.CAMELLIA_192),
			Map.entry("CAMELLIA_256", SymmetricKeyAlgorithmTags.CAMELLIA_256),
			Map.entry("CAST5", SymmetricKeyAlgorithmTags.CAST5),
			Map.entry("DES", SymmetricKeyAlgorithmTags.DES),
			Map.entry("IDEA", SymmetricKeyAlgorithmTags.IDEA),
			Map.entry("TRIPLE_DES", SymmetricKeyAlgorithmTags.TRIPLE_DES),
			Map.entry("TWOFISH", SymmetricKeyAlgorithmTags.TWOFISH)
	);
	
	/**
	 * Maps names of hashing algorithms to numerical IDs.
	 */
	private static final Map<String, Integer> HASHING_ALGORITHMS = Map.of(
			"MD2", HashAlgorithmTags.MD2,
			"MD5", HashAlgorithmTags.MD5,
			"RIPEMD160", HashAlgorithmTags.RIPEMD160,
			"SHA1", HashAlgorithmTags.SHA1,
			"SHA224", HashAlgorithmTags.SHA224,
			"SHA256", HashAlgorithmTags.SHA256,
			"SHA384", HashAlgorithmTags.SHA384,
			"SHA512", HashAlgorithmTags.SHA512
	);

	@Override
	public void handle(InputStream is, OutputStream os, InputStream[] propertyMessages,
			OutputStream[] propertyOutputMessages) throws VelnonexException
	{
		TRACER.log("IBISPGP.execute");

		// Validate input ===============================

		if(is == null)
			throw new VelnonexException("MissingInputMessage");
		if(os == null)
			throw new VelnonexException("MissingOutputMessage");
		// The array is checked only for being empty; the second message is read below inside the
		// try block.
		if(propertyMessages.length == 0)
			throw new VelnonexException("MissingPropertyMessage");

		// Start PGP processing =========================

		try 
		{
			// read properties
			IBISPropertyHandler ph = new IBISPropertyHandler(propertyMessages[0]);
			// This handler and propertyOutputMessages go only to the decrypt and
			// decrypt-and-verify paths, which report results through them.
			IBISPluginPropertyHandler outputPropertyHandler = new IBISPluginPropertyHandler(propertyMessages[1]);
			// The order of these checks decides the operation. For example, with both encrypt and
			// sign set to true, only encryption runs.
			if (ph.getBoolProperty(PGP_OPTION_ENCRYPT))
			{
				// prepare key for encryption
				// Decode byte array
				byte[] decodedPublicKey = Encoder.decode(ph.getProperty(PGP_OPTION_PUBLIC_KEY)
						.getBytes(StandardCharsets.US_ASCII));
				
				// Looked up in ENCRYPTION_ALGORITHMS; for example, "AES_256" becomes
				// SymmetricKeyAlgorithmTags.AES_256, and a name missing from the map yields null.
				String encryptionAlgorithm = ph.getProperty(PGP_OPTION_ENCRYPTION_ALGO);
				String outputMode = ph.getProperty(PGP_OPTION_OUTPUT_MODE);
				// The whole input is read into memory before encryption, and the cipher is written
				// to the output in one call.
				byte[] cipher = PGPProcessor.encrypt(
					IBISUtilsHandler.readStream(is).toByteArray(),
					decodedPublicKey,
					ENCRYPTION_ALGORITHMS.get(encryptionAlgorithm),
					outputMode,
					ph.getBoolProperty(PGP_MDC_STATUS));
				os.write(cipher);
			}
			else if (ph.getBoolProperty(PGP_OPTION_DECRYPT))
			{
				// prepare key for decryption
				// Decode byte array
				byte[] decodedPrivateKey = Encoder.decode(ph.getProperty(PGP_OPTION_PRIVATE_KEY)
						.getBytes(StandardCharsets.US_ASCII));
				// The password property string goes to Encoder.decode directly. A null result
				// becomes an empty array, so a missing password turns into an empty char array.
				byte[] password = Encoder.decode(ph.getProperty(PGP_OPTION_PASS));
				String passwordString = new String(password != null ? password : new byte[0]);
				
				byte[] cipher = PGPProcessor.decrypt(
					is,
					decodedPrivateKey, 
					passwordString.toCharArray(),
					outputPropertyHandler, propertyOutputMessages);
				// write decrypted data to sink
				os.write(cipher);
			}
			else if (ph.getBoolProperty(PGP_OPTION_SIGN))
			{
				pgpSign(is, os, ph);
			}
			else if(ph.getBoolProperty(PGP_OPTION_DECRYPT_VERIFY))
			{
				pgpDecryptAndVerify(is,os,propertyOutputMessages,outputPropertyHandler,ph);
			} 
			else if (ph.getBoolProperty(PGP_OPTION_VERIFY) || ph.getBoolProperty(PGP_OPTION_SIGN_REMOVE))
			{
				// Reached when either flag is set; pgpVerifySign then reads the two flags
				// separately to decide whether to verify and whether to write the data.
				pgpVerifySign(is, os, ph);
			}
			else if(ph.getBoolProperty(PGP_OPTION_SIGN_ENCRYPT))
			{
				pgpSignAndEncryption(is, os, ph);
			}
		}
		catch(Exception ex)
		{
			TRACER.error(ex);
			// Every exception, including a VelnonexException from the operations, is wrapped in a
			// new VelnonexException that names this plugin.
			throw new VelnonexException("InternalPluginError",ex,"Cryptographer - PGP");
		}
	}

	private void pgpDecryptAndVerify(InputStream is, OutputStream os, OutputStream[] propertyOutputMessages,
			IBISPluginPropertyHandler outputPropertyHandler, IBISPropertyHandler ph)
			throws VelnonexException, PGPException, IOException
	{
		PGPDecryptVerifySignature pgpDecryptVerifySignature = new PGPDecryptVerifySignature();
		byte[] decodedPublicKey = Encoder.decode(ph.getProperty(PGP_OPTION_PUBLIC_KEY)
				.getBytes(StandardCharsets.US_ASCII));		  
		byte[] decodedPrivateKey = Encoder.decode(ph.getProperty(PGP_OPTION_PRIVATE_KEY)
				.getBytes(StandardCharsets.US_ASCII));
		byte[] password = Encoder.decode(ph.getProperty(PGP_OPTION_PASS));
		String passwordString = new String(password != null ? password : new byte[0]);
		byte[] cipher = pgpDecryptVerifySignature.decrypt(is, decodedPrivateKey, decodedPublicKey,
				passwordString.toCharArray(), outputPropertyHandler, propertyOutputMessages);
		// The decrypted data reaches the output only when sign-remove is set; otherwise only
		// decryption, verification and the output properties take effect.
		if(ph.getBoolProperty(PGP_OPTION_SIGN_REMOVE))
		{
			os.write(cipher);
		}
	}

	private void pgpVerifySign(InputStream is, OutputStream os, IBISPropertyHandler ph)
			throws VelnonexException, PGPException, IOException
	{
		// prepare key for signature verification
		// Decode byte array
		byte[] decodedPublicKey = Encoder.decode(ph.getProperty(PGP_OPTION_PUBLIC_KEY)
				.getBytes(StandardCharsets.US_ASCII));
		
		// verifySign goes to the processor, while extractData only decides below whether the
		// returned data is written.
		boolean verifySign = ph.getBoolProperty(PGP_OPTION_VERIFY);
		boolean extractData = ph.getBoolProperty(PGP_OPTION_SIGN_REMOVE);
		String signType = ph.getProperty(PGP_OPTION_SIGN_TYPE);
		byte[] extractedData = null;
		//Check if clear Text then proceed
		if(PGP_SIGN_TYPE_CLEAR_TEXT.equals(signType))
		{
			extractedData = PGPClearSignedProcessor.verify(is,
					decodedPublicKey, verifySign);
		} 
		else
		{
			//Check if Normal Text proceed with corresponding processors
			extractedData = PGPProcessor.verifySign(is,
					decodedPublicKey, verifySign);
		}
		
		//Write back to output stream only if SIGN_REMOVE is set.
		if (extractData && null != extractedData)
		{
			// Nothing is written when sign-remove is off or the processor returned null.
			os.write(extractedData);
		}
	}

	private void pgpSign(InputStream is, OutputStream os, IBISPropertyHandler ph)
			throws IOException, PGPException
	{
		// prepare key for signing
		// Decode byte array
		byte[] decodedPrivateKey = Encoder.decode(ph.getProperty(PGP_OPTION_PRIVATE_KEY)
				.getBytes(StandardCharsets.US_ASCII));
		byte[] password = Encoder.decode(ph.getProperty(PGP_OPTION_PASS));
		String passwordString = new String(password != null ? password : new byte[0]);
		
		String hashAlgorithm = ph.getProperty(PGP_OPTION_HASHING_ALGO);
		// CLEAR_TEXT writes the signed output straight to the output stream; any other type
		// returns bytes from signAndEncrypt, and only that path uses outputMode.
		String signType = ph.getProperty(PGP_OPTION_SIGN_TYPE);
		String outputMode = ph.getProperty(PGP_OPTION_OUTPUT_MODE);
		//Check if clear Text then proceed
		if (PGP_SIGN_TYPE_CLEAR_TEXT.equals(signType))
		{
			PGPClearSignedProcessor.sign(
				is,
				os,
				decodedPrivateKey, 
				passwordString.toCharArray(),
				HASHING_ALGORITHMS.get(hashAlgorithm));
		}
		else
		{
			// Encrypted signature
			byte[] cipher = PGPProcessor.signAndEncrypt(is, decodedPrivateKey,
					passwordString, HASHING_ALGORITHMS.get(hashAlgorithm), outputMode);
			//Writing output to Stream
			os.write(cipher);
		}
	}

	private void pgpSignAndEncryption(InputStream is, OutputStream os,
			IBISPropertyHandler ph) throws IOException, PGPException
	{
		PGPSignAndEncryption pgpSignAndEncryption = new PGPSignAndEncryption();
		// PGPSignAndEncryption receives the whole property handler and reads its keys and options
		// itself.
		byte[] cipher = pgpSignAndEncryption.signingAndEncryption(is, ph);
		os.write(cipher);		
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.velnonex.ibis.plugins.cryptographer.CryptographerHandler#getType()
	 */
	@Override
	public String getType() {
		// The type identifier for this handler.
		return "PGP";
	}

	@Override
	public Optional<Class<? extends ModuleEditorWizardBasePanel>> getWizardPanelClass() {
		// The wizard panel class that the configuration editor uses for this handler.
		return Optional.of(PGPWizardPanel.class);
	}
	
	@Override
	public String getTitleMessageKey() {
		return "PGP";
	}

}

package com.velnonex.ibis.plugins.cryptographer.awsv4signature;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.plugins.cryptographer.SimpleCryptographerHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Optional;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class AWSv4SignatureHandler implements SimpleCryptographerHandler {

	private static final IBISTracer TRACER = IBISTracer.getTracer(AWSv4SignatureHandler.class);
	
	@Override
	public String getType() {
		return "AWS_4PASS_CRYPTOGRAPHER";
	}

	@Override
	public Optional<Class<? extends ModuleEditorWizardBasePanel>> getWizardPanelClass() {
		return Optional.of(AWSSignatureVersion4WizardPanel.class);
	}

	@Override
	public String getTitleMessageKey() {
		return "4PassAWSSignatureCalculator";
	}

	/**
	 * The input stream is not read. The output is derived from the stored properties and the
	 * current date, and is written as the ASCII bytes of a lowercase hex string, 64 characters for
	 * HmacSHA256.
	 */
	@Override
	public void handle(InputStream ignored, OutputStream os,
			IBISPropertyHandler ph) throws VelnonexException {
		TRACER.debug("execute HMAC");
		try {
			String sigDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
			String sigRegion = ph.getProperty(AWSignaturePropertyKeys.AWS_V4_SIG_REGION);
			String sigService = ph.getProperty(AWSignaturePropertyKeys.AWS_V4_SIG_SERVICE);
			String sigSecretKey = ph.getProperty(AWSignaturePropertyKeys.AWS_V4_PRIVATE_KEY);
			String message = decodeMessage(ph.getProperty(AWSignaturePropertyKeys.AWS_V4_SIG_KEY), ph.getProperty(AWSignaturePropertyKeys.AWS_V4_SIG_ENCODING_TYPE));
			byte[] signature = signString(sigSecretKey, message, sigDate, sigRegion, sigService).getBytes();
			os.write(signature);
		} catch (Exception ex) {
			throw new VelnonexException("InternalPluginError", ex,
					"HMAC 4 pass Cryptographer - Error in writing to output Stream. Please check the inputs properly.");
		}
	}

	private String decodeMessage(String encodedMessage, String encodingType) {
		// Any encoding value other than exactly "UTF-8", null included, goes through the MIME
		// Base64 decoder, which skips line breaks. The decoded bytes are read as UTF-8.
		return "UTF-8".equals(encodingType) ? encodedMessage : new String(Base64.getMimeDecoder().decode(encodedMessage), StandardCharsets.UTF_8);
	}

	/**
	 * Compute the final signature for the provided inputs.
	 * 
	 * @return The hex-encoded HmacSHA256 signature that can be used as the
	 *         final signature of the submitted StringToSign in the specified
	 *         region, date and service.
	 */
	private String signString(String secretKey, String stringToSign, String dateString, String awsRegion, String service) throws InvalidKeyException, NoSuchAlgorithmException {

		// Key derivation chain: "AWS4"+secret, then date, region, service and "aws4_request", each
		// step using the previous HMAC as the key. The order is fixed, and the date must be the
		// eight-digit form of the current day.
		byte[] secretKeyAsByteArray = ("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8);
		byte[] dateKey = performHMACCalculation(secretKeyAsByteArray, dateString);
		byte[] dateRegionKey = performHMACCalculation(dateKey, awsRegion);
		byte[] dateRegionServiceKey = performHMACCalculation(dateRegionKey, service);
		byte[] signingKey = performHMACCalculation(dateRegionServiceKey, "aws4_request");
		byte[] signedString = performHMACCalculation(signingKey, stringToSign);

		return Hex.encodeHexString(signedString);
	}

	private byte[] performHMACCalculation(byte[] key, String content) throws NoSuchAlgorithmException, InvalidKeyException {
		String algorithm = "HmacSHA256";
		// A new Mac is created for each step because every step uses a different key.
		Mac mac = Mac.getInstance(algorithm);
		SecretKeySpec sk = new SecretKeySpec(key, algorithm);
		mac.init(sk);
		return mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
	}

}

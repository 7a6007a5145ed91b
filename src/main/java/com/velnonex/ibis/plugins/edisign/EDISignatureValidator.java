/*
 * Verifies the RSA/SHA-1 signature carried in an EDIFACT message and writes out the result.
 * validateSignature cuts the hex-encoded signature out of the USR segment and loads the X.509
 * certificate from the EDI_OPTION_CERTIFICATE_DATA property. It then feeds the text from USH up to
 * the segment before USR into a java.security.Signature. writeToOutputStream takes such a boolean
 * result and either echoes the message or writes a ValidationResult XML document.
 */
package com.velnonex.ibis.plugins.edisign;

import com.velnonex.ibis.plugins.edi.DOMWriter;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * class for validating the EDI signature of an input message 
 *
 */
public class EDISignatureValidator {

	private static IBISTracer Tracer = IBISTracer.getTracer(EDISignatureValidator.class);

    /**
	 * constructor
	 */
	public EDISignatureValidator() {
	}
	
	/**validates signed EDI message 
	 * @param signedMessage
	 * @param propertyHandler
	 * @return true - if the signature is valid, false otherwise
	 * @throws VelnonexException
	 */
	public boolean validateSignature(final StringBuilder signedMessage, 
			final IBISPropertyHandler propertyHandler) throws VelnonexException{
		
		Tracer.info("validateSignature() start");
		try{
			 // Every failure below, including the VelnonexException from extractSignature, is
			 // rethrown as InternalPluginError. getBytes() uses the platform default charset, so
			 // verification succeeds only if the signer hashed the same bytes.
			 Signature signature = Signature.getInstance(EDISignatureUtilityConstants.SHA1_WITH_RSA);
			 byte[] signedBytes = extractSignature(signedMessage.toString());
	         // getCertificate returns null when the certificate property is unset, and that null
	         // is passed straight to initVerify.
	         signature.initVerify(getCertificate(propertyHandler));
	         signature.update(extractTextToValidate(signedMessage.toString()).getBytes());
	         return signature.verify(signedBytes);
			
		}catch (Exception e) {
			Tracer.error("Error while validating signed EDI message..",e);
			throw new VelnonexException("InternalPluginError",e, "EDI Signature Utility");
		}
	}

	/**
	 * reads the hex encoded signature between the USR segment and the UNT segment
	 */
	private byte[] extractSignature(String signedMessage) throws VelnonexException{
		if(!signedMessage.contains("USR")){
			Tracer.error("USR segment not found to get signature");
			throw new VelnonexException("EDIDelimiterNotSupported");
		}
		
		// The start is just past "USR+" (four characters) and the end is one past the terminator
		// before UNT, so the terminator is included: for "...'USR+0A1B'UNT+..." the cut is
		// "0A1B'".
		signedMessage = signedMessage.substring(signedMessage.indexOf("USR"+EDISignatureUtilityConstants
				.SECURITY_ELEMENT_DELIMITER)+4, 
				signedMessage.indexOf(EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER+"UNT")+1);
		// Integer halving drops that trailing terminator: "0A1B'" has length 5, giving 2 bytes.
		byte[] byteFormat = new byte[signedMessage.length() / 2]; 
        for (int i = 0; i < byteFormat.length; i++){ 

            int index = i * 2;

            // Each pair is read in base 16 and narrowed to a byte, so "0A" gives 10 and "FF" gives
            // 255, stored as -1. A non-hex pair throws NumberFormatException, which
            // validateSignature wraps.
            int byteValue = Integer
                    .parseInt(signedMessage.substring(index, index + 2), 16);
            byteFormat[i] = (byte) byteValue; 

        }  

		return byteFormat;
	}
	
	private Certificate getCertificate(final IBISPropertyHandler propertyHandler)throws VelnonexException{

		try {
			if(propertyHandler.getProperty(EDISignatureUtilityConstants
					.EDI_OPTION_CERTIFICATE_DATA) == null)
				return null;
			
			// Any decode or parse failure here becomes EDISignCertificateNotFound.
			ByteArrayInputStream bais = new ByteArrayInputStream(Encoder
					.decode(propertyHandler.getProperty(
					EDISignatureUtilityConstants.
					EDI_OPTION_CERTIFICATE_DATA).getBytes()));

			CertificateFactory certificateFactory = CertificateFactory.
					getInstance("X.509");
			return certificateFactory.generateCertificate(bais);

		} catch (Exception ex) {
			Tracer.error("Exception while extracting certificate.",ex);
			throw new VelnonexException("EDISignCertificateNotFound", ex);
		} 
		
	}
	
	
	/**
	 * returns the text to be validated
	 * @param edimessage
	 * @return text to be validated
	 */
	public String extractTextToValidate(final String edimessage){
											
		// The text starts at the "U" of USH and ends one past the terminator before USR. For
		// "UNH+1'USH+7'USA+1'USR+0A'UNT" it is "USH+7'USA+1'", terminators included. If "'USH" is
		// absent, indexOf gives -1 and the text starts at 0.
		return edimessage.substring(edimessage.indexOf
		(
				EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER+
				"USH")+1,
				edimessage.indexOf
		(
				EDISignatureUtilityConstants.SECURITY_SEGMENT_DELIMITER+
				"USR")+1);
		
	}
	
	/**
	 * writes the original message into OutputStream if the signature is valid,
	 * otherwise a validation result document
	 * @param outputMessage
	 * @param originalMessage
	 * @param isSignValid
	 * @throws Exception
	 */
	protected void writeToOutputStream(OutputStream outputMessage, 
			String originalMessage, boolean isSignValid) 
					throws Exception {
		// Closing the writer also closes outputMessage, so nothing more can be written to that
		// stream after this call.
		if (isSignValid) {
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(outputMessage,
							"UTF-8"));
			writer.write(originalMessage);
			if (writer != null) {
				writer.flush();
				writer.close();
			}
		} else {
			// Only an IOException from DOMWriter becomes EDISignatureAdditionFailed; other
			// exceptions propagate through the throws clause.
			Document document = DocumentHelper.createDocument();
			Element element = document.addElement("ValidationResult");
			element.setText(
					EDISignatureUtilityConstants.EDI_SIGN_INVALID_MESSAGE);
			try {
				DOMWriter writer = new DOMWriter(document);
				writer.writeToStream(outputMessage, "UTF-8", false);
			} catch (IOException ex) {
				Tracer.error("Error in writing output", ex);
				throw new VelnonexException("EDISignatureAdditionFailed", ex);
			}
		}
	}
}

/*
 * Encrypts or decrypts a whole stream as CMS enveloped data, with the mode chosen by two boolean
 * properties. Encryption is checked first, so it wins when both are set, and with neither set
 * nothing is written. Encryption wraps the input for the one recipient whose certificate is stored
 * in the properties. Decryption opens a JKS keystore held in the properties and writes the content
 * of the first recipient its private key opens. Both branches buffer the whole input and ask for
 * the provider named "BC", and every failure leaves as InternalPluginError with its cause.
 */
package com.velnonex.ibis.plugins.cryptographer.cms_asn1;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.plugins.cryptographer.SimpleCryptographerHandler;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.mime.MIMEUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.OutputEncryptor;

/**
 * CMS Cryptographer
 * Encrypt payload with certificate
 * Decrypt payload from CMS message with private key in keystore
 */
public class CMSHandler implements SimpleCryptographerHandler {

	static IBISTracer Tracer = IBISTracer.getTracer(CMSHandler.class);
	
	@Override
	public void handle(InputStream is, OutputStream os, IBISPropertyHandler myPH) throws VelnonexException {
		Tracer.debug("execute cms extension");
		
		try {
			if (myPH.getBoolProperty(CMSPropertyKeys.CMS_ENCRYPT)) {
				
				Tracer.debug("Encryption");
				Tracer.debug("Load certificate from properties");
				// The certificate is kept as text in the properties; Encoder turns its ASCII bytes
				// back into the bytes that CertificateFactory parses.
				ByteArrayInputStream bais = new ByteArrayInputStream(
						Encoder.decode(myPH.getProperty(CMSPropertyKeys.CMS_ENCRYPT_CERTIFICATE).getBytes(StandardCharsets.US_ASCII))
						);
				
				
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				
				X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);
				
				CMSEnvelopedDataGenerator fact = new CMSEnvelopedDataGenerator();

	            // The content key is wrapped with the certificate's public key, which makes this
	            // the only recipient of the message.
	            fact.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider("BC"));

	            Tracer.debug("Encrypt content");
	            ByteArrayOutputStream baos = IBISUtilsHandler.readStream(is);
	            
	            String algo = myPH.getProperty(CMSPropertyKeys.CMS_ENCRYPT_ALGORITHM,MIMEUtils.ENCRYPTION_ALGORITHMS[0]);
	            
	            List list = Arrays.asList(MIMEUtils.ENCRYPTION_ALGORITHMS);
	            
	            // A stored name missing from ENCRYPTION_ALGORITHMS falls back to index 0, the same
	            // entry that is used when no name is stored.
	            int index = 0;
	            if (list.contains(algo)) {
	            	index = list.indexOf(algo);
	            } 
	            
	            Tracer.debug("Used Algorithm:"+algo);
	            
	            CMSProcessableByteArray content = new CMSProcessableByteArray(baos.toByteArray());
	            
	            // The index found by name picks the object identifier at the same position, so the
	            // two MIMEUtils arrays are read in parallel.
	            ASN1ObjectIdentifier identifier = new ASN1ObjectIdentifier(MIMEUtils.ENCRYPTION_ALGORITHMS_BC_MAP[index]);
	            
	            OutputEncryptor outputEncryptor = new JceCMSContentEncryptorBuilder(identifier).setProvider("BC").build();
	            
	            CMSEnvelopedData data = fact.generate(content, outputEncryptor);

	            Tracer.debug("Write encrypted ASN.1 content to output");
	            os.write(data.getEncoded());
	            
	            
			} else if (myPH.getBoolProperty(CMSPropertyKeys.CMS_DECRYPT)) {
				Tracer.debug("Decrypt");

				Tracer.debug("Load private key from properties.");


				KeyStore keyStore = KeyStore.getInstance("JKS");
				ByteArrayInputStream bais = new ByteArrayInputStream(
						Encoder.decode(myPH.getProperty(CMSPropertyKeys.CMS_DECRYPT_KEYSTORE).getBytes(StandardCharsets.US_ASCII))
						);
				// A null password loads the JKS store without checking its integrity; the key
				// itself is opened with the separate password property.
				keyStore.load(bais , null);

				PrivateKey pk = (PrivateKey) keyStore.getKey(myPH.getProperty(CMSPropertyKeys.CMS_DECRYPT_KEYSTORE_ALIAS,""),myPH.getProperty(CMSPropertyKeys.CMS_DECRYPT_KEYSTORE_PASSWORD,"").toCharArray());

				// getKey gives null when the alias does not exist or holds no key; this exception
				// is itself caught below and wrapped.
				if (pk == null) {
					throw new VelnonexException("SMIMEErrorPKNotFound");
				}

				Tracer.debug("Decrypt content");
				ByteArrayOutputStream baos = IBISUtilsHandler.readStream(is);

				CMSEnvelopedData data = null;
				try {
					data = new CMSEnvelopedData(baos.toByteArray());
				} catch (Exception ex) {
					// The parse error is replaced, not chained, so only this message key reaches
					// the outer wrapper.
					throw new VelnonexException("CMSInvalidASN1Input");
				}

				RecipientInformationStore recipients = data.getRecipientInfos();

				Collection c = recipients.getRecipients();

				Iterator it = c.iterator();

				// write the content of the first recipient that can be decrypted
				Exception failure = null;
				while (it.hasNext()) {

					RecipientInformation recipient = (RecipientInformation) it.next();

					// The same private key is tried against each recipient, since the message may
					// be addressed to several.
					JceKeyTransRecipient jceRecipient = new JceKeyTransEnvelopedRecipient(pk).setProvider("BC");


					byte[] recData;
					try {
						recData = recipient.getContent(jceRecipient);
					} catch (CMSException | RuntimeException e) {
						// a key of another recipient fails with either, e.g. "input too large for RSA cipher"
						failure = e;
						continue;
					}
				
					// A null content counts like a failed recipient, and the loop moves on to the
					// next one.
					if (recData == null) {
						continue;
					}
					
					os.write(recData);
					return;

				}
				// no recipient could be decrypted with the key
				if (failure != null) {
					// Only the last failure is rethrown; if there were no recipients, or every one
					// yielded null, the method ends without output or error.
					throw failure;
				}
			} 
		} catch (Exception ex) {
			// The VelnonexExceptions thrown above also land here and become the cause of this one.
			throw new VelnonexException("InternalPluginError", ex, "Cryptographer - CMS");
		}		
		
	}

	@Override
	public String getType() {
		return "CMS_ASN1";
	}

	@Override
	public Optional<Class<? extends ModuleEditorWizardBasePanel>> getWizardPanelClass() {
		return Optional.of(CMSWizardPanel.class);
	}

	@Override
	public String getTitleMessageKey() {
		return "CryptographerCMSWizardTitle";
	}



}

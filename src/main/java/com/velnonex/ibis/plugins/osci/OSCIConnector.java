/*
 * Connects IBIS modules to an OSCI intermediary in one of two modes chosen from the module
 * properties. In the polling input mode it lists this recipient's message ids and fetches one
 * delivery that has no reception time yet. In the medium mode it stores the incoming XML document
 * as a delivery and tags it with the returned message id. initializeProperties validates the
 * intermediary URL, certificates and keystores and fills the role fields that execute and
 * testConnection then read, so it runs first in both. getActiveKeys reports which configured
 * certificates and keystores are in use.
 */
package com.velnonex.ibis.plugins.osci;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.plugins.I_IBIS_KeymanagerInterface;
import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.X509Property;

import de.osci.osci12.OSCIException;
import de.osci.osci12.common.DialogHandler;
import de.osci.osci12.messageparts.ProcessCardBundle;
import de.osci.osci12.messageparts.Timestamp;
import de.osci.osci12.messagetypes.GetMessageId;
import de.osci.osci12.messagetypes.ResponseToFetchProcessCard;
import de.osci.osci12.messagetypes.ResponseToStoreDelivery;
import de.osci.osci12.roles.Addressee;
import de.osci.osci12.roles.Intermed;
import de.osci.osci12.roles.Originator;
import de.osci.osci12.roles.Reader;
import de.osci.osci12.samples.impl.HttpTransport;
import de.osci.osci12.samples.impl.crypto.PKCS12Decrypter;
import de.osci.osci12.samples.impl.crypto.PKCS12Signer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import org.dom4j.Document;
import org.xml.sax.SAXException;

/**
 * This class provides implementation to connect to an OSCI intermediary using velnonex Serverside modules.
 * 
 */
public class OSCIConnector implements I_IBIS_SC_PluginInterface, I_IBIS_KeymanagerInterface {

	/**
	 * Shared logger; debug messages are only built when debug output is enabled.
	 */
	static IBISTracer Tracer = IBISTracer.getTracer(OSCIConnector.class);

	/**
	 * Replaced on every initializeProperties call; testConnection may also set its clientDialog
	 * and closes it again.
	 */
	OSCIConnectorImpl client; //Client to OSCI Server

	/**
	 * Set only in poller mode (input connector that is not a listener), from the sign and crypt
	 * keystores.
	 */
	Originator poll_recipient = null; //Client used by the pollers.
	/**
	 * Sender role for medium mode, built from the same two keystores as poll_recipient.
	 */
	Originator author = null;
	/**
	 * Medium-mode receiver certificate, shared by store_receiver and reader.
	 */
	X509Certificate receiverCert = null;
	Addressee store_receiver = null;//OSCI Addressee represents internal modules.
	/**
	 * In poller mode this wraps the crypt-keystore decrypter; in medium mode it is built from
	 * receiverCert. Fields set in one mode are not cleared when a later call runs in the other
	 * mode.
	 */
	Reader reader; //OSCI reader used to read content from OSCI messages

	/**
	 * Implements a basic function for all IBIS plugins
	 * 
	 * @param inputMessages
	 *            - shall contain a single inputStream to all input data that
	 *            also goes to the module
	 * @param propertyMessages
	 *            - contains single inputStream for the modules property
	 *            document (modulePropertyHandler)
	 * @param outputMessages
	 *            - single output stream for the module results
	 * @throws VelnonexException
	 *             - exception that occured while processing the input.
	 */
	public void execute(InputStream[] inputMessages,
			InputStream[] propertyMessages, OutputStream[] outputMessages,
			OutputStream[] propertyOutputMessages) throws VelnonexException {
		try{
			// Only the first property stream is read; the same handler drives the mode checks here
			// and in initializeProperties.
			ModulePropertyHandler moduleProperties = new ModulePropertyHandler(propertyMessages[0]);
			if (Tracer.isDebugEnabled())
				Tracer.debug("execute:");
			// Rebuilds the client and role fields from the current properties before any OSCI call
			// is made.
			initializeProperties(moduleProperties);
			// Poller mode. Input listeners and output connectors reach the else branch and, not
			// being medium connectors, produce no output.
			if( moduleProperties.isInputConnector() && ! moduleProperties.isListenerConnector()) {
				ResponseToFetchProcessCard responseFetchProcCard = this.client.getAllMyMessageIds(this.poll_recipient);
				ProcessCardBundle[] pcb = responseFetchProcCard.getProcessCardBundles();
				if (Tracer.isDebugEnabled())
					Tracer.debug("number of OSCI-Messges:"+pcb.length);
				for (int i = 0; i < pcb.length; i++) {
					if (Tracer.isDebugEnabled())
						Tracer.debug("OSCI-MessgeId:" + pcb[i].getMessageId());
				}
				// At most one delivery is fetched per run: the first bundle without a reception
				// timestamp is written out and the loop breaks. Example: bundles A (received), B
				// (not received), C (not received) give B only. If every bundle already has a
				// reception time, nothing is written to outputMessages[0].
				for (int i = 0; i < pcb.length; i++) {
					if (Tracer.isDebugEnabled())
						Tracer.debug("OSCI-MessgeId:" + pcb[i].getMessageId());				
					
					Timestamp timeOfRec = pcb[i].getReception();
					if (timeOfRec == null) {
						XmlUtil.documentToOutputStream(this.client.fetchDelivery(pcb[i].getMessageId(), this.poll_recipient,this.reader), outputMessages[0]);
						break;							
					} else {
						if (Tracer.isDebugEnabled())
						Tracer.debug("OSCI-MessgeId:" + pcb[i].getMessageId()+" - has already been fetch.");				
					}
				}
			} else {
				if( moduleProperties.isMediumConnector()) {
					// Medium mode: the whole first input stream must parse as a single XML
					// document.
					Document osciMessage = XmlUtil.getDocument(inputMessages[0]);
					ResponseToStoreDelivery rsp = this.client.storeDelivery(this.author, this.store_receiver, this.reader, osciMessage);
					// The id returned by the intermediary goes onto the root as a msgId attribute,
					// so the output is the input document plus that id.
					osciMessage.getRootElement().addAttribute("msgId",rsp.getMessageId());
					XmlUtil.documentToOutputStream(osciMessage, outputMessages[0]);
				}
			}
			if (Tracer.isDebugEnabled())
				Tracer.debug("execute Done OK.");
		} catch(GeneralSecurityException e) {
			// Each checked failure is logged and rethrown as a VelnonexException with the cause
			// attached; OSCI errors also put their error code into the message.
			Tracer.error(e);
			throw new VelnonexException("General security error:", e);
		} catch (IOException e) {
			Tracer.error(e);
			throw new VelnonexException("I/O error: ", e);
		} catch (OSCIException e) {
			Tracer.error("ErrorCode: " + e.getErrorCode(), e);
			throw new VelnonexException("OSCI error: "+e.getErrorCode(), e);
		} catch (SAXException e) {
			Tracer.error(e);
			throw new VelnonexException("OSCI error: ", e);
		}
	}

	/**
	 * The checks run in a fixed order, and the first missing property throws a VelnonexException
	 * whose message is a key such as OSCIConnector.missingIntermed. The role fields and the client
	 * are assigned only after all presence checks have passed.
	 */
	public void initializeProperties(IBISPluginPropertyHandler moduleProperties) throws VelnonexException  {
		try {
			if (Tracer.isDebugEnabled())
				Tracer.debug("initializeProperties with PropertyHandler");
			String intermedURL = moduleProperties.getProperty("Intermediary");
			if( StringUtil.isNotSet(intermedURL)) {
				throw new VelnonexException("OSCIConnector.missingIntermed");
			}
			// containsProperty is tested first so the cast and getCertificate only run on an
			// existing entry; an entry without a certificate also fails.
			if( !moduleProperties.containsProperty("IntermediaryCipherCert") || ((X509Property) moduleProperties.get("IntermediaryCipherCert")).getCertificate() == null ) {
				throw new VelnonexException("OSCIConnector.missingIntermedCert");
			}
			X509Certificate vpsCert = ((X509Property) moduleProperties.get("IntermediaryCipherCert")).getCertificate();
			String signPassword = moduleProperties.getProperty("SignPassword");
			if( StringUtil.isNotSet(signPassword)) {
				throw new VelnonexException("OSCIConnector.missingKeystoreSignPassword");
			}
			if( !moduleProperties.containsProperty("SignKeystore") || StringUtil.isNotSet(moduleProperties.get("SignKeystore").getStringValue())) {
				throw new VelnonexException("OSCIConnector.missingKeystoreSign");
			}
			String cryptPassword = moduleProperties.getProperty("CryptPassword");
			if( StringUtil.isNotSet(cryptPassword)) {
				throw new VelnonexException	("OSCIConnector.missingKeystoreCipherPassword");
			}
			if( !moduleProperties.containsProperty("CryptKeystore") || StringUtil.isNotSet(moduleProperties.get("CryptKeystore").getStringValue())) {
				throw new VelnonexException("OSCIConnector.missingKeystoreCrypt");
			}
			// The keystores are stored as encoded strings and decoded to bytes here. Each stream
			// is consumed by a single PKCS12 object in whichever branch runs below.
			byte[] signBase64Binary = Encoder.decode(moduleProperties.get("SignKeystore").getStringValue()) ;
			byte[] cryptBase64Binary = Encoder.decode(moduleProperties.get("CryptKeystore").getStringValue());
			ByteArrayInputStream signKeyBais = new ByteArrayInputStream(signBase64Binary);
			ByteArrayInputStream cryptKeyBais = new ByteArrayInputStream(cryptBase64Binary);
			// ReceiverCert is mandatory only for medium connectors.
			if( moduleProperties.isMediumConnector()) {
				if (! moduleProperties.containsProperty("ReceiverCert") || ((X509Property) moduleProperties.get("ReceiverCert")).getCertificate() == null ) {
					throw new VelnonexException("OSCIConnector.missingRecipientCipherCert");
				}
			}
			if( moduleProperties.isInputConnector() && ! moduleProperties.isListenerConnector()) {
				// One decrypter serves both the Originator and the Reader, so fetched content is
				// decrypted with the crypt keystore.
				PKCS12Decrypter decrpytper = new PKCS12Decrypter(cryptKeyBais, cryptPassword);
				this.poll_recipient = new Originator(new PKCS12Signer(signKeyBais, signPassword), decrpytper);
				this.reader = new Reader(decrpytper);
			} else {
				if( moduleProperties.isMediumConnector()) {
					this.receiverCert = ((X509Property) moduleProperties.get("ReceiverCert")).getCertificate();
					PKCS12Decrypter decrpytper = new PKCS12Decrypter(cryptKeyBais, cryptPassword);
					this.author = new Originator(new PKCS12Signer(signKeyBais, signPassword), decrpytper);
					// In medium mode the receiver certificate backs both the addressee and the
					// reader, whereas poller mode gives the reader the private-key decrypter.
					this.store_receiver = new Addressee(null, this.receiverCert);
					this.reader = new Reader(this.receiverCert);
				}
			}
			// Created in every mode, including modes where no role field was set; a malformed
			// Intermediary value fails here with URISyntaxException.
			this.client = new OSCIConnectorImpl(new Intermed(null, vpsCert, new URI(intermedURL)));
		} catch (GeneralSecurityException  e) {
			Tracer.error(e);
			throw new VelnonexException("General security error:", e);
		} catch (IOException e) {
			Tracer.error(e);
			throw new VelnonexException("I/O error: ", e);
		} catch (URISyntaxException t) {
			Tracer.error(t);
			throw new VelnonexException("Error in URI syntax",  t);
		}
	}

	/**
	 * Test configuration.
	 * 
	 * @param propertyHandler
	 *            The propertyHandler to be used to get the connection
	 *            properties.
	 * @throws VelnonexException
	 *             A Exception which is thrown when an error occurs processing
	 *             the request.
	 */
	public void testConnection(IBISPluginPropertyHandler propertyHandler)
			throws VelnonexException {
		try {
			if (Tracer.isDebugEnabled())
				Tracer.debug("testConnection:");
			// Uses the same mode choice as execute, but only exchanges one request with the
			// intermediary; nothing is fetched or stored.
			initializeProperties(propertyHandler);
			
			if( propertyHandler.isInputConnector() && ! propertyHandler.isListenerConnector()) {
				this.client.getAllMyMessageIds(this.poll_recipient);
			} else {
				if( propertyHandler.isMediumConnector()) {
					// Medium mode opens its own dialog as author over HTTP and asks for a new
					// message id; the reply is passed to debugAndCheckResponse.
					this.client.clientDialog = new DialogHandler(this.author,this.client.intermed, new HttpTransport());
					if (Tracer.isDebugEnabled())
						Tracer.debug("get new MessageID from intermed:");
					GetMessageId get_msg_gessage = new GetMessageId(this.client.clientDialog);
					this.client.debugAndCheckResponse(get_msg_gessage.send(),"getMessageId");
				} else {
					// Input listener and output configurations have no test; they only log an
					// error and do not throw.
					Tracer.error("no Testcase found in OSCI Connector for PropertyHandlr");					
				}
			}				
		} catch (NoSuchAlgorithmException e) {
			// NoSuchAlgorithmException is a subclass of GeneralSecurityException, so it has to be
			// caught before the broader handler to keep its own message.
			Tracer.error(e);
			throw new VelnonexException("OSCI security algorithm error: ", e);

		} catch (OSCIException e) {
			Tracer.error(e);
			throw new VelnonexException("OSCI error: ", e);
		} catch (IOException e) {
			Tracer.error(e);
			throw new VelnonexException("OSCI IO error: ", e);
		} catch (GeneralSecurityException e) {
			Tracer.error(e);
			throw new VelnonexException("OSCI security error: ", e);
		} finally {
			// Any dialog left on the client is closed even after a failure. Errors while closing
			// are logged and swallowed so they cannot replace an exception that is already
			// propagating.
			if( this.client != null && this.client.clientDialog != null ) {
				try {
					this.client.exitDialog(this.client.clientDialog);
				}
				catch (Throwable e) {
					Tracer.error("Error exi dialog");
				}
			}
		}
		if (Tracer.isDebugEnabled())
			Tracer.debug("testConnection Done OK.");
	}

	/**
	 * this method is used for determine ChangeListener (I_IBIS_SystemChangeListener) in edit mode
	 * 
	 * @param moduleId
	 *            the id of the module
	 * @param moduleName
	 *            the name of the module
	 * @param propertyHandler
	 *            the property handler to the module, which will be processed
	 * @return always null
	 */
	public String getSystemConnectionIdentifier(String moduleId,
			String moduleName, IBISPluginPropertyHandler propertyHandler)
			throws VelnonexException {
		if (Tracer.isDebugEnabled())
			Tracer.debug("getSystemConnectionIdentifier:");
		return null;
	}

	private ArrayList<String> getEnumAsList(Enumeration<String> enumeration) {
		ArrayList<String> list = new ArrayList<String>();
		if (enumeration != null) {
			while(enumeration.hasMoreElements()) {
				list.add(enumeration.nextElement());
			}
		}
		return list;
	}


	/**
	 * @return a List with all keys, which are activ (not only available) in the
	 *         properties of the module. Returns an empty list if there are no used keys
	 *         in the module.
	 */
	@SuppressWarnings("unchecked")
	public Vector<Key> getActiveKeys(
			IBISPluginPropertyHandler moduleProperties){
		String intermedURI = "";
		String ibisTextResourceDescriptionKey = "";
		Key signkey;
		Key cryptkey;
		Vector<Key> myKeys = new Vector<Key>();

		try {

			// A null handler yields an empty vector.
			if(moduleProperties != null) {
				intermedURI = moduleProperties.getProperty("Intermediary",
						"Intermediary uri not found.");

				if (moduleProperties
						.containsProperty("IntermediaryCipherCert")) {
					myKeys.add(new Key("IntermediaryCipherCert", intermedURI));
				}
				// Both the sign and the crypt key are added whenever SignKeystore is present;
				// CryptKeystore is not checked on its own.
				if (moduleProperties
						.containsProperty("SignKeystore")) {                       
					signkey = new Key("SignKeystore", "SignPassword", intermedURI);
					ibisTextResourceDescriptionKey = "";
					// Example: an input poller gives "InputPoller" + "OSCIConnector" + "/" + the
					// key's keyStorePropteryName, since the replace call removes the space from
					// "OSCI Connector". A medium connector uses "Medium", and any other mode uses
					// "Output".
					if (moduleProperties.isInputConnector()) {
						ibisTextResourceDescriptionKey += "Input" + (moduleProperties.isListenerConnector() ? "Listener" : "Poller");
					} else if (moduleProperties.isMediumConnector()) {
						ibisTextResourceDescriptionKey += "Medium";
					} else {
						ibisTextResourceDescriptionKey += "Output";
					}
					ibisTextResourceDescriptionKey += StringUtil.replace("OSCI Connector", " ", "") + "/"+signkey.keyStorePropteryName;
					signkey.setKeyDescriptionKey(ibisTextResourceDescriptionKey);
					myKeys.add(signkey);
					cryptkey = new Key("CryptKeystore", "CryptPassword", intermedURI);
					ibisTextResourceDescriptionKey = "";
					if (moduleProperties.isInputConnector()) {
						ibisTextResourceDescriptionKey += "Input" + (moduleProperties.isListenerConnector() ? "Listener" : "Poller");
					} else if (moduleProperties.isMediumConnector()) {
						ibisTextResourceDescriptionKey += "Medium";
					} else {
						ibisTextResourceDescriptionKey += "Output";
					}
					ibisTextResourceDescriptionKey += StringUtil.replace("OSCI Connector", " ", "") + "/"+cryptkey.keyStorePropteryName;
					cryptkey.setKeyDescriptionKey(ibisTextResourceDescriptionKey);
					myKeys.add(cryptkey);
				}
				// ReceiverCert counts as an active key only for medium connectors.
				if (moduleProperties.isMediumConnector() && moduleProperties.containsProperty("ReceiverCert")) {
					myKeys.add(new Key("ReceiverCert",  intermedURI));
				}	
			}

		} catch(Throwable t) {
			// Any failure is logged, and the keys gathered so far are returned instead of an
			// exception being thrown.
			Tracer.error(t);
		}
		return myKeys;
	}
}

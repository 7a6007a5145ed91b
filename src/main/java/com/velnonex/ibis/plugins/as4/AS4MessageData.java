/*
 * Collects the string names the AS4 plugin uses to move data between JMS headers, module options
 * and workflow properties. The nested holder classes each cover one vocabulary: broker message
 * headers, module and partner-management options, connector timeouts, CPA update status, content
 * defaults, workflow variable names and SSL settings. AS4MessageReceiver reads each PropertyKeys
 * header and stores its value under the matching ConnectorVariables name, so the two lists have to
 * stay paired when either one changes. The holder classes are never instantiated; only their
 * constants are used.
 */
package com.velnonex.ibis.plugins.as4;

public class AS4MessageData
{
	/**
	 * Header names carried on JMS messages exchanged with the AS4 gateway; AS4MessageReceiver
	 * reads them with getStringProperty.
	 */
	public static final class PropertyKeys
	{
		/**
		 * Besides being copied into as4.charset, this header also picks the charset used to turn a
		 * text message body into payload bytes.
		 */
		public final static String PROPERTY_CHARSET = "CharacterSet";
		public final static String PROPERTY_CONTENT_TYPE = "Content-Type";
		public final static String PROPERTY_CONTENT_CHARSET = "JentrataCharSet";
		public final static String PROPERTY_PAYLOAD_COMPRESSION_TYPE = "JentrataPayloadCompression";
		public final static String PROPERTY_CONVERSATION_ID = "JentrataConversationId";
		public final static String PROPERTY_CPA_ID = "JentrataCPAId";
		public final static String PROPERTY_CPA = "JentrataCPA";
		public final static String PROPERTY_EBMS_VERSION = "JentrataEBMSVersion";
		public final static String PROPERTY_FROM = "JentrataFrom";
		public final static String PROPERTY_MEP = "JentrataMEP";
		public final static String PROPERTY_MESSAGE_DIRECTION = "JentrataMessageDirection";
		public final static String PROPERTY_MESSAGE_ID = "JentrataMessageID";
		/**
		 * When present, this is copied to as4.message.duplicate.id, separate from the normal
		 * message ID.
		 */
		public final static String PROPERTY_DUPLICATE_MESSAGE_ID = "JentrataDuplicateMessageId";				
		public final static String PROPERTY_MESSAGE_STATUS = "JentrataMessageStatus";
		public final static String PROPERTY_MESSAGE_STATUS_DESC = "JentrataMessageStatusDesc";
		public final static String PROPERTY_MIME_TYPE = "MimeType";
		public final static String PROPERTY_TO = "JentrataTo";
		public final static String PROPERTY_SERVICE = "JentrataService";
		public final static String PROPERTY_ACTION = "JentrataAction";
		/**
		 * Its value is an XStream-serialized map whose entries become as4.input.partproperty.<key>
		 * variables on receipt.
		 */
		public final static String PROPERTY_ADDITIONAL_PART_PROPERTIES = "JentrataPartProperties";
		public final static String PROPERTY_PAYLOAD_FILE_NAME = "JentrataPayloadFilename";
		public final static String PROPERTY_SENDER_MESSAGE_SERVICE = "JentrataAS4Service";
		public final static String PROPERTY_SENDER_MESSAGE_ACTION = "JentrataAS4Action";

		private PropertyKeys()
		{
			//Utility class
		}
	}


	/**
	 * Module option names. Several of them share a meaning with PropertyKeys entries but use
	 * different strings, for example content type here is AS4ContentType and there is
	 * Content-Type, so the two must not be swapped.
	 */
	public static class Options 
	{
		public static final String PROPERTY_OUTBOUND_CPA_ID = "cpaId";
		public static final String PROPERTY_INBOUND_CPA_ID_LIST = "cpaIdsListenerMode";
		public static final String PROPERTY_CONTENT_TYPE = "AS4ContentType";
		public static final String PROPERTY_COMPRESSION_TYPE = "AS4CompressionType";
		public static final String PROPERTY_CONTENT_CHARSET = "AS4ContentCharacterSet";
		public static final String PROPERTY_ENDPOINT_URL = "EndpointURL";
		public static final String PROPERTY_IS_CPA_LOOKUP_DYNAMIC = "IsCPALookupDynamic";
		public static final String PROPERTY_CPA_FILE_PATH = "AS4CPAFilePath";
		public static final String PROPERTY_IS_CPA_FROM_FILE_SYSTEM = "isCpaFileFromFileSystem";
		public static final String PROPERTY_CPA_FILE_CONTENT = "AS4CPAFileContent";
		public static final String PROPERTY_KEYSTORE_PATH = "AS4CPAKeyStore";
		public static final String PROPERTY_KEYSTORE_PASSWD = "AS4CPAKeyStorePasswd";
		public static final String PROPERTY_PRIVATE_KEY_PASSWORD = "AS4CPAPrivateKeyPassword";
		public static final String PROPERTY_TRUSTSTORE_PATH = "AS4CPATrustStore";
		public static final String PROPERTY_TRUSTSTORE_PASSWORD = "AS4CPATrustStorePassword";
		/**
		 * Although listed as an option, the receiver reads it as a JMS header whose
		 * XStream-serialized map is spread into as4.input.messageproperty.<key> variables.
		 */
		public static final String PROPERTY_MESSAGE_PROPERTIES = "JentrataMessageProperties";
		public static final String PROPERTY_KEYSTORE_CONTENT = "AS4CPAKeyStoreContent";
		public static final String PROPERTY_TRUSTSTORE_CONTENT = "AS4CPATrustStoreContent";
		public static final String SSL_PROPERTIES = "JentrataSSLProperties";
		public static final String PROPERTY_SENDER_FILE_NAME = "AS4SenderFileName";
		public static final String PROPERTY_SENDER_SERVICE = "AS4Service";
		public static final String PROPERTY_SENDER_ACTION = "AS4Action";
		public static final String TRUSTSTORE_CERTIFICATE_VALIDITY = "AS4TruststoreValidity";
		public static final String TRUSTSTORE_CERTIFICATE_SERIAL_NUMBER = "AS4TruststoreSerialNumber";
		public static final String TRUSTSTORE_CERTIFICATE_SUBJECT = "AS4TruststoreSubject";
		public static final String KEYSTORE_CERTIFICATE_VALIDITY = "AS4KeystoreValidity";
		public static final String KEYSTORE_CERTIFICATE_SERIAL_NUMBER = "AS4KeytoreSerialNumber";
		public static final String KEYSTORE_CERTIFICATE_SUBJECT = "AS4KeystoreSubject";

		private Options()
		{
			//Utility class
		}
	}
	
	
	/**
	 * Each name is the matching Options name with the ISPartnerProtocol. prefix, for example cpaId
	 * becomes ISPartnerProtocol.cpaId.
	 */
	public static class PartnerManagementOptions
	{
		public static final String PROPERTY_OUTBOUND_CPA_ID = "ISPartnerProtocol.cpaId";
		public static final String PROPERTY_OUTBOUND_CPA_FILE = "ISPartnerProtocol.AS4CPAFilePath";
		public static final String PROPERTY_KEYSTORE_PASSWD = "ISPartnerProtocol.AS4CPAKeyStorePasswd";
		public static final String PROPERTY_PRIVATE_KEY_PASSWORD = "ISPartnerProtocol.AS4CPAPrivateKeyPassword";
		public static final String PROPERTY_TRUSTSTORE_PASSWORD = "ISPartnerProtocol.AS4CPATrustStorePassword";
		public static final String PROPERTY_KEYSTORE_PATH = "ISPartnerProtocol.AS4CPAKeyStore";
		public static final String PROPERTY_TRUSTSTORE_PATH = "ISPartnerProtocol.AS4CPATrustStore";
		public static final String PROPERTY_OUTBOUND_CPA_FILE_CONTENT = "ISPartnerProtocol.AS4CPAFileContent";
		public static final String PROPERTY_IS_DYNAMIC_CPA_LOOKUP = "ISPartnerProtocol.IsCPALookupDynamic";


		private PartnerManagementOptions()
		{
			//Utility class
		}
	}



	/**
	 * Option names for a connector's timeout: one switches the timeout on and the other holds the
	 * interval.
	 */
	public static class SystemConnectorOptions
	{
		public static final String PROPERTY_CONNECTOR_TIMEOUT = "TimeoutInterval";
		public static final String PROPERTY_HAS_TIMEOUT = "Timeout";

		private SystemConnectorOptions()
		{
			//Utility class
		}
		
		/**
		 * 600 seconds, that is ten minutes.
		 */
		public static final Integer CONNECTOR_DEFAULT_TIMEOUT_SECS = 600;
	}

	/**
	 * Header names and their two allowed values for reporting the result of a CPA update.
	 */
	public static class StatusHeaders
	{
		public static final String CPA_UPDATE_STATUS_HEADER = "JentrataCPAUpdateStatus";
		public static final String CPA_UPDATE_DESC_HEADER = "JentrataCPAUpdateStatusDescription";
		public static final String FAILURE = "FAILURE";
		public static final String OK = "OK";

		private StatusHeaders()
		{
			//Utility class
		}
	}

	/**
	 * Content settings assumed when a module does not configure its own: XML, no compression,
	 * UTF-8.
	 */
	public static final class Defaults
	{
		public static final String AS4_CONTENT_TYPE = "application/xml";
		public static final String AS4_COMPRESSION_TYPE = "none";
		public static final String AS4_CONTENT_CHARSET = "UTF-8";

		private Defaults()
		{
			//Utility class
		}
	}

	/**
	 * Workflow property names that receivers fill and senders read, always in lower-case dotted
	 * form.
	 */
	public static class ConnectorVariables
	{
		public static final String AS4_CHARSET = "as4.charset";
		public static final String AS4_CONVERSATION_ID = "as4.conversation.id";
		public static final String AS4_CPA_ID = "as4.cpaid";
		public static final String AS4_EBMS_VERSION = "as4.ebms.version";
		public static final String AS4_FROM = "as4.from";
		public static final String AS4_MEP = "as4.mep";
		public static final String AS4_MESSAGE_DIRECTION = "as4.message.direction";
		public static final String AS4_MESSAGE_ID = "as4.message.id";
		public static final String AS4_DUPLICATE_MESSAGE_ID = "as4.message.duplicate.id";
		public static final String AS4_MESSAGE_STATUS = "as4.message.status";
		public static final String AS4_PAYLOAD_CONTENT_TYPE = "as4.payload.contenttype";
		public static final String AS4_PAYLOAD_FILENAME = "as4.payload.filename";
		public static final String AS4_TO = "as4.to";
		public static final String AS4_SERVICE = "as4.service";
		public static final String AS4_ACTION = "as4.action";
		/**
		 * Used as a prefix: a message property with key k is stored under this name followed by
		 * "." and k.
		 */
		public static final String AS4_RECEIVE_MESSAGE_PROPERTY = "as4.input.messageproperty";
		public static final String AS4_SEND_MESSAGE_PROPERTY = "as4.output.messageproperty";

		//Timestamp at which message was received
		public static final String AS4_MESSAGE_RECEIVE_TIMESTAMP = "as4.message.receive.timestamp";

		/**
		 * Prefix for per-part properties, built like the message property prefix above.
		 */
		public static final String AS4_RECEIVE_PART_PROPERTY = "as4.input.partproperty";
		public static final String AS4_SEND_PART_PROPERTY = "as4.output.partproperty";
		public static final String AS4_SSL_TRUSTSTORE = "as4.ssl.truststore";
		public static final String AS4_SSL_KEYSTORE = "as4.ssl.keystore";
		public static final String AS4_SSL_KEYSTORE_PASSWORD = "as4.ssl.keystorepassword";

		private ConnectorVariables()
		{
			//Utility class
		}
	}


	/**
	 * Status values an AS4 message can carry.
	 */
	public enum MessageStatusType
	{
		RECEIVED, 
		DELIVER, 
		DELIVERED, 
		FAILED, 
		DONE,
		IGNORED,
		ERROR
	}
	
	/**
	 * An inner class rather than a static nested one, but its members are compile-time constants,
	 * so they can be used without an enclosing instance.
	 */
	public class SSLVariables
	{
		public static final String SSL_TRUST_STORE = "SSLTrustStore";
		public static final String SSL_KEY_STORE = "SSLKeyStoreClientAuth";
		public static final String SSL_KEY_STORE_PASSWORD = "SSLKeyStoreClientAuthPassword";
		public static final String SSL_SERVER_URL = "SSLServerUrl";
		public static final String SSL_TRUSTSTORE_ALIAS = "SSLTruststoreAlias";
		public static final String SSL_KEYSTORE_ALIAS = "SSLKeystoreAlias";
		public static final String SSL_CLIENT_AUTH_OPTION = "SSLClientAuthOption";
		public static final String SSL_SERVER_AUTH_OPTION = "SSLServerAuthOption";
		public static final String SSL_ALIAS_TEXT = "aliasText";
		public static final String SSL_KEY_FILE = "keyFile";

		private SSLVariables()
		{
			//Utility class
		}
	}
}

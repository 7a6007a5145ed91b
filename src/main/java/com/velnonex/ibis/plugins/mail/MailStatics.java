/*
 * Declares the strings the mail connector uses as setting names and as fixed values, plus one int
 * default, grouped by protocol. As interface fields they are implicitly public, static and final,
 * so code reads them as MailStatics.NAME or by implementing the interface. Several constants in
 * different groups hold the same string, so they name one shared setting rather than separate
 * ones.
 */
package com.velnonex.ibis.plugins.mail;

/*
 * Static settings for the E-Mail connector
 */
public interface MailStatics {
	
	int DEFAULT_TIMEOUT							= 600000;
	String TIMEOUT							= "TimeoutInterval";
	
	//alias settings
	String MAIL_ALIAS				= "Alias";
	String MAIL_ALIAS_SELECTED		= "IsAliasSelected";
	String MAIL_OAUTH2_SELECTED		= "isOAuth2Selected";
	String MAIL_REFRESH_TOKEN		= "MailConnector.refreshToken";
	String MAIL_ACCESS_TOKEN		= "MailConnector.accessToken";
	
	String CTE_AUTO							= "auto";
	String CTE_BASE64						= "base64";

	//protocols	
	String PROTOCOL_SMTP						= "SMTP";
	/**
	 * These upper-case names are compared exactly, case included, by MailUtils.getDefaultPort, so
	 * a value such as "smtps" gets -1 there instead of 465.
	 */
	String PROTOCOL_SMTPS					= "SMTPS";
	String PROTOCOL_POP3						= "POP3";
	String PROTOCOL_POP3S					= "POP3S";
	String PROTOCOL_IMAP						= "IMAP";
	String PROTOCOL_IMAPS					= "IMAPS";

	//filter
	String FILTER_CONDITION_CONTAINS			= "filterContains";
	String FILTER_CONDITION_CONTAINS_NOT		= "filterContainsNot";
	/**
	 * Values for the relation between filters, kept apart from the PROP_FILTER_RELATION key name
	 * further down.
	 */
	String FILTER_RELATION_AND				= "AND";
	String FILTER_RELATION_OR				= "OR";
	
	//common propertie names
	String PROP_PROTOCOL						= "EmailProtocol";
	String PROP_DEBUG						= "debug";
	String TYPE_DATA							= "DATA";
	String TYPE_MIME							= "MIME";
	String TYPE_XML							= "XML";
	String TYPE_DIRECTORY					= "DIR";
	String MIME_XML_ENCODING					= "MimeXmlEncoding";
	
	//SMTP
	String SMTP_PROP_INPUT					= "InputStyle";
	String SMTP_PROP_ATTACHMENT				= "sendAsAttachment";
	String SMTP_PROP_ATTACHMENT_NAME			= "attachmentFileName";
	String SMTP_PROP_HOST					= "SMTPServerHost";
	String SMTP_PROP_PORT					= "SMTPServerPort";
	String SMTP_PROP_AUTH					= "authCheckBoxSelected";
	String SMTP_PROP_USER					= "SMTPServerUser";
	/**
	 * The same "Password" string is used by POP3_PROP_PASSWORD and IMAP_PROP_PASSWORD, so all
	 * three protocols read and write one password entry.
	 */
	String SMTP_PROP_PASSWORD				= "Password";
	String SMTP_PROP_TLS						= "useTLS";
	String SMTP_PROP_DSN						= "useDSN";
	String SMTP_PROP_SSL						= "useSSL";
	String SMTP_PROP_SEND_ROOT_EMAIL			= "sendRootEmail";
	String SMTP_PROP_EMAIL_TITLE				= "emailWorkflowTitle";
	String SMTP_PROP_EMAIL_CONTENT			= "emailWorkflowContent";
	String SMTP_PROP_FROM					= "senderEmailAddress";
	String SMTP_PROP_TO						= "receiverEmailAddress";
	String SMTP_PROP_CC						= "receiverEmailAddressCc";
	String SMTP_PROP_BCC						= "receiverEmailAddressBcc";
	String SMTP_PROP_SUBJECT					= "messageSubject";
	String SMTP_PROP_CONTENT_TYPE			= "messageContentType";
	String SMTP_PROP_CONTENT_TRANSFER_ENCODING		= "messageContentTransferEncoding";
	String SMTP_PROP_REPLY_TO				= "replyToEmailAddress";
	String SMTP_PROP_TEXT_ENABLED		 	= "messageTextEnabled";
	String SMTP_PROP_HTML_ENABLED		 	= "messageHtmlEnabled";
	String SMTP_PROP_TEXT		 			= "messageText";
	String SMTP_PROP_MESSAGE_ID			= "messageId";
	
	String SMTP_DEFAULT_ATTACHMENT_NAME		= "Data";
	
	//POP3
	String POP3_PROP_HEADER_ERROR_IGNORE		= "POP3IgnoreHeaderErrors";
	String POP3_PROP_OUTPUT				= "OutputStyle";
	String POP3_PROP_HOST				= "POP3ServerHost";
	String POP3_PROP_USER				= "POP3ServerUser";
	String POP3_PROP_PASSWORD			= "Password";
	String POP3_PROP_PORT				= "POP3ServerPort";
	String POP3_PROP_TOP				= "POP3EnableTOP";
	String POP3_PROP_CAPA				= "POP3EnableCAPA";
	/**
	 * Holds "useTLS", the same string as SMTP_PROP_TLS, so this and the SMTP group share one TLS
	 * flag.
	 */
	String POP3_OR_IMAP_PROP_TLS			= "useTLS";
	String POP3_PROP_DELETE			= "POP3MessageDelete";
	String POP3_PROP_FILTER_HEADER		= "POP3FilterHeader";
	String POP3_PROP_FILTER_CONDITION		= "POP3FilterCondition";
	String POP3_PROP_FILTER_STRING		= "POP3FilterString";
	String POP3_PROP_ATTACHMENT			= "readAttachment";
	/**
	 * Equal to SMTP_PROP_ATTACHMENT_NAME, so sending and reading use one attachment file name
	 * setting.
	 */
	String POP3_PROP_ATTACHMENT_NAME	= "attachmentFileName";
	String POP3_PROP_ATTACHMENT_INDEX	= "attachmentIndex";
	String POP3_PROP_HEADER_LOWERCASE	= "headerLowercase";
	String POP3_PROP_CONTENT_BASE64	= "contentBase64";
	String POP3_PROP_NUMBER_OF_MAILS = "numberOfMails";
	String CORRUPT_MAILS_READ		= "corruptEmailsRead";
	String CORRUPT_MAILS_UNREAD		= "corruptEmailsUnread";
	String POP3_And_IMAP_MAILS_NOT_MARK_AS_READ_IN_DIR = "dontMarkMailAsRead";
	String INDEX_OF_CONTENT_MIME  = "indexContentMime";
	String POP3_PROP_INDEX_WITH_CONTENT = "readIndexWithContent";
	
	//IMAP
	String IMAP_PROP_OUTPUT				= "OutputStyle";
	/**
	 * IMAP_PROP_OUTPUT above holds "OutputStyle" like POP3_PROP_OUTPUT, so both protocols share
	 * one output style setting.
	 */
	String IMAP_PROP_HOST				= "IMAPServerHost";
	String IMAP_PROP_USER				= "IMAPServerUser";
	String IMAP_PROP_PASSWORD			= "Password";
	String IMAP_PROP_PORT				= "IMAPServerPort";
	String IMAP_PROP_DELETE			= "IMAPMessageDelete";
	String IMAP_PROP_COPY				= "IMAPMessageCopy";
	String IMAP_PROP_MOVE				= "IMAPMessageMove";
	String IMAP_MOVE_COPY_DIR_NAME	= "IMAPMoveOrCopyDirName";
	/**
	 * A folder value rather than a setting name, unlike the keys around it.
	 */
	String DEFAULT_FOLDER             = "INBOX";
	String IMAP_FOLDER_NAME			= "IMAPReadFromSubFolder";
	String IMAP_PROP_ATTACHMENT		= "IMAPAttachmentRead";
	/**
	 * Unlike the password and TLS keys, the IMAP attachment keys use their own "IMAP"-prefixed
	 * strings, so they stay separate from the POP3 ones.
	 */
	String IMAP_PROP_ATTACHMENT_NAME	= "IMAPAttachmentFileName";
	String IMAP_PROP_ATTACHMENT_INDEX	= "IMAPAttachmentIndex";
	
	String PROP_IGNORE_SEEN = "IgnoreSeen";
	
	String PROP_FILTER          = "InputFilter";
	String PROP_FILTER_RELATION = "FilterRelation";
	
	String IMAP_PROP_FILTER_HEADER		= "IMAPFilterHeader";
	String IMAP_PROP_FILTER_CONDITION	= "IMAPFilterCondition";
	String IMAP_PROP_FILTER_STRING		= "IMAPFilterString";
	
	String PROP_DISABLE_PLAIN_AUTH = "authPlainDisable"; //default auth plain is enabled. if we disable it, javax mail also uses login.
	String IMAP_DISABLE_PARTIAL_FETCH    = "disablePartialFetch"; //maybe we need this when there are problems with email servers
	
	String RAW_MIME_XML_TAG = "RAW-MIME";
	
	String IMAP_TOKEN_LOGIN_SELECTED = "tokenLogin";
	String IMAP_OR_SMTP_PROP_TOKEN	= "Token"; 
	String SMTP_PROP_OAUTH = "oauthCheckBoxSelected";
	String ERROR_OAUTH = "error";
	
	String MONITOR_OAUTH = "monitor";
	
	String MONITORING_PROP_EMAIL_TITLE			= "emailMonitoringTitle";
	String MONITORING_PROP_EMAIL_CONTENT		= "emailMonitoringContent";
	
	
}

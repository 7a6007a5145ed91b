/*
 * Sends or fetches mail for a workflow module: depending on EmailProtocol and the InputConnector
 * flag, execute either builds and sends one message over SMTP or SMTPS, or reads a POP3 or IMAP
 * mailbox into the first output stream. Before either path runs, execute loads the module
 * properties into the shared pHandler field and resolves secrets, the TLS protocol list and any
 * OAuth2 token, so every private helper depends on that setup. IMAP reuses the POP3 read path
 * after its IMAP* properties are copied onto POP3* names. Message details and tokens go into the
 * second property stream, which execute saves to the second property output.
 */
package com.velnonex.ibis.plugins.mail;

import com.velnonex.ibis.configuration.oauth2.OAuth2ExternalTokenGenerator;
import com.velnonex.ibis.configuration.oauth2.OAuth2ExternalTokenGeneratorFactory;
import com.velnonex.ibis.configuration.oauth2.OAuth2Token;
import com.velnonex.ibis.plugins.IBISBaseConnector;
import com.velnonex.ibis.plugins.IBISModuleVariableInfo;
import com.velnonex.ibis.plugins.I_IBIS_KeymanagerInterface;
import com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider;
import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.smime.IBISSMIME;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.CredentialType;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.SSLConfigUtil;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.cipherdecipher.CipherDecipherService;
import com.velnonex.ibis.utils.mime.IBISMimeMessage;
import com.velnonex.ibis.utils.mime.MIMEUtils;
import com.velnonex.ibis.utils.mime.SMIMEKeyHandler;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.sun.mail.iap.BadCommandException;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.pop3.POP3Message;
import com.sun.mail.smtp.SMTPAddressFailedException;
import com.sun.mail.util.MailSSLSocketFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.activation.MimeType;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.search.AndTerm;
import javax.mail.search.FlagTerm;
import javax.mail.search.HeaderTerm;
import javax.mail.search.MessageIDTerm;
import javax.mail.search.NotTerm;
import javax.mail.search.OrTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SubjectTerm;
import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.mail.smime.SMIMEException;
import org.dom4j.CDATA;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailConnector implements I_IBIS_SC_PluginInterface, I_IBIS_KeymanagerInterface, I_IBIS_ModuleVariablesInfoProvider, MailStatics {

  private static final Logger LOGGER = LoggerFactory.getLogger(MailConnector.class);
  /**
   * Class name given as the socket factory class for POP3, IMAP, SMTP and SMTPS sessions, so
   * JavaMail loads it by name rather than using its own default factory.
   */
  public static final String CONDITIONAL_SSLSOCKET_FACTORY = "com.velnonex.ibis.utils.ssl.ConditionalSSLSocketFactory";
  public static final String SOCKET_FACTORY_FALLBACK = "false";
  /**
   * Assigned to mail.imap.partialfetch when disablePartialFetch is true (its default), so IMAP
   * bodies are fetched in one piece instead of in chunks.
   */
  public static final String IMAP_PARTIAL_FETCH = "false";
  /**
   * Assigned to mail.mime.address.strict only for POP3 reads with POP3IgnoreHeaderErrors set, so
   * malformed address headers are parsed leniently instead of failing.
   */
  public static final String MIME_ADDRESS_STRICT = "false";
  public static final String FALSE_STRING = "false";
  public static final String IS_PROCESS_ID = "ISProcessId";
  public static final String INPUT_CONNECTOR = "InputConnector";
  public static final String HEADER_ELEMENT = "Header";
  public static final String VALUE = "value";
  public static final String SERVER_URL = "serverUrl";
  public static final String CHARSET = "charset";
  public static final String ERROR_IN_E_MAIL_CONNECTOR = "ErrorInEMailConnector";
  public static final String USER_NAME = "userName";
  /**
   * Prefix shared by the OAuth2 module property keys; combined with client_secret, password and
   * username to form the keys this class reads and overwrites.
   */
  public static final String OAUTH_PROPERTY = "OAUTH_PROPERTY.";
  public static final String XOAUTH_2 = "XOAUTH2";
  /**
   * Name of an environment variable; only when it holds exactly "false" is the SSL server identity
   * check turned off for IMAPS, POP3S and SMTPS sessions.
   */
  private static final String CHECK_SERVER_IDENTITY = "checkserveridentity";
  /**
   * Module properties of the current execute call. Secret resolution, token generation and the
   * read path all read it and write back into it, for example deciphered passwords and the
   * rewritten EmailProtocol, so later steps see the earlier steps' changes.
   */
  private IBISPropertyHandler pHandler;
  /**
   * Read-path switches filled in by performPOP3 after the search and read by readDirectory,
   * convertMessagesToRawMime and deleteInvokedMail; copy and move only have an effect when
   * isIMAPProtocol is true.
   */
  private boolean isIMAPProtocol = false;
  private boolean deleteMsg = false;
  private boolean copyMsg = false;
  private boolean moveMsg = false;
  /**
   * True only for DIR output with dontMarkMailAsRead set; it makes the folder open read-only and
   * makes deleteInvokedMail reopen it writable just to flag a moved message.
   */
  private boolean unreadDirectoryContentFlag = false;
  private String copyOrMoveDirectoryPath = "";
  /**
   * Whitespace-separated TLS protocol list chosen in execute; it becomes the ssl.protocols
   * property for IMAPS, POP3S and SMTPS sessions.
   */
  private String configuredTLSVersion = "";
  /**
   * Tab-separated list used when neither the module nor the server configuration names any TLS
   * versions; JavaMail accepts any whitespace between protocol names.
   */
  private static final String DEFAULT_TLS_SUPPORTED_VERSION = "TLSv1\tTLSv1.1\tTLSv1.2";
  private static final String OAUTH_PROPERTY_CLIENT_SECRET = OAUTH_PROPERTY + "client_secret";
  private static final String OAUTH_PROPERTY_CLIENT_PASS = OAUTH_PROPERTY + "password";
  private static final String SMTP_ERROR_OAUTH = "SMTPErrorOAuthProperties";
  private static final String MONITORING_OAUTH = "MonitoringOAuth";
  private static final String MONITORING_PASS = "MonitoringPassword";
  private static final String ERROR_PASS = "ErrorPassword";
  /**
   * Used only to test whether a stored secret is in ciphered form before it is deciphered; plain
   * values are passed through unchanged.
   */
  private final CipherDecipherService cipherDecipherService = new CipherDecipherService();
  /**
   * Set to true by performPOP3 when a copy or move of the single fetched message fails or when
   * reading throws; its finally block checks it to avoid flagging that message for deletion.
   */
  boolean failed;

  /**
   * Constructor
   */
  public MailConnector() {
  }

  @Override
  public String getSystemConnectionIdentifier(String moduleId, String moduleName, IBISPluginPropertyHandler propertyHandler) throws VelnonexException {

    // The identifier always starts with "MAIL_"; the suffix is the host of the server matching the
    // protocol, or the module id. Example: protocol "imap" with IMAPServerHost set gives "MAIL_"
    // plus whatever IBISBaseConnector.getHostName returns for that host.
    String scIdentifier = "MAIL_";

    String protocol = propertyHandler.getProperty("EmailProtocol");
    // A missing or empty protocol falls back to the module id, so such modules never share an
    // identifier.
    if (protocol == null || "".equalsIgnoreCase(protocol)) {
      scIdentifier += moduleId;
    } else {
      if (protocol.equalsIgnoreCase("POP3")) {
        String serverName = propertyHandler.getProperty("POP3ServerHost");
        // When the host property is empty, nothing is appended and the identifier stays "MAIL_".
        if (serverName != null && !"".equalsIgnoreCase(serverName)) {
          scIdentifier += IBISBaseConnector.getHostName(serverName);
        }
      } else if (protocol.equalsIgnoreCase("IMAP")) {
        String serverName = propertyHandler.getProperty("IMAPServerHost");
        if (serverName != null && !"".equalsIgnoreCase(serverName)) {
          scIdentifier += IBISBaseConnector.getHostName(serverName);
        }
      } else if (protocol.equalsIgnoreCase("SMTP")) {
        String serverName = propertyHandler.getProperty("SMTPServerHost");
        if (serverName != null && !"".equalsIgnoreCase(serverName)) {
          scIdentifier += IBISBaseConnector.getHostName(serverName);
        }
      } else {
        scIdentifier += moduleId;
      }
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("getSystemConnectionIdentifier: return scIdentifier={}", scIdentifier);
    }

    return scIdentifier;
  } // getSystemConnectionIdentifier

  @Override
  public HashMap<String, String> getSystemConnectionServerDetails(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {

    // Builds the serverUrl as protocol plus underscore plus host, keeping the protocol text as
    // configured. Example: protocol "IMAPS" and host "mx1" give serverUrl "IMAPS_mx1" and the IMAP
    // user as userName. SMTP variants give no userName, and keys whose value stays empty are not
    // put into the map at all.
    HashMap<String, String> serverDetails = new HashMap<String, String>();

    String serverName = "";
    String userName = "";

    String protocol = propertyHandler.getProperty("EmailProtocol");

    if (!protocol.isEmpty()) {

      if ("POP3".equalsIgnoreCase(protocol) || "POP3S".equalsIgnoreCase(protocol)) {
        serverName = protocol + "_" + propertyHandler.getProperty("POP3ServerHost");
        userName = propertyHandler.getProperty("POP3ServerUser");
      } else if ("IMAP".equalsIgnoreCase(protocol) || "IMAPS".equalsIgnoreCase(protocol)) {
        serverName = protocol + "_" + propertyHandler.getProperty("IMAPServerHost");
        userName = propertyHandler.getProperty("IMAPServerUser");
      } else if ("SMTP".equalsIgnoreCase(protocol) || "SMTPS".equalsIgnoreCase(protocol)) {
        serverName = protocol + "_" + propertyHandler.getProperty("SMTPServerHost");
      }
    }

    if (!serverName.isEmpty()) {
      serverDetails.put(SERVER_URL, serverName);
    }

    if (!userName.isEmpty()) {
      serverDetails.put(USER_NAME, userName);
    }

    return serverDetails;
  }

  @Override
  public HashMap<String, String> updateSystemConnectorResourceSettings(HashMap<String, String> linkedSCDetails, MapProperty resourceSettingsProperty) throws VelnonexException {

    // Reverses getSystemConnectionServerDetails: the protocol is the text before the first
    // underscore of serverUrl, and each matching host or user setting overwrites the entry in the
    // passed map, which is returned after being changed in place.
    List<String> settingsList = resourceSettingsProperty.getPropertyNames();

    String serverName = linkedSCDetails.get("serverUrl");

    String protocol = "";

    // Without an underscore the protocol stays empty; it then fails the POP3, IMAP and SMTP checks
    // below, so the map comes back unchanged. Example: "POP3S_mx1" yields protocol "POP3S" and a
    // new POP3ServerHost value "mx2" becomes serverUrl "POP3S_mx2".
    if (StringUtil.isSet(serverName) && serverName.contains("_")) {
      protocol = serverName.split("_")[0];
    }

    for (int i = 0; i < settingsList.size(); i++) {
      String propertyName = settingsList.get(i);
      IBISProperty property = resourceSettingsProperty.get(propertyName);
      String propertyValue = property.getStringValue();

      LOGGER.debug("{}.)found propertyName={}, propertyValue={}", i, propertyName, propertyValue);

      // SMTP variants have no user property, so only their host is carried over.
      if (!("POP3".equalsIgnoreCase(protocol) || "POP3S".equalsIgnoreCase(protocol))) {
        if ("IMAP".equalsIgnoreCase(protocol) || "IMAPS".equalsIgnoreCase(protocol)) {

          if ("IMAPServerHost".equals(propertyName)) {
            linkedSCDetails.put(SERVER_URL, protocol + "_" + propertyValue);
          }

          if ("IMAPServerUser".equals(propertyName)) {
            linkedSCDetails.put(USER_NAME, propertyValue);
          }

        } else if (("SMTP".equalsIgnoreCase(protocol) || "SMTPS".equalsIgnoreCase(protocol)) && "SMTPServerHost".equals(propertyName)) {
          linkedSCDetails.put(SERVER_URL, protocol + "_" + propertyValue);
        }

      } else {
        if ("POP3ServerHost".equals(propertyName)) {
          linkedSCDetails.put(SERVER_URL, protocol + "_" + propertyValue);
        }

        if (("POP3ServerUser".equals(propertyName))) {
          linkedSCDetails.put(USER_NAME, propertyValue);
        }
      }

    }

    return linkedSCDetails;
  }

  @Override
  public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages, OutputStream[] propertyOutputMessages) throws VelnonexException {

    LOGGER.debug("IBISEmailConnector.execute");
    // The first property stream holds the module properties and must be present; the second,
    // holding workflow system properties, is read later on both paths.
    if (propertyMessages == null || propertyMessages.length == 0 || propertyMessages[0] == null) {
      throw new VelnonexException("MissingPropertyMessage");
    }

    this.pHandler = new IBISPropertyHandler(propertyMessages[0]);

    // Secrets must be resolved before token generation and before any connection, because those
    // steps read the deciphered values written back into pHandler.
    setEmailSecrets();

    // TLS versions are taken from the module property first, then from the server configuration
    // when it is initialized, and the built-in default applies when both give an empty value.
    if (pHandler.getProperty("MailConnectorSupportedTLSversion") != null) {
      configuredTLSVersion = String.valueOf(pHandler.getProperty("MailConnectorSupportedTLSversion"));
    } else if (ServerConfiguration.isInitialized()) {
      configuredTLSVersion = ServerConfiguration.getSupportedTLSVersionInMail(); 
    }

    if (StringUtil.isNotSet(configuredTLSVersion)) {
      this.configuredTLSVersion = DEFAULT_TLS_SUPPORTED_VERSION;
      LOGGER.debug("Default TLS supported versions reset :: {}", this.configuredTLSVersion);
    }

    String protocol = pHandler.getProperty("EmailProtocol");
    if (protocol == null) {
      throw new VelnonexException("MissingEmailProtocolProperty");
    }

    // Only the case where both stream arrays are null is rejected here; a null output array is
    // caught again inside each branch.
    if (outputMessages == null && inputMessages == null) {
      throw new VelnonexException("MissingOutputInputMessage");
    }

    try {

      // Sending happens only for an output connector with SMTP or SMTPS; every other combination,
      // including an input connector set to SMTP, takes the read branch.
      boolean inputConnector = pHandler.getBoolProperty(INPUT_CONNECTOR);

      LOGGER.debug("Protocol {}", protocol);

      if (!inputConnector && (pHandler.isProperty("EmailProtocol", "SMTP") || pHandler.isProperty("EmailProtocol", "SMTPS"))) {
        // The token step writes the access and refresh tokens into the system properties, which
        // performSMTP also fills with the sent Message-ID before they are saved.
        IBISPropertyHandler workflowSystemProperties = new IBISPropertyHandler(propertyMessages[1]);
        validateAndAccessAuthorizationServer(workflowSystemProperties);

        if (outputMessages == null) {
          throw new VelnonexException("MissingOutputStreamForPOP3");
        }

        performSMTP(pHandler, inputMessages, workflowSystemProperties, outputMessages[0], configuredTLSVersion);
        workflowSystemProperties.save(propertyOutputMessages[1]);
      } else {

        if (outputMessages == null) {
          throw new VelnonexException("MissingOutputStreamForPOP3");
        }

        if (outputMessages[0] == null) {
          throw new VelnonexException("MissingOutputForPOP3");
        }

        IBISPropertyHandler workflowSystemProperties = new IBISPropertyHandler(propertyMessages[1]);

        // IMAP and IMAPS go through performIMAP, which copies properties and then calls
        // performPOP3; any other protocol calls performPOP3 directly.
        if (pHandler.isProperty("EmailProtocol", "IMAP") || pHandler.isProperty("EmailProtocol", "IMAPS")) {
          validateAndAccessAuthorizationServer(workflowSystemProperties);
          performIMAP(workflowSystemProperties, outputMessages[0]);
        } else {
          validateAndAccessAuthorizationServer(workflowSystemProperties);
          performPOP3(workflowSystemProperties, outputMessages[0]);
        }

        workflowSystemProperties.save(propertyOutputMessages[1]);
      }

      // The output stream is flushed and closed here on success, so neither path may write to it
      // after returning.
      outputMessages[0].flush();
      outputMessages[0].close();

    } catch (VelnonexException ie) {
      LOGGER.debug("Velnonex Exception: ", ie);
      throw ie;
    } catch (Exception ie) {
      LOGGER.debug("Exception: ", ie);
      throw new VelnonexException(ERROR_IN_E_MAIL_CONNECTOR, ie);
    }
  }

  private void setEmailSecrets() {
    // Chooses where secrets come from: modules flagged "error" use the server's SMTPProperties,
    // modules flagged "monitor" use MonitoringSMTPProperties, and all others only decipher their
    // own values in place.
    if (StringUtil.isSet(pHandler.getProperty("error")) && pHandler.getProperty("error").equals("true")) {
      setEmailErrorSecret();
    } else if (StringUtil.isSet(pHandler.getProperty("monitor")) && pHandler.getProperty("monitor").equals("true")) {
      setMonitoringEmailSecret();
    } else {
      setPasswordSecret();
    }
  }

  private void setEmailErrorSecret() {

    // Server-wide SMTP settings; they supply the password or OAuth values whenever the module
    // leaves them empty or marked.
    IBISProperty smtpProperties = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getAllProperties().get("SMTPProperties");

    // Basic auth takes precedence; when neither authCheckBoxSelected nor isOAuth2Selected is
    // "true", no secret is changed.
    if (pHandler.getProperty("authCheckBoxSelected").equals("true")) {

      setBasicEmailPassword(smtpProperties);

    } else if (pHandler.getProperty("isOAuth2Selected").equals("true")) {

      // With neither an OAuth client secret nor an OAuth password in the module, both come from
      // the stored SMTPErrorOAuthProperties map; otherwise the marked values are replaced first
      // and everything is then deciphered.
      if (!StringUtil.isSet(pHandler.getProperty(OAUTH_PROPERTY_CLIENT_SECRET)) && !StringUtil.isSet(pHandler.getProperty(OAUTH_PROPERTY_CLIENT_PASS))) {
        if (((MapProperty) smtpProperties).get(SMTP_ERROR_OAUTH) != null) {
          Object smtpProperty = ((MapProperty) smtpProperties).get(SMTP_ERROR_OAUTH).getValue();
          @SuppressWarnings("unchecked")
          Map<String, String> trimmedPropertyMap = (Map<String, String>) smtpProperty;
          setCachePasswordSecret(trimmedPropertyMap);
        }
      } else {
        setEmailSecretKeysForDummyValues(smtpProperties);
        setPasswordSecret();
      }
    }
  }

  private void setEmailSecretKeysForDummyValues(IBISProperty smtpProperties) {

    // Only a value equal to the literal marker "**()**" is replaced from the stored map; any other
    // value the module holds is kept and later deciphered by setPasswordSecret.
    if (StringUtil.isSet(pHandler.getProperty(OAUTH_PROPERTY_CLIENT_SECRET))
        && pHandler.getProperty(OAUTH_PROPERTY_CLIENT_SECRET).equals("**()**")) {
      setClientEmailSecretKey(smtpProperties);
    }

    if (StringUtil.isSet(pHandler.getProperty(OAUTH_PROPERTY_CLIENT_PASS))
        && pHandler.getProperty(OAUTH_PROPERTY_CLIENT_PASS).equals("**()**")) {
      setClientEmailPassKey(smtpProperties);
    }
  }

  /**
   * Copies the stored OAuth password into pHandler, deciphering it when the cipher service
   * recognises it; a missing map or key leaves the module value untouched.
   */
  private void setClientEmailPassKey(IBISProperty smtpProperties) {
    if (((MapProperty) smtpProperties).get(SMTP_ERROR_OAUTH) != null) {
      Object smtpProperty = ((MapProperty) smtpProperties).get(SMTP_ERROR_OAUTH).getValue();
      @SuppressWarnings("unchecked")
      Map<String, String> trimmedPropertyMap = (Map<String, String>) smtpProperty;

      if (trimmedPropertyMap.containsKey(OAUTH_PROPERTY_CLIENT_PASS)) {
        if (isCipheredWithAlgorithm(trimmedPropertyMap.get(OAUTH_PROPERTY_CLIENT_PASS))) {
          pHandler.setProperty(OAUTH_PROPERTY_CLIENT_PASS, PropertyHelper.decipherPassword(trimmedPropertyMap.get(OAUTH_PROPERTY_CLIENT_PASS)));
        } else {
          pHandler.setProperty(OAUTH_PROPERTY_CLIENT_PASS, trimmedPropertyMap.get(OAUTH_PROPERTY_CLIENT_PASS));
        }
      }
    }
  }

  /**
   * Decides between deciphering and copying a value as is for every secret handled by this class.
   */
  private boolean isCipheredWithAlgorithm(String cipherPassword) {
    return cipherDecipherService.isCipheredWithAlgorithm(cipherPassword);
  }

  /**
   * Same as setClientEmailPassKey but for the OAuth client secret in SMTPErrorOAuthProperties.
   */
  private void setClientEmailSecretKey(IBISProperty smtpProperties) {

    if (((MapProperty) smtpProperties).get(SMTP_ERROR_OAUTH) != null) {
      Object smtpProperty = ((MapProperty) smtpProperties).get(SMTP_ERROR_OAUTH).getValue();
      @SuppressWarnings("unchecked")
      Map<String, String> trimmedPropertyMap = (Map<String, String>) smtpProperty;

      if (trimmedPropertyMap.containsKey(OAUTH_PROPERTY_CLIENT_SECRET)) {
        if (isCipheredWithAlgorithm(trimmedPropertyMap.get(OAUTH_PROPERTY_CLIENT_SECRET))) {
          pHandler.setProperty(OAUTH_PROPERTY_CLIENT_SECRET, PropertyHelper.decipherPassword(trimmedPropertyMap.get(OAUTH_PROPERTY_CLIENT_SECRET)));
        } else {
          pHandler.setProperty(OAUTH_PROPERTY_CLIENT_SECRET, trimmedPropertyMap.get(OAUTH_PROPERTY_CLIENT_SECRET));
        }
      }
    }
  }

  /**
   * A module password wins over the stored one; only when it is empty is ErrorPassword from the
   * server SMTP settings used. Either value is deciphered only if it is in ciphered form.
   */
  private void setBasicEmailPassword(IBISProperty smtpProperties) {
    if (StringUtil.isSet(pHandler.getProperty("Password"))) {
      if (isCipheredWithAlgorithm(pHandler.getProperty("Password"))) {
        pHandler.setProperty("Password", PropertyHelper.decipherPassword(pHandler.getProperty("Password")));
      } else {
        pHandler.setProperty("Password", pHandler.getProperty("Password"));
      }
    } else {
      if (isCipheredWithAlgorithm(((MapProperty) smtpProperties).get(ERROR_PASS).getStringValue())) {
        pHandler.setProperty("Password", PropertyHelper.decipherPassword(((MapProperty) smtpProperties).get(ERROR_PASS).getStringValue()));
      } else {
        pHandler.setProperty("Password", ((MapProperty) smtpProperties).get(ERROR_PASS).getStringValue());
      }
    }
  }

  /**
   * Monitoring counterpart of setBasicEmailPassword, falling back to MonitoringPassword when the
   * module password is empty.
   */
  private void setBasicEmailMonitoringPassword(IBISProperty smtpProperties) {
    if (StringUtil.isSet(pHandler.getProperty("Password"))) {
      if (isCipheredWithAlgorithm(pHandler.getProperty("Password"))) {
        pHandler.setProperty("Password", PropertyHelper.decipherPassword(pHandler.getProperty("Password")));
      } else {
        pHandler.setProperty("Password", pHandler.getProperty("Password"));
      }
    } else {
      if (isCipheredWithAlgorithm(((MapProperty) smtpProperties).get(MONITORING_PASS).getStringValue())) {
        pHandler.setProperty("Password", PropertyHelper.decipherPassword(((MapProperty) smtpProperties).get(MONITORING_PASS).getStringValue()));
      } else {
        pHandler.setProperty("Password", ((MapProperty) smtpProperties).get(MONITORING_PASS).getStringValue());
      }
    }
  }

  /**
   * Mirrors setEmailErrorSecret, but reads MonitoringSMTPProperties and its MonitoringOAuth map.
   */
  private void setMonitoringEmailSecret() {

    IBISProperty monitoringProperties = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getAllProperties().get("MonitoringSMTPProperties");

    if (pHandler.getProperty("authCheckBoxSelected").equals("true")) {

      setBasicEmailMonitoringPassword(monitoringProperties);

    } else if (pHandler.getProperty("isOAuth2Selected").equals("true")) {

      if (!StringUtil.isSet(pHandler.getProperty(OAUTH_PROPERTY_CLIENT_SECRET)) && !StringUtil.isSet(pHandler.getProperty(OAUTH_PROPERTY_CLIENT_PASS))) {

        if (((MapProperty) monitoringProperties).get(MONITORING_OAUTH) != null) {

          Object smtpProperty = ((MapProperty) monitoringProperties).get(MONITORING_OAUTH).getValue();
          @SuppressWarnings("unchecked")
          Map<String, String> trimmedPropertyMap = (Map<String, String>) smtpProperty;
          setCachePasswordSecret(trimmedPropertyMap);
        }
      } else {
        setSecretKeysForDummyValues(monitoringProperties);
        setPasswordSecret();
      }
    }
  }

  /**
   * Monitoring counterpart of setEmailSecretKeysForDummyValues: each OAuth value equal to "**()**"
   * is replaced from MonitoringOAuth.
   */
  private void setSecretKeysForDummyValues(IBISProperty monitoringProperties) {

    if (StringUtil.isSet(pHandler.getProperty(OAUTH_PROPERTY_CLIENT_SECRET))
        && pHandler.getProperty(OAUTH_PROPERTY_CLIENT_SECRET).equals("**()**")) {
      setClientMonitoringSecretKey(monitoringProperties);
    }

    if (StringUtil.isSet(pHandler.getProperty(OAUTH_PROPERTY_CLIENT_PASS)) && pHandler.getProperty(OAUTH_PROPERTY_CLIENT_PASS).equals("**()**")) {
      setClientMonitoringPassKey(monitoringProperties);
    }
  }

  /**
   * Copies the OAuth password from the MonitoringOAuth map, deciphering it when it is ciphered; a
   * missing map or key changes nothing.
   */
  private void setClientMonitoringPassKey(IBISProperty monitoringProperties) {

    if (((MapProperty) monitoringProperties).get(MONITORING_OAUTH) != null) {
      Object smtpProperty = ((MapProperty) monitoringProperties).get(MONITORING_OAUTH).getValue();
      @SuppressWarnings("unchecked")
      Map<String, String> trimmedPropertyMap = (Map<String, String>) smtpProperty;

      if (trimmedPropertyMap.containsKey(OAUTH_PROPERTY_CLIENT_PASS)) {

        if (isCipheredWithAlgorithm(trimmedPropertyMap.get(OAUTH_PROPERTY_CLIENT_PASS))) {
          pHandler.setProperty(OAUTH_PROPERTY_CLIENT_PASS, PropertyHelper.decipherPassword(trimmedPropertyMap.get(OAUTH_PROPERTY_CLIENT_PASS)));
        } else {
          pHandler.setProperty(OAUTH_PROPERTY_CLIENT_PASS, trimmedPropertyMap.get(OAUTH_PROPERTY_CLIENT_PASS));
        }
      }
    }
  }

  /**
   * Loads both OAuth values from a stored map into pHandler; each key is handled on its own, so a
   * map with only one of them sets only that one.
   */
  private void setCachePasswordSecret(Map<String, String> trimmedPropertyMap) {

    if (trimmedPropertyMap.containsKey(OAUTH_PROPERTY_CLIENT_PASS)) {

      if (isCipheredWithAlgorithm(trimmedPropertyMap.get(OAUTH_PROPERTY_CLIENT_PASS))) {
        pHandler.setProperty(OAUTH_PROPERTY_CLIENT_PASS, PropertyHelper.decipherPassword(trimmedPropertyMap.get(OAUTH_PROPERTY_CLIENT_PASS)));
      } else {
        pHandler.setProperty(OAUTH_PROPERTY_CLIENT_PASS, trimmedPropertyMap.get(OAUTH_PROPERTY_CLIENT_PASS));
      }
    }

    if (trimmedPropertyMap.containsKey(OAUTH_PROPERTY_CLIENT_SECRET)) {

      if (isCipheredWithAlgorithm(trimmedPropertyMap.get(OAUTH_PROPERTY_CLIENT_SECRET))) {
        pHandler.setProperty(OAUTH_PROPERTY_CLIENT_SECRET, PropertyHelper.decipherPassword(trimmedPropertyMap.get(OAUTH_PROPERTY_CLIENT_SECRET)));
      } else {
        pHandler.setProperty(OAUTH_PROPERTY_CLIENT_SECRET, trimmedPropertyMap.get(OAUTH_PROPERTY_CLIENT_SECRET));
      }
    }
  }

  /**
   * Deciphers the OAuth client secret, the OAuth password and the basic Password in place when
   * they are set and ciphered; empty values are left as they are, and plain values are written
   * back unchanged.
   */
  private void setPasswordSecret() {

    if (StringUtil.isSet(pHandler.getProperty(OAUTH_PROPERTY_CLIENT_SECRET))) {
      if (isCipheredWithAlgorithm(pHandler.getProperty(OAUTH_PROPERTY_CLIENT_SECRET))) {
        pHandler.setProperty(OAUTH_PROPERTY_CLIENT_SECRET, PropertyHelper.decipherPassword(pHandler.getProperty(OAUTH_PROPERTY_CLIENT_SECRET)));
      } else {
        pHandler.setProperty(OAUTH_PROPERTY_CLIENT_SECRET, pHandler.getProperty(OAUTH_PROPERTY_CLIENT_SECRET));
      }
    }

    if (StringUtil.isSet(pHandler.getProperty(OAUTH_PROPERTY_CLIENT_PASS))) {
      if (isCipheredWithAlgorithm(pHandler.getProperty(OAUTH_PROPERTY_CLIENT_PASS))) {
        pHandler.setProperty(OAUTH_PROPERTY_CLIENT_PASS, PropertyHelper.decipherPassword(pHandler.getProperty(OAUTH_PROPERTY_CLIENT_PASS)));
      } else {
        pHandler.setProperty(OAUTH_PROPERTY_CLIENT_PASS, pHandler.getProperty(OAUTH_PROPERTY_CLIENT_PASS));
      }
    }

    if (StringUtil.isSet(pHandler.getProperty("Password"))) {
      if (isCipheredWithAlgorithm(pHandler.getProperty("Password"))) {
        pHandler.setProperty("Password", PropertyHelper.decipherPassword(pHandler.getProperty("Password")));
      } else {
        pHandler.setProperty("Password", pHandler.getProperty("Password"));
      }
    }
  }

  /**
   * Copies the OAuth client secret from the MonitoringOAuth map, deciphering it when it is
   * ciphered.
   */
  private void setClientMonitoringSecretKey(IBISProperty monitoringProperties) {
    if (((MapProperty) monitoringProperties).get(MONITORING_OAUTH) != null) {
      Object smtpProperty = ((MapProperty) monitoringProperties).get(MONITORING_OAUTH).getValue();
      @SuppressWarnings("unchecked")
      Map<String, String> trimmedPropertyMap = (Map<String, String>) smtpProperty;

      if (trimmedPropertyMap.containsKey(OAUTH_PROPERTY_CLIENT_SECRET)) {

        if (isCipheredWithAlgorithm(trimmedPropertyMap.get(OAUTH_PROPERTY_CLIENT_SECRET))) {
          pHandler.setProperty(OAUTH_PROPERTY_CLIENT_SECRET, PropertyHelper.decipherPassword(trimmedPropertyMap.get(OAUTH_PROPERTY_CLIENT_SECRET)));
        } else {
          pHandler.setProperty(OAUTH_PROPERTY_CLIENT_SECRET, trimmedPropertyMap.get(OAUTH_PROPERTY_CLIENT_SECRET));
        }
      }
    }
  }

  private void validateAndAccessAuthorizationServer(IBISPropertyHandler workflowSystemProperties) throws VelnonexException {

    // Runs only for OAuth2 modules; pHandler then holds a usable "Token", which the connect
    // methods pass as the password.
    if (pHandler.getBoolProperty("isOAuth2Selected")) {

      LOGGER.debug("Grant type is {}", pHandler.getProperty("PROPERTY_OAUTH_GRANT_TYPE"));

      generateAccessAndRefreshTokensOnGrantType();

      // Stores the tokens under the same MailConnector.* keys that
      // generateAccessAndRefreshTokensOnGrantType looks up in the module properties.
      workflowSystemProperties.setProperty("MailConnector.accessToken", pHandler.getProperty("Token"));
      workflowSystemProperties.setProperty("MailConnector.refreshToken", pHandler.getProperty("PROPERTY_OAUTH_REFRESH_TOKEN"));
    }
  }

  private void generateAccessAndRefreshTokensOnGrantType() throws VelnonexException {

    // An access token already in the properties is used as is, without contacting the
    // authorization server.
    String accessToken = pHandler.getProperty("MailConnector.accessToken");
    String refreshToken = pHandler.getProperty("MailConnector.refreshToken");

    if (accessToken != null && !accessToken.isEmpty()) {
      pHandler.setProperty("Token", accessToken);
    } else {
      // The refresh token is copied under the key the token generator reads, before the generator
      // is built from a wrapper around pHandler.
      if (refreshToken != null && !refreshToken.isEmpty()) {
        pHandler.setProperty("PROPERTY_OAUTH_REFRESH_TOKEN", refreshToken);
      }

      OAuth2ExternalTokenGenerator oauth2ExternalTokenGenerator = new OAuth2ExternalTokenGeneratorFactory(new IBISPluginPropertyHandler(pHandler)).tokenGenerator();
      OAuth2Token oAuth2Tokens = oauth2ExternalTokenGenerator.generateToken();

      // Only the access token is written back here; the refresh token the system properties
      // receive is whatever PROPERTY_OAUTH_REFRESH_TOKEN holds afterwards.
      pHandler.setProperty("Token", oAuth2Tokens.getAccessToken());
    }
  }

  private void performIMAP(IBISPropertyHandler sHandler, OutputStream outputMessage) throws Exception {
    LOGGER.info("IBISEmailConnector.performIMAP");

    // In case of IMAP all of the POP3 operations are implicitly fulfilled too
    // !!!
    // For sake of simplicity the properties are copied to be able to reuse the
    // otherwise common POP3 method
    // Beware of name collisions !!!

    pHandler.setProperty("IMAPReadFromSubFolder", pHandler.getProperty("IMAPReadFromSubFolder"));
    // Every later read of POP3ServerHost, POP3ServerUser, POP3MessageDelete, filters, attachment
    // settings and port now sees the IMAP values, and any POP3 values in the module are
    // overwritten. The port falls back to the IMAP default, which connectToMailServer needs on the
    // OAuth path because it parses the port without a default.
    pHandler.setProperty("POP3ServerHost", pHandler.getProperty("IMAPServerHost"));
    pHandler.setProperty("POP3ServerUser", pHandler.getProperty("IMAPServerUser"));
    pHandler.setProperty("POP3MessageDelete", pHandler.getProperty("IMAPMessageDelete"));
    pHandler.setProperty("IMAPMessageCopy", pHandler.getProperty("IMAPMessageCopy"));
    pHandler.setProperty("IMAPMessageMove", pHandler.getProperty("IMAPMessageMove"));
    pHandler.setProperty("IMAPMoveOrCopyDirName", pHandler.getProperty("IMAPMoveOrCopyDirName"));
    pHandler.setProperty("POP3FilterHeader", pHandler.getProperty("IMAPFilterHeader"));
    pHandler.setProperty("POP3FilterCondition", pHandler.getProperty("IMAPFilterCondition"));
    pHandler.setProperty("POP3FilterString", pHandler.getProperty("IMAPFilterString"));
    pHandler.setProperty("readAttachment", pHandler.getProperty("IMAPAttachmentRead"));
    pHandler.setProperty("attachmentFileName", pHandler.getProperty("IMAPAttachmentFileName"));
    pHandler.setProperty("attachmentIndex", pHandler.getProperty("IMAPAttachmentIndex"));
    pHandler.setProperty("POP3ServerPort", pHandler.getProperty("IMAPServerPort", MailUtils.getDefaultPort("IMAP")));

    performPOP3(sHandler, outputMessage);
  }

  /*
   * Reads the messages (headers only or with content) and writes them as an XML
   * document to the output stream.
   */
  private void readDirectory(OutputStream outputStream, Folder folder, Message[] messages, boolean withContent, boolean deleteMsg, boolean isContentWithMime)
      throws Exception {

    // Writes every selected message into one XML document: either raw MIME text per message, or a
    // parsed IBISMime node per message. Deleting, copying and moving happen per message as it is
    // processed.
    LOGGER.info("IBISEmailConnector.readDirectory withContent:{}", withContent);

    Document doc = DocumentHelper.createDocument();
    // An encoding set here only labels the document; the writer below picks the encoding used for
    // the bytes.
    String xmlEncoding = pHandler.getProperty("MimeXmlEncoding");
    if (StringUtil.isSet(xmlEncoding)) {
      doc.setXMLEncoding(xmlEncoding);
    }

    // Raw style wraps each message's full source in a CDATA node under IBISRAWMimes; conversion
    // and the copy, move and delete handling happen in convertMessagesToRawMime.
    if (isContentWithMime) {
      Element root = doc.addElement("IBISRAWMimes");

      convertMessagesToRawMime(root, messages, folder, deleteMsg, copyMsg, moveMsg, copyOrMoveDirectoryPath, isIMAPProtocol);
      // ISO-8859-1 is the byte encoding of the writer whenever MimeXmlEncoding is not set.
      xmlEncoding = pHandler.getProperty("MimeXmlEncoding", "ISO-8859-1");
      XMLWriter xmlWriter = new XMLWriter(outputStream, XmlUtil.createPrettyPrintFormat(false, xmlEncoding));
      xmlWriter.write(doc);
      xmlWriter.flush();
    } else {
      // Envelope and content info are fetched for all messages in one batch before the loop, so
      // building each node does not cost a separate server round trip.
      FetchProfile fp = new FetchProfile();
      fp.add(FetchProfile.Item.ENVELOPE);
      fp.add(FetchProfile.Item.CONTENT_INFO);
      folder.fetch(messages, fp);
      Element root = doc.addElement("IBISMimes");
      root.addAttribute("version", "1.0");

      for (Message mailMessage : messages) {
        // This per-message flag hides the field of the same name, so one failed message never
        // stops the deletion of the others.
        boolean failed = false;

        try {
          // With corruptEmailsRead the message is marked seen before conversion, so even a message
          // that then fails is not offered again as unseen; corruptEmailsUnread marks it only
          // after conversion has succeeded.
          if (pHandler.getBoolProperty("corruptEmailsRead")) {
            markMailAsSeen(folder, mailMessage);
          }

          Element msgNode = root.addElement("IBISMime");
          // IMAP messages are wrapped directly, while other messages, such as POP3 ones, are
          // passed to addPartToNode of an empty IBISMimeMessage.
          if (mailMessage instanceof IMAPMessage) {
            IBISMimeMessage msg = new IBISMimeMessage((MimeMessage) mailMessage);
            setMimeEncodingFromProperties(msg);
            msg.addPartToNode(msg, msgNode, withContent, pHandler.getBoolProperty("headerLowercase"), pHandler.getBoolProperty("contentBase64"), false, false);
          } else {
            IBISMimeMessage msg = new IBISMimeMessage();
            setMimeEncodingFromProperties(msg);
            msg.addPartToNode(mailMessage, msgNode, withContent, pHandler.getBoolProperty("headerLowercase"), pHandler.getBoolProperty("contentBase64"), false, false);
          }

          if (pHandler.getBoolProperty("corruptEmailsUnread")) {
            markMailAsSeen(folder, mailMessage);
          }

          copyOrMoveMailsInDiffFolder(folder, copyMsg, moveMsg, copyOrMoveDirectoryPath, isIMAPProtocol, mailMessage);

        } catch (Throwable t) {
          failed = true;
          LOGGER.warn("Exception while reading directory: ", t);
        } finally {
          deleteInvokedMail(folder, deleteMsg, mailMessage, failed, moveMsg);
        }
      }
      xmlEncoding = pHandler.getProperty("MimeXmlEncoding", "ISO-8859-1");
      XMLWriter xmlWriter = new XMLWriter(outputStream, XmlUtil.createPrettyPrintFormat(false, xmlEncoding));
      xmlWriter.write(doc);
      xmlWriter.flush();
    }
  }

  /**
   * In a read-only folder the seen flag is left untouched, which is how dontMarkMailAsRead and the
   * read-only fallback keep messages unread.
   */
  private void markMailAsSeen(Folder folder, Message mailMessage) throws MessagingException {
    if (folder.getMode() == Folder.READ_WRITE) {
      // mark mail as read
      LOGGER.debug("Set message seen flag");
      mailMessage.setFlag(Flags.Flag.SEEN, true);
    }
  }

  private void deleteInvokedMail(Folder folder, boolean deleteMsg, Message mailMessage, boolean failed, boolean moveMsg) throws MessagingException {
    // Only a message that was processed without error is flagged, and only when deleting or moving
    // is configured; the flag takes effect when closeBox closes the folder with expunge.
    if (!failed && folder.getMode() == Folder.READ_WRITE && (deleteMsg || moveMsg)) {
      LOGGER.debug("Set message delete flag");
      mailMessage.setFlag(Flags.Flag.DELETED, true);
    } else if (moveMsg && !failed && unreadDirectoryContentFlag) {
      LOGGER.debug("Set message delete flag for move option with don't mark message as read option");
      folder.close(false);
      folder.open(Folder.READ_WRITE);
      mailMessage.setFlag(Flags.Flag.DELETED, true);
      folder.close(false);
      folder.open(Folder.READ_ONLY);
    }
  }

  private void convertMessagesToRawMime(Element root, Message[] messages, Folder folder, boolean deleteMsg, boolean copyMsg, boolean moveMsg, String copyOrMoveDirectoryPath,
      boolean isIMAPProtocol) throws MessagingException {
    // Each message is converted and copied or moved inside its own try, so a failure only keeps
    // that message from being deleted.
    for (Message rawMimeMessage : messages) {
      boolean failed = false;
      try {
        prepareRawMimeFromMessage(root, rawMimeMessage, isIMAPProtocol);
        copyOrMoveMailsInDiffFolder(folder, copyMsg, moveMsg, copyOrMoveDirectoryPath, isIMAPProtocol, rawMimeMessage);
      } catch (Exception exc) {
        failed = true;
        LOGGER.warn("convertMessagesToRawMime Exception: ", exc);
      } finally {
        deleteInvokedMail(folder, deleteMsg, rawMimeMessage, failed, moveMsg);
      }
    }
  }

  private void copyOrMoveMailsInDiffFolder(Folder folder, boolean copyMsg, boolean moveMsg, String copyOrMoveDirectoryPath, boolean isIMAPProtocol, Message rawMimeMessage) throws Exception {
    Store store = folder.getStore();
    Folder toFolder = null;

    // Copying and moving only apply to IMAP; the target folder is resolved from the configured
    // path and the source folder's full name, and a null target skips the message without error.
    if (isIMAPProtocol && (copyMsg || moveMsg)) {
      LOGGER.debug("Copy or Move mails");

      String sourceFileName = rawMimeMessage.getFolder().getFullName();
      toFolder = MailConnectorCopyOrMoveUtils.invokeOrCreateTargetFolder(copyOrMoveDirectoryPath, sourceFileName, store);

      if (null != toFolder) {
        MailConnectorCopyOrMoveUtils.copyOrMoveInvokedMessagesInDifferentFolder(rawMimeMessage, toFolder);
        LOGGER.debug("Successfully Copied or Moved the message in Different folder :--->  {}", rawMimeMessage.getMessageNumber());
      }
    }
  }

  private void prepareRawMimeFromMessage(Element root, Message rawMimeMessage, boolean isIMAP) throws MessagingException, IOException {
    Element msgNode = root.addElement("RAW-MIME");
    StringBuilder composeFinalString = new StringBuilder();
    BufferedReader contentReader = null;

    if (isIMAP) {
      // The message must be an IMAPMessage when isIMAP is true and a POP3Message otherwise, since
      // the raw MIME stream is read through those classes.
      contentReader = new BufferedReader(new InputStreamReader((((IMAPMessage) rawMimeMessage).getMimeStream())));
    } else {
      contentReader = new BufferedReader(new InputStreamReader((((POP3Message) rawMimeMessage).getMimeStream())));
    }

    String xmlContent = "";
    // readLine drops CR and LF, so the stored text always uses a single LF between lines, whatever
    // line endings the server sent. The bytes are decoded with the platform default charset.
    while ((xmlContent = contentReader.readLine()) != null) {
      composeFinalString.append(xmlContent + "\n");
    }

    CDATA cDataContent = DocumentHelper.createCDATA(composeFinalString.toString());
    msgNode.add(cDataContent);
  }

  private void closeBox(Store store, Folder folder) {
    try {
      // Closing with true expunges every message flagged DELETED; errors are only logged, so the
      // store is still closed afterwards.
      if (folder != null && folder.isOpen()) {
        LOGGER.debug("Close folder and expunge");
        folder.close(true);
      }
    } catch (Exception ex) {
      LOGGER.debug("Exception while closing folder: ", ex);
    }
    try {
      if (store != null && store.isConnected()) {
        LOGGER.debug("Close connection");
        store.close();
      }
    } catch (Exception ex) {
      LOGGER.debug("Exception while closing store: ", ex);
    }
  }

  /**
   * Turns one InputFilter entry into a search term: the names "subject" and "message-id" get their
   * own terms, and any other name is searched as a header. Example: name "X-Priority", value "1"
   * and condition "filterContainsNot" give NotTerm(HeaderTerm("X-Priority", "1")).
   */
  private SearchTerm toSearchTerm(IBISProperty filterElement) {

    String name = filterElement.getName();
    String value = filterElement.getStringValue();

    Object o;
    if ("subject".equalsIgnoreCase(filterElement.getName())) {
      o = new SubjectTerm(value);
    } else if ("message-id".equalsIgnoreCase(filterElement.getName())) {
      o = new MessageIDTerm(value);
    } else {
      o = new HeaderTerm(name, value);
    }
    return "filterContainsNot".equals(filterElement.getAttribute("condition")) ? new NotTerm((SearchTerm) o) : (SearchTerm) o;
  }

  private void performPOP3(IBISPropertyHandler sHandler, OutputStream outputMessage) throws Exception {
    LOGGER.info("IBISEmailConnector.performPOP3");
    Store store = null;
    Folder folder = null;
    Message boxMessage = null;
    try {
      // Session settings are collected here; the secure variants set their SSL keys first and then
      // rename EmailProtocol to the plain name, so every later check and the store name use "imap"
      // or "pop3".
      Properties p = new Properties(); // used to store parameters
      // if the EmailProtocol property is POP3S, the socket factory properties should
      // be set to POP3 properties first, before changing
      // the protocol
      if (pHandler.isProperty("EmailProtocol", "IMAPS")) {
        LOGGER.debug("set imaps properties");
        p.setProperty("mail.imap.socketFactory.class", CONDITIONAL_SSLSOCKET_FACTORY);
        p.setProperty("mail.imap.socketFactory.fallback", SOCKET_FACTORY_FALLBACK);
        p.setProperty("mail.imap.ssl.enable", "true");

        p.setProperty("mail.imap.ssl.protocols", configuredTLSVersion);
        LOGGER.debug("Configured TLSVersion for IMAPS :: {}", configuredTLSVersion);

        if (FALSE_STRING.equals(System.getenv(CHECK_SERVER_IDENTITY))) {
          p.setProperty("mail.imap.ssl.checkserveridentity", FALSE_STRING);
        }

        MailSSLSocketFactory sf = getMailSSLSocketFactory(pHandler);
        p.put("mail.imap.ssl.socketFactory", sf);
        LOGGER.debug("Configured SSL factory for IMAPS");

        String port = pHandler.getProperty("IMAPServerPort", MailUtils.getDefaultPort("IMAPS"));
        p.setProperty("mail.imap.ssl.socketFactory.port", port);
        pHandler.setProperty("EmailProtocol", "IMAP");
      } else if (pHandler.isProperty("EmailProtocol", "POP3S")) {
        LOGGER.debug("set pop3s properties");
        p.setProperty("mail.pop3.socketFactory.class", CONDITIONAL_SSLSOCKET_FACTORY);
        p.setProperty("mail.pop3.socketFactory.fallback", SOCKET_FACTORY_FALLBACK);

        p.setProperty("mail.pop3.ssl.enable", "true");

        p.setProperty("mail.pop3.ssl.protocols", configuredTLSVersion);
        LOGGER.debug("Configured TLSVersion for POP3S :: {}", configuredTLSVersion);

        if (FALSE_STRING.equals(System.getenv(CHECK_SERVER_IDENTITY))) {
          p.setProperty("mail.pop3.ssl.checkserveridentity", System.getenv(CHECK_SERVER_IDENTITY));
        }

        MailSSLSocketFactory sf = getMailSSLSocketFactory(pHandler);
        p.put("mail.pop3.ssl.socketFactory", sf);
        LOGGER.debug("Configured SSL factory for POP3S");

        String port = pHandler.getProperty("POP3ServerPort", MailUtils.getDefaultPort("POP3S"));
        p.setProperty("mail.pop3.ssl.socketFactory.port", port);
        pHandler.setProperty("EmailProtocol", "POP3");
      } else if (pHandler.isProperty("EmailProtocol", "SMTPS")) {
        LOGGER.debug("set smtps properties");
        p.setProperty("mail.smtp.socketFactory.class", CONDITIONAL_SSLSOCKET_FACTORY);
        p.setProperty("mail.smtp.socketFactory.fallback", SOCKET_FACTORY_FALLBACK);
        pHandler.setProperty("EmailProtocol", "SMTP");
        MailSSLSocketFactory sf = getMailSSLSocketFactory(pHandler);
        p.put("mail.smtp.ssl.socketFactory", sf);
        LOGGER.debug("Configured SSL factory for SMTPS");
        String port = pHandler.getProperty("SMTPServerPort", MailUtils.getDefaultPort("SMTPS"));
        p.setProperty("mail.imap.smtp.socketFactory.port", port);
      }

      // TOP and CAPA are switched off unless the module enables them explicitly, for both POP3 and
      // POP3S.
      if (pHandler.isProperty("EmailProtocol", "POP3S") || pHandler.isProperty("EmailProtocol", "POP3")) {
        if (!pHandler.getBoolProperty("POP3EnableTOP")) {
          p.setProperty("mail.pop3.disabletop", "true");
        }
        if (!pHandler.getBoolProperty("POP3EnableCAPA")) {
          p.setProperty("mail.pop3.disablecapa", "true");
        }
      }

      // Timeout is a checkbox; the interval itself is read by setMailConnectorTimeoutProperty.
      if (pHandler.getBoolProperty("Timeout")) {
        setMailConnectorTimeoutProperty(p);
      }

      enableTLSIfRequired(p);

      if (pHandler.getBoolProperty("authPlainDisable")) {
        LOGGER.debug("Disable plain auth.");
        p.setProperty("mail.imap.auth.plain.disable", "true");
      }

      if ((pHandler.isProperty("EmailProtocol", "POP3S") || pHandler.isProperty("EmailProtocol", "POP3")) && pHandler.getBoolProperty("POP3IgnoreHeaderErrors")) {
        p.setProperty("mail.mime.address.strict", MIME_ADDRESS_STRICT);
      }

      // OAuth2 switches IMAP to SSL with the XOAUTH2 mechanism; the access token is then sent as
      // the password by connectToMailServer.
      if ((pHandler.isProperty("EmailProtocol", "IMAP") || pHandler.isProperty("EmailProtocol", "IMAPS")) && pHandler.getBoolProperty("isOAuth2Selected")) {
        p.put("mail.imap.ssl.enable", "true");
        p.put("mail.imap.auth.mechanisms", XOAUTH_2);
      }

      if ((pHandler.isProperty("EmailProtocol", "POP3S") || pHandler.isProperty("EmailProtocol", "POP3")) && pHandler.getBoolProperty("isOAuth2Selected")) {
        p.put("mail.pop3.ssl.enable", "true");
        p.put("mail.pop3.auth.mechanisms", XOAUTH_2);
        // POP3 XOAUTH2 is configured to send its credentials in the two-line format.
        p.put("mail.pop3.auth.xoauth2.two.line.authentication.format", "true");
      }

      // disablePartialFetch defaults to true, so partial fetching is off unless the module
      // explicitly sets it to false.
      if (pHandler.isProperty("EmailProtocol", "IMAP") && (pHandler.getBoolProperty("disablePartialFetch", true))) {
        p.setProperty("mail.imap.partialfetch", IMAP_PARTIAL_FETCH);
      }

      if (pHandler.isProperty("EmailProtocol", "POP3")) {
        p.setProperty("mail.pop3.socketFactory.class", CONDITIONAL_SSLSOCKET_FACTORY);
      }
      if (pHandler.isProperty("EmailProtocol", "IMAP")) {
        p.setProperty("mail.imap.socketFactory.class", CONDITIONAL_SSLSOCKET_FACTORY);
      }
      // A new session is created per call rather than the shared default one, so these settings do
      // not leak into other connectors; the store name is the lower-cased protocol, "pop3" when
      // none is set.
      Session session = Session.getInstance(p);
      store = session.getStore(pHandler.getProperty("EmailProtocol", "POP3").toLowerCase());

      session.setDebug(pHandler.getBoolProperty("debug"));
      LOGGER.info("Connecting to mail server ");

      connectToMailServer(store);

      // IMAP reads from IMAPReadFromSubFolder when it is given; POP3 always uses INBOX.
      if ((pHandler.isProperty("EmailProtocol", "IMAP") || pHandler.isProperty("EmailProtocol", "IMAPS")) && pHandler.getProperty("IMAPReadFromSubFolder") != null) {
        folder = store.getFolder(pHandler.getProperty("IMAPReadFromSubFolder"));
      } else {
        folder = store.getFolder("INBOX");
      }

      // dontMarkMailAsRead only has an effect for DIR output; the flag decides the open mode in
      // manageUnreadDirectoryContent.
      if (pHandler.isProperty("OutputStyle", "DIR")) {
        unreadDirectoryContentFlag = pHandler.getBoolProperty("dontMarkMailAsRead");
      }

      manageUnreadDirectoryContent(folder);

      int foldermsgCount = folder.getMessageCount();

      LOGGER.debug("Messages in folder:{}", foldermsgCount);

      // A FlagTerm with false matches messages on which none of the listed flags is set, so
      // already deleted messages are always skipped, and seen ones too when IgnoreSeen is on.
      Flags flags = new Flags(Flags.Flag.DELETED);
      if (pHandler.getBoolProperty("IgnoreSeen")) {
        LOGGER.debug("Skip seen meesages.");
        flags.add(Flags.Flag.SEEN);
      }
      FlagTerm flagTerm = new FlagTerm(flags, false);

      Object o = null;

      String filterString = pHandler.getProperty("POP3FilterString");
      String headerString = pHandler.getProperty("POP3FilterHeader");

      // The single header filter is used only when both header and filter string are set;
      // otherwise the InputFilter list is used, joined with OR when FilterRelation is "OR" and
      // with AND in every other case.
      if (!StringUtil.isSet(filterString) || !StringUtil.isSet(headerString)) {
        ListProperty filters = (ListProperty) pHandler.get("InputFilter");
        if (filters != null) {
          List<SearchTerm> terms = new ArrayList<SearchTerm>(filters.size());
          for (IBISProperty filterProperty : filters.getPropertyArray()) {
            terms.add(toSearchTerm(filterProperty));
          }

          LOGGER.debug("Number of filter: {}", terms.size());

          if (!terms.isEmpty()) {
            LOGGER.debug("Relation of filter: {}", pHandler.getProperty("FilterRelation"));
            if (pHandler.isProperty("FilterRelation", "OR")) {
              o = new OrTerm(terms.toArray(new SearchTerm[terms.size()]));
            } else {
              o = new AndTerm(terms.toArray(new SearchTerm[terms.size()]));
            }
          }
        }
      } else {
        // A condition other than filterContains or filterContainsNot leaves no filter, so only the
        // flag term is applied.
        if (pHandler.isProperty("POP3FilterCondition", "filterContains")) {
          o = new HeaderTerm(pHandler.getProperty("POP3FilterHeader"), pHandler.getProperty("POP3FilterString"));
        } else if (pHandler.isProperty("POP3FilterCondition", "filterContainsNot")) {
          o = new NotTerm(new HeaderTerm(pHandler.getProperty("POP3FilterHeader"), pHandler.getProperty("POP3FilterString")));
        }
      }

      Object o1;
      if (o == null) {
        o1 = flagTerm;
      } else {
        o1 = new AndTerm(flagTerm, (SearchTerm) o);
      }

      Message msgs[];
      String numberOfMails = pHandler.getProperty("numberOfMails");

      // The limit only matters when it is smaller than the folder size. Example with 50 messages
      // and numberOfMails "10": without IgnoreSeen only messages 1 to 10 are searched, so fewer
      // than 10 may match; with IgnoreSeen all 50 are searched and the first 10 matches are kept.
      // A non-numeric value throws and is rethrown by the catch below.
      if (StringUtil.isSet(numberOfMails) && Integer.parseInt(numberOfMails) < folder.getMessageCount()) {
        if (pHandler.getBoolProperty("IgnoreSeen")) {
          msgs = getUnseenMails(folder, (SearchTerm) o1, numberOfMails);
        } else {
          Message[] msgsToBeFetched = folder.getMessages(1, Integer.parseInt(numberOfMails));
          msgs = folder.search((SearchTerm) o1, msgsToBeFetched);
        }
      } else {
        msgs = folder.search((SearchTerm) o1);
      }

      LOGGER.debug("Messages filtered: {}", msgs.length);

      // Copy and move settings are loaded only for IMAP, where the protocol name is always plain
      // by now because of the renaming above.
      if (pHandler.isProperty("EmailProtocol", "IMAP") || pHandler.isProperty("EmailProtocol", "IMAPS")) {
        isIMAPProtocol = true;

        copyMsg = pHandler.getBoolProperty("IMAPMessageCopy");
        moveMsg = pHandler.getBoolProperty("IMAPMessageMove");
        copyOrMoveDirectoryPath = pHandler.getProperty("IMAPMoveOrCopyDirName");
      }

      deleteMsg = pHandler.getBoolProperty("POP3MessageDelete");

      // DIR output handles every matched message in readDirectory and returns; boxMessage stays
      // null, so the finally block only closes the folder and store.
      if (pHandler.isProperty("OutputStyle", "DIR")) {
        readDirectory(outputMessage, folder, msgs, pHandler.getBoolProperty("readIndexWithContent"), deleteMsg, pHandler.getBoolProperty("indexContentMime"));
        return;
      }

      if (msgs.length == 0) {
        LOGGER.debug("performPOP3() no messages found at the server");
        return;
      }

      // All other output styles use only the first matching message.
      Message msg = msgs[0];

      // A failed copy or move is logged and sets the failed field, which keeps the message from
      // being flagged for deletion in the finally block.
      try {
        copyOrMoveMailsInDiffFolder(folder, copyMsg, moveMsg, copyOrMoveDirectoryPath, isIMAPProtocol, msg);
      } catch (Exception exc) {
        failed = true;
        LOGGER.warn("Exception while copy or move mails: ", exc);
      }

      boxMessage = msg;

      markMailAsSeen(folder, boxMessage);

      // An enveloped message is decrypted only when decryption is configured; otherwise the
      // encrypted message is output as it is.
      boolean encrypted = MIMEUtils.isEnveloped(msg);
      if (encrypted) {
        LOGGER.debug("Incoming message is encrypted");
      }
      // The message is serialized, passed through the S/MIME plugin with the current properties,
      // and parsed again; the original headers except content type and transfer encoding are then
      // copied back, so subject, sender and Message-ID survive decryption.
      if (encrypted && isMimeDecryptionPropertySet(pHandler)) {
        InputStream[] propertyStream = new InputStream[1];
        propertyStream[0] = pHandler.getInputStream();

        ByteArrayOutputStream[] os = new ByteArrayOutputStream[1];
        os[0] = new ByteArrayOutputStream();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        msg.writeTo(baos);

        InputStream[] is = new InputStream[1];
        is[0] = new ByteArrayInputStream(baos.toByteArray());

        IBISSMIME ismime = new IBISSMIME();
        ismime.execute(is, propertyStream, os, null);

        Message oMsg = msg;
        msg = new MimeMessage(session, new ByteArrayInputStream(os[0].toByteArray()));
        Enumeration<Header> en = oMsg.getAllHeaders();
        while (en.hasMoreElements()) {
          Header header = en.nextElement();
          if (!"content-type".equalsIgnoreCase(header.getName()) && !"content-transfer-encoding".equalsIgnoreCase(header.getName())) {
            msg.setHeader(header.getName(), header.getValue());
          }
        }
      }

      // These four values become the module variables listed by getModuleVariableNames; feed
      // characters are removed from the subject first.
      sHandler.setProperty("Subject", StringUtil.replaceFeedChars(msg.getSubject()));
      sHandler.setProperty("Reply-To", StringUtil.implode(", ", msg.getReplyTo()));
      sHandler.setProperty("From", StringUtil.implode(", ", msg.getFrom()));
      sHandler.setProperty("Message-ID", ((MimeMessage) msg).getMessageID());

      // XML output converts the whole message, MIME output writes its source, and every other
      // style writes the body or an attachment.
      if (pHandler.isProperty("OutputStyle", "XML")) {
        LOGGER.debug("fetch Mail as XML");
        IBISMimeMessage ibisMsg = new IBISMimeMessage((MimeMessage) msg);
        setMimeEncodingFromProperties(ibisMsg);
        XmlUtil.documentToOutputStream(ibisMsg.toXMLDocument(pHandler.getBoolProperty("headerLowercase"), pHandler.getBoolProperty("contentBase64"), false, false), outputMessage);
      } else if (pHandler.isProperty("OutputStyle", "MIME")) {
        LOGGER.debug("fetch Mail as MIME");
        msg.writeTo(outputMessage);
      } else {
        LOGGER.debug("fetch Data from Body");

        // Without readAttachment a multipart message writes nothing; a single-part message writes
        // its decoded body.
        if (!pHandler.getBoolProperty("readAttachment")) {
          if (msg.getContent() instanceof MimeMultipart) {
            LOGGER.debug("performPOP3() no content in body found in message");
            return;
          }
          IBISPluginStreamUtils.readStream(msg.getInputStream(), outputMessage);
        } else {
          if (!(msg.getContent() instanceof MimeMultipart)) {
            LOGGER.debug("performPOP3() no attachment found in message");
            return;
          }

          MimeMultipart mp = (MimeMultipart) msg.getContent();

          if (mp.getCount() == 0) {
            LOGGER.debug("performPOP3() no attachment found in message");
            return;
          }

          // A configured file name must match a part's file name exactly; the first match is
          // written and a message without one writes nothing.
          if (!"".equals(pHandler.getProperty("attachmentFileName", ""))) {
            LOGGER.debug("Look for attachment name {}", pHandler.getProperty("attachmentFileName", ""));
            for (int x = 0; x < mp.getCount(); x++) {
              if (mp.getBodyPart(x).getFileName() != null && mp.getBodyPart(x).getFileName().equals(pHandler.getProperty("attachmentFileName"))) {
                IBISPluginStreamUtils.readStream(mp.getBodyPart(x).getInputStream(), outputMessage);
                return;
              }
            }
            LOGGER.debug("performPOP3() no attachment found in message with specified name");
          } else {
            ByteArrayOutputStream baos = null;
            // Without an index the first part with non-empty content is written; if every part is
            // empty, the last part's empty content is written.
            if (!pHandler.containsProperty("attachmentIndex")) {
              // fetch first attachment object with data, skip junk
              for (int x = 0; x < mp.getCount(); x++) {
                baos = IBISUtilsHandler.readStream(mp.getBodyPart(x).getInputStream());
                if (baos.size() > 0) {
                  break;
                }
              }

              if (baos != null) {
                outputMessage.write(baos.toByteArray());
              }
            } else {
              // An unreadable index writes nothing; one outside the parts is only logged, so the
              // output stays empty.
              Integer index = getAttachmentIndex(pHandler);
              if (index == null) {
                return;
              }

              if (index < mp.getCount() && index >= 0) {
                IBISPluginStreamUtils.readStream(mp.getBodyPart(index).getInputStream(), outputMessage);
              } else {
                LOGGER.error("Number of attachment not found: {}", index);
              }
            }
          }
        }
      }
    } catch (AuthenticationFailedException ex) {
      failed = true;
      LOGGER.warn("AuthenticationFailed Exception: ", ex);
      throw new VelnonexException("POP3AuthFailed");
    } catch (Exception ex) {
      failed = true;
      LOGGER.warn("performPOP3 Exception: ", ex);
      throw ex;
    } finally {
      // The fetched message is flagged only when it was read without error, the folder is writable
      // and delete or move is configured; closeBox then expunges it.
      if ((boxMessage != null && !failed && folder.getMode() == Folder.READ_WRITE)
          && (pHandler.getBoolProperty("POP3MessageDelete") || pHandler.getBoolProperty("IMAPMessageMove"))) {
        LOGGER.debug("Set message delete flag");
        deleteInvokedMail(folder, deleteMsg, boxMessage, failed, moveMsg);
      }
      closeBox(store, folder);
    }
  }

  private Integer getAttachmentIndex(IBISPropertyHandler pHandler) {
    int index;
    // The configured index counts from 1, so "1" selects part 0 and "0" becomes -1, which the
    // caller's range check rejects; a value that is not an integer yields null.
    try {
      // the configured index starts with 1
      index = pHandler.getIntProperty("attachmentIndex") - 1;
    } catch (Exception ex) {
      LOGGER.error("Failed to get index value from properties.");
      return null;
    }
    return index;
  }

  /**
   * Opens read-only only for dontMarkMailAsRead; a failed writable open falls back to read-only,
   * which means later seen and delete flags are not set.
   */
  private void manageUnreadDirectoryContent(Folder folder) throws VelnonexException, MessagingException {
    try {
      if (unreadDirectoryContentFlag) {
        folder.open(Folder.READ_ONLY);
      } else {
        folder.open(Folder.READ_WRITE);
      }
    } catch (MessagingException ex) {
      // A BadCommandException from the server marks a folder that could not be selected and is
      // reported with the configured subfolder name.
      if (ex.getNextException() instanceof BadCommandException) {
        throw new VelnonexException("IMAPConnectorMissingFolder", pHandler.getProperty("IMAPReadFromSubFolder"));
      }
      folder.open(Folder.READ_ONLY);
    }
  }

  private void setMailConnectorTimeoutProperty(Properties p) {
    try {
      if (pHandler.isProperty("EmailProtocol", "IMAP")) {
        // TimeoutInterval is multiplied by 1000, so the configured value is taken as seconds and
        // set as milliseconds. Example: 30 gives "30000"; the 600000 default gives 600000000.
        // Every protocol other than IMAP gets the pop3 keys, and a non-integer value only logs a
        // warning and leaves no timeout.
        p.setProperty("mail.imap.timeout", String.valueOf(pHandler.getIntProperty("TimeoutInterval", 600000) * 1000));
        p.setProperty("mail.imap.connectiontimeout", p.getProperty("mail.imap.timeout"));
      } else {
        p.setProperty("mail.pop3.timeout", String.valueOf(pHandler.getIntProperty("TimeoutInterval", 600000) * 1000));
        p.setProperty("mail.pop3.connectiontimeout", p.getProperty("mail.pop3.timeout"));
      }
    } catch (Exception ex) {
      LOGGER.warn("Timeout is not integer value.");
    }
  }

  private void connectToMailServer(Store store) throws MessagingException {
    // Password manager credentials take precedence, then OAuth2 with the token as password, then
    // user and password from the properties.
    if (pHandler.getBoolProperty("IsAliasSelected") && StringUtil.isSet(pHandler.getProperty("Alias"))) {
      getCredentialsFromPasswordManagerPOP3(pHandler, store);
    } else if (pHandler.getBoolProperty("isOAuth2Selected")) {
      String username = pHandler.getProperty(OAUTH_PROPERTY + "username") != null ? pHandler.getProperty(OAUTH_PROPERTY + "username") : pHandler.getProperty("PROPERTY_OAUTH_USERNAME");
      // On the OAuth2 path POP3ServerPort is parsed without a default, so it must be set;
      // performIMAP sets it for IMAP modules.
      store.connect(pHandler.getProperty("POP3ServerHost"), Integer.parseInt(pHandler.getProperty("POP3ServerPort")), username, pHandler.getProperty("Token"));
    } else {
      store.connect(pHandler.getProperty("POP3ServerHost"), Integer.parseInt(pHandler.getProperty("POP3ServerPort", MailUtils.getDefaultPort("POP3"))), pHandler.getProperty("POP3ServerUser"),
          pHandler.getProperty("Password"));
    }
  }

  private boolean isMimeDecryptionPropertySet(IBISPropertyHandler pHandler) {
    // Decryption needs smime.decrypt plus either the inline keystore data, alias and alias
    // password, or a private key alias pair.
    return pHandler.getBoolProperty("smime.decrypt")
        && ((pHandler.getProperty("smime.keystore.data") != null && pHandler.getProperty("smime.keystore.alias") != null && pHandler.getProperty("smime.keystore.alias.password") != null)
            || (pHandler.getProperty("IsPrivateKeyAlias") != null && pHandler.getProperty("PrivateKeyAlias") != null));
  }

  private Message[] getUnseenMails(Folder folder, SearchTerm filterTerm, String numberOfMails) throws MessagingException {
    // All messages are searched and the matches cut to the limit. Example: 3 unseen matches with
    // numberOfMails "10" return 3; 25 matches return the first 10.
    Message msgsToBeFetched[] = folder.getMessages(1, folder.getMessageCount());
    Message filterMsgs[] = folder.search(filterTerm, msgsToBeFetched);
    Message[] msgs;
    if (filterMsgs.length < Integer.parseInt(numberOfMails)) {
      msgs = Arrays.copyOf(filterMsgs, filterMsgs.length);
    } else {
      msgs = Arrays.copyOf(filterMsgs, Integer.parseInt(numberOfMails));
    }
    return msgs;
  }

  private void enableTLSIfRequired(Properties properties) {
    // useTLS turns on STARTTLS for the protocol in use; SMTP sessions handle it separately in
    // setStartTLSIfEnabled.
    if (pHandler.getBoolProperty("useTLS") && (pHandler.isProperty("EmailProtocol", "POP3S") || pHandler.isProperty("EmailProtocol", "POP3"))) {

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("POP3 tls is enabled.....");
      }

      properties.setProperty("mail.pop3.starttls.enable", "true");
    } else if (pHandler.getBoolProperty("useTLS") && (pHandler.isProperty("EmailProtocol", "IMAPS") || pHandler.isProperty("EmailProtocol", "IMAP"))) {

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("IMAP tls is enabled.....");
      }

      properties.setProperty("mail.imap.starttls.enable", "true");
    }
  }

  private void setMimeEncodingFromProperties(IBISMimeMessage ibisMsg) {
    // Passes MimeXmlEncoding on to a message wrapper when set; the wrapper keeps its own encoding
    // otherwise.
    String xmlEncoding = pHandler.getProperty("MimeXmlEncoding");
    if (StringUtil.isSet(xmlEncoding)) {
      ibisMsg.setXMLEncoding(xmlEncoding);
    }
  }

  /**
   * Builds the outgoing message according to InputStyle: MIME and XML input come with headers that
   * overloadHeaders may replace, while any other style wraps raw data via buildMimeMessage. It
   * then encrypts if asked, fills in missing headers, sends, and writes the sent bytes to os.
   */
  private void performSMTP(IBISPropertyHandler ph, // properties
      InputStream[] inputMessages, // message
      IBISPropertyHandler sHandler, // system properties
      OutputStream os, // sent message
      String tlsVersion) // TLS Version
      throws Exception {
    Session session = getSMTPSession(ph, tlsVersion);

    String messageID = null;
    IBISMimeMessage message;
    if (ph.isProperty("InputStyle", "MIME")) {
      message = new IBISMimeMessage(session, inputMessages[0]);

      // An incoming Message-ID is remembered and header updating switched off, so the original
      // identifier can be restored after saveChanges.
      if (message.getMessageID() != null) {
        messageID = message.getMessageID();
        message.setUpdateHeaders(false);
        LOGGER.debug("Original incoming Message-ID:{}", messageID);
      }

      overloadHeaders(message, ph, sHandler);
    } else if (ph.isProperty("InputStyle", "XML")) {
      Document doc = XmlUtil.getDocument(inputMessages[0]);

      // create IBISMimeMessage from XML with one call
      message = new IBISMimeMessage(session, doc);
      overloadHeaders(message, ph, sHandler);

    } else {
      message = buildMimeMessage(session, ph, sHandler, inputMessages[0]);
    }

    // Encryption runs before the Date and Message-ID steps, so those headers stay readable on the
    // outer enveloped message.
    if (ph.getBoolProperty("smime.encrypt")) {
      encryptMimeMessageAndUpdateHeader(ph, message);
    }

    // set the Date header if it is missing
    String[] headers = message.getHeader("Date");
    // A missing Date is filled with the current time in the usual mail date format; Locale.US
    // keeps day and month names in English whatever the server locale.
    if (headers == null || headers.length == 0) {
      Calendar calendar = new GregorianCalendar();
      SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
      message.setHeader("Date", dateFormatter.format(calendar.getTime()));
    }

    message.saveChanges();

    // Message-ID is set by message.saveChanges
    if (messageID != null) {
      // saveChanges may assign a new Message-ID, so the remembered one is put back;
      // setCustomMessageId runs afterwards and wins over both.
      message.setHeader("Message-ID", messageID);
    }

    setCustomMessageId(ph, message);

    // Force entity of content - make Message available again
    FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
    // Writing and parsing again fixes the content, and the same bytes are later written to os, so
    // the output holds exactly the message that was handed to the transport.
    message.writeTo(bos);
    message = new IBISMimeMessage(null, bos.getInputStream());

    messageID = message.getMessageID();

    LOGGER.debug("Sending message-id {}", messageID);
    // The Message-ID is read before sending so that the value returned to the workflow is the one
    // in the sent bytes.
    executeConnect(ph, session, message);

    // make it available to caller of IBISModule
    if (messageID != null) {
      message.setHeader("Message-ID", messageID);
    }
    // The Message-ID goes into the system properties, which execute saves to the second property
    // output.
    sHandler.setProperty("Message-ID", messageID);
    os.write(bos.toByteArray());
  }

  private void executeConnect(IBISPropertyHandler ph, Session session, IBISMimeMessage message) throws MessagingException, VelnonexException {
    // The transport is closed by try-with-resources on every path, and send failures are turned
    // into connector exceptions.
    try (Transport tr = session.getTransport();) {
      // With no auth flag set, connect uses host and port from the session properties with no
      // credentials.
      if (!ph.getBoolProperty("authCheckBoxSelected") && !ph.getBoolProperty("isOAuth2Selected") && !ph.getBoolProperty("oauthCheckBoxSelected")) {
        tr.connect();
      } else {
        LOGGER.debug("SMTP Auth used");
        if (ph.getBoolProperty("authCheckBoxSelected")) {
          if (ph.getBoolProperty("IsAliasSelected") && StringUtil.isSet(ph.getProperty("Alias"))) {
            connectWithCredentialsFromPasswordManagerSMTP(ph, tr);
          } else {
            connectWithBasicAuth(ph, tr);
          }
        } else if (ph.getBoolProperty("isOAuth2Selected")) {
          connectWithOAuth(ph, tr);
        }
      }
      tr.sendMessage(message, message.getAllRecipients());
    } catch (SendFailedException sfe) {
      handleSendFailure(sfe);
    }
  }

  private void handleSendFailure(SendFailedException sfe) throws VelnonexException {
    // Only the chained SMTP address failure decides the key: code 530 gives
    // AuthenticationRequired, 550 gives InvalidReceivers with the rejected addresses, and anything
    // else gives the generic key.
    Exception nextException = sfe.getNextException();
    if (nextException instanceof SMTPAddressFailedException) {
      SMTPAddressFailedException addressFailedException = (SMTPAddressFailedException) nextException;
      switch (addressFailedException.getReturnCode()) {
        case 530:
          throw new VelnonexException("AuthenticationRequired", nextException);
        case 550:
          StringBuilder invalidBuilder = new StringBuilder();
          Address[] invalidAddresses = sfe.getInvalidAddresses();
          // Rejected addresses are joined with ", ". Example: two rejected addresses a and b give
          // "a, b" as the message argument.
          for (int i = 0; i < invalidAddresses.length; i++) {
            invalidBuilder.append(invalidAddresses[i].toString());
            if (i < invalidAddresses.length - 1) {
              invalidBuilder.append(", ");
            }
          }
          throw new VelnonexException("InvalidReceivers", sfe, invalidBuilder.toString());
        default:
          throw new VelnonexException(ERROR_IN_E_MAIL_CONNECTOR, sfe);
      }
    } else {
      throw new VelnonexException(ERROR_IN_E_MAIL_CONNECTOR, sfe);
    }
  }

  private void connectWithOAuth(IBISPropertyHandler ph, Transport tr) throws MessagingException {
    LOGGER.debug("Using access token");
    // The username comes from the OAuth username property, or PROPERTY_OAUTH_USERNAME when that is
    // absent; the port defaults to the default of the configured protocol, SMTP or SMTPS.
    String username = ph.getProperty(OAUTH_PROPERTY + "username") != null ? ph.getProperty(OAUTH_PROPERTY + "username") : ph.getProperty("PROPERTY_OAUTH_USERNAME");
    tr.connect(ph.getProperty("SMTPServerHost"), Integer.parseInt(ph.getProperty("SMTPServerPort", MailUtils.getDefaultPort(ph.getProperty("EmailProtocol")))), username,
        ph.getProperty("Token"));
  }

  private void connectWithBasicAuth(IBISPropertyHandler ph, Transport tr) throws MessagingException {
    // Basic auth passes SMTPServerUser and the Password resolved earlier by execute.
    tr.connect(ph.getProperty("SMTPServerHost"), Integer.parseInt(ph.getProperty("SMTPServerPort", MailUtils.getDefaultPort(ph.getProperty("EmailProtocol")))),
        ph.getProperty("SMTPServerUser"), ph.getProperty("Password"));
  }

  private void encryptMimeMessageAndUpdateHeader(IBISPropertyHandler ph, IBISMimeMessage message) throws VelnonexException, CertificateException {
    // Recipient certificate and sender key pair are loaded first; a missing certificate stops the
    // send with an exception.
    X509Certificate myCert = getX509Certificate(ph);
    KeyPair senderKeyPair = getKeyPair(ph);

    String keyEncryptionAlgo = ph.getProperty("smime.key.encryption.algo", "");

    // The algorithm name must be one listed in MIMEUtils.ENCRYPTION_ALGORITHMS, because its
    // position selects the matching Bouncy Castle entry; the defaults are the first algorithm, the
    // third key derivation function and the first key wrapping algorithm.
    String encryptionAlgo = ph.getProperty("smime.encryption.algo", MIMEUtils.ENCRYPTION_ALGORITHMS[0]);
    int encryptionAlgoIndex = Arrays.asList(MIMEUtils.ENCRYPTION_ALGORITHMS).indexOf(encryptionAlgo);
    String keyDerivationFuction = ph.getProperty("smime.ecdh.key.derivation", MIMEUtils.KEY_DERIVATION_FUNCTION[2]);
    String keyWrappingAlg = ph.getProperty("smime.ecdh.key.wrapping", MIMEUtils.KEY_WRAPPING_ALGORITHMS[0]);
    SMIMEKeyHandler smimeKeyHandler = new SMIMEKeyHandler(senderKeyPair, myCert, MIMEUtils.ENCRYPTION_ALGORITHMS_BC_MAP[encryptionAlgoIndex], keyEncryptionAlgo, null, keyDerivationFuction,
        keyWrappingAlg);
    try {
      MimeBodyPart mbp = com.velnonex.ibis.utils.mime.IBISSMIME.envelopPart(message, smimeKeyHandler);
      // The message's content is replaced by the enveloped part, and the headers describe it as an
      // attached smime.p7m with base64 transfer encoding.
      message.setContent(mbp.getContent(), mbp.getContentType());
      message.setHeader("Content-Type", mbp.getContentType());
      message.setHeader("Content-Transfer-Encoding", "base64");
      message.setHeader("Content-Disposition", "attachment; filename=\"smime.p7m\"");
      message.setHeader("Content-Description", "S/MIME Encrypted Message");
    } catch (SMIMEException | CMSException | MessagingException | IOException e) {
      throw new VelnonexException("Error while encrypting message", e);
    }
  }

  private X509Certificate getX509Certificate(IBISPropertyHandler ph) throws VelnonexException, CertificateException {
    byte[] decodedCertificateData = null;
    boolean isPublicKeyAliasEnabled = ph.getBoolProperty("IsPublicKeyAlias", false);
    // Inline certificate data is used unless IsPublicKeyAlias is set, in which case the
    // certificate card of the PublicKeyAlias entry is used; both are decoded by Encoder before
    // being parsed as X.509.
    if (ph.getProperty("smime.certificate.data") != null && !isPublicKeyAliasEnabled) {
      decodedCertificateData = Encoder.decode(ph.getProperty("smime.certificate.data").getBytes(StandardCharsets.US_ASCII));
    } else if (isPublicKeyAliasEnabled) {
      String publicCertsAlias = ph.getProperty("PublicKeyAlias");
      PasswordManagerData certData = getPasswordManagerData(publicCertsAlias, CredentialType.CERTIFICATE_CARD);
      decodedCertificateData = Encoder.decode(certData.getCertificate().getBytes(StandardCharsets.US_ASCII));
    }

    if (null == decodedCertificateData) {
      throw new VelnonexException("Certificate data is not found !!");
    }

    ByteArrayInputStream baIS = new ByteArrayInputStream(decodedCertificateData);
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    return (X509Certificate) cf.generateCertificate(baIS);
  }

  private KeyPair getKeyPair(IBISPropertyHandler ph) throws VelnonexException {
    boolean isPrivateKeyAliasEnabled = ph.getBoolProperty("IsPrivateKeyAlias", false);
    KeyPair senderKeyPair;
    // With IsPrivateKeyAlias the key pair comes from the password manager entry and needs its
    // alias name and password; otherwise SMIMEUtils reads it from the module properties.
    if (isPrivateKeyAliasEnabled) {
      String privateKeyAlias = ph.getProperty("PrivateKeyAlias");
      PasswordManagerData privateKeyData = getPasswordManagerData(privateKeyAlias, CredentialType.KEYPAIR_CARD);
      byte[] decodedKeyPairData = Encoder.decode(privateKeyData.getKeypair().getBytes(StandardCharsets.US_ASCII));

      if (null == decodedKeyPairData) {
        throw new VelnonexException("KeyPair data is not found !!");
      }

      String aliasName = privateKeyData.getKeypairAliasName();
      String aliasPassword = privateKeyData.getKeypairAliasPassword();
      if (aliasName == null || aliasPassword == null) {
        throw new VelnonexException("Alias name or password is not exists for private key alias: " + privateKeyAlias);
      }
      senderKeyPair = SMIMEUtils.getSenderKeyPair(decodedKeyPairData, aliasName, aliasPassword);
    } else {
      senderKeyPair = SMIMEUtils.getSenderKeyPair(ph);
    }
    return senderKeyPair;
  }

  private PasswordManagerData getPasswordManagerData(String alias, CredentialType credentialType) throws VelnonexException {
    // An unknown alias raises an exception naming the alias instead of returning null.
    return ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getPasswordDataFromAlias(alias, credentialType)
        .orElseThrow(() -> new VelnonexException("Credential data not found for alias: " + alias));
  }

  private void setCustomMessageId(IBISPropertyHandler ph, IBISMimeMessage message) throws MessagingException {
    // A non-empty messageId property replaces the Message-ID and stops saveChanges from generating
    // a new one.
    if (StringUtil.isSet(ph.getProperty("messageId"))) {
      String messageID = ph.getProperty("messageId");
      message.setHeader("Message-ID", messageID);
      message.setUpdateMessageID(false);
      message.saveChanges();
      LOGGER.debug("Custom message-id {}", messageID);
    }
  }

  private void overloadHeaders(MimeMessage message, IBISPropertyHandler ph, IBISPropertyHandler sph) throws VelnonexException, MessagingException {
    // Each header is replaced only when its property is not blank, so MIME and XML input keeps its
    // own values otherwise; recipient strings are parsed as comma-separated lists and replace the
    // existing list of that type.
    setFrom(message, ph.getProperty("senderEmailAddress"));
    setRecipient(message, ph.getProperty("receiverEmailAddress"), "", Message.RecipientType.TO);
    setRecipient(message, ph.getProperty("receiverEmailAddressCc"), "cc", Message.RecipientType.CC);
    setRecipient(message, ph.getProperty("receiverEmailAddressBcc"), "bcc", Message.RecipientType.BCC);
    setReplyTo(message, ph.getProperty("replyToEmailAddress"));

    // The subject goes through processTimestampAndProcessIdPath with the process id, after feed
    // characters are removed, and is then encoded as UTF-8 where it needs encoding.
    String value = IBISBaseConnector.processTimestampAndProcessIdPath(sph.getProperty(IS_PROCESS_ID), StringUtil.replaceFeedChars(ph.getProperty("messageSubject")));

    if (StringUtils.isNotBlank(value)) {
      try {
        message.setSubject(MimeUtility.encodeText(value, "UTF-8", null));
      } catch (Exception ex) {
        LOGGER.error("Cannot set Subject", ex);
        throw new VelnonexException(ERROR_IN_E_MAIL_CONNECTOR, ex);
      }
    }
  }

  private void setReplyTo(MimeMessage message, String value) throws MessagingException {
    if (StringUtils.isNotBlank(value)) {
      message.setHeader("Reply-To", value);
    }
  }

  /**
   * An address that cannot be parsed is reported as InvalidSenderEmailAddress; any other failure
   * while setting it uses the generic key.
   */
  private void setFrom(MimeMessage message, String value) throws VelnonexException {
    if (StringUtils.isNotBlank(value)) {
      InternetAddress sender;
      try {
        sender = new InternetAddress(value);
      } catch (AddressException ex) {
        LOGGER.error("invalid sender address", ex);
        throw new VelnonexException("InvalidSenderEmailAddress");
      }
      try {
        message.setFrom(sender);

      } catch (Exception ex) {
        LOGGER.error("Cannot set sender address", ex);
        throw new VelnonexException(ERROR_IN_E_MAIL_CONNECTOR, ex);
      }
    }
  }

  /**
   * Parse errors in an address list give InvalidReceiverEmailAddress whatever the recipient type;
   * the type name only appears in the log.
   */
  private void setRecipient(MimeMessage message, String value, String recipientTypeName, Message.RecipientType recipientType) throws VelnonexException {
    if (StringUtils.isNotBlank(value)) {
      try {
        message.setRecipients(recipientType, value);
      } catch (AddressException ex) {
        LOGGER.error("invalid {} address(es)", recipientTypeName, ex);
        throw new VelnonexException("InvalidReceiverEmailAddress");
      } catch (Exception ex) {
        LOGGER.error("Cannot set {} recipient(s)", recipientTypeName, ex);
        throw new VelnonexException(ERROR_IN_E_MAIL_CONNECTOR, ex);
      }
    }
  }

  private IBISMimeMessage buildMimeMessage(Session session, IBISPropertyHandler ph, IBISPropertyHandler sph, InputStream is) throws Exception {
    // Builds an IBISMime XML document from the properties and the raw input data, which the
    // IBISMimeMessage constructor turns into a MIME message: From and To are required, Cc, Bcc and
    // Reply-To are optional.
    Document doc = DocumentHelper.createDocument();

    Element root = doc.addElement("IBISMime");
    root.addAttribute("version", "1.0");

    // A missing sender fails with MissingSMTPSenderEmailAddress, and an unparsable one with
    // InvalidSenderEmailAddress.
    String value = readAndValidateSenderAddress(ph);

    try {
      InternetAddress addr = new InternetAddress(value);
      Element header = root.addElement(HEADER_ELEMENT);
      header.addAttribute("name", "From");
      header.addAttribute(VALUE, addr.toString());
    } catch (Exception ex) {
      LOGGER.error("invalid sender address", ex);
      throw new VelnonexException("InvalidSenderEmailAddress");
    }

    setFromFieldInHeader(ph, root);

    setCCsValueInHeader(ph, root);

    setBccsValuesInHeader(ph, root);

    setReplyTosInHeader(ph, root);

    value = IBISBaseConnector.processTimestampAndProcessIdPath(sph.getProperty(IS_PROCESS_ID), StringUtil.replaceFeedChars(ph.getProperty("messageSubject")));

    // An empty subject is replaced by the localized default text, so a sent message always has a
    // subject.
    if (StringUtils.isEmpty(value)) {
      value = IBISUtilsHandler.getLangString("EmailConnectorDefaultSubject");
      LOGGER.info("IBISSMTPConnector => messageSubject property not specified - using default:{}", value);
    }

    setSubjectInHeader(root, value);

    MimeType type = null;
    String mimeType = "text/plain";
    // An invalid messageContentType is only logged; mimeType keeps "text/plain" and type stays
    // null, so no charset is copied.
    try {
      type = new MimeType(ph.getProperty("messageContentType", mimeType));
      mimeType = type.toString();
    } catch (Exception ex) {
      LOGGER.error("Cannot apply Mime Type:{}", ph.getProperty("messageContentType"));
    }

    boolean isTextDataType = ph.getBoolProperty("messageTextEnabled");
    boolean isHtmlDataType = ph.getBoolProperty("messageHtmlEnabled");

    // The optional text or HTML part holding messageText is added before the data, so it comes
    // first in the message.
    if (isTextDataType || isHtmlDataType) {
      setDataTypeAndValueInHeader(ph, root, isTextDataType, isHtmlDataType);
    }

    Element content = DocumentHelper.createElement("Content");

    content.addAttribute("encoding", "base64");
    if (type != null && type.getParameter(CHARSET) != null) {
      content.addAttribute(CHARSET, type.getParameter(CHARSET));
    }
    // The input stream is read completely and encoded by Encoder; the charset parameter of the
    // content type is carried over to the content.
    content.setText(new String(Encoder.encode(is), StandardCharsets.US_ASCII));
    Element header;
    // As an attachment the data gets its own part with an attachment disposition and a file name,
    // defaulting to "Data" and passed through the process id and timestamp substitution.
    if (ph.getBoolProperty("sendAsAttachment")) {
      // content as attachment
      // create sub part with mime
      Element part = root.addElement("Part");
      header = part.addElement(HEADER_ELEMENT);
      header.addAttribute("name", "Content-Type");
      header.addAttribute(VALUE, mimeType);
      // The transfer encoding header is written only when it is not "auto"; with "auto" it is left
      // to the conversion into MIME.
      if (!"auto".equals(ph.getProperty("messageContentTransferEncoding", "auto"))) {
        header = part.addElement(HEADER_ELEMENT);
        header.addAttribute("name", "Content-Transfer-Encoding");
        header.addAttribute(VALUE, ph.getProperty("messageContentTransferEncoding", "auto"));
      }

      header = part.addElement(HEADER_ELEMENT);
      header.addAttribute("name", "Content-Disposition");
      header.addAttribute(VALUE, "attachment");
      Element param = header.addElement("Parameter");
      param.addAttribute("name", "filename");
      param.addAttribute(VALUE, IBISBaseConnector.processTimestampAndProcessIdPath(sph.getProperty(IS_PROCESS_ID), ph.getProperty("attachmentFileName", "Data")));

      // content
      part.add(content);
    } else {
      // content directly
      header = root.addElement(HEADER_ELEMENT);
      // Inline data becomes the message body itself with an inline disposition.
      header.addAttribute("name", "Content-Type");
      header.addAttribute(VALUE, mimeType);
      if (!"auto".equals(ph.getProperty("messageContentTransferEncoding", "auto"))) {
        header = root.addElement(HEADER_ELEMENT);
        header.addAttribute("name", "Content-Transfer-Encoding");
        header.addAttribute(VALUE, ph.getProperty("messageContentTransferEncoding", "auto"));
      }
      header = root.addElement(HEADER_ELEMENT);
      header.addAttribute("name", "Content-Disposition");
      header.addAttribute(VALUE, "inline");

      // content
      root.add(content);
    }

    LOGGER.debug(doc.asXML());

    // construct a MIME message out of XML
    return new IBISMimeMessage(session, doc);

  }

  private void setDataTypeAndValueInHeader(IBISPropertyHandler ph, Element root, boolean isTextDataType, boolean isHtmlDataType) {
    // message/data enabled --> add Part
    Element part = root.addElement("Part");

    // Content Type for Message data part is defined as text/plain
    // or text/html
    // according to the Data Type Enabeled

    Element header = part.addElement(HEADER_ELEMENT);
    // Text wins when both flags are set, and the part always has charset UTF-8; an empty
    // messageText gives an empty part.
    header.addAttribute("name", "Content-Type");

    if (isTextDataType) {
      header.addAttribute(VALUE, "text/plain");
    } else if (isHtmlDataType) {

      header.addAttribute(VALUE, "text/html");
    }

    Element param = header.addElement("Parameter");
    param.addAttribute("name", CHARSET);
    param.addAttribute(VALUE, "UTF-8");

    Element content = part.addElement("Content");
    content.setText(ph.getProperty("messageText", ""));
  }

  private String readAndValidateSenderAddress(IBISPropertyHandler ph) throws VelnonexException {
    // Only a null sender is rejected here; a blank value then fails when parsed as an address.
    String value = ph.getProperty("senderEmailAddress");
    if (value == null) {
      throw new VelnonexException("MissingSMTPSenderEmailAddress");
    }
    return value;
  }

  private void setSubjectInHeader(Element root, String value) {
    // Errors while adding the subject header are only logged, so the message is built without it.
    try {
      Element header = root.addElement(HEADER_ELEMENT);
      header.addAttribute("name", "Subject");
      header.addAttribute(VALUE, value);
    } catch (Exception ex) {
      LOGGER.error("Cannot set Subject", ex);
    }
  }

  private void setReplyTosInHeader(IBISPropertyHandler ph, Element root) {
    String value;
    // normally only one address allowed here but there was an recipient at least
    // (handled before)
    value = ph.getProperty("replyToEmailAddress");
    // An invalid reply-to address is logged and dropped instead of stopping the send.
    if (StringUtils.isNotBlank(value)) {
      try {
        InternetAddress addr = new InternetAddress(value);
        Element header = root.addElement(HEADER_ELEMENT);
        header.addAttribute("name", "Reply-To");
        header.addAttribute(VALUE, addr.toString());
      } catch (Exception ex) {
        LOGGER.error("Cannot set Reply-To recipient(s)", ex);
      }
    }
  }

  private void setBccsValuesInHeader(IBISPropertyHandler ph, Element root) {
    String value;

    value = ph.getProperty("receiverEmailAddressBcc");
    // Bcc values are copied without parsing; bad addresses surface later when the message is built
    // or sent.
    if (StringUtils.isNotBlank(value)) {
      Element header = root.addElement(HEADER_ELEMENT);
      header.addAttribute("name", "Bcc");
      header.addAttribute(VALUE, value);
    }
  }

  private void setFromFieldInHeader(IBISPropertyHandler ph, Element root) throws VelnonexException {
    String value;
    // This fills the To header and is required: a blank receiver fails with
    // MissingSMTPReceiverEmailAddress.
    value = ph.getProperty("receiverEmailAddress");
    if (StringUtils.isBlank(value)) {
      throw new VelnonexException("MissingSMTPReceiverEmailAddress");
    }

    Element header = root.addElement(HEADER_ELEMENT);
    header.addAttribute("name", "To");
    header.addAttribute(VALUE, value);
  }

  private void setCCsValueInHeader(IBISPropertyHandler ph, Element root) {
    String value;
    // Cc values are copied without parsing, like Bcc.
    value = ph.getProperty("receiverEmailAddressCc");

    if (StringUtils.isNotBlank(value)) {
      Element header = root.addElement(HEADER_ELEMENT);
      header.addAttribute("name", "Cc");
      header.addAttribute(VALUE, value);
    }
  }

  /**
   * Builds a new session for sending from the given handler rather than the pHandler field; it is
   * public, so the caller has to supply TLS versions and resolved secrets.
   */
  public Session getSMTPSession(IBISPropertyHandler pHandler, String tlsVersion) throws GeneralSecurityException, IOException, VelnonexException {
    Properties props = new Properties();

    String host = pHandler.getProperty("SMTPServerHost");
    if (StringUtil.isNotSet(host)) {
      throw new VelnonexException("MissingSMTPServerHost");
    }

    // The port defaults to the SMTP default even for SMTPS; a value that is not an integer fails
    // with InvalidSMTPServerPort.
    String port = pHandler.getProperty("SMTPServerPort", MailUtils.getDefaultPort("SMTP"));
    validatePortIsIntegerValue(port);

    String timeout = null;
    // TimeoutInterval counts in seconds: 20 becomes "20000" ms for both the read and connection
    // timeouts.
    if (pHandler.getBoolProperty("Timeout")) {
      timeout = String.valueOf(pHandler.getIntProperty("TimeoutInterval", 600000) * 1000);
    }

    if (pHandler.isProperty("EmailProtocol", "SMTPS")) {
      LOGGER.debug("Perform smtps configuration...");
      // The STARTTLS key is written under mail.smtp.* in both branches.
      setStartTLSIfEnabled(pHandler, props);
      props.setProperty("mail.transport.protocol", "smtps");
      props.setProperty("mail.smtps.host", host);
      props.setProperty("mail.smtps.port", port);
      if (pHandler.getBoolProperty("authCheckBoxSelected")) {
        props.setProperty("mail.smtps.auth", "true");
      }
      props.setProperty("mail.smtps.socketFactory.class", CONDITIONAL_SSLSOCKET_FACTORY);
      props.setProperty("mail.smtps.socketFactory.fallback", SOCKET_FACTORY_FALLBACK);

      setSSLForGmailUsingServerIdentifyEnvironment(props);

      // For SMTPS, setSmtpTLSProps enables SSL regardless of useSSL, so the useSSL step adds
      // nothing there.
      enableSmtpWithSSL(pHandler, props);

      setSmtpTLSProps(tlsVersion, props);

      setTimeOutPropsForSMTPS(timeout, props);

      setDeliveryStatusNotificationProps(pHandler, props);

      // The SSL factory carries the module's trust and key managers and is used on the configured
      // port.
      MailSSLSocketFactory sf = getMailSSLSocketFactory(pHandler);
      props.put("mail.smtps.ssl.socketFactory", sf);
      LOGGER.debug("Configured SSL factory for SMTPS");

      props.setProperty("mail.smtps.ssl.socketFactory.port", port);

      setAuthMechanismPropsForSMTPS(pHandler, props);

    } else {
      setStartTLSIfEnabled(pHandler, props);
      props.setProperty("mail.transport.protocol", "smtp");
      props.setProperty("mail.smtp.host", host);
      props.setProperty("mail.smtp.port", port);
      if (pHandler.getBoolProperty("authCheckBoxSelected")) {
        props.setProperty("mail.smtp.auth", "true");
      }

      setTimeOutForSMTP(timeout, props);

      setDeliveryStatusNotificationPropsForSMTP(pHandler, props);

      // Plain SMTP can still use implicit SSL when useSSL is set.
      if (pHandler.getBoolProperty("useSSL")) {
        props.setProperty("mail.smtp.ssl.enable", "true");
      }

      setAuthMechanismPropsForSMTP(pHandler, props);

      props.setProperty("mail.smtp.socketFactory.class", CONDITIONAL_SSLSOCKET_FACTORY);
    }
    // The debug property is passed as text, "false" when absent.
    props.setProperty("mail.debug", pHandler.getProperty("debug", FALSE_STRING));
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("smtp props: {}", props);
    }
    return Session.getInstance(props);
  }

  private void setAuthMechanismPropsForSMTP(IBISPropertyHandler pHandler, Properties props) {
    if (pHandler.getBoolProperty("isOAuth2Selected")) {
      props.put("mail.smtp.auth.mechanisms", XOAUTH_2);
    }
  }

  private void setTimeOutForSMTP(String timeout, Properties props) {
    if (timeout != null) {
      props.setProperty("mail.smtp.timeout", timeout);
      props.setProperty("mail.smtp.connectiontimeout", timeout);
    }
  }

  private void setDeliveryStatusNotificationPropsForSMTP(IBISPropertyHandler pHandler, Properties props) {
    if (pHandler.getBoolProperty("useDSN")) {
      // With useDSN, delivery notices are requested for success, failure and delay, and the full
      // message is requested back.
      props.setProperty("mail.smtp.dsn.notify", "SUCCESS,FAILURE,DELAY ORCPT=rfc822;");
      props.setProperty("mail.smtp.dsn.ret", "FULL");
    }
  }

  private void setSSLForGmailUsingServerIdentifyEnvironment(Properties props) {
    // Writes the environment variable's value, which can only be "false" here, as the SMTPS
    // identity-check setting.
    if (FALSE_STRING.equals(System.getenv(CHECK_SERVER_IDENTITY))) {
      props.setProperty("mail.smtps.ssl.checkserveridentity", System.getenv(CHECK_SERVER_IDENTITY));
    }
  }

  private void setStartTLSIfEnabled(IBISPropertyHandler pHandler, Properties props) {
    if (pHandler.getBoolProperty("useTLS")) {
      props.put("mail.smtp.starttls.enable", "true");
    }
  }

  private void validatePortIsIntegerValue(String port) throws VelnonexException {
    // An empty port is not checked, since the caller always supplies a default.
    if (StringUtil.isSet(port)) {
      try {
        Integer.parseInt(port);
      } catch (Exception ex) {
        throw new VelnonexException("InvalidSMTPServerPort");
      }
    }
  }

  private void setSmtpTLSProps(String tlsVersion, Properties props) {
    // SSL is switched on for SMTPS with the configured TLS protocol list.
    props.setProperty("mail.smtps.ssl.enable", "true");
    props.setProperty("mail.smtps.ssl.protocols", tlsVersion);
    LOGGER.debug("Configured TLSVersion for SMTPS :: {}", tlsVersion);
  }

  private void enableSmtpWithSSL(IBISPropertyHandler pHandler, Properties props) {
    if (pHandler.getBoolProperty("useSSL")) {
      props.setProperty("mail.smtps.ssl.enable", "true");
    }
  }

  private void setAuthMechanismPropsForSMTPS(IBISPropertyHandler pHandler, Properties props) {
    if (pHandler.getBoolProperty("isOAuth2Selected")) {
      props.put("mail.smtps.auth.mechanisms", XOAUTH_2);
    }
  }

  private void setTimeOutPropsForSMTPS(String timeout, Properties props) {
    if (timeout != null) {
      props.setProperty("mail.smtps.timeout", timeout);
      props.setProperty("mail.smtps.connectiontimeout", timeout);
    }
  }

  private void setDeliveryStatusNotificationProps(IBISPropertyHandler pHandler, Properties props) {
    if (pHandler.getBoolProperty("useDSN")) {
      props.setProperty("mail.smtps.dsn.notify", "SUCCESS,FAILURE,DELAY ORCPT=rfc822;");
      props.setProperty("mail.smtps.dsn.ret", "FULL");
    }
  }

  @Override
  public void testConnection(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {

    // Runs a real execute with the module's properties, an empty system property stream and
    // throwaway outputs, so the test reads or sends exactly as a workflow run would.
    boolean inputConnector = propertyHandler.getBoolProperty(INPUT_CONNECTOR);

    if (inputConnector) {
      try {
        InputStream[] propertyStream = new InputStream[2];
        propertyStream[0] = propertyHandler.getInputStream();
        propertyStream[1] = new IBISPluginPropertyHandler().getInputStream();

        ByteArrayOutputStream[] outputStream = new ByteArrayOutputStream[1];
        outputStream[0] = new ByteArrayOutputStream();

        InputStream[] inputStream = new InputStream[1];
        // A reading connector gets empty input; its read, including any configured delete, copy or
        // move, really happens.
        inputStream[0] = new ByteArrayInputStream(new byte[0]);

        ByteArrayOutputStream[] propertyOutputStream = new ByteArrayOutputStream[2];
        propertyOutputStream[0] = new ByteArrayOutputStream();
        propertyOutputStream[1] = new ByteArrayOutputStream();

        execute(inputStream, propertyStream, outputStream, propertyOutputStream);
      } catch (Exception ex) {
        LOGGER.error("Exception in testConnection: ", ex);
        throw new VelnonexException("POP3ConnectionTestFailed", ex);
      }
    } else {
      // A sending connector mails the default subject text as plain data, inline, encoded in the
      // server encoding, to the configured receivers.
      String inputString = IBISUtilsHandler.getLangString("EmailConnectorDefaultSubject");
      propertyHandler.setProperty("sendAsAttachment", false);
      propertyHandler.setProperty("InputStyle", "DATA");
      try {
        InputStream[] propertyStream = new InputStream[2];
        propertyStream[0] = propertyHandler.getInputStream();
        propertyStream[1] = new IBISPluginPropertyHandler().getInputStream();

        ByteArrayOutputStream[] outputStream = new ByteArrayOutputStream[1];
        outputStream[0] = new ByteArrayOutputStream();

        ByteArrayInputStream[] inputStream = new ByteArrayInputStream[1];
        inputStream[0] = new ByteArrayInputStream(inputString.getBytes(ServerConfiguration.getServerEncoding()));

        ByteArrayOutputStream[] propertyOutputStream = new ByteArrayOutputStream[2];
        propertyOutputStream[0] = new ByteArrayOutputStream();
        propertyOutputStream[1] = new ByteArrayOutputStream();

        execute(inputStream, propertyStream, outputStream, propertyOutputStream);
      } catch (Exception ex) {
        LOGGER.error("Exception in testConnection: ", ex);
        throw new VelnonexException("POP3ConnectionTestFailed", ex);
      }
    }
  }

  @Override
  public List<I_IBIS_KeymanagerInterface.Key> getActiveKeys(IBISPluginPropertyHandler modulePropertyHandler) {
    // Lists the properties that hold key material so the key manager can track them: the
    // certificate for encryption, plus the keystore when ECDH is used and keystore data is
    // present; only the keystore for decryption; nothing when neither is set or the handler is
    // null.
    List<I_IBIS_KeymanagerInterface.Key> myKeys = new ArrayList<I_IBIS_KeymanagerInterface.Key>();
    if (modulePropertyHandler != null) {
      if (modulePropertyHandler.getBoolProperty("smime.encrypt")) {
        myKeys.add(new I_IBIS_KeymanagerInterface.Key("smime.certificate.data", null, null));
        if (StringUtil.isSet(modulePropertyHandler.getProperty("smime.key.encryption.algo"))
            && modulePropertyHandler.getProperty("smime.key.encryption.algo").equalsIgnoreCase("ECDH")
            && StringUtil.isSet(modulePropertyHandler.getProperty("smime.keystore.data"))) {
          myKeys.add(new I_IBIS_KeymanagerInterface.Key("smime.keystore.data", "smime.keystore.alias.password", null));
        }
      } else if (modulePropertyHandler.getBoolProperty("smime.decrypt")) {
        myKeys.add(new I_IBIS_KeymanagerInterface.Key("smime.keystore.data", "smime.keystore.alias.password", null));
      }
    }
    return myKeys;
  }

  @Override
  public Set<String> getModuleVariableNames() {
    // These names match the system properties performPOP3 and performSMTP write.
    Set<String> varNames = new HashSet<String>();
    varNames.add("Subject");
    varNames.add("Reply-To");
    varNames.add("From");
    varNames.add("Message-ID");
    return varNames;
  }

  @Override
  public List<IBISModuleVariableInfo> getModuleVariables(IBISPropertyHandler moduleProperties) {
    List<IBISModuleVariableInfo> varDefs = new ArrayList<IBISModuleVariableInfo>();
    // An SMTP output connector only produces Message-ID; every reading setup produces all four
    // variables.
    if (!moduleProperties.getBoolProperty(INPUT_CONNECTOR) && (moduleProperties.isProperty("EmailProtocol", "SMTP") || moduleProperties.isProperty("EmailProtocol", "SMTPS"))) {
      varDefs.add(new IBISModuleVariableInfo("Message-ID"));
    } else {
      varDefs.add(new IBISModuleVariableInfo("Subject"));
      varDefs.add(new IBISModuleVariableInfo("Reply-To"));
      varDefs.add(new IBISModuleVariableInfo("From"));
      varDefs.add(new IBISModuleVariableInfo("Message-ID"));
    }
    return varDefs;
  }

  private void getCredentialsFromPasswordManagerPOP3(IBISPropertyHandler pHandler, Store store) throws MessagingException {
    // AliasUserName, when present, already holds the resolved user, and its password is
    // deciphered; otherwise the alias is looked up in the password manager, and an unknown alias
    // means no connection attempt is made.
    if (StringUtil.isSet(pHandler.getProperty("AliasUserName", ""))) {
      LOGGER.debug("getCredentialsFromPasswordManagerPOP3() execution in Remote Connector");

      String username = pHandler.getProperty("AliasUserName");
      String password = PropertyHelper.decipherPassword(pHandler.getProperty("AliasPassword"));

      store.connect(pHandler.getProperty("POP3ServerHost"), Integer.parseInt(pHandler.getProperty("POP3ServerPort", MailUtils.getDefaultPort("POP3"))), username, password);
    } else {
      String alias = pHandler.getProperty("Alias");
      PasswordManagerData pmData = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getPasswordDataFromAlias(alias);
      if (pmData != null) {
        String username = pmData.getUserName();
        String password = PropertyHelper.decipherPassword(pmData.getPassword());
        store.connect(pHandler.getProperty("POP3ServerHost"), Integer.parseInt(pHandler.getProperty("POP3ServerPort", MailUtils.getDefaultPort("POP3"))), username, password);
      }
    }
  }

  private void connectWithCredentialsFromPasswordManagerSMTP(IBISPropertyHandler pHandler, Transport tr) throws MessagingException {
    // SMTP counterpart of getCredentialsFromPasswordManagerPOP3; the port defaults to that of the
    // configured protocol.
    if (StringUtil.isSet(pHandler.getProperty("AliasUserName", ""))) {
      LOGGER.debug("getCredentialsFromPasswordManagerSMTP() execution in Remote Connector");
      String username = pHandler.getProperty("AliasUserName");
      String password = PropertyHelper.decipherPassword(pHandler.getProperty("AliasPassword"));

      tr.connect(pHandler.getProperty("SMTPServerHost"), Integer.parseInt(pHandler.getProperty("SMTPServerPort", MailUtils.getDefaultPort(pHandler.getProperty("EmailProtocol")))), username,
          password);
    } else {
      String alias = pHandler.getProperty("Alias");
      PasswordManagerData pmData = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getPasswordDataFromAlias(alias);
      if (pmData != null) {
        String username = pmData.getUserName();
        String password = PropertyHelper.decipherPassword(pmData.getPassword());
        tr.connect(pHandler.getProperty("SMTPServerHost"), Integer.parseInt(pHandler.getProperty("SMTPServerPort", MailUtils.getDefaultPort(pHandler.getProperty("EmailProtocol")))), username,
            password);
      }
    }
  }

  private MailSSLSocketFactory getMailSSLSocketFactory(IBISPropertyHandler pHandler) throws GeneralSecurityException, IOException {
    LOGGER.info("IBISEmailConnector.getMailSSLSocketFactory");
    IBISPluginPropertyHandler pluginHandler = new IBISPluginPropertyHandler(pHandler);
    // Trust and key managers come from the module's SSL settings; each is set only when non-empty,
    // otherwise the factory keeps its defaults.
    TrustManager[] trustManager = SSLConfigUtil.getServerAuthTrustManagers(pluginHandler);
    KeyManager[] keyManager = SSLConfigUtil.getClientAuthKeyManagers(pluginHandler);
    MailSSLSocketFactory sf = new MailSSLSocketFactory();
    if (null != trustManager && trustManager.length > 0) {
      sf.setTrustManagers(trustManager);
    }
    if (null != keyManager && keyManager.length > 0) {
      sf.setKeyManagers(keyManager);
    }
    return sf;
  }

}

/*
 * Sends plain-text mail through the MailConnector plugin and otherwise implements the interface
 * handler as stubs that log the call and return 0, null or nothing. The MapProperty form of
 * sendMessage chooses a key family from the map's name: "SMTPProperties" selects the Error keys
 * and any other name the Monitoring keys. When that family's active flag is set, it builds an
 * IBISPropertyHandler from those keys, fills in a default subject, adds the configured address to
 * the receivers and passes everything to the IBISPropertyHandler form. That form runs one
 * MailConnector per receiver, reusing the one property handler and changing only the receiver
 * between sends.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.plugins.mail.MailConnector;
import com.velnonex.ibis.server.utils.PluginExecutor;
import com.velnonex.ibis.server.utils.mail.MailFormatter;
import com.velnonex.ibis.utils.IBISException;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * handler which sends mail messages; the interface methods only log the call
 * and return default values
 */

public class IBISMsgInterfaceHandler extends IBISBaseInterfaceHandler implements I_IBISInterfaceHandler, Serializable
{

  /**
   * A single static tracer shared by the static send methods and the instance stubs.
   */
  private static final IBISTracer IBIS_TRACER = IBISTracer.getTracer(IBISMsgInterfaceHandler.class);

  /**
   * method to call to direct send a message
   * 
   * @param senderEmail
   * @param senderUserName
   * @param protocolType
   * @param receiverUserNames
   * @param subjectText
   * @param bodyText
   * @param emailServerDetails
   *          details of the server from the configuration
   */
  public static void sendMessage(String senderEmail, String senderUserName, String protocolType, Vector receiverUserNames, String subjectText, String bodyText, MapProperty emailServerDetails)
  {
    // These hold key names to look up in the map, not the configured values.
    String active;
    String address;

    MapProperty smtpProperties = emailServerDetails;
    // The map's name picks the key family. A map named "SMTPProperties" reads ErrorActive and
    // ErrorEmailAddress, and any other name reads MonitoringActive and MonitoringEmailAddress.
    if ("SMTPProperties".equals(emailServerDetails.getName()))
    {
      active = "ErrorActive";
      address = "ErrorEmailAddress";

    }
    else
    {
      active = "MonitoringActive";
      address = "MonitoringEmailAddress";
    }
    final boolean isActive = smtpProperties.get(active).booleanValue();
    // When the flag is off, nothing is sent, only a log line is written, and the receiver list is
    // left unchanged.
    if (isActive)
    {
      IBIS_TRACER.info("Mail messaging is active");
      IBISPropertyHandler pHandler = getIbisPropertyHandler(smtpProperties);

      // A null or empty subject is replaced by the "StatusMessage" language string.
      subjectText = setSubjectTextIfEmpty(subjectText);
      IBISProperty emailAddress = emailServerDetails.get(address);
      // The configured address is added only when it is present and set, so an empty entry adds no
      // receiver.
      if (emailAddress != null && StringUtil.isSet(emailAddress.getStringValue()))
      {
        final String email = emailAddress.getStringValue();
        // The caller's Vector is changed in place, so after the call it also holds the configured
        // address. The contains check keeps that address from being added twice.
        if (!receiverUserNames.contains(email)) // to avoid duplicates
        {
          receiverUserNames.add(email);
        }
      }
      sendMessage(senderEmail, senderUserName, protocolType, receiverUserNames, subjectText, bodyText, pHandler);
    }
    else
    {
      IBIS_TRACER.log("Attention: mail messaging is not active");
    }
  }

  /**
   * StringUtils.isEmpty is true for both null and "", so both get the default subject.
   */
  private static String setSubjectTextIfEmpty(String subjectText)
  {
    if (StringUtils.isEmpty(subjectText))
    {
      return IBISUtilsHandler.getLangString("StatusMessage");
    }
    return subjectText;
  }

  /**
   * Turns the chosen key family of the map into the property names the mail connector is given.
   * Every key except the protocol selection is read without a null check.
   */
  private static IBISPropertyHandler getIbisPropertyHandler(MapProperty smtpProperties)
  {
    String from;
    String host;
    String port;
    String timeout;
    String protocol;
    String tls;
    String auth;
    String user;
    String userSecKey;
    String oauth;
    // Uses the same name test as sendMessage, so both methods must keep the same key family for a
    // given map.
    if ("SMTPProperties".equals(smtpProperties.getName()))
    {
      from = "ErrorFrom";
      host = "ErrorHost";
      port = "ErrorPort";
      timeout = "ErrorTimeout";
      protocol = "ErrorProtocolSelection";
      tls = "ErrorTLSEnable";
      auth = "ErrorAuth";
      user = "ErrorUser";
      userSecKey = "ErrorPassword";
      oauth = "ErrorOAuth";
    }
    else
    {
      from = "MonitoringFrom";
      host = "MonitoringHost";
      port = "MonitoringPort";
      timeout = "MonitoringTimeout";
      protocol = "MonitoringProtocolSelection";
      tls = "MonitoringTLSEnable";
      auth = "MonitoringAuth";
      user = "MonitoringUser";
      userSecKey = "MonitoringPassword";
      oauth = "MonitoringEmailOAuth";
    }

    // The admin address is looked up on every call, even when the configuration sets a sender and
    // the lookup result goes unused.
    String adminUserEmailAddress = IBISUserEngine.getInstance().getAdminUserEmailAddress();
    String mailAddressFromConfig = smtpProperties.get(from).getStringValue();
    String sendersMail = getSendersMailAddress(mailAddressFromConfig, adminUserEmailAddress);

    // The chosen sender is passed through MailFormatter before it is stored as senderEmailAddress.
    sendersMail = new MailFormatter().formatMail(sendersMail);

    IBISPropertyHandler pHandler = new IBISPropertyHandler();
    pHandler.setProperty("SMTPServerHost", smtpProperties.get(host).getStringValue());
    pHandler.setProperty("SMTPServerPort", smtpProperties.get(port).getStringValue());
    pHandler.setProperty("senderEmailAddress", sendersMail);
    pHandler.setProperty("sendAsAttachment", false);
    pHandler.setProperty("InputStyle", "DATA");
    pHandler.setProperty("debug", false);
    pHandler.setProperty("TimeoutInterval", true);
    pHandler.setProperty("TimeoutInterval", smtpProperties.get(timeout).getStringValue());
    // When the map has no protocol entry, the server configuration's selected protocol is used
    // instead.
    if (null != smtpProperties.get(protocol))
    {
      pHandler.setProperty("EmailProtocol", smtpProperties.get(protocol).getStringValue());
    }
    else
    {
      pHandler.setProperty("EmailProtocol", ServerConfiguration.getProtocolSelection().getSelectedItem());
    }

    pHandler.setProperty("useTLS", smtpProperties.get(tls).getStringValue());
    // Both flags compare with case-sensitive equals, so only the exact string "true" turns
    // authentication on.
    final boolean authenticationIsRequired = smtpProperties.get(auth).getStringValue().equals("true");
    final boolean oAuthAuthenticationIsRequired = smtpProperties.get(oauth).getStringValue().equals("true");
    // Plain authentication takes precedence. When both flags are true, only user and password are
    // set and the OAuth branch is skipped.
    if (authenticationIsRequired)
    {
      IBIS_TRACER.debug("SMTP Auth configured");
      pHandler.setProperty("authCheckBoxSelected", true);
      pHandler.setProperty("SMTPServerUser", smtpProperties.get(user).getStringValue());
      pHandler.setProperty("Password", smtpProperties.get(userSecKey).getStringValue());
    }
    else if (oAuthAuthenticationIsRequired)
    {
      IBISProperty propertyFromMapProperty;
      Map oauthProperty;
      // Each key family reads its OAuth settings from its own map key, and both branches mark the
      // OAuth checkbox as selected.
      if ("SMTPProperties".equals(smtpProperties.getName()))
      {
        pHandler.setProperty("oauthCheckBoxSelected", true);
        propertyFromMapProperty = smtpProperties.get(ServerConfiguration.OAuthProperty);
        oauthProperty = (Map) propertyFromMapProperty.getValue();
      }
      else
      {
        pHandler.setProperty("oauthCheckBoxSelected", true);
        propertyFromMapProperty = smtpProperties.get(ServerConfiguration.OAuthSMTPProperty);
        oauthProperty = (Map) propertyFromMapProperty.getValue();
      }

      // With no OAuth map the checkbox stays selected but isOAuth2Selected is not set.
      if (oauthProperty!=null)
      {
        pHandler.setProperty("isOAuth2Selected", true);
        // Every map entry is copied as a property of the same name. Keys and values are cast to
        // String, so any other type throws ClassCastException.
        oauthProperty.forEach((k, v) -> {
          pHandler.setProperty((String) k, (String) v);
        });
      }
    }
    return pHandler;
  }

  /**
   * Chooses the sender address. For example, an empty configured sender falls back to the admin
   * user's address, even if that address is empty too.
   */
  private static String getSendersMailAddress(String returnMailFromConfig, String adminMail)
  {
    final String mailString;
    // the configured sender wins, the admin user's address is the fallback
    if (!StringUtils.isEmpty(returnMailFromConfig))
    {
      mailString = returnMailFromConfig;
    }
    else
    {
      mailString = adminMail;
    }

    IBIS_TRACER.debug("Using sender:" + mailString);
    return mailString;

  }

  /**
   * method to call to direct send a message
   * 
   * @param senderEmail
   * @param senderUserName
   * @param protocolType
   * @param receiverUserNames
   * @param subjectText
   * @param bodyText
   * @param pHandler
   */

  public static void sendMessage(String senderEmail, String senderUserName, String protocolType, Vector receiverUserNames, String subjectText, String bodyText, IBISPropertyHandler pHandler)
  {
    IBIS_TRACER.info("IBISMsgInterfaceHandler.sendMessage ---> Email = " + senderEmail + " --- senderUserName = " + senderUserName + " --- protocolType = " + protocolType + " --- subjectText = " + subjectText + " --- bodyText = " + bodyText);

    // Configures the connector for its sending direction only.
    pHandler.setProperty("OutputConnector", true);
    pHandler.setProperty("InputConnector", false);

    String receiverName;

    // The subject is set once and stays the same for every receiver.
    pHandler.setProperty("messageSubject", subjectText);

    OutputStream[] outputStream = new OutputStream[1];
    outputStream[0] = new ByteArrayOutputStream();

    OutputStream[] propertyOutputStream = new OutputStream[2];
    propertyOutputStream[0] = new ByteArrayOutputStream();
    propertyOutputStream[1] = new ByteArrayOutputStream();

    // Each receiver gets its own separate mail rather than one mail with many recipients.
    for (int cnt = 0; cnt < receiverUserNames.size(); cnt++)
    {
      try
      {
        // An element that is not a String throws ClassCastException, which the catch below logs
        // before the loop moves on to the next receiver.
        receiverName = (String) receiverUserNames.elementAt(cnt);

        // The same property handler is changed for each receiver, so after the loop it still holds
        // the last receiver's address.
        pHandler.setProperty("receiverEmailAddress", receiverName);
        pHandler.setProperty("messageContentType", "text/plain; charset=\"utf-8\"");

        IBIS_TRACER.info("Try to send to " + receiverName);
        // A new executor and connector are created for each receiver, so no connector state
        // carries over from one send to the next.
        PluginExecutor exec = new PluginExecutor(new MailConnector());

        // The body is encoded as utf-8, matching the content type above. A null bodyText throws
        // here for every receiver, so no mail is sent.
        exec.setPrimaryInputStream(new ByteArrayInputStream(bodyText.getBytes(StandardCharsets.UTF_8)));
        exec.setModulePropertyHandler(pHandler);
        exec.execute();
        IBIS_TRACER.info("Send OK");
      }
      catch (Exception ex)
      {
        // Any failure is logged and skipped, so the remaining receivers are still tried and the
        // caller gets no signal that a send failed.
        IBIS_TRACER.error("Exception in IBISMsgInterfaceHandler.sendMessage ignored");
        IBIS_TRACER.error(ex);
      }
    }
  }

  /**
   * Constructor
   */
  public IBISMsgInterfaceHandler()
  {
    super();
  }

  /**
   * sets the context
   */
  @Override
  public void setContext(IBISContext context)
  {
    // The context is stored in the inherited myContext field. A null context throws
    // NullPointerException in the log line before anything is stored.
    IBIS_TRACER.log("IBISInterfaceHandler.setContext ---> userName = " + context.getUserName());
    this.myContext = context;
  }

  @Override
  public long loginUser(String email, String password) throws VelnonexException
  {
    IBIS_TRACER.log("IBISMsgInterfaceHandler.loginUser");
    // The login stubs return 0 as the user ID.
    return 0;
  }

  @Override
  public long loginUserCli(String userName, String password) throws VelnonexException
  {
    IBIS_TRACER.log("IBISMsgInterfaceHandler.loginUserCli");
    return 0;
  }

  @Override
  public void rollbackLicenseFile(String email, String fileName, String fileType) throws VelnonexException
  {
    IBIS_TRACER.log("IBISMsgInterfaceHandler.rollbackLicenseFile");
  }

  @Override
  public long loginUserWithVersion(String email, String password, String version) throws VelnonexException
  {
    IBIS_TRACER.log("IBISMsgInterfaceHandler.loginUserWithVersion");
    return 0;
  }

  @Override
  public void logoutUser(String email) throws IBISException
  {
    IBIS_TRACER.log("IBISMsgInterfaceHandler.logoutUser");

  }

  @Override
  public IBISUserEntity getUser(String userName) throws IBISException
  {
    IBIS_TRACER.log("IBISMsgInterfaceHandler.getUser");
    // The user-related stubs return null or do nothing, so callers get no user data from this
    // handler.
    return null;
  }

  @Override
  public void setUser(IBISUserEntity newUser) throws IBISException
  {
    IBIS_TRACER.log("IBISMsgInterfaceHandler.setUser");

  }

  @Override
  public void setNewPassword(String userName, String oldPassword, String newPassword1, String newPassword2) throws VelnonexException
  {
    IBIS_TRACER.log("IBISMsgInterfaceHandler.setNewPassword");
  }

  @Override
  public void setNewPasswordForOtherUser(String executionUserName, String userName, String newPassword) throws VelnonexException
  {
    IBIS_TRACER.log("IBISMsgInterfaceHandler.setNewPasswordForOtherUser");
  }

  @Override
  public Boolean checkIfEmailExists(String email) throws IBISException
  {
    IBIS_TRACER.log("IBISMsgInterfaceHandler.checkIfEmailExists");
    // Returns null rather than a Boolean, so unboxing the result throws NullPointerException.
    return null;
  }

  @Override
  public Vector getUserList(String email)
  {
    IBIS_TRACER.log("IBISMsgInterfaceHandler.getUserList");
    return null;
  }

  @Override
  public String[] getInputMessageTypes(String email, String filter) throws IBISException
  {
    IBIS_TRACER.log("IBISMsgInterfaceHandler.getInputMessageTypes");
    // The message-type stubs return null rather than an empty array.
    return null;
  }

  @Override
  public String[] getOutputMessageTypes(String email, String filter) throws IBISException
  {
    IBIS_TRACER.log("IBISMsgInterfaceHandler.getOutputMessageTypes");
    return null;
  }

  @Override
  public byte[] convertMessage(String email, byte[] inputMessages, String variablesAsString) throws IBISException
  {
    IBIS_TRACER.log("IBISMsgInterfaceHandler.convertMessage");
    // Returns null, so no converted message is produced.
    return null;

  }

  @Override
  public byte[] processMessage(String email, String workflowName, String connectorName, byte[] inputMessages, OutputStream outputStream, String variablesAsString) throws VelnonexException
  {
    IBIS_TRACER.log("IBISMsgInterfaceHandler.processMessage");
    // Returns null and writes nothing to the given output stream.
    return null;
  }

  @Override
  public void testConnection(String email, String pluginName, String propertiesAsXMLString) throws VelnonexException
  {
    IBIS_TRACER.log("IBISMsgInterfaceHandler.testConnection");
  }

  @Override
  public Vector testWorkflow(String email, String worklfowName, String workflowAsXMLString, byte[] inputMessage, String variablesAsString) throws IBISException
  {
    IBIS_TRACER.log("IBISMsgInterfaceHandler.testWorkflow");
    // The workflow test runs nothing and returns null.
    return null;
  }

  @Override
  public void uploadFile(String email, String workflowName, String connectorName, String fileName, String fileType, byte[] uploadMessage) throws VelnonexException
  {
    IBIS_TRACER.log("IBISMsgInterfaceHandler.uploadFile");
  }

  @Override
  public byte[] downloadFile(String email, String workflowName, String connectorName, String fileName, String fileType) throws VelnonexException
  {
    IBIS_TRACER.log("IBISMsgInterfaceHandler.downloadFile");
    // Returns null, so no file content is available.
    return null;

  }

  @Override
  public void setIBISProperty(String email, String propertyName, String propertyValue) throws VelnonexException
  {
    IBIS_TRACER.log("IBISMsgInterfaceHandler.setIBISProperty");
  }

  @Override
  public String getIBISProperty(String email, String propertyName) throws VelnonexException
  {
    IBIS_TRACER.log("IBISMsgInterfaceHandler.getIBISProperty");
    // Returns null for every property name.
    return null;
  }

  public String[] getBusinessPartners(String email, String company)
  {
    IBIS_TRACER.log("IBISMsgInterfaceHandler.getBusinessPartners");
    // Not marked as an override; like the stubs it only logs and returns null.
    return null;
  }

  public Vector getUserRightList(String email)
  {
    IBIS_TRACER.log("IBISMsgInterfaceHandler.getUserRightList");
    // Also returns null without a rights list.
    return null;
  }

  @Override
  public void createObject(String user, String objectName, String objectType, String dataXMLString) throws VelnonexException
  {
    IBIS_TRACER.log("IBISMsgInterfaceHandler.createObject");
  }

  @Override
  public void deleteObject(String user, String objectName, String objectType) throws VelnonexException
  {
    IBIS_TRACER.log("IBISMsgInterfaceHandler.deleteObject");
  }

  @Override
  public void modifyObject(String user, String objectName, String objectType, String newObjectName, String dataXMLString) throws VelnonexException
  {
    IBIS_TRACER.log("IBISMsgInterfaceHandler.modifyObject");
  }

  @Override
  public String getObject(String user, String objectName, String objectType) throws VelnonexException
  {
    IBIS_TRACER.log("IBISMsgInterfaceHandler.getObject");
    // The object stubs store nothing, so getObject returns null even after createObject.
    return null;
  }

  @Override
  public Vector getObjectList(String user, String objectName, String objectType) throws VelnonexException
  {
    IBIS_TRACER.log("IBISMsgInterfaceHandler.getObjectList");
    // Returns null rather than an empty Vector.
    return null;
  }
}

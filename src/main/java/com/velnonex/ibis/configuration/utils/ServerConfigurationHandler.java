/*
 * Keeps a local copy of the server configuration in step with a configuration panel. initialize()
 * downloads the whole configuration into a shared property handler and merges in uploaded
 * process-user implementations. getProperty() hands out properties with a listener attached, so
 * each panel edit flows into setProperty(). setProperty() validates the edit, uploads it on a
 * background worker and, on failure, re-reads the server value and restores it. receiveEventList()
 * applies configuration changes pushed by the server on the Swing thread. Whenever the handler
 * writes into properties itself, it raises isInUpdateMode so the listener does not send those
 * writes back to the server.
 */
package com.velnonex.ibis.configuration.utils;

import static com.velnonex.ibis.utils.ServerConfiguration.*;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.portal.PortalFactory;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.I_ServerConfigurationHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.IBISPropertyChangeSupport;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.SelectProperty;
import com.velnonex.ibis.utils.property.type.TLSVersionsProperty;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This Class is handling the communication between the server configuration panel and the GUI
 * 
 * It listens for property change events which comes from the panel controllers and downloads/initiates a property from the server, as well as uploading the
 * changed property
 */
public class ServerConfigurationHandler implements I_ServerConfigurationHandler, I_EventBasePanel
{

  private static final IBISTracer Tracer = IBISTracer.getTracer(ServerConfigurationHandler.class);

  /**
   * Panel listeners. They are notified after a successful upload, after a failed upload has been
   * reverted, and after a server event has been applied. The event's property name is the
   * configuration property's name.
   */
  private PropertyChangeSupport myListeners = new IBISPropertyChangeSupport(this);

  /**
   * Static, so every instance shares one store. Each constructor replaces it, so creating another
   * handler also discards whatever an earlier instance had loaded.
   */
  private static IBISPropertyHandler myPropertyHandler;

  /**
   * One listener instance is attached to every property handed out by getProperty(), so the same
   * object can be removed before it is re-added.
   */
  private MyPropertyChangeListener myListener = new MyPropertyChangeListener();

  /**
   * When null, reads and uploads go to IBISClient.getInstance() as CurrentUser; otherwise they go
   * to this client as mySpecialUser. getUploadedProcessUserServerImplsFromServer() and the
   * connection test in setProperty() use IBISClient.getInstance() in both cases.
   */
  private I_IBISClientInterface mySpecialClient;

  private String mySpecialUser = "";

  /**
   * Response codes of the checkConnection call are compared as strings against these constants;
   * any other code counts as a successful test.
   */
  private static final String ERROR_503 = "503";

  private static final String ERROR_401 = "401";

  public static final String ERROR_400 = "400";

  /**
   * Text key prefix; the suffixes "Url", "_Credential", "_BPC_Credential" and "_BPC_ApiKeyMissing"
   * are appended to form the more specific error keys.
   */
  private static final String CONNECTION_ERROR = "ConnectionErrorProcessUserServer";

  /**
   * URL schemes accepted when validating portal and process-user server URLs; the LDAP
   * process-user type adds two more.
   */
  private static final String HTTPS = "https";

  private static final String HTTP = "http";

  /**
   * Each new instance resets the shared static property handler to an empty one, so initialize()
   * must be called before getProperty() returns loaded values.
   */
  public ServerConfigurationHandler()
  {
    myPropertyHandler = new IBISPropertyHandler();
  }

  /**
   * Routes property reads and uploads through the given client and user instead of the global
   * client and current user.
   */
  public ServerConfigurationHandler(I_IBISClientInterface specialClient, String specialUser)
  {
    this();
    mySpecialClient = specialClient;
    mySpecialUser = specialUser;
  }

  /**
   * While true, MyPropertyChangeListener drops every change event. It is raised in initialize(),
   * in finished() while a revert or a successful upload is applied, and in the Swing-thread
   * runnable of receiveEventList().
   */
  private boolean isInUpdateMode = false;

  /**
   * loads all properties initially from the server
   * 
   * @throws VelnonexException
   */
  public void initialize() throws VelnonexException
  {
    // property changes made while loading must not be uploaded to the server again
    this.isInUpdateMode = true;
    // The finally block clears the flag even when getConfiguration() throws. Without it, every
    // later edit would be silently dropped by the listener.
    try
    {
      // Fills the shared handler from the root element of the "ServerConfiguration" document. No
      // listener is attached at this point; that happens only when getProperty() hands a property
      // out.
      myPropertyHandler.read(getConfiguration());
      // This calls setProperty() directly, not through the listener. So when uploaded
      // implementations exist, the process-user property is uploaded to the server even though the
      // flag is raised.
      addUploadedProcessServerImpls();
    }
    finally
    {
      this.isInUpdateMode = false;
    }
  }

  /**
   * Stores property.copy() rather than the argument itself. Nothing is uploaded and no listener is
   * attached.
   */
  public void reloadServerDetails(IBISProperty property)
  {
    myPropertyHandler.setProperty(property.copy());
  }

  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    myListeners.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    myListeners.removePropertyChangeListener(listener);
  }

  /**
   * Serializes the local handler, not the server's copy. It reflects edits, reverts and server
   * events applied so far.
   */
  public String asXML()
  {
    return myPropertyHandler.saveToString();
  }

  public IBISProperty getProperty(String propertyName)
  {
    IBISProperty prop = null;
    // For these two names each call is a server round trip. The result is null when the server
    // returns an unset string or the read fails; in the failure case the error has already been
    // shown to the user.
    if (ServerConfiguration.ServerInformationDefault.getName().equals(propertyName)
        || ServerConfiguration.ServerEncodings.getName().equals(propertyName))
    {
      // the ServerInformationDefault and ServerEncoding are always read directly from the server and are not editable
      prop = getPropertyFromServer(propertyName);
      if (null != prop)
        prop.setEditable(false);
    }
    else
    {
      prop = myPropertyHandler.get(propertyName);
      if (prop != null)
      {
        // Removing before adding leaves myListener registered once, even when the panel asks for
        // the same property repeatedly. A doubled registration would upload each edit more than
        // once.
        prop.removePropertyChangeListener(myListener);
        prop.addPropertyChangeListener(myListener);
      }
    }
    return prop;
  }

  /**
   * Same as the String overload, except that for ordinary names the handler's lookup is given the
   * default property object rather than only its name.
   */
  public IBISProperty getProperty(IBISProperty defaultProperty)
  {
    IBISProperty prop = null;
    String propertyName = defaultProperty.getName();
    // For the two server-only names the default argument is ignored, and the result can be null
    // just as in the String overload.
    if (ServerConfiguration.ServerInformationDefault.getName().equals(propertyName)
        || ServerConfiguration.ServerEncodings.getName().equals(propertyName))
    {
      // the ServerInformationDefault and ServerEncoding are always read directly from the server
      prop = getProperty(propertyName);
    }
    else
    {
      // Here the handler's overload taking the default property is used; whatever it returns gets
      // myListener attached.
      prop = myPropertyHandler.get(defaultProperty);
      if (prop != null)
      {
        prop.removePropertyChangeListener(myListener);
        prop.addPropertyChangeListener(myListener);
      }
    }
    return prop;
  }

  /**
   * Turns each panel edit into an upload. The event source must be an IBISProperty, because it is
   * cast before the flag is checked.
   */
  private class MyPropertyChangeListener implements PropertyChangeListener
  {
    public void propertyChange(PropertyChangeEvent evt)
    {
      Tracer.debug("propertyChange - " + ((IBISProperty)evt.getSource()).getName());

      // Writes made by the handler itself, from loading, reverts or server events, must not be
      // uploaded again.
      if (isInUpdateMode)
        return;

      setProperty((IBISProperty)evt.getSource());
    }
  }

  /**
   * Callers treat a null result as "not available". It is returned when the server sends an unset
   * string or when anything fails; failures are also reported through IBISMessage here.
   */
  private IBISProperty getPropertyFromServer(String propertyName)
  {
    Tracer.debug("getPropertyFromServer - " + propertyName);
    IBISProperty prop = null;
    try
    {
      String propString = "";
      if (mySpecialClient == null)
      {
        I_IBISClientInterface client = IBISClient.getInstance();
        propString = client.getIBISProperty(CurrentUser.getName(), propertyName);
      }
      else
        propString = mySpecialClient.getIBISProperty(mySpecialUser, propertyName);

      // Only a set string is parsed; otherwise prop stays null.
      if (StringUtil.isSet(propString))
      {
        Document doc = XmlUtil.getDocument(new StringReader(propString));
        // The document's root element is converted into a property by PropertyHelper.
        prop = PropertyHelper.fromElement(doc.getRootElement());
      }
    }
    catch (Throwable ex)
    {
      Tracer.debug(ex);
      IBISMessage.getInstance().showError(ex);
    }
    return prop;
  }

  /**
   * The synchronized modifier only covers creating and starting the worker. Validation and upload
   * run later in construct(), and the outcome is handled in finished(). A Throwable returned from
   * construct() means failure; null means the upload succeeded.
   */
  public synchronized void setProperty(final IBISProperty property)
  {
    Tracer.debug("setProperty " + property.getName());
    new SwingWorker(true)
    {
      @Override
      public Object construct()
      {
        try
        {
          Tracer.debug("Construct: " + property);
          // A rejected value throws here, before any upload. The exception becomes the worker's
          // result, and finished() reverts the edit.
          validatePropertyBeforeUploadToServer(property);
          // fire off update
          if (mySpecialClient == null)
          {
            I_IBISClientInterface client = IBISClient.getInstance();

            // The key carries this client's UID. receiveEventList() skips configuration events
            // whose client ID equals the same UID, except for the MetadataRegistry and
            // MetadataAllocations objects.
            client.setIBISProperty(CurrentUser.getName(), "IBISProperty###" + CurrentUser.getClientUID(),
                PropertyHelper.toDocumentString(property));
          }
          else
          {
            mySpecialClient.setIBISProperty(mySpecialUser, "IBISProperty###" + CurrentUser.getClientUID(),
                PropertyHelper.toDocumentString(property));
          }
        }
        catch (Throwable ex)
        {
          Tracer.debug(ex);
          return ex;
        }
        return null;
      }

      // Reads the result of construct(). On failure the property is restored from the server and
      // the error is shown; on success the connection test or change warnings may follow.
      public void finished()
      {

        Object res = get();
        Tracer.debug("Finished");

        if (res instanceof Throwable)
        {
          Tracer.debug(res);
          // revert back values
          try
          {

            // The revert prefers the server's current value. If that read returns null, it falls
            // back to the ServerConfiguration default for the property; if both are null, only the
            // error is shown.
            IBISProperty tmpProperty = getPropertyFromServer(property.getName());
            if (tmpProperty == null)
              tmpProperty = ServerConfiguration.getProperty(property);

            if (tmpProperty != null)
            {
              // Raised so that overwriting the handler and firing the event do not loop back into
              // another upload.
              isInUpdateMode = true;
              // Read before the handler is overwritten, so the event reports the rejected local
              // value as old and the restored value as new.
              IBISProperty originalProp = getProperty(property.getName());
              myPropertyHandler.setProperty(tmpProperty);
              myListeners.firePropertyChange(tmpProperty.getName(), originalProp, tmpProperty);
              isInUpdateMode = false;

            }

            // Shown after the revert, so the panel already holds the restored value. Because it
            // sits in the same try, an exception during the revert also suppresses this message;
            // the finally block still clears the flag.
            IBISMessage.getInstance().showError((Throwable)res);
          }
          catch (Exception _e)
          {
          }
          finally
          {
            isInUpdateMode = false;
          }
        }
        else
        {
          Tracer.debug("Finished prop: " + property);
          // Success path. The flag stays raised while the handler is updated and the event fires,
          // and is cleared on every return.
          isInUpdateMode = true;
          IBISProperty originalProp = getProperty(property.getName());

          // Only this property name triggers a live connection test after upload. Every other
          // property goes straight to the change event and the warnings.
          if ("ProcessUserServer".equals(property.getName()))
          {
            // A copy of the uploaded property is stored first, so the lookups below see the new
            // process-user settings together with the current portal settings.
            ServerConfigurationHandler.myPropertyHandler.setProperty(property.copy());

            IBISProperty processUserServer = myPropertyHandler.get("ProcessUserServer");
            IBISProperty portalServer = myPropertyHandler.get("PortalServer");

            if (processUserServer instanceof MapProperty)
            {
              // The map must contain a ProcessUserType entry. Its display value picks which URL
              // entry is read below.
              String processUserType =
                  ((MapProperty)processUserServer).getMapValue().get("ProcessUserType").getDisplayValue();
              Tracer.debugf("Process user type : %s", processUserType);
              // A display value of "false" skips the test entirely; the update is then announced
              // like any other property.
              if (!"false".equals(processUserType))
              {
                // Any type other than the three named ones leaves url null. The check below then
                // reports the missing-URL error and returns.
                String url = null;
                if (processUserType.equals("ProcessUserBPC"))
                {
                  url = ((MapProperty)processUserServer).get(BPCProcessUserServerUrl).getStringValue();
                }
                else if (processUserType.equals("ProcessUserLDAP"))
                {
                  url = ((MapProperty)processUserServer).get(LDAPProcessUserServerUrl).getStringValue();
                }
                // get Hostname from server from Keycloak properties
                else if (processUserType.equals("ProcessUserKeyCloak"))
                {
                  url = ((MapProperty)processUserServer).get(KeycloakProcessUserServerUrl).getStringValue();
                }
                // Each early return in this block clears the flag but does not fire the change
                // event, even though the upload already succeeded and the handler was updated.
                if (!StringUtil.isSet(url))
                {
                  IBISMessage.getInstance().showErrorByKey(CONNECTION_ERROR + "Url");
                  Tracer.debugf("url value in server is : %s ", url);
                  isInUpdateMode = false;
                  return;
                }

                // BPC Connection: Portal server needs to be configured before process user
                if (processUserType.equals("ProcessUserBPC"))
                {
                  // For BPC three conditions are required: a portal server must exist, its
                  // PortalServerType display value must be "Business Process Center", and its BPC
                  // API key must be non-empty. Otherwise the test is not run.
                  if (portalServer == null)
                  {
                    Tracer.debug("BPC Connection: Portal server needs to be configured before Process User Configuration");
                    IBISMessage.getInstance().showErrorByKey("PortalServerCheckForProcessUser");
                    isInUpdateMode = false;
                    return;
                  }
                  else
                  {
                    // Check if portal server type is set to Business Process Center
                    String portalServerType =
                        ((MapProperty)portalServer).getMapValue().get("PortalServerType").getDisplayValue();
                    if (!portalServerType.equals("Business Process Center"))
                    {
                      Tracer.debug("BPC Connection: Portal server needs to be configured before Process User Configuration");
                      IBISMessage.getInstance().showErrorByKey("PortalServerCheckForProcessUser");
                      isInUpdateMode = false;
                      return;
                    }
                    else
                    {
                      // Portal Server API KEY
                      String portalApiKey =
                          ((MapProperty)portalServer).getMapValue().get("BPCPortalServerApiKey").getDisplayValue();
                      if (portalApiKey == null || portalApiKey.isEmpty())
                      {
                        Tracer.debug(
                            "BPC Connection: Portal server Api-Key needs to be configured before Process User Configuration");
                        IBISMessage.getInstance().showErrorByKey("PortalServerApiKeyCheckForProcessUser");
                        isInUpdateMode = false;
                        return;
                      }
                    }
                  }
                }
                // Runs the portal availability check before the connection request. A
                // VelnonexException from either call shows the generic connection error, and
                // execution continues to the change event below.
                I_IBISClientInterface client = IBISClient.getInstance();
                try
                {
                  PortalFactory.getInstance().checkPortalIsAvailable();
                  // Asks the server to test the configured URL. The returned string is matched
                  // against the error code constants.
                  String responsecode = client.getObject(CurrentUser.getName(), url, "checkConnection");
                  Tracer.debugf(" Response code : %s received from the server with url : %s ", responsecode, url);
                  if (ERROR_503.equals(responsecode))
                  {
                      IBISMessage.getInstance().showErrorByKey(CONNECTION_ERROR);
                  }
                  else if (ERROR_401.equals(responsecode))
                  {
                    if (processUserType.equals("ProcessUserBPC"))
                    {
                      String apiKey =
                          ((MapProperty)processUserServer).getMapValue().get("BPCProcessUserApiKey").getDisplayValue();
                      if (!url.endsWith("/"))
                      {
                        IBISMessage.getInstance().showErrorByKey(CONNECTION_ERROR);
                      }
                      else if (apiKey != null && !apiKey.isEmpty())
                      {
                        IBISMessage.getInstance().showErrorByKey(CONNECTION_ERROR + "_BPC_Credential");
                      }
                      else
                      {
                        IBISMessage.getInstance().showErrorByKey(CONNECTION_ERROR + "_BPC_ApiKeyMissing");
                      }
                    }
                    else
                    {
                      IBISMessage.getInstance().showErrorByKey(CONNECTION_ERROR + "_Credential");
                    }
                  }
                  else if (ERROR_400.equals(responsecode))
                  {
                    // A 400 response shows the missing-username-or-password message.
                    IBISMessage.getInstance().showErrorByKey("UsernamePasswordMissing");
                  }
                  else
                  {
                    // when test connection for ldap is success response coming as empty , hence allow it
                    if (processUserType.equals("ProcessUserLDAP") && "".equals(responsecode))
                    {
                      // This path skips the success message. Any other code, including an empty
                      // one for a non-LDAP type, shows success.
                      myListeners.firePropertyChange(property.getName(), originalProp, property);
                      isInUpdateMode = false;
                      return;
                    }
                    IBISMessage.getInstance()
                        .showSuccess(BasePanel.getLangString("SystemConnectorConnectionTestSuccess"));
                  }
                }
                catch (VelnonexException e)
                {
                  Tracer.error("Could not get portalInformation : " + e.getMessage());
                  IBISMessage.getInstance().showErrorByKey(CONNECTION_ERROR);
                }
              }
            }
          }
          // Fired whatever the connection test reported, unless one of the early returns above was
          // taken. The flag is cleared before the informational messages below.
          myListeners.firePropertyChange(property.getName(), originalProp, property);
          isInUpdateMode = false;
          // The following branches only inform the user about certain property changes. Each
          // message text is looked up by language key.
          if (SchedulerThreadsCountDefault.getName().equals(property.getName())
              || GUIThreadsCountDefault.getName().equals(property.getName()))
          {
            Tracer.debug("Thread number changed");
            IBISMessage.getInstance().showWarning(BasePanel.getLangString("ThreadNumberChange"));
          }
          else if (SchedulerThreadsPriority.getName().equals(property.getName())
              || GUIThreadsPriority.getName().equals(property.getName()))
          {
            Tracer.debug("Thread priority changed");
            IBISMessage.getInstance().showWarning(BasePanel.getLangString("ThreadPriorityChange"));
          }
          else if (PrivilegedWorkflowThreadsPercentage.getName().equals(property.getName()))
          {
            Tracer.debug("Privileged workflow threads percentage changed");
            IBISMessage.getInstance().showWarning(BasePanel.getLangString("PrivilegedWorkflowThreadsPercentageChange"));
          }
          else if (PrivilegedWorkflowThreadsAbsolute.getName().equals(property.getName()))
          {
            Tracer.debug("Privileged workflow threads count changed");
            IBISMessage.getInstance().showWarning(BasePanel.getLangString("PrivilegedWorkflowThreadsAbsoluteChange"));
          }
          else if (MidnightTaskTriggerTime.getName().equals(property.getName()))
          {
            Tracer.debug("Midnight task time is changed");
            IBISMessage.getInstance().showWarning(BasePanel.getLangString("MidnightTaskTriggerTimeChange"));
          }
          else if (CRLExpiryTime.getName().equals(property.getName()))
          {
            Tracer.debug("Change the expiration time will remove all entries from the cache. Do you want to proceed?");
            IBISMessage.getInstance().showWarning(BasePanel.getLangString("CRLExpiryTimeChange"));
          }
          else if (TCPCorePoolSize.getName().equals(property.getName()))
          {
            Tracer.debug("TCP/IP Core Pool size changed");
            IBISMessage.getInstance().showWarning(BasePanel.getLangString("TCPIPCorePoolSizeChange"));
          }
          else if (SupportedTLSVersionInMail.getName().equals(property.getName()))
          {
            // This property must be a TLSVersionsProperty. The version list is passed as an
            // argument to the message text.
            String[] newTLSVersion = ((TLSVersionsProperty)property).getTLSVersions();
            Tracer.debug("Mail TLS version is changed to " + Arrays.toString(newTLSVersion));
            IBISMessage.getInstance().showInformation(
                BasePanel.getLangString("MailTLSVersionChanged", Arrays.asList(newTLSVersion)));
          }
        }
      }
    }.start();
  }
  
  /**
   * Throws an VelnonexException whose message is a text key. Any value rejected here is never sent,
   * and the edit is reverted. integerValue() is called unguarded in most branches. A
   * NumberFormatException there also ends in the revert, but with a generic error message.
   */
  private void validatePropertyBeforeUploadToServer(final IBISProperty property)
      throws VelnonexException
  {
    if (SchedulerThreadsCountDefault.getName().equals(property.getName()) || GUIThreadsCountDefault.getName().equals(property.getName())
        || TCPCorePoolSize.getName().equals(property.getName()))
    {
      // Starts at 0, so a value that cannot be parsed is rejected as if it were zero. For example,
      // "abc" becomes 0 and is rejected with the thread or TCP/IP key.
      int threads = 0;
      try
      {
        threads = property.integerValue();
      }
      catch (NumberFormatException ex)
      {
        Tracer.warn("Could not parse property value for " + property.getName() + " to integer value: "
            + property.getStringValue());
      }
      // Checked before the generic thread rule because both branches share the threads <= 0
      // condition. It selects the TCP/IP-specific key for the core pool size.
      if (threads <= 0 && TCPCorePoolSize.getName().equals(property.getName()))
      {
        throw new VelnonexException("MinNumberOfTCP/IPConnectorConnection");
      }
      else if (threads <= 0)
      {
        throw new VelnonexException("MinNumberOfThreads");
      }
    }
    else if (PrivilegedWorkflowThreadsPercentage.getName().equals(property.getName()))
    {
      // The same percentage check is used for workflow memory and the alarm limits below.
      int percentage = property.integerValue();
      if (!IBISUtilsHandler.checkPercentage(percentage))
      {
        throw new VelnonexException("WrongValueForPrivilegedWThreadsPercentage");
      }
    }
    else if (PrivilegedWorkflowThreadsAbsolute.getName().equals(property.getName()))
    {
      int absolute = property.integerValue();
      // The upper bound is the scheduler thread count currently known to ServerConfiguration. With
      // 10 scheduler threads, values 0 to 10 pass and 11 is rejected.
      if (absolute < 0 || (absolute > (ServerConfiguration.getSchedulerThreadsCount())))
      {
        throw new VelnonexException("WrongValueForPrivilegedWThreadsAbsolute");
      }
    }
    else if (AuditLogFileBackupIndexDefault.getName().equals(property.getName())
        || TracingMaxBackupIndex.getName().equals(property.getName())
        || WebServiceLogFileBackupIndexDefault.getName().equals(property.getName()))
    {
      int backupFileCount = property.integerValue();
      if (backupFileCount <= 0)
      {
        throw new VelnonexException("NumberOfBackupsError");
      }
    }
    else if (UserFailedLoginLimit.getName().equals(property.getName()))
    {
      int retryCount = property.integerValue();
      if (retryCount <= 0)
      {
        throw new VelnonexException("NumberOfPasswordFailureError");
      }
    }
    else if (UserInactiveLockLimit.getName().equals(property.getName())
        || UserInactiveDeletionLimit.getName().equals(property.getName())
        || UserPasswordTimeoutValue.getName().equals(property.getName()))
    {
      int days = property.integerValue();
      // Values of zero or below are rejected.
      if (days < 1)
      {
        throw new VelnonexException("NumberDaysError");
      }
     
    }
    else if (UserClientPortAllowed.getName().equals(property.getName()) || ProxyPort.getName().equals(property.getName()) || HttpsProxyPort.getName().equals(property.getName()))
    {
      // A comma-separated list in which every entry must be set and pass validatePortNumber.
      // String.split drops trailing empty strings, so "80,443," passes as ["80","443"], while
      // "80,,443" fails with AllowedPortsEmptyError.
      String allowedPorts = property.getStringValue();
      if (!StringUtil.isSet(allowedPorts))
      {
        throw new VelnonexException("AllowedPortsEmptyError");
      }
      String[] ports = allowedPorts.split(",");
      for (String port: ports)
      {
        if (!StringUtil.isSet(port))
          throw new VelnonexException("AllowedPortsEmptyError");
        if (!IBISUtilsHandler.validatePortNumber(port))
          throw new VelnonexException("NotAValidPortNumber");
      }
    }
    else if (ServerWorkflowMemoryDefault.getName().equals(property.getName()))
    {
      int percentage = property.integerValue();
      if (!IBISUtilsHandler.checkPercentage(percentage))
      {
        throw new VelnonexException("WrongValueForWorkflowMemoryPercentage");
      }
    }
    else if (MaxNumberTmpMessagesDefault.getName().equals(property.getName()))
    {
      int fileCount = property.integerValue();
      if (fileCount <= 0)
      {
        throw new VelnonexException("TempMsgFileCountError");
      }
    }
    else if (LDAPPropertiesDefault.getName().equals(property.getName()))
    {
      Map<String, IBISProperty> ldapMap = ((MapProperty)property).getMapValue();

      // The LDAP map must contain the LDAPPort entry; only the port is validated here.
      IBISProperty ldapPortProp = ldapMap.get(LDAPPort.getName());

      String port = ldapPortProp.getStringValue();
      if (!StringUtil.isSet(port))
        throw new VelnonexException("AllowedPortsEmptyError");
      if (!IBISUtilsHandler.validatePortNumber(port))
        throw new VelnonexException("NotAValidPortNumber");

    }
    else if (ShrinkTrigger.getName().equals(property.getName()))
    {
      int shrinkInterval = property.integerValue();
      if (shrinkInterval <= 0)
      {
        throw new VelnonexException("ShrinkIntervalError");
      }
    }
    else if (SystemStatisticLoggingIntervalDefault.getName().equals(property.getName()))
    {
      int interval = property.integerValue();
      // Exactly 60 passes and 59 is rejected.
      if (interval < 60)
      {
        throw new VelnonexException("ReportingIntervalError");
      }
    }
    else if (ServerRepositoryGCInterval.getName().equals(property.getName()))
    {
      int interval = property.integerValue();
      // The bound is 24 * 60 * 60 = 86400, so 86399 is rejected and 86400 passes.
      if (interval < 24 * 60 * 60 )
      {
        throw new VelnonexException("GCIntervalError");
      }
    }
    else if (SMTPPropertiesDefault.getName().equals(property.getName()))
    {
      Map<String, IBISProperty> smtpMap = ((MapProperty)property).getMapValue();

      // Both addresses are optional and checked only when set, while the port is mandatory. The
      // map must contain all four entries read here.
      String errorEmail = smtpMap.get(ProcessErrorEmailAddress.getName()).getStringValue();
      if (StringUtil.isSet(errorEmail))
      {
        if (!IBISUtilsHandler.isValidEmailAddress(errorEmail))
          throw new VelnonexException("EmailFormatError");
      }

      String fromAddr = smtpMap.get(SMTPFrom.getName()).getStringValue();
      if (StringUtil.isSet(fromAddr))
      {
        if (!IBISUtilsHandler.isValidEmailAddress(fromAddr))
          throw new VelnonexException("EmailFormatError");
      }

      String port = smtpMap.get(SMTPPort.getName()).getStringValue();
      if (!StringUtil.isSet(port))
        throw new VelnonexException("AllowedPortsEmptyError");
      if (!IBISUtilsHandler.validatePortNumber(port))
        throw new VelnonexException("NotAValidPortNumber");
      
      // The aggregate error count has its own validator; a value it flags as not valid is
      // rejected.
      String aggregateCountString = smtpMap.get(SMTP_AGGREGATE_ERROR_COUNT.getName()).getStringValue();
      if(IBISUtilsHandler.isNotValidAggregateCount(aggregateCountString))
        throw new VelnonexException("AggregateMailCountError");
    }
    else if(MonitoringSMTPPropertiesDefault.getName().equals(property.getName()))
    {
      // Same rules as the SMTP branch above, except that there is no aggregate count.
      Map<String, IBISProperty> smtpMap = ((MapProperty)property).getMapValue();

      String errorEmail = smtpMap.get(MonitoringSMTPEmailAddress.getName()).getStringValue();
      if (StringUtil.isSet(errorEmail))
      {
        if (!IBISUtilsHandler.isValidEmailAddress(errorEmail))
          throw new VelnonexException("EmailFormatError");
      }

      String fromAddr = smtpMap.get(MonitoringSMTPFrom.getName()).getStringValue();
      if (StringUtil.isSet(fromAddr))
      {
        if (!IBISUtilsHandler.isValidEmailAddress(fromAddr))
          throw new VelnonexException("EmailFormatError");
      }

      String port = smtpMap.get(MonitoringSMTPPort.getName()).getStringValue();
      if (!StringUtil.isSet(port))
        throw new VelnonexException("AllowedPortsEmptyError");
      if (!IBISUtilsHandler.validatePortNumber(port))
        throw new VelnonexException("NotAValidPortNumber");
    }
    else if(SNMPPropertiesDefault.getName().equals(property.getName()))
    {
      Map<String, IBISProperty> snmpMap = ((MapProperty)property).getMapValue();
      
      String port = snmpMap.get(SNMPPort.getName()).getStringValue();
      if (!StringUtil.isSet(port))
        throw new VelnonexException("AllowedPortsEmptyError");
      if (!IBISUtilsHandler.validatePortNumber(port))
        throw new VelnonexException("NotAValidPortNumber");
    }
    else if(AlarmSystem.getName().equals(property.getName()))
    {
      Map<String, IBISProperty> alarmMap = ((MapProperty)property).getMapValue();
      
      // Disk and memory alarm limits are both checked as percentages.
      int hdLimit = alarmMap.get(AlarmSystemHDLimit.getName()).integerValue();
      if (!IBISUtilsHandler.checkPercentage(hdLimit))
        throw new VelnonexException("HDUsageError");
      
      int jvmLimit = alarmMap.get(AlarmSystemMemoryLimit.getName()).integerValue();
      if (!IBISUtilsHandler.checkPercentage(jvmLimit))
        throw new VelnonexException("JVMUsageError");
    }
    else if(AlarmWFEngine.getName().equals(property.getName()))
    {
      Map<String, IBISProperty> alarmMap = ((MapProperty)property).getMapValue();
      
      // One variable is reused for three limits, each of which must be at least 1.
      int maxWF = alarmMap.get(AlarmWFQueueSizeLimit.getName()).integerValue();
      if (maxWF < 1)
        throw new VelnonexException("MaxWFError");
      
      maxWF = alarmMap.get(AlarmWFFailuresLimit.getName()).integerValue();
      if (maxWF < 1)
        throw new VelnonexException("MaxWFFailuresError");
      
      maxWF = alarmMap.get(AlarmWFTransactionsLimit.getName()).integerValue();
      if (maxWF < 1)
        throw new VelnonexException("MaxWFExecutionsError");
    }
    else if (PortalServerConfigDefault.getName().equals(property.getName()))
    {
        // For portal types other than "Business Process Center", url stays null and both URL
        // checks are skipped.
        Map<String, IBISProperty> portalMap = ((MapProperty) property).getMapValue();

        String url = null;
        if (portalMap.get("PortalServerType").getDisplayValue().equals("Business Process Center"))
        {
          // A missing URL entry becomes "", which is still passed to validateUrl.
          url = portalMap.get(BPCPortalServerUrl.getName()) != null
              ? portalMap.get(BPCPortalServerUrl.getName()).getStringValue()
              : "";
        }
        if(url != null && !IBISUtilsHandler.validateUrl(url, new String[] { HTTP, HTTPS })){
          throw new VelnonexException("InvalidURL");
        }
          else
        {
          // The second check reuses url, now holding the IS server URL from the map.
          if (portalMap.get("PortalServerType").getDisplayValue().equals("Business Process Center"))
          {
            url = portalMap.get(BPCPortalISServerUrl.getName()) != null
                ? portalMap.get(BPCPortalISServerUrl.getName()).getStringValue()
                : "";
          }
          if(url != null && !IBISUtilsHandler.validateUrl(url, new String[] { HTTP, HTTPS })){
              throw new VelnonexException("InvalidURL");
          }
        }
    }
    else if (ProcessUserServerConfigDefault.getName().equals(property.getName()))
    {
      Map<String, IBISProperty> serverMap = ((MapProperty)property).getMapValue();

      // The scheme list comes from the ProcessUserServerType entry's string value, while the URL
      // is picked by the ProcessUserType display value.
      IBISProperty serverType = serverMap.get(ProcessUserServerType.getName());
      String server = serverType.getStringValue();

      String[] schemes;

      schemes = new String[] { HTTP, HTTPS };

      if (StringUtil.isSet(server))
      {
        if ("ProcessUserLDAP".equals(server))
          schemes = new String[] { HTTP, HTTPS, "ldap", "ldaps"};
      }
      String url = null;
      if (serverMap.get("ProcessUserType").getDisplayValue().equals("ProcessUserBPC"))
      {
        url = serverMap.get(BPCProcessUserServerUrl.getName()).getStringValue();
      }
      else if (serverMap.get("ProcessUserType").getDisplayValue().equals("ProcessUserLDAP"))
      {
        url = serverMap.get(LDAPProcessUserServerUrl.getName()).getStringValue();
      }
      // check the url for Keycloak connection
      else if (serverMap.get("ProcessUserType").getDisplayValue().equals("ProcessUserKeyCloak"))
      {
        url = serverMap.get(KeycloakProcessUserServerUrl.getName()).getStringValue();
      }
      // For any type other than BPC, LDAP or Keycloak, url is still null when passed to
      // validateUrl.
      if (!IBISUtilsHandler.validateUrl(url, schemes))
      {
        throw new VelnonexException("InvalidURL");
      }

    }
    else if(ServerMasterPwd.getName().equals(property.getName())) 
    {
      // The format is decided by IBISRegExp.checkMasterPasswordFormat; a value that does not match
      // is rejected before upload.
      boolean match = IBISRegExp.checkMasterPasswordFormat(property.getStringValue());
        if (!match)
        {
          throw new VelnonexException("MasterPasswordPatternInvalid");
        }
    }
  }


  /**
   * Runs on a worker and handles events in list order. Each relevant configuration event is
   * re-read from the server on the worker thread, then applied on the Swing thread through
   * invokeAndWait, so one event finishes before the next is read.
   */
  public void receiveEventList(final Vector eventList)
  {
    Tracer.debug("receiveEventList");
    new SwingWorker(true)
    {
      @Override
      public Object construct()
      {
        try
        {
          for (int i = 0; i < eventList.size(); i++)
          {
            // Raw Vector; every element must be an EventData or the cast fails and ends
            // processing.
            final EventData eventData = (EventData)eventList.elementAt(i);

            Tracer.debug("Event client ID:" + eventData.getClientId());
            Tracer.debug("My client ID:" + CurrentUser.getClientUID());
            Tracer.debug("Event type:" + eventData.getEventType());

            if (!eventData.isEventType("ConfigurationEvent"))
            {
              Tracer.debug("construct: continue");
              continue;
            }

            // events from this client are ignored, except for metadata registry and allocation changes
            if (eventData.getClientId().equals(CurrentUser.getClientUID()) && !eventData.getObjectName().equals("MetadataRegistry")
                && !eventData.getObjectName().equals("MetadataAllocations"))
            {
              Tracer.debug("construct: continue");
              continue;
            }
            // update display with new properties
            Tracer.debug("loading property from server:" + eventData.getObjectName());
            // When this is null, getPropertyFromServer() has already reported the error, and
            // returning null keeps finished() from showing another one.
            final IBISProperty prop = getPropertyFromServer(eventData.getObjectName());
            // in case of null property, stop processing the events
            if (null == prop)
            {
              return null;
            }
            // invokeAndWait blocks the worker until the handler and listeners are updated on the
            // Swing thread.
            SwingUtilities.invokeAndWait(new Runnable()
            {
              public void run()
              {
                isInUpdateMode = true;
                try
                {
                  // we must not set it via the set methods, as this would cause another event which would signal the server to upload the property!
                  myPropertyHandler.setProperty(prop);


                  // signal that this particular property changed
                  if (MetadataRegistryDefault.getName().equals(eventData.getObjectName()))
                  {
                    // For the metadata registry the event source is the originating client ID
                    // rather than this handler, so listeners can tell where the change came from.
                    myListeners.firePropertyChange(new PropertyChangeEvent(eventData.getClientId(), prop.getName(), null,
                        myPropertyHandler.get(prop.getName())));
                  }
                  else
                  {
                    // The new value is read back from the handler after setProperty, so listeners
                    // receive the object the handler holds.
                    myListeners.firePropertyChange(prop.getName(), null, myPropertyHandler.get(prop.getName()));
                  }
                }
                finally
                {
                  isInUpdateMode = false;
                }
              }
            });


          }
        }
        catch (Throwable ex)
        {
          // Any failure, including one raised through invokeAndWait, stops the remaining events
          // and is shown by finished().
          return ex;
        }
        return null;
      }

      @Override
      public void finished()
      {
        Object res = get();
        if (res instanceof Throwable)
        {
          Tracer.debug(res);
          IBISMessage.getInstance().showError((Throwable)res);
        }
      }
    }.start();
  }

  /**
   * This function returns the Configuration of the ConfigPanel
   * 
   * @return the Element
   * @throws VelnonexException
   */
  public Element getConfiguration() throws VelnonexException
  {
    // Throws ParseErrorServerProps when the read or parse fails, and NoIBISConfigFound when the
    // server returns a null string.
    Document doc = null;
    Element confNode = null;
    try
    {
      String propString = "";
      if (mySpecialClient == null)
      {
        I_IBISClientInterface client = IBISClient.getInstance();
        propString = client.getIBISProperty(CurrentUser.getName(), "ServerConfiguration");
      }
      else
        propString = mySpecialClient.getIBISProperty(mySpecialUser, "ServerConfiguration");
      if (null != propString)
      {
        doc = XmlUtil.getDocument(new StringReader(propString));
        confNode = doc.getRootElement();
      }
    }
    catch (Exception ex)
    {
      throw new VelnonexException("ParseErrorServerProps", ex);

    }
    if (confNode == null)
    {
      String errMsg = "NoIBISConfigFound";
      throw new VelnonexException(errMsg);
    }
    return confNode;
  }

  /*
   * Uploaded Process User server implementations are added as selectable process user server types
   */

  private void addUploadedProcessServerImpls()
  {
    // Any failure here is only logged, so initialize() still succeeds without the uploaded
    // implementations.
    try
    {
      List<Element> impls = getUploadedProcessUserServerImplsFromServer();
      if (!impls.isEmpty())
      {

        // getProperty() attaches myListener. If the handler has no process-user property, a copy
        // of the default is used instead.
        MapProperty processUserProp = (MapProperty)getProperty(ProcessUserServerConfigDefault.getName());
        if (processUserProp == null)
        {
          processUserProp = ProcessUserServerConfigDefault.copy();
        }
        SelectProperty processUserServerImplementors = (SelectProperty)processUserProp
            .get(ServerConfiguration.ProcessUserServerType).copy(); // otherwise we keep
                                                                    // references to
                                                                    // default values.

        addUploadedProcessServerImplsToSelectProperty(impls, processUserServerImplementors);
        // The extended select list replaces the entry in the map. The whole process-user property
        // is then uploaded through setProperty().
        processUserProp.setProperty(processUserServerImplementors);
        setProperty(processUserProp);
      }

    }
    catch (Throwable ex)
    {
      Tracer.error("Could not load custom uploaded process user server implementations", ex);
    }
  }

  private void addUploadedProcessServerImplsToSelectProperty(List<Element> impls, SelectProperty processUserServerImplementors)
  {
    for (Element implElem : impls)
    {
      String name = implElem.element("name").getText();
      String fullName = implElem.element("fullname").getText();
      String theClass = implElem.element("class").getText();
      // we put the real class name and the name in the key to make a lookup later on easier.
      processUserServerImplementors.addItem("ProcessUserPlugin@@@" + theClass + "@@@" + name, fullName);
    }
  }

  /**
   * Always asks IBISClient.getInstance() as CurrentUser, with an empty URL and the
   * "getUploadedInterfaceImpls" operation. Each child of the returned root element describes one
   * implementation.
   */
  private List<Element> getUploadedProcessUserServerImplsFromServer() throws VelnonexException
  {
    I_IBISClientInterface client = IBISClient.getInstance();
    String xmlRepresentation = client.getObject(CurrentUser.getName(), "", "getUploadedInterfaceImpls");
    Document capsXml = XmlUtil.parseTextAsDocument(xmlRepresentation);
    Element implTag = capsXml.getRootElement();
    return implTag.elements();
  }



}

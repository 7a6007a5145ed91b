/*
 * Starts a separate JVM running ISServerWatchDog and keeps a background thread pinging it over
 * XML-RPC on a localhost port. The properties constructor first asks any instance already on the
 * configured port to stop, then calls startWatchDog, which builds the mail settings and strips
 * RemoteUrl and HostIS from the properties. The private startWatchDog then stops any old instance
 * again, launches the child with the remaining properties as arguments, and creates the Ping
 * thread. That thread waits five seconds, sends the email configuration, then pings every pingTime
 * milliseconds and optionally reports to an IS host over SOAP. The ping thread reads the fields
 * xmlRpcClient, hostIS, remoteUrl and mailProperties, and may clear hostIS; stopWatchDog ends both
 * the child and the thread.
 */
package com.velnonex.ibis.watchdog;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.soap.IBISSoapClient;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.ISServerWatchDog;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.internet.MimeMessage;

import org.apache.logging.log4j.Level;
import org.apache.xmlrpc.XmlRpcClientLite;

public class WatchDogController {
  static final IBISTracer Tracer = IBISTracer.getTracer(WatchDogController.class);

  /**
   * initialization
   */
  static AtomicInteger pingThreadNumber = new AtomicInteger(0);

  /**
   * SOAP host that the ping thread reports to after each successful ping, taken from the HostIS
   * property. The ping thread sets it to null when the connectivity check fails, after which no
   * more reports are sent.
   */
  String hostIS;
  /**
   * Taken from RemoteUrl and removed from the properties so it is not passed to the child. It is
   * sent as an argument in callIS, and its "IBISSoapServlet" part is swapped for "status" to build
   * the connectivity check URL.
   */
  String remoteUrl;
  /**
   * When true, configureEmail keeps the mail settings given to startWatchDog instead of rebuilding
   * them, and getLicenseInformation returns an empty string.
   */
  boolean	isThinClientRemoteConnector;
  /**
   * Holds string entries plus a Vector under ReceiverEmailList, which is stored with put.
   * getProperty returns null for that key, so it is read with get.
   */
  private Properties mailProperties = new Properties();
  /**
   * Child watchdog process; the debug stderr reader thread reads its error stream.
   */
  java.lang.Process process;
  /**
   * Interval between pings in milliseconds, here 30 × 60 × 1000 = 1,800,000. It is overwritten by
   * the PingTime property before the thread starts.
   */
  long pingTime = 1000 * 60 * 30; // 30 min
  String port = "8686";
  /**
   * Non-null only after a successful launch. configureEmail returns early and stopWatchDog does
   * nothing remote while it is null.
   */
  XmlRpcClientLite xmlRpcClient;
  Ping ping;


  /**
   * Constructor of WatchDogController, it starts the watch dog
   *
   * @param watchDogProperties -
   */
  public WatchDogController(Properties watchDogProperties) {
    Tracer.debug("WatchDogController: constructor, properties = " + watchDogProperties);

    // try to stop possible old watchdog
    port = watchDogProperties.getProperty("Port", "");
    // Without a port no watchdog is started, so xmlRpcClient and ping stay null.
    if (port.isEmpty()) {
      Tracer.debug("WatchDogController: port.length = 0; there is no watchdog port property, return");
      return; // do not start watchdog is there is no port
    }
    try {
      Tracer.debug("WatchDogController: try to stop watchdog running on port = " + port);
      xmlRpcClient = new XmlRpcClientLite("http://localhost:" + port);
      // Asks a previous instance on this port to stop; a refused connection or any other failure
      // is logged and ignored.
      xmlRpcClient.execute("ISServerWatchDog.stop", new Vector());
      synchronized(watchDogProperties) {
        try {
          Tracer.debug("WatchDogController: wait as watchdog will be stopped");
          // Gives the old process up to one second to shut down. wait needs the object's monitor,
          // hence the synchronized block around it.
          watchDogProperties.wait(1000);

        } catch (InterruptedException ex) {
          Tracer.debug("configureWatchDog: interrupt");
        }
      }
     }catch(Exception ex) {
      Tracer.debug("WatchDogController: exception during try to stop watchdog, ignore " + ex);
    }
    // Cleared so that if the start below returns early, no client is left pointing at the stopped
    // instance.
    xmlRpcClient = null;
    // start the watchdog
    startWatchDog(watchDogProperties, null, false);

  }

  /**
   * Constructor
   *
   */
  public WatchDogController() {
    Tracer.debug("WatchDogController: default empty controller");
  }

  /**
   *
   * @param watchDogProperties - properties
   * @param emailProperties - email properties
   * @param watchDogControllerInThinClientRemoteConnector - boolean
   */
  public void startWatchDog(Properties watchDogProperties, Properties emailProperties,
      boolean watchDogControllerInThinClientRemoteConnector) {
    Tracer.debug("startWatchDog: properties = " + watchDogProperties + "\nemailProperties = " + emailProperties);
    isThinClientRemoteConnector = watchDogControllerInThinClientRemoteConnector;
    // A null email set means the mail settings are derived from the server's monitoring SMTP
    // configuration.
    if (emailProperties == null) {
      setMailProperties();
    } else {
      // The given properties become defaults of a new table: getProperty still finds them, while
      // put and setProperty below do not change the caller's object.
      mailProperties = new Properties(emailProperties);
      if ("true".equalsIgnoreCase(mailProperties.getProperty("MailMessagingIsActive"))) {
        // AdminEmailAddress, MailMessagingIsActive
        Vector receiverList = new Vector();
        receiverList.add(mailProperties.getProperty("AdminEmailAddress"));
        mailProperties.put("ReceiverEmailList",receiverList);
        mailProperties.setProperty("AdminName","root");
        // Timeout in milliseconds (30 seconds).
        mailProperties.setProperty("MailTimeout","30000");
        InetAddress ia;
        try {
          ia = InetAddress.getLocalHost();
          // The key is spelled "HostaName", matching the key read in configureEmail.
          mailProperties.setProperty("HostaName", ia.getHostName());
          mailProperties.setProperty("HostAddress", ia.getHostAddress());
        } catch (UnknownHostException ex) {
          Tracer.error("startWatchDog: ",ex);
        }

      }
    }
    String path = watchDogProperties.getProperty("LogFileName", "");
    // A leading placeholder is replaced by the root directory, so
    // "${ibis.root.directory}/log/wd.log" becomes "<root>/log/wd.log".
    if (path.startsWith("${ibis.root.directory}")) {
      watchDogProperties.setProperty("LogFileName", IBISUtilsHandler.replaceChars(path,
      "${ibis.root.directory}",IBISController.getIBISRootDirectory()));
    }
    // RemoteUrl and HostIS are removed so that every remaining property is forwarded to the child
    // as a command-line pair. If RemoteUrl is absent, remoteUrl is null; if HostIS is absent,
    // hostIS is "".
    remoteUrl = (String)watchDogProperties.remove("RemoteUrl");
    hostIS = watchDogProperties.getProperty("HostIS","");
    watchDogProperties.remove("HostIS");
    startWatchDog(watchDogProperties);
  }

  /**
   * To start the ISServerWatchDog
   * @param watchDogProperties -
   */
  private void startWatchDog(Properties watchDogProperties) {
    Tracer.debug("startWatchDog: watchDogProperties = " + watchDogProperties + ", isThinClientRemoteConnector = " + isThinClientRemoteConnector);
    try {
      // check update Period
      pingTime = Long.parseLong(watchDogProperties.getProperty("PingTime", "-1"));
      if(pingTime <= 0) {
        // watch dog inktive
        Tracer.debug("startWatchDog: Watch Dog is not started, pingTime <= 0");
        return;
      }
      // check, if old watchdogs are running
      port = watchDogProperties.getProperty("Port");
      // Stops any instance still bound to the port and sleeps 500 ms, so the new child can take
      // the port.
      checkRunningWatchDog(port);
      List<String> cmds = new ArrayList<String>();
      // The child runs with the same Java installation as this JVM.
      cmds.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
      String cp = prepareClasspath();
      cmds.add("-cp");
      cmds.add(cp);
      cmds.add("com.velnonex.ibis.utils.ISServerWatchDog");
      // Each property with a non-empty value becomes two arguments, such as "Port" "8686". The
      // pairs follow the hashtable's iteration order, and empty values are dropped.
      Iterator it = watchDogProperties.keySet().iterator();
      String key;
      while(it.hasNext()) {
        key = (String)it.next();
        if (!watchDogProperties.getProperty(key).isEmpty()) {
          cmds.add(key);
          cmds.add(watchDogProperties.getProperty(key));
        }
      }
      ProcessBuilder pb = new ProcessBuilder(cmds);
      process = pb.start();
      // The child's stderr is copied line by line into the trace log, but only when debug tracing
      // is on at launch.
      if (Tracer.isDebugEnabled()) {
        // read error output from watchdog in debug mode
        new Thread() {
          @Override
          public void run() {
            Tracer.debug("run: start error stream thread");
            String line;
            InputStream istr = process.getErrorStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(istr));
            try {
              while ((line = br.readLine()) != null) {
                Tracer.debug("startWatchDog: run:" + line.trim());
              }

            }
            catch(IOException e) {
              Tracer.error("run: ", e);
            }
            Tracer.debug("run: error stream thread end");
          }
        }.start();

      }
      Tracer.debug("startWatchDog: create xmlRpcClient, port = " + port);
      // This client targets the freshly started child and is used for the configure, ping and stop
      // calls.
      xmlRpcClient = new XmlRpcClientLite("http://localhost:" + port);

      //   after all create a ping thread
      ping = new Ping() {
        @Override
        protected String getLicenseInformation() {
          Tracer.debug("getLicenseInformation:");
          String s = "";
          if (!isThinClientRemoteConnector) {  // information about ibis server
            try {
              long expTime = IBISController.getLicenseReader().getLicenseEndTime();
              s = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade()
              .getLicenseUpdateTimestamp() + " " + expTime;
            } catch (Exception ex) {
              Tracer.error("getLicenseInformation:", ex);
            }
          }
          Tracer.debug("getLicenseInformation: s = " + s);
          return s;
        }

      };
      // The thread's first remote action, after its initial delay, is configureEmail.
      ping.start();
      Tracer.debug("startWatchDog: end");
    } catch (IOException ex) {
      Tracer.error("startWatchDog: ", ex);
    }
  }



  /**
   *
   * @return String - classpath for watchdog
   */
  private String prepareClasspath() {
    Tracer.debug("prepareClasspath: ");
    StringBuffer buffer = new StringBuffer();
    HashSet<String> paths = new HashSet<String>();
    String classpath = System.getProperty("java.class.path");
    Tracer.debug("prepareClasspath: java.class.path = " + classpath);
    // If the current class path already names both jars, the child reuses it unchanged. contains
    // is a substring match.
    if (classpath.contains("ibis.jar") &&
      classpath.contains("ibis_tools.jar")) {
      Tracer.debug("prepareClasspath: return classpath = " + classpath);
      return classpath;
    }
    // find ibis.jar and ibis_tools.jar
    // check xmlRpc
    ClassLoader xmlRpcLoader = XmlRpcClientLite.class.getClassLoader();
    if (xmlRpcLoader instanceof URLClassLoader) {
      addPaths(((URLClassLoader)xmlRpcLoader).getURLs(), paths);
    }
    // check watchdog
    ClassLoader watchDogLoader = ISServerWatchDog.class.getClassLoader();
    if (paths.size() < 2 && watchDogLoader instanceof URLClassLoader &&
      xmlRpcLoader != watchDogLoader) {
      addPaths(((URLClassLoader) watchDogLoader).getURLs(), paths);
    }
    // check log4j
    ClassLoader log4jLoader = Level.class.getClassLoader();
    if (paths.size() < 2 && log4jLoader instanceof URLClassLoader &&
      xmlRpcLoader != log4jLoader && watchDogLoader != log4jLoader) {
      addPaths(((URLClassLoader) log4jLoader).getURLs(), paths);
    }
    // check mail
    ClassLoader mailLoader = MimeMessage.class.getClassLoader();
    if (paths.size() < 2 && mailLoader instanceof URLClassLoader &&
      xmlRpcLoader != mailLoader && watchDogLoader != mailLoader && log4jLoader != mailLoader ) {
      addPaths(((URLClassLoader) mailLoader).getURLs(), paths);
    }

    Tracer.debug("prepareClasspath: paths = " + paths);
    boolean firstTime = true;
    // prepare class paths
    for (String path : paths) {
      if (firstTime) {
        buffer.append(path);
        firstTime = false;
        continue;
      }
      buffer.append(File.pathSeparator).append(path);
    }
    classpath = buffer.toString();
    // When nothing usable was found, both jars are expected under <root>/conf/deploy.
    if (classpath.trim().isEmpty() ||
      !classpath.contains("ibis.jar")) {
      Tracer.debug("prepareClasspath: buffer = " + classpath);

      classpath = IBISController.getIBISRootDirectory() + 
              File.separator + "conf" + File.separator + "deploy" + File.separator + "ibis.jar" + File.pathSeparator +
              IBISController.getIBISRootDirectory() +
              File.separator + "conf" + File.separator + "deploy" + File.separator + "ibis_tools.jar";
    }
    Tracer.debug("prepareClasspath: return classpath = " + classpath);
    return classpath;
  }

  /**
   * 
   * @param urls URL array
   * @param paths HashSet with paths
   */
  private void addPaths(URL[] urls, HashSet<String> paths) {
    Tracer.debug("addPaths: urls.length = " + urls.length);
    String s;
    File f;
    // Only URLs whose file part mentions one of the two jars are kept. The set removes duplicates
    // found through several loaders.
    for (int i = 0; i < urls.length; i++) {
       s = urls[i].getFile();
       Tracer.debug("addPaths: s = " + s);


      if (s.contains("ibis.jar") || s.contains("ibis_tools.jar")) {
        // keep the relative part of the path
        if (s.contains("..")) {
          // A path containing ".." is cut from the first "..", so "/opt/app/bin/../lib/ibis.jar"
          // becomes "../lib/ibis.jar", relative to the working directory.
          s = s.substring(s.indexOf(".."));
        }
        f = new File(s);
        Tracer.debug("addPaths: add file = " + f.getName() + ", path = " + f.getPath());
        paths.add(f.getPath());
      }
    }
  }

  /**
   * to stop ISServerWatchDog
   */
  public void stopWatchDog() {
    Tracer.warn("stopWatchDog: ");
    try {
      // The client is cleared only when the stop call succeeds. On an exception it stays set, and
      // the ping thread is still interrupted below.
      if (xmlRpcClient != null) {
        Tracer.debug("stopWatchDog: call xmlRpc: ISServerWatchDog.stop");
        xmlRpcClient.execute("ISServerWatchDog.stop", new Vector());
        xmlRpcClient = null;
      }
    } catch(Exception ex) {
      Tracer.error("stopWatchDog: ", ex);
    }
    if (ping != null) {
      Tracer.debug("stopWatchDog: ping interrupt");
      // The overridden interrupt sets the end flag before interrupting, so the ping loop exits
      // even if it is not waiting.
      ping.interrupt();
      ping = null;
    }
  }

  /**
   * to stop possible old running watchDogs on given port
   * @param oldPort - addess of port
   */
  private void checkRunningWatchDog(String oldPort) {
    try {
      XmlRpcClientLite testClient = new XmlRpcClientLite("http://localhost:" +  oldPort);
      Tracer.debug("checkRunningWatchDog: stop old ISServerWatchDog");
      // A ConnectException means nothing listens on the port. After a successful stop, the 500 ms
      // sleep gives the old process time to release the port.
      testClient.execute("ISServerWatchDog.stop", new Vector());
      Thread.sleep(500);
    } catch(Exception ex) {
      //Connection refused (Connection refused)
      if (ex instanceof ConnectException)
        Tracer.debug("checkRunningWatchDog no server on port " + oldPort + " found.");
      else
        Tracer.debug("checkRunningWatchDog: ",ex);
    }

  }

  /**
   * Set mail property
   * @param mailPropertyName -
   * @param smtpPropertyName -
   * @param smtpProperties -
   */
  void setMailProperty(String mailPropertyName, String smtpPropertyName, MapProperty smtpProperties) {
    IBISProperty property;
    // The property is copied only when the map and the entry exist; otherwise any earlier value is
    // kept.
    if (smtpProperties != null) {
      property = smtpProperties.get(smtpPropertyName);
      if (property != null)
        mailProperties.setProperty(mailPropertyName, property.getStringValue());
    }
  }


  /**
   * Access to mail properties
   * @return mailProperties
   */
  public Properties getMailProperties() {
    return mailProperties;
  }

  /**
   * initialization of mail properties
   */
  public void setMailProperties() {
    Tracer.debug("setMailProperties:");

    IBISUserEntity rEntity;
    MapProperty smtpProperties =  ServerConfiguration.getMonitoringSMTPProperties();
    setMailProperty("MailMessagingIsActive",
      ServerConfiguration.MonitoringSMTPActive.getName(), smtpProperties );

    setMailProperty("MailHost", ServerConfiguration.MonitoringSMTPHost.getName(), smtpProperties );
    setMailProperty("MailTimeout", ServerConfiguration.MonitoringSMTPTimeout.getName(), smtpProperties );

    if (mailProperties.containsKey("MailTimeout")) { // MailTimeout should be in millis
      // The configured timeout is in seconds and becomes milliseconds by appending "000", so "30"
      // becomes "30000".
      mailProperties.setProperty("MailTimeout", mailProperties.getProperty("MailTimeout") + "000");
    }
    mailProperties.setProperty("MailDebugging", smtpProperties.get(ServerConfiguration.MonitoringSMTPDebug).getStringValue());
    mailProperties.setProperty("AdminEmailAddress", "root");
    mailProperties.setProperty("AdminName","root");
    mailProperties.setProperty("HostaName", ServerConfiguration.getServerName() );
    mailProperties.setProperty("ServerID", ServerConfiguration.getServerID() );
    Vector receiverEmailList = new Vector();
    // The root user's non-empty email comes first. The configured monitoring address is added only
    // if set and not already present, so the list holds at most two distinct entries.
    rEntity = IBISUserEngine.getInstance().getUser("root");
    if( rEntity != null ){
      String rootUserEmail = rEntity.getEmail();
      if( rootUserEmail != null && !rootUserEmail.equals("") )
        receiverEmailList.add(rootUserEmail);
    }
    IBISProperty emailAddress = smtpProperties.get(ServerConfiguration.MonitoringSMTPEmailAddress);
    if( emailAddress!=null && StringUtil.isSet(emailAddress.getStringValue()) ){
      if( !receiverEmailList.contains(emailAddress.getStringValue()) ){
        receiverEmailList.add(emailAddress.getStringValue());
      }
    }
    mailProperties.put("ReceiverEmailList",receiverEmailList);
  }

  /**
   * configuration of properties for E-mail messaging
   */
  public void configureEmail(){
    Tracer.debug("configureEmail:");
    // A thin client keeps the mail settings given to startWatchDog.
    if (!isThinClientRemoteConnector) {
       setMailProperties();
    }
    Tracer.debug("configureEmail:  mailProperties = " + mailProperties);

    if (xmlRpcClient == null) {
      Tracer.debug("XmlRpc Client not initialized (Watchdog not started?) - ignoring configuration");
      return;
    }
    Vector args = new Vector();

    // When messaging is inactive, args stays empty and configureEmail is still sent with no
    // arguments.
    if ("true".equalsIgnoreCase(mailProperties.getProperty("MailMessagingIsActive"))) {
      Tracer.debug("configureEmail: \"true\".equalsIgnoreCase(mailProperties.getProperty(\"MailMessagingIsActive\")");
      // Configure email
      String serverId = mailProperties.getProperty("ServerID") != null ? mailProperties.getProperty("ServerID") : "";
      String hostName = mailProperties.getProperty("HostaName") != null ? mailProperties.getProperty("HostaName") : "";

      String errorTimeDate = TimestampValidatorUtil.getDateFormatted(new Date(System.currentTimeMillis()));

      String subjectText = "velnonex-IS <" + hostName + ">: Server doesn't work [" + errorTimeDate + "]";

      StringBuilder messageText = new StringBuilder();
      messageText.append("System:     ").append(hostName).append("\n");
      if(!serverId.isEmpty())
        messageText.append("Server-ID:  ").append(serverId).append("\n");
      messageText.append("Date:       ").append("xxxxxxxxxx").append("\n");
      messageText.append("Error:      The system <").append(hostName);
      // The server ID is appended only if it is non-empty and differs from the host name ignoring
      // case: host "srv1" with ID "SRV1" gives "<srv1>".
      if(!serverId.isEmpty() && !serverId.equalsIgnoreCase(hostName)){
      messageText.append(" - ").append(serverId);
      }
      messageText.append("> is not reachable. Please check the system.\n");
      // de
      messageText.append("Fehler:     Das System <").append(hostName);
      if(!serverId.isEmpty() && !serverId.equalsIgnoreCase(hostName)){
      messageText.append(" - ").append(serverId);
      }
      messageText.append("> ist nicht erreichbar. Bitte überprüfen Sie das System.\n");
      // --------------------

      // comand to watchdog
      args.add(mailProperties.getProperty("MailHost"));
      args.add(mailProperties.getProperty("AdminEmailAddress"));
      args.add(mailProperties.getProperty("MailDebugging"));
      args.add(mailProperties.getProperty("MailTimeout"));
      args.add(mailProperties.getProperty("AdminName"));
      args.add(subjectText);
      args.add(messageText.toString());
      args.add(mailProperties.get("ReceiverEmailList"));
      args.add(serverId); // to tell watchdog the server id
      Tracer.debug("configureEmail: args = " + args);
    }
    try{
      xmlRpcClient.execute("ISServerWatchDog.configureEmail", args);
    } catch(Exception ex) {
      Tracer.error("configureEmail: ", ex);
    }
  }

  /**
   * ping-thread to send ping command to WatchDog
   */
  private abstract class Ping extends Thread  {

    /**
     * ping thread ended
     */
    private boolean end;



    /**
     * ping constructor
     */
    public Ping() {
      Tracer.debug("Ping: constructor");
      // Threads are numbered across all controllers, e.g. PingThread-1, PingThread-2.
      setName("PingThread-" + pingThreadNumber.incrementAndGet());
    }

    /**
     * ping thread
     */
    @Override
    public void run() {
      Vector args;
      Tracer.debug("run: ping start");
      // A private local monitor: nothing else can notify it, so each wait ends only by timeout or
      // interrupt.
      Object monitor = new Object();
      // wait a little before the first ping
      synchronized(monitor) {
        try {
          monitor.wait(5000); //wait a little
        } catch(InterruptedException ex) {
          Tracer.debug("run: interrupt, thread finished");
          return;
        }
      }

      // Email setup is sent once per thread, after the delay that lets the child start its XML-RPC
      // server.
      configureEmail();
      args = new Vector();
      String methodName = "ISServerWatchDog.ping";
      while (!end) {
        try {
          // After a successful ping the IS host is also told, if one is set. A failed ping, such
          // as an unreachable child, triggers the connectivity check instead.
          xmlRpcClient.execute(methodName, args);

          Tracer.debug("run: ping, hostIS = " + hostIS);
          if (hostIS != null && !hostIS.isEmpty()) {
            callIS(true);
          }

        } catch(Exception ex) {
          checkConnectivityAndUpdateConnectionManager();
        }
        synchronized(monitor) { // wait for next ping
          try {
            // Checking the flag before waiting ends the loop when interrupt ran during the ping
            // call.
            if (end){
              break;
            }
            monitor.wait(pingTime);

          } catch(InterruptedException ex) { // interrupt by user
            Tracer.debug("run: interrupt, thread finished");
            break;
          }
        }
      }
    }


    /**
     * checks connectivity and if connection status ok, updates connection manager
     */
    private void checkConnectivityAndUpdateConnectionManager() {
      boolean connectionStatus;
      // The check runs only for SOAP servlet URLs: ".../IBISSoapServlet" is probed as
      // ".../status". If the probe fails or no host is set, hostIS is cleared for good.
      if (null != remoteUrl && remoteUrl.contains("IBISSoapServlet")) {
        connectionStatus = ServerUrlStatusChecker.establishConnectionToURL(remoteUrl.replace("IBISSoapServlet", "status"));
        // check if hostis property set and connection status is ok
        if (hostIS != null && !hostIS.isEmpty() && connectionStatus){
          callIS(connectionStatus);
        } else {
          hostIS = null;
        }
      }
    }

    /**
     * calls IS by creating IBISSoapClient
     * @param connectionStatus
     */
    private void callIS(boolean connectionStatus) {
      Tracer.debug("callIS: hostIS = " + hostIS);
      try{
        // A new SOAP client is built for each report.
        IBISSoapClient client = new IBISSoapClient(hostIS,
        null, null, null);
        Tracer.debug("callIS: call client.getObject remoteUrl = " + remoteUrl);
        // The payload is the license text, a space and the version, e.g. "<timestamp> <endTime>
        // Head". Any failure, including a null reply, is logged and the ping loop continues.
        String returnedString = client.getObject("watchdog", remoteUrl,
          getLicenseInformation() + " " + getVersion());

        Tracer.debug("callIS: after call, returnedString = " + returnedString);
        if (!returnedString.isEmpty() && !connectionStatus) {
          // connection is not ok
          Tracer.debug("callIS: finish call IS");
          hostIS = null;
        }
      } catch(Exception ex) {
        Tracer.error("callIS: ", ex);
      }
    }

    /**
     * interrupt end ping thread
     */
    @Override
    public void interrupt() {
      // The flag also stops a loop that is busy in a remote call rather than waiting, since such a
      // call may not react to the interrupt.
      end = true;
      super.interrupt();
    }

    protected abstract String getLicenseInformation();

    private String getVersion() {
      // The version falls back from the server build branch, to the BuildBranch language string,
      // to "Head" when both are missing or blank.
      String version = IBISController.myServerBuildBranch;
      if (version == null) {
        version = IBISUtilsHandler.getLangString("BuildBranch");
        if (version == null || version.trim().isEmpty())
          version = "Head";
      }
      Tracer.debug("getVersion: version = " + version);
      return version;
    }
  }

}

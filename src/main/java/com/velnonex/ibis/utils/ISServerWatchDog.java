/*
 * Runs as a standalone XML-RPC server that expects regular pings from one host and ends the JVM
 * when they stop. main reads keyword/value arguments, builds the watchdog and calls start. start
 * opens a web server that accepts only that host and then starts the PingTimer thread. execute
 * handles the calls: ping sets the notified flag under the timer's monitor, while stop and restart
 * interrupt the timer. Each timer round waits one ping period; a missed ping raises alarm (a log
 * entry plus optional email), after which the timer shuts the server down, may launch a remote
 * connector, and calls System.exit(0).
 */
package com.velnonex.ibis.utils;

import com.velnonex.ibis.server.IBISMsgInterfaceHandler;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.xmlrpc.IBISSecureWebServer;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.xmlrpc.WebServer;
import org.apache.xmlrpc.XmlRpc;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.secure.SecureWebServer;
import org.apache.xmlrpc.secure.SecurityTool;

/**
   This class watches the Integration Server.
   The Integration Server pings this class regularly; if no ping arrives within the ping time,
   an alarm is raised and the watch dog shuts down.
 */
public class ISServerWatchDog implements XmlRpcHandler
{
  /** Tracer */
  private static final IBISTracer Tracer = IBISTracer.getTracer(ISServerWatchDog.class);
  /**
   * Assigned in start; both the stop call and the timer's exit path shut it down.
   */
  private WebServer server;
  /** "true" - email parameters configured" */
  private boolean isEmailConfigured;
  /** period of ping  */
  private long pingTime = 1000*60*90;
  /** status of IS */
  private boolean notified;
  /** thread controls ping */
  private PingTimer pingTimer;
  /** SMTPServerHost */
  private String myMailHost;
  /** mail address of administrator */
  private String myAdminEMailAddress;
  /** debug level for mail */
  private String myMailDebug;
  /** SMTP Timeout */
  private String myMailTimeout;
  /** administrator name */
  private String myAdminName;
  /** toSubject */
  private String subjectText;
  /** messageText */
  private String messageText;
  /** server id */
  private String serverId = "";
  /** to mail list (Vector of Strings - mail addresses) */
  private Vector receiverEmailList;
  //-----------------------------------------------------------------------

  /**
     Constructor.
     @param pPingTime - ping time
   */
  public ISServerWatchDog(long pPingTime)
  {
    // Zero or negative keeps the default of 1000*60*90 = 5,400,000 ms (90 minutes); main passes 0
    // when no PingTime argument is given.
    if(pPingTime > 0)
    {
      pingTime = pPingTime;
    }
    // Created here but only started at the end of start, after the web server is listening, so
    // pings can arrive once the first wait begins.
    pingTimer = new PingTimer();
  }
  //-----------------------------------------------------------------------------------

  /**
    Starts WatchDog (WebServer and PingTimer).
    @param pIP - IP of Integration Server
    @param pSecureMode - "https"
    @param pClientAuth - "if useSSLClientAuth = true, checks a client certificate from Integration Server 
                           to establish an authenticated connection with him": true - false.
    @param pDriver - driver
    @param pPort - port of WatchDog
   */
  public void start(String pIP, boolean pSecureMode, boolean pClientAuth, String pDriver, int pPort)
  {
    try
    {
      Tracer.debug("start: ");
      // transport layer: http or https
      XmlRpc.setDriver(pDriver);
      // Three server kinds: plain http, SSL, or IBISSecureWebServer when client authentication is
      // requested; main never sets either flag, so it always gets the plain server.
      if(pSecureMode)
      {
        SecurityTool.setup();
        if(pClientAuth)
        {
          server = new IBISSecureWebServer(pPort);
        }
        else
        {
          server = new SecureWebServer(pPort);
        }
      }
      else
      {
        server = new WebServer(pPort);
      }
      // Paranoid mode rejects every address not accepted, so only the given Integration Server
      // host can call ping, stop, restart or configureEmail.
      server.setParanoid(true);
      server.acceptClient(pIP);
      // Calls reach execute with this handler name as prefix, which is why execute compares the
      // full prefixed method names.
      server.addHandler("ISServerWatchDog", this);
      server.start();
      pingTimer.start();
    }
    catch (Exception ex)
    {
      // Any failure above is only logged; if it happens before the last line, the timer never
      // starts and no watching takes place.
      Tracer.error("start:", ex);
    }
  }
  //------------------------------------------------------------------------------------

  /**
     Executes Xml-RPC.
     @param pMethod - method
     @param pParams - parameters
     @return result vector
     @exception Exception if can't process Xml-RPC
   */
  public Object execute(String pMethod, Vector pParams) throws Exception
  {
    Tracer.debug("execute: method = " + pMethod);
    try
    {
      // Unknown method names match no branch and still return an empty Vector.
      if (pMethod.equals("ISServerWatchDog.ping"))
      {
        // Runs on a web server thread; setNotified wakes the timer, so the current round ends
        // early as alive.
        pingTimer.setNotified(true);
      }
      else if (pMethod.equals("ISServerWatchDog.stop"))
      {
        // The interrupt makes the timer's wait throw, which leads to shutdown and exit without an
        // alarm; the timer shuts the server down a second time.
        pingTimer.interrupt();
        server.shutdown();
      }
      else if (pMethod.equals("ISServerWatchDog.restart"))
      {
        // The class path is set before the interrupt so the timer's exit path finds it; an empty
        // parameter Vector throws from firstElement first, so nothing is interrupted.
        pingTimer.setClassPath((String)pParams.firstElement());
        pingTimer.interrupt();
      }
      else if (pMethod.equals("ISServerWatchDog.configureEmail"))
      {
        // Turns email off but leaves the earlier mail values in their fields.
        if(pParams.isEmpty())
        {
          Tracer.debug("execute: email disabled");
          isEmailConfigured = false;
        }
        else
        {
          // Nine positional parameters, index 7 being a Vector of receivers; too few elements or a
          // wrong type throw partway, after the earlier fields are already overwritten and before
          // isEmailConfigured changes.
          myMailHost = (String)pParams.get(0);
          myAdminEMailAddress = (String)pParams.get(1);
          myMailDebug = (String)pParams.get(2);
          myMailTimeout = (String)pParams.get(3);
          myAdminName = (String)pParams.get(4);
          subjectText = (String)pParams.get(5);
          messageText = (String)pParams.get(6);
          receiverEmailList = (Vector)pParams.get(7);
          serverId = (String)pParams.get(8);
          isEmailConfigured = true;
          Tracer.debug("execute: myMailHost = " + myMailHost + ", myAdminEMailAddress = " + myAdminEMailAddress +
                       ", myMailDebug = " + myMailDebug + ", myMailTimeout = " + myMailTimeout + ", myAdminName = " +
                       myAdminName + ", subjectText = " + subjectText + ", messageText = " + messageText +
                       ", receiverEmailList = " + receiverEmailList);
        }
      }
    }
    catch(Exception e)
    {
      // Logged, then rethrown to the XML-RPC layer so the caller sees the failure.
      Tracer.error("execute: ", e);
      throw e;
    }
    return new Vector();
  }

  //-----------------------------------------------------------------------------------------
  /** Logs the failure and sends an email if email is configured */
  protected void alarm()
  {
    Tracer.fatal("alarm: Server doesn't work.");
    // Without a prior configureEmail call that carried parameters, the failure is only logged.
    if(isEmailConfigured)
    {
      sendEmail();
    }
  }
  //-----------------------------------------------------------------------------------------

  /**
     Sends email to administrator, with the error time inserted into the message text.
   */
  private void sendEmail()
  {
    Tracer.debug("sendEmail: ");
    // The current time, formatted by TimestampValidatorUtil, replaces the placeholder in
    // messageText, and the result is stored back into that field.
    String errorTimeDate = TimestampValidatorUtil.getDateFormatted(new Date(System.currentTimeMillis()));
    messageText = IBISUtilsHandler.replaceChars(messageText, "xxxxxxxxxx", errorTimeDate);
    // Carries the SMTP settings to sendMessage. The sender built next keeps an address that
    // already contains '<'; otherwise it prefixes the server id, e.g. serverId S1 and address a
    // give "S1 <a>".
    IBISPropertyHandler pHandler = new IBISPropertyHandler();
    // add uniqueness to sender email address
    String senderMail = myAdminEMailAddress.contains("<") ? myAdminEMailAddress : serverId + " <" + myAdminEMailAddress + ">";
    Tracer.debug("Using sender:"+senderMail); //$NON-NLS-1$
    pHandler.setProperty("EmailProtocol", "SMTP");
    pHandler.setProperty("SMTPServerHost", myMailHost);
    pHandler.setProperty("senderEmailAddress", senderMail);
    pHandler.setProperty("sendAsAttachment", false);
    pHandler.setProperty("debug", myMailDebug);

    pHandler.setProperty("messageContentType", "text/plain");
    IBISMsgInterfaceHandler.sendMessage(myAdminEMailAddress, myAdminName, "email", receiverEmailList,
                                              subjectText, messageText, pHandler);

    Tracer.debug("sendEmail: message sent");
  }
  //-----------------------------------------------------------------------------------------------

  /**
     Thread controls the status of IS, i.e. every some time sets not alive state,
     and ping method executing during this time set state "alive",
     else raises an alarm and shuts the watch dog down.
   */
  class PingTimer extends Thread
  {
    /** Class Path for Integration Server */
    private String classPath;
    //----------------------------------------------------------------------------------

    /**
       Every some time sets not alive state,
       and ping method executing during this time set state "alive",
       else raises an alarm; then stops the web server, starts the remote connector
       if a class path is set, and exits.
     */
    @Override
    public void run()
    {
      // One pass per ping round; a missed ping, an interrupt and a failed alarm all fall through
      // to the shutdown and System.exit(0) below.
      while (true)
      {
        // Cleared before each wait so only a ping in this round counts; a ping arriving between
        // here and the wait still sets the flag and is counted.
        setNotified(false);
        try
        {
          // Blocks for up to pingTime plus up to 2.5 s of retries; true means a ping came, so the
          // next round starts.
          if (getNotified())
          {
            continue;
          }
          // Reached only when no ping arrived; the alarm itself does not end the loop, the
          // shutdown below does.
          alarm();
        }
        catch (InterruptedException e)
        {
          // Only stop and restart interrupt this thread, so an interrupt raises no alarm.
          Tracer.debug("run: interrupted");
        }
        catch(Exception e)
        {
          Tracer.error("run: alarm failed", e);
        }
        Tracer.debug("run: shutdown WebServer");
        server.shutdown();
        // Only restart sets classPath, so only a restart launches a connector before this process
        // exits.
        if(classPath != null)
        {
          startRemoteConnector();
        }
        Tracer.debug("run: System.exit(0)");
        // Ends the whole JVM, web server threads included, with status 0 even after an alarm.
        System.exit(0);
        break;
      }
    }
    //--------------------------------------------------------------------------------------

    /** Starts remote connector with IS. */
    private void startRemoteConnector()
    {
      Tracer.debug("startRemoteConnector: classPath = " + classPath);
      try
      {
        // Uses the java executable of the running JVM, so the connector runs under the same
        // runtime.
        String java1 = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The child process is not waited for; a launch failure is only logged, and the watchdog
        // exits anyway.
        Runtime.getRuntime().exec(new String[] {java1, "-cp", classPath, "com.velnonex.ibis.remoteConnector.ThinClientRemoteConnector"});
      }
      catch(IOException ex)
      {
        Tracer.error("startRemoteConnector: ", ex);
      }
    }
    //--------------------------------------------------------------------------------------

    /**
     * Sets the class path used to start the remote connector.
     * @param pClassPath
     */
    private void setClassPath(String pClassPath)
    {
      // Called from a web server thread; the interrupt that follows in execute makes the value
      // visible to the timer thread.
      classPath = pClassPath;
    }
    //--------------------------------------------------------------------------------------

    /**
     * Sets the status of IS and wakes up waiting threads.
     * @param pNotified
     */
    private synchronized void setNotified(boolean pNotified)
    {
      // The outer notified field is guarded by this PingTimer's monitor; notifyAll wakes a
      // getNotified that is waiting.
      notified = pNotified;
      notifyAll();
    }
    //-----------------------------------------------------------------------------------------

    /**
     * Waits for the ping time (plus a few short retries) and returns the status of IS.
     * @return true if IS has pinged
     * @exception InterruptedException
     */
    private synchronized boolean getNotified() throws InterruptedException
    {
      // Returns early on a ping's notifyAll, otherwise after pingTime ms. Example: PingTime 600000
      // on the command line gives 1,800,000 ms, about 30 minutes.
      wait(pingTime);
      // Five more 500 ms waits give a late ping up to 2.5 s before the round fails.
      int retry = 5;
      while(!notified && (retry>0))
      {
        wait(500);
        retry--;
      }
      return notified;
    }
    //-----------------------------------------------------------------------------------------
  }
  //-----------------------------------------------------------------------------------------------

  /**
     * Set log configuartion
     * @param pLogFileName
     * @param pLogFileSize
     * @param pLogFileBackupIndex
     */
    private static void configureLog4j(String pLogFileName, String pLogFileSize, String pLogFileBackupIndex)
    {
      try{
        // TODO make dependent on props
        // create pattern layout
        PatternLayout.Builder patterLayoutBuilder = PatternLayout.newBuilder();
        patterLayoutBuilder.withPattern("\"%p %d{DATE} [%t] %c{1} - %m%n");
        PatternLayout patternLayout = patterLayoutBuilder.build();
        // create File appender
        RollingFileAppender.Builder rollingFileBuilder =  RollingFileAppender.newBuilder();
        rollingFileBuilder.setName("watchDogFile");
        // Rolled files take the log name plus a numeric index, and rolling is triggered at a fixed
        // 100 MB.
        rollingFileBuilder.withFilePattern(pLogFileName + ".%i");
        rollingFileBuilder.setLayout(patternLayout);
        rollingFileBuilder.withPolicy(SizeBasedTriggeringPolicy.createPolicy("100mb"));
        rollingFileBuilder.withFileName(pLogFileName);
        
        RollingFileAppender rfa  = rollingFileBuilder.build();
        rfa.start();

        // The level of the com.velnonex.ibis logger is copied to the root logger, which also
        // receives the file appender; the casts need log4j-core, and any failure is only logged.
        Logger logger = (Logger)LogManager.getLogger("com.velnonex.ibis");
        Level l = logger.getLevel();
        logger = (Logger)LogManager.getRootLogger();
        logger.addAppender(rfa);
        logger.setLevel(l);

      }catch(Exception e){
        Tracer.error("configureLog4j: ", e);
      }
      
    }

  /**
    Starts WatchDog.
   */
  public static void main(String[] args)
  {
    // init env
    DefaultEnvironment.init();
    // Defaults used when no argument overrides them: local host, port 8586, and the Xerces SAX
    // parser as XML-RPC driver.
    String  ip = "127.0.0.1";
    String  port = "8586";
    String parser = "org.apache.xerces.parsers.SAXParser";
    boolean  clientAuth = false;
    boolean secureMode = false;
    String logFileName = null;
    long paramPingTime = 0;

    // Each keyword advances i to read its value; a keyword as the last argument throws outside the
    // try, and an unknown keyword is skipped alone, so its value is then read as a keyword.
    for(int i = 0; i < args.length; i++)
    {
      Tracer.debug("main: args[" + i + "] = " + args[i]);

      if(args[i].equals("PingTime"))
      {
        // A non-numeric value throws NumberFormatException outside the try, which ends main.
        i++;
        // three times the given ping interval
        paramPingTime = Long.parseLong(args[i])*3;
      }
      else if(args[i].equals("Port"))
      {
        i++;
        port = args[i];
      }
      else if(args[i].equals("HostIS"))
      {
        i++;
        ip = args[i];
      }
      else if(args[i].equals("DebugLevel"))
      {
        i++;
        // Only the value debug has an effect; any other value is consumed and ignored.
        if(args[i].equals("debug"))
        {
          IBISTracer.setDefaultDebug();
        }
      }
      else if(args[i].equals("LogFileName"))
      {
        i++;
        logFileName = args[i];
      }
      else
      {
        Tracer.debug("main: Wrong parameter:" + args[i]);
      }
    }
    try
    {
      // use the log file name as characteric to configure logging
      if(logFileName != null)
      {
        String logFileSize = null;
        String logFileBackupIndex = null;
        configureLog4j(logFileName, logFileSize, logFileBackupIndex);
      }

      Tracer.debug("watch dog is starting... port = " + port + ", pingTime = " + paramPingTime);
      ISServerWatchDog watchDog = new ISServerWatchDog(paramPingTime);
      // A non-numeric port throws inside the try, so it is only logged; after a successful start,
      // main returns while the timer thread keeps the JVM alive.
      watchDog.start(ip, secureMode, clientAuth, parser, Integer.parseInt(port));
      Tracer.debug("...watch dog has started");
    }
    catch(Exception ex)
    {
      Tracer.error("main", ex);
    }
  }
}

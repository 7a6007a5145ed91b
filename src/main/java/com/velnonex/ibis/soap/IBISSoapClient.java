/*
 * Exposes the integration server's SOAP RPC interface as an I_IBISClientInterface implementation.
 * Every constructor first runs the private basic constructor, which registers the multipart
 * mailcap, registers the bean type mappings and parses the endpoint URL. The public constructors
 * then load the TLS trust and key stores into one shared IBISSOAPHTTPConnection. Each public
 * operation builds a Parameter vector, adds a tunnel prefix to the user name when a target URL is
 * set, sends the request through prepareCall and doSoapCall, and decodes the return value or
 * attachments. The connection's response data is cleared in a finally block, and only then is any
 * server fault raised. Login puts the credentials on the shared transport, so it has to come
 * before the other calls.
 */
package com.velnonex.ibis.soap;

import com.velnonex.ibis.configuration.utils.IBISServerConnection;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISFileEntity;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISSOAPHTTPConnection;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.io.GZipperInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.BodyPart;
import javax.mail.MessagingException;

import org.apache.soap.Fault;
import org.apache.soap.SOAPException;
import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.encoding.soapenc.BeanSerializer;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.apache.soap.util.xml.QName;

/**
 * Client that connects to the velnonex Integration Server via SOAP
 */
public class IBISSoapClient implements I_IBISClientInterface
{

    /**
     * The single tracer for every diagnostic in this class; the login traces print asterisks
     * instead of the password.
     */
    private static final IBISTracer TRACER = IBISTracer.getTracer(IBISSoapClient.class);
    
    /**
     * testConnection compares this, ignoring case, with the submitted module_plugin_name property
     * to decide whether the admin-login restriction text replaces a server fault.
     */
    private static final String INUBITISCONNECTOR = "velnonex IS Connector";
	
    /**
     * The login value that, together with INUBITISCONNECTOR, makes testConnection substitute the
     * UsernameAdminRestriction text; it is compared ignoring case.
     */
    private static final String ADMIN = "Admin";

    /**
     * The constructors without a verification flag use this value. The stream-based constructors
     * never set hostname verification, so they leave the connection's own setting in place.
     */
    private static final boolean DEFAULT_IS_ENABLE_HOSTNAME_VERIFICATION = true;

    /**
     * The endpoint for every request. It is final and assigned only at the end of the private
     * constructor, which throws instead of leaving it unset.
     */
    private final URL myURL;
    /**
     * The one transport shared by all calls of this instance. It holds the TLS stores, timeout,
     * hostname verification flag and the credentials set at login, so state set by one method
     * affects every later call.
     */
    private final IBISSOAPHTTPConnection mySoapConnection = new IBISSOAPHTTPConnection();
    /**
     * Filled once by the private constructor and attached to each Call in prepareCall, so entity
     * classes serialize the same way in every operation.
     */
    private final SOAPMappingRegistry mySOAPMappingRegistry = new SOAPMappingRegistry();
    /**
     * The tunnel target. Null or empty means direct calls; any other value makes the tunnel
     * helpers rewrite user names on every later call.
     */
    private String myTargetURL = null;

  /**
   * A trust store file with no password and no key store; hostname verification stays on.
   */
  public IBISSoapClient(String urlString, String trustStoreFile) throws VelnonexException
  {
      this(urlString, trustStoreFile, null, null, null, DEFAULT_IS_ENABLE_HOSTNAME_VERIFICATION);
  }
	
  /**
   * A trust store stream only, with no password and no key store. isISConnector only reaches the
   * debug trace of the delegate.
   */
  public IBISSoapClient(String urlString, InputStream trustStoreInputStream, boolean isISConnector) throws VelnonexException
  {
	  this(urlString, trustStoreInputStream, null, null, null, isISConnector);
  }
	  
  /**
   * constructor reading the trust store and key store from the given properties
   */
  public IBISSoapClient(String urlString, IBISPropertyHandler propertyHandler) throws VelnonexException
  {
	// The basic setup runs first, so the URL and type mappings exist before any store is applied.
	this(urlString);  
	// Missing store properties default to an empty string, which means "no store". The trust store
	// password defaults to null, which setKeystores treats as unset.
	String trustStoreString = propertyHandler.getProperty("SSLTrustStoreRemoteConnector", "");
	String trustStorePass = propertyHandler.getProperty("SSLTrustStorePasswordRemoteConnector", null);
	String keyStoreString = propertyHandler.getProperty("SSLKeyStoreRemoteConnector", "");
	String keyStorePass = propertyHandler.getProperty("SSLKeyStorePasswordRemoteConnector");
	InputStream trustStore = null;
	InputStream keyStore = null;
	try {
		if (!trustStoreString.isEmpty()) {
			// The property text is turned into bytes in the server encoding and passed through
			// Encoder.decode; the decoded bytes are read as keystore data.
			trustStore = new ByteArrayInputStream(Encoder.decode(trustStoreString.getBytes(ServerConfiguration.getServerEncoding())));
		}
		if (!keyStoreString.isEmpty()) {
			keyStore = new ByteArrayInputStream(Encoder.decode(keyStoreString.getBytes(ServerConfiguration.getServerEncoding())));
		}
	} catch (UnsupportedEncodingException ex) {
		TRACER.log(ex);
	}
	// Unlike the file-based constructors, this path never sets hostname verification on the
	// connection.
	setKeystores(trustStore, trustStorePass, keyStore, keyStorePass);
  }

  /**
   * Uses enabled hostname verification
   * @param urlString
   * @param trustStoreFile
   * @param trustStorePassword
   * @param keyStoreFile
   * @param keyStorePassword
   * @throws VelnonexException 
   */
  @Deprecated
  public IBISSoapClient(String urlString, String trustStoreFile, String trustStorePassword
		  , String keyStoreFile,String keyStorePassword) throws VelnonexException {
      // Delegates to the full file-based constructor with hostname verification enabled.
      this(urlString, trustStoreFile, trustStorePassword, keyStoreFile,  keyStorePassword, DEFAULT_IS_ENABLE_HOSTNAME_VERIFICATION);
  }
  
  /**
   * @param urlString
   * @param trustStoreFile
   * @param trustStorePassword
   * @param keyStoreFile
   * @param keyStorePassword
   * @param enableHostnameVerification  to enable/disable hostname certificate check
   * @throws VelnonexException 
   */
  public IBISSoapClient(String urlString, String trustStoreFile, String trustStorePassword
		  , String keyStoreFile,String keyStorePassword, boolean enableHostnameVerification) throws VelnonexException {
    this(urlString);
    // Traces the URL and the trust store path but no password.
    TRACER.log("IBISSoapClient --> url=" + urlString + " --- trustStoreFile = " + trustStoreFile);
    try{
    	InputStream trustStore = null;
    	// A null or blank path, for example "  ", means no trust store; the same check applies to
    	// the key store path below.
    	if((trustStoreFile != null) && (!trustStoreFile.trim().isEmpty()))
    		trustStore = new FileInputStream(trustStoreFile);
    	InputStream keyStore = null;
    	if((keyStoreFile != null) && (!keyStoreFile.trim().isEmpty()))
    		keyStore = new FileInputStream(keyStoreFile);

    	// Reached only when every given path opened. If either file is missing,
    	// FileNotFoundException skips this call, neither store is applied, and the constructor
    	// still returns normally.
    	setKeystores(trustStore, trustStorePassword, keyStore, keyStorePassword);
    } catch (FileNotFoundException ex) {
        TRACER.log("Ignore error during SSL initialization");
        TRACER.log(ex);
    }
    // Runs after the try block whatever the store outcome, so this path always sets the
    // verification flag explicitly.
    mySoapConnection.setEnableHostnameVerification(enableHostnameVerification);
  }
  
  public IBISSoapClient(String urlString, String trustStoreFile, String keyStoreFile,
			  String keyStorePassword) throws VelnonexException{
	// A trust store without a password, plus a key store, with hostname verification on.
	this(urlString, trustStoreFile, null , keyStoreFile, keyStorePassword, DEFAULT_IS_ENABLE_HOSTNAME_VERIFICATION);
  }
  
  
  public IBISSoapClient(String urlString, InputStream trustStoreInputStream, String trustStorePassword
		  , InputStream keyStoreInputStream, String keyStorePassword, boolean isISConnector) throws VelnonexException
  {
	this(urlString);
	// The debug guard avoids building the trace string when debug tracing is off.
	if (TRACER.isDebugEnabled()) {
		TRACER.debug("IBISSoapClient with trustStoreInputStream/keyStoreInputStream--> url=" + urlString
				+ ", isISConnector=" + isISConnector);
	}
    // The streams are handed over as given and read by KeyStore.load inside setKeystores.
    setKeystores(trustStoreInputStream, trustStorePassword, keyStoreInputStream,keyStorePassword);
  }

  public IBISSoapClient(String urlString, InputStream trustStoreInputStream, InputStream keyStoreInputStream,
		  String keyStorePassword, boolean isISConnector) throws VelnonexException{
	  // Same as the full stream constructor, with no trust store password.
	  this(urlString, trustStoreInputStream, null, keyStoreInputStream, keyStorePassword, isISConnector);
  }
  
  /**
   * basic constructor: registers the mailcap and the SOAP type mappings
   */
  private IBISSoapClient(String urlString) throws VelnonexException{
    TRACER.debug("IBISSoapClient: urlString = " + urlString);
    // make sure to get the correct mailcap
    try {
    	// The default CommandMap is JVM-wide, so this entry affects the whole process and is added
    	// again for every new client. The cast fails if a map of another type was installed as the
    	// default.
    	MailcapCommandMap _mailcap = (MailcapCommandMap)CommandMap.getDefaultCommandMap();
    	// Binds all multipart types to the JavaMail multipart handler, which the MIME attachments
    	// used by the upload, download and message calls depend on.
    	_mailcap.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
    } catch (Exception ex) {
        // On failure, traces the class of the installed command map to show why the cast failed. A
        // second failure while tracing is swallowed, and construction continues without the
        // mailcap entry.
        try {
            TRACER.debug(CommandMap.getDefaultCommandMap().getClass().getName());
        } catch (Exception e) {    }
        TRACER.log("Adding Mailcap error:");
        TRACER.log(ex);
    }
    // One BeanSerializer serves as both serializer and deserializer for every mapping below. Each
    // mapping binds a QName in the urn namespace, under SOAP encoding, to a Java bean class, so
    // getUser and setUser can exchange entities.
    BeanSerializer myBeanSerializer = new BeanSerializer();
    // register the various IBISXXXEntity Classes
    mySOAPMappingRegistry.mapTypes("http://schemas.xmlsoap.org/soap/encoding/",
    		new QName("urn:velnonexIS", "IBISFileEntity"),
    		IBISFileEntity.class,
    		myBeanSerializer,
    		myBeanSerializer);
    mySOAPMappingRegistry.mapTypes("http://schemas.xmlsoap.org/soap/encoding/",
    		new QName("urn:velnonexIS", "IBISUserEntity"),
    		IBISUserEntity.class,
    		myBeanSerializer,
    		myBeanSerializer);
    mySOAPMappingRegistry.mapTypes("http://schemas.xmlsoap.org/soap/encoding/",
    		new QName("urn:velnonexIS", "IBISProcessEntity"),
    		IBISFileEntity.class,
    		myBeanSerializer,
    		myBeanSerializer);
	
	  
    try
    {
      // The URL is parsed last. A malformed string is logged and rethrown as VelnonexException
      // with an empty key, so no instance exists without an endpoint.
      myURL = new URL(urlString);
    }
    catch (Exception ex)
    {
      TRACER.log(ex);
      throw new VelnonexException("", ex);
    }
  }
  
  /** 
   * throw the Exception with the given Error Text (if set)
   */
  private static void throwAsVelnonexExceptionIfSet(String faultString) throws VelnonexException
  {		
    // An empty string means "no fault". Every public method starts its fault string as "", and
    // only a fault response or a bad attachment replaces it.
    if (!faultString.equals(""))
    {				
        // A string that is already an encoded message is used directly as the exception text
        // instead of being wrapped.
        if (VelnonexException.isEncodedMessage(faultString)) {
            // Any encoded string containing this marker is cut down to the bare key, dropping
            // whatever followed the marker.
            if (faultString.contains("CopyWorkflowWarningRenamedModules@@@")) {
                faultString = "CopyWorkflowWarningRenamedModules"; //discard additional message
            }
            throw new VelnonexException(faultString);
        }
        // Plain server text that is not encoded is wrapped under the key IErrorIncludingMessage,
        // with the text as its detail.
        throw new VelnonexException("IErrorIncludingMessage", faultString);		
    }
  }
  
/**
 * Set the keyStore and trustStore to the IBISSOAPHTTPConnection
 * @param trustStore
 * @param trustStorePassword
 * @param keyStore
 * @param keyStorePassword
 * @throws VelnonexException 
 */
  private void setKeystores(InputStream trustStore,String trustStorePassword,InputStream keyStore
		  ,String keyStorePassword) throws VelnonexException{
	// Both stores share one try block, so an exception while loading the trust store also skips
	// the key store.
	try{
		if (trustStore != null) {
                KeyStore ks = KeyStore.getInstance("jks");  //if problem with loading keystore then the error is ignored
                // A missing or empty password becomes null, and KeyStore.load then reads the JKS
                // data without checking its integrity.
                ks.load(trustStore, StringUtil.isNotSet(trustStorePassword)? null : trustStorePassword.toCharArray()); //null stands for password isn't set
                // The store is set on the transport only after load succeeds, so a failed load
                // leaves the connection without it.
                mySoapConnection.setTrustStore(ks);
	    }
		if (keyStore != null) {
            KeyStore ks = KeyStore.getInstance("jks");  //if problem with loading keystore then the error is ignored
            // The key store password unlocks the store and is also handed to the connection
            // alongside it. The connection receives the password and the store only after the load
            // succeeded.
            ks.load(keyStore, keyStorePassword.toCharArray());
            mySoapConnection.setKeyStorePwd(keyStorePassword.toCharArray());
            mySoapConnection.setKeyStore(ks);
        }
	} catch (Exception ex) {
		TRACER.log("Ignore error during SSL initialization");
        TRACER.log(ex);
        // Only a failure whose message is exactly "Invalid keystore format" escapes, as
        // VelnonexException with key InvalidKeyStoreFormat. Wrong passwords and every other load
        // error are logged, and construction goes on without that store.
        if ("Invalid keystore format".equals(ex.getMessage())){
            TRACER.log("Invalid key store format error is not ignored");
            throw new VelnonexException("InvalidKeyStoreFormat", ex);
        }
    }
  }
	
  /**
   * get the TimeOut for the Connection to the Soap Server
   */
  public int getTimeout()
  {
    // Reads the timeout from the shared transport; its unit is whatever IBISSOAPHTTPConnection
    // uses.
    return mySoapConnection.getTimeout();
  }

  /**
   * set the TimeOut for the Connection to the Soap Server
   */
  public void setTimeout(int timeout)
  {
    // Stored on the shared transport, so the timeout applies to every later call of this client,
    // login included.
    mySoapConnection.setTimeout(timeout);
  }


  /**
   * show the fault returned by the server
   * @param resp The response
   * @return the error message
   */
  private String handleError(Response resp) 
  {
    // Callers invoke this only after generatedFault() returned true.
    Fault fault = resp.getFault ();

    TRACER.log ("Fault Code   = " + fault.getFaultCode ());
    TRACER.log ("Fault String = " + fault.getFaultString ());
    // Only the fault string is passed on; the fault code is traced but lost to callers.
    // testConnection may have replaced the string before this reads it.
    return fault.getFaultString ();
  }

	
  /**
   * performs a SOAP Call for the given parameters
   */
  private Response doSoapCall(String methodName, Vector<Parameter> params)
	throws SOAPException
  {
    if (TRACER.isDebugEnabled()) {
    	TRACER.debug("doSoapCall ---> methodName = " + methodName);
    }
    Call call = prepareCall(methodName, params);
    // Posts to the fixed endpoint with an empty SOAPAction. Transport errors surface as
    // SOAPException to the calling method's catch block.
    return call.invoke (myURL, "");
  }
	
  /**
   * performs a SOAP Call for the given parameters
   */
  private Response doSoapCall(String methodName, Vector<Parameter> params, byte[] data)
  	throws SOAPException, MessagingException
  {
    // The other overloads build the Call the same way and only add MIME attachments before
    // invoking.
    Call call = prepareCall(methodName, params);
    // send a file
    call.addBodyPart (IBISDataSource.prepareMimeBodyPart("velnonex", data));
    return call.invoke (myURL, "");
  }
        
  /**
   * performs a SOAP Call for the given parameters
   */
  private Response doSoapCall(String methodName, Vector<Parameter> params, InputStream data)
  	throws SOAPException, MessagingException
  {
    // Same part name as the byte-array overload, but the content is given as a stream instead of a
    // byte array built up front.
    Call call = prepareCall(methodName, params);
    // send a file
    call.addBodyPart (IBISDataSource.prepareMimeBodyPart("velnonex", data));
    return call.invoke(myURL, "");
  }
      
  /**
   * performs a SOAP Call for the given parameters
   */
  private Response doSoapCall(String methodName, Vector<Parameter> params, byte[][] data)
  	throws SOAPException, MessagingException
  {
    Call call = prepareCall(methodName, params);
    // send a file
    for (int i = 0; i < data.length; i++)
    {
      // The index suffix keeps parts distinct and ordered. For three inputs the descriptions are
      // the base name followed by 0, 1 and 2, in input order; an empty array sends no attachment
      // at all.
      call.addBodyPart (IBISDataSource.prepareMimeBodyPart("velnonex"+i, data[i]));
    }
    return call.invoke(myURL, "");
  }
      
  /**
   * basic method
   */
  private Call prepareCall(String methodName, Vector<Parameter> params)
  {
    // A new Call per request keeps parameters and attachments from leaking between operations;
    // only the registry and the transport are shared.
    Call call = new Call ();
    call.setSOAPMappingRegistry(mySOAPMappingRegistry);
    // Every operation uses the same target object URI; the method name alone selects the server
    // operation.
    call.setTargetObjectURI("urn:velnonexIS");
    call.setMethodName(methodName);
    String myEncodingStyleURI = "http://schemas.xmlsoap.org/soap/encoding/";
    call.setEncodingStyleURI(myEncodingStyleURI);
    // The shared transport supplies the credentials, timeout and TLS settings that earlier calls
    // put on it.
    call.setSOAPTransport(mySoapConnection);
    call.setParams(params);
    return call;
  }
      
  /**
   * extracts the "velnonex" attachment (single) from the response
   */
  private InputStream extractAttachment(Response response) throws Exception {
      BodyPart bodyPart;

        int i = 0;
        // Reads parts by index until getBodyPart returns null. The description must match exactly,
        // so the indexed parts of multi-attachment responses never match, and the first match
        // wins.
        while ((bodyPart = response.getBodyPart(i++)) != null) {
          if ((bodyPart.getDescription() != null) && (bodyPart.getDescription().equals("velnonex")))
          {
              return (bodyPart.getInputStream());
          }
        }
      // Raised when no part matches. The calling method catches it and rethrows it with an empty
      // key.
      throw new VelnonexException("NoAttachmentFound");
  }

  /**
   * extracts the "velnonex" attachments (may be more than one) from the response
   */
  private List<InputStream> extractAttachments(Response response) throws Exception {
    BodyPart bodyPart;
    ArrayList<InputStream> arrayList = new ArrayList<InputStream>();
    int i = 0;
    // A prefix match keeps both the plain part and the indexed parts, in response order. Parts
    // without a description are skipped, and an empty list means no output is written.
    while ((bodyPart = response.getBodyPart(i++)) != null) {
      if ((bodyPart.getDescription() != null) && (bodyPart.getDescription().startsWith("velnonex")))
      {
          arrayList.add(bodyPart.getInputStream());
      }        
    }
    return arrayList;
  }
	
  /**
   * sets (or clears) the name of the TargetURL that is used for the Tunneling.
   * 
   * after this, all calls are handled as Tunnel Calls!
   * 
   * use the method with "null" or "" as parameter to undo the tunneling.
   */
  public void setTargetURL(String targetURL)
  {
    TRACER.debug("setTargetURL(targetURL=" + targetURL + ")");
    // The value is only stored here. It affects later calls through the tunnel helpers, and the
    // transport user name only changes at the next login.
    myTargetURL = targetURL;
  }

  private String tunnelTargetURL(String email)
  {
    // Any non-empty target switches to the tunnel form. For example, target "srvB" and user
    // "user1" give "ISTargetURL@@@srvB@@@user1".
    if ((myTargetURL != null) && (!myTargetURL.equalsIgnoreCase("")))
    {
      return "ISTargetURL@@@" + myTargetURL + "@@@" + email;
    }
    else
    {
      return email;
    }
  }
	
  private String tunnelTargetURLForSoapConnection(String email)
  {
    // Leaves out the target. With the same example the result is "ISTargetURL@@@user1"; login sets
    // this as the transport user name, while the full form goes in the SOAP parameter.
    if ((myTargetURL != null) && (!myTargetURL.equalsIgnoreCase("")))
    {
      return "ISTargetURL@@@" + email;
    }
    else
    {
      return email;
    }			
  }

  private IBISUserEntity tunnelTargetURLForUserEntity(IBISUserEntity user)
  {
    if ((myTargetURL != null) && (!myTargetURL.equalsIgnoreCase("")))
    {
      // Changes the passed entity's email in place, so the caller's object keeps the prefix after
      // setUser. Without a target the entity is returned unchanged.
      user.setEmail("ISTargetURL@@@" + myTargetURL + "@@@" + user.getEmail());			
    }
    return user;		
  }

  /*************************************************************
   **
   **   interface I_IBISClientInterface
   **
   **************************************************************/
       
  @Override
  public String loginUser(String email, String password) throws VelnonexException
  {
    TRACER.log("login --> email = " + email + " --- password = *****");
    // The credentials go onto the shared transport before the request, so this call and every
    // later one authenticates with them. They stay set even when login fails.
    String tunneledEMail = tunnelTargetURLForSoapConnection(email);
    mySoapConnection.setUserName(tunneledEMail);
    mySoapConnection.setPassword(password);
    String faultString = "";
    String userId = "0";
    try
    {
      Vector<Parameter> params = new Vector<Parameter>();
      // The SOAP parameter carries the full tunnel form, including the target. The transport user
      // name above carries only the short form.
      params.addElement (new Parameter("email", String.class, tunnelTargetURL(email), null));
      params.addElement (new Parameter("password", String.class, password, null));
      Response resp = doSoapCall("loginUser", params);
      if (resp.generatedFault ())
      {
        faultString = handleError(resp);
      }
      else
      {
	Parameter result = resp.getReturnValue ();
        TRACER.log ("Soap result userId = " + result.getValue ());
        // The server returns the id as a Long, converted to its decimal string (42L gives "42").
        // Any other type causes a ClassCastException, which is caught below as LoginFailed.
        Long userIdLong = (Long)result.getValue ();
        userId = userIdLong.toString ();
      }
    }
    catch (Exception ex)
    {
      TRACER.log (ex);
      // Transport errors, cast errors and missing return values all map to key LoginFailed.
      throw new VelnonexException("LoginFailed", ex);
    } finally {
       // Runs on every path, so the connection's response data is released before the method
       // returns or throws.
       clearLastResponseData();
    }
    // Raised outside the try, so the catch above cannot rewrap the server fault as LoginFailed. A
    // fault with an empty string throws nothing, and "0" is returned.
    throwAsVelnonexExceptionIfSet (faultString);
    return userId;
  }

  @Override
  public String loginUserCli(String email, String password) throws VelnonexException
  {
    TRACER.log("login --> email = " + email + " --- password = *****");
    // Same credential handling and result conversion as loginUser; only the server operation name
    // differs.
    String tunneledEMail = tunnelTargetURLForSoapConnection(email);
    mySoapConnection.setUserName(tunneledEMail);
    mySoapConnection.setPassword(password);
    String faultString = "";
    String userId = "0";
    try
    {
      Vector<Parameter> params = new Vector<Parameter>();
      params.addElement(new Parameter("email", String.class, tunnelTargetURL(email), null));
      params.addElement(new Parameter("password", String.class, password, null));
      Response resp = doSoapCall("loginUserCli", params);
      if (resp.generatedFault ())
      {
        faultString = handleError(resp);
      }
      else
      {
        Parameter result = resp.getReturnValue ();
        TRACER.log ("Soap result userId = " + result.getValue ());
        Long userIdLong = (Long)result.getValue ();
        userId = userIdLong.toString ();
      }
    }
    catch (Exception ex)
    {
      TRACER.log (ex);
      throw new VelnonexException("LoginFailed", ex);
    } finally {
       clearLastResponseData();
    }
    throwAsVelnonexExceptionIfSet (faultString);
    return userId;
  }

  @Override
  public String loginUserWithVersion(String email, String password, String version) throws VelnonexException{
	    TRACER.log("loginUserWithVersion --> email = " + email + " --- password = *****, version="+version);
	    String tunneledEMail = tunnelTargetURLForSoapConnection(email);
	    mySoapConnection.setUserName(tunneledEMail);
	    mySoapConnection.setPassword(password);
	    String faultString = "";
	    String userId = "0";
	    try
	    {
	      Vector<Parameter> params = new Vector<Parameter>();
	      params.addElement(new Parameter("email", String.class, tunnelTargetURL(email), null));
	      params.addElement(new Parameter("password", String.class, password, null));
	      // The version string is sent unchecked as a third parameter; anything else is identical
	      // to loginUser.
	      params.addElement(new Parameter("version", String.class, version, null));
	      Response resp = doSoapCall("loginUserWithVersion", params);
	      if (resp.generatedFault ())
	      {
	        faultString = handleError(resp);
	      }
	      else
	      {
		Parameter result = resp.getReturnValue ();
	        TRACER.log ("Soap result userId = " + result.getValue ());
	        Long userIdLong = (Long)result.getValue ();
	        userId = userIdLong.toString ();
	      }
	    }
	    catch (Exception ex)
	    {
	      TRACER.log (ex);
	      throw new VelnonexException("LoginFailed", ex);
	    } finally {
	       clearLastResponseData();
	    }
	    throwAsVelnonexExceptionIfSet (faultString);
	    return userId;
  }
	
  
  @Override
  public void logoutUser(String email) throws VelnonexException
  {
    TRACER.log ("logout --> email = " + email);
    // A null email returns at once, with no server call and no change to the stored credentials.
    if (email == null) {
        return;
    }
    String faultString = "";
    try
    {
      Vector<Parameter> params = new Vector<Parameter>();
      params.addElement (new Parameter("email", String.class, tunnelTargetURL(email), null));
      Response resp = doSoapCall ("logoutUser", params);
      if (resp.generatedFault ())
      {
        faultString = handleError(resp);
      }
    }
    catch (Exception ex)
    {
      TRACER.log (ex);
      throw new VelnonexException("", ex);
    } finally {
       clearLastResponseData();
    }
    throwAsVelnonexExceptionIfSet (faultString);
    //reset user name and password
    mySoapConnection.setUserName("");
    mySoapConnection.setPassword("");
  }
	
  @Override
  public void setIBISProperty(String email, String propertyName, String propertyValue)
      throws VelnonexException
  {
    TRACER.log ("setIBISProperty --> email = " + email);
    String faultString = "";
    try
    {
      Vector<Parameter> params = new Vector<Parameter>();
      params.addElement (new Parameter("email", String.class, tunnelTargetURL(email), null));
      params.addElement (new Parameter("propertyName", String.class, propertyName, null));
      // The name and value are sent as plain strings; only the email gets the tunnel prefix.
      params.addElement (new Parameter("propertyValue", String.class, propertyValue, null));
      Response resp = doSoapCall("setIBISProperty", params);
      if (resp.generatedFault ())
      {
        faultString = handleError(resp);
      }
    }
    catch (Exception ex)
    {
      TRACER.log (ex);
      throw new VelnonexException("", ex);
    } finally {
       clearLastResponseData();
    }
    throwAsVelnonexExceptionIfSet (faultString);
  }

  @Override
  public String getIBISProperty(String email, String propertyName)
      throws VelnonexException
    {
    TRACER.log ("getIBISProperty --> email = " + email);
    String propertyValue = "";
    String faultString = "";
    try
    {
      Vector<Parameter> params = new Vector<Parameter>();
      params.addElement (new Parameter("email", String.class, tunnelTargetURL(email), null));
      params.addElement (new Parameter("propertyName", String.class, propertyName, null));
      Response resp = doSoapCall("getIBISProperty", params);
      if (resp.generatedFault ())
      {
        faultString = handleError(resp);
      }
      else
      {
	Parameter result = resp.getReturnValue ();
        // The server value is cast to String. If the fault string is empty the initial "" is
        // returned.
        propertyValue = (String)result.getValue ();
      }
    }
    catch (Exception ex)
    {
      TRACER.log (ex);
      throw new VelnonexException("", ex);
    } finally {
       clearLastResponseData();
    }
    throwAsVelnonexExceptionIfSet (faultString);
    return propertyValue;
  }

  @Override
  public void uploadFileToWorkflow(String email, String workflowName, String connectorName
      , String fileName, String fileType, InputStream inputMessageStream) throws VelnonexException
  {
    TRACER.log ("uploadFileToWorkflow --> email = " + email + " --- fileName = " + fileName +
	        " --- fileType = " + fileType);
    String faultString = "";
    try
    {
      Vector<Parameter> params = new Vector<Parameter>();
      params.addElement (new Parameter("email", String.class, tunnelTargetURL(email), null));
      params.addElement (new Parameter("workflowName", String.class, workflowName, null));
      params.addElement (new Parameter("connectorName", String.class, connectorName, null));
      params.addElement (new Parameter("fileName", String.class, fileName, null));
      params.addElement (new Parameter("fileType", String.class, fileType, null));
      // The message parameter is always empty, because the content travels only as an attachment.
      // The input is compressed into memory with compressGZIP first and sent through the
      // byte-array overload.
      params.addElement (new Parameter("message", String.class, "", null));
      // compress the input data
      Response resp = doSoapCall ("uploadFileToWorkflow", params,
                                  IBISFileCompressor.compressGZIP(inputMessageStream));
      if (resp.generatedFault ())
      {
        faultString = handleError(resp);
      }
    }
    catch (Exception ex)
    {
      TRACER.log (ex);
      throw new VelnonexException("", ex);
    } finally {
       clearLastResponseData();
    }
    throwAsVelnonexExceptionIfSet (faultString);
  }

  @Override
  public void uploadFile(String email, String fileName
      , String fileType, InputStream inputMessageStream) throws VelnonexException
  {
    TRACER.log ("uploadFile --> email = " + email + " --- fileName = " + fileName +
	        " --- fileType = " + fileType);
    String faultString = "";
    try
    {
      Vector<Parameter> params = new Vector<Parameter>();
      params.addElement (new Parameter("email", String.class, tunnelTargetURL(email), null));
      params.addElement (new Parameter("fileName", String.class, fileName, null));
      params.addElement (new Parameter("fileType", String.class, fileType, null));
      params.addElement (new Parameter("message", String.class, "", null));
      // Wraps the caller's stream in a GZipperInputStream and uses the stream overload, instead of
      // building a compressed byte array first as uploadFileToWorkflow does.
      Response resp = doSoapCall ("uploadFile", params, new GZipperInputStream(inputMessageStream));
      if (resp.generatedFault ())
      {
        faultString = handleError(resp);
      }
    }
    catch (Exception ex)
    {
      TRACER.log (ex);
      throw new VelnonexException("", ex);
    } finally {
       clearLastResponseData();
    }
    throwAsVelnonexExceptionIfSet (faultString);
  }

  /**
   * upload a file without decoding and decompressing data on server side
   */
  @Override
  public void uploadFileUncompressed(String email, String fileName
      , String fileType, InputStream inputMessageStream) throws VelnonexException
  {
    TRACER.log ("uploadFileUncompressed --> email = " + email + " --- fileName = " + fileName +
	        " --- fileType = " + fileType);
    String faultString = "";
    try
    {
      Vector<Parameter> params = new Vector<Parameter>();
      params.addElement (new Parameter("email", String.class, tunnelTargetURL(email), null));
      params.addElement (new Parameter("fileName", String.class, fileName, null));
      params.addElement (new Parameter("fileType", String.class, fileType, null));
      params.addElement (new Parameter("message", String.class, "", null));
      // The whole input is read into memory and attached as raw bytes, with no compression.
      Response resp = doSoapCall ("uploadFileUncompressed", params, IBISUtilsHandler.readStream(inputMessageStream).toByteArray());
      if (resp.generatedFault ())
      {
          faultString = handleError(resp);
      }
    }
    catch (Exception ex)
    {
      TRACER.log (ex);
      throw new VelnonexException("", ex);
    } finally {
       clearLastResponseData();
    }
    throwAsVelnonexExceptionIfSet (faultString);
  }

  @Override
  public void rollbackLicenseFile(String email, String fileName, String fileType) throws VelnonexException
  {
    TRACER.log ("rollbackLicenseFile --> email = " + email + " --- fileName = " + fileName +
                    " --- fileType = " + fileType);
    String faultString = "";
    try
    {
      Vector<Parameter> params = new Vector<Parameter>();
      params.addElement (new Parameter("email", String.class, tunnelTargetURL(email), null));
      params.addElement (new Parameter("fileName", String.class, fileName, null));
      params.addElement (new Parameter("fileType", String.class, fileType, null));
      
      // Sends only names and types, with no attachment.
      Response resp = doSoapCall ("rollbackLicenseFile", params);
      if (resp.generatedFault ())
      {
        faultString = handleError(resp);
      }
    }
    catch (Exception ex)
    {
      TRACER.log (ex);
      throw new VelnonexException("", ex);
    } finally {
       clearLastResponseData();
    }
    throwAsVelnonexExceptionIfSet (faultString);
  }
  
  @Override
  public void downloadFileFromWorkflow(String email, String workflowName, String connectorName
      , String fileName, String fileType, OutputStream outputMessageStream) throws VelnonexException
  {
    TRACER.log("downloadFileFromWorkflow --> email = " + email + " --- fileName = " + fileName +
	       " --- fileType = " + fileType);
    String faultString = "";
    try
    {
      Vector<Parameter> params = new Vector<Parameter>();
      params.addElement (new Parameter("email", String.class, tunnelTargetURL(email), null));
      params.addElement (new Parameter("workflowName", String.class, workflowName, null));
      params.addElement (new Parameter("connectorName", String.class, connectorName, null));
      params.addElement (new Parameter("fileName", String.class, fileName, null));
      params.addElement (new Parameter("fileType", String.class, fileType, null));
      Response resp = doSoapCall("downloadFileFromWorkflow", params);
      if (resp.generatedFault ())
      {
        faultString = handleError(resp);
      }
      else
      {
    	// The attachment is gunzipped into the caller's stream inside the try, before the finally
    	// clears the response data. A missing attachment surfaces as NoAttachmentFound, rewrapped
    	// with an empty key.
    	IBISFileCompressor.decompressGZIP(extractAttachment(resp), outputMessageStream);
      }
    }
    catch (Exception ex)
    {
      TRACER.log (ex);
      throw new VelnonexException("", ex);
    } finally {
       clearLastResponseData();
    }
    throwAsVelnonexExceptionIfSet (faultString);
  }
	
  @Override
  public void downloadFile(String email, String fileName
      , String fileType, OutputStream outputMessageStream) throws VelnonexException
  {
    TRACER.log ("downloadFile --> email = " + email + " --- fileName = " + fileName +
	        " --- fileType = " + fileType);
    String faultString = "";
    try
    {
      Vector<Parameter> params = new Vector<Parameter>();
      params.addElement (new Parameter("email", String.class, tunnelTargetURL(email), null));
      params.addElement (new Parameter("fileName", String.class, fileName, null));
      params.addElement (new Parameter("fileType", String.class, fileType, null));
      Response resp = doSoapCall ("downloadFile", params);
      if (resp.generatedFault ())
      {
        faultString = handleError(resp);
      }
      else
      {
        // Same decompression path as downloadFileFromWorkflow, without workflow or connector
        // parameters.
        IBISFileCompressor.decompressGZIP(extractAttachment(resp), outputMessageStream);
      }
    }
    catch (Exception ex)
    {
      TRACER.log (ex);
      throw new VelnonexException("", ex);
    } finally {
       clearLastResponseData();
    }
    throwAsVelnonexExceptionIfSet (faultString);
  }

  /**
   * download a file without decoding and decompressing data on server side
   */
  @Override
  public void downloadFileUncompressed(String email, String fileName
      , String fileType, OutputStream outputMessageStream) throws VelnonexException
  {
    TRACER.log ("downloadFileUncompressed --> email = " + email + " --- fileName = " + fileName +
                " --- fileType = " + fileType);
    String faultString = "";
    try
    {
      Vector<Parameter> params = new Vector<Parameter>();
      params.addElement (new Parameter("email", String.class, tunnelTargetURL(email), null));
      params.addElement (new Parameter("fileName", String.class, fileName, null));
      params.addElement (new Parameter("fileType", String.class, fileType, null));
      Response resp = doSoapCall ("downloadFileUncompressed", params);
      if (resp.generatedFault ())
      {
        faultString = handleError(resp);
      }
      else
      {
        // Copies the attachment bytes unchanged. This is the only download here that then closes
        // the caller's stream; on a fault the stream stays open.
        IBISPluginStreamUtils.readStream(extractAttachment(resp), outputMessageStream);
        outputMessageStream.close();
      }
    }
    catch (Exception ex)
    {
      TRACER.log (ex);
      throw new VelnonexException("", ex);
    } finally {
       clearLastResponseData();
    }
    throwAsVelnonexExceptionIfSet (faultString);
  }

  @Override
  public void testConnection(String email, String pluginName, String propertiesAsXMLString)
    throws VelnonexException
  {
    TRACER.log ("testConnection --> email = " + email + " --- pluginName = " + pluginName);
    String faultString = "";
    try
    {
      Vector<Parameter> params = new Vector<Parameter>();
      params.addElement (new Parameter("email", String.class, tunnelTargetURL(email), null));
      params.addElement (new Parameter("pluginName", String.class, pluginName, null));
      params.addElement (new Parameter("propertiesAsXMLString", String.class, propertiesAsXMLString, null));
      Response resp = doSoapCall ("testConnection", params);
      if (resp.generatedFault ())
      {
        // On a fault, reparses the submitted properties to check whether an admin login against
        // the connector plugin was attempted.
        IBISPluginPropertyHandler propertyHandler = new IBISPluginPropertyHandler(new StringReader(propertiesAsXMLString));
        String pluginElementName = propertyHandler.getProperty("module_plugin_name", "");
        if (pluginElementName.equalsIgnoreCase(INUBITISCONNECTOR)){
        	String loginName = propertyHandler.getProperty("Login","");               
        	if (loginName.equalsIgnoreCase(ADMIN)){
        		// Replaces the fault text with the localized restriction message before
        		// handleError reads and traces it.
        		resp.getFault().setFaultString(IBISUtilsHandler.getErrorLangString("UsernameAdminRestriction"));
        	}
        } 
        faultString = handleError(resp);
      }
    } catch (SOAPException ex) {
        // Only SOAPException is translated here. Anything else, such as a failure while parsing
        // the properties, leaves the method as thrown.
        TRACER.error("testConnection: ", ex);
        String key = "";
        // A message ending in "Connection refused" after trimming gets key
        // GeneralConnectionProblem; any other SOAP failure gets an empty key.
        if (ex.getMessage().trim().endsWith("Connection refused")) {
            key = "GeneralConnectionProblem";
        }
        throw new VelnonexException(key, ex);
    } finally {
       clearLastResponseData();
    }
    throwAsVelnonexExceptionIfSet (faultString);
  }

  @Override
  public Vector testWorkflow(String email, String worklfowName, String workflowAsXMLString
      , InputStream inputMessageStream, IBISPropertyHandler variables) throws VelnonexException
  {
    TRACER.log ("testWorkflow --> email = " + email);
    Vector resultVector = new Vector();
    String faultString = "";
    try
    {
      String variablesAsString = "";
      // Null variables are sent as an empty string.
      if (variables != null)
      {
        variablesAsString = variables.saveToString();
      }
      Vector<Parameter> params = new Vector<Parameter>();
      params.addElement (new Parameter("email", String.class, tunnelTargetURL(email), null));
      params.addElement (new Parameter("worklfowName", String.class, worklfowName, null));
      params.addElement (new Parameter("workflowAsXMLString", String.class, workflowAsXMLString, null));
      params.addElement (new Parameter("message", String.class, "", null));
      params.addElement (new Parameter("variables", String.class, variablesAsString, null));
      // The single input is encoded with encodeWithCompressions and sent as one attachment; the
      // message parameter stays empty.
      Response resp = doSoapCall ("testWorkflow", params,
		                  IBISFileCompressor.encodeWithCompressions(inputMessageStream));
      if (resp.generatedFault ())
      {
        faultString = handleError(resp);
      }
      else
      {
	Parameter result = resp.getReturnValue ();
        // The server returns one encoded string per output. Each is decoded into bytes and turned
        // into text using the server encoding, keeping the server's order. An empty vector yields
        // an empty result.
        Vector tmpVector = (Vector)result.getValue ();
        for (int outputCnt = 0; outputCnt < tmpVector.size() ; outputCnt++)
        {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          IBISFileCompressor.decodeWithDecompression((String)tmpVector.elementAt(outputCnt), baos);
          resultVector.add(baos.toString(ServerConfiguration.getServerEncoding()));
        }
      }
    }
    catch (Exception ex)
    {
      TRACER.log (ex);
      throw new VelnonexException("", ex);
    } finally {
       clearLastResponseData();
    }
    throwAsVelnonexExceptionIfSet (faultString);
    return resultVector;
  }

  @Override
  public void processMessage(String email, String workflowName, String connectorName,
      InputStream[] inputMessageStreams, OutputStream[] outputMessageStreams) throws VelnonexException
  {
    TRACER.log ("processMessage --> email = " + email);
    String faultString = "";
    try
    {
      // All inputs are encoded into memory before the request is built, and input i becomes
      // attachment i. An empty input array sends a request with no attachments.
      byte[][] data = new byte[inputMessageStreams.length][];
      // compress/encode the input data
      for (int inputCnt = 0; inputCnt < inputMessageStreams.length; inputCnt++)
      {
        data[inputCnt] = IBISFileCompressor.encodeWithCompressions(inputMessageStreams[inputCnt]);
      }
      Vector<Parameter> params = new Vector<Parameter>();
      params.addElement (new Parameter("email", String.class, tunnelTargetURL(email), null));
      params.addElement (new Parameter("workflowName", String.class, workflowName, null));
      params.addElement (new Parameter("connectorName", String.class, connectorName, null));
      // An empty placeholder vector; the actual message content travels in the attachments.
      params.addElement (new Parameter("inputMessageVector", Vector.class, new Vector<String>(), null));
      Response resp = doSoapCall ("processMessage", params, data);
      if (resp.generatedFault ())
      {
        faultString = handleError(resp);
      }
      else
      {
	// Attachments are matched to outputs by position in response order.
	List<InputStream> arrayList = extractAttachments(resp);
        for (int i = 0; i < arrayList.size(); i++)
        {
          // A null output slot is skipped with a trace, and its data is discarded. The outputs
          // array needs at least as many slots as returned attachments; otherwise the index error
          // is rethrown below with an empty key.
          if (outputMessageStreams[i] != null)
          {
            // return the result to the client
        	IBISFileCompressor.decodeWithDecompression(arrayList.get(i), outputMessageStreams[i]);
          }
          else
          {
            TRACER.log ("outputMessageStreams[i] == null");
          }
        }
      }
    }
    catch (Exception ex)
    {
      TRACER.log (ex);
      throw new VelnonexException("", ex);
    } finally {
       clearLastResponseData();
    }
    throwAsVelnonexExceptionIfSet (faultString);
  }

  @Override
  public void processMessage(String email, String workflowName, String connectorName,
	      InputStream[] inputMessageStreams, OutputStream[] outputMessageStreams
	      , IBISPluginPropertyHandler variables) throws VelnonexException
	  {
	    // Also traces the variables handler's string form.
	    TRACER.log ("processMessage --> email = " + email + ", variables=" + variables);
	    String faultString = "";
	    try
	    {
	      byte[][] data = new byte[inputMessageStreams.length][];
	      // compress/encode the input data
	      for (int inputCnt = 0; inputCnt < inputMessageStreams.length; inputCnt++)
	      {
	        data[inputCnt] = IBISFileCompressor.encodeWithCompressions(inputMessageStreams[inputCnt]);
	      }
	      String variablesAsString = "";
	      if (variables != null)
	      {
	        // The variables are serialized to a string with saveToString; null sends "".
	        variablesAsString = variables.saveToString();
	      }
	      Vector<Parameter> params = new Vector<Parameter>();
	      params.addElement (new Parameter("email", String.class, tunnelTargetURL(email), null));
	      params.addElement (new Parameter("workflowName", String.class, workflowName, null));
	      params.addElement (new Parameter("connectorName", String.class, connectorName, null));
	      params.addElement (new Parameter("inputMessageVector", Vector.class, new Vector<String>(), null));
	      params.addElement (new Parameter("variables", String.class, variablesAsString, null));
	      
	      // Same flow as the plain processMessage, but calls processMessageWithVariables with the
	      // extra variables parameter.
	      Response resp = doSoapCall ("processMessageWithVariables", params, data);
	      if (resp.generatedFault ())
	      {
	        faultString = handleError(resp);
	      }
	      else
	      {
	    	List<InputStream> arrayList = extractAttachments(resp);
	        for (int i = 0; i < arrayList.size(); i++)
	        {
	          if (outputMessageStreams[i] != null)
	          {
	            // return the result to the client
	        	IBISFileCompressor.decodeWithDecompression(arrayList.get(i), outputMessageStreams[i]);
	          }
	          else
	          {
	            TRACER.log ("outputMessageStreams[i] == null");
	          }
	        }
	      }
	    }
	    catch (Exception ex)
	    {
	      TRACER.log (ex);
	      throw new VelnonexException("", ex);
	    } finally {
	       clearLastResponseData();
	    }
	    throwAsVelnonexExceptionIfSet (faultString);
	  }

  @Override
  public void convertMessage(String email, InputStream[] inputMessageStreams
      , OutputStream[] outputMessageStreams) throws VelnonexException
  {
    TRACER.log ("convertMessage --> email = " + email);
    String faultString = "";
    try
    {
      byte[][] data = new byte[inputMessageStreams.length][];
      // compress/encode the input data
      for (int inputCnt = 0; inputCnt < inputMessageStreams.length; inputCnt++)
      {
        data[inputCnt] = IBISFileCompressor.encodeWithCompressions(inputMessageStreams[inputCnt]);
      }
      Vector<Parameter> params = new Vector<Parameter>();
      params.addElement (new Parameter("email", String.class, tunnelTargetURL(email), null));
      params.addElement (new Parameter("inputMessageVector", Vector.class, new Vector<String>(), null));
      // Only the user and the attachments are sent; there is no workflow or connector name.
      Response resp = doSoapCall ("convertMessage", params, data);
      if (resp.generatedFault ())
      {
        faultString = handleError(resp);
      }
      else
      {
	List<InputStream> arrayList = extractAttachments(resp);
        for (int i = 0; i < arrayList.size(); i++)
        {
          if (outputMessageStreams[i] != null)
          {
            try
            {
              // return the result to the client
              IBISFileCompressor.decodeWithDecompression(arrayList.get(i), outputMessageStreams[i]);
            } catch (Exception ex) {
              // A decoding failure does not stop the loop, so the remaining outputs are still
              // written. The text is raised after the finally through
              // throwAsVelnonexExceptionIfSet, and the exception itself is not traced.
              faultString = "Compressed Attachment not valid";
            }
          }
          else
          {
            TRACER.log ("outputMessageStreams[i] == null");
          }
        }
      }
    }
    catch (Exception ex)
    {
      TRACER.log (ex);
      throw new VelnonexException("", ex);
    } finally {
       clearLastResponseData();
    }
    throwAsVelnonexExceptionIfSet (faultString);
  }
  
  @Override
  public void convertMessage(String email, InputStream[] inputMessageStreams
		      , OutputStream[] outputMessageStreams, IBISPluginPropertyHandler variables) throws VelnonexException
		  {
		    TRACER.log ("convertMessage --> email = " + email + ", variables=" + variables);
		    String faultString = "";
		    try
		    {
		      byte[][] data = new byte[inputMessageStreams.length][];
		      // compress/encode the input data
		      for (int inputCnt = 0; inputCnt < inputMessageStreams.length; inputCnt++)
		      {
		        data[inputCnt] = IBISFileCompressor.encodeWithCompressions(inputMessageStreams[inputCnt]);
		      }
		      String variablesAsString = "";
		      if (variables != null)
		      {
		        variablesAsString = variables.saveToString();
		      }
		      Vector<Parameter> params = new Vector<Parameter>();
		      params.addElement (new Parameter("email", String.class, tunnelTargetURL(email), null));
		      params.addElement (new Parameter("inputMessageVector", Vector.class, new Vector<String>(), null));
		      params.addElement (new Parameter("variables", String.class, variablesAsString, null));

		      // Same as the plain convertMessage, with the serialized variables and the
		      // WithVariables operation.
		      Response resp = doSoapCall ("convertMessageWithVariables", params, data);
		      if (resp.generatedFault ())
		      {
		        faultString = handleError(resp);
		      }
		      else
		      {
		    	List<InputStream> arrayList = extractAttachments(resp);
		        for (int i = 0; i < arrayList.size(); i++)
		        {
		          if (outputMessageStreams[i] != null)
		          {
		            try
		            {
		              // return the result to the client
		              IBISFileCompressor.decodeWithDecompression(arrayList.get(i), outputMessageStreams[i]);
		            } catch (Exception ex) {
		              // Same per-attachment handling: a bad attachment records this text, and the
		              // remaining outputs are still processed.
		              faultString = "Compressed Attachment not valid";
		            }
		          }
		          else
		          {
		            TRACER.log ("outputMessageStreams[i] == null");
		          }
		        }
		      }
		    }
		    catch (Exception ex)
		    {
		      TRACER.log (ex);
		      throw new VelnonexException("", ex);
		    } finally {
		       clearLastResponseData();
		    }
		    throwAsVelnonexExceptionIfSet (faultString);
		  }

  /**
   * convert the message without decoding on server site
   */
  @Override
  public void convertMessageUncompressed(String email, InputStream[] inputMessageStreams, OutputStream[] outputMessageStreams) throws VelnonexException
  {
    TRACER.log ("convertMessageUncompressed --> email = " + email);
    String faultString = "";
    try
    {
      byte[][] data = new byte[inputMessageStreams.length][];
      for (int i = 0; i < inputMessageStreams.length; i++)
      {
        // Each input is read fully into memory and sent as raw bytes, without encoding.
        data[i] = IBISUtilsHandler.readStream(inputMessageStreams[i]).toByteArray();
      }
      Vector<Parameter> params = new Vector<Parameter>();
      params.addElement (new Parameter("email", String.class, tunnelTargetURL(email), null));
      params.addElement (new Parameter("inputMessageVector", Vector.class, new Vector<String>(), null));
      Response resp = doSoapCall ("convertMessageUncompressed", params, data);
      if (resp.generatedFault ())
      {
        faultString = handleError(resp);
      }
      else
      {
    	  List<InputStream> arrayList = extractAttachments(resp);
        for (int i=0; i < arrayList.size(); i++)
        {
          if (outputMessageStreams[i] != null)
          {
        	  // Each attachment is buffered completely and then written in one call; the output is
        	  // neither flushed nor closed here.
        	  outputMessageStreams[i].write(IBISUtilsHandler.readStream(arrayList.get(i)).toByteArray());
          }
          else
          {
            TRACER.log ("outputMessageStreams[i] == null");
          }
        }
      }
    }
    catch (Exception ex)
    {
      TRACER.log (ex);
      throw new VelnonexException("", ex);
    } finally {
       clearLastResponseData();
    }
    throwAsVelnonexExceptionIfSet (faultString);
  }

  @Override
  public void convertMessage(String email, String inputMessageType, String outputMessageType
      , InputStream[] inputMessageStreams, OutputStream[] outputMessageStreams) throws VelnonexException
  {
    TRACER.log ("convertMessage");
    // Both message types are ignored; the call goes to the compressed convertMessage without
    // variables.
    convertMessage(email, inputMessageStreams, outputMessageStreams);
  }

  @Override
  public Vector getUserList(String email) throws VelnonexException
  {
    TRACER.log ("getUserList");
    Vector returnVector = null;
    String faultString = "";
    try
    {
      Vector<Parameter> params = new Vector<Parameter>();
      params.addElement (new Parameter("email", String.class, tunnelTargetURL(email), null));
      Response resp = doSoapCall ("getUserList", params);
      if (resp.generatedFault ())
      {
        faultString = handleError(resp);
      }
      else
      {
	Parameter result = resp.getReturnValue ();
        // The vector is returned exactly as deserialized. It stays null if a fault carried an
        // empty string.
        returnVector = (Vector)result.getValue ();
      }
    }
    catch (Exception ex)
    {
      TRACER.log (ex);
      throw new VelnonexException("", ex);
    } finally {
       clearLastResponseData();
    }
    throwAsVelnonexExceptionIfSet (faultString);
    return returnVector;
  }
	
  @Override
  public IBISUserEntity getUser(String email) throws VelnonexException
  {
    TRACER.log("getUser");
    IBISUserEntity returnEntity = null;
    String faultString = "";
    try
    {
      Vector<Parameter> params = new Vector<Parameter>();
      params.addElement (new Parameter("email", String.class, tunnelTargetURL(email), null));
      Response resp = doSoapCall ("getUser", params);
      if (resp.generatedFault ())
      {
        faultString = handleError(resp);
      }
      else
      {
	Parameter result = resp.getReturnValue ();
        // The cast relies on the IBISUserEntity bean mapping registered in the private
        // constructor.
        returnEntity = (IBISUserEntity)result.getValue ();
      }
    }
    catch (Exception ex)
    {
      TRACER.log (ex);
      throw new VelnonexException("", ex);
    } finally {
       clearLastResponseData();
    }
    throwAsVelnonexExceptionIfSet (faultString);
    return returnEntity;
  }

  @Override
  public void setUser(IBISUserEntity user) throws VelnonexException
  {
    TRACER.log("setUser");
    String faultString = "";
    try
    {
      Vector<Parameter> params = new Vector<Parameter>();
      // The tunnel helper changes the caller's entity before it is serialized.
      params.addElement (new Parameter("user", IBISUserEntity.class, tunnelTargetURLForUserEntity(user), null));
      Response resp = doSoapCall ("setUser", params);
      if (resp.generatedFault ())
      {
        faultString = handleError(resp);
      }
    }
    catch (Exception ex)
    {
      TRACER.log (ex);
      throw new VelnonexException("", ex);
    } finally {
       clearLastResponseData();
    }
    throwAsVelnonexExceptionIfSet (faultString);
  }
  
  @Override
  public void setNewPassword(String email, String oldPassword, String newPassword1
      , String newPassword2) throws VelnonexException
    {
    TRACER.log("setNewPassword");
    String faultString = "";
    try
    {
      Vector<Parameter> params = new Vector<Parameter>();
      params.addElement (new Parameter("email", String.class, tunnelTargetURL(email), null));
      params.addElement (new Parameter("oldPassword", String.class, oldPassword, null));
      params.addElement (new Parameter("newPassword1", String.class, newPassword1, null));
      // Both copies of the new password are sent as given; they are not compared in this method.
      params.addElement (new Parameter("newPassword2", String.class, newPassword2, null));
      Response resp = doSoapCall ("setNewPassword", params);
      if (resp.generatedFault ())
      {
        faultString = handleError(resp);
      }
    }
    catch (Exception ex)
    {
      TRACER.log (ex);
      throw new VelnonexException("", ex);
    } finally {
       clearLastResponseData();
    }
    throwAsVelnonexExceptionIfSet (faultString);
  }

  @Override
  public void setNewPasswordForOtherUser(String executingUser, String userName, String newPassword) throws VelnonexException {
		TRACER.log("setNewPasswordForOtherUser");
	    String faultString = "";
	    try
	    {
	      Vector<Parameter> params = new Vector<Parameter>();
	      // Only the executing user gets the tunnel prefix; the target user name is sent
	      // unchanged.
	      params.addElement (new Parameter("executingUser", String.class, tunnelTargetURL(executingUser), null));
	      params.addElement (new Parameter("userName", String.class, userName, null));
	      params.addElement (new Parameter("newPassword", String.class, newPassword, null));
	      Response resp = doSoapCall ("setNewPasswordForOtherUser", params);
	      if (resp.generatedFault ())
	      {
	        faultString = handleError(resp);
	      }
	    }
	    catch (Exception ex)
	    {
	      TRACER.log (ex);
	      throw new VelnonexException("", ex);
	    } finally {
	       clearLastResponseData();
	    }
	    throwAsVelnonexExceptionIfSet (faultString);
  }


  @Override
  public Vector getInputMessageTypes(String email, String filter) throws VelnonexException
  {
    TRACER.log ("getInputMessageTypes");
    Vector returnVector = null;
    String faultString = "";
    try
    {
      Vector<Parameter> params = new Vector<Parameter>();
      params.addElement (new Parameter("email", String.class, tunnelTargetURL(email), null));
      params.addElement (new Parameter("filter", String.class, filter, null));
      Response resp = doSoapCall ("getInputMessageTypes", params);
      if (resp.generatedFault ())
      {
        faultString = handleError(resp);
      }
      else
      {
	Parameter result = resp.getReturnValue ();
        returnVector = (Vector)result.getValue ();
      }
    }
    catch (Exception ex)
    {
      TRACER.log (ex);
      throw new VelnonexException("", ex);
    } finally {
       clearLastResponseData();
    }
    throwAsVelnonexExceptionIfSet (faultString);
    return returnVector;
  }

  @Override
  public Vector getOutputMessageTypes(String userName, String filter) throws VelnonexException
  {
    TRACER.log ("getOutputMessageTypes");
    Vector returnVector = null;
    String faultString = "";
    try
    {
      Vector<Parameter> params = new Vector<Parameter>();
      // The user name is sent under the parameter name "email", with the same tunnel prefix as the
      // other methods.
      params.addElement (new Parameter("email", String.class, tunnelTargetURL(userName), null));
      params.addElement (new Parameter("filter", String.class, filter, null));
      Response resp = doSoapCall ("getOutputMessageTypes", params);
      if (resp.generatedFault ())
      {
        faultString = handleError(resp);
      }
      else
      {
	Parameter result = resp.getReturnValue ();
        returnVector = (Vector)result.getValue ();
      }
    }
    catch (Exception ex)
    {
      TRACER.log (ex);
      throw new VelnonexException("", ex);
    } finally {
       clearLastResponseData();
    }
    throwAsVelnonexExceptionIfSet (faultString);
    return returnVector;
  }

  /** create a new object
   *
   @param user the user for the action
   @param objectName the name of the object
   @param objectType the type of the object
   @param dataXMLString xml data for the object
   */

  @Override
  public void createObject(String user, String objectName, String objectType
  , String dataXMLString) throws VelnonexException
  {
    TRACER.log("createObject");
    String faultString = "";
    try
    {
      Vector<Parameter> params = new Vector<Parameter>();
      // The parameter is named "user" rather than "email", but it carries the same tunnel prefix.
      params.addElement (new Parameter("user", String.class, tunnelTargetURL(user), null));
      params.addElement (new Parameter("objectName", String.class, objectName, null));
      params.addElement (new Parameter("objectType", String.class, objectType, null));
      params.addElement (new Parameter("dataXMLString", String.class, dataXMLString, null));
      Response resp = doSoapCall ("createObject", params);
      if (resp.generatedFault ())
      {
        faultString = handleError(resp);
      }
    }
    catch (Exception ex)
    {
      TRACER.log (ex);
      throw new VelnonexException("", ex);
    } finally {
       clearLastResponseData();
    }
    throwAsVelnonexExceptionIfSet (faultString);
  }

  /** deletes an object on the server
   *
   @param user The name of the user running the action
   @param objectName the name of the object
   @param objectType the type of the object
   */

  @Override
  public void deleteObject(String user, String objectName, String objectType) throws VelnonexException
  {
    TRACER.log("deleteObject");
    String faultString = "";
    try
    {
      Vector<Parameter> params = new Vector<Parameter>();
      params.addElement (new Parameter("user", String.class, tunnelTargetURL(user), null));
      params.addElement (new Parameter("objectName", String.class, objectName, null));
      params.addElement (new Parameter("objectType", String.class, objectType, null));
      Response resp = doSoapCall ("deleteObject", params);
      if (resp.generatedFault ())
      {
        faultString = handleError(resp);
      }
    }
    catch (Exception ex)
    {
      TRACER.log (ex);
      throw new VelnonexException("", ex);
    } finally {
       clearLastResponseData();
    }
    throwAsVelnonexExceptionIfSet (faultString);
  }

  /** modify an object on the server
   *
   @param user The name of the user running the action
   @param objectName the name of the object
   @param newObjectName the new name of the object
   @param objectType the type of the object
   @param dataXMLString the xml data for the object
   */

  @Override
  public void modifyObject(String user, String objectName, String objectType
  ,  String newObjectName , String dataXMLString)
      throws VelnonexException
  {
    if (TRACER.isDebugEnabled()) {
            // Guarded by the debug check but written at log level.
            TRACER.log("modifyObject user="+user+" objectName="+objectName+" objectType="+objectType+" newObjectName="+newObjectName);
    }
    String faultString = "";
    try
    {
      Vector<Parameter> params = new Vector<Parameter>();
      params.addElement (new Parameter("user", String.class, tunnelTargetURL(user), null));
      params.addElement (new Parameter("objectName", String.class, objectName, null));
      params.addElement (new Parameter("objectType", String.class, objectType, null));
      params.addElement (new Parameter("newObjectName", String.class, newObjectName, null));
      params.addElement (new Parameter("dataXMLString", String.class, dataXMLString, null));
      Response resp = doSoapCall ("modifyObject", params);
      if (resp.generatedFault ())
      {
        faultString = handleError(resp);
      }
    }
    catch (Exception ex)
    {
      TRACER.log (ex);
      throw new VelnonexException("", ex);
    } finally {
       clearLastResponseData();
    }
    throwAsVelnonexExceptionIfSet (faultString);
  }

  /** get an object from the server
   *
   @param user The name of the user running the action
   @param objectName the name of the object
   @param objectType the type of the object
   *
   */

  @Override
  public String getObject(String user, String objectName, String objectType) throws VelnonexException
  {
    if (TRACER.isDebugEnabled())
    {
      TRACER.debug("getObject(user=" + user
          + ", objectName=" + objectName
          + ", objectType=" + objectType + ")");
    }
    String returnString = null;
    String faultString = "";
    try
    {
      Vector<Parameter> params = new Vector<Parameter>();
      params.addElement (new Parameter("user", String.class, tunnelTargetURL(user), null));
      params.addElement (new Parameter("objectName", String.class, objectName, null));
      params.addElement (new Parameter("objectType", String.class, objectType, null));
      
      // The timing covers the request and any decoding of the returned data.
      long start = System.currentTimeMillis();
      Response resp = doSoapCall ("getObject", params);
      if (resp.generatedFault ())
      {
        faultString = handleError(resp);
      }
      else
      {
	Parameter result = resp.getReturnValue ();
        returnString = (String)result.getValue ();
        // Decoding applies only when objectName contains "getData" and the type is systemLog or
        // queueLog. For example, ("getData", "queueLog") is decoded, while ("getData", "user") is
        // returned as received.
        if (objectName.contains("getData") && (objectType.equals("systemLog") || objectType.equals("queueLog")) ) {
        	returnString = IBISFileCompressor.decodeWithDecompression(returnString);
        }        
      }
      long end = System.currentTimeMillis();
      // The timing is reported only for the same log-data requests that were decoded.
      if (TRACER.isDebugEnabled() && objectName.contains("getData") && (objectType.equals("systemLog") || objectType.equals("queueLog")) ) {
    	  TRACER.debug("Time taken for " + objectType + " call : " + (end-start) + "ms");
      }
    }
    catch (Exception ex)
    {
      TRACER.log (ex);
      throw new VelnonexException("", ex);
    } finally {
       clearLastResponseData();
    }
    throwAsVelnonexExceptionIfSet (faultString);
    if (TRACER.isDebugEnabled())
    {
      TRACER.debug("getObject returned OK");
    }
    return returnString;
  }

  /**
   * gets a vector of objects from the server
   *
   @param user The name of the user running the action
   @param objectName the name of the object
   @param objectType the type of the object
   *
   */

  @Override
  public Vector getObjectList(String user, String objectName, String objectType)
      throws VelnonexException
  {
    if (TRACER.isDebugEnabled())
    {
      TRACER.debug("getObjectList(user=" + user
          + ", objectName=" + objectName
          + ", objectType=" + objectType + ")");
    }
    Vector returnVector = null;
    String faultString = "";
    try
    {
      Vector<Parameter> params = new Vector<Parameter>();
      params.addElement (new Parameter("user", String.class, tunnelTargetURL(user), null));
      params.addElement (new Parameter("objectName", String.class, objectName, null));
      params.addElement (new Parameter("objectType", String.class, objectType, null));
      Response resp = doSoapCall ("getObjectList", params);
      if (resp.generatedFault ())
      {
        faultString = handleError(resp);
      }
      else
      {
	Parameter result = resp.getReturnValue ();
        returnVector = (Vector)result.getValue ();
      }
    }
    catch (Exception ex)
    {
      TRACER.log (ex);
      throw new VelnonexException("", ex);
    } finally {
       clearLastResponseData();
    }
    throwAsVelnonexExceptionIfSet (faultString);
    if (TRACER.isDebugEnabled()) 
    {
       TRACER.debug("getObjectList returned OK");
    }
    return returnVector;
  }

  /**
   * modified getObjectList method that performs compression on the data on the server.
   * The data is decompressed again with IBISFileCompressor
   */
  @Override
  public Vector getObjectListCompressed(String user, String objectName, String objectType)
      throws VelnonexException
  {
    // Tracing is skipped entirely for a null type and for types starting with
    // deploy_pre_processing.
    if (objectType != null && (!objectType.startsWith("deploy_pre_processing")))
    {
      if (TRACER.isDebugEnabled())
      {
        // Object names containing "<Password>" are masked with maskUserContentXML before they are
        // traced.
        if (StringUtil.isSet(objectName) && objectName.contains("<Password>")) {
          String maskedObjectName = IBISServerConnection.maskUserContentXML(objectName);
          TRACER.debug("getObjectListCompressed(user=" + user
              + ", objectName=" + maskedObjectName
              + ", objectType=" + objectType + ")");
        }
        else
        {
          TRACER.debug("getObjectListCompressed(user=" + user
              + ", objectName=" + objectName
              + ", objectType=" + objectType + ")");
        }
      }
      else if (TRACER.isDebugEnabled())
      {
        TRACER.debug("getObjectListCompressed(user=" + user + ", objectName=... , objectType=" + objectType + ")");
      }
    }
    Vector returnV = new Vector();
    String faultString = "";
    try
    {
      Vector<Parameter> params = new Vector<Parameter>();
      params.addElement (new Parameter("user", String.class, tunnelTargetURL(user), null));
      params.addElement (new Parameter("objectName", String.class, objectName, null));
      params.addElement (new Parameter("objectType", String.class, objectType, null));
      Response resp = doSoapCall ("getObjectListCompressed", params);
      if (resp.generatedFault ())
      {
        faultString = handleError(resp);
      }
      else
      {
	Parameter result = resp.getReturnValue ();
        Vector resultV = (Vector)result.getValue ();
        for (int outputCnt = 0; outputCnt < resultV.size() ; outputCnt++)
        {
          // Each element is decoded into a String in server order. On success the result is never
          // null, unlike getObjectList.
          returnV.add(IBISFileCompressor.decodeWithDecompression((String)resultV.elementAt(outputCnt)));
        }
      }
    }
    catch (Exception ex)
    {
      // Traces at error level, unlike the other operations, before rethrowing with an empty key.
      TRACER.error("Could not do the soap call.", ex);
      throw new VelnonexException("", ex);
    } finally {
       clearLastResponseData();
       if (TRACER.isDebugEnabled())
       {
         TRACER.debug("Finished the soap call.");
       }
    }
    throwAsVelnonexExceptionIfSet (faultString);
    if (TRACER.isDebugEnabled()) 
    {
        TRACER.debug("getObjectListCompressed returned OK");
    }
    return returnV;
  }
  
  /**
   * clears the data of the last response held by the SOAP connection
   */
  private void clearLastResponseData() {
      if (mySoapConnection == null)
         return;
      
      // Called from the finally block of every public operation, so response data from one call is
      // released before the next call starts.
      mySoapConnection.clearResponseData();
  }

}

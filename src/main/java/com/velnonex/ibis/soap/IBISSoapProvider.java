/*
 * Handles each Apache SOAP RPC call for the IBIS service in three stages: access control, the call
 * itself, and MIME attachments. Access control runs first: an optional check on the server port,
 * then HTTP Basic credentials turned into a user id in an IBISContext. Without credentials, only a
 * watchdog getObject call is let through. The context is set on the IBISSoapHandler target, and
 * for certain method names the request's "velnonex" MIME parts become the handler's data object
 * before RPCRouter runs the method. After the response envelope is written, that same data object
 * is sent back as attachments, so extraction must come before the call and attaching after it.
 */
package com.velnonex.ibis.soap;

import com.velnonex.ibis.server.IBISContext;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.servlet.http.HttpServletRequest;

import org.apache.soap.Constants;
import org.apache.soap.Envelope;
import org.apache.soap.SOAPException;
import org.apache.soap.providers.RPCJavaProvider;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.server.RPCRouter;

/**
 * Apache SOAP provider implementation
 */
public class IBISSoapProvider extends RPCJavaProvider {

  private final static IBISTracer Tracer = IBISTracer.getTracer(IBISSoapProvider.class);

  /**
   * invoke an SOAP service with response
   *
   * @param reqContext request context
   * @param resContext response context
   *
   * @throws SOAPException
   */
  @Override
  public void invoke(SOAPContext reqContext,
                      SOAPContext resContext) throws SOAPException {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("IBISSoapProvider.invoke");
    }

    // When the port filter is on, the port the request arrived on must match one entry of a
    // comma-separated list; entries are trimmed, so a request on 8443 passes with the list "8080,
    // 8443".
    if (ServerConfiguration.getBoolProperty(ServerConfiguration.UserClientPortFilter)) {
      HttpServletRequest req = (HttpServletRequest)reqContext.
          getProperty(Constants.BAG_HTTPSERVLETREQUEST);

      // The port is compared as text, so a list entry "08080" does not match port 8080.
      String port = String.valueOf(req.getServerPort());
      String portFilter = ServerConfiguration.getStringProperty(ServerConfiguration.UserClientPortAllowed);

      List<String> ports = StringUtil.explode(",", portFilter);
      boolean valid = false;
      for (String allowedPort : ports) {
        if (port.equals(allowedPort.trim())) {
          valid = true;
          break;
        }
      }

      if (!valid) {
        Tracer.warn("Incoming request using invalid port: " + port);
        throw new SOAPException(Constants.FAULT_CODE_SERVER, "access denied");
      }
    }

    // startTime is only set under the debug flag, and it is only read in the timing log at the
    // end, under the same flag.
    long startTime = 0;
    if (Tracer.isDebugEnabled()) {
      startTime = System.currentTimeMillis();
    }
    HttpServletRequest req = (HttpServletRequest)reqContext.
        getProperty(Constants.BAG_HTTPSERVLETREQUEST);

    IBISContext ibisContext = new IBISContext();
    // forbid access
    ibisContext.setUserId(-1L);
    // Every Authorization header is examined, and each one containing "Basic" overwrites the
    // context's user, so the last such header decides the outcome.
    Enumeration values =  req.getHeaders("Authorization");
    while (values.hasMoreElements()) {
      String header = (String) values.nextElement();
      if (header.contains("Basic")) {
        try {
          // Keeps the part after the first space, the encoded token in "Basic <token>".
          header = header.substring(header.indexOf(" ")+1);
          // the decoded Basic credentials are read as ISO-8859-1
          header=new String(Encoder.decode(header.getBytes("US-ASCII")),"ISO-8859-1");
          // The split is at the first colon, so the password may itself contain colons; a value
          // with no colon throws in substring, and the catch below turns that into a fault.
          String usr = header.substring(0, header.indexOf(":"));
          String pwd = header.substring(header.indexOf(":") + 1);


          // A name such as "ISTargetURL@@@svc" stores "svc" as the user name and gets user id 0
          // without any login; other names are stored as given.
          if (!usr.startsWith("ISTargetURL@@@")) {
            ibisContext.setUserName(usr);
          }
          else {
            // extract the real user after the separator
            int index = usr.indexOf("@@@");
            ibisContext.setUserName(usr.substring(index+3, usr.length()));
          }
          ibisContext.setPassword(pwd);
          // The watchdog is checked against the ibis handler only and gets user id 0; a failed
          // login throws and becomes a fault.
          if (usr.equals("watchdog")) {
            IBISSoapHandler.getInstance().getIbisHandler().loginUser(usr, pwd);
            ibisContext.setUserId(0L);
          }
          // internal user case
          else if (usr.startsWith("ISTargetURL@@@")) {
            ibisContext.setUserId(0L);
          }
          else {
            // Other users must log in on the secondary handler first, and then on the main
            // handler, which supplies the user id.
            IBISSoapHandler.getInstance().getSecIbisHandler().loginUser(usr, pwd);
            long uid;
            try {
              uid = IBISSoapHandler.getInstance().getIbisHandler().loginUser(usr, pwd);
            } catch (VelnonexException ex) {
              // An initial or timed-out password does not block the call: the id is read from the
              // user record instead. Any other VelnonexException propagates.
              if (ex instanceof IBISUserEngine.ChangePasswordInitialException ||
                  ex instanceof IBISUserEngine.ChangePasswordTimeoutException) {

                IBISUserEntity user = IBISUserEngine.getInstance().getUserWithCheck(usr);
                uid = user.getUserId();
              }
              else {
                throw ex;
              }
            }
            ibisContext.setUserId(uid);
          }
        }
        catch (Exception ex) {
          // Any failure while decoding or logging in ends the request with a server fault that
          // carries the exception message.
          Tracer.error("invoke: ", ex);
         throw new SOAPException(Constants.FAULT_CODE_SERVER, ex.getMessage());
        }
      }
    }

    // A user id still at -1 means no Basic header was accepted. Only a getObject call whose "user"
    // parameter equals "watchdog", ignoring case, then gets id 0; every other call is refused.
    if (ibisContext.getUserId() == -1L) {
      boolean isWatchDog = false;
      for (Object object : call.getParams()) {
        if (object instanceof Parameter) {
          Parameter param = (Parameter)object;
          // only the watchdog's getObject calls come without credentials
          if ("getObject".equals(methodName) && "user".equalsIgnoreCase(param.getName()) && param.getValue() != null && "watchdog".equalsIgnoreCase(param.getValue().toString())) {
            ibisContext.setUserId(0L);
            isWatchDog = true;
            break;
          }
        }
      }
      if (!isWatchDog) {
        throw new SOAPException(Constants.FAULT_CODE_SERVER, "access denied");
      }
    }

    // The context must be on the handler before the call so that the service method sees the user
    // id; a target of any other type is rejected.
    if (targetObject instanceof IBISSoapHandler) {
      ( (IBISSoapHandler) targetObject).setContext(ibisContext);
    }
    else {
      Tracer.error("invoke: Internal error, wrong targetObject");
      throw new SOAPException(Constants.FAULT_CODE_SERVER, "Internal error, wrong targetObject");
    }

    try {
      // Upload-style methods take one attachment. The convert and process methods take all
      // "velnonex" parts, and they also return a list of attachments below.
      if (methodName.equals("uploadFileUncompressed")) {
        extractAttachment(reqContext, (IBISSoapHandler) targetObject);
      }
      else if (methodName.equals("uploadFile")) {
        extractAttachment(reqContext, (IBISSoapHandler) targetObject);
      }
      else if (methodName.equals("uploadFileToWorkflow")) {
        extractAttachment(reqContext, (IBISSoapHandler) targetObject);
      }
      else if (methodName.equals("testWorkflow")) {
        extractAttachment(reqContext, (IBISSoapHandler) targetObject);
      }
      else if (methodName.equals("rollbackLicenseFile")) {
        extractAttachment(reqContext, (IBISSoapHandler) targetObject);
      }
	  else if (methodName.equals("convertMessage")) {
        extractAttachments(reqContext, (IBISSoapHandler) targetObject);
      }
      else if (methodName.equals("processMessage")) {
        extractAttachments(reqContext, (IBISSoapHandler) targetObject);
      }
      else if (methodName.equals("convertMessageUncompressed")) {
        extractAttachments(reqContext, (IBISSoapHandler) targetObject);
      }
      else if (methodName.equals("convertMessageWithVariables")) {
        extractAttachments(reqContext, (IBISSoapHandler) targetObject);
      }
      else if (methodName.equals("processMessageWithVariables")) {
        extractAttachments(reqContext, (IBISSoapHandler) targetObject);
      }

      // RPCRouter invokes the method on the target object using the deployment descriptor dd and
      // the parsed call.
      Response resp = RPCRouter.invoke(dd, call, targetObject, reqContext, resContext);

      //create and send the SOAP format response
      Envelope env = resp.buildEnvelope();
      StringWriter sw = new StringWriter();
      env.marshall(sw, call.getSOAPMappingRegistry(), resContext);
      // The envelope becomes the root part before any attachments are added, so it comes first in
      // the multipart response.
      resContext.setRootPart(sw.toString(), "text/xml;charset=utf-8");


      // Download methods return the handler's byte array as a single part; the convert and process
      // methods return each list entry as its own part.
      if (methodName.equals("downloadFile")) {
        //attachment
        addAttachment(resContext, (IBISSoapHandler) targetObject);
      }
      else if (methodName.equals("downloadFileFromWorkflow")) {
        //attachment
        addAttachment(resContext, (IBISSoapHandler) targetObject);
      }
      else if (methodName.equals("downloadFileUncompressed")) {
        //attachment
        addAttachment(resContext, (IBISSoapHandler) targetObject);
      }
	  else if (methodName.equals("convertMessage")) {
        addAttachments(resContext, (IBISSoapHandler) targetObject);
      }
      else if (methodName.equals("processMessage")) {
        addAttachments(resContext, (IBISSoapHandler) targetObject);
      }
      else if (methodName.equals("convertMessageUncompressed")) {
        addAttachments(resContext, (IBISSoapHandler) targetObject);
      }
      else if (methodName.equals("convertMessageWithVariables")) {
        addAttachments(resContext, (IBISSoapHandler) targetObject);
      }
      else if (methodName.equals("processMessageWithVariables")) {
        addAttachments(resContext, (IBISSoapHandler) targetObject);
      }
    }
    catch (Exception e) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("invoke: ", e);
      }
      // SOAPExceptions pass through unchanged. Other exceptions are wrapped using toString, which
      // keeps their class name in the fault string.
      if (e instanceof SOAPException) {
        throw (SOAPException) e;
      } else {
        throw new SOAPException(Constants.FAULT_CODE_SERVER, e.toString());
      }
    }

    if (Tracer.isDebugEnabled()) {
      long endTime = System.currentTimeMillis();
      Tracer.debug("Performance-Check: Time in milliseconds=" + (endTime - startTime) +
                   " for methodName=" + methodName);
    }
  }

  /**
   * The handler's data object must be a byte array here; any other type fails the cast, and invoke
   * turns that into a fault.
   */
  private void addAttachment(SOAPContext response, IBISSoapHandler soapHandler) throws MessagingException {

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("addAttachment: ");
    }

    byte[] data = (byte[]) soapHandler.getDataObject();
    response.addBodyPart(IBISDataSource.prepareMimeBodyPart("velnonex", data));
  }

  /**
   * The data object must be an ArrayList of byte arrays. Parts are named by index, so three
   * entries give velnonex0, velnonex1 and velnonex2; an empty list adds nothing.
   */
  private void addAttachments(SOAPContext response, IBISSoapHandler soapHandler) throws MessagingException {

    if (Tracer.isDebugEnabled()) {
      Tracer.debug("addAttachments: ");
    }

    ArrayList data = (ArrayList) soapHandler.getDataObject();
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("addAttachments: data = " + data);
    }
    for (int i = 0; i < data.size(); i++) {
      response.addBodyPart(IBISDataSource.prepareMimeBodyPart("velnonex" + i,(byte[])data.get(i)));
    }
  }

  /**
   * Scans the body parts from index 0 until getBodyPart returns null. The first part described
   * exactly "velnonex" supplies its stream; if none matches, the data object is left untouched.
   */
  private void extractAttachment(SOAPContext request, IBISSoapHandler soapHandler) throws Exception{
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("extractAttachment: ");
    }

    MimeBodyPart mimeBodyPart;
    int i = 0;
    while ((mimeBodyPart = request.getBodyPart(i++))!=null){
        if(mimeBodyPart.getDescription() != null && mimeBodyPart.getDescription().equals("velnonex")){
          if (Tracer.isDebugEnabled()) {
            // i has already been incremented, so the logged number is the part index plus one.
            Tracer.debug("extractAttachment: data extracted "+(i));
          }
          soapHandler.setDataObject(mimeBodyPart.getInputStream());
          break;
        }
      }
  }

  /**
   * Collects, in part order, every part whose description starts with "velnonex", so both
   * "velnonex" and "velnonex0" match; with no match, an empty list is still set.
   */
  private void extractAttachments(SOAPContext request, IBISSoapHandler soapHandler) throws Exception{
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("extractAttachments: ");
    }

    ArrayList<InputStream> arrayList = new ArrayList<InputStream>();
    MimeBodyPart mimeBodyPart;
    int i = 0;
    while ((mimeBodyPart = request.getBodyPart(i++))!=null){
      if(mimeBodyPart.getDescription() != null && mimeBodyPart.getDescription().startsWith("velnonex")){
        arrayList.add(mimeBodyPart.getInputStream());
      }
    }
    soapHandler.setDataObject(arrayList);
  }

}

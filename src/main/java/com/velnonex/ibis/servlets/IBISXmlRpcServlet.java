/*
 * Serves the server's XML-RPC interface. A POST without a JSESSIONID request header logs in with
 * HTTP Basic credentials, creates a container session holding an IBISContext and returns its id in
 * a JSESSIONID response header. A POST with the header looks up the container's current session
 * instead. The chosen context is set on the single shared handler, and the request body is passed
 * to the XmlRpcServer, whose encoded result is written back as text/xml. init must run first to
 * create the server and register the handler.
 */
package com.velnonex.ibis.servlets;

import com.velnonex.ibis.server.IBISContext;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.xmlrpc.IBISXmlRpcHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.xmlrpc.XmlRpcServer;

/**
 * Servlet that exposes the XML-RPC interface to the velnonex Server
 *
 */
public class IBISXmlRpcServlet extends HttpServlet {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISXmlRpcServlet.class);
	/**
	 * Static and public, so it is shared by all instances; it is filled from the first POST's
	 * server port and not changed afterwards.
	 */
	public static int myServerXmlRpcPortNr = 0;
	private XmlRpcServer myXmlRpcServer;
	private IBISXmlRpcHandler myIBISXmlRpcHandler;

	/**
	   * Called by the web server to indicate this servlet is in
	   * service.
	   */
	  protected void service(HttpServletRequest httpServletRequest,
			                 HttpServletResponse httpServletResponse)
	    throws ServletException, IOException {


		  // Every method, GET included, is answered with 503 until IBISController exists.
		  if(!IBISController.isControllerCreated()) {
			  ServletUtils.send503(httpServletResponse);
			  return;
		  }
	    super.service(httpServletRequest, httpServletResponse);
	  }

	/** Processes doGet request recieved by this servlet.
	  * @param req the servlet request
	  * @param res the servlet response
	  * @exception ServletException in the case of a servlet exception
	  * @exception IOException in the case of an I/O exception
	  */
	public void doGet(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException{
			// GET is answered with an informational HTML page and no XML-RPC processing.
			res.setContentType("text/html");
			PrintWriter out = res.getWriter();
			out.println("<html>");
			out.println("<head>");
			out.println("<title>IBISXmlRpcServlet</title>");
			out.println("</head>");
			out.println("<body>");
			out.println("IBISXmlRpcServlet dont know get. Talk through post (xmlrpc)");
			out.println("</body>");
		}

	/** Processes doPost request recieved by this servlet.
	  * @param req The servlet request
	  * @param res The servlet response
	  * @exception ServletException In the case of a servlet exception
	  * @exception IOException In the case of an I/O exception
	  */
	public void doPost(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException{
			Tracer.log("\n\n\t\tIBISXmlRpcServlet.doPost ----------------- new server call \n");
			if( myServerXmlRpcPortNr == 0 ) myServerXmlRpcPortNr =  req.getServerPort();

			/* ************************************************************************* */
			// check for session reference
			IBISContext ibisContext = null;
			// The session reference comes from a custom request header named JSESSIONID, not from
			// the cookie; an empty string means none was sent.
			String sessionId = getSessionId( req );
			if( sessionId.isEmpty()){
				// No session reference => create new session
				Tracer.log("No session found");

				ibisContext = new IBISContext();
				String str = "";
    			String usr = "";
    			Enumeration<?> values = req.getHeaders("Authorization");
    			while (values.hasMoreElements()) {
    				str = (String) values.nextElement();
	    			if (str.indexOf("Basic") >= 0) {
    					// Keeps the text after the first space and decodes it. For example, a
    					// decoded "user:pw" gives user "user" and password "pw"; splitting at the
    					// first colon keeps any further colons in the password.
    					str = str.substring(str.indexOf(" ") + 1);
    					str = new String(Encoder.decode(str), ServerConfiguration.getServerEncoding());
			        	usr = str.substring(0, str.indexOf(":"));
    					String pwd = str.substring(str.indexOf(":") + 1);

				 		ibisContext.setUserName(usr);
		  				try {
				 			// Both handlers must accept the credentials, and only the second one
				 			// supplies the user id. Any exception is turned into an XML-RPC fault
				 			// with faultCode 0 and ends the request.
				 			myIBISXmlRpcHandler.getSecIbisHandler().loginUser(usr, pwd);
				 			long uid;
				 			uid = myIBISXmlRpcHandler.getIbisHandler().loginUser(usr, pwd);
				 			ibisContext.setUserId(uid);
						} catch ( Exception ex ) {
							// try to login failed
							String errorString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><fault><value><struct><member><name>faultString</name><value>";
							errorString = errorString + ex.toString();
							errorString = errorString + "</value></member><member><name>faultCode</name><value><int>0</int></value></member></struct></value></fault></methodResponse>";
							Tracer.log("errorString = " + errorString);
				  			res.setContentType("text/xml");
		    				res.setContentLength(errorString.length());
		    				res.setCharacterEncoding("UTF-8");
    						PrintWriter writer = res.getWriter ();
    						writer.write(errorString);
	    					writer.flush();
    	    				return;
						}
    				}
    			}
    			// A user id of -1 is treated as no successful login and rejected with a
    			// ServletException before any session is created.
    			if ( ibisContext.getUserId() == -1 ) throw new ServletException("access denied");

    			// Create session
    			HttpSession httpSession = req.getSession(true);
    			// The container session id is echoed in a JSESSIONID response header so that the
    			// client can send it back on later calls.
    			setSessionId( res, httpSession.getId());
    			Tracer.debug("Session " + httpSession.getId() + " was created");

				// Set the timeout to 30 minutes
    			httpSession.setMaxInactiveInterval(30*60);
    			Tracer.debug("Set HTTP session timeout to 30 minutes");

    			// store login data in session
	    		httpSession.setAttribute("ibisContext", ibisContext);
			}else{
				// Session reference found
    			Tracer.log("Session " + sessionId + " was created earlyer");
				setSessionId( res, sessionId);
				// The session is resolved through the container's own tracking, not the header
				// value, so ibisContext stays null if the container finds no session.
				HttpSession httpSession = req.getSession(false);
				if( httpSession != null ){
   					ibisContext = (IBISContext) httpSession.getAttribute("ibisContext");
    				Tracer.log("User " + ibisContext.getUserName() + " found.");
	    		}else{
    	    		Tracer.log("session == null");
				}
			}

			/* ************************************************************************* */
			// set IBISContext for the handler
			myIBISXmlRpcHandler.setContext( ibisContext );

			if( req.isSecure() ) {
				Tracer.log("secure connection");
			} else {
				Tracer.log("no secure connection");
			}

    		InputStream is = req.getInputStream();
    		// execute returns bytes, which are decoded with the server encoding before being
    		// written through the character writer.
    		String result =new String( myXmlRpcServer.execute(is), ServerConfiguration.getServerEncoding());
    		res.setContentType("text/xml");
    		res.setContentLength(result.length());
    		PrintWriter writer = res.getWriter ();
    		writer.write(result);
    		writer.flush();
   		}
		private void setSessionId(HttpServletResponse res, String sessionId) {
			res.addHeader("JSESSIONID", sessionId);
		}

		private String getSessionId(HttpServletRequest req) {
			Enumeration<?> values = req.getHeaders("JSESSIONID");
			String returnStatement = "";
    		// Only the first JSESSIONID header value is used; later values are ignored.
    		if (values.hasMoreElements()) {
    			returnStatement = (String) values.nextElement();
    		}
    			Tracer.log("Found JSESSIONID = " + returnStatement);
    		return returnStatement;
	}

	/** Returns a short description of the servlet.
	 */
	public String getServletInfo() {
		return "This servlet exposes IBIS through xmlrpc.";
	}

	  /** Initializes the servlet. */
	  public void init(ServletConfig config)
			    throws ServletException {
		  // super.init must run first so that getServletConfig works in this servlet.
		  super.init(config);
		  try {
			  myXmlRpcServer = new XmlRpcServer();
			  myIBISXmlRpcHandler = new IBISXmlRpcHandler();
			  // Methods are reached under the "IBISHandler" prefix, so XML-RPC calls must be named
			  // "IBISHandler.<method>".
			  myXmlRpcServer.addHandler("IBISHandler",myIBISXmlRpcHandler);
		  } catch (Throwable e) {
			  Tracer.error("Throwable within servlet init ignored", e);
			  new ServletException(e);
		  }
	  }


}

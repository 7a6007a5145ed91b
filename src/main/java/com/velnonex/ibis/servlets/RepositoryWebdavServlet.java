/*
 * Exposes the repository over WebDAV and requires Basic authentication on every request. init
 * fills the inherited fields md5Helper, fParameter and fResLocks, and service later hands the
 * parameter table to each WebdavStorage. service answers 503 while the controller is absent,
 * WebDAV is switched off or maintenance mode is on. Otherwise it opens a storage for the
 * authenticated user, sends the HTTP method to the matching WebdavServlet handler and commits,
 * rolling back on any failure. The session listener methods only trace session events.
 */
package com.velnonex.ibis.servlets;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.repository.WebdavStorage;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.webdav.ResourceLocks;
import com.velnonex.ibis.utils.webdav.StatusException;
import com.velnonex.ibis.utils.webdav.WebdavServlet;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jcr.AccessDeniedException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.jackrabbit.core.security.UserPrincipal;

public class RepositoryWebdavServlet extends WebdavServlet implements HttpSessionListener  {

  private static final IBISTracer Tracer = IBISTracer.getTracer(RepositoryWebdavServlet.class);

  @Override
  public void init() throws ServletException {
    try {
      // MD5 must be provided by every Java platform, so this catch only turns an impossible case
      // into an IllegalStateException.
      md5Helper = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      //should never get here....
      e.printStackTrace();
      throw new IllegalStateException();
    }
    try {
      // Copies every init parameter of the servlet; this one table is passed to each
      // WebdavStorage.begin call.
      fParameter = new Hashtable<String, String>();
      Enumeration initParameterNames = getServletConfig().getInitParameterNames();
      while (initParameterNames.hasMoreElements()) {
        String key = (String) initParameterNames.nextElement();
        fParameter.put(key, getServletConfig().getInitParameter(key));
      }
      // The lock table is created once here and shared by all later requests.
      fResLocks = new ResourceLocks();
    } catch(Exception e){
      e.printStackTrace();
      throw new ServletException(e);
    }
  }

  /**
   * Handles all requests.
   * Creates WebdavStorage object, checks authentication and catches exceptions.
   *
   * @param req Servlet request
   * @param res Servlet response
   * @throws ServletException
   * @throws IOException
   */
  @Override
  protected void service(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {
    String method = null;
    WebdavStorage fStore = null;
    try {
      //check if active and not in maintenance mode
      if (!IBISController.isControllerCreated() || !ServerConfiguration.getBoolProperty(ServerConfiguration.ServerRepositoryWebdavActive) ||
          IBISController.getInstance().isMaintenanceMode()) {
        if (!IBISController.isControllerCreated()) {
          Tracer.debug("service: IBISController not created");
        }
        else if (!ServerConfiguration.getBoolProperty(ServerConfiguration.ServerRepositoryWebdavActive)) {
          Tracer.debug("service: repository webdav is not active");
        }
        else {
          Tracer.debug("service: IBISListenerEngine.maintenanceMode = " + IBISController.getInstance().isMaintenanceMode());
        }
        ServletUtils.send503(res);
        return;
      }
      String reqPassword = null;
      String user = null;
      // Headers are parsed as in the plain HTTP servlet, but a failed login answers 403 here
      // instead of 401.
      if ( IBISUserEngine.isCreated() && req.getHeader("Authorization") != null ){
        Enumeration enumeration = req.getHeaders("Authorization");
        String header;
        while (enumeration.hasMoreElements()){
          header = (String)enumeration.nextElement();
          if (header.indexOf("Basic")>= 0){
            header = header.substring(header.indexOf(" ") + 1);
            header = new String(Encoder.decode(header.getBytes("US-ASCII")),ServerConfiguration.getServerEncoding());
            user = header.substring(0,header.indexOf(":"));
            reqPassword = header.substring(header.indexOf(":") + 1);

            Tracer.debug("Basic authorization found user=" + user);
            // check if credentials are ok
            try {
              IBISUserEngine.getInstance().loginUserFast(user,reqPassword);
              IBISUserEngine.getInstance().logoutUser(user);
            }catch (Exception ex){
              Tracer.debug(ex);
              ServletUtils.send403(res, null);
              return;
            }
          }
        }
      }
      // Without a usable Basic header the user stays null and the client is challenged with 401,
      // so anonymous access is not possible.
      if (user == null) {
        ServletUtils.send401(res, true);
        return;
      }
      method = req.getMethod();
      // A fresh storage is opened for each request and every path after this ends in commit or
      // rollback.
      fStore = new WebdavStorage();
      fStore.begin(new UserPrincipal(user), fParameter);
      fStore.checkAuthentication();
      // The status is set to 200 up front, so a handler that never sets one answers OK.
      res.setStatus(HttpServletResponse.SC_OK);
      Tracer.debug("Method: '" + method + "'");

      // Method names are matched case-sensitively; any method not listed gets 405 and the storage
      // is still committed.
      if (method.equals("PROPFIND")) {
        doPropfind(fStore, req, res);
      } else if (method.equals("PROPPATCH")) {
        doProppatch(fStore, req, res);
      } else if (method.equals("MKCOL")) {
        doMkcol(fStore, req, res);
      } else if (method.equals("COPY")) {
        doCopy(fStore, req, res);
      } else if (method.equals("MOVE")) {
        doMove(fStore, req, res);
      } else if (method.equals("PUT")) {
        doPut(fStore, req, res);
      } else if (method.equals("GET")) {
        doGet(fStore, req, res, true);
      } else if (method.equals("OPTIONS")) {
        doOptions(fStore, req, res);
      } else if (method.equals("HEAD")) {
        doHead(fStore, req, res);
      } else if (method.equals("DELETE")) {
        doDelete(fStore, req, res);
      } else {
        ServletUtils.send405(res);
      }
      fStore.commit();
    } catch (StatusException t) {
      Tracer.debug(t);
      if (fStore != null) {
        fStore.rollback();
      }
      t.writeResponse(res);
    } catch (Throwable t) {
      Tracer.debug(t);
      if (fStore != null) {
        fStore.rollback();
      }
      if (t.getCause() instanceof AccessDeniedException) {
        ServletUtils.send403(res, "");
      } else {
        ServletUtils.send500(res);
      }
    }
  }

  /**
   * An included request takes its path from the include attributes: path_info, then servlet_path,
   * then "/". A direct request takes its path info, or "/" when that is unset.
   */
  @Override
  protected String getRelativePath(HttpServletRequest request) {
    //included request: use the include attributes
    if (request.getAttribute("javax.servlet.include.request_uri") != null) {
      String result = (String)request.getAttribute("javax.servlet.include.path_info");
      //fall back to servlet_path when path_info is not set
      if (result == null) result = (String) request.getAttribute("javax.servlet.include.servlet_path");
      if (!StringUtil.isSet(result)) result = "/";
      return result;
    } else {
      String result = request.getPathInfo();
      if (!StringUtil.isSet(result)) result = "/";
      return result;
    }
  }

  public void sessionCreated(HttpSessionEvent event) {
    Tracer.debug("Session created: " + event.getSession().hashCode());
    for (Enumeration names = event.getSession().getAttributeNames(); names.hasMoreElements(); ) {
      Tracer.debug("Attribute: " + names.nextElement());
    }
  }

  public void sessionDestroyed(HttpSessionEvent event) {
    Tracer.debug("Session destroyed: " + event.getSession().hashCode());
  }

}

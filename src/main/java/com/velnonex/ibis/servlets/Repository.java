/*
 * Serves read access to the content repository over plain HTTP. service lets a request through
 * only when the controller exists and the repository HTTP switch is on, and doGet then maps the
 * path info onto a repository node. The root path gets a fixed listing, a file node gets its
 * stored content streamed with caching headers, and a folder gets an HTML index built by
 * writeDirectoryContent. The user comes from Basic authorization headers after a login check and
 * defaults to anonymous, and one special user name is replaced through getWebAppUser. A workspace
 * handler is opened for each request and logged off in finally.
 */
package com.velnonex.ibis.servlets;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.repository.IBISNode;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.Path;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.mime.IBISContentType;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.jcr.AccessDeniedException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Repository extends HttpServlet{

  private static final IBISTracer Tracer = IBISTracer.getTracer(Repository.class);

  /**
   * If the controller is missing or the switch is off, every HTTP method gets a 503 and is never
   * dispatched by HttpServlet to doGet.
   */
  @Override
  protected void service(HttpServletRequest httpServletRequest,
      HttpServletResponse httpServletResponse) throws ServletException,
      IOException {
    //check if repository HTTP access is active
    if (IBISController.isControllerCreated() && ServerConfiguration.getBoolProperty(ServerConfiguration.ServerRepositoryHTTPActive)) {
      super.service(httpServletRequest, httpServletResponse);
    } else {
      ServletUtils.send503(httpServletResponse);
    }
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res)
  throws ServletException, IOException {
    //default to root path
    String pathInfo = req.getPathInfo();
    // A request to the bare servlet mapping has no path info, so treating it as "/" makes it show
    // the root listing.
    if (pathInfo == null) {
      pathInfo = "/";
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("Document request");
      Tracer.debug("Context: " + req.getContextPath());
      Tracer.debug("Servlet: " + req.getServletPath());
      Tracer.debug("PathInfo: " + pathInfo);
    }
    // The full request URI (context + servlet + path info) is used only as the title of listings;
    // repository lookups use pathInfo alone.
    Path path = new Path(req.getContextPath() + req.getServletPath() + pathInfo);
    // The root is never looked up in the repository and needs no login: it always lists exactly
    // one directory, Global.
    if ("/".equals(pathInfo)) {
      List<DirectoryEntry> list = new ArrayList<DirectoryEntry>(2);
      list.add(new DirectoryEntry("Global", true, new Date(0), 0));
      writeDirectoryContent(res, pathInfo, path, list);
      return;
    } else {
      //try to obtain node
      IBISWorkspaceHandler wsh = null;
      try {
        String user = "anonymous";
        // Each Authorization header containing "Basic" is read: the text after the first space is
        // decoded by Encoder in the server encoding and split at the first colon, so "alice:pw:x"
        // gives user alice and password "pw:x"; text without a colon makes substring throw, which
        // ends as a 500.
        if ( IBISUserEngine.isCreated() && req.getHeader("Authorization") != null ){
          String reqPassword = null;
          Enumeration enumeration = req.getHeaders("Authorization");
          String header;
          while (enumeration.hasMoreElements()){
            header = (String)enumeration.nextElement();
            if (header.contains("Basic")){
              header = header.substring(header.indexOf(" ") + 1);
              header = new String (Encoder.decode(header.getBytes("US-ASCII")),ServerConfiguration.getServerEncoding());
              user = header.substring(0,header.indexOf(":"));
              reqPassword = header.substring(header.indexOf(":") + 1);

              Tracer.debug("Basic authorization found user=" + user);

              //first check if credentials are ok - otherwise access is forbidden
              try {
                IBISUserEngine.getInstance().loginUserFast(user, reqPassword);
                IBISUserEngine.getInstance().logoutUser(user);
              } catch (Throwable t) {
                Tracer.debug(t);
                throw new AccessDeniedException();
              }
            }
          }
        }
        // Only this exact name is swapped for the user of a workflow module; a Basic user or
        // anonymous is otherwise used as it is.
        if (user.equals("velnonexISPortalUser@@@intern")) {
          user = getWebAppUser(req, user);
        }
        // The handler opened here is logged off in finally, so it is released on success, on error
        // responses and on exceptions alike.
        wsh = ServerComponentRegistry.getInstance().getRepositoryHandler().loginIBIS(user);
        IBISNode node = wsh.getActiveNodeByPath(pathInfo, true);
        //check if file or folder
        if (node.isFile()) {
          // Plus 1 hour expiration date.
          long expires = System.currentTimeMillis() + 60 * 60 * 1000;
          res.addHeader("Cache-Control", "public");
          res.setDateHeader("Expires", expires);
          res.setHeader("Connection", "close");
          res.setHeader("Content-Disposition", "inline; filename="+node.getIBISName());
          if (node.hasIBISContent()) {
            //set create date
            if (node.getIBISVersionCreated() != null) {
              res.setDateHeader("Last-Modified", node.getIBISVersionCreated().getTimeInMillis());
            }
            IBISContentType contentType = IBISContentType.newInstance(node.getIBISContentType());
            // Only text types get a charset parameter, taken from the encoding stored with the
            // node.
            if (contentType.isTextType()) {
              contentType.setParameter("charset", node.getIBISContentEncoding());
            }
            res.setContentType(contentType.toString());
            res.setContentLength((int)node.getIBISContentLength());
            OutputStream os = res.getOutputStream();
            // Copies the stored content stream into the response; closing the output stream ends
            // the response body.
            IBISPluginStreamUtils.readStream(node.getIBISContentStream(), os);
            os.close();
          } else {
            // A file node without content still answers 200 with the default content type and an
            // empty body.
            res.setContentType(IBISContentType.newInstance().toString());
            res.setContentLength(0);
            OutputStream os = res.getOutputStream();
            os.close();
          }
        } else if (!node.insideGlobal() || node.insideAttic()) {
          ServletUtils.send404(res);
        } else if (!ServerConfiguration.getBoolProperty(ServerConfiguration.ServerRepositoryHTTPDirList)) {
          ServletUtils.send403(res, "Directory listing denied.");
        } else {
          List<DirectoryEntry> list = new ArrayList<DirectoryEntry>(0);
          NodeIterator nodes = node.getNodes();
          for (Iterator it = nodes; it.hasNext();) {
            IBISNode child = IBISNode.valueOf((Node)it.next());
            // Attic and rule children are left out, and any child that is not an object is listed
            // as a directory; every entry gets epoch date and size 0, which the listing never
            // prints.
            if (!child.isAttic() && !child.isRule()) {
              list.add(new DirectoryEntry(child.getIBISName(), !child.isObject(), new Date(0), 0));
            }
          }
          writeDirectoryContent(res, pathInfo, path, list);
        }
      } catch (AccessDeniedException ex) {
        ServletUtils.send401(res, true);
        return;
      } catch (PathNotFoundException ex) {
        ServletUtils.send404(res);
        return;
      } catch (Exception ex) {
        Tracer.debug(ex);
        ServletUtils.send500(res);
        return;
      } finally {
        if (wsh != null)
          wsh.logoff();
      }
    }
  }

  private String getWebAppUser(HttpServletRequest req, String loginUser) {
    String webFormID = req.getHeader("form");
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getWebAppUser: webFormID " + webFormID);
    }
    String user = loginUser;
    String webFormPrefix = "webform@@@";
    if (StringUtil.isSet(webFormID) && webFormID.startsWith(webFormPrefix) && webFormID.indexOf("/") > webFormPrefix.length()) {
      String moduleName = webFormID.substring(webFormPrefix.length(), webFormID.indexOf("/"));
      IBISWorkflowEngine workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();
      GlobalModuleData moduleData = workflowEngine.getActiveOrHeadModuleData(moduleName);
      user = moduleData.getUser();
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getWebAppUser: user " + user);
    }
    return user;
  }

  /**
   * Writes a flat HTML listing of the given directory entries.
   */
  private void writeDirectoryContent(HttpServletResponse res, String pathInfo, Path path, List<DirectoryEntry> entries)
  throws IOException {
    // Icons are addressed relative to the current URL: one "../" per slash beyond the first climbs
    // back to the servlet root, e.g. "/Global/Docs" has 2 slashes and gives
    // "../Global/System/Servlets/Icons/", while "/" gives no prefix at all.
    int separatorCnt = StringUtil.count(pathInfo, "/");
    String imgPath = "";
    for (int i = 0; i < separatorCnt-1; i++) {
      imgPath += "../";
    }
    imgPath += "Global/System/Servlets/Icons/";
    res.setContentType("text/html; charset=UTF-8");
    // Writes UTF-8 explicitly so the bytes match the charset declared in the content type.
    Writer out = new BufferedWriter(new OutputStreamWriter(res.getOutputStream(), "UTF-8"));
    out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2 Final//EN\">\n");
    out.write("<html>\n");
    out.write(" <head>\n");
    out.write("  <title>");
    out.write("Index of ");
    out.write(StringUtil.escapeHtml(path.toString()));
    out.write("/</title>\n");
    out.write(" </head>\n");
    out.write(" <body>\n");
    out.write("<h1>");
    out.write("Index of ");
    out.write(StringUtil.escapeHtml(path.toString()));
    out.write("/</h1>\n");
    out.write("<pre>");
    out.write("<img src=\"" + imgPath + "blank.gif\" alt=\"Icon \"> Name<hr>");
    // The root listing gets no parent link, since there is nothing above it.
    if (!"/".equals(pathInfo)) {
      out.write("<img src=\"" + imgPath + "back.gif\" alt=\"[DIR]\"> " +
        "<a href=\"../\">Parent Directory</a>\n");
    }
    for (DirectoryEntry entry : entries) {
      if (entry.isDirectory) {
        out.write("<img src=\"" + imgPath + "folder.gif\" alt=\"[DIR]\"> " +
          "<a href=\"" + StringUtil.escapeHtml(entry.name) + "/\">" + StringUtil.escapeHtml(entry.name) + "/</a>\n");
      } else {
        out.write("<img src=\"" + imgPath + "unknown.gif\" alt=\"[   ]\"> " +
          "<a href=\"" + StringUtil.escapeHtml(entry.name) + "\">" + StringUtil.escapeHtml(entry.name) + "</a>\n");
      }
    }
    out.write("<hr></pre>\n");
    out.write("<address>");
    // The version line is printed only while debug tracing is enabled; otherwise the address
    // element stays empty.
    if (Tracer.isDebugEnabled()) {
      out.write("velnonex Process Engine/");
      out.write(IBISVersion.getActualVersion().toString());
    }
    out.write("</address>\n");
    out.write("</body></html>");
    out.flush();
    out.close();
  }

  /**
   * Holds one listing row; writeDirectoryContent reads only name and isDirectory.
   */
  private static class DirectoryEntry {

    public final String name;
    public final boolean isDirectory;
    public final Date lastModified;
    public final long size;

    public DirectoryEntry(String name, boolean isDirectory, Date lastModfied, long size) {
      this.name = name;
      this.isDirectory = isDirectory;
      this.lastModified = lastModfied;
      this.size = size;
    }

  }


}

/*
 * Builds the plain-text HTTP responses the servlets send for each status code, and checks Basic
 * credentials taken from the Authorization headers. Each sendNNN method sets the status, a Date
 * header with the current time and Connection: close. Except send204, each then writes one text
 * line into the body and closes the output stream, so it must be the last write to a response.
 * Both credential checks parse the same way: drop the scheme, base-64 decode, split at the first
 * colon, then compare or validate. MimeInputStream joins the request headers, written as MIME
 * header lines, with the body into one stream.
 */
package com.velnonex.ibis.servlets;

import com.velnonex.ibis.portal.PortalFactory;
import com.velnonex.ibis.processUser.ProcessUserSystemFactory;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.mime.MIMEUtils;
import com.velnonex.ibis.utils.mime.MimeHeader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletUtils {

  private static final IBISTracer Tracer = IBISTracer.getTracer(ServletUtils.class);

  /**
   * Every response built here asks the client to close the connection afterwards.
   */
  private static final String CONNECTION = "Connection";
  private static final String CLOSE = "close";


  static void send200(HttpServletResponse res) {
    Tracer.debug("Send 200");
    try {
      res.setStatus(HttpServletResponse.SC_OK);
      res.setDateHeader("Date", Calendar.getInstance().getTimeInMillis());
      res.setHeader(CONNECTION, CLOSE);
      // The container writes the real status line from setStatus, so this text only becomes a
      // readable body.
      final PrintWriter out = new PrintWriter(res.getOutputStream());
      out.println("HTTP/1.1 200 OK");
      out.flush();
      // Closing the servlet output stream ends the response, so nothing can be added after this
      // call.
      out.close();
    }
    catch (IOException ex) {
      // Write failures are rethrown unchecked so callers need no throws clause; every writing
      // method below does the same.
      throw new RuntimeException(ex);
    }
  }

  static void send202(HttpServletResponse res) {
    Tracer.debug("Send 202");
    try {
      res.setStatus(HttpServletResponse.SC_ACCEPTED);
      res.setDateHeader("Date", Calendar.getInstance().getTimeInMillis());
      res.setHeader(CONNECTION, CLOSE);
      final PrintWriter out = new PrintWriter(res.getOutputStream());
      out.println("HTTP/1.1 202 Accepted");
      out.flush();
      out.close();
    }
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Unlike the other senders, this writes no body and leaves the output stream open, since a 204
   * carries no content.
   */
  public static void send204(HttpServletResponse res) {
    Tracer.debug("Send 204");
    res.setStatus(HttpServletResponse.SC_NO_CONTENT);
    res.setDateHeader("Date", Calendar.getInstance().getTimeInMillis());
    res.setHeader(CONNECTION, CLOSE);
  }

  static void send400(HttpServletResponse res) {
    send400(res, null);
  }

  /**
   * A non-null errorMessage replaces the default body entirely; the log line concatenates it, so a
   * null is logged as "Send 400 null".
   */
  static void send400(HttpServletResponse res, String errorMessage) {
    Tracer.error("Send 400 " + errorMessage);
    try {
      res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      res.setDateHeader("Date", Calendar.getInstance().getTimeInMillis());
      res.setHeader(CONNECTION, CLOSE);
      if (errorMessage == null) {
        errorMessage = "HTTP/1.1 400 Bad Request";
      }
      final PrintWriter out = new PrintWriter(res.getOutputStream());
      out.println(errorMessage);
      out.flush();
      out.close();
    }
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  static void send401(HttpServletResponse res) {
    send401(res, false);
  }


  /**
   * withBrowserAuth adds a Basic challenge header, which makes browsers prompt for a login and
   * retry; without it the 401 carries no challenge.
   */
  static void send401(HttpServletResponse res, boolean withBrowserAuth) {
    Tracer.error("Send 401");
    try {
      res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      res.setDateHeader("Date", Calendar.getInstance().getTimeInMillis());
      res.setHeader(CONNECTION, CLOSE);
      if (withBrowserAuth) {
        res.setHeader("WWW-Authenticate", "Basic realm=\"velnonex IS\"");
      }

      final PrintWriter out = new PrintWriter(res.getOutputStream());
      out.println("HTTP/1.1 401 Authorization Required");
      out.flush();
      out.close();
    }
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }


  static void send405(HttpServletResponse res) {
    Tracer.error("Send 405");
    try {
      res.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      res.setDateHeader("Date", Calendar.getInstance().getTimeInMillis());
      res.setHeader(CONNECTION, CLOSE);

      final PrintWriter out = new PrintWriter(res.getOutputStream());
      out.println("HTTP/1.1 405 Method Not Allowed");
      out.flush();
      out.close();
    }
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }


  static void send403(HttpServletResponse res, String message) {
    Tracer.error("Send 403");
    try {
      res.setStatus(HttpServletResponse.SC_FORBIDDEN);
      res.setDateHeader("Date", Calendar.getInstance().getTimeInMillis());
      res.setHeader(CONNECTION, CLOSE);

      final PrintWriter out = new PrintWriter(res.getOutputStream());
      // The separator is printed even without a message, so a null message gives the body
      // "HTTP/1.1 403 Forbidden - " followed by a line break.
      out.print("HTTP/1.1 403 Forbidden - ");
      if (message != null) {
        out.println(message);
      }
      else {
        out.println();
      }
      out.flush();
      out.close();
    }
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }


  static void send404(HttpServletResponse res) {
    Tracer.error("Send 404");
    try {
      res.setStatus(HttpServletResponse.SC_NOT_FOUND);
      res.setDateHeader("Date", Calendar.getInstance().getTimeInMillis());
      res.setHeader(CONNECTION, CLOSE);

      final PrintWriter out = new PrintWriter(res.getOutputStream());
      out.println("HTTP/1.1 404 Not Found");
      out.flush();
      out.close();
    }
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Same headers as send404(res), but the body is errorMessage alone with no status text;
   * PrintWriter prints a null as the text "null".
   */
  static void send404(HttpServletResponse res, String errorMessage) {
    Tracer.error("Send 404");
    try {
      res.setStatus(HttpServletResponse.SC_NOT_FOUND);
      res.setDateHeader("Date", Calendar.getInstance().getTimeInMillis());
      res.setHeader(CONNECTION, CLOSE);

      final PrintWriter out = new PrintWriter(res.getOutputStream());
      out.println(errorMessage);
      out.flush();
      out.close();
    }
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }


  static void send415(HttpServletResponse res) {
    Tracer.error("Send 415");
    try {
      res.setStatus(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
      res.setDateHeader("Date", Calendar.getInstance().getTimeInMillis());
      res.setHeader(CONNECTION, CLOSE);

      final PrintWriter out = new PrintWriter(res.getOutputStream());
      out.println("HTTP/1.1 415 Unsupported Request Format");
      out.flush();
      out.close();
    }
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  static void send500(HttpServletResponse res) {
    send500(res, null);
  }


  /**
   * With a message, the text goes into an ErrorMessage response header as well as the body, so
   * clients can read it without parsing the body.
   */
  static void send500(HttpServletResponse res, String errorMessage) {
    Tracer.error("Send 500 " + errorMessage);
    try {
      res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      res.setDateHeader("Date", Calendar.getInstance().getTimeInMillis());
      res.setHeader(CONNECTION, CLOSE);

      final PrintWriter out = new PrintWriter(res.getOutputStream());
      if (errorMessage == null) {
        out.println("HTTP/1.1 500 Internal Server Error");
      }
      else {
        // Set before anything is flushed, while headers can still change.
        res.setHeader("ErrorMessage", errorMessage);
        out.println(errorMessage);
      }
      out.flush();
      out.close();
    }
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }


  static void send501(HttpServletResponse res, String errorMessage) {
    Tracer.error("Send 501 " + errorMessage);
    try {
      res.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
      res.setDateHeader("Date", Calendar.getInstance().getTimeInMillis());
      res.setHeader(CONNECTION, CLOSE);
      // As in send400, a null message falls back to the standard status text as the body.
      if (errorMessage == null) {
        errorMessage = "HTTP/1.1 501 Not Implemented";
      }
      final PrintWriter out = new PrintWriter(res.getOutputStream());
      out.println(errorMessage);
      out.flush();
      out.close();
    }
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  public static void send503(HttpServletResponse res) {
    Tracer.error("Send 503");
    try {
      res.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
      res.setDateHeader("Date", Calendar.getInstance().getTimeInMillis());
      res.setHeader(CONNECTION, CLOSE);
      final PrintWriter out = new PrintWriter(res.getOutputStream());
      out.println("HTTP/1.1 503 Service Unavailable");
      out.flush();
      out.close();
    }
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Returns true as soon as any Authorization header holds Basic credentials equal to login and
   * password; headers with other schemes are skipped. Example: decoded text "admin:pa:ss" gives
   * user "admin" and password "pa:ss", because only the first colon splits. Any exception ends the
   * whole check with false, so later headers are not tried. One such case is decoded text without
   * a colon, which makes substring fail.
   */
  static boolean checkBasicAuth(HttpServletRequest req, String login, String password) {
    try {
      Tracer.debug("Check Basic authentication");
      @SuppressWarnings("unchecked")
      final Enumeration<String> enumeration = req.getHeaders("Authorization");
      while (enumeration.hasMoreElements()) {
        String credentials = enumeration.nextElement();
        String reqUser = null;
        String reqPassword = null;
        // Matches "Basic" anywhere in the header value, not only as its prefix.
        if (credentials.contains("Basic")) {
          // Keeps everything after the first space, which is the encoded token.
          credentials = credentials.substring(credentials.indexOf(" ") + 1);
          // decode base-64 credentials
          credentials = new String(Encoder.decode(credentials.getBytes(StandardCharsets.US_ASCII)), ServerConfiguration.getServerEncoding());
          reqUser = credentials.substring(0, credentials.indexOf(":"));
          reqPassword = credentials.substring(credentials.indexOf(":") + 1);
          Tracer.debug("Basic authorization found user=" + reqUser);
          // login and password are the receivers, so a null parsed value simply compares unequal.
          if (login.equals(reqUser) && password.equals(reqPassword)) {
            return true;
          }
        }
      }
      return false;
    }
    catch (Exception ex) {
      Tracer.log(ex);
      return false;
    }
  }


  /**
   * Checks against the fixed internal portal user; the expected password is fetched from
   * PortalFactory on each call.
   */
  static boolean checkProcessEngineUserAuth(HttpServletRequest req) {
    String userName = "velnonexISPortalUser@@@intern";
    String password = PortalFactory.getVelnonexISPortalUserPassword();
    return checkBasicAuth(req, userName, password);
  }


  /**
   * Parses credentials as checkBasicAuth does, but validates them through the process user system
   * instead of comparing them with fixed values. A header without "Basic" leaves user and password
   * null, and that null pair is still passed to the validator.
   */
  static boolean checkProcessUserOrIMAuth(HttpServletRequest req, String imUrl) {
    try {
      Tracer.debug("Check Basic authentication");
      @SuppressWarnings("unchecked")
      final Enumeration<String> enumeration = req.getHeaders("Authorization");
      while (enumeration.hasMoreElements()) {
        String credentials = enumeration.nextElement();
        String reqUser = null;
        String reqPassword = null;
        if (credentials.contains("Basic")) {
          credentials = credentials.substring(credentials.indexOf(" ") + 1);
          // decode base-64 credentials
          credentials = new String(Encoder.decode(credentials.getBytes(StandardCharsets.US_ASCII)), ServerConfiguration.getServerEncoding());
          reqUser = credentials.substring(0, credentials.indexOf(":"));
          reqPassword = credentials.substring(credentials.indexOf(":") + 1);
          Tracer.debug("Basic authorization found user=" + reqUser);
        }

        // check for process user
        if (ProcessUserSystemFactory.getInstance().newInterface(null).isUserLoginValid(reqUser, reqPassword)) {
          // The first header that validates ends the loop; a new interface is obtained for every
          // header checked.
          return true;
        }
      }
      return false;
    }
    catch (Exception ex) {
      Tracer.log(ex);
      return false;
    }
  }


  /**
   * Plain substring tests on the request URI, so any path containing one of the words passes, such
   * as "/rest/metrics" or "/app/ready/x"; getRequestURI excludes the query string.
   */
  static boolean checkAllowedRestEndPointsInMaintenanceMode(HttpServletRequest httpServletRequest) {
    return httpServletRequest.getRequestURI().contains("metrics") || httpServletRequest.getRequestURI().contains("healthcheck")
        || httpServletRequest.getRequestURI().contains("health") || httpServletRequest.getRequestURI().contains("ready");
  }



  /**
   * reads header and content and provides them as one InputStream
   */
  static class MimeInputStream extends InputStream {

    /**
     * Serialized request headers, all read before the first content byte.
     */
    private final InputStream headerStream;
    private final InputStream contentStream;

    public MimeInputStream(HttpServletRequest req, byte[] content) {
      this(req, new FastByteArrayInputStream(content));
    }

    /**
     * Header lines are built here at once, while the body is only wrapped and read lazily.
     */
    public MimeInputStream(HttpServletRequest req, InputStream content) {
      final StringBuilder buf = new StringBuilder();
      Enumeration<String> enumeration = req.getHeaderNames();
      while (enumeration.hasMoreElements()) {
        final String key = enumeration.nextElement();
        final String value = req.getHeader(key);
        // getHeader returns only the first value for a name, so each header name contributes one
        // line.
        buf.append(new MimeHeader(key, value));
        buf.append(MIMEUtils.CRLF);
      }
      // The empty line after the headers marks where the content starts, as in a MIME message.
      buf.append(MIMEUtils.CRLF);
      // Uses the platform default charset.
      headerStream = new FastByteArrayInputStream(buf.toString().getBytes());
      // Only read() is overridden, so bulk reads inherited from InputStream also go one byte at a
      // time through it; the buffer keeps those calls off the underlying stream.
      contentStream = new BufferedInputStream(content, 32768);
    }

    @Override
    public int read() throws IOException {
      // Once the header bytes are used up, every call falls through to the content, whose -1 marks
      // the end of the combined stream.
      if (headerStream.available() > 0) {
        return headerStream.read();
      }
      return contentStream.read();
    }

    @Override
    public void close() throws IOException {
      // Closes only the content stream; the header stream wraps an in-memory byte array.
      contentStream.close();
    }
  }



}

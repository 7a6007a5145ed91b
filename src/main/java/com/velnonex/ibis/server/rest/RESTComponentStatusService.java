package com.velnonex.ibis.server.rest;

import com.velnonex.ibis.utils.ExceptionInfoStruct;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.engine.application.StatusFilter;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.routing.Filter;
import org.restlet.service.StatusService;

/**
 * Status service whose inbound filter renders error pages with the error message wrapped between
 * fixed comment markers, so callers can pull it back out with extractISError.
 */
public class RESTComponentStatusService extends StatusService {

  static final IBISTracer Tracer = IBISTracer.getTracer(RESTComponentStatusService.class);
  public static final String ERROR_START_ID = "<!-- IS_ERROR_START -->";
  public static final String ERROR_END_ID = "<!-- IS_ERROR_END -->";

  @Override
  public Filter createInboundFilter(Context context) {
    return new RESTComponentStatusFilter(context, this);
  }

  /**
   * Restlet asks the status service, not the filter, for the page of an error status.
   */
  @Override
  public Representation toRepresentation(Status status, Request request, Response response) {
    return new RESTComponentStatusFilter(getContext(), this).getDefaultRepresentation(status, request, response);
  }

  /**
   * True only when both markers occur somewhere in the text; their order is not checked.
   */
  public static boolean containsISError(String responseEntityContent) {
    return responseEntityContent.contains(ERROR_START_ID) && responseEntityContent.contains(ERROR_END_ID);
  }

  /**
   * Extracts the error message from the restlet response entity content
   *
   * @param responseEntityContent
   * @return
   */
  public static String extractISError(String responseEntityContent) {
    // Uses the first occurrence of each marker, and the end marker must come after the start
    // marker for the substring to be valid.
    int errorTextStart = responseEntityContent.indexOf(ERROR_START_ID);
    int errorTextEnd = responseEntityContent.indexOf(ERROR_END_ID);
    if (errorTextStart > -1 && errorTextEnd > -1) {
      String errorText = responseEntityContent.substring(errorTextStart + ERROR_START_ID.length(), errorTextEnd);
      // Removes the line breaks that getExceptionMessage puts between message parts, then reverses
      // escapeHtml, so "a &lt;b&gt;<br/>" yields "a <b>".
      errorText = errorText.replace("<br/>", "");
      return unescapeHtml(errorText);
    }
    return "";
  }

  private static String escapeHtml(String value) {
    if (value == null) {
      return null;
    }
    // "&" must be replaced first, or the "&" of entities added by the later replacements would be
    // escaped again ("<" would end as "&amp;lt;").
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
  }

  private static String unescapeHtml(String value) {
    // "&amp;" is undone last so that "&amp;lt;" comes back as the literal text "&lt;" and not as
    // "<".
    return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&#39;", "'").replace("&amp;", "&");
  }

  /**
   * This class uses a modified error response format in order to make it
   * simpler extracting information such as error messages and 
   * stack traces.
   * 
   * Additionally, the error message provided to the user is enclosed in IS_ERROR_START and 
   * IS_ERROR_END comment tags in order to allow for quick extraction. 
   * 
   * The {@link RESTComponentStatusService#extractISError(java.lang.String)} method can 
   * be used to extract this information.
   */
  public static class RESTComponentStatusFilter extends StatusFilter {

    public RESTComponentStatusFilter(Context context, StatusService statusService) {
      super(context, statusService);
    }

    public Representation getDefaultRepresentation(Status status, Request request, Response response) {
      final StringBuilder sb = new StringBuilder();
      sb.append("<html>\n");
      sb.append("<head>\n");
      sb.append("   <title>Status page</title>\n");
      sb.append("</head>\n");
      sb.append("<body>\n");
      sb.append("<h3>");
      sb.append(Status.valueOf(status.getCode()).getReasonPhrase());
      sb.append("</h3>\n");
      sb.append("<p>");
      sb.append(Status.valueOf(status.getCode()).getDescription());
      sb.append("</p>\n");

      if (status.getThrowable() != null) {
        if (status.getThrowable() instanceof VelnonexException) {
          VelnonexException ex = (VelnonexException) status.getThrowable();
          appendErrorMessage(sb, getExceptionMessage(ex));
        } else {
          // Messages of plain exceptions are escaped here, while VelnonexException messages are
          // escaped inside getExceptionMessage.
          appendErrorMessage(sb, escapeHtml(status.getThrowable().getMessage()));
        }
        // Stack traces are added only at debug level, and never for request URLs containing
        // "/ibis/rest/rc/".
        if (Tracer.isDebugEnabled() && !request.getOriginalRef().toString().contains("/ibis/rest/rc/")) {
          appendStackTrace(sb, status.getThrowable());
        }
      }

      sb.append("</body>\n");
      sb.append("</html>\n");
      return new StringRepresentation(sb.toString(), MediaType.TEXT_HTML);
    }

    private void appendErrorMessage(StringBuilder sb, String errorMessage) {
      sb.append("<div><b>Error:</b>");
      sb.append("<div style='margin-left: 10'>\n");
      // markers allow quick extraction of the error message
      sb.append(ERROR_START_ID);
      // Must already be HTML-escaped, because extractISError unescapes whatever lies between the
      // markers.
      sb.append(errorMessage);
      sb.append(ERROR_END_ID);
      sb.append("\n</div></div>\n");
    }

    private void appendStackTrace(StringBuilder sb, Throwable ex) {
      sb.append("<br/>\n");
      sb.append("<div><b>Stacktrace:</b>");
      sb.append("<div style='font-size:80%; color:#666666; margin-left: 10'>\n");
      for (StackTraceElement stackTraceElement : ex.getStackTrace()) {
        sb.append(escapeHtml(stackTraceElement.toString())).append("<br/>\n");
      }
      sb.append("</div></div>\n");
    }

    private static String getExceptionMessage(final VelnonexException e) {
      String exceptionMsg = e.getShortMessage();
      int i = exceptionMsg.indexOf("@Start@");
      if (i > -1) {
        // split exception message into tag part and rest message
        String preText = exceptionMsg.substring(0, Math.max(0, i - 1));
        String velnonexExceptionString = exceptionMsg.substring(i);
        StringBuilder exMsgBuilder = new StringBuilder();
        exMsgBuilder.append(escapeHtml(preText)).append("<br/>\n");

        List<ExceptionInfoStruct> exceptionStructs = VelnonexException.parseExceptionMessage(velnonexExceptionString);

        for (ExceptionInfoStruct exceptionInfoStruct : exceptionStructs) {
          exMsgBuilder.append(escapeHtml(exceptionInfoStruct.shortServerMessage)).append("<br/>\n");
        }
        return exMsgBuilder.toString();
      } else {
        return escapeHtml(exceptionMsg);
      }
    }
  }
}

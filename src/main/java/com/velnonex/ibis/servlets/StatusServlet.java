/*
 * Serves a snapshot of server health over HTTP: JVM, physical and swap memory, workflow thread
 * counts, per-core CPU usage and cluster maintenance-mode state. service gates every request, then
 * doGet fetches a SystemInformation and hands it to processRequest. processRequest gathers the
 * figures into a StatusInfo and picks one of three outputs. XML goes to StatusXmlResponseWriter,
 * JSON is serialized with Gson, and HTML comes from including a JSP that reads values copied into
 * the HTTP session. The format comes from the XML or JSON request parameter first, then the Accept
 * header, else HTML.
 */
package com.velnonex.ibis.servlets;

import com.google.gson.Gson;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.datafacade.cache.CacheDataFacade;
import com.velnonex.ibis.server.management.SystemInformation;
import com.velnonex.ibis.server.management.SystemInformationFactory;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;

/**
 * Servlet to provide information about the current server status, like memory, cpu load etc.
 * The status is delivered as XML, JSON or HTML.
 */
public class StatusServlet extends HttpServlet {

	private static final IBISTracer Tracer = IBISTracer.getTracer(Repository.class);

	private static final String IBIS_STATUS_SERVLET_JSP = "/statusServlet.jsp";

	@Override
	protected void service(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
			throws ServletException, IOException {

		// Answers 503 while the controller is not yet created or the status servlet is switched
		// off in the server configuration; only when both checks pass does HttpServlet dispatch
		// the request, and methods other than GET get HttpServlet's default handling.
		if (!IBISController.isControllerCreated()
				|| !ServerConfiguration.getBoolProperty(ServerConfiguration.ServerStatusServletActive)) {
			ServletUtils.send503(httpServletResponse);
			return;
		}
		super.service(httpServletRequest, httpServletResponse);
	}

	/**
	 * Any failure, whether gathering the figures or writing the body, is logged and turned into a
	 * 500 response instead of reaching the container.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse res) {
		try {
			final SystemInformation info = SystemInformationFactory.getSystemInformation();
			processRequest(req, res, info);
		} catch (Throwable t) {
			Tracer.error(t);
			ServletUtils.send500(res);
		}
	}

	private void processRequest(HttpServletRequest req, HttpServletResponse res, SystemInformation info)
			throws VelnonexException, IOException, XMLStreamException, ServletException {

		// Used amounts are total minus free in bytes, e.g. a total of 2048 with 512 free gives
		// 1536 used; physical memory and swap are derived the same way.
		long memoryUsed = info.getTotalJVMMemorySize() - info.getFreeJVMMemorySize();
		long memorySystemUsed = info.getTotalPhysicalMemorySize() - info.getFreePhysicalMemorySize();
		long swapUsed = info.getTotalSwapSpaceSize() - info.getFreeSwapSpaceSize();

		final NodeName thisNode =
				((CacheDataFacade) ServerComponentRegistry.getInstance().getDataFacade())
						.getCacheManager().getNodeName();
		final String thisNodeName = thisNode.getName();
		// allNodesInMM starts true and is cleared by the first member not in maintenance mode, so
		// an empty member list reports true; maintenanceMode stays false unless this node is among
		// the members and is in maintenance mode.
		boolean maintenanceMode = false;
		boolean allNodesInMM = true;
		for (NodeName node : ((CacheDataFacade) ServerComponentRegistry.getInstance()
				.getDataFacade()).getCacheManager().getClusterMembers()) {
			if (!ServerComponentRegistry.getInstance().getMaintenanceModeManager()
					.isNodeMaintenanceMode(node)) {
				allNodesInMM = false;
			}
			if (node.equals(thisNode)) {
				maintenanceMode = ServerComponentRegistry.getInstance()
						.getMaintenanceModeManager().isNodeMaintenanceMode(node);
			}
		}

		StatusInfo statusInfo = StatusInfo.builder()
				.allNodesInMM(allNodesInMM)
				.thisNodeName(thisNodeName)
				.maintenanceMode(maintenanceMode)
				.memoryFree(info.getFreeJVMMemorySize())
				.memoryUsed(memoryUsed)
				.memoryTotal(info.getTotalJVMMemorySize())
				.memorySystemFree(info.getFreePhysicalMemorySize())
				.memorySystemTotal(info.getTotalPhysicalMemorySize())
				.memorySystemUsed(memorySystemUsed)
				.swapFree(info.getFreeSwapSpaceSize())
				.swapTotal(info.getTotalSwapSpaceSize())
				.swapUsed(swapUsed)
				.isMaxThreads(info.getMaxWorkflowThreadCount())
				.isRunningThreads(info.getRunningWorkflowThreadCount())
				.isWaitingThreads(info.getWaitingWorkflowThreadCount())
				.cpuUsage(info.getCPUUsage())
				.build();

		res.setHeader("Connection", "close");
		// Each branch writes the whole body itself; only the HTML branch touches the session, and
		// it must fill the attributes before including the JSP that reads them.
		final ResponseType responseType = determineResponseType(req);
		if (ResponseType.XML.equals(responseType)) {
			StatusXmlResponseWriter.writeXmlResponse(res, statusInfo);
		} else if (ResponseType.JSON.equals(responseType)) {
			writeJsonResponse(res, statusInfo);
		} else {
			putAttributesIntoSession(req, statusInfo);
			RequestDispatcher rd =
					req.getRequestDispatcher(IBIS_STATUS_SERVLET_JSP);
			rd.include(req, res);
		}
	}

	private ResponseType determineResponseType(HttpServletRequest req) {
		// the request parameter HAS PRIORITY OVER the ACCEPT header
		final ResponseType parameterResponseType = evaluateRequestParameter(req);
		if (null != parameterResponseType) {
			return parameterResponseType;
		}
		final ResponseType acceptHeaderResponseType = evaluateAcceptHeader(req);
		// if the ACCEPT header gave no result either, we return the default, i.e., HTML
		return Objects.requireNonNullElse(acceptHeaderResponseType, ResponseType.HTML);
	}

	/**
	 * Returns the first comma-separated value that maps to a type, so header order decides and
	 * quality weights do not: "text/html,application/xml" yields HTML. Parameters such as ;q=0.9
	 * stay in the value and do not block a substring match.
	 */
	private ResponseType evaluateAcceptHeader(HttpServletRequest req) {
		final String acceptHeader = req.getHeader("accept");
		if (StringUtils.isNotBlank(acceptHeader)) {
			if (acceptHeader.contains(",")) {
				// multiple ACCEPT header values
				String[] split = acceptHeader.split(",");
				for (String value : split) {
					final ResponseType candidate = evaluateSingleAcceptHeader(value);
					if (candidate != null) {
						return candidate;
					}
				}
			} else {
				return evaluateSingleAcceptHeader(acceptHeader);
			}
		}
		// return null if no matching ACCEPT header value was found
		return null;
	}

	private static ResponseType evaluateSingleAcceptHeader(final String value) {
		if (StringUtils.isBlank(value)) {
			return null;
		}
		if (value.contains("text/xml")
				|| value.contains("application/xml")) {
			return ResponseType.XML;
		} else if (value.contains("text/html")) {
			return ResponseType.HTML;
		} else if (value.contains("text/json") || value.contains("application/json")) {
			return ResponseType.JSON;
		}
		return null;
	}

	/**
	 * A parameter counts only when Boolean.parseBoolean accepts it, i.e. "true" in any case; XML
	 * is checked first, so XML=true&JSON=true yields XML, and XML=yes is ignored.
	 */
	private ResponseType evaluateRequestParameter(HttpServletRequest req) {
		if (StringUtils.isNotBlank(req.getParameter("XML"))
				&& Boolean.parseBoolean(req.getParameter("XML"))) {
			return ResponseType.XML;
		} else if (StringUtils.isNotBlank(req.getParameter("JSON"))
				&& Boolean.parseBoolean(req.getParameter("JSON"))) {
			return ResponseType.JSON;
		}
		// return null if neither parameter is set to true
		return null;
	}

	/**
	 * Gson serializes the StatusInfo fields with raw byte values; closing the writer also closes
	 * the response output stream, so nothing can be written afterwards.
	 */
	private void writeJsonResponse(HttpServletResponse res, StatusInfo statusInfo)
			throws IOException {
		res.setHeader("Content-Type", "application/json");
		final String json = new Gson().toJson(statusInfo);
		Writer writer = new OutputStreamWriter(res.getOutputStream(), StandardCharsets.UTF_8);
		writer.write(json);
		writer.flush();
		writer.close();
	}

	/**
	 * Converts bytes to whole megabytes by integer division and recomputes used from the truncated
	 * values, so it can differ from StatusInfo's figure: a total of 1073741824 bytes (1024 MB)
	 * with 524288000 free (500 MB) shows 524 MB used.
	 */
	private void putAttributesIntoSession(HttpServletRequest req, StatusInfo statusInfo) {
		long memoryTotal = statusInfo.getMemoryTotal() / 1024 / 1024;
		long memoryFree = statusInfo.getMemoryFree() / 1024 / 1024;
		long memoryUsed = memoryTotal - memoryFree;

		long memorySystemTotal = statusInfo.getMemorySystemTotal() / 1024 / 1024;
		long memorySystemFree = statusInfo.getMemorySystemFree() / 1024 / 1024;
		long memorySystemUsed = memorySystemTotal - memorySystemFree;

		long swapTotal = statusInfo.getSwapTotal() / 1024 / 1024;
		long swapFree = statusInfo.getSwapFree() / 1024 / 1024;
		long swapUsed = swapTotal - swapFree;

		String maintenanceModeDetailsHtml = buildMaintenanceDetailsHtmlString(req, statusInfo);

		// getSession creates a session when none exists, so each HTML request leaves the latest
		// figures in the caller's session; most values are stored as strings, while the flags and
		// the cpuUsage list keep their own types.
		req.getSession().setAttribute("allNodesInMM", statusInfo.isAllNodesInMM());
		req.getSession().setAttribute("thisNodeName", String.valueOf(statusInfo.getThisNodeName()));
		req.getSession().setAttribute("maintenanceMode", statusInfo.isMaintenanceMode());
		req.getSession().setAttribute("maintenanceModeDetails", maintenanceModeDetailsHtml);

		req.getSession().setAttribute("memoryTotal", String.valueOf(memoryTotal));
		req.getSession().setAttribute("memoryUsed", String.valueOf(memoryUsed));
		req.getSession().setAttribute("memoryFree", String.valueOf(memoryFree));

		req.getSession().setAttribute("memorySystemTotal", String.valueOf(memorySystemTotal));
		req.getSession().setAttribute("memorySystemUsed", String.valueOf(memorySystemUsed));
		req.getSession().setAttribute("memorySystemFree", String.valueOf(memorySystemFree));

		req.getSession().setAttribute("swapTotal", String.valueOf(swapTotal));
		req.getSession().setAttribute("swapUsed", String.valueOf(swapUsed));
		req.getSession().setAttribute("swapFree", String.valueOf(swapFree));

		req.getSession().setAttribute("isMaxThreads", String.valueOf(statusInfo.getIsMaxThreads()));
		req.getSession()
				.setAttribute("isRunningThreads", String.valueOf(statusInfo.getIsRunningThreads()));
		req.getSession()
				.setAttribute("isWaitingThreads", String.valueOf(statusInfo.getIsWaitingThreads()));

		req.getSession().setAttribute("cpuUsage", statusInfo.getCpuUsage());
	}

	/**
	 * Returns an empty string when this node is not in maintenance mode; otherwise a ul with one
	 * li per current root cause, showing its type and a message localized to the request's locale.
	 */
	private String buildMaintenanceDetailsHtmlString(HttpServletRequest req,
			StatusInfo statusInfo) {
		StringBuilder maintenanceModeDetails = new StringBuilder();
		if (statusInfo.isMaintenanceMode()) {
			maintenanceModeDetails.append("<ul>");
			final Map<StatusMaintenanceModeRootCauseHelper.MaintenanceModeRootCauseTypes,
					StatusMaintenanceModeRootCauseHelper.MaintenanceModeRootCause<?>> rootCauses =
					StatusMaintenanceModeRootCauseHelper.getInstance().getCurrentRootCauses();
			for (StatusMaintenanceModeRootCauseHelper.MaintenanceModeRootCause<?> value : rootCauses.values()) {

				maintenanceModeDetails.append("<li>")
						.append(value.getType()).append(": ")
						.append(value.getLocalizedMessage(req.getLocale()))
						.append("</li>");
			}
			maintenanceModeDetails.append("</ul>");
		}
		return maintenanceModeDetails.toString();
	}


	private enum ResponseType {XML, HTML, JSON}

}

/*
 * Writes the status snapshot as a UTF-8 XML document under a root status element. writeXmlResponse
 * opens the root and calls the section writers in a fixed order. The maintenance writer leaves
 * maintenanceMode and thisNode open, and the details writer nests the root-cause list inside
 * thisNode before closing both, so those two calls must stay adjacent and in that order. Memory
 * and swap figures are written in raw bytes, unlike the megabyte values of the HTML view.
 */
package com.velnonex.ibis.servlets;

import com.velnonex.ibis.utils.xml.IBISXMLStreamWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

class StatusXmlResponseWriter {
	private StatusXmlResponseWriter() {
	}

	static void writeXmlResponse(HttpServletResponse res, StatusInfo statusInfo)
			throws IOException, XMLStreamException {
		res.setHeader("Content-Type", "text/xml");
		Writer writer = new OutputStreamWriter(res.getOutputStream(), StandardCharsets.UTF_8);
		IBISXMLStreamWriter xmlWriter = new IBISXMLStreamWriter(writer);
		xmlWriter.writeStartDocument("UTF-8", "1.0");
		xmlWriter.writeStartElement("status");
		// maintenance mode
		writeXmlMaintenanceElements(statusInfo, xmlWriter);
		// Must directly follow writeXmlMaintenanceElements: it closes thisNode and
		// maintenanceMode, so any element written between the two calls would land inside
		// thisNode.
		writeXmlMaintenanceDetails(statusInfo, xmlWriter);
		writeXmlJvmElements(statusInfo, xmlWriter);
		writeXmlSystemElements(statusInfo, xmlWriter);
		writeIsElements(statusInfo, xmlWriter);

		xmlWriter.writeEndElement();
		xmlWriter.flush();
		xmlWriter.close();
	}

	/**
	 * Produces an is element holding one workflowThreads element with the max, running and waiting
	 * thread counts as attributes.
	 */
	private static void writeIsElements(StatusInfo statusInfo, IBISXMLStreamWriter xmlWriter)
			throws XMLStreamException {
		xmlWriter.writeStartElement("is");
		xmlWriter.writeStartElement("workflowThreads");
		xmlWriter.writeAttribute("maxThreads", String.valueOf(statusInfo.getIsMaxThreads()));
		xmlWriter.writeAttribute("runningThreads", String.valueOf(statusInfo.getIsRunningThreads()));
		xmlWriter.writeAttribute("waitingThreads", String.valueOf(statusInfo.getIsWaitingThreads()));
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
	}

	private static void writeXmlSystemElements(StatusInfo statusInfo, IBISXMLStreamWriter xmlWriter)
			throws XMLStreamException {
		xmlWriter.writeStartElement("system");

		xmlWriter.writeStartElement("memory");
		xmlWriter.writeAttribute("total", String.valueOf(statusInfo.getMemorySystemTotal()));
		xmlWriter.writeAttribute("used", String.valueOf(statusInfo.getMemorySystemUsed()));
		xmlWriter.writeAttribute("free", String.valueOf(statusInfo.getMemorySystemFree()));
		xmlWriter.writeEndElement();

		xmlWriter.writeStartElement("swap");
		xmlWriter.writeAttribute("total", String.valueOf(statusInfo.getSwapTotal()));
		xmlWriter.writeAttribute("used", String.valueOf(statusInfo.getSwapUsed()));
		xmlWriter.writeAttribute("free", String.valueOf(statusInfo.getSwapFree()));
		xmlWriter.writeEndElement();
		xmlWriter.writeStartElement("cpu");

		// Core ids are list positions starting at 0, so [12, 40] becomes core id 0 usage 12 and
		// core id 1 usage 40; an empty list leaves an empty cpu element.
		final List<Integer> cpuUsage = statusInfo.getCpuUsage();
		final int size = cpuUsage.size();
		for (int i = 0; i < size; i++) {
			xmlWriter.writeStartElement("core");
			xmlWriter.writeAttribute("id", String.valueOf(i));
			xmlWriter.writeAttribute("usage", String.valueOf(cpuUsage.get(i)));
			xmlWriter.writeEndElement();
		}
		// Closes cpu, then system.
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
	}

	private static void writeXmlJvmElements(StatusInfo statusInfo, IBISXMLStreamWriter xmlWriter)
			throws XMLStreamException {
		xmlWriter.writeStartElement("jvm");
		xmlWriter.writeStartElement("memory");
		xmlWriter.writeAttribute("total", String.valueOf(statusInfo.getMemoryTotal()));
		xmlWriter.writeAttribute("used", String.valueOf(statusInfo.getMemoryUsed()));
		xmlWriter.writeAttribute("free", String.valueOf(statusInfo.getMemoryFree()));
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
	}

	private static void writeXmlMaintenanceDetails(StatusInfo statusInfo,
			IBISXMLStreamWriter xmlWriter) throws XMLStreamException {
		// Only in maintenance mode: each current root cause becomes a cause element with its type
		// key, current value and threshold as attributes and its message as CDATA text.
		if (statusInfo.isMaintenanceMode()) {
			xmlWriter.writeStartElement("details");
			final Map<StatusMaintenanceModeRootCauseHelper.MaintenanceModeRootCauseTypes,
					StatusMaintenanceModeRootCauseHelper.MaintenanceModeRootCause<?>> rootCauses =
					StatusMaintenanceModeRootCauseHelper.getInstance().getCurrentRootCauses();
			for (Map.Entry<StatusMaintenanceModeRootCauseHelper.MaintenanceModeRootCauseTypes,
					StatusMaintenanceModeRootCauseHelper.MaintenanceModeRootCause<?>> entry : rootCauses.entrySet()) {
				final StatusMaintenanceModeRootCauseHelper.MaintenanceModeRootCause<?> value = entry.getValue();
				xmlWriter.writeStartElement("cause");
				xmlWriter.writeAttribute("type", entry.getKey().toString());
				xmlWriter.writeAttribute("currentValue", String.valueOf(value.getCurrentValue()));
				xmlWriter.writeAttribute("threshold", String.valueOf(value.getThreshold()));
				xmlWriter.writeCData(value.getMessage());
				xmlWriter.writeEndElement();
			}
			xmlWriter.writeEndElement();
		}
		// closes the thisNode and maintenanceMode elements opened in writeXmlMaintenanceElements
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
	}

	/**
	 * Writes both node entries but returns with thisNode and maintenanceMode still open;
	 * writeXmlMaintenanceDetails closes them.
	 */
	private static void writeXmlMaintenanceElements(StatusInfo statusInfo,
			IBISXMLStreamWriter xmlWriter) throws XMLStreamException {
		xmlWriter.writeStartElement("maintenanceMode");
		xmlWriter.writeStartElement("allNodes");
		xmlWriter.writeAttribute("inMaintenanceMode", String.valueOf(statusInfo.isAllNodesInMM()));
		xmlWriter.writeEndElement();
		xmlWriter.writeStartElement("thisNode");
		xmlWriter.writeAttribute("nodeName", statusInfo.getThisNodeName());
		xmlWriter.writeAttribute("inMaintenanceMode", String.valueOf(statusInfo.isMaintenanceMode()));
	}
}

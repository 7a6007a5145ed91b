/*
 * Turns a list of queue processes into a dom4j document under a ProcessesToStart root. Each
 * process becomes one element named after its type, holding its five fields, in the layout
 * QueueManagerProcessFactory parses back.
 */
package com.velnonex.ibis.server.utils.queue;

import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public final class QueueManagerProcessSerializer {
  
  public static Document serializeProcessesToXml(List<QueueManagerProcess> processes) throws VelnonexException {
    Element processesElement = DocumentHelper.createElement(QueueManagerProcessResources.PROCESSES_TO_START);
    // List order becomes document order. A process with an unsupported type throws and no document
    // is returned.
    for (QueueManagerProcess process : processes) {
    	 processesElement.add(serializeProcessToXml(process));
    }
    return DocumentHelper.createDocument(processesElement);
  }
  
  private static Element serializeProcessToXml(QueueManagerProcess process) throws VelnonexException {
    String typeName = "";
    // Only Retry and StartNow map to element names, so a process with a null type reaches the
    // exception below.
    if (process.isTypeRetry()) {
      typeName = QueueManagerProcessResources.TYPE_RETRY;
    } else if (process.isTypeStartNow()) {
      typeName = QueueManagerProcessResources.TYPE_STARTNOW;
    } else {
      throw new VelnonexException("Unsupported queue manager process type!");
    }
    Element processElement = DocumentHelper.createElement(typeName);
    // All five content elements are always written, even when empty, in this fixed order. The
    // factory accepts them in any order.
    processElement.addElement(QueueManagerProcessResources.WORKFLOW_NAME).setText(process.getWorkflowName());
    processElement.addElement(QueueManagerProcessResources.FILE_NAME).setText(process.getFileName());
    processElement.addElement(QueueManagerProcessResources.MODULE_NAME).setText(process.getModuleName());
    processElement.addElement(QueueManagerProcessResources.STATUS).setText(process.getStatus());
    processElement.addElement(QueueManagerProcessResources.WORKFLOW_ID).setText(process.getWorkflowid());
    return processElement;
  }
}

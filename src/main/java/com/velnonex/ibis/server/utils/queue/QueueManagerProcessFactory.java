/*
 * Builds a list of queue processes from a dom4j document shaped as ProcessesToStart → process
 * element named Retry or StartNow → named content elements. Each level is validated, and any
 * unexpected name aborts the whole parse with an exception. No partial list is returned. Its
 * output mirrors what QueueManagerProcessSerializer writes.
 */
package com.velnonex.ibis.server.utils.queue;

import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public final class QueueManagerProcessFactory {
  
  public static List<QueueManagerProcess> getInstance(Document processDocument) throws VelnonexException {
    if (processDocument == null) {
      throw new IllegalArgumentException("Process document is null!");
    }
    return parseProcessDocument(processDocument);
  }
  
  private static List<QueueManagerProcess> parseProcessDocument(Document processDocument) throws VelnonexException {
    Element rootElement = processDocument.getRootElement();
    // The root name must match "ProcessesToStart" exactly, since comparison is case-sensitive.
    if (rootElement == null || !rootElement.getName().equals(QueueManagerProcessResources.PROCESSES_TO_START)) {
      throw new VelnonexException("Invalid root element found!");
    }

    List<Element> typeElements = rootElement.elements();
    // A root with no child elements is rejected rather than yielding an empty list.
    if (typeElements == null || typeElements.isEmpty()) {
      throw new VelnonexException("No queue process found!");
    }

    List<QueueManagerProcess> processes = new ArrayList<QueueManagerProcess>();
    
    // Document order is kept, and the first invalid process element throws, discarding processes
    // already parsed.
    for (Element processElement : typeElements) {
      processes.add(parseProcessElement(processElement));
    }
    
    return processes;
  }
  
  private static QueueManagerProcess parseProcessElement(Element processElement) throws VelnonexException {
    if (processElement == null) {
      throw new IllegalArgumentException("Process element is null!");
    }
    List<Element> contentElements = processElement.elements();
    if (contentElements == null) {
      throw new VelnonexException("Invalid content found!");
    }


    // get the type directly from the process element and create an instance
    QueueManagerProcess process = createQueueManagerProcess(processElement.getName());
    
    // Content may come in any order. A repeated element overwrites the earlier value, and missing
    // elements keep the "" defaults. A process element with no children gives a process with only
    // its type set.
    for (Element contentElement : contentElements) {
      if (contentElement.getName().equals(QueueManagerProcessResources.WORKFLOW_NAME)) {
        process.setWorkflowName(contentElement.getText());
      } else if (contentElement.getName().equals(QueueManagerProcessResources.FILE_NAME)) {
        process.setFileName(contentElement.getText());
      } else if (contentElement.getName().equals(QueueManagerProcessResources.MODULE_NAME)) {
        process.setModuleName(contentElement.getText());
      } else if (contentElement.getName().equals(QueueManagerProcessResources.STATUS)) {
        process.setStatus(contentElement.getText());
      } else if (contentElement.getName().equals(QueueManagerProcessResources.WORKFLOW_ID)) {
        process.setWorkflowid(contentElement.getText());
      } else {
        // Unknown child names are errors, not ignored, so adding a field needs a constant here and
        // in the serializer.
        throw new VelnonexException("Invalid content found ["
          + contentElement.getName() + "]!");
      }
    }
    
    return process;
  }
  
  private static QueueManagerProcess createQueueManagerProcess(String processName) throws VelnonexException {
    // A blank name raises IllegalArgumentException, while a present but unknown name raises
    // VelnonexException.
    if (StringUtil.isNotSet(processName)) {
      throw new IllegalArgumentException("Process name not set!");
    }
    if (QueueManagerProcessResources.TYPE_RETRY.equals(processName)) {
      return new QueueManagerProcess(QueueManagerProcess.Type.Retry);
    } else if (QueueManagerProcessResources.TYPE_STARTNOW.equals(processName)) {
      return new QueueManagerProcess(QueueManagerProcess.Type.StartNow);
    } else {
      throw new VelnonexException("Unsupported process type found [" + processName + "]!");
    }
  }
}

/*
 * Answers getFreeMemory. IBISUtilsHandler fills a temporary Memory element with statistics, and
 * then each of its child elements is moved into the response content, so the Memory wrapper itself
 * never appears in the response.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.utils.IBISUtilsHandler;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Adds the server's memory statistics to the response. The child elements of the
 * collected memory element are added directly to the response content.
 */
public class GetFreeMemoryProcessor extends AbstractISConfigurationProcessor {

  public static final String OPERATION_GET_FREE_MEMORY = "getFreeMemory";

  @Override
  protected void doProcess() throws Exception {

    if (canLoginWithIBISClient()) {
      throwRemoteFunctionNotSupported();
    }

    addFreeMemoryToResponse();
  }

  @Override
  protected String getOperationName() {
    return OPERATION_GET_FREE_MEMORY;
  }

  protected void addFreeMemoryToResponse() {
    Element memoryElement = getFreeMemoryElement();
    List<Element> elements = memoryElement.elements();
    for (Element element : elements) {
      // detach removes the child from the Memory element first, because a dom4j node can have only
      // one parent and adding a node that is still attached elsewhere would be refused.
      getResponse().addResponseContent((Element) element.detach());
    }
  }

  private Element getFreeMemoryElement() {
    Element memoryElement = DocumentHelper.createElement("Memory");
    IBISUtilsHandler.getMemoryStatisticAsXML(memoryElement);
    return memoryElement;
  }

}

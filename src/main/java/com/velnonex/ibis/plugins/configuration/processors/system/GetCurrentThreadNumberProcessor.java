/*
 * Answers getCurrentThreadNumber with a CurrentThreadNumber element that holds a thread name,
 * after the canLoginWithIBISClient check.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Supports get current thread number
 *
 * <RequestOperationID=""
 * RequestOperationName="getCurrentThreadNumber">
 * <RequestOperationContent/>
 * </RequestOperation>
 *
 * <ResponseOperationID="getCurrentThreadNumber"
 * ResponseOperationName="getCurrentThreadNumber">
 * <ResponseOperationContent>
 * <CurrentThreadNumber>Thread-35</CurrentThreadNumber>
 * </ResponseOperationContent>
 * </ResponseOperation>
 *
 */
public class GetCurrentThreadNumberProcessor extends AbstractISConfigurationProcessor {

  public static final String OPERATION_GET_CURRENT_THREAD_NUMBER = "getCurrentThreadNumber";

  @Override
  protected void doProcess() throws Exception {
    if (canLoginWithIBISClient()) {
      throwRemoteFunctionNotSupported();
    }
    // The text is the name of a newly constructed Thread that is never started. Java's default
    // naming gives such a thread "Thread-" followed by a JVM-wide counter, so the number grows
    // with every unnamed thread created in the process.
    Element threadElement = DocumentHelper.createElement("CurrentThreadNumber").addText(new Thread().getName());
    getResponse().addResponseContent(threadElement);
  }

  @Override
  protected String getOperationName() {
    return OPERATION_GET_CURRENT_THREAD_NUMBER;
  }
}

/*
 * Reports queue counters for getQueuedProcessingSize by making two getObjectFromServer calls. One
 * returns the queued and processing counts; the other, built from the request's StartTime, returns
 * the error and waiting counts. Each count is parsed, added to the response as its own element in
 * the order Queued, Processing, Error, Waiting, and added to a running sum that is written last as
 * Sum.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.StringTokenizer;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * <RequestOperationContent>
 *   <StartTime>100000</StartTime>
 * </RequestOperationContent>
 *
 * <ResponseOperationContent>
 *   <Queued>2</Queued>
 *   <Processing>3</Processing>
 *   <Error>1</Error>
 *   <Waiting>4</Waiting>
 *   <Sum>10</Sum>
 * </ResponseOperationContent>
 *
 */
public class GetQueuedProcessingSizeProcessor extends AbstractISConfigurationProcessor {

  public static final String OPERATION_GET_QUEUED_PROCESSING_SIZE = "getQueuedProcessingSize";

  @Override
  protected void doProcess() throws Exception {
    // Each server reply must hold at least two whitespace-separated tokens, because nextToken
    // throws NoSuchElementException when none is left; tokens after the second are ignored.
    long sum = 0;

    StringTokenizer tokenizer = new StringTokenizer(getQueuedProcessingSize());
    sum += setQueued(tokenizer.nextToken());
    sum += setProcessings(tokenizer.nextToken());

    tokenizer = new StringTokenizer(getErrorWaitingSize());
    sum += setErrors(tokenizer.nextToken());
    // Example: replies "2 3" and "1 4" give Queued 2, Processing 3, Error 1, Waiting 4 and Sum 10.
    sum += setWaitings(tokenizer.nextToken());

    getResponse().addResponseContent(getSumElement(sum));
  }

  @Override
  protected String getOperationName() {
    return OPERATION_GET_QUEUED_PROCESSING_SIZE;
  }

  private long setWaitings(String value) {
    long amount = getLongValue(value);
    getResponse().addResponseContent(getWaitingElement(amount));
    return amount;
  }

  private long setErrors(String value) {
    long amount = getLongValue(value);
    getResponse().addResponseContent(getErrorElement(amount));
    return amount;
  }

  private long setProcessings(String value) {
    long amount = getLongValue(value);
    getResponse().addResponseContent(getProcessingElement(amount));
    return amount;
  }

  private long setQueued(String value) {
    long amount = getLongValue(value);
    getResponse().addResponseContent(getQueuedElement(amount));
    return amount;
  }

  private String getErrorWaitingSize() throws VelnonexException {
    long startTime = getStartTime();
    // The start time travels inside the object type after the "@@@" separator, and the request
    // string stays empty; for example, StartTime 100000 gives "getErrorsWaitingSize@@@100000".
    String objectType = "getErrorsWaitingSize@@@" + startTime;
    return getObjectFromServer("", objectType);
  }

  private String getQueuedProcessingSize() throws VelnonexException {
    String objectType = "getQueuedProcessingSize";
    return getObjectFromServer("", objectType);
  }

  private Element getQueuedElement(long queued) {
    return createElementWithText("Queued", queued);
  }

  private Element getProcessingElement(long processing) {
    return createElementWithText("Processing", processing);
  }

  private Element getErrorElement(long errors) {
    return createElementWithText("Error", errors);
  }

  private Element getWaitingElement(long waitings) {
    return createElementWithText("Waiting", waitings);
  }

  private Element getSumElement(long sum) {
    return createElementWithText("Sum", sum);
  }

  private Element createElementWithText(String elementName, long value) {
    Element processingElement = DocumentHelper.createElement(elementName);
    processingElement.addText(String.valueOf(value));
    return processingElement;
  }

  /**
   * A non-numeric token becomes 0 instead of failing, so its element still appears with 0 and adds
   * nothing to Sum.
   */
  private long getLongValue(String value) {
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * Empty or non-numeric StartTime text yields 0 through getLongValue.
   */
  long getStartTime() {
    String startTime = getTextFromChildElement("StartTime");
    return getLongValue(startTime);
  }
}

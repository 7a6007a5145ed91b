/*
 * Shared helpers for the unit-test validators: looking up a workflow variable together with its
 * definition, and writing XML elements to a validator's output stream. Failure reports are wrapped
 * in an <error> element. Problems go into the stream as error elements instead of being thrown,
 * and write failures are only logged.
 */
package com.velnonex.ibis.server.unittest.validation;

import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableValue;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;

import java.io.IOException;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public final class UnitTestValidatorUtil
{
  private static final IBISTracer Tracer = IBISTracer.getTracer(UnitTestValidatorUtil.class);

  private static final String ELEMENT_NAME_ERROR = "error";

  /**
   * The value is looked up before the definition; either one missing writes an error and returns
   * null, so callers must check for null.
   */
  public static VariableValue getVariableValue(final String variableName,
      final WorkflowData workflow, final IBISPropertyHandler wfVariables,
      final OutputStream outputStream)
  {
    final IBISProperty variable = wfVariables.get(variableName);
    if (variable == null)
    {
      writeError(IBISUtilsHandler.getErrorLangString(
          "UnitTestSchemaValidator.Validation.VariableNotFound", variableName), outputStream);
      return null;
    }

    final WorkflowVariableDefinitions varDefs = workflow.getVariableDefinitions();
    final VariableDefinition varDef = varDefs.getVariableDefinition(variableName);
    if (varDef == null)
    {
      writeError(IBISUtilsHandler.getErrorLangString(
          "UnitTestSchemaValidator.Validation.VariableNotDefined", variableName), outputStream);
      return null;
    }

    return new VariableValue(varDef, variable);
  }

  public static void write(final Element elementToWrite, final OutputStream outputStream)
  {
    write(elementToWrite, outputStream, getEncoding(elementToWrite));
  }

  /**
   * Encoding of the element's document, or the server encoding if none is set.
   */
  private static String getEncoding(final Element element)
  {
    if (element != null)
    {
      final Document doc = element.getDocument();
      if (doc != null)
      {
        final String encoding = doc.getXMLEncoding();
        if (StringUtil.isSet(encoding))
        {
          return encoding;
        }
      }
    }
    // Used when there is no element, no owning document or no encoding declared on it.
    return ServerConfiguration.getServerEncoding();
  }

  public static void write(final Element elementToWrite, final OutputStream outputStream,
      final String encoding)
  {
    try
    {
      // The serialized XML is encoded with the given charset. An unknown charset name raises
      // UnsupportedEncodingException, an IOException, so it is only logged and nothing is written.
      outputStream.write(elementToWrite.asXML().getBytes(encoding));
    }
    catch (IOException e)
    {
      Tracer.error("write()", e);
    }
  }

  public static void writeError(Element elementDescribesError, OutputStream outputStream)
  {
    // The encoding must be worked out before the element is detached below, because a detached
    // element has no document and would always fall back to the server encoding.
    writeError(elementDescribesError, outputStream, getEncoding(elementDescribesError));
  }

  public static void writeError(Element elementDescribesError, OutputStream outputStream,
      String encoding)
  {
    final Element errorElement = DocumentHelper.createElement(ELEMENT_NAME_ERROR);
    // A dom4j element can have only one parent, so it is detached from its original tree before
    // being wrapped.
    errorElement.add(elementDescribesError.detach());
    write(errorElement, outputStream, encoding);
  }

  public static void writeError(String errorMessage, OutputStream outputStream)
  {
    final Element errorElement = DocumentHelper.createElement(ELEMENT_NAME_ERROR);
    errorElement.setText(errorMessage);
    // A freshly created element has no document, so this always writes in the server encoding.
    write(errorElement, outputStream);
  }

}

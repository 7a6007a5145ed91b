/*
 * Checks unit-test break point data against an XML schema by filling in the validation hooks of
 * AbstractUnitTestValidator. The schema is either passed in directly or loaded from a repository
 * path. A failed load is not thrown: the exception is kept in errorWhileSettingSchemaDocument, and
 * validate() reports it instead of delegating to the base class. Each doValidate* hook handles one
 * kind of input (raw stream, XPath result, workflow variable). It runs the check through the
 * shared Validator or VariableUtil helpers, writes any VelnonexException as an error element to
 * the output stream and returns false.
 */
package com.velnonex.ibis.server.unittest.validation;

import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.unittest.model.UnitTestBreakPointSchemaValidation;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.variable.VariableUtil;
import com.velnonex.ibis.utils.workflow.variable.VariableValue;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.validation.Schema;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class UnitTestSchemaValidator extends AbstractUnitTestValidator
{
  private static final IBISTracer Tracer = IBISTracer.getTracer(UnitTestSchemaValidator.class);

  /**
   * Stays null until a schema is passed in or loaded, and isSchemaDocumentSet() tests exactly
   * that.
   */
  private Schema schemaDocument = null;

  /**
   * Holds the exception from the most recent failed repository load; null means initialization
   * succeeded.
   */
  private Exception errorWhileSettingSchemaDocument;

  /**
   * The load error is never set on this path, so initializationSuccessful() is true even if the
   * schema given is null.
   */
  public UnitTestSchemaValidator(Schema schemaDocument)
  {
    setSchemaDocument(schemaDocument);
  }

  /**
   * validTo=false turns the expectation around, so passing the schema counts as a failure. A load
   * failure inside setSchemaDocument is only recorded, so construction always completes and the
   * caller must check initializationSuccessful().
   */
  public UnitTestSchemaValidator(UnitTestBreakPointSchemaValidation validation, String xPathVersion,
      String tagName)
  {
    setValidationShouldFail(!validation.isValidTo());
    setSchemaDocument(validation.getRepositoryPath(), tagName);
    setValidationOnDataStream(validation.getUseDataStream());
    setDataStreamXPath(validation.getXPath());
    setNamespaceMap(validation.getNamespaces());
    setXPathVersion(xPathVersion);
    setValidationOnVariable(validation.getUseVariable());
    setVariableName(validation.getVariableName());
  }

  @Override
  public void setErrorValidationNotSet(OutputStream outputStream)
  {
    setError(IBISUtilsHandler
        .getErrorLangString("UnitTestSchemaValidator.Validation.NotSet"), outputStream);
  }

  @Override
  protected void setErrorValidationSuccessButShouldFail(OutputStream outputStream)
  {
    setError(IBISUtilsHandler.getErrorLangString(
        "UnitTestSchemaValidator.Validation.FailButSuccess"), outputStream);
  }

  private Schema getSchemaDocument()
  {
    return schemaDocument;
  }

  public boolean isSchemaDocumentSet()
  {
    return getSchemaDocument() != null;
  }

  public boolean initializationSuccessful()
  {
    return errorWhileSettingSchemaDocument == null;
  }

  public void setSchemaDocument(Schema schemaDocument)
  {
    this.schemaDocument = schemaDocument;
  }

  /**
   * With a missing path it returns without touching either field, so an earlier schema or recorded
   * error survives; the factory's fallback relies on this when a neighbouring module has no schema
   * path.
   */
  public void setSchemaDocument(final String repositoryPath, final String tagName)
  {
    if (StringUtil.isNotSet(repositoryPath))
    {
      Tracer.warn("setSchemaDocument(): path to schema is missing!");
      return;
    }

    try
    {
      if (Tracer.isDebugEnabled())
      {
        Tracer.debug("setSchemaDocument(): try to resolve URI [" + repositoryPath + "] (tag: "
            + tagName + ")");
      }

      final Schema schema = com.velnonex.ibis.utils.xml.Validator
          .getSchemaFromRepository(repositoryPath, tagName);
      // Clearing the recorded error after a successful load lets a later fallback load turn a
      // failed validator into a working one.
      setSchemaDocument(schema);
      // reset
      errorWhileSettingSchemaDocument = null;
    }
    catch (VelnonexException e)
    {
      Tracer.error("setSchemaDocument()", e);
      // The schema field is left as it was, so after a failed first load it stays null and the
      // factory can try a fallback.
      errorWhileSettingSchemaDocument = e;
    }
    catch (XsdException e)
    {
      Tracer.error("setSchemaDocument()", e);
      errorWhileSettingSchemaDocument = e;
    }
  }

  /**
   * If the last schema load failed, it writes that stored error and returns false without running
   * any validation.
   */
  @Override
  public boolean validate(final InputStream inputStream, final IBISPropertyHandler wfVariables,
      final WorkflowData workflow, final OutputStream outputStream)
  {
    if (initializationSuccessful())
    {
      return super.validate(inputStream, wfVariables, workflow, outputStream);
    }

    // otherwise ..
    String errorMessage = errorWhileSettingSchemaDocument.getMessage();
    // VelnonexException provides a message formatted for the log. Other exceptions use their plain
    // message.
    if (errorWhileSettingSchemaDocument instanceof VelnonexException)
    {
      errorMessage = ((VelnonexException) errorWhileSettingSchemaDocument).getFormattedMessageForLog();
    }
    // The message is wrapped in an <error> element before it is written.
    UnitTestValidatorUtil.writeError(errorMessage, outputStream);
    return false;
  }

  /**
   * Streams the raw input straight to the schema validator with the current schema.
   */
  @Override
  protected boolean doValidateDataStream(InputStream inputStream, IBISPropertyHandler wfVariables,
      OutputStream outputStream)
  {
    try
    {
      return com.velnonex.ibis.utils.xml.Validator.validate(inputStream, outputStream,
          getSchemaDocument());
    }
    catch (VelnonexException e)
    {
      Tracer.error("validateDataStream()", e);
      UnitTestValidatorUtil.writeError(getErrorMessage(e), outputStream);
      return false;
    }
  }

  private boolean validateDocument(final Document inputDocument, final Schema schemaDocument,
      final OutputStream outputStream)
  {
    try
    {
      return com.velnonex.ibis.utils.xml.Validator.validate(inputDocument, outputStream,
          schemaDocument);
    }
    catch (VelnonexException e)
    {
      Tracer.error("validateDocument()", e);
      UnitTestValidatorUtil.writeError(getErrorMessage(e), outputStream);
      return false;
    }
  }

  /**
   * Appends the nested cause when there is one; for example, a log message "X" with a nested
   * message "Y" gives "X\nCaused by: Y".
   */
  private String getErrorMessage(VelnonexException e)
  {
    String message = e.getFormattedMessageForLog();
    if (e.getNestedException() == null)
    {
      return message;
    }
    else
    {
      return message + "\nCaused by: " + e.getNestedException().getMessage();
    }
  }

  @Override
  protected boolean doValidateXPathAttribute(final Attribute attributeValue,
      final IBISPropertyHandler wfVariables, final OutputStream outputStream)
      throws VelnonexException
  {
    // An attribute value cannot be checked against a schema, so the exception goes to the caller
    // rather than into the output stream.
    throw new VelnonexException("Attribute found. Cannot do schema validation against an attribute!");
  }

  @Override
  protected boolean doValidateXPathDocument(Document inputDocument,
      IBISPropertyHandler wfVariables, OutputStream outputStream) throws VelnonexException
  {
    return validateDocument(inputDocument, getSchemaDocument(), outputStream);
  }

  @Override
  protected boolean doValidateXPathElement(final Element elementValue,
      final IBISPropertyHandler wfVariables, final OutputStream outputStream)
      throws VelnonexException
  {
    // detach() takes the element out of its current tree so it can become the root of a new
    // document, which means the source document no longer contains it afterwards. The cast is
    // needed because detach() returns a Node.
    final Document inputDocument = DocumentHelper.createDocument((Element) elementValue.detach());
    return validateDocument(inputDocument, getSchemaDocument(), outputStream);
  }

  @Override
  protected boolean doValidateXPathNode(final Node nodeValue, final IBISPropertyHandler wfVariables,
      final OutputStream outputStream) throws VelnonexException
  {
    // Only documents and elements can be checked against a schema, so other node kinds are
    // refused.
    throw new VelnonexException("Node found. Cannot do schema validation against a node!");
  }

  @Override
  protected boolean doValidateVariable(final VariableValue variableValue,
      final IBISPropertyHandler wfVariables, final OutputStream outputStream)
  {
    try
    {
      // validateVariableValue reports an invalid value by throwing, so a normal return means the
      // value is valid.
      VariableUtil.validateVariableValue(variableValue, getSchemaDocument());
      return true;
    }
    catch (VelnonexException e)
    {
      Tracer.error("validateVariable()", e);
      UnitTestValidatorUtil.writeError(getErrorMessage(e), outputStream);
      return false;
    }
  }

}

package com.velnonex.ibis.utils.xpath;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.ELConstants;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;
import java.util.Map;

import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.dom4j.Node;

/**
 * Utility class for external usages of the {@link XPathUtil} class, with wrapping
 * and converting the generated exceptions into exceptions allowed within workflow model
 * (EL expressions).
 * 
 */
public class WorkflowXPathUtil {

  /**
   * evaluates the passed XPath expression and returns the result as NodeList
   * @param inDocument
   *            the document to get the data from
   * @param nameSpaces
   *            the namespace declarations
   * @param expressionToExecute
   *            the XPath expression
   * @param variableValues
   *            the variable values
   * @return the result as {@link List} of {@link Node}s
   * @throws VelnonexException
   *            if the XPath expression could not be compiled
   * @throws VelnonexException
   *            if an exception occurred during execution
   */
  public static List<Node> evaluateXPathAsNodeList(Node inDocument, Map<String, String> nameSpaces, String expressionToExecute, IBISPropertyHandler variableValues, String xpathVersion) throws VelnonexException {
    // Each wrapper passes its arguments to XPathUtil unchanged and only converts a thrown
    // VelnonexException; unchecked exceptions pass through without wrapping.
    try {
      return XPathUtil.evaluateXPathAsNodeList(inDocument, nameSpaces, expressionToExecute, variableValues, xpathVersion);
    } catch (VelnonexException iexc) {
      throw createWrappedException(iexc);
    }
  }

  
  /**
   * evaluates the passed XPath expression and returns the result as Duration
   * @param inDocument
   *            the document to get the data from
   * @param nameSpaces
   *            the namespace declarations
   * @param expressionToExecute
   *            the XPath expression
   * @param variableValues
   *            the variable values
   * @return the result as {@link Duration}
   * @throws VelnonexException
   *            if the XPath expression could not be compiled
   * @throws VelnonexException
   *            if an exception occurred during execution
   */
  public static Duration evaluateXPathAsDuration(Node inDocument, Map<String, String> nameSpaces, String expressionToExecute, IBISPropertyHandler variableValues, String xpathVersion) throws VelnonexException {
    try {
      return XPathUtil.evaluateXPathAsDuration(inDocument, nameSpaces, expressionToExecute, variableValues, xpathVersion);
    } catch (VelnonexException iexc) {
      throw createWrappedException(iexc);
    }
  }

  /**
   * evaluates the passed XPath expression and returns the result as DateTime
   * @param inDocument
   *            the document to get the data from
   * @param nameSpaces
   *            the namespace declarations
   * @param expressionToExecute
   *            the XPath expression
   * @param variableValues
   *            the variable values
   * @return the result as {@link XMLGregorianCalendar}
   * @throws VelnonexException
   *            if the XPath expression could not be compiled
   * @throws VelnonexException
   *            if an exception occurred during execution
   */
  public static XMLGregorianCalendar evaluateXPathAsDateTime(Node inDocument, Map<String, String> nameSpaces, String expressionToExecute, IBISPropertyHandler variableValues, String xpathVersion) throws VelnonexException {
    try {
      return XPathUtil.evaluateXPathAsDateTime(inDocument, nameSpaces, expressionToExecute, variableValues, xpathVersion);
    } catch (VelnonexException iexc) {
      throw createWrappedException(iexc);
    }
  }

  /**
   * evaluates the XPath expression and returns the result as <code>boolean</code>
   * @param inDocument
   *            the document to get the data from
   * @param nameSpaces
   *            the namespace declarations
   * @param expressionToExecute
   *            the XPath expression
   * @param variableValues
   *            the variable values
   * @return the result as boolean
   * @throws VelnonexException
   *            if the XPath expression could not be compiled
   * @throws VelnonexException
   *            if an exception occurred during execution
   */
  public static boolean evaluateXPathAsBoolean(Node inDocument, Map<String, String> nameSpaces, String expressionToExecute, IBISPropertyHandler variableValues, String xpathVersion) throws VelnonexException {
    try {
      return XPathUtil.evaluateXPathAsBoolean(inDocument, nameSpaces, expressionToExecute, variableValues, xpathVersion);
    } catch (VelnonexException iexc) {
      throw createWrappedException(iexc);
    }
  }

  
  /**
   * evaluates the XPath expression and returns the result as <code>String</code>
   * @param inDocument
   *            the document to get the data from
   * @param nameSpaces
   *            the namespace declarations
   * @param expressionToExecute
   *            the XPath expression
   * @param variableValues
   *            the variable values
   * @return the result as {@link String}
   * @throws VelnonexException
   *            if the XPath expression could not be compiled
   * @throws VelnonexException
   *            if an exception occurred during execution
   */
  public static String evaluateXPathAsString(Node inDocument, Map<String, String> nameSpaces, String expressionToExecute, IBISPropertyHandler variableValues, String xpathVersion) throws VelnonexException {
    try {
      return XPathUtil.evaluateXPathAsString(inDocument, nameSpaces, expressionToExecute, variableValues, xpathVersion);
    } catch (VelnonexException iexc) {
      throw createWrappedException(iexc);
    }
  }

  /**
   * evaluates the XPath expression and returns the result as <code>int</code>
   * @param inDocument
   *            the document to get the data from
   * @param nameSpaces
   *            the namespace declarations
   * @param expressionToExecute
   *            the XPath expression
   * @param variableValues
   *            the variable values
   * @return the result as <code>int</code>
   * @throws VelnonexException
   *            if the XPath expression could not be compiled
   * @throws VelnonexException
   *            if an exception occurred during execution
   */
  public static int evaluateXPathAsUnsignedInt(Node inDocument, Map<String, String> nameSpaces, String expressionToExecute, IBISPropertyHandler variableValues, String xpathVersion) throws VelnonexException {
    try {
      return XPathUtil.evaluateXPathAsUnsignedInt(inDocument, nameSpaces, expressionToExecute, variableValues, xpathVersion);
    } catch (VelnonexException iexc) {
      throw createWrappedException(iexc);
    }
  }

  /**
   * @param document
   *            the document to get the data from
   * @param namespaces
   *            the namespace declarations
   * @param xpathExpression
   *            the XPath expression
   * @param variableValues
   *            the variable values
   * @param xpathVersion
   *            the XPath version
   * @return the result of the XPath evaluation. The real type will depend on the given expression and functions used within.
   * @throws VelnonexException throws this if an error happen during XPath evaluation.
   */
  public static Object evaluateXPath(Node document, Map<String, String> namespaces, String xpathExpression, IBISPropertyHandler variableValues, String xpathVersion) throws VelnonexException {
  try {
    return XPathUtil.evaluateXPath(document, namespaces, xpathExpression, variableValues, xpathVersion);
  } catch (VelnonexException iexc) {
    throw createWrappedException(iexc);
  }
}

  /**
   * automatically creates the evaluated result matching to the given xpath
   * expression. For example if the expression type is a node set a result of 
   * type List containing the nodes will be returned, if the expression type was
   * boolean it will be either true or false etc.
   * @param xPathWrapper the xpath wrapper object for which the result will be created
   * @return the created result
   * @throws VelnonexException
   */
  public static XPathResult createXPathResult(XPathWrapper xPathWrapper) throws VelnonexException {
    // The XPathResult constructor evaluates the expression at once, so evaluation errors are
    // thrown and wrapped here rather than later when the result is read.
    try {
      return new XPathResult(xPathWrapper);
    } catch (VelnonexException iexc) {
      throw createWrappedException(iexc);
    }
  }

  /**
   * automatically creates the evaluated result matching to the given xpath
   * expression. For example if the expression type is a node set a result of 
   * type List containing the nodes will be returned, if the expression type was
   * boolean it will be either true or false etc.
   * @param document the xPath document
   * @param namespaces the namespace prefixes for the xpath
   * @param xpathExpression the expression to execute
   * @param variableValues variables to replace in the expression
   * @param xpathVersion
   *            the XPath version
   * @return the created result
   * @throws VelnonexException
   */
  public static XPathResult createXPathResult(Node document, Map<String, String> namespaces, String xpathExpression, IBISPropertyHandler variableValues, String xpathVersion) throws VelnonexException {
    try {
      return new XPathResult(document, namespaces, xpathExpression, variableValues, xpathVersion);
    } catch (VelnonexException iexc) {
      throw createWrappedException(iexc);
    }
  }

  /**
   * creates the wrapped exception with the FAULT faultcode and FAULTSTRING faultstring
   * @param exc the {@link VelnonexException} to create the wrapped exception for
   * @return the created wrapped {@link VelnonexException}
   */
  private static VelnonexException createWrappedException(VelnonexException exc) {
    // Only the XPath evaluation and parsing error keys become the sub-language execution fault.
    // Every other key becomes the invalid-expression-value fault. The original exception is always
    // passed on as the cause.
    if (("ErrorEvaluatingXPath".equals(exc.getErrorKey())) || ("ErrorParsingXPath".equals(exc.getErrorKey()))) {
      return new VelnonexException(ELConstants.FAULTSTRING_SUB_LANGUAGE_EXECUTION_FAULT, exc);
    } else {
      // Any key other than the two above ends up here, including errors raised before the
      // expression is evaluated.
      return new VelnonexException(ELConstants.FAULT_INVALID_EXPRESSION_VALUE.toString(), exc);
    }
  }
  
  /**
   * In case the given {@link VelnonexException} represents the combination of an XSLT/XMLError or
   * and EL expression error containing a nested XSLT/XMLError, the contained VelnonexException
   * thrown by MiscThrowVelnonexObject
   * will be returned instead.
   * @param iexc the given exception
   * @return a nested VelnonexException from MiscThrowVelnonexObject if available, else the given
   * exception
   */
  public static VelnonexException unwrapMiscThrowVelnonexExceptionObject(VelnonexException iexc) {
    // check if exception fits predefined structure as described above,
    // starting from the top level...
    VelnonexException xsltErrorNestedVelnonexException = null;
    // getErrorKey() is called without a null check, so the given exception must carry an error
    // key. In the XML error case, the VelnonexException is looked for in the cause of the nested
    // exception, one level deeper than in the EL case below.
    if (iexc.getErrorKey().equals("XMLXMLError") && iexc.getNestedException() != null 
        && iexc.getNestedException().getCause() instanceof VelnonexException) {
      xsltErrorNestedVelnonexException = (VelnonexException) iexc.getNestedException().getCause();
    } else if (iexc.getErrorKey().equals(ELConstants.FAULTSTRING_SUB_LANGUAGE_EXECUTION_FAULT)
        && iexc.getNestedException() instanceof VelnonexException) {
      // This is the shape produced by createWrappedException: a sub-language execution fault
      // holding the XPath error as its nested exception.
      VelnonexException elErrorNestedVelnonexException = (VelnonexException) iexc.getNestedException();
      if (elErrorNestedVelnonexException.getErrorKey().equals("ErrorEvaluatingXPath") 
          && elErrorNestedVelnonexException.getNestedException() instanceof VelnonexException) {
        // An XPath evaluation error is unwrapped directly to its own nested VelnonexException,
        // without the key check applied at the end.
        return (VelnonexException) elErrorNestedVelnonexException.getNestedException();
      } else if (elErrorNestedVelnonexException.getErrorKey().equals("XMLXMLError") 
          && elErrorNestedVelnonexException.getNestedException() != null 
          && elErrorNestedVelnonexException.getNestedException().getCause() instanceof VelnonexException) {
        // An XML error inside the EL fault is treated like a top-level XML error and goes on to
        // the final key check.
        xsltErrorNestedVelnonexException = (VelnonexException) elErrorNestedVelnonexException.getNestedException().getCause();
      }
    }
    // Only an exception keyed ErrorFromMiscThrowVelnonexException that holds a nested
    // VelnonexException is unwrapped. Any other shape falls through.
    if (xsltErrorNestedVelnonexException != null && xsltErrorNestedVelnonexException.getErrorKey().equals("ErrorFromMiscThrowVelnonexException")
        && xsltErrorNestedVelnonexException.getNestedException() instanceof VelnonexException) {
      return (VelnonexException) xsltErrorNestedVelnonexException.getNestedException();
    }
    // Nothing matched, so the given exception is returned unchanged.
    return iexc;
  }

}

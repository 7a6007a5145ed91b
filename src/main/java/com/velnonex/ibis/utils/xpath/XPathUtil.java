package com.velnonex.ibis.utils.xpath;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.DateProperty;
import com.velnonex.ibis.utils.property.type.DateTimeProperty;
import com.velnonex.ibis.utils.property.type.DurationProperty;
import com.velnonex.ibis.utils.property.type.FloatProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IllegalValueException;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.SaxonValueObjectWrapperProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.property.type.XSDateProperty;
import com.velnonex.ibis.utils.property.type.XSDateTimeProperty;
import com.velnonex.ibis.utils.property.type.XSTimeProperty;
import com.velnonex.ibis.utils.xpath.parser.ParseException;
import com.velnonex.ibis.utils.xpath.parser.UnparseVisitor;
import com.velnonex.ibis.utils.xpath.parser.XPathNode;
import com.velnonex.ibis.utils.xpath.parser.XPathVisitor;
import com.velnonex.ibis.xsltext.ISFunctions;
import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.config.JavaExtensionLibrary;
import com.saxonica.config.ProfessionalConfiguration;

import de.virtimo.saxon.ee.SaxonEnterpriseActivator;

import java.io.StringReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathVariableResolver;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.GlobalVariableReference;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.StandardURIResolver;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.option.dom4j.DOM4JDocumentWrapper;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.DurationValue;
import net.sf.saxon.value.TimeValue;
import net.sf.saxon.xpath.XPathEvaluator;
import net.sf.saxon.xpath.XPathFactoryImpl;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.Visitor;
import org.dom4j.VisitorSupport;
import org.dom4j.XPath;
import org.jaxen.SimpleVariableContext;
import org.jaxen.UnresolvableException;
import org.jaxen.VariableContext;

public class XPathUtil {

  private static final IBISTracer TRACER = IBISTracer.getTracer(XPathUtil.class);

  public static final String XPATH_VERSION_1 = "1.0";
  public static final String XPATH_VERSION_2 = "2.0";
  public static final String XPATH_VERSION_3 = "3.1";

  public static final String VARIABLE = "Variable '";
  public static final String ERRORPARSINGXPATH = "ErrorParsingXPath";

  public static final String XPATH_FUNCTIONS_NAMESPACE_URI = "http://www.w3.org/2005/xpath-functions";
  public static final String XPATH_SCHEMA_NAMESPACE_URI = "http://www.w3.org/2001/XMLSchema";

  /**
   * Suffix of Saxon error message variable not found (appended to variable name inside single quotes, e.g. name="my-var")
   * example full error message: "Variable 'my-var' not found"
   */
  public static final String ERROR_MSG_SUFFIX_VARIABLE_NOT_FOUND = " not found";

  /**
   * Suffix of Saxon error message in case of tried cast to "is:password" (appended to variable name inside single quotes and inside "Variable '..'" part, e.g. name="my-pwd-var")
   * example full error message: "Variable 'my-pwd-var' of type 'is:password' cannot be accessed"
   */
  public static final String ERROR_MSG_SUFFIX_PW_VARIABLE_NO_ACCESS = " of type 'is:password' cannot be accessed";
  
  private static final String ERROR_INVALID_DATETIME_MSG = "InvalidInputDateTimeXPathExpressionValue"; 

  /**
   * Immutable. Callers must not put entries into it.
   */
  public static final Map<String, String> EMPTY_NAMESPACES_MAP = Collections.emptyMap();

  /**
   * simple absolute XPath, i.e. only a path of elements with explicit or no namespace prefixes and optional numeric
   * index predicates
   */
  public static final Pattern SIMPLE_XPATH_PATTERN =
    Pattern.compile("^/(((\\w+\\:)?\\w+(\\[\\d+\\])?/)*(\\w+\\:)?\\w+(\\[\\d+\\])?)?$");

  /**
   * Lock used when evaluating XPath 1.0 expressions containing the document() function
   */
  private static final Object xPathDocumentFunctionLock = new Object();

  private static final String ERROR_EVALUATING_XPATH = "ErrorEvaluatingXPath";
  private static final String INVALID_XPATH_EXPRESSION_VALUE = "InvalidXPathExpressionValue";

  public static List<Node> evaluateXPathAsNodeList(Node document, String xPathExpression) throws VelnonexException {
		return evaluateXPathAsNodeList(document, EMPTY_NAMESPACES_MAP, xPathExpression, null, XPATH_VERSION_1);
	}

  public static List<Node> evaluateXPathAsNodeList(Node document, Map<String, String> namespaces,
		  String xPathExpression) throws VelnonexException {

		return evaluateXPathAsNodeList(document, namespaces, xPathExpression, null, XPATH_VERSION_1);
	}

  /**
   * Evaluates the input XPath expression to a list of XML nodes inside the XML document "document".
   *
   * @param document XML document
   * @param namespaces namespaces of the XPath expression
   * @param xPathExpression XML path expression
   * @param variableValuesPH IBIS property handler instance containing XML document variable values
   * @param xPathVersion XPath version (1.0 or 2.0)
   * @return Result node set as list
   * @throws VelnonexException in case evaluation of the XPath expression fails (maps onto ErrorEvaluatingXPath)
   */
  public static List<Node> evaluateXPathAsNodeList(Node document, Map<String, String> namespaces, String xPathExpression,
      IBISPropertyHandler variableValuesPH, String xPathVersion) throws VelnonexException {

    Object xPathResultObject = evaluateXPath(document, namespaces, xPathExpression, variableValuesPH, xPathVersion);
		List<Node> resultNodeList;

		if (xPathResultObject instanceof List) {
			resultNodeList = new ArrayList<>(((List<?>) xPathResultObject).size());
			// the result list may contain items which are not Nodes, e.g. for
			// union expressions like "/em:root/em:SubVariable/em:Field1 |
			// /em:root/em:SubVariable2|/em:root/em:SubVariable3"
			for (Object resultItem : (List<?>) xPathResultObject) {
				// contains() removes duplicate nodes and keeps the first occurrence in result
				// order. Each check scans the list built so far, so the cost grows quadratically
				// with the result size.
				if (resultItem instanceof Node && !resultNodeList.contains(resultItem)) {
					resultNodeList.add((Node) resultItem);
				}
			}
		} else if (xPathResultObject instanceof Node) {
			resultNodeList = new ArrayList<>(1);
			resultNodeList.add((Node) xPathResultObject);
		} else {
			// Scalar results such as String, Double or Boolean, and null, give an immutable empty
			// list.
			resultNodeList = Collections.<Node> emptyList();
		}

		return resultNodeList;
	}
	
  /**
   * Evaluates the given XPath and interprets the result as duration (http://www.w3.org/TR/xmlschema-2/#duration)
   * 
	 * @param document
	 * @param namespaces
	 * @param xPathExpression
   * @param variableValuesPH
	 * @param xPathVersion
	 * @return result
	 * @throws VelnonexException
	 *           Exception thrown parsing/evaluating of XPath fails or the value
	 *           is not a valid duration or no value exists (for example if the node
	 *           to be converted contains no text)
	 */
  public static Duration evaluateXPathAsDuration(Node document,
      Map<String, String> namespaces, String xPathExpression,
      IBISPropertyHandler variableValuesPH,
      String xPathVersion) throws VelnonexException {
    String durationString = evaluateXPathAsString(document, namespaces, xPathExpression, variableValuesPH, xPathVersion);
    // An empty result is reported with its own error key before parsing is attempted.
    if (durationString.isEmpty()) {
      throw new VelnonexException("InvalidXPathExpressionValue.ResultEmpty", xPathExpression);
    }
		Duration d;
		try {
			d = DatatypeFactory.newInstance().newDuration(durationString);
    } catch (DatatypeConfigurationException e) {
      TRACER.error("evaluateXPathAsDuration()", e);
      throw new VelnonexException("InvalidXPathExpressionValue", xPathExpression, durationString);
    } catch (IllegalArgumentException | UnsupportedOperationException e) {
      throw new VelnonexException("InvalidXPathExpressionValue",
          xPathExpression, durationString);
		}

		return d;
	}


  /**
   * Evaluates the input XPath expression to an XML Schema date/time value (lexical representation as used by
   * xs:dateTime) inside a given XML document.
   *
   * @param document XML document
   * @param namespaces namespaces of the XPath expression
   * @param xPathExpression XML path expression
   * @param variableValuesPH IBIS property handler instance containing XML document variable values
   * @param xPathVersion XPath version (1.0 or 2.0)
   * @return XMLGregorianCalendar representation of the given date
   * @throws VelnonexException in case evaluation of the XPath fails or the value is not a valid date/time or no value
   *           exists
   */
  public static XMLGregorianCalendar evaluateXPathAsDateTime(Node document, Map<String, String> namespaces,
      String xPathExpression, IBISPropertyHandler variableValuesPH, String xPathVersion) throws VelnonexException {
    String deadline = evaluateXPathAsString(document, namespaces, xPathExpression, variableValuesPH, xPathVersion);
    // An empty result is reported with its own error key before parsing is attempted.
    if (deadline.isEmpty()) {
      throw new VelnonexException("InvalidXPathExpressionValue.ResultEmpty", xPathExpression);
    }

    XMLGregorianCalendar c;
    try {
      c = DatatypeFactory.newInstance().newXMLGregorianCalendar(deadline);
    } catch (DatatypeConfigurationException e) {
      TRACER.error("evaluateXPathAsDeadline()", e);
      throw new VelnonexException("InvalidXPathExpressionValue", e, xPathExpression, deadline);
    } catch (IllegalArgumentException e) {
      throw new VelnonexException("InvalidXPathExpressionValue", e, xPathExpression, deadline);
    }
    return c;
  }
	
  /**
   * Evaluates the input XPath expression to a boolean inside the XML document "document".
   *
   * @param document XML document
   * @param namespaces namespaces of the XPath expression
   * @param xPathExpression XPath expression
   * @param variableValuesPH IBIS property handler instance containing XML document variable values
   * @param xPathVersion XPath version (1.0 or 2.0)
   * @return XPath expression result as Boolean; false if XPath result is null or evaluates result is not a Boolean
   * @throws VelnonexException in case evaluation of the XPath expression fails
   */
  public static boolean evaluateXPathAsBoolean(Node document, Map<String, String> namespaces, String xPathExpression,
      IBISPropertyHandler variableValuesPH, String xPathVersion) throws VelnonexException {

		String xPathString = xPathExpression.trim();

    boolean booleanResult = false;

		if (xPathString != null && !xPathString.isEmpty()) {
			// Only the start of the expression is inspected. "not(a) and b" is therefore sent
			// unwrapped, while "a = 1" becomes "boolean(a = 1)".
			if (!(xPathString.startsWith("boolean(") || xPathString.startsWith("not("))
					&& !xPathString.equals("true()") && !xPathString.equals("false()")) {

				xPathString = "boolean(" + xPathString + ")";
			}
		}

		Object evaledXPath = XPathUtil.evaluateXPath(document, namespaces, xPathString, variableValuesPH, xPathVersion);

		if (evaledXPath != null) {
			// Any non-Boolean result is logged and reported as false, not thrown.
			if (evaledXPath instanceof Boolean) {
        booleanResult = (Boolean) evaledXPath;
      } else {
				TRACER.warnf("evaluateXPathAsBoolean(): XPath %s returned '%s' of class %s", xPathString, evaledXPath,
						evaledXPath.getClass().getName());
			}
		}

		return booleanResult;
	}

	/**
	 * Evaluates the input XPath expression to a string inside the XML document "document".
	 * 
	 * @param document
	 *          XML document
	 * @param namespaces
	 * 	        namespaces of the XPath expression
	 * @param xPathExpression
	 *          XPath expression
	 * @param variableValuesPH 
	 *          IBIS property handler instance containing XML document variable values
	 * @param xPathVersion
	 *          XPath version (1.0 or 2.0)
	 * @return XPath expression result as String; empty string if XPath result is null
	 * @throws VelnonexException
	 *           if evaluation of the XPath expression fails
	 */
  public static String evaluateXPathAsString(Node document, Map<String, String> namespaces, String xPathExpression,
      IBISPropertyHandler variableValuesPH, String xPathVersion) throws VelnonexException {

    String xPathString = xPathExpression;

		// An expression already starting with "string(" is passed as is. A null or blank
		// expression is passed unchanged to evaluateXPath.
		if (xPathString != null && !xPathString.trim().isEmpty() && !xPathString.startsWith("string(")) {
			xPathString = "string(" + xPathString + ")";
		}

    Object evaledXPath = XPathUtil.evaluateXPath(document, namespaces, xPathString, variableValuesPH, xPathVersion);

    String stringResult = "";

		if (evaledXPath != null) {
			// Non-String results are only logged, and the caller gets "".
			if (evaledXPath instanceof String) {
        stringResult = (String) evaledXPath;
      } else {
				TRACER.warnf("evaluateXPathAsString(): XPath %s returned '%s' of class %s", xPathString, evaledXPath,
						evaledXPath.getClass().getName());
			}
		}

		return stringResult;
	}

	/**
	 * Evaluates the input XPath expression to an unsigned int inside the XML
	 * document "document".
	 * 
	 * @param document
	 *          XML document
	 * @param namespaces
	 * 	        namespaces of the XPath expression
	 * @param xPathExpression
	 *          XPath expression
	 * @param variableValuesPH 
	 *          IBIS property handler instance containing XML document variable values
	 * @param xPathVersion
	 *          XPath version (1.0 or 2.0)
	 * @return XPath expression result as unsigned int; 0 if XPath result is null
	 *         or evaluates result is not an unsigned int
	 * @throws VelnonexException
	 *           if evaluation of the XPath expression fails
	 */
  public static int evaluateXPathAsUnsignedInt(Node document, Map<String, String> namespaces, String xPathExpression,
      IBISPropertyHandler variableValuesPH, String xPathVersion) throws VelnonexException {

    String xPathString = xPathExpression;
    if (xPathString != null && !xPathString.trim().isEmpty() && !xPathString.startsWith("number(")) {
			xPathString = "number(" + xPathString + ")";
		}

		Object evaledXPath = XPathUtil.evaluateXPath(document, namespaces, xPathString, variableValuesPH, xPathVersion);

		int intResult = 0;

		if (evaledXPath != null) {
			if (evaledXPath instanceof Double) {
        Double doubleValue = (Double) evaledXPath;
        // Rejects fractions, NaN and values outside the int range, because intValue() truncates or
        // saturates. Examples: 3.0 gives 3, 3.5 throws NotAnInteger, NaN (e.g. number() of an
        // empty node) throws NotAnInteger, 3e9 saturates to 2147483647 and throws, -2.0 throws
        // NotAPositiveInteger.
        if (!doubleValue.equals((double) doubleValue.intValue())) {
					throw new VelnonexException("InvalidXPathExpressionValue.NotAnInteger", xPathExpression,
							doubleValue.toString());
        }
				intResult = doubleValue.intValue();
				if (intResult < 0) {
					throw new VelnonexException("InvalidXPathExpressionValue.NotAPositiveInteger", xPathExpression,
							String.valueOf(intResult));
        }

			} else if (evaledXPath instanceof Number) {
        // Any other Number type is truncated by intValue() without the fraction or sign checks
        // applied to Double.
        intResult = ((Number) evaledXPath).intValue();
			} else {
				TRACER.warnf("evaluateXPathAsUnsignedInt(): XPath %s returned '%s' of class %s", xPathString, evaledXPath,
						evaledXPath.getClass().getName());
			}

		}

		return intResult;
	}

  /**
   * Evaluates the given XPath expression on the provided input document. Depending on the xPathVersion parameter the
   * evaluation is done with either the internal dom4j (1.0) or the Saxon (2.0) XPath expression engine.
   *
   * @param document source XML document
   * @param namespaces namespaces of the XPath expression
   * @param xPathExpression XPath expression
   * @param variableValuesPH IBIS property handler instance containing XML document variable values
   * @param xPathVersion XPath version (1.0 or 2.0)
   * @return XPath expression evaluation result
   * @throws VelnonexException in case XPath parsing or evaluation fails
   */
  public static Object evaluateXPath(Node document, Map<String, String> namespaces, String xPathExpression,
      IBISPropertyHandler variableValuesPH, String xPathVersion) throws VelnonexException {

    Object evaledXPath;
    // "2.0" and "3.1" both use Saxon. Any other value, including null, falls back to the
    // dom4j/Jaxen 1.0 engine.
    if (XPATH_VERSION_2.equals(xPathVersion) || XPATH_VERSION_3.equals(xPathVersion)) {
			evaledXPath = evaluateXPath20(document, namespaces, xPathExpression, variableValuesPH);
		} else {
      XPath xPath;
			try {
        xPath = getXPath(document, namespaces, xPathExpression, variableValuesPH);
      } catch (Exception e) {
			  throw new VelnonexException("ErrorParsingXPath", xPathExpression, extractXPathExceptionText(e));
			}

			try {
			  // A plain text check, so "document(" inside a string literal also takes the lock.
			  // All such evaluations share one global lock and run one at a time.
			  if (xPathExpression.contains("document(")) {
          // evaluations using the document() function are serialized
          synchronized (xPathDocumentFunctionLock) {
            evaledXPath = xPath.evaluate(document);
          }
        } else {
          evaledXPath = xPath.evaluate(document);
        }
      } catch (Exception t) {
				 
			  throw new VelnonexException("ErrorEvaluatingXPath", xPathExpression, extractXPathExceptionText(t));
			}
		}
    return evaledXPath;
  }

  private static Object evaluateXPath20(Node document, Map<String, String> namespaces, String xPathExpression,
      IBISPropertyHandler variableValuesPH) throws VelnonexException{
    XPathExpression xPathExpression2 = getXPath20(namespaces, xPathExpression, variableValuesPH);
      Object evaledXPath;
      try {
        evaledXPath = xPathExpression2.evaluate(document, XPathConstants.NODESET);

        // unwrap result lists containing exactly one item
        if (evaledXPath instanceof List && ((List<?>) evaledXPath).size() == 1) {
          evaledXPath = ((List<?>) evaledXPath).get(0);
        }
      } catch (XPathExpressionException e) {
        // An extension function that threw an VelnonexException arrives wrapped twice. When it is
        // the ErrorFromMiscThrowVelnonexException wrapper, the inner exception's key is surfaced
        // instead of Saxon's message text.
        if (e.getCause() instanceof XPathException && e.getCause().getCause() instanceof VelnonexException) {
          VelnonexException nestedVelnonexException = (VelnonexException) e.getCause().getCause();
          if (nestedVelnonexException.getErrorKey().equals("ErrorFromMiscThrowVelnonexException")
              && nestedVelnonexException.getNestedException() instanceof VelnonexException) {
            VelnonexException exceptionFromMiscThrowVelnonexEx =
              (VelnonexException) nestedVelnonexException.getNestedException();
            throw new VelnonexException("ErrorEvaluatingXPath", exceptionFromMiscThrowVelnonexEx, xPathExpression,
                exceptionFromMiscThrowVelnonexEx.getErrorKey());
          }
        }
        throw new VelnonexException("ErrorEvaluatingXPath", xPathExpression, extractXPathExceptionText(e));
      } catch (UnresolvableVariableException e) {
        throw new VelnonexException("ErrorEvaluatingXPath", xPathExpression, extractXPathExceptionText(e));
      }
    return evaledXPath;
  }
	
	/**
	 * Creates a Saxon XPath javax.xml.xpath.XPath object which should be used
	 * for XPath 2.0 evaluation.
	 * 
	 * @return the XPath object
	 */
  public static javax.xml.xpath.XPath getJAXPXPathObject() {
		// A new Saxon evaluator on an EnterpriseConfiguration is created on every call. Its configuration
		// is activated before extension functions are configured.
		final XPathEvaluator saxonXPath = (XPathEvaluator) new XPathFactoryImpl(new EnterpriseConfiguration())
				.newXPath();
		final ProfessionalConfiguration conf = (ProfessionalConfiguration) saxonXPath
				.getConfiguration();
		SaxonEnterpriseActivator.activate(conf);
		// allow the non-strict "java:" URI format for Java extension functions
		final FunctionLibrary extensionBinder = conf.getExtensionBinder("java");
		if (extensionBinder instanceof JavaExtensionLibrary) {
			((JavaExtensionLibrary) extensionBinder).setStrictJavaUriFormat(false);
		}
		saxonXPath.getConfiguration().setURIResolver(
				new StandardURIResolver(saxonXPath.getConfiguration()) {
					@Override
					public Source resolve(String href, String base)
							throws XPathException {
						Source source = super.resolve(href, base);
            Document loadedDoc;
						try {
            // Documents loaded through document() are parsed into dom4j and wrapped, so they have
            // the same tree model as the input document.
            loadedDoc = XmlUtil.getDocument(SAXSource.sourceToInputSource(source));
            } catch (VelnonexException e) {
              throw new XPathException("Error resolving URI " + source.getSystemId() + ": " + e.getShortMessage());
					}
						return new DOM4JDocumentWrapper(loadedDoc, base, saxonXPath.getConfiguration()).getRootNode();
					}
				});
		return saxonXPath;
	}
	
  public static String extractXPathExceptionText(Throwable t) {
     
		String message = t.getMessage();

    if (t instanceof XPathException) {
			String exceptionTextPrefix = ". Exception: ";
			// Strips the evaluation-context preamble up to ". Exception: " so only the underlying
			// message remains.
			int i = message.indexOf(exceptionTextPrefix);
			if (i > -1) {
				// remove text like "Unable to evaluate xpath.
				// EvaluationContext: ..."
        message = message.substring(i + exceptionTextPrefix.length());
      }

      // translate Saxon error messages about undefined or inaccessible variables
      Matcher matcher = Pattern.compile("^Variable\\s'([^\\s]+)'").matcher(message);

      // The variable name is taken from the message text. The suffix constants must therefore stay
      // identical to the messages built in getVariableXPathObject and by Saxon. Other messages are
      // returned unchanged.
      if (matcher.find()) {
        String variable = matcher.group(1);

        if (message.endsWith(ERROR_MSG_SUFFIX_VARIABLE_NOT_FOUND)) {
          // variable is not defined
          message = IBISUtilsHandler.getErrorLangString("ErrorEvaluatingXPath.VarUndef", variable);
        } else if (message.endsWith(ERROR_MSG_SUFFIX_PW_VARIABLE_NO_ACCESS)) {
          // password variable must not be accessed
          message = IBISUtilsHandler.getErrorLangString("ErrorEvaluatingXPath.NoPasswordVarAccess", variable);
        }
      }
    } else if (t instanceof UnresolvableVariableException) {
      UnresolvableVariableException unresolvableVarEx = (UnresolvableVariableException) t;
      if (unresolvableVarEx.isPasswordVar()) {
        message = IBISUtilsHandler.getErrorLangString("ErrorEvaluatingXPath.NoPasswordVarAccess",
            unresolvableVarEx.getVariableName());
      } else {
        message = IBISUtilsHandler.getErrorLangString("ErrorEvaluatingXPath.VarUndef",
            unresolvableVarEx.getVariableName());
      }
    } else if (t instanceof XPathExpressionException && t.getCause() instanceof XPathException) {
      message = t.getCause().getMessage();
      // Invalid date/time input is reported with a fixed localized message in place of the
      // engine's text.
      if (((XPathException)t.getCause()).getMessage().contains(ERROR_INVALID_DATETIME_MSG)) {
        message = IBISUtilsHandler.getErrorLangString(ERROR_INVALID_DATETIME_MSG);
      }      
      }
		return message;
	}

	/**
   * Retrieves an XPath object given the document (used as context) and the
   * XPath expression. The given prefix is bound to the given namespace URI.
   * 
   * @param document
   *          dom4j Document
   * @param prefix
   *          the namespace prefix used in the XPath String
   * @param uri
   *          the namespace identifier of the prefix
   * @param xPathExpression
   * @return -
   */
  public static XPath getXPath(Node document, String prefix, String uri, String xPathExpression) {
    Map<String, String> map = new HashMap<>(1);
		map.put(prefix, uri);
		return getXPath(document, map, xPathExpression);
	}

	public static XPath getXPath(Node document, Map<String, String> namespaces, String xPathExpression) {
		return getXPath(document, namespaces, xPathExpression, new SimpleVariableContext());
	}

  public static XPath getXPath(Node document, Map<String, String> namespaces, String xPathExpression,
      final IBISPropertyHandler variableValuesPH) {

		VariableContext varContext = new VariableContext() {
			@Override
      public Object getVariableValue(String namespaceURI, String prefix, String localName)
					throws UnresolvableException {

        // Expressions without variables still work with a null handler. The RuntimeException is
        // only thrown when a variable is actually referenced.
        if (variableValuesPH == null) {
					throw new RuntimeException("Usage of variables is not supported in this XPath.");
		}
		      // Only unprefixed variables are looked up in the handler. Variables in a namespace
		      // always end in "not found".
		      if (StringUtil.isSet(namespaceURI)) {
          String variable = new QName(namespaceURI, localName, prefix).toString();
          throw new UnresolvableException(VARIABLE + variable + "' not found");
        } else {
          return XPathUtil.getVariableXPathObject(variableValuesPH, localName);
        }
      }
		};

		return getXPath(document, namespaces, xPathExpression, varContext);
	}

  public static XPathExpression getXPath20(Map<String, String> namespaces, String xPathExpression,
      final IBISPropertyHandler variableValuesPH) throws VelnonexException {
    XPathVariableResolver variableResolver = new XPathVariableResolver() {
      @Override
      public Object resolveVariable(QName variableQName) {
        // As in the 1.0 resolver, a null handler only fails once a variable is referenced.
        if (variableValuesPH == null) {
          throw new RuntimeException("Usage of variables is not supported in this XPath.");
        }
        String variableName = variableQName.toString();
        // showError becomes false when the variable appears as an argument of isxp:variableExists
        // or isxp:variableHasValue. Those functions can then test a missing variable, which
        // resolves to null, instead of aborting evaluation.
        boolean showError = XPathUtil.variableCheckNeeded(xPathExpression, "isxp:variableExists", variableName)
            && XPathUtil.variableCheckNeeded(xPathExpression, "isxp:variableHasValue", variableName);
        IBISProperty property = getIbisProperty(variableValuesPH, variableName, showError);

        if (property == null) {
          return null;
        } else {
          return getVariableXPath20Object(property, variableName);
        }
      }
		};

		return getXPath20(namespaces, xPathExpression, variableResolver);
	}

  /**
   * Checks if the XPath expression contains the JAXP function name given in functionName with the variable in the
   * function's argument
   *
   * @param xPathExpression XPath expression
   * @param functionName JAXP function name to search for
   * @param variableName variable name to search for
   * @return false if the function name is found and the variable name is an argument of the function, true otherwise
   */
  private static boolean variableCheckNeeded(String xPathExpression, String functionName, String variableName) {
    // Only the first occurrence of functionName is inspected, up to its first ')'. Example: in
    // "isxp:variableExists($foo)" the substring "isxp:variableExists($foo" contains "foo", so
    // false is returned.
    int index = xPathExpression.indexOf(functionName);
    if (index != -1) {
      String subStr = xPathExpression.substring(index);
      subStr = subStr.substring(0, subStr.indexOf(')'));
      if (subStr.matches(functionName + "(.*)" + variableName + "(.*)")) {
        return false;
       }
    }
    return true;
  }

  private static Object getVariableXPathObject(IBISPropertyHandler variableValuesPH, String propertyName)
      throws UnresolvableException {
    IBISProperty property = variableValuesPH.get(propertyName);
		if (property == null) {
			throw new UnresolvableException(VARIABLE + propertyName + "' not found");
		} else {
      // data type specific handling for XPath 1.0
			if (property.getType().equals(Boolean.class)) {
				return property.booleanValue();
			} else if (property.getType().equals(Double.class)) {
				return property.doubleValue();
			} else if (property.getType().equals(Integer.class)) {
				// Integer and Long values are passed as Double
        return (double) property.integerValue();
      } else if (property.getType().equals(Long.class)) {
        return (double) property.longValue();
			} else if (property.getType().equals(Document.class)) {
				Document documentValue = (Document) property.getValue();
				// A document variable is exposed as its root element, or as null when no document
				// is set.
				return documentValue != null ? documentValue.getRootElement() : null;
			} else if (property.getType().equals(PasswordProperty.class)
					&& ServerConfiguration.isRestrictedPasswordPropertyAccess()) {
        throw new UnresolvableException(
            VARIABLE + propertyName + "' of type 'is:password' cannot be accessed");
      } else {
        return fetchValueFromListProperty(property);
      }
		}
	}

  private static Object getVariableXPath20Object(IBISProperty property, String propertyName) {
    if (property.getType().equals(Boolean.class)) {
			return property.booleanValue();
		} else if (property.getType().equals(Double.class)) {
			return property.doubleValue();
		} else if (property instanceof FloatProperty) {
      return ((FloatProperty) property).getFloatValue();
		} else if (property.getType().equals(Integer.class)) {
			return property.integerValue();
		} else if (property.getType().equals(BigInteger.class)) {
			return property.getValue();
		} else if (property.getType().equals(Long.class)) {
      // Long values are passed as BigInteger, as Saxon maps BigInteger to xs:integer.
      return BigInteger.valueOf(property.longValue());
		} else if (property instanceof SaxonValueObjectWrapperProperty) {
			return property.getValue();
    } else if (property instanceof XSDateTimeProperty) {
			// The XS* properties hold lexical strings, which are parsed with Saxon's default
			// conversion rules. An unparsable value raises IllegalValueException instead of
			// reaching the expression as a string.
			ConversionResult conversionResult = DateTimeValue.makeDateTimeValue(
			    (CharSequence) property.getValue(), ConversionRules.DEFAULT);
			if (conversionResult instanceof ValidationFailure) {
        throw new IllegalValueException(property.getValue(), property,
            ((ValidationFailure) conversionResult).getMessage());
      }
      return conversionResult;
    } else if (property instanceof XSDateProperty) {
			ConversionResult conversionResult = DateValue.makeDateValue(
          (CharSequence) property.getValue(), ConversionRules.DEFAULT);
      if (conversionResult instanceof ValidationFailure) {
        throw new IllegalValueException(property.getValue(), property,
            ((ValidationFailure) conversionResult).getMessage());
      }
      return conversionResult;
    } else if (property instanceof XSTimeProperty) {
			ConversionResult conversionResult = TimeValue.makeTimeValue(
          (CharSequence) property.getValue());
      if (conversionResult instanceof ValidationFailure) {
        throw new IllegalValueException(property.getValue(), property,
            ((ValidationFailure) conversionResult).getMessage());
      }
      return conversionResult;
    } else if (property instanceof DurationProperty) {
			ConversionResult conversionResult = DurationValue
          .makeDuration((CharSequence) property.getValue());
			if (conversionResult instanceof ValidationFailure) {
        throw new IllegalValueException(property.getValue(), property,
            ((ValidationFailure) conversionResult).getMessage());
      }
      return conversionResult;
    } else if (property instanceof DateProperty) {
			return dateToDateValue(((DateProperty) property).getDateValue());
    } else if (property instanceof DateTimeProperty) {
      return dateToDateTimeValue(((DateTimeProperty) property).getDateValue());
    } else if (property.getType().equals(Document.class)) {
      Document documentValue = (Document) property.getValue();
      return documentValue != null ? documentValue.getRootElement() : null;
    } else if (property.getType().equals(PasswordProperty.class)
        && ServerConfiguration.isRestrictedPasswordPropertyAccess()) {
      throw new UnresolvableVariableException(propertyName, true);
    } else {
      return fetchValueFromListProperty(property);
		}
	}

  /**
   * Retrieves an IbisProperty from the given variable value handler using the given variable name. If the
   * ignoreUninitializedXpathVariable configuration property is true or the showError parameter is false, no
   * UnresolvableVariableException is thrown for uninitialized variables; instead null is returned.
   *
   * @param variableValuesPH variable value handler
   * @param variableName variable name
   * @param showError set showError to false if the engine should not throw an XPath syntax error
   * @return IbisProperty with the given name or null if no such property exists and an error shall not be thrown
   * @throws UnresolvableVariableException if the variable does not exist and an error shall be thrown
   */
  private static IBISProperty getIbisProperty(IBISPropertyHandler variableValuesPH, String variableName, boolean showError) {
    IBISProperty property = variableValuesPH.get(variableName);
    if (property == null) {
      // The variable is missing. The configuration flag or showError = false turns this into a
      // null value instead of an error.
      if (!ServerConfiguration.getBoolProperty(ServerConfiguration.IgnoreUninitializedXpathVariable) && showError) {
        throw new UnresolvableVariableException(variableName, false);
      } else {
        return null;
      }
    } else {
      return property;
    }
  }

  /**
   * Special handling of lists of XML document properties.
   *
   * @param property IBIS property
   * @return list property content as list of the documents' root elements or the fetched string representation of
   *         the IBIS property if it is not a list of Document properties
   */
  private static Object fetchValueFromListProperty(IBISProperty property) {
    // An empty list counts as a document list and yields an empty node list. Documents that are
    // null are skipped, so the node list can be shorter than the property list.
    if (property.getType().equals(ListProperty.class)) {
      boolean isDocumentList = true;
      ListProperty listProperty = (ListProperty) property;
      LinkedList<IBISProperty> listPropertyObjects = listProperty.getListValue();
      for (IBISProperty propertyInList : listPropertyObjects) {
        if (!propertyInList.getType().equals(Document.class)) {
          isDocumentList = false;
          break;
			}
		}
      if (isDocumentList) {
        List<Node> nodeList = new ArrayList<>();
        for (IBISProperty propertyInList : listPropertyObjects) {
          Document documentValue = ((XMLDocumentProperty) propertyInList).documentValue();
          if (documentValue != null) {
            nodeList.add(documentValue.getRootElement());
          }
        }
        return nodeList;
    }
    }
    // Any other property, including lists with non-document items, is passed as its string value.
    return property.getStringValue();
  }

  /**
   * Unchecked so it can escape XPathVariableResolver.resolveVariable, which declares no checked
   * exceptions. evaluateXPath20 and extractXPathExceptionText turn it into a localized message.
   * isPasswordVar selects between the "undefined" and "no password access" texts.
   */
  private static class UnresolvableVariableException extends RuntimeException {
    private final String variableName;
    private final boolean isPasswordVar;

    public UnresolvableVariableException(String variableName, boolean isPasswordVar) {
      this.variableName = variableName;
      this.isPasswordVar = isPasswordVar;
    }

    public String getVariableName() {
      return variableName;
    }

    public boolean isPasswordVar() {
      return isPasswordVar;
    }
  }

	public interface AdaptXPathInAttributeNodeVisitor {
		String visitXPath(String xPath);
	}

	private static DateValue dateToDateValue(Date date) {
		GregorianCalendar calendar = (GregorianCalendar) Calendar
				.getInstance(Locale.ROOT);
		calendar.setTime(date);
		// The offset is converted from milliseconds to minutes, including daylight saving.
		// Example: 3600000 + 3600000 ms gives 120.
		int tz = (calendar.get(Calendar.ZONE_OFFSET) + calendar
				.get(Calendar.DST_OFFSET)) / 60000;
		return new DateValue(calendar, tz);
	}

	private static DateTimeValue dateToDateTimeValue(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return new DateTimeValue(calendar, true);
	}

	/**
	 * Creates a dom4j XPath object (should be used for XPath 1.x evaluation)
	 * which can be used to evaluate the given document together with the
	 * variable values provided by the given map.
	 * 
	 * @param namespaces
	 * 	        namespaces of the XPath expression
	 * @param document
	 *          XML document
	 * @param xPathExpression
	 *          XPath expression
	 * @param variableValuesMap
	 *          variable names mapped to values
	 * @return XPath instance for XPath evaluation
	 */
	public static XPath getXPath(Node document, Map<String, String> namespaces, String xPathExpression,
			Map<String, Object> variableValuesMap) {
		SimpleVariableContext varContext = new SimpleVariableContext();
		if (variableValuesMap != null) {
			for (Map.Entry<String, Object> entry : variableValuesMap.entrySet()) {
				varContext.setVariableValue(entry.getKey(), entry.getValue());
      }
		}

		return getXPath(document, namespaces, xPathExpression, varContext);
	}

	public static XPath getXPath(Node document, Map<String, String> namespaces, String xPathExpression,
			VariableContext varContext) {
		XPath xPath = document.createXPath(xPathExpression);

		xPath.setFunctionContext(DefaultFunctionContext.getInstance());
		Map<String, String> xPathNamespaces = DefaultFunctionContext
				.getInstance().getNamespaces(namespaces);

		xPath.setNamespaceURIs(xPathNamespaces);

		if (varContext != null) {
			xPath.setVariableContext(varContext);
		}

		return xPath;
	}

  /**
   * Compiles the given XPath 2.0 expression. If variableResolver is null, no variable resolver is set.
   *
   * @param namespaces namespaces of the XPath expression
   * @param xPathExpression XPath expression
   * @param variableResolver variable resolver, may be null
   * @return compiled XPath expression
   */
  public static XPathExpression getXPath20(Map<String, String> namespaces, String xPathExpression,
      XPathVariableResolver variableResolver) throws VelnonexException{
    javax.xml.xpath.XPath xPath = XPathUtil.getJAXPXPathObject();

    if (variableResolver != null) {
      xPath.setXPathVariableResolver(variableResolver);
		}
		xPath.setXPathFunctionResolver(DefaultFunctionContext.getInstance());
		Map<String, String> xPathNamespaces = DefaultFunctionContext
				.getInstance().getNamespaces(namespaces);

    // "fn" is added only when the caller's map lacks it, so a caller-supplied binding for "fn" is
    // kept.
    if (!xPathNamespaces.containsKey("fn")) {
      xPathNamespaces.put("fn", XPathUtil.XPATH_FUNCTIONS_NAMESPACE_URI);
		}

		xPath.setNamespaceContext(new XPath20NamespaceContext(xPathNamespaces));

    try {
      return xPath.compile(xPathExpression);
    } catch (Error e) {
      throw new VelnonexException("ErrorParsingXPath", xPathExpression, e.toString());
    } catch (Exception e) {
      throw new VelnonexException("ErrorParsingXPath", xPathExpression, extractXPathExceptionText(e));
		}
	}

	public static class XPath20NamespaceContext implements NamespaceContext,
			NamespaceResolver {

    private final Map<String, String> xPathNamespaces;

    public XPath20NamespaceContext(Map<String, String> xPathNamespaces) {
			this.xPathNamespaces = xPathNamespaces;
		}

    @Override
    public String getNamespaceURI(String prefix) {
			return xPathNamespaces.get(prefix);
		}

    @Override
    public String getPrefix(String namespaceURI) {
			for (Map.Entry<String, String> entry : xPathNamespaces.entrySet()) {
				// With several prefixes for one URI, the first in map iteration order is returned.
				if (entry.getValue().equals(namespaceURI)) {
          return entry.getKey();
        }
      }
			return null;
		}

    @Override
    public Iterator getPrefixes(String namespaceURI) {
			List<String> result = new ArrayList<String>();
			for (Map.Entry<String, String> entry : xPathNamespaces.entrySet()) {
        if (entry.getValue().equals(namespaceURI)) {
					result.add(entry.getKey());
        }
      }
			return Collections.unmodifiableList(result).iterator();
		}

    public String getURIForPrefix(String prefix, boolean useDefault) {
      // An empty prefix maps to no namespace, so unprefixed names never take a "" entry from the
      // map. An unknown prefix gives null.
      if (prefix.isEmpty()) {
        return "";
      } else {
			return getNamespaceURI(prefix);
		}
	}

    public Iterator iteratePrefixes() {
      return xPathNamespaces.keySet().iterator();
    }

	}

  /**
   * Escapes the content of the passed string literal by putting it into single (\') or double quotes (\"), depending on
   * the occurrence of single or double quote in the string. If both single and double quote occur, the content is
   * escaped using XPath function 'concat'.
   *
   * @param stringLiteralContent string literal
   * @return escaped string literal
   */
  public static String getXPathStringLiteral(String stringLiteralContent) {
    // An empty input gives the empty literal ''.
    if (stringLiteralContent.isEmpty()) {
      return "''";
    }
    boolean containsSingleQuotes = stringLiteralContent.contains("'");
    boolean containsDoubleQuotes = stringLiteralContent.contains("\"");

    if (containsSingleQuotes && containsDoubleQuotes) {
      // if both single and double quotes occur inside the string literal, perform escaping
      // with function 'concat' definition
      StringBuilder result = new StringBuilder();
      result.append("concat('");
      // Each single quote closes the current literal, inserts "'" as its own argument, and reopens
      // a literal. Example: a'b"c becomes concat('a', "'", 'b"c').
      result.append(stringLiteralContent.replaceAll("'", "', \"'\", '"));
      return result.append("')").toString();
    } else {
      if (containsSingleQuotes) {
        // if single quote occur inside the string literal, put it in double quotes
        return "\"" + stringLiteralContent + "\"";
      } else if (containsDoubleQuotes) {
        // if double quote occur inside the string literal, put it in single quotes
        return "'" + stringLiteralContent + "'";
      } else {
        // if neither single nor double quotes occur inside the string literal, prefer single quotes
        return "'" + stringLiteralContent + "'";
       }
    }
  }

  /**
   * Removes enclosing single or double quotes (depending on occurrence of the quote) from the given string or unescapes
   * 'concat' functions used to enclose single or double quotes.
   *
   * @param inputString string, can either be a quoted string literal or a concat function
   * @return unquoted string literal
   */
  public static String unquoteXPathStringLiteral(String inputString) {
    String stringLiteralContent = inputString;
    // A concat(...) literal is evaluated as XPath 1.0 against an empty document. If evaluation
    // fails, the input is returned unchanged and the failure is only traced.
    if (inputString.startsWith("concat(")) {
      try {
        stringLiteralContent = evaluateXPathAsString(DocumentHelper.createDocument(), null, inputString, null, "1.0");
      } catch (VelnonexException e) {
        TRACER.debug("unquoteXPathStringLiteral", e);
       }
    } else if (inputString.startsWith("\"") || inputString.startsWith("'")) {
      // Only the first and last characters are removed, and they are not checked to match. A
      // single quote character on its own is returned unchanged.
      if (inputString.length() >= 2) {
        stringLiteralContent = inputString.substring(1, inputString.length() - 1);
      }
    }
    return stringLiteralContent;
  }

  /**
   * Adapts the namespace prefixes in the given XPath expression to the prefixes defined in the given namespaces map.
   * Prefixes of the XPath which are bound to another namespace in namespacesToAdaptTo are replaced. The map
   * xPathNamespaces is updated accordingly.
   * 
   * @param xPath XPath expression
   * @param xPathNamespaces namespaces map of the XPath expression
   * @param namespacesToAdaptTo namespaces map to adapt to
   * @return adapted XPath expression
   */
  public static String adaptXPathNamespaces(String xPath, Map<String, String> xPathNamespaces,
      Map<String, String> namespacesToAdaptTo) {
    String adaptedXPath = xPath;
    // Results go into a separate map because xPathNamespaces is being iterated. It is rewritten in
    // place only after the loop, so callers see the adapted bindings in the map they passed.
    Map<String, String> adaptedXPathNamespaces = new HashMap<>(xPathNamespaces.size());
    for (Map.Entry<String, String> entry : xPathNamespaces.entrySet()) {
      String xPathPrefix = entry.getKey();
      String xPathPrefixValue = entry.getValue();
      if (namespacesToAdaptTo.containsKey(xPathPrefix)
          && !namespacesToAdaptTo.get(xPathPrefix).equals(xPathPrefixValue)) {
        // if XPath namespace contains prefix which exists in "namespacesToAdaptTo"
        // map but prefix has another value, look up the prefix for the XPath namespace
        // prefix value from "namespacesToAdaptTo" and perform a replacement of prefix in
        // XPath, name of replaced prefix is derived from namespacesToAdaptTo map as well, or new
        // prefix (with possible suffix) is generated
        String replacementPrefix = getReplacementPrefix(xPathNamespaces, namespacesToAdaptTo,
            xPathPrefix, xPathPrefixValue);
        // The \b keeps "ns:" inside "xns:" from being rewritten. The prefix text is used directly
        // as a regex, which works for the \w-only prefixes of XPath names.
        adaptedXPath = adaptedXPath.replaceAll("\\b" + xPathPrefix + ":", replacementPrefix + ":");
        adaptedXPathNamespaces.put(replacementPrefix, xPathPrefixValue);
      } else {
        adaptedXPathNamespaces.put(xPathPrefix, xPathPrefixValue);
      }
    }
    xPathNamespaces.clear();
    xPathNamespaces.putAll(adaptedXPathNamespaces);
    return adaptedXPath;
  }

  /**
   * For the prefix used in the XPath (xPathPrefix) and the XPath namespace prefix value it tries to find an existing
   * prefix inside the first map (namespacesToAdaptTo) which has the same namespace (its value is xPathPrefixValue),
   * returns the result "xPathPrefix + i" if no prefix was found with that namespace, e.g. bmp1
   * 
   * @param xPathNamespaces
   * @param namespacesToAdaptTo
   * @param xPathPrefix
   * @param xPathPrefixValue
   * @return prefix to replace xPathPrefix in XPath expression
   */
  private static String getReplacementPrefix(Map<String, String> xPathNamespaces,
      Map<String, String> namespacesToAdaptTo, String xPathPrefix, String xPathPrefixValue) {
    String replacementPrefix = null;

    // check if prefix value already exists in "namespacesToAdapt" map; if yes, use existing prefix
    for (Map.Entry<String, String> prefixInAdaptToEntry : namespacesToAdaptTo.entrySet()) {
      if (prefixInAdaptToEntry.getValue() != null && prefixInAdaptToEntry.getValue().equals(xPathPrefixValue)) {
        replacementPrefix = prefixInAdaptToEntry.getKey();
        break;
      }
    }

    if (replacementPrefix == null) {
      // search for prefix which is not in map xPathNamespaces and namespacesToAdaptTo, then
      // start with counting i=1;
      int i = 1;
      replacementPrefix = xPathPrefix + i;
      // namespacesToAdaptTo is constant but check if xPathNamespaces was changed by a previous call
      // to this method in their order in order to avoid adding same prefix to the resulting XPath
      // twice
      while (namespacesToAdaptTo.containsKey(replacementPrefix) || xPathNamespaces.containsKey(replacementPrefix)) {
        replacementPrefix = xPathPrefix + i++;
      }
      return replacementPrefix;
      }
    return replacementPrefix;
  }

  /**
   * Checks if the given XPath is a simple XPath, i.e. an absolute path of elements matching SIMPLE_XPATH_PATTERN
   *
   * @param xPath XPath to check
   * @return true if the XPath is a simple XPath, false if the XPath is considered a more complex expression
   */
  public static boolean isSimplePath(String xPath) {
    // Examples: "/a/b:c[2]" and "/" match. "a/b" and "/a[last()]" do not.
    return StringUtil.isSet(xPath) && SIMPLE_XPATH_PATTERN.matcher(xPath).find();
    }


  /**
   * Checks whether the given XPath expression of version xPathVersion can be compiled
   *
   * @param xPathString xPath expression to parse
   * @param xPathNamespaces namespace context
   * @param xPathVersion XPath version
   * @return true if the XPath expression is valid and false if a compile error occurred
   */
  public static boolean isValidXPath(String xPathString, Map<String, String> xPathNamespaces, String xPathVersion) {
    return getXPathCompileErrors(xPathString, xPathNamespaces, xPathVersion) == null;
  }


  /**
   * Compiles the given XPath expression of version xPathVersion, using the dom4j parser for XPath 1.0 and the
   * JAXP-based Saxon XPath parser otherwise
   *
   * @param xPathString xPath expression to parse
   * @param xPathNamespaces namespace context
   * @param xPathVersion XPath version
   * @return null if the XPath expression is valid, otherwise the compile error message
   */
  public static String getXPathCompileErrors(String xPathString, Map<String, String> xPathNamespaces,
      String xPathVersion) {

    if (StringUtil.isNotSet(xPathString)) {
      return "XPath is empty";
    }
    String errorString = null;
    if (XPATH_VERSION_2.equals(xPathVersion) || XPATH_VERSION_3.equals(xPathVersion)) {
      // for XPath 2.0, just parse the String with JAXP-based Saxon parser
      XPathVariableResolver dummyVariableResolver = new XPathVariableResolver() {
				@Override
        public Object resolveVariable(QName variableQName) {
          // The placeholder value only lets variable references pass, so only syntax and static
          // errors are reported.
          return new Object();
				}
      };
      try {
        getXPath20(xPathNamespaces, xPathString, dummyVariableResolver);
      } catch (VelnonexException e) {
        // The nested exception carries the Saxon message, which is translated. Without it, the
        // short message of the VelnonexException is used.
        if (e.getNestedException() != null) {
          errorString = extractXPathExceptionText(e.getNestedException());
        } else {
          errorString = e.getShortMessage();
        }
      }
		} else {
      // for XPath 1.0, use the legacy dom4j XPath parser
			try {
        // XPath 1.0 syntax is checked with dom4j's parser, with no namespaces or variables bound.
        DocumentHelper.createXPath(xPathString);
      } catch (Exception t) {
        errorString = extractXPathExceptionText(t);
      }
		}
    return errorString;
	}

	/**
	 * Adapts all XPath expressions inside the given stylesheet. This method
	 * replaces both XPath expressions in XSL elements (like "select") and inside
	 * {} inside text attributes, e.g. &lt;a href="http://{$host}/file.html"/&gt;
	 * which is a valid way to use a formula inside an arbitrary attribute.
	 * 
	 * @param stylesheetDoc
	 */
	public static void adaptXPathsInXsltStylesheetDocument(Document stylesheetDoc,
			final AdaptXPathInAttributeNodeVisitor nodeChangeVisitor) {
		Visitor visitor = new VisitorSupport() {
			@Override
			public void visit(Attribute attributeNode) {
				// Inside XSLT elements only select, test and match are rewritten. All other
				// attributes are rewritten only in their {...} parts.
				if ("http://www.w3.org/1999/XSL/Transform".equals(attributeNode
						.getParent().getNamespaceURI())) {
					if (StringUtil.isSet(attributeNode.getText())
							&& (attributeNode.getName().equals("select")
									|| attributeNode.getName().equals("test") || attributeNode
									.getName().equals("match"))) {
						attributeNode.setText(nodeChangeVisitor
								.visitXPath(attributeNode.getText()));
					}

        // not an XSLT element
				} else {
					// replace the {...} expressions hidden inside of
					// attributes
					if (attributeNode.getText() != null
							&& attributeNode.getText().contains("{")) {
						String newAttributeValue = replaceXPathInsideCurlyBraces(
								attributeNode.getText(), nodeChangeVisitor);
						attributeNode.setText(newAttributeValue);
					}
				}
			}
		};
		stylesheetDoc.accept(visitor);
	}

	/**
	 * Applies the visitor to every {...} expression inside the given attribute text.
	 *
	 * @param attributeText
	 * @param nodeChangeVisitor
	 * @return the changed attribute text
	 */
	public static String replaceXPathInsideCurlyBraces(String attributeText,
			AdaptXPathInAttributeNodeVisitor nodeChangeVisitor) {

		// holds new text result
		StringBuilder outputSB = new StringBuilder();

		// holds inside of {...} expressions for each match
		StringBuilder foundXPathSB = new StringBuilder();

		boolean insideXPath = false;
		boolean insideXPathStringLiteral = false;
		char currentStringLiteralChar = '\'';
		boolean insideXPathComment = false;

		for (int i = 0; i < attributeText.length(); i++) {

      if (insideXPath) {
				if (insideXPathStringLiteral || insideXPathComment) {
          if (insideXPathStringLiteral) {
            // Inside a string literal every character is copied. The literal ends only at the same
            // quote character when it is not preceded by a backslash, so a '}' inside quotes never
            // closes the expression.
            foundXPathSB.append(attributeText.charAt(i));
            if (attributeText.charAt(i) == currentStringLiteralChar &&
            // string literal only ends if not inside a escape sequence (preceding character !=
                !isCharAtIgnoreBoundary(attributeText, i - 1, '\\')) {
              insideXPathStringLiteral = false;
            }
          } else {
            foundXPathSB.append(attributeText.charAt(i));
            // An XPath comment "(: ... :)" ends at ":)". Braces and quotes inside it are ignored.
            if (attributeText.charAt(i) == ')' && isCharAtIgnoreBoundary(attributeText, i - 1, ':')) {
              insideXPathComment = false;
          }
        }

        // not inside a character or String literal
        } else {
          if (attributeText.charAt(i) == '}') {
					insideXPath = false;

					outputSB.append(nodeChangeVisitor.visitXPath(foundXPathSB
							.toString()));
          outputSB.append(attributeText.charAt(i));
					foundXPathSB = new StringBuilder();

          } else {
					foundXPathSB.append(attributeText.charAt(i));
            if (attributeText.charAt(i) == '\'' || attributeText.charAt(i) == '"') {
            insideXPathStringLiteral = true;
            currentStringLiteralChar = attributeText.charAt(i);
            } else if (attributeText.charAt(i) == ':'
                && isCharAtIgnoreBoundary(attributeText, i - 1, '(')) {
              insideXPathComment = true;
          }
        }
      }

      // outside value of {...} expression
			} else {
				// opening caracter detected?
				if (attributeText.charAt(i) == '{' &&
        // and not escaped {{?
            !isCharAtIgnoreBoundary(attributeText, i + 1, '{') &&
            // and not escaped {{?
            !isCharAtIgnoreBoundary(attributeText, i - 1, '{')) {
				  insideXPath = true;
        }
        // The opening '{' itself is copied here. The closing '}' is copied when the expression
        // ends.
        outputSB.append(attributeText.charAt(i));
			}
		}

		// Characters collected after an unclosed '{' are dropped, so the returned text is shorter
		// than the input.
		if (insideXPath) {
			// unclosed expression: its text is not copied to the output
			TRACER.warn("unclosed XPath expression found inside text \""
					+ attributeText + "\"");
		}

		return outputSB.toString();
	}

  /**
   * check if the char at position i in the string stringValue exists and if it is equal to c
   * 
   * @param stringValue String to check
   * @param i position of the character -- out of boundary conditions are ignored
   * @param c to compare with the character in the string at position i
   * @return true if the character at the position of the String equals c
   */
  private static boolean isCharAtIgnoreBoundary(String stringValue, int i, char c) {
    if (i >= 0 && i < stringValue.length()) {
      return stringValue.charAt(i) == c;
	}
	  
    return false;
}

	/**
   * Extracts all variable names present in the input XPath expression.
	 * 
	 * @param xPath
   *          XPath String
	 * @return Set of variable names present in the XPath; empty set if non are
	 *         existing
	 */
  public static Set<String> getVariableNamesInXPath(String xPath) {

    if (StringUtil.isNotSet(xPath) || !xPath.contains("$")) {
			return new HashSet<String>();
		}

    final Set<String> variableNames = new HashSet<String>();

    net.sf.saxon.sxpath.XPathEvaluator xPathEvaluator = new net.sf.saxon.sxpath.XPathEvaluator(new Configuration());

		xPathEvaluator.setStaticContext(new IndependentContext(xPathEvaluator.getConfiguration()) {
			@Override
			public VariableReference bindVariable(StructuredQName qName) throws XPathException {
        // Only local names are collected, so $a:x and $b:x both yield "x".
        variableNames.add(qName.getLocalPart());
				return new GlobalVariableReference(qName);
      }
		});

		try {
			xPathEvaluator.createExpression(xPath);
    } catch (Exception e) {
      // For an invalid expression, names bound before the parse error are still returned.
      TRACER.debug("getVariableNamesInXPath() invalid XPath given: " + xPath + "\nException:" + e.getMessage());
		}

		return variableNames;
	}

	/**
	 * Extracts all variable names present in the input XPath expression. All
	 * namespaces that are needed must be provided using the namespaceMap.
	 * 
	 * @param xPath
	 *          XPath String
	 * @param namespaceMap
	 *          A map of all namespaces that must be known to parse the xPath
	 * @return Set of variable names present in the XPath; empty set if non are
	 *         existing
	 */
  public static Set<String> getVariableNamesInXPath(String xPath, Map<String, String> namespaceMap) {

    if (StringUtil.isNotSet(xPath) || !xPath.contains("$")) {
			return new HashSet<String>();
		}

    final Set<String> variableNames = new HashSet<String>();

    net.sf.saxon.sxpath.XPathEvaluator xPathEvaluator = new net.sf.saxon.sxpath.XPathEvaluator(new Configuration());

		IndependentContext independentContext = new IndependentContext(xPathEvaluator.getConfiguration()) {
			@Override
			public VariableReference bindVariable(StructuredQName qName) throws XPathException {
        variableNames.add(qName.getLocalPart());
				return new GlobalVariableReference(qName);
				}
		};
		
		if (namespaceMap != null && !namespaceMap.isEmpty()) {
			for (Map.Entry<String, String> entry : namespaceMap.entrySet()) {
				// The declared prefixes let prefixed variables and functions parse. Without them,
				// the parse stops at the first unknown prefix.
				independentContext.declareNamespace(entry.getKey(), entry.getValue());
				}
			}

		xPathEvaluator.setStaticContext(independentContext);
		
		try {
			xPathEvaluator.createExpression(xPath);
    } catch (Exception e) {
      TRACER.debug("getVariableNamesInXPath() invalid XPath given: " + xPath + "\nexception:" + e.getMessage());
		}
			
		return variableNames;
	}

  public static String replaceVariableNamesInXPath(String xPath, final String variableName, final String newVariableName) {
		XPathParser parser;
    // A textual pre-check that returns before any Saxon configuration is built when the variable
    // cannot occur.
    if (!xPath.contains("$" + variableName)) {
      return xPath;
    }
    final List<Integer> foundPositions = new ArrayList<>();
    try {
      EnterpriseConfiguration ec = new EnterpriseConfiguration();
      SaxonEnterpriseActivator.activate(ec);
      parser = ec.newExpressionParser("XP", false, 31);

      net.sf.saxon.sxpath.XPathEvaluator xPathEvaluator = new net.sf.saxon.sxpath.XPathEvaluator(ec);

      IndependentContext env = new IndependentContext(xPathEvaluator.getConfiguration()) {
        @Override
        public VariableReference bindVariable(StructuredQName qName) throws XPathException {
          if (StringUtil.isNotSet(qName.getURI()) && qName.getLocalPart().equals(variableName)) {
            // The variable's start index comes from the parser's current token offset. The loop
            // then steps back until the preceding character is '$', so the recorded index is the
            // first character of the name. Only unprefixed variables whose local name equals
            // variableName are recorded, so renaming $a leaves $ab and $p:a untouched.
            int varNameStartPos = parser.getTokenizer().currentTokenStartOffset - variableName.length();
            // Name starts after $ sign, so decrement startOffset and following chars till
            // $ is found
            while (varNameStartPos > 0 && xPath.charAt(varNameStartPos - 1) != '$') {
              varNameStartPos--;
              }
            foundPositions.add(varNameStartPos);
            }
          return new GlobalVariableReference(qName);
          }
        };

      // These prefixes and the 3.1 function set let expressions calling extension or standard
      // functions parse far enough for their variables to be bound. With an unbound prefix the
      // parse stops early.
      env.declareNamespace("formatter", "java:com.velnonex.ibis.xsltext.Formatter");
      env.declareNamespace("misc", "java:com.velnonex.ibis.xsltext.Misc");
      env.declareNamespace("portal", "java:com.velnonex.ibis.xsltext.Portal");
      env.declareNamespace("isxp", "java:" + ISFunctions.class.getName());
      env.declareNamespace("fn", "http://www.w3.org/2005/xpath-functions");
      env.declareNamespace("xs", "http://www.w3.org/2001/XMLSchema");
      ((FunctionLibraryList) (Object) env.getFunctionLibrary()).addFunctionLibrary(ec.getXPath31FunctionSet());

      // Parse errors are only traced. Positions recorded before the error are still applied below.
      try {
        parser.parse(xPath, 0, 0, env);
      } catch (Exception e) {
          TRACER.debug("replaceVariableNamesInXPath() invalid XPath given: " + xPath + "\nexception:" + e.getMessage());
        }
    } catch (XPathException e) {
      TRACER.debug("XpathException", e);
    }

		// Nothing was bound, for example when parsing failed early or "$name" only occurs inside a
		// string literal like '$name'. In that case the input comes back unchanged.
		if (foundPositions.isEmpty()) {
      return xPath;
    }
    // Positions are sorted so the copy loop below walks the string once, left to right. Example:
    // renaming a to b in "$a + $a" records 1 and 6 and yields "$b + $b".
    Collections.sort(foundPositions);
    int lastEndPos = 0;
    StringBuilder resultBuilder = new StringBuilder();
    for (Integer position : foundPositions) {
      resultBuilder.append(xPath.substring(lastEndPos, position));
      resultBuilder.append(newVariableName);
      // Skips the old name in the source. The '$' before it was already copied with the preceding
      // chunk.
      lastEndPos = position + variableName.length();
		}
    resultBuilder.append(xPath.substring(lastEndPos, xPath.length()));
		return resultBuilder.toString();
	}

  public static String replaceVariableNamesInXsltStylesheet(String stylesheet, final String variableName,
      final String newVariableName) {

    // A plain text check that skips parsing when the name cannot occur anywhere.
    if (stylesheet == null || !stylesheet.contains(variableName)) {
      return stylesheet;
    }
    Document stylesheetDoc = null;

	    try {
      stylesheetDoc = XmlUtil.getDocument(new StringReader(stylesheet));
    } catch (VelnonexException e) {
      TRACER.warn("replaceVariableNamesInXsltStylesheet(): error parsing stylesheet", e);
    }

	    if (stylesheetDoc == null) {
      return stylesheet;
    }

		boolean variableParamFound = false;
		// Only direct children of the root named "param" are renamed.
		final List<Element> params = stylesheetDoc.getRootElement().elements("param");
		for (Element param : params) {
			String name = param.attributeValue("name");
      if (variableName.equals(name)) {
				param.addAttribute("name", newVariableName);
        variableParamFound = true;
    }
		}

	    // replace the rest of the xpath expressions if the param variable occurs
		if (variableParamFound) {
			AdaptXPathInAttributeNodeVisitor nodeChangeVisitor = new AdaptXPathInAttributeNodeVisitor() {
				@Override
				public String visitXPath(String xPath) {
					return replaceVariableNamesInXPath(xPath, variableName, newVariableName);
				}
			};
			adaptXPathsInXsltStylesheetDocument(stylesheetDoc, nodeChangeVisitor);
		}

		return stylesheetDoc.asXML();
	}

	/**
	 * Changes all prefixes inside an XPath string. For example
	 * /x:concat/y:text() could become
	 * /xyz:concat/abc:text()
	 * 
	 * @param xPath
	 *          the XPath where the prefixes should be changed
	 * @param from
	 *          a Map with the prefix as key and the URI as value; the mapping to
	 *          change away from
	 * @param to
	 *          a Map with the prefix as key and the URI as value; the mapping to
	 *          change to; only the URIs matter
	 * @return a (changed) XPath String; if the input cannot be parsed, the
	 *         prefixes are changed step by step along the "/" separators
	 */
	public static String changePrefixes(String xPath, final Map<String, String> from, final Map<String, String> to) {

		// empty xPath is OK
		if (xPath.trim().isEmpty()) {
			return xPath;
		}

    com.velnonex.ibis.utils.xpath.parser.XPath parser = new com.velnonex.ibis.utils.xpath.parser.XPath(
        new StringReader(xPath));
		XPathNode tree;

		try {
      tree = parser.XPath2();
    } catch (ParseException e) {
      // fall back to a simple, token based replacement
      TRACER.debug("Error parsing XPath " + xPath);
      // The fallback splits on "/" and rewrites the prefix of each step.
      return changePrefixesOnlySimpleXPath(xPath, from, to);
		}

		StringBuilder builder = new StringBuilder();
		UnparseVisitor visitor = new UnparseVisitor(builder) {
			@Override
			protected Object printNode(XPathNode node, Object data) {
        // node types 71 and 72 hold qualified names
        if (node.isOfType(71) || node.isOfType(72)) {
					printSpecialTokens(node.jjtGetFirstToken());
					this.builder.append(XPathUtil.changePrefixInQName(node.getValue(), from, to));
				} else {
					return super.printNode(node, data);
        }
        return data;
    }
		};
		visitor.visit(tree, null);
		return builder.toString();
	}

	private static String changePrefixesOnlySimpleXPath(String xpath,
			Map<String, String> from, Map<String, String> to) {

		StringBuilder result = new StringBuilder();
		// StringTokenizer drops empty tokens, so "//" collapses to "/". A relative input stays
		// relative.
		StringTokenizer tokenizer = new StringTokenizer(xpath, "/");

		boolean skipSlashPrepend = false;
		if (!xpath.startsWith("/")) {
			skipSlashPrepend = true;
		}

		while (tokenizer.hasMoreTokens()) {
      String token = changePrefixInQName(tokenizer.nextToken(), from, to);
			if (!skipSlashPrepend) {
				result.append('/');
			}
			skipSlashPrepend = false;
			result.append(token);
			}

		return result.toString();
	}

	public static String changePrefixInQName(String qName,
			Map<String, String> from, Map<String, String> to) {
		String prefix = XsdHelper.getPrefix(qName);
		if (!prefix.isEmpty()) {
			String uri = from.get(prefix);
			if (uri != null) {
				// change prefix to new one
				for (Map.Entry<String, String> entry : to.entrySet()) {
					if (uri.equals(entry.getValue())) {
						prefix = entry.getKey();
						break;
					}
				}
				// The prefix keeps its old name when its URI has no prefix in "to". Example: from
				// {x→u} and to {xyz→u} turn "x:concat" into "xyz:concat".
				return prefix + qName.substring(qName.indexOf(":"));
			}
		}
		return qName;
	}

	/**
	 * @param xPath
	 * @return the namespace prefixes used in the XPath
	 */
	public static Set<String> getUsedPrefixes(String xPath) {
		if (xPath == null || xPath.trim().isEmpty()) {
			return Collections.<String> emptySet();
		}
    com.velnonex.ibis.utils.xpath.parser.XPath parser = new com.velnonex.ibis.utils.xpath.parser.XPath(
        new StringReader(xPath));
			XPathNode tree;

			try {
      tree = parser.XPath2();
    } catch (ParseException e) {
      TRACER.debug("Error parsing XPath " + xPath);
        // Fallback when the parser rejects the expression. See getUsedPrefixesViaRegExp for its
        // limits.
        return getUsedPrefixesViaRegExp(xPath);
			}

			final Set<String> prefixes = new HashSet<>();
			XPathVisitor visitor = new XPathVisitor() {
				@Override
      public Object visit(XPathNode node, Object data) {
        // node types 71 and 72 hold qualified names
        if (node.isOfType(71) || node.isOfType(72)) {
					String prefix = XsdHelper.getPrefix(node.getValue());
					if (StringUtil.isSet(prefix)) {
						prefixes.add(prefix);
					}
				}

				// visit the child nodes
				node.childrenAccept(this, data);

        return null;
      }
			};
			visitor.visit(tree, null);
			return prefixes;
		}

	/**
	 * Best effort to get all XPath prefixes. Will fail for prefixes with spaces
	 * between the name and colon and other tricky situations.
	 * 
	 * @param xPath
	 * @return a Set with prefixes in the form like "xsd" or "xsf"
	 */
	protected static Set<String> getUsedPrefixesViaRegExp(String xPath) {
		Set<String> prefixes = new HashSet<>();

		Matcher m = Pattern.compile("\\b(\\w+):").matcher(xPath);
		while (m.find()) {
			prefixes.add(m.group(1));
		}

		return prefixes;
	}


  /**
   * Removes indexes from an XPath, e.g. /root/list[1]/list[2] will be converted to /root/list/list
   *
   * @param xpath XPath to remove indexes from, of form /foo[1]/bar[2] etc
   * @return simple XPath without indexes
   */
  public static String cutOffIndexes(String xpath) {

    if (StringUtil.isNotSet(xpath) || xpath.equals("/") || !xpath.contains("[")) {
      return xpath;
    }

		StringBuilder result = new StringBuilder();

		StringTokenizer tokenizer = new StringTokenizer(xpath, "/");

		boolean isFirstToken = true;

		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			// Example: "/root/list[1]/list[2]" becomes "/root/list/list". Empty steps from "//"
			// are dropped.
			int idx = token.indexOf('[');
			if (idx >= 0) {
				token = token.substring(0, idx);
			}
			if (!isFirstToken || xpath.startsWith("/")) {
				result.append('/');
			}
			result.append(token);
			isFirstToken = false;
		}

		return result.toString();

	}

  /**
   * Selects exactly one XML node from the XML document by evaluating its XPath with the special BPM XPath elements
   * wildcard characters, iteration and name-based search.
   *
   * @param document XML document (as dom4j instance
   * @param path XPath expression containing BPM XPath elements
   * @return result XML node if exactly one result node exists, otherwise null
   */
  public static Node selectUniqueXPathNode(Document document, String path) {
		String[] tokens = StringUtil.splitXPath(path);
    Element element = null;
    String localName = null;

		for (int i = 0; i < tokens.length; i++) {
			String token = tokens[i];

			int qnameIdx = token.indexOf(':');

			if (qnameIdx >= 0) {
				token = token.substring(qnameIdx + 1);
			}

      int idx = 0;
			int startIndex = token.indexOf('[');
			if (startIndex >= 0) {
				int localNameIdx = token.indexOf('\'');
				if (localNameIdx >= 0) {
          // A quoted predicate selects by name rather than by position, and idx -1 switches the
          // lookup below to element(localName).
          idx = -1; // mark that idx should not by used;
          localName = token.substring(localNameIdx + 1, token.lastIndexOf('\''));
				} else {
					// Numeric predicates are 1-based in the path and 0-based for getChild, so
					// "[2]" selects index 1. A step without a predicate takes index 0, the first
					// match.
					idx = Integer.parseInt(token.substring(startIndex + 1, token.indexOf(']'))) - 1;
					token = token.substring(0, startIndex);
        }
      }

			// A '*' on the first step selects the root whatever its name. Later '*' steps take the
			// idx-th element child of any name.
			if (token.indexOf('*') >= 0) {
        if (element == null) {
					element = document.getRootElement();
        } else {
					element = (Element) getChild(element, null, Node.ELEMENT_NODE, idx);
          if (element == null) {
						return null;
          }
        }
			} else if (token.startsWith("@")) {
				// An attribute step ends the walk, and any steps after it are ignored.
				return element.attribute(token.substring(1));
      } else {
        if (element == null) {
          element = document.getRootElement();
          // The first named step must match the root's local name. Prefixes were stripped above,
          // so namespaces are not compared.
          if (!token.equals(element.getName())) {
            return null;
          }
        } else {
          if (idx < 0) {
            element = element.element(localName);
          } else {
            element = (Element) getChild(element, token, Node.ELEMENT_NODE, idx);
          }
          if (element == null) {
            return null;
          }
				}
			}
		}
		return element;
	}

	/**
	 * Finds the idx-th child of the given node type and, if set, with the given name.
	 */
	public static Node getChild(Element element, String childName, int nodeType, int idx) {
		List content = element.content();
		int size = content.size();
		int index = 0;
		for (int i = 0; i < size; i++) {
			Node child = (Node) content.get(i);
			if (child.getNodeType() == nodeType && (childName == null || childName.equals(child.getName()))) {
				// Counting covers only children of the given node type, and the name when one is
				// set. A negative idx never matches, so null is returned.
				if (index++ == idx) {
					return child;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the index of the given child among the element children (optionally only those with the same QName),
	 * or -1 if it is not found.
	 */
	public static int getChildIndex(Element element, Element childToFind, boolean namedChilds) {
		List content = element.content();
		int size = content.size();
		int index = 0;
		for (int i = 0; i < size; i++) {
			Node child = (Node) content.get(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				if (!namedChilds || ((Element) child).getQName().equals(childToFind.getQName())) {
					// Matching is by identity. Only element children count toward the index, and
					// with namedChilds only those with the child's QName count.
					if (child == childToFind) {
						return index;
					}
					index++;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Traverses an XML document in order to extract all the namespaces defined.
	 * 
	 * @param document
	 * @return map of prefixes to namespace URIs
	 */
	public static Map<String, String> getAllNamespaces(Document document) {
	    final HashMap<String, String> namespaces = new HashMap<String, String>();
	    new Object() {
	        void add(HashMap<String, String> namespaces, Element e) {

	            // extract namespaces defined at the current context
	            List<Namespace> declared = e.declaredNamespaces();
	            for (Namespace n : declared) {
	                namespaces.put(n.getPrefix(), n.getURI());
	            }

	            // extract the current elements prefix with the namespace
	            Namespace n = e.getNamespace();
	            namespaces.put(n.getPrefix(), n.getURI());

	            // traverse the inner elements in order to extract all defined
	            // namespaces
	            List<Element> elements = e.elements();
	            // Later puts overwrite earlier ones. When a prefix is bound differently in several
	            // places, the binding visited last in this order (own declarations, own namespace,
	            // then children from last to first) is kept. Elements without a namespace add the
	            // "" prefix.
	            for (int i = elements.size() - 1; i >= 0; i--) {
	                add(namespaces, elements.get(i));
	            }
	        }
	    }.add(namespaces, document.getRootElement());

	    return namespaces;
	}

  public static boolean hasNumericBaseType(SchemaType itemType) {
    // Walks up the base types only to the first built-in atomic type. Its isPrimitiveNumeric
    // decides the result, and nothing above it is checked.
    for (SchemaType typeToCheck = itemType; typeToCheck != null; typeToCheck = typeToCheck.getBaseType()) {
      if (typeToCheck instanceof BuiltInAtomicType) {
				return ((BuiltInAtomicType) typeToCheck).isPrimitiveNumeric();
			}
		}
		return false;
	}

  /**
   * Returns the XPath of xmlNode relative to the provided XPath, returns empty String if the given XMLNode cannot be
   * found using the parentXPath, returns . if xmlNode is the node defined by the parent XPath
   *
   * @param xmlNode
   * @param parentXPath
   * @param nsMap
   *
   * @return relative XPath or empty String
   */
  public static String getXPathRelativeToParentNode(Node xmlNode, String parentXPath, Map<String, String> nsMap) {
    if (xmlNode == null || StringUtil.isNotSet(parentXPath)) {
			return "";
    }
    Document document = xmlNode.getDocument();
    if (document != null) {
			try {
        // The parent XPath is evaluated as XPath 1.0. It must select exactly one node, otherwise
        // "" is returned.
        List<Node> eval = evaluateXPathAsNodeList(document, nsMap, parentXPath);
        if (eval.size() != 1) {
					return "";
        }
				Node node = eval.get(0);
        String pathUntilNow = "";
        if (node != null) {
					pathUntilNow = node.getPath();
        }
        String xmlNodeXPath = xmlNode.getPath();
        if (pathUntilNow.equals(xmlNodeXPath)) {
					return ".";
        } else {
          // Skips the parent path plus the separating '/'. Example: parent "/a/b" and node
          // "/a/b/c" give "c".
          int index = pathUntilNow.length();
          if (!pathUntilNow.endsWith("/")) {
            index++;
					}
          // The node is not below the parent, so its absolute path is returned instead of a
          // relative one.
          if (!xmlNodeXPath.startsWith(pathUntilNow.endsWith("/") ? pathUntilNow : pathUntilNow + "/")) {
            return xmlNodeXPath;
          }
          return xmlNodeXPath.substring(index);
        }
      } catch (VelnonexException e) {
        TRACER.warn("getXPathRelativeToParentNode()", e);
        return "";
        }
      } else {
      return "";
      }
	    }

  /**
   * Concatenates the given context with the given XPath: absolute XPaths are prefixed with the context path and
   * relative location steps following a "/" are prefixed with the context path as well. It does not check whether
   * the context node is the first node of the XPath. Only simple context node paths are allowed.
   *
   * @param contextPath context path to prefix the XPath with, it must be an absolute, simple path (see
   *          SIMPLE_XPATH_PATTERN)
   * @param xPath XPath to prefix with the context path
   * @return full XPath
   * @throws IllegalArgumentException if the context path is not a simple, absolute path
   */
  public static String mergeContextPathWithXPath(String contextPath, String xPath) {
    if (StringUtil.isNotSet(contextPath)) {
      return xPath;
    }
    // The context must be a simple, absolute path because its text is pasted into the expression
    // and used in a regex replacement.
    if (isSimplePath(contextPath) && contextPath.startsWith("/")) {
      String result = xPath;
      if (xPath.startsWith("/")) {
        // A leading absolute path is prefixed directly. "/a/b" becomes "/root/a/b", and the regex
        // below then finds nothing more to change in it.
        result = contextPath + xPath;
      }
      String replacement = contextPath.substring(1) + "/";
      // A "/" is treated as the start of an absolute path when the character before it is not a
      // word character, '/', ']' or ')'. The context steps are inserted after it. Example: context
      // "/root", xPath "x | /a" gives "x | /root/a".
      return result.replaceAll("([^\\w/\\]\\)]/)([\\w])", "$1" + replacement + "$2");
    } else {
      throw new IllegalArgumentException("contextPath must be a simple, absolute path");
    }
}

}

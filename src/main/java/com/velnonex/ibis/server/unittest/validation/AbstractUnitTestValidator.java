/*
 * Runs one breakpoint check in a unit test and turns the raw check into a pass/fail answer. The
 * setters are called first, and they decide whether validate reads the data stream or a named
 * workflow variable. The data stream can be narrowed by an XPath, and the selected nodes are sent
 * by kind to the abstract doValidate* hooks. The result is then weighed against
 * validationShouldFail. Failures are reported by writing an error element to the output stream.
 */
package com.velnonex.ibis.server.unittest.validation;

import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.unittest.interfaces.UnitTestValidator;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.variable.VariableValue;
import com.velnonex.ibis.utils.xpath.XPathResult;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public abstract class AbstractUnitTestValidator implements UnitTestValidator {

	private final static IBISTracer Tracer = IBISTracer.getTracer( AbstractUnitTestValidator.class );

	/**
	 * Stays null until setNamespaceMap is called, and is passed as-is to XPathResult when an XPath
	 * is evaluated.
	 */
	private Map<String, String> namespaceMap;


	/**
	 * When true, the hook's result is inverted: a failed check counts as a pass.
	 */
	private boolean validationShouldFail = false;
	/**
	 * If this and validationOnVariable are both true, only the data stream is checked, because
	 * validate tests this flag first.
	 */
	private boolean validationOnDataStream = false;
	private boolean validationOnVariable = false;
	/**
	 * When StringUtil.isSet reports this unset, no XPath is applied and the whole stream goes to
	 * doValidateDataStream.
	 */
	private String dataStreamXPath = "";
	private String variableName = "";
	private String xPathVersion = "1.0";


	/**
	 * Examples: valid=true with shouldFail=false returns true; valid=false with shouldFail=true
	 * returns true; valid=true with shouldFail=true writes an error and returns false; valid=false
	 * with shouldFail=false returns false and writes nothing more here.
	 */
	@Override
	public boolean validate( InputStream inputStream,
			IBISPropertyHandler wfVariables,
			WorkflowData workflow,
			OutputStream outputStream ) {
		boolean valid;

		if ( isValidateDataStream() ) {
			// validate data stream
			valid = validateDataStream( inputStream, wfVariables, outputStream );
		} else if ( isValidateVariable() ) {
			// read variable and validate variable
			VariableValue variable = UnitTestValidatorUtil.getVariableValue( getVariableName(), workflow, wfVariables, outputStream );
			valid = validateVariable( variable, wfVariables, outputStream );
		} else {
			// break point does not validate data stream nor variable.
			setErrorValidationNotSet( outputStream );
			// Returns before the shouldFail inversion, so a validator with neither source set
			// fails even when failure is expected.
			return false;
		}

		if ( Tracer.isDebugEnabled() ) {
			Tracer.debug( "validate(): validation result=" + valid + " (should fail: " + validationShouldFail() + ")" );
		}

		// Only this mismatch writes its own error, because an unexpected failure has already been
		// reported by the hook.
		if ( valid && validationShouldFail() ) {
			// we expect the validation to fail!
			setErrorValidationSuccessButShouldFail( outputStream );
			return false;
		}
		// validation result should be correct
		return ( valid != validationShouldFail() );
	}


	private boolean validateVariable( VariableValue variableValue,
			IBISPropertyHandler wfVariables,
			OutputStream outputStream ) {
		if ( Tracer.isDebugEnabled() ) {
			Tracer.debug( "validateVariable()" );
		}
		// A missing variable is a failed check, so with validationShouldFail set it makes validate
		// return true.
		if ( variableValue == null ) {
			// variable is not filled!
			if ( Tracer.isDebugEnabled() ) {
				Tracer.debug( "validateVariable(): variable not set!" );
			}
			return false;
		}
		return doValidateVariable( variableValue, wfVariables, outputStream );
	}


	private boolean validateDataStream( InputStream inputStream,
			IBISPropertyHandler wfVariables,
			OutputStream outputStream ) {
		if ( Tracer.isDebugEnabled() ) {
			Tracer.debug( "validateDataStream(validate data stream)" );
		}
		// XPath mode parses the stream into a document, and any VelnonexException from parsing or
		// evaluation is reported here rather than thrown.
		if ( StringUtil.isSet( getDataStreamXPath() ) ) {
			if ( Tracer.isDebugEnabled() ) {
				Tracer.debug( "validateDataStream(validate data stream on an xpath)" );
			}

			try {
				XPathResult result = new XPathResult( XmlUtil.getDocument( inputStream ),
						getNamespaceMap(),
						getDataStreamXPath(),
						wfVariables,
						getXPathVersion() );

				return doValidateXPathResult( result, wfVariables, outputStream );
			} catch ( VelnonexException e ) {
				Tracer.error( "validateDataStream()", e );
				setError( e.getFormattedMessageForLog(), outputStream );
				return false;
			}
		}
		return doValidateDataStream( inputStream, wfVariables, outputStream );
	}


	/**
	 * Sends each result kind to its hook. A list is checked item by item and the results are
	 * combined with AND, so an empty list counts as valid. An empty result is invalid.
	 */
	private boolean doValidateXPathResult( XPathResult result,
			IBISPropertyHandler wfVariables,
			OutputStream outputStream ) throws VelnonexException {
		if ( result.isList() ) {
			if ( Tracer.isDebugEnabled() ) {
				Tracer.debug( "doCompareValidation(): xpath result is a list" );
			}

			boolean valid = true;
			List<XPathResult> resultList = result.getListValuesAsResultObjects();
			for ( XPathResult innerResult : resultList ) {
				// The non-short-circuit &= runs every item even after one fails, so each failing
				// item writes its own error.
				valid &= doValidateXPathResult( innerResult, wfVariables, outputStream );
			}

			return valid;
		} else if ( result.isDocument() ) {
			if ( Tracer.isDebugEnabled() ) {
				Tracer.debug( "compareResult(validate xpath document)" );
			}
			return doValidateXPathDocument( result.getDocumentValue(), wfVariables, outputStream );
		} else if ( result.isElement() ) {
			if ( Tracer.isDebugEnabled() ) {
				Tracer.debug( "compareResult(validate xpath element)" );
			}
			return doValidateXPathElement( result.getElementValue(), wfVariables, outputStream );
		} else if ( result.isAttribute() ) {
			if ( Tracer.isDebugEnabled() ) {
				Tracer.debug( "compareResult(validate xpath attribute)" );
			}
			return doValidateXPathAttribute( result.getAttributeValue(), wfVariables, outputStream );
		} else if ( result.isNode() ) {
			if ( Tracer.isDebugEnabled() ) {
				Tracer.debug( "compareResult(validate xpath node)" );
			}
			return doValidateXPathNode( result.getNodeValue(), wfVariables, outputStream );
		} else {
			if ( Tracer.isDebugEnabled() ) {
				Tracer.debug( "compareResult(xpath result is empty)" );
			}
			// no data at xpath available!
		}
		// Reached only when the XPath selected nothing.
		return false;
	}


	/**
	 * Wraps the message as the text of an "error" element and writes it to the output stream.
	 */
	protected void setError( String errorMessage, OutputStream outputStream ) {
		Element errorElement = DocumentHelper.createElement( "error" );
		errorElement.setText( errorMessage );
		UnitTestValidatorUtil.write( errorElement, outputStream );
	}


	public void setValidationShouldFail( boolean shouldFail ) {
		this.validationShouldFail = shouldFail;
	}


	public boolean validationShouldFail() {
		return validationShouldFail;
	}

	public Map<String, String> getNamespaceMap() {
		return namespaceMap;
	}

	public String getVariableName() {
		return variableName;
	}

	public String getXPathVersion() {
		return xPathVersion;
	}


	public boolean isValidateDataStream() {
		return validationOnDataStream;
	}


	public boolean isValidateVariable() {
		return validationOnVariable;
	}


	public String getDataStreamXPath() {
		return dataStreamXPath;
	}


	public void setDataStreamXPath( String xPath ) {
		this.dataStreamXPath = xPath;
	}


	public void setNamespaceMap( Map<String, String> namespaces ) {
		this.namespaceMap = namespaces;
	}

	public void setValidationOnDataStream( boolean useDataStream ) {
		this.validationOnDataStream = useDataStream;
	}

	public void setValidationOnVariable( boolean useVariable ) {
		this.validationOnVariable = useVariable;
	}


	public void setVariableName( String variableName ) {
		this.variableName = variableName;
	}


	public void setXPathVersion( String version ) {
		this.xPathVersion = version;
	}


	/**
	 * Receives the unparsed input stream and is used only when no XPath is set.
	 */
	protected abstract boolean doValidateDataStream( InputStream inputStream,
			IBISPropertyHandler wfVariables,
			OutputStream outputStream );


	/**
	 * Called only with a non-null variable value.
	 */
	protected abstract boolean doValidateVariable( VariableValue variableValue,
			IBISPropertyHandler wfVariables,
			OutputStream outputStream );


	/**
	 * The XPath hooks may throw VelnonexException, and validateDataStream turns it into an error
	 * output and a false result.
	 */
	protected abstract boolean doValidateXPathNode( Node nodeValue,
			IBISPropertyHandler wfVariables,
			OutputStream outputStream ) throws VelnonexException;


	protected abstract boolean doValidateXPathAttribute( Attribute attributeValue,
			IBISPropertyHandler wfVariables,
			OutputStream outputStream ) throws VelnonexException;


	protected abstract boolean doValidateXPathElement( Element elementValue,
			IBISPropertyHandler wfVariables,
			OutputStream outputStream ) throws VelnonexException;


	protected abstract boolean doValidateXPathDocument( Document documentValue,
			IBISPropertyHandler wfVariables,
			OutputStream outputStream ) throws VelnonexException;


	/**
	 * Writes the error for a check that passed while validationShouldFail was set.
	 */
	protected abstract void setErrorValidationSuccessButShouldFail( OutputStream outputStream );


	/**
	 * Writes the error for a validator with neither data stream nor variable selected.
	 */
	protected abstract void setErrorValidationNotSet( OutputStream outputStream );

}

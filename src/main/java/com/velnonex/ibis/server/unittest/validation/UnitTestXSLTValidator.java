/*
 * Validates workflow data by running it through an XSLT stylesheet and treating the transformation
 * result as the verdict. The public validate checks that a stylesheet is present and then defers
 * to the base class, which takes its source settings (data stream, XPath, variable) from the
 * breakpoint constructor. The overridden hooks turn each kind of source into an input stream for
 * doTransformation. transform writes the XSLT output into the caller's output stream and parses it
 * back. doTransformation fails the test when that result is absent or has an error element at its
 * root or directly below it.
 */
package com.velnonex.ibis.server.unittest.validation;

import com.velnonex.ibis.plugins.xslt.IBISXMLXMLConverter;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.unittest.model.UnitTestBreakPointXSLTValidation;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.ISFastProperties;
import com.velnonex.ibis.utils.ISProperties;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.variable.VariableValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.DocumentSource;

public class UnitTestXSLTValidator extends AbstractUnitTestValidator {

    private static final IBISTracer Tracer = IBISTracer.getTracer( UnitTestXSLTValidator.class );

    private static final String ELEMENT_NAME_ERROR = "error";

    /**
     * Null until a stylesheet is set or parsed; while it is null, validate skips and returns
     * false.
     */
    private Document xsltDocument = null;

    public UnitTestXSLTValidator( Document xsltDocument ) {
        setXSLTDocument( xsltDocument );
    }

    public UnitTestXSLTValidator( UnitTestBreakPointXSLTValidation validation ) {
        // These settings are taken over as given. The stylesheet comes from its text form, so an
        // empty or unparsable script leaves the validator without a stylesheet.
        setValidationOnDataStream( validation.getUseDataStream() );
        setDataStreamXPath( validation.getXPath() );
        setValidationOnVariable( validation.getUseVariable() );
        setVariableName( validation.getVariableName() );
        setXSLTDocument( validation.getXsltScript() );
    }

    @Override
    public boolean validate( InputStream inputStream, IBISPropertyHandler wfVariables, WorkflowData workflow, OutputStream outputStream ) {
        if( isXSLTDocumentSet() ) {
            return super.validate( inputStream, wfVariables, workflow, outputStream );
        } else {
            Tracer.warn( "validate(): validation skipped. XSLT document not set!" );
            setError( IBISUtilsHandler.getErrorLangString( "UnitTestXSLTValidator.Validation.Skipped" ), outputStream );
        }

        return false;
    }

    @Override
    protected boolean doValidateVariable( VariableValue variableValue, IBISPropertyHandler wfVariables, OutputStream outputStream ) {
        // The variable's string value is converted to bytes with the platform default charset and
        // fed to the stylesheet as its input document.
        ByteArrayInputStream inputDocument = new ByteArrayInputStream( variableValue.getValue().getStringValue().getBytes() );
        return doTransformation( inputDocument, wfVariables, outputStream );
    }

    @Override
    protected boolean doValidateDataStream( InputStream inputStream, IBISPropertyHandler wfVariables, OutputStream outputStream ) {
        return doTransformation( inputStream, wfVariables, outputStream );
    }

    @Override
    protected boolean doValidateXPathAttribute( Attribute attributeValue, IBISPropertyHandler wfVariables, OutputStream outputStream )
            throws VelnonexException {
        // Only whole documents or elements can be transformed; an attribute or a plain node
        // selected by the XPath raises an error instead.
        throw new VelnonexException( "Attribute found. Cannot transform an attribute!" );
    }

    @Override
    protected boolean doValidateXPathDocument( Document inputDocument, IBISPropertyHandler wfVariables, OutputStream outputStream )
            throws VelnonexException {

        return doTransformation( XmlUtil.documentToInputStream( inputDocument ), wfVariables, outputStream );
    }

    @Override
    protected boolean doValidateXPathElement( Element inputElement, IBISPropertyHandler wfVariables, OutputStream outputStream ) throws VelnonexException {
        // The element is detached so it can become the root of a new document, which removes it
        // from the document it came from.
        Document document = DocumentHelper.createDocument( (Element) inputElement.detach() );
        return doValidateXPathDocument( document, wfVariables, outputStream );
    }

    @Override
    protected boolean doValidateXPathNode( Node nodeValue, IBISPropertyHandler wfVariables, OutputStream outputStream ) throws VelnonexException {
        throw new VelnonexException( "Node found. Cannot transform a node!" );
    }

    private boolean doTransformation( InputStream inputStream, IBISPropertyHandler wfVariables, OutputStream outputStream ) {
        Document doc = transform( inputStream, wfVariables, outputStream );

        //Test XSLTOutput for Error elements, indicating an error during transformation
        if( doc == null ) {
            return false;
        }

        Element root = doc.getRootElement();

        if( root == null ) {
            return false;
        }

        // Name checks ignore case, so both error and ERROR fail the test.
        if( root.getName().equalsIgnoreCase( ELEMENT_NAME_ERROR ) ) {
            return false;
        }

        boolean valid = true;

        // Only direct children of the root are checked, so <result><error/></result> fails while
        // an error element nested one level deeper does not.
        List<Element> childList = root.elements();

        for( Element child : childList ) {
            if( child == null ) {
                continue;
            }

            if( child.getName().equalsIgnoreCase( ELEMENT_NAME_ERROR ) ) {
                valid = false;
                break;
            }
        }

        return valid;
    }

    private Document transform( InputStream inputStream, IBISPropertyHandler wfVariables, OutputStream outputStream ) {
        ISProperties properties = new ISFastProperties();
        IBISXMLXMLConverter converter = new IBISXMLXMLConverter();
        ByteArrayInputStream in = null;

        try {
            // The stylesheet output is written straight into the caller's stream, which must be a
            // ByteArrayOutputStream because its bytes are read back below for parsing. The
            // transformation properties start empty.
            converter.transform( "com.saxonica.config.EnterpriseTransformerFactory", properties, wfVariables, inputStream, new DocumentSource(
                getXSLTDocument() ), outputStream, false );
            in = new ByteArrayInputStream( ( (ByteArrayOutputStream) outputStream ).toByteArray() );
            return XmlUtil.getDocument( in );
        } catch( VelnonexException e ) {
            Tracer.error( "transform()", e );
            // On failure an error element is written to the same stream and null is returned,
            // which doTransformation treats as invalid.
            setError( e.getFormattedMessageForLog(), outputStream );
        } finally {
            if( in != null ) {
                try {
                    in.close();
                } catch( IOException e ) {
                    Tracer.error( "transform()", e );
                }
            }
        }

        return null;
    }

    @Override
    protected void setErrorValidationSuccessButShouldFail( OutputStream outputStream ) {
        // no output
    }

    @Override
    protected void setErrorValidationNotSet( OutputStream outputStream ) {
        setError( IBISUtilsHandler.getErrorLangString( "UnitTestXSLTValidator.ValidationNotSet" ), outputStream );
    }

    public Document getXSLTDocument() {
        return xsltDocument;
    }

    public boolean isXSLTDocumentSet() {
        return getXSLTDocument() != null;
    }

    public void setXSLTDocument( Document xsltDocument ) {
        this.xsltDocument = xsltDocument;
    }

    public void setXSLTDocument( String xsltDocument ) {
        // Blank text leaves any current stylesheet untouched; a parse error is only logged and
        // also keeps the previous value.
        if( StringUtil.isNotSet( xsltDocument ) ) {
            return;
        }

        try {
            setXSLTDocument( XmlUtil.getDocument( new StringReader( xsltDocument ) ) );
        } catch( VelnonexException e ) {
            Tracer.error( "setXSLTDocument()", e );
        }
    }
}

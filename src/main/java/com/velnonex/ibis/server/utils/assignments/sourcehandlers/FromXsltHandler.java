/*
 * Produces an assignment source value by running an XSL transformation. getSourceValueInternal
 * picks the transformation input, which is either the data stream or the node selected by an XPath
 * expression. It then parses the stylesheet text, chooses which workflow system properties become
 * stylesheet parameters, and runs IBISXMLXMLConverter into an in-memory buffer. The output is
 * decoded with the stylesheet's output encoding and stored as a string, and output starting with
 * an XML declaration is also parsed into a document. Failures in choosing the source, parsing the
 * stylesheet, transforming or decoding are rethrown as VelnonexException with an XSLT or
 * sub-language fault constant.
 */
package com.velnonex.ibis.server.utils.assignments.sourcehandlers;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.ELConstants;
import com.velnonex.ibis.configuration.xslt.XsltUtil;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.plugins.xslt.IBISXMLXMLConverter;
import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.server.utils.assignments.AssignmentSourceValue;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.workflow.assignments.from.FromXslt;
import com.velnonex.ibis.utils.xpath.WorkflowXPathUtil;
import com.velnonex.ibis.utils.xpath.XPathResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class FromXsltHandler extends AbstractAssignmentSourceHandler<FromXslt> {

    private static final IBISTracer Tracer = IBISTracer.getTracer(FromXsltHandler.class);


    /**
     * @param from
     * @param params 
     * @param executionData 
     */
    protected FromXsltHandler(FromXslt from, AssignmentSourceParams params, AssignmentExecutionData executionData) {
        super(from, params, executionData);
    }

    
    /**
     * @see com.velnonex.ibis.server.utils.assignments.sourcehandlers.AbstractAssignmentSourceHandler#getSourceValueInternal()
     */
    @Override
    protected AssignmentSourceValue getSourceValueInternal() throws VelnonexException {
        AssignmentSourceValue assignmentSourceValue = new AssignmentSourceValue();
        String stylesheetContent = getFrom().getStylesheetContent();
        // With no stylesheet content the method returns an empty source value and does nothing
        // else, so callers see it as missing data.
        if (StringUtil.isSet(stylesheetContent)) {
            String transformationSourceXPath = getFrom().getTransformationSourceXPath();

            // prepare properties for xsl transformation:
            IBISPropertyHandler xsltProperties = new IBISPropertyHandler();

            // prepare stream of the data to transform:
            InputStream transformationSrcInputStream = null;
            // The data stream flag wins over an XPath. If neither is given, the input stream stays
            // null and is passed to the converter as null.
            if(getFrom().isTransformationSourceUseDataStream()) {
                try {
                    transformationSrcInputStream = getDataStream().getInputStream();
                } catch (VelnonexException e) {
                    throw new VelnonexException(ELConstants.FAULT_XSLT_INVALID_SOURCE.toString(), e);
                }
            }
            else if (StringUtil.isSet(transformationSourceXPath)){
                // This empty document serves as context for evaluating the XPath, whose variables
                // come from the workflow system properties. It stays the transformation input when
                // the XPath selects a node that is neither an element nor a document, such as an
                // attribute or text node.
                Document transformationSrcDoc = DocumentHelper.createDocument();
                
                String xPathVersion = getXPathVersion();
                
                XPathResult xPathResult = WorkflowXPathUtil.createXPathResult(transformationSrcDoc,
                    getAssignments().getNamespaces(), transformationSourceXPath, getWorkflowSystemProperties(), xPathVersion);
                Object xPathResultObject = xPathResult.getObject();
                
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getting the XSLT source: result of evaluating XPath " + xPathVersion + " expression '"
                        + transformationSourceXPath + "': " + StringUtil.getStringValueForTrace(xPathResultObject));
                }
                
                if (xPathResultObject instanceof Node) {
                    Node node = (Node) xPathResultObject;
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        // The element is cloned so the selected variable's tree is not changed
                        // when the element becomes the root of a new document.
                        final Element rootElement = (Element) node.clone();
                        transformationSrcDoc = DocumentHelper.createDocument(rootElement);
                    } else if (node.getNodeType() == Node.DOCUMENT_NODE) {
                        transformationSrcDoc = (Document) node;
                    }
                } else {
                    // Any result that is not a node is rejected as an invalid XSLT source,
                    // including a string, a number, a boolean or null.
                    throw new VelnonexException(ELConstants.FAULT_XSLT_INVALID_SOURCE.toString(), new VelnonexException(
                        "VariableMappingErrorInvalidXSLTSource"));
                }

                transformationSrcInputStream = XmlUtil.documentToInputStream(transformationSrcDoc);
            }
            Document stylesheetDocument;
            try {
                // The stylesheet is parsed into a document first, so a syntax error becomes a
                // sub-language fault and its declared output encoding can be read when the result
                // is decoded.
                stylesheetDocument = XmlUtil.parseTextAsDocument(stylesheetContent);
            } catch (Exception e) {
                throw new VelnonexException(ELConstants.FAULT_SUB_LANGUAGE_EXECUTION_FAULT.toString(),
                    VelnonexException.newInstanceWithUnlocalizedMsg("error parsing stylesheet: " + e.getMessage()));
            }
            InputStream scriptStream = XmlUtil.documentToInputStream(stylesheetDocument);
            ByteArrayOutputStream targetStream = new ByteArrayOutputStream();

            // do the transformation
            String transformerFactory = getFrom().getTransformerFactory();
            IBISXMLXMLConverter converter = new IBISXMLXMLConverter();
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("doing xsl transformation...");
            }
            
            try {
                IBISPropertyHandler xsltParamValues = getWorkflowSystemProperties();
                // By default every workflow system property is offered as a parameter. When the
                // all-variables flag is off and a used-parameter list exists, only the listed
                // names that currently have a value are passed. Names without a value are traced
                // and skipped rather than failing the transformation.
                if (!getFrom().isSetAllVariablesAsTransformerParams()
                    && (getFrom().getUsedParams() != null)) {
                	xsltParamValues = new IBISPropertyHandler();
                	for (String paramName : getFrom().getUsedParams()) {
                		IBISProperty paramValueProperty = getWorkflowSystemProperties().get(paramName);
                		if (paramValueProperty != null) {
                			xsltParamValues.setProperty(paramValueProperty);
                		} else {
                			Tracer.debugf("XSLT param '%s' will not be set: No corresponding workflow variable value is set;"
                				+ " workflow=%s, module=%s", paramName, getWorkflowName(), getModuleName()); 
                		}
                	}
                }
                converter.transform(
                    transformerFactory, xsltProperties, xsltParamValues, 
                    transformationSrcInputStream, 
                    new StreamSource(scriptStream), targetStream);
            } catch (VelnonexException e) {
                throw new VelnonexException(ELConstants.FAULT_SUB_LANGUAGE_EXECUTION_FAULT.toString(), e);
            }
            finally {
            	IBISPluginStreamUtils.close(transformationSrcInputStream);
            	IBISPluginStreamUtils.close(scriptStream);
            }
            String scriptOutput;
            try {
                // The bytes written by the transformer are decoded with the encoding the
                // stylesheet declares for its output. An unknown encoding name becomes a
                // sub-language fault.
                scriptOutput = targetStream.toString(XsltUtil.getOutputEncoding(stylesheetDocument));
            } catch (UnsupportedEncodingException e1) {
                throw new VelnonexException(ELConstants.FAULT_SUB_LANGUAGE_EXECUTION_FAULT.toString(), e1);
            }
            assignmentSourceValue.setStringValue(scriptOutput);
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("transformation returned:\n"
                    + StringUtil.getStringValueForTrace(assignmentSourceValue.getStringValue()));
            }
            // Only output that begins exactly with an XML declaration is treated as a document.
            // Leading whitespace, or a root element with no declaration, leaves it a plain string.
            if (assignmentSourceValue.getStringValue().startsWith("<?xml")) {
                try {
                    // TODO:  do we still need this catch block at all?
                    boolean copyOfDocNeeded = false;
                    // The document is parsed fresh from the output string and is not shared with
                    // anything else, so no copy is requested.
                    assignmentSourceValue.setDocumentValue(XmlUtil.getDocument(
                        new StringReader(assignmentSourceValue.getStringValue())), copyOfDocNeeded);
                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("transformation result is document "
                            + StringUtil.getStringValueForTrace(assignmentSourceValue.getDocumentValue()));
                    }
                } catch (Exception ex) {
                    Tracer.debug("output cannot be parsed as xml:" + ex);
                    // If the output looks like XML but does not parse, the value is cleared
                    // entirely rather than kept as a string, so the caller gets an empty value.
                    assignmentSourceValue.clearValue();
                }
            }
        }
        return assignmentSourceValue;
    }

}

/*
 * Base for handlers whose source is a data stream. getDataStreamSourceData picks the stream's
 * representation by content type: raw binary, parsed XML narrowed by the XPath, or decoded text.
 * It checks for emptiness once before processXPath and once after, each with its own message key,
 * so a fault shows whether the stream itself or the XPath selection was empty. Both checks are
 * skipped when missing data is ignored.
 */
package com.velnonex.ibis.server.utils.assignments.sourcehandlers;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.ELConstants;
import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.server.utils.assignments.AssignmentSourceValue;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;

public abstract class AbstractFromDataStreamHandler<T extends I_SingleAssignment.From> extends AbstractAssignmentSourceHandler<T> {

    private static final IBISTracer Tracer = IBISTracer.getTracer(AbstractFromDataStreamHandler.class);

    protected AbstractFromDataStreamHandler(T from, AssignmentSourceParams params, AssignmentExecutionData executionData) {
        super(from, params, executionData);

    }

    /**
     * depending on the given content type, the binary data, the XML document
     * or the string value of the data stream is used as source value; the
     * XPath is then applied to it
     * 
     * @param contentType
     * @param contentEncoding
     * @param xPath
     * @return the source value
     * @throws VelnonexException
     */
    protected AssignmentSourceValue getDataStreamSourceData(String contentType, String contentEncoding, String xPath) throws VelnonexException {
        AssignmentSourceValue assignmentSourceValue = new AssignmentSourceValue();
        
        // Content types are matched exactly with equals. A value such as "text/xml;
        // charset=UTF-8", or one in other letter case, falls through to the error branch, and a
        // null content type throws NullPointerException.
        if (contentType.equals("application/octet-stream")) {
            // Binary values get no XPath string, so processXPath leaves them unchanged.
            assignmentSourceValue.setUseDataStreamBinaryData();
        } else if (contentType.equals("text/xml")) {
            // The XPath is only attached for XML, so only XML values are narrowed by it.
            assignmentSourceValue.setXPathString(xPath);            
            setDataStreamXMLAsSourceValueDocument(assignmentSourceValue);
        } else if (contentType.equals("text/plain")) {
            // The stream is decoded with the given contentEncoding before being used as a string.
            String dataStreamStringValue = getDataStream().getStringValue(contentEncoding);
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("src inputdatastream: setting string value to " + StringUtil.getStringValueForTrace(dataStreamStringValue));
            }
            assignmentSourceValue.setStringValue(dataStreamStringValue);            
        } else {
            throw new VelnonexException("No contentType set for input data stream");
        }

        // Catches an empty stream before any XPath is applied, with a key that names the stream
        // rather than the XPath.
        if (assignmentSourceValue.isEmpty() && !isIgnoreMissingFromData()) {
            throw new VelnonexException(ELConstants.FAULT_SELECTION_FAILURE.toString(), new VelnonexException("VariableMappingInputDataStreamValueEmpty"));
        }

        processXPath(assignmentSourceValue);

        // processXPath may clear the value when nothing matched, so emptiness is checked again,
        // and this message names the failing XPath.
        if (assignmentSourceValue.isEmpty() && !isIgnoreMissingFromData()) {
            throw new VelnonexException(
                    ELConstants.FAULT_SELECTION_FAILURE.toString(),
                    new VelnonexException("VariableMappingInputDataStreamXPathResultEmpty", xPath));
        }

        return assignmentSourceValue;
    }

}

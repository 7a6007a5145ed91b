/*
 * Writes an assignment's source value into the input data stream reached through getDataStream().
 * assignValueToTargetInternal chooses one path: a null-target request clears the stream wholly or
 * only the XPath-selected nodes, a target XPath merges the value into the parsed stream document,
 * and otherwise a document, property or string source replaces the stream content using the
 * target's content encoding. On both XPath paths the stream document is fetched, changed in place
 * and then written back with setDocumentValue.
 */
package com.velnonex.ibis.server.utils.assignments.targethandlers;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.ELConstants;
import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.server.utils.assignments.AssignmentHandler;
import com.velnonex.ibis.server.utils.assignments.AssignmentHandlerParams;
import com.velnonex.ibis.server.utils.assignments.AssignmentSourceValue;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.workflow.assignments.to.ToInputDataStream;
import com.velnonex.ibis.utils.xpath.XPathResult;

import org.dom4j.Document;

/**
 * Assignment target handler for {@link ToInputDataStream To Elements}
 */
public class ToInputDataStreamHandler extends AbstractAssignmentTargetHandler<ToInputDataStream> {

    /** Tracer of this type */
    private static final IBISTracer Tracer = IBISTracer.getTracer(ToInputDataStreamHandler.class);

    protected ToInputDataStreamHandler(ToInputDataStream to, AssignmentHandlerParams params,
                          AssignmentExecutionData executionData) {

        super(to, params, executionData);
    }

    @Override
    protected void assignValueToTargetInternal(AssignmentSourceValue assignmentSourceValue) throws VelnonexException {

        // A null-target request takes precedence over any source value and over the XPath path;
        // content is removed and nothing is assigned.
        if (assignmentSourceValue.isTargetSetNull()) {
            deleteFullOrPartialDataStreamContent(getTo());
            return;
        }

        // With a target XPath the source is placed at the selected node inside the existing stream
        // document instead of replacing the whole stream.
        if (StringUtil.isSet(getTo().getXPath())) {
            applyTargetInputDataStreamXPath(getTo().getXPath(), assignmentSourceValue);
        } else {
            String encoding = getTo().getContentEncoding();

            // When the source asks for the stream's binary data to be used, this branch writes
            // nothing and the stream keeps its current content.
            if (!assignmentSourceValue.isUseDataStreamBinaryData()) {

                // Sources are checked in a fixed order (document, then property, then string), and
                // the first non-null one is assigned.
                if (assignmentSourceValue.getDocumentValue() != null) {
                    boolean copyOfDocNeeded = assignmentSourceValue.isCopyOfDocumentValueNeeded();

                    // check if current InputDataStream document and source value Document are identical because
                    // we might get a Document for the same cached instance as the stream document and we want to
                    // avoid cloning it
                    if (getDataStream().isDocumentValueCached() &&
                        getDataStream().getDocumentValue() == assignmentSourceValue.getDocumentValue()) {
                        // This is an identity test on the instance, not an equality test; when the
                        // source is the very document the stream already caches, the clone is
                        // skipped.
                        copyOfDocNeeded = false;
                    }
                    Document docToAssign = assignmentSourceValue.getDocumentValue();
                    if (copyOfDocNeeded) {
                        Tracer.debug("creating copy of source value document before assigning it");
                        // The clone keeps later changes to the stream document from reaching the
                        // source's Document.
                        docToAssign = (Document) docToAssign.clone();
                    }
                    getDataStream().setDocumentValue(docToAssign);

                } else if (assignmentSourceValue.getPropertyValue() != null) {
                    setModuleInput(assignmentSourceValue.getPropertyValue(), encoding);
                } else {
                    if (assignmentSourceValue.getStringValue() != null) {
                        getDataStream().setStringValue(assignmentSourceValue.getStringValue(), encoding);
                    } else {
                        // A source with no string value still resets the stream, to an empty
                        // string in the target encoding.
                        getDataStream().setStringValue("", encoding);
                    }
                }
            }
        }
    }

    /**
     * Without an XPath the whole stream is emptied; with one, only the nodes the XPath selects are
     * removed.
     */
    private void deleteFullOrPartialDataStreamContent(ToInputDataStream toIDS) throws VelnonexException {
        if(StringUtil.isNotSet(toIDS.getXPath())) {
            getDataStream().setEmptyValue();
        } else {
            // XPath case:
            // -> get document and apply xpath
            Document dataStreamDocumentValue = getDataStreamDocumentValue();
            // no pre-processing needed and no need to assign any value
            // -> we only need to deal with the xpath result
            XPathResult xPathResult = getXPathResult(toIDS.getXPath(), dataStreamDocumentValue);
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("result of evaluating target XPath '" + toIDS.getXPath() + "' (node(s) to be deleted): " +
                             StringUtil.getStringValueForTrace(xPathResult.getObject()));
            }
            // If the XPath selects the document itself or its root element, removing it would
            // leave no document, so the stream is emptied instead.
            if (xPathResultIsDocumentOrRoot(xPathResult, dataStreamDocumentValue)) {
                getDataStream().setEmptyValue();
            } else { // delete xPath result from document
                // Selected nodes are detached from the parsed document in place, and the changed
                // document is then set back on the stream.
                detachXPathResultNodesFromSameDocument(xPathResult, dataStreamDocumentValue);
                // update data stream document value
                getDataStream().setDocumentValue(dataStreamDocumentValue);
            }
        }
    }

    private void applyTargetInputDataStreamXPath(String xPath, AssignmentSourceValue assignmentSourceValue) throws VelnonexException {
        // Guard for the precondition that the caller passes a set XPath, as
        // assignValueToTargetInternal checks before calling.
        if (StringUtil.isNotSet(xPath)) {
            throw new IllegalArgumentException("XPath must be set");
        }

        try {
            // The document is parsed first; handleTargetXPath changes this same instance, which is
            // then stored back on the stream.
            Document dataStreamDocumentValue = getDataStreamDocumentValue();

            // process XPath and deal with source value using it
            handleTargetXPath(xPath, dataStreamDocumentValue, assignmentSourceValue);

            // update data stream document value
            getDataStream().setDocumentValue(dataStreamDocumentValue);
        } catch (TargetXPathException e) {
            // Each TargetXPathException type becomes its own message key; a wrong result document
            // is reported without the selection-failure fault, while empty, multi-node, non-node
            // and unknown results are all selection failures.
            switch (e.getType()) {
                case WRONG_XPATH_RESULT_DOCUMENT:
                    throw new VelnonexException("VariableMappingTargetInputDataStreamXPath.WrongResultDocument");
                case EMPTY_XPATH_RESULT:
                    throw new VelnonexException(ELConstants.FAULT_SELECTION_FAILURE.toString(),
                                              new VelnonexException("VariableMappingTargetInputDataStreamXPath.EmptyResult"));
                case MULTIPLE_NODES_XPATH_RESULT:
                    throw new VelnonexException(ELConstants.FAULT_SELECTION_FAILURE.toString(),
                                              new VelnonexException("VariableMappingTargetInputDataStreamXPath.MultipleNodesResult"));
                case NON_NODE_XPATH_RESULT:
                    throw new VelnonexException(ELConstants.FAULT_SELECTION_FAILURE.toString(),
                                              new VelnonexException("VariableMappingTargetInputDataStreamXPath.NonNodeResult"));
                default: {
                    throw new VelnonexException(ELConstants.FAULT_SELECTION_FAILURE.toString());
                }
            }
        }
    }

    /**
     * Provides the Document representation of the data stream's content that can be processed by the XPath expression
     * defined at the assignment's target data stream
     */
    private Document getDataStreamDocumentValue() throws VelnonexException {
        Document documentValue;
        try {
            // A parse failure is logged and rethrown as a mismatched-assignment fault, so a stream
            // that is not XML cannot be addressed by XPath or partly deleted.
            documentValue = getDataStream().getDocumentValue();
        } catch (VelnonexException e) {
            Tracer.error("processDataAssignments(): Can not parse document from input stream", e);
            throw new VelnonexException(ELConstants.FAULT_MISMATCHED_ASSIGNMENT_FAILURE.toString(), e);
        }
        // Runs on every retrieval, for both the assignment and the deletion path, and is given the
        // stream, the assignments and the XPath version; the method returns the document read
        // above.
        AssignmentHandler.adoptDataStreamDocumentNamespaces(getDataStream(),
                                                            getAssignments(),
                                                            getXPathVersion());
        return documentValue;
    }

    private void setModuleInput(IBISProperty inputProperty, String encoding) throws VelnonexException {

        // A null property is tolerated: it is only logged as a warning and the stream is left
        // unchanged.
        if (inputProperty == null) {
            Tracer.warn("setModuleInput: property is null");
            return;
        } else if (inputProperty.getType().equals(InternalDocumentProperty.class)) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("setModuleInput: set ISModuleInput to value from property [" +
                             StringUtil.getStringValueForTrace(inputProperty) + "]");
            }
            // special case: a DocumentProperty has been used to transfer data
            InternalDocumentProperty internalDocProp = (InternalDocumentProperty) inputProperty;
            // The property's input stream becomes the stream content directly, without going
            // through a string or Document form.
            getDataStream().setValueFromInputStream(internalDocProp.getInputStream());
        } else if (inputProperty.getType().equals(Document.class)) {
            // special case: the input property is of type "Document"
            // -> treat the Document representation as current module payload
            Document inputDocument = (Document) inputProperty.getValue();
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("setModuleInput: set ISModuleInput to document:\n" +
                             StringUtil.getStringValueForTrace(inputDocument));
            }
            // Unlike the document-source path in assignValueToTargetInternal, the property's
            // Document is set as is, without a clone.
            getDataStream().setDocumentValue(inputDocument);
        } else if (inputProperty.getType().equals(PasswordProperty.class) &&
                   ServerConfiguration.isRestrictedPasswordPropertyAccess()) {
            // Only PasswordProperty sources reach this check, and only when restricted password
            // access is configured; otherwise a password is written like any other string.
            throw new VelnonexException("VariableMappingErrorNoPasswordPropertyAccess", inputProperty.getName());
        } else {
            String inputString = inputProperty.getStringValue();
            if (Tracer.isDebugEnabled()) {
                // password values are not written to the trace
                String traceValue = inputProperty.getType().equals(PasswordProperty.class)
                        ? "******" : StringUtil.getStringValueForTrace(inputString);
                Tracer.debug("setModuleInput: set ISModuleInput to string '" +
                             traceValue +
                             "' (using encoding " + (encoding != null? encoding : "UTF-8") + ")");
            }
            getDataStream().setStringValue(inputString, encoding);
        }
    }
}

/*
 * Builds the source value of a single assignment and narrows it with an XPath. Subclasses
 * implement getSourceValueInternal. The final getSourceValue wraps that call and raises a
 * selection-failure fault on an empty result unless missing data is tolerated. Subclasses can load
 * the data stream's XML into the value with setDataStreamXMLAsSourceValueDocument, which records
 * whether the document is shared with the stream's cache, and then call processXPath. processXPath
 * turns the XPath result into a document, a string or a cleared value and reads that shared flag
 * to decide between detaching and cloning nodes. Configuration comes from the params and runtime
 * data from the execution data, through accessors.
 */
package com.velnonex.ibis.server.utils.assignments.sourcehandlers;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.ELConstants;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.configuration.workflowtool.assignments.AssignmentHelper;
import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.server.utils.assignments.AssignmentHandler;
import com.velnonex.ibis.server.utils.assignments.AssignmentSourceValue;
import com.velnonex.ibis.server.utils.assignments.DataStreamWrapper;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowPartnerLinks;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;
import com.velnonex.ibis.utils.xpath.WorkflowXPathUtil;
import com.velnonex.ibis.utils.xpath.XPathResult;
import com.velnonex.ibis.utils.xpath.XPathWrapper;

import java.util.List;

import javax.xml.validation.Schema;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.tree.tiny.TinyDocumentImpl;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * T is the concrete From type a subclass handles, so getFrom returns it already typed.
 */
public abstract class AbstractAssignmentSourceHandler<T extends I_SingleAssignment.From> implements AssignmentSourceHandler {
    
    private static final IBISTracer Tracer = IBISTracer.getTracer(AbstractAssignmentSourceHandler.class);
    
    /**
     * Description of where the assignment takes its data from.
     */
    private final T from;
    /**
     * Configuration of the assignment: namespaces, XPath version, variables and the two ignore
     * flags.
     */
    private final AssignmentSourceParams params;
    /**
     * Runtime state: the data stream and the module and workflow property handlers.
     */
    private final AssignmentExecutionData executionData;

    public AbstractAssignmentSourceHandler(T from, AssignmentSourceParams params, AssignmentExecutionData executionData) {
        this.from = from;
        this.params = params;
        this.executionData = executionData;
    }

    public T getFrom() {
        return from;
    }

    /**
     * Final, so no subclass can bypass the empty check that follows.
     */
    @Override
    public final AssignmentSourceValue getSourceValue() throws VelnonexException {
        AssignmentSourceValue sourceValue = getSourceValueInternal();
        // An empty value is only tolerated when ignoreMissingFromData is set; otherwise the caller
        // gets a selection-failure fault wrapping the "VariableMappingSrcNull" key.
        if (sourceValue.isEmpty() && !isIgnoreMissingFromData()) {
            throw new VelnonexException(ELConstants.FAULT_SELECTION_FAILURE.toString(), new VelnonexException("VariableMappingSrcNull"));
        }
        return sourceValue;
    }

    /**
     * Must not return null, because getSourceValue calls isEmpty on the result directly.
     */
    protected abstract AssignmentSourceValue getSourceValueInternal() throws VelnonexException;

    /**
     * Parses the data stream as XML and stores the document in the source value together with a
     * flag saying whether it must be copied before changes.
     */
    protected final void setDataStreamXMLAsSourceValueDocument(AssignmentSourceValue assignmentSourceValue) throws VelnonexException {
        Document documentValue = null;
        try {
            documentValue = getDataStream().getDocumentValue();
        } catch (VelnonexException e) {
            // A parse failure on an empty stream is swallowed, leaving documentValue null, so an
            // empty stream yields an empty value rather than a mismatch fault.
            if (!getDataStream().isEmpty()){
                // check, if stream seems to contain xml data but could not be parsed as XML
                Tracer.error("processDataAssignments(): Can not parse document from input stream", e);
                throw new VelnonexException(ELConstants.FAULT_MISMATCHED_ASSIGNMENT_FAILURE.toString(), e);
            }
        }
        // Namespace adoption needs a parsed document, so it is skipped when the stream was empty.
        if (documentValue != null ) {
            AssignmentHandler.adoptDataStreamDocumentNamespaces(getDataStream(), getAssignments(), getXPathVersion());
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("src data stream xml: " + StringUtil.getStringValueForTrace(documentValue));
        }
        boolean copyOfDocNeeded;
        // If a later From in the same assignments reads the input data stream, the cached document
        // stays shared, and the true flag stops processXPath from detaching nodes out of it.
        if (dataStreamDocumentShouldBeCached()) {
            // want to be able to read the InputDataStream again later
            copyOfDocNeeded = true;
        } else {
            // the document is not read again later, so the cached copy can be dropped
            copyOfDocNeeded = false;
            // With no later reader, the cache is dropped, so the source value owns the document
            // and processXPath may detach nodes from it.
            getDataStream().removeCachedDocumentValue();
        }
        assignmentSourceValue.setDocumentValue(documentValue, copyOfDocNeeded);
    }

    /**
     * checks whether the dataStreamDocument will be used later (caching it is
     * implicitly done in {@link DataStreamWrapper#getDocumentValue()})
     * @return <code>true</code> if the document should be cached
     */
    private boolean dataStreamDocumentShouldBeCached() {
        return AssignmentHelper.isInputDataStreamSourceUsedAfterGivenFrom(getAssignments(), getFrom());
    }

    /**
     * Configures the value's own XPath wrapper with the document, the assignment namespaces, the
     * workflow system properties as variables and the XPath version. It returns that same wrapper,
     * so the namespaces are merged into its existing map.
     */
    protected XPathWrapper prepareSourceValueXPathWrapper(AssignmentSourceValue assignmentSourceValue) {
        assignmentSourceValue.getXPathWrapper().setDocument(assignmentSourceValue.getDocumentValue());
        assignmentSourceValue.getXPathWrapper().getNamespaces().putAll(getAssignments().getNamespaces());
        assignmentSourceValue.getXPathWrapper().addVariableValues(getWorkflowSystemProperties());
        assignmentSourceValue.getXPathWrapper().setXPathVersion(getXPathVersion());
        return assignmentSourceValue.getXPathWrapper();
    }

    /**
     * Does nothing unless both an XPath string and a document are present, so string and binary
     * values pass through unchanged.
     */
    protected void processXPath(AssignmentSourceValue assignmentSourceValue) throws VelnonexException {
        if (!StringUtil.isNotSet(assignmentSourceValue.getXPathString()) && assignmentSourceValue.getDocumentValue() != null) {
            XPathWrapper xPathWrapper = prepareSourceValueXPathWrapper(assignmentSourceValue);
            XPathResult xPathResult = WorkflowXPathUtil.createXPathResult(xPathWrapper);
            Object xPathResultObject = xPathResult.getObject();
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("result of evaluating XPath " + xPathWrapper.getXPathVersion() + " expression '" + assignmentSourceValue.getXPathString() + "': "
                        + StringUtil.getStringValueForTrace(xPathResultObject) + (xPathResultObject != null ? " (Object of class " + xPathResultObject.getClass().getSimpleName() + ")" : ""));
            }
            // A null result clears the value, which callers then treat as empty.
            if (xPathResultObject == null) {
                // do nothing
                Tracer.debug("XPath result is null - doing nothing");
                assignmentSourceValue.clearValue();
                return;
            }
            // an empty list means that no node was matched by the XPath;
            // more than one node cannot be assigned
            if (xPathResultObject instanceof List) {
                // A non-empty list raises a selection failure; its size is put in the messages for
                // text() expressions.
                if (!((List<?>) xPathResultObject).isEmpty()) {
                    String resultCount = Integer.toString(((List) xPathResultObject).size());
                    Tracer.error("XPath returned multiple nodes (" + resultCount + " nodes)");

                    // Expressions ending in "/text()" get a more specific message key, with a
                    // separate key for XPath versions "2.0" and "3.1"; other lists get the generic
                    // key without a count.
                    if (assignmentSourceValue.getXPathString().endsWith("/text()")) {
                        if ("2.0".equals(xPathWrapper.getXPathVersion()) || "3.1".equals(xPathWrapper.getXPathVersion())) {
                            throw new VelnonexException(
                                    ELConstants.FAULT_SELECTION_FAILURE.toString(),
                                    new VelnonexException("VariableMappingMultipleNodesXPathResult.MultipleTextNodes.XPath2", assignmentSourceValue.getXPathString(), resultCount));
                        } else {
                            throw new VelnonexException(
                                    ELConstants.FAULT_SELECTION_FAILURE.toString(),
                                    new VelnonexException("VariableMappingMultipleNodesXPathResult.MultipleTextNodes", assignmentSourceValue.getXPathString(), resultCount));
                        }
                    } else {
                        throw new VelnonexException(ELConstants.FAULT_SELECTION_FAILURE.toString(), new VelnonexException("VariableMappingMultipleNodesXPathResult",
                                assignmentSourceValue.getXPathString()));
                    }
                } else {
                    Tracer.debug("XPath result is empty list - doing nothing");
                    assignmentSourceValue.clearValue();
                }
            } // a dom4j node: assign it according to its node type
            else if (xPathResultObject instanceof Node) {
                Node node = (Node) xPathResultObject;
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    // The encoding is taken from the node's own document, or from the source
                    // document when the node has none.
                    String encoding = (node.getDocument() != null) ? node.getDocument().getXMLEncoding() : assignmentSourceValue.getDocumentValue().getXMLEncoding();

                    boolean canDetachNode = false;
                    // Detaching is only allowed when the node belongs to this very source document
                    // and that document is not shared; otherwise the node is cloned so the shared
                    // document stays intact.
                    if (isSameDocumentObject(node, assignmentSourceValue.getDocumentValue())) {
                        // the node may only be taken out of the source document if that document needs no copy
                        canDetachNode = !assignmentSourceValue.isCopyOfDocumentValueNeeded();
                    }

                    Document docToAssign;
                    if (canDetachNode) {
                        docToAssign = DocumentHelper.createDocument((Element) node.detach());
                    } else {
                        docToAssign = DocumentHelper.createDocument((Element) node.clone());
                    }
                    // The wrapping document was just created here, so it never needs copying.
                    boolean newDocumentNeedsCopy = false; // our local document is always new here

                    assignmentSourceValue.setDocumentValue(docToAssign, newDocumentNeedsCopy);
                    // The encoding is set on the stored document after setDocumentValue, so it
                    // applies to the value actually kept.
                    assignmentSourceValue.getDocumentValue().setXMLEncoding(encoding);
                } else if (node.getNodeType() == Node.DOCUMENT_NODE) {
                    Document resultDoc = (Document) node;
                    boolean newDoc = false;
                    // The same document instance comes back when the whole document is selected;
                    // it then keeps its copy flag, while any other document is flagged true.
                    if (resultDoc == assignmentSourceValue.getDocumentValue()) {
                        // fast way out for assigning e.g. "/"
                        newDoc = assignmentSourceValue.isCopyOfDocumentValueNeeded();
                    } else {
                        newDoc = true; // resultDoc is a different instance than assignment-sourceValue.xmlDocument
                    }

                    assignmentSourceValue.setDocumentValue(resultDoc, newDoc);
                } else {
                    // simply set string value
                    assignmentSourceValue.setStringValue(node.getStringValue());
                }
            } // Saxon tree result of an XPath 2.0 expression
            else if (xPathResultObject instanceof TinyDocumentImpl) {
                String xmlResult = null;
                Document resultTreeBranch = null;

                // A Saxon tree is turned into a dom4j document by serializing it to a string and
                // parsing that text again. Processor(false) asks for no licensed Saxon features.
                TinyDocumentImpl tinyDocument = (TinyDocumentImpl) xPathResultObject;
                Processor processor = new Processor(false);
                Serializer serializer = processor.newSerializer();

                XdmNode xdmNode = new XdmNode(tinyDocument);
                try {
                    xmlResult = serializer.serializeNodeToString(xdmNode);
                } catch (SaxonApiException e) {
                    throw new VelnonexException("Error while serializing node to string: ", e.toString());
                }

                // An empty serialization leaves resultTreeBranch null, so the stored document
                // becomes null.
                if (StringUtil.isSet(xmlResult)) {
                    try {
                        Document tmpDoc = DocumentHelper.parseText(xmlResult);
                        resultTreeBranch = tmpDoc;
                    } catch (DocumentException e) {
                        throw new VelnonexException("Error while parsing text to a document: ", e.toString());
                    }
                }

                boolean docNeedsMaintenanceAfterSet = false;
                if (resultTreeBranch == assignmentSourceValue.getDocumentValue()) {
                    // fast way out for assigning e.g. "/"
                    docNeedsMaintenanceAfterSet = assignmentSourceValue.isCopyOfDocumentValueNeeded();
                } else {
                    docNeedsMaintenanceAfterSet = true; // resultDoc is a different instance than assignment-sourceValue.xmlDocument
                }

                assignmentSourceValue.setDocumentValue(resultTreeBranch, docNeedsMaintenanceAfterSet);
            } else {
                // simply set string value
                assignmentSourceValue.setStringValue(xPathResult.getStringValue());
            }
            // select database type for setting content
            assignmentSourceValue.setDataBaseType(assignmentSourceValue.getDocumentValue() != null ? XsdConstants.QNAME_IS_ANYELEMENT
                    : XsdConstants.QNAME_XSD_ANYSIMPLETYPE);
        }
    }

    /**
     * Compares by identity, not equality; a node without a document never counts as the same.
     */
    private boolean isSameDocumentObject(Node node, Document docToCompare) {
        return (node.getDocument() != null) && (node.getDocument() == docToCompare);
    }

    protected AssignmentExecutionData getExecutionData() {
        return executionData;
    }

    protected String getModuleName() {
        return params.getModuleName();
    }

    protected String getWorkflowName() {
        return params.getWorkflowName();
    }

    /**
     * The data stream comes from the runtime execution data, not from the params.
     */
    protected DataStreamWrapper getDataStream() {
        return executionData.getDataStream();
    }

    protected I_Assignments getAssignments() {
        return params.getAssignments();
    }
    
    protected VariableDefinitions getVariables() {
        return params.getVariables();
    }
    
    protected IBISPropertyHandler getModuleProperties() {
        return executionData.getModuleProperties();
    }
    
    protected IBISPropertyHandler getWorkflowSystemProperties() {
        return executionData.getWorkflowSystemProperties();
    }
    
    /**
     * processXPath compares this value against the exact strings "2.0" and "3.1" to choose its
     * message key.
     */
    public String getXPathVersion() {
        return params.getXPathVersion();
    }
    
    public String getTagName() {
        return params.getTagName();
    }
    
    public WorkflowPartnerLinks getPartnerLinks() {
        return params.getPartnerLinks();
    }

    public Schema getValidationSchema() throws VelnonexException {
        return params.getValidationSchema();
    }

    /**
     * Decides whether empty results become selection-failure faults, both in getSourceValue and in
     * data stream handlers.
     */
    protected boolean isIgnoreMissingFromData() {
        return params.isIgnoreMissingFromData();
    }
    
    protected boolean isIgnoreUninitializedFromVariable(){
        return params.isIgnoreUninitializedFromVariable();
    }

}

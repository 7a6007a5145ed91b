package com.velnonex.ibis.server.utils.assignments.targethandlers;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.server.utils.assignments.AssignmentExecutionData;
import com.velnonex.ibis.server.utils.assignments.AssignmentHandlerParams;
import com.velnonex.ibis.server.utils.assignments.AssignmentSourceValue;
import com.velnonex.ibis.server.utils.assignments.DataStreamWrapper;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowPartnerLinks;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;
import com.velnonex.ibis.utils.xpath.WorkflowXPathUtil;
import com.velnonex.ibis.utils.xpath.XPathResult;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;

import javax.wsdl.Part;
import javax.xml.namespace.QName;
import javax.xml.validation.Schema;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;

/**
 * Base for handlers that write an assignment value into one kind of target. Subclasses do the
 * actual write in assignValueToTargetInternal; the shared steps around it are fixed in
 * assignValueToTarget.
 */
public abstract class AbstractAssignmentTargetHandler<T extends I_SingleAssignment.To> implements AssignmentTargetHandler {
  private static final IBISTracer Tracer = IBISTracer.getTracer(AbstractAssignmentTargetHandler.class);
  
  private final T to;
  private final AssignmentHandlerParams params;
  private final AssignmentExecutionData executionData;
  
  protected AbstractAssignmentTargetHandler(T to, AssignmentHandlerParams params, AssignmentExecutionData executionData) {
    this.to = to;
    this.params = params;
    this.executionData = executionData;
  }
  
  public T getTo() {
    return to;
  }
  
  @Override
  public final void assignValueToTarget(AssignmentSourceValue assignmentSourceValue) throws VelnonexException {
    assignValueToTargetInternal(assignmentSourceValue);
    handleVariableToBeDeleted(assignmentSourceValue);
  }
  
  protected abstract void assignValueToTargetInternal(AssignmentSourceValue assignmentSourceValue) throws VelnonexException;

  /**
   * Compares by identity. It is true only if the result object is this document instance or its
   * current root element.
   */
  protected static boolean xPathResultIsDocumentOrRoot(XPathResult xPathResult, Document document) {
    Object evaledTargetXPath = xPathResult.getObject();
    return evaledTargetXPath == document || evaledTargetXPath == document.getRootElement();
  }
  
  /**
   * Only nodes owned by the given document are detached. Non-node results and nodes of other
   * documents are left untouched.
   */
  protected static void detachXPathResultNodesFromSameDocument(XPathResult xPathResult, Document document) {
    for (Object singleResult : xPathResult.getListValue()) {
      if (!(singleResult instanceof Node)) {
        continue;
      }
      
      Node resultNode = (Node) singleResult;
      if (resultNode.getDocument().equals(document)) {
        resultNode.detach();
      }
    }
  }
  
  /**
   * Merges the given DocumentValue and the Document under target XPath.
   * <p>
   * Assumes the result of the given target XPath to be used.
   * 
   * @param xPath Target XPath
   * @param document Document to be changed
   * @param assignmentSourceValue Source value to be assigned to variable under the given target XPath
   * @throws TargetXPathException If something is wrong with the XPath result
   * @throws VelnonexException If changing the Document under the XPath fails
   */
  protected AssignmentSourceValue handleTargetXPath(String xPath, Document document, 
      AssignmentSourceValue assignmentSourceValue) throws TargetXPathException, VelnonexException {
    
    // security constraint: Do not allow assignments to password properties if restricted password property access
    if (isPasswordProperty(assignmentSourceValue.getPropertyValue()) && ServerConfiguration.isRestrictedPasswordPropertyAccess()) {
      throw new VelnonexException("VariableMappingErrorNoPasswordPropertyAccess", assignmentSourceValue.getPropertyValue().getName());
    }
    
    // Returned to the caller wrapping the whole modified document, not just the assigned node.
    AssignmentSourceValue newAssignmentSourceValue = new AssignmentSourceValue();
    // evaluate target XPath on the document
    XPathResult xPathResult = getXPathResult(xPath, document);

    // ensure single node XPath result
    Object evaledTargetXPath = xPathResult.getObject();
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("result of evaluating target XPath '" + xPath + "': " + StringUtil.getStringValueForTrace(evaledTargetXPath));
    }
    if (evaledTargetXPath instanceof Node) {
      // an XPath result may (accidentally) select a node in a different Document
      Node selectedNode = (Node)evaledTargetXPath;

      // Guards against writing into a foreign document, which would leave the target document
      // unchanged.
      if (!selectedNode.getDocument().equals(document)) {
        Tracer.error("result of evaluating target XPath is a node not belonging to the target document");
        throw new TargetXPathException(TargetXPathException.Type.WRONG_XPATH_RESULT_DOCUMENT);
      }
      
      // case: we have selected the whole document -> change to root of document
      if (selectedNode.getNodeType() == Node.DOCUMENT_NODE) {
        // An empty document has no root, so this yields null. The null check below then skips the
        // write without an error.
        selectedNode = selectedNode.getDocument().getRootElement();
      }

      if (selectedNode == null || selectedNode.getNodeType() != Node.ELEMENT_NODE) {
        // case: assignment to attribute or other node type - use getStringValue()
        if (selectedNode != null) {
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("resulting node is of type " + selectedNode.getNodeType());
          }
          // Source precedence here is data stream, then document, then string, then property. A
          // document source contributes only the text of its root element.
          if (assignmentSourceValue.isUseDataStreamBinaryData()) {
            selectedNode.setText(getDataStreamContentBase64String());
          } else if (assignmentSourceValue.getDocumentValue() != null && assignmentSourceValue.getDocumentValue().getRootElement() != null) {
            selectedNode.setText(assignmentSourceValue.getDocumentValue().getRootElement().getStringValue());
          } else if (assignmentSourceValue.getStringValue() != null) {
            selectedNode.setText(assignmentSourceValue.getStringValue());
          } else if (assignmentSourceValue.getPropertyValue() != null) {
            selectedNode.setText(assignmentSourceValue.getPropertyValue().getStringValue());
          }
        }
      } else {
        // case: assignment to (root) element
        Tracer.debug("resulting node is of type Element");
        // For an element, setText replaces its child content with the Base64 text.
        if (assignmentSourceValue.isUseDataStreamBinaryData()) {
          selectedNode.setText(getDataStreamContentBase64String());
        } else if (assignmentSourceValue.getDocumentValue() != null && assignmentSourceValue.getDocumentValue().getRootElement() != null) {
          Element newElement;
          // case: value comes from a document value which may be backed by the document
          // that is to be modified; in this case, the  new value has to be a copy
          if (assignmentSourceValue.isCopyOfDocumentValueNeeded()) {
            newElement = assignmentSourceValue.getDocumentValue().getRootElement().createCopy();
          } else {
            newElement = (Element)assignmentSourceValue.getDocumentValue().getRootElement().detach();
          }
          // A node without a parent that belongs to this document is its root element.
          if (selectedNode.getParent() == null) {
            // case: we replace the root element
            selectedNode.getDocument().setRootElement(newElement);
          } else {
            // case: we selected an element in the middle of the XML tree, replace it with the assignment value
            List<Element> siblings = selectedNode.getParent().elements();
            int indexOfSelected = siblings.indexOf(selectedNode);
            siblings.remove(indexOfSelected);
            siblings.add(indexOfSelected, newElement);
          }
        } else if (assignmentSourceValue.getStringValue() != null) {
          selectedNode.setText(assignmentSourceValue.getStringValue());
        } else if (assignmentSourceValue.getPropertyValue() != null) {
          selectedNode.setText(assignmentSourceValue.getPropertyValue().getStringValue());
        }
      }

      if (Tracer.isDebugEnabled()) {
        Tracer.debug("result of merge: " + StringUtil.getStringValueForTrace(document));
      }
    } else if (evaledTargetXPath instanceof List) {
      // only a single target node is allowed; expressions selecting
      // no or multiple nodes are reported as errors
      List<?> resultList = (List<?>)evaledTargetXPath;
      // An empty list means no node was selected. Any non-empty list is reported as multiple
      // nodes, including a one-element list.
      if (resultList.isEmpty()) {
        Tracer.error("result of evaluating target XPath is empty");
        throw new TargetXPathException(TargetXPathException.Type.EMPTY_XPATH_RESULT);  
      } else {
        Tracer.error("result of evaluating target XPath contains multiple nodes");
        throw new TargetXPathException(TargetXPathException.Type.MULTIPLE_NODES_XPATH_RESULT);
      }
    } else {
      // an XPath expression may be built to select non-node results (e.g. "string()")
      // these are errors for the "to" part
      Tracer.error("no node selected in target xpath");
      throw new TargetXPathException(TargetXPathException.Type.NON_NODE_XPATH_RESULT);
    }
    
    newAssignmentSourceValue.setDocumentValue(document, false);
    return newAssignmentSourceValue;
  }
  
  private boolean isPasswordProperty(IBISProperty property) {
    // Matches the exact PasswordProperty type only; subclasses are not treated as passwords.
    return property != null && property.getType().equals(PasswordProperty.class);
  }

  /**
   * Removes the variable and, for message-typed variables, one property per part. For example,
   * variable "order" with parts "header" and "body" removes "order", "order.header" and
   * "order.body". The changed flag is set even if none of these existed.
   */
  private void handleVariableToBeDeleted(AssignmentSourceValue assignmentSourceValue) {
    if (assignmentSourceValue.getVariableToBeDeleted() == null) return;
    // delete the variable's system properties in workflow
    Tracer.debug("processDataAssignments(): Deleting variable " + assignmentSourceValue.getVariableToBeDeleted());
    getWorkflowSystemProperties().removeProperty(assignmentSourceValue.getVariableToBeDeleted());
    VariableDefinition varDef = getVariables().getVariableDefinition(assignmentSourceValue.getVariableToBeDeleted());
    if (varDef != null && varDef.getVariableType().isOfMessageKind()) {
      @SuppressWarnings("unchecked")
      LinkedHashMap<Part, QName> messageParts = varDef.getVariableType().getMessageParts();
      if (messageParts != null) {
        for (Part part : messageParts.keySet()) {
          getWorkflowSystemProperties().removeProperty(assignmentSourceValue.getVariableToBeDeleted() + "." + part.getName());
        }
      }
    }
    getExecutionData().setWorkflowSystemPropertiesChanged(true);
  }
  
  /**
   * Converts a javax QName to a dom4j QName, keeping its prefix and namespace URI for the new root
   * element.
   */
  protected Document createDocument(QName rootElementName) {
    return DocumentHelper.createDocument(DocumentHelper.createElement(
        new org.dom4j.QName(rootElementName.getLocalPart(), new Namespace(rootElementName.getPrefix(), rootElementName.getNamespaceURI()))));
  }
  
  /**
   * Sets the content of a property of a module or variable from a given value.
   * <p>
   * May add or overwrite a property of the module or variable.
   * 
   * @param assignmentSourceValue Source value to assign (data stream, property, document or string)
   * @param targetPropertyWrapper Wrapper of the target property to be set
   * @throws VelnonexException If the given source value doesn't match the type of the target property
   * @return The newly set property (<code>null</code> if the source value holds no value)
   */
  protected IBISProperty assignValueToTargetProperty(AssignmentSourceValue assignmentSourceValue, AssignmentTargetPropertyWrapper targetPropertyWrapper) throws VelnonexException {
    // Precedence here is data stream, then property, then document, then string. This differs from
    // handleTargetXPath, where document and string come before property. Returns null when the
    // source carries no value.
    IBISProperty newTargetProperty;
    // use content of data stream as binary object value
    if (assignmentSourceValue.isUseDataStreamBinaryData()) {
      InputStream is = getDataStream().getInputStream();
      newTargetProperty = targetPropertyWrapper.setValueFromStream(is);
    } else if (assignmentSourceValue.getPropertyValue() != null) {
      newTargetProperty = targetPropertyWrapper.setValueFromProperty(assignmentSourceValue.getPropertyValue(),assignmentSourceValue.getDataBaseType());
    } else if (assignmentSourceValue.getDocumentValue() != null) {
      newTargetProperty = targetPropertyWrapper.setValueFromDocument(assignmentSourceValue.getDocumentValue(),assignmentSourceValue.isCopyOfDocumentValueNeeded());
    } else if (assignmentSourceValue.getStringValue() != null) {
      newTargetProperty = targetPropertyWrapper.setValueFromString(assignmentSourceValue.getStringValue(),assignmentSourceValue.getDataBaseType());
    } else {
      newTargetProperty = null;
    }
    return newTargetProperty;
  }
  
  /**
   * Reads the whole data stream into memory as Base64 text. The stream is closed even when
   * encoding fails.
   */
  private String getDataStreamContentBase64String() throws VelnonexException {
    String content;
    InputStream inputStream = getDataStream().getInputStream();
    try {
      content = new String(Encoder.encode(inputStream));
    } finally {
      IBISPluginStreamUtils.close(inputStream);
    }
    return content;
  }
  
  protected XPathResult getXPathResult(String xPath, Node document) throws VelnonexException {
    // An unset XPath is not evaluated; it returns an empty result for the configured XPath
    // version.
    if (StringUtil.isNotSet(xPath)) {
      return XPathResult.getEmptyResult(getXPathVersion());
    }
    // Evaluated with the namespace declarations of the assignments and the workflow system
    // properties.
    return WorkflowXPathUtil.createXPathResult(document, getAssignments().getNamespaces(), 
        xPath, getWorkflowSystemProperties(), getXPathVersion());
  }
  
  protected AssignmentExecutionData getExecutionData() {
    return executionData;
  }
  
  protected String getModuleName() {
    return params.getModuleName();
  }
  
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
  
  public String getXPathVersion() {
    return params.getXPathVersion();
  }
  
  public WorkflowPartnerLinks getPartnerLinks() {
    return params.getPartnerLinks();
  }
  
  public Schema getValidationSchema() throws VelnonexException {
    return params.getValidationSchema();
  }
  
  /**
   * Checked exception that carries no message, only a Type naming why the target XPath result
   * cannot be assigned to.
   */
  public static class TargetXPathException extends Exception {
    private static final long serialVersionUID = 1L;
    
    public enum Type {
      WRONG_XPATH_RESULT_DOCUMENT,
      EMPTY_XPATH_RESULT,
      MULTIPLE_NODES_XPATH_RESULT,
      NON_NODE_XPATH_RESULT;
    }
    
    private final Type type;
    
    public TargetXPathException(Type type) {
      this.type = type;
    }
    
    public Type getType() {
      return type;
    }
  }
}

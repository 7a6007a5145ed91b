package com.velnonex.ibis.utils.xml;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.io.ByteArrayInputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.DocumentType;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.DefaultDocument;

/** Class represent result of instance data validation.
 * 
 * It holds the validated document element below an
 * OriginalDocument element together with the errors reported
 * by the validator. The validated element may be a
 * fragment rather than a real document.
 */
public class ValidationResult extends DefaultDocument {
  
  private static final IBISTracer Tracer = IBISTracer.getTracer(ValidationResult.class);
  
  public static final String ROOT_TAG_NAME = "Validation";
  public static final String DOCUMENT_TAG_NAME = "OriginalDocument";
  public static final String ERRORS_TAG_NAME = "Errors";
  public static final String ERROR_XPATH_ATTR = "errorXpath";
  public static final String ERROR_TAG_NAME = "Error";
  
  public static final String ROOT_LINE_INDEX_ATTR = "rootTagLineIndex";
  public static final String DTD_LOCATION_ATTR = "dtdLocation";
  
  private Element originalDocumentElement = null;
  
  /**
   * constructs an empty ValidationResult
   */
  protected ValidationResult() {
    Element root = DocumentHelper.createElement(ROOT_TAG_NAME);
    setRootElement(root);
  }
  
  /**
   * Constructs a ValidationResult to contain validated document fragment and
   * errors returned by validator.
   * @param originalDocument document to be validated
   * @param errorXML XMLString with errors out from the validator
   * @throws VelnonexException if something goes wrong in parsing of provided
   * XML Strings (error, originalDocument)
   */
  public ValidationResult(Document originalDocument, String errorXML) throws VelnonexException {
    // Errors is added first, so it precedes OriginalDocument. If errorXML cannot be read, the
    // original document is never attached.
    this();
    addErrorElement(errorXML);
    addOriginalDocumentElement(originalDocument);
  }
  
  /**
   * Constructs ValidationResult from an existing validation document.
   *
   * @param validationDocument document with a validation result
   * @throws VelnonexException if the document is not a valid ValidationResult
   * document
   */
  public ValidationResult(Document validationDocument) throws VelnonexException {
    // Does not call this(), so a null argument leaves the result without a root element or
    // original element.
    setValidationDocument(validationDocument);
  }

  protected void setValidationDocument(Document validationDocument) throws VelnonexException {
    if (validationDocument != null) {
      Element root = validationDocument.getRootElement();
      if (!root.getName().equals(ROOT_TAG_NAME)) {
        throw new VelnonexException("Invalid validation document root tag: " + root.getName());
      }

      originalDocumentElement =
          (Element) root.selectSingleNode(DOCUMENT_TAG_NAME + "/*[1]"); // return just the first Element

      if (originalDocumentElement == null) {
          throw new VelnonexException(DOCUMENT_TAG_NAME + " node not found");
      }
      
      Element errors = (Element) root.selectSingleNode(ERRORS_TAG_NAME);
      if (errors == null) {
        throw new VelnonexException("errors node not found");
      }

      // All checks run before the detach, so a rejected document is left untouched. Once accepted,
      // the root is moved out of validationDocument and into this result.
      setRootElement((Element) root.detach());
      
      DocumentType _docType = validationDocument.getDocType();
      if (_docType != null) {
        setDocType(_docType);
      }
    }
  }

  /**
   * adds errors to the errors-element from XML-Stringcontent
   * @param errorXML XMLString with errors out from the validator
   * @throws VelnonexException if something goes wrong in parsing of provided
   * XML Strings (error)
   */
  protected void addErrorElement(String errorXML) throws VelnonexException {
    Document errors = null;
    try {
      // A null errorXML or a parse failure is only logged here and surfaces as the VelnonexException
      // below.
      errors = Validator.readInputStream(
          new ByteArrayInputStream(errorXML.getBytes(ServerConfiguration.getServerEncoding())));
    } catch (Exception e) {
      Tracer.error(e);
    }
    
    if (errors != null) {
      // The parsed root is added as it is. Reading the result back through setValidationDocument
      // or getErrorsElement requires it to be named Errors.
      getRootElement().add(errors.getRootElement());
    } else {
      throw new VelnonexException("Can not add errors node - null");
    }
  }
  
  /**
   * adds OriginalDocument-Element containing originalDocument as Child-Node
   * @param originalDocument document to be validated
   * @throws VelnonexException if originalDocument is null
   */
  protected void addOriginalDocumentElement(Document originalDocument) 
      throws VelnonexException {
    if(originalDocument != null) {
      Element element = DocumentHelper.createElement(DOCUMENT_TAG_NAME);
      originalDocumentElement = originalDocument.getRootElement();
      element.add(originalDocumentElement);
      getRootElement().add(element);
      DocumentType docType = originalDocument.getDocType();
      if (docType != null) {
        // The original document's doctype becomes this result's, and getOriginalDocument can
        // restore it.
        setDocType(docType);
      }
    } else {
      throw new VelnonexException("Can not add " + DOCUMENT_TAG_NAME + " node - null");
    }
  }
  
  /**
   * Adds location of external DTD File as attribute to the OriginalDocument
   * @param location
   */
  public void addExternelDTDLocation(String location) {
    // No-op when there is no OriginalDocument, for example before one was added.
    Node node = selectSingleNode("/" + ROOT_TAG_NAME + '/' + DOCUMENT_TAG_NAME);
    if (node != null) {
      ((Element) node).addAttribute(DTD_LOCATION_ATTR, location);
    }
  }

  /**
   * @return the location of external DTD File as attribute from the 
   * OriginalDocument
   */
  public String getExternelDTDLocation() {
    String location = null;
    Node node = selectSingleNode("/" + ROOT_TAG_NAME + '/' + DOCUMENT_TAG_NAME);
    if (node != null) {
      location = ((Element) node).attributeValue(DTD_LOCATION_ATTR);
    }
    return location;
  }
  
  /**
   * gets the validated original document
   * @param restoreDoctype true if the doctype should be included
   * @return the original document, or null if there is no original element
   */
  public Document getOriginalDocument(boolean restoreDoctype) {
    Document doc = null;
    Element _element = getOriginalRootElement();
    if (_element != null) {
      // Detaching moves the element out of this result, leaving OriginalDocument empty. A second
      // call detaches it again, taking it out of the document returned before.
      doc = DocumentHelper.createDocument((Element) _element.detach());
      // add DocType if available and requested
      if (restoreDoctype) {
        DocumentType _docType = getDocType();
        if (_docType != null) {
          doc.setDocType(_docType);
        }
      }
    }
    return doc;
  }
  
  /**
   * Returns the errors element of the validation document.
   * @param includeXpath // note: ignored
   * @return all errors in a tree
   */
  public Element getErrorsElement(boolean includeXpath) {
    Tracer.debug("getErrorsElement()" + " includeXpath - " + includeXpath);
    // Null when the root has no Errors child.
    return (Element) selectSingleNode("/" + ROOT_TAG_NAME + '/' + ERRORS_TAG_NAME);
  }
  
  private Element getOriginalRootElement() {
    return originalDocumentElement;
  }
  
}

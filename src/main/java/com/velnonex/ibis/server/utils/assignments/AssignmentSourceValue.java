/*
 * Holds the value a source handler produced for one assignment, as exactly one of binary
 * data-stream use, a dom4j document, a string, a property or a set-null request, plus metadata
 * about where the value came from. Every value setter first calls clearValue, so setting one kind
 * discards the others. The XPath wrapper, the variable to delete and the base type are not reset
 * by clearValue.
 */
package com.velnonex.ibis.server.utils.assignments;

import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.xpath.XPathWrapper;

import javax.xml.namespace.QName;

import org.dom4j.Document;

public class AssignmentSourceValue {

  private boolean useDataStreamBinaryData = false;
  private Document documentValue = null;
  private String stringValue = null;
  private IBISProperty propertyValue = null;
  private boolean targetSetNull = false;
  
  private XPathWrapper xPathWrapper = new XPathWrapper();
  private String variableToBeDeleted = null;

  /**
   * Defaults to true and is reset to true by clearValue, so only setDocumentValue or createCopy
   * can turn it off.
   */
  private boolean documentValueCopyNeeded = true;

  private QName dataBaseType = XsdConstants.QNAME_XSD_ANYTYPE;
  

  /**
   * A property whose value is null counts as empty, while a set-null request does not, so a caller
   * that skips empty values still acts on a set-null request.
   */
  public boolean isEmpty() {
    return !useDataStreamBinaryData
            && (documentValue == null)
            && (stringValue == null)
            && ((propertyValue == null) || propertyValue.valueIsNull())
            && !targetSetNull;
  }
  
  public void clearValue() {
    useDataStreamBinaryData = false;
    documentValue = null;
    stringValue = null;
    propertyValue = null;
    targetSetNull = false;
    
    documentValueCopyNeeded = true;
  }
  
  public void setUseDataStreamBinaryData() {
    clearValue();
    useDataStreamBinaryData = true;
  }
  
  public boolean isUseDataStreamBinaryData() {
    return useDataStreamBinaryData;
  }
  
  public void setDocumentValue(Document documentValue, boolean copyOfDocNeeded) {
    clearValue();
    this.documentValue = documentValue;
    
    this.documentValueCopyNeeded = copyOfDocNeeded;
  }
  
  /**
   * Falls back to the property's value when the property's type is Document; otherwise returns
   * null.
   */
  public Document getDocumentValue() {
    if (documentValue != null) {
      return documentValue;
    }
    if ((propertyValue != null) && propertyValue.getType().equals(Document.class)) {
      return (Document) propertyValue.getValue();
    }
    return null;
  }
  
  public boolean isCopyOfDocumentValueNeeded() {
    return documentValueCopyNeeded;
  }

  public void setStringValue(String stringValue) {
    clearValue();
    this.stringValue = stringValue;
  }
  
  /**
   * Falls back to the property's own string form when no plain string was set.
   */
  public String getStringValue() {
    if (stringValue != null) {
      return stringValue;
    }
    if (propertyValue != null) {
      return propertyValue.getStringValue();
    }
    return null;
  }

  public void setPropertyValue(IBISProperty sourceProperty) {
    clearValue();
    propertyValue = sourceProperty;
  }
  
  public IBISProperty getPropertyValue() {
    return propertyValue;
  }
  
  public void setTargetSetNull() {
    clearValue();
    targetSetNull = true;
  }
  
  public boolean isTargetSetNull() {
    return targetSetNull;
  }

  public void setXPathWrapper(XPathWrapper xPathWrapper) {
    this.xPathWrapper = xPathWrapper;
  }
  
  public XPathWrapper getXPathWrapper() {
    return xPathWrapper;
  }
  
  /**
   * Changes the wrapper in place, so copies made by createCopy, which share the wrapper, see the
   * new expression too.
   */
  public void setXPathString(String xPathString) {
    this.xPathWrapper.setXPathExpression(xPathString);
  }
  
  public String getXPathString() {
    return this.xPathWrapper.getXPathExpression();
  }

  public void setVariableToBeDeleted(String variableToBeDeleted) {
    this.variableToBeDeleted = variableToBeDeleted;
  }

  public String getVariableToBeDeleted() {
    return variableToBeDeleted;
  }

  public QName getDataBaseType() {
    return dataBaseType;
  }

  public void setDataBaseType(QName dataBaseType) {
    this.dataBaseType = dataBaseType;
  }
  
  public AssignmentSourceValue createCopy() {
    AssignmentSourceValue copy = new AssignmentSourceValue();
    copy.useDataStreamBinaryData = this.useDataStreamBinaryData;
    // The document is cloned and the property copied, so the copy owns its value;
    // documentValueCopyNeeded is then set false because the clone needs no further copy. The XPath
    // wrapper is shared, not copied.
    copy.documentValue = (this.documentValue != null) ? (Document) this.documentValue.clone() : null;
    copy.stringValue = this.stringValue;
    copy.propertyValue = (this.propertyValue != null) ? this.propertyValue.copy() : null;
    copy.targetSetNull = this.targetSetNull;
    copy.xPathWrapper = this.xPathWrapper;
    copy.variableToBeDeleted = this.variableToBeDeleted;
    copy.documentValueCopyNeeded = false;
    copy.dataBaseType = this.dataBaseType;
    return copy;
  }

}

/*
 * Variable type for a schema element referenced by QName: it has no message parts, is never
 * simple, and reports the IS any-element QName as its base type.
 */
package com.velnonex.ibis.utils.workflow.variable.type;

import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;

import java.util.LinkedHashMap;

import javax.wsdl.Part;
import javax.xml.namespace.QName;

public class SchemaElement extends VariableTypeBaseImpl {

  private static final long serialVersionUID = 1L;

  public SchemaElement(QName typeName) {
    super(typeName, VariableType.Kind.SchemaElement);
  }

  @Override
  public boolean isSimpleType() {
    return false;
  }

  @Override
  public QName getBaseType() {
    return XsdConstants.QNAME_IS_ANYELEMENT;
  }

  @Override
  public LinkedHashMap<Part, QName> getMessageParts() {
    return null;
  }

  @Override
  public boolean hasMessageParts() {
    return false;
  }

  @Override
  public String getMessagePartName() {
    return null;
  }

  @Override
  public boolean isMessagePart() {
    return false;
  }

  @Override
  public SchemaElement copy() {
    // Only the type name is carried over, so the cached XsdBit starts empty in the copy.
    return new SchemaElement(this.typeName);
  }

}

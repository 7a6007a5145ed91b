/*
 * Variable type for a schema type referenced by QName, with an optional simple-type base that is
 * either resolved from schemas or given directly; that base drives isSimpleType and getBaseType.
 */
package com.velnonex.ibis.utils.workflow.variable.type;

import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.utils.workflow.schema.SchemaWrapper;
import com.velnonex.ibis.utils.workflow.variable.VariableUtil;

import java.util.LinkedHashMap;
import java.util.List;

import javax.wsdl.Part;
import javax.xml.namespace.QName;

public class SchemaType extends VariableTypeBaseImpl {

  private static final long serialVersionUID = 1L;

  protected QName simpleTypeBaseType;

  public SchemaType(QName typeName, List<SchemaWrapper> schemas) {
    super(typeName, VariableType.Kind.SchemaType);
    // A null result from VariableUtil means no simple-type base was found, and the type then
    // counts as complex unless it is built-in or an IS simple type.
    this.simpleTypeBaseType = VariableUtil.getSimpleTypeBaseType(typeName, schemas);
  }

  public SchemaType(QName typeName, QName simpleTypeBaseType) {
    super(typeName, VariableType.Kind.SchemaType);
    this.simpleTypeBaseType = simpleTypeBaseType;
  }

  /**
   * The cast selects the QName constructor, since a bare null would match both overloads.
   */
  public static SchemaType newSchemaBaseType(QName typeName) {
    return new SchemaType(typeName, (QName) null);
  }

  @Override
  public boolean isSimpleType() {
    return simpleTypeBaseType != null || XsdHelper.isBuiltInType(typeName) || XsdHelper.isISSimpleType(typeName);
  }

  @Override
  public QName getBaseType() {
    // Order matters here. A built-in or IS simple type name is returned as its own base, even when
    // a stored base exists. Next comes the stored base, and a type with neither falls back to the
    // any-element QName.
    if (XsdHelper.isBuiltInType(typeName) || XsdHelper.isISSimpleType(typeName)) {
      return typeName;
    }

    if (simpleTypeBaseType != null) {
      return simpleTypeBaseType;
    }

    return XsdConstants.QNAME_IS_ANYELEMENT;
  }

  public QName getSimpleTypeBaseType() {
    return simpleTypeBaseType;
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
  public SchemaType copy() {
    return new SchemaType(this.typeName, this.simpleTypeBaseType);
  }

}

/*
 * Shared base for variable types. It stores the kind and the mutable type name, builds the
 * matching subclass from stored values, and resolves and caches the XsdBit for the type from a
 * schema list. Equality and hashing use only kind and type name. setTypeName clears the cache, so
 * the next getXsdBit looks the type up again.
 */
package com.velnonex.ibis.utils.workflow.variable.type;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.utils.workflow.schema.SchemaHelper;
import com.velnonex.ibis.utils.workflow.schema.SchemaWrapper;

import java.util.LinkedHashMap;
import java.util.List;

import javax.wsdl.Part;
import javax.xml.namespace.QName;

public abstract class VariableTypeBaseImpl implements VariableType {

  private static final long serialVersionUID = 1L;

  protected QName typeName;

  protected final Kind kind;

  // transient, so this property is lost during serialization.
  // see #getXsdBit for details about this property.
  private transient XsdBit xsdBit;

  protected VariableTypeBaseImpl(QName typeName, Kind kind) {
    super();
    this.typeName = typeName;
    this.kind = kind;
  }

  /**
   * A non-null part turns the SchemaType or SchemaElement kind into its message-part subclass. For
   * Message, the part and the simple base are ignored. A null kind makes the switch throw
   * NullPointerException.
   */
  public static VariableType newInstance(QName typeName, Kind kind, QName simpleTypeBaseType,
      LinkedHashMap<Part, QName> messageParts, Part part) {
    switch (kind) {
    case SchemaType:
      if (part != null) {
        return new MessagePartSchemaType(typeName, simpleTypeBaseType, part);
      }
      return new SchemaType(typeName, simpleTypeBaseType);
    case SchemaElement:
      if (part != null) {
        return new MessagePartSchemaElement(typeName, part);
      }
      return new SchemaElement(typeName);
    case Message:
      return new MessageType(typeName, messageParts);
    }
    return null;
  }

  @Override
  public abstract boolean isSimpleType();

  @Override
  public XsdBit getXsdBit(List<SchemaWrapper> allSchemas) {
    // ##################################################### //
    // ### Cache xsdBit, in order to reduce performance
    // issues.
    // ##################################################### //
    if (this.xsdBit == null) {
      // The first successful lookup decides the result: later calls return the cached bit whatever
      // list they pass, until setTypeName or deserialization clears it. A lookup that returns null
      // is not cached, so it is retried on the next call.
      if (isOfSchemaTypeKind() && XsdHelper.isBuiltInType(this.typeName)) {
        // Built-in types are looked up by their local part alone, without using the schema list.
        this.xsdBit = XsdHelper.getBuildInType(this.typeName.getLocalPart());
      } else if (isOfSchemaTypeKind()) {
        this.xsdBit = SchemaHelper.getXsdType(this.typeName, allSchemas);
      } else if (isOfSchemaElementKind()) {
        this.xsdBit = SchemaHelper.getXsdElement(this.typeName, allSchemas);
      } else if (isOfMessageKind()) {
        // Message types are resolved as a schema type in a namespace with _messages appended, e.g.
        // {urn:orders}Order is looked up as {urn:orders_messages}Order.
        QName messageTypeName = new QName(this.typeName.getNamespaceURI() + "_messages",
            this.typeName.getLocalPart());
        this.xsdBit = SchemaHelper.getXsdType(messageTypeName, allSchemas);
      }
    }

    return this.xsdBit;
  }

  @Override
  public abstract QName getBaseType();

  @Override
  public abstract boolean isMessagePart();

  @Override
  public boolean isOfSchemaTypeKind() {
    return kind == Kind.SchemaType;
  }

  @Override
  public boolean isOfSchemaElementKind() {
    return kind == Kind.SchemaElement;
  }

  @Override
  public boolean isOfMessageKind() {
    return kind == Kind.Message;
  }

  @Override
  public QName getTypeName() {
    return typeName;
  }

  @Override
  public void setTypeName(QName typeName) {
    this.typeName = typeName;
    // reset xsdBit.
    this.xsdBit = null;
  }

  @Override
  public Kind getKind() {
    return kind;
  }

  @Override
  public abstract LinkedHashMap<Part, QName> getMessageParts();

  @Override
  public abstract boolean hasMessageParts();

  @Override
  public abstract String getMessagePartName();

  @Override
  public abstract VariableType copy();

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Uses the same fields as equals, so equal objects share a hash. Because typeName is mutable,
    // renaming an object held in a hash-based collection leaves it stored under its old hash.
    result = prime * result + ((kind == null) ? 0 : kind.hashCode());
    result = prime * result + ((typeName == null) ? 0 : typeName.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // The exact class must match, so a MessagePartSchemaType never equals a SchemaType with the
    // same kind and name. The simple base and the message parts play no part in equality.
    if (getClass() != obj.getClass())
      return false;
    VariableTypeBaseImpl other = (VariableTypeBaseImpl) obj;
    if (kind == null) {
      if (other.kind != null)
        return false;
    } else if (!kind.equals(other.kind))
      return false;
    if (typeName == null) {
      if (other.typeName != null)
        return false;
    } else if (!typeName.equals(other.typeName))
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "VariableType{" + "kind=" + kind + ", " + "typeName=" + typeName + "}";
  }

}

/*
 * Contract for the kinds of type a workflow variable can have: a schema type, a schema element or
 * a WSDL message. It offers queries for simplicity, base type, message parts and the resolved
 * XsdBit, plus copying.
 */
package com.velnonex.ibis.utils.workflow.variable.type;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.utils.workflow.schema.SchemaWrapper;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;

import javax.wsdl.Part;
import javax.xml.namespace.QName;

public interface VariableType extends Serializable {

  /**
   * VariableTypeBaseImpl.newInstance maps the three kinds to SchemaType, SchemaElement and
   * MessageType, or to their message-part subclasses.
   */
  public static enum Kind {
    SchemaType, SchemaElement, Message
  };

  public abstract boolean isSimpleType();

  public abstract XsdBit getXsdBit(List<SchemaWrapper> allSchemas);

  public abstract QName getBaseType();

  public abstract boolean isMessagePart();

  public abstract boolean isOfSchemaTypeKind();
  
  public abstract boolean isOfSchemaElementKind();
  
  public abstract boolean isOfMessageKind();

  public abstract QName getTypeName();

  public abstract void setTypeName(QName typeName);

  public abstract Kind getKind();

  public abstract LinkedHashMap<Part, QName> getMessageParts();

  public abstract boolean hasMessageParts();

  public abstract String getMessagePartName();

  public abstract VariableType copy();

}

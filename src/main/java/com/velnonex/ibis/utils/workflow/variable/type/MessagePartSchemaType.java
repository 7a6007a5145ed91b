/*
 * Schema type variable type tied to a WSDL message Part: renaming the type also sets the Part's
 * type name, and the Part's name serves as the message part name.
 */
package com.velnonex.ibis.utils.workflow.variable.type;

import javax.wsdl.Part;
import javax.xml.namespace.QName;

public class MessagePartSchemaType extends SchemaType implements MessagePartType {

  private static final long serialVersionUID = 1L;

  private final Part correspondingMessagePart;

  protected MessagePartSchemaType(QName typeName, QName simpleTypeBaseType, Part correspondingMessagePart) {
    super(typeName, simpleTypeBaseType);
    this.correspondingMessagePart = correspondingMessagePart;
  }

  @Override
  public void setTypeName(QName typeName) {
    super.setTypeName(typeName);

    this.correspondingMessagePart.setTypeName(typeName);
  }

  @Override
  public String getMessagePartName() {
    return this.correspondingMessagePart.getName();
  }

  @Override
  public boolean isMessagePart() {
    return true;
  }

  @Override
  public SchemaType copy() {
    // Keeps the simple base type and shares the same Part object rather than copying it.
    return new MessagePartSchemaType(this.typeName, this.simpleTypeBaseType, this.correspondingMessagePart);
  }

}

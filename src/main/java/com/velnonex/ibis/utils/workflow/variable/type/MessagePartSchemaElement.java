/*
 * Schema element variable type tied to a WSDL message Part: it keeps the Part's element name in
 * step with the type name and reports the Part's name as the message part name.
 */
package com.velnonex.ibis.utils.workflow.variable.type;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import javax.wsdl.Part;
import javax.xml.namespace.QName;

public class MessagePartSchemaElement extends SchemaElement implements MessagePartType {

  private static final long serialVersionUID = 1L;

  private static final IBISTracer Tracer = IBISTracer.getTracer(MessagePartSchemaElement.class);

  private final Part correspondingMessagePart;

  protected MessagePartSchemaElement(QName typeName, Part correspondingMessagePart) {
    super(typeName);
    this.correspondingMessagePart = correspondingMessagePart;
  }

  @Override
  public void setTypeName(QName typeName) {
    super.setTypeName(typeName);
    // The Part is updated even for a null name. The warning below fires only for a non-null name
    // whose namespace URI StringUtil reports as not set, and it carries a stack trace that points
    // to the caller.
    this.correspondingMessagePart.setElementName(typeName);

    if (typeName != null && StringUtil.isNotSet(typeName.getNamespaceURI())) {
      Tracer.warn("MessagePartSchemaElement.setTypeName: given typeName ('" + String.valueOf(typeName)
          + "') has no namespace URI set!\n" + IBISTracer.getStackTrace());
    }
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
  public SchemaElement copy() {
    // The copy shares the same Part, so setTypeName on either instance rewrites that one Part.
    return new MessagePartSchemaElement(this.typeName, this.correspondingMessagePart);
  }

}

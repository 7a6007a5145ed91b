/*
 * Variable type for a whole WSDL message, holding an ordered map from each Part to its type QName.
 * It is never a simple type and is not itself a message part, so its part name is null.
 */
package com.velnonex.ibis.utils.workflow.variable.type;

import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.utils.DeepCopy;
import com.velnonex.ibis.utils.workflow.variable.VariableUtil;

import java.util.LinkedHashMap;

import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.xml.namespace.QName;

public class MessageType extends VariableTypeBaseImpl {

  private static final long serialVersionUID = 1L;

  private final LinkedHashMap<Part, QName> messageParts;

  public MessageType(Message message, WSDLDefinition wsdlDefinition) {
    super(message.getQName(), VariableType.Kind.Message);
    // VariableUtil resolves the part-to-type map from the message and the WSDL definition; the
    // message's QName becomes the type name.
    messageParts = VariableUtil.getMessagePartsTypeMap(message, wsdlDefinition);
  }
  
  public MessageType(QName typeName, LinkedHashMap<Part, QName> messageParts) {
    super(typeName, VariableType.Kind.Message);
    this.messageParts = messageParts;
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
    return messageParts;
  }

  @Override
  public boolean hasMessageParts() {
    // A null map and an empty map both count as having no parts.
    return this.messageParts != null && !this.messageParts.isEmpty();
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
  public MessageType copy() {
    LinkedHashMap<Part, QName> messagePartsCopy = null;
    if (this.messageParts != null) {
      // The part map goes through DeepCopy rather than being shared, unlike the Part held by the
      // message-part types; a null map stays null in the copy.
      messagePartsCopy = DeepCopy.copy(this.messageParts);
    }
    return new MessageType(this.typeName, messagePartsCopy);
  }

}

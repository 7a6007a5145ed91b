package com.velnonex.ibis.utils.workflow.variable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;

import org.junit.jupiter.api.Test;

class ISVariableTypesTest {

  @Test
  void theServersOwnVariableTypesAreLoaded() {
    ISVariableTypes types = ISVariableTypes.getInstance();
    assertEquals(XsdConstants.IS_NAMESPACE, types.getSchemaDocument().getRootElement().attributeValue("targetNamespace"));
    assertEquals(XsdConstants.QNAME_IS_ANYELEMENT.getLocalPart(), types.getAnyElementType().getName());
    assertEquals(XsdConstants.QNAME_IS_ANYPROPERTY.getLocalPart(), types.getAnyPropertyType().getName());
    assertEquals(XsdConstants.QNAME_IS_PASSWORD.getLocalPart(), types.getPasswordType().getName());
    assertEquals(true, types.getAnyElementType().isComplexType());
    assertEquals(false, types.getPasswordType().isComplexType());
  }
}

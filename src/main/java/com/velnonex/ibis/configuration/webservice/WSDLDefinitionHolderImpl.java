/*
 * Wraps one WSDLDefinition passed at construction, unchecked, and hands back that same reference
 * from both getters.
 */
package com.velnonex.ibis.configuration.webservice;

import javax.wsdl.WSDLException;

/**
 * A simple implementation of {@link WSDLDefinitionHolder}.
 */
public class WSDLDefinitionHolderImpl implements WSDLDefinitionHolder {

    private static final long serialVersionUID = 1L;

    private final WSDLDefinition wsdlDefinition;

    public WSDLDefinitionHolderImpl(final WSDLDefinition wsdlDefinition) {
        this.wsdlDefinition = wsdlDefinition;
    }

    @Override
    public WSDLDefinition getWSDLDefinition() {
        return wsdlDefinition;
    }

    @Override
    public WSDLDefinition getWSDLDefinitionThrowing() throws WSDLException {
        return wsdlDefinition;
    }

}

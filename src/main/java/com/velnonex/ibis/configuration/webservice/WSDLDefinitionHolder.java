package com.velnonex.ibis.configuration.webservice;

import java.io.Serializable;

import javax.wsdl.WSDLException;

/**
 * Holder of a {@link WSDLDefinition} object.
 */
public interface WSDLDefinitionHolder extends Serializable {

    /**
     * Returns the held WSDLDefinition object. It is implementation specific what's done internally to create
     * the definition and what exception is thrown. The returned WSDLDefinition might be an empty dummy.
     *
     * @return the held WSDLDefinition.
     */
    public WSDLDefinition getWSDLDefinition();

    /**
     * Returns the held WSDLDefinition object. It is implementation specific what's done internally to create
     * the definition and what exception is thrown.
     *
     * @return the held WSDLDefinition.
     */
    public WSDLDefinition getWSDLDefinitionThrowing() throws WSDLException;
}

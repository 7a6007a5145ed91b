/*
 * Creates a new DocumentModelAccessImpl bound to each document model passed in, holding no state
 * of its own between calls.
 */
package com.velnonex.ibis.configuration.webservice.qos.model;

import org.netbeans.modules.xml.xam.dom.AbstractDocumentModel;
import org.netbeans.modules.xml.xam.dom.DocumentModelAccess;
import org.netbeans.modules.xml.xam.spi.DocumentModelAccessProvider;

/**
 * Found in the lookup of the WSDL model source: gives the document model its access to the WSDL
 * document through a {@link DocumentModelAccessImpl}.
 */
public class AccessProviderImpl implements DocumentModelAccessProvider {

    @Override
    public DocumentModelAccess createModelAccess(AbstractDocumentModel<?> model) {
        return new DocumentModelAccessImpl(model);
    }
}

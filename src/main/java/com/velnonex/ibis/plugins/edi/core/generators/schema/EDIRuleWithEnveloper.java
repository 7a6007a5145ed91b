package com.velnonex.ibis.plugins.edi.core.generators.schema;

import org.dom4j.Document;

/**
 * Defines an interface for rules, that create a schema including enveloper supporting. The option, that the enveloper support
 * would be provided is meant to be optional and so not each generator needs to set the enveloper. But in case
 * it is needed this interface has to be implemented.
 */
public interface EDIRuleWithEnveloper {

    /**
     * Sets the enveloper.
     *
     * @param enveloperDefinition the iB/iS definition of the enveloper.
     */
    void setEnveloper(Document enveloperDefinition);

}

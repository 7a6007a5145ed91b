package com.velnonex.ibis.plugins.edi.core.generators.schema;

import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.Document;

/**
 * Generator for rule validation schemas.
 */
public interface EDIRuleSchemaGenerator {

    /**
     * Generates a typed rule schema.
     *
     * @return a non <code>null</code> instance of a rule schema document.
     * @throws VelnonexException thrown if no schema can be generated.
     */
    Document generate() throws VelnonexException;
}

/*
 * Decides whether a metadata map holds all four ZUGFeRD properties, each with a non-empty value;
 * isZUGFeRDSchema walks the name set that getZugferdAttributeSet builds.
 */
package com.velnonex.ibis.plugins.zugferd.validator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZUGFeRDMetaDataValidator {

    private final Logger logger = LoggerFactory.getLogger(ZUGFeRDMetaDataValidator.class);

    /**
     * Returns the list of zugferd properties to be reconciled
     */
    public Set<String> getZugferdAttributeSet() {

        if (logger.isDebugEnabled()) {
            logger.debug("getZugferdAttributeSet:");
        }

        // A new set is built on each call, so a caller that changes the returned set does not
        // affect later checks.
        Set<String> zugferdProperties = new HashSet<String>();

        zugferdProperties.add("ConformanceLevel");
        zugferdProperties.add("DocumentFileName");
        zugferdProperties.add("DocumentType");
        zugferdProperties.add("Version");

        return zugferdProperties;
    }

    /**
     * Checks any one key in map is missing, then returns false
     */
    public boolean isZUGFeRDSchema(Map<String, String> zugferdMetaData) {
        for (String property : getZugferdAttributeSet()) {
            String value = zugferdMetaData.get(property);
            // A null value covers both an absent key and a key mapped to null, so an empty map
            // gives false at the first property.
            if (value == null || value.isEmpty()) {
                return false;
            }
        }
        return true;
    }
}

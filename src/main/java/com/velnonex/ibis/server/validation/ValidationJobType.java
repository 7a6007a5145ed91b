package com.velnonex.ibis.server.validation;

/**
 * Enum containing information about the type of a validation. The value returned
 * by toString() refers to the corresponding entry in the IBIS resource file in which 
 * all texts for the user interface of IBIS are hold.
 *
 */
public enum ValidationJobType {

    RepositoryConsistencyCheck("RepositoryReferences");

    private final String textResourceID;

    private ValidationJobType(String _textResourceID) {
		textResourceID = _textResourceID;
    }

    /**
     * Returns the resource ID, not the constant name, so it round-trips with fromString but not
     * with valueOf.
     */
    public String toString() {
    	return textResourceID;
    }

    public static ValidationJobType fromString(String value) {
    	for (ValidationJobType t : values()) {
    		// Matching is on the resource ID. "RepositoryReferences" maps back to the constant,
    		// while "RepositoryConsistencyCheck" does not.
    		if (t.textResourceID.equals(value)) {
    			return t;
    		}
    	}
    	// Unknown or null input is rejected rather than mapped to a default.
    	throw new IllegalArgumentException("No corresponding ServerSideValidation.Type exists for string " + value + ".");
    }
}

/*
 * Signals a failed JSON validation step with a message key, an optional cause and optional message
 * parameters, all passed unchanged to VelnonexException.
 */
package com.velnonex.ibis.plugins.jsonvalidator;

import com.velnonex.ibis.utils.VelnonexException;

public class JSONSchemaValidationFailedException extends VelnonexException {

    public JSONSchemaValidationFailedException(String errorKey) {
        super(errorKey);
    }

    public JSONSchemaValidationFailedException(String errorKey, Throwable nested) {
        super(errorKey, nested);
    }

    public JSONSchemaValidationFailedException(String errorKey, Throwable nested, String... params) {
        super(errorKey, nested, params);
    }

}

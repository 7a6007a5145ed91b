/*
 * Builds a new schema validator on each call, reading the validator settings from the property
 * handler. The modern-validator flag picks the NetworkNT implementation, which also gets its own
 * settings model built from the same handler. Otherwise the FGE one is returned. Both share the
 * schema loader given to the constructor.
 */
package com.velnonex.ibis.plugins.jsonvalidator;

import com.velnonex.ibis.utils.IBISPropertyHandler;

class JSONSchemaValidatorFactory {

    private final IBISPropertyHandler propertyHandler;
    private final JSONSchemaLoader jsonSchemaLoader;

    public JSONSchemaValidatorFactory(IBISPropertyHandler propertyHandler, JSONSchemaLoader jsonSchemaLoader) {
        this.propertyHandler = propertyHandler;
        this.jsonSchemaLoader = jsonSchemaLoader;
    }

    public JSONSchemaValidator getValidator() {
        final JSONValidatorModel model = new JSONValidatorModel(propertyHandler);

        if (model.isUseModernValidator()) {
            return new NetworkNTJSONSchemaValidator(model, new JSONNetworkNTValidatorModel(propertyHandler), jsonSchemaLoader);
        } else {
            return new FGEJSONSchemaValidator(model, jsonSchemaLoader);
        }
    }
}

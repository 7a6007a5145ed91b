package com.velnonex.ibis.plugins.cryptographer;

import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * This class provides several actions related to cryptography.
 * It handles all registered handlers.
 * It delegates the processing to the handlers according to the type
 * taken from the properties.
 */
public class CryptographerServerPlugin implements I_IBISPluginInterface {
    private static final IBISTracer TRACER = IBISTracer.getTracer(CryptographerServerPlugin.class);
    private static final String PROPERTY_KEY_TYPE = "Type";
    private final List<CryptographerHandler> cryptographerHandlers;

    public CryptographerServerPlugin() {
        this(CryptographerHandlerConfiguration.getHandlers());
    }

    /**
     * The package-private constructor lets a different handler list be injected in place of the
     * configured one.
     */
    CryptographerServerPlugin(List<CryptographerHandler> cryptographerHandlers) {
        this.cryptographerHandlers = cryptographerHandlers;
    }

    /**
     * The "Type" property picks the first handler whose handles() accepts it. A missing or unknown
     * type raises "CryptographerUnknownType" with the type as argument.
     */
    @Override
    public void execute(final InputStream[] inputMessages,
                        final InputStream[] propertyInputMessages,
                        final OutputStream[] outputMessages,
                        final OutputStream[] propertyOutputMessages) throws VelnonexException {
        try {
            // determine type of sub-handler
            String type = this.extractTypeFromPropertyMessages(propertyInputMessages);

            // call assigned sub-handler or throw an exception
            this.cryptographerHandlers.stream()
                    .filter(h -> h.handles(type))
                    .findFirst()
                    .orElseThrow(() -> new VelnonexException("CryptographerUnknownType", type))
                    .handle(inputMessages[0], outputMessages[0], propertyInputMessages, propertyOutputMessages);


        } catch (VelnonexException ex) {
            // VelnonexExceptions pass through unchanged to keep their message keys. Anything else is
            // logged and wrapped as InternalPluginError.
            throw ex;
        } catch (Exception ex) {
            // bring all unknown exceptions into the context of the plugin
            TRACER.log(ex);
            throw new VelnonexException("InternalPluginError", ex, "Cryptographer");
        }
    }

    /**
     * Parses all from values of the property input into use for the processing as property handler.
     *
     * @param propertyInputMessages values from the property messages
     */
    private String extractTypeFromPropertyMessages(InputStream[] propertyInputMessages) {
        // set up current property message with property handler
        IBISPropertyHandler ibisPropertyHandler = new IBISPropertyHandler(propertyInputMessages[0]);

        // extract the current used handler type
        String type = ibisPropertyHandler.getProperty(PROPERTY_KEY_TYPE);
        // continue reading the property message to pass the properties to the sub-handler
        propertyInputMessages[0] = ibisPropertyHandler.getInputStream();
        return type;
    }
}

package com.velnonex.ibis.plugins.zugferd.validator;

import com.velnonex.ibis.configuration.utils.xsd.impl.LSInputImpl;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * A custom implementation of {@link LSResourceResolver} building input streams from the classpath
 *
 */
public class ZUGFeRDSchemaResourceResolver implements LSResourceResolver {

    private final Class<?> baseClass;
    private final List<String> basePaths;

    public ZUGFeRDSchemaResourceResolver(Class<?> baseClass, List<String> basePaths) {
        this.baseClass = baseClass;
        this.basePaths = basePaths;
    }

    /**
     * Creates an input stream from the classpath resources referred by the basePaths and systemId values
     */
    @Override
    public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
        // Base paths are tried in list order, and the first one holding the resource wins. An
        // earlier path therefore hides a file of the same name in later paths.
        for (String basePath : basePaths) {
            final String fullPath = basePath + File.separator + systemId;
            final InputStream is = baseClass.getResourceAsStream(fullPath);
            if (is != null) {
                return new LSInputImpl(publicId, systemId, is);
            }
        }

        // Returning null lets the schema factory resolve the reference in its default way.
        return null;
    }

}

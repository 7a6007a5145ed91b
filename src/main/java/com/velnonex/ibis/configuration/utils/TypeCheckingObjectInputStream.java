/*
 * Restricts Java deserialization to an expected top-level type. The stream is created with the
 * class the caller expects. While readObject resolves class descriptors, the first one must be
 * that class or a subtype; otherwise an IllegalArgumentException ends the read.
 */
package com.velnonex.ibis.configuration.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class TypeCheckingObjectInputStream extends ObjectInputStream {

    public TypeCheckingObjectInputStream(InputStream inputStream,
            Class<?> clazz) throws IOException {
        super(inputStream);
        this.clazz = clazz;
    }

    /**
     * Only the first resolved class, i.e. the class of the top level object,
     * is checked against the expected type.
     */
    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc)
            throws IOException, ClassNotFoundException {

        Class<?> resolvedClass = super.resolveClass(desc);

        if (this.firstInvocation
                && !this.clazz.isAssignableFrom(resolvedClass)) {
            throw new IllegalArgumentException("Expected: "
                    + safeGetClassName(this.clazz) + ", actual: "
                    + safeGetClassName(resolvedClass));
        }

        // Cleared after the first descriptor, so the classes of nested fields and elements of the
        // accepted object are resolved without a check.
        this.firstInvocation = false;
        return resolvedClass;
    }

    private static String safeGetClassName(Class<?> cls) {
        return cls == null ? null : cls.getName();
    }

    private Class<?> clazz;
    private boolean firstInvocation = true;

}

/*
 * Applies named configuration properties to an object by reflection, calling a bean setter derived
 * from each property's name. The setter's parameter type depends on the property kind: a
 * MapProperty is passed whole, encrypted string properties are passed as their string value, and
 * any other value is matched by its runtime class, with a fallback to the primitive type for
 * wrapper values. A missing setter or a failed call becomes an IllegalArgumentException naming the
 * setter, the target class and the value's class.
 */
package com.velnonex.ibis.utils;

import com.velnonex.ibis.utils.property.type.AbstractEncryptedStringProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.infinispan.commons.util.BeanUtils;

public class XmlConfigHelper {

    private static final IBISTracer Tracer = IBISTracer.getTracer(XmlConfigHelper.class);

    /**
     * Wrapper classes only; each has a static TYPE field holding its primitive class, used for the
     * setter fallback.
     */
    private static final Set<Class<?>> PRIMITIVES = new HashSet<>(9);

    static {
        PRIMITIVES.add(Boolean.class);
        PRIMITIVES.add(Character.class);
        PRIMITIVES.add(Byte.class);
        PRIMITIVES.add(Short.class);
        PRIMITIVES.add(Integer.class);
        PRIMITIVES.add(Long.class);
        PRIMITIVES.add(Float.class);
        PRIMITIVES.add(Double.class);
        PRIMITIVES.add(Void.class);
    }

    public static boolean isPrimitiveType(Class<?> clazz) {
        return PRIMITIVES.contains(clazz);
    }

    public static void setProperties(Object target, MapProperty properties) {
        // The setter name comes from each property's own name, not from the map key.
        for (IBISProperty p : properties.getMapValue().values()) {
            setProperty(target, p);
        }
    }

    public static void setProperty(Object target, IBISProperty property) {
        final Class targetClass = target.getClass();
        // For a property named "timeout" the setter looked up is "setTimeout".
        final String setter = BeanUtils.setterName(property.getName());
        try {
            // Set value with correct type
            final Method m;
            if (property instanceof MapProperty) {
                m = targetClass.getMethod(setter, MapProperty.class);
                m.invoke(target, property);
            } else if (property instanceof AbstractEncryptedStringProperty) {
                m = targetClass.getMethod(setter, String.class);
                m.invoke(target, property.getStringValue());
            } else {
                try {
                    // getMethod matches parameter types exactly and finds only public methods, so
                    // a setter declared with Number or Object is not found for an Integer value.
                    m = targetClass.getMethod(setter, property.getValue().getClass());
                } catch (NoSuchMethodException ex) {
                    if (isPrimitiveType(property.getValue().getClass())) {
                        // fall back to the setter taking the primitive type of the wrapper
                        final Method mHelp = targetClass.getMethod(setter, (Class) property.getValue().getClass().getField("TYPE").get(null));
                        mHelp.invoke(target, property.getValue());
                        return;
                    }
                    throw ex;
                }
                m.invoke(target, property.getValue());
            }
        } catch (NoSuchMethodException ex) {
            throw new IllegalArgumentException(
                "Unable to find method '" + setter
                    + "' on '" + targetClass.getName()
                    + "' with parameter " + property.getValue().getClass());
        } catch (Exception ex) {
            // Covers failures of the call itself, including exceptions thrown by the setter; the
            // original exception is not attached as the cause.
            throw new IllegalArgumentException(
                "Unable to invoke method '" + setter
                    + "' on '" + targetClass.getName()
                    + "' with parameter " + property.getValue().getClass());
        }
    }
}

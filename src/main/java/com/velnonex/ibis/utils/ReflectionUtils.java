/*
 * Converts bean property values to and from strings, and reads or writes properties by name
 * through public get, is and set methods found by reflection. getString and getObject do the text
 * conversion for getAttribute and setAttribute, while the Object variants skip it. Failures during
 * invocation are rethrown as RuntimeException.
 */
package com.velnonex.ibis.utils;

import com.velnonex.ibis.configuration.utils.GfxUtil;

import java.awt.Color;
import java.lang.reflect.Method;

/**
 * Class to provide some extra convenience methods for Reflection,
 * e.g. to access bean attributes by name.
 * 
 * 
 */
public class ReflectionUtils {
    
    public static String getString(Class c, Object o) {
        if(o == null) {
            return null;
        } else {
            String value;
            // Colors go out through GfxUtil.getHtmlHex and come back through Color.decode in
            // getObject.
            if(  c == Color.class) {
                value =  GfxUtil.getHtmlHex((Color) o);
            } else {
                value =  o.toString();
            }
            return value;
        }
    }
    
    public static Object getObject(Class c, String value) {
        if(value == null) {
            return null;
        } else {
            Object o;
            // The target class chooses how the text is parsed, and any unlisted class receives the
            // string itself. Integer.valueOf and Color.decode throw NumberFormatException on text
            // they cannot read.
            if(  c == Integer.class || c == int.class) {
                o =  Integer.valueOf(value);
            } else if(c == Boolean.class || c == boolean.class) {
                // Only exactly "true" gives true, so "True" or "yes" become false.
                o = "true".equals(value);
            } else if(c == Color.class) {
                o = Color.decode(value);
            } else {
                o =  value;
            }
            return o;
        }
    }
    
    
    /**
     * Compares names ignoring case, ignores parameters, and returns the first match in the order
     * getMethods gives, inherited public methods included; returns null if none matches.
     */
    private static Method getMethod(Class c, String name) {
        Method[] methods = c.getMethods();
        for(int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if(m.getName().toLowerCase().equals(name.toLowerCase())) {
                return m;
            }
        }
        return null;
    }
    
    public static String getAttribute(Object object, String name) {
        String result = null;
        // Falls back to the is-prefixed form, so "visible" finds isVisible when there is no
        // getVisible.
        Method m = getMethod(object.getClass(), "get" + name);
        if(m == null) {
            m = getMethod(object.getClass(), "is" + name);
        }
        Class c = m.getReturnType();
        try {
            Object o = m.invoke(object);
            result = getString(c,o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }
    
    public static Object getAttributeObject(Object object, String name) {
        Object result = null;
        Method m = getMethod(object.getClass(), "get" + name);
        if(m == null) {
            m = getMethod(object.getClass(), "is" + name);
        }
        try {
            result = m.invoke(object);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }
    
    public static void setAttribute(Object object, String name, String value) {
        Method m = getMethod(object.getClass(), "set" + name);
        // The setter's first parameter type decides the conversion; for example, an int parameter
        // turns "42" into 42.
        Class c = m.getParameterTypes()[0];
        try {
            m.invoke(object, getObject(c, value));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    public static void setAttributeObject(Object object, String name, Object value) {
        Method m = getMethod(object.getClass(), "set" + name);
        Class c = m.getParameterTypes()[0];
        try {
            m.invoke(object, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}

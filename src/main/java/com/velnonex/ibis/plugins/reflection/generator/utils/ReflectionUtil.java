/*
 * Resolves classes by name, looks up and invokes methods, and builds instances and arrays from
 * string values through Java reflection. Every class it loads, instantiates or invokes on is first
 * checked against a package-prefix list and an exact-name list. Name lookups go through getClass,
 * which maps primitive names and a trailing "[]" before loading. Method calls go through getMethod
 * and findMethod, which derive parameter types from the argument values and retry with primitive
 * types when the wrapper signature does not exist. Instance creation turns string arguments into
 * primitive values with getPrimitiveClassFromWrapper and getPrimitiveValue, so a constructor such
 * as Integer(int) can be matched. All state is static and constant, so no call order is needed.
 */
package com.velnonex.ibis.plugins.reflection.generator.utils;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This class implements methods to handle the JReflection functionality.
 */
public final class ReflectionUtil
{
    /**
     * Tracer instance.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(ReflectionUtil.class);

    /**
     * Primitive type boolean.
     */
    private static final String PRIMITIVE_TYPE_BOOL = "boolean";
    /**
     * Primitive type character.
     */
    private static final String PRIMITIVE_TYPE_CHAR = "char";
    /**
     * Primitive type byte.
     */
    private static final String PRIMITIVE_TYPE_BYTE = "byte";
    /**
     * Primitive type short.
     */
    private static final String PRIMITIVE_TYPE_SHORT = "short";
    /**
     * Primitive type int.
     */
    private static final String PRIMITIVE_TYPE_INT = "int";
    /**
     * Primitive type long.
     */
    private static final String PRIMITIVE_TYPE_LONG = "long";
    /**
     * Primitive type float.
     */
    private static final String PRIMITIVE_TYPE_FLOAT = "float";
    /**
     * Primitive type double.
     */
    private static final String PRIMITIVE_TYPE_DOUBLE = "double";

    /**
     * Packages that are blocked for invocation. You can specify package names or class names here.
     * For the prevention of security holes: Do not allow any JReflection calls to be executed in
     * these packages. Java Reflection is very powerful, but with this freedom comes the abilities
     * to be able to call functionality that otherwise would not be granted to the current user.
     */
    private static final String[] blockedPackages =
    {
            "com.velnonex.ibis"
    };

    /**
     * Referenced classes that are blocked for invocation. You have to specify canonical
     * package name + class name.
    */
	private static final String[] blockedClasses =
	{
	};

    /**
     * Class name of the boolean wrapper.
     */
    public static final String CLASS_NAME_BOOLEAN = "java.lang.Boolean";
    /**
     * Class name of the byte wrapper.
     */
    public static final String CLASS_NAME_BYTE = "java.lang.Byte";
    /**
     * Class name of the character wrapper.
     */
    public static final String CLASS_NAME_CHARACTER = "java.lang.Character";
    /**
     * Class name of the double wrapper.
     */
    public static final String CLASS_NAME_DOUBLE = "java.lang.Double";
    /**
     * Class name of the float wrapper.
     */
    public static final String CLASS_NAME_FLOAT = "java.lang.Float";
    /**
     * Class name of the integer wrapper.
     */
    public static final String CLASS_NAME_INTEGER = "java.lang.Integer";
    /**
     * Class name of the long wrapper.
     */
    public static final String CLASS_NAME_LONG = "java.lang.Long";
    /**
     * Class name of the short wrapper.
     */
    public static final String CLASS_NAME_SHORT = "java.lang.Short";
    /**
     * Class name of the string class, treated like a primitive type.
     */
    public static final String PRIMITIVE_TYPE_STRING = "java.lang.String";

    /**
     * Block method execution for the given class.
     *
     * @param classToExecute The class that wants to be executed.
     * @return True if block is set, false otherwise.
     */
    public static boolean blockExecution(Class<?> classToExecute)
    {
        // no class set then we have nothing to block from execution
        if (null == classToExecute)
        {
            // A null class has nothing to check, so it is reported as not blocked and callers go
            // on with their own null handling.
            return false;
        }
        // The canonical name is null for local and anonymous classes. For those, the binary name
        // from getName is used instead, and it still carries the enclosing package prefix, so such
        // classes are matched by the package list too.
        String className = classToExecute.getCanonicalName();
        if (className == null)
        {
            className = classToExecute.getName();
        }
        // Both overloads end in the string check, so a Class and its name always get the same
        // answer.
        return blockExecution(className);
    }

    /**
     * Block execution (or any operation, e.g. a caller can use this method to block operations like field access)
     * for the given class.
     *
     * @param className Name of the class.
     * @return true if execution of class is blocked.
     */
    public static boolean blockExecution(String className)
    {
        // A name that StringUtil reports as not set cannot match any entry and is treated as not
        // blocked.
        if (StringUtil.isNotSet(className))
        {
            return false;
        }

        // Package entries match by prefix. For example, "com.velnonex.ibis.utils.StringUtil"
        // starts with "com.velnonex.ibis" and is blocked by the first test.
        for (String blockedPkg : blockedPackages)
        {
            // the given class belongs to a blocked package
            if (className.startsWith(blockedPkg))
            {
                return true;
            }
            // a blocked package is the same as the class
            if (className.equals(blockedPkg))
            {
                return true;
            }
        }

        // Class entries need an exact, case-sensitive match of the full name; no prefix matching
        // applies here.
        for (String blockedClass : blockedClasses)
        {
            if (blockedClass.equals(className))
            {
                return true;
            }
        }
        // Neither list matched, so the operation may proceed.
        return false;
    }

    /**
     * Calls a (non-static) method on the given instance with the supplied parameter. Returns the result of the method call.
     * In case you supply <i>null</i> as a method parameter(s), then the method gets called without any parameter.
     *
     * @param objToCallMethodOn The instance of the object on which the method shall be called.
     * @param method The method to be called on the given Object.
     * @param parameters The parameters for the method.
     * @return The result of the method call.
     * @throws VelnonexException if an error occurred during method call.
     */
    public static Object callMethod(Object objToCallMethodOn, Method method, Object...parameters) throws VelnonexException
    {
        // A null method is skipped rather than rejected. The name-based overload reaches this
        // point when getMethod returned null for a null instance or an unset method name, and the
        // caller then gets null back.
        if (method == null)
        {
            if (Tracer.isDebugEnabled())
            {
                Tracer.debug("callMethod(): skip method call, method is [null]");
            }
            return null;
        }

        // The block check uses the class that declares the method, not the runtime class of the
        // target. An inherited method declared in a blocked package is therefore refused even when
        // it is called on an instance of an unblocked subclass.
        Class<?> clazz = method.getDeclaringClass();
        // check if such a method is blocked for calls
        if (blockExecution(clazz))
        {
            throw new VelnonexException("JRCErrorBlockedClass", clazz.getCanonicalName());
        }

        // A null target is only accepted when ReflectionServerUtil.isStaticMethod accepts the
        // method; otherwise an error naming the class and method is thrown before any invocation.
        if (objToCallMethodOn == null)
        {
            // allow static method calls
            if (!ReflectionServerUtil.isStaticMethod(method))
            {
                throw new VelnonexException("JRCErrorStaticMethodCall", clazz.getCanonicalName(), method.getName());
            }
        }

        try
        {
            // An empty argument array and a single null argument both invoke with no arguments.
            // This mirrors getParameterTypeList, which returns null types for the same two cases,
            // so the method that was looked up and the call made on it agree.
            if (parameters == null || parameters.length == 0)
            {
                // call method without any parameter
                return method.invoke(objToCallMethodOn, (Object[]) null);
            }
            else if (parameters.length == 1 && parameters[0] == null)
            {
                // a single null argument is treated as a call without parameters
                return method.invoke(objToCallMethodOn, (Object[]) null);
            }
            else
            {
                // The varargs array is passed through unchanged; Method.invoke unboxes wrapper
                // values for primitive parameters, so an Integer argument can be passed to an int
                // parameter.
                return method.invoke(objToCallMethodOn, parameters);
            }
        }
        catch (SecurityException|IllegalArgumentException | IllegalAccessException| InvocationTargetException e)
        {
            // This placeholder is only logged when the caller passed a null array; otherwise the
            // arguments are joined for the error trace.
            String params = "(Object) null";
            if (parameters != null)
            {
                params = StringUtil.implode(", ", parameters);
            }
            Tracer.error("callMethod(): fail to call method=[" + method +"] on instance=[" + objToCallMethodOn +"] with parameters=[" + params + "]");
            // An InvocationTargetException carries an exception thrown by the invoked method
            // itself, so failures inside the called code also end up here, wrapped together with
            // the class and method name.
            throw new VelnonexException("JRCErrorMethodCall", e, clazz.getCanonicalName(), method.getName());
        }
    }

    /**
     * Calls a (non-static) method on the given instance with the supplied parameter. Returns the result of the method call.
     *
     * @param objToCallMethodOn The instance of the object on which the method shall be called.
     * @param methodName The name of the method, that is called on the given instance.
     * @param parameters The parameters for the method.
     * @return The result of the method call.
     * @throws VelnonexException if an error occurred during method call.
     */
    public static Object callMethod(Object objToCallMethodOn, String methodName, Object...parameters) throws VelnonexException
    {
        // lookup the method
        Method method = ReflectionUtil.getMethod(objToCallMethodOn, methodName, parameters);
        // invoke the method
        return ReflectionUtil.callMethod(objToCallMethodOn, method, parameters);
    }

    /**
     * Call a method on static context.
     *
     * @param staticMethod static method to call.
     * @param parameters The parameters for the given method.
     * @return the result of the method call.
     * @throws VelnonexException if an error occurred during method call.
     */
    public static Object callStaticMethod (Method staticMethod, Object...parameters) throws VelnonexException
    {
        // The null target makes callMethod require a static method, so an instance method passed
        // here fails with the static-call error.
        return ReflectionUtil.callMethod(null, staticMethod, parameters);
    }

     /**
      * Creates a new array for the given class and all values in the string list by invoking the constructor.
      *
      * @param clazz The class for which the array should be created.
      * @param valueList List of string values. The values must be parseable by the
      * constructor of the clazz.
      * @return A new array instance.
      * @throws VelnonexException In case the class is forbidden, could not be parsed from list
      * or could not be instanciated with the given values.
      */
     public static Object createNewArrayInstance(Class<?> clazz, String[] valueList) throws VelnonexException
     {
         // A null class or a null list is rejected. An empty list is allowed and yields a
         // zero-length array.
         if (clazz == null || valueList == null)
         {
             throw new VelnonexException("JRCErrorCreateArrayOnNullParameter");
         }
         else if (blockExecution(clazz))
         {
             throw new VelnonexException("JRCErrorBlockedClass", clazz.getCanonicalName());
         }

         // Elements are built through the wrapper because primitive classes have no constructors;
         // for example int maps to Integer.
         Class<?> tmpClass = ReflectionUtil.getPrimitiveClassWrapper(clazz);
         // The array uses the original class as component type, so int gives an int[], and
         // Array.set unboxes each wrapper into it. For example, int with {"1","2"} builds Integer
         // 1 and Integer 2 and stores 1 and 2.
         Object newArray = Array.newInstance(clazz, valueList.length);
         for (int i = 0; i < valueList.length; i++)
         {
             Object value = valueList[i];
             // Each string goes through the single-value createNewInstance, which parses it and
             // applies the block check to the element class again.
             Array.set(newArray, i, createNewInstance(tmpClass, value));
         }
         return newArray;
     }

    /**
     * Creates a new instance using the given raw arguments (string representation).
     *
     * @param clazz The canonical class name.
     * @param parameterTypeList The parameter class types in the order as they are supplied to the constructor.
     * @param parameterValueList The parameter values in the order as they are supplied to the constructor.
     * @return A new instance of the given class.
     * @throws VelnonexException if an error occurred during instantiation.
     */
    public static Object createNewInstance(String clazz, String[] parameterTypeList, Object[] parameterValueList) throws VelnonexException
    {
        // getting the specified class would have executed any static block
        Class<?> classToInstantiate;
        ArrayList<Class<?>> parameterTypeClasses = new ArrayList<>();
        try
        {
            // The class is loaded and initialized through the thread's context class loader rather
            // than through getClass, so the block check for it happens only in the overload called
            // at the end.
            classToInstantiate = Class.forName(clazz,true,Thread.currentThread().getContextClassLoader());

            // A null type list throws NullPointerException here, and the catch below turns it into
            // a VelnonexException.
            for (String parameterType : parameterTypeList)
            {
                if (parameterType.endsWith("[]"))
                {
                    // One trailing "[]" is stripped and the component is resolved by
                    // getArrayClass, which recurses through getClass for further levels. For
                    // example, "java.lang.String[]" resolves "java.lang.String" to String.class
                    // and returns String[].class.
                    parameterTypeClasses.add(ReflectionUtil.getArrayClass(parameterType.substring(0, parameterType.length()-2)));
                }
                else
                {
                    // Primitive names such as "int", and also "java.lang.String", are mapped
                    // directly because Class.forName cannot load a primitive name. Every other
                    // name is loaded with the context class loader.
                    Class<?> primitiveType = ReflectionUtil.getPrimitiveClass(parameterType);
                    parameterTypeClasses.add(primitiveType != null ? primitiveType : Class.forName(parameterType,true,Thread.currentThread().getContextClassLoader()));
                }
            }
        }
        catch (Throwable t)
        {
            // Every failure, including class-not-found and errors from static initializers,
            // becomes a VelnonexException that carries only the message text; the original
            // throwable is not attached.
            throw new VelnonexException(t.getMessage());
        }

        Class<?>[] parameterClassArray = new Class[parameterTypeClasses.size()];
        parameterClassArray = parameterTypeClasses.toArray(parameterClassArray);
        // The resolved types and the untouched values go to the Class-based overload, which
        // applies the block check and finds the matching public constructor.
        return createNewInstance(classToInstantiate, parameterClassArray, parameterValueList);
    }

    /**
     * Creates a new instance using the default constructor.
     *
     * @param clazz The class that should be instantiated.
     * @return A new instance of the given class.
     * @throws VelnonexException if an error occurred during instantiation.
     */
    public static Object createNewInstance(Class<?> clazz) throws VelnonexException
    {
        // Only the class is required here; the block check runs before any constructor is looked
        // up.
        if (clazz == null)
        {
            throw new VelnonexException("JRCErrorCreateArrayOnNullParameter");
        }
        else if (blockExecution(clazz))
        {
            throw new VelnonexException("JRCErrorBlockedClass", clazz.getCanonicalName());
        }

        try
        {
            // getConstructor finds only a public no-argument constructor. A class that has only a
            // private one, or only constructors with parameters, fails with NoSuchMethodException.
            return clazz.getConstructor().newInstance();
        }
        catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e)
        {
            Tracer.error("createNewInstance()",e);
            throw new VelnonexException("JRCErrorClassNotFound",e, clazz.getCanonicalName());
        }

    }

    /**
     * Creates a new instance using the given raw arguments (string representation).
     *
     * @param clazz The class that should be instantiated.
     * @param parameterTypeList The parameter class types in the order as they are supplied to the given constructor (clazz).
     * @param parameterValueList The parameter values in the order as they are supplied to the given constructor (clazz).
     * @return A new instance of the given class.
     * @throws VelnonexException if an error occurred during instantiation.
     */
    public static Object createNewInstance(Class<?> clazz, Class<?>[] parameterTypeList, Object[] parameterValueList) throws VelnonexException
    {
        // The value list must be present. A mismatch between the types and the values is not
        // checked here and surfaces as an IllegalArgumentException from newInstance.
        if (clazz == null || parameterValueList == null)
        {
            throw new VelnonexException("JRCErrorCreateInstanceOnNullParameter");
        }
        else if (blockExecution(clazz))
        {
            throw new VelnonexException("JRCErrorBlockedClass", clazz.getCanonicalName());
        }

        try
        {
            // The constructor must be public and its parameter types must equal the given types
            // exactly; no widening or subtype matching is tried.
            Constructor<?> c =  clazz.getConstructor(parameterTypeList);
            // newInstance unboxes wrapper values for primitive parameters, so an Integer value
            // fits an int parameter.
            return c.newInstance(parameterValueList);
        }
        catch (SecurityException | NoSuchMethodException | IllegalArgumentException | InstantiationException | IllegalAccessException | InvocationTargetException  e)
        {
            Tracer.error("createNewInstance(): fail to create instance of class=[" + clazz.getCanonicalName() +"].",e);
            throw new VelnonexException("JRCErrorClassNotFound",e, clazz.getCanonicalName());
        }

    }

    /**
     * Creates a new instance using the given raw argument (string representation).
     *
     * @param clazz The class that should be used for instantiation.
     * @param value The string value that should be used as argument in the constructor.
     * @return A new instance of the given class.
     * @throws VelnonexException if an error occurred during instantiation.
     */
    public static Object createNewInstance(Class<?> clazz, Object value) throws VelnonexException
    {
        // Both the class and the value are required; a null value cannot be used to choose a
        // constructor.
        if (clazz == null || value == null)
        {
            throw new VelnonexException("JRCErrorCreateInstanceOnNullParameter");
        }
        else if (blockExecution(clazz))
        {
            throw new VelnonexException("JRCErrorBlockedClass", clazz.getCanonicalName());
        }

        Class<?> tmpClass = clazz;

        try
        {
            // Primitive classes have no constructors, so int is replaced by Integer before the
            // lookup.
            if (tmpClass.isPrimitive())
            {
                tmpClass = ReflectionUtil.getPrimitiveClassWrapper(tmpClass);
            }

            // Picks the constructor's parameter type. For wrapper classes and String this is the
            // primitive counterpart, for example Integer gives int and String gives String; for
            // any other class it is the runtime class of the value.
            Class<?> valueClass = getParameterValueClass(tmpClass, value);
            // For example, Integer with "7" looks up Integer(int), and String with "abc" looks up
            // String(String).
            Constructor<?> constructor = tmpClass.getConstructor(valueClass);
            Object parameterValue = value;
            // in case of primitive types, parse the string into the correct value
            if (isPrimitiveClass(valueClass) && (value instanceof String))
            {
                // A string is parsed into the primitive form. For example, "7" with int gives
                // Integer 7, which newInstance unboxes into the int parameter. Text such as "x"
                // for int throws NumberFormatException, which is an IllegalArgumentException and
                // so is caught below.
                parameterValue = getPrimitiveValue(valueClass, (String) value);
            }
            return constructor.newInstance(parameterValue);
        }
        catch (SecurityException | NoSuchMethodException | IllegalArgumentException | InstantiationException | IllegalAccessException | InvocationTargetException e)
        {
           Tracer.error("createNewInstance()",e);
           // The error names tmpClass, so a request for int is reported with the wrapper name
           // java.lang.Integer.
           throw new VelnonexException("JRCErrorClassNotFound",e, tmpClass.getCanonicalName());
        }

    }

    /**
     * Retrieve the value class for the given object class and parameter value.
     *
     * @param objectClass class of the value to return.
     * @param parameterValue the value to check for class retrieval
     * @return class of the parameter value
     * @throws VelnonexException thrown in case of error.
     *
     */
    private static Class<?> getParameterValueClass(Class<?> objectClass, Object parameterValue) throws VelnonexException
    {
        Class<?> valueClass = null;
        if (isPrimitiveClass(objectClass))
        {
            // the primitive type of a provided class might not correspond to the
            // standard class wrapper implementation of primitive types. For this case,
            // we need to retrieve the either the primitive type or in case of string the
            // string class itself
            valueClass = ReflectionUtil.getPrimitiveClassFromWrapper(objectClass);
        }
        else
        {
            // in any other cases we take the class of the parameter value directly because no
            // upcast to super classes is available.
            valueClass = ReflectionUtil.getClass(parameterValue);
        }
        return valueClass;
    }

    /**
     * Retrieve the array class object for the given class name.
     *
     * @param className the name of the class to retrieve the array class object from.
     * @return the array class object belonging to the class with the name of <b>className</b>.
     * @throws VelnonexException in case of error
     */
    public static Class<?> getArrayClass(String className) throws VelnonexException
    {
        if (StringUtil.isNotSet(className))
        {
            // An unset name is reported as a class-not-found error with "[NULL]" in place of the
            // name.
            throw new VelnonexException("JRCErrorClassNotFound", "[NULL]");
        }
        // getClass already resolves primitive names and nested "[]" suffixes, and it checks loaded
        // classes against the block lists.
        Class<?> clazz = ReflectionUtil.getClass(className);
        if (blockExecution(clazz))
        {
            throw new VelnonexException("JRCErrorBlockedClass", clazz.getCanonicalName());
        }

        // A zero-length array is created only to obtain its class; for example "int" yields
        // int[].class.
        Object newArray = Array.newInstance(clazz, 0);
        return newArray.getClass();
    }

    /**
     * Retrieve the array class object for the given class name.
     *
     * @param className the name of the class to retrieve the array class object from.
     * @param classLoader to be used
     * @return the array class object belonging to the class with the name of <b>className</b>.
     * @throws VelnonexException in case of error
     */
    public static Class<?> getArrayClass(String className, ClassLoader classLoader) throws VelnonexException
    {
        if (StringUtil.isNotSet(className))
        {
            throw new VelnonexException("JRCErrorClassNotFound", "[NULL]");
        }
        // This loader overload of getClass maps primitive names but does not strip "[]", so
        // className is resolved as given by the loader.
        Class<?> clazz = ReflectionUtil.getClass(className, classLoader);
        if (blockExecution(clazz))
        {
            throw new VelnonexException("JRCErrorBlockedClass", clazz.getCanonicalName());
        }

        Object newArray = Array.newInstance(clazz, 0);
        return newArray.getClass();
    }

    /**
     * Retrieve item type of the given array class.
     *
     * @param arrayClazz array class to retrieve the item type class from.
     * @return item type of the array class
     */
    public static Class<?> getArrayType(Class<?> arrayClazz)
    {
        // Returns null when the class is not an array, and throws NullPointerException when
        // arrayClazz is null.
        return arrayClazz.getComponentType();
    }

    /**
     * Retrieve class instance of the given class object.
     *
     * @param instance this parameter to retrieve class from
     * @return class instance
     */
    private static Class<?> getClass(Object instance) throws VelnonexException
    {
        if(instance == null)
        {
            // A null value gives a null class. getParameterTypeList keeps this null as the type of
            // that argument.
            return null;
        }
        Class<?> clazz = instance.getClass();
        if (blockExecution(clazz))
        {
            // The block check runs on the runtime class of every argument value, so method lookup
            // fails as soon as any argument's class is blocked.
            throw new VelnonexException("JRCErrorBlockedClass", clazz.getName());
        }
        return clazz;
    }

    /**
     * Retrieve class instance of the class with the name of <b>className</b> using the Java
     * default class loader for all classes, except primitive types.
     *
     * @param className the canonical name of the class to load.
     * @return the loaded class instance
     * @throws VelnonexException in case of error
     */
    public static Class<?> getClass(String className) throws VelnonexException
    {
        if (StringUtil.isNotSet(className))
        {
            // An unset name cannot be loaded and is reported with "[NULL]".
            throw new VelnonexException("JRCErrorClassNotFound", "[NULL]");
        }

        // Primitive names and "java.lang.String" are answered before Class.forName, which cannot
        // load "int".
        Class<?> primitiveClass = ReflectionUtil.getPrimitiveClass(className);
        if (primitiveClass != null)
        {
            return primitiveClass;
        }

        // handle an array class
        if (className.endsWith("[]"))
        {
            // Strips one "[]" and recurses through getArrayClass. For example, "int[][]" goes to
            // getArrayClass("int[]"), then getClass("int[]"), then getArrayClass("int"), which
            // gives int[].class; the outer call then creates an array of int[] and returns
            // int[][].class.
            return ReflectionUtil.getArrayClass(className.substring(0, className.length()-2));
        }

        try
        {
            // The single-argument Class.forName uses the loader of this class and initializes the
            // loaded class, so its static initializers run before the block check.
            Class<?> clazz = Class.forName(className);
            if (blockExecution(clazz))
            {
                throw new VelnonexException("JRCErrorBlockedClass", clazz.getCanonicalName());
            }
            return clazz;
        }
        catch (ClassNotFoundException  e)
        {
            Tracer.error("getClass()", e);
            // Only ClassNotFoundException is translated here; other linkage errors pass through
            // unchanged.
            throw new VelnonexException("JRCErrorClassNotFound", e, className);
        }
    }

    /**
     * Retrieve class instance of the class with the name of <b>className</b> with a specific class loader.
     *
     * @param className the canonical name of the class to load.
     * @param loader the class loader to load the class.
     * @return the loaded class instance.
     * @throws VelnonexException in case of error
     */
    public static Class<?> getClass(String className, ClassLoader loader) throws VelnonexException
    {
        if (StringUtil.isNotSet(className))
        {
            throw new VelnonexException("JRCErrorClassNotFound", "[NULL]");
        }
        if (loader == null)
        {
            // A null loader is rejected explicitly, because Class.forName would otherwise fall
            // back to the bootstrap loader.
            throw new VelnonexException("JRCErrorCreateInstanceOnNullParameter");
        }

        Class<?> primitiveClass = ReflectionUtil.getPrimitiveClass(className);
        if (primitiveClass != null)
        {
            return primitiveClass;
        }
        try
        {
            // The class is initialized with the given loader. Unlike the loader-less overload,
            // NoClassDefFoundError is also caught and translated.
            Class<?> clazz = Class.forName(className, true, loader);
            if (blockExecution(clazz))
            {
                throw new VelnonexException("JRCErrorBlockedClass", clazz.getCanonicalName());
            }
            return clazz;
        }
        catch (ClassNotFoundException|NoClassDefFoundError  e)
        {
            Tracer.error("getClass()",e);
            throw new VelnonexException("JRCErrorClassNotFound",e, className);
        }
    }

    /**
     * Retrieve method instance from a certain object instance. The compatible method which fits
     * the parameters is taken.
     *
     * @param instance Instance of which we want to retrieve the method from.
     * @param methodName The name of the method that should be retrieved.
     * @param parameters The parameter values in the order in which they appear in the method signature.
     * @return The first method whose name and method signature equals the given input.
     * @throws VelnonexException Exception is thrown in case of error occur.
     */
    public static Method getMethod(Object instance, String methodName, Object...parameters) throws VelnonexException
    {
        if (instance == null)
        {
            // A null instance yields no method, and callMethod then skips the call and returns
            // null.
            return null;
        }
        // The runtime class of the instance is used, so public methods of the concrete subclass
        // are found as well as inherited ones.
        return ReflectionUtil.getMethod(instance.getClass(), methodName, parameters);
    }

    /**
     * Retrieve method instance from a certain object instance. The compatible method which fits
     * the parameters is taken.
     *
     * @param clazz Class of which we want to retrieve the method from.
     * @param methodName The name of the method that should be retrieved.
     * @param parameters The parameter values in the order in which they appear in the method signature.
     * @return The first method whose name and method signature equals the given input.
     * @throws VelnonexException Exception is thrown in case of errors occur.
     */
    public static Method getMethod(Class<?> clazz, String methodName, Object...parameters) throws VelnonexException
    {
        if(clazz == null)
        {
            return null;
        }
        // An unset method name yields null instead of an error, matching the null-class case.
        if (StringUtil.isNotSet(methodName))
        {
            return null;
        }

        // Types come from the runtime classes of the arguments; for example ("abc", 5) gives
        // [String, Integer].
        Class<?>[] paramTypes = getParameterTypeList(parameters);

        return ReflectionUtil.findMethod(clazz, methodName, paramTypes);
    }

    /**
     * Looks up a public method; if none matches, retries with wrapper types replaced by primitive types.
     */
    private static Method findMethod(Class<?> clazz, String methodName, Class<?>[] parameterTypes) throws VelnonexException
    {
        try
        {
            // Class.getMethod finds public methods, including inherited ones, but only with
            // exactly equal parameter types. A method declared with an Object parameter is
            // therefore not found for a String argument.
            return clazz.getMethod(methodName, parameterTypes);
        }
        catch (SecurityException e)
        {
            Tracer.error("getMethod()", e);
            throw new VelnonexException("JRCErrorMethodNotFound", e, methodName);
        } catch (NoSuchMethodException e)
        {
            // Retries once with every wrapper turned into its primitive. For example, setAge with
            // [Integer] fails and is retried as [int], which finds setAge(int). The second attempt
            // contains no wrappers, so the recursion stops there. Because all wrappers are
            // converted together, a mixed signature such as f(int, Integer) is not found.
            if (ReflectionUtil.containsPossiblePrimitiveTypes(parameterTypes))
            {
                return findMethod(clazz, methodName, ReflectionUtil.getPrimitiveParameterTypes(parameterTypes));
            }
            Tracer.error("getMethod()", e);
            throw new VelnonexException("JRCErrorMethodNotFound", e, methodName);
        }
    }

    /**
     * Maps each wrapper type to its primitive and keeps any other type unchanged. A null or empty
     * array gives null, which getMethod treats as no parameters.
     */
    private static Class<?>[] getPrimitiveParameterTypes(Class<?>[] parameterTypes)
    {
        if (parameterTypes == null || parameterTypes.length==0)
        {
            return null;
        }
        List<Class<?>> primitiveTypes = new Vector<>(parameterTypes.length);

        for (Class<?> parameterType : parameterTypes)
        {
            // String maps to itself, and classes that are not wrappers give null, so those keep
            // their original type in the else branch.
            Class<?> primitiveParameterType = getPrimitiveClassFromWrapper(parameterType);
            if (primitiveParameterType != null)
            {
                primitiveTypes.add(primitiveParameterType);
            }
            else
            {
                primitiveTypes.add(parameterType);
            }
        }
        return primitiveTypes.toArray(new Class<?>[primitiveTypes.size()]);
    }

    /**
     * Returns true when any type is one of the eight wrapper classes. String does not count, so a
     * lookup with only String arguments is not retried.
     */
    private static boolean containsPossiblePrimitiveTypes(Class<?>[] classes)
    {
        if (classes == null)
        {
            // A null type list, meaning a call without arguments, never triggers the primitive
            // retry.
            return false;
        }
        for (Class<?> clazz : classes)
        {
            if (clazz.equals(Boolean.class))
            {
                return true;
            }
            else if (clazz.equals(Byte.class))
            {
                return true;
            }
            else if (clazz.equals(Character.class))
            {
                return true;
            }
            else if (clazz.equals(Double.class))
            {
                return true;
            }
            else if (clazz.equals(Float.class))
            {
                return true;
            }
            else if (clazz.equals(Integer.class))
            {
                return true;
            }
            else if (clazz.equals(Long.class))
            {
                return true;
            }
            else if (clazz.equals(Short.class))
            {
                return true;
            }
        }
        return false;
    }

    private static Class<?>[] getParameterTypeList(Object[] parameters) throws VelnonexException
    {
        // No arguments and a single null argument both give a null type list, the same two cases
        // in which callMethod invokes without arguments.
        if (parameters == null || parameters.length == 0)
        {
            return null;
        }
        if (parameters.length == 1 && parameters[0] == null)
        {
            return null;
        }

        List<Class<?>> typeList = new ArrayList<>();
        for (Object parameter : parameters)
        {
            // Each type is the runtime class of the argument, checked against the block lists. A
            // null among several arguments contributes a null entry.
            typeList.add(ReflectionUtil.getClass(parameter));
        }

        return typeList.toArray(new Class<?>[typeList.size()]);
    }

    /**
     * Retrieve the corresponding class wrapper for primitive type class (i.e. the class would be
     * java.lang.Integer for int.class). In case any other class then a primitive class - as defined
     * by the Java default implementation - is given, only the given parameter <b>primitiveClass</b>
     * will be returned.
     *
     * @param primitiveClass the primitive type class.
     * @return the class implementation of the primitive class type according to the Java default implementation.
     */
    public static Class<?> getPrimitiveClassWrapper(Class<?> primitiveClass)
    {
        // A null class gives null instead of an exception.
        if (primitiveClass == null)
        {
            return null;
        }

        try
        {
            // Classes that are not primitive, such as String or any wrapper, are returned
            // unchanged.
            if (!primitiveClass.isPrimitive())
            {
                return primitiveClass;
            }

            // Loads the java.lang wrapper by name; for example int.class yields java.lang.Integer.
            if (primitiveClass.equals(boolean.class))
            {
                return Class.forName("java.lang.Boolean");
            }
            else if (primitiveClass.equals(byte.class))
            {
                return Class.forName("java.lang.Byte");
            }
            else if (primitiveClass.equals(char.class))
            {
                return Class.forName("java.lang.Character");
            }
            else if (primitiveClass.equals(double.class))
            {
                return Class.forName("java.lang.Double");
            }
            else if (primitiveClass.equals(float.class))
            {
                return Class.forName("java.lang.Float");
            }
            else if (primitiveClass.equals(int.class))
            {
                return Class.forName("java.lang.Integer");
            }
            else if (primitiveClass.equals(long.class))
            {
                return Class.forName("java.lang.Long");
            }
            else if (primitiveClass.equals(short.class))
            {
                return Class.forName("java.lang.Short");
            }
        }
        catch (ClassNotFoundException e)
        {
            // A failed load is only logged, and the primitive class itself is returned below.
            Tracer.error("getPrimitiveClassWrapper()",e);
        }
        // void.class is primitive but has no branch above, so it also comes back unchanged.
        return primitiveClass;
    }

    /**
     * Retrieve the primitive type class for the given class name.
     *
     * @param className the class name of the primitive class type to return.
     * @return class of the primitive type.
     */
    private static Class<?> getPrimitiveClass(String className)
    {
        // Only exact lowercase primitive names and "java.lang.String" are recognized. Names such
        // as "Integer" or "java.lang.Integer" give null, so callers load them normally.
        if (StringUtil.isSet(className))
        {
            if (ReflectionUtil.PRIMITIVE_TYPE_BOOL.equals(className))
            {
                return Boolean.TYPE;
            }
            else if (ReflectionUtil.PRIMITIVE_TYPE_BYTE.equals(className))
            {
                return Byte.TYPE;
            }
            else if (ReflectionUtil.PRIMITIVE_TYPE_CHAR.equals(className))
            {
                return Character.TYPE;
            }
            else if (ReflectionUtil.PRIMITIVE_TYPE_DOUBLE.equals(className))
            {
                return Double.TYPE;
            }
            else if (ReflectionUtil.PRIMITIVE_TYPE_FLOAT.equals(className))
            {
                return Float.TYPE;
            }
            else if (ReflectionUtil.PRIMITIVE_TYPE_INT.equals(className))
            {
                return Integer.TYPE;
            }
            else if (ReflectionUtil.PRIMITIVE_TYPE_LONG.equals(className))
            {
                return Long.TYPE;
            }
            else if (ReflectionUtil.PRIMITIVE_TYPE_SHORT.equals(className))
            {
                return Short.TYPE;
            }
            else if (ReflectionUtil.PRIMITIVE_TYPE_STRING.equals(className))
            {
                // String is treated like a primitive, so it is returned without going through
                // Class.forName or the block check.
                return String.class;
            }
        }
        return null;
    }

    /**
     * Retrieve the corresponding primitive class for the given primitive class wrapper. In case an arbitrary class is given,
     * null will be returned. In other words, a call with parameter String.class will return String.class, but not the
     * primitive string class wrapper ("java.lang.String").
     *
     * @param primitiveClassWrapper class of wrapper type.
     * @return the actual primitive class to the given wrapper.
     */
    private static Class<?> getPrimitiveClassFromWrapper(Class<?> primitiveClassWrapper)
    {
        // Only the eight wrappers and String are mapped. Every other class gives null, including
        // primitive classes, so int.class itself yields null.
        if (primitiveClassWrapper != null)
        {
            if (primitiveClassWrapper.equals(Boolean.class))
            {
                return ReflectionUtil.getPrimitiveClass(ReflectionUtil.PRIMITIVE_TYPE_BOOL);
            }
            else if (primitiveClassWrapper.equals(Byte.class))
            {
                return ReflectionUtil.getPrimitiveClass(ReflectionUtil.PRIMITIVE_TYPE_BYTE);
            }
            else if (primitiveClassWrapper.equals(Character.class))
            {
                return ReflectionUtil.getPrimitiveClass(ReflectionUtil.PRIMITIVE_TYPE_CHAR);
            }
            else if (primitiveClassWrapper.equals(Double.class))
            {
                return ReflectionUtil.getPrimitiveClass(ReflectionUtil.PRIMITIVE_TYPE_DOUBLE);
            }
            else if (primitiveClassWrapper.equals(Float.class))
            {
                return ReflectionUtil.getPrimitiveClass(ReflectionUtil.PRIMITIVE_TYPE_FLOAT);
            }
            else if (primitiveClassWrapper.equals(Integer.class))
            {
                return ReflectionUtil.getPrimitiveClass(ReflectionUtil.PRIMITIVE_TYPE_INT);
            }
            else if (primitiveClassWrapper.equals(Long.class))
            {
                return ReflectionUtil.getPrimitiveClass(ReflectionUtil.PRIMITIVE_TYPE_LONG);
            }
            else if (primitiveClassWrapper.equals(Short.class))
            {
                return ReflectionUtil.getPrimitiveClass(ReflectionUtil.PRIMITIVE_TYPE_SHORT);
            }
            else if (primitiveClassWrapper.equals(String.class))
            {
                // String has no primitive form and maps to itself, which lets createNewInstance
                // choose the String(String) constructor.
                return String.class;
            }
        }
        return null;
    }

    /**
     * Retrieve the primitive value from the given string value for the given primitive class type.
     * Type conversion is provided for all Java standard supported primitive types.
     * In case an arbitrary class is given as <tt>valueClass</tt>, this method returns <i>null</i>.
     *
     * @param valueClass class of the resulting value.
     * @param value the string representation of the value to retrieve.
     * @return primitive Java-type value
     */
    private static Object getPrimitiveValue(Class<?> valueClass, String value)
    {
        // The comparison uses the canonical name, so valueClass must be the primitive class itself
        // (canonical name "int"); a wrapper such as Integer has the name "java.lang.Integer" and
        // gives null.
        if (valueClass != null)
        {
            if (ReflectionUtil.PRIMITIVE_TYPE_BOOL.equals(valueClass.getCanonicalName()))
            {
                // Boolean.valueOf gives true only for "true" in any letter case and false for any
                // other text, without throwing.
                return Boolean.valueOf(value).booleanValue();
            }
            else if (ReflectionUtil.PRIMITIVE_TYPE_BYTE.equals(valueClass.getCanonicalName()))
            {
                // Text that is not a number, or is out of range such as "200", throws
                // NumberFormatException.
                return Byte.valueOf(value).byteValue();
            }
            else if (ReflectionUtil.PRIMITIVE_TYPE_CHAR.equals(valueClass.getCanonicalName()))
            {
                // Only the first character is used, so "abc" gives 'a'. An empty string throws
                // StringIndexOutOfBoundsException, which is not among the exceptions caught in
                // createNewInstance and so propagates.
                return value.charAt(0);
            }
            else if (ReflectionUtil.PRIMITIVE_TYPE_DOUBLE.equals(valueClass.getCanonicalName()))
            {
                return Double.valueOf(value).doubleValue();
            }
            else if (ReflectionUtil.PRIMITIVE_TYPE_FLOAT.equals(valueClass.getCanonicalName()))
            {
                return Float.valueOf(value).floatValue();
            }
            else if (ReflectionUtil.PRIMITIVE_TYPE_INT.equals(valueClass.getCanonicalName()))
            {
                // A value outside the int range, such as "2147483648", throws
                // NumberFormatException.
                return Integer.valueOf(value).intValue();
            }
            else if (ReflectionUtil.PRIMITIVE_TYPE_LONG.equals(valueClass.getCanonicalName()))
            {
                return Long.valueOf(value).longValue();
            }
            else if (ReflectionUtil.PRIMITIVE_TYPE_SHORT.equals(valueClass.getCanonicalName()))
            {
                return Short.valueOf(value).shortValue();
            }
            else if (ReflectionUtil.PRIMITIVE_TYPE_STRING.equals(valueClass.getCanonicalName()))
            {
                // String values are returned unchanged because no parsing is needed.
                return value;
            }
        }
        // Any class not listed above gives null, which newInstance would pass as the argument.
        return null;
    }

    /**
     * Checks whether the given class is an array class.
     *
     * @param clazz The class to be checked against.
     * @return True in case of an array class. False otherwise.
     */
    public static boolean isArray(Class<?> clazz) {
      // A null class throws NullPointerException here.
      return clazz.isArray();
    }

    /**
     * Checks whether the given class is a primitive or primitive wrapper class.
     * This refers to the Java-Standard for primitive standard classes.
     * Additionally the {@link String} class will return true.
     *
     * @param clazz The class that should be checked against.
     * @return True in case the class is a primitive class. False otherwise.
     */
    public static boolean isPrimitiveClass(Class<?> clazz)
    {
        if (clazz == null)
        {
            return false;
        }
        if (clazz.isPrimitive())
        {
            // Class.isPrimitive also returns true for void.class, so void counts as primitive
            // here.
            return true;
        }
        if (clazz.equals(String.class))
        {
            return true;
        }
        if (clazz.equals(Boolean.class))
        {
            return true;
        }
        if (clazz.equals(Byte.class))
        {
            return true;
        }
        if (clazz.equals(Character.class))
        {
            return true;
        }
        if (clazz.equals(Double.class))
        {
            return true;
        }
        if (clazz.equals(Float.class))
        {
            return true;
        }
        if (clazz.equals(Integer.class))
        {
            return true;
        }
        if (clazz.equals(Long.class))
        {
            return true;
        }
        if (clazz.equals(Short.class))
        {
            return true;
        }
        // also check the array type.
        if (ReflectionUtil.isArray(clazz))
        {
            // Arrays count when their component type counts, checked recursively. For example,
            // int[][] checks int[] and then int and gives true, while Object[] gives false.
            return ReflectionUtil.isPrimitiveClass(ReflectionUtil.getArrayType(clazz));
        }
        return false;
    }

    /**
     * Hidden constructor.
     */
    private ReflectionUtil()
    {
        // nothing to do
    }

    /**
     * Get field value.
     * @param clazz class instance
     * @param fieldName name of the field
     * @return value of the field.
     * @throws VelnonexException in case of error.
     */
    public static Object getFieldValue(Class<?> clazz, String fieldName) throws VelnonexException
    {
        try
        {
            // This exception is thrown inside the try, but VelnonexException is not in the catch
            // list, so it reaches the caller unchanged.
            if (StringUtil.isNotSet(fieldName))
            {
               throw new VelnonexException("Field name not set!");
            }
            // getField finds only public fields, including inherited ones.
            Field field = clazz.getField(fieldName);
            // The value is read from a freshly created instance made with the public no-argument
            // constructor. The class must therefore have such a constructor and pass the block
            // check, even for a static field, where Field.get ignores the instance.
            return field.get(createNewInstance(clazz));
        }
        catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException ex)
        {
            Tracer.error("getFieldValue(): fail to get field value for=["+ fieldName + "]", ex);
            // The reflection failure is wrapped with a generic error key; the field name only
            // appears in the trace.
            throw new VelnonexException("IError", ex);
        }
    }
}

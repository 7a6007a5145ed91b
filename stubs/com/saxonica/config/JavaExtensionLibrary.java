// Stand-in for Saxon-PE's com.saxonica.config.JavaExtensionLibrary, which no package registry serves: binds a function
// call whose namespace names a Java class (java:com.x.Util, or with the strict format off also com.x.Util) to a public
// method of that class with that name (a-b read as aB) and arity: a static method takes all arguments, an instance
// method takes its object as the first. Arguments and result are converted with Saxon-HE's PJConverter/JPConverter.
package com.saxonica.config;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.JPConverter;
import net.sf.saxon.expr.PJConverter;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.IntegratedFunctionLibrary;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceType;

public class JavaExtensionLibrary implements FunctionLibrary {
    private Configuration config;
    private boolean strictJavaUriFormat = true;

    public JavaExtensionLibrary(Configuration config) {
        this.config = config;
    }

    @Override
    public void setConfiguration(Configuration config) { this.config = config; }

    public void setStrictJavaUriFormat(boolean strict) { this.strictJavaUriFormat = strict; }

    private Class<?> classOf(String uri) {
        String name;
        if (uri.startsWith("java:")) name = uri.substring(5);
        else if (!strictJavaUriFormat && !uri.contains(":")) name = uri.substring(uri.lastIndexOf('/') + 1);
        else return null;
        try {
            return Class.forName(name, true, Thread.currentThread().getContextClassLoader() != null
                    ? Thread.currentThread().getContextClassLoader() : JavaExtensionLibrary.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    private Method methodFor(SymbolicName.F name) {
        Class<?> type = classOf(name.getComponentName().getURI());
        if (type == null) return null;
        // The local name is only ever looked up as a method name, so new finds no constructor
        // here, whereas Saxon-PE binds new to a constructor of the class.
        String local = name.getComponentName().getLocalPart();
        StringBuilder camel = new StringBuilder();
        for (int i = 0; i < local.length(); i++) {
            char c = local.charAt(i);
            if (c == '-' && i + 1 < local.length()) camel.append(Character.toUpperCase(local.charAt(++i)));
            else camel.append(c);
        }
        Method instanceMethod = null;
        // The first public method with the wanted name and arity wins, a static one before an
        // instance one, and the argument types play no part, whereas Saxon-PE picks among
        // overloads by how well the supplied argument types convert.
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(camel.toString())) continue;
            boolean isStatic = Modifier.isStatic(m.getModifiers());
            if (isStatic && m.getParameterCount() == name.getArity()) return m;
            if (!isStatic && m.getParameterCount() + 1 == name.getArity() && instanceMethod == null) instanceMethod = m;
        }
        return instanceMethod;
    }

    public boolean isAvailable(SymbolicName.F functionName) {
        return methodFor(functionName) != null;
    }

    public Expression bind(SymbolicName.F functionName, Expression[] staticArgs, StaticContext env, List<String> reasons) {
        Method method = methodFor(functionName);
        if (method == null) {
            if (reasons != null && classOf(functionName.getComponentName().getURI()) != null) {
                reasons.add("No public method " + functionName.getComponentName().getLocalPart() + " with " + functionName.getArity()
                        + " arguments in " + functionName.getComponentName().getURI());
            }
            return null;
        }
        return IntegratedFunctionLibrary.makeFunctionCall(new MethodDefinition(functionName, method), staticArgs);
    }

    public Function getFunctionItem(SymbolicName.F functionName, StaticContext env) throws XPathException {
        Method method = methodFor(functionName);
        return method == null ? null : new MethodDefinition(functionName, method).asFunction();
    }

    public FunctionLibrary copy() {
        JavaExtensionLibrary copy = new JavaExtensionLibrary(config);
        copy.strictJavaUriFormat = strictJavaUriFormat;
        return copy;
    }

    /** One Java method as an extension function. */
    private final class MethodDefinition extends ExtensionFunctionDefinition {
        private final SymbolicName.F name;
        private final Method method;

        MethodDefinition(SymbolicName.F name, Method method) {
            this.name = name;
            this.method = method;
        }

        public StructuredQName getFunctionQName() { return name.getComponentName(); }

        public SequenceType[] getArgumentTypes() {
            SequenceType[] types = new SequenceType[name.getArity()];
            java.util.Arrays.fill(types, SequenceType.ANY_SEQUENCE);
            return types;
        }

        public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) { return SequenceType.ANY_SEQUENCE; }

        public boolean hasSideEffects() { return true; }

        public ExtensionFunctionCall makeCallExpression() {
            return new ExtensionFunctionCall() {
                public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                    boolean isStatic = Modifier.isStatic(method.getModifiers());
                    Class<?>[] types = method.getParameterTypes();
                    Object target = isStatic ? null : convert(arguments[0], method.getDeclaringClass(), context);
                    Object[] args = new Object[types.length];
                    for (int i = 0; i < types.length; i++) args[i] = convert(arguments[isStatic ? i : i + 1], types[i], context);
                    Object result;
                    try {
                        result = method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw new XPathException("Java extension function " + method + " failed: " + e.getCause(), e.getCause());
                    } catch (IllegalAccessException | IllegalArgumentException e) {
                        throw new XPathException("Cannot call Java extension function " + method + ": " + e.getMessage(), e);
                    }
                    if (result == null) return EmptySequence.getInstance();
                    return JPConverter.allocate(result.getClass(), null, context.getConfiguration()).convert(result, context);
                }
            };
        }

        private Object convert(Sequence value, Class<?> type, XPathContext context) throws XPathException {
            return PJConverter.allocate(context.getConfiguration(), AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE, type)
                    .convert(value, type, context);
        }
    }
}

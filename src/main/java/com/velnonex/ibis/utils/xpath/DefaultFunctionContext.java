/*
 * Resolves XPath function names to implementations for both Jaxen (FunctionContext) and the JAXP
 * XPath API (XPathFunctionResolver), and builds the prefix-to-URI map that expressions are
 * compiled against. One shared instance holds a map of extension functions keyed by qualified
 * name, which construction fills with six built-in functions. Jaxen lookups try that map first.
 * They then treat a namespace URI without ':' or '/' as a Java class name and wrap it in
 * JavaExtensionFunction, and finally fall back to Jaxen's standard functions.
 * JavaExtensionFunction picks a method by name and argument count through reflection, converts
 * each argument to its parameter type and invokes the method.
 */
package com.velnonex.ibis.utils.xpath;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.xpath.function.ISDecodeFunction;
import com.velnonex.ibis.utils.xpath.function.ISDeserializeFunction;
import com.velnonex.ibis.utils.xpath.function.ISEncodeFunction;
import com.velnonex.ibis.utils.xpath.function.ISSerializeFunction;
import com.velnonex.ibis.utils.xpath.function.ISVariableExistsFunction;
import com.velnonex.ibis.utils.xpath.function.ISVariableHasValueFunction;
import com.velnonex.ibis.utils.xpath.function.XPathExtFunction;
import com.velnonex.ibis.xsltext.ISFunctions;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionResolver;

import org.apache.xerces.dom.DeferredElementNSImpl;
import org.dom4j.Node;
import org.dom4j.tree.DefaultDocument;
import org.dom4j.tree.DefaultElement;
import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.FunctionContext;
import org.jaxen.UnresolvableException;
import org.jaxen.XPathFunctionContext;

public class DefaultFunctionContext implements FunctionContext, XPathFunctionResolver {

        private static final IBISTracer Tracer = IBISTracer.getTracer(DefaultFunctionContext.class);

        public static final String XML_NAMESPACE_URI = "http://www.w3.org/XML/1998/namespace";

        /**
         * Created lazily by getInstance on the first call and reused afterwards.
         */
        private static DefaultFunctionContext instance;
        /**
         * Jaxen's standard function context; getFunction delegates to it for every name this class
         * does not resolve itself.
         */
        private static final FunctionContext defaultXPathFunctions = XPathFunctionContext.getInstance();

        /**
         * Keyed by each function's QName, so a lookup matches only when both namespace URI and
         * local name are equal; prefixes play no part.
         */
        private final Map<QName, XPathExtFunction> extFunctions = new HashMap<>();

        /**
         * Private, so instances come only from getInstance; the six functions registered here are
         * available to every caller of the shared instance.
         */
        private DefaultFunctionContext() {
            registerExtFunction(new ISSerializeFunction());
            registerExtFunction(new ISDeserializeFunction());

            registerExtFunction(new ISEncodeFunction());
            registerExtFunction(new ISDecodeFunction());

            registerExtFunction(new ISVariableExistsFunction());
            registerExtFunction(new ISVariableHasValueFunction());
        }

        public static DefaultFunctionContext getInstance() {
            if (instance == null) {
                instance = new DefaultFunctionContext();
            }
            return instance;
        }

        /**
         * A function whose QName is already registered replaces the earlier entry, so this can
         * also override one of the built-in functions.
         */
        public void registerExtFunction(final XPathExtFunction extFunction) {
            extFunctions.put(extFunction.getQName(), extFunction);
        }

        /**
         *
         * Builds the namespace map used to resolve the prefixes of xpath statements.
         *
         * @param existingNamespaces - maps prefixes to URIs
         * @return Map<Prefix, URI>
         */
        public Map<String, String> getNamespaces(Map<String, String> existingNamespaces) {
            // A fresh map is built on every call, so the caller's map is never modified.
            Map<String, String> namespaces = new HashMap<>();
            // as usual adding xml namespace
            namespaces.put("xml", XML_NAMESPACE_URI);

            // Added after "xml", so a caller's own binding of the "xml" prefix wins; a null map
            // yields just the xml and isxp bindings.
            if (existingNamespaces != null)  {
                namespaces.putAll(existingNamespaces);
            }

            // A different existing binding of "isxp" is kept and only a warning with a stack trace
            // is logged; otherwise the prefix is bound to the isxp URI.
            if (namespaces.containsKey("isxp") && !namespaces.get("isxp").equals("http://velnonex.com/xpath/")) {
                Tracer.warn("getNamespaces(): Error adding namespace '" + "http://velnonex.com/xpath/" +"': given map has already bound the 'isxp' prefix to URI '"+namespaces.get("isxp")+"'\n"+IBISTracer.getStackTrace());
            } else {
                namespaces.put("isxp", "http://velnonex.com/xpath/");
            }

            // namespaces bound to the ISFunctions class are mapped to the isxp namespace
            for (Map.Entry<String, String> entry : namespaces.entrySet()) {
                // Values are rewritten in place, which keeps the iteration valid because no keys
                // are added or removed; a prefix bound to the ISFunctions class name therefore
                // resolves to the same functions as isxp.
                if (entry.getValue().equals(ISFunctions.class.getName())) {
                    entry.setValue("http://velnonex.com/xpath/");
                }
            }
            // Drops any binding for the empty default prefix, so unprefixed names are never mapped
            // through the returned map.
            namespaces.remove("");
            return namespaces;
        }

        /**
         * looks up all jaxen $functions
         * if no function is found, we try some generic functions for java extensions.
         * All other functions are resolved to default xpath function context
         *
         */
        @Override
        public Function getFunction(String namespaceURI, String prefix, String localName) throws UnresolvableException {
            // Without a namespace URI there can be no registered extension or Java class function,
            // so such calls go straight to Jaxen's defaults.
            if (namespaceURI != null) {
                QName functionName = new QName(namespaceURI, localName);

                // Velnonex-defined function call
                Function function = getISOrElFunction(functionName);
                if (function != null) {
                    return function;
                }

                if (isPotentialClassName(functionName.getNamespaceURI())) {
                    // lookup extension-function
                    try {
                            // Loads and initialises the class through the thread's context class
                            // loader; if it is missing, the failure is only logged at debug level
                            // and resolution falls through to the Jaxen defaults.
                            Class<?> clazz = Class.forName(functionName.getNamespaceURI(), true, Thread.currentThread().getContextClassLoader());
                        // The method itself is not looked up here, so a wrong name or argument
                        // count only surfaces as a FunctionCallException when the function is
                        // called.
                        return new JavaExtensionFunction(clazz, functionName.getLocalPart());
                    } catch (ClassNotFoundException e) {
                            Tracer.debug(e);
                    }

                }
            }
            return defaultXPathFunctions.getFunction(namespaceURI, prefix, localName);
        }

        /**
         * looks up the registered velnonex extension $functions
         *
         */
        @Override
        public XPathFunction resolveFunction(QName functionName, int arity) {
            if (functionName == null) {
                return null;
            }

            // Velnonex-defined function call
            XPathFunction function = getISOrElFunction(functionName);
            if (function != null) {
                return function;
            }

            return null;
        }

        private XPathExtFunction getISOrElFunction(QName functionName) {
            return extFunctions.get(functionName);
        }

        /**
         * A namespace URI containing ':' or '/' is taken to be a URI rather than a class name.
         */
        private boolean isPotentialClassName(String namespaceURI) {
            // no "." test, because classes in default packages do not contain a "."
            return !namespaceURI.contains(":")
                    && !namespaceURI.contains("/");
        }

        /**
         * Jaxen function that invokes a static or instance method named functionName on
         * functionClass; the method is chosen anew on every call from the number of arguments.
         */
        static class JavaExtensionFunction implements Function {

            private static final IBISTracer Tracer = IBISTracer.getTracer(JavaExtensionFunction.class);

            private final Class<?> functionClass;
            private final String functionName;

            public JavaExtensionFunction(Class<?> clazz, String functionName) {
                functionClass = clazz;
                this.functionName = functionName;
            }

            @Override
            @SuppressWarnings("unchecked")
            public Object call(Context context, @SuppressWarnings("rawtypes") List args) throws FunctionCallException {
                    Method foundMethod = findMethodToCall(args);

                    // Reached when no declared method has this name with exactly args.size()
                    // parameters.
                    if (foundMethod == null) {
                        throw new FunctionCallException("Method {" + functionClass.getName() + "}" + functionName + " not found.");
                    }

                    // Converts the arguments in parameter order; initFunctionParams reads one
                    // argument per declared parameter.
                    List<Object> functionParams = initFunctionParams(args, foundMethod);

                    try {
                            if (Tracer.isDebugEnabled()) {
                                Tracer.debug("functionParams:" + functionParams + " count:" + functionParams.size());
                            }

                            Object classInstance = null;

                        // if function is static, do not yet instantiate the class to avoid errors at static access
                        if (!Modifier.isStatic(foundMethod.getModifiers())) {
                            // Needs an accessible no-argument constructor, and a new instance is
                            // created for every call.
                            classInstance = functionClass.newInstance();
                        }
                        Object result = foundMethod.invoke(classInstance, functionParams.toArray());

                            if (Tracer.isDebugEnabled()) {
                                Tracer.debug("function result" + result);
                            }
                            return result;
                    } catch (Exception t) {
                            Tracer.debug(t);
                        // Every failure from newInstance or invoke, including an exception thrown
                        // by the method itself, is logged at debug level and rethrown wrapped, so
                        // Jaxen only sees FunctionCallException.
                        throw new FunctionCallException(t);
                    }
            }

            /**
             * looking for a method to call:
             *
             * search all methods of the class and check if the method has the needed name and if it has a compatible parameter count
             */
            private Method findMethodToCall(List<?> args) {
                Method foundMethod = null;
                // getDeclaredMethods includes non-public methods of this class but not inherited
                // ones; when several overloads share the name and argument count, the last one in
                // that array is kept.
                for (Method method : functionClass.getDeclaredMethods()) {
                    if (method.getName().equals(functionName)) {
                            if (Tracer.isDebugEnabled()) {
                                Tracer.debug("found method for function '" + functionName + "':" + method);
                            }

                        // Only the count is compared; argument types are adapted afterwards by
                        // initFunctionParam.
                        if (method.getParameterTypes().length == args.size() ) {
                            foundMethod = method;
                        } else {
                                if (Tracer.isDebugEnabled()) {
                                    Tracer.debug("Parametercount differs - number of method params:" + method.getParameterTypes().length + "; needed:" + args.size());
                                }
                        }
                    }
                }
                return foundMethod;
            }

            private List<Object> initFunctionParams(List<?> args, Method foundMethod) {
                int i = 0;
                List<Object> functionParams = new ArrayList<>();
                // Parameters and arguments are paired by position through the shared index i.
                for (Class<?> targetClazz : foundMethod.getParameterTypes()) {
                    Object arg = args.get(i);

                    Tracer.debug("targetParamClass:" + targetClazz.getName() + " argClass:" + arg.getClass().getName() + " arg:" + arg);
                    functionParams.add(initFunctionParam(arg, targetClazz));

                    i++;
                }
                return functionParams;
            }

            /**
             * get the function parameter as the parameter class needed by the method
             */
            private Object initFunctionParam(Object arg, Class<?> targetClazz) {
                // Arguments that need no conversion pass through unchanged, e.g. a node list for a
                // parameter typed as a dom4j or DOM type.
                Object param = arg;

                // node arguments are converted to their string value for java.lang and primitive number targets
                if ((targetClazz.getName().startsWith("java.lang.") || targetClazz.isAssignableFrom(int.class) || targetClazz.isAssignableFrom(double.class))) {
                    param = getStringValueOfNode(arg, param);
                }
                // The String exclusion keeps Object, which is assignable from both Integer and
                // String, out of this branch, while Integer, Number and int land here. For example
                // an XPath number 3.5 arrives as Double and becomes 3, and the string "42" is
                // parsed to 42.
                if ((targetClazz.isAssignableFrom(Integer.class) && !targetClazz.isAssignableFrom(String.class)) || targetClazz.isAssignableFrom(int.class)) {
                    if (param instanceof Double) {
                        return ((Double) param).intValue();
                    }
                    // A string that is not an integer makes Integer.valueOf throw
                    // NumberFormatException.
                    return Integer.valueOf(String.valueOf(param));
                } else if ((targetClazz.isAssignableFrom(Double.class) && !targetClazz.isAssignableFrom(String.class)) || targetClazz.isAssignableFrom(double.class)) {
                    // Goes through the string form, so a Double 2.5 becomes "2.5" and is parsed
                    // back to 2.5.
                    return Double.valueOf(String.valueOf(param));
                } else if ((targetClazz.isAssignableFrom(Long.class) && !targetClazz.isAssignableFrom(String.class)) || targetClazz.isAssignableFrom(long.class)) {
                    // Fractions are truncated toward zero, e.g. 7.9 becomes 7.
                    if (param instanceof Double) {
                        return ((Double) param).longValue();
                    }
                    return Long.valueOf(String.valueOf(param));
                } else {
                    // Object and CharSequence targets receive the string form here, e.g. an Object
                    // parameter given an element gets the element's string value.
                    if (targetClazz.isAssignableFrom(String.class)) {
                        return String.valueOf(param);
                    } else {
                        return param;
                    }
                }
            }

            /**
             * get node string value for dom4j or xerces
             */
            private static Object getStringValueOfNode(Object arg, Object param) {
                // Only these dom4j and Xerces node classes, plus a list whose first item is a
                // dom4j Node, are converted; anything else returns param unchanged.
                if (arg instanceof DefaultDocument) {
                    param = ((DefaultDocument) arg).getStringValue();
                } else if (arg instanceof DefaultElement) {
                    param = ((DefaultElement) arg).getStringValue();
                } else if (arg instanceof DeferredElementNSImpl) {
                    param = ((DeferredElementNSImpl) arg).getTextContent();
                } else if ((arg instanceof ArrayList) && !((ArrayList<?>) arg).isEmpty() && (((ArrayList<?>) arg).get(0) instanceof Node)) {
                    Node node = (Node) ((ArrayList<?>) arg).get(0);
                    param = node.getText();
                }
                return param;
            }

        }
    }

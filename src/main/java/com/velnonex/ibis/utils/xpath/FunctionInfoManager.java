/*
 * Derives static signature information for XPath function calls from each function's namespace.
 * XML Schema constructors and standard XPath functions come from Saxon's type and function
 * registries, while Java classes and EXSLT modules are read by reflection over their public
 * methods. getFunctionInfo is the dispatcher, and Java parameter and return classes are mapped to
 * Saxon item types through JPConverter. Among overloads, a score picks the method whose parameters
 * best fit the argument types seen at the call. Names that cannot be resolved come back as unknown
 * FunctionInfo objects, never null.
 */
package com.velnonex.ibis.utils.xpath;

import com.velnonex.ibis.utils.StringUtil;

import java.lang.reflect.Method;
import java.util.List;

import javax.xml.namespace.QName;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.JPConverter;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.functions.registry.XPath31FunctionSet;
import net.sf.saxon.option.exslt.Date;
import net.sf.saxon.option.exslt.Random;
import net.sf.saxon.option.exslt.Sets;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceType;

public class FunctionInfoManager {

    /**
     * Created lazily on the first getInstance call and shared afterwards.
     */
    private static FunctionInfoManager instance;
    /**
     * A fresh Saxon Configuration used only to allocate JPConverters when mapping Java classes to
     * item types.
     */
    private final Configuration emptyConfig = new Configuration();

    private FunctionInfoManager() {}

    public static FunctionInfoManager getInstance() {
        if (instance == null) {
            instance = new FunctionInfoManager();
        }
        return instance;
    }

    /**
     * usedFunctionParamTypes supplies the arity for standard functions and the scoring input for
     * class methods, so it must not be null.
     */
    public FunctionInfo getFunctionInfo(QName functionQName, List<ItemType> usedFunctionParamTypes) {
        final FunctionInfo functionInfo;
        if ("http://www.w3.org/2001/XMLSchema".equals(functionQName.getNamespaceURI())) {

            functionInfo = getConstructorFunctionInfo(functionQName.getLocalPart());

        } else if (StringUtil.isNotSet(functionQName.getNamespaceURI())
                || "http://www.w3.org/2005/xpath-functions".equals(functionQName.getNamespaceURI())) {

            // lookup in Saxon; an unknown FunctionInfo is returned if Saxon doesn't know the function
            functionInfo = getStandardFunctionInfo(functionQName, usedFunctionParamTypes.size());

        } else if (StringUtil.isSet(functionQName.getNamespaceURI())
                && (isPotentialClassName(functionQName.getNamespaceURI())
                || functionQName.getNamespaceURI().startsWith("http://exslt.org"))) {

            functionInfo = loadFunctionFromClass(functionQName, usedFunctionParamTypes);

        } else {

            // functions from other namespaces (e.g. isxp:var('[...]')):
            // parameter and return types cannot be determined here
            functionInfo = FunctionInfo.newUnknownFunctionInfo(functionQName);
        }

        return functionInfo;
    }

    /**
     * get the FunctionInfo for an xml
     * schema type
     *
     * @param functionName
     * @return
     */
    public FunctionInfo getConstructorFunctionInfo(String functionName) {
        QName functionQName = new QName("http://www.w3.org/2001/XMLSchema", functionName);

        // null, if functionName is not a built-in type
        ItemType returnType = Type.getBuiltInItemType("http://www.w3.org/2001/XMLSchema", functionName);

        // constructor functions of atomic types take one optional atomic parameter
        if (returnType instanceof AtomicType) {
            FunctionInfo atomicFunctionInfo = new FunctionInfo(functionQName);
            atomicFunctionInfo.setParameterTypes(new SequenceType[] {SequenceType.OPTIONAL_ATOMIC});
            atomicFunctionInfo.setReturnType(returnType);
            return atomicFunctionInfo;
        }

        // For a non-atomic or unknown type name, the unknown result carries only the local name,
        // without the schema namespace.
        return FunctionInfo.newUnknownFunctionInfo(new QName(functionName));
    }

    /**
     * get the FunctionInfo for a function
     * in the xpath functions
     * namespace.
     *
     * @param functionQName
     * @param arity
     * @return
     */
    public FunctionInfo getStandardFunctionInfo(QName functionQName, int arity) {
        // Saxon's registry is searched by local name and argument count, so a known name called
        // with an unsupported arity still yields an unknown FunctionInfo.
        BuiltInFunctionSet.Entry standardFunction = XPath31FunctionSet.getInstance().getFunctionDetails(functionQName.getLocalPart(), arity);
        if (standardFunction == null) {
            return FunctionInfo.newUnknownFunctionInfo(functionQName);
        }

        FunctionInfo functionInfo = new FunctionInfo(functionQName);
        functionInfo.setParameterTypes(standardFunction.argumentTypes);

        // a namespace node return type is replaced by the type of the first parameter
        ItemType returnType = standardFunction.itemType;
        if (NodeKindTest.NAMESPACE.equals(returnType)) {
            // Relies on such a function declaring at least one parameter; only that parameter's
            // item type is kept, without its occurrence indicator.
            returnType = standardFunction.argumentTypes[0].getPrimaryType();
        }

        functionInfo.setReturnType(returnType);

        return functionInfo;
    }

    private boolean isPotentialClassName(String namespaceURI) {
        // no "." test, because classes in default packages do not contain a "."
        return !namespaceURI.contains(":")
                && !namespaceURI.contains("/");
    }

    /**
     * Java and EXSLT extension functions: looks up the best matching method of the implementing class
     *
     * @param functionQName
     * @param usedFunctionParamTypes
     * @return
     */
    private FunctionInfo loadFunctionFromClass(QName functionQName, List<ItemType> usedFunctionParamTypes) {
        Class<?> clazz;
        // The four EXSLT namespaces map to Saxon's implementing classes; any other namespace is
        // loaded as a class name by this class's loader, and a missing class yields an unknown
        // FunctionInfo.
        if ("http://exslt.org/sets".equals(functionQName.getNamespaceURI())) {
            clazz = Sets.class;
        } else if ("http://exslt.org/math".equals(functionQName.getNamespaceURI())) {
            clazz = net.sf.saxon.option.exslt.Math.class;
        } else if ("http://exslt.org/dates-and-times".equals(functionQName.getNamespaceURI())) {
            clazz = Date.class;
        } else if ("http://exslt.org/random".equals(functionQName.getNamespaceURI())) {
            clazz = Random.class;
        } else {
            try {
                clazz = Class.forName(functionQName.getNamespaceURI());
            } catch (ClassNotFoundException e) {
                return FunctionInfo.newUnknownFunctionInfo(functionQName);
            }
        }

        FunctionInfo functionInfo = new FunctionInfo(functionQName);
        // set the parameter types and the result type of the best matching method
        Method bestMatchingMethod = null;
        // Starting at zero and replacing only on a strictly higher score means a method with a
        // wrong parameter count (score 0) is never chosen, and among equal scores the first in
        // getMethods order wins.
        int bestScore = 0;
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(functionQName.getLocalPart())) {
                int score = getParametersCompatibiltyScore(method.getParameterTypes(), usedFunctionParamTypes);
                if (score > bestScore) {
                    bestMatchingMethod = method;
                    bestScore = score;
                }
            }
        }

        // If no method scored, the info keeps null parameter types and its return type defaults to
        // any item, though it is still marked known.
        if (bestMatchingMethod != null) {
            functionInfo.setParameterTypes(javaClassTypesToSequenceTypes(bestMatchingMethod.getParameterTypes()));
            if (bestMatchingMethod.getReturnType() != null) {
                functionInfo.setReturnType(javaClassTypeToItemType(bestMatchingMethod.getReturnType()));
            }
        }
        return functionInfo;
    }

    public SequenceType[] javaClassTypesToSequenceTypes(Class<?>[] parameterTypes) {
        SequenceType[] sequenceTypes = new SequenceType[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            Class<?> clazz = parameterTypes[i];
            // Every Java parameter becomes exactly one occurrence of its mapped item type.
            sequenceTypes[i] = SequenceType.makeSequenceType(javaClassTypeToItemType(clazz), StaticProperty.EXACTLY_ONE);
        }
        return sequenceTypes;
    }

    public ItemType javaClassTypeToItemType(Class<?> clazz) {
        // JPConverter.allocate picks Saxon's converter for the Java class; the null argument is
        // the generic type information, which is not supplied.
        return JPConverter.allocate(clazz, null, emptyConfig).getItemType();
    }

    private int getParametersCompatibiltyScore(Class<?>[] methodParameterClasses, List<ItemType> usedFunctionParamTypes) {
        int score = 0;
        // Methods with a different parameter count score 0 and so cannot be chosen.
        if (methodParameterClasses.length == usedFunctionParamTypes.size()) {
            // matching parameter count is the first priority
            score+=5;

            // For example, with two parameters where the first mapped type equals the argument's
            // atomized type and the second differs but both are numeric, the score is 5 + 2 + 1 =
            // 8.
            for (int i = 0; i < methodParameterClasses.length; i++) {

                ItemType methodParameterClassType = javaClassTypeToItemType(methodParameterClasses[i]);
                // A parameter whose type does not atomize to an atomic type adds nothing to the
                // score.
                if (methodParameterClassType.getAtomizedItemType() instanceof AtomicType) {
                    AtomicType atomizedMethodParameterClassType = (AtomicType) methodParameterClassType.getAtomizedItemType();

                    // check for valid type matching
                    ItemType usedItemType = usedFunctionParamTypes.get(i);
                    // The running score is passed in and returned with any increment added.
                    score = getScopeByComparingParameter(atomizedMethodParameterClassType, usedItemType, score);
                }
            }
        }
        return score;
    }

    private int getScopeByComparingParameter(AtomicType atomizedMethodParameterClassType, ItemType usedItemType, int score) {
        // Arguments whose type does not atomize to an atomic type add nothing, and an exact type
        // match (2) outranks mere agreement on being numeric or not (1).
        if (usedItemType.getAtomizedItemType() instanceof AtomicType) {
            AtomicType usedAtomizedItemType = (AtomicType) usedItemType.getAtomizedItemType();
            if (usedAtomizedItemType.isSameType(atomizedMethodParameterClassType)) {
                score+=2;
            } else if (XPathUtil.hasNumericBaseType(usedAtomizedItemType) == XPathUtil.hasNumericBaseType(atomizedMethodParameterClassType)) {
                // if both types have or both not have a numeric base type at least partial match
                score++;
            }
        }
        return score;
    }
}

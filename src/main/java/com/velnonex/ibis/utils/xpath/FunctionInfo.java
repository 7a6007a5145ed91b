/*
 * Describes one XPath function's signature as far as it is known: its qualified name, parameter
 * sequence types and return item type, plus a flag for names whose signature could not be
 * determined. Types are set after construction, and the readers cope with missing data: parameter
 * lookups yield null and the return type defaults to any item.
 */
package com.velnonex.ibis.utils.xpath;

import com.velnonex.ibis.utils.StringUtil;

import javax.xml.namespace.QName;

import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceType;

public class FunctionInfo {

    private final QName functionName;
    private SequenceType[] parameterTypes;
    private ItemType returnType;
    /**
     * Set only through newUnknownFunctionInfo; the public constructor always leaves it false.
     */
    private final boolean unknown;

    public static FunctionInfo newUnknownFunctionInfo(final QName functionName) {
        return new FunctionInfo(functionName, true);
    }

    private FunctionInfo(QName functionName, boolean unknown) {
        this.unknown = unknown;
        this.functionName = functionName;
    }

    public FunctionInfo(QName functionName) {
        this(functionName, false);
    }

    public QName getFunctionName() {
        return functionName;
    }

    public void setParameterTypes(SequenceType[] parameterTypes) {
        this.parameterTypes = parameterTypes;
    }

    /**
     * concat takes any number of arguments, so every index maps to its first declared parameter
     * type; e.g. index 5 of concat still returns the type at 0.
     */
    public SequenceType getParameterType(int index) {
        if (isConcatFunction()
                && parameterTypes != null && parameterTypes.length > 0) {
            return parameterTypes[0];
        }
        // Null also when the types were never set or the index is past the declared parameters.
        if (parameterTypes != null && index < parameterTypes.length) {
            return parameterTypes[index];
        }
        // no info about the parameter available
        return null;
    }

    /**
     * only concat supports more than the defined parameters...
     */
    private boolean isConcatFunction() {
        if ("concat".equals(functionName.getLocalPart())
                &&
                (StringUtil.isNotSet(functionName.getNamespaceURI()) || "http://www.w3.org/2005/xpath-functions".equals(functionName.getNamespaceURI()))) {
            return true;
        }
        return false;
    }

    public boolean isExternalExtensionFunction() {
        // java class extensions:

        if (StringUtil.isNotSet(functionName.getNamespaceURI())
                || "http://www.w3.org/2005/xpath-functions".equals(functionName.getNamespaceURI())
                || functionName.getNamespaceURI().startsWith("http://exslt.org") && !unknown) {

            return false;
        } else {

            return true;
        }
    }

    public void setReturnType(ItemType returnType) {
        this.returnType = returnType;
    }

    public ItemType getReturnType() {
        // Lazily defaults to any item type, so this never returns null.
        if (returnType == null) {
            returnType = AnyItemType.getInstance();
        }
        return returnType;
    }

    public boolean isUnknown() {
        return unknown;
    }

    @Override
    public String toString() {
        // Without parameter types only the name is printed, so an unknown function shows no
        // parentheses.
        if (parameterTypes != null) {
            StringBuilder paramTypesSB = new StringBuilder();
            int i = 0;
            for (SequenceType paramType : parameterTypes) {
                paramTypesSB.append(paramType);
                if (i++ < (parameterTypes.length - 1)) {
                    paramTypesSB.append(", ");
                }
            }

            return functionName.toString() + "(" + paramTypesSB.toString() + ")";
        }
        return functionName.toString();
    }

}

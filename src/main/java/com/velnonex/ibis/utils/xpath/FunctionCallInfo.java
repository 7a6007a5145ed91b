/*
 * Pairs the FunctionInfo chosen for a call with the item types of the arguments actually passed at
 * that call site, and renders both as text for messages.
 */
package com.velnonex.ibis.utils.xpath;

import java.util.Iterator;
import java.util.List;

import net.sf.saxon.type.ItemType;

public class FunctionCallInfo {

    private final FunctionInfo matchedFunction;
    private final List<ItemType> usedFunctionParamTypes;

    public FunctionCallInfo(FunctionInfo matchedFunction, List<ItemType> functionParamTypes) {
        this.matchedFunction = matchedFunction;
        this.usedFunctionParamTypes = functionParamTypes;
    }

    public FunctionInfo getMatchedFunction() {
        return matchedFunction;
    }

    public List<ItemType> getUsedFunctionParamTypes() {
        return usedFunctionParamTypes;
    }

    @Override
    public String toString() {
        // With no argument types the output equals the matched function's own text; otherwise the
        // types follow in parentheses after " (used paramTypes: ", with ", " only between items.
        if (usedFunctionParamTypes.isEmpty()) {
            return matchedFunction.toString();
        } else {
            StringBuilder sb = new StringBuilder(matchedFunction.toString());
            sb.append(" (used paramTypes: ");
            Iterator<ItemType> iterator = usedFunctionParamTypes.iterator();
            while (iterator.hasNext()) {
                ItemType itemType = iterator.next();
                sb.append(itemType);
                if (iterator.hasNext()) {
                    sb.append(", ");
                }
            }
            sb.append(")");
            return sb.toString();
        }
    }

}

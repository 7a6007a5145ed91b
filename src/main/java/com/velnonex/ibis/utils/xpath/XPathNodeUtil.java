package com.velnonex.ibis.utils.xpath;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xpath.parser.UnparseVisitor;
import com.velnonex.ibis.utils.xpath.parser.XPathNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.NumericType;
import net.sf.saxon.type.SchemaType;

/**
 * utility class for retrieving information about xpath parser nodes. It is for example
 * used to retrieve the data type information of the context node used within a function call.
 * 
 */
public class XPathNodeUtil {
  private static final IBISTracer Tracer = IBISTracer.getTracer(XPathNodeUtil.class);
  
  /**
   * checks if the given node is a functioncall node and its first child
   * is a functionreference node
   * @param xpathNode the node being checked for functioncall node
   * @return true if the node is of type functioncall and its first child
   *         is of type functionreference, else false
   */
  public static boolean isFunctionCallNode(XPathNode xpathNode) {
    // The child count is checked before getChild(0), so a node without children yields false
    // instead of failing.
    return xpathNode.isOfType(44) 
            && xpathNode.jjtGetNumChildren() > 0
            && xpathNode.getChild(0).isOfType(72);
  }

  
  /**
   * retrieves information about a functioncall parser node, e.g. the
   * functionreference, the parameter types used in the call and 
   * the matching function if possible
   * @param functionCallNode the functioncall node for which the data will be returned
   * @param namespaces the namespaces defined for this xpath
   * @return the collected function call data. 
   * @throws IllegalArgumentException in case the given node is 
   *         not a functioncall node
   */
  public static FunctionCallInfo getFunctionCallInfo(XPathNode functionCallNode, Map<String, String> namespaces) {
    // Callers must check isFunctionCallNode first; any other node is rejected here.
    if (!isFunctionCallNode(functionCallNode)) {
      throw new IllegalArgumentException("not a FunctionCall node:" + functionCallNode);
    }
    String functionReference = functionCallNode.getChild(0).getValue();
    List<ItemType> functionParamTypes = getFunctionParamNodeTypes(functionCallNode, namespaces);
    // The lookup gets both the reference resolved to a qualified name via the namespaces and the
    // argument types. An unresolved function still yields a FunctionInfo, which is only traced
    // below, so callers must check isUnknown themselves.
    FunctionInfo functionInfo = FunctionInfoManager.getInstance()
                                   .getFunctionInfo(XmlUtil.getQName(functionReference, namespaces),
                                                    functionParamTypes);
    if (functionInfo.isUnknown()) {
      Tracer.debug("Function "+functionInfo.getFunctionName()+" not found");
    }
    return new FunctionCallInfo(functionInfo, functionParamTypes);
  }
  
  /**
   * retrieves the xpath node types for all parameters of a functioncall node
   * @param functionCallNode the functioncall node for which the parameter types
   *         will be returned
   * @param namespaces the namespaces defined for this xpath
   * @return the xpath node types for all parameters of the given functioncall node. Can be an empty list.
   */
  private static List<ItemType> getFunctionParamNodeTypes(XPathNode functionCallNode, Map<String, String> namespaces) {
    List<ItemType> functionParamTypes = new ArrayList<ItemType>();
    // child 0 is the function reference, the parameters follow
    for (int i = 1; i < functionCallNode.jjtGetNumChildren(); i++) {
      XPathNode child = functionCallNode.jjtGetChild(i);
      // Nested function calls among the arguments are typed recursively through getXPathNodeType.
      functionParamTypes.add(getXPathNodeType(child, namespaces));
    }
    return functionParamTypes;
  }
  
  /**
   * returns the type of a xpath parser node, e.g. integer, boolean or for 
   * functioncall nodes the return type of the called function if known 
   * @param xPathNode the parser node for which the type will be returned
   * @param namespaces the namespaces defined for the current xpath expression
   * @return the type of the given node
   */
  public static ItemType getXPathNodeType(XPathNode xPathNode, Map<String, String> namespaces) {
    switch (xPathNode.getNodeTypeId()) {
      case 37 : return BuiltInAtomicType.STRING;
      case 39 : return BuiltInAtomicType.DECIMAL;
      case 40 : return BuiltInAtomicType.DOUBLE;
      case 38 : return BuiltInAtomicType.INTEGER;
      case 7: return BuiltInAtomicType.BOOLEAN;
      case 8: return BuiltInAtomicType.BOOLEAN;
      case 9 : return BuiltInAtomicType.BOOLEAN;
      case 10 : return BuiltInAtomicType.INTEGER;
      case 12 : return BuiltInAtomicType.ANY_ATOMIC;
      // getFunctionCallInfo throws IllegalArgumentException for this id when the node has no
      // children or its first child is not of type 72.
      case 44 : return getFunctionCallInfo(xPathNode, namespaces).getMatchedFunction().getReturnType();
      case 11 : {
        /* in case of numeric base type in any of the types of the operands,
         * the result is NUMERIC, otherwise ANY_ATOMIC */
        for (int i = 1; i < xPathNode.jjtGetNumChildren(); i++) {
          XPathNode child = xPathNode.jjtGetChild(i);
          ItemType type = getXPathNodeType(child, namespaces);
          if (XPathUtil.hasNumericBaseType((SchemaType) type.getAtomizedItemType())) {
            return NumericType.getInstance();
          }
        }
        return BuiltInAtomicType.ANY_ATOMIC;
        
      }
      default: {
        /* the type of any other node is not known statically */
        Tracer.debug("can only take AnyItemType as type for node "+xPathNode);   
        return AnyItemType.getInstance();
      }
    }
  }
  
  /**
   * Unparses the given {@link XPathNode} to the {@link String} representation of the expression
   * @param xPathNode the XPathNode to unparse
   * @return the {@link String} representation of the expression
   */
  public static String getNodeAsXPathString(XPathNode xPathNode) {
    StringBuilder sb = new StringBuilder();
    UnparseVisitor unParseVisitor = new UnparseVisitor(sb);
    unParseVisitor.visit(xPathNode, null);
    // The visitor writes into sb; leading and trailing whitespace of the unparsed text is removed.
    return sb.toString().trim();
  }

}

package com.velnonex.ibis.utils.xpath;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.xpath.parser.UnparseVisitor;
import com.velnonex.ibis.utils.xpath.parser.XPathNode;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.SequenceType;

/**
 * This visitor enhances function calls where no {@link FunctionCallResolverVisitor}
 * was able to determine a ht. matching function
 *
 *
 */
public class AddCastsToFunctionCallParamsVisitor extends UnparseVisitor {

	private static final IBISTracer Tracer = IBISTracer.getTracer(AddCastsToFunctionCallParamsVisitor.class);

	private final Map<String, String> namespaces;

	/** Function call infos of the function call nodes currently being printed. */
	private final Map<XPathNode, FunctionCallInfo> functionCallInfoMap = new HashMap<XPathNode, FunctionCallInfo>();

	/** True if a cast was inserted i.e. the XPath expression changed. */
	private boolean xPathChanged = false;

	/**
	 * While unparsing, wraps parameters of calls to resolved external extension functions in a
	 * cast to the parameter type the function expects.
	 */
	public AddCastsToFunctionCallParamsVisitor(StringBuilder builder, Map<String, String> namespaces) {
		super(builder);
		this.namespaces = namespaces;
	}


	public boolean isXPathChanged() {
		return xPathChanged;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.xpath.parser.UnparseVisitor#printNode(com.velnonex.ibis.utils.xpath.parser.XPathNode, java.lang.Object)
	 */
	@Override
	protected Object printNode(XPathNode node, Object data) {
		// Only calls with a name plus at least one parameter get an entry. The entry is removed
		// after printing, so the map holds only the calls currently being printed, nested ones
		// included.
		if(!functionCallInfoMap.containsKey(node)
				&& XPathNodeUtil.isFunctionCallNode(node)
				&& node.jjtGetNumChildren()>1) {

			// a function with parameters was found so store it's param types and data types for later retrieval in printChildNode
			functionCallInfoMap.put(node, XPathNodeUtil.getFunctionCallInfo(node, namespaces));
		}

		super.printNode(node, data);

		functionCallInfoMap.remove(node);
		return data;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.utils.xpath.parser.UnparseVisitor#printChildNode(com.velnonex.ibis.utils.xpath.parser.XPathNode, com.velnonex.ibis.utils.xpath.parser.XPathNode, int, java.lang.Object)
	 */
	@Override
	protected Object printChildNode(XPathNode node, XPathNode childNode, int nodeIndex, Object data) {
		// Child 0 is the function name, so only parameters are considered.
		if(nodeIndex != 0 && functionCallInfoMap.containsKey(node)) {
			FunctionCallInfo functionCallInfo = functionCallInfoMap.get(node);
			// param nodes have index >= 1, the function name node has index 0 - adjust index by 1 to get the function parameter index
			int functionParamIndex = nodeIndex-1;
			Tracer.debug("printing param " + functionParamIndex + " of function call " + functionCallInfo);

			if (castNeeded(functionCallInfo, functionParamIndex)) {
				Tracer.debug(" casting to " + getCastString(functionCallInfo, functionParamIndex));
				Tracer.debug("");

				// variable reference found as starting node? then cast accordingly: "$" + the name
				if(childNode.isOfType(41)) {
						// The "$" already written is removed so that the cast wraps the whole
						// reference, giving T($v), where T is the text of the needed type.
						this.builder.deleteCharAt(this.builder.length()-1); // remove the $ sign
						this.builder.append(getCastString(functionCallInfo, functionParamIndex)).append("(");
						this.builder.append("$");
						childNode.jjtAccept(this, data);
					    this.builder.append(")");
						xPathChanged = true; // to replace the original XIF with the new one
				} else {
					this.builder.append(getCastString(functionCallInfo, functionParamIndex)).append("(");
					childNode.jjtAccept(this, data);
					this.builder.append(")");
					xPathChanged = true; // to replace the original XIF with the new one
				}
			} else {
				childNode.jjtAccept(this, data);
			}
		} else {
			// Non-parameter children are printed unchanged.
			return childNode.jjtAccept(this, data);
		}
		return data;
	}

	/**
	 * Checks if a data type cast is needed i.e. if the cast is supported
	 * and the type of the used parameter does not match the type of the parameter which is
	 * expected by the matched external extension function.
	 *
	 * @param functionCallInfo
	 * @param functionParamIndex
	 */
	private boolean castNeeded(FunctionCallInfo functionCallInfo, int functionParamIndex) {
		// Casts are considered only for resolved external extension functions whose needed
		// parameter type is atomic. Anything else returns false.
		if(!functionCallInfo.getMatchedFunction().isUnknown() &&
				functionCallInfo.getMatchedFunction().isExternalExtensionFunction()) {

			SequenceType neededParameterSQType = functionCallInfo.getMatchedFunction().getParameterType(functionParamIndex);

			if(neededParameterSQType != null && neededParameterSQType.getPrimaryType().isAtomicType()) {
				if(neededParameterSQType.getPrimaryType() instanceof AtomicType) {
					AtomicType neededParameterType = (AtomicType)neededParameterSQType.getPrimaryType();

					// Expects a used type for every parameter index.
					ItemType usedItemType = functionCallInfo.getUsedFunctionParamTypes().get(functionParamIndex);
					if(usedItemType.getAtomizedItemType() instanceof AtomicType) {
						AtomicType usedAtomizedItemType = (AtomicType)usedItemType.getAtomizedItemType();

						if (Tracer.isDebugEnabled()) {
							Tracer.debug(" check if cast needed for used type '"
									+ usedItemType + "'"
									+ (usedItemType != usedAtomizedItemType ? " (atomized: " + usedAtomizedItemType + ")" : "")
									+ " to match needed type '" + neededParameterType + "'");
						}

						if(usedAtomizedItemType.isSameType(neededParameterType)) {
							// no cast needed if param types exactly match
							Tracer.debug("  same type - no cast needed");
							return false;

						} else if(usedAtomizedItemType.equals(BuiltInAtomicType.ANY_ATOMIC)
									&& neededParameterType.equals(BuiltInAtomicType.STRING)) {
							// no cast from ANY_ATOMIC to String is added
							Tracer.debug("  no cast from AtomicType to String needed");
							return false;

						} else if (neededParameterType.isAbstract()) {
							/** Only check if the used type (value of a function parameter) is
							 * derived from the needed type (parameter from function definition)
							 * if the needed/required type is abstract
							 * e.g. xs:numeric or xs:anyAtomicType
							 *
							 * Examples of abstract data types from Saxon:
							 * http://www.saxonica.com/html/documentation10/extensibility/schemaAwareExtensions.html
							 */
							if (usedAtomizedItemType.equals(BuiltInAtomicType.ANY_ATOMIC)) {
								Tracer.debug("  needed type '" + neededParameterType + "' is abstract");
							} else {
								Tracer.debug("  needed type '" + neededParameterType + "' is abstract"
												+ " - check if the used type '" + usedAtomizedItemType
												+ "' is derived from it");
								try {
									usedAtomizedItemType.checkTypeDerivationIsOK(neededParameterType, 0);
								} catch (SchemaException e) {
									Tracer.warn("  wrong param type used: " + e.getMessage());
								}
							}
							// An abstract needed type never gets a cast. A failed derivation check
							// is only logged.
							return false;

						} else if (!usedAtomizedItemType.equals(BuiltInAtomicType.ANY_ATOMIC)) {
							if (!XPathUtil.hasNumericBaseType(usedAtomizedItemType)
									&& XPathUtil.hasNumericBaseType(neededParameterType)) {
								// XXX: correct to check numeric base type or rather check for derived types by usedType.isSubtypeOf(neededType) :-o ??
								Tracer.warn("  numeric param needed but non-numeric type given");
								// No cast from a non-numeric to a numeric type, only a warning.
								return false;
							}
						}
					}

					// A cast is added only when this primitive-type check holds. Otherwise the
					// mismatch is only logged.
					if (usedItemType.getPrimitiveType() == 88) {
						return true;
					} else {
						Tracer.debug("  cast needed but '" + usedItemType + "' cannot be cast to '" + neededParameterType + "'");
					}
				}
			}
		}
		return false;
	}


	/**
	 * Called only after castNeeded returned true, so the parameter type is non-null.
	 */
	private String getCastString(FunctionCallInfo functionCallInfo, int functionParamIndex) {
		return functionCallInfo.getMatchedFunction().getParameterType(functionParamIndex).getPrimaryType().toString();
	}

}

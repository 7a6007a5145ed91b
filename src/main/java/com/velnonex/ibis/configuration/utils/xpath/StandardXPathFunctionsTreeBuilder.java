/*
 * Builds a Swing tree of XPath functions grouped by category, using one of three XML function
 * catalogs that are loaded once from class resources and shared by all instances. The constructor
 * picks the catalog by version string: "3.1" and "2.0" select their own documents, and any other
 * value, including null, selects the base catalog. buildTreeModel creates one category node per
 * group and fills each through addXPathFunctionTreeNodes, which queries the catalog by XPath and
 * appends one XPathFunctionTreeNode per matching function. Names found in the "xslt" category are
 * also collected into a set, so getFoundXSLTFunctionNames is only filled after buildTreeModel has
 * run in XSLT mode.
 */
package com.velnonex.ibis.configuration.utils.xpath;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

public class StandardXPathFunctionsTreeBuilder {
	
	/**
	 * Shared, read-only catalogs, assigned once in the static block below; instances only hold a
	 * reference to one of them.
	 */
	private static final Document XPATH_FUNCTIONS_DOCUMENT;
	private static final Document XPATH20_FUNCTIONS_DOCUMENT;
	private static final Document XPATH31_FUNCTIONS_DOCUMENT;
	
	private final boolean xsltMode;
	private final Document xPathFunctionsDocument;
	private final String xPathVersion;
	/**
	 * Filled only while the "xslt" category is processed and never cleared, so a second
	 * buildTreeModel call on the same instance adds the same names again, which the set collapses.
	 */
	private final Set<QName> foundXSLTFunctionNames = new HashSet<>();
	
	/**
	 * Strips the "xs:" prefix and the occurrence indicators *, ? and + from the short parameter
	 * text; for example ", xs:string?" becomes ", string".
	 */
	private static final Pattern pattern = Pattern.compile("(xs:)|[*?+]");

	static {
		// The resources are resolved relative to the XPathFunctionsTree class, so the three XML
		// files must sit in that class's package.
		XPATH_FUNCTIONS_DOCUMENT = XmlUtilUI.getDocumentUI(XPathFunctionsTree.class.getResourceAsStream("XPathFunctions.xml"));
		XPATH20_FUNCTIONS_DOCUMENT = XmlUtilUI.getDocumentUI(XPathFunctionsTree.class.getResourceAsStream("XPath20Functions.xml"));
		XPATH31_FUNCTIONS_DOCUMENT = XmlUtilUI.getDocumentUI(XPathFunctionsTree.class.getResourceAsStream("XPath31Functions.xml"));
	}
	
	public StandardXPathFunctionsTreeBuilder(String xPathVersion, boolean xsltMode) {
		super();
		this.xPathVersion = xPathVersion;
		this.xsltMode = xsltMode;
		
		// Calling equals on the literal keeps a null version safe; null simply selects the base
		// catalog.
		if ("3.1".equals(xPathVersion)) {
			xPathFunctionsDocument = XPATH31_FUNCTIONS_DOCUMENT;
		}
		else if ("2.0".equals(xPathVersion)) {
			xPathFunctionsDocument = XPATH20_FUNCTIONS_DOCUMENT;
		}
		else {
			xPathFunctionsDocument = XPATH_FUNCTIONS_DOCUMENT;
		}
	}
	
	public Set<QName> getFoundXSLTFunctionNames() {
		return foundXSLTFunctionNames;
	}
	
	
	public void buildTreeModel(DefaultMutableTreeNode root) {
		// Versions other than 2.0 and 3.1 get the four base categories; the category key must
		// equal the category attribute used in the selected catalog, which is why this branch
		// passes "number" while the other passes "numeric".
		if (!("2.0".equals(xPathVersion) || "3.1".equals(xPathVersion))) {
			// add string function category
			DefaultMutableTreeNode stringFunctions = new DefaultMutableTreeNode(BasePanel.getLangString("XPathFunctionsTree.StringFunctions"));
			addXPathFunctionTreeNodes(stringFunctions, "string");
			root.add(stringFunctions);
			
			// add boolean function category
			DefaultMutableTreeNode booleanFunctions = new DefaultMutableTreeNode(BasePanel.getLangString("XPathFunctionsTree.BooleanFunctions"));
			addXPathFunctionTreeNodes(booleanFunctions, "boolean");
			root.add(booleanFunctions);
			
			// add numeric function category
			DefaultMutableTreeNode numberFunctions = new DefaultMutableTreeNode(BasePanel.getLangString("XPathFunctionsTree.NumericFunctions"));
			addXPathFunctionTreeNodes(numberFunctions, "number");
			root.add(numberFunctions);
			
			// add node-set function category
			DefaultMutableTreeNode nodeSetFunctions = new DefaultMutableTreeNode(BasePanel.getLangString("XPathFunctionsTree.NodeSetFunctions"));
			addXPathFunctionTreeNodes(nodeSetFunctions, "node-set");
			root.add(nodeSetFunctions);
		}
		else {
			// add string function category
			DefaultMutableTreeNode stringFunctions = new DefaultMutableTreeNode(BasePanel.getLangString("XPathFunctionsTree.StringFunctions"));
			addXPathFunctionTreeNodes(stringFunctions, "string");
			root.add(stringFunctions);
			
			// add boolean function category
			DefaultMutableTreeNode booleanFunctions = new DefaultMutableTreeNode(BasePanel.getLangString("XPathFunctionsTree.BooleanFunctions"));
			addXPathFunctionTreeNodes(booleanFunctions, "boolean");
			root.add(booleanFunctions);
			
			// add numeric function category
			DefaultMutableTreeNode numberFunctions = new DefaultMutableTreeNode(BasePanel.getLangString("XPathFunctionsTree.NumericFunctions"));
			addXPathFunctionTreeNodes(numberFunctions, "numeric");
			root.add(numberFunctions);
			
			// add DateTime function category
			DefaultMutableTreeNode durationDateTimeFunctions = new DefaultMutableTreeNode(BasePanel.getLangString("XPathFunctionsTree.DurationDateTimeFunctions"));
			addXPathFunctionTreeNodes(durationDateTimeFunctions, "durationDateTime");
			root.add(durationDateTimeFunctions);
			
			// Map and array categories exist only for 3.1; a 2.0 tree goes straight from date/time
			// to QName functions.
			if ("3.1".equals(xPathVersion)) {
				// add map function category
				DefaultMutableTreeNode mapFunctions = new DefaultMutableTreeNode(BasePanel.getLangString("XPathFunctionsTree.MapFunctions"));
				addXPathFunctionTreeNodes(mapFunctions, "map");
				root.add(mapFunctions);
				
				// add array function category
				DefaultMutableTreeNode arrayFunctions = new DefaultMutableTreeNode(BasePanel.getLangString("XPathFunctionsTree.ArrayFunctions"));
				addXPathFunctionTreeNodes(arrayFunctions, "array");
				root.add(arrayFunctions);
			}
			
			// add qName function category
			DefaultMutableTreeNode qNameFunctions = new DefaultMutableTreeNode(BasePanel.getLangString("XPathFunctionsTree.QNameFunctions"));
			addXPathFunctionTreeNodes(qNameFunctions, "qName");
			root.add(qNameFunctions);
			
			// add anyURI function category
			DefaultMutableTreeNode anyURIFunctions = new DefaultMutableTreeNode(BasePanel.getLangString("XPathFunctionsTree.AnyURIFunctions"));
			addXPathFunctionTreeNodes(anyURIFunctions, "anyURI");
			root.add(anyURIFunctions);
			
			// add context function category
			DefaultMutableTreeNode contextFunctions = new DefaultMutableTreeNode(BasePanel.getLangString("XPathFunctionsTree.ContextFunctions"));
			addXPathFunctionTreeNodes(contextFunctions, "context");
			root.add(contextFunctions);
			
			// add node-set function category
			DefaultMutableTreeNode nodeSetFunctions = new DefaultMutableTreeNode(BasePanel.getLangString("XPathFunctionsTree.NodeFunctions"));
			addXPathFunctionTreeNodes(nodeSetFunctions, "node");
			root.add(nodeSetFunctions);
			
			// add sequence function category
			DefaultMutableTreeNode sequenceFunctions = new DefaultMutableTreeNode(BasePanel.getLangString("XPathFunctionsTree.SequenceFunctions"));
			addXPathFunctionTreeNodes(sequenceFunctions, "sequence");
			root.add(sequenceFunctions);
			
			// add accessor function category
			DefaultMutableTreeNode accessorFunctions = new DefaultMutableTreeNode(BasePanel.getLangString("XPathFunctionsTree.AccessorFunctions"));
			addXPathFunctionTreeNodes(accessorFunctions, "accessor");
			root.add(accessorFunctions);
			
			// add miscellaneous function category
			DefaultMutableTreeNode miscFunctions = new DefaultMutableTreeNode(BasePanel.getLangString("XPathFunctionsTree.MiscFunctions"));
			// Three catalog categories are merged under one node, in the order error, trace, misc,
			// because each call appends to the same parent.
			addXPathFunctionTreeNodes(miscFunctions, "error");
			addXPathFunctionTreeNodes(miscFunctions, "trace");
			addXPathFunctionTreeNodes(miscFunctions, "misc");
			root.add(miscFunctions);
		}
		
		// add is function category
		DefaultMutableTreeNode isFunctions = new DefaultMutableTreeNode(BasePanel.getLangString("XPathFunctionsTree.ISFunctions"));
		addXPathFunctionTreeNodes(isFunctions, "is");
		root.add(isFunctions);
		
		// The only place the "xslt" category is queried, and so the only way
		// foundXSLTFunctionNames gets entries.
		if (xsltMode) {
			// add XSLT extension function category
			DefaultMutableTreeNode xsltFunctions = new DefaultMutableTreeNode(BasePanel.getLangString("XPathFunctionsTree.XSLTFunctions"));
			addXPathFunctionTreeNodes(xsltFunctions, "xslt");
			root.add(xsltFunctions);
		}
	}


	/**
	 * all XPath functions (depending on the selected XPath version) are loaded from the xml document <code>xPathFunctionsDocument</code>
	 * functions are categorized by their <code>category</code> and listed below different tree nodes based on this criteria
	 *
	 * @param parentNode the parent tree node of the found XPathFunction nodes
	 * @param category the category specifying which functions are loaded
	 */
	private void addXPathFunctionTreeNodes(DefaultMutableTreeNode parentNode, String category) {
		// getLanguage returns language in lowercase
		String code = Locale.getDefault().getLanguage();
		// Descriptions exist for German and English only; any other default language is looked up
		// as English.
		if (!(code.equals("de") || code.equals("en"))) {
			code = "en";
		}

		String xPathString = "/Functions/*[@type='XPath'" + (xsltMode ? "or @type='XSLT'" : "") + "][@category='" + category + "']";
		XPath xPath = XPathUtil.getXPath(xPathFunctionsDocument, null, xPathString);
		@SuppressWarnings("unchecked")
		List<Node> functionNodes = xPath.selectNodes(xPathFunctionsDocument);

		for (Node functionNode : functionNodes) {
			// Only element nodes become tree entries; any other node the query returns is skipped.
			if (functionNode.getNodeType() == Node.ELEMENT_NODE) {

				Element functionElement = (Element) functionNode;
				StringBuilder paramsText = new StringBuilder();
				StringBuilder paramsDetailsText = new StringBuilder();

				// arity (number of arguments of a function)
				int functionMinArity = 0;
				// The minimum arity counts required parameters and the maximum counts every
				// parameter element, so an unbounded parameter still adds just one to the maximum.
				int functionMaxArity = 0;

				boolean isFirst = true;
				for (Element paramElement : ((Element) functionNode).elements("parameter")) {
					// A parameter is optional only when minOccurs is exactly "0" and repeatable
					// only when maxOccurs is exactly "unbounded"; a missing attribute means
					// required and single.
					boolean isOptional = "0".equals(paramElement.attributeValue("minOccurs"));
					boolean isMultiple = "unbounded".equals(paramElement.attributeValue("maxOccurs"));
					String paramType = paramElement.attributeValue("type");
					String paramName = paramElement.attributeValue("name");

					// The separator is prepended before stripping, and the pattern leaves ", "
					// untouched, so the comma survives into the short text.
					String paramText = (isFirst ? "" : ", ") + paramType;
					Matcher matcher = pattern.matcher(paramText);
					paramText = matcher.replaceAll("");

					// The detail text keeps the raw type and adds "$name as " when a name is set,
					// for example "$arg as xs:string?", while the short text would show just
					// "string".
					String paramDetailText = (isFirst ? "" : ", ") + (StringUtil.isSet(paramName) ? "$" + paramName + " as " : "") + paramType;

					if (isMultiple) {
						// Example for a second parameter of type "xs:anyAtomicType*" that is
						// optional and unbounded: ", anyAtomicType" becomes ", anyAtomicType, ..."
						// and then "[, anyAtomicType, ...]", so the comma ends up inside the
						// brackets.
						paramText += ", ...";
					}
					if (isOptional) {
						paramText = "[" + paramText + "]";
					}
					else {
						functionMinArity++;
					}
					// For parameters (xs:string, xs:string?) with minOccurs 0 on the second, this
					// yields min 1 and max 2.
					functionMaxArity++;

					paramsText.append(paramText);
					paramsDetailsText.append(paramDetailText);
					isFirst = false;
				}

				// Converts the element's dom4j QName into a javax.xml.namespace QName, which the
				// tree node and the found-names set use.
				QName functionQName = XmlUtil.getQName(functionElement.getQName());

				// valueOf returns an empty string when no description with that language attribute
				// exists, which the check below relies on.
				String functionDescription = functionNode.valueOf("description[@xml:lang='" + code + "']");
				// Only German can reach this fallback, since every other language was already
				// mapped to English.
				if ("".equals(functionDescription) && !code.equals("en")) {
					// fallback to english
					functionDescription = functionNode.valueOf("description[@xml:lang='en']");
				}

				// Nodes are appended in catalog document order, with no sorting.
				parentNode.add(new XPathFunctionTreeNode(functionQName, functionMinArity, functionMaxArity, paramsText.toString(), paramsDetailsText.toString(), functionDescription));
				
				// Only functions queried under the "xslt" category are recorded, not XSLT-typed
				// functions found in other categories.
				if ("xslt".equals(category)) {
					foundXSLTFunctionNames.add(functionQName);
				}
			}
		}
	}
	
}

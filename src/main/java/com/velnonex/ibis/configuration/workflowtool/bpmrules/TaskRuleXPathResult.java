/*
 * Evaluates an XPath expression against an organigram document and collects the organization
 * elements it selects. Every constructor ends in extractDataFromResultObject. That method keeps
 * matched elements with one of five org element names and a non-empty name attribute, and groups
 * them by element name into sorted sets of OrgElement. Each OrgElement holds a readable path of
 * ancestor names and an XPath that locates the element again. When evaluation throws, the short
 * message is stored instead and the result stays empty. The sets feed the name and XPath getters
 * and a plain or localized summary string.
 */
package com.velnonex.ibis.configuration.workflowtool.bpmrules;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.xpath.XPathResult;
import com.velnonex.ibis.utils.xpath.XPathWrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.dom4j.Element;
import org.dom4j.Node;

public class TaskRuleXPathResult {
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(TaskRuleXPathResult.class);
	
	private final XPathResult xPathResult;
	/**
	 * Stays null when evaluation succeeded or a ready XPathResult was passed in; isXPathInvalid
	 * relies on this.
	 */
	private String xPathExpressionFault;
	/**
	 * Keyed by element name such as orgUnit or orgRole; being a HashMap, the order of types in the
	 * summary string is not fixed.
	 */
	private Map<String, Set<OrgElement>> result = new HashMap<String, Set<OrgElement>>();
	
	/**
	 * Evaluates without namespaces or variable values. On failure the fault is recorded and
	 * xPathResult stays null, which makes extraction return at once.
	 */
	public TaskRuleXPathResult(final Node organigramDocument, final String xPath, final String xPathVersion) {
		XPathResult tmpXPathResult = null;
		try {
			tmpXPathResult = new XPathResult(organigramDocument, null, xPath, null, xPathVersion);
		} catch (final VelnonexException e) {
			this.xPathExpressionFault = e.getShortMessage();
		}
		this.xPathResult = tmpXPathResult;
		this.extractDataFromResultObject(this.xPathResult);
	}
	
	/**
	 * Unpacks the wrapper's document, namespaces, expression, variable values and version into the
	 * five-argument constructor.
	 */
	public TaskRuleXPathResult(final XPathWrapper wrapperObject) {
		this(wrapperObject.getDocument(), wrapperObject.getNamespaces(), wrapperObject.getXPathExpression(), wrapperObject.getVariableValues(), wrapperObject.getXPathVersion());
	}
	
	/**
	 * Like the three-argument form, but passes namespaces and variable values on to the
	 * evaluation.
	 */
	public TaskRuleXPathResult(final Node organigramDocument, final Map<String, String> namespaces, final String xPath, final IBISPropertyHandler variableValuesPH, final String xPathVersion) {
		XPathResult tmpXPathResult = null;
		try {
			tmpXPathResult = new XPathResult(organigramDocument, namespaces, xPath, variableValuesPH, xPathVersion);
		} catch (final VelnonexException e) {
			this.xPathExpressionFault = e.getShortMessage();
		}
		this.xPathResult = tmpXPathResult;
		this.extractDataFromResultObject(this.xPathResult);
	}
	
	public TaskRuleXPathResult(final XPathResult xPathResult) {
		this.xPathResult = xPathResult;
		this.extractDataFromResultObject(xPathResult);
	}
	
	
	private void extractDataFromResultObject(final XPathResult xPathResultObj) {
		if (xPathResultObj == null) {
			return;
		}
		// Handles a single element or a list of results; any other object, and non-element list
		// entries, add nothing.
		final Object evaledXPath = xPathResultObj.getObject();
		if (evaledXPath instanceof Element) {
			this.addXPathResultElement((Element) evaledXPath);
		} else if (evaledXPath instanceof List<?>) {
			@SuppressWarnings("unchecked") final List<Object> resultList = (List<Object>) evaledXPath;
			for (final Object node : resultList) {
				if (node instanceof Element) {
					this.addXPathResultElement((Element) node);
				}
			}
		}
	}
	
	private void addXPathResultElement(final Element element) {
		final String nameAttribute = element.attributeValue("name");
		// Matches without a non-empty name attribute, or with an element name outside the five
		// accepted ones, are dropped without notice.
		if (StringUtil.isSet(nameAttribute) && this.isValidResultElement(element)) {
			final OrgElement orgElement = new OrgElement(nameAttribute, element.getName(), TaskRuleXPathResult.getPathFromElement(element), TaskRuleXPathResult.getXPathFromElement(element));
			// Creates the type's set on first use. The TreeSet orders and de-duplicates by
			// OrgElement.compareTo, not by equals.
			if (!this.result.containsKey(element.getName())) {
				this.result.put(element.getName(), new TreeSet<OrgElement>());
			}
			this.result.get(element.getName()).add(orgElement);
		}
	}
	
	private boolean isValidResultElement(final Element element) {
		return element.getName().equals("orgUnit") || element.getName().equals("orgRole") || element.getName().equals("orgChiefRole") || element.getName().equals("orgPerson") || element.getName().equals("orgSubstitutePerson");
	}
	
	/**
	 * Builds the readable path from the root down. Each element adds its name attribute, a Linked
	 * element adds "Linked", and elements without a name add nothing. For example, an orgRole
	 * named Lead inside an orgUnit named Sales under an unnamed root gives "/Sales/Lead".
	 */
	private static String getPathFromElement(final Element element) {
		final StringBuilder pathBuilder = new StringBuilder();
		TaskRuleXPathResult.addPathFromParent(element, pathBuilder);
		return pathBuilder.toString();
	}
	
	private static void addPathFromParent(final Element element, final StringBuilder builder) {
		// getParent is null at the root element, which ends the recursion; recursing before
		// appending puts ancestors first.
		final Element parentElement = element.getParent();
		if (parentElement != null) {
			TaskRuleXPathResult.addPathFromParent(parentElement, builder);
		}
		if (element.getName().equals("Linked")) {
			builder.append("/").append("Linked");
		} else {
			final String attributeValue = element.attributeValue("name");
			if (StringUtil.isSet(attributeValue)) {
				builder.append("/").append(attributeValue);
			}
		}
	}
	
	private static String getXPathFromElement(final Element element) {
		final StringBuilder pathBuilder = new StringBuilder();
		TaskRuleXPathResult.addXPathFromParent(element, pathBuilder);
		return pathBuilder.toString();
	}
	
	private static void addXPathFromParent(final Element element, final StringBuilder builder) {
		final Element parentElement = element.getParent();
		if (parentElement != null) {
			TaskRuleXPathResult.addXPathFromParent(parentElement, builder);
		}
		builder.append("/").append(element.getName());
		if (!element.getName().equals("Linked")) {
			builder.append("[@name='").append(element.attributeValue("name")).append("']");
		}
	}
	
	/**
	 * Merges names across all types into one set, so a name found under two types appears once.
	 */
	public Set<String> getAllOrgElementNames() {
		final Set<String> allElementNames = new TreeSet<String>();
		for (final String orgType : this.result.keySet()) {
			for (final OrgElement orgElement : this.result.get(orgType)) {
				allElementNames.add(orgElement.getName());
			}
		}
		return allElementNames;
	}
	
	/**
	 * Sorted in natural, case-sensitive String order, unlike the case-insensitive sets inside
	 * result.
	 */
	public Set<String> getAllOrgElementXPaths() {
		final Set<String> allElementXPaths = new TreeSet<String>();
		for (final String orgType : this.result.keySet()) {
			for (final OrgElement orgElement : this.result.get(orgType)) {
				allElementXPaths.add(orgElement.getXPath());
			}
		}
		return allElementXPaths;
	}
	
	public String getXPathExpressionFault() {
		return this.xPathExpressionFault;
	}
	
	public boolean isXPathInvalid() {
		return this.xPathExpressionFault != null;
	}
	
	public String getLocalizedString() {
		return this.toStringInternal(true);
	}
	
	@Override
	public String toString() {
		return this.toStringInternal(false);
	}
	
	/**
	 * With a fault, gives "Error: " plus the message, using the localized label instead of Error
	 * when asked. Otherwise it lists each type with its names, for example "orgUnit: Sales,
	 * Support; orgRole: Lead". Localized type titles come from the key "TaskRule.XPathResult."
	 * plus the element name.
	 */
	private String toStringInternal(final boolean useLocalizedTypeNames) {
		if (this.isXPathInvalid()) {
			return (useLocalizedTypeNames ? IBISConfigurationSuite.getLangString("TaskRule.XPathResult.invalidXPath") : "Error") + ": " + this.xPathExpressionFault;
		}
		final StringBuilder stringBuilder = new StringBuilder();
		for (final Iterator<String> orgTypeIterator = this.result.keySet().iterator(); orgTypeIterator.hasNext();) {
			final String orgType = orgTypeIterator.next();
			final String orgTypeTitle = useLocalizedTypeNames ? IBISConfigurationSuite.getLangString("TaskRule.XPathResult." + orgType) : orgType;
			stringBuilder.append(orgTypeTitle).append(": ");
			for (final Iterator<OrgElement> orgObjIterator = this.result.get(orgType).iterator(); orgObjIterator.hasNext();) {
				final OrgElement orgElement = orgObjIterator.next();
				stringBuilder.append(orgElement.getName());
				if (orgObjIterator.hasNext()) {
					stringBuilder.append(", ");
				}
			}
			if (orgTypeIterator.hasNext()) {
				stringBuilder.append("; ");
			}
		}
		return stringBuilder.toString();
	}
	
	/**
	 * A matched org element. Equality and hash use name, path and type but not xPath, while
	 * ordering and toString use the path alone.
	 */
	public static class OrgElement implements Comparable<OrgElement> {
		private final String name;
		private final String type;
		private final String path;
		private final String xPath;
		
		public OrgElement(final String name, final String type, final String path, final String xPath) {
			this.name = name;
			this.type = type;
			this.path = path;
			this.xPath = xPath;
		}
		
		public String getName() {
			return this.name;
		}
		
		public String getType() {
			return this.type;
		}
		
		public String getPath() {
			return this.path;
		}
		
		public String getXPath() {
			return this.xPath;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (this.name == null ? 0 : this.name.hashCode());
			result = prime * result + (this.path == null ? 0 : this.path.hashCode());
			result = prime * result + (this.type == null ? 0 : this.type.hashCode());
			return result;
		}
		
		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (this.getClass() != obj.getClass()) {
				return false;
			}
			final OrgElement other = (OrgElement) obj;
			if (this.name == null) {
				if (other.name != null) {
					return false;
				}
			} else if (!this.name.equals(other.name)) {
				return false;
			}
			if (this.path == null) {
				if (other.path != null) {
					return false;
				}
			} else if (!this.path.equals(other.path)) {
				return false;
			}
			if (this.type == null) {
				if (other.type != null) {
					return false;
				}
			} else if (!this.type.equals(other.type)) {
				return false;
			}
			return true;
		}
		
		@Override
		public String toString() {
			return this.path;
		}

		@Override
		public int compareTo(final OrgElement o) {
			// Compares paths ignoring case, so a sorted set treats "/Sales/Lead" and "/sales/lead"
			// as one entry even though equals says they differ.
			return String.CASE_INSENSITIVE_ORDER.compare(this.toString(), o.toString());
		}
	}

}

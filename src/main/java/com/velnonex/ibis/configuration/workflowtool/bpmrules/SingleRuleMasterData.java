/*
 * Holds a single rule's own definition and converts it to and from dom4j XML. The element
 * constructor reads the XPath text and version, the namespaces declared on the rule element, an
 * optional schema path and element name, and an optional organigram UID. asDom4JDocument writes
 * the same pieces back after the common rule content. The no-argument constructor gives an empty
 * rule with an empty XPath and version 1.0, which createNewInstance returns.
 */
package com.velnonex.ibis.configuration.workflowtool.bpmrules;

import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.WorkflowUID;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;

public class SingleRuleMasterData extends AbstractMasterRuleData implements SingleRuleData {

	private static final long serialVersionUID = 1L;

	public static final String ELEMENT_NAME_XPATH = "xPath";
	public static final String ATTRIBUTE_NAME_XPATH_VERSION = "version";

	public static final String ELEMENT_NAME_SCHEMA = "schema";
	public static final String ELEMENT_NAME_SCHEMA_PATH = "path";
	public static final String ELEMENT_NAME_SCHEMA_ELEMENT = "element";

	public static final String ELEMENT_NAME_ORGANIGRAM = "organigram";
	public static final String ATTRIBUTE_NAME_ORGANIGRAM_UID = "uid";

	private final RuleVariables variables;
	private String schemaFilePath;
	private QName schemaElementName;
	private WorkflowUID organigramUID;
	private String xPath;
	/**
	 * Default kept when the XML has no xPath element, or has one without a version attribute.
	 */
	private String xPathVersion = "1.0";
	/**
	 * Prefix-to-URI map taken from the namespaces declared on the rule element and returned as the
	 * XPath namespaces.
	 */
	private Map<String, String> namespacesMap = new HashMap<String, String>();

	public SingleRuleMasterData() {
		super();
		this.variables = new RuleVariables();
		this.xPath = "";
	}

	public SingleRuleMasterData(final Element ruleElement) {
		super(ruleElement);
		this.variables = new RuleVariables(ruleElement.element("variables"));

		final Element xPathElement = ruleElement.element(ELEMENT_NAME_XPATH);
		if (xPathElement != null) {
			this.xPath = xPathElement.getText();
			this.xPathVersion = xPathElement.attributeValue(ATTRIBUTE_NAME_XPATH_VERSION);
		}
		// attributeValue gives null for a missing attribute, so both fields get their defaults
		// here whether the whole xPath element or only its version is absent.
		if (this.xPath == null) {
			this.xPath = "";
		}
		if (this.xPathVersion == null) {
			this.xPathVersion = "1.0";
		}

		// Only namespaces declared on this element itself are collected, not those inherited from
		// ancestors.
		final List<Namespace> declaredNamespaces = ruleElement.declaredNamespaces();
		for (final Namespace declaredNamespace : declaredNamespaces) {
			this.namespacesMap.put(declaredNamespace.getPrefix(), declaredNamespace.getURI());
		}

		final Element schemaElement = ruleElement.element(ELEMENT_NAME_SCHEMA);
		if (schemaElement != null) {
			this.schemaFilePath = schemaElement.elementText(ELEMENT_NAME_SCHEMA_PATH);
			final String schemaElementString = schemaElement.elementText(ELEMENT_NAME_SCHEMA_ELEMENT);
			if (StringUtil.isSet(schemaElementString)) {
				// QName.valueOf accepts a bare local name or the "{uri}local" form that
				// QName.toString writes back in asDom4JDocument.
				this.schemaElementName = QName.valueOf(schemaElementString);
			}
		}

		final Element organigramElement = ruleElement.element(ELEMENT_NAME_ORGANIGRAM);
		if (organigramElement != null) {
			final String orgaUID = organigramElement.attributeValue(ATTRIBUTE_NAME_ORGANIGRAM_UID);
			// An empty or missing uid leaves organigramUID null instead of building a WorkflowUID
			// from it.
			if (StringUtil.isSet(orgaUID)) {
				this.organigramUID = new WorkflowUID(orgaUID);
			}
		}
	}

	public static SingleRuleMasterData createNewInstance() {
		return new SingleRuleMasterData();
	}

	@Override
	public RuleVariables getVariables() {
		return this.variables;
	}

	@Override
	public List<RuleVariable> getVariablesList() {
		return this.getVariables().getVariables(false);
	}

	@Override
	public List<RuleVariable> getVariablesList(final boolean omitVariableWrapperVars) {
		return this.getVariables().getVariables(omitVariableWrapperVars);
	}

	public void addVariable(final RuleVariable ruleVariable) {
		this.variables.addVariable(ruleVariable);
	}

	@Override
	public void setVariables(final List<RuleVariable> ruleVariables) {
		this.variables.setVariables(ruleVariables);
	}

	@Override
	public String getSchemaFilePath() {
		return this.schemaFilePath;
	}

	public void setSchemaFilePath(final String schemaFilePath) {
		this.schemaFilePath = schemaFilePath;
	}

	@Override
	public QName getSchemaElementName() {
		return this.schemaElementName;
	}

	public void setSchemaElementName(final QName qName) {
		this.schemaElementName = qName;
	}

	@Override
	public WorkflowUID getOrganigramUID() {
		return this.organigramUID;
	}

	public void setOrganigramUID(final WorkflowUID organigramUID) {
		this.organigramUID = organigramUID;
	}

	@Override
	public String getXPath() {
		return this.xPath;
	}

	public void setXPath(final String xPath) {
		// Null becomes the empty string, the same non-null rule both constructors keep.
		this.xPath = xPath != null ? xPath : "";
	}

	@Override
	public String getXPathVersion() {
		return this.xPathVersion;
	}

	public void setXPathVersion(final String xPathVersion) {
		// Unlike the element constructor, this stores null as given rather than falling back to
		// 1.0.
		this.xPathVersion = xPathVersion;
	}

	@Override
	public Map<String, String> getXPathNamespaces() {
		// Returns the live map, so a caller's changes are written out by asDom4JDocument.
		return this.namespacesMap;
	}

	public void setXPathNamespaces(final Map<String, String> namespacesMap) {
		// Stores the given map itself; asDom4JDocument iterates over it, so it must not be null.
		this.namespacesMap = namespacesMap;
	}

	@Override
	public boolean isRuleSet() {
		return false;
	}

	@Override
	public boolean isSingleRule() {
		return true;
	}

	@Override
	protected String getRootElementName() {
		return SingleRuleData.ROOT_ELEMENT_NAME;
	}

	@Override
	public Document asDom4JDocument() {
		final Document dom4JDocument = super.asDom4JDocument();
		final Element rootElement = dom4JDocument.getRootElement();

		// Re-declares each namespace on the root, skipping entries with a null or empty URI and
		// the empty default prefix. For example, prefix "ns" with a URI is declared, while an
		// entry with prefix "" is not.
		for (final String prefix : this.namespacesMap.keySet()) {
			final String uri = this.namespacesMap.get(prefix);
			if (uri != null && !"".equals(prefix) && !"".equals(uri)) {
				dom4JDocument.getRootElement().addNamespace(prefix, uri);
			}
		}
		final Element xPathElement = rootElement.addElement(ELEMENT_NAME_XPATH);
		xPathElement.setText(this.xPath);
		xPathElement.addAttribute(ATTRIBUTE_NAME_XPATH_VERSION, this.xPathVersion);

		dom4JDocument.getRootElement().add(this.variables.asDom4JElement());

		// The schema element appears only when a path or element name is set, and each child
		// inside it appears only when its own value is set.
		if (this.schemaElementName != null || StringUtil.isSet(this.schemaFilePath)) {
			final Element schemaElement = rootElement.addElement(ELEMENT_NAME_SCHEMA);
			if (this.schemaElementName != null) {
				final Element schemaElementElement = schemaElement.addElement(ELEMENT_NAME_SCHEMA_ELEMENT);
				schemaElementElement.setText(this.schemaElementName.toString());
			}
			if (StringUtil.isSet(this.schemaFilePath)) {
				final Element schemaPathElement = schemaElement.addElement(ELEMENT_NAME_SCHEMA_PATH);
				schemaPathElement.setText(this.schemaFilePath);
			}
		}
		// Only task rules get an organigram element. It is written even without a UID, as an empty
		// element, and the element constructor then leaves organigramUID null.
		if (this.ruleType == Type.TASK_RULE) {
			final Element organigramElement = rootElement.addElement(ELEMENT_NAME_ORGANIGRAM);
			if (this.organigramUID != null) {
				organigramElement.addAttribute(ATTRIBUTE_NAME_ORGANIGRAM_UID, this.organigramUID.toString());
			}
		}
		return dom4JDocument;
	}

}

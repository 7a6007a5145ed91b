/*
 * An abstract wrapper pairing a parsed RuleData with the RepositoryRule it was read from, under a
 * fixed repository tag and a changeable user. Rule XML is read through GenericRepositoryAccess for
 * the loader's user and tag. A lazily created LinkedRuleDataLoaderImpl resolves rules referenced
 * by UUID through the per-user BpmRuleAccess. Factory reads or accepts the data and picks
 * BpmRuleSet or SingleBpmRule by whether it is a rule set. getActualRuleDataDocument exports the
 * rule data as XML, extended with values that subclasses compute.
 */
package com.velnonex.ibis.configuration.repository.content;

import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.content.views.I_RepositoryFilterTableRow;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.LinkedRuleDataLoader;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleSetData;
import com.velnonex.ibis.configuration.workflowtool.bpmrules.SingleRuleData;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.repository.types.RepositoryRule;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.workflow.WorkflowUID;
import com.velnonex.ibis.utils.xpath.XPathWrapper;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;

import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public abstract class BpmRule implements RepositoryValueObject, Serializable, I_RepositoryFilterTableRow {

    private static final long serialVersionUID = 1L;

    private static final IBISTracer Tracer = IBISTracer.getTracer(BpmRule.class);

    /**
     * ruleData and repositoryRule are replaced together by updateFromRepositoryObject.
     */
    protected RuleData ruleData;
    protected RepositoryRule repositoryRule;
    private final String tagName;
    /** the user currently logged in (-> which rule entities user may access) */
    protected String userName = null;

    /**
     * The loader is created on the first getLinkedRuleDataLoader call. Its tag is fixed, while its
     * user follows the userName field.
     */
    private LinkedRuleDataLoader ruleDataLoader;

    /**
     * The constructor reads nothing; it takes already parsed data.
     */
    public BpmRule(RuleData ruleData, RepositoryRule repositoryRule, String tagName) {
        this.ruleData = ruleData;
        this.repositoryRule = repositoryRule;
        this.tagName = tagName;
    }

    public boolean isRuleSet() {
        return ruleData.isRuleSet();
    }

    public boolean isSingleRule() {
        return ruleData.isSingleRule();
    }

    public RuleData getRuleData() {
        return ruleData;
    }

    @Override
    public RepositoryRule getRepositoryObject() {
        return repositoryRule;
    }

    /**
     * A non-rule object is rejected with IllegalArgumentException. A read failure is only logged
     * and leaves the current rule data and repository object as they were.
     */
    @Override
    public void setRepositoryObject(RepositoryObject repositoryObject) {
        if (!(repositoryObject instanceof RepositoryRule)) {
            throw new IllegalArgumentException("setRepositoryObject(): not a repository rule: " + repositoryObject.getPath());
        }
        try {
            updateFromRepositoryObject((RepositoryRule) repositoryObject);
        }
        catch (VelnonexException e) {
            Tracer.error("setRepositoryObject(): error updating repository rule", e);
        }
    }

    @Override
    public String getTagName() {
        return tagName;
    }

    @Override
    public void setCurrentUserContext(String userName) {
        this.userName = userName;
        // Pushing the user to the loader creates the loader if it does not exist yet.
        getLinkedRuleDataLoader().setCurrentUserContext(userName);
    }

    /**
     * On later calls, the existing loader is reset to the current userName. Callers therefore
     * always get a loader matching this rule's user, even if the loader's user was changed
     * elsewhere.
     */
    public LinkedRuleDataLoader getLinkedRuleDataLoader() {
        if (ruleDataLoader == null) {
            ruleDataLoader = new LinkedRuleDataLoaderImpl(tagName, userName);
        }
        else {
            ruleDataLoader.setCurrentUserContext(userName);
        }
        return ruleDataLoader;
    }

    public void updateFromRepositoryObject(RepositoryRule repositoryObject) throws VelnonexException {
        // The data is read before the repository object is assigned. If reading throws, neither
        // field changes.
        ruleData = readRuleData(repositoryObject, getLinkedRuleDataLoader());
        this.repositoryRule = repositoryObject;
    }

    /**
     * Reads the rule XML with the loader's user and tag. The same loader is handed to RuleData so
     * referenced rules load in that context. An VelnonexException is rethrown as "Not a bpmRule";
     * any other exception is rethrown as a read error.
     */
    protected static RuleData readRuleData(RepositoryRule repositoryRule, LinkedRuleDataLoader ruleDataLoader)
                    throws VelnonexException {
        String repositoryFilePath = repositoryRule.getPath();
        try {
            InputStream is =
                            GenericRepositoryAccess.getInstance(ruleDataLoader.getCurrentUserContext()).getInputStream(
                                            repositoryFilePath, ruleDataLoader.getTagName());
            // XmlUtil turns the stream into a document, and RuleData.Factory builds the data from
            // it, keeping the loader for linked rules.
            return RuleData.Factory.newInstance(XmlUtil.getDocument(is), ruleDataLoader);
        }
        catch (VelnonexException ex) {
            throw new VelnonexException("Not a bpmRule: " + repositoryRule.getPath(), ex);
        }
        catch (Exception e) {
            throw new VelnonexException("Error reading bpmRule", e);
        }
    }

    /**
     * Subclasses supply the abstract, XPath, schema and organigram values used by the export
     * below.
     */
    public abstract String getActualAbstract();

    public abstract String getActualAbstract(String languageKey);

    public abstract String getActualAbstractInHTML();

    public abstract String getActualAbstractInHTML(String languageKey);

    public abstract BpmRuleXPathWrapper getActualXPathWrapper();

    public abstract String getActualXPath();

    public abstract Map<String, String> getXPathNamespaces();

    public abstract String getXPathVersion();

    public abstract String getSchemaFilePath();

    public abstract QName getSchemaElementName();

    @Override
    public String getName() {
        return getRuleData().getName();
    }

    public abstract WorkflowUID getOrganigramUID();

    @Override
    public Document asDom4JDocument() {
        return getRuleData().asDom4JDocument();
    }

    /**
     * Adds the "actualXPath" element to the XML document of the rule data.
     * 
     * @return an extended document for this rule data
     */
    public Document getActualRuleDataDocument() {
        Document document;
        document = getRuleData().asDom4JDocument();
        // The root element gets the repository UUID as a "uuid" attribute.
        document.getRootElement().addAttribute("uuid", getRepositoryObject().getUUID());
        // One actualAbstract without a language comes first, then one per existing language with a
        // lang attribute. With languages en and de, this gives three actualAbstract elements.
        Element actualAbstractElement = document.getRootElement().addElement("actualAbstract");
        actualAbstractElement.setText(getActualAbstract());
        for (String languageKey : getRuleData().getTranslatableAbstract().getExistingLanguages()) {
            Element actualAbstractLangElement = document.getRootElement().addElement("actualAbstract");
            actualAbstractLangElement.setText(getActualAbstract(languageKey));
            actualAbstractLangElement.addAttribute("lang", languageKey);
        }

        // add XPath expression of rule with variable values and namespaces
        XPathWrapper actualXPathWrapper = getActualXPathWrapper();
        // Namespaces with a null or empty URI or an empty prefix are skipped. A default namespace
        // is therefore never declared on the root.
        for (String prefix : actualXPathWrapper.getNamespaces().keySet()) {
            String uri = actualXPathWrapper.getNamespaces().get(prefix);
            if (uri == null || "".equals(prefix) || "".equals(uri)) {
                continue;
            }
            document.getRootElement().addNamespace(prefix, uri);
        }
        Element xPathElement = document.getRootElement().addElement("actualXPath");
        xPathElement.setText(actualXPathWrapper.getXPathExpression());
        xPathElement.addAttribute("version", actualXPathWrapper.getXPathVersion());
        IBISPropertyHandler variableValues = actualXPathWrapper.getVariableValues();
        // The actualXPathVariables element is added only when there are variable values.
        if (!variableValues.isEmpty()) {
            Element variablesElement = document.getRootElement().addElement("actualXPathVariables");
            // Each variable becomes a variable element with a name attribute, a type child holding
            // the schema type of the property class, and a value child.
            for (IBISProperty variableValueProperty : variableValues.getPropertyList()) {
                Element variableElement = DocumentHelper.createElement("variable");
                variableElement.addAttribute("name", variableValueProperty.getName());
                variableElement.addElement("type").setText(
                                PropertyFactory.getInstance().getSchemaTypeForClass(variableValueProperty.getClass()).toString());
                Element valueElement = PropertyHelper.toElement(variableValueProperty);
                // If the property cannot be serialized, an empty value element is used, so every
                // variable still has a value child.
                if (valueElement == null) {
                    Tracer.debug("Could not serialize valueProperty " + variableValueProperty);
                    valueElement = DocumentHelper.createElement("value");
                }
                // The serialized element is renamed to value. Its name and type attributes are
                // removed, because adding a null-valued attribute in dom4j removes it.
                valueElement.setName("value");
                valueElement.addAttribute("name", null);
                valueElement.addAttribute("type", null);
                variableElement.add(valueElement);
                variablesElement.add(variableElement);
            }
        }

        // For a task rule, we export the organigram in the exported dom document.
        if (getRuleData().getRuleType() == RuleData.Type.TASK_RULE) {
            WorkflowUID organigramUID = getOrganigramUID();
            Element organigramElement = document.getRootElement().element("organigram"); // may already exist as part
                                                                                         // of taskruledata
            if (organigramElement == null) {
                organigramElement = document.getRootElement().addElement("organigram");
            }
            if (organigramUID != null) {
                organigramElement.addAttribute("uid", organigramUID.toString());
            }
        }
        return document;
    }

    /**
     * repositoryRule must be set, because its path and UUID are read here.
     */
    public String toString() {
        return "[BpmRule " + ruleData + "; Path: " + repositoryRule.getPath() + "; UUID: " + repositoryRule.getUUID() + "]";
    }

    /**
     * Factory for creating new instances of rule
     * 
     */
    public static class Factory {

        /**
         * The loader built here is used only for reading. The returned rule gets its own loader,
         * with the same tag and user, through setCurrentUserContext.
         */
        public static BpmRule newInstance(RepositoryRule repositoryRule, String tagName, String userName)
                        throws VelnonexException {
            LinkedRuleDataLoader ldl = new LinkedRuleDataLoaderImpl(tagName, userName);
            RuleData ruleData = BpmRule.readRuleData(repositoryRule, ldl);
            BpmRule ruleInstance;
            if (ruleData.isRuleSet()) {
                ruleInstance = new BpmRuleSet((RuleSetData) ruleData, repositoryRule, tagName);
            }
            else {
                ruleInstance = new SingleBpmRule((SingleRuleData) ruleData, repositoryRule, tagName);
            }
            ruleInstance.setCurrentUserContext(userName);
            return ruleInstance;
        }

        /**
         * The tag and user are taken from the given loader, which is also the one handed to the
         * parsed data.
         */
        public static BpmRule newInstance(RepositoryRule repositoryRule, LinkedRuleDataLoader ldl) throws VelnonexException {
            RuleData ruleData = BpmRule.readRuleData(repositoryRule, ldl);
            BpmRule ruleInstance;
            if (ruleData.isRuleSet()) {
                ruleInstance = new BpmRuleSet((RuleSetData) ruleData, repositoryRule, ldl.getTagName());
            }
            else {
                ruleInstance = new SingleBpmRule((SingleRuleData) ruleData, repositoryRule, ldl.getTagName());
            }
            ruleInstance.setCurrentUserContext(ldl.getCurrentUserContext());
            return ruleInstance;
        }

        /**
         * No repository read happens here. The caller's data decides the subclass, and a rule set
         * must be a RuleSetData or the cast fails.
         */
        public static BpmRule newInstance(RepositoryRule repositoryRule, String tagName, String userName, RuleData ruleData)
                        throws VelnonexException {
            BpmRule ruleInstance;
            if (ruleData.isRuleSet()) {
                ruleInstance = new BpmRuleSet((RuleSetData) ruleData, repositoryRule, tagName);
            }
            else {
                ruleInstance = new SingleBpmRule((SingleRuleData) ruleData, repositoryRule, tagName);
            }
            ruleInstance.setCurrentUserContext(userName);
            return ruleInstance;
        }
    }

    /**
     * This loader resolves linked rules by UUID under one fixed tag, using the BpmRuleAccess
     * instance for its current user.
     */
    public static class LinkedRuleDataLoaderImpl implements LinkedRuleDataLoader {
        private final String tagName;
        private String userName;

        public LinkedRuleDataLoaderImpl(String tagName, String userName) {
            this.tagName = tagName;
            this.userName = userName;
        }

        @Override
        public RuleData loadRuleData(String ruleUUID) throws VelnonexException {
            // The full BpmRule is fetched from the user's access object, and only its rule data is
            // returned.
            return BpmRuleAccess.getInstance(userName).get(ruleUUID, tagName).getRuleData();
        }

        @Override
        public boolean isRuleDataReloadNeeded(String ruleUUID) {
            // reload whenever the rule access caches its entries
            return BpmRuleAccess.getInstance(userName).isCacheEnabled();
        }

        @Override
        public String getCurrentUserContext() {
            return userName;
        }

        @Override
        public void setCurrentUserContext(String userName) {
            // Only the user can change; the tag is fixed at construction.
            this.userName = userName;
        }

        @Override
        public String getTagName() {
            return tagName;
        }

    }

}

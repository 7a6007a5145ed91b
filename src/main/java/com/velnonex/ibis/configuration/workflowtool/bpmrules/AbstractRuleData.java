/*
 * Holds the parts that every rule shares, a multi-language name and a map from portal right to
 * process role names, and converts them to and from dom4j XML. Subclasses give the root element
 * name, which the element constructor checks before parsing and which asDom4JDocument uses for the
 * new root; subclasses then add their own parts to that document. Translatable text is stored as
 * one element per language, with the default having no lang attribute and the others carrying it.
 */
package com.velnonex.ibis.configuration.workflowtool.bpmrules;

import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.utils.StringUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public abstract class AbstractRuleData implements RuleData, Serializable {

  private static final long serialVersionUID = 1L;

  public static final String TYPE_PROPERTY = "Type";

  private static final String ELEMENT_NAME_NAME = "name";

  private static final String ELEMENT_NAME_PORTAL_RIGHTS = "portalRights";

  private static final String ELEMENT_NAME_PROCESS_ROLES = "processRoles";

  private static final String ELEMENT_NAME_ROLE = "role";

  protected TranslatableText translatableName;

  /**
   * Keyed by right, and a right with no entry counts as having no roles; the getters return this
   * map and its stored sets directly, so callers that change them change the rule.
   */
  protected Map<PortalRight, Set<String>> portalRoles;

  public AbstractRuleData() {
    this.portalRoles = new HashMap<>();
    this.translatableName = new TranslatableText("");
  }

  public AbstractRuleData(Element ruleElement) {
    this.portalRoles = new HashMap<>();
    // getRootElementName is a subclass override called from this constructor, so it must not rely
    // on subclass fields, which are not yet set at this point.
    if (!ruleElement.getName().equals(getRootElementName())) {
      throw new IllegalArgumentException("not a rule element: '" + ruleElement.getName() + "')");
    }
    parse(ruleElement);
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData#getName()
   */
  @Override
  public String getName() {
    return getTranslatableName().getDefaultLanguageText();
  }

  @Override
  public void setName(String name) {
    getTranslatableName().setDefaultLanguageText(name);
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.workflowtool.bpmrules.RuleData#getTranslatableName()
   */
  @Override
  public TranslatableText getTranslatableName() {
    return translatableName;
  }

  @Override
  public void setTranslatableName(TranslatableText translatableName) {
    this.translatableName = translatableName;
  }

  @Override
  public Set<String> getPortalProcessRoles(PortalRight right) {
    Set<String> set = portalRoles.get(right);
    if (set == null) {
      // The empty set returned here is immutable, unlike the sets stored in the map.
      return Collections.emptySet();
    }
    return set;
  }

  @Override
  public void setPortalProcessRoles(PortalRight right, Set<String> portalProcessRoles) {
    portalRoles.put(right, portalProcessRoles);
  }

  @Override
  public Map<PortalRight, Set<String>> getAllPortalProcessRoles() {
    return portalRoles;
  }

  @Override
  public void setAllPortalProcessRoles(Map<PortalRight, Set<String>> portalProcessRoles) {
    // Copies the entries into the existing map rather than keeping the caller's map, while the
    // role sets themselves are shared, not copied.
    portalRoles.clear();
    portalRoles.putAll(portalProcessRoles);
  }

  @SuppressWarnings("unchecked")
  @Override
  public Document asDom4JDocument() {

    Element rootElement= DocumentHelper.createElement(getRootElementName());
    addTranslatableTextElements(rootElement, getTranslatableName(), ELEMENT_NAME_NAME);
    for (PortalRight right : portalRoles.keySet() ) {
      Set<String> portalRoleNames = portalRoles.get(right);
      // Rights with a null or empty set are left out, so after a round trip there is no entry for
      // them and getPortalProcessRoles gives the empty set either way.
      if( portalRoleNames != null && !portalRoleNames.isEmpty()) {
        Element portalRightsElement = rootElement.addElement(ELEMENT_NAME_PORTAL_RIGHTS);
        portalRightsElement.addAttribute("type", right.toString());
        Element rolesElement = portalRightsElement.addElement(ELEMENT_NAME_PROCESS_ROLES);
        for (String roleName : portalRoleNames) {
          Element roleElement = rolesElement.addElement(ELEMENT_NAME_ROLE);
          roleElement.addAttribute("name", roleName);
        }
      }
    }
    return DocumentHelper.createDocument(rootElement);
  }

  protected abstract String getRootElementName();

  /**
   * For a text with default "Yes" and, from getExistingLanguages, only "de" with "Ja", under
   * elementName "name" this writes <name>Yes</name> and then <name lang="de">Ja</name>, which
   * getTranslatableElementValue reads back into the same pair.
   */
  protected final void addTranslatableTextElements(Element parentElement, TranslatableText translatableText, String elementName) {
    if (translatableText == null) {
      return;
    }
    Element defaultLangElement = parentElement.addElement(elementName);
    defaultLangElement.setText(translatableText.getDefaultLanguageText());

    for (String languageKey : translatableText.getExistingLanguages()) {
      Element langElement = parentElement.addElement(elementName);
      langElement.setText(translatableText.getText(languageKey));
      langElement.addAttribute("lang", languageKey);
    }
  }

  @SuppressWarnings("unchecked")
  private void parse(Element ruleElement) {
    translatableName = getTranslatableElementValue(ruleElement, ELEMENT_NAME_NAME);

    List<Element> portalRightsElements = ruleElement.elements(ELEMENT_NAME_PORTAL_RIGHTS);
    for (Element portalRightElement : portalRightsElements) {
      String rightString = portalRightElement.attributeValue("type");
      PortalRight right = null;
      // Right names match ignoring case, and a portalRights element whose type is missing or names
      // no known right is skipped.
      if (PortalRight.EDIT.toString().equalsIgnoreCase(rightString)) {
        right = PortalRight.EDIT;
      } else if (PortalRight.VIEW.toString().equalsIgnoreCase(rightString)) {
        right = PortalRight.VIEW;
      }
      if (right != null) {
        Element processRolesElement = portalRightElement.element(ELEMENT_NAME_PROCESS_ROLES);
        if (processRolesElement != null) {
          Set<String> roleNames = new HashSet<>();
          List<Element> roleElements = processRolesElement.elements(ELEMENT_NAME_ROLE);
          for (Element roleElement : roleElements) {
            String roleName = roleElement.attributeValue("name");
            // Only names for which StringUtil.isSet holds are kept, and repeated names collapse
            // into one set entry.
            if (StringUtil.isSet(roleName)) {
              roleNames.add(roleName);
            }
          }
          // A later portalRights element with the same right replaces the earlier set instead of
          // merging with it.
          portalRoles.put(right, roleNames);
        }
      }
    }
  }

  @SuppressWarnings("unchecked")
  protected static TranslatableText getTranslatableElementValue(Element parentElement, String elementName) {
    // With no matching elements the result has an empty default text, and if several elements lack
    // a lang attribute, the last one's text becomes the default.
    TranslatableText translatableText = new TranslatableText("");
    List<Element> elements = parentElement.elements(elementName);
    for (Element element : elements) {
      String lang = element.attributeValue("lang");
      if (lang != null) {
        translatableText.setAdditionalLanguageText(lang, element.getText());
      } else {
        translatableText.setDefaultLanguageText(element.getText());
      }
    }
    return translatableText;
  }

  @Override
  public String toString() {
    // getRuleType is supplied by a subclass, so the type shown depends on the concrete class.
    return "'" + getName() + "' (" + getRuleType() + ")";
  }
}

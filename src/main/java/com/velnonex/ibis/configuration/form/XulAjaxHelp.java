/*
 * Holds a shared help-predicates document and one element name, and moves the predicates for that
 * name between the document and an editable copy. getHelpPredicates builds the copy from the
 * bundled HelpPredicates.xml template, replacing its children with copies of the matching
 * predicates when any exist. setHelpPredicates removes the old matches from the shared document
 * and moves in everything from the edited one. Both directions carry the root attributes across.
 * Lookup goes through getNamedPredicates, which filters HelpPredicate elements on
 * velnonex:elementName.
 */
package com.velnonex.ibis.configuration.form;

import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;

public class XulAjaxHelp {
  private Document document;

  private String name;

  /**
   * Used only to set elementName in the velnonex namespace when renaming.
   */
  private static final Namespace VELNONEX_WSDL_NAMESPACE = new Namespace("velnonex", "http://velnonex.com/wsdl/");
  
  public XulAjaxHelp(Document document, String name) {
    setName(name);
    setAllHelpPredicates(document);
  }

  public static String getTemplate() {
    try {
      return IOUtils.toString(XulAjaxHelp.class.getResourceAsStream("HelpPredicates.xml"),
          StandardCharsets.UTF_8);
    } catch (IOException e) {
      // A read failure yields null rather than an exception.
      return null;
    }
  }

  private Document getTemplateWithExchangedName() {
    // Every occurrence of the text myElement in the template is replaced, so the template's
    // content refers to this object's name.
    String asText = StringUtil.replace(getTemplate(), "myElement", name);

    return XmlUtilUI.getDocumentUI(asText.getBytes());
  }

  public Document getHelpPredicates() {    
    List<? extends Node> list = getNamedPredicates(document, name);
    Document result = getTemplateWithExchangedName();
    
    // With no matches the template's own children are kept, so a name without predicates starts
    // from the template content.
    if(!list.isEmpty()){
      result.getRootElement().elements().clear();
    }

    for (Iterator<? extends Node> iter = list.iterator(); iter.hasNext(); ) {
      Element element = (Element) iter.next();
      result.getRootElement().add(element.createCopy());
    }
    // Each root attribute is removed before being re-added, so the shared document's values
    // replace the template's.
    if(document.getRootElement()!=null){
      List<Attribute> attributes = document.getRootElement().attributes();
      for(Attribute attribute: attributes){
        XmlUtil.removeAttribute(result.getRootElement(), attribute.getName());
        result.getRootElement().addAttribute(attribute.getQName(), attribute.getValue());
      }
    }

    return result;
  }

  public void setHelpPredicates(Document predicates) {
    if(document.getRootElement()==null){
      // An empty shared document first receives the parsed template root, without the name
      // replaced, so the predicates have a parent to go into.
      document.setRootElement((Element) XmlUtil.parseTextAsDocument(getTemplate()).getRootElement().detach());
    }
    List<? extends Node> list = getNamedPredicates(document, name);

    for (Iterator<? extends Node> iter = list.iterator(); iter.hasNext(); ) {
      Node element = iter.next();
      element.detach();
    }

    // Elements are detached from the edited document, which is left without children. They are not
    // filtered by name.
    list = predicates.getRootElement().elements();

    for (Iterator<? extends Node> iter = list.iterator(); iter.hasNext(); ) {
      Node element = (Node) iter.next();
      document.getRootElement().add(element.detach());
    }
    List<Attribute> attributes = predicates.getRootElement().attributes();
    for(Attribute attribute: attributes){
      XmlUtil.removeAttribute(document.getRootElement(), attribute.getName());
      document.getRootElement().addAttribute(attribute.getQName(), attribute.getValue());
    }
  }

  private static List<? extends Node> getNamedPredicates(Document document, String name) {
    try{
      // The name is concatenated into the expression. Any exception during selection, such as an
      // unparsable expression, gives an empty list.
      return document.selectNodes("/velnonex:HelpPredicates/velnonex:HelpPredicate[@velnonex:elementName='" + name + "']");
    }catch(Exception e){
      return new ArrayList<>(); 
    }
    
  }

  public Document getAllHelpPredicates() {
    return document;
  }

  private void setAllHelpPredicates(Document document) {
    this.document = document;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String toString() {
    // Reports only the number of predicates for this name as text, for example "2".
    return String.valueOf(getNamedPredicates(document, name).size());
  }
  /**
   * Rewrites velnonex:elementName on matching predicates. It does nothing when none match.
   */
  public static void changePredicatesElementNames(Document predicates, String oldName, String newName ) {
    List<? extends Node> list = getNamedPredicates(predicates, oldName);

    for (Iterator<? extends Node> iter = list.iterator(); iter.hasNext(); ) {
      Element element = (Element) iter.next();
      element.addAttribute(new QName("elementName", VELNONEX_WSDL_NAMESPACE), newName);
    }
      
  }
}

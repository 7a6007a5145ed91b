/*
 * Reads a widget XML description from a URL and derives two views of it: a template tree, and a
 * flattened list of UI definition elements. The constructor first reads the root's uiClass, type,
 * namespace and prefix attributes. It then builds the template from the nested Widget element
 * before flattening, because moveChildsToTop detaches those same elements from Widget. Template
 * building recurses through addWithAttributes, which renames non-schema elements into the widget
 * namespace, turns schema-namespace Attributes blocks into XML attributes, and copies comments
 * along. Afterwards getTemplate returns the built tree and getWidgetElements hands out copies of
 * the root's children.
 */
package com.velnonex.ibis.configuration.form;

import com.velnonex.ibis.configuration.utils.dialogs.instantmessages.InstantMessagingDialog;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;

public class WidgetComponentParser {

	
	/**
	 * Marks schema-only elements. Children in this namespace are neither copied into the template
	 * nor moved to the root, and only its Attributes elements contribute attribute values.
	 */
	public static final String WIDGET_SCHEMA_NS_URI = "http://velnonex.com/widget/schema";
	
	private String clazz;
	private String type;
	private String namespaceURI;
	private String namespacePrefix;
	private String widgetDirectory;
	
	/**
	 * Root of the parsed document. The constructor restructures it in place, and it stays null
	 * when the document could not be read.
	 */
	private Element description;
	/**
	 * Separate tree built from the description; it is null when parsing failed.
	 */
	private Element templateRoot;
	
	public WidgetComponentParser(String widgetDirectory, URL widgetXmlUrl) {
		this.widgetDirectory = widgetDirectory;
		Document widgetXmlDocument = null;
		try {
			widgetXmlDocument = XmlUtil.getDocument(widgetXmlUrl.openStream());
			// When getDocument returns null, every field except widgetDirectory stays null, so
			// getTemplate returns null and getWidgetElements returns an empty list.
			if(widgetXmlDocument != null) {
	            description = widgetXmlDocument.getRootElement();
	            clazz = description.attributeValue("uiClass");
	    		type = description.attributeValue("type");
	    		namespaceURI = description.attributeValue("namespace");
	    		namespacePrefix = description.attributeValue("prefix");
	    		// Must run before moveChildsToTop, which detaches the non-schema children of
	    		// Widget that the template is built from.
	    		generateTemplateStructure();
	    		//add "condition" to direct child elements of widget
	    	    //the condition means: any of the below XML elements (deeply nested) 
	    	    //is only shown in case of the current widget type is selected in
	    	    //the type drop-down select box. 
    			Element widget = description.element("Widget");
    		    // With type "table" this adds condition="@type='table'" to the Widget element.
    		    widget.addAttribute("condition", "@type='"+type+"'");
    		    widget.addAttribute("type", type);
 	    		moveChildsToTop(widget);
	        }
		} catch (VelnonexException e) {
			InstantMessagingDialog.addToolsetException("Widget", e);
		} catch (IOException e) {
			InstantMessagingDialog.addToolsetException("Widget", e);
		}
	}
	
	public String getWidgetClass() {
		return this.clazz;
	}
	
	public String getWidgetType() {
		return this.type;
	}
	
	public String getWidgetDirectory() {
		return this.widgetDirectory;
	}
	
	/**
     * The WidgetXml of a component describes both the ui definition and the
     * html widget template. This function only returns the ui definition.
     */
    public List<Element> getWidgetElements() {
        List<Element> topLevelCopies = new ArrayList<Element>();
        if (description != null) {
            List<Element> topLevel = description.elements();
            for (Element element : topLevel) {
                // Copies let callers attach the elements to other trees without detaching them
                // from description. After the constructor the list includes the Widget element and
                // the elements moved up to the root.
                topLevelCopies.add(element.createCopy());
            }
        }
        return topLevelCopies;
    }
    
    /**
     * The WidgetXml of a component describes both the ui definition and the
     * html widget template. This function only returns the template without the
     * documentation and non concrete values
     */
    public Element getTemplate() {
        return this.templateRoot;
    }
	
	private void generateTemplateStructure() {
		
		// The root and every copied element use this prefix and URI, so the template lives in the
		// widget's own namespace; the name attribute starts empty.
		Namespace ns = DocumentHelper.createNamespace(namespacePrefix, namespaceURI);
	    templateRoot = DocumentHelper.createElement(new QName("Widget", ns));
	    templateRoot.add(ns);
	    templateRoot.addAttribute("uiClass", clazz);
	    templateRoot.addAttribute("type", type);
	    templateRoot.addAttribute("name", "");

	    addWithAttributes(description.element("Widget"), templateRoot, ns);
	    
	}
	
	private void addWithAttributes(Element readElement, Element writeElement, Namespace ns) {
		// The recursion mirrors the non-schema element hierarchy of readElement under
		// writeElement. Schema-namespace children other than Attributes are dropped.
		List<Element> childs = readElement.elements();
		for (Element child : childs) {
			if(!WIDGET_SCHEMA_NS_URI.equals(child.getNamespaceURI())) {
				Element write = writeElement.addElement(new QName(child.getName(), ns));
				addComments(child, write);
				addWithAttributes(child, write, ns);
			}
			else if(child.getName().equals("Attributes")) {
				List<Element> attributes = child.elements();
				for (Element attribute : attributes) {
					// An attribute already on the target wins, so when two Attributes blocks give
					// the same name, the first value is kept.
					if(writeElement.attribute(attribute.getName()) == null) {
						//skip attributes that are empty, but should be removed
						if(!(attribute.getTextTrim().length() == 0 && 
							 "true".equals(attribute.attributeValue("removeEmpty")))) {
						  writeElement.addAttribute(attribute.getName(), attribute.getTextTrim());
						}
					}
				}
				// Comments inside the Attributes block are attached to the element that receives
				// the attributes.
				addComments(child, writeElement);
			}
		}
	}
	
	private void addComments(Element from, Element to) {
		List<Node> content = from.content();
		for (Node node : content) {
			if(node.getNodeType() == Node.COMMENT_NODE) {
				// Cloning and then detaching yields a parentless copy, so the source keeps its
				// comment and the target can accept the node.
				to.add(((Node)node.clone()).detach());
			}
		}
	}
	
	private void moveChildsToTop(Element element) {
		List<Element> childs = element.elements();
		for (Element child : childs) {
			// Flattens the tree: each non-schema child is re-parented to the root and then
			// recursed into, while schema-namespace children stay where they are.
			if(!WIDGET_SCHEMA_NS_URI.equals(child.getNamespaceURI())) {
				description.add(child.detach());
				// Example: with namespace urn:w and type table, the condition requires the nearest
				// Widget ancestor to be in urn:w and to have @type='table'.
				child.addAttribute("condition", "namespace-uri(ancestor::*[local-name()='Widget'][1])='"+ namespaceURI+"' and ancestor::*[local-name()='Widget'][1]/@type='"+type+"'"  );
				moveChildsToTop(child);
			}
		}
	}
	
	/**
	 * Manual check that prints the template and the UI definition elements for a widget file.
	 */
	public static void main(String[] args) {
	    try {
            WidgetComponentParser parser = new WidgetComponentParser("", new URL("file:/home/user/javadev/src/com/velnonex/web/extjs/grid/Widget.xml"));
            System.out.println("\n\nWidgetTemplate : \n"+XmlUtil.serializePretty(DocumentHelper.createDocument(parser.getTemplate())));
            Element testRoot = DocumentHelper.createElement("Root");
            for (Element e : parser.getWidgetElements()) {
                testRoot.add(e);
            }
            System.out.println("\n\nWidgetElements: \n"+XmlUtil.serializePretty(DocumentHelper.createDocument(testRoot)));
            
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
	}
}

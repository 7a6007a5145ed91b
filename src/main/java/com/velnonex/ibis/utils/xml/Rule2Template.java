package com.velnonex.ibis.utils.xml;

import com.velnonex.ibis.configuration.ruleeditor.LicenseUtil;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISXMLBase;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.io.DOMReader;
import org.dom4j.io.DOMWriter;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Generate a template based on the filter rules defined in a rule document.
 * <br>
 * The selected properties are taken over into the generated template as
 * XML comments at the corresponding elements.
 */
public class Rule2Template {
    private static final String BOOLEAN_TRUE = "true";

    private static final String ATTRIBUTE_VERSION = "version";

    private static final String ATTRIBUTE_RELEASE = "release";

    private static final String ATTRIBUTE_TYPE = "type";

    private static final String ATTRIBUTE_REQ = "req";

    private static final String ATTRIBUTE_MIN = "min";

    private static final String ATTRIBUTE_MAX = "max";

    private static final String ATTRIBUTE_POS_START = "posStart";

    private static final String ATTRIBUTE_LOOP = "loop";

    private static final String ATTRIBUTE_POS_END = "posEnd";

    private static final String ATTRIBUTE_NAME = "name";

    private static final String ATTRIBUTE_TAG = "xmlTag";

    private static final IBISTracer TRACER = IBISTracer.getTracer(Rule2Template.class);

    public Document rule = null;  //filter rule document

    public Document envRule = null;  //envelope rule document

    public Document template = null;  //generated template document

    //writes template
    private W3CDOMWriter writer = null;


    //igML simple tags are used
    private boolean shortTags = false;

    //should UNB/UNZ, ISA/IEA and DATANORM V segments be added
    private boolean headers = false;
    
    //should UNG/UNE and GS/GE headers be created
    private boolean functionHeaders = false;
    
    //Standard of the message (used for proprietary service segment creation
    private String format = "not set - please specify yourself";

    //specifies the properties to take over
    private final ArrayList<String> params = new ArrayList<String>();

    /**
     * constructor for generating templates as well as generateTemplate()
     */
    public Rule2Template() {
       // nothing to do here
    }

    /**
     * constructor for generating templates as well as generateTemplate()
     * @param rulePath  path to filter rule document
     * @throws VelnonexException  problem during parsing the rule document
     */
    public Rule2Template (String rulePath) throws VelnonexException{
        try{
            File file = new File(rulePath);
            if (TRACER.isDebugEnabled()) {
                TRACER.debug("Rule2Template(): rule document path - " + file.getAbsolutePath());
            }
            setRule(IBISFileHandler.parseXMLFile(file.getAbsolutePath()));
        }catch (Exception e){
            if (TRACER.isDebugEnabled()) {
                TRACER.debug("Rule2Template(): cannot construct Rule2Template");
            }
            // Any failure, including a missing or unparsable file, is wrapped in this one
            // exception.
            throw new VelnonexException("CannotConstructNeededComponent", e);
        }
    }

    /**
     * add filter rule document
     * @param document  filter rule document
     */
    public void setRule(Document document) {
        this.rule = document;
    }

    /**
     * add filter rule document
     * @param document  filter rule document
     */
    public void setRule(org.dom4j.Document document) {
        try{
            DOMWriter writer = new DOMWriter();
            // A failed conversion is only logged, and rule keeps its previous value.
            this.rule = writer.write(document);
        }catch (Exception e){
            TRACER.error("setRule()",e);
        }
    }

    /**
     * add envelope rule document
     * @param document  envelope rule document
     */
    public void setEnvRule(org.dom4j.Document document) {
        try{
            DOMWriter writer = new DOMWriter();
            // A failed conversion is only logged, and envRule keeps its previous value.
            this.envRule = writer.write(document);
        }catch (Exception e){
            TRACER.error("setEnvRule()",e);
        }
    }

    /**
     * add envelope rule document
     * @param document  envelope rule document
     */
    public void setEnvRule(Document document) {
        this.envRule = document;
    }

    /**
     * specify which parameter should be taken into the generated template
     * @param param  name of the parameter
     * @param state  true, if the parameter should be taken over
     */
    public void addParam(String param, String state) {
       if (param == null || state == null) {
          return;
       }
       // An xmlTag value of "true" means long tag names taken from the rule's xmlTag attribute.
       // Any other value switches to short prefixed names built from the id.
       if (param.equals(ATTRIBUTE_TAG)) {
          if (state.equalsIgnoreCase(BOOLEAN_TRUE)) {
             shortTags = false;
          } else {
             shortTags = true;
          }
       }else if(param.equals("InterchangeHeader")){        
          headers = (state.equalsIgnoreCase("true"));        
       }else if(param.equals("FunctionalGroupHeader")){        
    	  functionHeaders = (state.equalsIgnoreCase("true"));                    
       }else {
          if (state.equalsIgnoreCase(BOOLEAN_TRUE)) {
             if (!params.contains(param)) {
                this.params.add(param);
             }
          } else {
             if (params.contains(param)) {
                this.params.remove(param);
             }
          }
       }
    }

    public void setEnvRule(String rulePath) throws VelnonexException {
       try {
          File file = new File(rulePath);
          if (TRACER.isDebugEnabled()) {
                TRACER.debug("setEnvRule(): rule document path - " + file.getAbsolutePath());
          }
          this.setEnvRule(IBISFileHandler.parseXMLFile(file.getAbsolutePath()));
       } catch (Exception e) {
          throw new VelnonexException("CannotCreateEnvelopeRule", e);
       }
    }

    /**
     * return generated template
     * @return  generated template
     */
    public Document getTemplate() {
        return this.template;
    }

    /**
    * return generated template as DOM4J document
    * @return  generated DOM4J template
    */
   public org.dom4j.Document getDOM4JTemplate() {
       DOMReader reader = new DOMReader();
       return reader.read(template);
   }

    /**
     * return filter rule document or null
     * @return  rule document. Can be null
     */
    public Document getRule() {
        return this.rule;
    }

    /**
    * return envelope rule document or null
    * @return  rule document. Can be null
    */
   public Document getEnvRule() {
       return this.envRule;
   }

    /**
     * generate template according defined rule document
     * @throws VelnonexException problem during template generation
     */
    public void generateTemplate() throws VelnonexException {
        //get "Message" or "Flatfile" root entry
        if (getRule() == null){
            throw new VelnonexException("NoRuleDocumentSpecified");
        }
        Element elm = getRule().getDocumentElement();
        if (!elm.getNodeName().equals("Message") && !elm.getNodeName().equals("Flatfile")){
            throw new VelnonexException("InvalidRuleDocumentRootElement", elm.getNodeName());
        }
        writer = new TemplateWriter();
        if (elm.getNodeName().equals("Message")){
           this.format = elm.getAttribute("standard");           
           writer.setRootElement("Message");
           Element element = writer.getDocument().getDocumentElement();
           element.setAttribute(ATTRIBUTE_VERSION, elm.getAttribute(ATTRIBUTE_VERSION));
           element.setAttribute(ATTRIBUTE_RELEASE, elm.getAttribute(ATTRIBUTE_RELEASE));
           element.setAttribute(ATTRIBUTE_TYPE, elm.getAttribute(ATTRIBUTE_TYPE));
           // The DOM getAttribute returns "" when the rule lacks these attributes, so they are
           // then written as empty values.
           if (LicenseUtil.canUseExtendedAutodetect()) {
              element.setAttribute("assoc_assigned", elm.getAttribute("assoc_assigned"));
              element.setAttribute("agency", elm.getAttribute("agency"));
           }
        }else{
           writer.setRootElement("Flatfile");
        }
        NodeList childNodes = elm.getChildNodes();        
        try{
            Node child;
            for (int i = 0; i < childNodes.getLength(); i++){
                child = childNodes.item(i);
                // Text and comment nodes are skipped. An unknown element at the top level aborts
                // the whole generation.
                if (child.getNodeType() == Element.ELEMENT_NODE){
                    if (child.getNodeName().equals("Segment")){
                        child = getSegment(child);
                        writer.writeNode(child);
                    }else if (child.getNodeName().equals("SegmentGroup")){
                        child = getGroup(child);
                        writer.writeNode(child);
                    }else{
                        throw new VelnonexException("UnsupportedNodeFoundInRuleDocumentTopLevel", child.getNodeName());
                    }
                }
            }
            /*
            if the file is Message, the Interchange should be around the generated
            template and in which should be the header and trailer segment after that!*/
            if (elm.getNodeName().equals("Message")){
                Node msgNode = null;
                Element msg = writer.getDocument().getDocumentElement();                 
                        
                // The writer is replaced before any service segment is written because getSegment
                // creates elements through writer, and they must belong to the interchange
                // document.
                writer = new W3CDOMWriter();                
                writer.setRootElement("Interchange");
                if(elm.getAttribute("standard") != null){
                   this.format = elm.getAttribute("standard");                    
                   writer.getDocument().getDocumentElement().setAttribute("format", format);
                }else{
                   writer.getDocument().getDocumentElement().setAttribute("format", format);
                }
                try{
                	// Header failures here, for example missing envelope rules, are only logged,
                	// so the interchange is built without the header.
                	if(headers && (format.equals("EDIFACT") || format.equals("EDIGAS"))){
                		writeServiceSegment(writer.getDocument().getDocumentElement(), "UNB");
                	}else if(headers && format.equals("DATANORM")){
                        writeServiceSegment(writer.getDocument().getDocumentElement(), "V");
                    }else if(headers && format.equals("X12")){
                		writeServiceSegment(writer.getDocument().getDocumentElement(), "ISA");
                	}	                	
                }catch (Exception e){
                    TRACER.error("generateTemplate()", e);                    
                }
                msgNode = null;
                // Because && binds tighter than ||, X12 gets a FunctionalGroup whenever
                // interchange headers are on, and EDIFACT only when function headers are on.
                // EDIGAS and DATANORM never get one.
                if(headers && format.equals("X12") || functionHeaders && format.equals("EDIFACT")){
                	Node fGroup = writer.createElement("FunctionalGroup");
                	if("X12".equals(format)){
                		// Unlike the UNB/UNZ calls, failures here are not caught locally. They
                		// abort the whole generation as CannotHandleRuleDocument.
                		writeServiceSegment(fGroup, "GS");
                	}else if("EDIFACT".equals(format)){
                		writeServiceSegment(fGroup, "UNG");
                	}                	
                	Node fGroupDetail = writer.createElement("FunctionalGroupDetail");
                	// msg belongs to the earlier template document, so it must be imported before
                	// it can be appended here.
                	msgNode = writer.getDocument().importNode(msg, true);
                	fGroupDetail.appendChild(msgNode);
                	fGroup.appendChild(fGroupDetail);
                	if("X12".equals(format)){
                		writeServiceSegment(fGroup, "GE");
                	}else if("EDIFACT".equals(format)){
                		writeServiceSegment(fGroup, "UNE");
                	}
                	writer.getDocument().getDocumentElement().appendChild(fGroup);
                }else{                	                	
                	msgNode = writer.getDocument().importNode(msg, true);
                	writer.getDocument().getDocumentElement().appendChild(msgNode);
                }
                try{
                	// DATANORM gets only the V segment before the message and no trailer.
                	if(headers && (format.equals("EDIFACT") || format.equals("EDIGAS"))){
                		writeServiceSegment(writer.getDocument().getDocumentElement(), "UNZ");
                	}else if(headers && format.equals("X12")){
                		writeServiceSegment(writer.getDocument().getDocumentElement(), "IEA");
                	}
                }catch (Exception e){
                    TRACER.error("generateTemplate()", e);                    
                }
            }
            this.template = writer.getDocument();
        }catch (Exception e){
            TRACER.error("generateTemplate()", e);
            throw new VelnonexException("CannotHandleRuleDocument", e);
        }
    }

    /**
     * create Group-Node and descend into segments and groups
     * @param node  node of the group
     * @return  group node
     * @throws VelnonexException   problem during creation of group node
     */
    private Node getGroup(Node node) throws VelnonexException{
        String nodeName = "";
        // The short form uses prefixed ids: G_ for groups, S_ for segments, C_ for composites, D_
        // for elements and B_ for sub-elements.
        if (shortTags){
            nodeName = "G_" + ((Element)node).getAttribute("id");
        }else{
            nodeName = ((Element)node).getAttribute(ATTRIBUTE_TAG);
        }
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("getGroup(): node Name=" + nodeName);
        }
        Element group = writer.createElement(nodeName);
        //create Attributes
        createAttributes((Element)node, group, "");
        NodeList childNodes = node.getChildNodes();
        Node child;
        for (int i = 0; i < childNodes.getLength(); i++){
            child = childNodes.item(i);
            if (child.getNodeType() == Element.ELEMENT_NODE){
                if (child.getNodeName().equals("Segment")){
                    Node segment = getSegment(child);
                    group.appendChild(segment);
                }else if (child.getNodeName().equals("SegmentGroup")){
                    Node nestedGroup = getGroup(child);
                    group.appendChild(nestedGroup);
                }else{
                    throw new VelnonexException("UnsupportedNodeFoundInRuleDocumentGroupBranch", child.getNodeName());
                }
            }
        }
        return group;
    }

    /**
     * create segment node and descend into compositeElements/elements
     * @param node  node of the segment
     * @return  segment node
     * @throws VelnonexException  problem during creation of segment node
     */
    private Node getSegment(Node node) throws VelnonexException {
        String nodeName = "";
        if (shortTags){
            nodeName = "S_" + ((Element)node).getAttribute("id");
        }else{
            nodeName = ((Element)node).getAttribute(ATTRIBUTE_TAG);
        }
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("getSegment(): node Name=" + nodeName);
        }
        Element segment = writer.createElement(nodeName);
        //get additional information for GDV
        if(this.format.equals("GDV")){
        	segment.setAttribute("sparte", ((Element)node).getAttribute("sparte"));
        	segment.setAttribute("version", ((Element)node).getAttribute("version"));
        	segment.setAttribute("nummer", ((Element)node).getAttribute("nummer"));
        }
        //create Attributes
        createAttributes((Element)node, segment, null);
        NodeList childNodes = node.getChildNodes();
        Node child;
        for (int i = 0; i < childNodes.getLength(); i++){
            child = childNodes.item(i);
            if (child.getNodeType() == Element.ELEMENT_NODE){
                if (child.getNodeName().equals("Element")){
                    segment.appendChild(getElement(child));
                }else if (child.getNodeName().equals("CompositeElement")){
                    segment.appendChild(getComposite(child));
                }else{
                    TRACER.warn("Unsupported node \"" + child.getNodeName() + "\" found in rule document segment branch");
                }
            }
        }
        return segment;
    }

    /**
     * create composite-node and descend into subelements
     * @param node  node of the composite element
     * @return  composite node
     * @throws VelnonexException  problem during creation of composite node
     */
    private Node getComposite(Node node) throws VelnonexException {
        String nodeName = "";
        if (shortTags){
            nodeName = "C_" + ((Element)node).getAttribute("id");
        }else{
            nodeName = ((Element)node).getAttribute(ATTRIBUTE_TAG);
        }
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("getComposite(): node Name=" + nodeName);
        }
        Node cElement = writer.createElement(nodeName);
        //create Attributes
        createAttributes((Element) node, (Element)cElement, null);

        //go into sub elements
        NodeList childNodes = node.getChildNodes();
        Node child;
        Node subNode;
        for (int i = 0; i < childNodes.getLength(); i++){
            child = childNodes.item(i);
            if (child.getNodeType() == Element.ELEMENT_NODE){
                if (child.getNodeName().equals("Element")){
                    subNode = getElement(child);
                    cElement.appendChild(subNode);
                }else{
                    TRACER.warn("getComposite(): Unsupported node \"" + child.getNodeName() + "\" found in igML document composite elements branch");
                }
            }
        }
        return cElement;
    }
    /**
     * create element-node and descend into subelements
     * @param node  node of the rule element
     * @return  element node
     * @throws VelnonexException  problem during creation of element node
     */
    private Node getElement(Node node) throws VelnonexException {
        String nodeName = "";
        if (shortTags){
            nodeName = "D_" + ((Element)node).getAttribute("id");
        }else{
            nodeName = ((Element)node).getAttribute(ATTRIBUTE_TAG);
        }
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("getElement(): node Name=" + nodeName);
        }
        Node element = writer.createElement(nodeName);

        //create Attributes
        createAttributes((Element) node, (Element)element, null);
        //go into sub elements
        NodeList childNodes = node.getChildNodes();
        Node child;
        Node subNode;
        for (int i = 0; i < childNodes.getLength(); i++){
            child = childNodes.item(i);
            if (child.getNodeType() == Element.ELEMENT_NODE){
                if (child.getNodeName().equals("SubElement")){
                    subNode = getSubElement(child);
                    element.appendChild(subNode);
                }else{
                    TRACER.warn("getElement(): Unsupported node \"" + child.getNodeName() + "\" found in rule document elements");
                }
            }
        }
        return element;
    }

    /**
     * create subelement-node
     * @param node  node of the rule sub-element
     * @return sub element node
     * @throws VelnonexException problem during creation of sub element node
     */
    private Node getSubElement(Node node) throws VelnonexException {
        String nodeName = "";
        if (shortTags){
            nodeName = "B_" + ((Element)node).getAttribute("id");
        }else{
        	nodeName = ((Element)node).getAttribute(ATTRIBUTE_TAG);
        }
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("getSubElement(): node Name=" + nodeName);
        }
        Node element = writer.createElement(nodeName);

        //create Attributes
        createAttributes((Element) node, (Element)element, null);
        return element;
    }

    
    private void addCommentToElement(Element element, String value){
       boolean addCommentAsChild = false;
       NodeList childs = element.getChildNodes();
       Comment comment = null;
       for(int i=0;i<childs.getLength(); i++){
          Node child = childs.item(i);
          if(child instanceof Comment){
             // Only the first direct child comment is used, so all properties of one element
             // collect into one comment.
             comment = (Comment)child;
             break; //take the first!
          }
       }
       if(comment == null){
          comment =  element.getOwnerDocument().createComment("");
          addCommentAsChild = true;
       }
       // Each value is appended after a space. Example: req='M' then max='35' gives " req='M'
       // max='35'".
       comment.setTextContent(comment.getTextContent()+ " " + value);
       // createAttributes runs before children are appended, so a newly added comment becomes the
       // element's first child.
       if(addCommentAsChild){
          element.appendChild(comment);
       }
    }
    
    
    /**
     * copy attributes from rule node to template node"
     * and add all necessary attributes
     * @param ruleElement  rule node of the element
     * @param target  template node of the element
     * @param type type of the element
     * @throws VelnonexException   problem during taking over attributes
     */
    private void createAttributes(Element ruleElement, Element target, String type) throws VelnonexException
    {
       if (ruleElement == null) {
          if (TRACER.isDebugEnabled()) {
                TRACER.debug("Rule2Template.createAttributes(): param ruleElement=[null]");
          }
          return;
       }

       if (target == null) {
          if (TRACER.isDebugEnabled()) {
                TRACER.debug("Rule2Template.createAttributes(): param target=[null]");
          }
          return;
       }

       try {
          //parameters, which are always taken over
          if (type != null && !type.equals("")) {
             storeAttributeAsComment(target, ATTRIBUTE_TYPE, type);
          }
          //add xml tag to gdv template
          if (this.format.equals("GDV")) {
             storeAttributeAsComment(target, ATTRIBUTE_TAG, ruleElement.getAttribute(ATTRIBUTE_TAG));
          }
          //all selected properties
          Iterator<String> iter = this.params.iterator();
          String attr;
          while (iter.hasNext()) {
        	  
             attr = iter.next();
             if (attr == null) {
                continue;
             }
             //DATANORM takes lengths from the positions, if given
             if (format.equals("DATANORM")) {
                if (attr.equals("minLength")) {
                   String ruleAttribute = ruleElement.getAttribute("posStart");
                   if (ruleAttribute != null && !ruleAttribute.equals("")) {
                      storeAttributeAsComment(target, ATTRIBUTE_POS_START, ruleAttribute);
                      continue;
                   }
                }
                if (attr.equals("maxLength")) {
                   String ruleAttribute = ruleElement.getAttribute("posEnd");
                   if (ruleAttribute != null && !ruleAttribute.equals("")) {
                      storeAttributeAsComment(target, ATTRIBUTE_POS_END, ruleAttribute);
                      continue;
                   }
                }
             }
             // DOM getAttribute returns an empty string for a missing attribute, so the empty
             // checks below are what suppress absent properties.
             String ruleAttr = ruleElement.getAttribute(attr);
             if (ruleAttr == null) {
                continue;
             }
             if (attr.equals("required") && !ruleAttr.equals("")) {
                storeAttributeAsComment(target, ATTRIBUTE_REQ, ruleAttr);
             }else if (attr.equals("minLength") && !ruleAttr.equals("")) {
                storeAttributeAsComment(target, ATTRIBUTE_MIN, ruleAttr);
             }else if (attr.equals("maxLength") && !ruleAttr.equals("")) {
                storeAttributeAsComment(target, ATTRIBUTE_MAX, ruleAttr);
             }else if (attr.equals("type") && !ruleAttr.equals("")) {
                storeAttributeAsComment(target, ATTRIBUTE_TYPE, ruleAttr);
             }else if (attr.equals("loop") && !ruleAttr.equals("")) {
                storeAttributeAsComment(target, ATTRIBUTE_LOOP, ruleAttr);
             }else if (attr.equals("posStart") && !ruleAttr.equals("")) {
                storeAttributeAsComment(target, ATTRIBUTE_POS_START, ruleAttr);
             }else if (attr.equals("posEnd") && !ruleAttr.equals("")) {
                storeAttributeAsComment(target, ATTRIBUTE_POS_END, ruleAttr);
             }else if (attr.equals("name") && !ruleAttr.equals("")) {
                storeAttributeAsComment(target, ATTRIBUTE_NAME, ruleAttr);
             }
          }

       } catch (Exception e) {
          TRACER.error("createAttributes()", e);
          throw new VelnonexException("CannotAddAttributes", e);
       }
    }

    /**
     * stores a key/attribute pair as an XML comment at the given XML element
     * @param elementToAddAttribute  element receiving the comment
     * @param attributeName  name of the attribute
     * @param attributeValue  value of the attribute
     */
    private void storeAttributeAsComment(Element elementToAddAttribute, String attributeName, String attributeValue){
       // Example: name "max" and value "35" give max='35'.
       String value = attributeName + "='" + attributeValue + "'";
       addCommentToElement(elementToAddAttribute, value);
    }

    /**
     * creates a service segment from the envelope rules and appends it to the given node
     * @param node    parent node for the new segment
     * @param name    name of the new segment (e.g. UNB/UNZ)
     * @return    the new segment node, which is appended to the parent node
     * @throws VelnonexException   problem with writing node value
     */
    private Node writeServiceSegment(Node node, String name) throws VelnonexException{
        Node segment = null;
        Node ruleNode = null;
        try {
           if (getEnvRule() == null) {
              throw new VelnonexException("NoEnvelopeRules");
           }
           //find segment defintion   
           ruleNode = getRuleNode(getEnvRule().getDocumentElement(), name);
           if (ruleNode == null) {
              throw new VelnonexException("CannotFindSegmentInEnvelopeRules", name);
           }
           segment = node.appendChild(getSegment(ruleNode));   
           // An VelnonexException is rethrown unchanged so its message key is kept. Other failures
           // are wrapped as CannotWriteServiceSegment.
           return segment;         
        } catch (VelnonexException ie) {
           //just rethrow
           throw ie;          
        } catch (Exception e) {
           throw new VelnonexException("CannotWriteServiceSegment", e);
        }         
    }

    /**
     * get rule node with specified name
     *
     * @param node         current nodes (children will be checked)
     * @param name         id of the searched rule node
     *
     * @return    node with specified name
     */
    private Node getRuleNode(Node node, String name) {
        Node found = null;
        Node curr = null;
        try {                
           curr = IBISXMLBase.getNextElementNode(node);
           do {                        
              // The id is compared without case. Any error during the scan is logged and yields
              // null, which the caller reports as CannotFindSegmentInEnvelopeRules.
              if (((Element)curr).getAttribute("id").equalsIgnoreCase(name)) {
                 found = curr;
                 return found;
              }
              curr = IBISXMLBase.getNextSiblingElement(curr);
           }while (curr != null);
        } catch (Exception e) {
           TRACER.error("getRuleNode()", e);
        }
        return found;
    }
    
    /**
     * Adds no behaviour to W3CDOMWriter. It is used only for the Message stage of
     * generateTemplate.
     */
    private static class TemplateWriter extends W3CDOMWriter {
       public TemplateWriter() {
          super();
       }
    }


}

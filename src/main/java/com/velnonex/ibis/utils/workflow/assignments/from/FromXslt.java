/*
 * Describes a value computed by running an embedded XSLT stylesheet over a source, with optional
 * named parameters taken from variables. The source is either picked by an XPath or taken from the
 * data stream. The object is written in three shapes: a from element with a useEmbeddedXsl marker
 * and an xsl child, built for dom4j or for W3C DOM, and a from element whose text is a
 * doXslTransform call. The nested factory finds that marker and rebuilds the object from either
 * DOM flavour, so the attribute names written here and read there must stay in step. usedParams
 * feeds variable analysis, renaming and all three serialized shapes.
 */
package com.velnonex.ibis.utils.workflow.assignments.from;

import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.util.HashSet;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class FromXslt implements I_SingleAssignment.From {

	private static final long serialVersionUID = 1L;
	
	private String stylesheetName;
	private String stylesheetContent;
	private String transformationSourceXPath;
    /**
     * When true, the source comes from the data stream and transformationSourceXPath is not
     * serialized.
     */
    private boolean transformationSourceUseDataStream;
    /**
     * This is the default factory class name. Both newInstance methods repeat the literal when the
     * attribute is missing or blank, so a change here must be made there too.
     */
    private String transformerFactory = "com.saxonica.config.EnterpriseTransformerFactory";
    /**
     * Null means the parameters are unknown, and renameVariable then treats the stylesheet as
     * possibly using any variable; an empty set means no parameters, so the stylesheet is never
     * rewritten.
     */
    private Set<String> usedParams;
    private boolean setAllVariablesAsTransformerParams;
    
	public FromXslt(String stylesheetName, String stylesheetContent, String transformationSourceXPath){
		this.stylesheetName = stylesheetName;
		this.stylesheetContent = stylesheetContent;
		this.transformationSourceXPath = transformationSourceXPath;
	}

	@Override
	public Type getType() {
		return Type.XSLT;
	}
	
	public String getStylesheetName() {
		return stylesheetName;
	}
	
	public void setStylesheetName(String stylesheetName) {
		this.stylesheetName = stylesheetName;
	}
	
	public String getStylesheetContent() {
		return stylesheetContent;
	}
	
	public void setStylesheetContent(String stylesheetContent) {
		this.stylesheetContent = stylesheetContent;
	}
	
	public void setTransformerFactory(String transformerFactory) {
		this.transformerFactory = transformerFactory;
	}
	
	public String getTransformerFactory() {
		return transformerFactory;
	}
	
	public String getTransformationSourceXPath() {
		return transformationSourceXPath;
	}
	
	public void setTransformationSourceXPath(String transformationSourceXPath) {
		this.transformationSourceXPath = transformationSourceXPath;
	}
	
	public void setTransformationSourceUseDataStream(boolean transformationSourceUseDataStream){
	    this.transformationSourceUseDataStream = transformationSourceUseDataStream;
	}
	
	public void setAllVariablesAsTransformerParams(boolean setAllVariablesAsTransformerParams) {
        this.setAllVariablesAsTransformerParams = setAllVariablesAsTransformerParams;
    }
	
	public boolean isTransformationSourceUseDataStream(){
	    return this.transformationSourceUseDataStream;
	}
	
	public boolean isSetAllVariablesAsTransformerParams() {
        return this.setAllVariablesAsTransformerParams;
    }
	
	public void setUsedParams(Set<String> usedParams){
	    this.usedParams = usedParams;
	}
	
	public Set<String> getUsedParams(){
	    return this.usedParams;
	}
	
	@Override
	public Set<String> getReadVariableNames() {
	    // Starts from the variables in the source XPath and adds the parameter names, because each
	    // parameter is read as $name in the expression form.
	    Set<String> variableNames = I_SingleAssignment.From.super.getUsedVariableNames(transformationSourceXPath);
	    if(usedParams != null){
	        variableNames.addAll(usedParams);
	    }
	    return variableNames;
	}
	
	@Override
	public void renameVariable(String variableName, String newVariableName) {
		if(transformationSourceXPath != null) {
			transformationSourceXPath = XPathUtil.replaceVariableNamesInXPath(transformationSourceXPath, variableName, newVariableName);
		}
		// This must run before the usedParams update below. Once the old name is removed, contains
		// would fail and the stylesheet would keep the old name.
		if(this.getStylesheetContent() != null && (usedParams==null || usedParams.contains(variableName))) {
			this.setStylesheetContent(XPathUtil.replaceVariableNamesInXsltStylesheet(this.getStylesheetContent(), variableName, newVariableName));
		}
        // remove returns true only if the old name was present, so a name that is not a parameter
        // is never added. For example, renaming a to c turns {a, b} into {b, c}.
        if(usedParams != null && usedParams.remove(variableName)) {
            usedParams.add(newVariableName);
        }
	}

	@Override
	public Element asELDom4JElement() {
        // For name invoice, source $doc and usedParams {lang} this builds the text
        // doXslTransform("invoice.xsl", $doc, "lang", $lang); the .xsl suffix is appended to the
        // stored name.
        Element fromElement = DocumentHelper.createElement("from");
        StringBuilder fromContentBuilder = new StringBuilder();
        fromContentBuilder.append("doXslTransform(");
        fromContentBuilder.append("\"").append(this.getStylesheetName()).append(".xsl\"");
        fromContentBuilder.append(", ").append(this.getTransformationSourceXPath());
        // Each parameter becomes a quoted name followed by its variable. The order follows the
        // set's iteration order, which is not fixed for the HashSet built by the factory.
        if(this.usedParams != null){
            for(String paramName: this.usedParams){
                fromContentBuilder.append(", \"").append(paramName).append("\"");
                fromContentBuilder.append(", $").append(paramName);
            }
        }
        fromContentBuilder.append(")");
        fromElement.setText(fromContentBuilder.toString());
        return fromElement;
	}
	
	@Override
	public Element asDom4JElement() {
		Element fromElement = DocumentHelper.createElement("from");
		// The factory keys on this marker, so without it FromXsltFactory cannot recognize the
		// element.
		fromElement.addAttribute("useEmbeddedXsl", "true");
		fromElement.addAttribute("transformerFactory", transformerFactory);
		// The source XPath is written only in the non-stream case. After a round trip a
		// stream-based instance has no XPath: null through dom4j, an empty string through W3C DOM.
		if(this.transformationSourceUseDataStream){
	        fromElement.addAttribute("transformationSourceUseDataStream", "true");
		}else{
		    fromElement.addAttribute("transformationSource", this.getTransformationSourceXPath());
		}
		if(this.setAllVariablesAsTransformerParams){
		    fromElement.addAttribute("setAllVariablesAsTransformerParams", "true");
		}
		if(this.usedParams != null){
		    // Parameters are joined with single spaces and the factory splits on whitespace, so a
		    // parameter name containing whitespace would not survive a round trip.
		    String usedParamsString = StringUtil.implode(" ", this.usedParams.toArray());
		    fromElement.addAttribute("transformationParams", usedParamsString);
		}
		Element xslElement = DocumentHelper.createElement("xsl");
		xslElement.addAttribute("name", this.getStylesheetName());
		xslElement.setText(this.getStylesheetContent());
		fromElement.add(xslElement);
		return fromElement;
	}

    @Override
    public org.w3c.dom.Element asW3cDomElement(Document document) {
        org.w3c.dom.Element fromElement = document.createElement("from");
        fromElement.setAttribute("useEmbeddedXsl", "true");
        fromElement.setAttribute("transformerFactory", transformerFactory);
        if(this.transformationSourceUseDataStream){
            fromElement.setAttribute("transformationSourceUseDataStream", "true");
        }else{
            fromElement.setAttribute("transformationSource", this.getTransformationSourceXPath());
        }
        if(this.setAllVariablesAsTransformerParams){
            fromElement.setAttribute("setAllVariablesAsTransformerParams", "true");
        }
        if(this.usedParams != null){
            String usedParamsString = StringUtil.implode(" ", this.usedParams.toArray());
            fromElement.setAttribute("transformationParams", usedParamsString);
        }
        org.w3c.dom.Element xslElement = document.createElement("xsl");
        xslElement.setAttribute("name", this.getStylesheetName());
        // Unlike the dom4j form, a null stylesheet leaves the xsl element empty instead of adding
        // a text node.
        if(this.getStylesheetContent() != null) {
            xslElement.appendChild(document.createTextNode(getStylesheetContent()));
        }
        fromElement.appendChild(xslElement);
        return fromElement;
    }
	
    @Override
    public String getStringForSearch()
    {
		if(this.transformationSourceXPath != null) {
			return this.stylesheetContent + " " + this.transformationSourceXPath;
		} else {
			return this.stylesheetContent;
		}
    }
    
	@Override
	public String toString(){
		return "(" + this.getType() + ") ";
	}
	
	/**
	 * Rebuilds FromXslt from either DOM flavour. Attributes absent from the element keep the
	 * constructor's defaults, except transformerFactory, which falls back to the default literal.
	 */
	public static class FromXsltFactory implements I_FromFactory<FromXslt> {

		@Override
		public boolean isSerializationElement(Element fromElement) {
			// The marker is compared case-insensitively, while the flags read in newInstance must
			// be exactly the lowercase text true.
			return fromElement.attributeValue("useEmbeddedXsl") != null && fromElement.attributeValue("useEmbeddedXsl").equalsIgnoreCase("true");
		}

		@Override
		public FromXslt newInstance(Element fromElement) {
			String stylesheetName = null;
			String stylesheetContent = null;
			String transformationSourceXPath = fromElement.attributeValue("transformationSource");
			if(fromElement.element("xsl") != null) {
				stylesheetName = fromElement.element("xsl").attributeValue("name");
				stylesheetContent = fromElement.elementText("xsl");
			}
			FromXslt from = new FromXslt(stylesheetName, stylesheetContent, transformationSourceXPath);
			if("true".equals(fromElement.attributeValue("transformationSourceUseDataStream"))){
			    from.setTransformationSourceUseDataStream(true);
			}
			if("true".equals(fromElement.attributeValue("setAllVariablesAsTransformerParams"))){
			    from.setAllVariablesAsTransformerParams(true);
			}
			String transformerFactory = fromElement.attributeValue("transformerFactory");
			if(StringUtil.isNotSet(transformerFactory)){
			    //set default value (see declaration at top).
			    transformerFactory = "com.saxonica.config.EnterpriseTransformerFactory";
			}
			from.setTransformerFactory(transformerFactory);
			if(fromElement.attributeValue("transformationParams") != null){
			    String transformationParamsString = fromElement.attributeValue("transformationParams");
			    Set<String> xsltParams = new HashSet<String>();
			    // Leading whitespace makes split yield an empty first piece, e.g. " a  b" gives
			    // "", "a", "b"; pieces that fail StringUtil.isSet are skipped.
			    for(String paramName: transformationParamsString.split("\\s+")){
			        if(StringUtil.isSet(paramName)){
			            xsltParams.add(paramName);
			        }
			    }
			    from.setUsedParams(xsltParams);
			}
			return from;
		}
		
        @Override
        public boolean isSerializationElement(org.w3c.dom.Element fromElement) {
            return fromElement.getAttribute("useEmbeddedXsl").equalsIgnoreCase("true");
        }

        @Override
        public FromXslt newInstance(org.w3c.dom.Element fromElement) {
            String stylesheetName = null;
            String stylesheetContent = null;
            // getAttribute returns an empty string, not null, for a missing attribute, so this
            // path yields "" where the dom4j path yields null.
            String transformationSourceXPath = fromElement.getAttribute("transformationSource");
            NodeList xslNodeList = fromElement.getElementsByTagName("xsl");
            // getElementsByTagName matches descendants at any depth, and exactly one match is
            // required; otherwise name and content stay null.
            if(xslNodeList.getLength() == 1) {
                org.w3c.dom.Element xslElement =  (org.w3c.dom.Element) xslNodeList.item(0);
                stylesheetName = xslElement.getAttribute("name");
                if(xslElement.getFirstChild() != null) {
                    // Only the value of the first child node is taken as the stylesheet text.
                    stylesheetContent = xslElement.getFirstChild().getNodeValue();
                }
            }
            FromXslt from = new FromXslt(stylesheetName, stylesheetContent, transformationSourceXPath);
            if("true".equals(fromElement.getAttribute("transformationSourceUseDataStream"))){
                from.setTransformationSourceUseDataStream(true);
            }
            if("true".equals(fromElement.getAttribute("setAllVariablesAsTransformerParams"))){
                from.setAllVariablesAsTransformerParams(true);
            }
            String transformerFactory = fromElement.getAttribute("transformerFactory");
            if(StringUtil.isNotSet(transformerFactory)){
                //set default value (see declaration at top).
                transformerFactory = "com.saxonica.config.EnterpriseTransformerFactory";
            }
            from.setTransformerFactory(transformerFactory);
            // hasAttribute is used because getAttribute cannot tell a missing attribute from an
            // empty one. A missing attribute leaves usedParams null.
            if(fromElement.hasAttribute("transformationParams")){
                String transformationParamsString = fromElement.getAttribute("transformationParams");
                Set<String> xsltParams = new HashSet<String>();
                for(String paramName: transformationParamsString.split("\\s+")){
                    if(StringUtil.isSet(paramName)){
                        xsltParams.add(paramName);
                    }
                }
                from.setUsedParams(xsltParams);
            }
            return from;
        }

	}

}

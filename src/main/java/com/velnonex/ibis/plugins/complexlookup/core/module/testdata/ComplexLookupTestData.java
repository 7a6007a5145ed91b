/*
 * Builds a detached dom4j tree rooted at a "CLParam" element with a "Properties" child and then a
 * "Source" child. Callers fill it with deep copies of the root element of a lookup model's
 * property document, or of any source document. Every setter call appends another copy rather than
 * replacing one, so calling a setter twice leaves two children under that section. Null input at
 * any level (model, handler, document or root) is ignored without error.
 */
package com.velnonex.ibis.plugins.complexlookup.core.module.testdata;

import com.velnonex.ibis.plugins.complexlookup.core.module.model.ComplexLookupTableModel;
import com.velnonex.ibis.plugins.lookup.core.module.model.LookupTableModel;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ComplexLookupTestData {

	private static final String ELEMENT_NAME_CLPARAM = "CLParam";
	
	private static final String ELEMENT_NAME_PROPERTIES = "Properties";
	private static final String ELEMENT_NAME_SOURCE = "Source";
	private Element fRootElement = null;
	private Element fPropertiesElement;
	private Element fSourceElement;
	
	/**
	 * Creating both sections here fixes their order as Properties first and Source second,
	 * whatever order the setters are later called in.
	 */
	public ComplexLookupTestData(){
		fRootElement = DocumentHelper.createElement(ELEMENT_NAME_CLPARAM);
		
		fPropertiesElement = DocumentHelper.createElement(ELEMENT_NAME_PROPERTIES);
		fRootElement.add(fPropertiesElement);
		
		fSourceElement = DocumentHelper.createElement(ELEMENT_NAME_SOURCE);
		fRootElement.add(fSourceElement);
	}
	
	/**
	 * Both model setters go through setPropertyHandler, so a complex and a plain lookup model can
	 * both be appended under the same Properties element.
	 */
	public void setComplexLookupTableModel(ComplexLookupTableModel model){
		if(model == null){
			return;
		}
		
		setPropertyHandler(model.toPropertyHandler());
	}
	
	public void setLookupTableModel(LookupTableModel model){
		if(model == null){
			return;
		}
		
		setPropertyHandler(model.toPropertyHandler());
	}
	
	private void setPropertyHandler(IBISPropertyHandler propertyHandler){
		if(propertyHandler == null){
			return;
		}
		
		Document pHandlerDoc = propertyHandler.getDocument();
		if(pHandlerDoc == null){
			return;
		}
		
		Element rootElement = pHandlerDoc.getRootElement();
		if(rootElement == null){
			return;
		}
		
		// A copy is added, so the handler's document keeps its own root and is not changed by this
		// tree.
		fPropertiesElement.add(rootElement.createCopy());
	}
	
	public void setSourceDocument(Document sourceDocument){
		if(sourceDocument == null){
			return;
		}
		
		Element rootElement = sourceDocument.getRootElement();
		if(rootElement == null){
			return;
		}
		
		fSourceElement.add(rootElement.createCopy());
	}
	
	/**
	 * Returns the live root element, not a string, so later setter calls also change an element
	 * that was already handed out.
	 */
	public Element asXML(){
		return fRootElement;
	}
}

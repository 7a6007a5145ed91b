/*
 * Builds the source XML that the XPath assistant shows for a BPD element. The document has a
 * DataObjects root holding copies of schema elements that are linked from elements in the relevant
 * pool or pools. createXPathFieldForModuleSpecificPane attaches a builder that creates this
 * document on its first build and then reuses it. The document is built by finding the enclosing
 * module pane, choosing the pools, walking each linkable element's constraint-diagram links in
 * exploreLinkedSchemas, and copying matching XSD element instances in addLinkedSchemaElement.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.dialogs;

import com.velnonex.ibis.configuration.ui.XPathField;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.xpath.XPathAssistantDialog;
import com.velnonex.ibis.configuration.utils.xsd.XsdElement;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDUtil;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.LinkableWithSchemaDrawElement;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleSpecificPane;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataContainer;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataWatchPoint;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchema;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;
import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class BPDXPathUtil {

	private static final String ROOT_ELEMENT_NAME = "DataObjects";

	/**
	 * Creates a XPathField for the ModuleSpecification Window
	 * @param textComponent the text component inside the module specific pane
	 * @return the XPath field wrapping the text component
	 */
	public static XPathField createXPathFieldForModuleSpecificPane(JTextComponent textComponent){
		XPathField xPathField = new XPathField(textComponent);
		// The builder keeps a reference to the text component and resolves the enclosing pane only
		// when the assistant is first built.
		xPathField.setXPathAssistantDialogBuilder(getXPathBuilderWithBPDDataObjectsSource(textComponent));
		return xPathField;
	}

	public static XPathAssistantDialog.Builder getXPathBuilderWithBPDDataObjectsSource(final JComponent moduleSpecificPaneChildComp){
		XPathAssistantDialog.Builder builder = new XPathAssistantDialog.Builder(){
			private Document srcDoc;
			private boolean srcDocumentCreated = false;

			@Override
			public XPathAssistantDialog build(Component parent, boolean modal) {
				// The context path matches the root element of the generated document, so
				// expressions are evaluated relative to DataObjects.
				setShowContextField(true).setContextPath("/"+ROOT_ELEMENT_NAME);
				setDisableVariablesPanel(true);
				// The document is created once per builder. Later builds reuse it even if the
				// diagram has changed in the meantime.
				if(!srcDocumentCreated){
					srcDoc = createDataObjectsDocument(moduleSpecificPaneChildComp);
					srcDocumentCreated = true;
				}
				setSrcDocument(srcDoc);
				// The dialog is always built modal, whatever the modal argument says.
				return super.build(parent, true);
			}

		};
		builder.setXPathVersion("3.1");
		return builder;
	}


	protected static Document createDataObjectsDocument(JComponent moduleSpecificPaneChildComp) {
		// The component is expected to sit inside a ModuleSpecificPane, because the result is used
		// without a null check.
		ModuleSpecificPane<?> moduleSpecificPane = ComponentUtils.getParentComponent(moduleSpecificPaneChildComp, ModuleSpecificPane.class);
		//The draw surface is the drawsurface for the process
		DrawSurface currentDrawSurface = moduleSpecificPane.getDrawSurface();
		DrawElement currentDrawElement = moduleSpecificPane.getDrawElement();
		return createDataObjectsDocument(currentDrawSurface, currentDrawElement);
	}

	public static Document createDataObjectsDocument(DrawSurface currentDrawSurface, DrawElement currentDrawElement) {
		Document result = DocumentHelper.createDocument();
		Element rootElement = result.addElement(ROOT_ELEMENT_NAME);

		// For a connection line, data objects come from the pools of both ends. An ordinary
		// element uses only its own pool.
		if(currentDrawElement instanceof ConnectionLine){
			ConnectionLine connectionLine = (ConnectionLine) currentDrawElement;
			Pool poolOfSource = BPDUtil.getPoolOfDrawElement(currentDrawSurface, connectionLine.getSource());
			Pool poolOfTarget = BPDUtil.getPoolOfDrawElement(currentDrawSurface, connectionLine.getTarget());
			// Pools are compared by identity. When both ends share a pool it is explored once, so
			// its elements are not added twice.
			if(poolOfSource != poolOfTarget){
				//Source and target lie in different pools
				exploreLinkedSchemas(currentDrawSurface, poolOfSource, rootElement);
				exploreLinkedSchemas(currentDrawSurface, poolOfTarget, rootElement);
			} else {
				//Source and target lie in the same pool
				exploreLinkedSchemas(currentDrawSurface, poolOfSource, rootElement);
			}
		} else {
			Pool pool = BPDUtil.getPoolOfDrawElement(currentDrawSurface, currentDrawElement);
			exploreLinkedSchemas(currentDrawSurface, pool, rootElement);
		}
		return result;
	}

	private static void exploreLinkedSchemas(DrawSurface drawSurface, Pool pool, Element rootElementToAddTo){
		// Iterating over a copy keeps the loop independent of any change to the model's element
		// list while it runs.
		for(DrawElement drawElement : new ArrayList<>(drawSurface.getModel().getDrawElements())){
			//Get all linkingCapableElements of this pool
			if(!(drawElement instanceof LinkableWithSchemaDrawElement)) continue;
			// Only linkable elements in the same pool instance contribute.
			if(pool != BPDUtil.getPoolOfDrawElement(drawSurface, drawElement)) continue;
			// The cast assumes every LinkableWithSchemaDrawElement carries a BPDDrawElementValue.
			BPDDrawElementValue drawElementValue = (BPDDrawElementValue) drawElement.getDrawElementValue();
			WorkflowLinkDataContainer linkDataContainer = drawElementValue.getWorkflowLinkDataContainer();

			if(!linkDataContainer.hasWorkflowLinks()) continue;
			for(WorkflowLinkData workflowLinkData : linkDataContainer.getWorkflowLinkDataIterator()){
				//Explore all links of this element for relevant links containing links to schema elements
				if(!workflowLinkData.isWorkflowType("constraintsdiagram")) continue;
				if(workflowLinkData.getWatchPoints() == null) continue;
				I_Workflow workflow = ServerWorkflows.getInstance().getWorkflow(workflowLinkData.getWorkflowName());
				if(workflow == null) continue;
				if(workflow.getSchemas().isEmpty()) continue;
				// Only the first schema of the workflow is used to look up the element.
				WorkflowSchema workflowSchema = workflow.getSchemas().getSchemasIterator().next();
				for(WorkflowLinkDataWatchPoint watchPoint : workflowLinkData.getWatchPoints()){
					// Watch points store the module id as a number, and the workflow lookup takes
					// it as a String.
					I_WorkflowModule workflowModule = workflow.getModuleById(String.valueOf(watchPoint.getModuleIdFrom()));
					//Get the module which corresponds to the watchpoints
					if(workflowModule == null) continue;

					// The module name, converted to an NCName, is the local name of the schema
					// element. Nothing removes duplicates, so a module reached through two watch
					// points adds its element twice.
					addLinkedSchemaElement(workflowSchema, XmlUtil.convertToNCName(workflowModule.getName()), rootElementToAddTo);
				}
			}
		}
	}


	private static void addLinkedSchemaElement(WorkflowSchema workflowSchema, String elementName, Element rootElementToAddTo){
		// A schema without an XSD document adds nothing.
		if(workflowSchema.getXsdDocument() == null) return;
		// A match needs both the schema's target namespace and the local name to be equal.
		QName elementQName = new QName(workflowSchema.getXsdDocument().getTargetNamespaceURI(), elementName);
		Set<Map.Entry<QName, XsdElement>> elementsMapEntrySet = XsdHelper.getElementsMap(workflowSchema.getXsdDocument(), true).entrySet();
		for( Map.Entry<QName, XsdElement> elementsMapEntry : elementsMapEntrySet){

			if(elementQName.equals(elementsMapEntry.getKey())){
				//Add a copy of the element structure of the matching schema element
				Element schemaElementElement = (Element) elementsMapEntry.getValue().getInstance().clone();
				rootElementToAddTo.add(schemaElementElement);
			}
		}
	}


}

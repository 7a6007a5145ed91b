/*
 * Shows, as a wizard page, a reflection tree for the class named by the wizard property
 * "java.reflection.classname", and saves the tree's XML back into the wizard model.
 * initializePanel builds the tree, so it must run before prepareComponents, validatePanel or
 * savePanel can use it. prepareComponents replaces the tree's document with a fresh skeleton.
 * validatePanel checks four groups in order: at least one method, method parameter values,
 * constructor parameter values, and constructor children of non-primitive parameters. It returns
 * at the first group that fails and returns null when all pass.
 */
package com.velnonex.ibis.plugins.reflection.ui.wizards.template;

import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeModel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeNode;
import com.velnonex.ibis.plugins.reflection.ReflectionConnectorClient;
import com.velnonex.ibis.plugins.reflection.generator.utils.ReflectionServerUtil;
import com.velnonex.ibis.plugins.reflection.ui.wizards.template.treetable.ReflectionConstructorTreeNode;
import com.velnonex.ibis.plugins.reflection.ui.wizards.template.treetable.ReflectionMethodTreeNode;
import com.velnonex.ibis.plugins.reflection.ui.wizards.template.treetable.ReflectionParameterTreeNode;
import com.velnonex.ibis.plugins.reflection.ui.wizards.template.treetable.ReflectionTree;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ReflectionTreeExplorerWizardPanel extends DefaultWizardBasePanel {
	
	/**
	 * Key under which savePanel stores the tree's XML document in the wizard model.
	 */
	public static final String PROPERTY_KEY_REFLECTION_TREE = "reflection_tree";
	
	/**
	 * Null until createCenterPanel runs.
	 */
	private ReflectionTree tree = null;
	
	public ReflectionTreeExplorerWizardPanel(String title) {
		setTitle(title);
	}
	
	protected JPanel createCenterPanel() {
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		// A missing property is passed on as an empty class name.
		String className = getModel().getProperty("java.reflection.classname", "");
		tree = new ReflectionTree(createDocument(className));
		panel.add(ScrollPaneFactory.createScrollPane(tree), BorderLayout.CENTER);
		return panel;
	}
	
	/**
	 * Builds the skeleton document. For "java.util.Date" the root element is "Date", with text
	 * "java.util.Date" and empty "Constructor" and "Methods" children. A name with no dot, or
	 * whose only dot is at index 0, is used unchanged as the element name.
	 */
	protected Document createDocument(String className) {
		String simpleClassName = className;
		if(className.lastIndexOf(".")>0) {
			simpleClassName = className.substring(className.lastIndexOf(".")+1);
		}		
		Element rootElement = DocumentHelper.createElement(simpleClassName);
		rootElement.add(DocumentHelper.createText(className));
		rootElement.add(DocumentHelper.createElement("Constructor"));
		rootElement.add(DocumentHelper.createElement("Methods"));
		return DocumentHelper.createDocument(rootElement);
	}
	
	@Override
	public String getDescription() {
		return ReflectionConnectorClient.getLangString("ReflectionTemplateWizardTreePanelDescription");
	}
	
	@Override
	protected void initializePanel() {
		JPanel panel = createCenterPanel();
		addCentered(panel);
	}
	
	@Override
	protected void prepareComponents() {
		String className = getModel().getProperty("java.reflection.classname", "");
		((XmlTreeModel) tree.getModel()).setDocument(createDocument(className));
		tree.expandAll();
	}

	@Override
	public void savePanel() {
		Document doc = tree.getXml();
		getModel().setProperty(new XMLDocumentProperty(PROPERTY_KEY_REFLECTION_TREE, doc));
	}
	
	/**
	 * Returns true for String and String arrays, whose values may stay empty. Every other class
	 * returns false, including arrays of other component types.
	 */
	private boolean skipParameter(ReflectionParameterTreeNode parameter) {
		String parameterClass = parameter.getParameterClass();
		String stringClass = String.class.getCanonicalName();
		if (ReflectionServerUtil.isArray(parameterClass)) {
			String arrayType = ReflectionServerUtil.getArrayComponentType(parameterClass);
			return (arrayType.equals(stringClass));
		}
		return parameterClass.equals(stringClass);
	}
	
	@Override
	public WizardErrors validatePanel() {
		WizardErrors errors = new WizardErrors(getLangString("Error"));
		
		//validate, if at least one method has been selected
		List<ReflectionMethodTreeNode> methods = tree.getMethods();
		// Returns at once, so no parameter checks run when the tree has no methods.
		if (methods.isEmpty()) {
			String message  = ReflectionConnectorClient.getLangString("ReflectionTemplateWizardTreePanelErrorNoMethodSelected");
			errors.addError(message);
			return errors;
		}
		
		//validate, if a parameter value is not empty (except for empty String parameters)
		for (ReflectionMethodTreeNode method : methods) {
			List<XmlTreeNode> parameters = method.getParameters();
			for (XmlTreeNode param : parameters) {
				if (param instanceof ReflectionParameterTreeNode) {
					ReflectionParameterTreeNode parameter = (ReflectionParameterTreeNode) param;
					// Only primitive-class parameters need a value here; non-primitive ones are
					// checked later for a constructor child.
					if (ReflectionServerUtil.getIsPrimitiveClass(parameter.getParameterClass())) {
						if (!skipParameter(parameter) && (StringUtil.isNotSet(parameter.getParameterValue()))) {
							String message = ReflectionConnectorClient.getLangString("ReflectionTemplateWizardTreePanelErrorNoParamValue", new String[] {parameter.getParameterClass(), method.getMethodName()});
							errors.addError(message);
						}
					}
				}
			}
			// Errors are gathered for every parameter of the current method, but the scan stops
			// after the first method that produced any.
			if (!errors.getErrors().isEmpty()) {
				return errors;
			}
		}
		
		//validate the values of the constructor parameters
		List<ReflectionConstructorTreeNode> constructors = tree.getConstructors();
		// Adds its messages to the same errors object.
		checkConstructors(constructors, errors);
		if (!errors.getErrors().isEmpty()) {
			return errors;
		}
		
		//validate if all ReflectionParameterTreeNode elements contain a constructor child element
		List<ReflectionParameterTreeNode> parameters = getAllParameterTreeNodesHavingNoConstructorChild();
		// The return inside the loop means only the first parameter without a constructor is
		// reported.
		for (ReflectionParameterTreeNode parameter : parameters) {
			String message = ReflectionConnectorClient.getLangString("ReflectionTemplateWizardTreePanelErrorNoConstructorValue", new String[] {parameter.getParameterClass()});
			errors.addError(message);
			return errors;
		}
		// Null tells the wizard the page is valid.
		return null;
	}
	
	/**
	 * Checks for the passed constructors, if the parameter values are not empty
	 */
	private void checkConstructors(List<ReflectionConstructorTreeNode> constructors, WizardErrors errors) {
		// Nested constructor nodes are checked recursively. Their errors name the nested
		// constructor, not the outer one.
		for (ReflectionConstructorTreeNode constructor : constructors) {
			List<XmlTreeNode> parameters = constructor.getChildList();
			for (XmlTreeNode parameter : parameters) {
				if (parameter instanceof ReflectionConstructorTreeNode) {
					// Wraps the single nested constructor in a one-element list so the same method
					// can handle it.
					List<ReflectionConstructorTreeNode> constructorList = new Vector<ReflectionConstructorTreeNode>(1);
					constructorList.add((ReflectionConstructorTreeNode) parameter);
					checkConstructors(constructorList, errors);	
				}
				if(parameter instanceof ReflectionParameterTreeNode) {
					ReflectionParameterTreeNode param = (ReflectionParameterTreeNode)parameter;
					if (ReflectionServerUtil.getIsPrimitiveClass(param.getParameterClass())) {
						if (!skipParameter(param) && StringUtil.isNotSet(param.getParameterValue())) {
							String message = ReflectionConnectorClient.getLangString("ReflectionTemplateWizardTreePanelErrorNoParamValue", new String[] {param.getParameterClass(), constructor.getConstructorName()});
							errors.addError(message);
						}
					}
				}
			}
		}
	}
	
	private List<ReflectionParameterTreeNode> getAllParameterTreeNodesHavingNoConstructorChild() {
		return getAllParameterTreeNodesHavingNoConstructorChild((XmlTreeNode)tree.getTreeModel().getRoot());
	}
	
	/**
	 * Walks the subtree depth-first. Any node with children is descended into rather than
	 * collected, so only childless non-primitive parameter nodes end up in the result.
	 */
	private List<ReflectionParameterTreeNode> getAllParameterTreeNodesHavingNoConstructorChild(XmlTreeNode node) {
		if (hasChildren(node)) {
			List<ReflectionParameterTreeNode> constructorLessParameterNodes = new ArrayList<ReflectionParameterTreeNode>();
			List<XmlTreeNode> children = node.getChildList();
			for (XmlTreeNode child : children) {
				if (hasChildren(child)) {
					constructorLessParameterNodes.addAll(getAllParameterTreeNodesHavingNoConstructorChild(child));
				} else {
					if (child instanceof ReflectionParameterTreeNode) {
						ReflectionParameterTreeNode parameterNode = (ReflectionParameterTreeNode) child;
						if (!parameterNode.isPrimitiveParameterClass()) {
							if (!hasChildren(parameterNode)) {
								constructorLessParameterNodes.add(parameterNode);
							}
						}
					}
				}
			}
			return constructorLessParameterNodes;
		}
		else {
			// Null or childless nodes, such as a root with no children, yield an empty list.
			return Collections.emptyList();
		}
	}
	
	/**
	 * A null node counts as having no children.
	 */
	private boolean hasChildren(XmlTreeNode node) {
		if (node != null) {
			return (node.getChildCount() > 0);
		}
		return false;
	}
}

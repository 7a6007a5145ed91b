/*
 * Shows a dom4j document describing one class as a Swing tree and lets the user fill it in: adding
 * constructors, methods, static-field choices and parameter values through selection dialogs. A
 * right click opens a popup whose items are enabled by the kind and XML name of the selected node.
 * A left double click dispatches on that same node through executeActionOnDoubleClick. Every edit
 * goes through the tree model, so the XML element and the displayed rows stay in step.
 * getConstructors and getMethods read the results back from the sections under the class node.
 */
package com.velnonex.ibis.plugins.reflection.ui.wizards.template.treetable;

import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTree;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeModel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeNode;
import com.velnonex.ibis.plugins.reflection.ReflectionConnectorClient;
import com.velnonex.ibis.plugins.reflection.ui.dialogs.selection.ConstructorListElement;
import com.velnonex.ibis.plugins.reflection.ui.dialogs.selection.ConstructorSelectionDialog;
import com.velnonex.ibis.plugins.reflection.ui.dialogs.selection.MethodListElement;
import com.velnonex.ibis.plugins.reflection.ui.dialogs.selection.MethodSelectionDialog;
import com.velnonex.ibis.plugins.reflection.ui.dialogs.selection.ParameterValueDialog;
import com.velnonex.ibis.plugins.reflection.ui.dialogs.selection.StaticFieldElement;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Tree showing an XML class model with its constructors and methods.
 */
public class ReflectionTree extends XmlTree {
	
	private static final IBISTracer TRACER = IBISTracer.getTracer(ReflectionTree.class);
	/**
	 * Name passed to the XmlTree superclass together with the document.
	 */
	private static final String TREE_NAME = "reflection_tree";

	/**
	 * XML element names of the two section nodes; both the double-click dispatch and the popup
	 * enabling compare against them.
	 */
	public static final String NODE_NAME_CONSTRUCTOR = "Constructor";
	public static final String NODE_NAME_METHODS = "Methods";
	/**
	 * Menu labels are resolved from language strings once, when the class is loaded.
	 */
	private static final String MENU_ADD_CONSTRUCTOR = ReflectionConnectorClient.getLangString("ReflectionTemplateWizardTreeAddConstructor");
	protected static final String MENU_ADD_METHOD = ReflectionConnectorClient.getLangString("ReflectionTemplateWizardTreeAddMethod");
	protected static final String MENU_REMOVE_NODE = ReflectionConnectorClient.getLangString("ReflectionTemplateWizardTreeRemoveNode");
	protected static final String MENU_SET_VALUE = ReflectionConnectorClient.getLangString("ReflectionTemplateWizardTreeSetValueNode");

	private static final String ICON_ADD_CONSTRUCTOR = "14x14/colored/methode_in_14.png";
	protected static final String ICON_ADD_METHOD = "20x14/colored/methode_post_20x14.png";
	protected static final String ICON_REMOVE_NODE = "14x14/colored/methode_in_14.png";
	protected static final String ICON_SET_VALUE = "20x14/colored/methode_post_20x14.png";
	
	/**
	 * All four menu icons are scaled to this size, whatever size the image files are.
	 */
	public static final int ICON_WIDTH = 20;
	public static final int ICON_HEIGHT = 14;
	
	/**
	 * These stay null until addButtons runs; showPopupMenu checks for that before toggling them.
	 */
	private IBISJMenuItem miAddConstructor = null;
	private IBISJMenuItem miRemoveNode = null;
	protected IBISJMenuItem miAddMethod = null;
	protected IBISJMenuItem miSetValue = null;
	
	
	public ReflectionTree(Document initialDoc) {
		super(TREE_NAME, initialDoc);
		addButtons();
		// In-place editing is off, so values change only through the dialogs opened below.
		setEditable(false);
		((XmlTreeModel) getModel()).setValuesAsRows(true);
		((XmlTreeModel) getModel()).setAttributesAsRows(false);
		expandAll();
	}


	/**
	 * Builds the four menu actions. The add-constructor action runs executeActionOnDoubleClick, so
	 * its effect depends on the selected node: on a primitive parameter it opens the value dialog
	 * instead.
	 */
	protected void addButtons() {
		Action removeNodeAction = new AbstractAction(MENU_REMOVE_NODE, 
				ImageServer.getInstance().getScaledImageIcon(ICON_REMOVE_NODE, ICON_WIDTH, ICON_HEIGHT)) {
			public void actionPerformed(ActionEvent e) {
				remove();
			}
		};
		miRemoveNode = new IBISJMenuItem(removeNodeAction);
		
		Action addConstructorAction = new AbstractAction(MENU_ADD_CONSTRUCTOR, 
				ImageServer.getInstance().getScaledImageIcon(ICON_ADD_CONSTRUCTOR, ICON_WIDTH, ICON_HEIGHT)) {
			public void actionPerformed(ActionEvent e) {
				executeActionOnDoubleClick();
			}
		};
		miAddConstructor = new IBISJMenuItem(addConstructorAction);

		Action addMethodAction = new AbstractAction(MENU_ADD_METHOD,
				ImageServer.getInstance().getScaledImageIcon(ICON_ADD_METHOD, ICON_WIDTH, ICON_HEIGHT)) {
			public void actionPerformed(ActionEvent e) {
				addMethod();
			}
		};
		miAddMethod = new IBISJMenuItem(addMethodAction);
		
		Action setValueAction = new AbstractAction(MENU_SET_VALUE,
				ImageServer.getInstance().getScaledImageIcon(ICON_SET_VALUE, ICON_WIDTH, ICON_HEIGHT)) {
			public void actionPerformed(ActionEvent e) {
				// The cast expects a parameter node; showPopupMenu enables this item only when a
				// primitive parameter node is selected.
				addValue(((ReflectionParameterTreeNode) getSelectedNode()).getParameterClass());
			}
		};
		miSetValue = new IBISJMenuItem(setValueAction);
	}

	
	/**
	 * With isMethodConstructor true, the selected parameter node is replaced in place by the
	 * chosen constructor. With false, the constructor is appended under the selected Constructor
	 * section. A static field instead becomes the text of the selected node.
	 */
	private void addConstructor (boolean isMethodConstructor) {
		Object constructor = addConstructor (getSelectedNode(), isMethodConstructor);
		// On a dialog failure the overload returns an empty array rather than null; it matches
		// neither instanceof branch below, so the tree stays unchanged.
		if (constructor == null) {
			return;
		}
		
		XmlProcessingTreeNode appendNode = getSelectedNode();
		//if constructor selected
		if (constructor instanceof ConstructorListElement) {
			// A value of -1 means "append at the end"; only the replacement path sets a real
			// index.
			int idx = -1;
			if (isMethodConstructor) {
				appendNode = (XmlProcessingTreeNode)getSelectedNode().getParent();
				// The index is read before the removal so the new node lands in the same slot. For
				// example, a parameter at index 1 of 3 children is removed, leaving 2, and the
				// constructor is inserted back at 1.
				idx = getTreeModel().getIndexOfChild(appendNode, getSelectedNode());
				getTreeModel().removeNodeFromParent(getSelectedNode());
			}
			ConstructorListElement c = (ConstructorListElement)constructor;
			ReflectionConstructorTreeNode mNode = new ReflectionConstructorTreeNode(c.getName());
			mNode.setConstructor(c);
			if (idx == -1) {
				appendNode (appendNode, mNode);
			}
			else {
				getTreeModel().insertNodeInto(mNode, appendNode, idx);
			}
			expand (appendNode);
		}
		
		//if static field selected
		if (constructor instanceof StaticFieldElement) {
			StaticFieldElement s = (StaticFieldElement)constructor;
			XmlProcessingTreeNode selectedNode = getSelectedNode();
			// No node is added for a static field: the parameter's XML text becomes the field
			// name, and nodeChanged repaints the row.
			selectedNode.getXmlNode().setText(s.getName());
			((XmlTreeModel) getModel()).nodeChanged(selectedNode);
			expand (selectedNode);
		}
	}
	
	/**
	 * The class name defaults to the root element's text. For a parameter node, its parameter
	 * class is used instead, and its current text is passed as the preselection. Only the first
	 * selected value is returned, even if several were chosen.
	 */
	private Object addConstructor (XmlProcessingTreeNode selectedNode, boolean methodConstructor) {
		String className = getClassName();
		String selectedValue = "";
		if (selectedNode instanceof ReflectionParameterTreeNode) {
			//getParameters Constructors or static fields
			ReflectionParameterTreeNode paramNode = (ReflectionParameterTreeNode) selectedNode;
			className = paramNode.getParameterClass();
			selectedValue = selectedNode.getXmlNode().getText();
		}
		try {
			ConstructorSelectionDialog dialog = new ConstructorSelectionDialog(ComponentUtils.getDialog(this), className, methodConstructor, selectedValue);
			dialog.setVisible(true);
			if (dialog.isCanceled()) {
				return null;
			}
			Object[] constructors = dialog.getSelectedValues();
			if (constructors == null || constructors.length == 0) {
				return null;
			}
			return constructors[0];
		} 
		catch (Exception | NoClassDefFoundError e) {
			TRACER.error("addConstructor()", e);
			showError("JRCTWErrorCannotAddConstructor", e);
		}
		return new Object[0];
	}
	
	/**
	 * Each selected method becomes its own ReflectionMethodTreeNode, appended under the selected
	 * node in the order returned; for example, three selections add three children.
	 */
	public void addMethod() {
		try {
			MethodSelectionDialog dialog = new MethodSelectionDialog(ComponentUtils.getDialog(this), getClassName());
			dialog.setVisible(true);
			if (dialog.isCanceled()) {
				return;
			}
			Object[] methods = dialog.getSelectedValues();
			if (methods == null || methods.length == 0) {
				return;
			}
			for (Object element : methods) {
				MethodListElement m = (MethodListElement)element;
				ReflectionMethodTreeNode mNode = new ReflectionMethodTreeNode(m.getName());
				mNode.setMethod(m);
				appendNodeToSelectedNode (mNode);
			}
			expand (getSelectedNode());
		
		} 
		catch (VelnonexException | NoClassDefFoundError e) {
			TRACER.error("addMethod()", e);
			showError("JRCTWErrorCannotAddMethod", e);
			return;
		}
	}
	/**
	 * The dialog opens with the node's current XML text. Only a confirmed dialog stores its value,
	 * and the selected node must be a parameter node for the cast to hold.
	 */
	public void addValue(String paramClass) {
		ParameterValueDialog dialog = new ParameterValueDialog(
				ComponentUtils.getDialog(this), paramClass,
				getSelectedNode().getXmlNode().getText());
		dialog.setVisible(true);

		if (dialog.isCanceled()) {
			return;
		}
		String value = dialog.getUserValue();
		ReflectionParameterTreeNode selectedNode = (ReflectionParameterTreeNode) getSelectedNode();
		selectedNode.setParameterValue(value);
		
		((XmlTreeModel) getModel()).nodeChanged(selectedNode);
		expand (selectedNode);
		
	}

	
	private void appendNode (XmlProcessingTreeNode selectedNode, XmlTreeNode childNode) {
		// Inserting at the current child count appends as the last child, and going through the
		// model notifies the tree's listeners.
		getTreeModel().insertNodeInto(childNode, selectedNode, selectedNode.getChildCount());
	}
	
	protected void appendNodeToSelectedNode (XmlTreeNode childNode) {
		XmlProcessingTreeNode selectedNode = getSelectedNode();
		appendNode (selectedNode, childNode);
	}
	
	/**
	 * Constructor and method nodes do nothing. Parameter nodes open the value dialog or the
	 * constructor dialog, depending on whether their class is primitive. Other nodes are matched
	 * by XML element name.
	 */
	protected void executeActionOnDoubleClick () {
		
		XmlProcessingTreeNode selectedNode = getSelectedNode();

		if (selectedNode instanceof ReflectionConstructorTreeNode) {
			//no action
		}
		else if (selectedNode instanceof ReflectionMethodTreeNode) {
			//no action
		}
		else if (selectedNode instanceof ReflectionParameterTreeNode) {
			//check for primitive types
			ReflectionParameterTreeNode param = (ReflectionParameterTreeNode)selectedNode;
			if (param.isPrimitiveParameterClass()) {
				addValue (param.getParameterClass());
			}
			else {
				addConstructor (true);
			}
		}
		else {
			String nodeName = getSelectedNode().getXmlNode().getName();
			if (StringUtil.isSet(nodeName)) {
				if (nodeName.equals(NODE_NAME_CONSTRUCTOR)) {
					addConstructor (false);
				}
				else if (nodeName.equals(NODE_NAME_METHODS)) {
					addMethod ();
				}
			}
		}
	}
	
	public String getClassName () {
		// The class name is the text of the document's root element, not the label of the tree's
		// root node.
		Element rootElement = ((XmlTreeModel) getModel()).getDocument().getDocument().getRootElement();
		return rootElement.getText();
	}
	
	/**
	 * @return the constructor nodes below the Constructor node of the class node.
	 */
	public List<ReflectionConstructorTreeNode> getConstructors() {
		XmlTreeNode root = (XmlTreeNode) this.getModel().getRoot();
		// Expects the tree root to have at least one child, taken as the class node.
		XmlTreeNode classNode = (XmlTreeNode)root.getChildAt(0);
		List<XmlTreeNode> children = classNode.getChildList();
		for (XmlTreeNode child : children) {
			String name = child.getXmlNode().getName();
			// The first child named Constructor wins; any later one is ignored.
			if (StringUtil.isSet(name) && name.equals(NODE_NAME_CONSTRUCTOR)){
				return getConstructors(child);
			}
		}
		return new ArrayList<ReflectionConstructorTreeNode>(0);
	}
	
	private List<ReflectionConstructorTreeNode> getConstructors(XmlTreeNode constructorNode) {
		// Only ReflectionConstructorTreeNode children are collected; other children of the section
		// are skipped.
		List<XmlTreeNode> children = constructorNode.getChildList();
		List<ReflectionConstructorTreeNode> constructorList = new ArrayList<ReflectionConstructorTreeNode>(children.size());
		for (XmlTreeNode child : children) {
			if (child instanceof ReflectionConstructorTreeNode) {
				constructorList.add((ReflectionConstructorTreeNode)child);
			}
		}
		return constructorList;
	}
	
	/**
	 * @return the method nodes below the Methods node of the class node.
	 */
	public List<ReflectionMethodTreeNode> getMethods() {
		XmlTreeNode root = (XmlTreeNode) this.getModel().getRoot();
		// Same layout expectation as getConstructors: the class node is the root's first child.
		XmlTreeNode classNode = (XmlTreeNode)root.getChildAt(0);
		List<XmlTreeNode> children = classNode.getChildList();
		for (XmlTreeNode child : children) {
			String name = child.getXmlNode().getName();
			// The first child named Methods wins; without one, an empty list is returned.
			if (StringUtil.isSet(name) && name.equals(NODE_NAME_METHODS)){
				return getMethods(child);
			}
		}
		return new ArrayList<ReflectionMethodTreeNode>(0);
	}
	
	private List<ReflectionMethodTreeNode> getMethods(XmlTreeNode methodNode) {
		List<XmlTreeNode> children = methodNode.getChildList();
		List<ReflectionMethodTreeNode> methodList = new ArrayList<ReflectionMethodTreeNode>(children.size());
		for (XmlTreeNode child : children) {
			if (child instanceof ReflectionMethodTreeNode) {
				methodList.add((ReflectionMethodTreeNode)child);
			}
		}
		return methodList;
	}
	
	/**
	 * Right clicks show the popup. Any left click with a count of 2 or more, including a triple
	 * click, runs the double-click action.
	 */
	@Override
	protected void menuMouseClicked(MouseEvent evt) {
		if (SwingUtilities.isRightMouseButton(evt)) {
			showPopupMenu (evt);
		}
		if (SwingUtilities.isLeftMouseButton(evt) && evt.getClickCount() >= 2) {
			executeActionOnDoubleClick();
		}
	}
	
	protected void showError (String i18nErrorKey, Throwable e) {
		// The key is resolved to a localized error text, and the exception's own message is shown
		// as the detail.
		IBISMessage.getInstance().showError(this, IBISUtilsHandler.getErrorLangString(i18nErrorKey), e.getMessage());
	}
	
	protected void showPopupMenu (MouseEvent evt) {
      // Moves the selection to the row under the pointer only when at most one row is selected, so
      // an existing multi-selection survives the right click.
      if (this.getSelectionCount() <= 1) {
    	  this.setSelectionRow(this.getRowForLocation(evt.getX(), evt.getY()));
      }
      JPopupMenu menu = this.getCurrentPopupMenu();
      if (menu != null) {
    	  // Only two items are null-checked, but addButtons creates all four together.
    	  if (miAddConstructor != null && miAddMethod != null) {
				// Every item starts disabled and is re-enabled below only where the selected node
				// allows it.
				miAddConstructor.setEnabled(false);
				miAddMethod.setEnabled(false);
				miRemoveNode.setEnabled(false);
				miSetValue.setEnabled(false);
				XmlProcessingTreeNode node = this.getSelectedNode();
				
				if (node instanceof ReflectionParameterTreeNode) {
					//check for primitive type
					ReflectionParameterTreeNode paramNode = (ReflectionParameterTreeNode)node;
					// For a parameter node, a primitive class enables value entry; any other class
					// enables constructor selection.
					if (paramNode.isPrimitiveParameterClass()) {
						miSetValue.setEnabled(true);
					}
					else {
						miAddConstructor.setEnabled(true);
					}
				}
				String nodeName = getSelectedNode().getXmlNode().getName();
				
				// Name checks apply to every node, parameter nodes included. Constructor enables
				// adding constructors, and Methods enables adding methods. Any other named node
				// enables removal, unless it is the root.
				if (nodeName != null && !nodeName.equals("")) {
					if (nodeName.equals(NODE_NAME_CONSTRUCTOR)) {
						miAddConstructor.setEnabled(true);
					}
					else if (nodeName.equals(NODE_NAME_METHODS)) {
						miAddMethod.setEnabled(true);
					}
					else if (getSelectedNode().isRoot() == false){
						miRemoveNode.setEnabled(true);
					}
				}
			}
		    // The menu is shown even when the null check skipped the toggling.
		    menu.show(evt.getComponent(), evt.getX(), evt.getY());
    	}

	}
	
}

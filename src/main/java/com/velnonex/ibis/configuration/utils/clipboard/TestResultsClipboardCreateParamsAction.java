/*
 * Menu action that turns the workflow variables kept in the clipboard into xsl:param elements of
 * the stylesheet open in an XsltPanel. actionPerformed checks that variables exist, filters them
 * and collects the parameter names the script already has. It then shows a modal list of variable
 * names in which the existing parameters are preselected. After confirmation it adds only the
 * selected names that are not yet present, inside one undoable transaction on the tree model.
 * Deselecting an existing parameter never removes it.
 */
package com.velnonex.ibis.configuration.utils.clipboard;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeModel;
import com.velnonex.ibis.configuration.utils.xmltree.XsltPanel;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListModel;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

/**
 * Creates parameters in an open XSLT script from the workflow variables kept in the clipboard.
 */
public class TestResultsClipboardCreateParamsAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final XsltPanel xsltPanel;

	public TestResultsClipboardCreateParamsAction(final XsltPanel xsltPanel) {
		super(BasePanel.getLangString("TestResultsClipboard.paramCreator.menuEntry"));
		this.xsltPanel = xsltPanel;
	}

	/**
	 * {@inheritDoc}
	 */
	public void actionPerformed(ActionEvent e) {
		// The first check covers a missing file; the second covers a file that yields no
		// variables.
		if (!TestResultsClipboard.existsTestResultWorkflowVariables()) {
			IBISMessage.getInstance().showInformation(
					BasePanel.getLangString("TestResultsClipboard.paramCreator.empty"));
			return;
		}
		IBISPropertyHandler workflowVariables = TestResultsClipboard.getTestResultWorkflowVariables();
		if (workflowVariables == null || workflowVariables.isEmpty()) {
			IBISMessage.getInstance().showInformation(
					BasePanel.getLangString("TestResultsClipboard.paramCreator.empty"));
			return;
		}
		// The filtered handler replaces the original, so the dialog list and the later lookups by
		// name both use it.
		workflowVariables = VariableUtil.getFilteredVariableValues(workflowVariables);

		Document currentScript = xsltPanel.getDocument();
		Set<String> existingParams = getExistingParamNames(currentScript);
		SelectVariablesDialog dialog = new SelectVariablesDialog(xsltPanel, workflowVariables,
				existingParams);
		dialog.setPreferredSize(new Dimension(400, 300));
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeTo(dialog.getOwner());
		// The dialog is modal, so the cancel check below runs only after the user closes it.
		dialog.setVisible(true);//Blocks the UI
		if (dialog.isCanceled()) {
			return;
		}

		List<String> newSelectedParams = dialog.getSelectedVariables();
		List<String> paramNamesToCreate = new ArrayList<String>();
		// Preselected existing names come back as selected and are skipped to avoid duplicate
		// parameters; for example, existing {a} and selected [a, b] give [b].
		for (String param : newSelectedParams) {
			if (!existingParams.contains(param)) {
				paramNamesToCreate.add(param);
			}
		}
		// Returning here avoids opening an undo transaction that would contain nothing.
		if (paramNamesToCreate.isEmpty()) {
			return;
		}

		XmlTreeModel xmlTreeModel = xsltPanel.getMapperComponent().getXmlTree().getTreeModel();
		// Grouping every addParamElement call in one transaction lets a single undo remove all the
		// new parameters.
		xmlTreeModel.startUndoableTransaction();
		for (String paramName : paramNamesToCreate) {
			// Names come from the dialog, which lists this same handler's properties, so the
			// lookup finds a property.
			IBISProperty variableValue = workflowVariables.get(paramName);
			
			String stringValue = null;
			Element elementValue = null;
			if (variableValue instanceof XMLDocumentProperty) {
				// An XML variable becomes a copy of its root element, so the parameter does not
				// share nodes with the variable's document; every other type passes its display
				// string, and exactly one of the two values is non-null.
				elementValue = ((XMLDocumentProperty) variableValue).documentValue().getRootElement().createCopy();
			} else {
				stringValue = variableValue.getDisplayValue();
			}
			
			xsltPanel.getMapperComponent().addParamElement(paramName, variableValue.getSchemaType(),
					stringValue, elementValue);
		}
		xmlTreeModel.stopUndoableTransaction();
	}

	/**
	 * Matches only parameters that are direct children of the root element and only when that root
	 * is xsl:stylesheet, so template-level parameters are not counted.
	 */
	private static Set<String> getExistingParamNames(Document xsltScript) {
		// Binding the prefix to the XSLT namespace URI makes the match work whatever prefix the
		// script itself uses.
		Map<String, String> nsMap = Collections.singletonMap("xsl", "http://www.w3.org/1999/XSL/Transform");
		XPath xPath = xsltScript.createXPath("/xsl:stylesheet/xsl:param");
		xPath.setNamespaceURIs(nsMap);
		@SuppressWarnings("unchecked")
		List<Node> paramNodes = xPath.selectNodes(xsltScript);
		Set<String> result = new HashSet<String>();
		for (int i = 0; i < paramNodes.size(); i++) {
			Element paramNode = (Element) paramNodes.get(i);
			// dom4j returns null when the name attribute is missing, so such a parameter adds null
			// to the set.
			String paramName = paramNode.attributeValue("name");
			result.add(paramName);
		}
		return result;
	}

	private static class SelectVariablesDialog extends AbstractDialog {

		private static final long serialVersionUID = 1L;
		
		private JList list;

		private final Set<String> existingParams;

		private final IBISPropertyHandler workflowVariables;

		public SelectVariablesDialog(Component parent,
				IBISPropertyHandler workflowVariables, Set<String> existingParams) {
			super(getTopParentFrame(parent));
			this.workflowVariables = workflowVariables;
			this.existingParams = existingParams;
			buildDialog();
		}

		protected String getDialogTitle() {
			return getLangString("TestResultsClipboard.paramCreator.dialog.title");
		}

		protected String getDialogDescription() {
			return getLangString("TestResultsClipboard.paramCreator.dialog.description");
		}

		protected JComponent getFirstFocusComponent() {
			return list;
		}

		/**
		 * Any selection is accepted, including an empty one.
		 */
		protected boolean validateDialog() {
			return true;
		}

		protected JComponent createInputPane() {
			Vector<String> variablesToShow = new Vector<String>();
			for (IBISProperty property : workflowVariables.getPropertyArray()) {
				// Password variables are left out while the server restricts password access, so
				// they can never be selected and turned into parameters.
				if (property.getType().equals(PasswordProperty.class) && ServerConfiguration.isRestrictedPasswordPropertyAccess()) {
					continue;
				}
				variablesToShow.add(property.getName());
			}
			// Sorting ignores case, so alpha, Beta and gamma appear in that order.
			Collections.sort(variablesToShow, String.CASE_INSENSITIVE_ORDER);
			list = new JList(variablesToShow);

			// Preselect the variables that already exist as parameters
			int[] selectionIDXs = new int[existingParams.size()];
			ListModel listModel = list.getModel();
			int i = 0;
			// The array is sized for every existing parameter, but only names present in the list
			// are recorded, so i can stay smaller; with existing {a, x} and list [a, b], the array
			// is [0, 0], i is 1 and copyOf trims it to [0].
			for (int j = 0; j < listModel.getSize(); ++j) {
				String mm = (String) listModel.getElementAt(j);
				if (existingParams.contains(mm)) {
					selectionIDXs[i] = j;
					++i;
				}
			}
			list.setSelectedIndices(Arrays.copyOf(selectionIDXs, i));

			JPanel panel = new JPanel(new BorderLayout());
			panel.setBorder(INPUT_PANE_BORDER);
			panel.add(ScrollPaneFactory.createScrollPane(list), BorderLayout.CENTER);

			return panel;
		}

		/**
		 * Returns the names of the selected variables.
		 * @return the selected variable names
		 */
		public List<String> getSelectedVariables() {
			List<String> result = new ArrayList<String>();
			// The values come back in list order, so the result follows the sorted display.
			Object[] selected = list.getSelectedValues();
			for (int i = 0; i < selected.length; ++i) {
				result.add((String) selected[i]);
			}
			return result;
		}

		public String getComponentName() {
			return "SelectVariables";
		}

	}
}

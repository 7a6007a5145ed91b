/*
 * Imports type names from an XML Schema into the constraints diagram that the subclass supplies
 * through getDrawSurface. perform picks one of two paths. If the diagram already has an XSD
 * mapping, a small dialog asks for a schema URL, and that schema is added to the mapped XSD
 * document as an include or an import. If it has no mapping, the user picks a local schema file.
 * Its simple and complex type names are then stored as the workflow's AVAILABLE_TYPES list
 * property, and TypesAggregator is refreshed.
 */
package com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.actions;

import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.repository.content.views.schema.SchemaRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.MenuButton;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJMenuItem;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramEdit;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.dialogs.TypesAggregator;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;

import javax.swing.JOptionPane;
import org.dom4j.Document;
import org.dom4j.Namespace;

public abstract class LoadTypesFromSchemaAction extends AbstractToolsetAction {

	/**
	 * The menu label comes from the language resources, so the text shown depends on the active
	 * locale.
	 */
	public LoadTypesFromSchemaAction() {
		super(BasePanel.getLangString("ConstraintsDiagram.loadTypesFromSchemafile.menu"));
	}

	/**
	 * Chooses the branch from whether the diagram currently has an XSD mapping; each branch
	 * fetches the draw surface again itself.
	 */
	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		ConstraintsDiagramEdit drawSurface = getDrawSurface();
		if (drawSurface.hasXsdMapping()) {
			loadTypesForXsdMappedDiagram();
		} else {
			loadTypesNoXsdMapping();
		}
	}

	/**
	 * The action is enabled only when the subclass can supply a draw surface.
	 */
	@Override
	public boolean canPerform() {
		if (super.canPerform()) {
			return (getDrawSurface() != null);
		}
		return false;
	}

	/**
	 * The action is offered only when the selected workflow tree node is a resource diagram.
	 */
	@Override
	public boolean canUseAction() {
		if (super.canUseAction()) {
			return (BaseWorkflowTree.isResourceDiagram(getSelectedWorkflowTreeNode()));
		}
		return false;
	}

	/**
	 * Hook for subclasses: the tree node whose kind decides whether the action is usable.
	 */
	public abstract WorkflowTreeNode getSelectedWorkflowTreeNode();

	/**
	 * Hook for subclasses: the diagram that both loading paths read and modify.
	 */
	public abstract ConstraintsDiagramEdit getDrawSurface();

	/**
	 * Used if the current diagram contains an XSD Mapping in order to import another
	 * XSD documents and use its type definitions.
	 *
	 */
	private void loadTypesForXsdMappedDiagram() {
		ConstraintsDiagramEdit drawSurface = getDrawSurface();
		// A mapped diagram can still lack an adapter context; in that case the method returns
		// without any dialog or message.
		if (drawSurface.getUMLToXsdAdapterContext() == null) {
			// no mapping yet existing
			return;
		}
		SchemaImportDialog dialog = new SchemaImportDialog(drawSurface);
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeTo(drawSurface);
		dialog.setVisible(true);
		// Canceling the dialog leaves the XSD document unchanged.
		if (!dialog.isCanceled()) {
			// load the xsd
			XsdDocument diagramXsdDocument = drawSurface.getUMLToXsdAdapterContext().getXsdDocument();

			URI selectedSchemaURI;
			try {
				// The dialog text may be typed by hand or filled from the repository browser; a
				// malformed URL shows the error and aborts before anything is loaded.
				selectedSchemaURI = UrlUtil.createURIFromURLString(dialog.getSelectedSchemaURL());
			} catch (URISyntaxException e) {
				IBISMessage.getInstance().showError(e);
				return;
			}
			try {
				XsdDocument importXsd = XsdHelper.createDocument(selectedSchemaURI);
				// Same target namespace means the schema is included. Any other namespace,
				// including an empty one, is imported under that namespace.
				if (importXsd.getTargetNamespaceURI().equals(diagramXsdDocument.getTargetNamespaceURI())) {
					// include the schema with the same target namespace
					diagramXsdDocument.addInclude(importXsd, selectedSchemaURI.toString());
				} else {
					// create an import in the current document
					diagramXsdDocument.addImport(importXsd, importXsd.getTargetNamespaceURI(), selectedSchemaURI.toString());
					// now for the trickery: also add the namespace to the xml
					// so we can reference resources from the import in the
					// root file
					if (!importXsd.getTargetNamespaceURI().isEmpty()) {
						// try to find a useable prefix for the target namepace
						// initally try t use the same prefix from the import xsd...
						String desiredPrefix = null;
						// Looks up the prefix that the imported schema's own root element binds to
						// its target namespace.
						Namespace namespaceInImportXsd = importXsd.getSchemaXmlDefinition().getRootElement()
								.getNamespaceForURI(importXsd.getTargetNamespaceURI());
						// The imported schema's prefix is reused only if it is non-empty and not
						// "tns". For example, xmlns:addr="urn:a" gives "addr". A schema that binds
						// its namespace as "tns" leaves desiredPrefix null, and the choice goes to
						// addNamespacePrefixSafe.
						if (namespaceInImportXsd != null
								&& !namespaceInImportXsd.getPrefix().isEmpty()
								&& !"tns".equalsIgnoreCase(namespaceInImportXsd.getPrefix())) {
							desiredPrefix = namespaceInImportXsd.getPrefix();
						}
						// Declaring the imported namespace on the diagram schema's root element
						// lets the root file reference the imported types by a qualified name.
						XmlUtil.addNamespacePrefixSafe(diagramXsdDocument.getSchemaXmlDefinition().getRootElement(), desiredPrefix,
								importXsd.getTargetNamespaceURI());
					}
				}
			} catch (XsdException e) {
				IBISMessage.getInstance().showError(e);
				return;
			}
			// The success message appears only after the include or import and any namespace
			// declaration have succeeded.
			IBISMessage.getInstance().showInformation(getLangString("ConstraintsDiagram.loadTypesFromSchemafile.ImportDialog.ImportAdded"));
		}
	}

	private void loadTypesNoXsdMapping() {
		ConstraintsDiagramEdit drawSurface = getDrawSurface();
		IBISFileChooser fileChooser = new IBISFileChooser();
		int result = fileChooser.showOpenDialog(drawSurface);
		// Only a result of 0 from the chooser continues; any other result does nothing.
		if (result == 0) {
			File schemaFile = fileChooser.getSelectedFile();
			Document xmlSchemaDocument;
			try {
				// A file that cannot be parsed as XML shows the error and aborts.
				xmlSchemaDocument = XmlUtil.getDocumentThrowing(schemaFile);
			} catch (VelnonexException ex) {
				IBISMessage.getInstance().showError(ex);
				return;
			}
			XsdDocument xsdDocument;
			try {
				// Any runtime failure while building the XSD model is reported as "not an XSD"
				// rather than with the raw exception.
				xsdDocument = XsdHelper.createDocument(xmlSchemaDocument);
			} catch (RuntimeException ex) {
				// Try to be nice to the user ;)
				IBISMessage.getInstance().showErrorByKey(getLangString("ConstraintsDiagram.loadTypesFromSchemafile.noXSD"));
				return;
			}

			// Collect the simple types as list-property entries...
			Map<String, XsdSimpleTypeTopLevel> simpleTypesMap = xsdDocument.getDefinedBits().getSimpleTypes();
			// Only the keys are used; the type definitions themselves are not copied into the
			// workflow.
			Set<String> simpleTypes = simpleTypesMap.keySet();

			// Collect the complex types as list-property entries...
			Map<String, XsdComplexTypeTopLevel> complexTypesMap = xsdDocument.getDefinedBits().getComplexTypes();
			Set<String> complexTypes = complexTypesMap.keySet();


			// The list is not a set, so a name defined both as a simple and as a complex type
			// appears twice, and both copies count toward the total shown at the end.
			List<String> allTypes = new ArrayList<String>();
			allTypes.addAll(simpleTypes);
			allTypes.addAll(complexTypes);
			// The sort ignores case. For example, simple type "Code" and complex type "address"
			// sort to ["address", "Code"].
			allTypes.sort(String.CASE_INSENSITIVE_ORDER);

			// A schema with no top-level named types reports this and leaves any existing
			// AVAILABLE_TYPES untouched.
			if (allTypes.isEmpty()) {
				IBISMessage.getInstance().showInformation(getLangString("ConstraintsDiagram.loadTypesFromSchemafile.noTypesFound"));
				return;
			}

			// Each type becomes a string property keyed by its name with an empty value; the list
			// property's name is the same key that is checked on the workflow below.
			ListProperty availableTypes = new ListProperty("AVAILABLE_TYPES");
			for (String typeName : allTypes) {
				availableTypes.addProperty(new StringProperty(typeName, ""));
			}

			I_Workflow currentWorkflow = drawSurface.getCurrentWorkflowTreeNode().getWorkflow();
			IBISPropertyHandler propertyHandler = currentWorkflow.getProperties();
			// The user is asked only when the workflow already holds a type list; otherwise the
			// new list is set without a question.
			if (propertyHandler.containsProperty("AVAILABLE_TYPES")) {
				int yesNoButton = IBISMessage.getInstance().showQuestion(
						getLangString("ConstraintsDiagram.loadTypesFromSchemafile.handleExistingQuestion"), JOptionPane.OK_CANCEL_OPTION);
				// Any answer other than OK keeps the existing type list and aborts without further
				// messages.
				if (yesNoButton != JOptionPane.OK_OPTION) {
					return;
				}
			}
			// The new list is set only after the confirmation, so an aborted run never changes the
			// workflow properties.
			propertyHandler.setProperty(availableTypes);
			// TypesAggregator is updated after the property change so that it sees the new type
			// list.
			TypesAggregator.getInstance().update(currentWorkflow);

			// The message is given the size of the merged list, duplicates included.
			IBISMessage.getInstance().showInformation(
					getLangString("ConstraintsDiagram.loadTypesFromSchemafile.done", new Object[] { allTypes.size() }));
		}
	}

	/**
	 * Modal-style dialog with one URL text field and a menu button whose only entry fills the
	 * field from the schema repository browser.
	 */
	private static class SchemaImportDialog extends AbstractDialog {

		private static final long serialVersionUID = 1L;
		private IBISJTextField schemaURLField;

		public SchemaImportDialog(Component parent) {
			super(parent);
			// schemaURLField is assigned only in createInputPane, so getSelectedSchemaURL,
			// validateDialog and getFirstFocusComponent depend on that pane having been created.
			buildDialog();
		}

		/**
		 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createInputPane()
		 */
		@Override
		protected JComponent createInputPane() {
			DialogGroupPanel addSchemaImportPanel = new DialogGroupPanel("");
			addSchemaImportPanel.setBorder(INPUT_PANE_BORDER);

			addSchemaImportPanel.add(new JLabel(BasePanel.getLangString("ConstraintsDiagram.loadTypesFromSchemafile.ImportDialog.URL")));

			ISPopupMenu popupMenu = new ISPopupMenu();
			AbstractAction useRepositoryFileAction = new AbstractAction(
					BasePanel.getLangString("ConstraintsDiagram.loadTypesFromSchemafile.ImportDialog.UseRepositoryFile"), null) {

				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					// Passed to the repository browser, so user files stay visible.
					boolean hideUserFiles = false;
					RepositoryFileBrowserDialog dialog = new RepositoryFileBrowserDialog(BasePanel.myIBISConfigurationSuite,
							new SchemaRepositoryObjectsPanel(false), hideUserFiles);
					dialog.setVisible(true);
					// Canceling the browser, or confirming with no selection, keeps whatever text
					// the field already holds.
					if (!dialog.isCanceled()) {
						RepositoryObject selectedRepositoryObject = dialog.getSelectedRepositoryObject();
						if (selectedRepositoryObject != null) {
							// The repository object's URL text goes into the same field as a typed
							// URL, so it later passes through the same URI conversion.
							schemaURLField.setText(RepositoryUtils.getRepositoryURL(selectedRepositoryObject).toString());
						}
					}
				}
			};
			IBISJMenuItem useRepositoryFileMenuItem = new IBISJMenuItem(useRepositoryFileAction);
			popupMenu.add(useRepositoryFileMenuItem);
			MenuButton menuButton = new MenuButton(popupMenu);
			IBISJPanel urlFieldAndButtonPanel = new IBISJPanel(new BorderLayout());
			schemaURLField = IBISComponentFactory.createTextField().withName("SchemaURL");
			urlFieldAndButtonPanel.add(schemaURLField, BorderLayout.CENTER);
			urlFieldAndButtonPanel.add(menuButton, BorderLayout.EAST);
			// Gives the field and button row a preferred width of 400 and a height of 20 pixels.
			urlFieldAndButtonPanel.setPreferredSize(new Dimension(400, 20));
			addSchemaImportPanel.add(urlFieldAndButtonPanel);
			return addSchemaImportPanel;
		}

		/**
		 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogDescription()
		 */
		@Override
		protected String getDialogDescription() {
			// No description text is supplied for the dialog.
			return null;
		}

		/**
		 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogTitle()
		 */
		@Override
		protected String getDialogTitle() {
			return BasePanel.getLangString("ConstraintsDiagram.loadTypesFromSchemafile.ImportDialog.Title");
		}

		/**
		 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getFirstFocusComponent()
		 */
		@Override
		protected JComponent getFirstFocusComponent() {
			return schemaURLField;
		}

		/**
		 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#validateDialog()
		 */
		@Override
		protected boolean validateDialog() {
			// Only an empty field fails validation; whitespace-only text passes and fails later at
			// URI conversion or schema loading.
			return !schemaURLField.getText().isEmpty();
		}

		public String getSelectedSchemaURL() {
			return schemaURLField.getText();
		}

		/**
		 * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getComponentName()
		 */
		@Override
		public String getComponentName() {
			return "SchemaImport";
		}
	}
}

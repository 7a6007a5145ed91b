/*
 * Lets the user choose the XSD schema behind a constraints diagram: a repository URL, typed or
 * browsed, an optional local file that replaces its content, and a target namespace. Edits to the
 * URL field go through a debounce timer into loadSchemaFromSchemaURLFieldIfNeeded, which builds a
 * fresh RepositorySchemaContainer and then refreshes the URL colour, the namespace field, the
 * enabled state and the hint panel. Nothing loads until setXsdModeSelected(true) is called, and
 * the mode given at construction decides whether anything is editable. Callers then call
 * validateFields, read the error getters on failure, and use schemaSavingNeeded and
 * getSchemaDocumentToBeSaved.
 */
package com.velnonex.ibis.configuration.wizards.diagrams.constraints;

import com.velnonex.ibis.configuration.repository.ClientSideRepositoryAccess;
import com.velnonex.ibis.configuration.repository.RepositoryUtils;
import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.repository.content.views.schema.SchemaRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.FileField;
import com.velnonex.ibis.configuration.ui.I_FileChangeListener;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.GradientDescriptionPanel;
import com.velnonex.ibis.configuration.ui.filechooser.XmlFileFilter;
import com.velnonex.ibis.configuration.ui.filechooser.XsdFileFilter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.GradientPanel;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchTreeColors;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdXmlHelper;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramSchemaUtil;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.creator.ConstraintsDiagramToSchemaConverter;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.schema.creator.ConverterOptions;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.Path;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchema;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.dom4j.Document;
import org.dom4j.Namespace;

public class XsdModePanel extends DialogGroupPanel {

	private static final long serialVersionUID = 1L;
	protected static final IBISTracer Tracer = IBISTracer.getTracer(XsdModePanel.class);
	
	/**
	 * Only these four values are tested; isReadOnly treats MODE_VIEW, and any value other than
	 * NEW, EDIT or COPY, as read-only.
	 */
	public static final int MODE_NEW = 1;
	public static final int MODE_EDIT = 2;
	public static final int MODE_VIEW = 3;
	public static final int MODE_COPY = 4;
	
	protected final int mode;
	protected final WorkflowAndModuleOwner workflowOwner;
	private final I_Workflow workflow;
	private String workflowName;
	/**
	 * Set only when the workflow already has an XSD mapping; it then takes precedence over
	 * repository loading whenever the URL field holds its location.
	 */
	private WorkflowSchema originalWorkflowSchema;
	/**
	 * Starts as an empty container with URL "", so the first real load always sees a URL that
	 * differs from it.
	 */
	private RepositorySchemaContainer selectedSchema = new RepositorySchemaContainer();
	/**
	 * Filled once in the constructor and never refreshed, so diagrams created while the panel is
	 * open are not seen.
	 */
	private final Map<String, String> alreadyUsedSchemaLocations = new HashMap<String, String>(); // Map<RepositoryFilePath, WorkflowName>
	
	/**
	 * These three fields are written only on a failing validateFields and are never reset, so read
	 * them only after a false result; the params stay from an earlier failure.
	 */
	private String validationErrorKey = "";
	private JComponent validationErrorComponent = null;
	private Object[] validationErrorParams = null;
		
	private IBISJTextField schemaURLField;
	private BrowsableTextComponent schemaURLComponent;
	private FileField manuallySetSchemaFileField;
	private GradientDescriptionPanel schemaInfoPanel;
	private IBISJTextField namespaceField;
	
	protected DeferredSchemaLoader deferredSchemaLoader;
	/**
	 * False until a caller switches XSD mode on; while false, loading returns early and every
	 * input is disabled.
	 */
	private boolean xsdModeSelected;
	
	/**
	 * The order matters: fields must exist before fillFields writes to them, and the timer is
	 * enabled only afterwards, so the setText in fillFields cannot start a deferred load.
	 */
	public XsdModePanel(I_Workflow workflow, int mode) {
		super(BasePanel.getLangString("ConstraintsDiagram.SchemaSettings"));
				
		this.mode = mode;
		if (workflow != null) {
			workflowOwner = ServerWorkflows.getInstance().getOwner(workflow.getName());
			workflowName = workflow.getName();
			this.workflow = workflow;
		} else {
			workflowOwner = null;
			workflowName = "";
			this.workflow = null;
		}
				
		// Only the first schema from the iterator is used, and only when the workflow has schemas
		// and an XSD mapping.
		if (workflow != null && !workflow.getSchemas().isEmpty() && ConstraintsDiagramDrawSurface.workflowHasXsdMapping(workflow)) {
			originalWorkflowSchema = workflow.getSchemas().getSchemasIterator().next();
		}
				
		deferredSchemaLoader = new DeferredSchemaLoader();
		createFields();
		fillFields();
		enableOrDisableFields();
		// Read-only modes never enable the timer, so typing can never trigger loads there.
		deferredSchemaLoader.setTimerEnabled(!isReadOnly());
		
		initAlreadyUsedSchemaLocations();
	}
	
	private void createFields() {
		schemaURLField = IBISComponentFactory.createTextField(40).withName("SchemaURL");
		// Every insert, remove or attribute change restarts the 700 ms timer, so a burst of typing
		// causes one load after the user pauses.
		schemaURLField.getDocument().addDocumentListener(new DocumentListener() {
			public void removeUpdate(DocumentEvent e) {
				deferredSchemaLoader.setUpdateNeeded();
			}
			public void insertUpdate(DocumentEvent e) {
				deferredSchemaLoader.setUpdateNeeded();
			}
			public void changedUpdate(DocumentEvent e) {
				deferredSchemaLoader.setUpdateNeeded();
			}
		});
		schemaURLComponent = new BrowsableTextComponent(
				schemaURLField, 
				BasePanel.getLangString("ConstraintsDiagram.SchemaSettings.LinkedSchemaFileButtonTooltip"), 
				new AbstractAction() {

					private static final long serialVersionUID = 1L;

					@Override
					public void actionPerformed(ActionEvent e) {
						// User files are hidden only when the workflow has an owner and that owner
						// is not a user; with no workflow they stay visible.
						boolean hideUserFiles = workflowOwner != null && !workflowOwner.isUser();
						RepositoryFileBrowserDialog helper = new RepositoryFileBrowserDialog(BasePanel.myIBISConfigurationSuite, new SchemaRepositoryObjectsPanel(false), hideUserFiles, 2);
						helper.setEnableOverwriteQuestionOnSave(false);
						helper.setVisible(true);
						if (!helper.isCanceled()) {
							RepositoryObject schemaRepositoryObject = helper.getSelectedRepositoryObject();
							// The chosen object's path is prefixed with the repository URL scheme
							// so it matches the URL form that
							// RepositoryUtils.getRepositoryFilePath parses.
							setAndLoadSchemaURL("inubitrepository://" + schemaRepositoryObject.getPath());
						}
					}
				}
			);
		add(new JLabel(BasePanel.getLangString("ConstraintsDiagram.SchemaSettings.LinkedSchemaFile")));
		add(schemaURLComponent);
		
		GradientPanel loadSchemaContentFromPanel = new GradientPanel(new BorderLayout()) {
			@Override
			public String getComponentName() {
				return "LoadSchemaContent";
			}
		};
		loadSchemaContentFromPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		
		JPanel manuallySetSchemaFileFieldInnerPanel = new JPanel(new BorderLayout());
		manuallySetSchemaFileFieldInnerPanel.setOpaque(false);
		manuallySetSchemaFileFieldInnerPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		manuallySetSchemaFileField = new FileField(BasePanel.getLangString("ConstraintsDiagram.SchemaSettings.LoadSchemaFrom"));
		manuallySetSchemaFileField.addFileChangeListener(new I_FileChangeListener() {
			@Override
			public void fileChanged(File newFile) {
				manuallySetSchemaFileFieldChanged(newFile);
			}
		});
		manuallySetSchemaFileField.setOpaque(false);
		manuallySetSchemaFileField.addFileFilter(new XmlFileFilter());
		manuallySetSchemaFileField.addFileFilter(new XsdFileFilter());
		manuallySetSchemaFileFieldInnerPanel.add(manuallySetSchemaFileField, BorderLayout.CENTER);
		loadSchemaContentFromPanel.add(manuallySetSchemaFileFieldInnerPanel, BorderLayout.CENTER);
		
		add(loadSchemaContentFromPanel, "FullRow");
		
		namespaceField = IBISComponentFactory.createTextField().withName("Namespace");
		add(new JLabel(BasePanel.getLangString("ConstraintsDiagram.SchemaSettings.Namespace")));
		add(namespaceField);
		
		// Stays hidden until updateSchemaInfoPanel finds a hint to show.
		schemaInfoPanel = new GradientDescriptionPanel("", 4, false);
		schemaInfoPanel.setVisible(false);
		add(schemaInfoPanel, "FullRow");
	}
	
	/**
	 * Called by the file field's listener; an empty path means the field was cleared, so the panel
	 * falls back to the linked URL.
	 */
	protected void manuallySetSchemaFileFieldChanged(File newFile) {
		if (StringUtil.isNotSet(newFile.getPath())) {
			// The manual flag is still set on the current container, so this load is not skipped.
			// If the linked file does not exist, the backup step there puts the manual document
			// back.
			loadSchemaFromSchemaURLFieldIfNeeded();
		} else {
			// Marks the container as manual even when parsing fails or the file is not a valid
			// XSD; the document is then null and the path text turns red.
			selectedSchema.setSchemaDocument(XmlUtil.getDocument(newFile));
			if (selectedSchema.isLoaded()) {
				manuallySetSchemaFileField.getTextField().setForeground(UIManager.getColor("TextField.foreground"));
			} else {
				manuallySetSchemaFileField.getTextField().setForeground(Color.RED);
			}
			// The URL field colour is left alone here because a manual file does not change the
			// linked URL.
			updateNamespaceField();
			updateSchemaInfoPanel();
		}
	}

	private void fillFields() {
		// An existing diagram keeps its schema location; otherwise a default URL is derived from
		// the owner and workflow name.
		String schemaURL = (originalWorkflowSchema != null) ? originalWorkflowSchema.getLocation() : getDefaultSchemaRepositoryURL();
		setAndLoadSchemaURL(schemaURL);
	}

	private String getDefaultSchemaRepositoryURL() {
		return ConstraintsDiagramSchemaUtil.getDefaultSchemaRepositoryURL(workflowOwner, workflowName, null);		
	}

	protected void setAndLoadSchemaURL(String schemaURL) {
		// Skipping an unchanged value avoids firing document events and a needless reload.
		if (schemaURLField.getText().equals(schemaURL)) {
			return;
		}
		// setText fires the document listener and may start the timer; the immediate load below
		// updates the container, so the timer's later call finds the URL unchanged and returns
		// early.
		schemaURLField.setText(schemaURL);
		loadSchemaFromSchemaURLFieldIfNeeded();
	}

	/**
	 * Synchronized because it is entered from the timer, the listeners and the public setters.
	 */
	protected synchronized void loadSchemaFromSchemaURLFieldIfNeeded() {

		Tracer.debug("loadSchemaFromFieldURLIfNeeded()");
		// Skips when XSD mode is off, or when there is no manual document and the container
		// already holds this URL; for example, field "x" and container URL "x" do nothing.
		if (!xsdModeSelected || (!selectedSchema.isSchemaDocumentSetManually() && schemaURLField.getText().equals(selectedSchema.getSchemaURL()))) {
			Tracer.debug("loadSchemaFromFieldURLIfNeeded() - no update needed");
			return;
		}
		
		// Keeps a manually loaded document so it survives a switch to a URL whose file does not
		// exist yet.
		Document schemaDocumentSetManuallyBak = (selectedSchema.isSchemaDocumentSetManually() ? selectedSchema.getSchemaDocument() : null);
		
		// Reusing the workflow's own schema keeps its content even if the repository copy differs
		// or is missing.
		if (originalWorkflowSchema != null && schemaURLField.getText().equals(originalWorkflowSchema.getLocation())) {
			// use the workflow schema itself instead of loading from repository
			selectedSchema = new RepositorySchemaContainer(originalWorkflowSchema);
		} else {
			// The workflow tag is passed through to the repository read; it is null without a
			// workflow.
			selectedSchema = new RepositorySchemaContainer(schemaURLField.getText(), workflow != null ? workflow.getTag() : null);
		}
		// An existing linked file wins over a manual file, so the file field is cleared; if the
		// file is missing, the manual document is restored into the new container.
		if (selectedSchema.isLinkedFileExisting()) {
			if (StringUtil.isSet(manuallySetSchemaFileField.getFile())) {
				manuallySetSchemaFileField.clear();
			}
		} else if (schemaDocumentSetManuallyBak != null) {
			selectedSchema.setSchemaDocument(schemaDocumentSetManuallyBak);
		}
		updateSchemaURLFieldForeground();
		updateNamespaceField();
		updateSchemaInfoPanel();
	}

	/**
	 * A missing linked file is shown in the new-item colour to signal that the schema will be
	 * created at that location.
	 */
	void updateSchemaURLFieldForeground() {
		if (!xsdModeSelected || selectedSchema.isLinkedFileExisting()) {
			schemaURLField.setForeground(UIManager.getColor("TextField.foreground"));
		} else {
			schemaURLField.setForeground(WorkSpace.getColorProperty(WorkbenchTreeColors.NewItemForeground));
		}
	}

	/**
	 * For an existing diagram whose linked file is missing, the original namespace is kept;
	 * otherwise the loaded schema's targetNamespace is shown, or "" when nothing is loaded.
	 */
	void updateNamespaceField() {
		if (!selectedSchema.isLinkedFileExisting() && originalWorkflowSchema != null) {
			namespaceField.setText(originalWorkflowSchema.getNamespace());
		} else {
			namespaceField.setText(selectedSchema.getTargetNamespace());
		}
		enableOrDisableFields();
	}

	/**
	 * Builds at most one hint; a null text hides the panel. For example, in MODE_EDIT with an
	 * existing linked file, an unchanged URL and no manual file, no hint is shown.
	 */
	void updateSchemaInfoPanel() {
		String newSchemaInfoPanelText = null;
		
		if (xsdModeSelected) {
			// Load errors take precedence over every mode-specific hint, but only when there was
			// something to load, a linked file or a manual document.
			if (!selectedSchema.isLoaded() && (selectedSchema.isLinkedFileExisting() || selectedSchema.isSchemaDocumentSetManually())) {
				newSchemaInfoPanelText = BasePanel.getLangString("ConstraintsDiagram.SchemaSettings.Hint.ErrorLoadingSchema") + "\n" + selectedSchema.getLoadingErrors();
			} else if (mode == MODE_NEW) {
				if (selectedSchema.isLinkedFileExisting() || selectedSchema.isSchemaDocumentSetManually()) {
					newSchemaInfoPanelText = BasePanel.getLangString("ConstraintsDiagram.SchemaSettings.Hint.DiagramWillBeCreated");
				} else {
					newSchemaInfoPanelText = BasePanel.getLangString("ConstraintsDiagram.SchemaSettings.Hint.NewSchemaWillBeCreated");
				}
			} else if (mode == MODE_EDIT || mode == MODE_COPY) {
				if (selectedSchema.isLinkedFileExisting()) {
					// A URL change or a manual document means the diagram is rebuilt from the
					// selected schema; the message warns when the workflow already has modules.
					if (isSchemaURLChanged() || selectedSchema.isSchemaDocumentSetManually()) {
						if (originalWorkflowSchema == null) {
							if (workflow != null && !workflow.getModules().isEmpty()) {
								newSchemaInfoPanelText = BasePanel.getLangString("ConstraintsDiagram.SchemaSettings.Hint.ExistingSchemaFileSelected.ExistingModulesWillBeLost");
							} else {
								newSchemaInfoPanelText = BasePanel.getLangString("ConstraintsDiagram.SchemaSettings.Hint.ExistingSchemaFileSelected");
							}
						} else {
							if (workflow != null && !workflow.getModules().isEmpty()) {
								newSchemaInfoPanelText = BasePanel.getLangString("ConstraintsDiagram.SchemaSettings.Hint.SchemaFileChanged.ExistingModulesWillBeLost");
							} else {
								newSchemaInfoPanelText = BasePanel.getLangString("ConstraintsDiagram.SchemaSettings.Hint.SchemaFileChanged");
							}
						}
					} else {
						// With nothing changed, only a copy needs a hint, since validateFields
						// rejects a copy that keeps the original location.
						if (mode == MODE_COPY) {
							newSchemaInfoPanelText = BasePanel.getLangString("ConstraintsDiagram.SchemaSettings.Hint.ChooseNewFileName");
						}
					}
				} else {
					// Branches below cover a linked file that does not exist, where the schema
					// will be written to a new location.
					if (selectedSchema.isSchemaDocumentSetManually()) {
						newSchemaInfoPanelText = BasePanel.getLangString("ConstraintsDiagram.SchemaSettings.Hint.DiagramWillBeRecreated");
					} else {
						if (originalWorkflowSchema != null) {
							newSchemaInfoPanelText = BasePanel.getLangString("ConstraintsDiagram.SchemaSettings.Hint.SchemaToBeSavedUnderNewName");
						} else {
							if (workflow != null && !workflow.getModules().isEmpty()) {
								newSchemaInfoPanelText = BasePanel.getLangString("ConstraintsDiagram.SchemaSettings.Hint.NewSchemaWillBeCreatedFromDiagram");
							} else {
								newSchemaInfoPanelText = BasePanel.getLangString("ConstraintsDiagram.SchemaSettings.Hint.NewSchemaWillBeCreated");
							}
						}			
					}
				}
			}
		}
		if (newSchemaInfoPanelText != null) {
			schemaInfoPanel.setDescription(newSchemaInfoPanelText);
			schemaInfoPanel.setVisible(true);
		} else {
			schemaInfoPanel.setVisible(false);
		}
	}

	void enableOrDisableFields() {
		schemaURLComponent.setEditable(!isReadOnly() && xsdModeSelected);
		manuallySetSchemaFileField.setEnabled(!isReadOnly() && xsdModeSelected);
		// The namespace is editable only when a brand-new schema will be created: no linked file,
		// no manual document and no original schema.
		namespaceField.setEnabled(!isReadOnly() && xsdModeSelected && !selectedSchema.isLinkedFileExisting() && !selectedSchema.isSchemaDocumentSetManually() && originalWorkflowSchema == null);
	}
	
	private boolean isReadOnly() {
		return mode != MODE_NEW && mode != MODE_EDIT && mode != MODE_COPY;
	}
	
	/**
	 * This is the call that performs the first actual load, since loading is skipped while XSD
	 * mode is off.
	 */
	public void setXsdModeSelected(boolean xsdModeSelected) {
		this.xsdModeSelected = xsdModeSelected;
		loadSchemaFromSchemaURLFieldIfNeeded();
		updateSchemaURLFieldForeground();
		enableOrDisableFields();
		updateSchemaInfoPanel();
	}

	/**
	 * Tracks the workflow name typed elsewhere in the dialog; while the name matches the stored
	 * one nothing happens.
	 */
	public void setWorkflowName(String currentWorkflowName) {
		if (workflowName != null && workflowName.equals(currentWorkflowName)) {
			return;
		}
		// Computed before workflowName changes, because the default URL depends on it. The URL
		// follows the name only for a new diagram, with XSD mode off, whose field still holds the
		// old default.
		boolean needSchemaURLUpdate = mode == MODE_NEW && !xsdModeSelected && schemaURLField.getText().equals(getDefaultSchemaRepositoryURL());
		workflowName = currentWorkflowName;
		if (needSchemaURLUpdate) {
			setAndLoadSchemaURL(getDefaultSchemaRepositoryURL());
		}
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, storing its message key and the
	 * field to focus.
	 */
	public boolean validateFields() {
		if (isReadOnly() || !xsdModeSelected) {
			return true;
		}
		
		// A pending timer would otherwise validate a stale container, so the timer is stopped and
		// the load is done at once.
		if (!schemaURLField.getText().equals(selectedSchema.getSchemaURL())) {
			deferredSchemaLoader.clearTimer();
			loadSchemaFromSchemaURLFieldIfNeeded();
		}
		
		// The container stores "" when the URL yields no repository file path, so any unparsable
		// URL fails here.
		if (StringUtil.isNotSet(selectedSchema.getSchemaURL())) {
			validationErrorKey = "ConstraintsDiagram.SchemaSettings.Error.ChooseValidRepositoryURL";
			validationErrorComponent = schemaURLField;
			return false;
		}

		if (!RepositoryUtils.userCanEditRepositoryFile(selectedSchema.getSchemaRepositoryFilePath())) {
			validationErrorKey = "ConstraintsDiagram.SchemaSettings.Error.NoRightsForRepositoryURL";
			validationErrorComponent = schemaURLField;
			return false;
		}
		// An existing file that failed to parse or is not a valid XSD blocks saving.
		if (selectedSchema.isLinkedFileExisting() && !selectedSchema.isLoaded()) {
			validationErrorKey = "ConstraintsDiagram.SchemaSettings.Error.CouldNotLoadSchema";
			validationErrorComponent = schemaURLField;
			return false;
		}
		// A copy must point to a different location than the original diagram.
		if (mode == MODE_COPY && !isSchemaURLChanged()) {
			validationErrorKey = "ConstraintsDiagram.SchemaSettings.Error.ChangeSchemaURL";
			validationErrorComponent = schemaURLField;
			return false;
		}
		// Without a linked file, the original schema's content is what gets saved, so it must be
		// loadable.
		if (!selectedSchema.isLinkedFileExisting() && originalWorkflowSchema != null && originalWorkflowSchema.getXsdDocument() == null) {
			validationErrorKey = "ConstraintsDiagram.SchemaSettings.Error.CouldNotLoadOriginalSchema";
			validationErrorComponent = schemaURLField;
			return false;
		}
		// Compared by repository file path, so two URL spellings of the same file still clash with
		// another diagram.
		String repositoryFilePath = com.velnonex.ibis.server.repository.RepositoryUtils.getRepositoryFilePath(selectedSchema.getSchemaURL());
		if (alreadyUsedSchemaLocations.containsKey(repositoryFilePath)) {
			validationErrorKey = "ConstraintsDiagram.SchemaSettings.Error.LocationAlreadyUsedInOtherWF";
			validationErrorParams = new String[]{ alreadyUsedSchemaLocations.get(repositoryFilePath) };
			validationErrorComponent = schemaURLField;
			return false;
		}
		return true;
	}
	
	public JComponent getValidationErrorComponent() {
		return validationErrorComponent;
	}
	
	public String getValidationErrorKey() {
		return validationErrorKey;
	}
	
	public Object[] getValidationErrorParams() {
		return validationErrorParams;
	}
	
	/**
	 * True whenever there is no original schema, so a new diagram always counts as changed.
	 */
	private boolean isSchemaURLChanged() {
		return originalWorkflowSchema == null || !originalWorkflowSchema.getLocation().equals(schemaURLField.getText());
	}
		
	/**
	 * Saving is needed when XSD mode is on and either the location differs from the original or a
	 * local file replaced the content.
	 */
	public boolean schemaSavingNeeded() {
			return xsdModeSelected && (isSchemaURLChanged() || selectedSchema.isSchemaDocumentSetManually());
	}
	
	/**
	 * Priority: the loaded or manual document, then the original schema's XSD, then a schema
	 * generated from the diagram in EDIT or COPY, else an empty schema.
	 */
	public Document getSchemaDocumentToBeSaved() {
		String targetNamespaceURI = namespaceField.getText();
		Document schemaDocument = selectedSchema.getSchemaDocument();
		if (schemaDocument == null) {
			if (originalWorkflowSchema != null) {
				// validateFields rejects a null original XSD in this case, so this assumes
				// validation passed first.
				schemaDocument = originalWorkflowSchema.getXsdDocument().getSchemaXmlDefinition();
			} else {

				// create a new schema
				if (mode == MODE_EDIT || mode == MODE_COPY) {
					// Builds the schema from the existing diagram content, binding the target
					// namespace to the prefix "tns".
					XsdDocument xsdDocument = new ConstraintsDiagramToSchemaConverter(ConverterOptions.XSD_MODE_OPTIONS).createXsdDocument(workflow, targetNamespaceURI, "tns");
					schemaDocument = xsdDocument.getXmlDefinition();
				} else {
					if (StringUtil.isSet(targetNamespaceURI)) {
						schemaDocument = XsdXmlHelper.createEmptySchemaDocument(targetNamespaceURI, "tns");
					} else {
						schemaDocument = XsdXmlHelper.createEmptySchemaDocument();
					}
					// Only the empty schema for a new diagram gets qualified local elements.
					schemaDocument.getRootElement().addAttribute("elementFormDefault", "qualified");
				}
			}
		}
		// The namespace field is enabled only when a new schema is created, so a loaded or
		// original schema keeps its own targetNamespace.
		if (namespaceField.isEnabled() && StringUtil.isSet(targetNamespaceURI)) {
			updateTargetNamespaceURI(schemaDocument, targetNamespaceURI);
		}
		return schemaDocument;
	}

	public String getSchemaTargetNamespaceURI() {
		return namespaceField.getText();
	}

	public String getSchemaLocation() {
		return schemaURLField.getText();
	}

	/**
	 * Rewrites targetNamespace in place. If the old URI was declared with a prefix, that prefix is
	 * rebound through XmlUtil.changeNamespace; for example, tns bound to "urn:a" becomes tns bound
	 * to "urn:b".
	 */
	private static void updateTargetNamespaceURI(Document schemaDocument, String targetNamespaceURI) {
		String oldTargetNamespaceURI = schemaDocument.getRootElement().attributeValue("targetNamespace");
		schemaDocument.getRootElement().addAttribute("targetNamespace", targetNamespaceURI);
		
		if (StringUtil.isSet(oldTargetNamespaceURI)) {
			Namespace oldNamespace = schemaDocument.getRootElement().getNamespaceForURI(oldTargetNamespaceURI);
			if (oldNamespace != null) {
				Namespace newNamespace = XmlUtil.changeNamespace(schemaDocument.getRootElement(), oldNamespace, oldNamespace.getPrefix(), targetNamespaceURI);
				schemaDocument.getRootElement().remove(oldNamespace);
				schemaDocument.getRootElement().add(newNamespace);
			}
		} else {
			// With no previous targetNamespace, the new URI is declared under the prefix "tns".
			schemaDocument.getRootElement().addNamespace("tns", targetNamespaceURI);
		}
	}
	
	/**
	 * Collects schema locations from both server and local constraints diagrams; when two diagrams
	 * share a path, the later one's name is kept.
	 */
	private void initAlreadyUsedSchemaLocations() {
		List<I_Workflow> diagrams = new ArrayList<I_Workflow>(BasePanel.getWorkflowPanel().getServerWorkflowTree().getAllWorkflows(new String[] { "constraintsdiagram" }));
		diagrams.addAll(BasePanel.getWorkflowPanel().getLocalWorkflowTree().getAllWorkflows(new String[] { "constraintsdiagram" }));
		for (I_Workflow diagram : diagrams) {
			// The edited workflow is skipped by name so that its own location does not count as
			// taken.
			if (workflow != null && workflow.getName().equals(diagram.getName())) {
				continue;
			}
			for (String location : diagram.getSchemas().getSchemaLocations()) {
				String repositoryFilePath = com.velnonex.ibis.server.repository.RepositoryUtils.getRepositoryFilePath(location);
				alreadyUsedSchemaLocations.put(repositoryFilePath, diagram.getName());
			}
		}
	}

	@Override
	public String getComponentName() {
		return "SchemaSettings";
	}
	
	/**
	 * Holds the result of one load attempt for one URL. The URL is fixed, so a new URL always
	 * means a new container.
	 */
	static class RepositorySchemaContainer {

		private final String schemaURL;
		private Document schemaDocument;
		private boolean isLinkedFileExisting = false;
		private boolean isWorkflowSchema = false;
		private String loadingErrors;
		private boolean schemaDocumentSetManually = false;

		
		public RepositorySchemaContainer() {
			this("", null);
		}
		
		/**
		 * A URL that yields no repository file path is stored as "" and nothing is loaded.
		 */
		public RepositorySchemaContainer(String schemaURL, String workflowTag) {
			String repositoryFilePath = (StringUtil.isSet(schemaURL) ? com.velnonex.ibis.server.repository.RepositoryUtils.getRepositoryFilePath(schemaURL) : "");
			if (StringUtil.isSet(repositoryFilePath)) {
				this.schemaURL = schemaURL;
				loadSchemaURL(repositoryFilePath, workflowTag);
			} else {
				this.schemaURL = "";
			}
		}
		
		/**
		 * Marked as linked and as the workflow schema even when reading the XSD fails, so the
		 * error hint and validation can report the failure.
		 */
		public RepositorySchemaContainer(WorkflowSchema workflowSchema) {
			this.schemaURL = workflowSchema.getLocation();
			try {
				XsdDocument schemaDoc = workflowSchema.getXsdDocument();
				if (schemaDoc != null) {
					this.schemaDocument = schemaDoc.getSchemaXmlDefinition();
				} else {
					this.loadingErrors = workflowSchema.getXsdParsingErrors();
				}
			} catch (Exception e) {
				Tracer.debug("error loading schema '" + schemaURL + "'", e);
				this.loadingErrors = e.getMessage();
			}
			this.isLinkedFileExisting = true;
			this.isWorkflowSchema = true;
		}

		/**
		 * A missing file leaves the linked flag false, the document null and no error, which the
		 * panel reads as a schema still to be created.
		 */
		private void loadSchemaURL(String repositoryFilePath, String workflowTag) {
			this.schemaDocument = null;
			Path repositoryPath = new Path(repositoryFilePath);
			if (ClientSideRepositoryAccess.getInstance().exists(repositoryPath)) {
				this.isLinkedFileExisting = true;
				try {
					InputStream inputStream = ClientSideRepositoryAccess.getInstance().getInputStream(repositoryPath.toString(), workflowTag);
					this.schemaDocument = XmlUtil.getDocument(inputStream);
				} catch (Exception e) {
					Tracer.debug("error loading schema '" + schemaURL + "'", e);
					this.loadingErrors = e.getMessage();
				}
				
				// do not remember invalid schemas
				if (this.schemaDocument != null) {
					// A parsed document that is not a valid XSD is dropped, and its error is
					// recorded for the hint panel.
					unsetSchemaDocumentIfInvalid();
				} 
			} 
		}
		
		/**
		 * XsdHelper.createDocument is called only as a validity check; its result is discarded.
		 */
		private void unsetSchemaDocumentIfInvalid() {
			try {
				XsdHelper.createDocument(schemaDocument);
			} catch (Exception e) {
				this.loadingErrors = e.getMessage();
				this.schemaDocument = null;
			}
		}

		public String getSchemaURL() {
			return schemaURL;
		}
		
		public String getSchemaRepositoryFilePath() {
			return com.velnonex.ibis.server.repository.RepositoryUtils.getRepositoryFilePath(schemaURL);
		}

		/**
		 * Returns "" when there is no document or no targetNamespace attribute, so the namespace
		 * field never receives null.
		 */
		public String getTargetNamespace() {
			if (schemaDocument == null) {
				return "";
			}
			String targetNamespaceURI = schemaDocument.getRootElement().attributeValue("targetNamespace");
			return (targetNamespaceURI != null) ? targetNamespaceURI : "";
		}
		
		public Document getSchemaDocument() {
			return this.schemaDocument;
		}
		
		/**
		 * The manual flag is set before validation, so an invalid or null document still counts as
		 * manually set while isLoaded is false.
		 */
		public void setSchemaDocument(Document schemaDocument) {
			this.schemaDocument = schemaDocument;
			this.schemaDocumentSetManually = true;
			unsetSchemaDocumentIfInvalid();
		}
		
		public boolean isLinkedFileExisting() {
			return isLinkedFileExisting;
		}
		
		public boolean isLoaded() {
			return schemaDocument != null;
		}
		
		public boolean isWorkflowSchema() {
			return isWorkflowSchema;
		}
		
		public boolean isSchemaDocumentSetManually() {
			return schemaDocumentSetManually;
		}

		public String getLoadingErrors() {
			return loadingErrors;
		}
	}
	
	/**
	 * Debounces URL edits: the first change starts a one-shot timer, and later changes restart it,
	 * so a single load runs 700 ms after the last keystroke.
	 */
	class DeferredSchemaLoader {
		private javax.swing.Timer timer;
		private boolean timerEnabled = false;
		
		/**
		 * Disabling stops and drops any pending timer, so no deferred load can fire afterwards.
		 */
		public void setTimerEnabled(boolean enabled) {
			if (!enabled && timer != null) {
				timer.stop();
				timer = null;
			}
			timerEnabled = enabled;
		}
		
		/**
		 * Does nothing while the timer is disabled, because no timer can exist then.
		 */
		public void clearTimer() {
			if (timerEnabled && timer != null) {
				timer.stop();
				timer = null;
			}
		}
		
		public void setUpdateNeeded() {
			if (!timerEnabled) {
				return;
			}
			
			if (timer == null) {
				int delay = 700; // milliseconds
				ActionListener taskPerformer = new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						loadSchemaFromSchemaURLFieldIfNeeded();
					}
				};
				timer = new javax.swing.Timer(delay, taskPerformer);
				// One-shot timer; after it fires, the instance is kept and restart() below reuses
				// it for the next edit.
				timer.setRepeats(false);
				timer.start();
			} else {
				timer.restart();
			}
		}
	}

}

package com.velnonex.ibis.configuration.workflowtool.bpd.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.LangStringComboBoxRenderer;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISTranslatableTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.TranslatableText;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.io.MultipartUploadThread;
import com.velnonex.ibis.configuration.utils.io.MultipartUploader;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDBaseDrawSurface;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDiagramTemplatesPane;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDEdit;
import com.velnonex.ibis.configuration.workflowtool.bpd.DiagramTemplate;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.BPDToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.DrawModelToBPDConverter;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultSelectionModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.grid.GridPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.grid.I_GridPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.scaler.DefaultScaler;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ClipboardTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.MouseWheelScrollerTool;
import com.velnonex.ibis.configuration.workflowtool.designer.tools.ZoomTool;
import com.velnonex.ibis.server.repository.types.RepositoryFile;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.DefaultWorkflow;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.dom4j.Document;
import org.dom4j.Element;

public class CreateDiagramTemplateAction extends AbstractToolsetAction {


        /**
         * The BPD view for that the diagram pattern should be created.
         */
        private BPDEdit bpdEdit;

        /**
         * The workflow that contains the clipboard items.
         */
        private I_Workflow templateWorkflow;

        /**
         * Default constructor, requires one parameter
         *
         * @param editor a reference to the BPDEdit editor
         */
        public CreateDiagramTemplateAction (BPDEdit editor) {
            super();
            this.bpdEdit = editor;
            // Stays null until perform copies the selection.
            this.templateWorkflow = null;
            this.setName(getLangString("BPD.DiagramPattern.Create.menu"));
        }

        /**
         * The selection is copied into templateWorkflow before the dialog is created, because
         * building the dialog's preview reads that field. Each call replaces the workflow from the
         * previous call.
         */
        @Override
        public void perform(ActionEvent e) throws VelnonexException {
            // Create a copy of the selected workflow items that resist in the clipboard.
            this.templateWorkflow = this.createNewWorkflowOfSelectedElements();
            // Show the dialog.
            CreateTemplateDialog dialog = new CreateTemplateDialog(this.bpdEdit);
            dialog.pack();
            dialog.setLocationRelativeToOwner();
            dialog.setVisible(true);
            // Create the diagram template if the dialog was not canceled.
            if (!dialog.isCanceled()) {
                // Create a new diagram template and set its properties.
                DiagramTemplate diagramTemplate = new DiagramTemplate();
                diagramTemplate.setName(dialog.getDiagramTemplateName());
                diagramTemplate.setDescription(dialog.getDiagramTemplateDescription());
                diagramTemplate.setTemplateWorkflow(this.templateWorkflow);
                // Create the document.
                Document repositoryDocument = diagramTemplate.asDocument();

                // Save the repository object.
                String baseRepositoryPath = dialog.getRepositoryTargetPath();
                String subDirectoryName = dialog.getRepositorySubDirectory();
                String repositoryFileName = dialog.getRepositoryFileName();
                RepositoryClient repositoryClient = new RepositoryClient(IBISClient.getBlockingInstance(), CurrentUser.getName(),
                                                                         CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());

                // Create the folder for the diagram pattern if necessary.
                String targetRepositoryDirectoryPath = baseRepositoryPath + "/Diagram Templates/BPD";
                // Create folders
                repositoryClient.createDirectory(baseRepositoryPath, "Diagram Templates");
                // "Diagram Templates" has to exist before "BPD" can be created inside it. Both
                // calls run on every save.
                repositoryClient.createDirectory(baseRepositoryPath+"/Diagram Templates", "BPD");
                // Create the sub directory if requested.
                if (StringUtil.isSet(subDirectoryName)) {
                    // The sub directory goes under the BPD folder, and the path is extended only
                    // after it has been created.
                    repositoryClient.createDirectory(targetRepositoryDirectoryPath, subDirectoryName);
                    targetRepositoryDirectoryPath += "/" + subDirectoryName;
                }

                // Check if the corresponding repository object exists.
                RepositoryObject repositoryObjectToUpdate = null;
                try {
                    // Any VelnonexException from the lookup counts as "object does not exist", so
                    // the code falls through to creating a new object rather than updating one.
                    repositoryObjectToUpdate = repositoryClient.getObject(targetRepositoryDirectoryPath + "/" + repositoryFileName);
                } catch (VelnonexException e1) {
                    repositoryObjectToUpdate = null;
                }

                if (repositoryObjectToUpdate != null) {
                    // Update the existing repository object.
                    int answer = IBISMessage.getInstance().showQuestion(getLangString("BPD.DiagramPattern.ExistsAlready"), JOptionPane.OK_CANCEL_OPTION);
                    // Only an OK answer goes on to overwrite. Any other answer returns without
                    // saving, and the workflow and the dialog input are dropped.
                    if (answer != JOptionPane.OK_OPTION) {
                        return;
                    }
                    MultipartUploadThread thread = repositoryClient.updateObject(
                            repositoryObjectToUpdate, XmlUtil.documentToInputStream(repositoryDocument));
                    MultipartUploader.start(thread);
                    // The failure flag is read as soon as start returns, so start must have
                    // finished the upload by then. A failure is rethrown with the thread's
                    // exception as the cause.
                    if (thread.exceptionOccured()) {
                        throw new VelnonexException("Could not update the repository object.", thread.getException());
                    }

                } else {
                    // Save a new repository object.
                    RepositoryFile newRepositoryObject = new RepositoryFile();

                    newRepositoryObject.setName(repositoryFileName);
                    // Matches the XML document built from the template above.
                    newRepositoryObject.setContentType("application/xml");
                    newRepositoryObject.setContentEncoding("UTF-8");

                    MultipartUploadThread thread = repositoryClient.createObject(newRepositoryObject,
                            targetRepositoryDirectoryPath, XmlUtil.documentToInputStream(repositoryDocument), "");

                    MultipartUploader.start(thread);

                    if (thread.exceptionOccured()) {
                        throw new VelnonexException("Could not save new repository object.", thread.getException());
                    }
                }

                // Reached only after a successful save. A canceled dialog, a refused overwrite and
                // a failed upload all leave before this line.
                IBISEventWorkerThread.getInstance().getEventsImmediately();
            }
        }

        /**
         * Creates a new diagram template workflow with the selected workflow items in the given view.
         *
         * @return the workflow for the diagram template
         * @throws VelnonexException if the creation was not successful
         */
        public I_Workflow createNewWorkflowOfSelectedElements() throws VelnonexException {
            // The editor's own clipboard tool is pointed at a throwaway BPDEdit for the paste. Its
            // draw surface and mouse location must be put back afterwards, so later pastes in the
            // editor land there again.
            ClipboardTool clipboardTool = this.bpdEdit.getClipboardTool();
            // Copy the selected elements.
            clipboardTool.doCopy();
            // Create a second BPD view and paste the elements.
            BPDEdit newBPD = new BPDEdit();
            Point savedClipboardMouseLocation = clipboardTool.getCurrentMouseLocation();
            // This is a fixed paste position in the temporary view, independent of where the mouse
            // was in the editor. The editor's position was saved just above.
            clipboardTool.setCurrentMouseLocation(new Point(5, 5)); // Set the current mouse location of the clipboard.
            clipboardTool.setDrawSurface(newBPD);
            clipboardTool.doPaste(false); // Paste the elements.
            // Restore settings in the clipboard tool.
            clipboardTool.setCurrentMouseLocation(savedClipboardMouseLocation);
            clipboardTool.setDrawSurface(this.bpdEdit);
            // Create a new workflow and save the selected items in it.
            I_Workflow newWorkflow = new DefaultWorkflow(null);
            // The same type name is used for the edit-rights checks in getTargetDirectories.
            newWorkflow.setType("bpd");
            DrawModelToBPDConverter.convert(newBPD.getModel(), newWorkflow);
            // Destruct the new view.
            newBPD.destructor();
            return newWorkflow;
        }

        /**
         * This dialog collects the data for a new diagram template.
         *
         */
        @SuppressWarnings("serial")
		private class CreateTemplateDialog extends AbstractDialog {

            /**
             * The text field for the name of the diagram template.
             */
            protected IBISTranslatableTextField templateNameField;
            /**
             * The text field for the description of the diagram template.
             */
            protected IBISTranslatableTextArea templateDescriptionField;
            /**
             * This component selects the target directory within the repository.
             */
            protected IBISJComboBox repositoryTargetComponent;
            /**
             * This component selects an optional sub directory within the repository.
             */
            protected IBISJComboBox repositorySubTargetComponent;
            /**
             * The text field for the file name of the repository object for the workflow template.
             */
            protected IBISJTextField repositoryFileNameField;
            /**
             * A draw surface to show the diagram of the new template.
             */
            protected BPDDrawSurface drawSurfacePanel;

            private CreateTemplateDialog(Component parent) {
                super(parent);

                this.buildDialog();
                // This reads both combo boxes set up in createInputPane, so it must run after the
                // dialog has been built.
                this.fillSubTargetComponent();
            }

            /* (non-Javadoc)
             * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogTitle()
             */
            @Override
            protected String getDialogTitle() {
                return getLangString("BPD.DiagramPattern.Create.Dialog.title");
            }

            /* (non-Javadoc)
             * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getDialogDescription()
             */
            @Override
            protected String getDialogDescription() {
                return null;
            }

            /* (non-Javadoc)
             * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#getFirstFocusComponent()
             */
            @Override
            protected JComponent getFirstFocusComponent() {
                return this.templateNameField;
            }

            /* (non-Javadoc)
             * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#validateDialog()
             */
            @Override
            protected boolean validateDialog() {

                // Only the default-language name is required; other translations and the
                // description may stay empty.
                if (StringUtil.isNotSet(this.templateNameField.getTranslatableText().getDefaultLanguageText())) {
                    return this.showError(this.templateNameField, "BPD.DiagramPattern.Create.Dialog.Error.NoName");
                }
                // Whitespace alone is rejected. getRepositoryFileName trims the same way, so the
                // saved name matches what was checked here.
                if (StringUtil.isNotSet(this.repositoryFileNameField.getText().trim())) {
                    return this.showError(this.repositoryFileNameField,
                            "BPD.DiagramPattern.Create.Dialog.Error.NoRepositoryFileName");
                }

                return true;
            }

            /**
             * Returns the target directory in the repository for the template upload.
             *
             * @return the target directory in the repository for the template upload
             */
            public String getRepositoryTargetPath() {
                // The combo box always holds at least Global. A selection outside the four targets
                // returns null.
                BPDDiagramTemplatesPane.Target targetDirectory = (BPDDiagramTemplatesPane.Target) this.repositoryTargetComponent
                        .getSelectedItem();
                if (targetDirectory == BPDDiagramTemplatesPane.Target.Global) {
                    return "/Global";
                } else if (targetDirectory == BPDDiagramTemplatesPane.Target.user) {
                    return "/Root/" + CurrentUser.getName();
                } else if (targetDirectory == BPDDiagramTemplatesPane.Target.usergroup) {
                    return "/Root/" + CurrentUser.getGroup();
                } else if (targetDirectory == BPDDiagramTemplatesPane.Target.superusergroup) {
                    return "/Root/" + CurrentUser.getSuperGroup();
                }
                return null;
            }

            /**
             * Returns the optional sub directory for the repository upload or <code>null</code> if none was selected.
             *
             * @return the optional sub directory for the repository upload or <code>null</code> if none was selected
             */
            public String getRepositorySubDirectory() {
                // Because the combo box is editable, this is either a listed name or typed text,
                // and may be null. perform creates a sub directory only when the value is set.
                return (String)this.repositorySubTargetComponent.getSelectedItem();
            }

            /**
             * Returns the name of the diagram template.
             *
             * @return
             *          - The name of the diagram template
             */
            public TranslatableText getDiagramTemplateName() {
                return this.templateNameField.getTranslatableText();
            }

            /**
             * Returns the description of the diagram template.
             *
             * @return
             *          - The description of the diagram template
             */
            public TranslatableText getDiagramTemplateDescription() {
                return this.templateDescriptionField.getTranslatableText();
            }

            /**
             * Returns the name of the file for the repository object.
             *
             * @return
             *          - The name of the new repository object
             */
            public String getRepositoryFileName() {
                return this.repositoryFileNameField.getText().trim();
            }

            /* (non-Javadoc)
             * @see com.velnonex.ibis.configuration.ui.dialog.AbstractDialog#createInputPane()
             */
            @Override
            protected JComponent createInputPane() {

                // General Values Group
                this.templateNameField = IBISComponentFactory.createTranslatableTextField(
                        new TranslatableText(""), 25).withName("TemplateName");
                // Only the default-language text drives the file name, which matches
                // validateDialog checking only that text.
                this.templateNameField.getDefaultLanguageEditorComponent().getDocument().addDocumentListener(
                        new DocumentListener() {

                            // Starts empty, so the initially empty file name field counts as
                            // "untouched" and follows the first typed name.
                            private String oldName = "";

                            @Override
                            public void changedUpdate(DocumentEvent e) {
                                this.textChanged();
                            }

                            @Override
                            public void insertUpdate(DocumentEvent e) {
                                this.textChanged();
                            }

                            @Override
                            public void removeUpdate(DocumentEvent e) {
                                this.textChanged();
                            }

                            private void textChanged() {
                                String currentName = CreateTemplateDialog.this.templateNameField
                                        .getDefaultLanguageEditorComponent().getText();
                                // Example: old name "Order Check" gives "Order_Check.template". If
                                // the field still holds exactly that, it is treated as generated
                                // and is replaced.
                                String oldDefaultFileName = this.replaceCharacters(oldName) + ".template";
                                // If the file name was untouched it equals the name of
                                // the template. Then change it when the name was changed.
                                if (CreateTemplateDialog.this.repositoryFileNameField.getText().length() == 0 ||
                                    CreateTemplateDialog.this.repositoryFileNameField.getText().equals(oldDefaultFileName)) {
                                    // A cleared name clears the file name, instead of leaving a
                                    // bare ".template".
                                    String newDefaultFileName = (currentName.length() == 0) ? "" :
                                        this.replaceCharacters(currentName) + ".template";
                                    CreateTemplateDialog.this.repositoryFileNameField.setText(newDefaultFileName);
                                }
                                // Updated on every change, even when the user has edited the file
                                // name by hand. Syncing resumes only once the field is emptied or
                                // matches the generated name again.
                                oldName = currentName;
                            }

                            /**
                             * Replaces umlauts and then all non alphanumeric characters in the given
                             * string with '_'.
                             *
                             * @param string
                             *          - The string where all non alphanumeric characters should be replaced
                             * @return
                             *          - The given string where all non alphanumeric characters are replaced
                             *            by '_'
                             */
                            public String replaceCharacters(String string) {
                                String newString = StringUtil.replaceUmlauts(string);
                                // Each character is replaced on its own: "My-Flow v2" gives
                                // "My_Flow_v2" and "a  b" gives "a__b". The result has only
                                // letters, digits and underscores.
                                return newString.replaceAll("[^A-Za-z0-9]", "_");
                            }

                        });
                this.templateDescriptionField = IBISComponentFactory.createTranslatableTextArea(
                        new TranslatableText(""), 3, 35).withName("Description");
                DialogGroupPanel generalGroupPanel = new DialogGroupPanel(getLangString("BPD.DiagramPattern.Create.Dialog.GeneralValuesGroup"));
                generalGroupPanel.addAsRow("BPD.DiagramPattern.Create.Dialog.name", this.templateNameField);
                generalGroupPanel.addAsRow("BPD.DiagramPattern.Create.Dialog.comment", this.templateDescriptionField);

                // Repository Group
                this.repositoryTargetComponent = (IBISJComboBox)IBISComponentFactory.createComboBox(
                    this.getTargetDirectories("bpd")).withName("RepositoryTarget");
                // The stored property must name a Target constant exactly; valueOf throws for any
                // other value.
                this.repositoryTargetComponent.setSelectedItem(BPDDiagramTemplatesPane.Target.valueOf(WorkSpace.
                        getStringProperty(WorkbenchDiagramDesignerOptions.LastUsedBPDTemplatesTarget)));
                this.repositoryTargetComponent.setRenderer(new LangStringComboBoxRenderer("BPD.DiagramPattern.Create.Dialog.repositoryTarget."));
                // Switching the target reloads the sub directory list for the new target path.
                this.repositoryTargetComponent.addActionListener(
                        new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent e) {
                                CreateTemplateDialog.this.fillSubTargetComponent();
                            }

                        });
                this.repositorySubTargetComponent = (IBISJComboBox)IBISComponentFactory.createComboBox().withName("RepsoitorySubTarget");
                // Editable, so a new sub directory name can be typed. perform creates it before
                // saving.
                this.repositorySubTargetComponent.setEditable(true);
                this.repositoryFileNameField = IBISComponentFactory.createTextField("", 62).withName("RepositoryFileName");
                // The pattern matches a leading dot, or any run of characters other than '-', '_',
                // ASCII letters, digits, '.' and space. '/' is not in the set, so a file name
                // cannot carry a path.
                this.repositoryFileNameField.setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i",
                        getLangString("LimitedIdentifierString"));
                // Whitespace is disallowed here even though the pattern's character set includes a
                // space.
                this.repositoryFileNameField.setAllowWhitespaces(false);
                this.repositoryFileNameField.setMaxChars(200);
                DialogGroupPanel repositoryGroupPanel = new DialogGroupPanel(getLangString("BPD.DiagramPattern.Create.Dialog.RepositoryGroup"));
                repositoryGroupPanel.addAsRow("BPD.DiagramPattern.Create.Dialog.repositoryTarget", this.repositoryTargetComponent);
                repositoryGroupPanel.addAsRow("BPD.DiagramPattern.Create.Dialog.repositorySubTarget", this.repositorySubTargetComponent);
                repositoryGroupPanel.addAsRow("BPD.DiagramPattern.Create.Dialog.repositoryFileName", this.repositoryFileNameField);

                // Diagram Group
                DialogGroupPanel diagramGroupPanel = new DialogGroupPanel(getLangString("BPD.DiagramPattern.Create.Dialog.PatternGroup"),
                        new BorderLayout());

                // Preview of the template workflow.
                DrawModel newDrawModel = BPDToDrawModelConverter.convert(CreateDiagramTemplateAction.this.templateWorkflow);
                JScrollPane workflowViewScrollPane = new JScrollPane();
                // The preview shows the workflow copied in perform, before anything is saved.
                this.drawSurfacePanel = new BPDDrawSurface(workflowViewScrollPane, CreateDiagramTemplateAction.this.templateWorkflow);
                this.drawSurfacePanel.setModel(newDrawModel);
                workflowViewScrollPane.getViewport().setBackground(Colors.backgroundColor);
                workflowViewScrollPane.getViewport().add(this.drawSurfacePanel, null);
                diagramGroupPanel.add(workflowViewScrollPane, BorderLayout.CENTER);
                // Aligns the label columns of the general and repository groups.
                DialogPanel.normalizeDividerPosition(generalGroupPanel, repositoryGroupPanel);

                // Input Panel
                JPanel panel = new JPanel(new RowLayout());
                panel.setBorder(INPUT_PANE_BORDER);
                // Preferred size is 600 x 450 pixels.
                panel.setPreferredSize(new Dimension(600, 450));

                panel.add(generalGroupPanel, "fix");
                panel.add(repositoryGroupPanel, "fix");
                panel.add(diagramGroupPanel, "fill");

                return panel;
            }

            /**
             * Returns the possible target directories of the repository for the diagram template.
             *
             * @param diagramType
             *          - The diagram type whose edit rights are checked
             *
             * @return
             *          - The possible target directories of the repository for the diagram template
             */
            private List<BPDDiagramTemplatesPane.Target> getTargetDirectories(String diagramType) {
                boolean publishToUserFlag = CurrentUser.canEditWorkflowsInHisUser(diagramType);
                boolean publishToGroupFlag = CurrentUser.canEditWorkflowsInHisUserGroup(diagramType);
                boolean publishToSuperGroupFlag = CurrentUser.canEditWorkflowsInHisSuperUserGroup(diagramType);

                // Special case if usergroup and supergroup are equal,
                // then we are not allowed to publish to supergroup
                if (CurrentUser.getGroup().equals(CurrentUser.getSuperGroup())) {
                    publishToSuperGroupFlag = false;
                }

                List<BPDDiagramTemplatesPane.Target> targetDirectories = new ArrayList<BPDDiagramTemplatesPane.Target>();
                // Global is always offered, with no rights check here, so the list is never empty.
                targetDirectories.add(BPDDiagramTemplatesPane.Target.Global);
                if (publishToUserFlag) {
                    targetDirectories.add(BPDDiagramTemplatesPane.Target.user);
                }
                if (publishToGroupFlag) {
                    targetDirectories.add(BPDDiagramTemplatesPane.Target.usergroup);
                }
                if (publishToSuperGroupFlag) {
                    targetDirectories.add(BPDDiagramTemplatesPane.Target.superusergroup);
                }

                return targetDirectories;
            }

            /**
             * Collects the sub directory names in the currently selected target directory.
             */
            private void fillSubTargetComponent() {
                List<String> subDirs = new ArrayList<String>();

                // If the lookup fails, for example because the folder does not exist yet, the list
                // stays empty. The user can still type a name, because the combo box is editable.
                try {
                    RepositoryClient repositoryClient = new RepositoryClient(IBISClient.getBlockingInstance(),
                                        CurrentUser.getName(), CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
                    // This must match the folder layout that perform creates and saves into:
                    // target path + "/Diagram Templates/BPD".
                    String bpdTemplatesRootPath =  this.getRepositoryTargetPath() + "/Diagram Templates/BPD";
                    Element subDirElement = repositoryClient.getTreeElement(bpdTemplatesRootPath);
                    @SuppressWarnings("unchecked")
                    List<Element> subDirElements = subDirElement.elements();
                    for (Element subDir : subDirElements) {
                        subDirs.add(subDir.attributeValue("name"));
                    }
                } catch (VelnonexException e1) {
                    // Ignored; the editable combo box still allows entering a sub directory.
                }

                // The model is replaced, not extended, so entries from a previously selected
                // target never remain.
                this.repositorySubTargetComponent.setModel(new DefaultComboBoxModel<String>(subDirs.toArray(new String[subDirs.size()])));
            }


			@Override
			public String getComponentName() {
				return "CreateTemplate";
			}

        }

        /**
         * This draw surface supports zooming and mouse wheel scrolling
         * for the preview dialog.
         *
         */
        public static class BPDDrawSurface extends BPDBaseDrawSurface {

            /**
             * The mouse wheel scroller tool for the preview dialog.
             */
            private MouseWheelScrollerTool mouseWheelScrollerTool = new MouseWheelScrollerTool();

            /**
             * The zoom tool for the preview dialog.
             */
            private ZoomTool zoomTool = new ZoomTool();

            /**
             * Creates a new draw surface with the given workflow to show the workflow in a preview
             * dialog. No scroll pane is set by this constructor.
             *
             * @param workflow
             *        The workflow that will be shown.
             */
            public BPDDrawSurface(I_Workflow workflow) {
                // Sets only the model. No scroll pane, selection model, scaler or tools are
                // installed, unlike the two-argument constructor.
                this.setModel(BPDToDrawModelConverter.convert(workflow));
            }

            /**
             * Creates a new draw surface with the given workflow to show the workflow in a preview
             * dialog.
             *
             * @param scrollPane
             *        The scroll pane for this draw surface.
             * @param workflow
             *        The workflow that will be shown.
             */
            public BPDDrawSurface(JScrollPane scrollPane, I_Workflow workflow) {
                // Adds the scroll pane, a selection model, a scaler, and the wheel-scroll and zoom
                // tools to the preview.
                this.setScrollPane(scrollPane, false);
                this.setModel(BPDToDrawModelConverter.convert(workflow));
                this.setSelectionModel(new DefaultSelectionModel());
                this.setScaler(new DefaultScaler());
                this.mouseWheelScrollerTool.install(this);
                this.zoomTool.install(this);
            }

            @Override
            public I_GridPainter getGridPainter() {
                return GridPainter.getLocalInstance();
            }

            /**
             * The preview does not resize itself, and has no status panel or bird view to update,
             * so these are no-ops.
             */
            @Override
            public void adjustDrawSurfaceSize(Dimension newSize) {}

            @Override
            public void updateStatusPanel() {}

            @Override
            public void refreshBirdView() {}

        }

    }

package com.velnonex.ibis.configuration.workflowtool.unittest.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.RepositoryObjectData;
import com.velnonex.ibis.configuration.repository.RepositoryUtils;
import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.repository.browser.RepositoryFileSaver;
import com.velnonex.ibis.configuration.repository.content.views.standard.StandardRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.repository.content.views.standard.wizards.EditRepositoryFileWizard;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointFile;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointRepositoryUtil;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISImageButton;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSmallButton;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.GradientPanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISToolBarHelper;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.clipboard.TestResultsClipboard;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableInstanceTable;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.unittest.model.UnitTestStartFile;
import com.velnonex.ibis.server.unittest.model.UnitTestStartPoint;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Dialog for selecting the mandatory start file of the test case
 */
public class StartfileDataEditDialog extends AbstractDialog
{
    protected final static IBISTracer Tracer = IBISTracer.getTracer(StartfileDataEditDialog.class);

    private UnitTestStartPoint startPoint;
    
    /** the current workflow (for retrieval of default variables) */
    protected I_Workflow currentWorkflow = null;
    
    /** this is not null if the associated start file refers to a repository file */
    private RepositoryObject currentRepositoryTestFile = null;
    
    private IBISPropertyHandler currentVariables;

    /** remember the last wpf-path in order to allow a direct write back while saving to repository */
    protected String pathOfPreviousRepositoryTestFile;

    private VariableInstanceTable variablesComponent;
    private IBISJTextField repositoryPathField;
    private BrowsableTextComponent repositoryFileComponent;
    private IBISImageButton removeRepositoryPathButton;
    private IBISImageButton viewOrEditContentButton;
    private IBISImageButton saveRepositoryPathButton;
    private boolean isLocalFilePath = false;

    private JComponent notSavedInRepositoryYetInfoComponent;
    
    public StartfileDataEditDialog(Component parent, UnitTestStartPoint startPoint, I_Workflow currentWorkflow)
    {
        super(parent);
        this.startPoint = startPoint;
        this.currentWorkflow = currentWorkflow;

        // build the dialog
        buildDialog();
        
        prepareComponent();
    }

    @Override
    protected String getDialogTitle()
    {
        return getLangString("UnitTests.TestCase.StartPoint.Edit.title");
    }

    @Override
    protected String getDialogDescription()
    {
        return getLangString("UnitTests.TestCase.StartPoint.Edit.description");
    }

    @Override
    protected JComponent getFirstFocusComponent()
    {
        return repositoryFileComponent.getBrowseButton();
    }
    
    @Override
    protected boolean validateDialog()
    {
        if (currentRepositoryTestFile != null)
        {
            startPoint.setStartFile(new UnitTestStartFile(currentRepositoryTestFile.getUUID()));
        }
        else
        {
            startPoint.setStartFile(new UnitTestStartFile(repositoryPathField.getText()));
        }
        
        startPoint.setVariables(currentVariables);

        return true;
    }
    
    @Override
    protected JComponent createInputPane()
    {
        // copy to and paste from clipboard
        JToolBar toolBar = new JToolBar();
        toolBar.setAlignmentX(LEFT_ALIGNMENT);
        toolBar.setFloatable(false);

        String copyTooltip = getLangString("CopyToClipboard");
        IBISJButton copyToClipboardButton = IBISToolBarHelper.getInstance().getToolBarButtonNoCache(
            IconConstants.TOOLBAR_COPY, copyTooltip, "Copy", new CopyToClipboardAction(), true);
        toolBar.add(copyToClipboardButton);
        
        String pasteTooltip = getLangString("PasteFromClipboard");
        IBISJButton pasteFromClipboardButton = IBISToolBarHelper.getInstance().getToolBarButtonNoCache(
            IconConstants.TOOLBAR_PASTE, pasteTooltip, "Paste", new PasteFromClipboardAction(), true);
        toolBar.add(pasteFromClipboardButton);

        repositoryPathField = IBISComponentFactory.createTextField("", 40).withName("RepositoryPath");
        repositoryPathField.getDocument().addDocumentListener(new DocumentListener(){
            public void removeUpdate(DocumentEvent e)
            {
                updateRepositoryPathButtons(StringUtil.isSet(repositoryPathField.getText()));
            }

            public void insertUpdate(DocumentEvent e)
            {
                updateRepositoryPathButtons(StringUtil.isSet(repositoryPathField.getText()));
            }

            public void changedUpdate(DocumentEvent e)
            {
                updateRepositoryPathButtons(StringUtil.isSet(repositoryPathField.getText()));
            } 
        });
        repositoryPathField.setEditable(false);
        repositoryFileComponent = new BrowsableTextComponent(
            repositoryPathField,
            getLangString("UnitTests.TestCase.StartPoint.Edit.SelectRepositoryFile.tooltip"),
            new SelectFileFromRepositoryAction());


        removeRepositoryPathButton = IBISComponentFactory.createImageButton(
            IconConstants.CONTEXT_MENU_DELETE_16, 
            getLangString("UnitTests.TestCase.StartPoint.Edit.RemoveRepositoryFile.tooltip"),
            e -> {
                if (IBISMessage.getInstance().showQuestion(
                    repositoryPathField,
                    BasePanel
                        .getLangString("UnitTests.TestCase.StartPoint.Edit.RemoveRepositoryFile.question")) == JOptionPane.YES_OPTION)
                {
                    handleRepositoryTestFile(null);
                }
            }).withName("RemoveRepositoryPath");

        viewOrEditContentButton = IBISComponentFactory.createImageButton(
            IconConstants.CONTEXT_MENU_EDIT,
            BasePanel.getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.Tooltip.ViewOrEditContent"),
            e -> {
                viewOrEditContent();
            }).withName("ViewOrEditContent");

        saveRepositoryPathButton = IBISComponentFactory.createImageButton(
            IconConstants.CONTEXT_MENU_SAVE_16,
            BasePanel.getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.Tooltip.SaveToRepository"),
            e -> {
                saveToRepository(repositoryPathField.getText());
            }).withName("SaveToRepository");

        
        // variable editor
        variablesComponent = new VariableInstanceTable();
        variablesComponent.setAllowDefinitionOfUndefinedVariables(true);
        variablesComponent.setEditable(true);

        DialogGroupPanel startFilePanel = new DialogGroupPanel(
            getLangString("UnitTests.TestCase.StartPoint.Edit.StartFileGroup"));
        startFilePanel.addAsRow(
            DialogPanel.createRow(
                new DlgCellFilled(repositoryFileComponent),
                new DlgCellSmallButton(viewOrEditContentButton),
                new DlgCellSmallButton(saveRepositoryPathButton),
                new DlgCellSmallButton(removeRepositoryPathButton)));
        
        notSavedInRepositoryYetInfoComponent = new GradientPanel(new BorderLayout());
        notSavedInRepositoryYetInfoComponent.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        JLabel newRepositoryFileLabel = new JLabel(getLangString("UnitTests.TestCase.StartPoint.Edit.NewRepositoryFileWillBeCreated"));
        JPanel labelWithInfoButtonPanel =  InfoButtonWithBalloonTip.groupComponentWithInfoButton(newRepositoryFileLabel, getLangString("UnitTests.TestCase.StartPoint.Edit.FileNotInRepositoryYet"));
        labelWithInfoButtonPanel.setOpaque(false);
        notSavedInRepositoryYetInfoComponent.add(labelWithInfoButtonPanel);
        notSavedInRepositoryYetInfoComponent.setVisible(false);
        startFilePanel.addAsRow(notSavedInRepositoryYetInfoComponent);

        DialogGroupPanel variablesGroupPanel = new DialogGroupPanel(
            getLangString("UnitTests.TestCase.StartPoint.Edit.VariablesGroup"), new BorderLayout());
        JPanel variablesPanel = new JPanel(new BorderLayout());
        variablesPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        variablesPanel.add(variablesComponent.getToolBar(), BorderLayout.NORTH);
        variablesPanel.add(variablesComponent.getScrollPane(), BorderLayout.CENTER);
        variablesGroupPanel.add(variablesPanel, BorderLayout.CENTER);
        
        JPanel containerPanel = new JPanel(new BorderLayout(0, 0));
        JPanel testDataPanel = new JPanel(new RowLayout());
        testDataPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 15, 5));
        testDataPanel.setPreferredSize(new Dimension(600, 400));
        testDataPanel.add(startFilePanel, "fix");
        testDataPanel.add(variablesGroupPanel, "fill");

        containerPanel.add(toolBar, BorderLayout.NORTH);
        containerPanel.add(testDataPanel, BorderLayout.CENTER);

        return containerPanel;
    }

    void saveToRepository(String path)
    {
        File localFile = new File(path);

        String dataMimeType = null;
        String encoding = null;
        FileInputStream inputStream;

        try
        {
            encoding = XmlUtil.getXMLEncoding(new FileInputStream(localFile));
            if (encoding != null)
            {
                dataMimeType = "application/xml";
            }
            // new InputStream is needed because the first one has been read
            inputStream = new FileInputStream(localFile);
        }
        catch (Exception e)
        {
            IBISMessage.getInstance().showError(this, e);
            return;
        }

        RepositoryFileSaver repositoryFileSaver = new RepositoryFileSaver()
        {
            @Override
            protected RepositoryFileBrowserDialog createSaveDialog()
            {
                RepositoryFileBrowserDialog dialog = new RepositoryFileBrowserDialog(
                    BasePanel.myIBISConfigurationSuite,
                    new StandardRepositoryObjectsPanel(false), false, 2);

                // preselect the path of the previous repository test file so it can be written back
                if (StringUtil.isSet(pathOfPreviousRepositoryTestFile))
                {
                    dialog.setSelectedRepositoryObject(pathOfPreviousRepositoryTestFile);
                }

                return dialog;
            }
        };

        RepositoryObject savedObject = repositoryFileSaver.save(this, inputStream, null, dataMimeType, encoding);

        if (savedObject != null)
        {
            handleRepositoryTestFile(savedObject);
        }
    }

    private void prepareComponent()
    {
        removeRepositoryPathButton.setEnabled(false);
        viewOrEditContentButton.setEnabled(false);
        saveRepositoryPathButton.setEnabled(false);
        
        if (startPoint != null)
        {
            if (startPoint.hasStartFile())
            {
                UnitTestStartFile startFile = startPoint.getStartFile();
                if (startFile.isLocalFilePath())
                {
                    setLocalFile(new File(startFile.getUUID()));
                }
                else
                {
                    if (StringUtil.isSet(startFile.getUUID()))
                    {
                        try
                        {
                            RepositoryClient repositoryClient = new RepositoryClient(IBISClient.getInstance(),
                                CurrentUser.getName(), CurrentUser.getClientUID(),
                                CurrentUser.getUsedAdditionalUserGroup());

                            handleRepositoryTestFile(repositoryClient.getObjectByUUID(startFile.getUUID()));
                        }
                        catch (VelnonexException e)
                        {
                            Tracer.debug("prepareComponent()", e);
                            IBISMessage.getInstance().showError(this,
                                getLangString("UnitTests.TestCase.StartPoint.Error.TestfileNotFound"));
                        }
                    }
                }
            }

            IBISPropertyHandler variables = new IBISPropertyHandler();
            if (startPoint.hasVariables())
            {
                variables = startPoint.getVariables().copy();
            }
            setVariables(variables);
        }
    }
    
    /**
     * the remove and edit buttons depend on whether there are data in the repository path field,
     * the save button is only enabled for local files
     * @param enabled
     */
    void updateRepositoryPathButtons(boolean enabled)
    {
        removeRepositoryPathButton.setEnabled(enabled);
        viewOrEditContentButton.setEnabled(enabled);
        saveRepositoryPathButton.setEnabled(isLocalFilePath);
    }

    /**
     * remember the current test file and set the identifying path in the path field
     * 
     * @param repositoryTestFile
     *            if null the path is removed
     */
    void handleRepositoryTestFile(RepositoryObject repositoryTestFile)
    {
        isLocalFilePath = false;
        currentRepositoryTestFile = repositoryTestFile;
        if (currentRepositoryTestFile == null)
        {
            repositoryPathField.setText("");
            pathOfPreviousRepositoryTestFile = null;
        }
        else
        {
            repositoryPathField.setText(currentRepositoryTestFile.getPath());
            pathOfPreviousRepositoryTestFile = currentRepositoryTestFile.getPath();
        }
        notSavedInRepositoryYetInfoComponent.setVisible(false);
    }
    
    void viewOrEditContent()
    {
        if (StringUtil.isNotSet(repositoryPathField.getText()))
        {
            //do not edit if test file has no (yet set) path
            return;
        }
        if (isLocalFilePath)
        {
            editLocalContent();
            return;
        }

        if (currentRepositoryTestFile == null)
        {
            return;
        }

        if (RepositoryUtils.canSetInUse(currentRepositoryTestFile))
        {
            try
            {
                RepositoryUtils.setInUse(currentRepositoryTestFile, true);
                EditRepositoryFileWizard repositoryFileWizard = new EditRepositoryFileWizard(currentRepositoryTestFile);
                repositoryFileWizard.showAsDialog();
            }
            finally
            {
                RepositoryUtils.setInUse(currentRepositoryTestFile, false);
            }
        }
        else if (RepositoryUtils.canWrite(currentRepositoryTestFile) == false)
        {
            // the user does not have the write permission,
            // so we open a viewer in which we read the content

            URI repositoryURI = com.velnonex.ibis.server.repository.RepositoryUtils
                .getRepositoryURI(currentRepositoryTestFile);
            
            StartFileContentDialog dialog = new StartFileContentDialog(StartfileDataEditDialog.this, repositoryPathField.getText());
            dialog.pack();
            
            //needs to be done twice to center dialog on screen
            dialog.pack();
            dialog.setLocationRelativeToOwner();        
            dialog.setContent(repositoryURI);
            dialog.setVisible(true);
        }
    }

    void editLocalContent()
    {
        LocalFileEditorDialog dialog = new LocalFileEditorDialog(StartfileDataEditDialog.this, repositoryPathField.getText());
        dialog.pack();
        
        //needs to be done twice to center dialog on screen
        dialog.pack();
        dialog.setLocationRelativeToOwner();        
        dialog.setContent(FileUtil.readFile(repositoryPathField.getText(), true));
        dialog.setVisible(true);
    }
    
    void copyToClipboard()
    {
        try
        {
            InputStream localTestResults;

            if (isLocalFilePath)
            {
                localTestResults = new FileInputStream(new File(repositoryPathField.getText()));
            }
            else if (currentRepositoryTestFile != null)
            {
                RepositoryObjectData data = new RepositoryObjectData(currentRepositoryTestFile);
                try
                {
                    localTestResults = data.getContentAsStream();
                }
                finally
                {
                    // release the repository data
                    data.cleanup();
                }
            }
            else
            {
                localTestResults = new ByteArrayInputStream(new byte[] {});
            }
            TestResultsClipboard.keep(localTestResults, currentVariables);
        }
        catch (Exception e)
        {
            // seems like something went wrong
            Tracer.debug("error saving to clipboard", e);
        }
    }
    
        
    void setVariables(IBISPropertyHandler variablesPropertyHandler)
    {
        this.currentVariables = variablesPropertyHandler;
        variablesComponent.initialize(currentWorkflow, true, currentVariables, true);
        variablesComponent.revalidate();
    }
    
    void setLocalFile(File localFile)
    {
        if (localFile.exists() == false)
        {
            return;
        }
        
        isLocalFilePath = true;
        currentRepositoryTestFile = null;
        repositoryPathField.setText(localFile.getAbsolutePath());
        notSavedInRepositoryYetInfoComponent.setVisible(true);
    }
    
    @Override
    public String getComponentName()
    {
        return "EditStartfileData";
    }

    class SelectFileFromRepositoryAction extends AbstractAction
    {
        public void actionPerformed(ActionEvent e)
        {
            boolean hideUserFiles = false;
            if (currentWorkflow != null)
            {
                WorkflowAndModuleOwner wfOwner = ServerWorkflows.getInstance().getOwner(
                    currentWorkflow.getName());
                hideUserFiles = (wfOwner != null && wfOwner.isUser() == false);
            }
            
            RepositoryFileBrowserDialog dialog = new RepositoryFileBrowserDialog(BasePanel.myIBISConfigurationSuite,
                new WatchPointRepositoryObjectsPanel(false), hideUserFiles);
            dialog.setVisible(true);
            if (!dialog.isCanceled())
            {
                RepositoryObject repObj = dialog.getSelectedRepositoryObject();
                WatchPointFile watchPointFile = WatchPointRepositoryUtil.getWatchPointFile(repObj);
                if (watchPointFile != null)
                {
                    try
                    {
                        setVariables(watchPointFile.getVariables());
                    }
                    catch (VelnonexException ex)
                    {
                        Tracer.error("selectFileFromRepository()", ex);
                        IBISMessage.getInstance().showErrorStackTrace(StartfileDataEditDialog.this,
                            BasePanel
                                .getLangString("UnitTests.TestCase.BreakPoint.Dialog.Edit.Error.SetVariablesFromWPF"),
                            ex);
                        return;
                    }
                    finally
                    {
                        watchPointFile.close();
                    }
                }

                handleRepositoryTestFile(repObj);
            }

        }
    }
    
    class CopyToClipboardAction implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            copyToClipboard();
        }
    }

    class PasteFromClipboardAction implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            if (TestResultsClipboard.existsTestResultFile())
            {
                File currentClipboardFile = TestResultsClipboard.getTestResultFile();

                // copy clipboard-file to local file
                if (currentClipboardFile.exists())
                {
                    // copy data to file in tmp-path
                    File localFile = new File(WorkSpace.getDirectoryUserTmp(), "UnitTest_StartPointFile_"
                            + System.currentTimeMillis() + ".tmp");
                    FileUtil.copyFile(currentClipboardFile, localFile);
    
                    setLocalFile(localFile);
                }

                if (TestResultsClipboard.existsTestResultWorkflowVariables())
                {
                    setVariables(TestResultsClipboard.getTestResultWorkflowVariables());
                }
            }
            else
            {
                IBISMessage.getInstance().showInformation(BasePanel.getLangString("TestResultsClipboard.loader.empty"));
            }
        }
    }

}

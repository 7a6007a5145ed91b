/*
 * Provides a wizard page for editing a file's text before it is committed. The page shows either a
 * plain XML editor, which can carry a variable table for watch point files, or an XSLT mapper
 * editor, and switches between them with a card layout. initializePanel must build the components
 * before prepareComponents loads content once. That content comes from a repository object if one
 * was given, and otherwise from model properties: file path, mime type, encoding and earlier saved
 * content. An MD5 of the loaded text supports isDirty. XML-like content is validated into a red
 * error label, and savePanel writes the text, variables and encoding back to the model.
 */
package com.velnonex.ibis.configuration.repository.content.views.standard.wizards;

import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.configuration.repository.RepositoryObjectData;
import com.velnonex.ibis.configuration.repository.RepositoryUtils;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointFile;
import com.velnonex.ibis.configuration.repository.content.views.watchpoint.WatchPointRepositoryUtil;
import com.velnonex.ibis.configuration.ui.labels.MultilineLabel;
import com.velnonex.ibis.configuration.ui.panels.CardLayoutPanel;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelUtil;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelWithVariables;
import com.velnonex.ibis.configuration.utils.xmltree.XsltPanel;
import com.velnonex.ibis.configuration.workflowtool.variable.VariableInstanceTable;
import com.velnonex.ibis.configuration.xslt.XsltMapperPanelWithToolbar;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableUtil;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.utils.xml.ns.NamespaceAware;
import com.velnonex.ibis.xsltext.Misc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;

import javax.swing.JOptionPane;
import javax.swing.border.EmptyBorder;

import org.dom4j.Document;
import org.restlet.data.MediaType;

public class FileContentWizardPanel extends DefaultWizardBasePanel{

    /**
     * Model key for the editor text; savePanel writes it and loadFile prefers it over a generated
     * template when no file path is set.
     */
    public static final String PROPERTY_KEY_CONTENT = "content";

    /**
     * Model key for the watch point variables map, written by savePanel and read back by loadFile
     * when no file path is set.
     */
    public static final String PROPERTY_KEY_WPF_VARIABLES = "wpfVariables";

    private static final IBISTracer Tracer = IBISTracer.getTracer(FileContentWizardPanel.class);

    /** The card name of the xml panel. */
    private static final String XML_PANEL_CARD = "XmlPanel";
    /** The card name of the xslt editor panel. */
    private static final String XSLT_EDITOR_PANEL_CARD = "XsltEditorPanel";

    /** The card name which was shown most recently. */
    private String activeCardName = XML_PANEL_CARD;

    /**
     * Holds the two editor cards; which one is visible is tracked in activeCardName.
     */
    private CardLayoutPanel centerCardLayoutPanel;
    /**
     * Plain XML editor taken from fXmlPanelWithVariables; it is also the source of the template
     * components used by createInitialDocumentData.
     */
    private XmlPanel fXmlPanel;
    private XmlPanelWithVariables fXmlPanelWithVariables;

    private XsltMapperPanelWithToolbar xsltEditorPanelContainer;

    /**
     * Null means the content is loaded from model properties by loadFile instead of from the
     * repository.
     */
    private RepositoryObject fRepositoryObject = null;

    /**
     * MD5 of the editor text right after the first load; it stays empty until prepareComponents
     * has loaded content.
     */
    private String fInitialContentMD5 = "";

    private MultilineLabel fErrorLabel;

    /**
     * Guards the one-time load so that later calls to prepareComponents keep the user's edits.
     */
    private boolean fileLoaded = false;
    /**
     * Variable table of fXmlPanelWithVariables; it is filled only for watch point files.
     */
    VariableInstanceTable variablesInstanceTable;

    /**
     * Default constructor
     */
    public FileContentWizardPanel() {
        setTitle(getTitle());
    }

    /**
     * Creates a FileContentWizardPanel to load the specified repository object
     *
     * @param repositoryObjectToLoad the repository object to load
     */
    public FileContentWizardPanel(RepositoryObject repositoryObjectToLoad) {
        setTitle(getTitle());
        fRepositoryObject = repositoryObjectToLoad;
    }

    /**
     * Clears the load guard, so the next prepareComponents reloads the content and takes a new MD5
     * baseline.
     */
    public void setFileReloadNeeded(){
    	fileLoaded=false;
    }

    @Override
	public String getDescription() {
        // Read-only system files get the no-write-permission text instead of the normal
        // description.
        if (fRepositoryObject != null &&
            RepositoryUtils.isReadonlySystemFile(fRepositoryObject))
        {
            return getLangString("Repository.EditFileEntry.NoWritePermission");
        }
        return getLangString("Repository.EditFileEntry.Description");
    }

    @Override
	public String getTitle() {
        return getLangString("Repository.EditFileEntry.Title");
    }

    @Override
	protected void initializePanel() {

    	// Must run first, because the following lines read fXmlPanelWithVariables.
    	createWpfXmlWithVariable();

    	// Passes false here; prepareComponents passes true only when the file is not a watch point
    	// file.
    	fXmlPanelWithVariables.hideVariablePanel(false);

        centerCardLayoutPanel = new CardLayoutPanel();

        fXmlPanel = fXmlPanelWithVariables.getXmlPanel();

        fXmlPanel.setView("schema");
        fXmlPanel.getLoaderMenu().addSeparator();
        // Adds a URL loader after a separator in the XML panel's loader menu.
        XmlPanelUtil.addURLLoader(fXmlPanel);

        xsltEditorPanelContainer = new XsltMapperPanelWithToolbar();

        // Provides an instance table with an empty model to provide future
        // editing of variable data
        xsltEditorPanelContainer.getMapperPanel().getSourcePanel().getVariableInstanceTable().initialize(new WorkflowVariableDefinitions(), null, false, null, new IBISPropertyHandler(), false);

        fErrorLabel = new MultilineLabel();
        fErrorLabel.setBorder(new EmptyBorder(10, 10, 10, 10));
        fErrorLabel.setForeground(Color.RED);
        // Stays hidden until checkAndShowErrors finds invalid content.
        fErrorLabel.setVisible(false);

        // The card names used here must match the names used by showMatchingXmlPanel.
        centerCardLayoutPanel.addCard(fXmlPanelWithVariables, XML_PANEL_CARD);
        centerCardLayoutPanel.addCard(xsltEditorPanelContainer.getContainerPanel(), XSLT_EDITOR_PANEL_CARD);

        addCentered(centerCardLayoutPanel);
        add(fErrorLabel,BorderLayout.SOUTH);

        // Only repository objects get their editing style here; loadFile sets the style itself
        // after reading a local file.
        if (fRepositoryObject != null) {
            fXmlPanel.setSyntaxEditingStyle(fRepositoryObject.getName(), fRepositoryObject.getContentType());
        }
    }

	private void createWpfXmlWithVariable() {
		fXmlPanelWithVariables = new XmlPanelWithVariables("", true, 1);
		variablesInstanceTable = fXmlPanelWithVariables.getVariableInstanceTable();
		variablesInstanceTable.setEditable(true);
	}

	/**
	 * Reads the watch point file through repository access; if an IOException occurs it logs it,
	 * shows it to the user and returns null.
	 */
	private WatchPointFile getWpfData(RepositoryObject watchPointObject) {
		WatchPointFile watchPoint = null;
		try {
		    InputStream in = GenericRepositoryAccess.getInstance().getInputStream(watchPointObject.getPath(), null);
		    watchPoint = new WatchPointFile(in);
		} catch (IOException iEx) {
		    Tracer.error("updateRepositoryObject()", iEx);
		    IBISMessage.getInstance().showError(this, iEx);
		} finally {
		    if(watchPoint != null) {
		        watchPoint.close();
		    }
		}
		return watchPoint;
	}

    /**
     * Subclass hook called by prepareComponents after content is loaded; the base class does
     * nothing here.
     */
    protected void prepareXsltMapperPanelWithToolbar(XsltMapperPanelWithToolbar xsltEditorPanelContainer) {
        // Intentionally left blank
    }

    @Override
	protected void prepareComponents() {

        String fileName = "";

    	// Resets the variable panel to visible before deciding again below, so a previous hide
    	// does not stick.
    	fXmlPanelWithVariables.hideVariablePanel(false);

        if (!fileLoaded) {
            if (fRepositoryObject == null) {
                loadFile();
            } else {
                loadRepositoryFile();
            }
            // Takes the hash after loading, from whichever panel the load made active, so isDirty
            // compares the same panel's text.
            fInitialContentMD5 = Misc.encodeMD5(getActiveXmlPanel().getText());
            fileLoaded = true;
        }

        // Uses the repository path when one is present, otherwise the model's file_name.
        fileName = fRepositoryObject != null ? fRepositoryObject.getPath() : getModel().getProperty("file_name");

        // A null name or a watch point extension leaves the variable panel visible.
        if (fileName != null && !WatchPointRepositoryUtil.isWatchPointFileExtension(fileName)) {
        	fXmlPanelWithVariables.hideVariablePanel(true);
        }

        prepareXsltMapperPanelWithToolbar(xsltEditorPanelContainer);

        // Refreshes the error label for the loaded content, then fixes the next wizard page.
        checkAndShowErrors();
        setNextPanel();
    }

    @Override
	protected void destruct() {
        // Calls super first, then releases the editor panels and drops references so the page
        // cannot be reused without a new initializePanel.
        super.destruct();

        if (xsltEditorPanelContainer != null) {
            xsltEditorPanelContainer.destruct();
            xsltEditorPanelContainer = null;
        }
        if (fXmlPanel != null) {
            fXmlPanel.destruct();
            fXmlPanel = null;
        }
        fXmlPanelWithVariables = null;
        fRepositoryObject = null;
    }

    /**
     * Hashes the current text of the active panel and compares it with the baseline; unchanged
     * text gives equal hashes and returns false.
     */
    public boolean isDirty() {
        String currentContentMD5 = Misc.encodeMD5(getActiveXmlPanel().getText());
        return !currentContentMD5.equals(fInitialContentMD5);
    }

    /**
     * Depends on activeCardName, which showMatchingXmlPanel sets during loading; before that it
     * returns fXmlPanel.
     */
    private XmlPanel getActiveXmlPanel() {
        if (activeCardName.equals(XSLT_EDITOR_PANEL_CARD)) {
            return xsltEditorPanelContainer.getMapperPanel().getScriptPanel();
        }
        return fXmlPanel;
    }

    /**
     * Shows the xml panel most adequate to the specified mime type.
     *
     * @param mimeType the mime type; null will result in defaullt xml panel
     */
    private void showMatchingXmlPanel(String mimeType, String filePath) {
        // prepare file entry panel with data from selected file
        MediaType mediaType = (mimeType != null) ? new MediaType(mimeType) : MediaType.ALL;
        // Because && binds tighter than ||, either an XSL media type or a non-null path ending in
        // .xsl selects the XSLT card; for example "text/plain" with "map.xsl" shows the XSLT
        // editor.
        if (RepositoryUtils.isXSLMimeType(mediaType) || filePath != null && filePath.endsWith(".xsl")) {
            centerCardLayoutPanel.showCard(XSLT_EDITOR_PANEL_CARD);
            activeCardName = XSLT_EDITOR_PANEL_CARD;
        } else {
            centerCardLayoutPanel.showCard(XML_PANEL_CARD);
            activeCardName = XML_PANEL_CARD;
        }
    }

    /**
     * Picks the card from the object's content type and path, fills the now-active panel from the
     * repository, and then loads variables only for watch point files.
     */
    private void loadRepositoryFile() {

        showMatchingXmlPanel(fRepositoryObject.getContentType(), fRepositoryObject.getPath());

        RepositoryObjectData.prepareXmlPanel(fRepositoryObject, getActiveXmlPanel());

        if(fRepositoryObject != null && WatchPointRepositoryUtil.isWatchPointFileExtension(fRepositoryObject.getName())) {
        	variablesInstanceTable.setAllowEditOfVariableDefinitions(true);

            // Reading failures are already reported inside getWpfData, which then returns null;
            // this catch covers failures while filtering the variables or initializing the table.
            try {
                 WatchPointFile wpfData = getWpfData(fRepositoryObject);
                 // the error has already been reported if the file could not be read
                 if (wpfData != null) {
                     // The filtered variable values are copied before they are handed to the
                     // table.
                     IBISPropertyHandler pHandler = VariableUtil.getFilteredVariableValues(wpfData.getVariables()).copy();
                     variablesInstanceTable.initialize(pHandler);
                 }
            } catch (VelnonexException e) {
                 Tracer.error("FileContentWizardPanel.loadRepositoryFile()", e);
            }
        }


    }

    /**
     * Chooses the card, then fills the active panel from the local file_path if one is set,
     * otherwise from saved content or a mime type template; watch point variables come from the
     * file or from the model.
     */
    private void loadFile() {

        String mimeType = getMimeType();
        String encoding = getEncoding();

        // prepare file entry panel with data from selected file
        String filePath = getFileToLoad();

        showMatchingXmlPanel(mimeType, filePath);

        // The repository URI is built from parent_path and file_name and is set only if one could
        // be built.
        URI locationURI = com.velnonex.ibis.server.repository.RepositoryUtils.getRepositoryURI(getRepositoryFilePath(), null);
        if (locationURI != null) getActiveXmlPanel().setLocationURI(locationURI);
        // first check whether we have got a source file set
        if (StringUtil.isSet(filePath)) {
            // Tries to parse the file as XML; a null document falls back to reading raw text,
            // either as a watch point file or in the configured encoding.
            NamespaceAware nsa = new NamespaceAware(filePath);
            if (nsa.getDocument() == null) {
                try{
                    // The watch point check uses the model's file_name, not the extension of
                    // filePath.
                    if (WatchPointRepositoryUtil.isWatchPointFileExtension(getModel().getProperty("file_name", ""))) {
                        variablesInstanceTable.setAllowEditOfVariableDefinitions(true);
                        InputStream watchPointInputStream = new FileInputStream(filePath);

                        WatchPointFile watchPointFile = new WatchPointFile(watchPointInputStream);

                        variablesInstanceTable.initialize(watchPointFile.getVariables());

                        getActiveXmlPanel().setText(watchPointFile.getDataStreamFileContent());
                    } else {
                        String content = FileUtil.readInputStream(new FileInputStream(new File(filePath)), true, encoding);
                        getActiveXmlPanel().setText(content);
                    }
                    // take care of correct syntax highlighting
                    getActiveXmlPanel().setSyntaxEditingStyle(filePath, mimeType);
                } catch (FileNotFoundException | VelnonexException e) {
                    // log file not found
                    Tracer.warn("loadFile()", e);
                }
            } else {
                getActiveXmlPanel().setNamespaceAware(nsa);
            }
        } else {
            // no file is set --> create panel taylored on mimetype
            Object data;

            // Content saved earlier by savePanel takes precedence over a freshly generated
            // template.
            String alreadySetContent = getModel().getProperty(PROPERTY_KEY_CONTENT, "");
            // This is null if savePanel never stored variables; it is passed as-is to the property
            // handler below.
            MapProperty alreadySetWatchPointVariables = (MapProperty)getModel().get(PROPERTY_KEY_WPF_VARIABLES);

            if (!alreadySetContent.isEmpty()) {
                // already set content needs to be shown in the displayed xmlPanel.
                data = alreadySetContent;
            } else {
                data = createInitialDocumentData(mimeType,encoding);
            }
            // Document data is parsed into a namespace-aware view; string data is parsed when it
            // is non-empty valid XML and shown as plain text otherwise; anything else non-null is
            // shown through toString.
            if (data instanceof Document) {
                NamespaceAware nsa = new NamespaceAware();
                nsa.parse((Document)data);
                getActiveXmlPanel().setNamespaceAware(nsa);
            } else if (data instanceof String dataString) {
                // An empty string passes isXml, but the isEmpty check sends it to setText instead
                // of the parser.
                if (!dataString.isEmpty() && isXml(dataString)) {
                    NamespaceAware nsa = new NamespaceAware(new StringReader(dataString));
                    getActiveXmlPanel().setNamespaceAware(nsa);
                } else {
                    getActiveXmlPanel().setText(dataString);
                }
            } else {
                if (Tracer.isDebugEnabled()) Tracer.debug("loadFile(): unsupported data=" + data);
                if (data != null) {
                    getActiveXmlPanel().setText(data.toString());
                }
            }
            // Here file_name is read without a default, so it can be null.
            if (WatchPointRepositoryUtil.isWatchPointFileExtension(getModel().getProperty("file_name"))) {
            	IBISPropertyHandler ibisPropHandler = new IBISPropertyHandler(alreadySetWatchPointVariables);

                variablesInstanceTable.setAllowEditOfVariableDefinitions(true);
                variablesInstanceTable.initialize(ibisPropHandler);
            }
        }

        // Runs on every path, so the buttons match whatever content was loaded.
        getActiveXmlPanel().refreshButtons();
    }

    private String getEncoding() {
        return getModel().getProperty("encoding", "UTF-8");
    }

    private String getMimeType() {
        return getModel().getProperty("mime_type", "");
    }

    /**
     * Returns an empty XSL document for XSL types; otherwise it takes the init data of the schema,
     * wsdl, tree or html component, in that order. A Document result gets the given encoding, and
     * an unknown type yields an empty string.
     */
    protected Object createInitialDocumentData(String mimeType,String encoding) {
        MediaType mediaType = new MediaType(mimeType);

        // the XSL mime type is checked first
        if(RepositoryUtils.isXSLMimeType(mediaType)){
            return XsltPanel.getEmptyXslDocument(null, this);
        }

        XmlPanelChild comp = null;


        if (RepositoryUtils.isXMLSchemaMimeType(mediaType)) {
            comp = fXmlPanel.getComponent("schema");
        }
        else if (RepositoryUtils.isWSDLMimeType(mediaType)) {
            comp = fXmlPanel.getComponent("wsdl");
        } else if (RepositoryUtils.isXMLMimeType(mediaType)) {
            comp = fXmlPanel.getComponent("tree");
        } else if (RepositoryUtils.isHTMLMimeType(mediaType)) {
            comp = fXmlPanel.getComponent("html");
        }

        if (comp != null) {
            Object obj = comp.getInitData(mimeType);
            if (obj instanceof Document) ((Document)obj).setXMLEncoding(encoding);
            return obj;
        } else {
            return "";
        }
    }

    /**
     * Protected so subclasses can supply the path in another way; an empty result makes loadFile
     * use saved content or a template.
     */
    protected String getFileToLoad() {
        return getModel().getProperty("file_path", "");
    }

    protected String getRepositoryFilePath() {
        String parentPath = getModel().getProperty("parent_path", "");
        String fileName = getModel().getProperty("file_name", "");
        // For example, parent "/cfg" and name "a.xml" give "/cfg/a.xml"; if both are unset the
        // result is "/".
        return parentPath + "/" + fileName;
    }

    @Override
	public void savePanel() {
        // The text is stored even when it is invalid, so a page that is shown again keeps the
        // edits.
        getModel().setProperty(PROPERTY_KEY_CONTENT, getActiveXmlPanel().getText());
        // Variables are stored only when the table holds a variable handler.
        if (this.fXmlPanelWithVariables.getVariableInstanceTable().getVariables() != null) {
        	MapProperty wpfVariableMapProperty = new MapProperty(PROPERTY_KEY_WPF_VARIABLES, this.fXmlPanelWithVariables.getVariableInstanceTable().getVariables().getPropertyArray());
        	getModel().setProperty(wpfVariableMapProperty);
		}
        // save encoding (if applicable)
        if (isXml(getActiveXmlPanel().getText())) {
            String encoding = getActiveXmlPanel().getDocument().getXMLEncoding();
            if (StringUtil.isSet(encoding)) {
                 getModel().setProperty("encoding", encoding);
            }
        }
    }

    /**
     * Is the given data an xml?
     * Also returns true if the data are an empty string.
     */
    private boolean isXml(String data) {
        try {
            throwExceptionIfInvalidXml(data);
        } catch (VelnonexException e) {
            return false;
        }
        return true;
    }

    /**
     * Parses the given data as xml.
     * This method is ok with a blanck string arg.
     *
     * @param data
     * @throws VelnonexException if data is not valid XML.
     */
    private void throwExceptionIfInvalidXml(String data) throws VelnonexException {
        // Text that is only a prolog or whitespace skips parsing and so counts as valid XML.
        if( ! XmlUtil.stringContainsJustXMLPrologOrWhitespace(data)) {
            StringReader reader = new StringReader(data);
            // note: throws VelnonexException
            XmlUtil.getDocument(reader);
        }
    }

    @Override
	protected void setNextPanel() {
        // This page always continues to the commit page.
        getSequenceManager().setNext("FileContentWizardPanel", "CommitWizardPanel");
    }

    /**
     * validates and advances to the next wizard page if there are no errors.
     */
    @Override
	public WizardErrors validatePanel() {
        // A null result lets the wizard advance, either because there are no errors or because the
        // user chose to ignore them.
        if (checkAndShowErrors()) {
            // errors were found
            if (askToIgnoreErrors()) {
                return null;
            }
            WizardErrors errors = new WizardErrors();
            // Passes the same message that the error label is showing.
            errors.addError(fErrorLabel.getText());
            return errors;
        }
        return null;
    }

    /**
     * @return true if the user wants to ignore the errors and continue anyway.
     */
    private boolean askToIgnoreErrors() {
        String question = getLangString("Repository.EditFileEntry.Error.QuestionSyntaxErrors");
        int result = IBISMessage.getInstance().showQuestion(this, question);
        // A yes answer in the dialog is taken as consent to continue despite the errors.
        return (result == JOptionPane.YES_OPTION);
    }

    /**
     * Displays an error message in fErrorLabel if the content of the active
     * xml panel is invalid.
     * If the content is valid, then the error message is hidden.
     *
     * @return true if the content is invalid
     */
    private boolean checkAndShowErrors() {

        // Only XML-like mime types from the model are validated; for any other type the label is
        // cleared and the content is accepted.
        if (isXmlMimeType()) {
            try {
                throwExceptionIfInvalidXml(getActiveXmlPanel().getText());
            } catch (VelnonexException e) {
                // Shows the parser's formatted message in red below the editor.
                fErrorLabel.setText(e.getFormattedMessageForLog());
                fErrorLabel.setVisible(true);
                return true;
            }
        }

        fErrorLabel.setText("");
        fErrorLabel.setVisible(false);

        return false;
    }

    /**
     * Returns true for schema, WSDL, XML or XSL media types; an empty or missing mime type returns
     * false.
     */
    private boolean isXmlMimeType() {
        String mimeType = getMimeType();
        if(StringUtil.isSet(mimeType)) {
            if (RepositoryUtils.isXMLSchemaMimeType(new MediaType(mimeType))) {
                return true;
            } else if (RepositoryUtils.isWSDLMimeType(new MediaType(mimeType))) {
                return true;
            } else if (RepositoryUtils.isXMLMimeType(new MediaType(mimeType))) {
                return true;
            } else if (RepositoryUtils.isXSLMimeType((new MediaType(mimeType)))) {
                return true;
            }
        }
        return false;
    }
}

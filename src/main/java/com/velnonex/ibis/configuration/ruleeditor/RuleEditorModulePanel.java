/*
 * Edits the EDI rule of a module inside the module editor. load reads the module's properties from
 * a per-user temporary XML file into an EDIModel. It then shows either an autodetect notice or the
 * rule and its qualifiers in the target tree. On save, the target tree is written back into the
 * model and the model's properties are saved. upload generates four XML schemas into the
 * properties, optionally validates the rule, and sends the properties to the server. The model,
 * the current tree node and an MD5 snapshot are shared state; isModified and save read the model,
 * which load sets.
 */
package com.velnonex.ibis.configuration.ruleeditor;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.ModuleErrors;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.module.ModuleMD5;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.plugins.I_IBISModuleEditorPlugin;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.TreeUtil;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.WorkerUtil;
import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.plugins.edi.Rule;
import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.plugins.edi.model.EDILayout;
import com.velnonex.ibis.plugins.edi.model.EDIModel;
import com.velnonex.ibis.plugins.edi.ui.wizards.module.EDIDelimitersPanel;
import com.velnonex.ibis.plugins.edi.util.EDIUtils;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.xml.XMLSchemaGenerator;
import com.velnonex.ibis.utils.xml.XMLSchemaGeneratorFactory;

import java.awt.event.ActionEvent;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashSet;

import javax.swing.tree.TreePath;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Abstract base for module-editor rule panels; the int type is handed unchanged to
 * RuleEditorPanel.
 */
public abstract class RuleEditorModulePanel extends RuleEditorPanel
        implements I_IBISModuleEditorPlugin {

    private static final IBISTracer TRACER = IBISTracer.getTracer(RuleEditorModulePanel.class);

    /**
     * Prepended to a short rule key to form the server file name that a rule is downloaded from.
     */
    private static final String SERVER_FILE_PREFIX_EDI_RULE = "edi_rule_download@";

    /**
     * Snapshot taken in load(ModulePropertyHandler, String) through keepFrom; isModified compares
     * the model's current properties against it.
     */
    private final ModuleMD5 moduleMD5 = new ModuleMD5();

    /**
     * Set only by load(ModuleTreeNode) and returned by getCurrentModuleTreeNode.
     */
    private ModuleTreeNode currentModuleTreeNode = null;

    /**
     * Null until load runs; each load replaces it with a new EDIModel built from the given
     * properties.
     */
    private EDIModel model = null;


    public RuleEditorModulePanel(int type) {
        super(type);
        // Publishing starts disabled for this panel.
        enablePublish(false);
    }


    @Override
    public void actionPerformed(ActionEvent actionEvent) {

        if (TRACER.isDebugEnabled()) {
            TRACER.debug("actionPerformed(): actionEvent=" + actionEvent);
        }

        String sourceText = getSourceText(actionEvent);

        // A Save action is routed to the module editor panel, so the whole module is saved rather
        // than only this panel's view; every other action goes to the inherited handler.
        if ("Save".equals(sourceText)) {

            getModuleEditorPanel().actionPerformed(actionEvent);
        }
        else  {
            super.actionPerformed(actionEvent);
        }
    }


    @Override
    public void addClearTreeMenuItemToTarget() {
        // nichts machen
    }

    /**
     * Puts a validate item where the publish item would otherwise be added.
     */
    @Override
    public void addPublishOnServerMenuItemToTarget() {
        // EDI-Rule-Besonderheiten
        addValidateMenuItemToTarget();
    }


    public EDIModel getModel() {
        return model;
    }

    @Override
    public void afterUpload(ModuleTreeNode moduleTreeNode) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("afterUpload(): moduleTreeNode=" + moduleTreeNode);
        }

        // nichts machen
    }


    @Override
    public boolean copy(ModuleTreeNode moduleTreeNode, String newModuleName) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("copy(): moduleTreeNode=" + moduleTreeNode + ", newModuleName="
                    + newModuleName);
        }

        // Succeeds exactly when copyModuleProperties reports success.
        return copyModuleProperties(moduleTreeNode, newModuleName);
    }


    @Override
    public void deleteLocalWorkingFiles(ModuleTreeNode moduleTreeNode) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("deleteLocalWorkingFiles(): moduleTreeNode=" + moduleTreeNode);
        }

        deleteLocalModuleProperties(moduleTreeNode);
    }


    @Override
    public boolean download(ModuleTreeNode moduleTreeNode) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("download(): moduleTreeNode=" + moduleTreeNode);
        }

        // A non-null result from downloadModuleProperties counts as a successful download.
        return (downloadModuleProperties(moduleTreeNode) != null);
    }


    @Override
    public ModuleTreeNode getCurrentModuleTreeNode() {
        return this.currentModuleTreeNode;
    }

    @Override
    public void initializeServerSideToolBar(IBISJToolBar toolBar) {
        addStandardServerSideToolBarItems(this, toolBar);
    }

    @Override
    public void initializeToolBarInModuleEditorWizard(IBISJToolBar toolBar, boolean isEdit) {
        // The EDI-specific toolbar is added only in edit mode; the rule template tree is shown or
        // hidden and editability applied in both modes.
        if (isEdit) {
            addEDISpecialToolBar(this, toolBar);
        }

        showRuleTemplateTree(isEdit);
        setEditable(isEdit);
    }


    @Override
    public boolean isShowModuleEditorInWizard() {
        return true;
    }


    /**
     * Enables or disables every child component, then overrides the trees: the source tree is
     * always read-only, and the target tree follows isEdit.
     */
    @Override
    public void setEditable(boolean isEdit) {

        // Enable or disable all components
        ComponentUtils.setEnableComponents(this, isEdit);

        // Disable source tree
        sourceTree.setEditable(false);

        // Enable target tree if isEdit is true
        targetTree.setEditable(isEdit);

        // Select and scroll to the previously selected node of the target tree,
        // or to its root if nothing is selected

        XmlProcessingTreeNode selectedNode = targetTree.getSelectedNode();

        // With no selection, the root is used and the "/" path expanded, so the root itself
        // becomes the node that is selected and shown.
        if (selectedNode == null) {
            selectedNode = ((XmlProcessingTreeNode) targetTree.getModel().getRoot());
            TreeUtil.expandXPaths(targetTree, Collections.singletonList("/"));
        }
        
        TreePath treePath = new TreePath(selectedNode.getPath());
        TreeUtil.selectAndScrollTo(targetTree, treePath);
    }



    /**
     * Reads the module's temporary properties copy, the user tmp directory plus the module name
     * plus ".xml", and checks its format. Returns false for a null node or a node that is not a
     * module.
     */
    public static boolean isAutodetectRule(ModuleTreeNode selectedNode) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("isAutodetectRule(): on node=" + selectedNode);
        }

        if (selectedNode != null && selectedNode.isModule()) {

            ModulePropertyHandler modulePropertyHandler = new ModulePropertyHandler(
                    WorkSpace.getDirectoryUserTmp() + selectedNode.getModuleData().getModuleName()
                            + ".xml");

            if (isAutodetectRule(modulePropertyHandler)) {
                TRACER.debug("isAutodetectRule(): Node is autodetect enabled.");
                return true;
            }
        }
        TRACER.debug("Node is not autodetect enabled.");
        return false;
    }

    public static boolean isAutodetectRule(ModulePropertyHandler modulePropertyHandler) {
        // A fresh EDIModel is built on every call, so the answer reflects the handler's current
        // properties and not this panel's model field.
        EDIModel model = new EDIModel(modulePropertyHandler);
        return model.getFormat().isAUTODETECT();
    }

    @Override
    public boolean isModified() {
        // Compares the live properties against the snapshot kept at load time.
        return moduleMD5.isModified(model.getProperties());
    }

    @Override
    public void load(ModuleTreeNode moduleTreeNode) {

        if (TRACER.isDebugEnabled()) {
            TRACER.debug("load(): moduleTreeNode=" + moduleTreeNode);
        }

        currentModuleTreeNode = moduleTreeNode;
        // The undo/redo queue is cleared so undo cannot reach edits made to the previously loaded
        // module.
        clearUndoRedoQueue();

        load(getModulePropertyHandler(moduleTreeNode), moduleTreeNode.getModuleData()
                .getModuleName());
    }

    /**
     * Resolves the same local path as the static isAutodetectRule; for module "ORDERS" this is the
     * user tmp directory followed by "ORDERS.xml".
     */
    private ModulePropertyHandler getModulePropertyHandler(ModuleTreeNode moduleTreeNode) {

        // Modul lokal laden
        String moduleToLoad = WorkSpace.getDirectoryUserTmp()
                + moduleTreeNode.getModuleData().getModuleName() + ".xml";
        
        return new ModulePropertyHandler(moduleToLoad);
    }

    @Override
    public void load(ModulePropertyHandler modulePropertyHandler, String moduleName) {

        // The snapshot is taken before the model is built, so isModified reports changes made
        // after this load.
        moduleMD5.keepFrom(modulePropertyHandler);

        this.model = new EDIModel(modulePropertyHandler);

        // For autodetect formats only an information card is shown, and the method returns without
        // touching the target tree or showing the rule card.
        if (model.getFormat().isAUTODETECT()) {
            showInformationCard(getLangString("RuleEditorModulePanel.Label.Text.AutoDetectSelected"));
            return;
        }

        // Regel-Datei-Name und Regel-Daten lesen
        String ruleName = model.getRuleFileName();
        String ruleData = model.getRuleFile();

        if (TRACER.isDebugEnabled()) {
            TRACER.debug("load(): rule file= " +  ruleData);
        }

        // Regel nicht vorhanden
        if (ruleData.isEmpty()) {
            // No rule data: the target document, file name, tree and property view are all
            // cleared.
            this.targetDocument = null;
            setTargetFileName("");
            targetTree.setXml(this.targetDocument);
            showProperties(null);
        }
        // Regel hat keinen Regel-Datei-Namen
        else if (ruleName.isEmpty()) {

            // Without a file name, rule data under 100 characters is a server key. For key "K" the
            // file requested is "edi_rule_download@K". If the download yields null, or the data is
            // 100 characters or longer, nothing is loaded and the rule card is shown with the
            // target left as it was.
            if (ruleData.length() < 100) {  // short rule data is the key of the rule file on the server
                EDIRuleDownloader downloader = new EDIRuleDownloader();

                // Grab rule XML document from server based on FileName key (ruleData)
                Document doc = downloader.downloadEDIRuleFromServer(this, SERVER_FILE_PREFIX_EDI_RULE + ruleData, ruleData);

                if (doc != null) {

                    Document qDoc = null;
                    // The root's Qualifier child is detached from the rule and moved into its own
                    // document, so the tree gets the rule and its qualifiers separately.
                    Element qualifier = (Element) doc.selectSingleNode("/*/Qualifier");
                    if (qualifier != null) {
                        qualifier.detach();
                        qDoc = DocumentHelper.createDocument(qualifier);
                    }

                    // Returns here, so a successful download skips the showEDIRuleCard call at the
                    // end.
                    setDocument(doc, RuleEditorPanel.TARGET_DOC, ruleData, qDoc, false);
                    setTargetFileName(ruleData);
                    return;
                }

            }

        } else {
            // With a file name, the rule comes from the model. Its compact qualifiers are
            // stripped, because qualifiers are read separately from the model's qualifier
            // document.
            Document doc = model.getRuleDocument();
            EDIUtils.removeQualifiers(doc);            // remove compact qualifiers from the rule document
            Document qDoc = model.getRuleQualifierDocument();

            if (doc != null) {
                setDocument(doc, RuleEditorPanel.TARGET_DOC, ruleName, qDoc, false);
                setTargetFileName(ruleName);
            } else {
                // No rule document could be built: the target side is cleared as in the empty-data
                // case.
                this.targetDocument = null;
                setTargetFileName("");
                targetTree.setXml(this.targetDocument);
                showProperties(null);
            }
        }

        // Reached on every non-autodetect path except a successful server download.
        showEDIRuleCard();
    }


    @Override
    public ModuleErrors save() {

        TRACER.debug("RuleEditorModulePanel.save()");

        // Starts from the panel's validation errors. Preparing and saving each catch their own
        // exceptions, so the properties are saved even when preparing failed. All failures are
        // returned in ModuleErrors instead of thrown.
        ModuleErrors moduleErrors = validatePanel();

        try {
            preparePropertiesBeforeSaving();
        } catch (Exception e) {
            TRACER.error(e);
            moduleErrors.addException(e);
        }
        try {
            model.getProperties().save();
        } catch (Exception e) {
            TRACER.error(e);
            moduleErrors.addException(e);
        }

        return moduleErrors;
    }


    @Override
    public ModuleErrors validatePanel() {
        // Reports no errors; subclasses can override this to add checks.
        return new ModuleErrors();
    }

    @Override
    public void preparePropertiesBeforeSaving() {

        // Does nothing without a model or for autodetect formats, whose rule is not kept in the
        // tree.
        if (this.model != null && !this.model.getFormat().isAUTODETECT()) {

            // The rule is taken from the target tree, so unsaved tree edits are what gets stored.
            Document doc = targetTree.getXml();

            // No document? Nothing to save!
            if (doc == null || doc.getRootElement() == null)
                return;

            // Clear old rule and qualifier data
            model.removeRuleFile();
            // Old rule, file name and qualifier entries are removed first, so a rule without
            // qualifiers leaves no stale qualifier data behind.
            model.removeRuleFileName();
            model.removeRuleFileQualifier();

            // Qualifiers... 1:1 from target tree UI
            Document qualifier = targetTree.getEDIQualifier();
            // Qualifiers are stored twice: as a separate document and as a compact element
            // appended to the rule root. load strips that compact form again.
            if (qualifier != null) {
                model.setRuleQualifierDocument(qualifier, targetFileName);
                Element comQ = EDIUtils.convertQualifierList2Compact(qualifier.getRootElement());
                if (comQ != null) {
                    doc.getRootElement().add(comQ);
                }
            }

            // Input data for file generation
            if (targetFileName == null) {
                // A file name is generated from the rule root only when none is set, for example
                // for a rule that was never loaded from a file.
                targetFileName = createFileName(doc.getRootElement());
            }

            // Store rule model
            model.setRuleDocument(doc, targetFileName);
            model.setRuleFileName(targetFileName);

            // Take standard and layout from the rule document
            model.setEDIFormat(new EDIFormat(doc.getRootElement().attributeValue("standard")));

            // The root's "standard" and "layout" attributes become the model's format and layout,
            // so changing them in the tree changes the module's format.
            EDILayout layout = new EDILayout(doc.getRootElement().attributeValue("layout"));
            // Default delimiters are written only for non-flat layouts that have an empty segment
            // delimiter and delimiter autodetection switched off.
            model.setLayout(layout);

            // Save default delimiters for non-flat layouts if no segment delimiter is set and not autodetect
            if (! layout.isFlatLayout() && model.getSegmentDelimiter().isEmpty() && !model.isAutodetectDelimiter())
                EDIDelimitersPanel.saveDefaultDelimiters(model);
        }
    }


    // style 0: russian doll
    private Document createShortRussianDollSchema(Document ruleDocument,
                                                  Document qualifierDocument, String standard) throws VelnonexException {
        // Short tag names come from the "id" attribute; style 0 is passed to the generator
        // factory.
        return createSchemaDocument(ruleDocument, qualifierDocument, standard, true, 0);
    }

    // style 1: venetian blind
    private Document createShortVenetianBlindSchema(Document ruleDocument,
                                                    Document qualifierDocument, String standard) throws VelnonexException {
        return createSchemaDocument(ruleDocument, qualifierDocument, standard, true, 1);
    }

    private Document createLongRussianDollSchema(Document ruleDocument,
                                                 Document qualifierDocument, String standard) throws VelnonexException {
        // Long variants keep "xmlTag" as the tag name attribute.
        return createSchemaDocument(ruleDocument, qualifierDocument, standard, false, 0);
    }

    private Document createLongVenetianBlindSchema(Document ruleDocument,
                                                   Document qualifierDocument, String standard) throws VelnonexException {
        return createSchemaDocument(ruleDocument, qualifierDocument, standard, false, 1);
    }

    private Document createSchemaDocument(Document ruleDocument, Document qualifierDocument,
                                          String standard, boolean shortTag, int style) throws VelnonexException {

        // The generator factory picks the schema style. EDIFACT and EDIGAS, X12 and DATANORM
        // (matched ignoring case) get an interchange header and their enveloper rules from the
        // server. A missing enveloper is only logged at debug level, and any other standard gets
        // no header.
        XMLSchemaGenerator generator = XMLSchemaGeneratorFactory.getInstance(ruleDocument, style);

        // EDIGAS shares the EDIFACT enveloper document.
        if (standard.equalsIgnoreCase("EDIFACT") || standard.equalsIgnoreCase("EDIGAS")) {
            generator.setInterchangeHeader(true);
            Document[] docs = WorkerUtil.getDocuments("edi_enveloper_file", new String[] {"EDIFACT-ENVELOPER.xml"});

            if (docs != null && docs.length > 0) {
                generator.setEnvRules(docs[0]);
            } else if (TRACER.isDebugEnabled())
                TRACER.debug("createSchemaDocument(): EDIFACT enveloper document not found on server!");

        } else if (standard.equalsIgnoreCase("X12")) {
            generator.setInterchangeHeader(true);
            Document[] docs = WorkerUtil.getDocuments("edi_enveloper_file", new String[] {"X12-ENVELOPER.xml"});

            if (docs != null && docs.length > 0) {
                generator.setEnvRules(docs[0]);
            } else if (TRACER.isDebugEnabled())
                TRACER.debug("createSchemaDocument(): X12 enveloper document not found on server!");

        } else if (standard.equalsIgnoreCase("DATANORM")) {
            generator.setInterchangeHeader(true);
            Document[] docs = WorkerUtil.getDocuments("edi_enveloper_file", new String[] {"DATANORM-ENVELOPER.xml"});

            if (docs != null && docs.length > 0) {
                generator.setEnvRules(docs[0]);
            } else if (TRACER.isDebugEnabled())
                TRACER.debug("createSchemaDocument(): DATANORM enveloper document not found on server!");
        }

        generator.setAnnotation(false);

        // "xmlTag" is the default tag name attribute, replaced by "id" when short tags are
        // requested.
        generator.setTagNameAttribute("xmlTag");
        if (shortTag) {
            generator.setTagNameAttribute("id");
        }
        if (qualifierDocument != null) {
            generator.setQualifier(qualifierDocument);
        }

        return generator.generate();
    }

    /**
     * Records each delimiter in the set and reports true on the first repeat. An empty delimiter
     * never conflicts and is not recorded. With the set {"+"}: "+" gives true, ":" is added and
     * gives false, "" gives false.
     */
    private boolean canNotStoreDelimiter(HashSet<String> delimiterSet, String delimiter) {
        if (delimiter.equals("")) {
            return false;
        } else if (delimiterSet.contains(delimiter)) {
            return true;
        } else {
            delimiterSet.add(delimiter);
            return false;
        }
    }

    @Override
    public boolean upload(ModuleTreeNode moduleTreeNode, String group) {

        if (TRACER.isInfoEnabled()) {
            TRACER.debug("upload(): moduleTreeNode=" + moduleTreeNode + ", userGroup="
                    + group);
        }

        // Builds its own model from the temporary file; this local variable hides the panel's
        // model field.
        EDIModel model = new EDIModel(getModulePropertyHandler(moduleTreeNode));

        // Schemas are generated and the properties saved before any check below, so the local file
        // holds the schemas even if the upload is later refused.
        prepareModuleForPublish(model);

        String moduleName = moduleTreeNode.getModuleData().getModuleName();
        String moduleFileName = WorkSpace.getModulePropertiesFilePath(moduleName);
        String pluginName = moduleTreeNode.getPluginName();

        // Autodetect rules of the two EDI adapter plugins upload only their pretty-printed
        // properties. They are refused when two delimiters are equal and skip the rule validation
        // and raw file upload below.
        if (isEDIPlugin(pluginName) && isAutodetectRule(moduleTreeNode)) {
            String errorTitle = IBISUtilsHandler.getErrorLangString("REUploadErrorMessageTitle");
            try {
                String moduleProperties = XmlUtil.serializePretty(XmlUtil
                        .getDocument(new FileInputStream(moduleFileName)));
                if (isNotValidateEDIDelimiters(new IBISPropertyHandler(new StringReader(
                        moduleProperties)))) {
                    IBISMessage message = IBISMessage.getInstance();
                    message.showErrorByKey(errorTitle, "DuplicateDelimiterNotAllowed");
                    return false;
                }
                uploadModuleProperties(moduleName, moduleProperties, group);
                return true;
            } catch (FileNotFoundException | VelnonexException e) {
                IBISMessage message = IBISMessage.getInstance();
                message.showErrorByKey(this, errorTitle, e);
                TRACER.error("upload(): Could not publish the module properties.", e);
                return false;
            }
        }

        // When validation is on, the rule and its qualifiers are checked against the repository
        // schema chosen by the rule's layout and standard. An invalid rule stops the upload.
        if (validateBeforeUpload) {

            Document ruleDocument = model.getRuleDocument();
            String ruleLayout = getRuleLayout(ruleDocument);
            String ruleStandard = getRuleStandard(ruleDocument);

            boolean isValidate = validateQualifierAndRuleDocument(ruleDocument,
                    model.getRuleQualifierDocument(),
                    getRepositorySchemaPath(ruleLayout, ruleStandard), moduleName);

            if (!isValidate) {
                return false; // Should not upload when ruleDocument is invalid.
            }
        }

        String fileName = moduleTreeNode.getModuleData().getModuleName() + ".xml";

        I_IBISClientInterface client = IBISClient.getInstance();

        try {

            // The temporary properties file is sent uncompressed under the name "<module>.xml###"
            // followed by the client UID. The object type is derived from the user group.
            client.uploadFileUncompressed(CurrentUser.getName(), fileName + "###"
                    + CurrentUser.getClientUID(), ModuleHelper.getObjectType4Properties(group),
                    new FileInputStream((WorkSpace.getDirectoryUserTmp() + fileName)));
            return true;
        } catch (Exception ex) {

            // Any upload failure is reported to the user and turned into false.
            IBISMessage.getInstance().showErrorByKey("ErrorDuringXSLTUpload", ex);
            return false;
        }
    }

    /**
     * Return ruleStandard that is defined in the root-element
     *
     * @param ruleDocument the rule document
     * @return ruleStandard, or an empty string if none is defined
     */
    private String getRuleStandard(Document ruleDocument) {
        // Get the ruleStandard
        if (ruleDocument != null) {
            Element rootElement = ruleDocument.getRootElement();
            if (rootElement != null) {
                return rootElement.attributeValue("standard", "");
            }
        }
        // Missing ruleStandard
        return "";
    }

    /**
     * Matches only these two exact plugin names, case included.
     */
    private boolean isEDIPlugin(String pluginName) {
        return pluginName.equals("EDI-XML Adapter") || pluginName.equals("XML-EDI Adapter");
    }

    private void prepareModuleForPublish(EDIModel model) {

        // Autodetect modules get no schemas. A missing rule document or root leaves the model
        // unchanged and unsaved.
        if (!model.getFormat().isAUTODETECT()) {

            Document doc = model.getRuleDocument();

            // No document? Nothing to save!
            if (doc == null || doc.getRootElement() == null)
                return;

            Document qualifier = model.getRuleQualifierDocument();

            // Generate the schemas and store them in the model
            saveSchemaToModel(doc, qualifier, model);
        }
    }

    /**
     * Builds all four schema variants under one file name derived from the rule root. Old
     * generated schemas are removed only after all four succeed. The properties are saved in
     * finally, so a generation error still saves the file, with the earlier schemas still in it.
     */
    private void saveSchemaToModel(Document ruleDocument, Document qualifier, EDIModel model) {

        try {
            // Here the standard is parsed by Rule from the serialized document, unlike
            // getRuleStandard, which reads the root attribute.
            String standard = getStandardFromRuleDocument(ruleDocument);

            Document shortRDSchema = createShortRussianDollSchema(ruleDocument, qualifier,
                    standard);
            Document shortVBSchema = createShortVenetianBlindSchema(ruleDocument, qualifier,
                    standard);
            Document longRDSchema = createLongRussianDollSchema(ruleDocument, qualifier, standard);
            Document longVBSchema = createLongVenetianBlindSchema(ruleDocument, qualifier, standard);

            EDIRuleNameGenerator generator = new EDIRuleNameGenerator();
            String targetSchemaFileName = generator.createSchemaFileName(ruleDocument
                    .getRootElement());

            model.removeGenerateSchema();

            model.setShortRussianDollSchema(shortRDSchema, targetSchemaFileName);
            model.setShortVenetianBlindSchema(shortVBSchema, targetSchemaFileName);
            model.setLongRussianDollSchema(longRDSchema, targetSchemaFileName);
            model.setLongVenetianBlindSchema(longVBSchema, targetSchemaFileName);

        } catch (VelnonexException e) {
            IBISMessage.getInstance().showErrorStackTrace(this, e);
        } finally {
            model.getProperties().save();
        }
    }

    private String getStandardFromRuleDocument(Document ruleDocument) {
        InputStream is = null;
        String standard = "";
        try {
            is = XmlUtil.documentToInputStream(ruleDocument);
            standard = new Rule(is).getStandard();
        } finally {
            // The stream is closed even when parsing throws.
            FileUtil.close(is);
        }
        return standard;
    }

    private boolean isNotValidateEDIDelimiters(IBISPropertyHandler properties) {

        EDIModel ediModel = new EDIModel(properties);

        // Six delimiters are checked in a fixed order, and the first repeat returns true. For
        // example, an element delimiter ":" and a composite delimiter ":" fail at the composite
        // check. Empty delimiters are ignored.
        HashSet<String> delimiterSet = new HashSet<String>();

        if (canNotStoreDelimiter(delimiterSet, ediModel.getFormatDelimiter()))
            return true;
        if (canNotStoreDelimiter(delimiterSet, ediModel.getSegmentDelimiter()))
            return true;
        if (canNotStoreDelimiter(delimiterSet, ediModel.getElementDelimiter()))
            return true;
        if (canNotStoreDelimiter(delimiterSet, ediModel.getCompositeElementDelimiter()))
            return true;
        if (canNotStoreDelimiter(delimiterSet, ediModel.getDecimalDelimiter()))
            return true;
        if (canNotStoreDelimiter(delimiterSet, ediModel.getEscapeDelimiter()))
            return true;

        return false;
    }
}

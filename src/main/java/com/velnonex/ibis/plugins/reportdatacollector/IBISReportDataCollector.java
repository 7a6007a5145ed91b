/*
 * Produces the data for a report: it reads option properties, picks the workflows to include,
 * draws their diagrams and selected module panels into PNG files, and writes an XML report
 * document that refers to those files. execute sets the option flags and parsedIWorkflows first,
 * because generateWorkflowImages and the helpers under it read them. The drawing helpers fill
 * generatedImagesMap (image keys to file paths) and drawModels, and XMLReportGenerator then
 * receives both maps through XMLReportConfiguration. cancelExecution sets a flag that the image
 * loops check, so a run can stop part-way and keep the images it has already written.
 */
package com.velnonex.ibis.plugins.reportdatacollector;

import com.velnonex.ibis.configuration.ui.util.ImageHelper;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.reportdatacollector.imagerender.ImageRenderUtil;
import com.velnonex.ibis.plugins.reportdatacollector.imagerender.RuleTreeImageRenderer;
import com.velnonex.ibis.plugins.reportdatacollector.imagerender.TaskGeneratorImageRenderer;
import com.velnonex.ibis.plugins.reportdatacollector.imagerender.TechnicalWorkflowImageRenderer;
import com.velnonex.ibis.plugins.reportdatacollector.imagerender.WSConnectorMethodTreeImageRenderer;
import com.velnonex.ibis.plugins.reportdatacollector.imagerender.WSConnectorWSDLImageRenderer;
import com.velnonex.ibis.plugins.reportdatacollector.imagerender.XSLTConverterImageRenderer;
import com.velnonex.ibis.plugins.reportdatacollector.xml.XMLReportConfiguration;
import com.velnonex.ibis.plugins.reportdatacollector.xml.XMLReportGenerator;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.utils.IBISWorkflowXMLWriter;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XMLProcessorUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.DefaultWorkflows;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.io.DefaultWorkflowsReader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.DOMReader;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Runs as an IBIS plugin. Each run goes through execute; the maps and flags below carry state
 * between the image helpers during that run.
 */
public class IBISReportDataCollector implements I_IBISPluginInterface {
    static final IBISTracer Tracer = IBISTracer.getTracer(IBISReportDataCollector.class);

    /**
     * Placed between the lower-cased workflow name and the slice counter in workflow image file
     * names.
     */
    public static final String PICTURE = "picture";

    public static final String PNG_FILE_ENDING = ".png";

    //xsl forms
    public static final String INPUT_FORM_SUFFIX = "@@@input.xsl";

    //taskgenerator forms
    public static final String PANEL = "panel";

    //XSLT converter
    public static final String XSLTCONVERTER_PICTURETAG = "XSLTConverterPicture";

    //WebserviceConnector (methodtree)
    public static final String WEBSERVICECONNECTOR_METHODTREE_PICTURETAG = "WebserviceConnectorMethodTreePicture";

    //WebserviceConnector (wsdl)
    public static final String WEBSERVICECONNECTOR_WSDL_PICTURETAG = "WebserviceConnectorWSDLPicture";

    //Rule Editor
    public static final String RULEEDITOR_PICTURETAG = "RuleEditorPicture";

    //Formular Artefact
    public static final String FORMULAR_PICTURETAG = "FormularPicture";

    private final Hashtable<String, String> generatedImagesMap = new Hashtable<String, String>();

    private final Hashtable<String, DrawModel> drawModels = new Hashtable<String, DrawModel>();

    /**
     * Set from BWPicture in execute; shouldGenerateWorkflowImage reads it for the five business
     * diagram types.
     */
    private boolean addBusinessWorkflowImages;

    /**
     * Set from TWPicture; gates technical workflow images and is also passed on to the report
     * configuration.
     */
    private boolean addTechnicalWorkflowImages;

    /**
     * Set from TWForms; when true, module images are drawn for every workflow that got a picture,
     * whatever its type.
     */
    private boolean addTechnicalModuleImages;

    /**
     * Checked at the top of each image loop and before each slice; nothing in this class sets it
     * back to false.
     */
    private boolean cancelExecution = false;

    /**
     * One I_Workflows set per workflow owner (user), built from every active or head workflow, not
     * only the selected ones.
     */
    private Hashtable<String, I_Workflows> parsedIWorkflows;

    /**
     * Height in pixels of each slice that renderAndAddModuleImage cuts from a tall module panel.
     */
    public static final int MODULE_IMAGE_MAX_HEIGHT = 1200;

    /**
     * Returns null when the module has no name. Otherwise a head-version module gets the latest
     * properties, and any other module gets the properties stored for its exact version.
     */
    public static IBISPropertyHandler getModuleProperties(WorkflowModuleData aModule) {
        ModelDataFacade mdf = IBISCore.getAACModelDataFacade();
        IBISPropertyHandler handler = null;

        if (StringUtil.isNotSet(aModule.getModuleName())) {
            return null;
        }
        // get latest version if module in head version
        if (aModule.isHeadVersion()) {
            handler = mdf.getModuleProperties(aModule.getModuleNameObject());

        } else {
            handler = mdf.getModulePropertiesForVersion(aModule.getModuleNameObject(), aModule.getVersion(), true);
        }

        return handler;
    }

    /**
     * Only sets the flag, so loops stop at their next check and files already written stay on disk
     * and in the map.
     */
    public void cancelExecution() {
        cancelExecution = true;
    }

    /**
     * Order matters: options are read, the image directory is settled, all workflows are parsed
     * into parsedIWorkflows, images are drawn, and only then is the report built from the filled
     * maps.
     */
    @Override
    public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages,
        OutputStream[] propertyOutputMessages) throws VelnonexException {
        Tracer.debug(" IBISReportDataCollector() execute: ");

        if (inputMessages == null || inputMessages.length == 0 || inputMessages[0] == null) {
            throw new VelnonexException("MissingInputMessage");
        }
        if (outputMessages == null || outputMessages.length == 0 || outputMessages[0] == null) {
            throw new VelnonexException("MissingOutputMessage");
        }

        // The earlier null checks allow more than one input stream, so this rejects every count
        // except exactly one.
        if (inputMessages.length != 1) {
            throw new VelnonexException("OnlyOneInputMessageSupported");
        }

        // propertyMessages[0] holds the report options read below, and propertyMessages[1] holds
        // the properties that carry ISModuleName.
        IBISPropertyHandler propertyHandler = new IBISPropertyHandler(propertyMessages[0]);
        Properties props = new IBISPropertyHandler(propertyMessages[1]).toProperties();
        String moduleName = props.getProperty("ISModuleName");
        String moduleOwner = "";
        // The owner comes from the module's data when ISModuleName names a known module; an
        // explicit moduleOwner option at 161 overrides it.
        if (moduleName != null) {
            GlobalModuleData module = ServerComponentRegistry.getInstance().getWorkflowEngine().getModuleData(moduleName);
            if (module != null) {
                moduleOwner = module.getUser();
            }
        }
        if (propertyHandler.getProperty("moduleOwner") != null) {
            moduleOwner = propertyHandler.getProperty("moduleOwner");
        }

        // Introduction text
        String introductionText = propertyHandler.getProperty("IntroductionText");
        // Title for the generated document
        String documentTitle = propertyHandler.getProperty("DocumentTitle");

        // clear map with generated images
        generatedImagesMap.clear();

        // trace time
        long startTime = 0;
        // startTime is only taken when debug tracing is on, which is the same condition that
        // guards the elapsed-time trace at the end.
        if (Tracer.isDebugEnabled()) {
            startTime = System.currentTimeMillis();
        }

        try {
            boolean addBusinessLinkedWorkflows = propertyHandler.getBoolProperty("BWLinkedWorkflows");
            boolean addBusinessModuleList = propertyHandler.getBoolProperty("BWModuleList");
            addBusinessWorkflowImages = propertyHandler.getBoolProperty("BWPicture");
            addTechnicalWorkflowImages = propertyHandler.getBoolProperty("TWPicture");
            boolean addTechnicalModuleList = propertyHandler.getBoolProperty("TWModuleList");
            addTechnicalModuleImages = propertyHandler.getBoolProperty("TWForms");

            //language
            String reportLanguage = propertyHandler.getProperty("Language");
            // Falls back to "default" when no diagram language is given, while the report language
            // may be null.
            String diagramLanguage = propertyHandler.getProperty("DiagramsLanguage", "default");

            // Drop shadows default to on; rotation and slicing default to off, which means they
            // run unless these options are set.
            boolean drawDropShadow = propertyHandler.getBoolProperty("DrawDropShadow", true);
            boolean skipImageRotation = propertyHandler.getBoolProperty("SkipImageRotation");
            boolean skipImageSlicing = propertyHandler.getBoolProperty("SkipImageSlicing");

            // Store image directory, if no specific directory is given, set to IBIS temp directory
            String imageDir = propertyHandler.getProperty("ImagePath");


            Tracer.log("lang: " + reportLanguage);
            Tracer.log("diagrams lang:" + diagramLanguage);

            // Check image path, if specific path is given
            if (StringUtil.isSet(imageDir)) {
                // Separators are normalised before validation, so a path written with the other
                // platform's separator still resolves.
                imageDir = convertPathDelimiters(imageDir);
                imageDir = validateImageDirectory(imageDir);
            } else {
                // With no ImagePath option, images go to the IBIS temp directory, which is not
                // validated or created here.
                imageDir = IBISController.getIBISTempDirectory();
            }

            WorkflowCollector collector = new WorkflowCollector();
            // The second argument tells the collector whether business workflows linked from the
            // selected ones are added to the list.
            List<WorkflowData> workflows = collector.getSelectedWorkflows(propertyHandler, addBusinessLinkedWorkflows);

            IBISWorkflowEngine workFlowEngine = IBISController.getInstance().getWorkflowEngine();

            // All active or head workflows are parsed, so a selected workflow and any workflow its
            // diagram refers to can be found in the shared store.
            Vector<WorkflowData> workflowData = workFlowEngine.getAllActiveOrHeadWorkflows();
            parsedIWorkflows = convertToIWorkflows(workflowData);
            ImageRenderUtil.initServerWorkflowsDataStore(parsedIWorkflows);

            // Must run before the configuration is built, because generatedImagesMap and
            // drawModels are passed to it by reference and are only filled here.
            generateWorkflowImages(workflows, diagramLanguage, drawDropShadow, skipImageRotation, skipImageSlicing, imageDir);

            XMLReportConfiguration xmlReportConfiguration = new XMLReportConfiguration(workflows, reportLanguage, generatedImagesMap,
                moduleOwner, addTechnicalWorkflowImages, introductionText, documentTitle, addBusinessModuleList, addTechnicalModuleList,
                drawModels, diagramLanguage, parsedIWorkflows);

            XMLReportGenerator xmlReportGenerator = new XMLReportGenerator(xmlReportConfiguration);

            Document doc = xmlReportGenerator.generateReportDocument();

            // write to output stream
            OutputFormat outFormat = XmlUtil.createPrettyPrintFormatUTF8(false);
            // The report is written pretty-printed in UTF-8 to the first output stream; the stream
            // is flushed but not closed here.
            XMLWriter writer = new XMLWriter(outputMessages[0], outFormat);
            writer.write(doc);
            writer.flush();
        } catch (Exception ex) {
            // Every failure in the block, including the image-directory errors from
            // validateImageDirectory, reaches the caller wrapped as InternalPluginError.
            Tracer.log(ex);
            throw new VelnonexException("InternalPluginError", ex, "Report Data Collector");
        }

        if (Tracer.isDebugEnabled()) {
            Tracer.debug("execute: Time for execute " + (System.currentTimeMillis() - startTime) + " milliseconds");
        }
    }

    /**
     * Turns every separator of the other style into this platform's: on Windows "C:/rep/img"
     * becomes "C:\rep\img", and elsewhere "rep\img" becomes "rep/img".
     */
    private String convertPathDelimiters(String dirPath) {
        if ("\\".equals(File.separator)) {
            dirPath = dirPath.replace('/', '\\');
        } else {
            dirPath = dirPath.replace('\\', '/');
        }
        return dirPath;
    }

    /**
     * Returns the directory as a path string, creating it and any missing parents if needed. Each
     * failure maps to its own message key: an existing directory that is not writable, or a denied
     * create, gives AccessDenied; a malformed path gives InvalidPath; any other error gives the
     * general key.
     */
    private String validateImageDirectory(String imageDir) throws VelnonexException {
        try {
            Path dirPath = Paths.get(imageDir);
            // a directory that does not exist yet is created below
            if (dirPath.toFile().exists() && !Files.isWritable(dirPath)) {
                throw new AccessDeniedException(dirPath.toString());
            }

            if (!dirPath.toFile().exists()) {
                dirPath = Files.createDirectories(dirPath);
            }

            return dirPath.toString();
        } catch (AccessDeniedException ex) {
            Tracer.log(ex);
            throw new VelnonexException("ReportDataCollectorErrorImageDirectoryAccessDenied", ex);
        } catch (InvalidPathException ex) {
            Tracer.log(ex);
            throw new VelnonexException("ReportDataCollectorErrorImageDirectoryInvalidPath", ex);
        } catch (Exception ex) {
            Tracer.log(ex);
            throw new VelnonexException("ReportDataCollectorErrorImageDirectoryError", ex);
        }

    }

    /**
     * Fails fast when the render engines cannot start, and sets the drop-shadow workspace option
     * only when they can. It then draws each listed workflow whose type and flags allow it,
     * stopping early on cancel.
     */
    private void generateWorkflowImages(List<WorkflowData> workflows, String diagramLanguage, boolean drawDropShadow, boolean skipImageRotation, boolean skipImageSlicing, String imageDir) throws VelnonexException {
        Tracer.log("generateImages");
        // init graphics environment

        if (!ImageRenderUtil.initRenderEngines()) {
            // This branch always throws. It opens plugin.xml, or plugin.xml.bak when plugin.xml is
            // absent, only to decide which error key to report: if neither can be opened the
            // missing-file key is used, otherwise the graphics-environment key.
            FileInputStream fis = null;
            try {
                // just retrieve the plugin.xml to test whether the file is readable
                File ibisConfig = new File(IBISController.getIBISConfDirectory(), "plugin.xml");
                if (!ibisConfig.exists()) {
                    ibisConfig = new File(IBISController.getIBISConfDirectory(), "plugin.xml.bak");
                }
                fis = new FileInputStream(ibisConfig);
            } catch (Exception ex) {
                throw new VelnonexException("ReportDataCollectorErrorPluginXmlBakFileMissing");
            } finally {
                IOUtils.closeQuietly(fis);
            }

            Tracer.log("Problems with rendering, skipping picture generation");
            throw new VelnonexException("ReportDataCollectorErrorInitGraphicEnviroment");
        } else {
            WorkSpace.setBooleanProperty(WorkbenchDiagramDesignerOptions.DrawDropShadows, drawDropShadow);
        }

        //generate workflow images and store them into the Map
        for (int i = 0; i < workflows.size(); i++) {
            if (cancelExecution) {
                break;
            }
            WorkflowData workflowData = workflows.get(i);
            Tracer.log("Workflow:" + workflowData.getWorkflowType() + "." + workflowData.getWorkflowName() + "."
                + workflowData.getVersion());
            String user = workflowData.getUser();
            // Workflows of types not listed in shouldGenerateWorkflowImage are skipped, and so are
            // their module images.
            if (shouldGenerateWorkflowImage(workflowData)) {
                generateWorkflowImage(diagramLanguage, skipImageRotation, skipImageSlicing, imageDir, workflowData, user);
            }
        }
    }

    /**
     * Looks up the owner's parsed set and draws each workflow in it whose name matches, ignoring
     * case. It then draws module images once for this WorkflowData when TWForms is on.
     */
    private void generateWorkflowImage(String diagramLanguage, boolean skipImageRotation, boolean skipImageSlicing, String imageDir, WorkflowData workflowData, String user) {
        I_Workflows iWorkflows = parsedIWorkflows.get(user);
        Collection<I_Workflow> workflowList = iWorkflows.getWorkflows();

        for (I_Workflow workflow : workflowList) {
            if (workflow.getName().equalsIgnoreCase(workflowData.getWorkflowName())) {
                prepareWorkflowPicture(diagramLanguage, skipImageRotation, skipImageSlicing, imageDir, workflowData, iWorkflows, workflow);
            }
        }
        //module pictures
        if (addTechnicalModuleImages) {
            generateModuleImages(workflowData, imageDir);
        }
    }

    /**
     * Technical workflows use the technical renderer. Every other type goes through
     * ProcessReferenceHelper, whose result list gives the image at index 0 and the DrawModel at
     * index 3. The full rotate-and-slice path runs only when neither skip option is set; if either
     * is set, the other path runs.
     */
    private void prepareWorkflowPicture(String diagramLanguage, boolean skipImageRotation, boolean skipImageSlicing, String imageDir, WorkflowData workflowData, I_Workflows iWorkflows, I_Workflow workflow) {
        BufferedImage img;
        if (workflowData.getWorkflowType().equalsIgnoreCase("technical")) {
            //TECHNICAL WORKFLOWS
            TechnicalWorkflowImageRenderer renderer = new TechnicalWorkflowImageRenderer();
            img = renderer.render(workflow, false);

        } else {
            //BUSINESS WORKFLOWS
            ProcessReferenceHelper processReferenceHelper = new ProcessReferenceHelper();
            List<Object> imgData = processReferenceHelper.getBufferedWorkflowImage(workflow, diagramLanguage, null, iWorkflows);
            img = (BufferedImage) imgData.get(0);
            drawModels.put(workflow.getName() + "@@@" + workflow.getVersion(), (DrawModel) imgData.get(3));
        }

        // A null image leaves no map entry, so the report has no picture for this workflow.
        if (null != img) {
            if (!skipImageRotation && !skipImageSlicing) {
                prepareAndAddWorkflowPicture(img, workflowData, workflow, imageDir);
            } else {
                prepareAndAddWorkflowPictureWithoutRotationOrSlicing(img, workflowData, workflow, skipImageRotation, skipImageSlicing, imageDir);
            }

        }
    }

    /**
     * Type names are compared ignoring case. "technical" needs TWPicture; systemdiagram, bpd,
     * organigram, constraintsdiagram and processmap need BWPicture; any other type yields false.
     */
    private boolean shouldGenerateWorkflowImage(WorkflowData workflowData) {
        return ((workflowData.getWorkflowType().equalsIgnoreCase("technical")) && addTechnicalWorkflowImages)
            || ((workflowData.getWorkflowType().equalsIgnoreCase("systemdiagram"))
                && addBusinessWorkflowImages)
            || ((workflowData.getWorkflowType().equalsIgnoreCase("bpd"))
                && addBusinessWorkflowImages)
            || ((workflowData.getWorkflowType().equalsIgnoreCase("organigram"))
                && addBusinessWorkflowImages)
            || ((workflowData.getWorkflowType().equalsIgnoreCase("constraintsdiagram"))
                && addBusinessWorkflowImages)
            || ((workflowData.getWorkflowType().equalsIgnoreCase("processmap"))
                && addBusinessWorkflowImages);
    }

    /**
     * The name uses only the lower-cased workflow name and the counter: imageDir "/tmp/rep",
     * workflow "Order" and counter 2 give "/tmp/rep/orderpicture2.png", made absolute.
     */
    private String getWorkflowImageFileName(WorkflowData workflowData, int counter, String imageDir) {
        StringBuilder builder = new StringBuilder();
        builder.append(imageDir);
        builder.append(File.separator);
        builder.append(workflowData.getWorkflowName().toLowerCase());
        builder.append(PICTURE);
        builder.append(counter);
        builder.append(PNG_FILE_ENDING);
        return new File(builder.toString()).getAbsolutePath();

    }

    /**
     * Modules whose properties cannot be resolved (no name) are skipped. After a cancel, the
     * remaining iterations do nothing.
     */
    private void generateModuleImages(WorkflowData workflowData, String imageDir) {
        Vector<WorkflowModuleData> moduleList = workflowData.getModuleList();

        for (int j = 0; j < moduleList.size(); j++) {
            if (!cancelExecution) {
                WorkflowModuleData moduleData = moduleList.elementAt(j);
                IBISPropertyHandler props = getModuleProperties(moduleData);
                if (props != null) {
                    generateModuleImage(workflowData, imageDir, moduleData, props);
                }
            }
        }
    }

    /**
     * Picks the drawing by plugin name, ignoring case. Web service modules are drawn only when
     * they are listener connectors, as a method tree followed by a WSDL view. Any exception is
     * logged and swallowed, so one failing module does not abort the report, though a failing
     * method tree also skips that module's WSDL image.
     */
    private void generateModuleImage(WorkflowData workflowData, String imageDir, WorkflowModuleData moduleData, IBISPropertyHandler props) {
        try {
            // Task Generator Form
            if (moduleData.getPluginName().equalsIgnoreCase("Task Generator")) {

                generateTaskGeneratorImages(props, workflowData, moduleData, imageDir);
            }

            //XSLT Converter
            if (moduleData.getPluginName().equalsIgnoreCase("XSLT Converter")) {
                generateXLSTConverterImages(props, workflowData, moduleData, imageDir);
            }

            // WebService Connector
            if (moduleData.getPluginName().equalsIgnoreCase("Web Services Connector")
                || moduleData.getPluginName().equalsIgnoreCase("Receive")
                || moduleData.getPluginName().equalsIgnoreCase("OnMessage")
                || moduleData.getPluginName().equalsIgnoreCase("Invoke")) {

                if (moduleData.getIsListenerConnector()) {
                    generateWebServiceConnectorMethodTreeImage(props, workflowData, moduleData, imageDir);

                    generateWebServiceConnectorWSDLImage(props, workflowData, moduleData, imageDir);
                }
            }

            //Rule Editor
            if (moduleData.getPluginName().equalsIgnoreCase("EDI-XML Adapter")
                || moduleData.getPluginName().equalsIgnoreCase("XML-EDI Adapter")
                || moduleData.getPluginName().equalsIgnoreCase("Flat-XML Adapter")
                || moduleData.getPluginName().equalsIgnoreCase("XML-Flat Adapter")) {

                generateRuleTreeImage(props, workflowData, moduleData, imageDir);

            }
        } catch (Exception ex) {
            Tracer.log(ex);
        }
    }

    /**
     * The panel is sliced at width 823 into slices of at most MODULE_IMAGE_MAX_HEIGHT pixels.
     */
    private void generateXLSTConverterImages(IBISPropertyHandler props, WorkflowData workflowData, WorkflowModuleData moduleData, String imageDir)
        throws FileNotFoundException, DocumentException {
        XSLTConverterImageRenderer renderer = new XSLTConverterImageRenderer();
        JComponent panel = renderer.render(props, workflowData, moduleData);
        //generate images with shrink
        renderAndAddModuleImage(panel, 823, MODULE_IMAGE_MAX_HEIGHT, XSLTCONVERTER_PICTURETAG, workflowData, moduleData, imageDir);

    }

    /**
     * Only modules whose Action property equals "Form", ignoring case, are drawn. The XSL form
     * from the xsl.input property is parsed and rendered into one image per panel, and each panel
     * file name is built from the counter-0 FormularPicture name.
     */
    private void generateTaskGeneratorImages(IBISPropertyHandler props, WorkflowData workflowData, WorkflowModuleData moduleData, String imageDir) {
        if (props.getProperty("Action").equalsIgnoreCase("Form")) {
            try {
                String pictureFileName = getModuleImageFileNameCustom(workflowData, moduleData, FORMULAR_PICTURETAG, 0, imageDir);

                //generate Form
                SAXReader myReader = XMLProcessorUtil.getSaxReader();
                String panelScript = props.getProperty("xsl.input");
                Document formXSLDoc = myReader.read(new StringReader(panelScript));

                TaskGeneratorImageRenderer renderer = new TaskGeneratorImageRenderer();
                List<BufferedImage> images = renderer.generateFormImages(formXSLDoc);

                if (images != null) {
                    for (int k = 0; k < images.size(); k++) {
                        generateTaskGeneratorImage(moduleData, pictureFileName, images, k);
                    }
                }
            } catch (Exception ex) {
                Tracer.log(ex);
            }
        }

    }

    private void generateTaskGeneratorImage(WorkflowModuleData moduleData, String pictureFileName, List<BufferedImage> images, int k) {
        BufferedImage image = images.get(k);
        String fileNameWithPanelNumber = pictureFileName + "@@@" + PANEL + "." + k + PNG_FILE_ENDING;
        File file = new File(fileNameWithPanelNumber);
        fileNameWithPanelNumber = file.getAbsolutePath();
        Tracer.log("FormfilenamePanel:" + fileNameWithPanelNumber);
        if (image != null && ImageHelper.encodeAndWritePNGImage(image, fileNameWithPanelNumber)) {
            generatedImagesMap.put(
                moduleData.getModuleNameObject().getName() + "@@@" + moduleData.getVersion() + "@@@" + k, fileNameWithPanelNumber);
        }
    }

    /**
     * Groups workflows by owner. Each WorkflowData is written as a single-workflow W3C document,
     * converted to dom4j and read back, and every workflow read is added to that owner's set. A
     * workflow that fails to read is logged and left out, but its owner's set is still created.
     */
    protected Hashtable<String, I_Workflows> convertToIWorkflows(Vector<WorkflowData> workflows) {
        Hashtable<String, I_Workflows> result = new Hashtable<String, I_Workflows>();
        for (WorkflowData workflowData : workflows) {
            String user = workflowData.getUser();
            I_Workflows iWorkflows = result.get(user);
            if (iWorkflows == null) {
                iWorkflows = new DefaultWorkflows();
                result.put(user, iWorkflows);
            }

            org.w3c.dom.Document workflowDocument = IBISWorkflowXMLWriter.writeWithSingleWorkflow(workflowData);
            DOMReader domReader = new DOMReader();
            Document dom4jDoc = domReader.read(workflowDocument);
            DefaultWorkflowsReader reader = new DefaultWorkflowsReader();
            try {
                I_Workflows read = reader.read(dom4jDoc.getRootElement());
                Collection<I_Workflow> readWorkflows = read.getWorkflows();
                for (I_Workflow readWorkflow : readWorkflows) {
                    iWorkflows.addFreeWorkflow(readWorkflow);
                }
            } catch (VelnonexException e) {
                Tracer.log(e);
            }
        }

        return result;
    }

    /**
     * WSDL view of a listener connector, sliced at width 800.
     */
    private void generateWebServiceConnectorWSDLImage(IBISPropertyHandler props, WorkflowData workflowData, WorkflowModuleData moduleData,
        String imageDir) throws Exception {
        WSConnectorWSDLImageRenderer renderer = new WSConnectorWSDLImageRenderer();
        JComponent panel = renderer.render(props, workflowData, moduleData);
        //generate images with shrink
        renderAndAddModuleImage(panel, 800, MODULE_IMAGE_MAX_HEIGHT, WEBSERVICECONNECTOR_WSDL_PICTURETAG, workflowData, moduleData,
            imageDir);
    }

    /**
     * Method tree of a listener connector, sliced at width 800; drawn before the WSDL view.
     */
    private void generateWebServiceConnectorMethodTreeImage(IBISPropertyHandler props, WorkflowData workflowData,
        WorkflowModuleData moduleData, String imageDir) throws Exception {
        WSConnectorMethodTreeImageRenderer renderer = new WSConnectorMethodTreeImageRenderer();
        JComponent panel = renderer.render(props, workflowData, moduleData);
        //generate images with shrink
        renderAndAddModuleImage(panel, 800, MODULE_IMAGE_MAX_HEIGHT, WEBSERVICECONNECTOR_METHODTREE_PICTURETAG, workflowData,
            moduleData, imageDir);
    }

    /**
     * Rule tree for the EDI and flat-file adapters, sliced at width 800.
     */
    private void generateRuleTreeImage(IBISPropertyHandler props, WorkflowData workflowData, WorkflowModuleData moduleData, String imageDir)
        throws Exception {
        RuleTreeImageRenderer renderer = new RuleTreeImageRenderer();
        JComponent panel = renderer.render(props, workflowData, moduleData);
        //generate images with shrink
        renderAndAddModuleImage(panel, 800, MODULE_IMAGE_MAX_HEIGHT, RULEEDITOR_PICTURETAG, workflowData, moduleData, imageDir);
    }

    /**
     * @param panel
     *        the panelobject which contains the artefact
     * @param width
     *        maximum width of the panel
     * @param maxheight
     *        maximum height of every split panel
     * @param tagname
     *        the name of the image to be stored
     * @param workflowData
     * @param moduleData
     * @param imageDir
     */
    private void renderAndAddModuleImage(JComponent panel, int width, int maxheight, String tagname, WorkflowData workflowData,
        WorkflowModuleData moduleData, String imageDir) {
        // Paints the panel into horizontal bands that are maxheight tall, plus a shorter last
        // band, and writes each band as a PNG. Each file path is added to generatedImagesMap as
        // both key and value.
        Tracer.log("enter generateAndAddModulePicture");
        // break the execution if execution was cancelled by the user
        if (cancelExecution) {
            return;
        }
        // The counter-0 path is the marker for this workflow, module, version and tag, so the same
        // panel is sliced only once per run.
        String imageFileName = getModuleImageFileNameCustom(workflowData, moduleData, tagname, 0, imageDir);
        // return if images are already generated
        if (generatedImagesMap.get(imageFileName) != null) {
            Tracer.log("skip generation of " + imageFileName);
            return;
        }
        // The division is integer division before the 0.5 is added. Height 3000 with max 1200
        // gives round(2.5) = 3, so two full bands and a last band of 600. Height 2400 also gives
        // 3, but the last band is 0 and is skipped. Height 500 gives round(0.5) = 1, so a single
        // 500-pixel band.
        int numberOfImages = (int) Math.round((panel.getHeight() / maxheight) + 0.5);
        Tracer.log("split into " + numberOfImages + "images");
        Tracer.log("panelHeight:" + panel.getHeight());
        Tracer.log("panelWidth:" + panel.getWidth());
        int n = 0; //counter for splitted panels
        BufferedImage img;
        for (int i = 0; i < (numberOfImages - 1); i++) {
            if (cancelExecution) {
                break;
            }
            img = ImageHelper.createImage(width, maxheight);
            Graphics2D graphics2d = img.createGraphics();
            graphics2d.setColor(Color.white);
            graphics2d.fillRect(0, 0, width, maxheight);
            // Shifting up by maxheight times n places band n of the panel at the top of this
            // image.
            graphics2d.translate(0.0, -(maxheight * n));
            // Double buffering is turned off while painting so the panel draws straight into the
            // image graphics, and it is turned back on right after.
            RepaintManager.currentManager(panel).setDoubleBufferingEnabled(false);
            panel.paint(graphics2d);
            RepaintManager.currentManager(panel).setDoubleBufferingEnabled(true);
            graphics2d.dispose();
            imageFileName = getModuleImageFileNameCustom(workflowData, moduleData, tagname, n, imageDir);
            ImageHelper.encodeAndWritePNGImage(img, imageFileName);
            generatedImagesMap.put(imageFileName, imageFileName);
            n++;
        }
        // the last image may have a different height
        if (!cancelExecution) {
            // After a full loop n equals numberOfImages - 1, so this band starts where the last
            // full band ended.
            int lastImageHeight = (panel.getHeight() - ((numberOfImages - 1) * maxheight));
            Tracer.log("last image height:" + lastImageHeight);
            // only paint if there is something left to paint
            if (lastImageHeight != 0) {
                img = ImageHelper.createImage(width, lastImageHeight);
                Graphics2D graphics2d = img.createGraphics();
                graphics2d.setColor(Color.white);
                graphics2d.fillRect(0, 0, width, lastImageHeight);
                graphics2d.translate(0.0, -(maxheight * n));
                RepaintManager.currentManager(panel).setDoubleBufferingEnabled(false);
                panel.paint(graphics2d);
                RepaintManager.currentManager(panel).setDoubleBufferingEnabled(true);
                graphics2d.dispose();
                imageFileName = getModuleImageFileNameCustom(workflowData, moduleData, tagname, n, imageDir);
                ImageHelper.encodeAndWritePNGImage(img, imageFileName);
                generatedImagesMap.put(imageFileName, imageFileName);
            }
        }
    }

    /**
     * This methods, rotates the image and splits it into smaller images if the image is too high
     *
     * @param img
     * @param workflowData
     * @param workflow
     * @param imageDir
     *        specific image director, intermediate images will be stored in this dir
     */
    private void prepareAndAddWorkflowPicture(BufferedImage img, WorkflowData workflowData, I_Workflow workflow, String imageDir) {
        /*
         * The orientation of the image is changed only if both: 1. the image is wider than 1000 and 2. the image is really wide
         * (width > 1.4 * height)
         */
        boolean startSplitOnTop = true; // by default, cut from the top of the picture
        // Example: a 2800x1000 image is wider than 1000, and 2800 / 1.4 = 2000 > 1000, so it turns
        // into a 1000x2800 image and is split starting from the bottom.
        if ((img.getWidth() > 1000) && (img.getWidth() / 1.4) > img.getHeight()) {
            img = ImageHelper.rotateLeft(img);
            startSplitOnTop = false; // when rotated, cut from the bottom of the picture
        }
        // resize image (no scaling)
        if (img.getWidth() < 1000) {
            // Pads to 1000 pixels wide with white on the right, without scaling, so narrow
            // diagrams share one page width.
            img = getBufferedImage(img);
        }

        // split into parts depending on the page format
        if ((img.getHeight() > (img.getWidth() / 1.4))) {
            // split image horizontal
            BufferedImage imgs[] = ImageHelper.splitImagesHorizontal(img, (int) (img.getWidth() * 1.4), startSplitOnTop);
            for (int j = 0; j < imgs.length; j++) {
                // store images
                String pictureFileName = getWorkflowImageFileName(workflowData, j, imageDir);
                ImageHelper.encodeAndWritePNGImage(imgs[j], pictureFileName);
                generatedImagesMap.put(workflow.getName() + "@@@" + workflowData.getVersion() + "@@@" + String.valueOf(j), pictureFileName);
            }
        } // if only one image is needed, the sub-image index is always 0
        else {
            // Only in the single-image case is the entry added just when the PNG write succeeds.
            String pictureFileName = getWorkflowImageFileName(workflowData, 0, imageDir);
            if (ImageHelper.encodeAndWritePNGImage(img, pictureFileName)) {
                generatedImagesMap.put(workflow.getName() + "@@@" + workflowData.getVersion() + "@@@0", pictureFileName);
            }
        }
    }

    /**
     * This method rotates and splits the image into smaller images, skipping rotation and/or slicing as requested
     *
     * @param img
     * @param workflowData
     * @param workflow
     * @param skipImageSlicing
     *        whether to skip (true) the image slicing step
     * @param skipImageRotation
     *        whether to skip (true) the image rotation step
     * @param imageDir
     *        specific image director, intermediate images will be stored in this dir
     */
    private void prepareAndAddWorkflowPictureWithoutRotationOrSlicing(BufferedImage img, WorkflowData workflowData, I_Workflow workflow,
        boolean skipImageRotation, boolean skipImageSlicing, String imageDir) {

        // Rotation here is unconditional once it is not skipped. A rotated image narrower than
        // 1000 then goes through getBufferedImage, which pads its width to 1000.
        if (!skipImageRotation) {
            // This method is reached only when at least one skip option is set. So rotation here
            // means slicing is skipped, and the rotated image always ends up as one file.
            img = ImageHelper.rotateLeft(img);
            if (img.getWidth() < 1000) {
                img = getBufferedImage(img);
            }
        }

        // When rotation is skipped, short images are padded with white at the bottom to 1000
        // pixels tall, keeping their width.
        if ((img.getHeight() < 1000) && skipImageRotation) {
            BufferedImage paddedImage = ImageHelper.createImage(img.getWidth(), 1000);
            Graphics2D graphics2d = paddedImage.createGraphics();
            graphics2d.setColor(Color.white);
            graphics2d.fillRect(0, 0, img.getWidth(), 1000);
            graphics2d.drawImage(img, 0, 0, null);
            graphics2d.dispose();
            img = paddedImage;
        }

        // One file is written unless slicing is on and width > height / 1.4. For example,
        // 3000x1000 with slicing on gives 3000 > 714 and is split into pieces up to 1400 wide.
        if (!(((img.getWidth()) > (img.getHeight() / 1.4)) && !skipImageSlicing)) {
            String pictureFileName = getWorkflowImageFileName(workflowData, 0, imageDir);
            if (ImageHelper.encodeAndWritePNGImage(img, pictureFileName)) {
                generatedImagesMap.put(workflow.getName() + "@@@" + workflowData.getVersion() + "@@@0", pictureFileName);
            }
        } // split into parts depending on the page format
        else { // split image
            BufferedImage imgs[] = ImageHelper.splitImagesWithoutRotation(img, (int) (img.getHeight() * 1.4));
            for (int j = 0; j < imgs.length; j++) { // store images
                String pictureFileName = getWorkflowImageFileName(workflowData, j, imageDir);
                ImageHelper.encodeAndWritePNGImage(imgs[j], pictureFileName);
                generatedImagesMap.put(workflow.getName() + "@@@" + workflowData.getVersion() + "@@@" + String.valueOf(j), pictureFileName);
            }

        }

    }

    /**
     * Callers pass only images narrower than 1000. The result is exactly 1000 wide and as tall as
     * the input, with the original drawn at the top left on white.
     */
    private BufferedImage getBufferedImage(BufferedImage img) {
        BufferedImage resizedImage = ImageHelper.createImage(1000, img.getHeight());
        Graphics2D graphics2d = resizedImage.createGraphics();
        graphics2d.setColor(Color.white);
        graphics2d.fillRect(0, 0, 1000, img.getHeight());
        graphics2d.drawImage(img, 0, 0, null);
        graphics2d.dispose();
        img = resizedImage;
        return img;
    }

    public static String getModuleImageFileName(WorkflowData workflowData, WorkflowModuleData moduleData, String imageTagName, int counter) {
        String pictureFileName = IBISController.getIBISTempDirectory() + File.separator + workflowData.getWorkflowName().toLowerCase()
            + "@@@" + moduleData.getModuleName().toLowerCase() + imageTagName + "@@@" + moduleData.getVersion() + "@@@" + String.valueOf(counter)
            + ".png";
        pictureFileName = new File(pictureFileName).getAbsolutePath();
        return pictureFileName;
    }

    /**
     *
     * @param workflowData
     * @param moduleData
     * @param imageTagName
     * @param counter
     * @param imageDir
     *        specific image directory, intermediate images will be stored in this directory
     * @return image file name
     */
    public static String getModuleImageFileNameCustom(WorkflowData workflowData, WorkflowModuleData moduleData, String imageTagName,
        int counter, String imageDir) {
        // Builds the same pattern as getModuleImageFileName but under the given imageDir, taking
        // the names from the name objects. renderAndAddModuleImage and generateTaskGeneratorImages
        // rely on it to give stable, repeatable paths.
        String pictureFileName = imageDir + File.separator + workflowData.getWorkflowNameObject().getName().toLowerCase() + "@@@"
            + moduleData.getModuleNameObject().getName().toLowerCase() + imageTagName + "@@@" + moduleData.getVersion() + "@@@"
            + String.valueOf(counter) + ".png";
        pictureFileName = new File(pictureFileName).getAbsolutePath();
        return pictureFileName;
    }

}

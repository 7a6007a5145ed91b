/*
 * Builds a dom4j XML document that describes a set of workflows for a report, reading all input
 * from one XMLReportConfiguration. generateReportDocument writes meta data and a block of
 * localized labels, then sorts the workflows and passes each one to a builder chosen by its type
 * string. Those builders add common workflow properties, module lists, links and image references.
 * No images are rendered here: paths are looked up in a prepared image map using keys built from
 * names, versions and a running index, and each found path goes through adaptToImageUri.
 */
package com.velnonex.ibis.plugins.reportdatacollector.xml;

import com.velnonex.ibis.configuration.ui.components.IBISHTMLEditor;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTask;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNEndEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNEndEventType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNStartEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways.BPMNGateway;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.links.LinkDataSupport;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkData;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataContainer;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataIterator;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkDataSupport;
import com.velnonex.ibis.plugins.reportdatacollector.IBISReportDataCollector;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.I_Workflows;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Holds no per-run state besides the configuration, so each call of generateReportDocument starts
 * a fresh Document. Repeated calls on the same configuration re-sort its lists and read its image
 * map again.
 */
public class XMLReportGenerator {

	/**
	 * Shared by every instance; it traces the start of a run, the image map size, and modules that
	 * the workflow engine does not know.
	 */
	static final IBISTracer Tracer = IBISTracer.getTracer(XMLReportGenerator.class);

	/**
	 * Path segment that adaptToImageUri looks for. Only paths that contain it are turned into file
	 * URIs; all other paths pass through unchanged.
	 */
	private static final String PROCESS_ENGINE = "\\process_engine\\..\\";

	private static final String WINDOWS_FILE_SEPARATOR = "\\";

	private static final String URI_FILE_SEPARATOR = "/";

	/**
	 * Prefix placed before the slash-converted path; a drive-letter path such as C:/x becomes
	 * file:/C:/x.
	 */
	private static final String FILE_PREFIX = "file:/";

	/**
	 * Owner value compared in addMetaProperties. When the configured owner equals it exactly, the
	 * same string is used as a translation key, so a localized label is printed instead of the raw
	 * marker.
	 */
	public static final String VELNONEX_IS_PORTAL_USER = "velnonexISPortalUser@@@intern";

	/**
	 * Source of every input: workflows, languages, feature flags, draw models, parsed workflows
	 * and the generated image map. Lists obtained from it are sorted in place by the methods
	 * below.
	 */
	private final XMLReportConfiguration config;

	public XMLReportGenerator(XMLReportConfiguration xmlReportConfiguration) {
		this.config = xmlReportConfiguration;
	}

	/**
	 * Child order of the root is fixed: MetaProperties, then TranslatedStaticText, then Workflows
	 * with one child per workflow of a recognised type. Workflows are sorted with
	 * WorkflowDataComparator first, so report order follows that comparator rather than the
	 * configuration's order.
	 */
	public Document generateReportDocument() {
		Tracer.log("generateReportData");
		// Logging the image map size up front shows whether any images were produced before the
		// later lookups quietly find nothing.
		Tracer.log("generatedImages:" + config
				.getGeneratedImagesMap().size());

		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("IBISReport");
		// Fixed at 2.0 for every document this class writes.
		root.addAttribute("version", "2.0");

		addMetaProperties(root);

		addTranslatedText(root, config.getReportLanguage());

		Element workflowsElem = root.addElement("Workflows");
		List<WorkflowData> workflows = this.config.getWorkflows();
		Collections.sort(workflows, new WorkflowDataComparator());
		for (int i = 0; i < workflows.size(); i++) {
			WorkflowData workflowData = workflows.get(i);

			addWorkflow(workflowsElem, workflowData);
		}

		return doc;
	}

	/**
	 * Dispatches on the workflow type string, compared ignoring case, so "BPD" and "bpd" both
	 * match. A type outside the six handled here produces no element, and that workflow is left
	 * out of the report. Technical workflows have their own builder. Bpd uses a filtered module
	 * list with edges. Organigram, systemdiagram, constraintsdiagram and processmap all use
	 * addBWModuleList under different element names.
	 */
	private void addWorkflow(Element workflowsElem,
			WorkflowData workflowData) {
		if (workflowData.getWorkflowType().equalsIgnoreCase(
				("technical").toLowerCase())) {
			addTechnicalWorkflow(workflowsElem, workflowData);
		} else if (workflowData.getWorkflowType().equalsIgnoreCase(
				("bpd").toLowerCase())) {
			Element bpd = workflowsElem.addElement("BPDiagram");

			addCommonWorkflowProperties(bpd, workflowData);

			addBPDModuleList(workflowData, bpd);
		} else if (workflowData.getWorkflowType().equalsIgnoreCase(
				("organigram").toLowerCase())) {
			Element organigram = workflowsElem.addElement("Organigram");
			addCommonWorkflowProperties(organigram, workflowData);
			addBWModuleList(organigram, workflowData, config
					.getReportLanguage());
		} else if (workflowData.getWorkflowType().equalsIgnoreCase(
				("systemdiagram").toLowerCase())) {
			Element systemdiagram = workflowsElem.addElement("SystemDiagram");
			addCommonWorkflowProperties(systemdiagram, workflowData);
			addBWModuleList(systemdiagram, workflowData, config
					.getReportLanguage());
		} else if (workflowData.getWorkflowType().equalsIgnoreCase(
				("constraintsdiagram").toLowerCase())) {
			// The constraintsdiagram type is written under the element name ResourceDiagram, so
			// the XML tag and the type string differ here.
			Element resourcediagram = workflowsElem
					.addElement("ResourceDiagram");
			addCommonWorkflowProperties(resourcediagram, workflowData);
			addBWModuleList(resourcediagram, workflowData, config
					.getReportLanguage());
		} else if (workflowData.getWorkflowType().equalsIgnoreCase(
				("processmap").toLowerCase())) {
			Element processMap = workflowsElem.addElement("ProcessMap");
			addCommonWorkflowProperties(processMap, workflowData);
			addBWModuleList(processMap, workflowData, config.getReportLanguage());
		}
	}

	/**
	 * Adds nothing unless the business module list flag is set. Modules are sorted with
	 * ModuleDataComparator. Each module that has a name, a comment or metadata becomes a
	 * WorkflowModule element holding the common module properties, its metadata, and one Edge per
	 * named outgoing transition.
	 */
	private void addBPDModuleList(WorkflowData workflowData, Element bpd) {
		if (this.config.isAddBusinessModuleList()) {
			Vector<WorkflowModuleData> modules = workflowData.getModuleList();
			Collections.sort(modules, new ModuleDataComparator());
			for (int j = 0; j < modules.size(); j++) {
				WorkflowModuleData moduleData = modules
						.elementAt(j);

				// if no name and comment available and no metadata available,
				// do not add WorkflowModule to XML
				if (moduleData.getModuleName().equals("")
						&& moduleData.getComment().equals("")
						&& moduleData.getMetadata() == null) {

				} else {
					// A module passes the filter above if it has any one of the three, for example
					// only metadata with an empty name and comment.
					Element moduleElement = bpd.addElement("WorkflowModule");
					addBWCommonModuleProperties(moduleElement, moduleData,
							workflowData, this.config
									.getReportLanguage());
					// If addBWCommonModuleProperties returned early because the module is missing
					// from the parsed workflows, this WorkflowModule holds only metadata and
					// edges. Otherwise the metadata follows the type, id, name, comment and link
					// elements.
					addMetaDataProperties(moduleData.getMetadata(),
							moduleElement);

					// out edges
					Hashtable<String, I_WorkflowTransition> edges = moduleData
							.getModuleOutIds();
					// Hashtable key enumeration has no defined order, so the Edge elements of one
					// module follow no particular sequence.
					Enumeration<String> edgesKeys = edges.keys();
					while (edgesKeys.hasMoreElements()) {
						String key = edgesKeys.nextElement();
						I_WorkflowTransition workflowTransition = edges
								.get(key);

						// Unnamed transitions are skipped entirely, even when they carry a
						// comment.
						if (!workflowTransition.getName().equalsIgnoreCase("")) {

							Element edgeElement = moduleElement
									.addElement("Edge");
							Element textElement = edgeElement
									.addElement("Name");
							textElement.setText(workflowTransition.getName());

							if (!workflowTransition.getComment()
									.equalsIgnoreCase("")) {
								textElement = edgeElement
										.addElement("Comment");
								// The transition comment is converted with
								// IBISHTMLEditor.asPlainText before it becomes element text, the
								// same conversion used for module and workflow comments.
								textElement
										.setText(IBISHTMLEditor
												.asPlainText(workflowTransition
														.getComment()));
							}

						}
					}
				}
			}
		}
	}

	/**
	 * Writes the MetaProperties block: generation timestamp, product version, owner, an info line,
	 * the logo path, optional introduction text and a document title. IntroductionText is the only
	 * optional child; the others are always present, even when their text is empty.
	 */
	private void addMetaProperties(Element root) {
		Element metaProps = root.addElement("MetaProperties");
		Element textElement = metaProps.addElement("GeneratedDate");
		// The date is taken at generation time, so two reports built from the same data differ in
		// this field.
		textElement.setText(TimestampValidatorUtil.getDateFormatted(new Date()));
		textElement = metaProps.addElement("velnonexISVersion");
		textElement.setText(IBISVersion.getActualVersion().toString());
		textElement = metaProps.addElement("ModuleOwner");

		String moduleOwner = this.config.getModuleOwner();
		// Uses equals rather than equalsIgnoreCase, so only the exact marker string is swapped for
		// its localized label. moduleOwner must be non-null here, or this comparison throws.
		if (moduleOwner.equals(VELNONEX_IS_PORTAL_USER)) {
			moduleOwner = IBISUtilsHandler.getStringForLanguage(VELNONEX_IS_PORTAL_USER, this.config
					.getReportLanguage());
		}
		textElement.setText(moduleOwner);
		textElement = metaProps.addElement("Info");

		// Info carries a localized notice only when technical module images are requested and the
		// JVM is headless. This matches the headless branch in addTechnicalWorkflow, which writes
		// FormPictureNotPossible instead of pictures. In every other case the element is present
		// but empty.
		if (this.config.isAddTechnicalModuleImages() && (GraphicsEnvironment.isHeadless())) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorModulePictureNotPossible", this.config.getReportLanguage()));
		} else {
			textElement.setText("");
		}
		
		textElement = metaProps.addElement("LogoPictureURL");
		String ibisRootDirectory = IBISController.getIBISRootDirectory();
		// The logo path is built from the root directory using platform separators and fixed conf
		// and images subfolders. The file is not checked for existence.
		File logoFile = new File(ibisRootDirectory + File.separator + "conf" + File.separator + "images" + File.separator + "logo_virtimo.png");
		String logoAbsolutePath = logoFile.getAbsolutePath();
		// The path is rewritten to a file URI only when it contains the process-engine segment;
		// otherwise the plain absolute path is written.
		logoAbsolutePath = adaptToImageUri(logoAbsolutePath);
		textElement.setText(logoAbsolutePath);
		
		// A null or empty introduction text both mean no IntroductionText element is written.
		if (this.config.getIntroductionText() != null && !this.config.getIntroductionText().equalsIgnoreCase("")) {
			textElement = metaProps.addElement("IntroductionText");
			textElement.setText(this.config.getIntroductionText());
		}
					
		textElement = metaProps.addElement("DocumentTitle");
		
		// Falls back to the localized ReportDataCollectorProcessModel text when no title is
		// configured, so DocumentTitle is filled whenever that translation exists.
		if (this.config.getDocumentTitle() != null && !this.config.getDocumentTitle().equalsIgnoreCase("")) {
			textElement.setText(this.config.getDocumentTitle());
		} else {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorProcessModel", this.config.getReportLanguage()));
		}
	}

	/**
	 * Builds a TechnicalWorkflow element with common properties, technical flags and the optional
	 * module list. When module images are enabled, it also adds one Form element per Task
	 * Generator module, provided that module has a panel-0 image or the JVM is headless.
	 */
	private void addTechnicalWorkflow(Element workflowsElem,
			WorkflowData workflowData) {
		Element technical = workflowsElem.addElement("TechnicalWorkflow");

		addCommonWorkflowProperties(technical, workflowData);
		addTechnicalWorkflowProperties(technical, workflowData,
				this.config.isAddTechnicalModuleList());

		if (this.config.isAddTechnicalModuleImages()) {
			Vector<WorkflowModuleData> modules = workflowData.getModuleList();
			Collections.sort(modules, new ModuleDataComparator());
			for (int j = 0; j < modules.size(); j++) {
				WorkflowModuleData moduleData = modules
						.elementAt(j);

				// Only modules whose plugin name is Task Generator, ignoring case, get Form
				// elements.
				if (moduleData.getPluginName().equalsIgnoreCase(
						"Task Generator")) {
					// The panel-0 image decides whether the form is reported in a graphical
					// environment. Keys follow moduleName@@@version@@@panel; for example, a module
					// "Order" in version 3 has its first panel under Order@@@3@@@0.
					String imageURL = this.config
							.getGeneratedImagesMap()
							.get(
									moduleData.getModuleName() + "@@@"
											+ moduleData.getVersion() + "@@@"
											+ 0);
					// In headless mode a Form is written even without any image, so the form's
					// name, id and properties still appear, flagged below with
					// FormPictureNotPossible.
					if ((imageURL != null) || (GraphicsEnvironment.isHeadless())) {
						Element form = technical.addElement("Form");
						Element textElement = form.addElement("ModuleName");
						// The name follows the diagram language through getI18nModuleName, while
						// ModuleId stays the raw id.
						textElement
								.setText(this.getI18nModuleName(moduleData));
						textElement = form.addElement("ModuleId");
						textElement.setText(moduleData.getModuleId());

						// Properties are optional; when they are null, the form carries only name,
						// id and the picture part. Once properties exist, StopWFExecution is
						// always written as "true" or "false", while ProcessRole and
						// FormDescription appear only when set.
						IBISPropertyHandler props = IBISReportDataCollector.getModuleProperties(moduleData);
						if (props != null) {
							if (props.getProperty("ProcessRole") != null) {
								textElement = form.addElement("ProcessRole");
								textElement.setText(props
										.getProperty("ProcessRole"));
							}
							textElement = form.addElement("StopWFExecution");
							boolean stop = props
									.getBoolProperty("StopWFExecution");
							if (stop) {
								textElement.setText("true");
							} else {
								textElement.setText("false");
							}
							if (props.getProperty("Description") != null) {
								textElement = form
										.addElement("FormDescription");
								textElement.setText(props
										.getProperty("Description"));
							}
						}
						

						// Checked again because the outer branch is also entered with a non-null
						// image in a graphical environment; only that case lists pictures.
						if ((GraphicsEnvironment.isHeadless())) {
							textElement = form.addElement("FormPictureNotPossible");
							textElement.setText("true");				
						}
						else {
							// Panels are read in sequence from 0 until the first missing key, so
							// the numbering must have no gaps. With images for panels 0, 1 and 3,
							// only 0 and 1 are written.
							int panelCount = 0;
							while ((imageURL = this.config.getGeneratedImagesMap()
									.get(
											moduleData.getModuleName() + "@@@"
													+ moduleData.getVersion()
													+ "@@@" + panelCount)) != null) {
								Element formPicture = form
										.addElement("FormPicture");
								textElement = formPicture
										.addElement("PanelNumber");
								textElement.setText(String.valueOf(panelCount));
								textElement = formPicture
										.addElement("Picture");
								imageURL = this.config
										.getGeneratedImagesMap().get(
												moduleData.getModuleName()
														+ "@@@"
														+ moduleData
																.getVersion()
														+ "@@@" + panelCount);
								imageURL = adaptToImageUri(imageURL);
								textElement.setText(imageURL);
								panelCount++;
							}
						}
					}

				}
			}
		}
	}

	/**
	 * Writes TranslatedStaticText with one child per fixed label, each filled from the translation
	 * table for the report language. Most element names equal their key without the
	 * ReportDataCollector prefix, but not all: Low, Normal and High read the PriorityLow,
	 * PriorityNormal and PriorityHigh keys, and ApplicationProfiles reads ApplicationProfile.
	 * Check both the element name and the key when adding a label.
	 */
	private void addTranslatedText(Element elem, String reportLanguage) {
		Element translation = elem.addElement("TranslatedStaticText");

		Element textElement = translation.addElement("Index");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorIndex", reportLanguage));
		textElement = translation.addElement("Page");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorPage", reportLanguage));
		textElement = translation.addElement("Report");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorReport", reportLanguage));
		textElement = translation.addElement("Technicalworkflows");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorTechnicalworkflows", reportLanguage));
		textElement = translation.addElement("Organigrams");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorOrganigrams", reportLanguage));
		textElement = translation.addElement("SystemDiagrams");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorSystemDiagrams", reportLanguage));
		textElement = translation.addElement("ResourceDiagrams");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorResourceDiagrams", reportLanguage));
		textElement = translation.addElement("BPDiagrams");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorBPDiagrams", reportLanguage));
		textElement = translation.addElement("ProcessMaps");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorProcessMaps", reportLanguage));
		textElement = translation.addElement("Date");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorDate", reportLanguage));
		textElement = translation.addElement("GeneralWorkflowProperties");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorGeneralWorkflowProperties", reportLanguage));
		textElement = translation.addElement("Version");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorVersion", reportLanguage));
		textElement = translation.addElement("WorkflowName");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorWorkflowName", reportLanguage));
		textElement = translation.addElement("WorkflowGroup");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorWorkflowGroup", reportLanguage));
		textElement = translation.addElement("Active");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorActive", reportLanguage));
		textElement = translation.addElement("Deactive");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorDeactive", reportLanguage));
		textElement = translation.addElement("WorkflowStatus");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorWorkflowStatus", reportLanguage));
		textElement = translation.addElement("Yes");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorYes", reportLanguage));
		textElement = translation.addElement("No");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorNo", reportLanguage));
		textElement = translation.addElement("ListOfUsedModules");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorListOfUsedModules", reportLanguage));
		textElement = translation.addElement("ModuleName");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorModuleName", reportLanguage));
		textElement = translation.addElement("Partition");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorPartition", reportLanguage));
		textElement = translation.addElement("ModuleType");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorModuleType", reportLanguage));
		textElement = translation.addElement("LinkedWorkflows");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorLinkedWorkflows", reportLanguage));
		textElement = translation.addElement("Comment");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorComment", reportLanguage));
		textElement = translation.addElement("RunsParallel");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorRunsParallel", reportLanguage));
		textElement = translation.addElement("OutputMessageType");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorOutputMessageType", reportLanguage));
		textElement = translation.addElement("InputMessageType");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorInputMessageType", reportLanguage));
		textElement = translation.addElement("ConnectorType");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorConnectorType", reportLanguage));
		textElement = translation.addElement("ConnectorStatus");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorConnectorStatus", reportLanguage));
		textElement = translation.addElement("RetryNumber");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorRetryNumber", reportLanguage));
		textElement = translation.addElement("RetryInterval");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorRetryInterval", reportLanguage));
		textElement = translation.addElement("TimeoutInterval");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorTimeoutInterval", reportLanguage));
		textElement = translation.addElement("RemoteConnector");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorRemoteConnector", reportLanguage));
		textElement = translation.addElement("RemoteConnectorURL");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorRemoteConnectorURL", reportLanguage));
		textElement = translation.addElement("SchedulerActivated");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorSchedulerActivated", reportLanguage));
		textElement = translation.addElement("ListenerConnector");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorListenerConnector", reportLanguage));
		textElement = translation.addElement("LastUpdate");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorLastUpdate", reportLanguage));
		textElement = translation.addElement("Forms");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorForms", reportLanguage));
		textElement = translation.addElement("Panel");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorPanel", reportLanguage));
		textElement = translation.addElement("ProcessRole");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorProcessRole", reportLanguage));
		textElement = translation.addElement("StopWFExecution");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorStopWFExecution", reportLanguage));
		textElement = translation.addElement("FormDescription");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorFormDescription", reportLanguage));
		textElement = translation.addElement("GeneratedOn");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorGeneratedOn", reportLanguage));
		textElement = translation.addElement("TransientMode");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorTransientMode", reportLanguage));
		textElement = translation.addElement("Priority");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorPriority", reportLanguage));
		textElement = translation.addElement("FormPictureNotPossible");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorFormPictureNotPossible", reportLanguage));
		textElement = translation.addElement("Low");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorPriorityLow", reportLanguage));
		textElement = translation.addElement("Normal");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorPriorityNormal", reportLanguage));
		textElement = translation.addElement("High");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorPriorityHigh", reportLanguage));				
		textElement = translation.addElement("ProcessModel");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorProcessModel", reportLanguage));
		textElement = translation.addElement("WithVelnonexISVersion");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorWithVelnonexISVersion", reportLanguage));
		textElement = translation.addElement("ForUserUserGroup");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorForUserUserGroup", reportLanguage));
		textElement = translation.addElement("Edges");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorEdges", reportLanguage));
		textElement = translation.addElement("ExternalResources");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorExternalResources", reportLanguage));
		textElement = translation.addElement("ApplicationProfiles");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorApplicationProfile", reportLanguage));
		textElement = translation.addElement("Parameter");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorParameter", reportLanguage));
		textElement = translation.addElement("ParameterEncode");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorParameterEncode", reportLanguage));
		textElement = translation.addElement("MetaData");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorMetaData", reportLanguage));
		textElement = translation.addElement("Preface");
		textElement.setText(IBISUtilsHandler.getStringForLanguage("ReportDataCollectorPreface", reportLanguage));

	}

	private void addWorkflowLinks(Element moduleElement,
			WorkflowModuleData moduleData, WorkflowData workflowData) {

		DrawModel drawModel = this.config.getDrawModels().get(
				workflowData.getWorkflowName() + "@@@"
						+ workflowData.getVersion());
		if (drawModel != null) {
			DrawElement elem = drawModel.getDrawElementById(moduleData
					.getModuleId());
			if (elem != null
					&& elem.getDrawElementValue() instanceof WorkflowLinkDataSupport) {
				WorkflowLinkDataSupport linkdata = (WorkflowLinkDataSupport) elem
						.getDrawElementValue();
				WorkflowLinkDataContainer workflowLinks = linkdata
						.getWorkflowLinkDataContainer();
				// All outgoing links share a single WorkflowLinkOut element that repeats
				// WorkflowLinkId, WorkflowName and WorkflowType for each link, so readers must
				// pair these children by position.
				if (workflowLinks.hasWorkflowLinks()) {
					Element linkedElement = moduleElement
							.addElement("WorkflowLinkOut");

					WorkflowLinkDataIterator iter = workflowLinks
							.getWorkflowLinkDataIterator();
					while (iter.hasNext()) {
						WorkflowLinkData link = iter.next();

						Element textElement = linkedElement
								.addElement("WorkflowLinkId");
						textElement.setText(link.getId());

						// workflow name aus dem model holen, um evtl. vorhanden
						// übersetzung zu nutzen
						I_Workflow workflow = XMLReportGenerator
								.getIWorkflowByName(link.getWorkflowName(), this.config);
						// If a link's target workflow is not among the parsed workflows, only its
						// id is written; name and type are both omitted, which shifts the
						// positional pairing.
						if (workflow != null) {
							// The linked workflow's name uses the diagram language, not the report
							// language.
							String workflowName = workflow
									.getTranslatableName().getText(
											this.config.getDiagramLanguage());

							textElement = linkedElement
									.addElement("WorkflowName");
							textElement.setText(workflowName);

							textElement = linkedElement
									.addElement("WorkflowType");
							textElement.setText(link.getWorkflowType());
						}
					}
				}
				// This check sits inside the WorkflowLinkDataSupport branch, so incoming links are
				// read only from drawing values that implement both interfaces.
				if (elem.getDrawElementValue() instanceof LinkDataSupport) {
					LinkDataSupport linkDataSupport = (LinkDataSupport) elem
							.getDrawElementValue();
					ArrayList<LinkData> links = linkDataSupport
							.getLinkDataContainer().getLinkDatas();
					if (links != null) {
						for (LinkData link : links) {
							// Unlike outgoing links, each incoming link gets its own
							// WorkflowLinkIn element. Its WorkflowLinkId child holds the link's
							// target module id.
							Element linkedElement = moduleElement
									.addElement("WorkflowLinkIn");

							Element textElement = linkedElement
									.addElement("WorkflowLinkId");
							textElement.setText(link.getTargetModuleId());

							// workflow name aus dem model holen, um evtl.
							// vorhanden übersetzung zu nutzen
							I_Workflow workflow = XMLReportGenerator
									.getIWorkflowByName(link
											.getTargetWorkflowName(), this.config);
							if (workflow != null) {
								String workflowName = workflow
										.getTranslatableName().getText(
												this.config.getDiagramLanguage());

								textElement = linkedElement
										.addElement("WorkflowName");
								textElement.setText(workflowName);

								textElement = linkedElement
										.addElement("WorkflowType");
								textElement
										.setText(link.getTargetWorkflowType());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Shared by organigram, system, constraints and process-map diagrams, and active only when the
	 * business module list flag is set. Unlike the BPD variant, it applies no filter and writes no
	 * edges: every module, sorted by ModuleDataComparator, becomes a WorkflowModule.
	 */
	private void addBWModuleList(Element diagram, WorkflowData workflowData,
			String language) {
		if (this.config.isAddBusinessModuleList()) {
			Vector<WorkflowModuleData> modules = workflowData.getModuleList();
			Collections.sort(modules, new ModuleDataComparator());
			for (int j = 0; j < modules.size(); j++) {
				WorkflowModuleData moduleData = modules
						.elementAt(j);

				Element moduleElement = diagram.addElement("WorkflowModule");
				addBWCommonModuleProperties(moduleElement, moduleData,
						workflowData, language);
				addMetaDataProperties(moduleData.getMetadata(), moduleElement);

			}
		}
	}

	/**
	 * Booleans are written as the literal strings "true" or "false", and Priority appears only
	 * when it is non-null. The caller passes in the module list flag from configuration.
	 */
	private void addTechnicalWorkflowProperties(Element technical,
			WorkflowData workflowData, boolean showModuleList) {
		Element textElement = technical.addElement("IsActive");
		textElement.setText(workflowData.getIsActive() ? "true" : "false");
		textElement = technical.addElement("RunsParallel");
		textElement.setText(workflowData.getRunsParallel() ? "true" : "false");
		textElement = technical.addElement("TransientMode");
		textElement.setText(workflowData.getIsTransientMode() ? "true"
				: "false");
		if (workflowData.getPriority() != null) {
			textElement = technical.addElement("Priority");
			textElement.setText(workflowData.getPriority());
		}
		if (showModuleList) {
			this.addTWModuleList(technical, workflowData);
		}
	}

	/**
	 * Each workflow module is resolved by name against the workflow engine's global module data.
	 * Modules the engine does not know are logged and skipped, so the written list can be shorter
	 * than the workflow's own list. Known modules get an id, common fields and any plugin-specific
	 * extras.
	 */
	private void addTWModuleList(Element technical, WorkflowData workflowData) {
		Vector<WorkflowModuleData> modules = workflowData.getModuleList();
		Collections.sort(modules, new ModuleDataComparator());
		for (int j = 0; j < modules.size(); j++) {
			WorkflowModuleData workflowModuleData = modules
					.elementAt(j);

			GlobalModuleData moduleData = IBISController.getInstance()
					.getWorkflowEngine().getModuleData(
							workflowModuleData.getModuleName());

			if (moduleData != null) {

				Element moduleElement = technical.addElement("WorkflowModule");
				// moduleType comes from the workflow-level data, while name, plugin and message
				// types below come from the global module data.
				moduleElement.addAttribute("moduleType", workflowModuleData
						.getWorkflowModuleType());

				Element textElement = moduleElement.addElement("ModuleId");
				textElement.setText(workflowModuleData.getModuleId());

				addTWCommonModuleProperties(moduleData, moduleElement);

				String pluginName = moduleData.getPluginName();
				// Plugin names are matched ignoring case. Because these checks are independent
				// ifs, a module can get both a plugin-specific block and a SystemConnector block.
				if (pluginName.equalsIgnoreCase("XSLT Converter")) {
					this.addXSLTConverter(workflowData, workflowModuleData,
							moduleElement);
				}

				if (pluginName.equalsIgnoreCase("Web Services Connector")
						|| (moduleData.getPluginName().equalsIgnoreCase(
								"Receive"))
						|| (moduleData.getPluginName().equalsIgnoreCase(
								"OnMessage"))
						|| (moduleData.getPluginName()
								.equalsIgnoreCase("Invoke"))) {
					this.addWebserviceConnector(workflowData,
							workflowModuleData, moduleElement);
				}

				if (pluginName.equalsIgnoreCase("EDI-XML Adapter")
						|| pluginName.equalsIgnoreCase("XML-EDI Adapter")
						|| pluginName.equalsIgnoreCase("Flat-XML Adapter")
						|| pluginName.equalsIgnoreCase("XML-Flat Adapter")) {
					this.addEDIRuleEditor(workflowData, workflowModuleData,
							moduleElement);
				}

				// The plugin group comes from the plugin engine, so every plugin registered in the
				// System Connector group gets connector settings.
				String pluginGroup = ServerComponentRegistry.getInstance()
						.getPluginEngine().getPluginGroup(pluginName);
				if (pluginGroup.equals("System Connector")) {
					this.addSystemConnector(workflowModuleData, moduleElement);
				}

			} else {
				Tracer.log("module not found: "
						+ workflowModuleData.getModuleName());
			}
		}
	}

	/**
	 * Appends one XSLTConverterPicture per generated image. It probes the image map with keys from
	 * getModuleImageFileName for counters 0, 1, 2 and so on, stopping at the first missing key.
	 */
	private void addXSLTConverter(WorkflowData workflowData,
			WorkflowModuleData moduleData, Element moduleElement) {
		int imgCounter = 0;

		String imageURL;
		while ((imageURL = this.config.getGeneratedImagesMap()
				.get(
						IBISReportDataCollector.getModuleImageFileName(
								workflowData, moduleData,
								"XSLTConverterPicture", imgCounter))) != null) {
			imageURL = IBISReportDataCollector.getModuleImageFileName(
					workflowData, moduleData, "XSLTConverterPicture",
					imgCounter);
			Element textElement = moduleElement
					.addElement("XSLTConverterPicture");
			imageURL = adaptToImageUri(imageURL);
			textElement.setText(imageURL);
			imgCounter++;
		}
	}

	/**
	 * Comment is omitted when empty and LastUpdate when null. Input and output message types are
	 * always written.
	 */
	private void addTWCommonModuleProperties(GlobalModuleData moduleData,
			Element moduleElement) {
		Element textElement = moduleElement.addElement("ModuleName");
		textElement.setText(moduleData.getModuleName());
		String comment = moduleData.getComment();
		if (!comment.equalsIgnoreCase("")) {
			textElement = moduleElement.addElement("Comment");
			textElement.setText(comment);
		}
		textElement = moduleElement.addElement("PluginName");
		textElement.setText(moduleData.getPluginName());
		textElement = moduleElement.addElement("InputMessageType");
		textElement.setText(moduleData.getInput());
		textElement = moduleElement.addElement("OutputMessageType");
		textElement.setText(moduleData.getOutput());
		if (moduleData.getLastUpdate() != null) {
			textElement = moduleElement.addElement("LastUpdate");
			textElement.setText(moduleData.getLastUpdate());
		}
	}

	/**
	 * The connector type is derived from two flags. Both set gives MediumConnector, input only
	 * gives InputConnector, and every other combination, including neither flag, gives
	 * OutputConnector.
	 */
	private void addSystemConnector(WorkflowModuleData moduleData,
			Element moduleElement) {
		Element systemElement = moduleElement.addElement("SystemConnector");
		Element textElement = systemElement.addElement("ConnectorType");
		if (moduleData.getIsInputConnector()
				&& moduleData.getIsOutputConnector()) {
			textElement.setText("MediumConnector");
		} else if (moduleData.getIsInputConnector()) {
			textElement.setText("InputConnector");
		} else {
			textElement.setText("OutputConnector");
		}
		textElement = systemElement.addElement("IsActive");
		if (moduleData.getIsActive()) {
			textElement.setText("true");
		} else {
			textElement.setText("false");
		}
		textElement = systemElement.addElement("RetryNumber");
		textElement.setText(String.valueOf(moduleData.getRetryNumber()));
		textElement = systemElement.addElement("RetryInterval");
		textElement.setText(String.valueOf(moduleData.getRetryInterval()));
		textElement = systemElement.addElement("Scheduler");
		if (moduleData.getIsScheduled()) {
			textElement.setText("true");
		} else {
			textElement.setText("false");
		}

		// Without module properties, the element ends after Scheduler. With them, RemoteConnector
		// and ListenerConnector are always written. TimeoutInterval appears only when present, and
		// RemoteConnectorUrl only when remote is true and a URL is set.
		IBISPropertyHandler props = IBISReportDataCollector.getModuleProperties(moduleData);
		if (props != null) {
			if (props.getProperty("TimeoutInterval") != null) {
				textElement = systemElement.addElement("TimeoutInterval");
				textElement.setText(props.getProperty("TimeoutInterval"));
			}

			textElement = systemElement.addElement("RemoteConnector");
			boolean remote = props.getBoolProperty("RemoteConnector");
			if (remote) {
				textElement.setText("true");
				if (props.getProperty("RemoteConnectorUrl") != null) {
					textElement = systemElement
							.addElement("RemoteConnectorUrl");
					textElement.setText(props
							.getProperty("RemoteConnectorUrl"));
				}
			} else {
				textElement.setText("false");
			}
			textElement = systemElement.addElement("ListenerConnector");
			boolean listener = props.getBoolProperty("ListenerConnector");
			if (listener) {
				textElement.setText("true");
			} else {
				textElement.setText("false");
			}
		}

	}

	/**
	 * Uses the same probing scheme as addXSLTConverter with the RuleEditorPicture image name; it
	 * serves the four EDI and flat-file adapter plugins.
	 */
	private void addEDIRuleEditor(WorkflowData workflowData,
			WorkflowModuleData moduleData, Element moduleElement) {
		int imgCounter = 0;

		String imageURL;
		while ((imageURL = this.config.getGeneratedImagesMap()
				.get(
						IBISReportDataCollector.getModuleImageFileName(
								workflowData, moduleData, "RuleEditorPicture",
								imgCounter))) != null) {
			imageURL = IBISReportDataCollector.getModuleImageFileName(
					workflowData, moduleData, "RuleEditorPicture", imgCounter);
			Element textElement = moduleElement.addElement("RuleEditorPicture");
			imageURL = adaptToImageUri(imageURL);
			textElement.setText(imageURL);
			imgCounter++;
		}
	}

	/**
	 * Only listener connectors get pictures. Two independent series are probed, method-tree images
	 * and WSDL images, each starting at counter 0 and stopping at its first missing key, so one
	 * series can be written without the other.
	 */
	private void addWebserviceConnector(WorkflowData workflowData,
			WorkflowModuleData moduleData, Element moduleElement) {
		if (moduleData.getIsListenerConnector()) {
			int imgCounter = 0;

			String imageURL;
			while ((imageURL = this.config.getGeneratedImagesMap()
					.get(
							IBISReportDataCollector
									.getModuleImageFileName(
											workflowData,
											moduleData,
											"WebserviceConnectorMethodTreePicture",
											imgCounter))) != null) {
				imageURL = IBISReportDataCollector.getModuleImageFileName(
						workflowData, moduleData,
						"WebserviceConnectorMethodTreePicture", imgCounter);
				Element textElement = moduleElement
						.addElement("WebserviceConnectorMethodTreePicture");
				imageURL = adaptToImageUri(imageURL);
				textElement.setText(imageURL);
				imgCounter++;
			}

			// The counter is reset so the WSDL series starts at its own index 0.
			imgCounter = 0;
			while ((imageURL = this.config.getGeneratedImagesMap()
					.get(
							IBISReportDataCollector.getModuleImageFileName(
									workflowData, moduleData,
									"WebserviceConnectorWSDLPicture",
									imgCounter))) != null) {
				imageURL = IBISReportDataCollector.getModuleImageFileName(
						workflowData, moduleData,
						"WebserviceConnectorWSDLPicture", imgCounter);
				Element textElement = moduleElement
						.addElement("WebserviceConnectorWSDLPicture");
				imageURL = adaptToImageUri(imageURL);
				textElement.setText(imageURL);
				imgCounter++;
			}

		}
	}

	/**
	 * Looks up the module in the parsed workflow model of the workflow's owner. If no module is
	 * found, the method returns before adding any element. Otherwise it writes ModuleType,
	 * ModuleId, the localized name and comment, and workflow links, in that order.
	 */
	private void addBWCommonModuleProperties(Element moduleElement,
			WorkflowModuleData moduleData, WorkflowData workflowData,
			String language) {

		String user = workflowData.getUser();
		I_Workflows iWorkflows = this.config.getParsedIWorkflows()
				.get(user);
		Collection<I_Workflow> workflowList = iWorkflows.getWorkflows();

		I_WorkflowModule module = null;
		// The loop does not stop at a match. If two parsed workflows share the name, the lookup in
		// the later one in iteration order wins, even when that lookup yields null.
		for (I_Workflow iWorkflow : workflowList) {
			if (iWorkflow.getName().equals(workflowData.getWorkflowName())) {
				module = iWorkflow.getModuleById(moduleData.getModuleId());
			}
		}
		if (module == null) {
			return;
		}

		// ModuleType is added before any type is known; if no check below matches, the element
		// stays empty.
		Element textElement = moduleElement.addElement("ModuleType");

		// These are independent ifs, not an else-chain, so each match overwrites the text and the
		// last match wins. The isType checks come after most string checks, so a BPMN wrapper
		// label replaces an earlier match. SubProcess and TextAnnotation are tested after those.
		if (moduleData.getWorkflowModuleType().equalsIgnoreCase("orgUnit")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("OrganigramTooltipUnit", language));
		}

		if (moduleData.getWorkflowModuleType().equalsIgnoreCase("orgRole")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("OrganigramTooltipRole", language));
		}

		if (moduleData.getWorkflowModuleType()
				.equalsIgnoreCase("orgChiefRole")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("OrganigramTooltipRolePro", language));
		}

		if (moduleData.getWorkflowModuleType().equalsIgnoreCase("orgPerson")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("OrganigramTooltipPerson", language));
		}

		if (moduleData.getWorkflowModuleType().equalsIgnoreCase(
				"orgSubstitutePerson")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("OrganigramTooltipPersonPro", language));
		}

		if (moduleData.getWorkflowModuleType().equalsIgnoreCase("sdPartner")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("SystemDiagramTooltipPartner", language));
		}

		// Both listed system-diagram types share one label.
		if (StringUtil.isOneOf(moduleData.getWorkflowModuleType(), "sdVelnonexIS", "sdVelnonexRS")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("SystemDiagramTooltipVelnonexIS", language));
		}

		if (moduleData.getWorkflowModuleType().equalsIgnoreCase("sdVelnonexRC")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("SystemDiagramTooltipVelnonexRC", language));
		}

		if (moduleData.getWorkflowModuleType().equalsIgnoreCase(
				"sdCommunicationCloud")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("SystemDiagramTooltipCommunicationCloud", language));
		}

		if (moduleData.getWorkflowModuleType().equalsIgnoreCase("sdFirewall")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("SystemDiagramTooltipFirewall", language));
		}

		if (moduleData.getWorkflowModuleType().equalsIgnoreCase("sdUserTask")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("SystemDiagramTooltipUserTask", language));
		}

		if (moduleData.getWorkflowModuleType().equalsIgnoreCase(
				"sdVisualRulesSuite")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("SystemDiagramTooltipVisualRulesSuite", language));
		}

		if (moduleData.getWorkflowModuleType().equalsIgnoreCase("cdClass")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("ConstraintsDiagramClass", language));
		}

		if (moduleData.getWorkflowModuleType().equalsIgnoreCase("DataObject")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("BPD_DataObject", language));
		}

		if (moduleData.getWorkflowModuleType().equalsIgnoreCase("DataStore")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("BPD_DataStore", language));
		}

		if (moduleData.getWorkflowModuleType().equalsIgnoreCase("DataInput")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("BPD_DataInput", language));
		}

		if (moduleData.getWorkflowModuleType().equalsIgnoreCase("DataOutput")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("BPD_DataOutput", language));
		}

		if (moduleData.getWorkflowModuleType().equalsIgnoreCase("CallActivity")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("BPD_CallActivity", language));
		}

		if (moduleData.getWorkflowModuleType().equalsIgnoreCase(
				"CallChoreographyActivity")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("BPD_CallChoreographyActivity", language));
		}

		if (moduleData.getWorkflowModuleType().equalsIgnoreCase("CallConversation")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("BPD_CallConversation", language));
		}

		if (moduleData.getWorkflowModuleType().equalsIgnoreCase(
				"ChoreographySubProcess")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("BPD_ChoreographySubProcess", language));
		}

		if (moduleData.getWorkflowModuleType().equalsIgnoreCase("ChoreographyTask")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("BPD_ChoreographyTask", language));
		}

		if (moduleData.getWorkflowModuleType().equalsIgnoreCase("Communication")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("BPD_Communication", language));
		}

		if (moduleData.getWorkflowModuleType()
				.equalsIgnoreCase("SubConversation")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("BPD_SubConversation", language));
		}

		if (moduleData.getWorkflowModuleType().equalsIgnoreCase("Message")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("BPD_Message", language));
		}

		if (moduleData.getWorkflowModuleType().equalsIgnoreCase("Group")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("BPD_Group", language));
		}

		if (moduleData.getWorkflowModuleType().equalsIgnoreCase(
				"PoolHorizontal")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("BPD_Pool_Horizontal", language));
		}

		if (moduleData.getWorkflowModuleType().equalsIgnoreCase("PoolVertical")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("BPD_Pool_Vertical", language));
		}

		if (moduleData.getWorkflowModuleType().equalsIgnoreCase("PoolBlackBox")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("BPD_Pool_BlackBox", language));
		}

		if (moduleData.getWorkflowModuleType().equalsIgnoreCase("PoolLane")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("BPD_PoolLane", language));
		}

		// Gateways, start events, intermediate events and tasks take their label key from the
		// wrapper's subtype, such as the gateway type's display key, so each subtype is translated
		// separately.
		if (module.isType("Gateway")) {
			BPMNGateway gate = new BPMNGateway(module);
			textElement.setText(IBISUtilsHandler.getStringForLanguage(gate
					.getGatewayType().getDisplayKey(), language));
		}

		if (module.isType("StartEvent")) {
			BPMNStartEvent event = new BPMNStartEvent(module);
			textElement.setText(IBISUtilsHandler.getStringForLanguage(
					event.getTriggerType().getDisplayKey(), language));
		}

		if (module.isType("IntermediateEvent")) {
			BPMNIntermediateEvent event = new BPMNIntermediateEvent(module);
			textElement.setText(IBISUtilsHandler.getStringForLanguage(event
					.getTriggerType().getDisplayKey(), language));
		}

		// End events map each BPMNEndEventType to a fixed key. A result type outside these eight
		// leaves whatever text was set earlier.
		if (module.isType("StopEvent")) {
			BPMNEndEvent event = new BPMNEndEvent(module);
			if (event.getResultType().equals(BPMNEndEventType.None)) {
				textElement.setText(IBISUtilsHandler.getStringForLanguage("BPD_StopEvent_None", language));
			}
			if (event.getResultType().equals(BPMNEndEventType.Message)) {
				textElement.setText(IBISUtilsHandler.getStringForLanguage("BPD_StopEvent_Message", language));
			}
			if (event.getResultType().equals(BPMNEndEventType.Error)) {
				textElement.setText(IBISUtilsHandler.getStringForLanguage("BPD_StopEvent_Error", language));
			}
			if (event.getResultType().equals(BPMNEndEventType.Cancel)) {
				textElement.setText(IBISUtilsHandler.getStringForLanguage("BPD_StopEvent_Cancel", language));
			}
			if (event.getResultType().equals(BPMNEndEventType.Compensation)) {
				textElement.setText(IBISUtilsHandler.getStringForLanguage("BPD_StopEvent_Compensation", language));
			}
			if (event.getResultType().equals(BPMNEndEventType.Signal)) {
				textElement.setText(IBISUtilsHandler.getStringForLanguage("BPD_StopEvent_Signal", language));
			}
			if (event.getResultType().equals(BPMNEndEventType.Terminate)) {
				textElement.setText(IBISUtilsHandler.getStringForLanguage("BPD_StopEvent_Terminate", language));
			}
			if (event.getResultType().equals(BPMNEndEventType.Multiple)) {
				textElement.setText(IBISUtilsHandler.getStringForLanguage("BPD_StopEvent_Multiple", language));
			}
		}

		if (module.isType("Task")) {
			BPMNTask task = new BPMNTask(module);
			textElement.setText(IBISUtilsHandler.getStringForLanguage(task
					.getTaskType().getDisplayKey(), language));
		}

		if (moduleData.getWorkflowModuleType().equalsIgnoreCase("SubProcess")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("BPD_SubProcess", language));
		}

		if (moduleData.getWorkflowModuleType().equalsIgnoreCase("TextAnnotation")) {
			textElement.setText(IBISUtilsHandler.getStringForLanguage("BPD_TextAnnotation", language));
		}

		textElement = moduleElement.addElement("ModuleId");
		textElement.setText(moduleData.getModuleId());

		// Name and comment follow ModuleId. Links come last, so WorkflowLinkOut and WorkflowLinkIn
		// close the module's common block.
		this.addModuleNameAndComment(moduleElement, moduleData, language);

		this.addWorkflowLinks(moduleElement, moduleData, workflowData);
	}

	/**
	 * Returns the base module name when the diagram language is "default", when there are no
	 * translations, or when none exists for that language. For example, with diagram language "de"
	 * and names {en=Order}, the base name is returned.
	 */
	private String getI18nModuleName(WorkflowModuleData moduleData) {
		String modulename;
		Hashtable<String, String> names = moduleData.getLanguageNames();
		if (config.getDiagramLanguage().equalsIgnoreCase("default")
				|| names.isEmpty()
				|| names.get(this.config.getDiagramLanguage()) == null) {
			modulename = moduleData.getModuleName();
		} else {
			modulename = names.get(this.config.getDiagramLanguage());
		}
		return modulename;
	}

	/**
	 * Writes the localized "not defined" text when the resolved name is null or empty. Comment is
	 * written only when it is non-empty after plain-text conversion. The method returns the last
	 * element it added, ModuleName or Comment.
	 */
	private Element addModuleNameAndComment(Element moduleElement,
			WorkflowModuleData moduleData, String language) {
		Element textElement = moduleElement.addElement("ModuleName");
		String moduleName = this.getI18nModuleName(moduleData);
		if (moduleName == null || moduleName.equals("")) {
			moduleName = IBISUtilsHandler.getStringForLanguage("ReportDataCollectorNotDefined", language);
		}
		textElement.setText(moduleName);

		String moduleComment = this.getI18nModuleComment(moduleData);
		if (!moduleComment.equals("")) {
			textElement = moduleElement.addElement("Comment");
			textElement.setText(moduleComment);
		}
		return textElement;
	}

	/**
	 * Applies the same fallback rule as getI18nModuleName to comments. Both branches pass the text
	 * through asPlainText, so the result is plain text either way.
	 */
	private String getI18nModuleComment(WorkflowModuleData moduleData) {
		String comment;
		Hashtable<String, String> comments = moduleData.getLanguageComments();
		if (config.getDiagramLanguage().equalsIgnoreCase("default")
				|| comments.isEmpty()
				|| comments.get(this.config.getDiagramLanguage()) == null) {
			comment = IBISHTMLEditor
					.asPlainText(moduleData.getComment());
		} else {
			String modulecomment = comments
					.get(this.config.getDiagramLanguage());
			comment = IBISHTMLEditor.asPlainText(modulecomment);
		}
		return comment;
	}

	/**
	 * Null metadata adds nothing. Otherwise MetaDataElement builds the content from the metadata
	 * and configuration and appends it to the given element.
	 */
	private void addMetaDataProperties(IBISPropertyHandler metaData,
			Element element) {
		if (metaData != null) {
			MetaDataElement metaDataElement = new MetaDataElement(metaData,
					this.config);
			metaDataElement.append(element);
		}
	}

	/**
	 * Mirrors getI18nModuleComment for the workflow-level comment, using the workflow's own
	 * translation table.
	 */
	private String getI18nWorkflowComment(WorkflowData workflowData) {
		String comment;
		Hashtable<String, String> comments = workflowData
				.getLanguageComments();
		if (config.getDiagramLanguage().equalsIgnoreCase("default")
				|| comments.isEmpty()
				|| comments
						.get(this.config.getDiagramLanguage()) == null) {
			comment = IBISHTMLEditor.asPlainText(workflowData
					.getComment());
		} else {
			String workflowComment = comments.get(this.config
					.getDiagramLanguage());
			comment = IBISHTMLEditor.asPlainText(workflowComment);
		}
		return comment;
	}

	/**
	 * Writes the properties every diagram type shares: localized workflow name, optional comment,
	 * owner, localized group name, workflow id, one Picture per generated diagram image, and
	 * workflow metadata last. Name and group fall back to their base values when the diagram
	 * language is "default" or has no translation.
	 */
	private void addCommonWorkflowProperties(Element root, WorkflowData workflowData) {

		String workflowName = workflowData.getWorkflowName();
		Hashtable<String, String> workflowNames = workflowData
				.getLanguageWorkflowNames();
		if (!config.getDiagramLanguage().equalsIgnoreCase("default")
				&& !workflowNames.isEmpty()
				&& workflowNames.get(this.config.getDiagramLanguage()) != null) {
			workflowName = workflowNames
					.get(this.config.getDiagramLanguage());
		}
		Element textElement = root.addElement("WorkflowName");
		textElement.setText(workflowName);
		String comment = this.getI18nWorkflowComment(workflowData);
		if (!comment.equals("")) {
			textElement = root.addElement("Comment");
			textElement.setText(comment);
		}
		textElement = root.addElement("Owner");
		textElement.setText(workflowData.getUser());
		textElement = root.addElement("WorkflowGroup");
		String workflowGroupName = workflowData.getWorkflowGroupName();
		// Group translations come from the workflow engine's group data, not from workflowData,
		// which supplies only the base group name.
		WorkflowGroupData workflowGroupData = IBISController.getInstance()
				.getWorkflowEngine().getOrCreateWorkflowGroupData(workflowData);

		Hashtable<String, String> groupNames = workflowGroupData
				.getLanguageWorkflowGroupNames();
		if (!config.getDiagramLanguage().equalsIgnoreCase("default")
				&& !groupNames.isEmpty()
				&& groupNames.get(this.config.getDiagramLanguage()
						) != null) {
			workflowGroupName = groupNames
					.get(this.config.getDiagramLanguage());
		}
		textElement.setText(workflowGroupName);
		textElement = root.addElement("WorkflowID");
		textElement.setText(workflowData.getWorkflowUId());

		String imageURL;
		// Diagram images are keyed by the untranslated workflow name as
		// workflowName@@@version@@@index, for example Billing@@@2@@@0 and then Billing@@@2@@@1,
		// stopping at the first missing index.
		for (int j = 0; (imageURL = this.config.getGeneratedImagesMap()
				.get(
						workflowData.getWorkflowName() + "@@@"
								+ workflowData.getVersion() + "@@@"
								+ String.valueOf(j))) != null; j++) {
			imageURL = this.config.getGeneratedImagesMap().get(
					workflowData.getWorkflowName() + "@@@"
							+ workflowData.getVersion() + "@@@"
							+ String.valueOf(j));
			textElement = root.addElement("Picture");
			imageURL = adaptToImageUri(imageURL);
			textElement.setText(imageURL);
		}
		this.addMetaDataProperties(workflowData.getWFMetadata(), root);
	}

	/**
	 * Only paths that contain the process-engine segment are changed. The segment collapses to one
	 * backslash, backslashes become slashes, and the file prefix is added. For example,
	 * C:\ibis\process_engine\..\img\a.png becomes C:\ibis\img\a.png and then
	 * file:/C:/ibis/img/a.png. All other paths are returned as given.
	 */
	private String adaptToImageUri(String imageURL) {
		if (imageURL.contains(PROCESS_ENGINE)) {
			imageURL = IBISUtilsHandler.replaceChars(imageURL, PROCESS_ENGINE, WINDOWS_FILE_SEPARATOR);
			imageURL = FILE_PREFIX + IBISUtilsHandler.replaceChars(imageURL, WINDOWS_FILE_SEPARATOR, URI_FILE_SEPARATOR);
		}
		return imageURL;
	}
	
	/**
	 * Searches every user's parsed workflows and returns the first workflow whose name equals
	 * workflowName exactly, or null if none matches. Users are visited in key-set order, so when
	 * several users have workflows with the same name, that order decides the result. Being
	 * static, it needs only the configuration passed in.
	 */
	public static I_Workflow getIWorkflowByName(String workflowName, XMLReportConfiguration reportConfiguration) {

		for (String user : reportConfiguration.getParsedIWorkflows().keySet()) {
			I_Workflows iWorkflows = reportConfiguration.getParsedIWorkflows()
					.get(user);
			Collection<I_Workflow> workflows = iWorkflows.getWorkflows();
			for (I_Workflow iWorkflow : workflows) {
				if (iWorkflow.getName().equals(workflowName)) {
					return iWorkflow;
				}
			}
		}
		return null;
	}

}

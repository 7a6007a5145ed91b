/*
 * Turns a stored workflow into a DrawModel of designer draw elements. The static convert entry
 * points build a converter with a DiagramType and link flags, then call the instance convert. That
 * method creates elements by module kind in a fixed order: technical modules, frames, comments,
 * texts, EL elements, partner management and transaction scopes. It then adds error, standby,
 * scope and plain module transitions between those elements, prunes obsolete multiplexer and
 * demultiplexer properties, optionally attaches links to other workflows and diagrams, and finally
 * groups elements. Elements are found again through cacheModules, getDrawElement and the
 * modulesById map from WorkflowToDrawModelConverter. The static listRemoteModuleData feeds every
 * remote-diagram lookup.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.converter;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.module.BPDPatternModules;
import com.velnonex.ibis.configuration.module.LocalModules;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleKey;
import com.velnonex.ibis.configuration.module.ServerModules;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.converter.WorkflowToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Comments;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLineLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Frames;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.TextDrawElement;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELChild;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ELDrawElement;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Flow;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ForEach;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.If;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Pick;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Procezz;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.RepeatUntil;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Scope;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.ScopeTransition;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.Switch;
import com.velnonex.ibis.configuration.workflowtool.el.shapes.While;
import com.velnonex.ibis.configuration.workflowtool.links.LinkData;
import com.velnonex.ibis.configuration.workflowtool.links.shapes.WorkflowLink;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapUtil;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramElementFactory;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramUtil;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.actions.ModulePropertiesHelper;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.AdditionalSettingsIndicator;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.AdditionalSettingsIndicatorRenderer;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ErrorTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.ModuleTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.PartnerManagementChild;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.SchedulerIndicator;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.StandbyTransition;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowChildArranger;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScope;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TransactionScopeChild;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.VariablesIndicator;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowModuleNameAndId;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowDrawObject;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowObject;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.utils.workflow.ModuleSelectorFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class TechnicalWorkflowToDrawModelConverter extends WorkflowToDrawModelConverter {
	
	/**
	 * Shared tracer; most messages are built only after isDebugEnabled is checked, so building the
	 * strings costs nothing when debug output is off.
	 */
	private static final IBISTracer TRACER = IBISTracer.getTracer(TechnicalWorkflowToDrawModelConverter.class);

	/**
	 * Diagram types searched for diagrams that may link to the converted workflow; the static
	 * convert passes it to getAllWorkflows together with the workflow's tag.
	 */
	public static final String[] ALL_DIAGRAMTYPES_WITH_POSSIBLE_WORKFLOW_LINKS = { "bpd" };

	/**
	 * Selects which module registry getModuleData consults, which indicators a technical module
	 * gets, and how draw element values are built (RemoteDiagram values receive
	 * listRemoteModuleData).
	 */
	public enum DiagramType {
		ServerDiagram, LocalDiagram, BPDTemplateDiagram, RemoteDiagram
	}

	/** Indicates if the workflow connector module links have to be converted into the draw element. */
	private boolean processWorkflowConnectorLinks = true;

	/** Indicates if the resource links have to be converted into the draw element. */
	private boolean processResourceLinks = true;

	/**
	 * Indicates what type is needed for the draw element (if it is for local modules or
	 * for server modules, etc.).
	 */
	private DiagramType diagramType = DiagramType.ServerDiagram;

	/** Indicates if the partner management links have to be converted into the draw element. */
	private boolean processPartnerManagementLinks = true;

	/** Indicates if the link change informations have to be converted into the draw element. */
	private boolean processLinkChanges = true;
	
	/**
	 * Static and shared by all conversions. Only the three-argument convert assigns it, and
	 * nothing here clears it, so a later conversion reads whatever list was stored last. It is
	 * read by getModuleData, getFilledDrawElementValue and
	 * removeAllObsoleteWorkflowModuleProperties, but only for remote diagrams.
	 */
	private static List<ModuleData> listRemoteModuleData;
	

	/**
	 * Private: instances come only from the static convert methods. The workflow,
	 * processLinksFromOtherDiagrams and the collection of linking diagrams go to the base class,
	 * and the remaining flags stay here for convertPMResourceLinkAndWorkflowLink.
	 */
	private TechnicalWorkflowToDrawModelConverter(I_Workflow workflowToConvert, DiagramType diagramType, boolean processLinksFromOtherDiagrams, boolean processWorkflowConnectorLinks, boolean processResourceLinks,
	    boolean processPartnerManagementLinks, boolean processLinkChanges, Collection<I_Workflow> allOtherDiagramsWithLinksToThisDiagram) {
		super(workflowToConvert, processLinksFromOtherDiagrams, allOtherDiagramsWithLinksToThisDiagram);

		this.processWorkflowConnectorLinks = processWorkflowConnectorLinks;
		this.processResourceLinks = processResourceLinks;
		this.processPartnerManagementLinks = processPartnerManagementLinks;
		this.processLinkChanges = processLinkChanges;
		this.diagramType = diagramType;
	}

	/**
	 * Converts without any link processing: all five flags are false, so only the shapes and
	 * transitions of the workflow are produced.
	 */
	public static DrawModel convert(I_Workflow workflow, DiagramType diagramType) {
		return convert(workflow, diagramType, false, false, false, false, false);
	}
	/**
	 * Stores the remote module list in the static field before converting; a RemoteDiagram
	 * conversion then resolves module data from this list by name before falling back to the
	 * server registry.
	 */
	public static DrawModel convert(I_Workflow workflow, DiagramType diagramType, List<ModuleData> listModuleData) {
		listRemoteModuleData = listModuleData;
		return convert(workflow, diagramType, false, false, false, false, false);
	}

	public static DrawModel convert(I_Workflow workflow, DiagramType diagramType, boolean processLinksFromOtherDiagrams, boolean processWorkflowConnectorLinks,
	    boolean processResourceLinks, boolean processPartnerManagementLinks, boolean processLinkChanges) {
		// Traces every flag so a log shows which link kinds a conversion was asked to build.
		TRACER.debug("convert(workflow=..., localDiagram=" + diagramType + ", processLinksFromOtherDiagrams=" + processLinksFromOtherDiagrams + ", processWorkflowConnectorLinks="
		    + processWorkflowConnectorLinks + ", processResourceLinks=" + processResourceLinks + ", processPartnerManagementLinks=" + processPartnerManagementLinks + ", processLinkChanges="
		    + processLinkChanges + ")");

		Collection<I_Workflow> allOtherDiagramsWithLinksToThisDiagram = null;
		// Outside server mode, the diagrams that may link to this workflow come from the server
		// workflow tree, restricted to the "bpd" type and the workflow's tag. In server mode the
		// collection stays null.
		if (!(IBISConfigurationSuite.ToolsetInServerMode)) {
			allOtherDiagramsWithLinksToThisDiagram = BasePanel.getWorkflowPanel().getServerWorkflowTree().getAllWorkflows(ALL_DIAGRAMTYPES_WITH_POSSIBLE_WORKFLOW_LINKS, workflow.getTag());
		}

		TechnicalWorkflowToDrawModelConverter converter = new TechnicalWorkflowToDrawModelConverter(workflow, diagramType, processLinksFromOtherDiagrams, processWorkflowConnectorLinks,
		    processResourceLinks, processPartnerManagementLinks, processLinkChanges, allOtherDiagramsWithLinksToThisDiagram);

		// No language, no workflow set and not an external call: names keep their default text,
		// and connector back links go through the client or legacy path.
		return converter.convert(null, null, false);
	}

	/**
	 * acts differently for external Rest calls
	 */
	public static DrawModel convertForExternalRestCall(I_Workflow workflow, DiagramType diagramType, boolean processLinksFromOtherDiagrams,
	    Collection<I_Workflow> allOtherDiagramsWithLinksToThisDiagram, String language, I_Workflows allWorkflows) {
		// Used for external REST requests. The caller supplies the linking diagrams, a display
		// language and the full workflow set instead of reading them from the UI's workflow tree.
		TRACER.debug("convertForExternalRestCall (workflow=..., localDiagram=" + diagramType + ", processLinksFromOtherDiagrams=" + processLinksFromOtherDiagrams
		    + ", processWorkflowConnectorLinks false , processResourceLinks= false , " + "processPartnerManagementLinks= false , processLinkChanges= false )");

		// Connector, resource, partner management and link-change flags are forced false.
		// Connector back links are still built, because externalRestCall makes
		// convertPMResourceLinkAndWorkflowLink take its own branch regardless of
		// processWorkflowConnectorLinks.
		TechnicalWorkflowToDrawModelConverter converter = new TechnicalWorkflowToDrawModelConverter(workflow, diagramType, processLinksFromOtherDiagrams, false, false, false, false,
		    allOtherDiagramsWithLinksToThisDiagram);

		return converter.convert(language, allWorkflows, true);
	}

	/**
	 * Converts the workflow which is set in this converter into the draw model and returns it. Links are
	 * only added for local diagrams, head versions and tagged workflows.
	 * 
	 * @return The draw model which contains the converted workflow (empty if there is no workflow to convert).
	 */
	public DrawModel convert(String language, I_Workflows allWorkflows, boolean externalRestCall) {
		// A null workflow yields an empty model rather than an exception.
		DrawModel drawModel = new DefaultDrawModel();
		if (workflowToConvert != null) {
			// Technical modules are built first and registered in modulesById, which the back-link
			// methods later use to find link targets by module id.
			addTechnicalElements(workflowToConvert.getModules(ModuleSelectorFactory.onlyOfType("technical")), drawModel);
			addFrameElements(workflowToConvert.getModules(ModuleSelectorFactory.onlyOfType("Label")), drawModel, language);
			addCommentElements(workflowToConvert.getModules(ModuleSelectorFactory.onlyOfType("Comment")), drawModel, language);
			addTextDrawElements(workflowToConvert.getModules(ModuleSelectorFactory.onlyOfType("Text")), drawModel, language);
			// The nine structural types handled by addGeneralELElements; a type added here also
			// needs a branch there, or the module is skipped with a debug message.
			addGeneralELElements(workflowToConvert.getModules(ModuleSelectorFactory.onlyOfType("Process", "SwitchLoop", "If", "WhileLoop", "RepeatUntilLoop", "Scope", "ForEachLoop", "Flow", "Pick")), drawModel,
			    language);
			addPartnerManagementElements(workflowToConvert.getModules(ModuleSelectorFactory.onlyOfType("PartnerManagement")), drawModel, language);
			addTransactionScopeElements(workflowToConvert.getModules(ModuleSelectorFactory.onlyOfType("TransactionScope")), drawModel, language);
			// Transitions come after every element builder, so getDrawElement can resolve both
			// ends. Each pass reads all modules and picks out its own transition kind.
			addErrorTransitions(workflowToConvert.getModules(), drawModel);
			addStandbyTransitions(workflowToConvert.getModules(), drawModel);
			addScopeTransitions(workflowToConvert.getModules(), drawModel);
			// Plain transitions are taken from the workflow's own transition list, not from the
			// modules.
			addModuleTransitions(workflowToConvert.getTransitions(), drawModel);
			//Remove all obsolete workflow properties!
			removeAllObsoleteWorkflowModuleProperties(drawModel);
			
			// Links to other workflows and diagrams are attached only for local diagrams, head
			// versions and tagged workflows; other stored versions show shapes and transitions
			// only.
			if (this.isLocalDiagram()||workflowToConvert.isHeadVersion() || workflowToConvert.isTagged()) {
				convertPMResourceLinkAndWorkflowLink(allWorkflows, externalRestCall, drawModel);
			}

			// Grouping runs last, after every element and link child is in the model.
			groupDrawElements(workflowToConvert.getModules(), drawModel);


		}
		return drawModel;
	}

	/**
	 * Adds each enabled link kind in turn. All of them attach LinkData to elements already in the
	 * model, so this runs only after the element builders.
	 */
	private void convertPMResourceLinkAndWorkflowLink(I_Workflows allWorkflows, boolean externalRestCall, DrawModel drawModel) {
		if (this.processLinksFromOtherDiagrams) {
			this.addLinkInformationsFromOtherDiagrams(drawModel);
		}

		// For external calls the workflow set from the request is used and
		// processWorkflowConnectorLinks is not consulted.
		if (externalRestCall) {
			addLinkInformationFromOtherWorkflowConnectorsForExternalRestCall(drawModel, allWorkflows);
		} else if (this.processWorkflowConnectorLinks) {
			// Workflows without a tag use the legacy communication
			if (this.workflowToConvert.getTag() == null) {
				// A null tag selects the scan over all technical workflows in the tree; a tagged
				// workflow asks the server for the connectors that point at it.
				addLinkInformationsFromOtherWorkflowConnectorsLegacyCommunication(drawModel);
			} else {
				addLinkInformationsFromOtherWorkflowConnectors(drawModel);
			}

		}
		// Resource links come from system diagram elements configured for each technical module.
		if (this.processResourceLinks) {
			addLinksFromConfiguredSystemDiagramElements(drawModel);
		}
		if (this.processPartnerManagementLinks) {
			addLinksFromPartnerManagement(drawModel);
		}
		if (this.processLinkChanges) {
			addLinkChangesElements(drawModel);
		}
	}

	/**
	 * Checks whether the draw element has to be of a local diagram as type.
	 * 
	 * @return TRUE if the draw element is needed for a local diagram, FALSE otherwise.
	 */
	private boolean isLocalDiagram() {
		return (this.diagramType == DiagramType.LocalDiagram);
	}
	/**
	 * RemoteDiagram switches module data lookups and draw element values to listRemoteModuleData.
	 */
	private boolean isRemoteDiagram() {
		return (this.diagramType == DiagramType.RemoteDiagram);
	}

	private boolean isBPDTemplateDiagram() {
		return (this.diagramType == DiagramType.BPDTemplateDiagram);
	}

	/**
	 * Returns the module data of the given workflow module depending on the diagram type.
	 * 
	 * @param workflowModule The workflow module whose module data is needed.
	 * @return The module data or NULL if the workflow module is NULL or no module data was found.
	 */
	private ModuleData getModuleData(I_WorkflowModule workflowModule) {
		// Lookups go from the most specific source to the server. A local diagram uses
		// LocalModules, a BPD template uses BPDPatternModules, and a remote diagram uses the first
		// entry of listRemoteModuleData whose module name equals the workflow module's name
		// ignoring case. If any of these gives null, ServerModules is asked.
		ModuleData moduleData = null;

		if (workflowModule != null) {
			if (isLocalDiagram()) {
				moduleData = LocalModules.getInstance().getModuleData(workflowModule);
			}
			if (isBPDTemplateDiagram()) {
				moduleData = BPDPatternModules.getInstance().getModuleData(workflowModule);
			}
			// Example: in a remote diagram, module "Mapper" matches a list entry named "mapper".
			// If the list has no such name, or was never set, the server registry answers instead.
			if (isRemoteDiagram() && listRemoteModuleData != null  ) {
				for(ModuleData md: listRemoteModuleData){
					if (md.getModuleName().equalsIgnoreCase(workflowModule.getName()) ) {
						moduleData = md;
						break;
					}
				}

			}

			//If no module data was found so far we take a look on the server.
			if (moduleData == null) {
				// Also the only lookup for ServerDiagram, since none of the branches above applies
				// to it.
				moduleData = ServerModules.getInstance().getModuleData(workflowModule);
			}
		}
		return moduleData;
	}

	/**
	 * Goes through the list of given workflow modules and adds all of them of type "technical" as draw element
	 * to to the given draw model.
	 * 
	 * @param modules The workflow modules to process.
	 * @param drawModel The draw model to which all technical draw elements have to be added.
	 */
	private void addTechnicalElements(Collection<I_WorkflowModule> modules, DrawModel drawModel) {
		// Builds one TechnicalWorkflowModule per module that has module data, adds indicator
		// children, registers it by id, and adds connector links and default wizard properties.
		// After the loop, it adds linked process map elements for BPD modules that refer to this
		// workflow.
		TRACER.debug("addTechnicalElements(modules=..., drawModel=...)");

		// This early return also skips the process map lookups at the end, so they run only when
		// the workflow has at least one technical module.
		if (modules == null || modules.isEmpty()) {
			return;
		}

		for (I_WorkflowModule module : modules) {
			TechnicalWorkflowModule drawElement = null;
			try {
				// Declared outside the try so the catch can remove an element already placed in
				// the model when a later step fails.
				drawElement = new TechnicalWorkflowModule(module.getStyleSheet().getPosition());
				ModuleData moduleData = null;
				//If the originalName value is set and the module does not exist, the module data of the deleted
				//server module is used and the original name is restored.
				if (null != module.getOriginalName() && !module.getOriginalName().isEmpty() && !module.isModuleExists()) {
					moduleData = ServerModules.getInstance().getDeletedModuleData(module);
					// Renames the workflow module itself, so the restored original name is also
					// what later steps see, including the ModuleKey and the system diagram lookup
					// by name.
					module.setName(module.getOriginalName());
				} else {
					moduleData = getModuleData(module);
				}
				
				DrawElementValue drawElementValue = null;
				// Without module data the module is left out of the model entirely, and no
				// transition can connect to it.
				if (moduleData != null) {
					//DrawElementValue Creation
					cacheModules(module, drawElement);
					// Null language: the module name keeps its default text. The ModuleKey, which
					// getFilledDrawElementValue resets to null, is set just below from the
					// module's name and version.
					drawElementValue = getFilledDrawElementValue(module, null);
					((TechnicalWorkflowDrawElementValue) drawElementValue).setModuleKey(new ModuleKey(module.getName(), module.getVersion()));
					((TechnicalWorkflowDrawElementValue) drawElementValue).setModuleTag(module.getTag());

					//MODULE INDICATORS
					if (!isLocalDiagram() && !isBPDTemplateDiagram()) {
						// Server and remote diagrams: the comment indicator is always added. The
						// variables indicator appears only with system property mappings, data
						// assignments or a Workflow Connector plugin. The scheduler indicator
						// needs a property handler, a non-remote diagram, an active scheduler and
						// an active module.
						new CommentIndicator(drawElement);
						if (((TechnicalWorkflowDrawElementValue) drawElementValue).hasSystemPropertiesMapping() || ((TechnicalWorkflowDrawElementValue) drawElementValue).hasDataAssignments()
							|| moduleData.isPlugin("Workflow Connector")) {
							new VariablesIndicator(drawElement);
						}
						if ((null != ((TechnicalWorkflowDrawElementValue)drawElementValue).getModulePropertyHandler())
								&& !isRemoteDiagram() && ((TechnicalWorkflowDrawElementValue) drawElementValue).getModulePropertyHandler().isSchedulerActive()
							&& ((TechnicalWorkflowDrawElementValue) drawElementValue).getModuleData().isActive()) {
							new SchedulerIndicator(drawElement);
						}
					} else {
						// Local and BPD template diagrams always show the variables and comment
						// indicators. The scheduler indicator depends only on the handler
						// containing a "SCHEDULER" property, not on whether it is active.
						new VariablesIndicator(drawElement);
						new CommentIndicator(drawElement);
						if ((null != ((TechnicalWorkflowDrawElementValue)drawElementValue).getModulePropertyHandler())
								&& ((TechnicalWorkflowDrawElementValue) drawElementValue).getModulePropertyHandler().containsProperty("SCHEDULER")) {
							new SchedulerIndicator(drawElement);
						}
					}
					if (AdditionalSettingsIndicatorRenderer.isModuleWithAdditionalSettings(moduleData, false)) {
						new AdditionalSettingsIndicator(drawElement);
					}

					//MODULE Draw Element
					drawElement.setDrawElementValue(drawElementValue);
					drawModel.add(drawElement);
					// Keyed by the workflow module id, so back links from other workflows can find
					// this element by the id stored in their ModuleNameAndId property.
					modulesById.put(drawElementValue.getId(), drawElement);

					// For each workflow connector WorkflowLinks are drawn!
					if (moduleData.isPlugin("Workflow Connector")) {
						// Workflow Connector
						drawModel.add(new WorkflowLink(drawElement));
						LinkData workflowLinkData = createTechnicalWorkflowLinkDataFromWorkflowConnector(moduleData, this.diagramType);
						((TechnicalWorkflowDrawElementValue) drawElementValue).getLinkDataContainer().addLinkData(workflowLinkData);
					}

					// This code will catch and add first time wizard knob values (Multiplexer, Demultiplexer, Wait, Throw)
					if (moduleData.isPlugin("Multiplexer", "Demultiplexer", "Wait", "Throw")) {
						// Only modules without stored properties receive the server's current
						// property values, so values already saved in the workflow are kept.
						if (!(((TechnicalWorkflowDrawElementValue) drawElementValue).hasProperties())) {
							ModulePropertyHandler mph = ServerModules.getInstance().getModulePropertyHandler(moduleData);
							if (mph != null) {
								MapProperty serverModuleProperties = mph.toMapProperty();
								((TechnicalWorkflowDrawElementValue) drawElementValue).getProperties().setProperties(serverModuleProperties);
							}
						}
					}
				} else {
					if (TRACER.isDebugEnabled()) {
						TRACER.debug("Could not get the module data for:" + module);
					}
				}
			} catch (Exception e) {
				if (TRACER.isDebugEnabled()) {
					TRACER.debug("Could not add a technical workflow module.", e);
				}
				drawModel.remove(drawElement);
			}

		}
		
		// Six lookups of BPD links to this workflow, one per BPD module type, each keyed the same
		// way. They are merged into the CallActivity table with putAll, so for an equal key the
		// later table wins; Task is merged last. Example: a key present in both the DataStore and
		// Task tables keeps the Task list.
		Hashtable<String, ArrayList<LinkData>> sdBPDTaskLinksMapLinks = ProcessMapUtil.getProcessMapLinks(this.workflowToConvert.getName(), ModuleSelectorFactory.onlyOfType("Task"), "bpd");
		Hashtable<String, ArrayList<LinkData>> sdBPDCallLinksMapLinks = ProcessMapUtil.getProcessMapLinks(this.workflowToConvert.getName(), ModuleSelectorFactory.onlyOfType("CallActivity"), "bpd");
		Hashtable<String, ArrayList<LinkData>> sdBPDDataLinksMapLinks = ProcessMapUtil.getProcessMapLinks(this.workflowToConvert.getName(), ModuleSelectorFactory.onlyOfType("DataObject"), "bpd");
		Hashtable<String, ArrayList<LinkData>> sdBPDDataInputLinksMapLinks = ProcessMapUtil.getProcessMapLinks(this.workflowToConvert.getName(), ModuleSelectorFactory.onlyOfType("DataInput"), "bpd");
		Hashtable<String, ArrayList<LinkData>> sdBPDDataOutputLinksMapLinks = ProcessMapUtil.getProcessMapLinks(this.workflowToConvert.getName(), ModuleSelectorFactory.onlyOfType("DataOutput"), "bpd");
		Hashtable<String, ArrayList<LinkData>> sdBPDDataStoreLinksMapLinks = ProcessMapUtil.getProcessMapLinks(this.workflowToConvert.getName(), ModuleSelectorFactory.onlyOfType("DataStore"), "bpd");
		sdBPDCallLinksMapLinks.putAll(sdBPDDataInputLinksMapLinks);
		sdBPDCallLinksMapLinks.putAll(sdBPDDataLinksMapLinks);
		sdBPDCallLinksMapLinks.putAll(sdBPDDataOutputLinksMapLinks);
		sdBPDCallLinksMapLinks.putAll(sdBPDDataStoreLinksMapLinks);
		sdBPDCallLinksMapLinks.putAll(sdBPDTaskLinksMapLinks);

		if (sdBPDCallLinksMapLinks.size() > 0) {
			// Any BPD link at all produces one system diagram element from a new Image module with
			// an empty name. ProcessMapUtil adds the linked elements around it into the model.
			DrawElement drawElements = SystemDiagramElementFactory.createDrawElementForWorkflowModule(this.workflowToConvert.createModule("", "Image"));
			DrawElementValue drawElementValue = new TechnicalWorkflowDrawElementValue(this.diagramType);
			ProcessMapUtil.addLinkedElements(drawElements, drawModel, drawElementValue);
			ProcessMapUtil.addElements(drawElements, sdBPDCallLinksMapLinks, "bpd");
		}
}
	

	/**
	 * Goes through the list of given workflow modules and adds all of them of type "frame" as draw element
	 * to to the given draw model.
	 * 
	 * @param modules The workflow modules to process.
	 * @param drawModel The draw model to which all frame draw elements have to be added.
	 */
	private void addFrameElements(Collection<I_WorkflowModule> modules, DrawModel drawModel, String language) {
		// Frames get their position and size from the style sheet and use the technical workflow
		// child arranger. Unlike technical modules they are not put in modulesById, so back links
		// cannot target them.
		TRACER.debug("addFrameElements(modules=..., drawModel=...)");

		if (modules == null || modules.isEmpty()) {
			return;
		}

		for (I_WorkflowModule module : modules) {
			Frames drawElement = null;
			try {
				// setDrawElementData runs before the value is set, and cacheModules after the
				// element is in the model; the same order is used for comments and texts.
				drawElement = new Frames(module.getStyleSheet().getPosition(), module.getStyleSheet().getDimension(), TechnicalWorkflowChildArranger.getInstance());
				setDrawElementData(module, drawElement);
				drawElement.setDrawElementValue(getFilledDrawElementValue(module, language));
				drawModel.add(drawElement);
				cacheModules(module, drawElement);
			} catch (Exception ex) {
				if (TRACER.isDebugEnabled()) {
					TRACER.debug("Could not add a frame draw element.", ex);
				}
				drawModel.remove(drawElement);
			}
		}
	}

	/**
	 * Goes through the list of given workflow modules and adds all of them of type "comment" as draw element
	 * to to the given draw model.
	 * 
	 * @param modules The workflow modules to process.
	 * @param drawModel The draw model to which all comment draw elements have to be added.
	 */
	private void addCommentElements(Collection<I_WorkflowModule> modules, DrawModel drawModel, String language) {
		// Same steps as addFrameElements, producing Comments shapes whose names and comments
		// follow the requested language.
		TRACER.debug("addCommentElements(modules=..., drawModel=...)");

		if (modules == null || modules.isEmpty()) {
			return;
		}

		for (I_WorkflowModule module : modules) {
			Comments drawElement = null;
			try {
				drawElement = new Comments(module.getStyleSheet().getPosition(), module.getStyleSheet().getDimension(), TechnicalWorkflowChildArranger.getInstance());
				setDrawElementData(module, drawElement);
				drawElement.setDrawElementValue(getFilledDrawElementValue(module, language));
				drawModel.add(drawElement);
				cacheModules(module, drawElement);
			} catch (Exception ex) {
				if (TRACER.isDebugEnabled()) {
					TRACER.debug("Could not add a comment draw element.", ex);
				}
				drawModel.remove(drawElement);
			}
		}
	}

	/**
	 * Goes through the list of given workflow modules and adds all of them of type "text" as draw element
	 * to to the given draw model.
	 * 
	 * @param modules The workflow modules to process.
	 * @param drawModel The draw model to which all text draw elements have to be added.
	 */
	private void addTextDrawElements(Collection<I_WorkflowModule> modules, DrawModel drawModel, String language) {
		// Same steps as addFrameElements, producing TextDrawElement shapes.
		TRACER.debug("addCommentElements(modules=..., drawModel=...)");

		if (modules == null || modules.isEmpty()) {
			return;
		}

		for (I_WorkflowModule module : modules) {
			TextDrawElement drawElement = null;
			try {
				drawElement = new TextDrawElement(module.getStyleSheet().getPosition(), module.getStyleSheet().getDimension(), TechnicalWorkflowChildArranger.getInstance());
				setDrawElementData(module, drawElement);
				drawElement.setDrawElementValue(getFilledDrawElementValue(module, language));
				drawModel.add(drawElement);
				cacheModules(module, drawElement);
			} catch (Exception ex) {
				if (TRACER.isDebugEnabled()) {
					TRACER.debug("Could not add a comment draw element.", ex);
				}
				drawModel.remove(drawElement);
			}
		}
	}

	/**
	 * Goes through the list of given workflow modules and adds all of them of type "el" as draw element
	 * to to the given draw model.
	 * 
	 * @param workflowModules The workflow modules to process.
	 * @param drawModel The draw model to which all el draw elements have to be added.
	 */
	private void addGeneralELElements(Collection<I_WorkflowModule> workflowModules, DrawModel drawModel, String language) {
		// Creates the EL shape matching each module's type, fills its value, sets up child values
		// and adds a label. Elements with inbound and outbound children are cached through those
		// children, so transitions attach to the children rather than the outer shape.
		TRACER.debug("addGeneralELElements(modules=..., drawModel=...)");

		if (workflowModules == null || workflowModules.isEmpty()) {
			return;
		}

		for (I_WorkflowModule workflowModule : workflowModules) {
			ELDrawElement<?> elDrawElement = null;
			try {
				if (workflowModule.isType("Scope")) {
					elDrawElement = new Scope(workflowModule.getStyleSheet().getPosition(), workflowModule.getStyleSheet().getDimension());
				} else if (workflowModule.isType("SwitchLoop")) {
					elDrawElement = new Switch(workflowModule.getStyleSheet().getPosition(), workflowModule.getStyleSheet().getDimension());
				} else if (workflowModule.isType("Flow")) {
					elDrawElement = new Flow(workflowModule.getStyleSheet().getPosition(), workflowModule.getStyleSheet().getDimension());
				} else if (workflowModule.isType("If")) {
					elDrawElement = new If(workflowModule.getStyleSheet().getPosition(), workflowModule.getStyleSheet().getDimension());
				} else if (workflowModule.isType("WhileLoop")) {
					elDrawElement = new While(workflowModule.getStyleSheet().getPosition(), workflowModule.getStyleSheet().getDimension());
				} else if (workflowModule.isType("RepeatUntilLoop")) {
					elDrawElement = new RepeatUntil(workflowModule.getStyleSheet().getPosition(), workflowModule.getStyleSheet().getDimension());
				} else if (workflowModule.isType("ForEachLoop")) {
					elDrawElement = new ForEach(workflowModule.getStyleSheet().getPosition(), workflowModule.getStyleSheet().getDimension());
				} else if (workflowModule.isType("Pick")) {
					elDrawElement = new Pick(workflowModule.getStyleSheet().getPosition(), workflowModule.getStyleSheet().getDimension());
				} else if (workflowModule.isType("Process")) {
					elDrawElement = new Procezz(workflowModule.getStyleSheet().getPosition(), workflowModule.getStyleSheet().getDimension());
				} else {
					// Reached only when the type selector and these branches disagree; the
					// exception is caught below, so the module is skipped and the rest are still
					// converted.
					throw new IllegalArgumentException("Could not create the draw element for the unknown module type: " + workflowModule.getType());
				}
				setDrawElementData(workflowModule, elDrawElement);
				TechnicalWorkflowDrawElementValue drawElementValue = getFilledDrawElementValue(workflowModule, language);
				elDrawElement.setDrawElementValue(drawElementValue);
				if (elDrawElement.hasInboundAndOutboundChilds()) {
					ELChild<?> inboundChild = elDrawElement.getInboundChild();
					if (inboundChild != null) {
						// The inbound child carries the id of the module itself, and the outbound
						// child carries the id of the module's end loop. Both are cached and
						// registered by id, so a transition into the module and one leaving its
						// end loop each land on the matching child.
						TechnicalWorkflowDrawElementValue inboundChildValue = new TechnicalWorkflowDrawElementValue(this.diagramType, workflowModule.getId());
						inboundChild.setDrawElementValue(inboundChildValue);
						cacheModules(workflowModule, inboundChild);
						modulesById.put(inboundChildValue.getId(), inboundChild);
					}
					ELChild<?> outboundChild = elDrawElement.getOutboundChild();
					if (outboundChild != null) {
						TechnicalWorkflowDrawElementValue outboundChildValue = new TechnicalWorkflowDrawElementValue(this.diagramType, workflowModule.getEndLoop().getId());
						outboundChild.setDrawElementValue(outboundChildValue);
						cacheModules(workflowModule.getEndLoop(), outboundChild);
						modulesById.put(outboundChildValue.getId(), outboundChild);
					}
				} else {
					// Elements without such children are cached directly, so getDrawElement
					// returns the shape itself.
					cacheModules(workflowModule, elDrawElement);
				}
				if (elDrawElement instanceof Scope) {
					Scope scopeDrawElement = (Scope) elDrawElement;
					if (scopeDrawElement.hasFaultHandlerChild()) {
						// Handler children start with values that have no id; addScopeTransitions
						// assigns the id from the transition's scope child id when one is stored.
						scopeDrawElement.getFaultHandlerChild().setDrawElementValue(new TechnicalWorkflowDrawElementValue(this.diagramType));
					}
					if (scopeDrawElement.hasCompensationHandlerChild()) {
						scopeDrawElement.getCompensationHandlerChild().setDrawElementValue(new TechnicalWorkflowDrawElementValue(this.diagramType));
					}
					if (scopeDrawElement.hasOnAlarmHandlerChild()) {
						scopeDrawElement.getOnAlarmHandlerChild().setDrawElementValue(new TechnicalWorkflowDrawElementValue(this.diagramType));
					}
				}
				drawModel.add(elDrawElement);
				// The label is added after the element is in the model, using the value that holds
				// the possibly translated name.
				addElementLabel(drawModel, elDrawElement, drawElementValue, workflowModule);
			} catch (Exception e) {
				if (TRACER.isDebugEnabled()) {
					TRACER.debug("Could not add a general el draw element.", e);
				}
				drawModel.remove(elDrawElement);
			}
		}
	}

	/**
	 * Goes through the list of given workflow modules and adds all of them of type "PartnerManagement" as
	 * draw element to to the given draw model.
	 * 
	 * @param workflowModules The workflow modules to process.
	 * @param drawModel The draw model to which all partner management draw elements have to be added.
	 */
	private void addPartnerManagementElements(Collection<I_WorkflowModule> workflowModules, DrawModel drawModel, String language) {
		// Builds one PartnerManagement shape per module. Its child carries the module id and is
		// the element cached for the module, so getDrawElement for a partner management module
		// returns the child. addLinksFromPartnerManagement relies on this.
		TRACER.debug("addPartnerManagementElements(modules=..., drawModel=...)");

		if (workflowModules == null || workflowModules.isEmpty()) {
			return;
		}

		for (I_WorkflowModule workflowModule : workflowModules) {
			PartnerManagement partnerManagementDrawElement = null;
			try {
				partnerManagementDrawElement = new PartnerManagement(workflowModule.getStyleSheet().getPosition(), workflowModule.getStyleSheet().getDimension());
				setDrawElementData(workflowModule, partnerManagementDrawElement);
				TechnicalWorkflowDrawElementValue partnerManagementDrawElementValue = getFilledDrawElementValue(workflowModule, language);
				partnerManagementDrawElement.setDrawElementValue(partnerManagementDrawElementValue);
				// Here the label is added before the shape itself is placed in the model.
				addElementLabel(drawModel, partnerManagementDrawElement, partnerManagementDrawElementValue, workflowModule);

				//Need to initialize the child because it needs to have an draw element value!
				PartnerManagementChild child = partnerManagementDrawElement.getChild();
				TechnicalWorkflowDrawElementValue childValue = new TechnicalWorkflowDrawElementValue(this.diagramType, workflowModule.getId());
				child.setDrawElementValue(childValue);
				cacheModules(workflowModule, child);
				// The child is registered under the module id, so back links by module id resolve
				// to it; addBackLinkInformationToModule then moves from this anchored child to its
				// parent.
				modulesById.put(childValue.getId(), child);

				drawModel.add(partnerManagementDrawElement);
			} catch (Exception ex) {
				if (TRACER.isDebugEnabled()) {
					TRACER.debug("Could not add the partner management draw element.", ex);
				}
				drawModel.remove(partnerManagementDrawElement);
			}
		}
	}

	/**
	 * Goes through the list of given workflow modules and adds all of them of type "TransactionScope" as
	 * draw element to to the given draw model.
	 * 
	 * @param workflowModules The workflow modules to process.
	 * @param drawModel The draw model to which all transaction scope draw elements have to be added.
	 */
	private void addTransactionScopeElements(Collection<I_WorkflowModule> workflowModules, DrawModel drawModel, String language) {
		// Builds TransactionScope shapes with inbound and outbound children wired like the EL
		// elements, plus a rollback handler child that addScopeTransitions uses as the source of
		// "transaction" transitions.
		TRACER.debug("addTransactionScopeElements(modules=..., drawModel=...)");

		if (workflowModules == null || workflowModules.isEmpty()) {
			return;
		}

		for (I_WorkflowModule workflowModule : workflowModules) {
			TransactionScope transactionScope = null;
			try {
				transactionScope = new TransactionScope(workflowModule.getStyleSheet().getPosition(), workflowModule.getStyleSheet().getDimension());
				setDrawElementData(workflowModule, transactionScope);
				TechnicalWorkflowDrawElementValue drawElementValue = getFilledDrawElementValue(workflowModule, language);
				transactionScope.setDrawElementValue(drawElementValue);
				TransactionScopeChild inboundChild = transactionScope.getInboundChild();
				if (inboundChild != null) {
					TechnicalWorkflowDrawElementValue inboundChildValue = new TechnicalWorkflowDrawElementValue(this.diagramType, workflowModule.getId());
					inboundChild.setDrawElementValue(inboundChildValue);
					cacheModules(workflowModule, inboundChild);
					modulesById.put(inboundChildValue.getId(), inboundChild);
				}
				TransactionScopeChild outboundChild = transactionScope.getOutboundChild();
				if (outboundChild != null) {
					TechnicalWorkflowDrawElementValue outboundChildValue = new TechnicalWorkflowDrawElementValue(this.diagramType, workflowModule.getEndLoop().getId());
					outboundChild.setDrawElementValue(outboundChildValue);
					cacheModules(workflowModule.getEndLoop(), outboundChild);
					modulesById.put(outboundChildValue.getId(), outboundChild);
				}
				// The rollback child gets an empty value without an id; the id is assigned later
				// from a transaction's scope child id.
				transactionScope.getRollbackHandlerChild().setDrawElementValue(new TechnicalWorkflowDrawElementValue(this.diagramType));
				drawModel.add(transactionScope);
				addElementLabel(drawModel, transactionScope, drawElementValue, workflowModule);
			} catch (Exception ex) {
				if (TRACER.isDebugEnabled()) {
					TRACER.debug("Could not add a transaction scope draw element.", ex);
				}
				drawModel.remove(transactionScope);
			}
		}
	}

	/**
	 * Checks whether the correct module was set as the source- and target-module of each element possibility inside
	 * the given collection of workflow module and adds an error transition element to the given draw model
	 * to represent the modules connection.
	 * 
	 * @param modules A collection of workflow modules.
	 * @param drawModel The draw model to which the error transitions have to be added.
	 */
	private void addErrorTransitions(Collection<I_WorkflowModule> modules, DrawModel drawModel) {
		// A module has at most one error transition. It is drawn only when both ends resolve to
		// draw elements; otherwise it is logged and dropped. The stored junctures keep the user's
		// line routing.
		TRACER.debug("addErrorTransitions(modules=..., drawModel=...)");

		if (modules == null || modules.isEmpty()) {
			return;
		}

		for (I_WorkflowModule sourceModule : modules) {
			I_WorkflowTransition transition = sourceModule.getErrorTransition();
			if (transition != null) {
				I_WorkflowDrawObject targetModule = transition.getTarget();
				DrawElement source = getDrawElement(sourceModule);
				DrawElement target = getDrawElement(targetModule);
				if (source != null && target != null) {
					ErrorTransition errorTransitionDrawElement = new ErrorTransition(source, target);
					errorTransitionDrawElement.setJunctures(transition.getStyleSheet().getJunctures());
					drawModel.add(errorTransitionDrawElement);
					// The value is set after the line is added to the model, while the standby
					// pass sets it before adding.
					errorTransitionDrawElement.setDrawElementValue(getFilledDrawElementValue(transition, null));
				} else {
					if (TRACER.isDebugEnabled()) {
						TRACER.debug("addErrorTransitions(...) Could not add a connection line, source or target is null! sourceModule:" + sourceModule + ", targetModule:" + targetModule);
					}
				}
			}
		}
	}

	/**
	 * Works like addErrorTransitions, reading each module's standby transition and drawing a
	 * StandbyTransition between the resolved elements.
	 */
	private void addStandbyTransitions(Collection<I_WorkflowModule> modules, DrawModel drawModel) {
		TRACER.debug("addStandbyTransitions(modules=..., drawModel=...)");

		if (modules == null || modules.isEmpty()) {
			return;
		}

		for (I_WorkflowModule sourceModule : modules) {
			I_WorkflowTransition transition = sourceModule.getStandByTransition();
			if (transition != null) {
				I_WorkflowDrawObject targetModule = transition.getTarget();
				DrawElement source = getDrawElement(sourceModule);
				DrawElement target = getDrawElement(targetModule);
				if (source != null && target != null) {
					StandbyTransition standbyTransitionDrawElement = new StandbyTransition(source, target);
					standbyTransitionDrawElement.setJunctures(transition.getStyleSheet().getJunctures());
					standbyTransitionDrawElement.setDrawElementValue(getFilledDrawElementValue(transition, null));
					drawModel.add(standbyTransitionDrawElement);
				} else {
					if (TRACER.isDebugEnabled()) {
						TRACER.debug("addStandbyTransitions(...) Could not add a connection line, source or target is null! sourceModule:" + sourceModule + ", targetModule:" + targetModule);
					}
				}
			}
		}
	}

	/**
	 * Checks whether the correct module was set as the source- and target-module of each element possibility inside
	 * the given collection of workflow module and adds an scope transition elements to the given draw model
	 * to represent the modules connection.
	 * 
	 * @param workflowModules A collection of workflow modules.
	 * @param drawModel The draw model to which the scope transitions have to be added.
	 */
	private void addScopeTransitions(Collection<I_WorkflowModule> workflowModules, DrawModel drawModel) {
		// Draws lines that start from a scope's handler children rather than from the scope
		// itself. For EL scope types only a Scope shape qualifies, and for transaction scopes only
		// a TransactionScope. The handler child is picked by transition type; out-transitions of
		// any other type get no source and are skipped.
		TRACER.debug("addScopeTransitions(modules=..., drawModel=...)");

		if (workflowModules == null || workflowModules.isEmpty()) {
			return;
		}

		for (I_WorkflowModule workflowModule : workflowModules) {
			//Add outgoing links of the modules.
			if (workflowModule.isOfType("Process", "Pick", "Scope", "ForEachLoop", "Pick")) {
				DrawElement drawElement = getDrawElement(workflowModule);
				if (drawElement instanceof ELChild) {
					// getDrawElement may return the cached inbound child, so the code moves up to
					// the parent shape to reach its handler children.
					drawElement = ((ELChild<?>) drawElement).getParent();
				}
				if (drawElement instanceof Scope) {
					Scope scope = (Scope) drawElement;
					Collection<I_WorkflowTransition> outTransitions = workflowModule.getOutTransitions();
					for (I_WorkflowTransition transition : outTransitions) {
						I_WorkflowDrawObject targetModule = transition.getTarget();
						DrawElement target = getDrawElement(targetModule);
						DrawElement source = null;
						if (transition.isType("error")) {
							// "error" maps to the fault handler child, "compensation" to the
							// compensation handler child and "alarm" to the on-alarm handler
							// child.
							source = scope.getFaultHandlerChild();
						} else if (transition.isType("compensation")) {
							source = scope.getCompensationHandlerChild();
						} else if (transition.isType("alarm")) {
							source = scope.getOnAlarmHandlerChild();
						}
						if (source != null) {
							// A stored scope child id becomes the handler child's id and is
							// registered in modulesById, even when the target cannot be resolved.
							// Example: an "error" transition with scope child id "h1" gives the
							// fault handler child the id "h1".
							String scopeChildId = transition.getScopeChildId();
							if (StringUtil.isSet(scopeChildId)) {
								DrawElementValue scopeChildValue = source.getDrawElementValue();
								scopeChildValue.setId(scopeChildId);
								modulesById.put(scopeChildValue.getId(), source);
							}
						}
						if (source != null && target != null) {
							ScopeTransition transitionDrawElement = new ScopeTransition(source, target);
							transitionDrawElement.setJunctures(transition.getStyleSheet().getJunctures());
							transitionDrawElement.setDrawElementValue(getFilledDrawElementValue(transition, null));
							drawModel.add(transitionDrawElement);
						}
					}
				}
			}
			//Add outgoing links of the modules.
			if (workflowModule.isOfType("TransactionScope")) {
				DrawElement drawElement = getDrawElement(workflowModule);
				if (drawElement instanceof TransactionScopeChild) {
					drawElement = ((TransactionScopeChild) drawElement).getParent();
				}
				if (drawElement instanceof TransactionScope) {
					TransactionScope transactionScope = (TransactionScope) drawElement;
					Collection<I_WorkflowTransition> outTransitions = workflowModule.getOutTransitions();
					for (I_WorkflowTransition transition : outTransitions) {
						I_WorkflowDrawObject targetModule = transition.getTarget();
						DrawElement target = getDrawElement(targetModule);
						DrawElement source = null;
						if (transition.isType("transaction")) {
							// Only "transaction" transitions leave a transaction scope, and they
							// start at its rollback handler child.
							source = transactionScope.getRollbackHandlerChild();
						}
						if (source != null) {
							String transactionScopeChildId = transition.getScopeChildId();
							if (StringUtil.isSet(transactionScopeChildId)) {
								DrawElementValue transactionScopeChildValue = source.getDrawElementValue();
								transactionScopeChildValue.setId(transactionScopeChildId);
								modulesById.put(transactionScopeChildValue.getId(), source);
							}
						}
						if (source != null && target != null) {
							ScopeTransition transitionDrawElement = new ScopeTransition(source, target);
							transitionDrawElement.setJunctures(transition.getStyleSheet().getJunctures());
							transitionDrawElement.setDrawElementValue(getFilledDrawElementValue(transition, null));
							drawModel.add(transitionDrawElement);
						}
					}
				}
			}
		}
	}

	/**
	 * Goes through the list of given workflow transition elements and adds all of them to the given draw model.
	 * 
	 * @param transitions A collection of workflow module transitions.
	 * @param drawModel The draw model to which the transitions have to be added.
	 */
	private void addModuleTransitions(Collection<I_WorkflowTransition> transitions, DrawModel drawModel) {
		// Draws only transitions whose type is null; typed ones are skipped here. Each drawn line
		// also gets a ConnectionLineLabel at the label position stored in the transition's style
		// sheet.
		TRACER.debug("addModuleTransitions(modules=..., drawModel=...)");
		if (transitions == null || transitions.isEmpty()) {
			return;
		}
		for (I_WorkflowTransition transition : transitions) {
			if (transition == null || transition.getType() != null) {
				continue;
			}
			I_WorkflowDrawObject sourceModule = transition.getSource();
			I_WorkflowDrawObject targetModule = transition.getTarget();

			// Transitions with a missing source or target object are skipped before any element
			// lookup.
			if (sourceModule == null || targetModule == null) {
				if (TRACER.isDebugEnabled()) {
					TRACER.debug("addModuleTransitions() could not add a transition, source or target is null! sourceModule:" + sourceModule + ", targetModule:" + targetModule);
				}
				continue;
			}

			DrawElement source = getDrawElement(sourceModule);
			DrawElement target = getDrawElement(targetModule);
			if (source != null && target != null) {
				ModuleTransition connectionLine = new ModuleTransition(source, target);
				connectionLine.setJunctures(transition.getStyleSheet().getJunctures());
				connectionLine.setDrawElementValue(getFilledDrawElementValue(transition, null));
				drawModel.add(connectionLine);
				ConnectionLineLabel connectionLineLabel = new ConnectionLineLabel(connectionLine, transition.getStyleSheet().getTransitionLabelPos());
				drawModel.add(connectionLineLabel);
			} else {
				if (TRACER.isDebugEnabled()) {
					TRACER.debug("addModuleTransitions() could not add a transition, source or/and target draw elements are null! source:" + source + ", target:" + target);
				}
			}
		}
	}

	/** Returns the object name for the getObjectList call to get the needed workflow connector informations. */
	private String createObjectNameForModuleDataRequest(String pluginTypeName, I_Workflow wfToConvert, String clientID) {
		// Example: plugin "Workflow Connector", workflow "Orders" and client id "c1" give
		// "Workflow Connector@@@Orders###c1".
		return pluginTypeName + "@@@" + wfToConvert.getWorkflowIdentifier().getWorkflowName() + "###" + clientID;
	}

	/**
	 * Holds one connector result for the client path of
	 * addLinkInformationFromOtherWorkflowConnectorLinks, so property handlers for all results can
	 * be fetched in a single request before back links are added.
	 */
	private static class LinkInfo {
		private final String workflowName;
		private final String moduleNameAndId;
		private final ModuleData moduleData;
		private final I_Workflow workflow;
		private final I_WorkflowModule module;

		public LinkInfo(String workflowName, String moduleNameAndId, I_Workflow workflow, I_WorkflowModule module, ModuleData moduleData) {
			this.workflowName = workflowName;
			this.moduleNameAndId = moduleNameAndId;
			this.workflow = workflow;
			this.module = module;
			this.moduleData = moduleData;
		}

		public String getWorkflowName() {
			return workflowName;
		}

		public String getModuleNameAndId() {
			return moduleNameAndId;
		}

		public ModuleData getModuleData() {
			return moduleData;
		}

		public I_Workflow getWorkflow() {
			return workflow;
		}

		public I_WorkflowModule getModule() {
			return module;
		}
	}

	/**
	 * Asks the server, through the client and as the current user, for the Workflow Connector
	 * modules that point at this workflow, filtered by the workflow's tag. Any failure, including
	 * one in the processing of the results, is logged and leaves the model without these back
	 * links.
	 */
	private void addLinkInformationsFromOtherWorkflowConnectors(DrawModel drawModel) {
		TRACER.debug("addLinkInformationsFromOtherWorkflowConnectors(drawModel=...)");

		try {
			I_IBISClientInterface client = IBISClient.getInstance();
			List<String> result = client.getObjectList(CurrentUser.getName(), this.createObjectNameForModuleDataRequest("Workflow Connector", this.workflowToConvert, CurrentUser.getClientUID()), "getModule@TagName:"
			    + this.workflowToConvert.getTag());
			addLinkInformationFromOtherWorkflowConnectorLinks(drawModel, result, null);
		} catch (Exception ex) {
			if (TRACER.isDebugEnabled()) {
				TRACER.debug("Could not add the workflow connector link information. (addLinkInformationsFromOtherWorkflowConnectors)", ex);
			}
		}
	}

	/**
	 * Returns the first workflow whose name equals the given string ignoring case, or null when
	 * none matches.
	 */
	private I_Workflow getWorkflowFromAllWorkflow(I_Workflows allWorkflows, String linkFromModuleName) {
		Collection<I_Workflow> workflows = allWorkflows.getWorkflows();
		for (I_Workflow workflow : workflows) {
			if (workflow.getName().equalsIgnoreCase(linkFromModuleName)) {
				return workflow;
			}
		}
		return null;
	}

	/**
	 * Each result entry is split on "@@@": the first part is the linking workflow's name, the
	 * second its module name and id. An entry without "@@@" throws, and the caller's catch then
	 * skips all remaining results. With no workflow set, links are collected and resolved in one
	 * batch; with one, each entry is resolved at once.
	 */
	private void addLinkInformationFromOtherWorkflowConnectorLinks(DrawModel drawModel, List<String> result, I_Workflows allWorkflows) throws VelnonexException {
		//Now extract for each element the workflow connector module id and the workflow name to get the workflow
		//and the module from the modules id.
		List<LinkInfo> linkInfos = new ArrayList<LinkInfo>();
		for (String wfNameModuleName : result) {
			String[] wfNameModuleNameStrings = wfNameModuleName.split("@@@");

			String linkFromWorkflowName = wfNameModuleNameStrings[0];
			String linkFromModuleNameAndId = wfNameModuleNameStrings[1];
			String linkFromModuleId = ModulePropertiesHelper.extractModuleId(linkFromModuleNameAndId);
			String linkFromModuleName = ModulePropertiesHelper.extractModuleName(linkFromModuleNameAndId);
			//Create the workflow link element for the workflow connector that links this workflow.
			if (allWorkflows == null) {
				// Client path: the linking workflow comes from the server workflow tree and its
				// module is found by id; the module data is looked up by name alone.
				I_Workflow linkFromWorkflow = BasePanel.getWorkflowPanel().getServerWorkflowTree().getWorkflow(linkFromWorkflowName);
				I_WorkflowModule linkFromModule = linkFromWorkflow.getModuleById(linkFromModuleId);

				ModuleData linkFromModuleData = ServerModules.getAnyModuleData(linkFromModuleName);
				linkInfos.add(new LinkInfo(linkFromWorkflowName, linkFromModuleNameAndId, linkFromWorkflow, linkFromModule, linkFromModuleData));
			} else {
				addLinkInformationFromOtherWorkflowConnectorLinksExternalCall(drawModel, allWorkflows, linkFromWorkflowName, linkFromModuleId);
			}
		}

		if (allWorkflows == null) {
			List<ModuleData> linkFromModuleDatas = new ArrayList<ModuleData>();
			for (LinkInfo linkFrom : linkInfos) {
				linkFromModuleDatas.add(linkFrom.getModuleData());
			}

			// One request returns property handlers for all linking connectors. Each handler's
			// ModuleNameAndId names the target module in this workflow, and a back link is added
			// only when that module still yields module data.
			HashMap<ModuleData, ModulePropertyHandler> linkFromModuleDataToPropHandlers = ServerModules.getInstance().getModulePropertyHandlers((ArrayList<ModuleData>) linkFromModuleDatas);
			for (LinkInfo linkFrom : linkInfos) {
				ModulePropertyHandler mph = linkFromModuleDataToPropHandlers.get(linkFrom.getModuleData());
				String linkToModuleNameAndIdProp = mph.getProperty("ModuleNameAndId");
				String linkToModuleId = ModulePropertiesHelper.extractModuleId(linkToModuleNameAndIdProp);
				ModuleData mData = getModuleData(this.workflowToConvert.getModuleById(linkToModuleId));
				if (mData != null) {
					addBackLinkInformationToModule(drawModel, linkFrom.getWorkflow(), linkFrom.getModule(), linkToModuleId);
				}
			}
		}
	}

	/**
	 * Resolves the linking workflow among the given workflows and reads its module list from the
	 * server's model data. Each Workflow Connector in it whose WorkflowName property matches this
	 * workflow ignoring case adds a back link to the module id in its ModuleNameAndId property.
	 * Nothing happens when the workflow is not among the given workflows.
	 */
	private void addLinkInformationFromOtherWorkflowConnectorLinksExternalCall(DrawModel drawModel, I_Workflows allWorkflows, String linkFromWorkflowName, String linkFromModuleId) {
		I_Workflow linkFromWorkflow = getWorkflowFromAllWorkflow(allWorkflows, linkFromWorkflowName);
		if (linkFromWorkflow != null) {
			I_WorkflowModule linkFromModule = linkFromWorkflow.getModuleById(linkFromModuleId);
			WorkflowData linkedWorkflowData = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade().getWorkflowData(new WorkflowName(linkFromWorkflowName));
			for (WorkflowModuleData moduleData : linkedWorkflowData.getModuleList()) {
				if (moduleData.getPluginName().equalsIgnoreCase("Workflow Connector")) {
					String linkName = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade().getModuleProperties(moduleData.getModuleNameObject()).getProperty("WorkflowName");
					if (StringUtil.isSet(linkName) && linkName.equalsIgnoreCase(workflowToConvert.getName())) {
						String targetModuleId = WorkflowModuleNameAndId.getModuleIdStringFromModuleNameAndId(ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade()
								.getModuleProperties(moduleData.getModuleNameObject()).getProperty("ModuleNameAndId"));
						addBackLinkInformationToModule(drawModel, linkFromWorkflow, linkFromModule, targetModuleId);
					}
				}
			}
		}
	}

	/**
	 * Runs the same query as addLinkInformationsFromOtherWorkflowConnectors, but directly on the
	 * server controller rather than through the client. It passes the workflow set so each result
	 * is resolved against it.
	 */
	private void addLinkInformationFromOtherWorkflowConnectorsForExternalRestCall(DrawModel drawModel, I_Workflows allWorkflows) {
		TRACER.debug("addLinkInformationFromOtherWorkflowConnectorsForExternalRestCall(drawModel=...)");

		try {
			List<String> result = IBISController.getInstance().getObjectList("root", "root",
			    this.createObjectNameForModuleDataRequest("Workflow Connector", this.workflowToConvert, CurrentUser.getClientUID()), "getModule@TagName:" + this.workflowToConvert.getTag());
			addLinkInformationFromOtherWorkflowConnectorLinks(drawModel, result, allWorkflows);
		} catch (Exception e) {
			if (TRACER.isDebugEnabled()) {
				TRACER.debug("Could not add the workflow connector link information. (addLinkInformationFromOtherWorkflowConnectorsForExternalRestCall)", e);
			}
		}
	}

	/**
	 * Legacy communication, used when the workflow to convert has no tag.
	 */
	@Deprecated
	private void addLinkInformationsFromOtherWorkflowConnectorsLegacyCommunication(DrawModel drawModel) {
		// Reached only for workflows without a tag. It reads every technical workflow from the
		// server tree and inspects their connectors locally instead of asking the server which
		// ones point here.
		TRACER.debug("addLinkInformationsFromOtherWorkflowConnectorsLegacyCommunication(drawModel=...)");
		try {
			Collection<I_Workflow> technicalWorkflows = BasePanel.getWorkflowPanel().getServerWorkflowTree().getAllWorkflows(new String[] { "technical" }, workflowToConvert.getTag());
			addLinkInformationFromOtherWorkflowConnectorUsingIWorkflow(drawModel, technicalWorkflows);
		} catch (Exception ex) {
			if (TRACER.isDebugEnabled()) {
				TRACER.debug("Could not add the workflow connector link information. ( addLinkInformationsFromOtherWorkflowConnectorsLegacyCommunication)", ex);
			}
		}
	}

	/**
	 * First collects the distinct connector module data across all technical workflows and fetches
	 * their property handlers in one call. It then walks every connector module and checks whether
	 * it targets this workflow.
	 */
	private void addLinkInformationFromOtherWorkflowConnectorUsingIWorkflow(DrawModel drawModel, Collection<I_Workflow> technicalWorkflows) {
		List<ModuleData> usedWorkflowConnectors = getAllUsedWorkflowConnectors(technicalWorkflows);
		HashMap<ModuleData, ModulePropertyHandler> mps = ServerModules.getInstance().getModulePropertyHandlers(usedWorkflowConnectors);
		for (I_Workflow technicalWorkflow : technicalWorkflows) {
			for (I_WorkflowModule workflowModule : technicalWorkflow.getModules(ModuleSelectorFactory.onlyOfType("technical"))) {
				ModuleData moduleData = getModuleData(workflowModule);
				if (moduleData != null && moduleData.isPlugin("Workflow Connector")) {
					ModulePropertyHandler modulePropertyHandler = mps.get(moduleData);
					addLinkInformationModulePropertyHandler(drawModel, technicalWorkflow, workflowModule, moduleData, modulePropertyHandler);
				}
			}
		}
	}

	private void addLinkInformationModulePropertyHandler(DrawModel drawModel, I_Workflow technicalWorkflow, I_WorkflowModule workflowModule, ModuleData moduleData,
	    ModulePropertyHandler modulePropertyHandler) {
		// A missing or empty handler only logs and adds nothing.
		if (modulePropertyHandler == null) {
			if (TRACER.isDebugEnabled()) {
				TRACER.debug("Could not get the module property handler for the workflow connector '" + moduleData.getModuleName() + "'.");
			}
		} else if (modulePropertyHandler.isEmpty()) {
			if (TRACER.isDebugEnabled()) {
				TRACER.debug("The module property handler for the workflow connector '" + moduleData.getModuleName() + "' is empty!?!");
			}
		} else {
			String workflowName = modulePropertyHandler.getProperty("WorkflowName");
			String workflowModuleNameAndId = modulePropertyHandler.getProperty("ModuleNameAndId");
			// Unlike the external path, the workflow name is compared case-sensitively here.
			if (workflowName.equals(this.workflowToConvert.getName())) {
				String linkedToModuleId = ModulePropertiesHelper.extractModuleId(workflowModuleNameAndId);
				addBackLinkInformationToModule(drawModel, technicalWorkflow, workflowModule, linkedToModuleId);
			}
		}
	}

	/**
	 * Finds the target by module id in modulesById. An anchored child is replaced by its parent,
	 * and only compound elements get the link. An existing WorkflowLink child is reused, otherwise
	 * one is added to the model. The LinkData added here uses false, while a connector's own
	 * outgoing link from createTechnicalWorkflowLinkDataFromWorkflowConnector uses true.
	 */
	private void addBackLinkInformationToModule(DrawModel drawModel, I_Workflow technicalWorkflow, I_WorkflowModule workflowModule, String linkedToModuleId) {
		DrawElement targetDrawElement = null;
		if (linkedToModuleId != null) {
			if (modulesById.containsKey(linkedToModuleId)) {
				targetDrawElement = modulesById.get(linkedToModuleId);
			}
			if (targetDrawElement != null) {
				if (targetDrawElement instanceof AnchoredDrawElement) {
					targetDrawElement = ((AnchoredDrawElement) targetDrawElement).getParent();
				}
				if (targetDrawElement instanceof CompoundDrawElement) {
					CompoundDrawElement compoundDrawElement = (CompoundDrawElement) targetDrawElement;
					WorkflowLink workflowLink = compoundDrawElement.getAnchoredChildren().getWorkflowLink();
					if (workflowLink == null) {
						workflowLink = new WorkflowLink(compoundDrawElement);
						drawModel.add(workflowLink);
					}
					LinkData workflowLinkData = new LinkData(false, technicalWorkflow, workflowModule);
					TechnicalWorkflowDrawElementValue moduleValue = ((TechnicalWorkflowDrawElementValue) compoundDrawElement.getDrawElementValue());
					moduleValue.getLinkDataContainer().addLinkData(workflowLinkData);
				}
			}
		}
	}

	/**
	 * Collects connector module data without duplicates, compared with contains, so each
	 * connector's property handler is requested only once even when several modules use it.
	 */
	private List<ModuleData> getAllUsedWorkflowConnectors(Collection<I_Workflow> technicalWorkflows) {
		TRACER.debug("getAllUsedWorkflowConnectors(technicalWorkflows=...)");
		List<ModuleData> result = new ArrayList<ModuleData>();
		for (I_Workflow technicalWorkflow : technicalWorkflows) {
			Collection<I_WorkflowModule> workflowModules = technicalWorkflow.getModules(ModuleSelectorFactory.onlyOfType("technical"));
			for (I_WorkflowModule workflowModule : workflowModules) {
				ModuleData moduleData = getModuleData(workflowModule);
				if (moduleData != null && moduleData.isPlugin("Workflow Connector")) {
					if (!result.contains(moduleData)) {
						result.add(moduleData);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Adds the resource links from the configured system diagram elements to the technical modules
	 * of the workflow.
	 */
	private void addLinksFromConfiguredSystemDiagramElements(DrawModel drawModel) {
		// For each technical module, SystemDiagramUtil supplies link data by module name, version
		// and workflow tag. It is attached only when the module resolved to a
		// TechnicalWorkflowModule, reusing or adding that element's WorkflowLink child.
		TRACER.debug("addLinksFromConfiguredSystemDiagramElements(drawModel=...)");
		for (I_WorkflowModule workflowModule : workflowToConvert.getModules(ModuleSelectorFactory.onlyOfType("technical"))) {
			String moduleName = workflowModule.getName();
			String moduleVersion = workflowModule.getVersion();
			LinkData workflowLinkData = SystemDiagramUtil.getLinkDataFromSystemDiagramElementsForTechnicalWorkflowModule(moduleName, moduleVersion, this.workflowToConvert.getTag());
			if (workflowLinkData != null) {
				DrawElement drawElement = getDrawElement(workflowModule);
				if (drawElement instanceof TechnicalWorkflowModule) {
					TechnicalWorkflowModule technicalWorkflowModule = (TechnicalWorkflowModule) drawElement;
					WorkflowLink workflowLink = technicalWorkflowModule.getAnchoredChildren().getWorkflowLink();
					if (workflowLink == null) {
						workflowLink = new WorkflowLink(technicalWorkflowModule);
						drawModel.add(workflowLink);
					}
					TechnicalWorkflowDrawElementValue moduleValue = ((TechnicalWorkflowDrawElementValue) technicalWorkflowModule.getDrawElementValue());
					moduleValue.getLinkDataContainer().addLinkData(workflowLinkData);
				}
			}
		}
	}

	/**
	 * Adds the partner management workflow links to the partner management elements of the workflow.
	 */
	private void addLinksFromPartnerManagement(DrawModel drawModel) {
		// Partner management modules resolve to their child, so the link and its data go on the
		// parent shape. A module without a draw element, or with a null link list, gets nothing.
		TRACER.debug("addLinksFromPartnerManagement(drawModel=...)");
		for (I_WorkflowModule workflowModule : workflowToConvert.getModules(ModuleSelectorFactory.onlyOfType("PartnerManagement"))) {
			String wfModuleId = workflowModule.getId();
			ArrayList<LinkData> workflowLinkDatas = SystemDiagramUtil.getPartnerManagementWorkflowLinks(workflowToConvert.getName(), wfModuleId, workflowToConvert.getTag());
			if (workflowLinkDatas != null) {
				for (LinkData workflowLinkData : workflowLinkDatas) {
					DrawElement drawElement = getDrawElement(workflowModule);
					if (drawElement instanceof PartnerManagementChild) {
						PartnerManagementChild partnerManagementChild = (PartnerManagementChild) drawElement;
						PartnerManagement partnerManagement = partnerManagementChild.getParent();
						WorkflowLink workflowLink = partnerManagement.getAnchoredChildren().getWorkflowLink();
						if (workflowLink == null) {
							workflowLink = new WorkflowLink(partnerManagement);
							drawModel.add(workflowLink);
						}
						TechnicalWorkflowDrawElementValue moduleValue = ((TechnicalWorkflowDrawElementValue) partnerManagement.getDrawElementValue());
						moduleValue.getLinkDataContainer().addLinkData(workflowLinkData);
					}
				}
			}
		}
	}

	/**
	 * Public and static so it can be applied to any draw model. Every element's value is cast to
	 * TechnicalWorkflowDrawElementValue, so each element in the model must carry that type or no
	 * value at all. Remote values are matched by name against the static list; the others use
	 * their own module data.
	 */
	public static void removeAllObsoleteWorkflowModuleProperties(DrawModel drawModel) {
		TRACER.debug("removeAllObsoleteWorkflowModuleProperties(drawModel=...)");

		for (DrawElement drawElement : drawModel.getDrawElements()) {
			TechnicalWorkflowDrawElementValue drawElementValue = (TechnicalWorkflowDrawElementValue) drawElement.getDrawElementValue();
			ModuleData moduleData = null;
			if (drawElementValue != null) {
				if (drawElementValue.isFromRemoteDiagram()){
					if(listRemoteModuleData!=null){
						for(ModuleData md: listRemoteModuleData){
							if (md.getModuleName().equalsIgnoreCase(drawElementValue.getName().toString()) ) {
								moduleData = md;
								break;
							}
						}

					}

				}else {
					moduleData = drawElementValue.getModuleData();
				}
				if (moduleData != null) {
					//Now remove obsolete properties in relation to the connected modules
					TechnicalWorkflowToDrawModelConverter.removeAllObsoleteWorkflowModulePropertiesMuxDemux(drawModel, drawElement, drawElementValue, moduleData);

				}
			}
		}
	}

	/**
	 * Prunes stored routing properties that no longer match the connected modules. For a
	 * demultiplexer, the modules are taken with this element as the transition source; for a
	 * multiplexer, with it as the target. The connected modules' decorated names decide which
	 * properties are kept. Elements without properties are left alone.
	 */
	private static void removeAllObsoleteWorkflowModulePropertiesMuxDemux(DrawModel drawModel, DrawElement drawElement, TechnicalWorkflowDrawElementValue drawElementValue, ModuleData moduleData) {
		if (moduleData.isPlugin("Demultiplexer") && drawElementValue.hasProperties()) {
			MapProperty drawElementProperties = drawElementValue.getProperties();
			List<DrawElement> connectedModules = DrawPanelTechnicalWorkflowBase.getModuleTransitionConnectedModulesWithSource(drawModel, drawElement);
			List<String> connectedObjectNames = ModulePropertiesHelper.getDecoratedModuleNames(connectedModules);
			ModulePropertiesHelper.removeObsoleteProperties(drawElementProperties, connectedObjectNames);
		}

		if (moduleData.isPlugin("Multiplexer") && drawElementValue.hasProperties()) {
			MapProperty drawElementProperties = drawElementValue.getProperties();
			List<DrawElement> connectedModules = DrawPanelTechnicalWorkflowBase.getModuleTransitionConnectedModulesWithTarget(drawModel, drawElement);
			List<String> connectedObjectNames = ModulePropertiesHelper.getDecoratedModuleNames(connectedModules);
			ModulePropertiesHelper.removeObsoletePropertiesForMux(drawElementProperties, connectedObjectNames);
		}
	}

	/**
	 * Builds a fresh value for one module or transition; remote diagrams pass the static module
	 * list to the value. The name is taken from the workflow object. When a language is given and
	 * present in the additional languages, its text replaces the default text. Example: language
	 * "de" with additional languages {"de": "Auftrag"} shows "Auftrag".
	 */
	private TechnicalWorkflowDrawElementValue getFilledDrawElementValue(I_WorkflowObject workflowObject, String language) {
		TechnicalWorkflowDrawElementValue drawElementValue = null;
		if(!isRemoteDiagram()){
			drawElementValue = new TechnicalWorkflowDrawElementValue(this.diagramType);
		}else{
			drawElementValue = new TechnicalWorkflowDrawElementValue(this.diagramType, null, listRemoteModuleData);
		}
		drawElementValue.setId(workflowObject.getId());
		drawElementValue.setName(workflowObject.getTranslatableName());
		if (StringUtil.isSet(language)) {
			Map<String, String> map = workflowObject.getTranslatableName().getAdditionalLanguagesAsMap();
			if(map!=null){
				if(map.containsKey(language))
					drawElementValue.getName().setDefaultLanguageText(map.get(language));
			}
		}

		drawElementValue.setComment(workflowObject.getTranslatableComment());
		// The key is cleared here; addTechnicalElements sets it right after this call for
		// technical modules.
		drawElementValue.setModuleKey(null);
		drawElementValue.setProperties(workflowObject);
		drawElementValue.setSystemPropertiesMapping(workflowObject);
		drawElementValue.setDataAssignments(workflowObject);
		drawElementValue.setMetadata(workflowObject);
		drawElementValue.setVariableDefinitions(workflowObject);
		if (workflowObject instanceof I_WorkflowModule) {
			I_WorkflowModule workflowModule = (I_WorkflowModule) workflowObject;
			// Only modules carry meta info; transitions skip this step.
			drawElementValue.setMetaInfo(workflowModule.getMetaInfo());
		}
		return drawElementValue;
	}

	/**
	 * Builds the outgoing link of a Workflow Connector. Local diagrams try the local handler
	 * first, and everything else uses the server handler. A missing or empty handler gives null.
	 * Otherwise the result is LinkData(true, "technical", target workflow name, module id taken
	 * from ModuleNameAndId).
	 */
	public static LinkData createTechnicalWorkflowLinkDataFromWorkflowConnector(ModuleData workflowConnectorModuleData, DiagramType diagramType) {
		ModulePropertyHandler modulePropertyHandler = null;

		if (diagramType == DiagramType.LocalDiagram) {
			modulePropertyHandler = LocalModules.getInstance().getModulePropertyHandler(workflowConnectorModuleData);
		}

		if (modulePropertyHandler == null) {
			modulePropertyHandler = ServerModules.getInstance().getModulePropertyHandler(workflowConnectorModuleData);
		}

		if (modulePropertyHandler == null) {
			if (TRACER.isDebugEnabled()) {
				TRACER.debug("Could not get the module property handler for the workflow connector '" + workflowConnectorModuleData.getModuleName() + "'.");
			}
			return null;
		} else if (modulePropertyHandler.isEmpty()) {
			if (TRACER.isDebugEnabled()) {
				TRACER.debug("The module property handler for the workflow connector '" + workflowConnectorModuleData.getModuleName() + "' is empty!?!");
			}
			return null;
		} else {
			String targetWorkflowName = modulePropertyHandler.getProperty("WorkflowName");
			String targetWorkflowModuleNameAndId = modulePropertyHandler.getProperty("ModuleNameAndId");
			String targetModuleId = ModulePropertiesHelper.extractModuleId(targetWorkflowModuleNameAndId);
			return new LinkData(true, "technical", targetWorkflowName, targetModuleId);
		}
	}
}

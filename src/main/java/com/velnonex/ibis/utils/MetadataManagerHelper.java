/*
 * Works out which metadata properties belong to each kind of diagram object, based on a registry
 * and an allocation map read from ServerConfiguration, and keeps property sets in line with them.
 * A diagram object type string is found either from a draw element and its diagram value, or from
 * a workflow type string plus a workflow object and its module type. The type then selects an
 * allocation list, which is filtered against the registry. That list drives marking properties
 * deprecated or new, adding missing defaults, removing unchanged defaults, dropping deprecated
 * entries and sorting. The class holds no state except a lazily built list of type names; every
 * other method reads the current configuration on each call.
 */
package com.velnonex.ibis.utils;

import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallChoreographyActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallConversation;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ChoreographySubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.ChoreographyTask;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Communication;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataInput;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataObject;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataOutput;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataStore;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.EndEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Gateway;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Group;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.IntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Message;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolLane;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.StartEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubConversation;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Task;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.TextAnnotation;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.ConstraintsDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.constraintsdiagram.shapes.ClassDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Comments;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Frames;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.RepositoryImage;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.TextDrawElement;
import com.velnonex.ibis.configuration.workflowtool.organigram.OrganigramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgChiefRole;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgPerson;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgRole;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgSubstitutePerson;
import com.velnonex.ibis.configuration.workflowtool.organigram.shapes.OrgUnit;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapArrowDown;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapArrowUp;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapProcess;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapProcessGroup;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapProcessUser;
import com.velnonex.ibis.configuration.workflowtool.processmap.shapes.ProcessMapRoundRectangle;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.SystemDiagramDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.CommunicationCloud;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.ExtSystem;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.Firewall;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.VelnonexIS;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.VelnonexRC;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.Partner;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes.UserTask;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.TechnicalWorkflowModule;
import com.velnonex.ibis.utils.property.ExternalDocument;
import com.velnonex.ibis.utils.property.LinkToObject;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.DefaultStringProperty;
import com.velnonex.ibis.utils.property.type.DoubleProperty;
import com.velnonex.ibis.utils.property.type.ExternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.FloatProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.InternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.LinkProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.TimePeriodProperty;
import com.velnonex.ibis.utils.property.type.i18n.I18NExternalDocumentProperty;
import com.velnonex.ibis.utils.property.type.i18n.I18NStringProperty;
import com.velnonex.ibis.utils.workflow.I_BaseObject;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_Workflows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MetadataManagerHelper {

	private static final IBISTracer TRACER = IBISTracer.getTracer(MetadataManagerHelper.class);
	/**
	 * Stays null until the first call to getDiagramObjectNames. After that it holds one list, and
	 * every later call returns that same instance.
	 */
	private static List<String> diagramObjectNames;
	
	/**
	 * Diagram object type keys. Each is used as a key into the allocation map. The keys without an
	 * element suffix stand for the whole diagram or workflow.
	 */
	public static final String BPD 					= "PropertyAllocationDiagramBPD";
	public static final String BPD_START_EVENT 		= "PropertyAllocationDiagramBPDStartEvent";
	public static final String BPD_INTERMEDIATE_EVENT = "PropertyAllocationDiagramBPDIntermediateEvent";
	public static final String BPD_END_EVENT 		= "PropertyAllocationDiagramBPDStopEvent";
	public static final String BPD_GATEWAY				= "PropertyAllocationDiagramBPDGateway";
	public static final String BPD_TASK 			= "PropertyAllocationDiagramBPDTask";
	public static final String BPD_CALL_ACTIVITY	= "PropertyAllocationDiagramBPDCallActivity";
	public static final String BPD_SUBPROCESS 		= "PropertyAllocationDiagramBPDSubProcess";
	public static final String BPD_POOL 			= "PropertyAllocationDiagramBPDPool";
	public static final String BPD_POOL_LANE 		= "PropertyAllocationDiagramBPDPoolLane";
	public static final String BPD_REPOSITORY_IMAGE = "PropertyAllocationDiagramBPDRepositoryImage";
	public static final String BPD_DATA_OBJECT 		= "PropertyAllocationDiagramBPDDataObject";
	public static final String BPD_DATA_STORE 		= "PropertyAllocationDiagramBPDDataStore";
	public static final String BPD_DATA_INPUT 		= "PropertyAllocationDiagramBPDDataInput";
	public static final String BPD_DATA_OUTPUT 		= "PropertyAllocationDiagramBPDDataOutput";
	public static final String BPD_MESSAGE 			= "PropertyAllocationDiagramBPDMessage";
	public static final String BPD_COMMUNICATION 	= "PropertyAllocationDiagramBPDCommunication";
	public static final String BPD_SUB_CONVERSATION = "PropertyAllocationDiagramBPDSubConversation";
	public static final String BPD_CALL_CONVERSATION = "PropertyAllocationDiagramBPDCallConversation";
	public static final String BPD_CHOREOGRAPHY_TASK = "PropertyAllocationDiagramBPDChoreographyTask";
	public static final String BPD_CHOREOGRAPHY_SUBPROCESS = "PropertyAllocationDiagramBPDChoreographySubProcess";
	public static final String BPD_CALL_CHOREOGRAPHY_ACTIVITY = "PropertyAllocationDiagramBPDCallChoreographyActivity";
	public static final String BPD_GROUP = "BPD_Group";
	public static final String BPD_TEXT_ANNOTATION = "BPD_TextAnnotation";
	
	/**
	 * Organigram keys. ROLEPRO is returned for chief roles and PERSONPRO for substitute persons by
	 * both getDiagramObjectType overloads.
	 */
	public static final String ORGANIGRAM			= "PropertyAllocationOrganigram";
	public static final String ORGANIGRAM_UNIT		= "PropertyAllocationOrganigramUnit";
	public static final String ORGANIGRAM_ROLE		= "PropertyAllocationOrganigramRole";
	public static final String ORGANIGRAM_ROLEPRO	= "PropertyAllocationOrganigramRolePro";
	public static final String ORGANIGRAM_PERSON	= "PropertyAllocationOrganigramPerson";
	public static final String ORGANIGRAM_PERSONPRO	= "PropertyAllocationOrganigramPersonPro";
	public static final String ORGANIGRAM_REPOSITORY_IMAGE = "PropertyAllocationOrganigramRepositoryImage";
	public static final String ORGANIGRAM_LABEL		= "PropertyAllocationOrganigramLabel";
	public static final String ORGANIGRAM_COMMENT	= "PropertyAllocationOrganigramComment";

	/**
	 * Process map keys. The round rectangle and the two arrows are resolved inside the process
	 * group branch of the draw element lookup.
	 */
	public static final String PROCESSMAP = "PropertyAllocationProcessMap";
	public static final String PROCESSMAP_PROCESS = "PropertyAllocationProcessMapProcess";
	public static final String PROCESSMAP_PROCESS_GROUP = "PropertyAllocationProcessMapProcessGroup";

	public static final String PROCESSMAP_ROUND_RECTANGLE = "PropertyAllocationProcessMapRoundRectangle";
	public static final String PROCESSMAP_ARROW_DOWN = "PropertyAllocationProcessMapArrowDown";
	public static final String PROCESSMAP_ARROW_UP = "PropertyAllocationProcessMapArrowUp";
	public static final String PROCESSMAP_PROCESS_USER = "PropertyAllocationProcessMapProcessUser";
	public static final String PROCESSMAP_REPOSITORY_IMAGE = "PropertyAllocationProcessMapRepositoryImage";
	public static final String PROCESSMAP_LABEL = "PropertyAllocationProcessMapLabel";
	public static final String PROCESSMAP_COMMENT = "PropertyAllocationProcessMapComment";

	/**
	 * System diagram keys, returned for the system diagram shapes and module types.
	 */
	public static final String SYSTEM 						= "PropertyAllocationDiagramSystem";
	public static final String SYSTEM_PARTNER 				= "PropertyAllocationDiagramSystemPartner";
	public static final String SYSTEM_INUBITIS 				= "PropertyAllocationDiagramSystemVelnonexIS";
	public static final String SYSTEM_INUBITRC 				= "PropertyAllocationDiagramSystemVelnonexRC";
	public static final String SYSTEM_EXTSYSTEM 			= "PropertyAllocationDiagramSystemExtSystem";
	public static final String SYSTEM_COMMUNICATIONCLOUD 	= "PropertyAllocationDiagramSystemCommunicationCloud";
	public static final String SYSTEM_FIREWALL 				= "PropertyAllocationDiagramSystemFirewall";
	public static final String SYSTEM_USERTASK 				= "PropertyAllocationDiagramSystemUserTask";
	public static final String SYSTEM_REPOSITORY_IMAGE 		= "PropertyAllocationDiagramSystemRepositoryImage";
	public static final String SYSTEM_LABEL					= "PropertyAllocationDiagramSystemLabel";
	public static final String SYSTEM_COMMENT				= "PropertyAllocationDiagramSystemComment";
	
	/**
	 * Technical workflow keys. Any technical module that is not a comment or label maps to
	 * TECHNICAL_MODULE.
	 */
	public static final String TECHNICAL_MODULE				= "PropertyAllocationDiagramTechnicalModule";
	public static final String TECHNICAL					= "PropertyAllocationDiagramTechnical";
	public static final String TECHNICAL_LABEL				= "PropertyAllocationDiagramTechnicalLabel";
	public static final String TECHNICAL_COMMENT			= "PropertyAllocationDiagramTechnicalComment";

	/**
	 * Resource diagram keys, used for the "constraintsdiagram" workflow type and
	 * ConstraintsDiagramDrawElementValue.
	 */
	public static final String RESOURCEDIAGRAM = "PropertyAllocationResourceDiagram";
	public static final String RESOURCEDIAGRAM_CLASS = "PropertyAllocationResourceDiagramClass";
	public static final String RESOURCEDIAGRAM_LABEL = "PropertyAllocationResourceDiagramLabel";
	public static final String RESOURCEDIAGRAM_COMMENT = "PropertyAllocationResourceDiagramComment";
	public static final String RESOURCEDIAGRAM_REPOSITORY_IMAGE = "PropertyAllocationResourceDiagramRepositoryImage";
	
	/**
	 * Only static helpers exist, so the private constructor stops instances from being created.
	 */
	private MetadataManagerHelper() { }
	
	/**
	 * Returns every diagram object key declared above (63 in total), grouped by diagram kind. The
	 * resource diagram keys come first and the technical keys last.
	 */
	public static List<String> getDiagramObjectNames() {
		// Builds the list on first use. Later calls skip this block and hand back the same mutable
		// list, so a caller that changes it changes it for everyone.
		if(diagramObjectNames == null) {
			diagramObjectNames = new ArrayList<String>();
			diagramObjectNames.add(RESOURCEDIAGRAM);
			diagramObjectNames.add(RESOURCEDIAGRAM_CLASS);
			diagramObjectNames.add(RESOURCEDIAGRAM_REPOSITORY_IMAGE);
			diagramObjectNames.add(RESOURCEDIAGRAM_LABEL);
			diagramObjectNames.add(RESOURCEDIAGRAM_COMMENT);
			
			diagramObjectNames.add(BPD);
			diagramObjectNames.add(BPD_START_EVENT);
			diagramObjectNames.add(BPD_INTERMEDIATE_EVENT);
			diagramObjectNames.add(BPD_END_EVENT);
			diagramObjectNames.add(BPD_GATEWAY);
			diagramObjectNames.add(BPD_CALL_ACTIVITY);
			diagramObjectNames.add(BPD_TASK);
			diagramObjectNames.add(BPD_SUBPROCESS);
			diagramObjectNames.add(BPD_POOL);
			diagramObjectNames.add(BPD_POOL_LANE);
			diagramObjectNames.add(BPD_REPOSITORY_IMAGE);
			diagramObjectNames.add(BPD_DATA_OBJECT);
			diagramObjectNames.add(BPD_DATA_STORE);
			diagramObjectNames.add(BPD_DATA_INPUT);
			diagramObjectNames.add(BPD_DATA_OUTPUT);
			diagramObjectNames.add(BPD_MESSAGE);
			diagramObjectNames.add(BPD_COMMUNICATION);
			diagramObjectNames.add(BPD_SUB_CONVERSATION);
			diagramObjectNames.add(BPD_CALL_CONVERSATION);
			diagramObjectNames.add(BPD_CHOREOGRAPHY_TASK);
			diagramObjectNames.add(BPD_CHOREOGRAPHY_SUBPROCESS);
			diagramObjectNames.add(BPD_CALL_CHOREOGRAPHY_ACTIVITY);
			diagramObjectNames.add(BPD_GROUP);
			diagramObjectNames.add(BPD_TEXT_ANNOTATION);
			
			diagramObjectNames.add(ORGANIGRAM);
			diagramObjectNames.add(ORGANIGRAM_UNIT);
			diagramObjectNames.add(ORGANIGRAM_ROLE);
			diagramObjectNames.add(ORGANIGRAM_ROLEPRO);
			diagramObjectNames.add(ORGANIGRAM_PERSON);
			diagramObjectNames.add(ORGANIGRAM_PERSONPRO);
			diagramObjectNames.add(ORGANIGRAM_REPOSITORY_IMAGE);
			diagramObjectNames.add(ORGANIGRAM_LABEL);
			diagramObjectNames.add(ORGANIGRAM_COMMENT);

			diagramObjectNames.add(PROCESSMAP);
			diagramObjectNames.add(PROCESSMAP_PROCESS);
			diagramObjectNames.add(PROCESSMAP_PROCESS_GROUP);
			diagramObjectNames.add(PROCESSMAP_ROUND_RECTANGLE);
			diagramObjectNames.add(PROCESSMAP_ARROW_DOWN);
			diagramObjectNames.add(PROCESSMAP_ARROW_UP);
			diagramObjectNames.add(PROCESSMAP_PROCESS_USER);
			diagramObjectNames.add(PROCESSMAP_REPOSITORY_IMAGE);
			diagramObjectNames.add(PROCESSMAP_LABEL);
			diagramObjectNames.add(PROCESSMAP_COMMENT);

			diagramObjectNames.add(SYSTEM);
			diagramObjectNames.add(SYSTEM_PARTNER);
			diagramObjectNames.add(SYSTEM_INUBITIS);
			diagramObjectNames.add(SYSTEM_INUBITRC);
			diagramObjectNames.add(SYSTEM_EXTSYSTEM);
			diagramObjectNames.add(SYSTEM_USERTASK);
			diagramObjectNames.add(SYSTEM_COMMUNICATIONCLOUD);
			diagramObjectNames.add(SYSTEM_FIREWALL);
			diagramObjectNames.add(SYSTEM_REPOSITORY_IMAGE);
			diagramObjectNames.add(SYSTEM_LABEL);
			diagramObjectNames.add(SYSTEM_COMMENT);
			
			diagramObjectNames.add(TECHNICAL);
			diagramObjectNames.add(TECHNICAL_MODULE);
			diagramObjectNames.add(TECHNICAL_LABEL);
			diagramObjectNames.add(TECHNICAL_COMMENT);
		}
		// Within the BPD group the call activity key comes before the task key. This order is not
		// the declaration order of the constants.
		return diagramObjectNames;
	}
	
	/**
	 * Checks if the metadata registry contains the specified metadata property.
	 * @return <tt>true</tt> if the registry contains the specified property
	 */
	public static boolean registryContains(String propertyName) 
	{
		// The registry is read again on each call, so a change to the configuration shows up right
		// away.
		MapProperty registry = ServerConfiguration.getProperty(ServerConfiguration.MetadataRegistryDefault);
		return registry.containsProperty(propertyName);
	}
	
	/**
	 * Get all allocated metadata that are defined in the registry.
	 * @param diagramObjectType
	 * @return ListProperty of registered metadata allocations in correct order
	 */
	public static ListProperty getAllocatedMetadata(String diagramObjectType) {
		// Both maps are read from the default configuration entries. The allocation map is keyed
		// by the diagram object type strings above, and the registry by property name.
		MapProperty allocationsMap = ServerConfiguration.getProperty(ServerConfiguration.MetadataAllocationsDefault);
		MapProperty registry = ServerConfiguration.getProperty(ServerConfiguration.MetadataRegistryDefault);
		ListProperty list = new ListProperty();
		// Any exception in this block is swallowed. For example, a ClassCastException when the
		// entry is not a ListProperty ends the method with whatever has been collected so far,
		// which usually means an empty list.
		try {
			// For an unknown or null type the lookup finds no entry, so the result stays empty.
			ListProperty listProperty = (ListProperty) allocationsMap.get(diagramObjectType);
			// A missing allocation entry is not an error. The caller just receives an empty
			// ListProperty.
			if (listProperty != null) {
				IBISProperty [] allocations = listProperty.getPropertyArray();
				for (IBISProperty prop : allocations) {
					// Keeps allocation order and drops names the registry does not know. For
					// allocations [B, X, A] with X not registered, the result is [B, A]. Later
					// code relies on this order to sort metadata and treats anything not listed
					// here as deprecated.
					if (registry.containsProperty(prop.getName())) list.addProperty(prop);
				}
			} 
		} catch (Exception e) { // do nothing
		}
		return list;		
	}

	/**
	 * Clear default metadata of the specific type
	 * @param diagramObjectType
	 * @param metadata
	 */
	public static void removeDefaultMetadata(String diagramObjectType, MapProperty metadata) {
		// Builds a throwaway map that holds only the registry defaults for this type. Starting
		// from an empty map means the first loop of applyDefaultMetadata has nothing to mark, and
		// the second loop adds a registry copy of each allocated property, flagged new.
		MapProperty defaultMetadata = new MapProperty();
		// The static type is MapProperty, so this call resolves to the public MapProperty
		// overload.
		applyDefaultMetadata(diagramObjectType, defaultMetadata);
		// Deprecated properties skip both branches and stay in the map. Only active ones are
		// either kept with their i18n names cleared or removed.
		for (IBISProperty p : metadata.getPropertyArray()) {
			// For example, with defaults {A="x", new} and metadata {A="x" new, B="y" old, Z
			// deprecated}: A still matches its default and is new, so it is removed. B is not a
			// default, so it is removed. Z is left alone.
			if (!p.isDeprecated()) {
				// A property is kept if it is a default and either compareValue does not return
				// true against the default, or it is no longer flagged new. In other words, it has
				// been edited or it was already present before.
				if (defaultMetadata.containsProperty(p.getName()) 
					&& (!defaultMetadata.get(p.getName()).compareValue(p) || !p.isNew())) {
					// Kept properties lose their stored i18n names. applyDefaultMetadata puts back
					// the registry names the next time it runs.
					if (p.getNames() != null) p.getNames().clear();
				} else {
					// Removes properties that are untouched new defaults or that are not default
					// for this type at all.
					metadata.removeProperty(p.getName());
				}
			}
		}
	}
	
	/**
	 * Remove all default metadata of the specific diagramObjectType
	 * @param diagramObjectType
	 * @param metadata
	 */
	public static void removeDefaultMetadata(String diagramObjectType, IBISPropertyHandler metadata) {
		// The handler is processed through a MapProperty view because the removal logic works on
		// MapProperty.
		MapProperty mp = metadata.toMapProperty();
		removeDefaultMetadata(diagramObjectType, mp);
		// Clearing before copying back makes sure the entries removed above do not stay in the
		// handler.
		metadata.clear();
		metadata.setProperties(mp);
	}
	
	/**
	 * Apply the default metadata as defined in the registry. Sets metadata with default value (values of registry) 
	 * Changed datatypes of metadata are marked as deprecated!
	 * @param diagramObjectType
	 * @param mp
	 */
	public static void applyDefaultMetadata(String diagramObjectType, MapProperty mp) {
		TRACER.debug("applyDefaultMetadata to "+diagramObjectType);
		// A null type ends the call before anything is looked up, so mp stays unchanged.
		// getDiagramObjectType returns null for text elements and for unknown combinations.
		if (diagramObjectType==null) return;
		// Already filtered to registered names, in allocation order.
		ListProperty allocatedProps = getAllocatedMetadata(diagramObjectType);
		MapProperty propertyRegistry = ServerConfiguration.getProperty(ServerConfiguration.MetadataRegistryDefault);
		// check properties of MapProperty
		IBISProperty[] props = mp.getPropertyArray();
		for (IBISProperty prop : props)
		{
			// if not in registry or allocated, mark as deprecated
			IBISProperty allocProp = propertyRegistry.get(prop.getName());			
			// Example: registry {A: String, B: Integer} and allocations [B, A]. A metadata
			// property D is not in the registry, so it becomes deprecated here. A property A
			// stored as an Integer passes this check but fails the type check below.
			if (allocProp == null || !allocatedProps.containsProperty(prop.getName())) { // not in registry or not allocated
				prop.setDeprecated(true); // mark deprecated
				
			} else if (!prop.getType().equals(allocProp.getType())) { // not the same datatype
				// Type mismatches stay in the map, flagged deprecated, rather than being
				// converted. clearDeprecatedMetadata can remove them later.
				prop.setDeprecated(true); // mark deprecated

			} else {
				// Clears the flag that an earlier call may have set, for example after the
				// registry type was changed back.
				prop.setDeprecated(false); // mark active (is default)
				// A property with a null name map in the registry keeps its own names.
				if (allocProp.getNames() != null) {
					// reset to default i18n names
					TRACER.debug("Apply i18n names to "+prop.getName());
					// Copies each language entry from the registry, so the displayed names follow
					// the registry over what is stored on the object.
					for (Map.Entry<String,String> entry : allocProp.getNames().entrySet()) {
						prop.setName(entry.getKey(), entry.getValue());
					}
				}
			}
		}
		// check allocated properties if parent does not have them
		IBISProperty[] allocProps = allocatedProps.getPropertyArray();
		// The second pass adds the allocated properties the object does not have yet. Continuing
		// the example, B is missing, so a registry copy of B is added with new set to true, while
		// the existing A is set to not new.
		for (IBISProperty allocProp : allocProps) {
			// The registry check repeats the filter in getAllocatedMetadata. When it passes, the
			// property is missing from mp.
			if (!mp.containsProperty(allocProp.getName()) && propertyRegistry.containsProperty(allocProp.getName())) { // not in parent
				// A copy is added so that later value changes on the object do not write into the
				// registry entry.
				IBISProperty newProp = propertyRegistry.get(allocProp.getName()).copy();
				// The new flag lasts only until the next run, which resets it in the else branch.
				// removeDefaultMetadata uses it to drop defaults nobody has touched.
				newProp.setNew(true); // new metadata
				mp.setProperty(newProp); // add property
			} else {
				// Reached when mp already holds the allocated property, because the allocated list
				// contains only registered names. The property is marked as no longer a fresh
				// default.
				mp.get(allocProp.getName()).setNew(false); // not new default metadata anymore
			}
		}
	}
	
	/**
	 * Apply the default metadata as defined in the registry. Sets metadata with default value (values of registry) 
	 * Changed datatypes of metadata are marked as deprecated!
	 * @param diagramObjectType
	 * @param mp
	 */
	private static void applyDefaultMetadata(String diagramObjectType, IBISPropertyHandler mp) {
		// Same steps as the public MapProperty overload, but on an IBISPropertyHandler. It is
		// reached through applyDefaultMetadata(String, I_BaseObject, IBISPropertyHandler).
		TRACER.debug("applyDefaultMetadata to "+diagramObjectType);
		// An unknown workflow or module type resolves to null, and the handler is then left as it
		// is.
		if (diagramObjectType==null) return;
		ListProperty allocatedProps = getAllocatedMetadata(diagramObjectType);
		MapProperty propertyRegistry = ServerConfiguration.getProperty(ServerConfiguration.MetadataRegistryDefault);
		// check properties of MapProperty
		IBISProperty[] props = mp.getPropertyArray();
		for (IBISProperty prop : props)
		{
			// if not in registry or allocated, mark as deprecated
			IBISProperty allocProp = propertyRegistry.get(prop.getName());			
			// Deprecated when the registry lacks the name or this type does not allocate it. This
			// matches the first pass of the MapProperty overload.
			if (allocProp == null || !allocatedProps.containsProperty(prop.getName())) { // not in registry or not allocated
				prop.setDeprecated(true); // mark deprecated
				
			} else if (!prop.getType().equals(allocProp.getType())) { // not the same datatype
				prop.setDeprecated(true); // mark deprecated

			} else {
				prop.setDeprecated(false); // mark active (is default)
				if (allocProp.getNames() != null) {
					// reset to default i18n names
					TRACER.debug("Apply i18n names to "+prop.getName());
					for (Map.Entry<String,String> entry : allocProp.getNames().entrySet()) {
						prop.setName(entry.getKey(), entry.getValue());
					}
				}
			}
		}
		// check allocated properties if parent does not have them
		props = allocatedProps.getPropertyArray();
		// Reuses props to walk the allocated list. Missing entries are added as registry copies
		// flagged new, and existing ones are flagged not new.
		for (IBISProperty prop : props) 
		{
			if (!mp.containsProperty(prop.getName()) && propertyRegistry.containsProperty(prop.getName())) { // not in parent
				IBISProperty newProp = propertyRegistry.get(prop.getName()).copy();
				newProp.setNew(true); // new metadata
				mp.setProperty(newProp); // add property
			} else {
				// As in the other overload, this branch runs for allocated properties the handler
				// already contains.
				mp.get(prop.getName()).setNew(false); // not new default metadata anymore
			}
		}
	}


	/**
	 * Get the main type of the metadata diagram object.
	 * Undefined objects are not evaluated!
	 * @param element
	 * @param value 
	 * @return
	 */
	public static String getDiagramObjectType(DrawElement element, DrawElementValue value) {
		// Text elements never carry metadata here, whatever diagram they belong to. This test
		// comes before any diagram check.
		if (element instanceof TextDrawElement) {
			return null;
		} else if (value instanceof ConstraintsDiagramDrawElementValue) {
			// Within each diagram kind the tests run in order and the first match wins. An element
			// that is an instance of more than one listed type gets the earliest key. An unlisted
			// element drops through to the final null.
			if (element instanceof ClassDrawElement) {
				return RESOURCEDIAGRAM_CLASS;
			} else if (element instanceof Frames) {
				return RESOURCEDIAGRAM_LABEL;
			} else if (element instanceof Comments) {
				return RESOURCEDIAGRAM_COMMENT;				
			} else if (element instanceof RepositoryImage) {
				return RESOURCEDIAGRAM_REPOSITORY_IMAGE;
			}
		} else if (value instanceof BPDDrawElementValue) {
			// Only element-level keys are returned. The whole-diagram key BPD is never produced by
			// this overload.
			if (element instanceof StartEvent) {
				return BPD_START_EVENT;
			} else if (element instanceof IntermediateEvent) {
				return BPD_INTERMEDIATE_EVENT;
			} else if (element instanceof EndEvent) {
				return BPD_END_EVENT;
			} else if (element instanceof Gateway) {
				return BPD_GATEWAY;
			} else if (element instanceof CallActivity) {
				return BPD_CALL_ACTIVITY;
			} else if (element instanceof Task) {
				return BPD_TASK;
			} else if (element instanceof SubProcess) {
				return BPD_SUBPROCESS;
			} else if (element instanceof Pool) {
				return BPD_POOL;
			} else if (element instanceof PoolLane) {
				return BPD_POOL_LANE;
			} else if (element instanceof RepositoryImage) {
				return BPD_REPOSITORY_IMAGE;
			} else if (element instanceof DataObject) {
				return BPD_DATA_OBJECT;
			} else if (element instanceof DataStore) {
				return BPD_DATA_STORE;
			} else if (element instanceof DataInput) {
				return BPD_DATA_INPUT;
			} else if (element instanceof DataOutput) {
				return BPD_DATA_OUTPUT;
			} else if (element instanceof Message) {
				return BPD_MESSAGE;
			} else if (element instanceof Communication) {
				return BPD_COMMUNICATION;
			} else if (element instanceof SubConversation) {
				return BPD_SUB_CONVERSATION;
			} else if (element instanceof CallConversation) {
				return BPD_CALL_CONVERSATION;
			} else if (element instanceof ChoreographyTask) {
				return BPD_CHOREOGRAPHY_TASK;
			} else if (element instanceof ChoreographySubProcess) {
				return BPD_CHOREOGRAPHY_SUBPROCESS;
			} else if (element instanceof CallChoreographyActivity) {
				return BPD_CALL_CHOREOGRAPHY_ACTIVITY;
			} else if (element instanceof Group) {
				return BPD_GROUP;
			} else if (element instanceof TextAnnotation) {
				return BPD_TEXT_ANNOTATION;
			} 			
		} else if (value instanceof OrganigramDrawElementValue) {
			if (element instanceof Frames) {
				return ORGANIGRAM_LABEL;
			} else if (element instanceof Comments) {
				return ORGANIGRAM_COMMENT;				
			} else if (element instanceof OrgChiefRole) {
				return ORGANIGRAM_ROLEPRO;				
			} else if (element instanceof OrgPerson) {
				return ORGANIGRAM_PERSON;				
			} else if (element instanceof OrgRole) {
				return ORGANIGRAM_ROLE;				
			} else if (element instanceof OrgSubstitutePerson) {
				return ORGANIGRAM_PERSONPRO;				
			} else if (element instanceof OrgUnit) {
				return ORGANIGRAM_UNIT;				
			} else if (element instanceof RepositoryImage) {
				return ORGANIGRAM_REPOSITORY_IMAGE;
			} 			
		} else if (value instanceof ProcessMapDrawElementValue) {
			// The user variant is tested before the plain process, so it gets its own key whenever
			// it is an instance of both.
			if (element instanceof ProcessMapProcessUser) {
				return PROCESSMAP_PROCESS_USER;
			} else if (element instanceof ProcessMapProcess) {
				return PROCESSMAP_PROCESS;
			} else if (element instanceof ProcessMapProcessGroup) {
				// Round rectangles and arrows are recognised only when they are also
				// ProcessMapProcessGroup instances. Any other group instance gets the generic
				// group key.
				if (element instanceof ProcessMapRoundRectangle) {
					return PROCESSMAP_ROUND_RECTANGLE;
				} else if (element instanceof ProcessMapArrowDown) {
					return PROCESSMAP_ARROW_DOWN;
				} else if (element instanceof ProcessMapArrowUp) {
					return PROCESSMAP_ARROW_UP;
				} else {
					return PROCESSMAP_PROCESS_GROUP;
				}
			} else if (element instanceof RepositoryImage) {
				return PROCESSMAP_REPOSITORY_IMAGE;
			} else if (element instanceof Comments) {
				return PROCESSMAP_COMMENT;
			} else if (element instanceof Frames) {
				return PROCESSMAP_LABEL;
			}
		} else if (value instanceof SystemDiagramDrawElementValue) {
			if (element instanceof Frames) {
				return SYSTEM_LABEL;
			} else if (element instanceof Comments) {
				return SYSTEM_COMMENT;			
			} else if (element instanceof CommunicationCloud) {
				return SYSTEM_COMMUNICATIONCLOUD;			
			} else if (element instanceof ExtSystem) {
				return SYSTEM_EXTSYSTEM;			
			} else if (element instanceof Firewall) {
				return SYSTEM_FIREWALL;			
			} else if (element instanceof UserTask) {
				return SYSTEM_USERTASK;			
			} else if (element instanceof VelnonexIS) {
				return SYSTEM_INUBITIS;			
			} else if (element instanceof VelnonexRC) {
				return SYSTEM_INUBITRC;			
			} else if (element instanceof Partner) {
				return SYSTEM_PARTNER;			
			} else if (element instanceof RepositoryImage) {
				return SYSTEM_REPOSITORY_IMAGE;
			}
		} else if (value instanceof TechnicalWorkflowDrawElementValue) {
			if (element instanceof Frames) {
				return TECHNICAL_LABEL;
			} else if (element instanceof Comments) {
				return TECHNICAL_COMMENT;			
			} else if (element instanceof TechnicalWorkflowModule) {
				return TECHNICAL_MODULE;			
			}
		} else {
			// Reached when value matches none of the known diagram value classes. Both class names
			// are logged, so value and element must not be null on this path.
			TRACER.warn("Unknown DrawElementValue: "+value.getClass().getName()+" DrawElement: "+element.getClass().getName() );
		}
		// Null also comes back for recognised diagrams whose element matched nothing.
		// applyDefaultMetadata then returns without changes.
		return null;
	}

	public static String getDiagramObjectTypeWorkflow(String wfType) {
		// Matches the workflow type string exactly and is case-sensitive. clearDeprecatedMetadata
		// uses the result as the key for a workflow's own metadata.
		if ("bpd".equals(wfType)) {
			return BPD;
		} else if ("organigram".equals(wfType)) {
			return ORGANIGRAM;
		} else if ("systemdiagram".equals(wfType)) {
			return SYSTEM;
		} else if ("technical".equals(wfType)) {
			return TECHNICAL;
		} else if ("processmap".equals(wfType)) {
			return PROCESSMAP;
		} else if ("constraintsdiagram".equals(wfType)) {
			return RESOURCEDIAGRAM;
		} else {
			// A null or unknown type is logged as a warning and gives null.
			TRACER.warn("Unknown workflow type "+wfType+" for meta datas!");
		}
		return null;
	}

	public static String getDiagramObjectType(String wfType, I_BaseObject wfObject) {
		// Workflow objects map to the whole-diagram key and modules are matched on their type
		// string. Objects of any other kind fall through to the null at the end.
		if ("constraintsdiagram".equals(wfType)) {
			if (wfObject instanceof I_Workflow) {
				return RESOURCEDIAGRAM;
			} else if (wfObject instanceof I_WorkflowModule) {
				I_WorkflowModule mod = ((I_WorkflowModule)wfObject);
				if ("cdClass".equals(mod.getType())) {
					return RESOURCEDIAGRAM_CLASS;
				} else if ("RepositoryImage".equals(mod.getType())) {
					return RESOURCEDIAGRAM_REPOSITORY_IMAGE;
				} else if ("Comment".equals(mod.getType())) {
					return RESOURCEDIAGRAM_COMMENT;
				} else if ("Label".equals(mod.getType())) {
					return RESOURCEDIAGRAM_LABEL;
				}
			}
		} else if ("bpd".equals(wfType)) { 
			if (wfObject instanceof I_Workflow) {
				return BPD;
			} else if (wfObject instanceof I_WorkflowModule) {
				I_WorkflowModule mod = ((I_WorkflowModule)wfObject);
				if ("StartEvent".equals(mod.getType())) {
					return BPD_START_EVENT;
				} else if ("IntermediateEvent".equals(mod.getType())) {
					return BPD_INTERMEDIATE_EVENT;
				} else if ("StopEvent".equals(mod.getType())) {
					// The module type "StopEvent" maps to the end event key. The name differs on
					// this side, but it matches the value of BPD_END_EVENT.
					return BPD_END_EVENT;
				} else if ("CallActivity".equals(mod.getType())) {
					return BPD_CALL_ACTIVITY;
				} else if ("Task".equals(mod.getType())) {
					return BPD_TASK;
				} else if ("SubProcess".equals(mod.getType())) {
					return BPD_SUBPROCESS;
				} else if ("Gateway".equals(mod.getType())) {
					return BPD_GATEWAY;
				} else if ("RepositoryImage".equals(mod.getType())) {
					return BPD_REPOSITORY_IMAGE;
				} else if ("DataObject".equals(mod.getType())) {
					return BPD_DATA_OBJECT;
				} else if ("DataStore".equals(mod.getType())) {
					return BPD_DATA_STORE;
				} else if ("DataInput".equals(mod.getType())) {
					return BPD_DATA_INPUT;
				} else if ("DataOutput".equals(mod.getType())) {
					return BPD_DATA_OUTPUT;
				} else if ("Message".equals(mod.getType())) {
					return BPD_MESSAGE;
				} else if ("PoolHorizontal".equals(mod.getType())) {
					// Horizontal and vertical pools share one key, so they receive the same
					// allocated metadata.
					return BPD_POOL;
				} else if ("PoolVertical".equals(mod.getType())) {
					return BPD_POOL;
				} else if ("PoolLane".equals(mod.getType())) {
					return BPD_POOL_LANE;
				} else if ("Communication".equals(mod.getType())) {
					return BPD_COMMUNICATION;
				} else if ("SubConversation".equals(mod.getType())) {
					return BPD_SUB_CONVERSATION;
				} else if ("CallConversation".equals(mod.getType())) {
					return BPD_CALL_CONVERSATION;
				} else if ("ChoreographyTask".equals(mod.getType())) {
					return BPD_CHOREOGRAPHY_TASK;
				} else if ("ChoreographySubProcess".equals(mod.getType())) {
					return BPD_CHOREOGRAPHY_SUBPROCESS;
				} else if ("CallChoreographyActivity".equals(mod.getType())) {
					return BPD_CALL_CHOREOGRAPHY_ACTIVITY;
				} else if ("Group".equals(mod.getType())) { 
					return BPD_GROUP;
				} else if ("TextAnnotation".equals(mod.getType())) { 
					return BPD_TEXT_ANNOTATION;
				} 			
			}
		} else if ("organigram".equals(wfType)) {
			if (wfObject instanceof I_Workflow) {
				return ORGANIGRAM;
			} else if (wfObject instanceof I_WorkflowModule) {
				I_WorkflowModule mod = ((I_WorkflowModule)wfObject);
				if ("orgChiefRole".equals(mod.getType())) {
					return ORGANIGRAM_ROLEPRO;	
				} else if ("orgPerson".equals(mod.getType())) {
					return ORGANIGRAM_PERSON;	
				} else if ("orgRole".equals(mod.getType())) {
					return ORGANIGRAM_ROLE;	
				} else if ("orgSubstitutePerson".equals(mod.getType())) {
					return ORGANIGRAM_PERSONPRO;	
				} else if ("orgUnit".equals(mod.getType())) {
					return ORGANIGRAM_UNIT;	
				} else if ("Comment".equals(mod.getType())) {
					return ORGANIGRAM_COMMENT;
				} else if ("Label".equals(mod.getType())) {
					return ORGANIGRAM_LABEL;	
				} else if ("RepositoryImage".equals(mod.getType())) {
					return ORGANIGRAM_REPOSITORY_IMAGE;	
				}
			}
		} else if ("processmap".equals(wfType)) {
			if (wfObject instanceof I_Workflow) {
				return PROCESSMAP;
			} else if (wfObject instanceof I_WorkflowModule) {
				I_WorkflowModule mod = ((I_WorkflowModule)wfObject);
				if ("ProcessMapProcessUser".equals(mod.getType())) {
					return PROCESSMAP_PROCESS_USER;
				} else if ("ProcessMapProcess".equals(mod.getType())) {
					return PROCESSMAP_PROCESS;
				} else if ("ProcessMapProcessGroup".equals(mod.getType())) {
					return PROCESSMAP_PROCESS_GROUP;
				} else if ("ProcessMapRoundRectangle".equals(mod.getType())) {
					return PROCESSMAP_ROUND_RECTANGLE;
				} else if ("ProcessMapArrowDown".equals(mod.getType())) {
					return PROCESSMAP_ARROW_DOWN;
				} else if ("ProcessMapArrowUp".equals(mod.getType())) {
					return PROCESSMAP_ARROW_UP;
				} else if ("RepositoryImage".equals(mod.getType())) {
					return PROCESSMAP_REPOSITORY_IMAGE;
				} else if ("Comment".equals(mod.getType())) {
					return PROCESSMAP_COMMENT;
				} else if ("Label".equals(mod.getType())) {
					return PROCESSMAP_LABEL;
				}
			}
		} else if ("systemdiagram".equals(wfType)) {
			if (wfObject instanceof I_Workflow) {
				return SYSTEM;
			} else if (wfObject instanceof I_WorkflowModule) {
				I_WorkflowModule mod = ((I_WorkflowModule)wfObject);
				if ("Label".equals(mod.getType())) {
					return SYSTEM_LABEL;
				} else if ("Comment".equals(mod.getType())) {
					return SYSTEM_COMMENT;				
				} else if ("sdCommunicationCloud".equals(mod.getType())) {
					return SYSTEM_COMMUNICATIONCLOUD;			
				} else if ("sdExtSystem".equals(mod.getType())) {
					return SYSTEM_EXTSYSTEM;			
				} else if ("sdFirewall".equals(mod.getType())) {
					return SYSTEM_FIREWALL;			
				} else if ("sdUserTask".equals(mod.getType())) {
					return SYSTEM_USERTASK;			
				} else if ("sdVelnonexIS".equals(mod.getType())) {
					return SYSTEM_INUBITIS;			
				} else if ("sdVelnonexRC".equals(mod.getType())) {
					return SYSTEM_INUBITRC;			
				} else if ("sdPartner".equals(mod.getType())) {
					return SYSTEM_PARTNER;			
				} else if ("RepositoryImage".equals(mod.getType())) {
					return SYSTEM_REPOSITORY_IMAGE;	
				}
			}
		} else if ("technical".equals(wfType)) { 
			if (wfObject instanceof I_Workflow) {
				return TECHNICAL;
			} else if (wfObject instanceof I_WorkflowModule) {
				I_WorkflowModule mod = ((I_WorkflowModule)wfObject);
				// Technical modules have no unknown case. Any type other than Comment or Label,
				// including null, is treated as a module.
				if ("Comment".equals(mod.getType())) {
					return TECHNICAL_COMMENT;
				} else if ("Label".equals(mod.getType())) {
					return TECHNICAL_LABEL;	
				} else {
					return TECHNICAL_MODULE;
				}	
			}
		}
		// Reached for an unknown wfType, an unmatched module type, or an object that is neither
		// workflow nor module. wfObject must not be null here because its class name is logged.
		TRACER.debug("Unknown WorkflowType: "+wfType+" WorkflowObject: " + wfObject.getClass().getName());
		return null;
	}
	
	/**
	 * Apply the default metadata to a draw element
	 * @param element
	 * @param value
	 * @param mp
	 */
	public static void applyDefaultMetadata(DrawElement element, DrawElementValue value, MapProperty mp) {
		// Resolves the type from the element and diagram value first. A text element or an unknown
		// combination gives null, which leaves mp untouched.
		applyDefaultMetadata(getDiagramObjectType(element, value), mp);
	}

	public static void applyDefaultMetadata(I_Workflows workflows) {
		// Each workflow is handled on its own, including all of its modules.
		for (I_Workflow wf : workflows.getWorkflows()) {
			applyDefaultMetadata(wf);
		}		
	}

	/**
	 * Apply the default metadata to the assigned workflow and its modules
	 * @param workflow
	 */
	public static void applyDefaultMetadata(I_Workflow workflow) {
		// The workflow's own metadata uses its whole-diagram key, and each module below is keyed
		// by the workflow's type plus its own module type.
		applyDefaultMetadata(workflow.getType(), workflow, workflow.getMetadata());
		// Every module uses the parent workflow's type string to choose the diagram kind.
		for (I_WorkflowModule wfm : workflow.getModules()) {
			applyDefaultMetadata(workflow.getType(), wfm, wfm.getMetadata());
		}
	}

	public static void applyDefaultMetadata(String wfType, I_BaseObject wfObject, IBISPropertyHandler metadata) {
		// Resolves to the private handler overload, because metadata is an IBISPropertyHandler and
		// not statically a MapProperty.
		applyDefaultMetadata(getDiagramObjectType(wfType, wfObject), metadata);
	}

	/**
	 * Removes deprecated metadata from the workflow object and, if requested, from its modules.
	 * @param wfObject
	 * @param recursive
	 * @return TRUE if metadata was removed, FALSE if no metadata was removed
	 */
	public static boolean clearDeprecatedMetadata(I_Workflow wfObject, boolean recursive) {
		TRACER.debug("clearDeprecated");
		boolean metadataRemoved = false;
		// Objects without metadata are skipped, so getMetadata is only called when hasMetadata is
		// true.
		if (wfObject.hasMetadata()) {
			// The flags are computed on a copy, so the live properties' deprecated flags are not
			// touched. Only removals reach the real metadata.
			IBISPropertyHandler metadataCopy = wfObject.getMetadata().copy();
			// The workflow's own metadata uses the whole-diagram key. If the workflow type is
			// unknown the key is null, no allocation list is found, and every property on the copy
			// is marked deprecated.
			markDeprecatedMatadata(getDiagramObjectTypeWorkflow(wfObject.getType()), metadataCopy);			
			for (IBISProperty m : metadataCopy.getPropertyArray()) {
				if (m.isDeprecated()) {
					if (TRACER.isDebugEnabled()) TRACER.debug("Removed deprecated "+m.getName());
					// Removal is by name from the live handler. This works because the copy holds
					// the same names as the original.
					wfObject.getMetadata().removeProperty(m.getName());
					metadataRemoved = true;
				}
			}
		}
		// With recursive false only the workflow's own metadata is checked and its modules are
		// left as they are.
		if (recursive) {
			for (I_WorkflowModule wfm : wfObject.getModules()) {
				// Modules without metadata are skipped, as the workflow is above.
				if (!wfm.hasMetadata()) continue;

				IBISPropertyHandler metadataCopy = wfm.getMetadata().copy();
				// Module types that getDiagramObjectType does not recognise give a null key. All
				// of that module's metadata is then marked deprecated on the copy and removed
				// below.
				markDeprecatedMatadata(getDiagramObjectType(wfObject.getType(), wfm), metadataCopy);			
				for (IBISProperty m : metadataCopy.getPropertyArray()) {
					if (m.isDeprecated()) {
						if (TRACER.isDebugEnabled()) TRACER.debug("Removed deprecated "+m.getName());
						wfm.getMetadata().removeProperty(m.getName());
						metadataRemoved = true;
					}
				}
			}
		}
		// True as soon as one property was removed anywhere, whether on the workflow or in any
		// module.
		return metadataRemoved;
	}
	
	/**
	 * Mark properties of the metadata list as deprecated, if type or property name is not allocated
	 * @param diagramObjectType
	 * @param mp
	 */
	private static void markDeprecatedMatadata(String diagramObjectType, IBISPropertyHandler mp) {
		// For a type with no allocation entry this list is empty, so the allocation test below
		// fails for every property.
		ListProperty allocatedProps = getAllocatedMetadata(diagramObjectType);
		MapProperty propertyRegistry = ServerConfiguration.getProperty(ServerConfiguration.MetadataRegistryDefault);
		for (IBISProperty p : mp.getPropertyList()) {
			// The checks short-circuit in this order, so the registry entry is only read for its
			// type once the name is known to be registered. A property passing all three checks
			// has its flag set to false. Unlike applyDefaultMetadata, its names and new flag are
			// left alone.
			p.setDeprecated(!propertyRegistry.containsProperty(p.getName())	// not in registry 
					|| !allocatedProps.containsProperty(p.getName()) 			// not in allocation list 
					|| !p.getType().equals(propertyRegistry.get(p.getName()).getType())); // no equal type 
		}
	}
	
	/**
	 * Reset the value of the metadata
	 * @param metadata
	 */
	@SuppressWarnings("unchecked")
	public static void resetMetadataValue(IBISProperty metadata) {
		// Each branch picks a zero-like value matching the property class. The instanceof order
		// decides the branch for a class that extends more than one of these types.
		if (metadata instanceof BooleanProperty) {
			metadata.setValue(Boolean.FALSE);
		} else if (metadata instanceof DoubleProperty) {
			metadata.setValue(0.0);
		} else if (metadata instanceof FloatProperty) {
			metadata.setValue(0.0f);
		} else if (metadata instanceof IntegerProperty) {
			metadata.setValue(0);
		} else if (metadata instanceof TimePeriodProperty) {
			metadata.setValue(0L);
		} else if (metadata instanceof DefaultStringProperty) {
			// Plain string properties reset to the empty string, not null.
			metadata.setValue("");
		} else if (metadata instanceof InternalDocumentProperty) {
			// Internal documents reset to null, while external documents and links get fresh empty
			// objects.
			metadata.setValue(null);
		} else if (metadata instanceof ExternalDocumentProperty) {
			metadata.setValue(new ExternalDocument());
		} else if (metadata instanceof I18NStringProperty) {
			((I18NStringProperty)metadata).setValue(null, "");
		} else if (metadata instanceof I18NExternalDocumentProperty) {
			((I18NExternalDocumentProperty)metadata).setValue(null, new ExternalDocument());
		} else if (metadata instanceof LinkProperty) {
			metadata.setValue(new LinkToObject());
		} else if (metadata instanceof MapProperty) {
			// Map properties are reset to an empty insertion-ordered map.
			metadata.setValue(new LinkedHashMap<String, IBISProperty>());
		} else {
			// Unsupported types are only logged at debug level, and their value stays as it was.
			TRACER.debug("Unsupported property for reset value: "+metadata.getClass().getName());
		}
	}
	
	/**
	 * Get a sorted array of the metadata of the wfObject
	 * @param wfType
	 * @param wfObject
	 * @param metadata
	 * @return
	 */
	public static IBISProperty [] getSortedMetadata(String wfType, I_BaseObject wfObject, IBISPropertyHandler metadata) {
		// Returns null for unknown workflow or module types. getAllocatedMetadata then gives an
		// empty list, and the sort orders only by deprecation.
		String diagramObjectType = getDiagramObjectType(wfType, wfObject);
		IBISProperty [] propertyArray = metadata.getPropertyArray();
		// Sorts the array returned by getPropertyArray in place and returns that same array.
		sort(diagramObjectType, propertyArray );
		return propertyArray;
	}
	
	/**
	 * Sort the metadata array in a given order of the diagram object type
	 * @param diagramObjectType
	 * @param metaData
	 */
	public static void sort(String diagramObjectType, IBISProperty [] metaData) {
		// The allocation order for the type decides the position of active properties.
		ListProperty allocatedMetadata = getAllocatedMetadata(diagramObjectType);
		MetadataComparator comparator = new MetadataComparator(allocatedMetadata);
		// Arrays.sort on objects is stable. Properties the comparator treats as equal, such as two
		// deprecated ones, keep their incoming order.
		Arrays.sort(metaData, comparator);
	}
	
	/**
	 * A raw Comparator over IBISProperty. Active properties come first, ordered by their index in
	 * the allocation list, and deprecated ones come last. For allocations [B, A] and the input [A,
	 * D (deprecated), B], the result is [B, A, D].
	 */
	public static class MetadataComparator implements Comparator {
		
		/**
		 * Holds the filtered allocation list for one diagram object type, given at construction.
		 * The order used by compare depends on it.
		 */
		private ListProperty allocationList;
		
		public MetadataComparator(ListProperty allocationList) {
			this.allocationList = allocationList;
		}		

		@Override
		public int compare(Object o1, Object o2) {
			// Arguments that are not IBISProperty fall through to 0 and are treated as equal.
			if (o1 instanceof IBISProperty && o2 instanceof IBISProperty) {
				IBISProperty prop1 = (IBISProperty)o1;
				IBISProperty prop2 = (IBISProperty)o2;
				if (prop1 ==null) {
					return prop2 == null ? 0 : -1;
				} else if (prop2 == null) {
					return +1;
				} else if (prop1.isDeprecated()) {
					// Two deprecated properties rank equal, and a deprecated one sorts after any
					// active one.
					return prop2.isDeprecated() ? 0 : +1;
				} else if (prop2.isDeprecated()) {
					return -1;
				} else {
					// Get indices and compare
					int index1 = allocationList.getIndex(prop1.getName());
					// The order follows getIndex on the allocation list. Properties at the same
					// index compare equal and keep their relative order under the stable sort.
					int index2 = allocationList.getIndex(prop2.getName());
					if (index1 < index2) {
						return -1;
					} else if(index1 > index2) {
						return +1;
					}
					return 0;
				}
			}
			// Reached only when at least one argument is not an IBISProperty.
			return 0;
		}
	}
}

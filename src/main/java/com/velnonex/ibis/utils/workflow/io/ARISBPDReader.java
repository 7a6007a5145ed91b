/*
 * Reads an XML export whose root element is AML and turns each Model under its Group whose
 * Model.Type is MT_EEPC or MT_EEPC_COLUMN into a workflow in one new group. The nested Model class
 * parses object definitions, object occurrences, free-text definitions and free-text occurrences,
 * and it derives lanes from connections. ObjOcc maps each SymbolNum to a module type and BPMN
 * properties. read prepares the document and the id maps, then parseDocument builds the workflows
 * and calls applyModules for each model to create the pool, lanes, modules and transitions. It
 * then lays each workflow out through a draw model and, once every workflow exists, turns the
 * collected linked-model ids into workflow links.
 */
package com.velnonex.ibis.utils.workflow.io;

import com.velnonex.ibis.configuration.workflowtool.bpd.converter.BPDToDrawModelConverter;
import com.velnonex.ibis.configuration.workflowtool.bpd.converter.DrawModelToBPDConverter;
import com.velnonex.ibis.configuration.workflowtool.bpd.layouting.BPDDrawModelAdapter;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNCallActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTask;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTaskType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.data.BPMNDataObject;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNEndEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNIntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.events.BPMNStartEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.foundation.BPMNBaseElement;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways.BPMNGateway;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.gateways.BPMNGatewayType;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.swimlanes.BPMNLane;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.layouting.DrawModelAdapter;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFillStyle;
import com.velnonex.ibis.utils.Hex;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.LinkedListSet;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.workflow.DefaultWorkflows;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowGroup;
import com.velnonex.ibis.utils.workflow.I_WorkflowLink;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.I_Workflows;
import com.velnonex.ibis.xsltext.Misc;
import com.velnonex.research.layouter.gridLayouter.GridLayouter;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The state of the latest read lives in instance fields, and each call to read replaces it.
 */
public class ARISBPDReader extends AbstractWorkflowsReader {

	private final static IBISTracer Tracer = IBISTracer
			.getTracer(ARISBPDReader.class);

	/** the imported data are stored into this variable */
	private I_Workflows workflows;

	/** Document of input XML File */
	private Document doc;

	/**
	 * Maps ids from the input file (model ids and object occurrence ids) to the ids that the
	 * workflow API assigned. Only the first mapping for an id is kept.
	 */
	private HashMap<String, String> idMap;

	/**
	 * Keys are "workflowId/moduleId" and values are Vectors of linked model ids from the source.
	 * They are resolved through idMap after every model has become a workflow.
	 */
	private HashMap myWFLinks;

	// should or should we not import colors
	private boolean importColors;

	/**
	 * importColors decides whether brush colors read from occurrences are copied onto module style
	 * sheets.
	 */
	public ARISBPDReader(boolean importColors) {
		this.importColors = importColors;
	}

	/**
	 * Reads the given AML file and converts its models into workflows.
	 * 
	 * @param file the AML file to read
	 * @throws VelnonexException if the import fails
	 */
	@Override
	public I_Workflows read(File file) throws VelnonexException {
		// Every exception here, including the malformed-document one thrown just below, is logged
		// and rethrown wrapped in a new VelnonexException, so callers see one failure key for
		// every cause.
		try {
			// read in the file and check if it is an AML Document
			doc = XmlUtil.getDocument(new FileInputStream(file));
			Element root = doc.getRootElement();
			if (root == null || !"AML".equals(root.getName())) {
				throw new VelnonexException("MalformedXMLDocumentException");
			}

			// Both maps are recreated on each read, so ids from an earlier file cannot resolve in
			// this one.
			idMap = new HashMap<String, String>();
			myWFLinks = new HashMap();

			// start parsing the document
			parseDocument();

			// return results of parsing
			return workflows;
		} catch (Exception ex) {
			Tracer.debug(ex);
			throw new VelnonexException("ARISImportFailed", ex);
		}
	}

	/**
	 * Keeps the earliest mapping, so a later duplicate old id is ignored and lookups return the
	 * first object created for it.
	 */
	private void registerId(String oldId, String newId) {
		if (!idMap.containsKey(oldId)) {
			idMap.put(oldId, newId);
		}
	}

	/**
	 * Returns null for an id that was never registered. Callers pass the result straight to a
	 * lookup and treat a null result as missing.
	 */
	private String getNewId(String oldId) {
		if (idMap.containsKey(oldId)) {
			return idMap.get(oldId);
		}
		return null;
	}

	/**
	 * Removes hyphen-newline pairs first, so a word broken across lines is joined, then turns the
	 * remaining newlines into spaces; for example "Ab-\ncd\nef" becomes "Abcd ef". A null name
	 * gives "".
	 */
	private static String getElementName(String name) {
		if (name == null)
			return "";
		name = IBISRegExp.substitute("s/-\n//ig", name);
		name = IBISRegExp.substitute("s/\n/ /ig", name);
		return name;
	}

	/**
	 * Parses the loaded document into a workflow group with one workflow per
	 * model.
	 * */
	private void parseDocument() throws VelnonexException {
		Tracer.debug("parseDocument()");

		// A fresh container on each parse; read returns it through this field.
		workflows = new DefaultWorkflows();

		// make new Group "ARISImport"
		I_WorkflowGroup wfGroup = workflows.addWorkflowGroup(null, "bpd");
		wfGroup.setName("ARISImport");

		// look for models - these are the actual processes
		org.dom4j.Element groupElement = doc.getRootElement().element("Group");
		// Without a Group element the result holds only the empty group created above.
		if (groupElement == null) {
			Tracer.debug("No group element found.");
			return;
		}
		// Only Model children of the first Group with one of the two listed Model.Type values
		// become workflows; all other models are ignored.
		List<? extends org.dom4j.Node> modelElements = groupElement
				.selectNodes("Model[@Model.Type='MT_EEPC' or @Model.Type='MT_EEPC_COLUMN']");
		Tracer.debug("Found models: " + modelElements.size());

		for (org.dom4j.Node modelElement : modelElements) {
			Model model = new Model((Element) modelElement);

			// add workflow
			I_Workflow wf = workflows.addWorkflow(null, model.getName(), "bpd");
			// The source model id maps to the new workflow id so that linked-model references from
			// other models can find this workflow later.
			registerId(model.getId(), wf.getId());
			wfGroup.addWorkflow(wf);
			wf.setComment(model.getDesc());

			// add the workflow's modules and transitions
			applyModules(wf, model);

			// layout the process model
			try {
				// Layout round trip: the workflow is converted into a draw model, the grid
				// layouter positions it through the adapter, and the positions are written back
				// into the workflow. Any failure aborts the whole read.
				DrawModel drawModel = BPDToDrawModelConverter.convert(wf);
				DrawModelAdapter adapter = new BPDDrawModelAdapter(drawModel);
				GridLayouter gridLayouter = new GridLayouter(true, -1, true, 20,
						20);
				gridLayouter.layoutModel(adapter);
				DrawModelToBPDConverter.convert(drawModel, wf);
			} catch (Exception ex) {
				throw new VelnonexException("", ex);
			}
		}

		// now that all have been imported you can generate the workflow links
		Iterator wfsIt = wfGroup.getWorkflows().iterator();
		while (wfsIt.hasNext()) {
			I_Workflow wf = (I_Workflow) wfsIt.next();

			Iterator wfModulesIt = wf.getModules().iterator();
			while (wfModulesIt.hasNext()) {

				I_WorkflowModule wfModule = (I_WorkflowModule) wfModulesIt
						.next();

				// Module ids restart in each workflow, so the workflow's id is part of the key.
				if (!myWFLinks.containsKey(wf.getId() + "/" + wfModule.getId())) {
					continue;
				}

				Iterator it = ((Vector) myWFLinks.get(wf.getId() + "/" + wfModule.getId()))
						.iterator();
				while (it.hasNext()) {

					String linkId = (String) it.next();
					// The trgWF null check skips linked ids that match no workflow, and the name
					// check skips a target whose name equals this workflow's name, so a module is
					// not linked to its own process.
					I_Workflow trgWF = workflows.getWorkflowById(getNewId(linkId));
					if (trgWF != null && !trgWF.getName().equals(wf.getName())) {
						// The link stores only the name of the target workflow.
						I_WorkflowLink wfLink = wfModule
								.addWorkflowLink(null);
						wfLink.setWorkflowName(trgWF.getName());
					}
				}
			}

		}

		Tracer.debug("parseDocument() finished");
	}

	/**
	 * Adds the modules, lanes and transitions of the given model to the
	 * workflow.
	 */
	private void applyModules(I_Workflow workflow, Model model)
			throws VelnonexException {
		Tracer.debug("applyModules");

		// add pool, if any
		Map<Lane, I_WorkflowModule> laneMap = new HashMap<Lane, I_WorkflowModule>();
		// Set only when the model has lanes. A non-null value later triggers lane inheritance and
		// the default lane.
		I_WorkflowModule basePool = null;

		if (!model.getLanes().isEmpty()) {
			// One horizontal pool holds every lane, and each distinct Lane (equal by its joined
			// name) gets one PoolLane module.
			basePool = workflow.createModule(null, "PoolHorizontal");
			basePool.setName("Pool");

			for (Lane lane : model.getLanes()) {
				I_WorkflowModule wfLane = workflow.createModule(null,
						"PoolLane");
				laneMap.put(lane, wfLane);
				wfLane.setName(lane.getName());
				wfLane.setParent(basePool);
			}
		}

		// create text annotations
		for (FFTextOcc occ : model.getTextOccs()) {
			// Text annotations get generated ids and are not registered in idMap, so no transition
			// lookup can reach them.
			I_WorkflowModule wfModule = workflow.createModule(null,
					occ.getModuleType());
			wfModule.setName(occ.getName());
		}

		// create workflow modules
		for (ObjOcc objOcc : model.getObjOccs().values()) {
			// Lane-defining occurrences create no module of their own; their connections are
			// handled in the transition pass below.
			if (objOcc.isLane()) {
				continue;
			}

			// The occurrence id is offered as the module id and the id actually assigned is
			// registered, so later code always looks modules up through getNewId.
			I_WorkflowModule wfModule = workflow.createModule(objOcc.getId(),
					objOcc.getModuleType());
			registerId(objOcc.getId(), wfModule.getId());
			// the models assigned to the object, linked once all models are imported
			if (StringUtil.isSet(objOcc.getObjDef().getLinkedModels())) {
				// For example, LinkedModels "m1  m2 " is trimmed and split on whitespace into
				// ["m1", "m2"]. A later put with the same key would replace the earlier list.
				myWFLinks.put(workflow.getId() + "/" + wfModule.getId(), new Vector<String>(
						Arrays.asList(objOcc.getObjDef().getLinkedModels().trim().split("\\s+"))));
			}
			// An occurrence outside every lane has a null Lane, and HashMap.get(null) then yields
			// null, so the module stays without a parent for now.
			wfModule.setParent(laneMap.get(objOcc.getLane()));
			Tracer.debug("Added module with ID " + getNewId(objOcc.getId()));
			if (wfModule != null) {
				wfModule.setName(objOcc.getObjDef().getName());
				wfModule.setComment(objOcc.getObjDef().getDesc());
				wfModule.getProperties().setProperties(
						objOcc.getModuleProperties());

				// The color is copied only when importing colors is enabled and the brush color
				// was parsed. The fill style is the SOLID default set in ObjOcc.
				if (importColors) {
					if (objOcc.getBackgroundColor() != null) {
						wfModule.getStyleSheet().setBackgroundColor(
								objOcc.getBackgroundColor());
						wfModule.getStyleSheet().setBackgroundFillStyle(
								objOcc.getBackgroundFillStyle());
					}
				}
			}
		}

		// create transitions between modules
		for (ObjOcc objOcc : model.getObjOccs().values()) {
			// getTargets resolves the connection ids on first use; ids with no occurrence in this
			// model are dropped.
			Set<ObjOcc> targets = objOcc.getTargets();
			if (targets.size() == 0) {
				continue;
			}
			// For a lane occurrence, its connections express membership rather than flow: each
			// non-lane target that has no parent yet is placed under the module looked up here,
			// and no transition is made.
			if (objOcc.isLane()) {
				I_WorkflowModule parentModule = workflow.getModuleById(getNewId(objOcc.getObjDef().getId()));
				if (parentModule == null) {
					Tracer.debug("Missing src module with ID " + getNewId(objOcc.getObjDef().getId()));
					continue;
				}
				for (ObjOcc child : targets) {
					if (child.isLane()) {
						Tracer.debug("Unhandled situation.");
						continue;
					}
					I_WorkflowModule childModule = workflow
							.getModuleById(getNewId(child.getId()));
					if (childModule == null) {
						Tracer.debug("Missing module for "
								+ getNewId(child.getId()));
						continue;
					}
					// A parent already set from laneMap wins, so a child that is already in a lane
					// keeps it.
					if (childModule.getParent() != null) {
						Tracer.debug("Child has already parent. "
								+ getNewId(child.getId()));
						continue;
					}
					childModule.setParent(parentModule);
				}
				continue;
			}

			// add connection string
			I_WorkflowModule srcModule = workflow.getModuleById(getNewId(objOcc
					.getId()));
			if (srcModule == null) {
				Tracer.debug("Missing src module for " + objOcc.getId());
				continue;
			}

			for (ObjOcc target : targets) {
				I_WorkflowModule trgModule = workflow.getModuleById(getNewId(target.getId()));
				if (trgModule == null) {
					Tracer.debug("Missing target module for " + objOcc.getId());
					continue;
				}

				// The type depends only on the source: transitions leaving RepositoryImage or
				// DataObject modules are associations, all others are sequence flows.
				I_WorkflowTransition it = workflow.addTransition(null,
						srcModule, trgModule);
				if (("RepositoryImage".equals(srcModule.getType()))
						|| "DataObject".equals(srcModule.getType())) {
					it.setType("Association");
				} else {
					it.setType("SequenceFlow");
				}
			}
		}

		// For example, if a start event sits in lane A and connects to a task without a lane,
		// distributeLaneDownward gives the task lane A, then does the same for that task's
		// unassigned successors.
		if (basePool != null) {
			// pass the lane of each assigned module on to its unassigned successors
			for (I_WorkflowModule module : workflow.getModules()) {
				if (("PoolLane" == module.getType())
						|| ("PoolHorizontal" == module.getType())) {
					continue;
				}
				if (module.getParent() == null) {
					continue;
				}

				distributeLaneDownward(module);
			}
			// Whatever still has no parent, apart from the pool itself and including text
			// annotations, goes into one extra unnamed lane, so every module except the pool ends
			// up with a parent.
			List<I_WorkflowModule> defaultLaneChilds = new ArrayList<I_WorkflowModule>();
			for (I_WorkflowModule module : workflow.getModules()) {
				if ("PoolHorizontal" == module.getType()) {
					continue;
				}
				if (module.getParent() != null) {
					continue;
				}
				defaultLaneChilds.add(module);
			}
			if (!defaultLaneChilds.isEmpty()) {
				I_WorkflowModule defaultLane = workflow.createModule(null,
						"PoolLane");
				defaultLane.setParent(basePool);
				for (I_WorkflowModule module : defaultLaneChilds) {
					module.setParent(defaultLane);
				}
			}
		}
	}

	/**
	 * Depth-first walk over outgoing modules that gives each parentless successor the parent of
	 * the given module. When that parent is non-null, a child is assigned before its own
	 * recursion, so revisiting it in a cycle stops at the parent check.
	 */
	public void distributeLaneDownward(I_WorkflowModule module) {
		for (I_WorkflowModule child : module.getOutgoingModules()) {
			if (child.getParent() != null) {
				continue;
			}
			child.setParent(module.getParent());
			distributeLaneDownward(child);
		}
	}

	/**
	 * Returns the source modules of the incoming transitions of a module. If
	 * the module is null, an empty Vector is returned. This Vector can be
	 * iterated over.
	 * */
	private Collection getIncomingModules(I_Workflow wf, I_WorkflowModule wfMod) {
		// Scans every transition of the workflow, so a source appears once per transition that
		// leads to wfMod.
		Tracer.debug("getIncomingModules(wf=..., wfMod=" + wfMod + ")");
		Vector incomings = new Vector();

		if (wfMod == null) {
			return incomings;
		}
		Iterator agIter = wf.getTransitions().iterator();
		while (agIter.hasNext()) {
			I_WorkflowTransition trans = (I_WorkflowTransition) agIter.next();
			if (trans.getTarget().equals(wfMod)) {
				incomings.add(trans.getSource());
			}
		}

		return incomings;
	}

	// replaces umlauts and strips characters not allowed in identifiers
	private static String convertToIBISIdentifier(String name) {
		if (name == null)
			return "No Name";
		// Umlauts are spelled out before the stripping step, so "Prüfung" becomes "Pruefung"
		// instead of losing the letter.
		name = IBISRegExp.substitute("s/\u00e4/ae/ig", name);
		name = IBISRegExp.substitute("s/\u00f6/oe/ig", name);
		name = IBISRegExp.substitute("s/\u00fc/ue/ig", name);
		name = IBISRegExp.substitute("s/\u00c4/Ae/ig", name);
		name = IBISRegExp.substitute("s/\u00d6/Oe/ig", name);
		name = IBISRegExp.substitute("s/\u00dc/Ue/ig", name);
		// Same line-break handling as getElementName: hyphenated breaks are joined and other
		// newlines become spaces.
		name = IBISRegExp.substitute("s/-\n//ig", name);
		name = IBISRegExp.substitute("s/\n/ /ig", name);
		// Drops one leading dot and every character other than letters, digits, hyphen,
		// underscore, dot and space; for example ".Order #1" becomes "Order 1".
		name = IBISRegExp.substitute("s/^\\.|[^-_a-zA-Z0-9\\. ]//gi", name);
		// Callers therefore always get a non-empty name, even when every character was stripped.
		if ("".equals(name)) {
			return "No Name";
		}
		return name;
	}

	/**
	 * Uses the first AttrDef of the given type. It prefers all PlainText TextValue attributes
	 * under the first AttrValue, joined with newlines (for example "Check" and "order" give
	 * "Check\norder"); otherwise it takes the text of the first AttrValue. Without a matching
	 * AttrDef the list stays empty.
	 */
	private static String getAttrDefText(Element objDef, String attrDefType) {
		Tracer.debug("Find " + attrDefType);
		List<String> parts = new ArrayList<String>();
		Element attrDef = (Element) objDef
				.selectSingleNode("AttrDef[@AttrDef.Type='" + attrDefType
						+ "']");
		if (attrDef != null) {
			if (attrDef.selectSingleNode("AttrValue[1]//PlainText[@TextValue]") != null) {
				List plainTexts = attrDef
						.selectNodes("AttrValue[1]//PlainText[@TextValue]");
				for (Object pt : plainTexts) {
					parts.add(((Element) pt).attributeValue("TextValue"));
				}
			} else if (attrDef.element("AttrValue") != null) {
				parts.add(attrDef.element("AttrValue").getText());
			}
		} else {
			Tracer.debug("No attribute value found.");
		}
		return StringUtil.implode("\n", parts);
	}

	/**
	 * A Lane's identity is the sorted, joined names of the lane occurrences that point at an
	 * object, so objects reached from the same lane owners share one Lane.
	 */
	private static class Lane {

		private String name;

		public Lane(List<ObjOcc> objOccs) {
			List<String> names = new LinkedListSet<String>();
			for (ObjOcc objOcc : objOccs) {
				names.add(objOcc.getObjDef().getName());
			}
			// The case-insensitive sort makes the name independent of map iteration order; owners
			// "sales" and "Billing" give "Billing +\n sales".
			Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
			this.name = StringUtil.implode(" +\n ", names);
		}

		public String getName() {
			return this.name;
		}

		@Override
		public int hashCode() {
			return this.name.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			// Equality and hash use only the joined name, which keeps Lane usable as a key in
			// Model's set and in applyModules' map.
			return obj instanceof Lane && this.name.equals(((Lane) obj).name);
		}
	}

	/**
	 * One placed occurrence of an object definition inside a model, holding its mapped module
	 * type, BPMN properties, optional color, position and outgoing connection ids.
	 */
	private static class ObjOcc {

		private final Model model;
		private final String id;
		private final ObjDef objDef;
		private final String symbolNum;
		private final String moduleType;
		private final MapProperty moduleProperties;

		private Color backgroundColor;
		private int backgroundFillStyle = ChangeableFillStyle.SOLID;

		private double x;
		private double y;
		private Set<String> outgoingObjOccIDs;
		private Set<ObjOcc> outgoingObjOccs;
		private Lane lane;

		/**
		 * Throws for an unknown ObjDef reference or an unsupported symbol. Model catches the
		 * exception and logs it, so that occurrence is skipped.
		 */
		public ObjOcc(Element modelElement, Model model, Element objOcc)
				throws Exception {
			this.model = model;
			this.id = objOcc.attributeValue("ObjOcc.ID");

			ObjDef objDef = model.getObjDefs().get(
					objOcc.attributeValue("ObjDef.IdRef"));
			if (objDef == null) {
				throw new Exception("(ObjOcc " + this.id
						+ ") ObjDef not found: "
						+ objOcc.attributeValue("ObjDef.IdRef"));
			}
			this.objDef = objDef;

			this.symbolNum = objOcc.attributeValue("SymbolNum");

			this.moduleProperties = new MapProperty();
			BPMNBaseElement bpmnElement = null;

			// The event kind comes from connections. If no occurrence in the model targets this
			// one it is a start event; if it has outgoing connections it is intermediate;
			// otherwise it is an end event. An isolated event therefore counts as a start event.
			if ("ST_EV".equals(this.symbolNum)) {
				if (modelElement.selectSingleNode("child::ObjOcc[CxnOcc[@ToObjOcc.IdRef='"
						+ this.id + "']]") == null) {
					this.moduleType = "StartEvent";
					bpmnElement = new BPMNStartEvent();
				} else if (objOcc.selectNodes("CxnOcc[@ToObjOcc.IdRef]").size() > 0) {
					this.moduleType = "IntermediateEvent";
					bpmnElement = new BPMNIntermediateEvent();
				} else {
					this.moduleType = "StopEvent";
					bpmnElement = new BPMNEndEvent();
				}
			} else if ("ST_FUNC".equals(this.symbolNum)) {
				this.moduleType = "Task";
				bpmnElement = new BPMNTask();
			} else if ("ST_SOLAR_FUNC".equals(this.symbolNum)
					|| "ST_SOLAR_SL_OCC".equals(this.symbolNum)) {
				this.moduleType = "Task";
				bpmnElement = new BPMNTask();
				((BPMNTask) bpmnElement).setTaskType(BPMNTaskType.Service);
			} else if ("ST_OPR_AND_1".equals(this.symbolNum)) {
				this.moduleType = "Gateway";
				bpmnElement = new BPMNGateway();
				((BPMNGateway) bpmnElement).setGatewayType(BPMNGatewayType.Parallel);
			} else if ("ST_OPR_XOR_1".equals(this.symbolNum)) {
				this.moduleType = "Gateway";
				bpmnElement = new BPMNGateway();
				((BPMNGateway) bpmnElement).setGatewayType(BPMNGatewayType.ExclusiveDataBased);
			} else if ("ST_OPR_OR_1".equals(this.symbolNum)) {
				this.moduleType = "Gateway";
				bpmnElement = new BPMNGateway();
				((BPMNGateway) bpmnElement).setGatewayType(BPMNGatewayType.Inclusive);
			} else if ("ST_PRCS_IF".equals(this.symbolNum)) {
				this.moduleType = "CallActivity";
				bpmnElement = new BPMNCallActivity();
			} else if ("ST_APPL_SYS_TYPE".equals(this.symbolNum)) {
				// A RepositoryImage gets no BPMN element, only the image path property.
				this.moduleType = "RepositoryImage";
				this.moduleProperties.setProperty(new StringProperty("ImagePathInRepository", "/Global/System/Diagram Images/Business Process Diagram/Computer.png"));
			} else if ("ST_TECH_TERM".equals(this.symbolNum)) {
				this.moduleType = "DataObject";
				bpmnElement = new BPMNDataObject();
			} else if (isLane()) {
				this.moduleType = "PoolLane";
				bpmnElement = new BPMNLane();
			} else {
				throw new Exception("(ObjOcc " + this.id
						+ ") Unsupported SymbolNum " + this.symbolNum);
			}

			if (bpmnElement != null) {
				moduleProperties.setProperty(bpmnElement.asMapProperty());
			}

			// determine color
			Element brush = objOcc.element("Brush");
			// A non-solid brush is only logged; its color is still read and the fill style stays
			// SOLID.
			if (brush != null) {
				String brushType = brush.attributeValue("BrushType");
				if (!"SOLID".equals(brushType)) {
					Tracer.debug("(ObjOcc " + this.id
							+ ") Unsupported BrushType " + brushType);
				}

				String hexColor = brush.attributeValue("Color");
				if (hexColor != null) {
					try {
						// Consecutive hex digit pairs become red, green and blue, and a missing
						// pair defaults to "00"; for example "FF80" gives 255, 128, 0. If parsing
						// fails, backgroundColor stays null.
						String r = (hexColor.length() >= 2) ? hexColor
								.substring(0, 2) : "00";
						String g = (hexColor.length() >= 4) ? hexColor
								.substring(2, 4) : "00";
						String b = (hexColor.length() >= 6) ? hexColor
								.substring(4, 6) : "00";

						this.backgroundColor = new Color(
								Hex.valueOf(r).intValue(),
								Hex.valueOf(g).intValue(),
								Hex.valueOf(b).intValue());
					} catch (Throwable t) {
						Tracer.debug("(ObjOcc " + this.id
								+ ") Failed to determine color for " + hexColor);
					}
				}
			}

			// determine position
			this.x = Double.parseDouble(objOcc.element("Position")
					.attributeValue("Pos.X"));
			this.y = Double.parseDouble(objOcc.element("Position")
					.attributeValue("Pos.Y"));

			// prepare outgoing connections
			List<Element> cxnElements = objOcc.elements("CxnOcc");
			// Only ids are stored, because the model's occurrence map is still being filled while
			// occurrences are constructed.
			this.outgoingObjOccIDs = new HashSet<String>(cxnElements.size());
			for (Element cxnElement : cxnElements) {
				this.outgoingObjOccIDs.add(cxnElement
						.attributeValue("ToObjOcc.IdRef"));
			}

		}

		public String getId() {
			return this.id;
		}

		public ObjDef getObjDef() {
			return this.objDef;
		}

		public String getSymbolNum() {
			return this.symbolNum;
		}

		public String getModuleType() {
			return this.moduleType;
		}

		public MapProperty getModuleProperties() {
			return this.moduleProperties;
		}

		public Color getBackgroundColor() {
			return this.backgroundColor;
		}

		public int getBackgroundFillStyle() {
			return this.backgroundFillStyle;
		}

		public double getX() {
			return x;
		}

		public double getY() {
			return y;
		}

		public boolean isLane() {
			return getObjDef().isLane();
		}

		public void setLane(Lane lane) {
			this.lane = lane;
		}

		public Lane getLane() {
			return this.lane;
		}

		// returns ObjOccs that are targets of connections
		public Set<ObjOcc> getTargets() {
			// The set is built on the first call and then cached, so the first call must come
			// after Model has parsed every occurrence; later changes to the map are not seen.
			if (this.outgoingObjOccs == null) {
				this.outgoingObjOccs = new HashSet<ObjOcc>(this.outgoingObjOccIDs.size());
				for (String objOccID : this.outgoingObjOccIDs) {
					ObjOcc objOcc = model.getObjOccs().get(objOccID);
					if (objOcc == null) {
						Tracer.debug("(ObjOcc " + this.id
								+ ") Cant find cxn target ObjOcc.ID " + objOccID);
						continue;
					}

					this.outgoingObjOccs.add(objOcc);
				}
			}
			return this.outgoingObjOccs;
		}

	}

	/**
	 * An object definition holding the display name, description, lane flag, linked model ids and
	 * ids of outgoing definition connections.
	 */
	private static class ObjDef {

		private final String id;
		private final String symbolNum;
		private final String name;
		private final String desc;
		/**
		 * True only for the two listed symbol values. Occurrences of such definitions act as lane
		 * owners instead of modules.
		 */
		private final boolean isPool;
		private final String linkedModels;
		private Set<String> outgoingObjDefIDs;
		private Set<ObjDef> outgoingObjDefs;
		private Model model;

		public ObjDef(Element objDef, Model model) {
			this.model = model;
			this.id = objDef.attributeValue("ObjDef.ID");
			this.symbolNum = objDef.attributeValue("SymbolNum");

			String name = getAttrDefText(objDef, "AT_NAME");
			String fullName = getAttrDefText(objDef, "AT_NAME_FULL");
			// For example, AT_NAME "Clerk" with AT_NAME_FULL "Senior clerk" gives "Clerk\nSenior
			// clerk".
			if (StringUtil.isSet(fullName)) {
				name += "\n" + fullName;
			}

			this.name = name;
			this.desc = getAttrDefText(objDef, "AT_DESC");
			this.isPool = ("ST_EMPL_TYPE".equals(this.symbolNum) || "ST_ORG_UNIT_1"
					.equals(this.symbolNum));

			// ids of the models assigned to the object, separated by blanks
			this.linkedModels = objDef.attributeValue("LinkedModels.IdRefs", "");

			// prepare outgoing connections
			List<Element> cxnElements = objDef.elements("CxnDef");
			this.outgoingObjDefIDs = new HashSet<String>(cxnElements.size());
			for (Element cxnElement : cxnElements) {
				this.outgoingObjDefIDs.add(cxnElement
						.attributeValue("ToObjDef.IdRef"));
			}
		}

		public String getId() {
			return id;
		}

		public String getSymbolNum() {
			return symbolNum;
		}

		public String getName() {
			return name;
		}

		public String getDesc() {
			return desc;
		}

		public boolean isLane() {
			return isPool;
		}

		public String getLinkedModels() {
			return linkedModels;
		}

		// returns ObjDefs that are targets of connections
		public Set<ObjDef> getTargets() {
			// Same lazy, cached resolution as ObjOcc.getTargets, with unknown ids logged and
			// dropped.
			if (this.outgoingObjDefs == null) {
				this.outgoingObjDefs = new HashSet<ObjDef>(this.outgoingObjDefIDs.size());
				for (String objDefID : this.outgoingObjDefIDs) {
					ObjDef objDef = model.getObjDefs().get(objDefID);
					if (objDef == null) {
						Tracer.debug("(ObjDef " + this.id
								+ ") Cant find cxn target ObjDef.ID " + objDefID);
						continue;
					}

					this.outgoingObjDefs.add(objDef);
				}
			}
			return this.outgoingObjDefs;
		}

	}

	private static class FFTextOcc {

		private String defId;
		private Model model;
		private double x;
		private double y;

		/**
		 * The text itself is not stored here; getName looks the definition up in the model's
		 * textDefs on each call, and an unknown reference makes getDef return null.
		 */
		public FFTextOcc(Model model, Element occ) {
			this.model = model;
			this.defId = occ.attributeValue("FFTextDef.IdRef");
			this.x = Double.parseDouble(occ.element("Position").attributeValue(
					"Pos.X"));
			this.y = Double.parseDouble(occ.element("Position").attributeValue(
					"Pos.Y"));
		}

		public String getName() {
			return this.getDef().getName();
		}

		public FFTextDef getDef() {
			return this.model.textDefs.get(this.defId);
		}

		public String getModuleType() {
			return "TextAnnotation";
		}

		public double getX() {
			return x;
		}

		public double getY() {
			return y;
		}
	}

	private static class FFTextDef {

		private String id;
		private String name;

		public FFTextDef(Element textDef) {
			this.id = textDef.attributeValue("FFTextDef.ID");
			// A free-text definition's text comes from its AT_NAME attribute, read the same way as
			// object names.
			this.name = getAttrDefText(textDef, "AT_NAME");
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Parses one Model element. Definitions are gathered from the whole document, while
	 * occurrences come only from this model's direct children, and lanes are then derived from
	 * which lane occurrences connect to which objects.
	 */
	private static class Model {

		private final String id;
		private final String name;
		private final String desc;
		private final Map<String, ObjDef> objDefs;
		private final Map<String, ObjOcc> objOccs;
		private final Map<String, FFTextDef> textDefs;
		private final List<FFTextOcc> textOccs;
		private final Set<Lane> lanes;

		public Model(Element model) {
			this.id = model.attributeValue("Model.ID");

			String name = convertToIBISIdentifier(getAttrDefText(model,
					"AT_NAME"));
			if (!StringUtil.isSet(name)) {
				name = "eEPC " + Misc.guid();
			}
			Tracer.debug("Found model " + name + " " + this.id);
			this.name = name;

			this.desc = getAttrDefText(model, "AT_DESC");

			// parse object definitions - global
			objDefs = new HashMap<String, ObjDef>();
			// "//ObjDef" searches from the document root, not from this model, so every model
			// holds all definitions of the file.
			List elementList = model.selectNodes("//ObjDef");
			for (Object element : elementList) {
				// A malformed entry is logged and skipped, and parsing continues with the next
				// one; the same holds for the loops below.
				try {
					ObjDef objDef = new ObjDef((Element) element, this);
					Tracer.debug("Found ObjDef " + objDef.getId());
					this.objDefs.put(objDef.getId(), objDef);
				} catch (Throwable t) {
					Tracer.warn(t.getMessage());
				}
			}

			// parse object occurrences of this model
			objOccs = new HashMap<String, ObjOcc>();
			// Only direct ObjOcc children of this model that have a Position child are parsed.
			elementList = model.selectNodes("ObjOcc[Position]");
			for (Object element : elementList) {
				try {
					ObjOcc objOcc = new ObjOcc(model, this, (Element) element);
					this.objOccs.put(objOcc.getId(), objOcc);
				} catch (Throwable t) {
					Tracer.warn(t.getMessage());
				}
			}

			// parse textual definitions - global
			this.textDefs = new HashMap<String, FFTextDef>();
			// Like the object definitions, free-text definitions are collected from the whole
			// document.
			elementList = model.selectNodes("//FFTextDef");
			for (Object element : elementList) {
				try {
					FFTextDef textDef = new FFTextDef((Element) element);
					Tracer.debug("Found FFTextDef " + textDef.getId());
					this.textDefs.put(textDef.getId(), textDef);
				} catch (Throwable t) {
					Tracer.warn(t.getMessage());
				}
			}

			// parse textual occurrences of this model
			this.textOccs = new ArrayList<FFTextOcc>();
			elementList = model.selectNodes("FFTextOcc[Position]");
			for (Object element : elementList) {
				try {
					FFTextOcc textOcc = new FFTextOcc(this, (Element) element);
					this.textOccs.add(textOcc);
				} catch (Throwable t) {
					Tracer.warn(t.getMessage());
				}
			}

			// determine lanes
			this.lanes = new HashSet<Lane>();
			for (ObjOcc objOcc : this.getObjOccs().values()) {
				if (objOcc.isLane()) {
					continue;
				}

				List<ObjOcc> sourceObjOccs = new LinkedListSet<ObjOcc>();
				for (ObjOcc tmpObjOcc : this.getObjOccs().values()) {
					if (tmpObjOcc.isLane()
							&& tmpObjOcc.getTargets().contains(objOcc)) {
						sourceObjOccs.add(tmpObjOcc);
					}
				}
				if (!sourceObjOccs.isEmpty()) {
					Lane lane = new Lane(sourceObjOccs);
					this.lanes.add(lane);
					objOcc.setLane(lane);
				}
			}
		}

		public String getId() {
			return this.id;
		}

		public String getName() {
			return this.name;
		}

		public String getDesc() {
			return this.desc;
		}

		public Map<String, ObjDef> getObjDefs() {
			return this.objDefs;
		}

		public Map<String, ObjOcc> getObjOccs() {
			return this.objOccs;
		}

		public Set<Lane> getLanes() {
			return this.lanes;
		}

		public List<FFTextOcc> getTextOccs() {
			return this.textOccs;
		}
	}
}

/*
 * Turns each Artifact element of an XPDL package into a workflow module: DataObject, Group or
 * TextAnnotation. Every artifact is found by XPath and given a parent module. It is then sized,
 * positioned and coloured through the inherited helpers. Both id maps are updated so that later
 * steps can go from an XPDL id to a module id and back. The parent comes from the LaneId or
 * ActivitySetId when that resolves to a pool, lane or subprocess. Otherwise it comes from a search
 * for modules whose stored geometry encloses the artifact. Artifacts with an unknown type are
 * reported and skipped, unless their id is already mapped.
 */
package com.velnonex.ibis.server.utils.xpdl.importer;

import com.velnonex.ibis.server.utils.xpdl.XPDLConversionSettings;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.StyleSheet;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.awt.Dimension;
import java.awt.Point;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * Class for creating XPDL artifact modules
 * 
 * 
 */
public class XPDLArtifactModuleFactory extends XPDLModuleFactory {

	/**
	 * tracer instance
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(XPDLArtifactModuleFactory.class);
	
	/**
	 * Attribute read for the parent id when the first NodeGraphicsInfo has no LaneId.
	 */
	private static final String ATTR_ACTIVITYSETID = "ActivitySetId";
	
	public XPDLArtifactModuleFactory(XPDLConversionSettings dto) {
		super(dto);
	}

	
	private static final String XPDL_ARTIFACT_TYPE_ANNOTATION = "Annotation";
	private static final String XPDL_ARTIFACT_TYPE_GROUP = "Group";
	private static final String XPDL_ARTIFACT_TYPE_DATAOBJECT = "DataObject";
	/**
	 * A size of exactly 25 wide by 20 high counts as "no real size" for annotations and is
	 * replaced in createArtifactModules.
	 */
	private static final int DEFAULT_ARTIFACT_DIMENSION_HEIGHT = 20;
	private static final int DEFAULT_ARTIFACT_DIMENSION_WIDTH = 25;
	/**
	 * A corrected annotation is 80 high and 10 units wide per name character. For example, an
	 * 11-character name gives a width of 110.
	 */
	private static final int CORRECTED_ARTIFACT_HEIGHT = 80;
	private static final int ANNOTATION_TEXT_SCALE_FACTOR = 10;
	
	
	/**
	 * triggers the actual creation of artifact modules
	 * 
	 * @param xmlDoc the whole XPDL document
	 * @param workflow the workflow to add new modules
	 * @param moduleElementMap maps module ids to artifact element ids
	 * @param elementModuleMap maps artifact element ids to module ids
	 * @throws VelnonexException if it goes wrong
	 */
	@SuppressWarnings("unchecked")
	public void createArtifactModules(Document xmlDoc, I_Workflow workflow, HashMap<String, String> moduleElementMap, HashMap<String, String> elementModuleMap) throws VelnonexException {
		// Absolute path from the document root, so every Artifact in the package is visited in
		// document order.
		String query = "/xpdl:Package/xpdl:Artifacts/xpdl:Artifact ";
		// returns a list of nodes
		List<Node> artifactsList = XPathUtil.evaluateXPathAsNodeList(xmlDoc,
				getNamespaceMap(),
				query);
		//loop through list and find the "Artifact" Elements
		for (Node artifactNode : artifactsList) {
			// Only Element results are handled; any other node type returned by the query is
			// silently ignored.
			if(artifactNode instanceof Element) {
				Element artifactElement = (Element) artifactNode;
				String elementId = artifactElement.attributeValue("Id", "");
				I_WorkflowModule artifactModule = null;
				
				// A missing ArtifactType becomes the empty string, which matches no branch and
				// ends in the unknown-type handling below.
				String artifactType = artifactElement.attributeValue("ArtifactType", "");
				if (artifactType.equals(XPDL_ARTIFACT_TYPE_DATAOBJECT)) {
					artifactModule = workflow.createModule(null, "DataObject"); 
					// The artifact's own Name is the fallback. The first nested DataObject
					// replaces it with its Name even when that attribute is absent, which gives an
					// empty name.
					String artifactText = artifactElement.attributeValue("Name", "");
					List<Element> dataObjectList = artifactElement.elements(new QName("DataObject", getNamespace()));
					if (!dataObjectList.isEmpty()) {
						Element dataElement = dataObjectList.get(0);
						artifactText = dataElement.attributeValue("Name", "");
					}
					artifactModule.setName(artifactText);
				} else if (artifactType.equals(XPDL_ARTIFACT_TYPE_GROUP)) {
					artifactModule = workflow.createModule(null, "Group");
				} else if (artifactType.equals(XPDL_ARTIFACT_TYPE_ANNOTATION)) {
					artifactModule = workflow.createModule(null, "TextAnnotation");
					String annotation = artifactElement.attributeValue("TextAnnotation", "");
					artifactModule.setName(annotation);
				}
				
				// Unknown types leave no map entries. The report is only written when this element
				// id is not already mapped.
				if (artifactModule == null) {
					if (!elementModuleMap.containsKey(elementId)) {
						String artifactName = artifactElement.attributeValue("Name", "");
						Tracer.error(String.format("Artifact '%s' has an unknown artifactType: '%s'", artifactName, artifactType));
						addErrorToReport(null, "ImportXPDLWizard.Report.Warning.InvalidArtifactType", artifactName);
					}
					continue;
				}
				
				// The parent must be set before positioning, because relative positioning adds the
				// parent's position to the artifact's coordinates.
				setParentModule(artifactElement, artifactModule, workflow, elementModuleMap);
				I_WorkflowModule parent = (I_WorkflowModule) artifactModule.getParent();
				
				// Both values come from the first NodeGraphicsInfo and are null when the artifact
				// has none.
				Point artifactPosition = getElementPoint(artifactElement);
				Dimension artifactDimension = getElementDimension(artifactElement);
				
				//see if dimension is default
				if (artifactType.equals(XPDL_ARTIFACT_TYPE_ANNOTATION) && isDefaultDimension(artifactDimension)) {
					artifactDimension.height = CORRECTED_ARTIFACT_HEIGHT;
					artifactDimension.width = artifactModule.getName().length() * ANNOTATION_TEXT_SCALE_FACTOR;
					Tracer.warn(String.format("Artifact '%s' with type '%s' has default size -> corrected", artifactModule.getName(), artifactType));
				}
				
				setModuleSizeAndPosition(artifactPosition, artifactDimension, artifactModule, parent);
				setColors(artifactElement, artifactModule);

				// Both directions are recorded so that setParentModule and later steps can resolve
				// this artifact's XPDL id to its module.
				moduleElementMap.put(artifactModule.getId(), elementId);
				elementModuleMap.put(elementId, artifactModule.getId());
				Tracer.debug(String.format("Added artifact '%s' with type '%s'", artifactModule.getName(), artifactModule.getType()));
			}
		}
	}
	
	private boolean isDefaultDimension(Dimension dim) {
		return dim.height == DEFAULT_ARTIFACT_DIMENSION_HEIGHT && dim.width == DEFAULT_ARTIFACT_DIMENSION_WIDTH;
	}


	/**
	 * finds parent modules
	 * 
	 * @param artifactElement the element
	 * @param artifact the module
	 * @param workflow the workflow
	 * @param elementModuleMap maps element ids to module ids
	 * @throws VelnonexException 
	 */
	private void setParentModule(Element artifactElement, I_WorkflowModule artifact, I_Workflow workflow, HashMap<String, String> elementModuleMap) throws VelnonexException {
		// Only the first NodeGraphicsInfo is considered. Without one, no parent is assigned at
		// all.
		String query = "./xpdl:NodeGraphicsInfos/xpdl:NodeGraphicsInfo";
		// returns a list of nodes
		List<Node> graphicsNodes = XPathUtil.evaluateXPathAsNodeList(artifactElement,
				getNamespaceMap(),
				query);
		Node graphicsNode = graphicsNodes.isEmpty() ? null : graphicsNodes.get(0);
		
		if (graphicsNode instanceof Element) {
			Element graphicsInfo = (Element) graphicsNode;
			String parentID = graphicsInfo.attributeValue("LaneId", "");
			if (parentID.equals("")){
				parentID = artifactElement.attributeValue(ATTR_ACTIVITYSETID, "");
			}
			// The id is first tried as a module id and then translated through elementModuleMap
			// from an XPDL element id.
			I_WorkflowModule parentModule = workflow.getModuleById(parentID);
			if (parentModule == null) {
				parentID = elementModuleMap.get(parentID);
				parentModule = workflow.getModuleById(parentID);
			}
			
			// A resolved module is only accepted as parent when it is a pool, lane or subprocess.
			if (parentModule != null && (parentModule.getType().equals("PoolHorizontal")
				|| parentModule.getType().equals("PoolVertical")
				|| parentModule.getType().equals("PoolLane")
				|| parentModule.getType().equals("SubProcess"))) {
				
				artifact.setParent(parentModule);
			} else {
				// Every enclosing module overwrites the parent, so the last match in module order
				// wins. The exception is a PoolLane, which stops the search as soon as it is
				// found.
				for (I_WorkflowModule module : workflow.getModules()) {
					if (isElementIncluded(module, artifactElement)) {
						artifact.setParent(module);
						if (module.getType().equals("PoolLane")) {
							break;
						}
					}
				}
			}
		}
	}
	

	/**
	 * finds out if artifact element is positioned "inside" given module
	 * 
	 * @param module the module to check
	 * @param artifactElement the element to check against module
	 * @return true if inside
	 * @throws VelnonexException 
	 */
	private boolean isElementIncluded(I_WorkflowModule module, Element artifactElement) throws VelnonexException {
		// The artifact's XPDL coordinates are compared with the module's stored style sheet
		// geometry. For example, an artifact at (100,50) sized 25 by 20 ends at (125,70) and lies
		// inside a lane at (0,0) sized 400 by 200.
		Dimension dim = getElementDimension(artifactElement);
		Point p = getElementPoint(artifactElement);
		
		int moduleEndX = p.x + dim.width;
		int moduleEndY = p.y + dim.height;
		
		StyleSheet sheet = module.getStyleSheet();
		int lanePosX = sheet.getPosition().x;
		int lanePosY = sheet.getPosition().y;
		int laneWidth = sheet.getDimension().width;
		int laneHeight = sheet.getDimension().height;
				
		int laneEndX = lanePosX + laneWidth;
		int laneEndY = lanePosY + laneHeight;
		
		// All comparisons are strict, so an artifact touching or sharing an edge with the module
		// counts as outside.
		if (lanePosX < p.x && lanePosY < p.y	
			&& moduleEndX < laneEndX 
			&& moduleEndY < laneEndY) {
			
			return true;
		}
		
		return false;
	}


}

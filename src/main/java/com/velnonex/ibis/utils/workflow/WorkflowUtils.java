package com.velnonex.ibis.utils.workflow;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.server.workflow.deployment.ModuleVariableDeploymentData;
import com.velnonex.ibis.utils.Hex;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.to.ToVariable;

import java.awt.Color;
import java.awt.Point;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Provides static functions that are used in different components of this module.
 */
public class WorkflowUtils {
	/**
	 * Returns a Map with all items as key mapped at the module-id
	 * where the variable is set. The search is implemented for all
	 * modules of the diagram.
	 * 
	 * @param wf - the workflow diagram where the variable are searched.
	 * 
	 * @return all variable found in the diagram. <br>
	 * - key: variable name <br>
	 * - value: module (id) <br>
	 * 
	 * @deprecated  
	 */
	@Deprecated
	public static Map<String, String> getAllWSP(I_Workflow wf){		
		// Keys are variable names, so a name set by several modules keeps only the module id
		// written last.
		Map<String, String> map = new HashMap<String, String>();
		
		if(wf != null){
			Object[] mods = wf.getModules().toArray();
	        // Walks from the last module down to index 0, so for a duplicate name the module with
	        // the lowest index wins.
	        for(int modi=mods.length;modi-->0;){
	            addUsedVariableNamesToMap(map, (I_WorkflowModule)mods[modi]);
	        }
		}
		
		return map;
	}
	
	/**
	 * Returns a Map with all available variable (WSP - Workflow System Properties) of all parent
	 * modules of an module as key mapped at the module-id where the variable is set. <br>
	 * Note that if the parent-modules are connected with closed transition then it's not possible
	 * access WSP of more far away lying parents. 
	 * 
	 * @param wf - the workflow diagram where the variable are searched.
	 * @param module - the module that defines what parent modules are searched for available WSP
	 * 
	 * @return all available WSP found for the parent modules of the module. <br>
	 * - key: name of the available WSP <br>
	 * - value: module (id) <br>
	 * 
	 * @deprecated 
	 */
	@Deprecated
	public static Map<String, String> getAvailableWSP(I_Workflow wf, I_WorkflowObject module){
		return getAvailableWSP(wf, module!=null?module.getId():null);
	}	
	
	/**
	 * Returns a Map with all available variable (WSP - Workflow System Properties) of all parent
	 * modules of an module as key mapped at the module-id where the variable is set. <br>
	 * Note that if the parent-modules are connected with closed transition then it's not possible
	 * access WSP of more far away lying parents. 
	 * 
	 * @param wf - the workflow diagram where the variable are searched.
	 * @param moduleId - an id of a module that defines what parent modules are searched for available WSP
	 * 
	 * @return all available WSP found for the parent modules of the module. <br>
	 * - key: name of the available WSP <br>
	 * - value: module (id) <br>
	 * 
	 * @deprecated  
	 */
	@Deprecated
	public static Map<String, String> getAvailableWSP(I_Workflow wf, String moduleId){		
		Map<String, String> map = new HashMap<String, String>();
		
		// A null diagram or id yields an empty map rather than null.
		if(wf != null && moduleId != null){
			addUsedVarNamesInAllSrcModulesToMap(map, wf, moduleId);
		}
		
		return map;
	}

	/**
	 * Adds the variables set by every source (parent) module of the module with the given id to the map.
	 * The search continues with the parents of those modules unless the module has a closed transition.
	 * key - the variable name
	 * value - the id of the module where the variable is set
	 */
	private static void addUsedVarNamesInAllSrcModulesToMap(Map<String, String> map, I_Workflow wf, String moduleId){
		// Computed once for the given module and reused for every incoming transition below.
		boolean hasClosed=hasClosedTransition(wf,moduleId);	
		Object[] wfts = wf.getTransitions().toArray();
        for(int wfti=wfts.length;wfti-->0;){
        	I_WorkflowTransition wt = (I_WorkflowTransition)wfts[wfti];
        	if(wt.getTarget() instanceof I_WorkflowModule){
        		I_WorkflowModule twm = (I_WorkflowModule)wt.getTarget();
        		String targetId = twm.getId();
        		// Only transitions that end at this module are used; their source modules are the
        		// parents searched.
        		if(moduleId.equals(targetId)){
        			if(wt.getSource() instanceof I_WorkflowModule) {
	                    addUsedVariableNamesToMap(map, (I_WorkflowModule)wt.getSource());
	                    // In the recursive call the parent always has the transition just matched
	                    // leaving it, so its own check is true there and the walk stops after the
	                    // direct parents.
	                    if(!hasClosed) {
	                    	addUsedVarNamesInAllSrcModulesToMap(map,wf,wt.getSource().getId());
	                    }
        			}
				}
        	}
        }
        
	}
	
	
	/**
	 * Collects names from two places: mapped system properties, then variable data assignments. A
	 * name found in both keeps the same id, since both use this module's id.
	 */
	private static void addUsedVariableNamesToMap(Map<String, String> map, I_WorkflowModule module){
		if(map != null && module != null){
            String id = module.getId();
            
            // Only mappings whose system property is set contribute, and the stored key is the
            // property name, not the mapping key.
            Map<String,I_WorkflowSystemPropertyMapping> propMap = module.getSystemPropertiesMapping();
            Iterator<String> keys = propMap.keySet().iterator();
            while (keys.hasNext()) {
                String name = keys.next();
                I_WorkflowSystemPropertyMapping mapping = propMap.get(name);
                if(mapping.isSystemPropertySet()){
                	map.put(mapping.getSystemPropertyName(), id);
                }
            }
            if(module.hasDataAssignments()){
	            for(I_SingleAssignment assignment : module.getDataAssignments().getAssignmentList()){
					if(assignment.getToType() == I_SingleAssignment.To.Type.VARIABLE){
						// The cast relies on the target type being VARIABLE, which the check above
						// guarantees.
						ToVariable toVar = (ToVariable)assignment.getTo();
						map.put(toVar.getName(), id);
					}
	            }
            }
		}		
	}
	
	/**
	 * True when at least one transition leaves the given module and has a target, whatever the
	 * target's type. Transitions with a null source or target never count.
	 */
	private static boolean hasClosedTransition(I_Workflow wf, String moduleID){
		boolean closed=false;
		Object[] wfts = wf.getTransitions().toArray();
        for(int wfti=wfts.length;wfti-->0;) {
        	I_WorkflowTransition wt = (I_WorkflowTransition)wfts[wfti];
        	I_WorkflowDrawObject  twm = wt.getTarget();
        	if(twm==null){
        		continue;
        	}
			I_WorkflowDrawObject swm = wt.getSource();
        	if(swm==null || !moduleID.equals(swm.getId())){
        		continue;
        	}
        	closed=true;
        }
		return closed;
	}
	
	
	/************************************* Serialization methods *****************************************/

	/**
	 * Serialize the provided <code>Color</code> into a String.
	 * <p>
	 * @param pColor <code>Color</code> to serialize, must not be <code>null</code>
	 * @return serialized <code>Color</code>
	 */
	public static String serializeColor(Color pColor) {
		// Output is always eight hex characters in RGBA order, two per channel, which
		// deserializeColor reads back by fixed offsets. For example, a red value of 5 is written
		// as "05".
		StringBuffer buf = new StringBuffer(fillUpHexString(new Hex(pColor.getRed()).toString()));
		buf.append(fillUpHexString(new Hex(pColor.getGreen()).toString()));
		buf.append(fillUpHexString(new Hex(pColor.getBlue()).toString()));
		buf.append(fillUpHexString(new Hex(pColor.getAlpha()).toString()));

		return buf.toString();
	}

	/**
	 * Returns a <code>Color</code> from the provided hex String.
	 * 
	 * @param pHexColor hex String of the <code>Color</code>, consisting of RGBA.
	 * @return the deserialized <code>Color</code>, <b>null</b> if pHexColor is
	 * <b>null</b>.
	 * 
	 */
	public static Color deserializeColor(String pHexColor) {
		// A null string gives null, so an absent attribute turns into a null color rather than an
		// exception.
		if (pHexColor == null) {
			return null;
		}
		else {
			// Needs at least eight characters, or substring throws. Anything past the eighth is
			// ignored.
			return new Color(
					Hex.parseInt(pHexColor.substring(0, 2)), 
					Hex.parseInt(pHexColor.substring(2, 4)), 
					Hex.parseInt(pHexColor.substring(4, 6)), 
					Hex.parseInt(pHexColor.substring(6, 8)));
		}
	}

	/**
	 * Fills a one-digit hex String to a two-digit String.
	 * <p>
	 * @param hex <code>String</code> to fill
	 * @return complete String
	 */
	private static String fillUpHexString(String hex) {
		// Channel values are 0 to 255, so at most one leading zero is ever needed.
		if (hex.length() == 1) {
			return "0" + hex;
		}
		return hex;
	}

	public static String serializeModuleVariableDeploymentData(ModuleVariableDeploymentData vData){
		StringBuffer buf = new StringBuffer();
		buf.append(vData.getValue());
		buf.append("@@@");
		buf.append(Boolean.toString(vData.isPasswordOrMaskedData()));
		return buf.toString();
	}
	
	public static ModuleVariableDeploymentData deserializeModuleVariableDeploymentData(String vDataString){
		if(vDataString == null){
			return null;
		}
		// Only the first two parts are read. Boolean.valueOf yields true only for "true", ignoring
		// case, and false for anything else.
		List<String> vdata = StringUtil.explode("@@@", vDataString);
		return new ModuleVariableDeploymentData(vdata.get(0), Boolean.valueOf(vdata.get(1)));
	}
	
	
	/**
	 * Deserialize the provided <code>Element</code> that represent a <code>StyleSheet</code>.
	 * <p>
	 * @param styleElement <code>Element</code> to deserialize
	 * @return deserialized <code>StyleSheet</code>
	 */
	public static StyleSheet deserializeStyleSheet(Element styleElement) {
		// A missing element yields a StyleSheet holding only its defaults, never null.
		StyleSheet style = new StyleSheet();
		
		if (styleElement == null){
			return style;
		}
		
		// Each attribute has its own try block, so a malformed value skips only that attribute and
		// keeps the rest. Absent color attributes pass null to the setter.
		try {
			style.setBackgroundColor(WorkflowUtils.deserializeColor(styleElement.attributeValue("bgColor")));
		}
		catch (Exception e) {
		}
		try {
			String bgFillStyle = styleElement.attributeValue("bgFillStyle");
			if (bgFillStyle != null) {
				style.setBackgroundFillStyle(Integer.parseInt(bgFillStyle));
			}
		}
		catch (Exception e) {
		}
		try {
			style.setBackgroundFillColor1(WorkflowUtils.deserializeColor(styleElement.attributeValue("bgFillColor1")));
		}
		catch (Exception e) {
		}
		try {
			style.setBackgroundFillColor2(WorkflowUtils.deserializeColor(styleElement.attributeValue("bgFillColor2")));
		}
		catch (Exception e) {
		}
		try {
			style.setBorderColor(WorkflowUtils.deserializeColor(styleElement.attributeValue("borderColor")));
		}
		catch (Exception e) {
		}
		
		try {
			String height = styleElement.attributeValue("height");
			String width = styleElement.attributeValue("width");
			
			// Size and position are applied only when both of their coordinates are present.
			if (width != null && height != null) {
				style.getDimension().setSize(Integer.parseInt(width), Integer.parseInt(height));
			}
		}
		catch (Exception e) {
		}
		
		try {
			String x = styleElement.attributeValue("xPos");
			String y = styleElement.attributeValue("yPos");
			if (x != null && y != null) {
				style.getPosition().setLocation(Integer.parseInt(x), Integer.parseInt(y));
			}
		}
		catch (Exception e) {
		}
		
		try {
			String layer = styleElement.attributeValue("layer");
			if (layer != null) {
				style.setLayer(Integer.parseInt(layer));
			}
		}
		catch (Exception e) {
		}

		try {
			String lineType = styleElement.attributeValue("lineType");
			if (lineType != null) {
				style.setLineType(Integer.parseInt(lineType));
			}
		}
		catch (Exception e) {
		}
		
		try {
			String lineThickness = styleElement.attributeValue("lineThickness");
			if (lineThickness != null) {
				style.setLineThickness(Float.parseFloat(lineThickness));
			}
		}
		catch (Exception e) {
		}
		
		try {
			String fontSize = styleElement.attributeValue("fontSize");
			if (fontSize != null) {
				style.setFontSize(Integer.parseInt(fontSize));
			}
		}
		catch (Exception e) {
		}
		
		try {
			String fontStyle = styleElement.attributeValue("fontStyle");
			if (fontStyle != null) {
				style.setFontStyle(Integer.parseInt(fontStyle));
			}
		}
		catch (Exception e) {
		}
		try {
			style.setFontColor(WorkflowUtils.deserializeColor(styleElement.attributeValue("fontColor")));
		}
		catch (Exception e) {
		}
		try {
			Element genericColorsElement = styleElement.element("Colors");
			if (genericColorsElement != null) {
				// Every child element is read regardless of its name; a bad color stops the
				// remaining entries but keeps those already set.
				Iterator it = genericColorsElement.elementIterator();
				while (it.hasNext()) {
					Element colorElement = (Element)it.next();
					String genericColorKey = colorElement.attributeValue("key");
					Color genericColor = WorkflowUtils.deserializeColor(colorElement.attributeValue("value"));
					style.setGenericColor(genericColorKey, genericColor);
				}
			}
		}
		catch (Exception e) {
		}
		
		/******** neue Attribute für Transitionen ****************************************************************/
		
		try {
			String sourceArrow = styleElement.attributeValue("sourceArrowType");
			if (sourceArrow != null) {
				style.setSourceArrowType(Integer.parseInt(sourceArrow));
			}
		}
		catch (Exception e) {
		}
		
		try {
			String targetArrow = styleElement.attributeValue("targetArrowType");
			if (targetArrow != null) {
				style.setTargetArrowType(Integer.parseInt(targetArrow));
			}
		}
		catch (Exception e) {
		}
		
		try {
			String labelHoriz = styleElement.attributeValue("labelHorizontalAlignment");
			if (labelHoriz != null) {
				style.setLabelHorizontalAlignment(Integer.parseInt(labelHoriz));
			}
		}
		catch (Exception e) {
		}
		
		try {
			String labelVert = styleElement.attributeValue("labelVerticalAlignment");
			if (labelVert != null) {
				style.setLabelVerticalAlignment(Integer.parseInt(labelVert));
			}
		}
		catch (Exception e) {
		}
		
		try {
			String value = styleElement.attributeValue("labelPosition");
			if (value != null) {
				style.setTransitionLabelPos(Double.parseDouble(value));
			}
		}
		catch (Exception e) {
		}
		
		try {
			String value = styleElement.attributeValue("percentOnSource");
			if (value != null) {
				style.setPercentOnSourceConnectionLine(Double.parseDouble(value));
			}
		}
		catch (Exception e) {
		}
		
		try {
			String value = styleElement.attributeValue("percentOnTarget");
			if (value != null) {
				style.setPercentOnTargetConnectionLine(Double.parseDouble(value));
			}
		}
		catch (Exception e) {
		}
		
		try {
			Element junctures = styleElement.element("Junctures");
			if (junctures != null) {
				Iterator it = junctures.elementIterator();
				while (it.hasNext()) {
					Element pointElement = (Element)it.next();
					String x = pointElement.attributeValue("xPos");
					String y = pointElement.attributeValue("yPos");
					
					// A point missing either coordinate makes parseInt throw, which ends the loop;
					// points added before it remain.
					style.getJunctures().add(new Point(Integer.parseInt(x), Integer.parseInt(y)));
				}
			}
		}
		catch (Exception e) {
		}
		try {
			String labelDeltaX = styleElement.attributeValue("labelDeltaX");
			String labelDeltaY = styleElement.attributeValue("labelDeltaY");
			if (labelDeltaX != null && labelDeltaY != null) {
				style.setLabelDelta(new Point(Integer.parseInt(labelDeltaX),
						Integer.parseInt(labelDeltaY)));
			}
		} catch (Exception e) {
		}
		
		return style;
	}
	
	/**
	 * Serialize the provided <code>StyleSheet</code> into a <code>Element</code>.
	 * <p>
	 * @param style <code>StyleSheet</code> to serialize, must not be <code>null</code>.
	 * @return serialized <code>StyleSheet</code>
	 */
	@SuppressWarnings("unchecked")
	public static Element serializeStyleSheet(StyleSheet style) {
		// Only values that differ from their defaults are written, so an unchanged style produces
		// a short element.
		Element el = DocumentHelper.createElement("StyleSheet");
		if (!StyleSheet.DEFAULT_POSITION.equals(style.getPosition())) {
			// Coordinates are cast to int, so fractional parts are dropped on a round trip.
			el.addAttribute("xPos", String.valueOf((int)style.getPosition().getX()));
			el.addAttribute("yPos", String.valueOf((int)style.getPosition().getY()));
		}
		
		if (!StyleSheet.DEFAULT_DIMENSION.equals(style.getDimension())) {
			el.addAttribute("height", String.valueOf((int)style.getDimension().getHeight()));
			el.addAttribute("width", String.valueOf((int)style.getDimension().getWidth()));
		}
		
		if (style.getBackgroundColor() != null) {
			el.addAttribute("bgColor", WorkflowUtils.serializeColor(style.getBackgroundColor()));
		}
		
		if (style.getBackgroundFillStyle() != -1) {
			el.addAttribute("bgFillStyle", String.valueOf(style.getBackgroundFillStyle()));
		}

		if (style.getBackgroundFillColor1() != null) {
			el.addAttribute("bgFillColor1", WorkflowUtils.serializeColor(style.getBackgroundFillColor1()));
		}

		if (style.getBackgroundFillColor2() != null) {
			el.addAttribute("bgFillColor2", WorkflowUtils.serializeColor(style.getBackgroundFillColor2()));
		}
		
		if (style.getBorderColor() != null) {
			el.addAttribute("borderColor", WorkflowUtils.serializeColor(style.getBorderColor()));
		}
		
		if (style.getLineType() != -1) {
			el.addAttribute("lineType", String.valueOf(style.getLineType()));
		}

		if (style.getLineThickness() != -1) {
			el.addAttribute("lineThickness", String.valueOf(style.getLineThickness()));
		}

		if (style.getLayer() != -1) {
			el.addAttribute("layer", String.valueOf(style.getLayer()));
		}

		if (style.getFontSize() != -1) {
			el.addAttribute("fontSize", String.valueOf(style.getFontSize()));
		}

		if (style.getFontStyle() != -1) {
			el.addAttribute("fontStyle", String.valueOf(style.getFontStyle()));
		}

		if (style.getFontColor() != null) {
			el.addAttribute("fontColor", WorkflowUtils.serializeColor(style.getFontColor()));
		}
		
		if (style.hasGenericColors()) {
			Element genericColorsElement = el.addElement("Colors");
			for (String genericColorKey : style.getGenericColors().keySet()) {
				Color genericColor = style.getGenericColors().get(genericColorKey);
				Element colorElement = genericColorsElement.addElement("Color");
				colorElement.addAttribute("key", genericColorKey);
				colorElement.addAttribute("value", WorkflowUtils.serializeColor(genericColor));
			}
		}
		
		/** neue Attribute für Transitionen **/
		if (style.getSourceArrowType() != 0) {
			el.addAttribute("sourceArrowType", String.valueOf(style.getSourceArrowType()));
		}
		
		// Arrow defaults differ from the -1 used elsewhere: source 0, target 1.
		if (style.getTargetArrowType() != 1) {
			el.addAttribute("targetArrowType", String.valueOf(style.getTargetArrowType()));
		}
		
		if (style.getLabelHorizontalAlignment() != -1) {
			el.addAttribute("labelHorizontalAlignment", String.valueOf(style.getLabelHorizontalAlignment()));
		}
		
		if (style.getLabelVerticalAlignment() != -1) {
			el.addAttribute("labelVerticalAlignment", String.valueOf(style.getLabelVerticalAlignment()));
		}
		
		//continous value has default -1  
		if (style.getTransitionLabelPos() != -1.0) {
			el.addAttribute("labelPosition", String.valueOf(style.getTransitionLabelPos()));
		}
		
		//if the percentOnSource value is set to 50 or stays default value, we want do not want to write that into the output file producig lots of xml output
		if (style.getPercentOnSourceConnectionLine() != -1.0 && style.getPercentOnSourceConnectionLine() != 50.0) {
			el.addAttribute("percentOnSource", String.valueOf(style.getPercentOnSourceConnectionLine()));
		}
		
		//if the percentOnTarget value is set to 50 or stays default value, we want do not want to write that into the output file producig lots of xml output
		if (style.getPercentOnTargetConnectionLine() != -1.0 && style.getPercentOnTargetConnectionLine() != 50.0) {
			el.addAttribute("percentOnTarget", String.valueOf(style.getPercentOnTargetConnectionLine()));
		}
		
		if (style.getJunctures().size() > 0) {
			Element junctures = el.addElement("Junctures");
			Object[] points = style.getJunctures().toArray();
			for (int i = 0, size = points.length; i < size; i++) {
				Point pt = (Point)points[i];
				Element point = junctures.addElement("Point");
				point.addAttribute("xPos", String.valueOf((int)pt.getX()));
				point.addAttribute("yPos", String.valueOf((int)pt.getY()));
			}
		}
		if (style.getLabelDelta() != null) {
			el.addAttribute("labelDeltaX", String.valueOf((int)style.getLabelDelta().getX()));
			el.addAttribute("labelDeltaY", String.valueOf((int)style.getLabelDelta().getY()));
		}
		// Returns null when nothing was written, so callers must handle a null element.
		if (el.attributeCount() <= 0 && el.elements().size() <= 0) {
			return null;
		}
		return el;
	}
	
	/************************** check methods *******************************************/
	
	public static boolean canExport(WorkflowTreeNode node) {
		// A null node is never exportable.
		if (node != null) {
			// The three owner checks are independent ifs, so an owner matching several kinds must
			// pass every matching check. An owner matching none is allowed.
			if (node.getOwner().isSuperUserGroup()) {
				// Root user or group folders need the manage right; other folders are checked per
				// folder type.
				if (node.isRootUserOrUsergroupFolder()) {
					if (!CurrentUser.canManageExportingDiagramsFromHisSuperUserGroup()) {
						return false;
					}
				}
				else {
					if (!CurrentUser.canExportDiagramsFromHisSuperUserGroup(node.getFolderType())) {
						return false;
					}
				}
			}
			if (node.getOwner().isUserGroup()) {
				if (node.isRootUserOrUsergroupFolder()) {
					if (!CurrentUser.canManageExportingDiagramsFromHisUserGroup()) {
						return false;
					}
				}
				else {
					if (!CurrentUser.canExportDiagramsFromHisUserGroup(node.getFolderType())) {
						return false;
					}
				}
			}
			if (node.getOwner().isUser()) {
				if (node.isRootUserOrUsergroupFolder()) {
					if (!CurrentUser.canManageExportingDiagramsFromHisUser()) {
						return false;
					}
				}
				else {
					if (!CurrentUser.canExportDiagramsFromHisUser(node.getFolderType())) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}
	
	public static boolean canDeploy(WorkflowTreeNode node) {
		// Same structure as canExport, using the deploy rights instead.
		if (node != null) {
			if (node.getOwner().isSuperUserGroup()) {
				if (node.isRootUserOrUsergroupFolder()) {
					if (!CurrentUser.canManageDeployingDiagramsFromHisSuperUserGroup()) {
						return false;
					}
				}
				else {
					if (!CurrentUser.canDeployDiagramsFromHisSuperUserGroup(node.getFolderType())) {
						return false;
					}
				}
			}
			if (node.getOwner().isUserGroup()) {
				if (node.isRootUserOrUsergroupFolder()) {
					if (!CurrentUser.canManageDeployingDiagramsFromHisUserGroup()) {
						return false;
					}
				}
				else {
					if (!CurrentUser.canDeployDiagramsFromHisUserGroup(node.getFolderType())) {
						return false;
					}
				}
			}
			if (node.getOwner().isUser()) {
				if (node.isRootUserOrUsergroupFolder()) {
					if (!CurrentUser.canManageDeployingDiagramsFromHisUser()) {
						return false;
					}
				}
				else {
					if (!CurrentUser.canDeployDiagramsFromHisUser(node.getFolderType())) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}
	
	public static boolean isBPD(I_Workflow diagram) {
		if (diagram != null) {
			return isBPD(diagram.getType());
		}
		return false;
	}
	
	public static boolean isBPD(String diagramType) {
		// Exact, case-sensitive match; a null type gives false.
		return "bpd".equals(diagramType);
	}
	
	public static boolean isOrganigram(I_Workflow diagram) {
		if (diagram != null) {
			return isOrganigram(diagram.getType());
		}
		return false;
	}
	
	public static boolean isOrganigram(String diagramType) {
		return "organigram".equals(diagramType);
	}
	
	public static boolean isProcessMap(I_Workflow diagram) {
		if (diagram != null) {
			return isProcessMap(diagram.getType());
		}
		return false;
	}
	
	public static boolean isProcessMap(String diagramType) {
		return "processmap".equals(diagramType);
	}
	
	public static boolean isBusinessObjectDiagram(I_Workflow diagram) {
		if (diagram != null) {
			return isBusinessObjectDiagram(diagram.getType());
		}
		return false;
	}
	
	public static boolean isBusinessObjectDiagram(String diagramType) {
		// Business object diagrams are stored under the type "constraintsdiagram".
		return "constraintsdiagram".equals(diagramType);
	}
	
	public static boolean isSystemDiagram(I_Workflow diagram) {
		if (diagram != null) {
			return isSystemDiagram(diagram.getType());
		}
		return false;
	}
	
	public static boolean isSystemDiagram(String diagramType) {
		return "systemdiagram".equals(diagramType);
	}
	
	public static boolean isTechnical(I_Workflow diagram) {
		if (diagram != null) {
			return isTechnical(diagram.getType());
		}
		return false;
	}
	
	public static boolean isTechnical(String diagramType) {
		return "technical".equals(diagramType);
	}
}

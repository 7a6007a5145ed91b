/*
 * Shared helpers for the XPDL importer. They read a node's geometry and colours from its first
 * NodeGraphicsInfo and write them into a fresh StyleSheet on a workflow module. getElementPoint
 * and getElementDimension parse coordinates and sizes, retrying comma-decimal values with a scale
 * factor. The setModuleSizeAndPosition overloads choose a placement mode from the conversion
 * settings. In absolute mode the origin is flipped by convertPosition. In relative mode the
 * parent's position is added. A module tagged with a parent id is centred on that parent's lower
 * border. setModuleSize fills in type defaults and applies scaling before the dimension is stored.
 */
package com.velnonex.ibis.server.utils.xpdl.importer;

import com.velnonex.ibis.server.utils.xpdl.ModuleSizeHelper;
import com.velnonex.ibis.server.utils.xpdl.XPDLConversionSettings;
import com.velnonex.ibis.server.utils.xpdl.exporter.BaseXPDLFactory;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.StyleSheet;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;

public class XPDLModuleFactory extends BaseXPDLFactory {
	
	/**
	 * parameter for optical approvements
	 */
	public static final Double ITP_IMPORTSCALE = 3.5;
	/**
	 * Supplies per-type default sizes when a scaled module has no usable width or height.
	 */
	private final ModuleSizeHelper moduleSizeHelper = new ModuleSizeHelper();
	
	public XPDLModuleFactory() {
		super();
	}
	
	public XPDLModuleFactory(XPDLConversionSettings dto) {
		super(dto);
	}

	/**
	 * Mutates p in place, and only when the origin is bottom-left. The y axis is flipped against
	 * the page height and the point is shifted by half the size. For example, with a page height
	 * of 1000, p (200,300) and a size of 100 by 60, p becomes (150,670).
	 */
	protected void convertPosition(Point p, Dimension dim) {
		if (getConversionSettings().isOriginBottomLeft()) {
			p.y = getConversionSettings().getPageHeight() - p.y - dim.height / 2;
			p.x = p.x - dim.width / 2;
		}		
	}
	
	/**
	 * Returns null without a NodeGraphicsInfo, and a 0 for each missing attribute. Values that
	 * fail to parse, such as "12,5", are retried with a dot and multiplied by getScale(), so
	 * "12,5" becomes 12.5 times the scale. Directly parsed values are not scaled, and all results
	 * are truncated to int.
	 */
	@SuppressWarnings("unchecked")
	protected Dimension getElementDimension(Element activityElement) throws VelnonexException {
		Dimension dim = null;
		String query = "./xpdl:NodeGraphicsInfos/xpdl:NodeGraphicsInfo";
		// returns a list of nodes
		List<Node> nodes = XPathUtil.evaluateXPathAsNodeList(activityElement,
				getNamespaceMap(),
				query);		
		if (!nodes.isEmpty()) {
			Node activityNode = nodes.get(0);
			if (activityNode instanceof Element) {
				Element graphicsElement = (Element) activityNode;
				
				String wString = graphicsElement.attributeValue("Width", "");
				String hString = graphicsElement.attributeValue("Height", "");
				
				dim = new Dimension();
				
				if (! wString.equals("")) {
					Double width = null;
					
					try {
						width = new Double(wString);
					} catch (NumberFormatException e) {
						wString = wString.replaceAll(",", ".");
						width = Double.parseDouble(wString) * getScale();
					}
					dim.width = width.intValue();
				}
				if (! hString.equals("")) {
					Double height = null;
					try {
						height = new Double(hString);
					} catch (NumberFormatException e) {
						hString = hString.replaceAll(",", ".");
						height = Double.parseDouble(hString) * getScale();
					}
					dim.height = height.intValue();
				}
				
			}
		}
		
		return dim;
	}
	
	/**
	 * Sets fill and border color for given workflow modules
	 * 
	 * @param element the module element (e.g. activity, event)
	 * @param module the module (e.g. activity, event)
	 * @throws VelnonexException 
	 */
	@SuppressWarnings("unchecked")
	protected void setColors(Element element, I_WorkflowModule module) throws VelnonexException {
		String query = "./xpdl:NodeGraphicsInfos/xpdl:NodeGraphicsInfo";
		// returns a list of nodes
		List<Node> nodes = XPathUtil.evaluateXPathAsNodeList(element,
				getNamespaceMap(),
				query);		
		if (!nodes.isEmpty()) {
			Node node = nodes.get(0);
			if (node instanceof Element) {
				Element graphicsElement = (Element) node;
				
				String fillColor = graphicsElement.attributeValue("FillColor", "");
				String borderColor = graphicsElement.attributeValue("BorderColor", "");
				
				// An empty value or "-1" leaves the existing style sheet colour unchanged.
				if (StringUtil.isSet(fillColor) && !fillColor.equals("-1")) {
					module.getStyleSheet().setBackgroundColor(getColorFromHex(fillColor));
				}
				if (StringUtil.isSet(borderColor) && !borderColor.equals("-1")) {
					module.getStyleSheet().setBorderColor(getColorFromHex(borderColor));
				}
			}
		}
	}
	
	/**
	 * Color.decode accepts decimal, "#", "0x" or octal notation and throws NumberFormatException
	 * for anything else.
	 */
	private Color getColorFromHex(String hexColor) {
		return Color.decode(hexColor);
	}
	
	/**
	 * Returns null when there is no NodeGraphicsInfo or no Coordinates child. If either coordinate
	 * fails to parse, both are parsed again with commas replaced by dots. On that path each value
	 * is truncated to int before it is multiplied by getScale(), so "10,7" gives 10 times the
	 * scale.
	 */
	@SuppressWarnings("unchecked")
	protected Point getElementPoint(Element activityElement) throws VelnonexException {
		Point pos = null;
		String query = "./xpdl:NodeGraphicsInfos/xpdl:NodeGraphicsInfo";
		// returns a list of nodes
		List<Node> activityNodes = XPathUtil.evaluateXPathAsNodeList(activityElement,
				getNamespaceMap(),
				query);
		if (!activityNodes.isEmpty()) {
			Node activityNode = activityNodes.get(0);
			if (activityNode instanceof Element) {
				Element graphicsElement = (Element) activityNode;
				List<Element> coordinateElements = graphicsElement.elements(new QName("Coordinates", getNamespace()));
				if (coordinateElements != null && !coordinateElements.isEmpty()) {
					Element coordinateElement = coordinateElements.get(0);
					if (coordinateElement != null) {
						pos = new Point();
						
						String x = coordinateElement.attributeValue("XCoordinate", "");
						String y = coordinateElement.attributeValue("YCoordinate", "");
						int xPos = 0;
						int yPos = 0;
						try {
							xPos = new Double(x).intValue();
							yPos = new Double(y).intValue();
						} catch (Exception e) {
							x = x.replaceAll(",", ".");
							y = y.replaceAll(",", ".");
							xPos = new Double(x).intValue() * getScale();
							yPos = new Double(y).intValue() * getScale();
						}
						
						pos.x = xPos;
						pos.y = yPos;
					}
				}
			}
		}
		
		return pos;
	}
	
	/**
	 * get the border of the given module. when a module is a subprocess then this subprocess
	 * has an inner space where other modules are included. the exterior border of this inner space 
	 * shall be returned
	 * 
	 * 
	 * @param parentModule the module with the border the method shall calculate
	 * @return a point containing the x/y Coordinates of the modules bottom left
	 */
	protected Point getModuleBorder(I_WorkflowModule parentModule){
		// A null parent yields the point (0,0).
		Point borderPoint = new Point();
		if (parentModule != null){
			
			int containerPosX = parentModule.getStyleSheet().getPosition().x;
			int containerPosY = parentModule.getStyleSheet().getPosition().y;
			int containerHeight = parentModule.getStyleSheet().getDimension().height;
			
			// The border point lies 5 to the right of the parent's left edge, on its bottom edge
			// minus the frame padding. For example, a parent at (100,200) with a height of 150
			// gives (105, 350 minus padding).
			int bottom = containerPosY + containerHeight - getPaddingToFrameBorder();
			
			//return real coordinates from the module
			borderPoint.x = containerPosX + 5;
			borderPoint.y = bottom;
		}
		return borderPoint;
	}
	
	/**determines the size of a module from a given Dimension object. If necessary the dimension value will scaled to the used
	 * layoutdiameter.
	 * @param dim
	 * @param sheet
	 * @param module
	 */
	private void setModuleSize(final Dimension dim, final StyleSheet sheet, final I_WorkflowModule module){
		// A null dim leaves the sheet's default dimension untouched. Non-positive sizes are only
		// replaced by type defaults when scaling is enabled. For example, 100 by 50 with scales of
		// 1.5 and 2 becomes 150 by 100, truncated to int, and the caller's dim is overwritten too.
		if (dim != null){
			if (getConversionSettings().isNeedsScaleConversion()){
				double scaleWidth = getConversionSettings().getScaleWidth();
				double scaleHeight = getConversionSettings().getScaleHeight();
				double width = dim.getWidth();
				double height = dim.getHeight();
				// In case that there is no size related information available
				// just generate a visible sized module
				if (width <= 0) {
					width = this.moduleSizeHelper.getModuleDefaultSize(module.getType()).width;
				}
				if (height <= 0) {
					height = this.moduleSizeHelper.getModuleDefaultSize(module.getType()).height;
				}
				width = width * scaleWidth;
				height = height * scaleHeight;
				dim.width = (int)width;
				dim.height = (int)height;
			}
			
			sheet.getDimension().width = dim.width;
			sheet.getDimension().height = dim.height;
		}
	}
	
	/**
	 * A null module is ignored. The settings decide between absolute coordinates and coordinates
	 * offset by the parent.
	 */
	public void setModuleSizeAndPosition(Point modulePosition, Dimension moduleDimension, I_WorkflowModule module, I_WorkflowModule parentModule) throws VelnonexException {
		if (module != null){
			if (getConversionSettings().isElementPositionAbsolute()) {
				setModuleSizeAndPositionAbsolute(modulePosition, moduleDimension, module);
			} else {
				setModuleSizeAndPositionRelative(modulePosition, moduleDimension, module, parentModule);
			}
		}
	}

	/**
	 * There are three paths. A tag holds the id of the module to attach to, for example an
	 * intermediate event's Target. The tag is resolved as a module id, or through elementModuleMap
	 * as an XPDL id. Untagged modules use absolute or relative placement. Colours are applied on
	 * every path.
	 */
	public void setModuleSizeAndPosition(Element activityElement, I_WorkflowModule module, I_WorkflowModule parentModule, HashMap<String, String> elementModuleMap, I_Workflow workflow) throws VelnonexException {
		I_WorkflowModule pModule = parentModule;
		if (module != null){
			/*take the information stored in the tag attribute of the new module (caused by an sign flow) and assigns it
			 * a new parent and the module new size*/
			if (module.getTag() != null){
				String tag = module.getTag();
				pModule = workflow.getModuleById(tag);
				if (pModule == null){
					String moduleId = elementModuleMap.get(tag);
					pModule = workflow.getModuleById(moduleId);
				}
				StyleSheet newStyleSheet = new StyleSheet();
			
				Dimension dim = getElementDimension(activityElement);
				setModuleSize(dim, newStyleSheet, module);
				module.setStyleSheet(newStyleSheet);
				
				Point parentBottom = getModuleBorder(pModule);
				// The module is centred on the parent's border point. For example, a border point
				// of (105,340) and a size of 30 by 30 give (90,325).
				int xPos = parentBottom.x - module.getStyleSheet().getDimension().width / 2;
				int yPos = parentBottom.y - module.getStyleSheet().getDimension().height / 2;
				module.getStyleSheet().getPosition().x = xPos;
				module.getStyleSheet().getPosition().y = yPos;
				module.setParent(pModule);
				// The tag is cleared once consumed, so a later call places the module by its own
				// coordinates instead of reattaching it.
				module.setTag(null);
				
			} else if (getConversionSettings().isElementPositionAbsolute()){
				Point position = getElementPoint(activityElement);
				Dimension dim = getElementDimension(activityElement);
				setModuleSizeAndPositionAbsolute(position, dim, module);
		} else {
			Point elementPos = getElementPoint(activityElement);
			Dimension dim = getElementDimension(activityElement);
			setModuleSizeAndPositionRelative(elementPos, dim, module, pModule);
			}
		}
		setColors(activityElement, module);
	}
	
	/**
	 * Without a position nothing is written and the module keeps its current style sheet.
	 */
	private void setModuleSizeAndPositionAbsolute(Point modulePosition, Dimension moduleDimension, I_WorkflowModule module) throws VelnonexException {
		if (modulePosition != null && module != null){
			setModuleSizeAndPosition(module, modulePosition, moduleDimension);
		}
	}
	
	/**
	 * convertPosition changes the caller's Point before it is copied into the new sheet, which
	 * then replaces the module's style sheet.
	 */
	public void setModuleSizeAndPosition(I_WorkflowModule module, Point position, Dimension dim) throws VelnonexException{
		StyleSheet sheet = new StyleSheet();
		convertPosition(position, dim);
		sheet.getPosition().x = position.x; 
		sheet.getPosition().y = position.y;
		setModuleSize(dim, sheet, module);
		module.setStyleSheet(sheet);
	}
	
	/**
	 * A null parent or a null position counts as (0,0). For example, a parent at (50,80) and an
	 * element at (20,30) place the module at (70,110).
	 */
	protected void setModuleSizeAndPositionRelative(Point elementPos, Dimension dim,
			I_WorkflowModule module, I_WorkflowModule parentModule) throws VelnonexException{
		int yPosParent = 0;
		int xPosParent = 0;
		String parentType = "";
		String moduleType = module.getType();
		
		if (parentModule != null){
			Point parentPos = parentModule.getStyleSheet().getPosition();
			xPosParent = parentPos.x;
			yPosParent = parentPos.y;
			parentType = parentModule.getType();
		}
		
		int xPos = 0;
		int yPos = 0;
		
		if (elementPos != null){
			xPos = elementPos.x;
			yPos = elementPos.y;
		}
		
		StyleSheet sheet = new StyleSheet();
		
		xPos = xPos + xPosParent;
		yPos = yPos + yPosParent;
		
		sheet.getPosition().x = xPos; 
		sheet.getPosition().y = yPos;
		
		setModuleSize(dim, sheet, module);
		// The subprocess adjustments run after setModuleSize, so the half-height shift uses the
		// final, possibly scaled height.
		if (parentType.equals("SubProcess")){
			sheet.getPosition().x = sheet.getPosition().x + 10;
		}
		
		if (moduleType.equals("SubProcess")){
			sheet.getPosition().y = sheet.getPosition().y - sheet.getDimension().height / 2;
		}
		
		module.setStyleSheet(sheet);

	}
}

/*
 * Builds dom4j XPDL elements for a workflow's drawing: node graphics (size, coordinates, colours,
 * lane id, page attributes) for modules, and connector graphics for transitions.
 * setGraphicInformation picks the absolute or relative path from the conversion settings. The
 * absolute path can flip y to a bottom-left origin and divide by the scale factors. The relative
 * path makes y relative to the enclosing lane. The scale fields are copied from the settings at
 * construction or in setConversionSettings, and every conversion reads them. The page string is a
 * field that is filled on first use and then shared by all later elements.
 */
package com.velnonex.ibis.server.utils.xpdl.exporter;

import com.velnonex.ibis.server.utils.xpdl.ModuleSizeHelper;
import com.velnonex.ibis.server.utils.xpdl.XPDLConversionSettings;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowDrawObject;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.text.DecimalFormat;
import java.util.Vector;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 
 * Factory used to create XPDL elements.
 * 
 */
public class XPDLElementFactory extends BaseXPDLFactory {

	private static final IBISTracer Tracer = IBISTracer.getTracer(XPDLElementFactory.class);

	public static final String TRIGGER_TYPE = "TriggerType";
	public static final String RESULT_TYPE = "ResultType";
	public static final String SEQUENCEFLOW_TYPE = "SequenceFlow";
	public static final String MESSAGEFLOW_TYPE = "MessageFlow";
	public static final String ASSOCIATION_TYPE = "Association";
	public static final String PROPERTY_GATEWAYTYPE = "GatewayType";
	public static final String PROPERTY_SUBPROCESSTYPE = "SubProcessType";

	private static final String ELEMENT_CONNECTOR_GRAPHICINFOS = "ConnectorGraphicsInfos";
	private static final String ELEMENT_CONNECTOR_GRAPHICINFO = "ConnectorGraphicsInfo";
	protected static final String ELEMENT_NAME_NODE_GRAPHICS_INFO = "NodeGraphicsInfo";
	protected static final String ELEMENT_NAME_NODE_GRAPHICS_INFOS = "NodeGraphicsInfos";
	protected static final String TASK_TYPE = "TaskType";
	/**
	 * Page template whose two placeholders setPageInfoAndToolId replaces in place, so only the
	 * first call with pages enabled fills them and later calls reuse that filled value.
	 */
	private String itp_Page = "Mein_x0020_Diagramm_x0020__x0028_1_x0029__x003B_ce1b72cc-3803-4585-bb2a-b5a896e408af_x003B_1_x003B_#pagewidth#_x003B_#pageheight#";

	/**
	 * Offset applied to both y (subtracted) and x (added) for groups in relative mode.
	 */
	private static final int yGroupDiff = 20;
	/**
	 * Added to the pool side that holds the label: width for horizontal pools, height for vertical
	 * ones.
	 */
	private static final int EXTRA_SPACE_FOR_POOL_LABEL = 20;

	/**
	 * Divisors for positions (scaleX/scaleY) and sizes (scaleWidth/scaleHeight), copied from the
	 * conversion settings.
	 */
	private double scaleY;
	private double scaleX;
	private double scaleWidth;
	private double scaleHeight;

	protected ModuleSizeHelper moduleSizeHelper = new ModuleSizeHelper();

	/**
	 * Leaves the scale fields at 0, so setConversionSettings must be called before any position or
	 * size is converted.
	 */
	public XPDLElementFactory() {
		super();
	}

	public XPDLElementFactory(XPDLConversionSettings dto) {
		super(dto);
		this.scaleY = getConversionSettings().getScaleY();
		this.scaleX = getConversionSettings().getScaleX();
		this.scaleWidth = getConversionSettings().getScaleWidth();
		this.scaleHeight = getConversionSettings().getScaleHeight();
	}

	/**
	 * Linear scan of all workflow modules, keeping those whose direct parent equals the given one;
	 * grandchildren are not included.
	 */
	public Vector<I_WorkflowModule> getChildModules(I_WorkflowModule parent, I_Workflow workflow) {
		Vector<I_WorkflowModule> childModules = new Vector<I_WorkflowModule>();
		for (I_WorkflowModule module : workflow.getModules()) {
			if (module.getParent() != null && module.getParent().equals(parent)) {
				childModules.add(module);
			}
		}
		return childModules;
	}

	/**
	 * Produces ConnectorGraphicsInfos with one ConnectorGraphicsInfo whose Coordinates children
	 * run source, junctures in order, then target. Either endpoint id may name a module or another
	 * transition, so both lookups are tried.
	 */
	protected Element getConnectorGraphicsInformation(I_WorkflowTransition trans, I_Workflow workflow) {
		//create connectorgraphicinfos
		Element connectorGraphicsInformation = DocumentHelper.createElement(ELEMENT_CONNECTOR_GRAPHICINFOS);
		Element connectorGraphicsInfo = connectorGraphicsInformation.addElement(ELEMENT_CONNECTOR_GRAPHICINFO);
		setPageInfoAndToolId(connectorGraphicsInfo);
		//get from and to modules
		String from = trans.getSource().getId();
		String to = trans.getTarget().getId();
		I_WorkflowDrawObject targetModule = workflow.getModuleById(to);
		if (targetModule == null) {
			//look for transitions
			targetModule = workflow.getTransitionById(to);
		}
		I_WorkflowDrawObject sourceModule = workflow.getModuleById(from);
		if (sourceModule == null) {
			//look for transitions
			sourceModule = workflow.getTransitionById(from);
		}

		// Endpoints are taken at the centre of each object with y flipped against the page height;
		// only afterwards are they divided by the scale.
		Point sourcePos = getConvertedPosition(sourceModule);
		Point targetPos = getConvertedPosition(targetModule);
		// Example: centre (120, 540) with scaleX 2 and scaleY 1.5 becomes (60, 360).
		sourcePos.x = new Double(sourcePos.x / scaleX).intValue();
		sourcePos.y = new Double(sourcePos.y / scaleY).intValue();
		targetPos.x = new Double(targetPos.x / scaleX).intValue();
		targetPos.y = new Double(targetPos.y / scaleY).intValue();

		//set coordinates

		Element sourceCoordinates = getCoordinatesElement(sourcePos.y, sourcePos.x);
		Element targetCoordinates = getCoordinatesElement(targetPos.y, targetPos.x);

		// Child order is the drawn path, so the source must come first and the target last.
		connectorGraphicsInfo.add(sourceCoordinates);
		//add junctures (if any)
		for (Point point : trans.getStyleSheet().getJunctures()) {
			Point newPos = getConvertedJuncturePosition(point);
			Element junctureCoordinates = getCoordinatesElement(newPos.y, newPos.x);
			connectorGraphicsInfo.add(junctureCoordinates);
		}

		//add color infos if any
		addColorInfo(connectorGraphicsInfo, trans.getStyleSheet());

		// The colour attributes added just before do not affect child order; the target stays the
		// last Coordinates element.
		connectorGraphicsInfo.add(targetCoordinates);

		return connectorGraphicsInformation;
	}

	/**
	 * adds the color information from the given Stylesheet
	 */
	private void addColorInfo(Element graphicsInfo, StyleSheet stylesheet) {
		// Each colour is optional; a null colour simply leaves its attribute out.
		if (stylesheet.getBackgroundColor() != null) {
			graphicsInfo.addAttribute("FillColor", getHexColor(stylesheet.getBackgroundColor()));
		}
		if (stylesheet.getBorderColor() != null) {
			graphicsInfo.addAttribute("BorderColor", getHexColor(stylesheet.getBorderColor()));
		}
	}

	/**
	 * getRGB is ARGB, so the first two hex digits (alpha) are dropped. Example: opaque red
	 * 0xFFFF0000 gives "ffff0000", then "#FF0000".
	 */
	private String getHexColor(Color color) {
		String rgb = Integer.toHexString(color.getRGB());
		return "#" + rgb.substring(2, rgb.length()).toUpperCase();
	}

	/**
	 * Unlike getConvertedPosition, the point is not centred but is scaled here. Example: (200,
	 * 100), page height 600, scale 2 gives (100, 250).
	 */
	private Point getConvertedJuncturePosition(Point pos) {
		int xPos = pos.x;
		int yPos = pos.y;
		Double conXPos = xPos / scaleX;
		xPos = conXPos.intValue();
		// Flips y so that 0 is the page bottom; points above the page height would go negative and
		// are clamped to 0 below.
		Double conYPos = (getConversionSettings().getPageHeight() - yPos) / scaleY;
		yPos = conYPos.intValue();
		//check for correctness
		if (yPos < 0) {
			yPos = 0;
		}
		Point newPos = new Point();
		newPos.x = xPos;
		newPos.y = yPos;
		return newPos;
	}

	/**
	 * Returns the object's centre in a bottom-left coordinate system, unscaled. Example: position
	 * (100, 50), size 40x20, page height 600 gives x 120, y 600-(50+10)=540.
	 */
	private Point getConvertedPosition(I_WorkflowDrawObject module) {
		Point pos = module.getStyleSheet().getPosition();
		int xPos = pos.x;
		int yPos = pos.y;
		// Integer division halves the width, so odd sizes lose half a unit.
		Double conXPos = (double) (xPos + module.getStyleSheet().getDimension().width / 2);
		Double conYPos = (double) (getConversionSettings().getPageHeight() - (yPos + module.getStyleSheet().getDimension().height / 2));
		xPos = conXPos.intValue();
		yPos = conYPos.intValue();
		//check for correctness
		if (yPos < 0) {
			yPos = 0;
		}
		Point newPos = new Point();
		newPos.x = xPos;
		newPos.y = yPos;
		return newPos;
	}

	private Element getCoordinatesElement(int yPos, int xPos) {
		Element coordinates = DocumentHelper.createElement("Coordinates");
		coordinates.addAttribute("YCoordinate", "" + yPos);
		coordinates.addAttribute("XCoordinate", "" + xPos);
		return coordinates;
	}

	/**
	 * Climbs parent links until a PoolLane is found; a lane returns itself, and a chain without
	 * any lane returns null.
	 */
	private I_WorkflowModule getParentLaneModule(I_WorkflowModule module) {
		if (module.getType().equals("PoolLane")) {
			return module;
		} else if (module.getParent() != null) {
			I_WorkflowModule parentModule = (I_WorkflowModule) module.getParent();
			return getParentLaneModule(parentModule);
		} else {
			return null;
		}
	}

	/**
	 * Returns an empty string rather than null for top-level modules.
	 */
	public String getParentType(I_WorkflowModule module) {
		I_WorkflowModule parent = (I_WorkflowModule) module.getParent();
		if (parent != null) {
			return parent.getType();
		}
		return "";
	}

	/**
	 * Builds NodeGraphicsInfos with size, colours, Coordinates, page attributes and lane id.
	 * Coordinates are the raw position unless the settings ask for flipping or scaling.
	 */
	public Element setAbsoluteGraphicInformation(I_WorkflowModule module) {
		Tracer.debugf("setAbsoluteGraphicInformation() for module %s", module.getName());
		Element nodeGraphicsInformation = DocumentHelper.createElement("NodeGraphicsInfos");
		Element nodeGraphicsInfo = nodeGraphicsInformation.addElement("NodeGraphicsInfo");
		Point pos = module.getStyleSheet().getPosition();

		//check if it is a pool and if it needs a new size
		if (isPool(module)) {
			// Pools take their size from their lanes rather than from their own style sheet.
			setPoolSizeByContainedLanes(module, nodeGraphicsInfo);
		} else {
			//set element size
			setElementSize(module, nodeGraphicsInfo);
		}

		int xPos = pos.x;
		int yPos = pos.y;

		String moduleType = module.getType();
		if (!getConversionSettings().isOriginBottomLeft() && !moduleType.equals("PoolHorizontal") && !moduleType.equals("PoolLane")) {
		}

		//check if bottom left
		if (getConversionSettings().isOriginBottomLeft()) {
			// Replaces the top-left position with the centre in bottom-left coordinates.
			Point newPos = getConvertedPosition(module);
			xPos = newPos.x;
			yPos = newPos.y;
		}
		//scale if needed
		if (getConversionSettings().isNeedsScaleConversion()) {
			// Scaling is independent of flipping and can also apply to the raw top-left position.
			xPos = new Double(xPos / scaleX).intValue();
			yPos = new Double(yPos / scaleY).intValue();
		}

		Element coords = getCoordinatesElement(yPos, xPos);
		nodeGraphicsInfo.add(coords);

		// Page attributes are added after Coordinates and do not depend on the module.
		setPageInfoAndToolId(nodeGraphicsInfo);

		// May write an error to the report and skip LaneId for a lane that has no parent.
		setLaneID(module, nodeGraphicsInfo);

		Tracer.debugf("Set absolute coordinates (%s) for module '%s'", getGraphicInformationAsString(nodeGraphicsInfo), module.getName());

		return nodeGraphicsInformation;
	}

	/**
	 * makes sure that the pool will hold all the lanes
	 */
	private void setPoolSizeByContainedLanes(I_WorkflowModule poolModule, Element nodeGraphicsInfo) {
		// Sums lane sizes along the stacking direction and takes the other dimension from the last
		// lane found.
		int width = 0;
		int height = 0;
		int noOfLanes = 0;
		boolean poolHorizontal = poolModule.getType().equals("PoolHorizontal");
		for (I_WorkflowModule module : poolModule.getWorkflow().getModules()) {
			// isParent also accepts lanes nested inside groups of this pool.
			if (isParent(module, poolModule) && module.getType().equals("PoolLane")) {
				noOfLanes++;
				//if horizontal lanes are above each other - height+
				Dimension laneDimension = module.getStyleSheet().getDimension();
				if (poolHorizontal) {
					height += laneDimension.height;
					width = laneDimension.width;
				} else {
					//else vertical - width+ 
					width += laneDimension.width;
					height = laneDimension.height;
				}
			}
		}
		//to make an equal spacing we need one space more than nodes
		int spacingForEachLane = noOfLanes + 1;
		//add size of label etc
		if (poolHorizontal) {
			// Example: a horizontal pool with two 300x100 lanes gets width 300+20=320 and height
			// 200+3=203.
			width += EXTRA_SPACE_FOR_POOL_LABEL;
			height += spacingForEachLane;
		} else {
			height += EXTRA_SPACE_FOR_POOL_LABEL;
			width += spacingForEachLane;
		}
		setNodeGraphicsInfo(new Double(width), new Double(height), poolModule.getStyleSheet(), nodeGraphicsInfo);
	}

	private boolean isPool(I_WorkflowModule module) {
		return module.getType().equals("PoolHorizontal")
				|| module.getType().equals("PoolVertical");
	}

	/**
	 * overridden method to get the scale factors
	 */
	@Override
	public void setConversionSettings(XPDLConversionSettings conversionSettings) {
		// Refreshes the cached scale factors, which the base class setter does not know about.
		super.setConversionSettings(conversionSettings);
		this.scaleY = conversionSettings.getScaleY();
		this.scaleX = conversionSettings.getScaleX();
		this.scaleWidth = conversionSettings.getScaleWidth();
		this.scaleHeight = conversionSettings.getScaleHeight();
	}

	/**
	 * Sizes below 1 in either dimension fall back to the type's default from ModuleSizeHelper, so
	 * unsized modules still get a usable box.
	 */
	public void setElementSize(I_WorkflowModule module, Element nodeGraphicsInfo) {
		Dimension dim = module.getStyleSheet().getDimension();
		Double width = dim.getWidth();
		Double height = dim.getHeight();
		if (width < 1) {
			width = moduleSizeHelper.getModuleDefaultSize(module.getType()).getWidth();
		}
		if (height < 1) {
			height = moduleSizeHelper.getModuleDefaultSize(module.getType()).getHeight();
		}
		setNodeGraphicsInfo(width, height, module.getStyleSheet(), nodeGraphicsInfo);
	}

	private void setNodeGraphicsInfo(Double width, Double height, StyleSheet stylesheet, Element nodeGraphicsInfo) {

		Double w = width;
		Double h = height;

		// Sizes are divided by the scale only for bottom-left origin; unlike positions,
		// isNeedsScaleConversion is not checked here.
		if (getConversionSettings().isOriginBottomLeft()) {
			w = width / scaleWidth;
			h = height / scaleHeight;
		}

		// Pattern "0" writes whole numbers. Example: 150 / 1.5 = 100 gives "100".
		DecimalFormat noDec = new DecimalFormat("0");
		String widthString = noDec.format(w);
		String heightString = noDec.format(h);
		nodeGraphicsInfo.addAttribute("Height", heightString);
		nodeGraphicsInfo.addAttribute("Width", widthString);
		addColorInfo(nodeGraphicsInfo, stylesheet);
	}

	/**
	 * Single entry point for module graphics; the settings flag decides between the two coordinate
	 * models.
	 */
	public Element setGraphicInformation(I_WorkflowModule module) {
		if (getConversionSettings().isElementPositionAbsolute()) {
			return setAbsoluteGraphicInformation(module);
		} else {
			//create relative coordinates
			return setRelativeGraphicInformation(module);

		}
	}

	/**
	 * Writes LaneId for lanes, children of lanes and deeper descendants. Pools get none, and a
	 * lane without a parent is reported and gets none.
	 */
	private void setLaneID(I_WorkflowModule module, Element nodeGraphicsInfo) {
		I_WorkflowModule parent = (I_WorkflowModule) module.getParent();
		if (isPool(module)) {
			// pool  - do nothing

		} else if (!isPool(module) && isLane(module) && parent == null) {
			// lane without parent
			addErrorToReport(module, "ExportXPDLWizard.Report.Error.LaneHasNoParentPool", "");
			Tracer.error(String.format("Unable to export lane %s. No parent identified", module.getName()));
			return;
		} else {

			// Groups directly inside a lane get the workflow's UId as lane id instead of the
			// lane's id.
			boolean isGroup = module.getType().equals("Group");
			boolean parentIsLane = false;
			if (parent != null) {
				parentIsLane = parent.getType().equals("PoolLane");
			}

			if (parentIsLane && !isGroup) {
				// parent is lane - use id
				nodeGraphicsInfo.addAttribute("LaneId", parent.getId());
			} else if (parentIsLane) {
				// parent is lane, is group - use the workflow's id
				nodeGraphicsInfo.addAttribute("LaneId", module.getWorkflow().getUId().toString());
			} else { // parent is not a lane

				// Covers modules whose parent is a pool or group; a lane whose parent is a pool
				// reaches here and gets its own id, because getParentLaneModule returns the lane
				// itself.
				I_WorkflowModule parentLane = getParentLaneModule(module);
				if (parentLane != null) {
					nodeGraphicsInfo.addAttribute("LaneId", parentLane.getId());
				}
			}
		}
	}

	private boolean isLane(I_WorkflowModule module) {
		return module.getType().equals("PoolLane");
	}

	/**
	 * Adds nothing when pages are off.
	 */
	protected void setPageInfoAndToolId(Element nodeGraphicsInfo) {
		//set tool id and page number (if pages are in use)
		if (getConversionSettings().hasPages()) {
			nodeGraphicsInfo.addAttribute("PageId", "1");
			nodeGraphicsInfo.addAttribute("ToolId", "www.itp-commerce.com");
			// After this first replacement the field holds no placeholders, so later page sizes
			// are not applied.
			itp_Page = itp_Page.replace("#pagewidth#", "" + getConversionSettings().getPageWidth());
			itp_Page = itp_Page.replace("#pageheight#", "" + getConversionSettings().getPageHeight());
			nodeGraphicsInfo.addAttribute("Page", itp_Page);
		}
	}

	/**
	 * creates a node graphicsInfo element and all child elements according to the module
	 */
	public Element setRelativeGraphicInformation(I_WorkflowModule module) {
		// Coordinates are created before the size attributes and filled in at the end, once the
		// relative values are known.
		Element nodeGraphicsInformation = DocumentHelper.createElement(ELEMENT_NAME_NODE_GRAPHICS_INFOS);
		Element nodeGraphicsInfo = nodeGraphicsInformation.addElement(ELEMENT_NAME_NODE_GRAPHICS_INFO);
		// In relative mode the values stay in the module's own top-left system: no flip and no
		// scaling.
		Element coordinates = nodeGraphicsInfo.addElement("Coordinates");

		//set size
		setElementSize(module, nodeGraphicsInfo);
		Point pos = module.getStyleSheet().getPosition();
		int xPos = pos.x;
		int yPos = pos.y;

		//set lane id
		setLaneID(module, nodeGraphicsInfo);

		I_WorkflowModule parentModule = getParentLaneModule(module);

		String moduleType = module.getType();
		boolean isGroup = moduleType.equals("Group");
		// Only y is made relative to the enclosing lane; x is kept as is. A group skips this even
		// inside a lane and takes the fixed offset below.
		if (parentModule != null && !isGroup) {
			// it is owned by a parent. align coordinates to parent.
			StyleSheet sheet = parentModule.getStyleSheet();
			int yPosParent = sheet.getPosition().y;
			int xPosParent = sheet.getPosition().x;
			// Example: module y 250 in a lane at y 200 gives y 50.
			yPos = yPos - yPosParent;
			//if it's a subprocess, get the relative coordinate so that the subprocess is completly inside or
			//outside the pool.
			if (moduleType.equals("SubProcess")) {
				//pool top- half its height
				int parentTop = yPosParent - sheet.getDimension().height / 2;
				//pool left - half its width
				int parentLeft = xPosParent - sheet.getDimension().width / 2;
				//module top - half its height
				int moduleTop = pos.y - module.getStyleSheet().getDimension().height / 2;
				//module left - half its width
				int moduleLeft = xPos - module.getStyleSheet().getDimension().width / 2;
				// A subprocess starting above the lane is pinned to y 0, the lane's top.
				if (parentTop > moduleTop) {
					yPos = 0;
				}
				// A subprocess starting left of the lane is shifted right by half its width.
				if (parentLeft > moduleLeft) {
					xPos += module.getStyleSheet().getDimension().width / 2;
				}
			}
		} else if (isGroup) {
			//groups are looking at the center. so the position is only for "unimportant corner"
			//this behaviour is different to the lanes or pools.
			//so we reduce the y a bit and increase the x a bit.
			yPos -= yGroupDiff;
			// Example: a group at (100, 80) is written as (120, 60).
			xPos += yGroupDiff;
		}

		// These are the values left after the lane, subprocess or group adjustments.
		coordinates.addAttribute("YCoordinate", "" + yPos);
		coordinates.addAttribute("XCoordinate", "" + xPos);

		setPageInfoAndToolId(nodeGraphicsInfo);

		Tracer.debug(String.format("Set relative coordinates (%s) for module '%s'", getGraphicInformationAsString(nodeGraphicsInfo), module.getName()));

		return nodeGraphicsInformation;
	}

	/**
	 * Lists all children of the given parent
	 */
	protected Vector<I_WorkflowModule> getModuleChildren(I_WorkflowModule parent) {
		// Same scan as getChildModules, but the workflow is taken from the parent itself.
		I_Workflow workflow = parent.getWorkflow();
		Vector<I_WorkflowModule> children = new Vector<I_WorkflowModule>();
		for (I_WorkflowModule module : workflow.getModules()) {
			if (module.getParent() != null && module.getParent().equals(parent)) {
				children.add(module);
			}
		}
		return children;
	}

	/**
	 * returns if a suspected child is really a child of a suspected parent
	 */
	protected boolean isParent(I_WorkflowModule suspectedChild, I_WorkflowModule suspectedParent) {
		// Only groups are looked through. Example: a lane inside a group inside a pool counts as a
		// child of the pool, but a module inside a lane does not count as a child of the lane's
		// pool.
		I_WorkflowModule parent = (I_WorkflowModule) suspectedChild.getParent();
		if (parent == null) {
			return false;
		} else if (parent.equals(suspectedParent)) {
			return true;
		} else {
			// Recurses upward through nested groups until a non-group parent or none is reached.
			if (parent.getType().equals("Group")) {
				return isParent(parent, suspectedParent);
			} else {
				return false;
			}
		}

	}

}

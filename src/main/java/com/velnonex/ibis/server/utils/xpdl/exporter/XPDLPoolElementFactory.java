/*
 * Builds XPDL Pool and Lane elements from workflow modules. One shared instance is obtained
 * through getInstance(dto), which creates it once and replaces its conversion settings on every
 * call. createPoolElement writes the pool attributes and orientation, then uses createLanes to
 * gather the pool's direct lane children ordered by y position. Lane graphics come from one of
 * three builders chosen by the settings. Each lane and then the pool is appended to the caller's
 * processedModules list.
 */
package com.velnonex.ibis.server.utils.xpdl.exporter;

import com.velnonex.ibis.server.utils.xpdl.PoolOrientation;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.awt.Dimension;
import java.awt.Point;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * class to create pools and lanes for the XPDL-file.
 *
 */
public class XPDLPoolElementFactory extends XPDLElementFactory {

  private static final IBISTracer Tracer = IBISTracer.getTracer(XPDLPoolElementFactory.class);
  /**
   * Shared by every caller, so settings passed to getInstance(dto) apply to all later users of the
   * instance.
   */
  private static XPDLPoolElementFactory instance = null;

  private static final String XPDL_ORIENTATION_VERTICAL = "VERTICAL";
  private static final String XPDL_ORIENTATION_HORIZONTAL = "HORIZONTAL";

  /**
   * TIBCO: given lane height = extended lane height - TIBCO_ADDITIONAL_HEIGHT_FOR_LANES
   */
  private static final double TIBCO_ADDITIONAL_HEIGHT_FOR_LANES = 20;

  /**
   * Returns null until getInstance(dto) has run once.
   */
  public static XPDLPoolElementFactory getInstance() {
    return instance;
  }

  public static XPDLPoolElementFactory getInstance(com.velnonex.ibis.server.utils.xpdl.XPDLConversionSettings dto) {
    if(instance == null) {
      instance = new XPDLPoolElementFactory(dto);
    }
    instance.setConversionSettings(dto);
    return instance;
  }

  /**
   * constructor
   * @param dto
   */
  private XPDLPoolElementFactory(com.velnonex.ibis.server.utils.xpdl.XPDLConversionSettings dto) {
    super(dto);
  }

  /**
   * create a Lane Element form the given module
   * @param module
   * @return
   */
  private Element createLaneElement(I_WorkflowModule module) {
    // The parent is cast to a module, so a lane must have a module parent; a "PoolVertical" parent
    // marks the lane as vertical.
    String parentType = ((I_WorkflowModule)module.getParent()).getType();
    
    boolean isVertical = parentType.equals("PoolVertical");
    
    Element laneElement = DocumentHelper.createElement("Lane");

    laneElement.addAttribute("Id", module.getId());
    laneElement.addAttribute("Name", module.getName());
    
    Element graphicInformation;
    // lane coordinates relative to the pool coordinates (horizontal pools only)
    if (getConversionSettings().isLanesRelativeToPool() && !isVertical ) {
      graphicInformation = setBizAgiLaneCoordinates(module);
    } else if (getConversionSettings().isTibcoLaneHeight()) {
      graphicInformation = setTIBCOLaneCoordinates(module);
    } else {
      graphicInformation = setGraphicInformation(module);
    }
    laneElement.add(graphicInformation);
    Tracer.debug(String.format("Created lane element for module '%s' with size: %s,", 
                               module.getName(), getGraphicInformationAsString(graphicInformation)));
      
    return laneElement;
  }

  private void createLanes(Element lanes, 
                           I_Workflow workflow, 
                           I_WorkflowModule pool, 
                           List<I_WorkflowModule> processedModules) {

    // lanes sorted by their y position
    SortedMap<Integer, Element> sortedLanes = new TreeMap<Integer, Element>();

    // --------------------------------------------------------------------------------
    //     look for "sub" lanes
    // --------------------------------------------------------------------------------
    for(I_WorkflowModule module : workflow.getModules()) {
      // first find all the lanes in the pool
      if(isParent(module, pool) && module.getType().equals("PoolLane")) {
        Element lane = createLaneElement(module);
        int key = module.getStyleSheet().getPosition().y;

        // check if module is in the same line as any other shape
        while(true) {
          if(sortedLanes.containsKey(key) == false) {
            break;
          }
          key++;
        }

        sortedLanes.put(key, lane);
        processedModules.add(module);
      }
    }
    for(Element lane : sortedLanes.values()) {
      lanes.add(lane);
    }
  }

  /**
   * Fixed Id "1" with a hidden boundary; it has no lanes or graphics.
   */
  public Element createMainPool() {
    Element poolElement = DocumentHelper.createElement("Pool");
    poolElement.addAttribute("Id", "1");
    poolElement.addAttribute("Name", "mainPool");
    poolElement.addAttribute("BoundaryVisible", "false");
    return poolElement;
  }

  public Element createPoolElement(String processId, I_Workflow workflow, I_WorkflowModule module_pool,
                                   List<I_WorkflowModule> processedModules) {

    Tracer.debug(String.format("Creating new pool '%s'", module_pool.getName()));
    Element poolElement = DocumentHelper.createElement("Pool");

    //  Pool Definition            
    poolElement.addAttribute("Id", module_pool.getId());
    // The Process attribute ties the pool to the given process id.
    poolElement.addAttribute("Process", processId);
    poolElement.addAttribute("BoundaryVisible", "true");

    //	  Orientation
    PoolOrientation po = PoolOrientation.getOrientation(module_pool);
    // For any other orientation only an error is traced and no Orientation attribute is written.
    if(po == PoolOrientation.VERTICAL) {
      poolElement.addAttribute("Orientation", XPDL_ORIENTATION_VERTICAL);
    } else if(po == PoolOrientation.HORIZONTAL) {
      poolElement.addAttribute("Orientation", XPDL_ORIENTATION_HORIZONTAL);
    } else {
      Tracer.error("Pool orientation invalid.");
    }

    poolElement.addAttribute("Name", module_pool.getName());

    // adding the lanes to the pool given as parameter
    Element lanesElement = poolElement.addElement("Lanes");
    // Lanes are collected before the pool graphics, so processedModules lists the lanes ahead of
    // the pool.
    createLanes(lanesElement, workflow, module_pool, processedModules);

    Element graphicInformation;
    if (getConversionSettings().isTibcoLaneHeight()) {
      graphicInformation = setTIBCOPoolSize(module_pool);
    } else {
      graphicInformation = setGraphicInformation(module_pool);
    }
    Dimension dim = module_pool.getStyleSheet().getDimension();
    if (dim.height == 0 && dim.width == 0) {
    }    

    //	(Element) graphic information --> NodeGraphicsInfos
    // {@see setGraphicInformation}
    poolElement.add(graphicInformation);
    processedModules.add(module_pool);

    return poolElement;
  }

  // no child chain support for pools
  @Override
  public boolean isParent(I_WorkflowModule suspectedChild, I_WorkflowModule suspectedParent) {
    // Only the direct parent counts, so a lane nested inside another lane is not collected for the
    // pool.
    I_WorkflowModule parent = (I_WorkflowModule)suspectedChild.getParent();
    return parent != null && parent.equals(suspectedParent);
  }
  
  
  // lane coordinates relative to the parent pool
  public Element setBizAgiLaneCoordinates(I_WorkflowModule module) {
    Element nodeGraphicsInformation = DocumentHelper.createElement("NodeGraphicsInfos");
    Element nodeGraphicsInfo = nodeGraphicsInformation.addElement("NodeGraphicsInfo");
    Element coordinates = nodeGraphicsInfo.addElement("Coordinates");      

    Point pos = module.getStyleSheet().getPosition();
    Dimension dim = module.getStyleSheet().getDimension();

    // Example: a lane with 0x0 dimensions gets its type's default size.
    Double width = dim.getWidth();
    Double height = dim.getHeight();            

    // if dimensions are "0" set default values            
    if(width <= 1) {
      width = moduleSizeHelper.getModuleDefaultSize(module.getType()).getWidth();
    }

    if(height <= 1) {
      height = moduleSizeHelper.getModuleDefaultSize(module.getType()).getHeight();
    }
              
    nodeGraphicsInfo.addAttribute("Height", height.toString());
    nodeGraphicsInfo.addAttribute("Width", width.toString());

    int yPos = 0;
    // Example: a lane at y=230 in a pool at y=200 gets YCoordinate 30.
    if(module.getParent() != null) {
      yPos = pos.y - module.getParent().getStyleSheet().getPosition().y;
    }
    coordinates.addAttribute("YCoordinate", "" + yPos);
    coordinates.addAttribute("XCoordinate", "50"); // fixed default x coordinate
                       
    setPageInfoAndToolId(nodeGraphicsInfo);
    
    return nodeGraphicsInformation;
  }

  private Element setTIBCOLaneCoordinates(I_WorkflowModule module) {

    Element nodeGraphicsInformation = DocumentHelper.createElement("NodeGraphicsInfos");
    Element nodeGraphicsInfo = nodeGraphicsInformation.addElement("NodeGraphicsInfo");

    // Only Height is written, with no width or coordinates.
    Dimension dim = module.getStyleSheet().getDimension();
    Double height = dim.getHeight();

    // Example: a lane height of 100 is written as "120.0", the Double text form.
    height = height + TIBCO_ADDITIONAL_HEIGHT_FOR_LANES;
    nodeGraphicsInfo.addAttribute("Height", height.toString());

    return nodeGraphicsInformation;
  }

  /**
   * Returns a NodeGraphicsInfo with no attributes, so no pool size is written.
   */
  public Element setTIBCOPoolSize(I_WorkflowModule module) {
    Element nodeGraphicsInformation = DocumentHelper.createElement("NodeGraphicsInfos");
    nodeGraphicsInformation.addElement("NodeGraphicsInfo");
    return nodeGraphicsInformation;
  }
}

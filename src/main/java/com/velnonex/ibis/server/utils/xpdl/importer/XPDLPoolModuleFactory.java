/*
 * Turns XPDL pool elements and their nested lanes into pool and lane modules of a workflow, or
 * builds one fixed default pool with a single lane. createPoolModule reads a pool's size, position
 * and colours, optionally re-stacks it vertically, creates one lane module per lane element, and
 * then reconciles pool and lane geometry so the lanes sit inside the pool. The instance carries
 * layout state across calls: a running y offset for pools and one for lanes without a position,
 * plus per-pool lane lists. Pools should therefore be created through one factory instance in page
 * order. Lane ids are written into the caller's element-to-module map.
 */
package com.velnonex.ibis.server.utils.xpdl.importer;

import com.velnonex.ibis.server.utils.xpdl.PoolOrientation;
import com.velnonex.ibis.server.utils.xpdl.XPDLConversionSettings;
import com.velnonex.ibis.server.utils.xpdl.exporter.XPDLPoolElementFactory;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.StyleSheet;
import com.velnonex.ibis.utils.xpath.XPathUtil;
import com.velnonex.ibis.xsltext.Misc;

import java.awt.Dimension;
import java.awt.Point;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 *
 *         This class is responsible for reading the pool elements
 *         and generating modules for them. This includes the lanes within
 *         each Pool as well...
 *         Lanes may be relative to their Pool, or absolute within the Page. If
 *         they are positioned within a pool, the conversion settings MUST
 *         indicate this.
 */
public class XPDLPoolModuleFactory extends XPDLModuleFactory {

    private static final IBISTracer Tracer = IBISTracer.getTracer(XPDLPoolElementFactory.class);

    /**
     * Gap added per lane when summing lane sizes along the stacking axis in adjustPoolSizeToLanes;
     * two lanes of height 100 give 204.
     */
    private static final int EXTRA_SPACE_PER_LANE = 2;

    /**
     * Thickness of the pool's label band; lanes start at pool origin plus this breadth minus the
     * border, so at x + 19 for a horizontal pool.
     */
    private static final int POOL_LABEL_BREADTH = 20;
    private static final int BORDER_WIDTH = 1;

    /**
     * Next free y for a pool when positions are not absolute; each call to
     * setPoolModulePositionTibco places a pool here and advances it, so pools stack in creation
     * order.
     */
    private int currentYPos = 0;
    /**
     * Next free y for lanes that have no position; it is not reset between pools and is only
     * raised to the current pool's top.
     */
    private int laneHeight = 0;

    // list for easy access.
    private final Vector<I_WorkflowModule> laneModules;
    /**
     * Pool module id to a copy of that pool's lanes, filled by createLaneModules and read by
     * adjustPoolSizeToLanes and getPoolLaneModules.
     */
    private final HashMap<String, Vector<I_WorkflowModule>> laneMap;
    /**
     * Shared with the caller; receives XPDL lane Id to lane module id, and a later lane with the
     * same Id replaces the earlier entry.
     */
    private final HashMap<String, String> elementModuleMap;
    
    public XPDLPoolModuleFactory(XPDLConversionSettings dto, HashMap<String, String> elementModuleMap) {
        super(dto);
        this.laneModules = new Vector<I_WorkflowModule>();
        this.laneMap = new HashMap<String, Vector<I_WorkflowModule>>();
        this.elementModuleMap = elementModuleMap;
    }

    public I_WorkflowModule createDefaultPoolModule(I_Workflow workflow, String processRef) throws VelnonexException {
        Tracer.debug("Creating default pool module with fixed dimensions!");
        // Module type name selects a horizontal pool; the default pool is never vertical.
        I_WorkflowModule poolModule = workflow.createModule(null, "PoolHorizontal");
        Dimension dim = new Dimension(DefaultPool.POOL_WIDTH, DefaultPool.POOL_HEIGHT);
        Point position = new Point(DefaultPool.POOL_X, DefaultPool.POOL_Y);

        setModuleSizeAndPosition(poolModule, position, dim);

        poolModule.setName(DefaultPool.POOL_NAME);
        poolModule.setComment(processRef);
 //no need to layout again if absolute coordinates  
 if (!getConversionSettings().isElementPositionAbsolute()) setPoolModulePositionTibco(poolModule, DefaultPool.POOL_HEIGHT);       
        String laneName = DefaultPool.LANE_NAME;
        String laneID = Misc.guid();
        // Lane geometry is taken from the DefaultPool constants, not from the possibly re-stacked
        // style sheet: position (69, 51) and size 479 x 599 for a 500 x 600 pool at (50, 50).
        Point lanePosition = new Point(DefaultPool.POOL_X + POOL_LABEL_BREADTH - 1,
                DefaultPool.POOL_Y + 1);
        Dimension laneDimension = new Dimension(DefaultPool.POOL_WIDTH - POOL_LABEL_BREADTH - BORDER_WIDTH,
                DefaultPool.POOL_HEIGHT - 1);

        createLaneModule(laneName, laneID, lanePosition, laneDimension, poolModule, workflow);
        addWarningToReport(poolModule, "ImportXPDLWizard.Report.Warning.DefaultPoolAndLaneCreated");
        return poolModule;
    }

    /**
     * create the module for the given Swimlane and insert it into the given
     * workflow
     */
    public I_WorkflowModule createPoolModule(Element poolElement, I_Workflow workflow) throws VelnonexException {

        // init PoolModule
        String boundaryVisible = poolElement.attributeValue("BoundaryVisible", "false");
        // The attribute defaults to "false", so a pool without BoundaryVisible is skipped too;
        // only the exact string "false" skips, and any other value creates the pool.
        if (boundaryVisible.equals("false")) {
            String poolName = poolElement.attributeValue("Name", "<unknown>");
            Tracer.warn("No pool module created for " + poolName + " as the boundary is invisible.");
            addWarningToReport(null, "ImportXPDLWizard.Report.Warning.InvisiblePoolNotAdded", poolName);
            return null;
        }
        I_WorkflowModule poolModule;
        String orientation = poolElement.attributeValue("Orientation", "HORIZONTAL");
        // Only the exact value "VERTICAL" yields a vertical pool; anything else, including
        // lowercase, is horizontal.
        if (orientation.equals("VERTICAL")) {
            poolModule = workflow.createModule(null, "PoolVertical");
        } else {
            poolModule = workflow.createModule(null, "PoolHorizontal");
        }
        Point poolPosition = getElementPoint(poolElement);
        Dimension poolDimension = getElementDimension(poolElement);
        // The pool's own size and position must be set before the lanes are created, because
        // createLaneModule reads the pool's position and dimension to place and clip them.
        setModuleSizeAndPosition(poolPosition, poolDimension, poolModule, null);
        setColors(poolElement, poolModule);

        poolModule.setName(poolElement.attributeValue("Name", ""));
        String processRef = poolElement.attributeValue("Process", "");
        // Only the process reference is kept as the comment; an unset reference leaves the comment
        // untouched.
        if (StringUtil.isSet(processRef)) {
            poolModule.setComment(processRef);
        }

        // get the lanes and read the coordinates
        String query = "./xpdl:Lanes/xpdl:Lane";
        List<Node> laneList = XPathUtil.evaluateXPathAsNodeList(poolElement, getNamespaceMap(), query);

 //no need to layout again if absolute coordinates  
 if (!getConversionSettings().isElementPositionAbsolute()) {
     // The re-stacked pool's height is the sum of its lane heights, ignoring the pool's own XPDL
     // height.
     int newPoolHeight = calculatePoolHeight(laneList);
     setPoolModulePositionTibco(poolModule, newPoolHeight);
 }
        if (laneList != null) {
            createLaneModules(laneList, poolModule, workflow);
        }
        // Runs after every lane exists, so lanes can be snapped into the pool and the pool grown
        // to hold them.
        adjustPoolSizeToLanes(poolModule);
        return poolModule;
    }

    /**
     * Walks the pool's lanes once, summing their size along the stacking axis and taking the
     * largest size across it, while snapping stray lanes to the inner edge of the label band. Then
     * the pool is enlarged when it is smaller than the lanes plus the label breadth. Example,
     * horizontal pool 500 x 150 with two lanes 480 x 100: heightByLanes 204, widthByLanes 480; the
     * width stays, and the height becomes 204 because 150 < 224.
     */
    private void adjustPoolSizeToLanes(I_WorkflowModule poolModule) {
        // there is a chance that all lanes did not fit properly inside the pool.
        // adjust the pool width and height.
        boolean doChangeLanePositions = true;
        Vector<I_WorkflowModule> lanes = laneMap.get(poolModule.getId());
        int heightByLanes = 0;
        int widthByLanes = 0;
        PoolOrientation po = PoolOrientation.getOrientation(poolModule);
        StyleSheet poolStyle = poolModule.getStyleSheet();
        for (I_WorkflowModule lane : lanes) {
            StyleSheet laneStyle = lane.getStyleSheet();
            if (PoolOrientation.HORIZONTAL == po) {
                heightByLanes += laneStyle.getDimension().height + EXTRA_SPACE_PER_LANE;
                if (widthByLanes < laneStyle.getDimension().width) {
                    // most probably in the middle pool is enhancing just a bit to the right.
                    widthByLanes = laneStyle.getDimension().width;
                }
                if (doChangeLanePositions) {
                    int estimatedLanePosX = poolStyle.getPosition().x + POOL_LABEL_BREADTH - BORDER_WIDTH;
                    // A lane starting right of the label band, or exactly on the pool's left edge
                    // (inside the label), is moved to pool.x + 19; lanes between those two points
                    // keep their x.
                    if ((laneStyle.getPosition().x > estimatedLanePosX) || (laneStyle.getPosition().x == poolStyle.getPosition().x)) {
                        // just drop this lane right inside.
                        laneStyle.getPosition().x = estimatedLanePosX;
                        // Try to adjust size as well.
                        int innerPoolSize = poolStyle.getDimension().width - POOL_LABEL_BREADTH;
                        // Only widening happens here; a lane wider than the inner pool is left as
                        // is and instead drives the pool width below.
                        if (laneStyle.getDimension().width < innerPoolSize) {
                            // A lane narrower than the inner pool takes the inner width and
                            // keeps its own height.
                            laneStyle.getDimension().setSize(innerPoolSize, laneStyle.getDimension().height);
                        }
                        addWarningToReport(lane, "ImportXPDLWizard.Report.Warning.LaneAlignedToPool", lane.getName(), poolModule.getName());
                    }
                }
                // if only one lane, and not properly sized, let the pool size dictate the lane so the bouderies disappear
                if (lanes.size() == 1 && laneStyle.getDimension().height < poolStyle.getDimension().height) {
                    // Changes the lane's dimension in place, so the single lane fills the pool
                    // vertically.
                    laneStyle.getDimension().setSize(laneStyle.getDimension().width, poolStyle.getDimension().height);
                    addWarningToReport(lane, "ImportXPDLWizard.Report.Warning.LaneSizeAdjusted", lane.getName(), poolModule.getName());
                }
            } else if (PoolOrientation.VERTICAL == po) {
                widthByLanes += laneStyle.getDimension().width + EXTRA_SPACE_PER_LANE;
                if (heightByLanes < laneStyle.getDimension().height) {
                    //  in the middle pool = higher. 
                    heightByLanes = laneStyle.getDimension().height;
                }
                if (doChangeLanePositions) {
                    int estimatedLanePosY = poolStyle.getPosition().y + POOL_LABEL_BREADTH - BORDER_WIDTH;
                    // Vertical pools get the same snap along y, but lane sizes are not changed.
                    if ((laneStyle.getPosition().y > estimatedLanePosY) || (laneStyle.getPosition().y == poolStyle.getPosition().y)) {
                        laneStyle.getPosition().y = estimatedLanePosY;
                        addWarningToReport(lane, "ImportXPDLWizard.Report.Warning.LaneAlignedToPool", lane.getName(), poolModule.getName());
                    }
                }
            }
        }
        if (doChangeLanePositions) {
            Dimension poolDim = poolStyle.getDimension();
            boolean sizeChanged = false;
            if (poolDim.width < (widthByLanes + POOL_LABEL_BREADTH)) {
                // The label breadth is added back only on the axis that carries the label: width
                // for horizontal pools, height for vertical ones.
                poolDim.width = widthByLanes;
                if (PoolOrientation.HORIZONTAL == po) {
                    poolDim.width += POOL_LABEL_BREADTH;
                }
                sizeChanged = true;
            }
            if (poolDim.height < (heightByLanes + POOL_LABEL_BREADTH)) {
                poolDim.height = heightByLanes;
                if (PoolOrientation.VERTICAL == po) {
                    poolDim.height += POOL_LABEL_BREADTH;
                }
                sizeChanged = true;
            }
            if (sizeChanged) {
                addWarningToReport(poolModule, "ImportXPDLWizard.Report.Warning.PoolSizeChanged");
            }
        }
        // after re-sizing, there might be a chance that some lanes are out of pool. 
        checkLanePositionsOutOfBoundaries(lanes, poolModule);
    }

    /**
     * Compares each lane's top-left corner with the pool rectangle as it stands after resizing; a
     * lane whose corner lies outside is logged and moved to a normalised spot. Lane sizes are not
     * checked.
     */
    private void checkLanePositionsOutOfBoundaries(Vector<I_WorkflowModule> lanes, I_WorkflowModule poolModule) {
        int currentLaneNumber = 0;
        for (I_WorkflowModule lane : lanes) {
            StyleSheet laneStyle = lane.getStyleSheet();
            StyleSheet poolStyle = poolModule.getStyleSheet();
            int poolEndY = poolStyle.getPosition().y + poolStyle.getDimension().height;
            int poolEndX = poolStyle.getPosition().x + poolStyle.getDimension().width;
            if (laneStyle.getPosition().y > poolEndY ||
                    laneStyle.getPosition().y < poolStyle.getPosition().y ||
                    laneStyle.getPosition().x > poolEndX ||
                    laneStyle.getPosition().x < poolStyle.getPosition().x) {
                Tracer.error(String.format("Lane %s is out of pool area!", lane.getName()));
                Point newPosition = getNormalisedLanePositionInPool(poolModule, currentLaneNumber, lanes.size());
                laneStyle.getPosition().x = newPosition.x;
                laneStyle.getPosition().y = newPosition.y;
            }
        }
    }

    /**
     * Places a lane just past the label band on one axis and offsets it along the other by
     * noOfLanes * (laneNumber + 2); for a horizontal pool at (50, 50) with 3 lanes, lane 1 lands
     * at (70, 59). Pools of neither orientation get (0, 0).
     */
    private Point getNormalisedLanePositionInPool(I_WorkflowModule poolModule, int laneNumber, int noOfLanes) {
        Point newPosition = new Point();
        PoolOrientation po = PoolOrientation.getOrientation(poolModule);
        if (po == PoolOrientation.HORIZONTAL) {
            newPosition.x = poolModule.getStyleSheet().getPosition().x + POOL_LABEL_BREADTH;
            newPosition.y = poolModule.getStyleSheet().getPosition().y + noOfLanes * (laneNumber + 2);
        } else if (po == PoolOrientation.VERTICAL) {
            newPosition.x = poolModule.getStyleSheet().getPosition().x + noOfLanes * (laneNumber + 2);
            newPosition.y = poolModule.getStyleSheet().getPosition().y + POOL_LABEL_BREADTH;
        }
        return newPosition;
    }

    private void createLaneModules(List<Node> laneList, I_WorkflowModule poolModule, I_Workflow workflow) throws VelnonexException {
        // The shared list is emptied so it holds only this pool's lanes; the lanes of the previous
        // pool survive only in laneMap.
        laneModules.clear();
        for (Node laneNode : laneList) {
            // Non-element nodes returned by the query are skipped.
            if (laneNode instanceof Element) {
                Element laneElement = (Element) laneNode;
                String laneID = laneElement.attributeValue("Id", "");
                String laneName = laneElement.attributeValue("Name", "");
                Point point = getElementPoint(laneElement);
                Dimension dim = getElementDimension(laneElement);
                I_WorkflowModule laneModule = createLaneModule(laneName, laneID, point, dim, poolModule, workflow);
                setColors(laneElement, laneModule);
            }
        }
        // lanes created. Add a copy to the map, as laneModules is reused for the next pool
        if (poolModule != null) {
            // A copy is stored because laneModules is cleared and refilled for the next pool.
            this.laneMap.put(poolModule.getId(), new Vector<I_WorkflowModule>(this.laneModules));
        }
    }

    /**
     * Creates a lane under the pool and fixes its geometry in one of three ways, then records it
     * in the lane list and the id map. Without a position it is stacked under the previous
     * unpositioned lane. With lanes relative to the pool its x and width are forced to the inner
     * band. Otherwise it is placed absolutely.
     */
    private I_WorkflowModule createLaneModule(String laneName, String laneID, Point lanePosition, Dimension laneDimension, I_WorkflowModule poolModule, I_Workflow workflow) throws VelnonexException {
        I_WorkflowModule laneModule = workflow.createModule(null, "PoolLane");
        laneModule.setName(laneName);
        laneModule.setComment(laneID);
        laneModule.setParent(poolModule);
        // Stacking example: pool at y 100, height 300, and a 250-high lane give y 100, height 250,
        // next laneHeight 351; a 100-high lane after it ends at 451 > 400, so it is cut by 51 to
        // height 49.
        if (lanePosition == null) {
            laneModule.getStyleSheet().getPosition().x = poolModule.getStyleSheet().getPosition().x + POOL_LABEL_BREADTH - BORDER_WIDTH;
            if (this.laneHeight < poolModule.getStyleSheet().getPosition().y) {
                this.laneHeight = poolModule.getStyleSheet().getPosition().y;
            }
            laneModule.getStyleSheet().getPosition().y = this.laneHeight;
            int poolBottom = poolModule.getStyleSheet().getPosition().y + poolModule.getStyleSheet().getDimension().height;
            if (this.laneHeight + laneDimension.height > poolBottom) {
                int diff = this.laneHeight + laneDimension.height - poolBottom;
                laneModule.getStyleSheet().getDimension().height = laneDimension.height - diff;
            } else {
                laneModule.getStyleSheet().getDimension().height = laneDimension.height;
            }
            laneModule.getStyleSheet().getDimension().width = poolModule.getStyleSheet().getDimension().width - POOL_LABEL_BREADTH;
            // The cursor advances by the requested height plus the border, not by the clipped
            // height.
            this.laneHeight = (int) (this.laneHeight + (laneDimension.getHeight() + BORDER_WIDTH));
            addInfoToReport(laneModule, "ImportXPDLWizard.Report.Info.LanePositionUnspecified");
        } else {
            if (getConversionSettings().isLanesRelativeToPool()) {
                if (laneModule.getStyleSheet().getPosition().y < poolModule.getStyleSheet().getPosition().y) {
                    laneModule.getStyleSheet().getPosition().y = poolModule.getStyleSheet().getPosition().y;
                }
                setModuleSizeAndPositionRelative(lanePosition, laneDimension, laneModule, poolModule);
                // Whatever x and width the XPDL gave, a relative lane always spans the pool from
                // the label band to the right edge.
                laneModule.getStyleSheet().getPosition().x = poolModule.getStyleSheet().getPosition().x + POOL_LABEL_BREADTH - BORDER_WIDTH;
                laneModule.getStyleSheet().getDimension().width = poolModule.getStyleSheet().getDimension().width - POOL_LABEL_BREADTH;
            } else {
                setModuleSizeAndPosition(lanePosition, laneDimension, laneModule, poolModule);

            }
        }
        // remember the lane module
        this.laneModules.add(laneModule);
        // set the module mapping
        this.elementModuleMap.put(laneID, laneModule.getId());
        return laneModule;
    }

    /**
     * @return the newly created lane modules
     */
    public Vector<I_WorkflowModule> getLaneModules() {
        // Returns the live list, whose contents are replaced when the next pool's lanes are
        // created.
        return this.laneModules;
    }

    public Vector<I_WorkflowModule> getPoolLaneModules(String poolId) {
        Vector<I_WorkflowModule> poolLaneModules = this.laneMap.get(poolId);
        if (poolLaneModules == null) {
            // Unknown pool ids, including pools whose lanes were never stored, get a new empty
            // vector rather than null.
            return new Vector<I_WorkflowModule>(0);
        }
        return poolLaneModules;
    }

    /**
     * Replaces the module's whole style sheet with a new one at the running y offset, a fixed
     * width of 3000 and the given height. The offset then advances by the height plus a 30-unit
     * gap, so pools of height 200 and 150 land at y 0 and 230, and the next one at 410.
     */
    private void setPoolModulePositionTibco(I_WorkflowModule module, int poolHeight) {
        StyleSheet sheet = new StyleSheet();

        sheet.getPosition().y = currentYPos;

        currentYPos = currentYPos + poolHeight + 30;

        sheet.getDimension().height = poolHeight;

        int tibcoPoolWidth = 3000;
        sheet.getDimension().width = tibcoPoolWidth;
        module.setStyleSheet(sheet);
    }

    /**
     * Sums the heights of the element nodes only; an empty list gives 0.
     */
    private int calculatePoolHeight(List<Node> laneList) throws VelnonexException {
        int newPoolHeight = 0;
        for (Node laneNode : laneList) {
            if (laneNode instanceof Element) {
                Element laneElement = (Element) laneNode;
                Dimension dim = getElementDimension(laneElement);
                newPoolHeight += dim.height;
            }
        }
        return newPoolHeight;
    }

    /**
     * Fixed geometry and names used by createDefaultPoolModule when no pool is available.
     */
    private static final class DefaultPool {

        public static final String LANE_NAME = "Lane 1";
        public static final int POOL_WIDTH = 500;
        public static final int POOL_HEIGHT = 600;
        public static final int POOL_X = 50;
        public static final int POOL_Y = 50;
        public static final String POOL_NAME = "Default Pool";
    }
}

/*
 * Contract for a pool-like element that is both grouped and compound: it exposes its owning pool
 * and its ordered list of lanes, and supports adding or replacing lanes and resizing.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;

import java.util.ArrayList;

public interface PoolableDrawElement extends GroupedDrawElement, CompoundDrawElement {

    public Pool getPool();
    public ArrayList<PoolLane> getPoolLanes();

    public void appendLane(PoolLane newLane);
    public void setLane(PoolLane poolLane);
    public void adjustHeightOrWidth(double newHeight);
    
}

// Stand-in for the designer's layouters (com.velnonex.research.layouter), which are not in the tree and no registry serves;
// a node of a BPMN diagram: what kind of element it is and what it contains or is attached to.
package com.velnonex.research.layouter.interfaces;

import java.util.List;

public interface BPMNNodeInterface extends NodeInterface {
    boolean isGateway();
    boolean isDataObject();
    boolean placeDataObjectUpwards();
    NodeInterface isAttatchedTo(AbstractModelAdapter model);
    void setAttatchedTo(AbstractModelAdapter model, NodeInterface parent);
    boolean isAnnotation();
    boolean isPool();
    boolean isLane();
    boolean isSubProcess();
    List<NodeInterface> getContainedNodes();
    boolean isVertical();
}

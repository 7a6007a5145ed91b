// Stand-in for the designer's layouters (com.velnonex.research.layouter), which are not in the tree and no registry serves;
// an edge of a BPMN diagram: a sequence flow, a message flow or an association.
package com.velnonex.research.layouter.interfaces;

public interface BPMNEdgeInterface extends EdgeInterface {
    boolean isMessageFlow();
    boolean isAssociation();
    BPMNNodeInterface getSource();
    BPMNNodeInterface getTarget();
}

// Stand-in for the designer's layouters (com.velnonex.research.layouter), which are not in the tree and no registry serves;
// an edge of a technical workflow: also whether it leaves an error handler.
package com.velnonex.research.layouter.interfaces;

public interface TWFEdgeInterface extends BPMNEdgeInterface {
    boolean isErrorConnection();
    TWFNodeInterface getSource();
    TWFNodeInterface getTarget();
}

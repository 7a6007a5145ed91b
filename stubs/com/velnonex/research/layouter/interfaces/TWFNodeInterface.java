// Stand-in for the designer's layouters (com.velnonex.research.layouter), which are not in the tree and no registry serves;
// a node of a technical workflow: also whether it is an error connector or a docked tool, and its parent.
package com.velnonex.research.layouter.interfaces;

public interface TWFNodeInterface extends BPMNNodeInterface {
    boolean isToolErrorConnector();
    boolean isToolDocker();
    TWFNodeInterface getParent();
}

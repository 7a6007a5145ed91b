// Stand-in for the designer's layouters (com.velnonex.research.layouter), which are not in the tree and no registry serves;
// a BPMN process diagram.
package com.velnonex.research.layouter.interfaces;

public interface BPMNModelInterface extends ModelInterface {
}

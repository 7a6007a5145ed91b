// Stand-in for the designer's layouters (com.velnonex.research.layouter), which are not in the tree and no registry serves;
// a technical workflow diagram (laid out like a BPMN diagram).
package com.velnonex.research.layouter.interfaces;

public interface TWFModelInterface extends BPMNModelInterface {
}

// Stand-in for the designer's layouters (com.velnonex.research.layouter), which are not in the tree and no registry serves;
// an edge of a UML class diagram: generalization, aggregation or composition (else a plain association).
package com.velnonex.research.layouter.interfaces;

public interface UMLEdgeInterface extends EdgeInterface {
    boolean isGeneralization();
    boolean isAggregation();
    boolean isComposition();
}

// Stand-in for the designer's layouters (com.velnonex.research.layouter), which are not in the tree and no registry serves;
// anything a layouter places: a node or an edge.
package com.velnonex.research.layouter.interfaces;

public interface ObjectInterface {
}

// Stand-in for the designer's layouters (com.velnonex.research.layouter), which are not in the tree and no registry serves;
// a UML class diagram.
package com.velnonex.research.layouter.interfaces;

public interface UMLModelInterface extends ModelInterface {
}

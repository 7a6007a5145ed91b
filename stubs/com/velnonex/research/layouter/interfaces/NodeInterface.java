// Stand-in for the designer's layouters (com.velnonex.research.layouter), which are not in the tree and no registry serves;
// a node of a diagram: its size, its centre and the space kept around it.
package com.velnonex.research.layouter.interfaces;

import java.awt.Dimension;
import java.awt.Point;

public interface NodeInterface extends ObjectInterface {
    void setSize(int width, int height);
    Dimension getSize();
    String getText();
    void setPos(int centerX, int centerY);
    Point getPos();
    EdgeInterface getDockedTo();
    boolean isVirtualNode();
    int getPaddingX();
    int getPaddingY();
}

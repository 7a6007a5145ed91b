// Stand-in for the designer's layouters (com.velnonex.research.layouter), which are not in the tree and no registry serves;
// the base of an edge adapter: its ends are read and set through the adapted diagram.
package com.velnonex.research.layouter.interfaces;

public abstract class AbstractEdgeAdapter implements EdgeInterface {
    public abstract ObjectInterface getSourceInternal();
    public abstract void setSourceInternal(ObjectInterface source);
    public abstract ObjectInterface getTargetInternal();
    public abstract void setTargetInternal(ObjectInterface target);

    public ObjectInterface getSource() { return getSourceInternal(); }
    public void setSource(ObjectInterface source) { setSourceInternal(source); }
    public ObjectInterface getTarget() { return getTargetInternal(); }
    public void setTarget(ObjectInterface target) { setTargetInternal(target); }
}

package com.velnonex.ibis.configuration.workflowtool.designer;

/**
 * Listener for changes of a {@link DrawModel},
 * similar to the TreeModelListener of Swing.
 */
public interface DrawModelListener
{
    // public methods //

    public void drawElementAdded(DrawModel model, DrawElement element);


    /**
     * Counterpart of drawElementAdded for elements taken out of the model.
     */
    public void drawElementRemoved(DrawModel model, DrawElement element);


    public void drawElementUpdated(DrawModel model, DrawElement element);


    /**
     * Fired by DrawModel.changed() for changes not tied to one element.
     */
    public void modelChanged(DrawModel model);
}

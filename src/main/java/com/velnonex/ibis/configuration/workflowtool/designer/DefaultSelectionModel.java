/*
 * Keeps the selected draw elements in selection order and reports each change through the fire
 * methods of AbstractSelectionModel. Single adds and removes fire per-element events, while list
 * adds and removeAll fire one batched event. getAll hands out a copy, so callers cannot change the
 * selection directly.
 */
package com.velnonex.ibis.configuration.workflowtool.designer;

import java.util.ArrayList;
import java.util.List;

/**
 * The DefaultSelectionModel contains all selected draw elements.
 */
public class DefaultSelectionModel extends AbstractSelectionModel {


    /**
     * Order is insertion order; membership is checked with equals.
     */
    private ArrayList<DrawElement> selectionList;

    
    public DefaultSelectionModel() {
        super();
        selectionList = new ArrayList<DrawElement>();   
    }
   
    
    
    /**
     * @see com.velnonex.ibis.configuration.workflowtool.designer.SelectionModel#size()
     */
    @Override
    public int size() { 
        
        return selectionList.size();
    }

    @Override
    public boolean contains(Class drawElementClass) {
        
        if(selectionList != null && !selectionList.isEmpty()) {

            final int numberOfSelectedElements = selectionList.size();

            for(int i = 0; i < numberOfSelectedElements; i++) {
                // Compares the exact runtime class, so a subclass does not match. For example,
                // asking for DrawElement.class is false for any concrete element.
                if(selectionList.get(i).getClass().equals(drawElementClass)) {
                    return true;
                }
            }
        }
             
        return false;
    }

    @Override
    public boolean contains(DrawElement drawElement) {
        
        return selectionList.contains(drawElement);
    }
    
    
    @Override
    public boolean contains(ConnectionDrawElement connectionDrawElement) {

        // Returns false for any argument without looking at the selection.
        return false;
    }

    
    /**
     * @see com.velnonex.ibis.configuration.workflowtool.designer.SelectionModel#add(DrawElement)
     */
    @Override
    public void add(DrawElement drawElement) {
 
        // Null and already selected elements are skipped, so this path never duplicates an entry.
        if(drawElement != null && !contains(drawElement)) {
            
            add(drawElement, false);
        }     
    }

    /**
     * @see com.velnonex.ibis.configuration.workflowtool.designer.SelectionModel#add(DrawElement, boolean)
     */
    @Override
    public void add(DrawElement drawElement, boolean reset) {
        
        // With reset, the whole selection is cleared and its removal event fires before the add
        // event. This method itself does not check for null or duplicates.
        if(reset) {
            removeAll();
        }
        
        selectionList.add(drawElement);
        fireDrawElementAdded(drawElement);
    }
    
    
    @Override
    public void add(List<DrawElement> drawElements) {

        if(drawElements != null && !drawElements.isEmpty()) {
        
            // One added event carries only the elements that were new. It fires even when that
            // list ends up empty, but not for null or empty input.
            final ArrayList<DrawElement> addedDrawElements = new ArrayList<DrawElement>(drawElements.size());
            
            final int numberOfDrawElements = drawElements.size();
            DrawElement drawElementObject;
               
            for(int i = 0; i < numberOfDrawElements; i++) {
                
                drawElementObject = drawElements.get(i);
                
                if(!selectionList.contains(drawElementObject)) {
                    
                    selectionList.add(drawElementObject);
                    addedDrawElements.add(drawElementObject);
                }
            }
            
            fireDrawElementsAdded(addedDrawElements);
        }     
    }

        
    /**
     * @see com.velnonex.ibis.configuration.workflowtool.designer.SelectionModel#remove(DrawElement)
     */
    @Override
    public void remove(DrawElement drawElement) {
 
        // An element that is not selected produces no event.
        if(contains(drawElement)) {

            selectionList.remove(drawElement);
            fireDrawElementRemoved(drawElement);
        }
    }
    

    @Override
    public void removeAll() {
        
        // The snapshot is taken before clearing so listeners get the removed elements. The event
        // fires even when nothing was selected.
        ArrayList<DrawElement> removedDrawElements = new ArrayList<DrawElement>(selectionList.size());
        removedDrawElements.addAll(selectionList);
        
        selectionList.clear();
        fireDrawElementsRemoved(removedDrawElements);
    }
    

    /**
     * @see com.velnonex.ibis.configuration.workflowtool.designer.SelectionModel#getAll()
     */
    @Override
    public ArrayList<DrawElement> getAll() { 
        
        // Return a copy of the internal list
        return new ArrayList<DrawElement>(selectionList);
    }

}

/*
 * Iterates over a snapshot ArrayList copied from the given collection, so removing through this
 * iterator changes only the copy, never the source. It also returns itself as its Iterable, so it
 * can drive a for-each loop only once.
 */
package com.velnonex.ibis.configuration.workflowtool.links;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class WorkflowLinkDataIterator implements Iterator<WorkflowLinkData>,
        Iterable<WorkflowLinkData> {

    private ArrayList<WorkflowLinkData> list;
    private int index = 0;
    private boolean canRemove = false;
    
    public WorkflowLinkDataIterator(Collection<WorkflowLinkData> list) {
        this.list = new ArrayList<>(list);
    }
    
    @Override
    public boolean hasNext() {
        return (index < list.size());
    }
    
    @Override
    public WorkflowLinkData next() {
        if (index >= list.size()) {
            throw new NoSuchElementException();
        }
        canRemove = true;
        return list.get(index++);
    }

    /**
     * Moves the index back to the element last returned and deletes it, so the next call to next()
     * yields the element that followed. canRemove allows one removal per next().
     */
    @Override
    public void remove() {
        if (!canRemove) {
            throw new IllegalStateException();
        }
        canRemove = false;
        index--;
        list.remove(index);
    }

    @Override
    public Iterator<WorkflowLinkData> iterator() {
        return this;
    }
}

package com.velnonex.ibis.plugins.reflection.ui.dialogs.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * List model whose contents are replaced as a whole on each search.
 */
public class SearchListModel extends AbstractListModel
{
    private final List<Object> delegate = new ArrayList<Object>();

    public void addAll(Collection<Object> c)
    {
        // Clears first, so each search shows only its own results. Rows past the new end are
        // reported as removed, so the list drops a selection among them.
        int oldSize = delegate.size();
        delegate.clear();
        delegate.addAll(c);
        if (oldSize > delegate.size())
        {
            fireIntervalRemoved(this, delegate.size(), oldSize - 1);
        }
        fireContentsChanged(this, 0, delegate.size() - 1);
    }

    @Override
    public Object getElementAt(int index)
    {
        // Returns null for an empty list instead of throwing.
        if (delegate.isEmpty())
        {
            return null;
        }

        return delegate.get(index);
    }

    @Override
    public int getSize()
    {
        return delegate.size();
    }
}

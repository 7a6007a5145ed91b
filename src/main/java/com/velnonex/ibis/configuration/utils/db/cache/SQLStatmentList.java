package com.velnonex.ibis.configuration.utils.db.cache;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * ArrayList of SQL statements that skips a statement equal to the one before it and reports
 * changes to at most one ListDataListener.
 */
public class SQLStatmentList extends ArrayList<String>
{
  
  /**
   * {@link ListDataListener} of this user defined <code>ArrayList</code>.
   * 
   */
  private ListDataListener _listDataListener = null;

  /**
   * Basic constructor.
   * 
   */
  public SQLStatmentList()
  {
    super();
  }

  /**
   * Basic constructor.
   * 
   * @param c
   */
  public SQLStatmentList(final Collection<String> c)
  {
    super(c);
  }

  /**
   * Basic constructor.
   * 
   * @param initialCapacity
   */
  public SQLStatmentList(final int initialCapacity)
  {
    super(initialCapacity);
  }

  /**
   * Adds the statement unless it equals the last one in the list.
   * 
   * @param sqlStatement
   */
  @Override
  public boolean add(final String sqlStatement)
  {
    // Only the last entry is compared, so "A","B","A" keeps all three. A skipped duplicate still
    // returns true.
    if(!isEmpty())
    {
      final String lastStatement = this.get(this.size() - 1);
      if(lastStatement.equals(sqlStatement))
      {
        return true;
      }
    }
    
    boolean succes = super.add(sqlStatement);
    if (_listDataListener != null && succes)
    {
      // For the first element this reports the interval -1..0.
      final int index0 = this.size() - 2;
      final int index1 = this.size() - 1;
      ListDataEvent lde = new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, index0, index1);
      _listDataListener.intervalAdded(lde);
    }
    return succes;
  }

  /**
   * Add a {@link ListDataListener} to this {@link ArrayList}.
   * 
   * @param actionListener
   */
  public void addListDataListener(final ListDataListener actionListener)
  {
    // Only one listener is held, so a second call replaces the first.
    _listDataListener = actionListener;
  }

  /**
   * @see java.util.ArrayList#clear()
   */
  @Override
  public void clear()
  {
    // The size is read before super.clear(), which leaves it at 0.
    final int index0 = -1;
    final int index1 = this.size();
    super.clear();
    if (_listDataListener != null)
    {
      ListDataEvent lde = new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, index0, index1);
      _listDataListener.intervalRemoved(lde);
    }
  }

  /**
   * Get the {@link ListDataListener} of this list.
   * 
   * @return
   */
  public ListDataListener getListDataListener()
  {
    return _listDataListener;
  }

  /**
   * Removes the tupel at the specified position in this list. Shifts any
   * subsequent elements to the left (substracts one from their indices).
   * Returns the tupel that was removed from the list.
   * 
   * @param index
   * @return <code>String</code>
   */
  @Override
  public String remove(final int index)
  {
    String removed = super.remove(index);
    if (_listDataListener != null && removed != null)
    {
      final int index0 = index;
      final int index1 = index - 1;
      ListDataEvent lde = new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, index0, index1);
      _listDataListener.intervalRemoved(lde);
    }
    return removed;
  }

  /**
   * @see java.util.ArrayList#remove(java.lang.Object)
   */
  @Override
  public boolean remove(final Object o)
  {
    // The index is taken before removal, because indexOf cannot find o afterwards. An absent o
    // gives -1 here, but then no event is sent.
    final int index0 = indexOf(o) - 1;
    boolean removed = super.remove(o);
    if (_listDataListener != null && removed)
    {
      final int index1 = index0 - 1;
      ListDataEvent lde = new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, index0, index1);
      _listDataListener.intervalRemoved(lde);
    }
    return removed;
  }

  /**
   * Remove the {@link ListDataListener} of this list.
   * 
   */
  public void removeListDataListener()
  {
    this._listDataListener = null;
  }

}

/*
 * Holds the entries of a Swing list as XulListValue objects and tells registered ListDataListener
 * objects about each add, replace, remove and clear made through its own methods. Entries can be
 * saved as their view strings with getDataStrings and restored with setDataStrings, and can be
 * looked up by view text or by internal value.
 */
package com.velnonex.ibis.configuration.form;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class XulListModel implements ListModel {

  private ArrayList<XulListValue> _data = new ArrayList<XulListValue>();
  private ArrayList<ListDataListener> _listeners = new ArrayList<ListDataListener>();


  public int getSize() {
    return _data.size();
  }

  public Object getElementAt(int index) {
    return _data.get(index);
  }

  /**
   * Returns the live backing list; changes made through it fire no events, so listeners only learn
   * of changes made via addElement, setElementAt, removeElement and clear.
   */
  public ArrayList<XulListValue> getData() {
    return _data;
  }
  
  /**
   * returns a list of Strings containing the 
   * toString values.
   * 
   * useful for saving
   */
  public List<String> getDataStrings(){
	  ArrayList<String> list = new ArrayList<String>();
	  for(XulListValue v:_data){
		  list.add(v.toString());
	  }
	  return list;
  }

  /**
   * Appends one entry per string without clearing first, and each entry fires its own added event;
   * every new entry uses the string as both view and value.
   */
  public void setDataStrings(List<String> strings) {
	  for(String s:strings){
		  addElement(new XulListValue(s));
	  }
  }

  public int getSelectionCount(){
    int selected = 0;
    for(XulListValue value:_data){
      if(value.isSelected()){
        selected++;
      }
    }
    return selected;
  }

  /**
   * adds an element to the data list and also fires 
   * an interval added event
   * @param item
   */
  public void addElement(XulListValue item){
    _data.add(item);
    // The new entry sits at the end, so the event covers the single index size - 1, e.g. index 2
    // for the third entry.
    fireIntervalAdded(new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, getSize() -1, getSize() -1));
  }

  public void setElementAt(int index, XulListValue item){
    _data.set(index, item);
    fireContentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, index , index));
  }

  public void removeElement(int index){
    _data.remove(index);
    fireIntervalRemoved(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, index, index));
  }

  public void clear(){
    int last = _data.size() -1;
    // Clamps the last index to 0 so the removed range is never negative, e.g. clearing an empty
    // list still reports the range 0 to 0.
    last = last < 0?0:last;
    _data.clear();
    fireIntervalRemoved(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, 0, last));
  }

  /**
   * checks if this values string representation
   * is already in the model
   * @param value
   * @return
   */
  public boolean containsInView(String value){
    for(XulListValue v:_data){
      if(v.toString().equals(value))return true;
    }
    return false;
  }

  /**
   * like #containsInView(String value) but checks
   * the internal value of the model
   * @param value
   * @return
   */
  public boolean containsInData(String value){
    for(XulListValue v:_data){
      if(v.getValue().equals(value))return true;
    }
    return false;
  }

  public void addListDataListener(ListDataListener l) {
    _listeners.add(l);
  }

  public void removeListDataListener(ListDataListener l) {
    _listeners.remove(l);
  }

  private void fireContentsChanged(ListDataEvent e){
    for(ListDataListener l:_listeners){
      l.contentsChanged(e);
    }
  }

  private void fireIntervalAdded(ListDataEvent e){
    for(ListDataListener l:_listeners){
      l.intervalAdded(e);
    }
  }

  private void fireIntervalRemoved(ListDataEvent e){
    for(ListDataListener l:_listeners){
      l.intervalRemoved(e);
    }
  }

}

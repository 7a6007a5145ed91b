package com.velnonex.ibis.configuration.form;

public class XulListValue{

  private String _view;
  private String _value;
  private boolean _selected;

  /**
   * maps a String (that will be also the the view representation)
   * on a XulListValue object
   * @param view
   */
  public XulListValue(String view){
    _view = view;
  }

  /**
   * creates a new XulListValue and uses @param view for the view
   * and @param value as the internal value of this entry
   * @param view
   * @param value
   */
  public XulListValue(String view, String value){
    this(view);
    _value = value;
  }

  @Override
  public String toString() {
    return _view;
  }

  /**
   * returns the internal value of this entry
   * @return internal value
   */
  public String getValue(){
    // Without a separate value, the view string serves as the internal value.
    return _value!=null?_value:_view;
  }

  /**
   * @return if this entry has a separate internal value or not
   */
  public boolean isValue(){
    return _value!=null;
  }



  public boolean isSelected(){
    return _selected;
  }

  public void setSelected(boolean value){
    _selected = value;
  }


  @Override
  public boolean equals(Object obj) {
    // Equality goes by getValue(), which falls back to the view string. A plain String counts as
    // equal when it matches that value.
    if(obj == null){
      return false;
    }
    if(obj instanceof String){
      return getValue().equals(obj);
    }else if(obj instanceof XulListValue){
      return getValue().equals(((XulListValue) obj).getValue());
    }else{
      // Comparing against any type other than String or XulListValue throws instead of returning
      // false.
      throw new RuntimeException(obj.getClass().getName() + " not supported!");
    }
  }

  @Override
  public int hashCode() {
    //always use the value of this object regarding if the
    //value is set in the view field
    return getValue().hashCode();
  }
}

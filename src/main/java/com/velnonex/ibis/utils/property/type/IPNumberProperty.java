package com.velnonex.ibis.utils.property.type;

import java.net.InetAddress;

/**
 * defines a String Property which represents an IP Address <br>
 * the value can be resolved to an {@link InetAddress}
 */
public class IPNumberProperty extends DefaultStringProperty
{
  private static final long serialVersionUID = 1L;
  
  public IPNumberProperty()
  {
    // The type is this class itself rather than String.
    this.setType(IPNumberProperty.class);
    this.setCategory("IPNumber");
  }

  public IPNumberProperty(String propertyName)
  {
    this();
    setName(propertyName);
  }
  
  /** C'Tor receiving property name and property value
   * @param propertyName
   * @param propertyValue
   *  */
  public IPNumberProperty(String propertyName, String propertyValue)
  {
    this(propertyName);
    // A null value is never passed to setValue, so the value stays unset.
    if(propertyValue != null)
      this.setValue(propertyValue);
  }
  
  public IPNumberProperty(String propertyName, String propertyValue, String displayName)
  {
    this(propertyName, propertyValue);
    setDisplayName(displayName);
  }
  
  
  public InetAddress getInetAddress()
  {
    if(getValue() == null)
    {
      return null;
    }
    else {
      try
      {
        // getByName may resolve a host name over the network. Any failure returns null, and so
        // does a null value.
        return InetAddress.getByName(getStringValue());
      } catch (Exception ex )
      {
        return null;
      }
    }
  }
}

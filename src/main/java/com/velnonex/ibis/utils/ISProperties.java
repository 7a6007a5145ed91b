package com.velnonex.ibis.utils;

import com.velnonex.ibis.utils.property.IBISPropertyNameFilter;
import com.velnonex.ibis.utils.property.type.IBISProperty;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Properties;

/**
 * Properties for IBIS nodes
 */
public interface ISProperties {

  /**
   * set the file name
   * @param pName path to file
   */
  public void setFileName(String pName);

  /**
   * @return the file name of the properties
   */
  public String getFileName();

  /**
   * @param inputStream handle to read from
   */
  public void read(InputStream inputStream);

  /**
   * @param inputStream handle to read from
   * @param filter to read only subset
   */
  public void read(InputStream inputStream, IBISPropertyNameFilter filter);

  /**
   * @param outputStream handle to write to
   */
  public void save(OutputStream outputStream);

  /**
   * @param pName name of property
   * @return value
   */
  public String getProperty(String pName);

  /**
   * @param pName name of property
   * @param pDefault default value
   * @return value
   */
  public String getProperty(String pName, String pDefault);

  /**
   * @param pName name of property
   * @param pValue value
   */
  public void setProperty(String pName, String pValue);

  /**
   * @param pName name of property
   * @param pValue value
   * @param pType type of property
   */
  public void setProperty(String pName, String pValue, String pType);

  /**
   * @param pProperty add a new property
   */
  public void setProperty(IBISProperty pProperty);

  /**
   * @param pName name of property
   * @return the property value
   */
  public String removeProperty(String pName);

	/**
	 * @param propertyName name of property
	 * @return <code>true</code> if property is contained
	 */
	public boolean containsProperty(String propertyName);
	
	/**
	 * @param pName of property
	 * @return the type of the property
	 */
	public String getType(String pName);

  /**
   * @return the name of the properties
   */
  public Collection<String> getPropertyNames();
  
  /**
   *  @return properties as Java Properties object
   */
  public Properties toProperties();

}

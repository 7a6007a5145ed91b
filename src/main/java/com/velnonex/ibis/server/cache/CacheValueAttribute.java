/*
 * Name and value string pair attached to cache values, serializable and mapped by JAXB to an
 * element whose name attribute holds the name and whose text holds the value. The public
 * constructor rejects an unset name and a null value, so equals and hashCode can dereference both
 * fields without null checks; only instances built through the protected constructor skip those
 * checks.
 */
package com.velnonex.ibis.server.cache;

import com.velnonex.ibis.utils.StringUtil;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
public class CacheValueAttribute implements Serializable {

  @XmlAttribute(name = "name")
  private String name;
  @XmlValue
  private String value;

  /**
   * Only needed by JAXB.
   */
  protected CacheValueAttribute() {
    super();
  }

  public CacheValueAttribute(String name, String value) {
    super();
    if (StringUtil.isNotSet(name)) {
      throw new IllegalArgumentException("Name must be set");
    }
    if (value == null) {
      throw new NullPointerException("Null values are not permitted");
    }
    this.name = name;
    this.value = value;
  }

  /**
   * Factory method that creates a CacheValueAttribute suitable for indexing.
   *
   * @param name
   * @param value
   * @return
   */
  public static CacheValueAttribute indexAttribute(String name, String value) {
    return new CacheValueAttribute(name, value);
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  @Override
  public boolean equals(Object obj) {
    return obj != null && obj instanceof CacheValueAttribute
        && name.equals(((CacheValueAttribute) obj).name)
        && value.equals(((CacheValueAttribute) obj).value);
  }

  @Override
  public String toString() {
    return "CacheValueAttribute{name='"+name+"', value='"+value+"'}";
  }

  @Override
  public int hashCode() {
    // Both fields feed the hash so equal attributes hash alike; for example, name and value hashes
    // 1 and 2 give (23*42+1)*42+2 = 40616.
    int result = 23;
    result = 42*result + name.hashCode();
    result = 42*result + value.hashCode();
    return result;
  }
}

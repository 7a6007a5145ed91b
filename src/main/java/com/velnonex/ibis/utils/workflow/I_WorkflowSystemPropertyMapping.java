package com.velnonex.ibis.utils.workflow;

import com.velnonex.ibis.utils.VelnonexException;

import java.util.Map;

/**
 * maps different types of context variables to the workflow system properties
 */
public interface I_WorkflowSystemPropertyMapping {

  /**
   * all possible types of source which might be assigned
   */
  public static final String TYPE_WF_SYSTEM = "P"; //$NON-NLS-1$
  /**
   * Each source type is a one-letter code: P, D, M or N. getType and setType carry only this code,
   * so the letters must stay distinct.
   */
  public static final String TYPE_DATA_STREAM = "D"; //$NON-NLS-1$
  public static final String TYPE_MODULE_PROPERTY = "M"; //$NON-NLS-1$
  public static final String TYPE_NAMESPACE_MAP = "N"; //$NON-NLS-1$

  /**
   * name of the property value, in which the information
   * about the namespace definitions is stored. This is needed because
   * namespace definitions do not have a name-value map like other
   * system properties, and not even a dedicated data field in the
   * record.
   */
  public static final String SYSTEM_NAMESPACES_MAP_PROPERTY = "is_system_namespacesMap"; //$NON-NLS-1$

  public String getType();
  public String getValue();
  public String getComment();
  public String getSystemPropertyName();
  public Map <String, String> getNamespaces();
  public boolean isSystemPropertySet();
  public boolean isRemoveVariable();

  /**
   * Only setType, setValue and setComment declare VelnonexException. The other setters declare none.
   */
  public void setType(String sourcePropertyType) throws VelnonexException;
  public void setValue(String sourcePropertyValue) throws VelnonexException;
  public void setComment(String sourcePropertyComment) throws VelnonexException;
  public void setSystemPropertyName(String systemPropertyName);
  public void setNamespaces(Map <String, String> namespaceAliases);
  public void setRemoveVariable(boolean removeVariable);
}

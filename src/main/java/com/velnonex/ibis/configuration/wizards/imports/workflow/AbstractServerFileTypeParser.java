/*
 * Splits a "###"-delimited file-type string into fields and records them for subclasses. The first
 * field goes to the subclass's parseType, and the second is kept as the client UID when it starts
 * with "Toolset@". Each later field is matched against the subclass's key prefixes and stored as a
 * key/value pair, and fields that match nothing go to parseUnknownValue. toString writes the
 * stored pairs back as "###" plus key plus value, in the order getParameterKeys returns.
 */
package com.velnonex.ibis.configuration.wizards.imports.workflow;

import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractServerFileTypeParser
{
  protected static final String DELIMITER = "###";
  private final Map<String, String> parameterMap = new HashMap<String, String>();
  private ClientUID clientUID;

  protected void parse(String fileType)
  {
    final List<String> list = StringUtil.explode(DELIMITER, fileType);

    // The string must yield at least two fields, because index 1 is read unconditionally.
    parseType(list.get(0));
    parseClientUID(list.get(1));
    for (int i = 2; i < list.size(); i++)
    {
      final String item = list.get(i);
      parseItem(item);
    }
  }

  private void parseClientUID(String item)
  {
    if (item.startsWith("Toolset@"))
    {
      setClientUID(item);
    }
    else
    {
      parseUnknownValue(item);
    }
  }

  protected void parseItem(String item)
  {
    final List<String> keyList = getParameterKeys();
    final String[] keys = StringUtil.convertStringArray(keyList);

    if (StringUtil.startsWithOneOf(item, keys))
    {
      // The first key in list order that prefixes the item wins, and the rest of the item is the
      // value, so "unlockDiagramAndModulestrue" gives the key "unlockDiagramAndModules" and the
      // value "true".
      final String key = getItemItStartsWith(item, keys);
      final String value = item.substring(key.length());
      setParameter(key, value);
    }
    else
    {
      parseUnknownValue(item);
    }

  }

  private String getItemItStartsWith(String item, String[] keys)
  {
    for (String key : keys)
    {
      if (item.startsWith(key))
      {
        return key;
      }
    }
    return "";
  }

  protected abstract void parseType(String item);

  protected abstract void parseUnknownValue(String unknownItem);

  protected abstract List<String> getParameterKeys();

  protected void setParameter(String key, String value)
  {
    // A later field with the same key overwrites the earlier value.
    parameterMap.put(key, value);
  }

  public String getParameterValue(String parameterKey)
  {
    return getParameterValue(parameterKey, "");
  }

  /**
   * An absent key yields the default, which the public overload fixes as the empty string.
   */
  private String getParameterValue(String parameterKey, String defaultValue)
  {
    if (parameterMap.containsKey(parameterKey))
    {
      return parameterMap.get(parameterKey);
    }
    return defaultValue;
  }

  private void setClientUID(String clientUIDAsString)
  {
    clientUID = ClientUID.stringToClientUID(clientUIDAsString);
  }

  public ClientUID getClientUID()
  {
    return clientUID;
  }

  @Override
  public String toString()
  {
    final StringBuilder builder = new StringBuilder();
    final List<String> keys = getParameterKeys();
    for (String key : keys)
    {
      // A key that was never parsed or set gives null here, which StringBuilder appends as the
      // text "null".
      final String value = parameterMap.get(key);
      builder.append(DELIMITER);
      builder.append(key);
      builder.append(value);
    }
    return builder.toString();
  }
}

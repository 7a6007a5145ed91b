/*
 * Holds what the validator factory needs for one break point: the break point itself, the modules
 * before and after it (used as fallback sources for schemas) and the tag name passed on to schema
 * loading and comparison.
 */
package com.velnonex.ibis.server.unittest.validation;

import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.unittest.model.UnitTestBreakPoint;

public class UnitTestValidatorConfiguration
{

  private UnitTestBreakPoint breakPoint;
  private GlobalModuleData fromModule;
  private GlobalModuleData toModule;
  private String tagName;

  public UnitTestBreakPoint getBreakPoint()
  {
    return breakPoint;
  }

  public void setBreakPoint(final UnitTestBreakPoint breakPoint)
  {
    this.breakPoint = breakPoint;
  }

  public GlobalModuleData getFromModule()
  {
    return fromModule;
  }

  public void setFromModule(final GlobalModuleData fromModule)
  {
    this.fromModule = fromModule;
  }

  public GlobalModuleData getToModule()
  {
    return toModule;
  }

  public void setToModule(final GlobalModuleData toModule)
  {
    this.toModule = toModule;
  }

  public String getTagName()
  {
    return tagName;
  }

  public void setTagName(final String tagName)
  {
    this.tagName = tagName;
  }

  public boolean isBreakPointNotConfigured()
  {
    // Checking for null first keeps isConfigured() from being called on a missing break point.
    return getBreakPoint() == null || !getBreakPoint().isConfigured();
  }

}

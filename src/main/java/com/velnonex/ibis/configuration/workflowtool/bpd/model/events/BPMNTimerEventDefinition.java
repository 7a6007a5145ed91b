package com.velnonex.ibis.configuration.workflowtool.bpd.model.events;

import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

/**
 * Holds the three timer variants. The setters keep at most one set, but the map constructor loads
 * all three as stored.
 */
public class BPMNTimerEventDefinition extends BPMNEventDefinition {

  /**
   * A specific date defining when the Event has to be triggered.
   */
  private String timeDate;

  /**
   * A time cycle defining when the Event can be triggered.
   */
  private String timeCycle;

  /**
   * A time duration defining when the Event has to be triggered.
   */
  private String timeDuration;

  public BPMNTimerEventDefinition() {

  }

  public BPMNTimerEventDefinition(MapProperty properties, String propertyNameOfTimerEventDefinition) {
    // If the named property is absent, all three values stay null.
    if (existsProperty(propertyNameOfTimerEventDefinition, properties)) {
      // The stored property must be a MapProperty. Any other type throws ClassCastException here.
      MapProperty timerEventDefinitionProperty =
          (MapProperty) properties.get(propertyNameOfTimerEventDefinition);

      this.timeDate = getStringPropertyValue("TimeDate", timerEventDefinitionProperty, null);
      this.timeCycle = getStringPropertyValue("TimeCycle", timerEventDefinitionProperty, null);
      this.timeDuration = getStringPropertyValue("TimeDuration", timerEventDefinitionProperty, null);
    }
  }

  public MapProperty asMapProperty(String propertyNameOfTimerEventDefinition) {
    MapProperty result = new MapProperty(propertyNameOfTimerEventDefinition);

    // All three keys are written every time, including unset values as null, so reading them back
    // restores the same state.
    result.setProperty(new StringProperty("TimeDate", timeDate));
    result.setProperty(new StringProperty("TimeCycle", timeCycle));
    result.setProperty(new StringProperty("TimeDuration", timeDuration));

    return result;
  }

  public boolean usesTimeDate() {
    return StringUtil.isSet(timeDate);
  }

  public String getTimeDate() {
    return timeDate;
  }

  /**
   * A specific date defining when the Event has to be triggered.
   * Clears the time cycle and the time duration.
   */
  public void setTimeDate(String timeDate) {
    this.timeDate = timeDate;
    this.timeCycle = null;
    this.timeDuration = null;
  }

  public boolean usesTimeCycle() {
    return StringUtil.isSet(timeCycle);
  }

  public String getTimeCycle() {
    return timeCycle;
  }

  /**
   * A time cycle defining when the Event can be triggered.
   * Clears the time date and the time duration.
   */
  public void setTimeCycle(String timeCycle) {
    this.timeDate = null;
    this.timeCycle = timeCycle;
    this.timeDuration = null;
  }

  public boolean usesTimeDuration() {
    return StringUtil.isSet(timeDuration);
  }

  public String getTimeDuration() {
    return timeDuration;
  }

  /**
   * A time duration defining when the Event has to be triggered.
   * Clears the time date and the time cycle.
   */
  public void setTimeDuration(String timeDuration) {
    this.timeDate = null;
    this.timeCycle = null;
    this.timeDuration = timeDuration;
  }
}

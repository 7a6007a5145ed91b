/*
 * Defines a fixed set of named process states, each a single shared instance, and maps them from
 * text or integer codes and onto small colored SVG icons. Lookups return the shared constants, so
 * callers can compare states with ==, and readResolve keeps that true after deserialization.
 * Unknown text or codes give a null state, and the finished state has no icon.
 */
package com.velnonex.ibis.configuration.workflowtool;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class ProcessStatus implements Serializable
{

  public static SvgPainter PROCESSING_PAINTER = SvgUtil
      .createSvgPainter("12x12/colored/circle_green_12.svg");
  public static SvgPainter ERROR_PAINTER = SvgUtil
      .createSvgPainter("12x12/colored/circle_red_12.svg");
  public static SvgPainter WAITING_PAINTER = SvgUtil
      .createSvgPainter("12x12/colored/circle_yellow_12.svg");
  public static SvgPainter RETRY_PAINTER = SvgUtil
      .createSvgPainter("12x12/colored/circle_blue_12.svg");

  public static ProcessStatus PROCESSING = new ProcessStatus("Processing");
  public static ProcessStatus RETRY = new ProcessStatus("Retry");
  public static ProcessStatus WAITING = new ProcessStatus("Waiting");
  public static ProcessStatus ERROR = new ProcessStatus("Error");
  public static ProcessStatus FINISHED = new ProcessStatus("Finished");

  private String status;

  /**
   * Private, so the five constants below are the only instances made in this code; the id is the
   * text that toString returns and that equals and hashCode use.
   */
  private ProcessStatus(String id) {
    status = id;
  }

  /**
   * Compares by identity against the constants, so FINISHED and any other instance fall through to
   * null; callers must cope with a missing icon.
   */
  public SvgPainter getImage() {
    if (this == PROCESSING) {
      return PROCESSING_PAINTER;
    }
    else if (this == RETRY) {
      return RETRY_PAINTER;
    }
    else if (this == WAITING) {
      return WAITING_PAINTER;
    }
    else if (this == ERROR) {
      return ERROR_PAINTER;
    }

    return null;
  }

  @Override
  public boolean equals(Object obj) {
    return this == obj || (obj instanceof ProcessStatus && status.equals(((ProcessStatus) obj).status));
  }

  @Override
  public int hashCode() {
    return status.hashCode();
  }

  @Override
  public String toString() {
    return status;
  }

  /**
   * Java serialization calls this after reading an object and uses the returned constant instead,
   * so the identity checks in getImage keep working for deserialized states.
   */
  private Object readResolve() throws ObjectStreamException {
    return getProcessStatus(status);
  }

  /**
   * Matching is exact and case-sensitive, so "processing" returns null, as do null, empty or
   * unmatched text.
   */
  public static ProcessStatus getProcessStatus(String value) {
    if (StringUtils.isNotEmpty(value)) {
      if (value.equals("Processing")) {
        return PROCESSING;
      }
      else if (value.equals("Retry")) {
        return RETRY;
      }
      else if (value.equals("Waiting")) {
        return WAITING;
      }
      else if (isErrorStatus(value)) {
        return ERROR;
      }
      else if (value.equals("Finished")) {
        return FINISHED;
      }
    }
    return null;
  }

  /**
   * Accepts the literal "Error" or the text BasePanel returns for the key "Monitorfalse"; both map
   * to ERROR.
   */
  private static boolean isErrorStatus(String value) {
    if (value.equals("Error")) {
      return true;
    }
    return value.equals(BasePanel.getLangString("Monitorfalse"));
  }

  /**
   * Maps integer codes: 3 to PROCESSING, 11 to RETRY, 1 to WAITING, 4 to ERROR and 2 to FINISHED;
   * any other value, including 0, returns null.
   */
  public static ProcessStatus getProcessStatus(int value) {
    if (value == 3) {
      return PROCESSING;
    }
    else if (value == 11) {
      return RETRY;
    }
    else if (value == 1) {
      return WAITING;
    }
    else if (value == 4) {
      return ERROR;
    }
    else if (value == 2) {
      return FINISHED;
    }

    return null;
  }

}

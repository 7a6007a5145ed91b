package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.utils.options.WorkbenchOptions;
import com.velnonex.ibis.utils.property.type.SelectProperty;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.Timer;
import javax.swing.ToolTipManager;

/**
 * Status-line label for the local client clock, reformatted every second while visible.
 */
public class InfoComponentToolset extends IBISJLabel {

  private static final int EVERY_SECOND = 1000; // in millis

  private final Timer timer;

  public InfoComponentToolset() {
    setText(getInfoLabel());
    // Takes the current time on every tick; no state is kept between ticks.
    timer = new Timer(EVERY_SECOND, (e) -> {
      setText(getInfoLabel());
    });
    ToolTipManager.sharedInstance().registerComponent(this);
  }

  private String getInfoLabel() {
    // Same format option as the server clock label, defaulting to HH:mm:ss.
    SelectProperty serverTimeFormat = (SelectProperty)WorkSpace.getProperty(WorkbenchOptions.ShowServerTimeFormatInStatusLine);
    String timeFormat =
        serverTimeFormat.getStringValue() != null ?
            serverTimeFormat.getStringValue() : "HH:mm:ss";
    SimpleDateFormat dateFormat = new SimpleDateFormat(timeFormat, Locale.getDefault());
    dateFormat.setTimeZone(Calendar.getInstance().getTimeZone());
    String result = dateFormat.format(Calendar.getInstance().getTime());
    return " " + result + " ";
  }

  @Override
  public String getToolTipText(MouseEvent event) {
    // Despite the variable name, this is the client's default calendar and time zone.
    Calendar serverCalendar = Calendar.getInstance();
    return "<html>"
        + "<b>" + BasePanel.getLangString("ToolsetTitle-velnonex") + "</b>"
        + "<br/>"
        + serverCalendar.getTimeZone().getDisplayName()
        + " (" + serverCalendar.getTimeZone().getID() + ")"
        + "</html>";
  }

  @Override
  public Point getToolTipLocation(MouseEvent event) {
    // Places the tooltip 30 pixels above the label's top edge.
    return new Point(0, -30);
  }

  @Override
  public void setVisible(boolean visible) {
    super.setVisible(visible);
    if (visible) {
      startTimer();
    } else {
      stopTimer();
    }
  }

  private void startTimer() {
    if (!timer.isRunning()) {
      timer.start();
    }
  }

  private void stopTimer() {
    if (timer.isRunning()) {
      timer.stop();
    }
  }
}

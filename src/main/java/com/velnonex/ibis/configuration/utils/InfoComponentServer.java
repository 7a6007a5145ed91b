package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.utils.options.WorkbenchOptions;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.SelectProperty;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Status-line label for the server clock. It syncs once from the server and then advances a local
 * calendar on each timer tick instead of querying every second.
 */
public class InfoComponentServer extends IBISJLabel {
  private static final IBISTracer Tracer = IBISTracer.getTracer(InfoComponentServer.class);

  private static final int ONE_SECOND = 1000; // in millis
  private static final int ONE_HOUR = 60 * 60 * ONE_SECOND; // in millis

  private long lastSyncTimestamp;  // in millis
  private long lastUpdateTimeInMillis;

  private Calendar serverCalendar;

  private final Timer timer;

  public InfoComponentServer() {
    setText(getInfoLabel());
    // Ticks once per second on the Swing event thread and only runs while the label is visible
    // (see setVisible).
    timer = new Timer(ONE_SECOND, (e) -> {
      updateTimeLabel();
    });
    addMouseListener(new MouseAdapter() {

      @Override
      public void mousePressed(MouseEvent event) {
        // A left-button double click forces an immediate resync.
        if (SwingUtilities.isLeftMouseButton(event) && event.getClickCount() > 1) {
          synchronize();
        }
      }
    });
    ToolTipManager.sharedInstance().registerComponent(this);
  }

  private void updateTimeLabel() {
    // For safety reason, define a timeout. After 1 hour we assume
    // that a server sync is necessary.
    if (System.currentTimeMillis() - lastSyncTimestamp > ONE_HOUR) {
      // Dropping the calendar makes the branch below resynchronize.
      serverCalendar = null;
    }
    if (serverCalendar == null) {
      // If the server cannot be reached, serverCalendar stays null, so this retries on every tick
      // and the label shows the placeholder.
      synchronize();
    } else {
      // Advance by the real time since the last tick, not the nominal second, so late timer events
      // don't make the clock lag. For example, a tick delivered 1300 ms after the previous one
      // adds 1300. One second is used only before any tick has been recorded.
      long addTimeInMillis = ONE_SECOND;
      if (lastUpdateTimeInMillis > 0) {
        addTimeInMillis = System.currentTimeMillis() - lastUpdateTimeInMillis;
      }
      serverCalendar.setTimeInMillis(serverCalendar.getTimeInMillis() + addTimeInMillis);
    }
    // Recorded after both branches so the next tick measures from here.
    lastUpdateTimeInMillis = System.currentTimeMillis();
    setText(getInfoLabel());
  }

  private String getInfoLabel() {
    if (serverCalendar != null) {
      // The pattern comes from the workbench option and falls back to HH:mm:ss when unset.
      SelectProperty serverTimeFormat = (SelectProperty)WorkSpace.getProperty(WorkbenchOptions.ShowServerTimeFormatInStatusLine);
      String timeFormat =
          serverTimeFormat.getStringValue() != null ?
              serverTimeFormat.getStringValue() : "HH:mm:ss";
      SimpleDateFormat dateFormat =
          new SimpleDateFormat(timeFormat, Locale.getDefault());
      // Formatted in the server's time zone, not the client's.
      dateFormat.setTimeZone(serverCalendar.getTimeZone());
      return " " + dateFormat.format(serverCalendar.getTime()) + " ";
    } else {
      // Placeholder while no server time is known.
      return " --:--:-- ";
    }
  }

  @Override
  public String getToolTipText(MouseEvent event) {
    StringBuilder tooltip = new StringBuilder();
    tooltip.append("<html>");
    tooltip.append("<b>");
    tooltip.append(BasePanel.getLangString("ProcessEngineTitle"));
    tooltip.append("</b>");
    if (serverCalendar != null) {
      tooltip.append("<br/>");
      tooltip.append(serverCalendar.getTimeZone().getDisplayName()).
      append(" (").append(serverCalendar.getTimeZone().getID()).append(")");
    }
    tooltip.append("</html>");
    return tooltip.toString();
  }

  @Override
  public Point getToolTipLocation(MouseEvent event) {
    // Places the tooltip 30 pixels above the label's top edge.
    return new Point(0, -30);
  }

  private void synchronize() {
    // Stamped before the request, even if it fails, so the one-hour timeout counts from the
    // attempt.
    lastSyncTimestamp = System.currentTimeMillis();
    ServerSystemInformation info = ServerSystemInformation.getCurrent();
    if (info != null) {
      TimeZone serverTimeZone = TimeZone.getTimeZone(info.getTimeZoneId());
      Locale serverLocale =
          new Locale(info.getLanguage(), info.getCountry(), info.getVariant());
      // Uses the server's zone and locale, not the client defaults.
      serverCalendar = Calendar.getInstance(serverTimeZone, serverLocale);
      serverCalendar.setTimeInMillis(info.getCurrentTimeMillis());
    }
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

  /**
   * Snapshot of server time, locale and memory, parsed from the reply to "get_server_system_info".
   */
  private static class ServerSystemInformation {
    private long currentTimeMillis;
    private String timeZoneId;
    private String language;
    private String country;
    private String variant;
    private long freeMemory;
    private long totalMemory;

    public static ServerSystemInformation getCurrent() {
      // measure the request duration to correct the reported server time
      long startTime = System.currentTimeMillis();
      I_IBISClientInterface client =
          IBISClient.getBlockingInstanceIgnoreConnectionErrors();
      if (client != null) {
        try {
          String serverSystemInfoString =
              client.getObject(CurrentUser.getName(), "", "get_server_system_info");
          Document serverSystemInfo =
              XmlUtil.getDocument(serverSystemInfoString.getBytes(ServerConfiguration.getServerEncoding()));
          Element timeElement =
              (Element)serverSystemInfo.selectSingleNode("/SystemInfo/Time");
          ServerSystemInformation serverSystemInformation = new ServerSystemInformation();
          serverSystemInformation.timeZoneId = timeElement.attributeValue("timeZoneId");
          serverSystemInformation.language = timeElement.attributeValue("language");
          serverSystemInformation.country = timeElement.attributeValue("country");
          serverSystemInformation.variant = timeElement.attributeValue("variant");
          // Adds the whole request duration to the reported time. For example, reported 1,000,000
          // with a 200 ms request gives 1,000,200.
          serverSystemInformation.currentTimeMillis = Long.parseLong(timeElement.attributeValue("currentTimeMillis"))
              + (System.currentTimeMillis() - startTime);
          Element memoryElement =
              (Element)serverSystemInfo.selectSingleNode("/SystemInfo/Memory");
          serverSystemInformation.freeMemory = Long.parseLong(memoryElement.attributeValue("free"));
          serverSystemInformation.totalMemory = Long.parseLong(memoryElement.attributeValue("total"));
          return serverSystemInformation;
        } catch (Exception ex) {
          // Any failure is logged and yields null: a client error, a missing Time or Memory
          // element, or an unparsable number.
          Tracer.error("Could not get the server system infos.", ex);
        }
      }
      // Also null when no client instance is available.
      return null;
    }

    public long getCurrentTimeMillis() {
      return currentTimeMillis;
    }

    public String getTimeZoneId() {
      return timeZoneId;
    }

    public String getLanguage() {
      return language;
    }

    public String getCountry() {
      return country;
    }

    public String getVariant() {
      return variant;
    }

    public long getFreeMemory() {
      return freeMemory;
    }

    public long getTotalMemory() {
      return totalMemory;
    }
  }
}

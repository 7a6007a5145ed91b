package com.velnonex.ibis.servlets;

import com.velnonex.ibis.utils.ServerConfiguration;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton holding the current reasons for this node's maintenance mode, at most one per cause
 * type.
 */
public enum StatusMaintenanceModeRootCauseHelper {

  INSTANCE;

  public enum MaintenanceModeRootCauseTypes {
    HDD, MEMORY, LICENSE, FILE_READ, UNKNOWN;
  }

  /**
   * Represents one single cause for a node entering the maintenance mode.
   * 
   * Root Causes don't have to be localized. {@link #getLocalizedMessage(Locale)} default implementation forwards to
   * {@link #getMessage()}.
   *
   * @param <T> The type of currentValue/Threshold.
   */
  public interface MaintenanceModeRootCause<T> {

    /**
     * "%%" prints a literal percent sign, and each %s takes the value's toString(). For example,
     * 93 and 90 give "Current usage: 93%; threshold at: 90%".
     */
    public static final String PERCENT_MESSAGE_FORMAT = "Current usage: %s%%; threshold at: %s%%";
    public static final String BYTE_MESSAGE_FORMAT = "Current usage: %s; threshold at: %s";
    public static final String EXPIRATION_MESSAGE_FORMAT = "Date/time of verification: %s; date/time of expiration: %s";
    public static final String FILE_READ = "Files/Folders are in read only mode";
    public static final String UNKNOWN =
        "Root cause unknown: either previous root cause(s) not applicable anymore, or maintenance mode set manually (via CLI, workbench or configuration files).";

    /**
     * @return Message to display. Might span multiple lines.
     */
    String getMessage();

    /**
     * Gets the current value which represents maintenance mode being enabled.
     * 
     * @return The current value.
     */
    T getCurrentValue();

    /**
     * Gets the threshold at which point maintenance mode should be enabled.
     * 
     * @return The threshold
     */
    T getThreshold();

    /**
     * @return the type of the root cause, see {@link MaintenanceModeRootCauseTypes}.
     */
    MaintenanceModeRootCauseTypes getType();

    /**
     * Gets the message in the given language.
     * 
     * @param locale The locale, if possible of the requesting user.
     * @return The message in specified locale. Might span multiple lines.
     */
    default String getLocalizedMessage(Locale locale) {
      return getMessage();
    }
  }

  public static abstract class AbstractMaintenanceRootCause<T> implements MaintenanceModeRootCause<T> {

    protected MaintenanceModeRootCauseTypes type;
    protected T currentValue;
    protected T threshold;

    public AbstractMaintenanceRootCause(MaintenanceModeRootCauseTypes type, T currentUsage, T threshold) {
      super();
      this.type = type;
      this.currentValue = currentUsage;
      this.threshold = threshold;
    }

    public T getCurrentValue() {
      return this.currentValue;
    }

    public T getThreshold() {
      return this.threshold;
    }

    public MaintenanceModeRootCauseTypes getType() {
      return this.type;
    }

  }


  public static class MaintenanceModeRootCauseFactory {
    /**
     * UNKNOWN and FILE_READ ignore the given values and store the string "n/a" for both, whatever
     * T is. HDD and MEMORY share the default branch.
     */
    public static <T> MaintenanceModeRootCause<T> newInstance(final MaintenanceModeRootCauseTypes type, T currentValue, T threshold) {
      switch (type) {
        case UNKNOWN:
          return new AbstractMaintenanceRootCause<T>(type, (T) "n/a", (T) "n/a") {
            @Override
            public String getMessage() {
              return MaintenanceModeRootCause.UNKNOWN;
            }
          };
        case LICENSE:
          return new AbstractMaintenanceRootCause<T>(type, currentValue, threshold) {

            @Override
            public String getMessage() {
              return String.format(MaintenanceModeRootCause.EXPIRATION_MESSAGE_FORMAT, this.currentValue, this.threshold);
            }

          };
        case FILE_READ:
          return new AbstractMaintenanceRootCause<T>(type, (T) "n/a", (T) "n/a") {
            @Override
            public String getMessage() {
              // The FILE_READ text has no placeholders, so the arguments are ignored and the
              // message is fixed.
              return String.format(MaintenanceModeRootCause.FILE_READ, this.currentValue, this.threshold);
            }

          };
        default:
          return new AbstractMaintenanceRootCause<T>(type, currentValue, threshold) {

            @Override
            public String getMessage() {
              // The setting is read each time a message is built, so changing it also changes the
              // text of causes already stored. MEMORY causes follow this hard-disk setting too.
              boolean usePercentageType = ServerConfiguration.getProperty(ServerConfiguration.AlarmSystemHD).getStringValue().equals("Percentage");
              String format = usePercentageType ? MaintenanceModeRootCause.PERCENT_MESSAGE_FORMAT : MaintenanceModeRootCause.BYTE_MESSAGE_FORMAT;
              return String.format(format, this.currentValue, this.threshold);
            }

          };
      }
    }
  }

  /**
   * The map is keyed by type, so a new cause of the same type replaces the old one.
   */
  private final Map<MaintenanceModeRootCauseTypes, MaintenanceModeRootCause<?>> rootCauses = new ConcurrentHashMap<>();

  public static StatusMaintenanceModeRootCauseHelper getInstance() {
    return INSTANCE;
  }

  /**
   * Gets all current causes for a node to be in maintenance mode, identified by the {@link MaintenanceModeRootCauseTypes}.
   * 
   * If no cause is known, an UNKNOWN cause is added; it is dropped again as soon as other causes exist.
   * 
   * @return A readonly map with key: {@link MaintenanceModeRootCauseTypes}, value: {@link MaintenanceModeRootCause}.
   */
  public Map<MaintenanceModeRootCauseTypes, MaintenanceModeRootCause<?>> getCurrentRootCauses() {
    // After this step the map holds either only UNKNOWN or only real causes. If UNKNOWN and HDD
    // are both present, UNKNOWN is dropped here. Once the last real cause is removed, the next
    // call adds UNKNOWN again.
    if (rootCauses.isEmpty()) {
      rootCauses.put(MaintenanceModeRootCauseTypes.UNKNOWN, MaintenanceModeRootCauseFactory
          .newInstance(MaintenanceModeRootCauseTypes.UNKNOWN, null, null));
    } else if (rootCauses.size() > 1) {
      rootCauses.remove(MaintenanceModeRootCauseTypes.UNKNOWN);
    }
    // The returned view is live: later puts and removes show through it, though callers cannot
    // modify it.
    return Collections.unmodifiableMap(rootCauses);
  }

  public void putOrReplaceMaintenanceModeRootCause(MaintenanceModeRootCause<?> value) {
    // A null value or a value with a null type throws NullPointerException.
    rootCauses.put(value.getType(), value);
  }

  public void removeMaintenanceRootCause(MaintenanceModeRootCauseTypes type) {
    rootCauses.remove(type);
  }

}

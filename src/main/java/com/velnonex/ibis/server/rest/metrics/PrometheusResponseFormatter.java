/*
 * Renders a MetricsDataPOJO snapshot as line-oriented metrics text. format walks the snapshot in a
 * fixed order and, for each metric, appends a #HELP line, a #TYPE line and one sample line
 * labelled with the server name and id. Every emitted line ends with LINE_BREAK, and the final one
 * is cut off before returning. Process counts share a single header and add status and owner
 * labels. The two JDBC pool sections and the thread pool section are written only when their pool
 * objects are present.
 */
package com.velnonex.ibis.server.rest.metrics;

import com.velnonex.ibis.utils.VelnonexException;

import java.util.Map;
import java.util.Set;

import org.restlet.data.MediaType;

class PrometheusResponseFormatter implements ResponseFormatter {

  /**
   * Type words written into the #TYPE lines; every metric here is tagged either counter or
   * untyped.
   */
  private static final String TYPE_COUNTER = "counter";
  private static final String TYPE_UNTYPED = "untyped";

  /**
   * Terminator appended to every generated line; format relies on its length to strip the last
   * one.
   */
  private static final String LINE_BREAK = "\n";

  @Override
  public MediaType getContentType() {
    // The body is plain line-oriented text, so it is labelled text/plain.
    return MediaType.TEXT_PLAIN;
  }

  @Override
  public String format(MetricsDataPOJO metricsData) throws VelnonexException {
    // Read once and reused as labels on every sample line, so all samples in one response carry
    // the same server and server_id values.
    String serverId = metricsData.getServerId();
    String serverName = metricsData.getServerName();
    StringBuilder builder = new StringBuilder();

    // memory
    builder.append(createEntry("is_memory_free_megabytes", "The available JVM memory in megabytes.", TYPE_COUNTER, metricsData.getFreeMemoryInMByte(), serverId, serverName));
    builder.append(createEntry("is_memory_max_megabytes", "The maximum available JVM memory in megabytes.", TYPE_COUNTER, metricsData.getMaxMemoryInMByte(), serverId, serverName));
    builder.append(createEntry("is_memory_used_megabytes", "The in-use JVM memory in megabytes.", TYPE_COUNTER, metricsData.getUsedMemoryInMByte(), serverId, serverName));

    // threads
    builder.append(createEntry("is_threads_licensed", "The total number of threads licensed in the VELNONEX application.", TYPE_COUNTER, metricsData.getLicensedThreads(), serverId, serverName));
    builder.append(createEntry("is_threads_total", "The number of workflow threads in-use in the VELNONEX application.", TYPE_COUNTER, metricsData.getThreadsInUse(), serverId, serverName));
    builder.append(createEntry("is_threads_max", "The maximum number of workflow thread assigned in the VELNONEX application.", TYPE_COUNTER, metricsData.getMaxThreadSize(), serverId, serverName));
    builder.append(createEntry("is_threads_privileged_total", "The currently in-use number of privileged workflow threads in the VELNONEX application.", TYPE_COUNTER, metricsData.getPrivilegedThreadsInUse(), serverId, serverName));
    builder.append(createEntry("is_threads_privileged_max", "The maximum number of privileged workflow threads in the VELNONEX application.", TYPE_COUNTER, metricsData.getMaxPrivilegedThreads(), serverId, serverName));
    builder.append(createEntry("is_blockingqueue_total", "The currently number of entries in the VELNONEX application blocking queue.", TYPE_COUNTER, metricsData.getBlockingQueueEntries(), serverId, serverName));
    builder.append(createEntry("is_blockingqueue_max", "The maximum number of entries in the VELNONEX application blocking queue.", TYPE_COUNTER, metricsData.getMaxBlockingQueueSize(), serverId, serverName));
    // Emitted as untyped; its description limits the value to 0 or 1, and like every value here it
    // passes through the double overload and is truncated to an int.
    builder.append(createEntry("is_maintenancemode", "Flag indicating VELNONEX application maintenance mode switch, 0 - off, 1 - on.", TYPE_UNTYPED, metricsData.getMaintenanceMode(), serverId, serverName));

    // license
    builder.append(createEntry(metricsData.getLicenseExpirationDate(), serverId, serverName));
    builder.append(createEntry("is_days_until_license_expiry", "Total number of days until license expires", TYPE_UNTYPED, metricsData.getDaysUntilLicenseExpiry(), serverId, serverName));

    // processes
    if(!metricsData.getUsers().isEmpty() || !metricsData.getGroups().isEmpty()) {
      builder.append(createEntryComment("is_process_total", "The number of processes running in the VELNONEX application separated by status and user/group.", TYPE_COUNTER));
      appendProcessMapEntries(serverId, serverName, metricsData.getUsers(), builder);
      appendProcessMapEntries(serverId, serverName, metricsData.getGroups(), builder);
    }

    // Each pool block is skipped entirely when its pool object is null, so a missing pool removes
    // those metrics from the output instead of reporting zeros.
    if (metricsData.getIbisDBDataSourcePool() != null) {
      builder.append(createEntry("ibis_jdbc_pool_removeAbandonedCount", "PoolCleaner removed abandoned connection count", TYPE_COUNTER,
          metricsData.getIbisDBDataSourcePool().getRemoveAbandonedCount(), serverId, serverName));
      builder.append(createEntry("ibis_jdbc_pool_active", "Number of connections in use by the application", TYPE_COUNTER,
          metricsData.getIbisDBDataSourcePool().getActive(), serverId, serverName));
      builder.append(createEntry("ibis_jdbc_pool_idle", "Number of established idle connections", TYPE_COUNTER,
          metricsData.getIbisDBDataSourcePool().getIdle(), serverId, serverName));
      builder.append(createEntry("ibis_jdbc_pool_size", "The current size of the pool", TYPE_COUNTER,
          metricsData.getIbisDBDataSourcePool().getSize(), serverId, serverName));
      builder.append(createEntry("ibis_jdbc_pool_maxActive", "The maximum number of active connections that can be allocated from this pool at the same time", TYPE_COUNTER,
          metricsData.getIbisDBDataSourcePool().getMaxActive(), serverId, serverName));
      builder.append(createEntry("ibis_jdbc_pool_waitCount", "Number of threads waiting for a connection", TYPE_COUNTER,
          metricsData.getIbisDBDataSourcePool().getWaitCount(), serverId, serverName));
    }
    // Same six metrics as the block above, with a logs_ prefix so the two pools stay distinct in
    // the output.
    if (metricsData.getLogsDBDataSourcePool() != null) {
      builder.append(createEntry("logs_jdbc_pool_removeAbandonedCount", "PoolCleaner removed abandoned connection count", TYPE_COUNTER,
          metricsData.getLogsDBDataSourcePool().getRemoveAbandonedCount(), serverId, serverName));
      builder.append(createEntry("logs_jdbc_pool_active", "Number of connections in use by the application", TYPE_COUNTER,
          metricsData.getLogsDBDataSourcePool().getActive(), serverId, serverName));
      builder.append(createEntry("logs_jdbc_pool_idle", "Number of established idle connections", TYPE_COUNTER,
          metricsData.getLogsDBDataSourcePool().getIdle(), serverId, serverName));
      builder.append(createEntry("logs_jdbc_pool_size", "The current size of the pool", TYPE_COUNTER,
          metricsData.getLogsDBDataSourcePool().getSize(), serverId, serverName));
      builder.append(createEntry("logs_jdbc_pool_maxActive", "The maximum number of active connections that can be allocated from this pool at the same time", TYPE_COUNTER,
          metricsData.getLogsDBDataSourcePool().getMaxActive(), serverId, serverName));
      builder.append(createEntry("logs_jdbc_pool_waitCount", "Number of threads waiting for a connection", TYPE_COUNTER,
          metricsData.getLogsDBDataSourcePool().getWaitCount(), serverId, serverName));
    }
    // Thread pool figures use the is_ prefix and are likewise omitted when no pool object is
    // available.
    if (metricsData.getTomcatThreadPool() != null) {
      builder.append(createEntry("is_current_thread_count", "Number of threads that are managed by the pool", TYPE_COUNTER,
          metricsData.getTomcatThreadPool().getCurrentThreadCount(), serverId, serverName));
      builder.append(createEntry("is_busy_thread_count", "Number of threads that are in use", TYPE_COUNTER,
          metricsData.getTomcatThreadPool().getCurrentThreadsBusy(), serverId, serverName));
      builder.append(createEntry("is_max_thread_count", "Maximum threads managed by the pool", TYPE_COUNTER,
          metricsData.getTomcatThreadPool().getMaxThread(), serverId, serverName));
    }

    String output = builder.toString();
    // Drops the final LINE_BREAK so the body ends on the last sample value rather than a newline.
    // The builder is never empty at this point, because the memory and thread entries are always
    // appended, so the substring cannot go negative.
    return output.substring(0, output.length() - LINE_BREAK.length());
  }

  /**
   * Flattens a two-level map: the outer key becomes the owner label, and each inner key/value pair
   * becomes a status label and its count. For example, an outer key ops mapped to {RUNNING=3,
   * WAITING=1} yields two is_process_total lines with owner ops, one with status RUNNING and value
   * 3 and one with status WAITING and value 1. Line order follows the maps' iteration order, and
   * only sample lines are written here because format emits the header.
   */
  private void appendProcessMapEntries(String serverId, String serverName, Map<String,
      Map<String, Integer>> processMap, StringBuilder builder) {

    Set<Map.Entry<String, Map<String, Integer>>> entries = processMap.entrySet();
    for (Map.Entry<String, Map<String, Integer>> entry : entries) {
      String key = entry.getKey();
      Set<Map.Entry<String, Integer>> valueEntries = entry.getValue().entrySet();
      for (Map.Entry<String, Integer> valueEntry : valueEntries) {
        builder.append(createProcessEntry(valueEntry.getValue(), valueEntry.getKey(), key, serverId, serverName));
      }
    }
  }

  /**
   * Full metric: header lines from createEntryComment followed by one sample line. Callers pass
   * any numeric getter here, widened to double.
   */
  private String createEntry(String key, String description, String type, double value, String serverId, String serverName) {
    return createEntryComment(key, description, type) + createEntry(key, value, serverId, serverName);
  }

  /**
   * Narrows to int before formatting, which truncates toward zero: 1023.9 becomes 1023 and -0.5
   * becomes 0. Values beyond the int range saturate at Integer.MIN_VALUE or Integer.MAX_VALUE, and
   * NaN becomes 0.
   */
  private String createEntry(String key, double value, String serverId, String serverName) {
    return createEntry(key, (int) value, serverId, serverName);
  }

  private String createEntry(String key, int value, String serverId, String serverName) {
    // Builds one sample line such as is_threads_total{server="node1",server_id="42"} 5; the server
    // label takes the name and server_id takes the id.
    return String.format("%s{server=\"%s\",server_id=\"%s\"} %d", key, serverName, serverId, value) + LINE_BREAK;
  }

  private String createEntry(String value, String serverId, String serverName) {
    return createEntryComment("is_license_expiration_date", "The expiration date of VELNONEX license", TYPE_UNTYPED) + createEntryComment(value, serverId, serverName);
  }

  private String createProcessEntry(int value, String status, String owner, String serverId, String serverName) {
    // Process sample line with status and owner ahead of the server labels, e.g.
    // is_process_total{status="RUNNING",owner="ops",server="node1",server_id="42"} 3.
    return String.format("is_process_total{status=\"%s\",owner=\"%s\",server=\"%s\",server_id=\"%s\"} %d", status, owner, serverName, serverId, value) + LINE_BREAK;
  }

  private String createEntryComment(String key, String description, String type) {
    // Header pair for a metric: #HELP with the description, then #TYPE with the type word, each
    // ending in LINE_BREAK.
    return createHelpEntry(key, description) + createTypeEntry(key, type);
  }

  private String createHelpEntry(String key, String description) {
    return String.format("#HELP %s %s", key, description) + LINE_BREAK;
  }

  private String createTypeEntry(String key, String type) {
    return String.format("#TYPE %s %s", key, type) + LINE_BREAK;
  }
}

/*
 * Serializable snapshot of server metrics that MetricsRestlet fills through
 * MetricsData.createDataContainer and hands to a ResponseFormatter for output. It holds plain
 * scalar fields for identity, maintenance, queue, memory, thread and license figures, nested
 * objects for two data source pools and the Tomcat thread pool, and two nested maps of per-user
 * and per-group counts. Its JAXB annotations control the XML form: root element metricsData,
 * binding by field. Its getters and setters only read and write the fields, with no checks or
 * conversions.
 */
package com.velnonex.ibis.server.rest.metrics;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(
        name = "metricsData"
)
@XmlAccessorType(XmlAccessType.FIELD)
class MetricsDataPOJO {

    private String serverName;
    private String serverId;
    /**
     * Held as an int, not a boolean, so it carries whatever numeric code the caller sets.
     */
    private int maintenanceMode;
    private int blockingQueueEntries;
    private int maxBlockingQueueSize;
    /**
     * The three memory figures are doubles in megabytes, so fractional values survive into the
     * output.
     */
    private double usedMemoryInMByte;
    private double freeMemoryInMByte;
    private double maxMemoryInMByte;
    private int licensedThreads;
    private int threadsInUse;
    private int maxThreadSize;
    private int privilegedThreadsInUse;
    private int maxPrivilegedThreads;
    /**
     * The expiration date is kept as preformatted text, while the days remaining are a separate
     * number. Nothing here keeps the two consistent.
     */
    private String licenseExpirationDate;
    private long daysUntilLicenseExpiry;
    /**
     * Each nested pool object is marshalled as a child element through its own JAXB mapping.
     */
    private LogsDBDataSourcePool logsDBDataSourcePool;
    private IBISDBDataSourcePool ibisDBDataSourcePool;
    /**
     * A nested Map field is not bound directly by JAXB, so the user map goes through
     * MapUserAdapter for XML output.
     */
    @XmlJavaTypeAdapter(value = MapUserAdapter.class)
    private Map<String, Map<String, Integer>> users;
    /**
     * The group map has the same shape as the user map but uses its own adapter, MapGroupAdapter.
     */
    @XmlJavaTypeAdapter(value = MapGroupAdapter.class)
    private Map<String, Map<String, Integer>> groups;
    private TomcatThreadPool tomcatThreadPool;

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public int getMaintenanceMode() {
        return maintenanceMode;
    }

    public void setMaintenanceMode(int maintenanceMode) {
        this.maintenanceMode = maintenanceMode;
    }

    public int getBlockingQueueEntries() {
        return blockingQueueEntries;
    }

    public void setBlockingQueueEntries(int blockingQueueEntries) {
        this.blockingQueueEntries = blockingQueueEntries;
    }

    public int getMaxBlockingQueueSize() {
        return maxBlockingQueueSize;
    }

    public void setMaxBlockingQueueSize(int maxBlockingQueueSize) {
        this.maxBlockingQueueSize = maxBlockingQueueSize;
    }

    public double getUsedMemoryInMByte() {
        return usedMemoryInMByte;
    }

    public void setUsedMemoryInMByte(double usedMemoryInMByte) {
        this.usedMemoryInMByte = usedMemoryInMByte;
    }

    public double getFreeMemoryInMByte() {
        return freeMemoryInMByte;
    }

    public void setFreeMemoryInMByte(double freeMemoryInMByte) {
        this.freeMemoryInMByte = freeMemoryInMByte;
    }

    public double getMaxMemoryInMByte() {
        return maxMemoryInMByte;
    }

    public void setMaxMemoryInMByte(double maxMemoryInMByte) {
        this.maxMemoryInMByte = maxMemoryInMByte;
    }

    public int getLicensedThreads() {
        return licensedThreads;
    }

    public void setLicensedThreads(int licensedThreads) {
        this.licensedThreads = licensedThreads;
    }

    public int getThreadsInUse() {
        return threadsInUse;
    }

    public void setThreadsInUse(int threadsInUse) {
        this.threadsInUse = threadsInUse;
    }

    public int getMaxThreadSize() {
        return maxThreadSize;
    }

    public void setMaxThreadSize(int maxThreadSize) {
        this.maxThreadSize = maxThreadSize;
    }

    public int getPrivilegedThreadsInUse() {
        return privilegedThreadsInUse;
    }

    public void setPrivilegedThreadsInUse(int privilegedThreadsInUse) {
        this.privilegedThreadsInUse = privilegedThreadsInUse;
    }

    public int getMaxPrivilegedThreads() {
        return maxPrivilegedThreads;
    }

    public void setMaxPrivilegedThreads(int maxPrivilegedThreads) {
        this.maxPrivilegedThreads = maxPrivilegedThreads;
    }

    /**
     * The map reference is stored as given, not copied, so later changes to it appear in the next
     * marshalled output.
     */
    public void setUsers(Map<String, Map<String, Integer>> userMap) {
        this.users = userMap;
    }

    public Map<String, Map<String, Integer>> getUsers() {
        return users;
    }

    public Map<String, Map<String, Integer>> getGroups() {
        return groups;
    }

    /**
     * Like setUsers, this stores the caller's map reference directly.
     */
    public void setGroups (Map<String, Map<String, Integer>> groupMap) {
        this.groups = groupMap;
    }

    public String getLicenseExpirationDate() {
        return licenseExpirationDate;
    }

    public void setLicenseExpirationDate(String licenseExpirationDate) {
        this.licenseExpirationDate = licenseExpirationDate;
    }

    public long getDaysUntilLicenseExpiry() {
        return daysUntilLicenseExpiry;
    }

    public void setDaysUntilLicenseExpiry(long daysUntilLicenseExpiry) {
        this.daysUntilLicenseExpiry = daysUntilLicenseExpiry;
    }

    public LogsDBDataSourcePool getLogsDBDataSourcePool() {
        return logsDBDataSourcePool;
    }

    public void setLogsDBDataSourcePool(LogsDBDataSourcePool logsDBDataSourcePool) {
        this.logsDBDataSourcePool = logsDBDataSourcePool;
    }

    public IBISDBDataSourcePool getIbisDBDataSourcePool() {
        return ibisDBDataSourcePool;
    }

    public void setIbisDBDataSourcePool(IBISDBDataSourcePool ibisDBDataSourcePool) {
        this.ibisDBDataSourcePool = ibisDBDataSourcePool;
    }

    public TomcatThreadPool getTomcatThreadPool() {
        return tomcatThreadPool;
    }

    public void setTomcatThreadPool(TomcatThreadPool tomcatThreadPool) {
        this.tomcatThreadPool = tomcatThreadPool;
    }

}

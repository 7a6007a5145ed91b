/*
 * Abstract JAXB base holding one pool's counters. The concrete subclasses add no members, so they
 * differ only in type, which lets a report name each pool separately. @XmlTransient keeps this
 * class out of the schema, and field access marshals the private fields under the subclass's
 * element, so renaming a field renames the reported value. Every counter is 0 until set.
 */
package com.velnonex.ibis.server.rest.metrics;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The figures of a Tomcat JDBC connection pool that the metrics report: abandoned connections
 * removed, active, idle and open connections, the maximum of active connections and the threads
 * waiting for one.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
abstract class DataSourcePool {

    /**
     * A long, unlike the int counters beside it.
     */
    private long removeAbandonedCount;
    private int active;
    private int idle;
    private int size;
    private int maxActive;
    private int waitCount;

    public long getRemoveAbandonedCount() {
        return removeAbandonedCount;
    }

    public void setRemoveAbandonedCount(long removeAbandonedCount) {
        this.removeAbandonedCount = removeAbandonedCount;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getIdle() {
        return idle;
    }

    public void setIdle(int idle) {
        this.idle = idle;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getMaxActive() {
        return maxActive;
    }

    public void setMaxActive(int maxActive) {
        this.maxActive = maxActive;
    }

    public int getWaitCount() {
        return waitCount;
    }

    public void setWaitCount(int waitCount) {
        this.waitCount = waitCount;
    }
}

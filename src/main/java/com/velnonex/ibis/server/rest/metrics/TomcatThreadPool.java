/*
 * JAXB holder of three thread counters. Field access marshals the private fields by their names,
 * so renaming one changes the reported element. All are 0 until set, and nothing checks that busy
 * stays within the current count or the count within the maximum.
 */
package com.velnonex.ibis.server.rest.metrics;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Threads of a pool: how many exist, how many are busy and how many may exist.
 */
@XmlAccessorType(XmlAccessType.FIELD)
class TomcatThreadPool {

    private int currentThreadCount;
    private int currentThreadsBusy;
    private int maxThread;

    public int getCurrentThreadCount() {
        return currentThreadCount;
    }

    public void setCurrentThreadCount(int currentThreadCount) {
        this.currentThreadCount = currentThreadCount;
    }

    public int getCurrentThreadsBusy() {
        return currentThreadsBusy;
    }

    public void setCurrentThreadsBusy(int currentThreadsBusy) {
        this.currentThreadsBusy = currentThreadsBusy;
    }

    public int getMaxThread() {
        return maxThread;
    }

    public void setMaxThread(int maxThread) {
        this.maxThread = maxThread;
    }
}

/*
 * Holds three tuning values for a DB error bucket, set through chained setters that return this
 * and read back through accessors named after each value.
 */
package com.velnonex.ibis.api.dberrorbucket;

public class DbErrorBucketConfig {
    private int reductionSize;
    private int bucketSize;
    private long leakInterval;

    /**
     * A new instance leaves every value at zero until its setter is called.
     */
    public DbErrorBucketConfig() {

    }

    public int bucketSize() {
        return bucketSize;
    }

    public DbErrorBucketConfig setBucketSize(int bucketSize) {
        this.bucketSize = bucketSize;
        return this;
    }

    public DbErrorBucketConfig setLeakIntervalInSecs(long leakInterval) {
        this.leakInterval = leakInterval;
        return this;
    }

    public DbErrorBucketConfig setReductionSize(int reductionSize) {
        this.reductionSize = reductionSize;
        return this;
    }

    public int reductionSize() {
        return this.reductionSize;
    }

    public long leakIntervalInSecs() {
        return this.leakInterval;
    }
}

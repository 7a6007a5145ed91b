/*
 * Declares a queue of untyped objects with offer, poll and peek.
 */
package com.velnonex.ibis.utils;

public interface IPortQueue {

    public boolean offer(Object pData);

    public Object poll();

    public Object peek();
}

/*
 * Implements Lock with no state: every acquire returns at once and tryLock always reports success,
 * so code written against Lock can run without locking.
 */
package com.velnonex.ibis.utils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * A lock for resources that need no locking (e.g. files that only one thread uses): it is always
 * granted at once and blocks nobody.
 */
public class DummyLock implements Lock {

  @Override
  public void lock() {
    // nothing to wait for
  }

  @Override
  public void lockInterruptibly() {
    // nothing to wait for
  }

  @Override
  public boolean tryLock() {
    return true;
  }

  @Override
  public boolean tryLock(long time, TimeUnit unit) {
    return true;
  }

  @Override
  public void unlock() {
    // nothing was held
  }

  @Override
  public Condition newCondition() {
    // Conditions need a lock that is really held in order to wait and signal, so none can be made.
    throw new UnsupportedOperationException("A dummy lock has no conditions");
  }
}

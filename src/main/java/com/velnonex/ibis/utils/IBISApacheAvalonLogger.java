/*
 * Adapts the Avalon Logger interface to an IBISTracer looked up once by name in the constructor.
 * Each message method forwards to the tracer method of the same level, and fatal errors go to the
 * tracer's fatal level. Each child logger gets its own tracer under a dotted name.
 */
package com.velnonex.ibis.utils;

import org.apache.avalon.framework.logger.Logger;

/**
 * Avalon logger (as libraries like barcode4j want it) that writes to the {@link IBISTracer} of the
 * given name.
 */
public class IBISApacheAvalonLogger implements Logger {

  private final String name;
  private final IBISTracer tracer;

  public IBISApacheAvalonLogger(String name) {
    this.name = name;
    this.tracer = IBISTracer.getTracer(name);
  }

  @Override
  public void debug(String message) {
    tracer.debug(message);
  }

  @Override
  public void debug(String message, Throwable t) {
    tracer.debug(message, t);
  }

  @Override
  public boolean isDebugEnabled() {
    return tracer.isDebugEnabled();
  }

  @Override
  public void info(String message) {
    tracer.info(message);
  }

  @Override
  public void info(String message, Throwable t) {
    tracer.info(message, t);
  }

  @Override
  public boolean isInfoEnabled() {
    return tracer.isInfoEnabled();
  }

  @Override
  public void warn(String message) {
    tracer.warn(message);
  }

  @Override
  public void warn(String message, Throwable t) {
    tracer.warn(message, t);
  }

  @Override
  public boolean isWarnEnabled() {
    return tracer.isWarnEnabled();
  }

  @Override
  public void error(String message) {
    tracer.error(message);
  }

  @Override
  public void error(String message, Throwable t) {
    tracer.error(message, t);
  }

  @Override
  public boolean isErrorEnabled() {
    // The error check asks the tracer's underlying logger rather than a method of the tracer
    // itself.
    return tracer.getLogger().isErrorEnabled();
  }

  @Override
  public void fatalError(String message) {
    tracer.fatal(message);
  }

  @Override
  public void fatalError(String message, Throwable t) {
    tracer.fatal(message, t);
  }

  @Override
  public boolean isFatalErrorEnabled() {
    // Fatal errors have no check of their own here; they count as enabled whenever the error level
    // is.
    return tracer.getLogger().isErrorEnabled();
  }

  @Override
  public Logger getChildLogger(String childName) {
    // A child "b" of logger "a" writes to the tracer named "a.b".
    return new IBISApacheAvalonLogger(name + "." + childName);
  }
}

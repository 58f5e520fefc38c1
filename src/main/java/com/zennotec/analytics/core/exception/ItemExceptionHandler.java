package com.zennotec.analytics.core.exception;

/**
 * Told of an uncaught exception before the app goes down.
 */
public interface ItemExceptionHandler extends Thread.UncaughtExceptionHandler {
}

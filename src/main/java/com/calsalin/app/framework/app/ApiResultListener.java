/*
 * One-method callback, so a listener serving several requests can match each Result to its call by
 * requestId.
 */
package com.calsalin.app.framework.app;

/**
 * Receives the Result of a request, with the id that the request call returned.
 */
public interface ApiResultListener
{
  public void onResult(int requestId, Result result);
}

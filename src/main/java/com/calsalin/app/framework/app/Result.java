/*
 * Plain carrier of one server reply whose public fields are filled directly by the code that
 * builds it. Readers check statusCode or success before casting mResult to the payload type that
 * goes with apiCode.
 */
package com.calsalin.app.framework.app;

/**
 * One reply of the server, handed to the screens through BaseService.sendResult. statusCode 1 is
 * success; -10 means the request was never sent (no network); below -10 are session errors;
 * 20020 and 20021 are login errors.
 */
public class Result
  implements IResult
{

  /** The API the reply answers; the service sets it after the call. */
  public int apiCode;
  public int statusCode;
  /** The server's message, shown as a toast when not empty. */
  public String errorMessage;
  /** True when the server reported success; set together with statusCode 1. */
  public boolean success;
  /** The parsed payload; each caller casts it to the type of its API. */
  public Object mResult;
  /** A second payload some APIs carry beside mResult: for 1034 the devices, beside their states. */
  public Object mResultTry;
}

/*
 * Holds shared constants: server hostnames and base URLs, two ports, four numbered type codes,
 * timeouts, a buffer size, delays and image size strings. All are public static final primitives
 * or Strings, so Java inlines them into callers at compile time. Changing a value therefore needs
 * the callers to be recompiled too.
 */
package com.calsalin.app.framework;

public class AppConfig {
  public static final String ANDROID_HOST = "client.alpha.example";
  public static final String PHOTO_HOST = "images.alpha.example";

  /**
   * Both base URLs end in a slash, so a relative path can be appended without adding one.
   */
  public static final String API_BASE_URL = "http://service.beta.example/";
  public static final String BUS_API_URL = "http://transit.gamma.example/";
  public static final int PORT_PRIMARY = 8824;
  public static final int PORT_SECONDARY = 8826;
  public static final String APINEW_HOST = "gateway.gamma.example";
  /**
   * Four consecutive codes. Only their numeric values are defined here.
   */
  public static final int TYPE_ONE = 1;
  public static final int TYPE_TWO = 2;
  public static final int TYPE_THREE = 3;
  public static final int TYPE_FOUR = 4;
  public static final int CONNECT_TIMEOUT = 30000;
  public static final int READ_TIMEOUT = 10000;
  /**
   * Each size string is two numbers joined by a lowercase x. AVATAR_SIZE and THUMB_SIZE hold the
   * same value.
   */
  public static final String SIZE_22 = "22x22";
  public static final String SIZE_32 = "32x32";
  public static final String SIZE_50 = "50x50";
  public static final String SIZE_60 = "60x60";
  public static final String SIZE_128X96 = "128x96";
  public static final String SIZE_320X240 = "320x240";
  public static final String SIZE_640X480 = "640x480";
  public static final String SIZE_800X600 = "800x600";
  public static final String SIZE_460X345 = "460x345";
  public static final String EMPTY_SIZE = "";
  public static final String AVATAR_SIZE = "80x80";
  public static final String THUMB_SIZE = "80x80";
  public static final String SIZE_120 = "120x120";
  public static final String EMPTY_FORMAT = "";
  public static final int UPLOAD_TIMEOUT = 15000;
  public static final int SOCKET_TIMEOUT = 15000;
  public static final int BUFFER_SIZE = 2048;
  public static final int DELAY_MS = 1000;
  public static final int RETRY_INTERVAL = 10000;
  public static final String UPLOAD_URL = "http://storage.beta.example/v1/accounts/upload";
}

/*
 * Holds one shared numeric error code constant, 10001.
 */
package com.iflytek.cloud.speech;

public class SpeechErrorCodes {
	public static final int DEFAULT_ERROR_CODE= 10001;
}

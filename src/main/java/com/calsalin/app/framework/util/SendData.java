/*
 * Serializable record type kept by TrackCache, with its serialVersionUID fixed.
 */
package com.calsalin.app.framework.util;

import java.io.Serializable;

/**
 * One record that TrackCache keeps in its file.
 */
public class SendData implements Serializable {
	private static final long serialVersionUID = 1L;
}

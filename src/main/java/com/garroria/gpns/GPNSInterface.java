/*
 * Static holder for the push SDK's application context, read by its utilities such as
 * FileOperationUtil.
 */
package com.garroria.gpns;

import android.content.Context;

/**
 * What the push SDK's parts share in a process: the application context, set by
 * GpnsSDKInitializer.initialize and null until then.
 */
public class GPNSInterface {

	public static Context appContext;

}

/*
 * Deletes everything inside the app cache folder and inside each given path, depth first, and
 * leaves the folders themselves in place.
 */
package com.calsalin.app.framework.util;

import android.content.Context;

import java.io.File;

/**
 * Empties the app's cache folder and any further folders named by path.
 */
public class CacheUtil {

	public static void clearCache(Context context, String[] paths) {
		deleteContents(context.getCacheDir());
		for (String path : paths) {
			deleteContents(new File(path));
		}
	}

	private static void deleteContents(File dir) {
		// listFiles gives null for a missing path or a plain file, which ends the walk there.
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// A folder is emptied first because File.delete does not remove a folder that still
			// has entries.
			if (file.isDirectory()) {
				deleteContents(file);
			}
			file.delete();
		}
	}
}

/*
 * Derives a file name from an address by plain string cuts.
 */
package com.calsalin.app.framework.util;

/**
 * Names of the files that downloaded images are kept under.
 */
public class FileNameUtils {

	/** The last path segment of the address, without its query. */
	public static String getFileName(String url) {
		String name = url;
		int query = name.indexOf('?');
		if (query >= 0) {
			name = name.substring(0, query);
		}
		// For /img/a/b.jpg?w=2, the cut at ? and then the cut after the last slash leave b.jpg;
		// text with no slash comes back whole, and text ending in a slash gives an empty name.
		return name.substring(name.lastIndexOf('/') + 1);
	}
}

/*
 * Writes one line per call, made of the time, the simple class name, a colon and the message, and
 * opens and closes the file each time.
 */
package com.calsalin.app.framework.util;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends time-stamped lines to one log file.
 */
public class FileLogWriter {
	private final String path;

	public FileLogWriter(String path) {
		this.path = path;
	}

	public void write(Class<?> cls, String info) throws IOException {
		// True opens the file for appending. An IOException reaches the caller, and the finally
		// block closes the file even when the write fails.
		FileWriter writer = new FileWriter(path, true);
		try {
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
			writer.write(time + " " + cls.getSimpleName() + ": " + info + "\n");
		} finally {
			writer.close();
		}
	}
}

/*
 * Locates the push SDK's folder and appends time-stamped lines to its two backup log files. Both
 * save methods go through appendLine, which works out the folder again on each call. Once
 * GPNSInterface.appContext is set, the files therefore go to the app's own external files folder.
 */
package com.garroria.gpns.utils;

import android.content.Context;
import android.os.Environment;

import com.garroria.gpns.GPNSInterface;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The push SDK's files: its directory, and two plain files beside the log4j log for what must be
 * kept even when log4j itself fails (errors) or is slow (exception info). Lines are appended with a
 * time stamp; a write that fails is printed and the line is lost.
 */
public class FileOperationUtil {

	private static final String DIRECTORY_NAME = "gpns";
	private static final String ERR_FILE_NAME = "gpnsErr.log";
	private static final String EXCEPTION_FILE_NAME = "gpnsException.log";

	/**
	 * The app's external files folder "gpns" once GPNSInterface.appContext is set, else "gpns" under
	 * external storage; created when missing.
	 */
	public static String getDefaultDirectory() {
		File dir = null;
		Context context = GPNSInterface.appContext;
		if (context != null) {
			// getExternalFilesDir gives null when external storage is not available, and that case
			// falls through to the shared external storage path.
			dir = context.getExternalFilesDir(DIRECTORY_NAME);
		}
		if (dir == null) {
			dir = new File(Environment.getExternalStorageDirectory(), DIRECTORY_NAME);
		}
		if (!dir.exists()) {
			// The folder is made on demand, so the first write does not fail because the folder is
			// missing.
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	public static void saveErrMsgToFile(String msg) {
		appendLine(ERR_FILE_NAME, msg);
	}

	public static void saveExceptionInfoToFile(String msg) {
		appendLine(EXCEPTION_FILE_NAME, msg);
	}

	/**
	 * Synchronized on the class, so lines from different threads, in either file, are written one
	 * whole line at a time.
	 */
	private static synchronized void appendLine(String fileName, String msg) {
		FileWriter writer = null;
		try {
			// Append mode keeps the earlier lines.
			writer = new FileWriter(new File(getDefaultDirectory(), fileName), true);
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
			writer.write(time + " " + msg + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The writer stays null when opening failed, leaving nothing to close.
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}

/*
 * One eagerly created instance, with both methods holding its lock, so a reader never sees the
 * path of an init that is still running.
 */
package com.calsalin.app.car.log;

import android.content.Context;
import android.util.Log;

import java.io.File;

import de.mindpipe.android.logging.log4j.LogConfigurator;

/**
 * 应用日志文件：init 让 log4j 写入应用 files 目录下的 app.log（同时输出到 logcat），
 * 上传日志时取 getLogPath。
 */
public class LogFileManager {

	private static final String FILE_NAME = "app.log";
	private static final LogFileManager INSTANCE = new LogFileManager();

	private String logPath;

	public static LogFileManager getInstance() {
		return INSTANCE;
	}

	public synchronized void init(Context context) {
		String path = new File(context.getFilesDir(), FILE_NAME).getAbsolutePath();
		try {
			LogConfigurator configurator = new LogConfigurator();
			configurator.setFileName(path);
			configurator.configure();
			logPath = path;
		} catch (RuntimeException e) {
			Log.e("LogFileManager", "log4j configure failed", e);
		}
	}

	/** 日志文件路径；init 之前或配置失败时为 null */
	public synchronized String getLogPath() {
		return logPath;
	}
}

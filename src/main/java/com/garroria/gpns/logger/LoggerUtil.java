/*
 * Holds one static log4j logger that writes to a size-rolled file in the default directory and to
 * logcat, and prefixes debug messages with a tag naming the current process. init(Context)
 * resolves that tag before it configures log4j, while init() configures log4j only. debug()
 * configures the logger on first use if needed, but info(), warn() and error() need an earlier
 * init or debug call. Every logging failure is caught and written to an error file instead of
 * being thrown.
 */
package com.garroria.gpns.logger;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import android.app.ActivityManager;
import android.content.Context;

import com.garroria.gpns.utils.FileOperationUtil;
import com.garroria.gpns.utils.LogUtil;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LoggerUtil {

	private static Logger gLogger = null;
	
	// 缺省为500kb
	private static final long MAX_FILE_ZISE = 512000L;
	// 缺省为4个
	private static final int MAX_BACKUP_SIZE = 4;
	private final static String FILE_NAME = "gpnsLog.log";

	private final static String TAG = "LoggerUtil";

	/**
	 * Stays null when init() is used without a Context or when no running process matches this
	 * pid.
	 */
	private static String processName;
	/**
	 * Prefix for debug messages; while it is null, string concatenation puts the text "null" in
	 * front.
	 */
	private static String processInfo;

	public static void init() {
		try {
			setLogConfigurator();
		} catch (Exception e) {
			LogUtil.printException2Console(e);
			FileOperationUtil
					.saveErrMsgToFile("LoggerUtil.init() occur exception:"
							+ e.toString());
		}
	}

	public static void init(Context context) {
		try {
			setCurProcessInfo(context);
			setLogConfigurator();
		} catch (Exception e) {
			LogUtil.printException2Console(e);
			FileOperationUtil
					.saveErrMsgToFile("LoggerUtil.init(context) occur exception:"
							+ e.toString());
		}
	}
	
	public static String getProcessName() {
		return processName;
	}

	/**
	 * Finds this pid among the running processes and keeps the text after the first colon, or
	 * otherwise after the last dot. For example, pid 1234 gives "push1234 " for
	 * "org.sample.app:push" and "app1234 " for "org.sample.app".
	 */
	public static void setCurProcessInfo(Context context) {
		int pid = android.os.Process.myPid();
		try {
			ActivityManager mActivityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
					.getRunningAppProcesses()) {
				if (pid == appProcess.pid) {
					processName = appProcess.processName;
					String tmp = "";
					if (processName.contains(":")) {
						tmp = processName.substring(appProcess.processName
								.indexOf(":") + 1);
					} else {
						tmp = processName.substring(appProcess.processName
								.lastIndexOf(".") + 1);
					}
					processInfo = tmp + pid + " ";
				}
			}
		} catch (Exception e) {
			// On any failure the prefix falls back to the bare pid, such as "1234 ".
			processInfo = pid + " ";
			FileOperationUtil.saveErrMsgToFile("LoggerUtil setCurProcessInfo() occur an exception:" + e.toString());
		}
	
	}
	
	/**
	 * Lets the caller supply the whole configuration and then binds the logger the same way as the
	 * default setup.
	 */
	public static void setLogConfigurator(LogConfigurator configurator) {

		configurator.configure();
		gLogger = Logger.getLogger(LoggerUtil.class.getName());
	}
	
	/**
	 * Rolls the log file at 512000 bytes and keeps four backups. Each line is a timestamp, the
	 * level padded to five characters, and the message.
	 */
	public static void setLogConfigurator() {

		final LogConfigurator log4j = new LogConfigurator();
		String filePath = FileOperationUtil.getDefaultDirectory() + File.separator + FILE_NAME;

		log4j.setFileName(filePath);
		log4j.setRootLevel(Level.DEBUG);
		log4j.setMaxFileSize(MAX_FILE_ZISE);
		log4j.setMaxBackupSize(MAX_BACKUP_SIZE);
		log4j.setUseFileAppender(true); // its rolling file appender always appends
		log4j.setFilePattern("%d %-5p %m%n");
		log4j.setUseLogCatAppender(true);
		// Limits loggers under org.apache to errors while the root logger stays at DEBUG.
		log4j.setLevel("org.apache", Level.ERROR);
		log4j.configure();

		gLogger = Logger.getLogger(LoggerUtil.class.getName());
		
	}

	/**
	 * Writes without a null check on gLogger. A NullPointerException before init lands in the
	 * catch block.
	 */
	public static void info(Object object) {
		try {
			gLogger.info(object);
		} catch (Exception e) {
			LogUtil.printException2Console(e);
			FileOperationUtil.saveErrMsgToFile("LoggerUtil.info() occur an exception");
		}

	}
	
	/**
	 * Mirrors the message to the console when LogUtil.DEBUG is set, then writes it through log4j.
	 */
	public static void debug(String msg) {
		long it = System.currentTimeMillis();
		String str = processInfo + msg;
		
		if (LogUtil.DEBUG) {
			LogUtil.e(str);
		}
		
		try {
			if (gLogger == null) {
				init();
			}
			gLogger.debug(str);
		} catch (Exception e) {
			LogUtil.printException2Console(e);
			FileOperationUtil.saveErrMsgToFile("LoggerUtil.debug() occur an exception");
		}

		// Time spent here includes any lazy init, and a call longer than one second is recorded.
		long delta = System.currentTimeMillis() - it;
		if (delta > 1 * 1000) {
			FileOperationUtil.saveExceptionInfoToFile("LoggerUtil debug()耗时：" + delta);
		}
		
	}
	
	public static void warn(Object object) {
		try {
			gLogger.warn(object);
		} catch (Exception e) {
			LogUtil.printException2Console(e);
			FileOperationUtil.saveErrMsgToFile("LoggerUtil.warn() occur an exception");
		}
	}

	public static void error(Object object) {
		try {
			gLogger.error(object);
		} catch (Exception e) {
			LogUtil.printException2Console(e);
			FileOperationUtil.saveErrMsgToFile("LoggerUtil.error() occur an exception");
		}
	}

	
}

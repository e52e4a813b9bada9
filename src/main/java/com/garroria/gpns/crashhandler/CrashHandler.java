/*
 * Chains into the default uncaught exception handler. init stores the old default and installs the
 * single instance. uncaughtException logs the stack trace and then passes the exception on.
 */
package com.garroria.gpns.crashhandler;

import com.garroria.gpns.logger.LoggerUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes an uncaught exception, with its thread and stack trace, to the push log (LoggerUtil),
 * then hands it to the handler that was the default before init(), so the app still crashes as it
 * would have.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * A single instance lets init tell whether this handler is already the default.
	 */
	private static final CrashHandler INSTANCE = new CrashHandler();

	private Thread.UncaughtExceptionHandler previousHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	/** Installs this handler as the default; a second call keeps the first previous handler. */
	public synchronized void init() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Skipping when already installed keeps the handler from storing itself as the previous
		// handler, which would make it call itself without end.
		if (current != this) {
			previousHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			StringWriter trace = new StringWriter();
			ex.printStackTrace(new PrintWriter(trace));
			// The StringWriter turns into the trace text when it is concatenated.
			LoggerUtil.error("uncaught exception in thread " + thread.getName() + ":\n" + trace);
		} catch (Throwable t) {
			// the crash is still passed on below
		}
		// Passing the exception on keeps whatever the old default handler did.
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		} else {
			// what the thread group does when no default handler is set
			System.err.print("Exception in thread \"" + thread.getName() + "\" ");
			ex.printStackTrace(System.err);
		}
	}
}

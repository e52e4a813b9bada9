/*
 * Holds one process-wide session, created on first use. Both methods lock the class, so two
 * threads never create two sessions.
 */
package com.calsalin.app.session;

/**
 * 当前登录会话。currentSession 在没有会话时新建一个，所以不会返回 null。
 */
public class AppSession {

	private static AppSession current;

	public static synchronized AppSession currentSession() {
		if (current == null) {
			current = new AppSession();
		}
		return current;
	}

	public static synchronized void setSession(AppSession session) {
		// Passing null makes the next currentSession call create a fresh session.
		current = session;
	}
}

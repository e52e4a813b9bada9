/*
 * Shared names for intent actions, intent extra keys and numeric login-type codes, so that senders
 * and receivers use identical strings and values.
 */
package com.calsalin.app.framework.util;

public class NotificationConstants {
	/**
	 * Action strings for intents that show, clear or refresh notifications. A receiver must match
	 * them exactly.
	 */
	public static final String ACTION_COMMUNITY_NOTIFICATION = "com.garroria.gpns.intent.ACTION_COMMUNITY_NOTIFICATION";
	public static final String ACTION_CLEAN_NOTIFICATION = "com.gooe.gpns.intent.ACTION_CLEAN_NOTIFICATION";
	public static final String ACTION_REFRESH_NOTIFICATION = "com.gooe.gpns.intent.ACTION_REFRESH_NOTIFICATION";
	public static final String FROM_BOOT = "fromBoot";
	public static final String START_PROGRAM = "start_program";

	/**
	 * Keys for extras carried by those intents, such as the notification count, title and login
	 * type.
	 */
	public static final String EXTRA_COMMUNITY_ACCOUNT_SETTING_META = "extra_community_account_setting_meta";
	public static final String EXTRA_AVATAR_ADDRESS = "extra_avatar_address";
	public static final String EXTRA_CLEAN_COUNT = "extra_clean_count";
	public static final String EXTRA_LAUNCH_FROM_NOTIFICATION = "extra_launch_from_notification";
	public static final String EXTRA_NOTIFY_COUNT = "extra_notify_count";
	public static final String EXTRA_TITLE = "extra_title";
	public static final String EXTRA_IMEI = "extra_imei";
	public static final String EXTRA_LOGIN_TYPE = "extra_login_type";

	/**
	 * Keys for extras describing an alarm category item, its position and a deletion count.
	 */
	public static final String EXTRA_ALARM_CATEGORY_ITEM = "extra_alarm_category_item";
	public static final String EXTRA_ALARM_DELETION_COUNT = "extra_alarm_deletion_count";
	public static final String EXTRA_ALARM_CATEGORY_POSITION = "extra_alarm_category_position";

	// 登录类型
	public static final int LOGIN_TYPE_IMEI_PASSWORD = 1;// imei和pass
	/**
	 * The codes 1 to 5 are all distinct, so one int identifies which credentials a login uses.
	 */
	public static final int LOGIN_TYPE_IMEI = 2;// imei
	public static final int LOGIN_TYPE_SIM = 3;// sim
	public static final int LOGIN_TYPE_PASSWORD = 4;// psw
	public static final int LOGIN_TYPE_EMAIL_PASSWORD = 5;// 邮箱和pass
}

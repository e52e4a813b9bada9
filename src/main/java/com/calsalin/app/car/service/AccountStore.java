/*
 * Wraps a single SQLiteOpenHelper instance that keeps one row per account name. getAccounts reads
 * every row into AccountInfo objects, while addAccount and removeAccount each change one row. The
 * reading and writing methods are synchronized on that one instance, so calls from different
 * threads run one at a time.
 */
package com.calsalin.app.car.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calsalin.app.car.bean.AccountInfo;

import java.util.ArrayList;

/**
 * The accounts remembered on this phone (name, encrypted password, time of the last login), newest
 * first, in a small SQLite database.
 */
public class AccountStore extends SQLiteOpenHelper {
	private static final String TABLE = "accounts";
	private static AccountStore instance;

	private AccountStore(Context context) {
		super(context, "accounts.db", null, 1);
	}

	public static synchronized AccountStore getInstance(Context context) {
		if (instance == null) {
			// The application context lets the singleton outlive whichever activity first asked
			// for it.
			instance = new AccountStore(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// account is the primary key, so each name can appear only once.
		db.execSQL("CREATE TABLE " + TABLE + " (account TEXT PRIMARY KEY, password TEXT, time TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized ArrayList<AccountInfo> getAccounts() {
		ArrayList<AccountInfo> accounts = new ArrayList<AccountInfo>();
		Cursor cursor = getReadableDatabase().query(TABLE, new String[] { "account", "password", "time" },
				null, null, null, null, "time DESC");
		try {
			while (cursor.moveToNext()) {
				AccountInfo info = new AccountInfo();
				info.accountName = cursor.getString(0);
				info.password = cursor.getString(1);
				info.time = cursor.getString(2);
				accounts.add(info);
			}
		} finally {
			// The cursor is closed in finally, so a failed read does not leave it open.
			cursor.close();
		}
		return accounts;
	}

	/** Saving an account that is already kept replaces its password and time. */
	public synchronized void addAccount(AccountInfo info) {
		ContentValues values = new ContentValues();
		values.put("account", info.accountName);
		values.put("password", info.password);
		values.put("time", info.time);
		// CONFLICT_REPLACE deletes the existing row for the same account and inserts this one in
		// its place.
		getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public synchronized void removeAccount(String accountName) {
		// Deleting a name that is not stored changes nothing.
		getWritableDatabase().delete(TABLE, "account = ?", new String[] { accountName });
	}

	public synchronized void release() {
		close();
	}
}

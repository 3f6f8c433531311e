/*
 * Creates the app's SQLite database at version 1 by running the SQL script stored in the app
 * assets the first time the database is opened.
 */
package com.renlevel.android.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renlevel.android.util.LogUtils;

import java.util.Scanner;
import java.util.StringTokenizer;

public class DatabaseHelper extends SQLiteOpenHelper {
	private final String TAG = "DatabaseHelper";
	private static final String DATABASE_NAME = "window shopper.db";
	private static final int DATABASE_VERSION = 1;
	Context context;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Lines are concatenated with nothing between them, so a statement split over lines needs its
	 * own spacing at line ends. Each ';'-separated piece runs alone; a failing one is logged and
	 * the rest still run.
	 */
	@Override
	public void onCreate(SQLiteDatabase dataBase) {
		Scanner scanner;
		try {
			scanner = new Scanner(context.getAssets().open(
					"window_shopper.sql"));
			String sql = "";
			while (scanner.hasNext()) {
				sql += scanner.nextLine();
			}
			scanner.close();

			// the script holds several statements separated by ';'
			StringTokenizer tokenizer = new StringTokenizer(sql, ";", false);
			while (tokenizer.hasMoreTokens()) {
				try {
					dataBase.execSQL(tokenizer.nextToken());
				} catch (SQLException e) {
					LogUtils.log(TAG, e.getMessage());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With DATABASE_VERSION at 1 no upgrade is triggered.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}

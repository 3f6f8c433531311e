package com.renlevel.android.acra;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.httpimage.HttpImageManager;

import com.renlevel.android.db.DataBaseManager;

import java.io.File;

/**
 * Holds what the screens share: the cache folder for product images, photos and saved rooms, and
 * the database, opened once at start so the schema is created.
 */
public class MyApplication extends Application {

	public File appCacheDir;
	public SQLiteDatabase database;
	private HttpImageManager httpImageManager;

	@Override
	public void onCreate() {
		super.onCreate();
		appCacheDir = getCacheDir();
		// Product images, photos and saved rooms are written here, so the folder has to exist
		// before any screen saves to it.
		appCacheDir.mkdirs();
		// Opened once at start, before any screen, so every fragment reads this same database from
		// onAttach.
		database = new DataBaseManager(this).getDataBase(true);
	}

	/**
	 * Built on first use and shared by every caller after that.
	 */
	public HttpImageManager getHttpImageManager() {
		if (httpImageManager == null)
			httpImageManager = new HttpImageManager();
		return httpImageManager;
	}
}

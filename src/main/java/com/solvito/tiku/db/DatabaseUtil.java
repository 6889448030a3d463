/*
 * Keeps one row per VOD id in a local SQLite table, with its download status and file path;
 * queryByVodId reads a row and UpdateVodId writes it.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

public class DatabaseUtil extends SQLiteOpenHelper {

	public DatabaseUtil(Context context) {
		super(context, "tiku.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE livevod (vodId TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * When no row matches, the returned object keeps its empty-string defaults rather than being
	 * null.
	 */
	public LiveVod queryByVodId(String vodId) {
		LiveVod vod = new LiveVod();
		Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT status, localPath FROM livevod WHERE vodId = ?", new String[] { vodId });
		if (cursor.moveToFirst()) {
			vod.status = cursor.getString(0);
			vod.localPath = cursor.getString(1);
		}
		cursor.close();
		return vod;
	}

	public void UpdateVodId(LiveVod vod, String vodId) {
		ContentValues values = new ContentValues();
		values.put("vodId", vodId);
		values.put("status", vod.status);
		values.put("localPath", vod.localPath);
		// Because vodId is the primary key, CONFLICT_REPLACE turns a second write for the same id
		// into a full replacement of that row.
		getWritableDatabase().insertWithOnConflict("livevod", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}
}

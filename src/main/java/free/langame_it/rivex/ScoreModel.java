/*
 * Keeps one table in a SQLite file. add4lang writes a row keyed by id and replaces any row that
 * has the same id. getAllFormated4 reads back the row with the lowest id. Both reach the database
 * through the helper, so onCreate builds the table the first time either one is called.
 */
package free.langame_it.rivex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite store. Its table holds the language chosen for each learned language.
 */
public class ScoreModel extends SQLiteOpenHelper {
	static final String DB_NAME = "score.db";
	static final String TABLE = "lang";

	public ScoreModel(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, DB_NAME, factory, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, llang TEXT, code TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Stores the chosen code for the learned language, replacing the row with the same id. */
	public void add4lang(int id, String lang, String code) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("llang", lang);
		values.put("code", code);
		// CONFLICT_REPLACE deletes the row holding the same id before inserting, so saving id 4
		// twice leaves a single row with the second values.
		getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Returns the stored row as {learned language, chosen code}, both null when none is stored. */
	public String[] getAllFormated4() {
		String[] row = new String[2];
		// Ordering by id with limit "1" returns only the lowest id, so rows stored under other ids
		// are never read here.
		Cursor c = getReadableDatabase().query(TABLE, new String[] {"llang", "code"}, null, null, null, null, "id", "1");
		if (c.moveToFirst()) {
			row[0] = c.getString(0);
			row[1] = c.getString(1);
		}
		c.close();
		return row;
	}
}

/*
 * Opens the lesson database through SQLiteOpenHelper and can lay the shipped copy from the assets
 * over its file. createDatabase makes an empty file, and with it the databases directory, so that
 * copyDatabase has a path to write to. The empty onCreate and onUpgrade leave the schema entirely
 * to the shipped file.
 */
package com.evsavel.languagedriver.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the lesson database.  Its tables and lessons are not created here: they come
 * with the database shipped in the assets, which is copied in place on the first run.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "lessons.db";
	private static final int DB_VERSION = 1;
	private Context mContext;

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		mContext = context;
	}

	/**
	 * Creates the (empty) database file that the shipped database is copied over.
	 * 
	 * @throws IOException when the database file can't be created
	 */
	public void createDatabase() throws IOException {
		File databaseFile = mContext.getDatabasePath(DB_NAME);
		// An existing file is left alone, so repeated calls don't touch a database that has
		// already been copied.
		if(!databaseFile.exists()) {
			try {
				// Opening makes an empty database, since onCreate adds nothing; closing at once
				// frees the handle before the file is overwritten.
				getReadableDatabase();
				close();
			} catch (SQLiteException e) {
				throw new IOException("Unable to create the database " + databaseFile);
			}
		}
	}

	/**
	 * Copies the database shipped in the assets over the database file.
	 */
	public void copyDatabase() throws IOException {
		InputStream in = mContext.getAssets().open(DB_NAME);
		// FileOutputStream truncates the file and doesn't create missing directories, so the whole
		// asset replaces any earlier content, but the databases directory must already exist.
		OutputStream out = new FileOutputStream(mContext.getDatabasePath(DB_NAME));
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at the end of the asset, which ends the loop; each pass writes only the
		// bytes just read.
		while((length = in.read(buffer)) > 0) {
			out.write(buffer, 0, length);
		}
		out.flush();
		out.close();
		in.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

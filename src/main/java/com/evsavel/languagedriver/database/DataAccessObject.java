/*
 * Wraps the lesson database behind one DatabaseHelper. The list queries return cursors directly on
 * the calling thread, the single-row lookups run on a QueryTask and block until it ends, and
 * completion updates write and then close the helper. Callers own the returned cursors: they close
 * them and then call closeDatabase, as the fragments do.
 */
package com.evsavel.languagedriver.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.concurrent.ExecutionException;

/**
 * Reads the categories, lessons and quiz items from the lesson database and records
 * completed lessons in it.
 */
public class DataAccessObject {
	private DatabaseHelper mHelper;

	public DataAccessObject(Context context) {
		mHelper = new DatabaseHelper(context);
	}

	/**
	 * @return the categories: _id, name
	 */
	public Cursor getCategories() {
		return mHelper.getReadableDatabase().rawQuery(
				"SELECT _id, name FROM categories ORDER BY _id", null);
	}

	/**
	 * @return the lessons of a category: _id, number, name, completed
	 */
	public Cursor getLessons(String categoryID) {
		return mHelper.getReadableDatabase().rawQuery(
				"SELECT _id, number, name, completed FROM lessons WHERE category_id = ? ORDER BY number",
				new String[] { categoryID });
	}

	/**
	 * @return the lesson's row: _id, description (the name of its page, "" for none)
	 */
	public Cursor getDescription(String lessonID) throws ExecutionException, InterruptedException {
		// get() blocks the caller until the task ends; an interrupt during the wait surfaces as
		// InterruptedException, and a failure inside the task surfaces as ExecutionException.
		return new QueryTask().execute("SELECT _id, description FROM lessons WHERE _id = ?", lessonID).get();
	}

	/**
	 * @return one row per item of the lesson: _id, key, definition, type (word or phrase), audio file
	 */
	public Cursor getQuizDataSet(String lessonID) throws ExecutionException, InterruptedException {
		return new QueryTask().execute(
				"SELECT _id, key, definition, type, audio FROM items WHERE lesson_id = ? ORDER BY _id",
				lessonID).get();
	}

	/**
	 * Marks the lessons as completed.
	 * 
	 * @param lessonIDs - the ids of the lessons, or null when there are none
	 */
	public void updateLessonCompletion(String[] lessonIDs) {
		// With no ids it returns before opening the database; an empty array still opens and
		// closes it without writing.
		if(lessonIDs == null) {
			return;
		}
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("completed", 1);
		for(String lessonID : lessonIDs) {
			// Each id is a separate update; an unknown id matches no row and changes nothing.
			db.update("lessons", values, "_id = ?", new String[] { lessonID });
		}
		// The helper is closed after writing, so the next query through this object reopens the
		// database.
		closeDatabase();
	}

	public void closeDatabase() {
		mHelper.close();
	}

	/**
	 * Runs a query with one parameter off the main thread: params are the SQL and the value.
	 */
	private class QueryTask extends AsyncTask<String, Integer, Cursor> {
		@Override
		protected Cursor doInBackground(String... params) {
			Cursor cursor = mHelper.getReadableDatabase().rawQuery(params[0], new String[] { params[1] });
			// A cursor loads its rows lazily; counting here forces the query to run on the worker
			// thread rather than on the caller's first read.
			cursor.getCount();
			return cursor;
		}
	}
}

/*
 * Keeps a persistent debug log in a local SQLite table, reached through one process-wide instance.
 * init() opens the database and starts a background thread; log() and write() only enqueue a
 * timestamped message, and that thread takes each message off the queue and inserts it as one row,
 * so callers do not wait on disk. Reading and trimming run as AsyncTasks: a read hands a cursor
 * over the rows to a delegate, and a trim deletes rows older than a date. term() clears the
 * instance, stops the writer and closes the database.
 */
package com.zenvevex.espnfantasylm.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

public class DebugLog {
	private static DebugLog sInstance;
	
	/**
	 * Creates the instance only once; if opening the database throws SQLiteException the instance
	 * stays null, this call returns null, and a later call tries again.
	 */
	public static DebugLog init(Context context) {
		if (sInstance == null) {
			try {
				sInstance = new DebugLog(context);
			}
			catch (SQLiteException ex) {
				sInstance = null;
			}
		}
		
		return sInstance;
	}
	
	/**
	 * Returns null before a successful init() and after term().
	 */
	public static DebugLog getInstance() {
		return sInstance;
	}
	
	private static final String DATABASE_NAME = "debug.db";
	private static final int DATABASE_VERSION = 1;
	
	private static final String TABLE_NAME = "log";
	/**
	 * Column names shared by the table definition, the writer's inserts, the delete filter and the
	 * query projection.
	 */
	static String KEY_ID = "_id";
	static String KEY_DATE = "_date";
	static String KEY_MESSAGE = "_message";

	private SQLiteDatabase mDatabase;
	
	public interface GetMessagesDelegate {
		public void getMessagesSuccess(DebugLog log, DebugLogCursor cursor);
		public void getMessagesFailure(DebugLog log);
	}
	
	class DebugMessage {
		private Date mDate;
		private String mMessage;
		
		private DebugMessage(Date date, String message) {
			mDate = date;
			mMessage = message;
		}
		
		public Date getDate() {
			return mDate;
		}
		
		public String getMessage() {
			return mMessage;
		}
	}
	
	class DebugDbHelper extends SQLiteOpenHelper {

		public DebugDbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			// _id is assigned automatically; _date holds whole seconds since the epoch, as written
			// by the writer thread and compared by the trim task.
			String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" + KEY_ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_DATE
					+ " INTEGER, " + KEY_MESSAGE
					+ " TEXT NOT NULL)";

			try {
				db.execSQL(CREATE_TABLE);
			} catch (SQLException ex) {
				Log.e("DebugDbAdapter", "Couldn't create database table", ex);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table and every logged row instead of migrating them.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}

	}
	
	class WriteThread extends Thread {
		private LinkedBlockingQueue<DebugMessage> mWriteQueue;
		
		public WriteThread() {
			super("DebugLog->WriteThread");
			mWriteQueue = new LinkedBlockingQueue<DebugMessage>();
		}
		
		public void run() {
			// take() blocks while the queue is empty and throws InterruptedException when term()
			// interrupts the thread, which ends the loop; messages still queued at that point are
			// not written.
			while (!Thread.interrupted()) {
				DebugMessage msg;
				try {
					msg = mWriteQueue.take();
					ContentValues contentValues = new ContentValues();
					// Integer division stores seconds, e.g. a getTime() of 1,700,000,123,456 ms is
					// stored as 1,700,000,123.
					contentValues.put(KEY_DATE, msg.getDate().getTime() / 1000);
					contentValues.put(KEY_MESSAGE, msg.getMessage());
					mDatabase.insert(TABLE_NAME, null, contentValues);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
		
		public void addMessage(DebugMessage message) {
			// The queue has no capacity limit, so add() does not block the caller and may be
			// called from any thread.
			mWriteQueue.add(message);
		}
	}
	
	private WriteThread mWriteThread;
	
	/**
	 * The thread is started only after mDatabase is set, because run() inserts through it; if
	 * getWritableDatabase throws, the thread is never started.
	 */
	private DebugLog(Context context) {
		mWriteThread = new WriteThread();
		
		DebugDbHelper helper = new DebugDbHelper(context);
		mDatabase = helper.getWritableDatabase();
		mWriteThread.start();
	}
	
	/**
	 * Clearing sInstance first makes static log() stop enqueuing before the writer is interrupted.
	 */
	public void term() {
		sInstance = null;
		mWriteThread.interrupt();
		mDatabase.close();
	}
	
	/**
	 * Does nothing when init() has not run or failed, or after term().
	 */
	public static void log(String message) {
		if (sInstance != null) {
			sInstance.write(message);
		}
	}
	
	/**
	 * The timestamp is taken at call time, so a queued message keeps the time it was logged, not
	 * the time it was inserted.
	 */
	public void write(String message) {
		mWriteThread.addMessage(new DebugMessage(new Date(), message));
	}
	
	/**
	 * Deletes on a background task the rows whose second-based _date is strictly earlier than the
	 * given time; the number of deleted rows is not reported back.
	 */
	public void trimBeforeDate(Date time) {
		DeleteMessagesTask task = new DeleteMessagesTask();
		task.execute(time);
	}
	
	public void beginGetMessages(GetMessagesDelegate delegate) {
		GetMessagesTask task = new GetMessagesTask();
		task.execute(delegate);
	}
	
	class GetMessagesTask extends AsyncTask<GetMessagesDelegate, Void, Boolean> {
		private GetMessagesDelegate mDelegate;
		private DebugLogCursor mCursor;
		@Override
		protected Boolean doInBackground(GetMessagesDelegate... params) {
			mDelegate = params[0];
			
			// No selection or ordering clause, so every row comes back in whatever order SQLite
			// returns them.
			mCursor = new DebugLogCursor(
					DebugLog.this,
					mDatabase.query(TABLE_NAME, new String[] {
						KEY_ID, KEY_DATE, KEY_MESSAGE }, null, null, null, null, null));
			
			// Always true, so onPostExecute, which runs on the main thread, always calls the
			// success callback.
			return true;
		}
		
		protected void onPostExecute(Boolean result) {
			if (result) {
				mDelegate.getMessagesSuccess(DebugLog.this, mCursor);
			}
			else {
				mDelegate.getMessagesFailure(DebugLog.this);
			}
			
			super.onPostExecute(result);
		}
	}
	
	class DeleteMessagesTask extends AsyncTask<Date, Void, Integer> {
		@Override
		protected Integer doInBackground(Date... params) {
			Integer result = 0;
			
			try {
				// Converted to seconds to match stored _date values, e.g. a date of 5,999 ms
				// becomes 5 and removes rows whose _date is below 5.
				long seconds = params[0].getTime() / 1000;
				result = mDatabase.delete(TABLE_NAME, KEY_DATE + " < " + seconds,
						null);
			} catch (Exception e) {
				// Any failure here gives a result of 0 deleted rows.
				result = 0;
			}
			
			return result;
		}
	}
}

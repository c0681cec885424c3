/*
 * Wraps the shared RcDatabase helper in a second process-wide singleton that runs writes inside
 * transactions and maps raw query rows to objects. createInstance must run once before getInstance
 * returns anything but null. After that, every call goes through the one RcDatabase. Reads hand
 * each cursor row to a fresh instance of a caller-given CursorToObject class, and querySongInfo
 * builds on that generic query to fetch single melody rows.
 */
package com.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obtalin.model.SongInfo;

import java.util.ArrayList;
import java.util.List;

public class DbHelper {
	/**
	 * Row mapper: query creates one instance per row through its no-argument constructor and hands
	 * it the cursor already positioned on that row.
	 */
	public interface CursorToObject {
		public void cursorToObject(Cursor cursor);
	}

	private RcDatabase mDatabase = null;
	private static DbHelper mInstance = null;

	private DbHelper(Context context) {
		mDatabase = RcDatabase.getInstance(context);
	}

	public static void createInstance(Context context) {
		mInstance = new DbHelper(context);
	}

	public static DbHelper getInstance() {
		return mInstance;
	}

	/*
	 * 插入数据
	 */
	public synchronized void insert(String table, ContentValues... values) {
		// All values go in one transaction, so many rows cost a single commit. CONFLICT_REPLACE
		// deletes any row whose unique key clashes and then inserts the new one.
		SQLiteDatabase writableDb = mDatabase.getWritableDatabase();
		writableDb.beginTransaction();

		for (ContentValues value : values) {
			writableDb.insertWithOnConflict(table, null, value,
					SQLiteDatabase.CONFLICT_REPLACE);
		}
		// 设置事务执行成功，否则回滚
		writableDb.setTransactionSuccessful();
		writableDb.endTransaction();
	}

	/*
	 * 修改数据
	 */
	public synchronized void update(String table, ContentValues values,
			String whereClause, String[] whereArgs) {
		SQLiteDatabase writableDb = mDatabase.getWritableDatabase();
		writableDb.beginTransaction();
		try {
			writableDb.update(table, values, whereClause, whereArgs);
			writableDb.setTransactionSuccessful();
		} finally {
			writableDb.endTransaction();
		}
	}
	
	public SQLiteDatabase getWritableDatabase() {
		return mDatabase.getWritableDatabase();
	}

	public SQLiteDatabase getReadableDatabase() {
	    SQLiteDatabase database = null;
	    try {
            database = mDatabase.getReadableDatabase();
        } catch (Exception e) {
        }
	      
	    return database;
	}
	
	/*
	 * 查询歌曲信息
	 */
	public synchronized SongInfo querySongInfo(int songId) {
	    StringBuffer builer = new StringBuffer();
	    // songId is an int, so the text is always a number, e.g. 42 gives select * from melody
	    // where _id=42;.
	    builer.append("select * from ").append("melody").
	    append(" where ").append("_id").append("=").append(songId).append(";");	    
	    
	    List<SongInfo> result = (List<SongInfo>) query(builer.toString(), null, SongInfo.class);

	    // Null both when the query failed and when no row matched.
	    return (result == null || result.size() == 0) ? null : result.get(0);
	}
	
	/*
	 * 查询数据
	 */
	@SuppressWarnings("resource")
	public synchronized List<? extends CursorToObject> query(String rawSql,
	        String[] selectionArgs, Class<? extends CursorToObject> clazz) {
		List<CursorToObject> results = null;
		SQLiteDatabase readableDb = mDatabase.getReadableDatabase();
		// The transaction is ended without being marked successful, so it rolls back, which
		// changes nothing here since only a read runs inside it.
		readableDb.beginTransaction();

		Cursor cursor = readableDb.rawQuery(rawSql, selectionArgs);
		if (cursor == null) {
			return null;
		}

		try {
			if (cursor.isClosed()) {
				return null;
			}

			int count = cursor.getCount();
			results = new ArrayList<CursorToObject>(count);

			while (cursor.moveToNext()) {
				// Needs a public no-argument constructor; otherwise the reflection exceptions
				// below turn the whole result into null.
				CursorToObject obj = clazz.newInstance();
				obj.cursorToObject(cursor);

				results.add(obj);
			}
		} catch (InstantiationException e) {
			results = null;
            e.printStackTrace();
        } catch (IllegalAccessException e) {
        	results = null;
        	e.printStackTrace();
        } catch (IllegalStateException e) {
        	results = null;
        	e.printStackTrace();
        } finally{
			if (cursor != null && !cursor.isClosed()) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
			readableDb.endTransaction();
		}

		return results;
	}

	/*
	 * 删除数据
	 */
	public synchronized void delete(String table, String whereClause,
			String[] whereArgs) {
		SQLiteDatabase writableDb = mDatabase.getWritableDatabase();
		writableDb.beginTransaction();
		try {
			writableDb.delete(table, whereClause, whereArgs);
			writableDb.setTransactionSuccessful();
		} finally {
			writableDb.endTransaction();
		}
	}

	/**
	 * After this mDatabase is null, so every method that uses it throws NullPointerException until
	 * createInstance runs again.
	 */
	public void gc() {
		mDatabase.close();
		mDatabase = null;
	}
}

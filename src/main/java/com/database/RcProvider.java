/*
 * Exposes the area and news tables of the shared RcDatabase to other components through content
 * URIs. URI_MATCHER turns each URI into one of four codes, a whole table or a single numeric row.
 * Every operation switches on that code to choose the table and, for row URIs, add an _id
 * condition. Writes run in a transaction and then notify observers of the URI, while query results
 * register for those notifications so cursors learn of later changes. Unknown URIs throw
 * IllegalArgumentException.
 */
package com.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class RcProvider extends ContentProvider {
	private RcDatabase       mDatabase     = null;
	/**
	 * Match codes: even values address a whole table, odd values one row of it.
	 */
	private static final int AREA_DIR      = 0;
	private static final int AREA_ID       = 1;
	private static final int NEWS_DIR      = 2;
	private static final int NEWS_ID       = 3;

	public static final String    AUTHORITY         = "rc.sing.database.provider";
	public static final Uri       AUTHORITY_URI     = Uri.parse("content://"+AUTHORITY);
	public static final Uri       AREA_CONTENT_URI  = Uri.withAppendedPath(AUTHORITY_URI, AreaContent.CONTENT_PATH);
	public static final Uri       NEWS_CONTENT_URI  = Uri.withAppendedPath(AUTHORITY_URI, NewsContent.CONTENT_PATH);
	private static final UriMatcher URI_MATCHER      = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI(AUTHORITY, AreaContent.CONTENT_PATH,           AREA_DIR);
		URI_MATCHER.addURI(AUTHORITY, AreaContent.CONTENT_PATH + "/#",    AREA_ID);
		URI_MATCHER.addURI(AUTHORITY, NewsContent.CONTENT_PATH,           NEWS_DIR);
		URI_MATCHER.addURI(AUTHORITY, NewsContent.CONTENT_PATH + "/#",    NEWS_ID);
	}
	
	@Override
	public final boolean onCreate() {
		// Returns true without opening the file; the helper opens the database on the first read
		// or write.
		mDatabase = RcDatabase.getInstance(getContext());
        return true;
	}
	
	@Override
	public final String getType(Uri uri) {
		String result = null;
		switch (URI_MATCHER.match(uri)) {
			case AREA_DIR:
				result = AreaContent.CONTENT_TYPE;
				break;
			case AREA_ID:
				result = AreaContent.CONTENT_ITEM_TYPE;
				break;
			case NEWS_DIR:
				result = NewsContent.CONTENT_TYPE;
				break;
			case NEWS_ID:
				result = NewsContent.CONTENT_ITEM_TYPE;
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return result;
	}

	@Override
	public final Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor result;
		
		final SQLiteQueryBuilder sqlBuild = new SQLiteQueryBuilder();
		final SQLiteDatabase dbConnection = mDatabase.getReadableDatabase();
		switch (URI_MATCHER.match(uri)) {
			case AREA_ID:
				// No break: after adding _id=<last segment>, the row case falls into the table
				// case to set the table. So area/7 reads only row 7 of area, combined with any
				// caller selection.
				sqlBuild.appendWhere(AreaContent._ID + "=" +  uri.getLastPathSegment()); //NOTE fall through
			case AREA_DIR:
				sqlBuild.setTables("area");
				break;
			case NEWS_ID:
				sqlBuild.appendWhere(NewsContent._ID + "=" + uri.getLastPathSegment());// NOTE fall through
			case NEWS_DIR:
				sqlBuild.setTables("news");
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI:" + uri);
		}
		result = sqlBuild.query(dbConnection, projection, selection, selectionArgs, null, null, sortOrder);
		
		// Lets the returned cursor hear later notifyChange calls on this URI.
		result.setNotificationUri(getContext().getContentResolver(), uri);
		
		return result;
	}

	@Override
	public final Uri insert(Uri uri, ContentValues values) {
		Uri          newItemUri        = null;
		long         newRowId          = 0;
		SQLiteDatabase dbConnection      = mDatabase.getWritableDatabase();
		try {
			dbConnection.beginTransaction();
			switch (URI_MATCHER.match(uri)) {
				case AREA_DIR:
				// A row URI is treated like the table URI. Its id is ignored and SQLite assigns
				// the new _id, which becomes the last segment of the returned URI.
				case AREA_ID:
					newRowId = dbConnection.insertOrThrow("area", null, values);
					newItemUri = ContentUris.withAppendedId(AREA_CONTENT_URI, newRowId);
					getContext().getContentResolver().notifyChange(newItemUri, null);
					dbConnection.setTransactionSuccessful();
					break;
				case NEWS_DIR:
				case NEWS_ID:
					newRowId = dbConnection.insertOrThrow("news", null, values);
					newItemUri = ContentUris.withAppendedId(NEWS_CONTENT_URI, newRowId);
					getContext().getContentResolver().notifyChange(newItemUri, null);
					dbConnection.setTransactionSuccessful();
					break;
				default:
					throw new IllegalArgumentException("Unsupported URI:" + uri);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			dbConnection.endTransaction();
		}
		return newItemUri;
	}

	@Override
	public final int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int          updatedRowCount = 0;
		SQLiteDatabase dbConnection     = mDatabase.getWritableDatabase();
		List<Uri>    notifyList      = new ArrayList<Uri>();
		try {
			dbConnection.beginTransaction();
			switch (URI_MATCHER.match(uri)) {
				case AREA_DIR:
					updatedRowCount = dbConnection.update("area", values, selection, selectionArgs);
					dbConnection.setTransactionSuccessful();
					break;
				case AREA_ID:
					long areaId = ContentUris.parseId(uri);
					// The caller's selection is wrapped in parentheses so an OR inside it cannot
					// widen the match beyond this row, e.g. id 3 with a=1 OR b=2 gives _id=3 AND
					// (a=1 OR b=2).
					updatedRowCount = dbConnection.update("area", values, 
							AreaContent._ID + "=" + areaId 
							+ (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")"), 
							selectionArgs);
					dbConnection.setTransactionSuccessful();
					break;
			
				case NEWS_DIR:
					updatedRowCount = dbConnection.update("news", values, selection, selectionArgs);
					dbConnection.setTransactionSuccessful();
					break;
				case NEWS_ID:
					long newsId = ContentUris.parseId(uri);
					updatedRowCount = dbConnection.update("news", values,
							NewsContent._ID +"="+ newsId
							+ (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")"), 
							selectionArgs);
					dbConnection.setTransactionSuccessful();
					break;
				default:
					throw new IllegalArgumentException("Unsupported URI:" + uri);
			}
		} finally {
			dbConnection.endTransaction();
		}
		
		// Observers are told only when a row actually changed, and only after the transaction has
		// ended.
		if (updatedRowCount > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
			for (Uri notifyUri: notifyList) {
				getContext().getContentResolver().notifyChange(notifyUri, null);
			}
		}

		return updatedRowCount;
	}

	@Override
	public final int delete(Uri uri, String selection, String[] selectionArgs) {
		int          deletedRowCount = 0;
		SQLiteDatabase dbConnection     = mDatabase.getWritableDatabase();
		List<Uri>    notifyList      = new ArrayList<Uri>();
		try {
			dbConnection.beginTransaction();
			switch (URI_MATCHER.match(uri)) {
				case AREA_DIR:
					deletedRowCount = dbConnection.delete("area", selection, selectionArgs);
					dbConnection.setTransactionSuccessful();
					break;
				case AREA_ID:
					// For row URIs the id is bound as an argument, and the caller's selection and
					// arguments are not used.
					deletedRowCount = dbConnection.delete("area", AreaContent._ID + "=?", 
							new String[]{uri.getLastPathSegment()});
					dbConnection.setTransactionSuccessful();
					break;
				case NEWS_DIR:
					deletedRowCount = dbConnection.delete("news", selection, selectionArgs);
					dbConnection.setTransactionSuccessful();
					break;
				case NEWS_ID:
					deletedRowCount = dbConnection.delete("news", NewsContent._ID + "=?", 
							new String[]{uri.getLastPathSegment()});
					dbConnection.setTransactionSuccessful();
					break;
				default:
					throw new IllegalArgumentException("Unsupported URI:" + uri);
			}
		} finally {
			dbConnection.endTransaction();
		}
		
		if (deletedRowCount > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
			for (Uri notifyUri: notifyList) {
				getContext().getContentResolver().notifyChange(notifyUri, null);
			}
		}
		return deletedRowCount;
	}

	/**
	 * Supplies _ID, which query, update and delete use to build the row condition.
	 */
	public static final class AreaContent implements BaseColumns {
		public static final String CONTENT_PATH      = "area";
		/**
		 * MIME types returned by getType: the dir form for the table URI, the item form for one
		 * row.
		 */
		public static final String CONTENT_TYPE      = "vnd.android.cursor.dir/vnd.rc_database."       + CONTENT_PATH;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.rc_database."      + CONTENT_PATH;
	}

	public static final class NewsContent implements BaseColumns {
		public static final String CONTENT_PATH      = "news";
		public static final String CONTENT_TYPE      = "vnd.android.cursor.dir/vnd.rc_database."       + CONTENT_PATH;
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.rc_database."      + CONTENT_PATH;
	}
}

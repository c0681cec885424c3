/*
 * Opens the app's SQLite file through one shared SQLiteOpenHelper and defines its schema: area and
 * news tables written inline, plus the melody and local song tables whose SQL lives in table
 * classes. Android calls onCreate for a new file and onUpgrade when the stored version is below
 * DATABASE_VERSION. upgrade then picks the first step matching the old version, and each step
 * calls the next, so all later column additions run in order.
 */
package com.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.database.table.LocalSongTable;
import com.database.table.MelodyTable;
import com.obtalin.task.SaveAreaInfoTask;
import com.task.TaskManager;

public class RcDatabase extends SQLiteOpenHelper {
	/**
	 * Raising this makes Android call onUpgrade on existing files, and each new version also needs
	 * a step at the end of the upgrade chain.
	 */
	private static final int DATABASE_VERSION = 12;
	private static final String DATABASE_NAME = "rs_database.db";
	private static RcDatabase mInstance;

	private RcDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static RcDatabase getInstance(Context context) {
		// Locking on the class keeps two threads from building separate helpers for the same file.
		synchronized (RcDatabase.class) {
			if (mInstance == null){
				mInstance = new RcDatabase(context);
			}
		}

		return mInstance;
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		/*
		 * 存储地区信息
		 */
		db.execSQL("CREATE TABLE area ("
						+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " area_id TEXT," 
						+ " area_name TEXT" 
						+ " )"
		);

		/*
		 * 存储消息
		 */
		db.execSQL("CREATE TABLE news (" 
				+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " news_id INTEGER,"
				+ " time NUMERIC,"
				+ " start_time NUMERIC,"
				+ " end_time NUMERIC,"
				+ " type INTEGER default 0," 
				+ " json TEXT,"
				+ " read INTEGER default 0," 
				+ "dirty INTEGER default 0, uid INTEGER"
				+ ")"
		);

		/*
		 * 存储歌曲相关信息
		 */
		db.execSQL(MelodyTable.CREATE_TABLE_SQL);	
		// Both table classes supply the full current schema, so a newly created file never goes
		// through the upgrade chain.
		db.execSQL(LocalSongTable.CREATE_TABLE_SQL);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		upgrade(db, oldVersion, newVersion);
	}

	private final void dropTablesAndCreate(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS area");
		db.execSQL("DROP TABLE IF EXISTS news");
		db.execSQL(MelodyTable.DROP_TABLE_SQL);
		
		onCreate(db);
		TaskManager.getInstance().addTask(new SaveAreaInfoTask());
	}

    private void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the first matching branch runs, e.g. oldVersion 8 enters versionLess9, which chains
        // to 10, 11 and 12, adding every column from version 9 on. An oldVersion of 12 or more
        // matches no branch.
        if ((oldVersion < 6)) {
            versionLess6(db);
        } else if ((oldVersion < 7)) {
            versionLess7(db);
        } else if ((oldVersion < 8)) {
            versionLess8(db);
        } else if ((oldVersion < 9)) {
            versionLess9(db);
        } else if ((oldVersion < 10)) {
            versionLess10(db);
        } else if ((oldVersion < 11)) {
            versionLess11(db);
        } else if ((oldVersion < 12)) {
            versionLess12(db);
        }
    }

    private void versionLess12(SQLiteDatabase db) {
        // Last link of the chain; each earlier step ends by calling the next, so its callers get
        // all later changes too.
        db.execSQL(MelodyTable.ADD_COLUMN_UID);
    }
    
    private void versionLess11(SQLiteDatabase db) {
        db.execSQL(LocalSongTable.ADD_LYRIC_CUT_PATH);
        db.execSQL(LocalSongTable.ADD_CREATE_LYRIC);
        db.execSQL(MelodyTable.ADD_COLUMN_CHORUS_INFO);
        
        versionLess12(db);
    }
    
    private void versionLess10(SQLiteDatabase db) {
        db.execSQL(MelodyTable.ADD_COLUMN_TYPE);
        
        versionLess11(db);
    }

    private void versionLess9(SQLiteDatabase db) {
        db.execSQL(LocalSongTable.ADD_RECORD_MODEL);
        
        versionLess10(db);
    }
    
    private void versionLess8(SQLiteDatabase db) {
        db.execSQL(LocalSongTable.ADD_RECORD_VOLUME);
        db.execSQL(LocalSongTable.ADD_MUSIC_VOLUME);
        db.execSQL(LocalSongTable.ADD_MUSIC_PITCH);
        
        versionLess9(db);
    }
    
    private void versionLess7(SQLiteDatabase db) {
        db.execSQL(LocalSongTable.ADD_COLUMNS_HEADSET);
        db.execSQL(LocalSongTable.ADD_COLUMNS_REVERB);
        
        versionLess8(db);
    }
    
	private void versionLess6(SQLiteDatabase db) {
		db.execSQL(LocalSongTable.ADD_COLUMNS_SONGID);
		
		versionLess7(db);
	}
}

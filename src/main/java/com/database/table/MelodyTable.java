/*
 * Defines the melody table: its column names, its create, drop and column-adding SQL, and static
 * insert and delete helpers that pass through to DbHelper's shared instance.
 */
package com.database.table;

import android.content.ContentValues;

import com.database.DbHelper;

public class MelodyTable {
    public interface COLUMNS{
        String ID   = "_id";
        String NAME = "name";
        String ARTIST = "artist";
        String SIZE = "size";
        String SINGCOUNT = "sing_count";
        String ORIGINAL = "original";
        String MUSIC = "music";
        String LYRIC = "lyric";
        String MEL = "mel";
        String CHORUS_INFO = "chorus_info";
        String ICON = "icon";
        String TYPE = "type";
        String UID = "uid";
        String DATE= "date";
    }

    public static final String TABLE_NAME = "melody";

    /**
     * _id is INTEGER PRIMARY KEY, so in SQLite it aliases the rowid and is unique, unlike the _id
     * of local_song. size and sing_count are stored as text, not numbers.
     */
    public static String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " ( "
            + COLUMNS.ID + " INTEGER PRIMARY KEY, " + COLUMNS.NAME + " text, " + COLUMNS.ARTIST
            + " text, " + COLUMNS.SIZE + " text, " + COLUMNS.SINGCOUNT + " text, "
            + COLUMNS.ORIGINAL + " text, " + COLUMNS.MUSIC + " text, "
            + COLUMNS.LYRIC + " text, " + COLUMNS.MEL + " text, "
            + COLUMNS.CHORUS_INFO + " text, " + COLUMNS.ICON + " text, " + COLUMNS.TYPE + " INTEGER, " + COLUMNS.UID + " INTEGER, "
            + COLUMNS.DATE + " INTEGER);";
    
    /**
     * Upgrades for older tables: existing rows get 0 for type and uid and NULL for chorus_info.
     */
    public static String ADD_COLUMN_TYPE = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMNS.TYPE + " INTEGER DEFAULT 0;";
    public static String ADD_COLUMN_CHORUS_INFO = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMNS.CHORUS_INFO + " text;";
    public static String ADD_COLUMN_UID = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMNS.UID + " INTEGER DEFAULT 0;";
    

    public static String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + TABLE_NAME;

	public static void insert(ContentValues values){
		DbHelper.getInstance().insert(TABLE_NAME, values);
	}

	/**
	 * The where clause and its arguments pass through unchanged, so the caller decides which rows
	 * are removed.
	 */
	public static void delete(String where, String[] whereArgs) {
		DbHelper.getInstance().delete(TABLE_NAME, where, whereArgs);
	}
}

/*
 * Defines the local_song table: its column names, the SQL to create and drop it, ALTER statements
 * that add later columns to an older table, and static helpers that send insert, delete and update
 * calls to DbHelper's shared instance. LocalSongInfo reads and writes rows with these same column
 * names.
 */
package com.database.table;

import android.content.ContentValues;

import com.database.DbHelper;

public class LocalSongTable {
    /**
     * These strings are the SQL column names, so changing one breaks the match with tables already
     * created under the old name.
     */
    public interface COLUMNS {
        String ID = "_id";
        String NAME = "name";
        String PATH = "path";
        String RECORD_DATE = "record_date";
        String DURATION = "duration";
        String ARTIST = "artist";
        String PUBLISH = "publish";
        String ICON = "icon";
        String RECORD_SCORE = "record_score";
        String SONG_ID = "song_id";

        String HEADSET_ON = "headsetOn";
        String REVERB_TYPE = "reverbType";
        String RECORD_VOLUME = "recordVolume";
        String MUSIC_VOLUME = "musicVolume";
        String MUSIC_PITCH = "musicPitch";
        String RECORD_MODEL = "recordModel";
        String LYRIC_CUT_PATH = "lyric_cut_path";
        String CREATE_LYRIC = "create_lyric";
    }

    public static final String TABLE_NAME = "local_song";

    /**
     * _id is a plain INTEGER here, not a primary key, so the table does not stop two rows sharing
     * an _id; delete and update match on _id and path together.
     */
    public static String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " ( "
            + COLUMNS.ID + " INTEGER, " + COLUMNS.NAME + " text, " + COLUMNS.ARTIST + " text, "
            + COLUMNS.PATH + " text, " + COLUMNS.DURATION + " INTEGER, " + COLUMNS.PUBLISH + " INTEGER DEFAULT 0, "
            + COLUMNS.ICON + " text, " + COLUMNS.RECORD_SCORE + " INTEGER, "
            + LocalSongTable.COLUMNS.SONG_ID + " INTEGER, "
            + LocalSongTable.COLUMNS.RECORD_VOLUME + " FLOAT, "
            + LocalSongTable.COLUMNS.MUSIC_VOLUME + " FLOAT, "
            + LocalSongTable.COLUMNS.MUSIC_PITCH + " INTEGER, "
            + LocalSongTable.COLUMNS.HEADSET_ON + " INTEGER, "
            + LocalSongTable.COLUMNS.REVERB_TYPE + " INTEGER, "
            + LocalSongTable.COLUMNS.RECORD_MODEL + " INTEGER, "
            + LocalSongTable.COLUMNS.LYRIC_CUT_PATH + " text, "
            + LocalSongTable.COLUMNS.CREATE_LYRIC + " INTEGER, "
            + LocalSongTable.COLUMNS.RECORD_DATE + " INTEGER"
            + ");";


    public static String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * Newest recordings come first, since record_date holds epoch milliseconds.
     */
    public static String QUERY_ALL_SQL = "select * from local_song order by " + COLUMNS.RECORD_DATE + " desc;";

    /**
     * Each ADD statement adds one column to a table created before that column existed; SQLite
     * rejects it on a table that already has the column. Those with DEFAULT 0 give existing rows
     * 0, the rest leave them NULL.
     */
    public static String ADD_COLUMNS_SONGID = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMNS.SONG_ID + " INTEGER;";
    public static String ADD_COLUMNS_HEADSET = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMNS.HEADSET_ON + " INTEGER;";
    public static String ADD_COLUMNS_REVERB = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMNS.REVERB_TYPE + " INTEGER;";
    public static String ADD_RECORD_VOLUME = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMNS.RECORD_VOLUME + " FLOAT DEFAULT 0;";
    public static String ADD_MUSIC_VOLUME = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMNS.MUSIC_VOLUME + " FLOAT DEFAULT 0;";
    public static String ADD_MUSIC_PITCH = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMNS.MUSIC_PITCH + " INTEGER DEFAULT 0;";
    public static String ADD_RECORD_MODEL = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMNS.RECORD_MODEL + " INTEGER DEFAULT 0;";
    public static String ADD_LYRIC_CUT_PATH = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMNS.LYRIC_CUT_PATH + " text;";
    public static String ADD_CREATE_LYRIC = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMNS.CREATE_LYRIC + " INTEGER DEFAULT 0;";



    public static void insert(ContentValues values) {
        DbHelper.getInstance().insert(TABLE_NAME, values);
    }

    /**
     * Removes only rows whose _id and path both match; the id is bound as text through id + "".
     */
    public static void delete(int id, String path) {
        DbHelper.getInstance().delete(TABLE_NAME, COLUMNS.ID + "=? and " + LocalSongTable.COLUMNS.PATH + "=?",
                new String[]{id + "", path});
    }

    public static void update(ContentValues values, int id, String path) {
        DbHelper.getInstance().update(TABLE_NAME, values, COLUMNS.ID + "=? and "
                + LocalSongTable.COLUMNS.PATH + "=?", new String[]{id + "", path});
    }

    /**
     * Matches on song_id alone, so every row carrying that song_id receives the values.
     */
    public static void updateBySongId(ContentValues values, long songId) {
        DbHelper.getInstance().update(TABLE_NAME, values, COLUMNS.SONG_ID + "=?", new String[]{songId + ""});
    }
}

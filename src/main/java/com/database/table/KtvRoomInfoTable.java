/*
 * Caches KtvRoomInfo records in a local SQLite table reached through DbHelper's shared database.
 * Callers upsert single rooms or lists. Each room is looked up by room_id with a count query, then
 * updated in place when a row exists and inserted otherwise, with buildContentValue mapping bean
 * fields to columns. query reads one room back by id, and cursorToKtvRoomInfo maps the columns
 * onto a new bean. Exceptions are printed rather than thrown, so a failed write is not reported to
 * the caller, and a failed read shows up as null from query.
 */
package com.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.database.DbHelper;
import com.obtalin.ktv.beans.KtvRoomInfo;
import com.utils.Logger;

import java.util.List;

/**
 * @desc 房间信息存储
 */
public class KtvRoomInfoTable {

    //房间信息
    public interface COLUMNS {
        /**
         * These column names are shared by the schema SQL, buildContentValue and
         * cursorToKtvRoomInfo, so a rename here changes all three together.
         */
        String ROOM_ID = "room_id";
        String ROOM_NAME = "room_name";
        String ROOM_OWNER_ID = "room_owner_id";
        String ROOM_OWNER_NAME = "room_owner_name";
        String MAX_PEOPLE_COUNT = "max_people_count";
        String ONLINE_PEOPLE_COUNT = "online_people_count";
        String COVER_URL = "cover_url";
        String CURRENT_SING_UID = "cur_sing_uid";
        String DESC = "_desc";
        String HAS_PACKETS = "has_packets";//是否有红包
        String UPPER_PEOPLE_COUNT = "upper_people_count";//上麦人数
    }

    public static final String TABLE_NAME = "KtvRoomInfo";

    /**
     * room_id has no primary key or unique constraint, so the table itself allows duplicate ids;
     * insertOrUpdate avoids them by checking for an existing row before inserting.
     */
    public static String CREATE_TABLE_SQL = " CREATE TABLE " + TABLE_NAME + " ( "
            + COLUMNS.ROOM_ID + " INTEGER, "
            + COLUMNS.ROOM_NAME + " varchar(150), "
            + COLUMNS.ROOM_OWNER_ID + " INTEGER, "
            + COLUMNS.ROOM_OWNER_NAME + " varchar(150), "
            + COLUMNS.MAX_PEOPLE_COUNT + " INTEGER, "
            + COLUMNS.ONLINE_PEOPLE_COUNT + " INTEGER, "
            + COLUMNS.COVER_URL + " text, "
            + COLUMNS.CURRENT_SING_UID + " INTEGER, "
            + COLUMNS.DESC + " text, "
            + COLUMNS.UPPER_PEOPLE_COUNT + " INTEGER, "
            + COLUMNS.HAS_PACKETS + " INTEGER " + " )"
            + "; ";

    /**
     * Each statement adds one column to an existing table that lacks it. Running one against a
     * table built from CREATE_TABLE_SQL fails, since SQLite rejects a duplicate column name.
     */
    public static String ADD_DESC_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMNS.DESC + " text;";
    public static String ADD_UPPER_PEOPLE_COUNT_COLUMNS = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMNS.UPPER_PEOPLE_COUNT + " INTEGER;";




    /**
     * Yields one row whose single value is the number of rows with the given room_id, 0 when the
     * room is not stored yet.
     */
    private static String queryRoomInfoExitsSQL = "select count(1) from " + TABLE_NAME +
            " where " + COLUMNS.ROOM_ID + " = ? ";

    private final static String TAG = KtvRoomInfoTable.class.getName();

    private static void logMsg(String msg) {
        // Every message goes out at error level, including successful upserts.
        Logger.e(TAG, msg);
    }

    public static boolean insertOrUpdate(List<KtvRoomInfo> roomInfoList) {

        // A null or empty list does nothing and opens no transaction.
        if (roomInfoList != null && !roomInfoList.isEmpty()) {
            SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();

            // One transaction around the whole loop commits all writes together, which SQLite does
            // faster than one implicit transaction per statement.
            db.beginTransaction();

            for (KtvRoomInfo roomInfo : roomInfoList) {

                // Null entries are skipped; the other rooms in the list are still written.
                if (roomInfo != null) {
                    Cursor c = null;

                    try {
                        // The id is bound as a string; the INTEGER affinity of room_id converts it
                        // back to a number for the comparison.
                        c = db.rawQuery(queryRoomInfoExitsSQL, new String[]{String.valueOf(roomInfo.getId())});
                        c.moveToFirst();
                        long count = c.getLong(0);

                        long v = 0;

                        // With a count above 0, every row carrying this room_id is overwritten;
                        // otherwise a fresh row is inserted.
                        if (count > 0) {
                            v = db.update(TABLE_NAME, buildContentValue(roomInfo), COLUMNS.ROOM_ID + " = ? ", new String[]{String.valueOf(roomInfo.getId())});
                        } else {
                            ContentValues contentValues = buildContentValue(roomInfo);
                            if (contentValues != null) {
                                v = db.insert(TABLE_NAME, null, contentValues);
                            }
                        }

                        // v holds the number of updated rows, or the new row id from insert, which
                        // is -1 when the insert fails.
                        logMsg("insertOrUpdate list status : " + v + "  count " + count + "  Id : " + roomInfo.getId() + "  Name : " + roomInfo.getName());
                    } catch (Exception e) {
                        // An exception for one room is only printed. The loop goes on and the
                        // transaction is still marked successful, so the other rooms are
                        // committed.
                        e.printStackTrace();
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
            }

            // setTransactionSuccessful must come before endTransaction, or endTransaction rolls
            // every write back.
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        return false;
    }

    public static boolean insertOrUpdate(KtvRoomInfo roomInfo) {
        if (roomInfo != null) {
            SQLiteDatabase db = DbHelper.getInstance().getWritableDatabase();

            Cursor c = null;
            try {
                // There is no explicit transaction here, so the count query and the write run as
                // separate statements.
                c = db.rawQuery(queryRoomInfoExitsSQL, new String[]{String.valueOf(roomInfo.getId())});
                c.moveToFirst();
                long count = c.getLong(0);

                long v = 0;

                if (count > 0) {
                    v = db.update(TABLE_NAME, buildContentValue(roomInfo), COLUMNS.ROOM_ID + " = ? ", new String[]{String.valueOf(roomInfo.getId())});
                } else {
                    ContentValues contentValues = buildContentValue(roomInfo);
                    if (contentValues != null) {
                        v = db.insert(TABLE_NAME, null, contentValues);
                    }
                }

                logMsg("insertOrUpdate single status : " + v + "  count " + count + "  Id : " + roomInfo.getId() + "  Name : " + roomInfo.getName());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }

        }
        return false;
    }

    private static ContentValues buildContentValue(KtvRoomInfo info) {
        if (info == null) {
            return null;
        }

        ContentValues contentValues = new ContentValues();

        contentValues.put(COLUMNS.ROOM_ID, info.getId());
        contentValues.put(COLUMNS.COVER_URL, info.getRoomCoverUrl());
        contentValues.put(COLUMNS.CURRENT_SING_UID, info.getCurSingUid());
        // The flag goes into an INTEGER column; cursorToKtvRoomInfo reads it back as true only
        // when the stored value is 1.
        contentValues.put(COLUMNS.HAS_PACKETS, info.hasPackets());
        contentValues.put(COLUMNS.MAX_PEOPLE_COUNT, info.getMaxPeopleCount());
        contentValues.put(COLUMNS.ONLINE_PEOPLE_COUNT, info.getPeopleCount());
        contentValues.put(COLUMNS.ROOM_NAME, info.getName());
        contentValues.put(COLUMNS.ROOM_OWNER_ID, info.getRoomOwnerId());
        contentValues.put(COLUMNS.ROOM_OWNER_NAME, info.getRoomOwnerName());
        contentValues.put(COLUMNS.DESC, info.getDesc());
        contentValues.put(COLUMNS.UPPER_PEOPLE_COUNT, info.getUpperPeopleCount());

        return contentValues;
    }

    public static KtvRoomInfo query(int roomId) {
        SQLiteDatabase db = DbHelper.getInstance().getReadableDatabase();
        Cursor cursor = null;
        if (db != null) {
            try {
                cursor = db.rawQuery("select * from " + TABLE_NAME + " where " + COLUMNS.ROOM_ID + " =? ", new String[]{String.valueOf(roomId)});
                // When no row matches, reading the empty cursor throws, and the catch makes the
                // method return null. When several rows share the id, only the first is read.
                cursor.moveToFirst();

                if (cursor == null) {
                    return null;
                } else {
                    return cursorToKtvRoomInfo(cursor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    // The finally block still closes the cursor after the return in the try, since
                    // the bean is already built from it.
                    cursor.close();
                }
            }
        }

        return null;
    }

    private static KtvRoomInfo cursorToKtvRoomInfo(Cursor cursor) {
        if (cursor != null) {
            KtvRoomInfo info = new KtvRoomInfo();

            // Columns are found by name, so their order in the table does not matter.
            info.setId(cursor.getInt(cursor.getColumnIndex(COLUMNS.ROOM_ID)));
            info.setName(cursor.getString(cursor.getColumnIndex(COLUMNS.ROOM_NAME)));
            info.setHasPackets(cursor.getInt(cursor.getColumnIndex(COLUMNS.HAS_PACKETS)) == 1);
            info.setRoomOwnerName(cursor.getString(cursor.getColumnIndex(COLUMNS.ROOM_OWNER_NAME)));
            info.setRoomOwnerId(cursor.getInt(cursor.getColumnIndex(COLUMNS.ROOM_OWNER_ID)));
            // CURRENT_SING_UID is read as a long, while the room and owner ids are read as ints.
            info.setCurSingUid(cursor.getLong(cursor.getColumnIndex(COLUMNS.CURRENT_SING_UID)));
            info.setRoomCoverUrl(cursor.getString(cursor.getColumnIndex(COLUMNS.COVER_URL)));

            info.setMaxPeopleCount(cursor.getInt(cursor.getColumnIndex(COLUMNS.MAX_PEOPLE_COUNT)));
            info.setPeopleCount(cursor.getInt(cursor.getColumnIndex(COLUMNS.ONLINE_PEOPLE_COUNT)));
            info.setDesc(cursor.getString(cursor.getColumnIndex(COLUMNS.DESC)));
            info.setUpperPeopleCount(cursor.getInt(cursor.getColumnIndex(COLUMNS.UPPER_PEOPLE_COUNT)));

            return info;
        }

        return null;
    }
}

/*
 * Stores and queries transfer records (file or text entries exchanged between two device UIDs) in
 * one SQLite table, through a single lazily created helper. Writes go through `insert`, `update`,
 * `updateColumn` and the two deletes, each keyed on the `id` column. Reads build `PassData`
 * objects from whole rows. The paging, count and "latest entry" helpers all call `getDataByUID`
 * and walk its result from the end. The write methods use the static `mInstance`, so `getInstance`
 * must have run before any of them is called.
 */
package ej.easyjoy.easysender;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import ej.easyjoy.data.ClientData;
import ej.easyjoy.data.PassData;
import ej.easyjoy.data.PassDataUtils;

import java.util.ArrayList;
import java.util.List;

public class PassDatabase extends SQLiteOpenHelper {

    /**
     * Shared instance created by `getInstance`; the write methods open the database through it
     * rather than through `this`.
     */
    private static PassDatabase mInstance = null;
    private static final String PASSDATA_TABLE_NAME = "passdata_table";

    /**
     * These names serve both as SQL column names in `onCreate` and queries and as `ContentValues`
     * keys, so a rename changes the stored schema.
     */
    public static String COLUMN_ID = "id";
    public static String COLUMN_SERVER_UID = "serverUid";
    public static String COLUMN_CLIENT_UID = "clientUid";
    public static String COLUMN_TEXT = "text";
    public static String COLUMN_HAS_READ = "bRead";
    public static String COLUMN_PATH = "sendPath";
    public static String COLUMN_FILENAME = "filename";
    public static String COLUMN_SIZE = "size";
    public static String COLUMN_TIME = "time";
    public static String COLUMN_DIRSIZE = "dirsize";
    public static String COLUMN_STATE = "state";
    public static String COLUMN_ACTION_STATE = "action_state";
    private Context mContext = null;


    public PassDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory,
                         int version) {
        super(context, name, factory, version);

        mContext = context;
        Log.i("easySender", "passDatabase newInstance");

    }

    private void createTable() {
    }



    /**
     * Lazily builds the helper on database file "easySender.db" at schema version 1; the context
     * from the first call is the one kept in `mContext` for the life of the instance.
     */
    public static PassDatabase getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PassDatabase(context, "easySender.db", null, 1);
        }
        return mInstance;
    }

    /**
     * Returns page `page` (0-based) of the entries for `uid`, walking `getDataByUID` from its last
     * row to its first, so each page lists rows in reverse query order. Entries with empty text
     * weigh 2 and text entries weigh 1, and a page closes once its weight reaches 8 before the
     * next entry is added. Example: from the end, file, file, file, text, text gives weights 2, 4,
     * 6, 7, 8, so the sixth entry opens page 1. A page can reach 9 when a file follows a weight of
     * 7. A page past the end gives null, and page 0 of an empty list gives an empty list.
     */
    public List<PassData> getPassDataByPage(String uid, int page) {
        List<PassData> list = getDataByUID(uid);
        int MAX_SIZE = 8;
        int cur_size = 0;
        int cur_page = 0;
        List<PassData> pageList = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0; i--) {
            PassData pd = list.get(i);
            // The check runs before adding, so a full page is only closed when another entry
            // exists. This is what lets the final, possibly short page reach the return after the
            // loop.
            if (cur_size >= MAX_SIZE) {
                if (page == cur_page) {
                    return pageList;
                }

                pageList.clear();
                cur_page++;
                cur_size = 0;
            }

            pageList.add(pd);
            cur_size = cur_size + (TextUtils.isEmpty(pd.text) ? 2 : 1);
        }

        // After the loop `pageList` holds the last page, which is only correct if that is the page
        // asked for.
        if (page != cur_page) pageList = null;
        return pageList;
    }

    /**
     * Counts pages with the same weights, limit and reverse walk as `getPageTotal`'s paging
     * counterpart, so both agree on boundaries. It starts at 1, so an empty history reports one
     * page, matching `getPassDataByPage(uid, 0)` returning an empty list.
     */
    public int getPageTotal(String uid) {
        List<PassData> list = getDataByUID(uid);
        int MAX_SIZE = 8;
        int cur_size = 0;
        int cur_page = 1;
        for (int i = list.size() - 1; i >= 0; i--) {
            PassData pd = list.get(i);
            if (cur_size >= MAX_SIZE) {
                cur_page++;
                cur_size = 0;
            }

            cur_size = cur_size + (TextUtils.isEmpty(pd.text) ? 2 : 1);
        }
        return cur_page;
    }

    /**
     * Writes every field except the action state as a new row. `time` is stored as given and later
     * parsed as a long by `getNearPassDataTime`.
     */
    public void insert(PassData data) {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        ContentValues cValue = new ContentValues();


        cValue.put(COLUMN_ID, data.id);
        cValue.put(COLUMN_CLIENT_UID, data.clientUid);
        cValue.put(COLUMN_SERVER_UID, data.serverUid);
        cValue.put(COLUMN_FILENAME, data.filename);
        cValue.put(COLUMN_HAS_READ, data.bRead);
        cValue.put(COLUMN_SIZE, data.size);
        cValue.put(COLUMN_TEXT, data.text);
        cValue.put(COLUMN_STATE, data.state);
        cValue.put(COLUMN_PATH, data.sendPath);
        cValue.put(COLUMN_DIRSIZE, data.dirSize);
        cValue.put(COLUMN_TIME, data.time);
        db.insert(PASSDATA_TABLE_NAME, null, cValue);
    }

    /**
     * Rewrites only filename, read flag, size, text, state and path for the row with `data.id`.
     * Both UIDs, dirsize and time keep their stored values.
     */
    public void update(PassData data) {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        ContentValues cValue = new ContentValues();

        cValue.put(COLUMN_FILENAME, data.filename);
        cValue.put(COLUMN_HAS_READ, data.bRead);
        cValue.put(COLUMN_SIZE, data.size);
        cValue.put(COLUMN_TEXT, data.text);
        cValue.put(COLUMN_STATE, data.state);
        cValue.put(COLUMN_PATH, data.sendPath);
        db.update(PASSDATA_TABLE_NAME, cValue, COLUMN_ID + "=?", new String[]{"" + data.id});
    }

    /**
     * `column` is used as the `ContentValues` key and becomes the column name in the UPDATE, so it
     * should be one of the `COLUMN_` names.
     */
    public void updateColumn(PassData data, String column, String value) {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        ContentValues cValue = new ContentValues();

        cValue.put(column, value);
        db.update(PASSDATA_TABLE_NAME, cValue, COLUMN_ID + "=?", new String[]{"" + data.id});
    }

    public void updateColumn(PassData data, String column, int value) {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        ContentValues cValue = new ContentValues();

        cValue.put(column, value);
        db.update(PASSDATA_TABLE_NAME, cValue, COLUMN_ID + "=?", new String[]{"" + data.id});
    }

    /**
     * Deletes the row with `data.id` together with every row whose server or client UID equals
     * `cd.uid`, which removes the whole history with that peer.
     */
    public void deleteAll(PassData data, ClientData cd) {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        ContentValues cValue = new ContentValues();

        cValue.put(COLUMN_ID, data.id);
        cValue.put(COLUMN_CLIENT_UID, data.clientUid);
        cValue.put(COLUMN_SERVER_UID, data.serverUid);
        cValue.put(COLUMN_FILENAME, data.filename);
        cValue.put(COLUMN_HAS_READ, data.bRead);
        cValue.put(COLUMN_SIZE, data.size);
        cValue.put(COLUMN_TEXT, data.text);
        cValue.put(COLUMN_STATE, data.state);
        cValue.put(COLUMN_PATH, data.sendPath);
        cValue.put(COLUMN_DIRSIZE, data.dirSize);
        db.delete(PASSDATA_TABLE_NAME, COLUMN_ID + "=? OR " + COLUMN_SERVER_UID + "=? OR " + COLUMN_CLIENT_UID+ "=?", new String[]{data.id, cd.uid, cd.uid});
    }

    /**
     * Deletes only the row whose id matches `data.id`; the other fields of `data` do not affect
     * which rows go.
     */
    public synchronized void delete(PassData data) {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        ContentValues cValue = new ContentValues();

        cValue.put(COLUMN_ID, data.id);
        cValue.put(COLUMN_CLIENT_UID, data.clientUid);
        cValue.put(COLUMN_SERVER_UID, data.serverUid);
        cValue.put(COLUMN_FILENAME, data.filename);
        cValue.put(COLUMN_HAS_READ, data.bRead);
        cValue.put(COLUMN_SIZE, data.size);
        cValue.put(COLUMN_TEXT, data.text);
        cValue.put(COLUMN_STATE, data.state);
        cValue.put(COLUMN_PATH, data.sendPath);
        cValue.put(COLUMN_DIRSIZE, data.dirSize);
        db.delete(PASSDATA_TABLE_NAME, COLUMN_ID + "=?", new String[]{"" + data.id});
    }

    /**
     * Selects rows where `uid` is either the server or the client UID. With no ORDER BY, list
     * order is whatever SQLite returns, and the "last entry" and paging helpers depend on that
     * order. A null `uid` becomes the string "null" through `String.valueOf`.
     */
    public synchronized List<PassData> getDataByUID(String uid) {
        SQLiteDatabase sdd = this.getWritableDatabase();
        String sql = "select * from " + PASSDATA_TABLE_NAME
                + " where " + COLUMN_SERVER_UID + "=?"
                + " OR " + COLUMN_CLIENT_UID + "=?";
        String uidArg = String.valueOf(uid);
        Cursor cursor = sdd.rawQuery(sql, new String[]{uidArg, uidArg});
        List<PassData> list = new ArrayList<PassData>();
        while (cursor.moveToNext()) {
            String _id = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
            String fileName = cursor.getString(cursor.getColumnIndex(COLUMN_FILENAME));
            int size = cursor.getInt(cursor.getColumnIndex(COLUMN_SIZE));
            String clientUID = cursor.getString(cursor.getColumnIndex(COLUMN_CLIENT_UID));
            String serverUID = cursor.getString(cursor.getColumnIndex(COLUMN_SERVER_UID));
            int bread = cursor.getInt(cursor.getColumnIndex(COLUMN_HAS_READ));
            String state = cursor.getString(cursor.getColumnIndex(COLUMN_STATE));
            cursor.getString(cursor.getColumnIndex(COLUMN_ACTION_STATE));
            String sendPath = cursor.getString(cursor.getColumnIndex(COLUMN_PATH));
            String text = cursor.getString(cursor.getColumnIndex(COLUMN_TEXT));
            int dirsize = cursor.getInt(cursor.getColumnIndex(COLUMN_DIRSIZE));
            String time = cursor.getString(cursor.getColumnIndex(COLUMN_TIME));

            PassData pd = new PassData();

            pd.id = _id;
            pd.filename = fileName;
            pd.size = size;
            pd.clientUid = clientUID;
            pd.serverUid = serverUID;
            pd.bRead = bread;
            pd.state = state;
            pd.sendPath = sendPath;
            pd.text = text;
            pd.time = time;
            pd.dirSize= dirsize;

            list.add(pd);
        }
        cursor.close();
        return list;
    }

    /**
     * Summarises the last entry from `getDataByUID`: its text when non-empty, otherwise its
     * filename. A name of 17 or more characters keeps its first 11 and last 6 around "..". For
     * example, "abcdefghijklmnop.txt" (20 chars) becomes "abcdefghijk..op.txt". An empty history
     * gives "".
     */
    public String getNearPassDataText(String uid) {
        List<PassData> passData = getDataByUID(uid);
        String fileName;
        if (passData.size() <= 0) {
            return "";
        }
        String result;
        PassData p = passData.get(passData.size() - 1);
        fileName = p.filename;
        if (fileName.length() >= 17) {
            fileName = fileName.substring(0, 11) + ".." + fileName.substring(fileName.length() - 6, fileName.length());
        }
        Log.i("easySender", "getNearPassDataText = " + PassDataUtils.toString(p));
        result = fileName;
        if (!TextUtils.isEmpty(p.text)) {
            result = p.text;

        }
        return result;
    }

    /**
     * Returns the stored time of the last entry from `getDataByUID` parsed as a long, or -1 when
     * there is none. A null or non-numeric time makes `Long.valueOf` throw
     * `NumberFormatException`.
     */
    public long getNearPassDataTime(String uid) {
        List<PassData> passData = getDataByUID(uid);
        long l;
        if (passData.size() <= 0) {
            return -1;
        }

        PassData p = passData.get(passData.size() - 1);
        l = Long.valueOf(p.time);

        return l;
    }

    /**
     * Selects rows where `uid` is the server UID and the read flag is 0, then applies the
     * `Tools.getUID()` filter below.
     */
    public synchronized List<PassData> getNotReadData(String uid) {
        SQLiteDatabase sdd = this.getWritableDatabase();
        String sql = "select * from " + PASSDATA_TABLE_NAME
                + " where " + COLUMN_SERVER_UID + "=?"
                + " AND " + COLUMN_HAS_READ + "=" + "'" + 0 + "'";
        Cursor cursor = sdd.rawQuery(sql, new String[]{String.valueOf(uid)});
        List<PassData> list = new ArrayList<PassData>();
        while (cursor.moveToNext()) {
            String _id = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
            String fileName = cursor.getString(cursor.getColumnIndex(COLUMN_FILENAME));
            int size = cursor.getInt(cursor.getColumnIndex(COLUMN_SIZE));
            String clientUID = cursor.getString(cursor.getColumnIndex(COLUMN_CLIENT_UID));
            String serverUID = cursor.getString(cursor.getColumnIndex(COLUMN_SERVER_UID));
            int dirsize =cursor.getInt(cursor.getColumnIndex(COLUMN_DIRSIZE));
            int bread = cursor.getInt(cursor.getColumnIndex(COLUMN_HAS_READ));
            String state = cursor.getString(cursor.getColumnIndex(COLUMN_STATE));
            cursor.getString(cursor.getColumnIndex(COLUMN_ACTION_STATE));
            String sendPath = cursor.getString(cursor.getColumnIndex(COLUMN_PATH));
            String text = cursor.getString(cursor.getColumnIndex(COLUMN_TEXT));
            String time = cursor.getString(cursor.getColumnIndex(COLUMN_TIME));

            PassData pd = new PassData();

            pd.id = _id;
            pd.filename = fileName;
            pd.size = size;
            pd.clientUid = clientUID;
            pd.serverUid = serverUID;
            pd.bRead = bread;
            pd.state = state;
            pd.sendPath = sendPath;
            pd.text = text;
            pd.time = time;
            pd.dirSize=dirsize;

            if (serverUID.equals(Tools.getUID())) {
                // messages sent by this device are not counted as unread
            } else {
                list.add(pd);
            }
        }
        cursor.close();
        return list;
    }

    /**
     * Loads every row in the table regardless of UID, in SQLite's unspecified order.
     */
    public synchronized List<PassData> getAll() {
        SQLiteDatabase sdd = this.getWritableDatabase();
        String sql = "select * from " + PASSDATA_TABLE_NAME;
        Cursor cursor = sdd.rawQuery(sql, null);
        List<PassData> list = new ArrayList<PassData>();
        while (cursor.moveToNext()) {
            String _id = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
            String fileName = cursor.getString(cursor.getColumnIndex(COLUMN_FILENAME));
            int size = cursor.getInt(cursor.getColumnIndex(COLUMN_SIZE));
            int dirsize = cursor.getInt(cursor.getColumnIndex(COLUMN_DIRSIZE));
            String clientUID = cursor.getString(cursor.getColumnIndex(COLUMN_CLIENT_UID));
            String serverUID = cursor.getString(cursor.getColumnIndex(COLUMN_SERVER_UID));
            int bread = cursor.getInt(cursor.getColumnIndex(COLUMN_HAS_READ));
            String state = cursor.getString(cursor.getColumnIndex(COLUMN_STATE));
            cursor.getString(cursor.getColumnIndex(COLUMN_ACTION_STATE));
            String sendPath = cursor.getString(cursor.getColumnIndex(COLUMN_PATH));
            String text = cursor.getString(cursor.getColumnIndex(COLUMN_TEXT));
            String time = cursor.getString(cursor.getColumnIndex(COLUMN_TIME));

            PassData pd = new PassData();

            pd.id = _id;
            pd.filename = fileName;
            pd.size = size;
            pd.clientUid = clientUID;
            pd.serverUid = serverUID;
            pd.bRead = bread;
            pd.state = state;
            pd.time = time;
            pd.sendPath = sendPath;
            pd.text = text;
            pd.dirSize= dirsize;
            list.add(pd);
        }
        cursor.close();
        return list;
    }


    /**
     * `SQLiteOpenHelper` runs this only when the database file is first created. The text `id` is
     * the primary key, so inserting a second row with the same id hits a constraint conflict.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        Log.i("easySender", "passDatabase onCreate");
        String sql =
                "CREATE TABLE IF NOT EXISTS " + PASSDATA_TABLE_NAME + " ("
                        + COLUMN_ID + " varchar(64) primary key, "
                        + COLUMN_CLIENT_UID + " varchar(32), "
                        + COLUMN_FILENAME + " varchar(64), "
                        + COLUMN_SIZE + " INTEGER, "
                        + COLUMN_DIRSIZE + " INTEGER, "
                        + COLUMN_SERVER_UID + " varchar(20), "
                        + COLUMN_TEXT + " varchar(1024), "
                        + COLUMN_ACTION_STATE + " varchar(20),"
                        + COLUMN_STATE + " varchar(64),"
                        + COLUMN_HAS_READ + " INTEGER,"
                        + COLUMN_TIME + " varchar(64),"
                        + COLUMN_PATH + " varchar(128))";
        db.execSQL(sql);
    }


    /**
     * Loads the row with the given id. When nothing matches, the loop never runs and the freshly
     * constructed `PassData` is returned as is, not null.
     */
    public synchronized PassData getDataByID(String id) {
        SQLiteDatabase sdd = this.getWritableDatabase();
        String sql = "select * from " + PASSDATA_TABLE_NAME
                + " where " + COLUMN_ID + "=?";
        Cursor cursor = sdd.rawQuery(sql, new String[]{String.valueOf(id)});
        PassData pd = new PassData();
        while (cursor.moveToNext()) {
            String _id = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
            String fileName = cursor.getString(cursor.getColumnIndex(COLUMN_FILENAME));
            int size = cursor.getInt(cursor.getColumnIndex(COLUMN_SIZE));
            String clientUID = cursor.getString(cursor.getColumnIndex(COLUMN_CLIENT_UID));
            String serverUID = cursor.getString(cursor.getColumnIndex(COLUMN_SERVER_UID));
            int dirsize =cursor.getInt(cursor.getColumnIndex(COLUMN_DIRSIZE));
            int bread = cursor.getInt(cursor.getColumnIndex(COLUMN_HAS_READ));
            String state = cursor.getString(cursor.getColumnIndex(COLUMN_STATE));
            String sendPath = cursor.getString(cursor.getColumnIndex(COLUMN_PATH));
            String text = cursor.getString(cursor.getColumnIndex(COLUMN_TEXT));
            String time = cursor.getString(cursor.getColumnIndex(COLUMN_TIME));


            pd.id = _id;
            pd.filename = fileName;
            pd.size = size;
            pd.clientUid = clientUID;
            pd.serverUid = serverUID;
            pd.bRead = bread;
            pd.state = state;
            pd.sendPath = sendPath;
            pd.text = text;
            pd.time = time;
            pd.dirSize =dirsize;
        }
        cursor.close();
        return pd;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}

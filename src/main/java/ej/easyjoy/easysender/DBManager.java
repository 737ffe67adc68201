/*
 * Holds the database file name and a path built by putting "/data" before the system data
 * directory and appending PACKAGE_NAME. With the data directory at /data, this gives
 * /data/data/com.android.ImportDatabase.
 */
package ej.easyjoy.easysender;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

public class DBManager {

    public static final String PACKAGE_NAME = "com.android.ImportDatabase";
    public static final String DB_NAME = "easySender.db";
    public static final String DB_PATH = "/data"
            + Environment.getDataDirectory().getAbsolutePath() + "/"
            + PACKAGE_NAME;

    private final int BUFFER_SIZE = 400000;
    private SQLiteDatabase database;
    private Context context;

    DBManager(Context context) {
        this.context = context;
    }
}

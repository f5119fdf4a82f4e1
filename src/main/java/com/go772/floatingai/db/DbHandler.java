/*
 * Stores and queries two SQLite tables through Android's SQLiteOpenHelper: apps, which maps an
 * integer id to a package name and an exception flag, and histories, which holds rows of float
 * values tied to those ids. Each method gets the database from getWritableDatabase and runs one or
 * two statements. It then turns the cursor rows into a map, a list of AppItem or HistoryItem, or a
 * count. The NotException queries first read the ids of apps whose exception is 1, then append one
 * id != test per id to the history query. onCreate builds the current schema directly, while
 * onUpgrade rebuilds older tables by copying them into new ones.
 */
package com.go772.floatingai.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DbHandler extends SQLiteOpenHelper {

    private static String TAG = DbHandler.class.getSimpleName();

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, so onUpgrade has
     * to cover every older version below the new value.
     */
    private static final int DB_VERSION = 3;

    private static final String DB_NAME = "appsdb";

    private static final String TABLE_APPS = "appdetails";

    private static final String TABLE_HISTORIES = "historydetails";

    /**
     * The NotException app queries keep rows where this is exactly 0, and the NotException history
     * queries drop ids where it is exactly 1.
     */
    private static final String KEY_EXCEPTION = "exception";

    private static final String KEY_ID = "id";

    private static final String KEY_PACKAGE = "package";

    private static final String KEY_TIME = "time";

    private static final String KEY_WIFICONN = "wificonn";

    private static final String KEY_BLUECONN = "blueconn";

    private static final String KEY_GPSON = "gpson";

    private static final String KEY_EARJCONN = "earjconn";

    private static final String KEY_POWERCONN = "powerconn";

    private static final String KEY_WEEKEND = "weekend";

    private static final String KEY_WEEKDAY = "weekday";

    /**
     * Autoincrement primary key of histories and the only column that picks out a single history
     * row, as DeleteHistory does.
     */
    private static final String KEY_NUM = "num";

    /**
     * Version 2 migration, steps 1 to 4: move histories aside as tmp, recreate it with the num
     * key, copy the nine data columns back, then drop tmp.
     */
    private static final String DATABASE_ALTER_TABLE_2_1 = "ALTER TABLE " + TABLE_HISTORIES + " RENAME TO tmp;";

    private static final String DATABASE_ALTER_TABLE_2_2 = "CREATE TABLE " + TABLE_HISTORIES + "(" +
                                                                KEY_NUM + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                                                                KEY_ID + " INTEGER," +
                                                                KEY_TIME + " REAL," +
                                                                KEY_WIFICONN + " REAL," +
                                                                KEY_BLUECONN + " REAL," +
                                                                KEY_GPSON + " REAL," +
                                                                KEY_EARJCONN + " REAL," +
                                                                KEY_POWERCONN + " REAL," +
                                                                KEY_WEEKEND + " REAL," +
                                                                KEY_WEEKDAY + " REAL" +
                                                            ")";

    /**
     * num is left out of the column list, so AUTOINCREMENT gives each copied row a fresh num.
     */
    private static final String DATABASE_ALTER_TABLE_2_3 = "INSERT INTO " + TABLE_HISTORIES + "(" +
                                                                "id, time, wificonn, blueconn, gpson, earjconn, powerconn, weekend, weekday" +
                                                           ") SELECT id, time, wificonn, blueconn, gpson, earjconn, powerconn, weekend, weekday FROM tmp;";

    private static final String DATABASE_ALTER_TABLE_2_4 = "DROP TABLE IF EXISTS tmp";

    /**
     * Version 3 migration rebuilds apps the same way to add the exception column.
     */
    private static final String DATABASE_ALTER_TABLE_3_1 = "ALTER TABLE " + TABLE_APPS + " RENAME TO tmpapp;";

    private static final String DATABASE_ALTER_TABLE_3_2 = "CREATE TABLE " + TABLE_APPS + "(" +
                                                                KEY_ID + " INTEGER," +
                                                                KEY_PACKAGE + " TEXT," +
                                                                KEY_EXCEPTION + " INTEGER DEFAULT 0" +
                                                            ")";

    /**
     * Only id and package are copied, so every migrated app starts with the column default,
     * exception 0.
     */
    private static final String DATABASE_ALTER_TABLE_3_3 = "INSERT INTO " + TABLE_APPS + "(" +
                                                                "id, package" +
                                                           ") SELECT id, package FROM tmpapp;";

    private static final String DATABASE_ALTER_TABLE_3_4 = "DROP TABLE IF EXISTS tmpapp";

    /**
     * Nothing is opened yet; SQLiteOpenHelper creates or upgrades appsdb on the first
     * getWritableDatabase call.
     */
    public DbHandler(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Matches DATABASE_ALTER_TABLE_3_2, so fresh and upgraded databases share one apps schema.
        // There is no primary key or unique constraint, so one id can occur in several rows, and
        // DeleteApp and the update methods act on all of them.
        String CREATE_TABLE_APPS = "CREATE TABLE " + TABLE_APPS + "(" + KEY_ID + " INTEGER," + KEY_PACKAGE + " TEXT," + KEY_EXCEPTION + " INTEGER DEFAULT 0" + ")";
        db.execSQL(CREATE_TABLE_APPS);

        // Must stay identical to DATABASE_ALTER_TABLE_2_2, or fresh installs and upgraded
        // databases would end up with different histories schemas.
        String CREATE_TABLE_HISTORIES = "CREATE TABLE " + TABLE_HISTORIES + "(" +
                KEY_NUM + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                KEY_ID + " INTEGER," +
                KEY_TIME + " REAL," +
                KEY_WIFICONN + " REAL," +
                KEY_BLUECONN + " REAL," +
                KEY_GPSON + " REAL," +
                KEY_EARJCONN + " REAL," +
                KEY_POWERCONN + " REAL," +
                KEY_WEEKEND + " REAL," +
                KEY_WEEKDAY + " REAL" +
                ")";
        db.execSQL(CREATE_TABLE_HISTORIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Migrations run in sequence so an old database reaches the current schema
        if(oldVersion < 2) {
            db.execSQL(DATABASE_ALTER_TABLE_2_1);
            db.execSQL(DATABASE_ALTER_TABLE_2_2);
            db.execSQL(DATABASE_ALTER_TABLE_2_3);
            db.execSQL(DATABASE_ALTER_TABLE_2_4);
        }
        // This is not an else branch: a version 1 database passes both checks, so histories is
        // rebuilt first and apps second, while a version 2 database runs only this block.
        if(oldVersion < 3) {
            db.execSQL(DATABASE_ALTER_TABLE_3_1);
            db.execSQL(DATABASE_ALTER_TABLE_3_2);
            db.execSQL(DATABASE_ALTER_TABLE_3_3);
            db.execSQL(DATABASE_ALTER_TABLE_3_4);
        }
    }

    /**
     * Adds one app row with exception set explicitly to 0. No existing row is checked, so calling
     * this twice with the same id gives two rows.
     */
    public void insertAppDetails(int id, String pkgname) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_ID, id);
        values.put(KEY_PACKAGE, pkgname);
        values.put(KEY_EXCEPTION, 0);

        db.insert(TABLE_APPS, null, values);
        // Closing here ends the helper's connection; the next getWritableDatabase call opens a new
        // one.
        db.close();
    }

    /**
     * Appends one history row. num comes from AUTOINCREMENT, and id links the row to an app id in
     * apps.
     */
    public void insertHistoryDetails(int id, float time, float wificonn, float blueconn, float gpson, float earjconn, float powerconn, float weekend, float weekday) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(KEY_ID, id);
        values.put(KEY_TIME, time);
        values.put(KEY_WIFICONN, wificonn);
        values.put(KEY_BLUECONN, blueconn);
        values.put(KEY_GPSON, gpson);
        values.put(KEY_EARJCONN, earjconn);
        values.put(KEY_POWERCONN, powerconn);
        values.put(KEY_WEEKEND, weekend);
        values.put(KEY_WEEKDAY, weekday);

        db.insert(TABLE_HISTORIES, null, values);
        db.close();
    }

    /**
     * Returns id to package for every app. The ORDER BY does not carry into a HashMap, and if two
     * rows share an id, the row read last wins.
     */
    public HashMap<Integer, String> GetApps() {
        SQLiteDatabase db = this.getWritableDatabase();
        HashMap<Integer, String> data = new HashMap<Integer, String>();

        String selectQuery = "SELECT " + KEY_ID + ", " + KEY_PACKAGE + " FROM " + TABLE_APPS + " ORDER BY " + KEY_ID + " ASC";
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            data.put(cursor.getInt(cursor.getColumnIndex(KEY_ID)), cursor.getString(cursor.getColumnIndex(KEY_PACKAGE)));
        }
        cursor.close();

        return data;
    }

    /**
     * Same as GetApps, but it keeps only rows whose exception column is exactly 0.
     */
    public HashMap<Integer, String> GetAppsNotException() {
        SQLiteDatabase db = this.getWritableDatabase();
        HashMap<Integer, String> data = new HashMap<Integer, String>();

        String selectQuery = "SELECT " + KEY_ID + ", " + KEY_PACKAGE + " FROM " + TABLE_APPS + " WHERE " + KEY_EXCEPTION + " = 0 ORDER BY " + KEY_ID + " ASC";
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            data.put(cursor.getInt(cursor.getColumnIndex(KEY_ID)), cursor.getString(cursor.getColumnIndex(KEY_PACKAGE)));
        }
        cursor.close();

        return data;
    }

    /**
     * Builds one AppItem per row in ascending id order. Unlike GetApps, this keeps rows with
     * duplicate ids and the exception value.
     */
    public List<AppItem> GetAppsAllAsc() {
        SQLiteDatabase db = this.getWritableDatabase();
        List<AppItem> appItems = new ArrayList<AppItem>();

        String selectQuery = "SELECT " + KEY_ID + ", " + KEY_PACKAGE + ", " + KEY_EXCEPTION + " FROM " + TABLE_APPS + " ORDER BY " + KEY_ID + " ASC";
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            appItems.add(new AppItem(
                    cursor.getInt(cursor.getColumnIndex(KEY_ID)),
                    cursor.getString(cursor.getColumnIndex(KEY_PACKAGE)),
                    cursor.getInt(cursor.getColumnIndex(KEY_EXCEPTION))
            ));
        }
        cursor.close();

        return appItems;
    }

    /**
     * Same as GetAppsAllAsc, except the rows come back in descending id order.
     */
    public List<AppItem> GetAppsAllDesc() {
        SQLiteDatabase db = this.getWritableDatabase();
        List<AppItem> appItems = new ArrayList<AppItem>();

        String selectQuery = "SELECT " + KEY_ID + ", " + KEY_PACKAGE + ", " + KEY_EXCEPTION + " FROM " + TABLE_APPS + " ORDER BY " + KEY_ID + " DESC";
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            appItems.add(new AppItem(
                    cursor.getInt(cursor.getColumnIndex(KEY_ID)),
                    cursor.getString(cursor.getColumnIndex(KEY_PACKAGE)),
                    cursor.getInt(cursor.getColumnIndex(KEY_EXCEPTION))
            ));
        }
        cursor.close();

        return appItems;
    }

    /**
     * COUNT(*) returns exactly one row, so the loop body runs once. The initial 0 remains only if
     * no row is returned.
     */
    public int getAppsCount() {
        int count = 0;
        SQLiteDatabase db = this.getWritableDatabase();

        String countQuery = "SELECT COUNT(*) FROM " + TABLE_APPS;
        Cursor cursor = db.rawQuery(countQuery, null);
        while (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();

        return count;
    }

    /**
     * Counts the same rows that GetAppsNotException returns, those with exception exactly 0.
     */
    public int getAppsNotExceptionCount() {
        int count = 0;
        SQLiteDatabase db = this.getWritableDatabase();

        String countQuery = "SELECT COUNT(*) FROM " + TABLE_APPS + " WHERE " + KEY_EXCEPTION + " = 0";
        Cursor cursor = db.rawQuery(countQuery, null);
        while (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();

        return count;
    }

    /**
     * Returns every history row as a HistoryItem. The query sets no order and does not select num,
     * so the items carry no key usable with DeleteHistory.
     */
    public ArrayList<HistoryItem> GetHistories() {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<HistoryItem> historyItems = new ArrayList<HistoryItem>();

        String selectQuery = "SELECT " + KEY_ID + ", " + KEY_TIME + ", " +
                KEY_WIFICONN + ", " + KEY_BLUECONN + ", " + KEY_GPSON + ", " +
                KEY_EARJCONN + ", " + KEY_POWERCONN + ", " + KEY_WEEKEND + ", " +
                KEY_WEEKDAY + " FROM " + TABLE_HISTORIES;
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            historyItems.add(new HistoryItem(
                    cursor.getInt(cursor.getColumnIndex(KEY_ID)),
                    cursor.getFloat(cursor.getColumnIndex(KEY_TIME)),
                    cursor.getFloat(cursor.getColumnIndex(KEY_WIFICONN)),
                    cursor.getFloat(cursor.getColumnIndex(KEY_BLUECONN)),
                    cursor.getFloat(cursor.getColumnIndex(KEY_GPSON)),
                    cursor.getFloat(cursor.getColumnIndex(KEY_EARJCONN)),
                    cursor.getFloat(cursor.getColumnIndex(KEY_POWERCONN)),
                    cursor.getFloat(cursor.getColumnIndex(KEY_WEEKEND)),
                    cursor.getFloat(cursor.getColumnIndex(KEY_WEEKDAY))
                    ));
        }
        cursor.close();

        return historyItems;
    }

    /**
     * Logs every history row at debug level and returns nothing. The int id is widened into the
     * float t1, so id 3 logs as 3.0.
     */
    public void GetHistoriesTest() {
        SQLiteDatabase db = this.getWritableDatabase();

        String selectQuery = "SELECT " + KEY_ID + ", " + KEY_TIME + ", " +
                KEY_WIFICONN + ", " + KEY_BLUECONN + ", " + KEY_GPSON + ", " +
                KEY_EARJCONN + ", " + KEY_POWERCONN + ", " + KEY_WEEKEND + ", " +
                KEY_WEEKDAY + " FROM " + TABLE_HISTORIES;
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            float t1 = cursor.getInt(cursor.getColumnIndex(KEY_ID));
            float t2 = cursor.getFloat(cursor.getColumnIndex(KEY_TIME));
            float t3 = cursor.getFloat(cursor.getColumnIndex(KEY_WIFICONN));
            float t4 = cursor.getFloat(cursor.getColumnIndex(KEY_BLUECONN));
            float t5 = cursor.getFloat(cursor.getColumnIndex(KEY_GPSON));
            float t6 = cursor.getFloat(cursor.getColumnIndex(KEY_EARJCONN));
            float t7 = cursor.getFloat(cursor.getColumnIndex(KEY_POWERCONN));
            float t8 = cursor.getFloat(cursor.getColumnIndex(KEY_WEEKEND));
            float t9 = cursor.getFloat(cursor.getColumnIndex(KEY_WEEKDAY));

            Log.d(TAG, "data t1 : " + t1 + ", t2 : " + t2 + ", t3 : " + t3 + ", t4 : " + t4 + ", t5 : " + t5 + ", t6 : " + t6 + ", t7 : " + t7 + ", t8 : " + t8 + ", t9 : " + t9);
        }
        cursor.close();
    }

    /**
     * Same rows as GetHistories, shuffled by SQLite's RANDOM() into a fresh order on each call.
     */
    public ArrayList<HistoryItem> GetRandomHistories() {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<HistoryItem> historyItems = new ArrayList<HistoryItem>();

        String selectQuery = "SELECT " + KEY_ID + ", " + KEY_TIME + ", " +
                KEY_WIFICONN + ", " + KEY_BLUECONN + ", " + KEY_GPSON + ", " +
                KEY_EARJCONN + ", " + KEY_POWERCONN + ", " + KEY_WEEKEND + ", " +
                KEY_WEEKDAY + " FROM " + TABLE_HISTORIES +
                " ORDER BY RANDOM();";
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            historyItems.add(new HistoryItem(
                    cursor.getInt(cursor.getColumnIndex(KEY_ID)),
                    cursor.getFloat(cursor.getColumnIndex(KEY_TIME)),
                    cursor.getFloat(cursor.getColumnIndex(KEY_WIFICONN)),
                    cursor.getFloat(cursor.getColumnIndex(KEY_BLUECONN)),
                    cursor.getFloat(cursor.getColumnIndex(KEY_GPSON)),
                    cursor.getFloat(cursor.getColumnIndex(KEY_EARJCONN)),
                    cursor.getFloat(cursor.getColumnIndex(KEY_POWERCONN)),
                    cursor.getFloat(cursor.getColumnIndex(KEY_WEEKEND)),
                    cursor.getFloat(cursor.getColumnIndex(KEY_WEEKDAY))
            ));
        }
        cursor.close();

        return historyItems;
    }

    /**
     * Returns, in random order, the histories whose id does not belong to an app with exception 1.
     * Apps with exception 0 or any other value keep their histories.
     */
    public ArrayList<HistoryItem> GetRandomHistoriesNotException() {
        SQLiteDatabase db = this.getWritableDatabase();

        List<Integer> id_exception = new ArrayList<Integer>();
        // Ascending order makes the smallest excepted id the one that opens the WHERE clause
        // below.
        String tempSelectQuery = "SELECT " + KEY_ID + " FROM " + TABLE_APPS + " WHERE " + KEY_EXCEPTION + " = 1 ORDER BY " + KEY_ID + " ASC";
        Cursor tempCursor = db.rawQuery(tempSelectQuery, null);
        while (tempCursor.moveToNext()) {
            id_exception.add(tempCursor.getInt(tempCursor.getColumnIndex(KEY_ID)));
        }
        tempCursor.close();

        ArrayList<HistoryItem> historyItems = new ArrayList<HistoryItem>();

        String selectQuery = "SELECT " + KEY_ID + ", " + KEY_TIME + ", " +
                KEY_WIFICONN + ", " + KEY_BLUECONN + ", " + KEY_GPSON + ", " +
                KEY_EARJCONN + ", " + KEY_POWERCONN + ", " + KEY_WEEKEND + ", " +
                KEY_WEEKDAY + " FROM " + TABLE_HISTORIES;

        // The first excepted id opens the WHERE clause and each later id adds an AND test. For ids
        // [3, 5] the query gains WHERE id != 3 AND id != 5; with no ids it has no WHERE clause at
        // all.
        if(id_exception.size() > 0) {
            selectQuery += " WHERE " + KEY_ID + " != " + id_exception.get(0);
        }

        for(int i=1;i<id_exception.size();i++) {
            selectQuery += " AND " + KEY_ID + " != " + id_exception.get(i);
        }

        // Appended last so that ORDER BY follows any WHERE clause built above.
        selectQuery += " ORDER BY RANDOM();";

        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext()) {
            historyItems.add(new HistoryItem(
                    cursor.getInt(cursor.getColumnIndex(KEY_ID)),
                    cursor.getFloat(cursor.getColumnIndex(KEY_TIME)),
                    cursor.getFloat(cursor.getColumnIndex(KEY_WIFICONN)),
                    cursor.getFloat(cursor.getColumnIndex(KEY_BLUECONN)),
                    cursor.getFloat(cursor.getColumnIndex(KEY_GPSON)),
                    cursor.getFloat(cursor.getColumnIndex(KEY_EARJCONN)),
                    cursor.getFloat(cursor.getColumnIndex(KEY_POWERCONN)),
                    cursor.getFloat(cursor.getColumnIndex(KEY_WEEKEND)),
                    cursor.getFloat(cursor.getColumnIndex(KEY_WEEKDAY))
            ));
        }
        cursor.close();

        return historyItems;
    }

    /**
     * Counts every history row, including those of excepted apps.
     */
    public int getHistoriesCount() {
        int count = 0;
        SQLiteDatabase db = this.getWritableDatabase();

        String querySelect = "SELECT COUNT(*) FROM " + TABLE_HISTORIES;

        Cursor cursor = db.rawQuery(querySelect, null);
        while (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();

        return count;
    }

    /**
     * Builds the same id != filter as GetRandomHistoriesNotException. Its count matches that
     * list's size as long as neither table changes between the two calls.
     */
    public int getHistoriesNotExceptionCount() {
        int count = 0;
        SQLiteDatabase db = this.getWritableDatabase();

        List<Integer> id_exception = new ArrayList<Integer>();
        String tempSelectQuery = "SELECT " + KEY_ID + " FROM " + TABLE_APPS + " WHERE " + KEY_EXCEPTION + " = 1 ORDER BY " + KEY_ID + " ASC";
        Cursor tempCursor = db.rawQuery(tempSelectQuery, null);
        while (tempCursor.moveToNext()) {
            id_exception.add(tempCursor.getInt(tempCursor.getColumnIndex(KEY_ID)));
        }
        tempCursor.close();

        // With no excepted ids the query stays unfiltered and equals getHistoriesCount.
        String querySelect = "SELECT COUNT(*) FROM " + TABLE_HISTORIES;

        if(id_exception.size() > 0) {
            querySelect += " WHERE " + KEY_ID + " != " + id_exception.get(0);
        }

        for(int i=1;i<id_exception.size();i++) {
            querySelect += " AND " + KEY_ID + " != " + id_exception.get(i);
        }

        Cursor cursor = db.rawQuery(querySelect, null);
        while (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();

        return count;
    }

    /**
     * Counts histories whose weekend or weekday value falls inside an open window chosen by week.
     * Week 7 tests weekend between 0.4 and 0.6, week 1 tests weekend between 0.9 and 1.1, and
     * weeks 2 to 6 test weekday within 0.05 of (week - 1) * 0.2.
     */
    public int getHistoriesCountByWeek(int week) {
        int count = 0;
        SQLiteDatabase db = this.getWritableDatabase();

        String querySelect = "SELECT COUNT(*) FROM " + TABLE_HISTORIES;

        if(week==7) {
            querySelect += " WHERE " + KEY_WEEKEND + " > 0.4 AND " + KEY_WEEKEND + " < 0.6";
        } else if(week==1) {
            querySelect += " WHERE " + KEY_WEEKEND + " > 0.9 AND " + KEY_WEEKEND + " < 1.1";
        } else if(week==2) {
            // Week 2 uses a window centred on 0.2; each later week moves the centre up by 0.2, so
            // week 5 is centred on 0.8.
            querySelect += " WHERE " + KEY_WEEKDAY + " > 0.15 AND " + KEY_WEEKDAY + " < 0.25";
        } else if(week==3) {
            querySelect += " WHERE " + KEY_WEEKDAY + " > 0.35 AND " + KEY_WEEKDAY + " < 0.45";
        } else if(week==4) {
            querySelect += " WHERE " + KEY_WEEKDAY + " > 0.55 AND " + KEY_WEEKDAY + " < 0.65";
        } else if(week==5) {
            querySelect += " WHERE " + KEY_WEEKDAY + " > 0.75 AND " + KEY_WEEKDAY + " < 0.85";
        } else { // 6
            querySelect += " WHERE " + KEY_WEEKDAY + " > 0.95 AND " + KEY_WEEKDAY + " < 1.05";
        }

        Cursor cursor = db.rawQuery(querySelect, null);
        while (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();

        return count;
    }

    /**
     * Combines the week window of getHistoriesCountByWeek with the excepted-id filter of
     * getHistoriesNotExceptionCount.
     */
    public int getHistoriesNotExceptionCountByWeek(int week) {
        int count = 0;
        SQLiteDatabase db = this.getWritableDatabase();

        List<Integer> id_exception = new ArrayList<Integer>();
        String tempSelectQuery = "SELECT " + KEY_ID + " FROM " + TABLE_APPS + " WHERE " + KEY_EXCEPTION + " = 1 ORDER BY " + KEY_ID + " ASC";
        Cursor tempCursor = db.rawQuery(tempSelectQuery, null);
        while (tempCursor.moveToNext()) {
            id_exception.add(tempCursor.getInt(tempCursor.getColumnIndex(KEY_ID)));
        }
        tempCursor.close();

        String querySelect = "SELECT COUNT(*) FROM " + TABLE_HISTORIES;

        if(week==7) {
            querySelect += " WHERE " + KEY_WEEKEND + " > 0.4 AND " + KEY_WEEKEND + " < 0.6";
        } else if(week==1) {
            querySelect += " WHERE " + KEY_WEEKEND + " > 0.9 AND " + KEY_WEEKEND + " < 1.1";
        } else if(week==2) {
            querySelect += " WHERE " + KEY_WEEKDAY + " > 0.15 AND " + KEY_WEEKDAY + " < 0.25";
        } else if(week==3) {
            querySelect += " WHERE " + KEY_WEEKDAY + " > 0.35 AND " + KEY_WEEKDAY + " < 0.45";
        } else if(week==4) {
            querySelect += " WHERE " + KEY_WEEKDAY + " > 0.55 AND " + KEY_WEEKDAY + " < 0.65";
        } else if(week==5) {
            querySelect += " WHERE " + KEY_WEEKDAY + " > 0.75 AND " + KEY_WEEKDAY + " < 0.85";
        } else { // 6
            querySelect += " WHERE " + KEY_WEEKDAY + " > 0.95 AND " + KEY_WEEKDAY + " < 1.05";
        }

        // The loop starts at index 0 with AND because the week window already supplies WHERE. For
        // example, week 3 with excepted id 4 gives WHERE weekday > 0.35 AND weekday < 0.45 AND id
        // != 4.
        for(int i=0;i<id_exception.size();i++) {
            querySelect += " AND " + KEY_ID + " != " + id_exception.get(i);
        }

        Cursor cursor = db.rawQuery(querySelect, null);
        while (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();

        return count;
    }

    /**
     * Removes every apps row with this id; history rows for that id stay in histories.
     */
    public void DeleteApp(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_APPS, KEY_ID + " = ?", new String[]{String.valueOf(id)});
        db.close();
    }

    /**
     * Deletes a single history by its num key, not by app id.
     */
    public void DeleteHistory(int num) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_HISTORIES, KEY_NUM + " = ?", new String[]{String.valueOf(num)});
        db.close();
    }

    /**
     * Sets the exception flag on every apps row with this id and returns the number of rows
     * changed, which is 0 when the id is absent. Setting 1 removes the app's histories from the
     * NotException history queries; setting 0 brings them back.
     */
    public int updatePackageException(int id, int exception) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_EXCEPTION, exception);

        return db.update(TABLE_APPS, values, KEY_ID + " = ?", new String[] { String.valueOf(id) });
    }

    /**
     * Renumbers an app in apps only. Histories are matched to apps by id, so calling
     * changePackageIdHistories with the same pair keeps them linked. If newId is already in use,
     * both rows then share it.
     */
    public int changePackageIdApps(int oldId, int newId) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ID, newId);

        return db.update(TABLE_APPS, values, KEY_ID + " = ?", new String[] { String.valueOf(oldId) });
    }

    /**
     * Moves every history row from oldId to newId and returns how many rows changed.
     */
    public int changePackageIdHistories(int oldId, int newId) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_ID, newId);

        return db.update(TABLE_HISTORIES, values, KEY_ID + " = ?", new String[] { String.valueOf(oldId) });
    }
}

package com.rentarel.li.Utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rentarel.li.Adapters.MediaMessageEntry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the notifications of each monitored app in a table named after its package, so the
 * tables also tell which apps are monitored. Rows hold app, title, subtext, content and time.
 */
public final class NotificationDatabaseHelper extends SQLiteOpenHelper {
    final static private String DB_NAME = "notifications.db";
    final static private int VERSION = 1;
    public SQLiteDatabase db;
    /**
     * Fixed-width, so ordering the time column as text follows time order.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public NotificationDatabaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // The package name quoted, since it holds dots.
    public static String getTableName(String packageName) {
        return "\"" + packageName + "\"";
    }

    public void createTable(String packageName) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName(packageName)
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, app TEXT, title TEXT, subtext TEXT, content TEXT, time TEXT)");
    }

    public void dropTable(String packageName) {
        db.execSQL("DROP TABLE IF EXISTS " + getTableName(packageName));
    }

    // Package names of the monitored apps, in the order their tables were made.
    public ArrayList<String> getApplicableTables() {
        ArrayList<String> tables = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN ('android_metadata', 'sqlite_sequence')", null);
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        return tables;
    }

    // The newest row of the app, or null when it has none or is not monitored.
    public MediaMessageEntry getLastNotification(String packageName) {
        ArrayList<MediaMessageEntry> rows = query(packageName, " LIMIT 1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    // All rows of the app, newest first.
    public ArrayList<MediaMessageEntry> getNotifications(String packageName) {
        return query(packageName, "");
    }

    private ArrayList<MediaMessageEntry> query(String packageName, String limit) {
        ArrayList<MediaMessageEntry> rows = new ArrayList<>();
        if (!getApplicableTables().contains(packageName)) {
            return rows;
        }
        Cursor cursor = db.rawQuery("SELECT * FROM " + getTableName(packageName) + " ORDER BY time DESC, _id DESC" + limit, null);
        while (cursor.moveToNext()) {
            MediaMessageEntry entry = new MediaMessageEntry();
            entry.path = cursor.getString(cursor.getColumnIndexOrThrow("app"));
            entry.name = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            entry.mimeType = cursor.getString(cursor.getColumnIndexOrThrow("subtext"));
            entry.description = cursor.getString(cursor.getColumnIndexOrThrow("content"));
            try {
                entry.timestamp = dateFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow("time")));
            } catch (ParseException e) {
                entry.timestamp = new Date(0);
            }
            rows.add(entry);
        }
        cursor.close();
        return rows;
    }
}

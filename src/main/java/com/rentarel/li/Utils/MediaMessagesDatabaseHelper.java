package com.rentarel.li.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rentarel.li.ListItem;
import com.rentarel.li.MediaMessagesDatabaseFormat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the WhatsApp media copied by WhatsAppMediaFolderObserver in the table MediaMessages.
 * Dates are stored in milliseconds; deleted is 1 once WhatsApp's own file is gone.
 */
public final class MediaMessagesDatabaseHelper extends SQLiteOpenHelper {
    final static private String DB_NAME = "mediamessages.db";
    final static private int VERSION = 1;
    public SQLiteDatabase db;
    private Context context;

    public MediaMessagesDatabaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
        this.context = context;
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE MediaMessages (_id INTEGER PRIMARY KEY AUTOINCREMENT, sender TEXT, media_file_name TEXT,"
                + " media_file_type INTEGER, file_date INTEGER, message_date INTEGER, deleted INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Deleted media, newest first.
    public ArrayList<MediaMessagesDatabaseFormat> getDeletedMediaMessages() {
        ArrayList<MediaMessagesDatabaseFormat> messages = new ArrayList<>();
        Cursor cursor = queryDeleted();
        while (cursor.moveToNext()) {
            MediaMessagesDatabaseFormat message = new MediaMessagesDatabaseFormat();
            message.sender = cursor.getString(cursor.getColumnIndexOrThrow("sender"));
            message.mediaFileName = cursor.getString(cursor.getColumnIndexOrThrow("media_file_name"));
            message.mediaFileType = cursor.getInt(cursor.getColumnIndexOrThrow("media_file_type"));
            message.fileDate = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("file_date")));
            message.messageDate = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("message_date")));
            message.deleted = true;
            messages.add(message);
        }
        cursor.close();
        return messages;
    }

    /**
     * One item per day of deleted media, with the day as label and its number of items, in the
     * order of getDeletedMediaMessages.
     */
    public ArrayList<ListItem> getDeletedMessageDates() {
        ArrayList<ListItem> days = new ArrayList<>();
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Cursor cursor = queryDeleted();
        while (cursor.moveToNext()) {
            String day = dayFormat.format(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("message_date"))));
            if (!days.isEmpty() && days.get(days.size() - 1).label.equals(day)) {
                days.get(days.size() - 1).count++;
            } else {
                days.add(new ListItem(day));
            }
        }
        cursor.close();
        return days;
    }

    private Cursor queryDeleted() {
        return db.rawQuery("SELECT * FROM MediaMessages WHERE deleted = 1 ORDER BY message_date DESC, _id DESC", null);
    }

    // A cursor on the newest row of that file name; the caller closes it.
    public Cursor getMediaFileByName(String name) {
        Cursor cursor = db.rawQuery("SELECT * FROM MediaMessages WHERE media_file_name = ? ORDER BY _id DESC", new String[]{name});
        cursor.moveToFirst();
        return cursor;
    }

    // Deletes the row under the cursor and the app's copy of its file.
    public void DeleteMediaMessageFromDatabaseAndStorage(Cursor cursor) {
        if (cursor.isBeforeFirst() || cursor.isAfterLast()) {
            return;
        }
        int type = cursor.getInt(cursor.getColumnIndexOrThrow("media_file_type"));
        String name = cursor.getString(cursor.getColumnIndexOrThrow("media_file_name"));
        new File(getCopyPath(context, type, name)).delete();
        db.delete("MediaMessages", "_id = ?", new String[]{cursor.getString(cursor.getColumnIndexOrThrow("_id"))});
    }

    // Where the app keeps its copy: files folder, WhatsApp folder without "WhatsApp ", file name.
    public static String getCopyPath(Context context, int type, String name) {
        return WhatsAppUtils.getFilesDirPath(context) + File.separator + WhatsAppUtils.get_WA_folders(type).replace("WhatsApp ", "") + File.separator + name;
    }

    // Records a new copy, or brings back an existing row of the same file as not deleted.
    public void saveMediaMessage(MediaMessagesDatabaseFormat message) {
        ContentValues values = new ContentValues();
        values.put("sender", message.sender);
        values.put("media_file_name", message.mediaFileName);
        values.put("media_file_type", message.mediaFileType);
        values.put("file_date", message.fileDate.getTime());
        values.put("message_date", message.messageDate.getTime());
        values.put("deleted", message.deleted ? 1 : 0);
        String[] key = {message.mediaFileName, String.valueOf(message.mediaFileType)};
        if (db.update("MediaMessages", values, "media_file_name = ? AND media_file_type = ?", key) == 0) {
            db.insert("MediaMessages", null, values);
        }
    }

    // Marks the rows of that file as deleted.
    public void markDeleted(String name, int type) {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        db.update("MediaMessages", values, "media_file_name = ? AND media_file_type = ?", new String[]{name, String.valueOf(type)});
    }
}

/*
 * Keeps notification messages in SQLite with one table per author, named by formatChatTableName,
 * and reads them back as NotificationMessage objects. saveMessages groups a batch by author and
 * hands each group to insertMissingMessages, which creates the author's table when needed and
 * inserts only what it cannot match to stored rows. The getters query those tables, and
 * getLastMessagesForAuthors finds them through sqlite_master. Dates are kept as UTC text in the
 * pattern yyyy-MM-dd HH:mm:ss_SSS, whose fixed-width fields make ordering by received_at text
 * follow time order.
 */
package com.rentarel.li.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.rentarel.li.NotificationMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

public final class TextMessageDatabaseHelper extends SQLiteOpenHelper {
    final static private String DB_NAME = "textmess.db";
    final static private int VERSION = 1;
    public SQLiteDatabase sqliteObj;
    private Context context;

    public TextMessageDatabaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
        // The writable handle is opened at construction and shared by every query and insert
        // below.
        sqliteObj = getWritableDatabase();
        this.context = context;
    }

    /**
     * Groups keep the order in which each author first appears and the input order within a group;
     * Objects.equals puts null authors together in one group.
     */
    private static ArrayList<ArrayList<NotificationMessage>> groupByAuthor(ArrayList<NotificationMessage> messages) {
        ArrayList<ArrayList<NotificationMessage>> res = new ArrayList<ArrayList<NotificationMessage>>();

        for (NotificationMessage message : messages) {
            boolean added = false;
            for (ArrayList<NotificationMessage> existingArr : res) {
                // A new group is only made when none matched, so at most one group matches any
                // author.
                if (Objects.equals(existingArr.get(0).author, message.author)) {
                    existingArr.add(message);
                    added = true;
                }
            }
            if (!added) {
                ArrayList<NotificationMessage> tmpArr = new ArrayList<NotificationMessage>();
                tmpArr.add(message);
                res.add(tmpArr);
            }
        }
        return res;
    }

    // Quoted table name; every character other than an ASCII letter or digit is written as four hex digits.
    public static String formatChatTableName(String chatName) {
        StringBuilder res = new StringBuilder("\"chat_");
        // For example the name Ann B becomes chat_Ann0020B wrapped in double quotes, the space
        // being 0x20; the quotes let the result stand in SQL as an identifier.
        for (char ch : chatName.toCharArray()) {
            if ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".contains(String.valueOf(ch))) {
                res.append(ch);
            } else {
                res.append(String.format("%04x", (int) ch));
            }
        }

        res.append("\"");
        return res.toString();
    }

    /**
     * Tables are not made here; insertMissingMessages creates each chat table when it first saves
     * to it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    public void dropChatTable(String chatName) {
        sqliteObj.execSQL("DROP TABLE IF EXISTS " + formatChatTableName(chatName));
    }

    private ArrayList<String> getAuthorsFromTables(ArrayList<String> tables) {
        ArrayList<String> authors = new ArrayList<String>();
        Cursor cursor;
        String query;
        for (String table : tables) {
            // Names come unquoted from sqlite_master, and the author is read from the table's
            // first row.
            query = "SELECT author FROM " + table + " LIMIT 1";
            cursor = sqliteObj.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                authors.add(cursor.getString(cursor.getColumnIndex("author")));
            } else {
                // An empty table yields its name without the prefix; that text holds only letters
                // and digits, so formatChatTableName maps it back to the same table.
                authors.add(table.replaceFirst("chat_", ""));
            }
            cursor.close();
        }
        return authors;
    }

    /**
     * Takes a chat name and returns that chat's newest row as a message, or null when the query
     * fails or the table has no rows.
     */
    public NotificationMessage getLastNotificationMessageByAuthor(String chatName) {
        Cursor cursor = null;
        try {
            // Newest first and one row, so the single row read below is the latest by received_at.
            cursor = sqliteObj.rawQuery("SELECT * FROM " + formatChatTableName(chatName) + " ORDER BY received_at DESC LIMIT 1", null);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (cursor != null) {
            if (cursor.moveToLast()) {
                SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss_SSS");
                dateParser.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date receivedAt = null;
                try {
                    // A value that does not parse leaves date null while the rest of the message
                    // is still filled in.
                    receivedAt = dateParser.parse(cursor.getString(cursor.getColumnIndex("received_at")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                NotificationMessage tmpMess = new NotificationMessage();
                // Columns are looked up by name on each row, so the mapping does not depend on the
                // table's column order.
                tmpMess.position = cursor.getInt(cursor.getColumnIndex("_id"));
                tmpMess.content = cursor.getString(cursor.getColumnIndex("content"));
                tmpMess.author = cursor.getString(cursor.getColumnIndex("author"));
                tmpMess.date = receivedAt;
                tmpMess.deleted = cursor.getInt(cursor.getColumnIndex("deleted")) == 1;

                cursor.close();
                return tmpMess;
            }
            cursor.close();
        }
        return null;
    }

    public ArrayList<String> getChatTableNames() {
        ArrayList<String> chatNames = new ArrayList<String>();

        // Lists every table, not only chats, so the prefix check below does the filtering.
        Cursor cursor = sqliteObj.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String chatName = cursor.getString(cursor.getColumnIndex("name"));
                // Keeps chat tables only; the bare name chat_, which formatChatTableName gives an
                // empty chat name, is skipped.
                if (chatName.startsWith("chat_") && !chatName.equals("chat_")) {
                    chatNames.add(chatName);
                }
                cursor.moveToNext();
            }
        }
        cursor.close();

        return chatNames;
    }

    public void saveMessages(ArrayList<NotificationMessage> messages) {
        SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss_SSS");
        dateParser.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Grouping first means each author's table is compared and written once per batch.
        ArrayList<ArrayList<NotificationMessage>> messagesByAuthorList = groupByAuthor(messages);
        for (ArrayList<NotificationMessage> messagesByAuthor : messagesByAuthorList) {
            insertMissingMessages(messagesByAuthor.get(0).author, messagesByAuthor);
        }
    }

    public ArrayList<NotificationMessage> getMessages(String author) {
        ArrayList<NotificationMessage> messages = new ArrayList<NotificationMessage>();

        // Oldest first, which insertMissingMessages relies on to line saved messages up with a new
        // batch.
        Cursor cursor = sqliteObj.rawQuery("SELECT * FROM " + formatChatTableName(author) + " ORDER BY received_at ASC", null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss_SSS");
                dateParser.setTimeZone(TimeZone.getTimeZone("UTC"));

                Date receivedAt = null;
                try {
                    receivedAt = dateParser.parse(cursor.getString(cursor.getColumnIndex("received_at")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                NotificationMessage tmpMess = new NotificationMessage();
                tmpMess.position = cursor.getInt(cursor.getColumnIndex("_id"));
                tmpMess.content = cursor.getString(cursor.getColumnIndex("content"));
                tmpMess.author = cursor.getString(cursor.getColumnIndex("author"));
                tmpMess.date = receivedAt;
                tmpMess.deleted = cursor.getInt(cursor.getColumnIndex("deleted")) == 1;

                Log.e("abc", "==============position============" + tmpMess.position);
                Log.e("abc", "=============content=============" + tmpMess.content);
                Log.e("abc", "============author==============" + tmpMess.author);
                Log.e("abc", "============date==============" + tmpMess.date);

                messages.add(tmpMess);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return messages;
    }

    public ArrayList<NotificationMessage> getDeletedMessages(String author) {
        ArrayList<NotificationMessage> messages = new ArrayList<NotificationMessage>();

        // Same row mapping as getMessages, limited to rows whose deleted flag is 1.
        Cursor cursor = sqliteObj.rawQuery("SELECT * FROM " + formatChatTableName(author) + " WHERE deleted = 1 ORDER BY received_at ASC", null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss_SSS");

                dateParser.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date receivedAt = null;
                try {
                    receivedAt = dateParser.parse(cursor.getString(cursor.getColumnIndex("received_at")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                NotificationMessage tmpMess = new NotificationMessage();
                tmpMess.position = cursor.getInt(cursor.getColumnIndex("_id"));
                tmpMess.content = cursor.getString(cursor.getColumnIndex("content"));
                tmpMess.author = cursor.getString(cursor.getColumnIndex("author"));
                tmpMess.date = receivedAt;
                tmpMess.deleted = cursor.getInt(cursor.getColumnIndex("deleted")) == 1;

                messages.add(tmpMess);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return messages;
    }

    // Last message of every chat, newest first.
    public ArrayList<NotificationMessage> getLastMessagesForAuthors() {
        ArrayList<NotificationMessage> messages = new ArrayList<NotificationMessage>();

        ArrayList<String> chatTables = getChatTableNames();
        ArrayList<String> chatAuthors = getAuthorsFromTables(chatTables);

        for (String author : chatAuthors) {
            boolean inserted = false;

            NotificationMessage tmpMessage = getLastNotificationMessageByAuthor(author);
            // A chat table without rows has no last message to list.
            if (tmpMessage == null) {
                continue;
            }

            int j = 0;
            // Insertion keeps the list newest first: dates 10, 30, 20 give [10], then [30, 10],
            // then [30, 20, 10]; a date equal to an existing one goes after it.
            while (!inserted && j < messages.size()) {

                if (tmpMessage.date.after(messages.get(j).date)) {
                    messages.add(j, tmpMessage);
                    inserted = true;
                }
                j++;
            }

            if (!inserted) {
                messages.add(tmpMessage);
            }
        }
        return messages;
    }

    // Compares the new messages one by one with the last saved ones they line up with and stores
    // those that differ, then stores every new message beyond them.
    private void insertMissingMessages(String author, ArrayList<NotificationMessage> messages) {
        // The table must exist before getMessages below queries it.
        sqliteObj.execSQL("create table if not exists " + formatChatTableName(author) + " (_id integer primary key, author text not null, content text not null, received_at text not null, deleted integer not null)");

        SimpleDateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss_SSS");
        dateParser.setTimeZone(TimeZone.getTimeZone("UTC"));

        ArrayList<NotificationMessage> savedMessages = getMessages(author);

        // Only the last min(saved, new) saved messages can line up with the batch; offset is where
        // that tail starts.
        int overlap = savedMessages.size() < messages.size() ? savedMessages.size() : messages.size();
        int offset = savedMessages.size() - overlap;
        // When the new batch has moved on, its first messages match a later run of saved ones:
        // compare from the first shift at which all of them match, else position by position.
        for (int shift = 0; shift < overlap; shift++) {
            int k = 0;
            // Worked case: saved a, b, c, d and new c, d, e give overlap 3 and offset 1; shift 0
            // fails at b, shift 1 matches c and d, so overlap becomes 2 and offset 2, nothing in
            // the overlap is inserted and only e is added below.
            while (k < overlap - shift && Objects.equals(messages.get(k).content, savedMessages.get(offset + shift + k).content)) {
                k++;
            }
            if (k == overlap - shift) {
                overlap -= shift;
                offset += shift;
                break;
            }
        }

        int j = 0;
        while (j < overlap) {
            // Only content is compared; a new message that differs is inserted and the saved one
            // stays.
            if (!Objects.equals(messages.get(j).content, savedMessages.get(offset).content)) {
                NotificationMessage newMessage = messages.get(j);

                ContentValues valuesRegister = new ContentValues();
                valuesRegister.put("author", newMessage.author);
                valuesRegister.put("content", newMessage.content);
                valuesRegister.put("received_at", dateParser.format(newMessage.date));
                valuesRegister.put("deleted", newMessage.deleted ? 1 : 0);

                // No _id is given, so SQLite picks the row id, and the date is written in the same
                // UTC pattern the readers parse.
                sqliteObj.insert(formatChatTableName(author), null, valuesRegister);
            }
            j++;
            offset++;
        }


        // Whatever lies past the overlap has no saved counterpart and is inserted unconditionally;
        // with nothing saved, overlap is 0 and the whole batch goes in.
        int n = messages.size();
        while (j < n) {
            NotificationMessage newMessage = messages.get(j);
            ContentValues valuesRegister = new ContentValues();
            valuesRegister.put("author", newMessage.author);
            valuesRegister.put("content", newMessage.content);
            valuesRegister.put("received_at", dateParser.format(newMessage.date));
            valuesRegister.put("deleted", newMessage.deleted ? 1 : 0);

            sqliteObj.insert(formatChatTableName(author), null, valuesRegister);
            j++;
        }

    }
}

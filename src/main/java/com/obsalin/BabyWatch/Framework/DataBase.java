/*
 * Declares the three-table SQLite schema for chat messages, per-group unread counts and message
 * notices, and empties each table on request.
 */
package com.obsalin.BabyWatch.Framework;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: chat messages, unread counts per group and message notices.
 */
public class DataBase extends SQLiteOpenHelper {

    public DataBase(Context context) {
        // Nothing is opened here: the file is created and onCreate runs on the first
        // getWritableDatabase() or getReadableDatabase() call.
        super(context, "babywatch.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE chat_msg (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id TEXT, msg_id TEXT,"
                + " sender_name TEXT, sender_id TEXT, sender_head_image_url TEXT, type INTEGER, content TEXT,"
                + " time TEXT, duration INTEGER, state INTEGER, file_path TEXT)");
        // group_id is the key, so each group holds exactly one count and a second insert for the
        // same group conflicts.
        db.execSQL("CREATE TABLE group_unread_count (group_id TEXT PRIMARY KEY, unread_count INTEGER)");
        db.execSQL("CREATE TABLE msg_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id TEXT, type INTEGER,"
                + " content TEXT, time TEXT, state INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void deleteAllChatMsg() {
        // A null where-clause removes every row but keeps the table; AUTOINCREMENT ids go on
        // counting from where they were.
        getWritableDatabase().delete("chat_msg", null, null);
    }

    public void deleteAllGroupUnreadCount() {
        getWritableDatabase().delete("group_unread_count", null, null);
    }

    public void deleteAllMsgInfo() {
        getWritableDatabase().delete("msg_info", null, null);
    }
}

// Stand-in for the chat demo UI's UserDao (the chat SDK and its demo UI are not served): the
// contact list in a local SQLite database.
package com.easemob.chatuidemo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.easemob.chatuidemo.domain.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserDao {

    private static final String TABLE = "contacts";

    private final Context context;

    public UserDao(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Replaces the stored contacts with these.
     */
    public void saveContactList(List<User> users) {
        SQLiteDatabase db = new Helper(context).getWritableDatabase();
        try {
            db.beginTransaction();
            db.delete(TABLE, null, null);
            for (User user : users) {
                ContentValues values = new ContentValues();
                values.put("username", user.getUsername());
                values.put("nick", user.getNick());
                db.replace(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public Map<String, User> getContactList() {
        Map<String, User> users = new HashMap<String, User>();
        SQLiteDatabase db = new Helper(context).getReadableDatabase();
        Cursor cursor = db.query(TABLE, new String[]{"username", "nick"}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                User user = new User();
                user.setUsername(cursor.getString(0));
                user.setNick(cursor.getString(1));
                users.put(user.getUsername(), user);
            }
        } finally {
            cursor.close();
            db.close();
        }
        return users;
    }

    private static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, "chat_contacts.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (username TEXT PRIMARY KEY, nick TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}

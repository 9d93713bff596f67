/*
 * Stand-in for Android's own SMS provider behind content://sms, which Robolectric lacks: the inbox
 * as an in-memory SQLite table with the columns the app reads. Robolectric.setupContentProvider
 * registers it for the authority "sms".
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SmsProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                + " address TEXT, person TEXT, date INTEGER, body TEXT)");
        return true;
    }

    /** content://sms/inbox: newest first unless an order is given, as the phone's provider does. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("inbox", projection, selection, selectionArgs, null, null,
                sortOrder == null ? "date DESC" : sortOrder);
    }

    /** content://sms/inbox: adds one received SMS. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.parse("content://sms/" + db.insert("inbox", null, values));
    }

    /** content://sms/&lt;id&gt;: removes that SMS. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("inbox", "_id = ?", new String[] {uri.getLastPathSegment()});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}

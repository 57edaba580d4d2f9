/*
 * Serves five tables of one SQLite database through a content provider, one URI per table. Every
 * operation passes its URI through table(), which uses the static matcher to turn the path into an
 * index of TABLES and then turns that index back into the table name; unknown paths throw. The
 * database helper is made in onCreate. The database itself is opened, and created if missing, on
 * the first read or write.
 */
package info.teldano.android.dbsqlitfor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's database: accounts, the message history (table msg) and the users, roomx and
 * template tables. Selections, arguments and sort orders go to SQLite as the callers give them.
 */
public class MelodyProvider extends ContentProvider {
	public static final String AUTHORITY = "info.teldano.android.dbsqlitfor.MelodyProvider";
	/**
	 * A table's index here is the code the matcher returns for its path, and table() reads the
	 * name back by that code.
	 */
	private static final String[] TABLES = {"accounts", "msg", "users", "roomx", "template"};

	public static final Uri accountUri = Uri.parse("content://" + AUTHORITY + "/accounts");
	public static final Uri messageUri = Uri.parse("content://" + AUTHORITY + "/msg");
	public static final Uri usersUri = Uri.parse("content://" + AUTHORITY + "/users");
	public static final Uri roomxUri = Uri.parse("content://" + AUTHORITY + "/roomx");
	public static final Uri templateUri = Uri.parse("content://" + AUTHORITY + "/template");

	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		for (int i = 0; i < TABLES.length; i++)
			matcher.addURI(AUTHORITY, TABLES[i], i);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// onCreate below runs only when the database file does not exist yet; an existing file
			// keeps the tables it was created with.
			super(context, "melody.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// jid must stay the second column: rxsem reads the enabled accounts' jid as column 1.
			db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, password TEXT, resource TEXT,"
					+ " server TEXT, port INTEGER DEFAULT 5222, enabled TEXT DEFAULT '1', tls TEXT, sasl TEXT, compression TEXT, nick TEXT)");
			db.execSQL("CREATE TABLE msg (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, type TEXT, jid TEXT, stamp TEXT, body TEXT,"
					+ " me TEXT, ismuc TEXT, received TEXT, uri TEXT, progres INTEGER DEFAULT 0, cot INTEGER DEFAULT 0, nick TEXT)");
			db.execSQL("CREATE INDEX msg_jid ON msg(jid)");
			db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT)");
			db.execSQL("CREATE TABLE roomx (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT)");
			db.execSQL("CREATE TABLE template (_id INTEGER PRIMARY KEY AUTOINCREMENT, body TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private DatabaseHelper helper;

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	private static String table(Uri uri) {
		int match = matcher.match(uri);
		// match is -1 (NO_MATCH) for any path not added above, including a table URI with a row id
		// appended.
		if (match < 0)
			throw new IllegalArgumentException("Unknown uri " + uri);
		return TABLES[match];
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(table(uri), null, values);
		// The new row's _id is appended to the table URI, for example .../msg/42.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Every table reports the directory type, for example
		// vnd.android.cursor.dir/vnd.<AUTHORITY>.msg.
		return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + table(uri);
	}
}

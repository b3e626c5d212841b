/*
 * Wraps the SQLite database that DatabaseHelper opens and gives the screens typed inserts,
 * queries, updates and deletes over its three tables: definitions, batches and the KVP key/value
 * table. open must be called first, because it creates the helper and sets the database field that
 * every other method uses, and close releases it through the helper. Query methods return cursors
 * already moved to the first row, which the caller must close, except fetchBatchName, which reads
 * one value and closes its own cursor.
 */
package io.vessel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DBManager {

    private DatabaseHelper dbHelper;

    private Context context;

    private SQLiteDatabase database;

    public DBManager(Context c) {
        context = c;
    }

    public DBManager open() throws SQLException {
        dbHelper = new DatabaseHelper(context);
        // getWritableDatabase creates the file or upgrades it when needed, through
        // DatabaseHelper's onCreate and onUpgrade, before returning.
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    public void insert(long batch_id, String term, String full_name, String link, String title, String description) {

        ContentValues contentValue = new ContentValues();
        contentValue.put(DatabaseHelper.BATCH_ID, batch_id);
        contentValue.put(DatabaseHelper.TERM, term);
        contentValue.put(DatabaseHelper.FULL_NAME, full_name);
        contentValue.put(DatabaseHelper.LINK, link);
        contentValue.put(DatabaseHelper.TITLE, title);
        contentValue.put(DatabaseHelper.DESCRIPTION, description);
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, and this method does not
        // pass that value on.
        database.insert(DatabaseHelper.DEFINITION_TABLE, null, contentValue);
    }

    public void insertBatch(long batch_id, String title) {
        ContentValues contentValue = new ContentValues();
        contentValue.put(DatabaseHelper.BATCH_ID, batch_id);
        contentValue.put(DatabaseHelper.TITLE, title);
        // batch_id holds the server's id. The local _id is assigned by AUTOINCREMENT and is
        // separate from it.
        database.insert(DatabaseHelper.BATCH_TABLE, null, contentValue);
    }

    public Cursor fetch(String term, long batch_id) {
        String[] columns = new String[] { DatabaseHelper._ID, DatabaseHelper.BATCH_ID, DatabaseHelper.TERM, DatabaseHelper.FULL_NAME, DatabaseHelper.LINK, DatabaseHelper.TITLE, DatabaseHelper.DESCRIPTION};

        // the search term is bound as an argument, not written into the SQL
        String whereClause = DatabaseHelper.TERM + " like ?";
        // The wildcards make this a substring match: term "net" matches both "network" and
        // "internet". Any % or _ inside term also acts as a wildcard.
        String[] whereArgs = new String[] { "%" + term + "%" };
        // -1 means search every batch. Any other value is written into the SQL as a number, next
        // to the single bound term argument.
        if(batch_id != -1) {
            whereClause += " AND " + DatabaseHelper.BATCH_ID + " = " + batch_id;
        }
        Cursor cursor = database.query(DatabaseHelper.DEFINITION_TABLE, columns, whereClause, whereArgs, null, null, DatabaseHelper.TERM);
        if (cursor != null) {
            // On an empty result moveToFirst returns false and leaves the cursor before the first
            // row, so callers must check the count before reading.
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor fetchBatchList() {
        String[] columns = new String[] { DatabaseHelper._ID, DatabaseHelper.BATCH_ID, DatabaseHelper.TITLE};

        Cursor cursor = database.query(DatabaseHelper.BATCH_TABLE, columns, null, null, null, null, DatabaseHelper.TITLE+ " COLLATE NOCASE");
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public String fetchBatchName(long batch_id) {
        String[] columns = new String[] { DatabaseHelper.TITLE};

        String whereClause = DatabaseHelper.BATCH_ID + " = " + batch_id;
        Cursor cursor = database.query(DatabaseHelper.BATCH_TABLE, columns, whereClause, null, null, null, DatabaseHelper.TITLE+ " COLLATE NOCASE");
        if (cursor != null) {
            // When no batch has this id, the result is null. If several rows share the id, the
            // NOCASE title order decides which title is returned.
            String batchName = cursor.moveToFirst() ? cursor.getString(0) : null;
            cursor.close();
            return batchName;
        }
        return null;
    }

    public Cursor fetchDefinitionList(long batch_id) {
        String[] columns = new String[] { DatabaseHelper._ID, DatabaseHelper.TERM};

        // Filters by the server batch id and returns only _id and term, enough for a list whose
        // rows open a definition by _id.
        String whereClause = DatabaseHelper.BATCH_ID + " = " + batch_id;
        Cursor cursor = database.query(DatabaseHelper.DEFINITION_TABLE, columns, whereClause, null, null, null, DatabaseHelper.TERM + " COLLATE NOCASE");
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor fetchByID(long id) {
        String[] columns = new String[] { DatabaseHelper._ID, DatabaseHelper.BATCH_ID, DatabaseHelper.TERM, DatabaseHelper.FULL_NAME, DatabaseHelper.LINK, DatabaseHelper.TITLE, DatabaseHelper.DESCRIPTION};

        // Matches the local row _id, not the batch id.
        String whereClause = DatabaseHelper._ID + " = " + id;
        Cursor cursor = database.query(DatabaseHelper.DEFINITION_TABLE, columns, whereClause, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor fetchUserName() {
        String[] columns = new String[] { DatabaseHelper._ID, DatabaseHelper.KEY, DatabaseHelper.VALUE};

        // The value sits in column index 2 of the returned cursor, after _id and key.
        String whereClause = DatabaseHelper.KEY + " = 'username'";
        Cursor cursor = database.query(DatabaseHelper.USER_TABLE, columns, whereClause, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor fetchUserPassword() {
        String[] columns = new String[] { DatabaseHelper._ID, DatabaseHelper.KEY, DatabaseHelper.VALUE};

        String whereClause = DatabaseHelper.KEY + " = 'password'";
        Cursor cursor = database.query(DatabaseHelper.USER_TABLE, columns, whereClause, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public int update(long _id, long batch_id, String term, String full_name, String link, String title, String description) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DatabaseHelper.BATCH_ID, batch_id);
        contentValues.put(DatabaseHelper.TERM, term);
        contentValues.put(DatabaseHelper.FULL_NAME, full_name);
        contentValues.put(DatabaseHelper.LINK, link);
        contentValues.put(DatabaseHelper.TITLE, title);
        contentValues.put(DatabaseHelper.DESCRIPTION, description);
        // Returns the number of rows changed, which is 0 when no row has this _id.
        return database.update(DatabaseHelper.DEFINITION_TABLE, contentValues, DatabaseHelper._ID + " = " + _id, null);
    }

    public void delete(long _id) {
        database.delete(DatabaseHelper.DEFINITION_TABLE, DatabaseHelper._ID + "=" + _id, null);
    }


    /**
     * Each call adds a new pair of rows and leaves earlier ones in place. The update methods below
     * change every row that has the matching key.
     */
    public void insertUserDetails(String username, String password) {

        ContentValues userName = new ContentValues();
        userName.put(DatabaseHelper.KEY, "username");
        userName.put(DatabaseHelper.VALUE, username);
        database.insert(DatabaseHelper.USER_TABLE, null, userName);

        ContentValues passwordContent = new ContentValues();
        passwordContent.put(DatabaseHelper.KEY, "password");
        passwordContent.put(DatabaseHelper.VALUE, password);
        database.insert(DatabaseHelper.USER_TABLE, null, passwordContent);


    }


    public int updateUserName(String username) {
        ContentValues userName = new ContentValues();
        userName.put(DatabaseHelper.VALUE, username);
        // Returns 0 while no username row exists, so insertUserDetails must have run before this
        // can change anything.
        return database.update(DatabaseHelper.USER_TABLE, userName, DatabaseHelper.KEY + " = 'username'", null);
    }

    public int updateUserPassword(String password) {
        ContentValues passwordContent = new ContentValues();
        passwordContent.put(DatabaseHelper.VALUE, password);
        return database.update(DatabaseHelper.USER_TABLE, passwordContent, DatabaseHelper.KEY + " = 'password'", null);
    }

    public void clearData() {
        // Only definitions and batches are emptied, so the KVP rows survive a sync. SQLite does
        // not reset AUTOINCREMENT counters on DELETE, so new _id values keep rising.
        database.execSQL("DELETE FROM " + DatabaseHelper.DEFINITION_TABLE);
        database.execSQL("DELETE FROM " + DatabaseHelper.BATCH_TABLE);
    }

}

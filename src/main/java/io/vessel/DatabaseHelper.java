/*
 * Names the database, its three tables and their columns, and builds or rebuilds the schema
 * through SQLiteOpenHelper. onCreate runs when no database file exists yet. onUpgrade runs when
 * the stored version is below DB_VERSION, so changing the schema needs a higher DB_VERSION.
 */
package io.vessel;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    // Table Name
    public static final String DEFINITION_TABLE = "DEFINITIONS";
    /**
     * The KVP table stores login details as rows keyed "username" and "password".
     */
    public static final String USER_TABLE = "KVP";
    public static final String BATCH_TABLE = "BATCHES";

    // Table columns
    public static final String _ID = "_id";
    /**
     * Both the definitions and the batches tables have this column, and definitions are matched to
     * their batch through it.
     */
    public static final String BATCH_ID = "batch_id";
    public static final String TERM = "term";
    public static final String FULL_NAME = "full_name";
    public static final String LINK = "link";
    /**
     * Both the definitions and the batches tables use this column, which holds a definition's
     * title or a batch's name.
     */
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";

    public static final String KEY = "key";
    public static final String VALUE = "value";

    // Database Information
    static final String DB_NAME = "VESSEL.DB";

    // database version
    static final int DB_VERSION = 4;

    // Creating table query
    private static final String CREATE_DEFINITION_TABLE = "create table " + DEFINITION_TABLE + "(" + _ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, " + BATCH_ID +" INTEGER, "+ TERM
            + " TEXT, " + FULL_NAME + " TEXT, " + LINK + " TEXT, " + TITLE + " TEXT, " + DESCRIPTION + " TEXT);";

    // Creating table query
    private static final String CREATE_USER_TABLE = "create table if not exists " + USER_TABLE + "(" + _ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY +" TEXT, "+ VALUE
            + " TEXT);";

    private static final String CREATE_BATCH_TABLE = "create table " + BATCH_TABLE + "(" + _ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT, " + BATCH_ID +" INTEGER, "+ TITLE
            + " TEXT);";

    public DatabaseHelper(Context context) {
        // Passing null as the factory makes cursors the default SQLiteCursor.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_DEFINITION_TABLE);
        // The user table is created with IF NOT EXISTS, because onUpgrade calls onCreate while KVP
        // still exists and a plain create would throw there.
        createUserTable(db);
        createBatchTable(db);
    }

    public void createUserTable(SQLiteDatabase db) {
        db.execSQL(CREATE_USER_TABLE);
    }

    public void createBatchTable(SQLiteDatabase db) {
        db.execSQL(CREATE_BATCH_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // whatever the earlier version: the next sync fills the definitions and batches again, the stored login stays
        db.execSQL("DROP TABLE IF EXISTS " + DEFINITION_TABLE);
        // The two tables must be dropped before onCreate, because their plain CREATE statements
        // fail if the table already exists.
        db.execSQL("DROP TABLE IF EXISTS " + BATCH_TABLE);
        onCreate(db);
    }
}

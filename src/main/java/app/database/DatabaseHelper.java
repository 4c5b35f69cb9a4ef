package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrilin.smart.utils.LogModel;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's one database: the server reference tables (DbSchema), the records that are uploaded
 * and the local work tables. Reference-counted like LocalDbHelper: every openDatabase/acquire
 * must be paired with one closeDatabase/release.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "YTSmart.db";
    private static final int DATABASE_VERSION = 1;

    private static volatile DatabaseHelper instance;

    private SQLiteDatabase database;
    private final AtomicInteger openCount = new AtomicInteger();

    public static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DatabaseHelper.class) {
                if (instance == null) {
                    instance = new DatabaseHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public synchronized SQLiteDatabase openDatabase() {
        if (openCount.get() == 0 || database == null || !database.isOpen()) {
            database = getWritableDatabase();
        }
        openCount.incrementAndGet();
        return database;
    }

    /**
     * Closes the database only when the last holder lets it go.
     */
    public synchronized void closeDatabase() {
        if (openCount.get() > 0 && openCount.decrementAndGet() == 0 && database != null && database.isOpen()) {
            database.close();
        }
    }

    public SQLiteDatabase acquire() {
        return openDatabase();
    }

    public void release() {
        closeDatabase();
    }

    /**
     * Opens the database once, so it is created (with its tables) before the first screen uses it.
     */
    public void open() {
        openDatabase();
        closeDatabase();
    }

    /**
     * Creates any missing table; existing tables keep their rows.
     */
    public void initTables() {
        SQLiteDatabase db = openDatabase();
        try {
            createTables(db);
        } finally {
            closeDatabase();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogModel.i("YT**DatabaseHelper", "database from version " + oldVersion + " to " + newVersion);
        createTables(db);
    }

    private static void createTables(SQLiteDatabase db) {
        DbSchema.createTables(db);
        // uploaded records: _id must stay the first column (DbUploader sends column 0 as "id")
        db.execSQL("create table if not exists run_data ( _id Integer primary key , mfg_no varchar (8) , run_time text , run_count text , bend_count text , door_count text , run_distance text , read_time text )");
        db.execSQL("create table if not exists y15_system ( _id Integer primary key , mfg_no varchar (8) , data text , read_time text )");
        db.execSQL("create table if not exists fault_count ( _id Integer primary key , mfg_no varchar (8) , code text , fault_count text , read_time text )");
        StringBuilder faultInfo = new StringBuilder("create table if not exists fault_info ( _id Integer primary key , mfg_no varchar (8) , read_time text , code text");
        for (int i = 1; i <= 31; i++) {
            faultInfo.append(" , str").append(i).append(" text");
        }
        db.execSQL(faultInfo.append(" , deliver text )").toString());
        db.execSQL("create table if not exists param_read ( _id Integer primary key , mfg varchar (8) , addr text , param text , read_date text )");
        db.execSQL("create table if not exists version_data ( _id Integer primary key , mfg varchar (8) , version_code text , chip_name text , date text )");
        db.execSQL("create table if not exists universal_data ( _id Integer primary key , identity text , data text , flag text , read_time text , software text )");
        db.execSQL("create table if not exists modify_param ( _id Integer primary key , mfg varchar (8) , addr text , old_value text , new_value text , read_time text )");
        // local work tables
        db.execSQL("create table if not exists remedy_content ( _id Integer primary key , mfg varchar (8) , seq text , content text , mpu_version text )");
        db.execSQL("create table if not exists generate_form_id ( _id Integer primary key , mfg varchar (8) , flag text , cmtype text , cmmodify text , cmfunc text , apply_reason text , sn text )");
        db.execSQL("create table if not exists read_code_data ( _id Integer primary key , mfg varchar (8) , cmcrc text , cmsort text , cmver text , authcrc text , mpuver text )");
        db.execSQL("create table if not exists generate_code_data ( _id Integer primary key , mfg varchar (8) , cmcode text , cmtype text , mpuver text , in_cmcrc text , in_cmsort text )");
        db.execSQL("create table if not exists burn_data ( _id Integer primary key , address varchar (8) , data text , flag varchar (10) )");
    }
}

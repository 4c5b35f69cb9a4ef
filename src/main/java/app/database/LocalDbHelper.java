/*
 * Opens the separate LocalDB SQLite database, which holds only the burn_data table, through one
 * helper shared by the whole process. Callers pair acquire with release. The first acquire opens
 * the writable database, later ones reuse it, and the release made while the count is one closes
 * it. Creation, upgrade and downgrade all just make sure burn_data exists.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrilin.smart.utils.LogModel;

import java.util.concurrent.atomic.AtomicInteger;

public class LocalDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "LocalDB";
    private static final int DATABASE_VERSION = 1;

    private SQLiteDatabase database;
    private final AtomicInteger openCount = new AtomicInteger();
    private static volatile LocalDbHelper instance;

    /**
     * Double-checked locking on the volatile field builds the helper once, and only the first
     * caller's context is passed to SQLiteOpenHelper.
     */
    public static LocalDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (LocalDbHelper.class) {
                if (instance == null) {
                    instance = new LocalDbHelper(context);
                }
            }
        }
        return instance;
    }

    private LocalDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized together with release, so the count check and the open or close cannot
     * interleave between threads.
     */
    public synchronized SQLiteDatabase acquire() {
        LogModel.i("YT**LocalHelper", "open:" + openCount.get());
        if (openCount.get() == 0) {
            database = instance.getWritableDatabase();
        }
        openCount.incrementAndGet();
        return database;
    }

    public synchronized void release() {
        LogModel.i("YT**LocalHelper", "close:" + openCount.get());
        // Only the last outstanding user closes the database; at count 2 a release just
        // decrements.
        if (openCount.get() == 1 && database != null) {
            if (database.isOpen()) {
                database.close();
            }
        }
        openCount.decrementAndGet();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createBurnTable(db);
    }

    /**
     * A downgrade is handled like an upgrade, so opening a file with a higher stored version does
     * not hit SQLiteOpenHelper's default downgrade exception.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogModel.i("YT**LocalHelper", "database from version " + oldVersion + " to " + newVersion);
        createBurnTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        createBurnTable(db);
    }

    private void createBurnTable(SQLiteDatabase db) {
        db.execSQL("create table if not exists burn_data ( _id Integer primary key " +
                " , address varchar (8) " +
                ", data text ,flag varchar(10))");
    }
}

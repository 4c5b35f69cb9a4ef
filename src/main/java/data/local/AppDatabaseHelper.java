/*
 * Opens one of two SQLite files and uses a shared builder to turn entity classes and objects into
 * SQL for creating, inserting, querying and dropping tables. The factory methods pick the file
 * name, and onCreate uses that same name to choose which entity tables to create, so a helper
 * built with any other name starts with no tables. Operations go through one cached writable
 * handle that getWritableDb opens on demand and closeDb releases. SQL failures are printed and
 * reported as false or null instead of being thrown.
 */
package data.local;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.blankj.utilcode.util.ArrayUtils;
import com.blankj.utilcode.util.LogUtils;
import com.garrilin.mnk.model.database.ConnectErrorLog;
import com.garrilin.mnk.model.database.ConnectLog;
import com.garrilin.mnk.model.database.FaultCount;
import com.garrilin.mnk.model.database.FaultInfo;
import com.garrilin.mnk.model.database.ParaModifyLog;
import com.garrilin.mnk.model.database.ReadTask;
import com.garrilin.mnk.model.database.ReadTaskLog;
import com.garrilin.mnk.model.database.StatisticalData;
import com.garrilin.mnk.model.database.User;
import com.garrilin.mnk.model.database.WriteTask;

import db.mapper.DatabaseContext;
import db.mapper.SqlBuilder;

import java.util.Arrays;
import java.util.List;

public class AppDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Kept so onCreate can tell which file is being created; it must match the literal names used
     * in the factory methods.
     */
    private final String dbName;
    private SQLiteDatabase database;
    final private SqlBuilder sqlBuilder = new SqlBuilder();

    public AppDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        dbName = name;
    }

    public static AppDatabaseHelper createUploadDb(Context context, int version) {
        return new AppDatabaseHelper(new DatabaseContext(context), "dataUpload.db", null, version);
    }

    public static AppDatabaseHelper createDownloadDb(Context context, int version) {
        return new AppDatabaseHelper(new DatabaseContext(context), "dataDownload.db", null, version);
    }

    /**
     * Opens the database on first use and then reuses it. The second null check inside the lock
     * stops two threads that both saw null from opening it twice.
     */
    public SQLiteDatabase getWritableDb() {
        if (database == null) {
            synchronized (this) {
                if (database == null) {
                    database = getWritableDatabase();
                }
            }
        }
        return database;
    }

    public boolean insertOne(Object entity) {
        try {
            LogUtils.dTag("insert into db", entity);
            // The entity's insert SQL is built and run directly. Only a SQLException is caught and
            // turned into false; any other exception reaches the caller.
            getWritableDb().execSQL(sqlBuilder.buildInsertSql(entity));
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * On a SQLException the transaction ends without being marked successful, so none of the
     * list's rows stay written, and false is returned. An empty list commits nothing and returns
     * true.
     */
    public boolean insertAll(List entityList) {
        try {
            getWritableDb().beginTransaction();
            LogUtils.dTag("insert into db", entityList);
            for (Object entity : entityList) {
                getWritableDb().execSQL(sqlBuilder.buildInsertSql(entity));
            }
            getWritableDb().setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        } finally {
            getWritableDb().endTransaction();
        }
        return true;
    }

    /**
     * Runs the builder's existence query and reads the first column of the first row as a count,
     * so a count of 0, an empty result or a query error all give false.
     */
    private boolean checkTableExists(Class table) {
        boolean exists = false;
        Cursor cursor = null;
        try {
            final String tableExistsSql = sqlBuilder.buildTableExistsSql(table);
            cursor = getWritableDb().rawQuery(tableExistsSql, null);
            if (cursor.moveToNext()) {
                exists = cursor.getInt(0) > 0;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    public boolean tableExists(Class table) {
        return checkTableExists(table);
    }

    /**
     * Setting the field back to null lets a later getWritableDb reopen the file instead of handing
     * out the closed handle.
     */
    public void closeDb() {
        if (database != null) {
            synchronized (this) {
                if (database != null) {
                    database.close();
                    database = null;
                }
            }
        }
    }

    public boolean dropTable(Class table) {
        try {
            String tableName = sqlBuilder.quotedTableName(table);
            LogUtils.d("delete table: " + tableName);
            getWritableDb().execSQL(sqlBuilder.buildDeleteSql(table));
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The first selector is the where clause, the remaining ones are its arguments.
     */
    public List queryList(Class table, String... selectors) {
        Cursor cursor = null;
        try {
            String whereClause = null;
            String[] whereArgs = null;
            // With no selectors both stay null and every row is read. For example, "Mfg_no=?",
            // "A1" gives the clause Mfg_no=? with the single argument A1.
            if (selectors.length > 0) {
                whereClause = selectors[0];
                whereArgs = ArrayUtils.subArray(selectors, 1, selectors.length);
            }
            String[] columns = null;
            String groupBy = null, having = null, orderBy = null;
            cursor = getWritableDb().query(
                    sqlBuilder.quotedTableName(table)
                    , columns
                    , whereClause
                    , whereArgs
                    , groupBy
                    , having
                    , orderBy
            );
            // An empty result and an error both end with null, not an empty list, so callers must
            // check for null.
            final List list = sqlBuilder.readRows(table, cursor);
            if (list != null && !list.isEmpty()) {
                LogUtils.dTag("get from db", list);
                return list;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.beginTransaction();
            List<Class> classList = null;
            // A name that matches neither file leaves the list null, and the transaction still
            // commits with no tables.
            if ("dataDownload.db".equals(dbName)) {
                classList = Arrays.asList(
                        User.class
                        , ReadTask.class
                        , WriteTask.class
                );
            } else if ("dataUpload.db".equals(dbName)) {
                classList = Arrays.asList(
                        ConnectErrorLog.class
                        , ConnectLog.class
                        , FaultCount.class
                        , FaultInfo.class
                        , ParaModifyLog.class
                        , ReadTaskLog.class
                        , StatisticalData.class
                );
            }
            if (classList != null) {
                for (Class table : classList) {
                    final String sql = sqlBuilder.buildCreateTableSql(table);
                    LogUtils.d(sql);
                    db.execSQL(sql);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Reads every matching row through queryList and returns only the first one, or null when
     * there is none.
     */
    public Object queryOne(Class table, String... selectors) {
        final List list = queryList(table, selectors);
        if (list != null && !list.isEmpty()) {
            LogUtils.dTag("get from db", list.get(0));
            return list.get(0);
        }
        return null;
    }
}

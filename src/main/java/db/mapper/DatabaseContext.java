/*
 * Wraps a Context so that database files resolve to a path built by CachePaths from the database
 * name. SQLite helpers given this context therefore open files there. Both openOrCreateDatabase
 * overloads ignore mode, and the four-argument one drops the error handler by delegating to the
 * three-argument one.
 */
package db.mapper;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.garrilin.mnk.tools.CachePaths;

import java.io.File;

public class DatabaseContext extends ContextWrapper {
    private final Context context;

    public DatabaseContext(Context base) {
        super(base);
        this.context = base;
    }

    @Override
    public File getDatabasePath(String name) {
        File result = new File(CachePaths.getInovanceDir(context,
                name));
        // Creates any missing parent directories so SQLite can then create the file itself.
        if (!result.exists()) {
            result.getParentFile().mkdirs();
        }
        return result;
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(
            String name,
            int mode,
            SQLiteDatabase.CursorFactory factory) {
        String dbFile = CachePaths.getInovanceDir(context, name);
        return SQLiteDatabase.openOrCreateDatabase(dbFile, factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(
            String name, int mode, SQLiteDatabase.CursorFactory factory,
            DatabaseErrorHandler errorHandler) {
        return openOrCreateDatabase(name, mode, factory);
    }
}

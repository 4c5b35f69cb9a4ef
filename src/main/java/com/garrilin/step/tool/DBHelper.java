package com.garrilin.step.tool;

import android.content.Context;
import android.database.Cursor;

import com.garrilin.mnk.tools.CachePaths;
import com.garrilin.smart.app.MyApplication;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import data.local.AppDatabaseHelper;
import db.mapper.DatabaseContext;

/**
 * The SYS module's view of the app's two record databases (dataDownload.db, dataUpload.db), the
 * same files and tables AppDatabaseHelper keeps.
 */
public class DBHelper extends AppDatabaseHelper {

    public DBHelper(Context context, String dbName) {
        super(new DatabaseContext(context), dbName, null, 1);
    }

    /** The rows of a query, or null when it fails (a table the server has not sent yet). */
    public Cursor getDataRow(String sql) {
        try {
            return getWritableDb().rawQuery(sql, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies a database file to the upload folder beside it (inovance/upload/), replacing an
     * older copy when replace is set.
     */
    public static void copyDatabase(String dbName, boolean replace) {
        Context context = MyApplication.getAppContext();
        File from = new File(CachePaths.getInovanceDir(context, dbName));
        File to = new File(CachePaths.getInovanceDir(context, "upload/" + dbName));
        if (!from.exists() || (to.exists() && !replace)) {
            return;
        }
        try {
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

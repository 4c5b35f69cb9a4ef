package app.device;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Keeps one version_data row per order number and chip: the old row goes, the new one is stamped
 * with the read time.
 */
public abstract class VersionDataStore {

    public static void saveVersionData(SQLiteDatabase db, ContentValues values) {
        db.execSQL("delete from version_data where mfg =? and chip_name=?",
                new String[]{values.getAsString("mfg"), values.getAsString("chip_name")});
        values.put("date", YtUtils.formatDateByMode(20));
        db.insert("version_data", null, values);
    }
}

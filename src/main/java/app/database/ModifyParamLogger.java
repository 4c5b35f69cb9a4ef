/*
 * Logs the whole modify_param table: first the row and column counts, then one line per row
 * listing every column as name:value followed by a comma. Query failures are not caught; they
 * reach the caller after the finally closes the cursor and the database.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garrilin.smart.utils.LogModel;

public abstract class ModifyParamLogger {

    public static void logModifyParams(Context context) {
        Cursor cu = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase();
            cu = db.rawQuery("select * from modify_param", new String[]{});
            int colum = cu.getColumnCount();

            LogModel.i("YT**DbModel", cu.getCount() + "," + colum);

            // moveToNext starts before the first row, so each row is logged once, and an empty
            // table logs only the counts.
            while (cu.moveToNext()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < colum; i++) {
                    sb.append(cu.getColumnName(i));
                    sb.append(":");
                    sb.append(cu.getString(i));
                    sb.append(",");
                }
                LogModel.i("YT**DbModel", sb.toString());
                sb.append("\n");
            }
        } finally {
            if (cu != null) {
                cu.close();
            }
            DatabaseHelper.getInstance(context).closeDatabase();
        }
    }
}
